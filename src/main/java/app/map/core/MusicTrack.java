package app.map.core;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** A background music track: the MIDI file "/" + name + ".mid", ready to play. */
public final class MusicTrack {

   public Player source;

   public MusicTrack(String name) throws Exception {
      source = Manager.createPlayer(MusicTrack.class.getResourceAsStream("/" + name + ".mid"), "audio/midi");
      source.realize();
      source.prefetch();
   }
}
