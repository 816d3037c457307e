/*
 * Drives one game session, built once by newGame under the Emu runner, through walking, combat,
 * the partner, level-ups, tile collision, the map exit and death. Every test reads and changes the
 * same scene, so each starts from what earlier tests left: the hero's position, experience, silver
 * and the enemy list. Tests place actors with setSpawn or setPositionDir, key through hold or
 * press, and wait in game frames, not time. By name order the e_, f_ and g_ checks run after the
 * d_ tests and before the map change, and j_ leaves GameCanvas.gameSession null.
 */
package com;

import static com.Emu.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import actor.TileMap;

/**
 * New game and play, keyed as a player does, on one game: the tests run in name order and the
 * last one ends the game.
 */
@RunWith(Emu.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameplayTest
{
    /**
     * The scene returned by newGame; no test reassigns it.
     */
    static GameScene s;

    @BeforeClass
    public static void play() throws Exception
    {
        s = newGame();
    }

    /**
     * Unlike press, keeps the key down for n frames so movement repeats, then waits one frame
     * after release so its effect is in before the caller asserts.
     */
    static void hold(int key, int n) throws InterruptedException
    {
        canvas.keyPressed(key);
        frames(n);
        canvas.keyReleased(key);
        frames(1);
    }

    /** The first enemy of the current map, placed one tile ahead of the hero. */
    static Creature enemyAhead() throws InterruptedException
    {
        Creature enemy = (Creature) s.enemies.elementAt(0);
        // Puts the hero one tile left of the enemy on its row with direction 1, the facing b_ sees
        // after walking right, so attacks reach it: an enemy on tile column 12 puts the hero on
        // column 11.
        s.setSpawn(enemy.posX / TileMap.tileWidth - 1, enemy.posY / TileMap.tileHeight, 1);
        return enemy;
    }

    /** Attacks with 5 until the enemy is defeated. */
    static void defeat(Creature enemy) throws InterruptedException
    {
        // At most 60 presses; action 9 is the defeated action, and the two frames after it let the
        // defeat's rewards land before the caller reads them.
        for (int i = 0; i < 60 && enemy.action != 9; i++)
        {
            press(OK);
        }
        assertEquals(9, enemy.action);
        frames(2);
    }

    @Test
    public void a_newGameReachesFreePlay() throws Exception
    {
        // State 6 and mode -10 are where newGame stops waiting, so free play has begun.
        assertEquals(6, canvas.state);
        assertEquals(-10, s.mode);
        assertEquals(0, s.mapId);
        assertEquals(9, s.hero.posX / TileMap.tileWidth);
        assertEquals(8, s.hero.posY / TileMap.tileHeight);
        assertNotNull(s.hero.partner);
        assertEquals(5, s.enemies.size());
        assertTrue(s.hero.posX > TileMap.viewX && s.hero.posX < TileMap.viewX + util.GameUtil.viewWidth);
    }

    @Test
    public void b_walkingMovesTheHeroAndTheCamera() throws Exception
    {
        int x = s.hero.posX;
        hold(RIGHT, 10);
        assertTrue(s.hero.posX > x + 30);
        assertEquals(1, s.hero.direction);
        assertTrue(TileMap.viewX > 0);
        x = s.hero.posX;
        hold(LEFT, 5);
        assertTrue(s.hero.posX < x);

        Enemy partner = s.hero.partner;
        // Two tiles past the right edge of the view, facing right, which the partner must answer
        // with action 36.
        partner.setPositionDir((byte) 1, TileMap.viewX + util.GameUtil.viewWidth + 2 * TileMap.tileWidth, s.hero.posY);
        frames(2);
        assertEquals("past the side it faces", 36, partner.action);
        // Up to 100 frames for the partner to return to action 0 within three tiles of the hero.
        for (int i = 0; i < 100 && !(partner.action == 0 && Math.abs(partner.posX - s.hero.posX) < 3 * TileMap.tileWidth); i++)
        {
            frames(1);
        }
        assertEquals("back beside the hero", 0, partner.action);
        assertTrue(Math.abs(partner.posX - s.hero.posX) < 3 * TileMap.tileWidth);
    }

    @Test
    public void c_attackDefeatsAnEnemyForExpAndLoot() throws Exception
    {
        int xp = s.hero.xp;
        int count = s.enemies.size();
        defeat(enemyAhead());
        assertEquals(xp + 40, s.hero.xp);
        assertArrayEquals(new short[] {0, 1}, (short[]) s.hero.bag.elementAt(0));
        // The defeated enemy stays in the list for some frames; 25 are enough before it is
        // removed.
        frames(25);
        assertEquals(count - 1, s.enemies.size());
    }

    /** With 50 to 99 energy the partner's action 42 ends in its slot-3 special for 50 energy. */
    @Test
    public void c_partnersSpecialAtHalfEnergy() throws Exception
    {
        Enemy partner = s.hero.partner;
        byte power = partner.power;
        // With no regain, the 50-energy special takes 60 exactly to 10.
        partner.power = 0;      // no energy regained meanwhile
        partner.energy = 60;
        partner.setActionState(42);
        for (int i = 0; i < 100 && partner.action == 42 && partner.subState < 2; i++)
        {
            frames(1);
        }
        assertEquals(2, partner.subState);
        assertEquals(partner.currentSkills[3], partner.getActionIndex());
        assertEquals(10, partner.energy);
        partner.power = power;
    }

    @Test
    public void d_levelUpLearnsTheFlyingComboAndItsKeys() throws Exception
    {
        // 90 plus the 40 a defeat gives is 130, past the 100 threshold, so the level held in speed
        // goes from 1 to 2.
        s.hero.xp = 90;
        int health = s.hero.maxHealth;
        defeat(enemyAhead());
        assertEquals(2, s.hero.speed);
        assertEquals(health + 20, s.hero.maxHealth);
        assertEquals("习得跳打技！", GameCanvas.dialogLines[0]);
        assertEquals(1, s.hero.unlockedSkills[0]);
        assertEquals(1, s.hero.unlockedSkills[1]);
        frames(30);
        // Key code 51 is the 3 key.
        press(51);   // 3: the flying combo to the right
        assertEquals(60, s.hero.state);
    }

    /** A chasing enemy on the platform walks toward a hero far below before it drops. */
    @Test
    public void d_platformEnemyChasesAlongTheTopFirst() throws Exception
    {
        Creature enemy = null;
        for (int i = 0; i < s.enemies.size(); i++)
        {
            Creature e = (Creature) s.enemies.elementAt(i);
            // Row 5 is the platform; the last enemy found there is kept.
            if (e.posY / TileMap.tileHeight == 5)
            {
                enemy = e;
            }
        }
        int x = enemy.posX;
        // Eight tiles left of it on the ground row 8, far below.
        s.setSpawn(x / TileMap.tileWidth - 8, 8, 1);
        enemy.setActionState(13);
        frames(2);
        assertEquals(13, enemy.action);
        assertTrue(enemy.posX < x);
        enemy.setActionState(0);
    }

    @Test
    public void h_theExitLoadsTheNextMap() throws Exception
    {
        // Near the exit; holding right reaches it, and mode 0 shows the map load has begun.
        s.setSpawn(44, 8, 1);
        hold(RIGHT, 8);
        assertEquals(0, s.mode);
        for (int i = 0; i < 100 && s.mode != -10; i++)
        {
            if (GameCanvas.blockingAlert)
            {
                // Dialogues shown during the change block the game until OK closes them.
                press(OK);
            }
            frames(1);
        }
        assertEquals(1, s.mapId);
        assertEquals(2, s.hero.posX / TileMap.tileWidth);
        assertEquals(1, ((Creature) s.enemies.elementAt(0)).values[0]);
    }

    @Test
    public void i_deathOffersRevivalThatRestoresTheHero() throws Exception
    {
        s.setSpawn(18, 5, 1);   // at the platform's edge, knocked off it
        s.hero.reach = 1;       // health regained each tick, as equipment gives
        s.hurtHero(s.hero, 10000);
        assertEquals(0, s.hero.health);
        waitState(28, 200);
        s.hero.silver = 5000;
        press(SOFT_LEFT);
        assertEquals(6, canvas.state);
        // Revival costs 3000 silver: 5000 leaves 2000.
        assertEquals(2000, s.hero.silver);
        assertEquals(s.hero.maxHealth, s.hero.health);
        assertTrue(s.hero.hasStatus(5) && s.hero.hasStatus(6));
        // Right after revival, statuses 5 and 6 keep a 50-point hit from lowering health.
        s.hurtHero(s.hero, 50);
        assertEquals(s.hero.maxHealth, s.hero.health);
    }

    @Test
    public void j_declinedRevivalEndsTheGame() throws Exception
    {
        // Clears the revival statuses so the next hit can kill.
        s.hero.statusEffects.removeAllElements();
        s.hurtHero(s.hero, 10000);
        waitState(28, 200);
        press(SOFT_RIGHT);
        waitState(4, 100);
        assertNull(GameCanvas.gameSession);
    }

    /** Damage less half the defense, at least 1; none while hurt; defeat at 0 health. */
    @Test
    public void e_damageAndDeath() throws Exception
    {
        s.setSpawn(8, 8, 1);
        Creature enemy = (Creature) s.enemies.elementAt(0);
        s.hero.health = 100;
        s.hurtHero(enemy, 20);
        // Defense 10 would give 20 - 5 = 15 damage, leaving 85.
        assertEquals(100 - (20 - s.hero.defense / 2), s.hero.health);
        assertEquals(49, s.hero.state);
        // The hero is still in hurt state 49, so this hit does nothing.
        s.hurtHero(enemy, 20);
        assertEquals(100 - (20 - s.hero.defense / 2), s.hero.health);
        frames(20);
        s.hurtHero(enemy, 1);
        // After 20 frames the hurt state has ended, and a 1-point hit still takes 1.
        assertEquals(100 - (20 - s.hero.defense / 2) - 1, s.hero.health);
        s.hurt(enemy, s.hero, enemy.health, false);
        for (int i = 0; i < 100 && enemy.action != 9; i++)
        {
            frames(1);
        }
        assertEquals(9, enemy.action);
    }

    /** One gain can cross several thresholds {0,100,200,350..}; at the last level exp is pinned. */
    @Test
    public void f_experienceThresholds() throws Exception
    {
        s.hero.speed = 1;
        s.hero.xp = 0;
        // From level 1, 350 crosses 100 and then 200, each subtracted, leaving level 3 with 50
        // toward the 350 step.
        s.hero.gainXp(350);
        assertEquals(3, s.hero.speed);
        assertEquals(50, s.hero.xp);
        s.hero.speed = 10;
        // At level 10 the level stays and experience is held at 2000.
        s.hero.gainXp(5000);
        assertEquals(10, s.hero.speed);
        assertEquals(2000, s.hero.xp);
    }

    /** Walking off a platform falls to the ground; 8 drops through tile 3; 2 jumps back onto it. */
    @Test
    public void g_tileCollision() throws Exception
    {
        s.setSpawn(24, 5, 1);
        // From the platform at column 24, walking right steps off it and the hero lands on row 8.
        hold(RIGHT, 6);
        frames(20);
        assertEquals(8, s.hero.posY / TileMap.tileHeight);
        s.setSpawn(21, 5, 1);
        frames(3);
        // Key code 56 is 8, dropping from row 5 at column 21 through tile 3 to the ground.
        press(56);   // 8
        frames(20);
        assertEquals(8, s.hero.posY / TileMap.tileHeight);
        // Key code 50 is 2, a jump that lands back on row 5.
        press(50);   // 2
        frames(30);
        assertEquals(5, s.hero.posY / TileMap.tileHeight);
    }
}
