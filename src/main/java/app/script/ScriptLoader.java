/*
 * loads one script event from the archive into fresh bytecode arrays and drives a
 * ScriptInterpreter over them, telling the host when the current entry ends. The host calls load,
 * then jumpTo to pick an entry, then step repeatedly; pause and resume gate step without touching
 * interpreter state.
 */
package app.script;

import app.sprites.BinReader;
import game.screen.GameScreen;

import java.io.DataInputStream;

public final class ScriptLoader {
    
    private ScriptInterpreter interpreter;
    
    private GameScreen host;
    
    private BinReader archive;
    
    /**
     * kept across loads, since load does not reset it.
     */
    private boolean paused = false;
    
    private int entryCount;
    
    private int codeLength;
    
    private short[] offsets;
    
    private byte[] opcodes;
    
    private byte[] modes;
    
    private byte[] operands;
    
    public ScriptLoader(final GameScreen host) {
        this.host = host;
        this.interpreter = null;
    }
    
    public final void jumpTo(final int branch) {
        this.interpreter.seek(branch);
    }
    
    public final void pause() {
        paused = true;
    }
    
    public final void resume() {
        paused = false;
    }
    
    /**
     * advances the script unless paused. Once the current entry has run past its end, the host
     * resumes
     */
    public final void step() {
        // until a load gets past opening its frame there is no interpreter, and step does nothing.
        if (interpreter == null || paused)
            return;
        interpreter.run();
        if (interpreter.entryEnded) {
            host.endScript();
        }
    }
    
    public final void load(final int eventIdx) {
        DataInputStream input;
        try {
            // the archive reader is created on first use and kept for later loads.
            if (archive == null) {
                archive = new BinReader("cat", 0, 0);
                archive.closeStream();
            }
            input = archive.openFrame(eventIdx);
        } catch (Exception e) {
            return;
        }
        try {
            // layout: an unsigned 16-bit entry count, then count + 1 signed 16-bit offsets, then
            // codeLength + 1 opcode bytes, codeLength mode bytes and codeLength operand bytes,
            // where codeLength is the last offset.
            entryCount = input.readUnsignedShort();
            offsets = new short[entryCount + 1];
            for (int i = 0; i <= entryCount; ++i)
                offsets[i] = input.readShort();
            codeLength = offsets[entryCount];
            // one byte longer than modes and operands, because the interpreter reads the opcode byte
            // just past an instruction's last argument
            opcodes = new byte[codeLength + 1];
            modes = new byte[codeLength];
            operands = new byte[codeLength];
            input.readFully(opcodes);
            input.readFully(modes);
            input.readFully(operands);
        } catch (final Exception ex) {}
        archive.closeStream();
        // the new interpreter replaces the old one along with its position, call stack and wait
        // count, so jumpTo must select an entry before stepping.
        interpreter = new ScriptInterpreter(host);
        interpreter.setProgram(entryCount, offsets, opcodes, modes, operands);
    }
}
