/*
 * Static formulas for maximum health and attack value, both scaled by level and group, plus a
 * factory that loads a sprite sheet and then builds an Actor. calcHitChance reuses the static
 * lastDamage as scratch.
 */
package app.data;

import game.screen.GameScreen;
import game.screen.GameMain;

public final class DamageCalc
{
  static int lastDamage;
  
  public static int calcMaxHealth(Sprite sprite)
  {
    if (sprite.groupId == 1) {
      return 30 + (sprite.level - 1) * 20;
    }
    return (30 + (sprite.level - 1) * 20) * 15 * (sprite.groupId == 5 ? 5 : 1) / 10;
  }
  
  public static int calcHitChance(Sprite attacker, Sprite defender)
  {
    lastDamage = 78 + (attacker.level - 1) / 4;
    lastDamage = attacker.groupId == 1 ? lastDamage : lastDamage * 12 / 10;
    int attack = lastDamage;
    
    lastDamage = 10 + (defender.level - 1) / 4;
    // Example: attacker level 9 in group 1 gives 80. Defender level 5 outside group 1 gives 11,
    // halved to 5, so the result is 80*95/100 = 76.
    return attack * (100 - (defender.groupId == 1 ? lastDamage : lastDamage / 2)) / 100;
  }
  
  public static Sprite createUnit(byte type, byte variant, int tileX, int tileY, byte direction, GameScreen screen, byte reserved, boolean flag)
  {
    GameMain.loadSpriteSheet(MonsterData.spawnSounds[(type >= 14) || (type == 1) ? type : 0]);
    
    return new Actor(type, variant, tileX, tileY, direction, screen, (byte)-1, flag);
  }
}
