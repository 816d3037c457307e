/*
 * Plays one new game through its story scripts in test-name order, so each test continues from
 * where the previous one left the hero, the quests and any running script. Helpers walk the hero
 * by holding a key, wait for and page blocking dialogues, and total the hero's experience across
 * levels. The sequence runs the opening message, takes the bandit quest from 朱贵, uses his menu to
 * return to spawn, clears the bandits, follows the completion script into the shop walkthrough,
 * and checks which map-1 entry step fires for each quest state.
 */
package com;

import static com.Emu.*;
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import actor.TileMap;
import script.ScriptManager;

/** Scripts, dialogue, quests and NPCs: one new game played in order with the shipped script data. */
@RunWith(Emu.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest
{
    /**
     * Shared game; no test resets it, so skipping or reordering a test changes what the next one
     * sees.
     */
    static GameScene s;

    @BeforeClass
    public static void boot() throws Exception
    {
        s = newGame();
        // State 6 is free play, where walkTo and the later tests expect to start.
        assertEquals(6, canvas.state);
    }

    /** Holds key until the hero stands on column col, or a screen or dialogue stops the walk. */
    static void walkTo(int key, int col) throws Exception
    {
        canvas.keyPressed(key);
        // Stops on whichever comes first: 300 frames, a screen other than free play, a blocking
        // dialogue, or arriving at column col.
        for (int i = 0; i < 300 && canvas.state == 6 && !GameCanvas.blockingAlert && s.hero.posX / TileMap.tileWidth != col; i++)
        {
            frames(1);
        }
        // The key is released even when the walk stopped early, so no test inherits a held key.
        canvas.keyReleased(key);
        frames(1);
    }

    /** Pages the blocking dialogue with OK until it closes; returns the presses it took. */
    static int closeDialogue() throws Exception
    {
        int n = 0;
        // Capped at 10 presses so a dialogue that never closes fails the assert below instead of
        // looping forever.
        while (GameCanvas.blockingAlert && n < 10)
        {
            press(OK);
            n++;
        }
        assertFalse("dialogue still up", GameCanvas.blockingAlert);
        return n;
    }

    static void waitDialogue() throws Exception
    {
        // Gives a script up to 100 frames to raise its dialogue.
        for (int i = 0; i < 100 && !GameCanvas.blockingAlert; i++)
        {
            frames(1);
        }
        assertTrue("no dialogue, state " + canvas.state, GameCanvas.blockingAlert);
    }

    /** The hero's experience over all levels: a level-up spends its threshold from xp. */
    static int experience()
    {
        // Levels 1 to speed-1 were passed, each spending its xpTable[0] threshold; at Lv2 with 50
        // xp the total is 50 + xpTable[0][1].
        int total = s.hero.xp;
        for (int k = 1; k < s.hero.speed; k++)
        {
            total += s.xpTable[0][k];
        }
        return total;
    }

    @Test
    public void a_storyMessageScrollsAndZeroSkipsIt() throws Exception
    {
        // Rule 5 with argument 0 starts the opening story message, shown in state 20.
        assertTrue(s.runEvent(5, new int[] {0}, 0));
        waitState(20, 10);
        assertTrue(canvas.messageText.startsWith("东京八十万禁军教头林冲"));
        // 48 is the key code of '0'.
        press(48);
        assertEquals("0 skips only once the text has scrolled past the box", 20, canvas.state);
        // Up to 600 frames for scrollOffset to pass viewBounds[3], after which '0' skips the
        // message.
        for (int i = 0; i < 600 && canvas.scrollOffset <= canvas.viewBounds[3]; i++)
        {
            frames(1);
        }
        press(48);
        assertEquals(6, canvas.state);
        assertNull(canvas.messageText);
        waitDialogue();
        // After the message the script goes on to 鲁智深's dialogue, which b pages through.
        assertEquals("鲁智深", GameCanvas.alertSpeakerName);
    }

    @Test
    public void b_dialoguePausesSceneAndResumesItWhenPaged() throws Exception
    {
        assertArrayEquals(new String[] {"林教头！洒家鲁智深随你走一遭！", "前面有贼寇，小心了。"}, GameCanvas.alertLines);
        s.hero.energy = 0;   // regained every 9 frames while the scene runs
        frames(20);
        // While the dialogue is up the scene is inactive, so 20 frames regain no energy.
        assertFalse(s.active);
        assertEquals("the paused hero's clock stands", 0, s.hero.energy);
        assertTrue("two pages take two presses or more", closeDialogue() >= 2);
        frames(20);
        assertTrue(s.active);
        assertTrue("the scene runs again", s.hero.energy > 0);
    }

    @Test
    public void c_dispatchNeedsRuleArgumentsAndCountToMatch() throws Exception
    {
        // Each call names a rule or argument with no script, or passes the wrong argument count;
        // each returns false and must start nothing.
        assertFalse("no script for quest 5", s.runEvent(3, new int[] {5}, 0));
        assertFalse("no script entering map 0", s.runEvent(0, new int[] {0}, 0));
        assertFalse("talk has no script", s.runEvent(1, new int[] {2}, 0));
        assertFalse("two arguments for a one-argument rule", s.runEvent(3, new int[] {0, 0}, 0));
        assertFalse("no rule 7", s.runEvent(7, new int[] {0}, 0));
        Vector strings = new Vector();
        strings.addElement("0");
        // Arguments are matched by type as well, so the String "0" does not match the int 0.
        assertFalse("a String is not the int 0", ScriptManager.dispatch(3, strings, 0));
        frames(2);
        // Two frames give any wrongly started script time to show a save lock, a dialogue or a
        // screen change.
        assertFalse("nothing started", s.saveLocked || GameCanvas.blockingAlert || canvas.state != 6);
    }

    @Test
    public void d_questGiverOffersListAndAcceptingActivatesQuest() throws Exception
    {
        // Walking left to column 0 meets 朱贵, whose line stops the walk.
        walkTo(LEFT, 0);
        assertTrue("quest giver talks", GameCanvas.blockingAlert);
        assertEquals("朱贵", GameCanvas.alertSpeakerName);
        closeDialogue();
        // The list opens only after his line closes, at state 12 with the cursor on quest 0.
        assertEquals("closing the giver's line opens the quest list", 12, canvas.state);
        assertEquals(0, canvas.cursor);
        press(OK);
        assertTrue(canvas.confirmOpen);
        // Accepting returns to free play and runs the quest's script, whose dialogue is awaited
        // below.
        press(OK);
        assertEquals(6, canvas.state);
        waitDialogue();
        // questStates[0] at 1 marks the quest active, and selectedEntry records it.
        assertEquals(1, s.questStates[0]);
        assertEquals(0, s.selectedEntry);
        assertEquals("有劳林教头！贼寇就在东边。", GameCanvas.alertLines[0]);
        closeDialogue();
        frames(2);
        // Only the giver's own line leads to the list; closing the script's line stays in free
        // play.
        assertEquals("the script's own line does not reopen the list", 6, canvas.state);
        assertFalse(s.saveLocked);
    }

    @Test
    public void e_npcMenuFirstEntryReturnsHeroToSpawn() throws Exception
    {
        // With the quest taken, the same walk now opens state 14, his menu, and locks the hero.
        walkTo(LEFT, 0);
        assertEquals(14, canvas.state);
        assertTrue(s.hero.locked);
        press(OK);   // entry 0
        assertEquals(6, canvas.state);
        assertFalse(s.hero.locked);
        // Entry 0 puts the hero back on the new game's spawn tile, column 9 row 8.
        assertEquals("spawn column", 9, s.hero.posX / TileMap.tileWidth);
        assertEquals("spawn row", 8, s.hero.posY / TileMap.tileHeight);
        waitDialogue();
        assertEquals("驿站已到，林教头好好歇息。", GameCanvas.alertLines[0]);
        closeDialogue();
    }

    @Test
    public void f_defeatingThreeBanditsCompletesQuestAndPays() throws Exception
    {
        int silver = s.hero.silver, xp = experience();
        s.setSpawn(17, 8, 1);   // the bandits of row 8 come at the hero; it turns to the nearest and swings
        for (int i = 0; i < 400 && canvas.state == 6; i++)
        {
            // With no bandit left on row 8, dx stays 9999 and the hero walks right.
            int dx = 9999;
            for (int k = 0; k < s.enemies.size(); k++)
            {
                Creature e = (Creature) s.enemies.elementAt(k);
                // Ignores creatures with action 9 and any off row 8, keeping the signed offset of
                // the nearest.
                if (e.action != 9 && e.posY / TileMap.tileHeight == 8 && Math.abs(e.posX - s.hero.posX) < Math.abs(dx))
                {
                    dx = e.posX - s.hero.posX;
                }
            }
            // Moves when the nearest bandit is more than two tiles away or the hero faces away
            // (direction 0 when it is to the left, 1 to the right); otherwise it attacks.
            if (Math.abs(dx) > 2 * TileMap.tileWidth || s.hero.direction != (dx < 0 ? 0 : 1))
            {
                canvas.keyPressed(dx < 0 ? LEFT : RIGHT);
                frames(2);
                canvas.keyReleased(dx < 0 ? LEFT : RIGHT);
            }
            else
            {
                press(OK);
            }
        }
        // The loop ends when completing the quest opens state 13; on failure the message reports
        // health and kills.
        assertEquals("hp " + s.hero.health + ", defeated " + s.questProgress, 13, canvas.state);
        assertEquals(2, s.questStates[0]);
        assertEquals(1, s.entryFlags[0]);
        assertEquals(-1, s.selectedEntry);
        assertEquals(silver + 1000, s.hero.silver);
        // 3 × 40 for the bandits plus 100 for the quest adds 220 to the total; silver rises by
        // 1000.
        assertEquals("three bandits' 40 and the quest's 100", xp + 3 * 40 + 100, experience());
        frames(5);
        assertEquals("the completion script waits behind the quest screen", 0, s.hero.unlockedSkills[2]);
        press(OK);
        assertEquals(6, canvas.state);
    }

    @Test
    public void g_scriptStaysSuspendedWhileItsDialogueIsUp() throws Exception
    {
        // Once f closed the quest screen, the completion script unlocks skill 2 and shows its
        // line.
        waitDialogue();
        assertEquals(1, s.hero.unlockedSkills[2]);
        assertEquals("领悟太极密宗！太极能量满时按7键施展。", GameCanvas.alertLines[0]);
        frames(10);
        // The save lock holds for the whole script, through the dialogue and on into the
        // walkthrough.
        assertTrue(s.saveLocked);
        assertFalse("the next step waits for the dialogue", canvas.walkthroughActive);
        closeDialogue();
        frames(2);
        assertTrue("then it starts the walkthrough", canvas.walkthroughActive);
        assertTrue(s.saveLocked);
        // counts[3] stays 0 until the walkthrough finishes in h.
        assertEquals(0, ScriptManager.counts[3]);
    }

    @Test
    public void h_shopWalkthroughRunsToItsEnd() throws Exception
    {
        // Waits up to 40 frames for the walkthrough's first stage.
        for (int i = 0; i < 40 && canvas.walkthroughStage == 0; i++)
        {
            frames(1);
        }
        assertEquals(1, canvas.walkthroughStage);
        press(SOFT_LEFT);
        assertEquals(5, canvas.state);
        press(DOWN, 2);
        press(OK);
        assertEquals(19, canvas.state);
        // loot is read before selling the bag, which must pay exactly that amount.
        int silver = s.hero.silver, loot = s.collectGold();
        assertTrue("the bag holds the bandits' loot", loot > 0);
        press(DOWN, 2);
        press(OK);
        assertEquals(6, canvas.state);
        assertEquals(silver + loot, s.hero.silver);
        // Waits for state 5, the item menu, before the next step.
        waitState(5, 50);
        press(DOWN, 2);
        press(OK);
        assertEquals(19, canvas.state);
        frames(40);   // the hint 选择买 stays up longer than the next message's pause of 20
        press(OK);
        assertEquals(18, canvas.state);
        assertEquals(1, canvas.purchaseStep);
        press(DOWN);
        press(OK);
        assertTrue("offers the first weapon", canvas.confirmOpen);
        int item = canvas.pendingItem;
        silver = s.hero.silver;
        // A real 25 ms pause and a held OK instead of press, so the result types out by time while
        // the key stays down.
        frames(1);
        Thread.sleep(25);
        canvas.keyPressed(OK);
        // Polls for up to about a second until all four characters of 购买成功 are typed.
        for (int i = 0; i < 1000 && GameCanvas.dialogCharCount < 4; i++)
        {
            Thread.sleep(1);
        }
        // Holding OK while the result types must not page it or open another confirmation.
        assertArrayEquals("typed, it stays its own pause", new String[] {"购买成功"}, GameCanvas.dialogLines);
        canvas.keyReleased(OK);
        frames(1);
        // Charged the buy price of the offered item, after which purchaseStep is 3.
        assertEquals(silver - s.goods[item][2], s.hero.silver);
        assertEquals(3, canvas.purchaseStep);
        press(SOFT_RIGHT);
        waitState(5, 10);
        // Backing out of the shop reaches the item menu at walkthrough stage 8, which leads into
        // equipping.
        assertEquals(8, canvas.walkthroughStage);
        press(OK);
        assertEquals(17, canvas.state);
        // DOWN then RIGHT previews the bought weapon in slot 0, and OK commits it.
        press(DOWN);
        press(RIGHT);
        press(OK);
        frames(2);
        press(SOFT_RIGHT);
        assertEquals(6, canvas.state);
        frames(2);
        // Leaving equipment ends the walkthrough: the save lock lifts and counts[3] reaches 1.
        assertFalse(canvas.walkthroughActive);
        assertFalse(s.saveLocked);
        assertEquals(1, ScriptManager.counts[3]);
        assertEquals(-10, s.mode);
        assertEquals("equips what it bought", item, s.hero.equipped[0]);
    }

    @Test
    public void i_mapOneEntryShowsOnlyTheStepWhoseQuestConditionHolds() throws Exception
    {
        // Placed two columns short of 46; walking right to it must bring the map-1 entry dialogue.
        s.setSpawn(44, 8, 1);
        walkTo(RIGHT, 46);
        waitDialogue();
        assertEquals(1, s.mapId);
        assertArrayEquals(new String[] {"前面是贼巢，先找朱贵接下任务吧。"}, GameCanvas.alertLines);
        closeDialogue();
        frames(5);
        // Quest 1 is not active, so the script skips its quest-active step and ends after one
        // line.
        assertFalse("the quest-1-active step is skipped", GameCanvas.blockingAlert);
        assertFalse(s.saveLocked);
        // counts[6] rises by one per run of this entry script: 1 now, 2 after the direct run
        // below.
        assertEquals(1, ScriptManager.counts[6]);
        s.questStates[1] = 1;
        // Rule 0 with argument 1 runs the map-1 entry directly, now with quest 1 forced active.
        assertTrue(s.runEvent(0, new int[] {1}, 0));
        waitDialogue();
        assertArrayEquals(new String[] {"贼巢到了，动手吧！"}, GameCanvas.alertLines);
        closeDialogue();
        frames(3);
        assertEquals(2, ScriptManager.counts[6]);
        // Restored so the forced quest state does not outlast this test.
        s.questStates[1] = 0;
    }
}
