/*
 * Drives one new game through the in-game menu with key presses, in test-name order, so each test
 * starts from the screens and inventory the previous one left. a buys 钢刀 (item 3), c equips it, d
 * sells 木刀 (item 0), f saves and reloads, and h saves again. Static helpers wrap the key sequences
 * for opening the trade menu, returning to free play and reading the first dialogue line. describe
 * renders everything a save should restore, so the strings taken before saving and after
 * continuing can be compared.
 */
package com;

import static com.Emu.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import actor.TileMap;
import script.ScriptManager;
import util.GameUtil;

/** The in-game menu, equipment, trade, saving and continuing, keyed on one game in name order. */
@RunWith(Emu.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
    /**
     * Shared by every test; f replaces it with the scene that continuing from the save creates, so
     * g and h run against the reloaded game.
     */
    static GameScene s;

    /**
     * Runs once before the ordered tests; nothing resets the game between them.
     */
    @BeforeClass
    public static void play() throws Exception
    {
        s = newGame();
    }

    /** Free play → item menu → 随身商店 → trade menu entry (0 buy, 1 sell, 2 sell the bag) selected. */
    static void trade(int entry) throws Exception
    {
        // Opens the item menu from free play; the two DOWN presses land on 随身商店, and the state
        // check fails fast if the cursor started elsewhere.
        press(SOFT_LEFT);
        press(DOWN, 2);
        press(OK);
        assertEquals("trade menu", 19, canvas.state);
        // entry moves the cursor 0, 1 or 2 rows: buy, sell, or sell the whole bag.
        press(DOWN, entry);
        press(OK);
    }

    static void leave() throws Exception
    {
        // Two back presses must reach free play from where the test stopped; the state check
        // catches a test that leaves a deeper screen open.
        press(SOFT_RIGHT, 2);
        assertEquals("back in free play", 6, canvas.state);
    }

    static String dialog()
    {
        // Only the first line is read, which is enough for one-line results such as 购买成功.
        return GameCanvas.dialogLines[0];
    }

    @Test
    public void a_buyTakesThePriceAndShortSilverOpensThePurchase() throws Exception
    {
        // Captured just before the purchase, so the check below measures only this buy.
        int silver = s.hero.silver;
        trade(0);
        assertEquals("buy list", 18, canvas.state);
        press(DOWN);   // into tab 0: 钢刀 500, 朴刀 3000
        press(OK);
        assertEquals("是否购买 钢刀 ?", canvas.confirmText);
        press(OK);
        assertEquals("购买成功", dialog());
        // Buying charges column 2 of the item's goods row; for 钢刀 that is goods[3][2].
        assertEquals("silver less the buy price", silver - s.goods[3][2], s.hero.silver);
        assertEquals("the hero owns 钢刀", "[0, 3]", s.hero.slotLists[0].toString());
        // selected[0] staying 0 keeps 木刀 in use, which b relies on when it tries to sell it.
        assertEquals("not equipped by buying", 0, s.hero.selected[0]);

        silver = s.hero.silver;
        press(DOWN);   // 朴刀 costs more than is left
        press(OK);
        // With silver below 朴刀's price the buy opens state 27, the silver purchase page, instead
        // of a confirmation.
        assertEquals("too little silver opens the silver purchase", 27, canvas.state);
        press(SOFT_RIGHT);
        assertEquals("back returns to the list", 18, canvas.state);
        // Backing out of state 27 leaves both silver and the slot list untouched.
        assertEquals("nothing charged", silver, s.hero.silver);
        assertEquals("nothing bought", "[0, 3]", s.hero.slotLists[0].toString());
        leave();
    }

    /** An item is refused while in use: the hero's selected item of its kind, the partner's slot-0 staff. */
    @Test
    public void b_onlyItemsNotInUseMayBeSold() throws Exception
    {
        trade(1);
        assertEquals("sell list", 18, canvas.state);
        // Collects every item whose OK opens a sell confirmation, across all four tabs.
        Vector offered = new Vector();
        for (int tab = 0; tab < 4; tab++)
        {
            // The first tab is already showing; each later tab is one RIGHT press away.
            press(RIGHT, tab == 0 ? 0 : 1);
            Vector list = s.itemLists[tab];
            // Steps from the tab row into the list; the inner loop then moves one row per item,
            // none for the first.
            press(DOWN);
            for (int i = 0; i < list.size(); i++)
            {
                press(DOWN, i == 0 ? 0 : 1);
                press(OK);
                // An item in use gets no confirmation, so confirmOpen alone tells offered items
                // from refused ones.
                if (canvas.confirmOpen)
                {
                    offered.addElement(list.elementAt(i));
                    press(SOFT_RIGHT);   // no: nothing sold
                }
            }
            // Climbs back to the tab row so the next RIGHT switches tabs rather than moving inside
            // a list.
            press(UP, list.size());
        }
        assertEquals("only the unequipped 钢刀; 木刀 布衣 草鞋 and the partner's 48 are in use", "[3]", offered.toString());
        assertEquals("all kept", "[0, 3]", s.hero.slotLists[0].toString());
        assertEquals("all kept", "[48]", s.hero.partner.partnerLists[0].toString());
        leave();
    }

    @Test
    public void c_equipCommitsWithOkAndBackUndoesAPreview() throws Exception
    {
        // Baseline for the preview: agility must move by the bonus difference only while the
        // preview is live.
        int agility = s.hero.agility;
        press(SOFT_LEFT);
        press(OK);
        assertEquals("equipment", 17, canvas.state);
        press(DOWN);   // slot 0: 木刀, 钢刀
        press(RIGHT);
        // RIGHT changes selected at once, while equipped waits for OK.
        assertEquals("钢刀 previewed", 3, s.hero.selected[0]);
        // The preview swaps column-7 bonuses: with 木刀 (0) replaced by 钢刀 (3), agility becomes
        // agility + goods[3][7] - goods[0][7].
        assertEquals("its bonus counted", agility + s.goods[3][7] - s.goods[0][7], s.hero.agility);
        assertEquals("not yet committed", 0, s.hero.equipped[0]);
        press(OK);
        assertEquals("已装备 钢刀", dialog());
        assertEquals(3, s.hero.equipped[0]);

        agility = s.hero.agility;
        press(LEFT);   // preview 木刀 again, then leave
        assertEquals(0, s.hero.selected[0]);
        // Leaving with SOFT_RIGHT reaches state 5 and restores selected from equipped, so agility
        // returns to the value read after the commit.
        press(SOFT_RIGHT);
        assertEquals(5, canvas.state);
        assertEquals("the preview is undone", 3, s.hero.selected[0]);
        assertEquals(agility, s.hero.agility);

        press(OK);   // preview 木刀, switch to 鲁智深's page, leave
        press(DOWN);
        press(LEFT);
        press(UP);
        press(RIGHT);
        // Reaching the partner's page shows as equipMode 28.
        assertEquals(28, s.equipMode);
        press(SOFT_RIGHT);
        // Read before the re-commit below, since that sets selected[0] to 3 whatever the exit did.
        int kept = s.hero.selected[0];
        press(OK);   // (re-commit 钢刀 so later tests start alike)
        press(DOWN);
        press(RIGHT);
        press(OK);
        leave();
        // Asserted only after leave, so even a failure here leaves free play with 钢刀 equipped for
        // d.
        assertEquals("a preview left by switching to the partner's page is undone too", 3, kept);
    }

    @Test
    public void d_sellPaysTheSellPriceAndRefusesTheEquipped() throws Exception
    {
        int silver = s.hero.silver;
        trade(1);
        press(DOWN);   // tab 0: 木刀, now unequipped, then 钢刀
        press(OK);
        assertEquals("是否卖掉 木刀 ?", canvas.confirmText);
        press(OK);
        // Selling credits column 3 of the goods row: silver + goods[0][3].
        assertEquals("silver plus the sell price", silver + s.goods[0][3], s.hero.silver);
        // The result line embeds the same price, so both checks follow any change to the table.
        assertEquals("赚得" + s.goods[0][3] + "银两", dialog());
        assertEquals("木刀 gone", "[3]", s.hero.slotLists[0].toString());

        press(OK);   // 钢刀 moved up, and it is equipped
        // 钢刀 has been equipped since c, so OK on it opens no confirmation and the list stays [3].
        assertFalse("the equipped item is refused", canvas.confirmOpen);
        assertEquals("[3]", s.hero.slotLists[0].toString());
        leave();
    }

    @Test
    public void e_sellingTheBagPaysItsPricesTimesCounts() throws Exception
    {
        s.hero.addLoot(0, 2);   // 2 腰牌, 3 头巾
        s.hero.addLoot(1, 3);
        // Bag prices come from column 2 of script table 3, rows 0 and 1: 2 × 100 + 3 × 150 = 650.
        int earned = 2 * ScriptManager.table.getRecord(3, 0).getInt(2) + 3 * ScriptManager.table.getRecord(3, 1).getInt(2);
        assertEquals("loot prices 100 and 150", 650, earned);
        int silver = s.hero.silver;
        trade(2);
        assertEquals("是否卖掉背包里的道具？", canvas.confirmText);
        press(OK);
        assertEquals(silver + earned, s.hero.silver);
        assertEquals("赚得650银两", dialog());
        // Selling the bag removes every entry; a second sale finds it empty and shows 没有道具可卖.
        assertEquals("bag emptied", 0, s.hero.bag.size());
        press(OK);
        assertEquals("没有道具可卖", dialog());
        leave();
    }

    /** What a save holds. */
    static String describe()
    {
        // Positions are printed as tile coordinates (pixel position divided by tile size), so a
        // restore landing anywhere inside the same tile still matches.
        PlayerHero h = s.hero;
        Enemy p = h.partner;
        String bag = "";
        for (int i = 0; i < h.bag.size(); i++)
        {
            // Bag entries are short arrays, printed element by element because Vector.toString
            // would only show array identities.
            bag += Arrays.toString((short[]) h.bag.elementAt(i));
        }
        // speed is printed as the level, matching the Lv in the save label.
        return "map " + s.mapId + " at " + h.posX / TileMap.tileWidth + "," + h.posY / TileMap.tileHeight + " Lv" + h.speed + " xp "
            + h.xp + " silver " + h.silver + " selected " + Arrays.toString(h.selected) + " lists " + Arrays.asList(h.slotLists)
            + " bag " + bag + " skills " + Arrays.toString(h.unlockedSkills) + " partner Lv" + p.speed + " exp " + p.exp + " "
            + Arrays.toString(p.partnerEquipped) + p.partnerLists[0];
    }

    @Test
    public void f_saveThenContinueRestoresTheHero() throws Exception
    {
        press(SOFT_LEFT);   // set up while the scene is paused
        s.hero.gainXp(150);   // Lv2, 50 xp
        s.hero.addLoot(1, 4);
        s.setSpawn(11, 8, 1);
        // Snapshot taken after all setup and before saving, so the save must carry the gained
        // level, the extra loot and the new spawn.
        String saved = describe();
        press(UP);   // 系统 → 存档
        press(OK);
        press(OK);
        assertEquals("手动存档完毕", dialog());
        // Slots are joined by '|'; the first was empty, so the save lands in slot 0 labelled with
        // hero, level and stage, and slot 1 keeps its empty value.
        assertEquals("the first empty slot, labelled", "林冲 Lv2 第1关|0", GameUtil.loadString(GameUtil.saveKey));

        press(UP);   // 返回标题
        press(OK);
        // Returning to the title drops gameSession, so the reload below cannot reuse the old
        // scene.
        assertEquals("title", 4, canvas.state);
        assertNull("the game is released", GameCanvas.gameSession);
        press(RIGHT);   // 继续游戏
        press(OK);
        // State 22 is the slot list, filled from savedParts.
        assertEquals(22, canvas.state);
        assertEquals("林冲 Lv2 第1关", GameUtil.savedParts[0]);
        press(DOWN);
        press(OK);
        // An empty slot refuses to load and the list stays open.
        assertEquals("the empty slot", "当前无记录！", dialog());
        assertEquals(22, canvas.state);
        press(UP);
        press(OK);
        assertEquals(6, canvas.state);
        // Continuing builds a new scene; reassigning s lets describe and later tests see it.
        s = GameCanvas.gameSession;
        frames(3);
        // Waits up to 100 frames for mode -10, free play, since the loaded scene takes frames to
        // start.
        for (int i = 0; i < 100 && s.mode != -10; i++)
        {
            frames(1);
        }
        assertEquals("free play", -10, s.mode);
        assertEquals(saved, describe());
        // Rules out a reload that silently started a new game, whose hero would have 1000 silver
        // or 木刀 still selected.
        assertTrue("not a new game's hero", s.hero.silver != 1000 && s.hero.selected[0] == 3);
    }

    /** Buying charges column 2, selling credits column 3, for the partner's staffs (kind 3) too. */
    @Test
    public void g_pricesAreColumnTwoToBuyAndThreeToSell() throws Exception
    {
        assertEquals("水磨禅杖 buys at 2000, sells at 1000", "2000/1000", s.goods[49][2] + "/" + s.goods[49][3]);
        s.hero.silver = s.goods[49][2];   // just enough
        trade(0);
        press(RIGHT, 3);   // tab 3, the partner's
        // DOWN enters the tab at its first entry, 水磨禅杖 here; the first OK opens the confirmation
        // and the second buys.
        press(DOWN);
        press(OK);
        press(OK);
        assertEquals("购买成功", dialog());
        // Silver was exactly the price, so the purchase must leave 0; any other charge shows here.
        assertEquals(0, s.hero.silver);
        // Partner staffs go to the partner's list, not to the hero's slot lists.
        assertEquals("the partner gets it", "[48, 49]", s.hero.partner.partnerLists[0].toString());

        press(SOFT_RIGHT);   // item menu → 随身商店 → 卖装备
        press(OK);
        press(DOWN);
        press(OK);
        press(RIGHT, 3);
        // Two DOWN presses pass 48 to reach 49, second in [48, 49].
        press(DOWN, 2);
        press(OK);
        assertEquals("是否卖掉 水磨禅杖 ?", canvas.confirmText);
        press(OK);
        // Starting from 0 silver, the balance must equal goods[49][3] exactly.
        assertEquals("the sell price", s.goods[49][3], s.hero.silver);
        assertEquals("[48]", s.hero.partner.partnerLists[0].toString());
        leave();
    }

    /** A game not loaded from a slot (saveSlot -1, as 新游戏 sets) saves to the first empty slot. */
    @Test
    public void h_aNewGameSavesToTheFirstEmptySlot() throws Exception
    {
        press(SOFT_LEFT);
        // -1 makes the save look for the first empty slot; slot 0 holds f's save, so slot 1 is
        // taken and saveSlot becomes 1.
        canvas.saveSlot = -1;
        s.hero.gainXp(300);   // Lv3
        press(UP);
        press(OK);
        press(OK);
        assertEquals("手动存档完毕", dialog());
        assertEquals("slot 0 kept, slot 1 taken", "林冲 Lv2 第1关|林冲 Lv3 第1关", GameUtil.loadString(GameUtil.saveKey));
        assertEquals(1, canvas.saveSlot);
        press(SOFT_RIGHT);
        assertEquals(6, canvas.state);
    }
}
