import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files into src/main/resources. Run by hand from the project root:
 * java tools/MakeData.java
 * The formats are those read by GameUtil.loadDatImage and actor.Animation (see the notes on the
 * resource formats). Art is placeholder: plain single-colour images, coloured boxes and text.
 */
@SuppressWarnings("unchecked")
public class MakeData
{
    /**
     * Relative to the working directory, so the tool must be started from the project root.
     */
    static final String OUT = "src/main/resources";

    static final int BG = 0x101830, EDGE = 0x4060a0, WHITE = 0xffffff, GREY = 0xa0a0a0,
        YELLOW = 0xffe060, HILITE = 0xc07820, PANEL = 0x203060, PANEL_EDGE = 0x80a0e0;

    public static void main(String[] args) throws IOException
    {
        info();
        uiBank();
        gameImages();
        sounds();
        tables();
        roleBank();
        maps();
        script();
    }

    /** /info.dat: the 16 leading and 12 trailing bytes shared by every PNG. */
    static void info() throws IOException
    {
        // Any PNG serves: ImageIO starts each with the 8-byte signature and the IHDR length and
        // type, and ends it with the 12-byte IEND chunk (length 0, type, CRC), so these 28 bytes
        // are the same for every image.
        byte[] png = png(1, 1, 0);
        byte[] info = new byte[28];
        System.arraycopy(png, 0, info, 0, 16);
        System.arraycopy(png, png.length - 12, info, 16, 12);
        write("/info.dat", info);
    }

    /** /res/gimgs: menu pictures mg0..mg2 and game images g0..g18 (digit strips g0, g4). */
    static void gameImages() throws IOException
    {
        int[] colours = {0x804040, 0x408040, 0x404080};
        for (int i = 0; i < 3; i++)
        {
            write("/res/gimgs/mg" + i + ".dat", dat(png(120, 90, colours[i])));
        }
        for (int i = 0; i < 19; i++)
        {
            byte[] png = png(8, 8, 0x808080);
            if (i == 0)
            {
                png = png(77, 9, 0xe0e0e0);   // 11 glyphs "0123456789-" of 7x9
            }
            else if (i == 4)
            {
                png = png(121, 14, 0xff4040); // 11 glyphs of 11x14
            }
            else if (i == 6)
            {
                png = png(10, 10, 0xffd000);  // quest mark
            }
            write("/res/gimgs/g" + i + ".dat", dat(png));
        }
    }

    /** /sounds/0.dot: a Standard MIDI File, format 0, one track holding only end-of-track. */
    static void sounds() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("MThd");
        // Header: length 6, format 0, one track, 96 ticks per quarter note.
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        out.writeBytes("MTrk");
        // Length 4 covers the delta time 0 and the end-of-track meta event FF 2F 00.
        out.writeInt(4);
        out.write(new byte[] {0, (byte) 0xff, 0x2f, 0});
        write("/sounds/0.dot", bytes.toByteArray());
    }

    // ---------------------------------------------------------------- the ui bank (/ui.bin)

    /** Coordinates are relative to the screen centre (240x320); the bottom 70 px is the HUD. */
    static void uiBank() throws IOException
    {
        Bank b = new Bank();
        // UiBankTest wants at least six image names; each ui<i> gets index i.
        for (int i = 0; i < 6; i++)
        {
            String name = "ui" + i;
            b.image(name, "");
            write("/res/imgs/" + name + ".dat", dat(png(8, 8, 0x202020)));
        }
        screens(b, b.action(0));
        mainMenu(b, b.action(1));
        popup(b, b.action(2));
        arrows(b, b.action(3));
        highlights(b, b.action(4));
        icons(b, b.action(23));
        dialogue(b, b.action(48));
        keyHints(b, b.action(53));
        goodsIcons(b, b.action(54));   // the actions not written here stay empty stubs
        // Writes /res/ks/ui.bin and /res/ks/ui_all.bin; action 54 above makes the bank 55 actions
        // long.
        b.write("/res/ks/ui");
    }

    /** sprites[0]: full-screen pages and the in-game menus, sequences 0..30. */
    static void screens(Bank b, Action a)
    {
        a.still(0, screen(b, null).soft("确定", "返回"));
        a.still(1, screen(b, "帮助信息").soft(null, "返回"));
        a.still(2, screen(b, null).soft("确定", "返回"));
        Frame[] busy = new Frame[4];
        for (int i = 0; i < 4; i++)
        {
            // The yellow square steps 16 pixels a frame: x -24, -8, 8, 24.
            busy[i] = new Frame(b).text(0, -10, "请稍候", WHITE).fill(-24 + 16 * i, 14, 8, 8, YELLOW);
        }
        a.seq(3, busy, 1);
        String[] items = {"装备", "背包", "随身商店", "系统"};
        String[] system = {"存档", "设置", "帮助", "返回标题"};
        String[] trade = {"购买", "出售", "卖道具"};
        String[] quest = {"回城", "任务"};
        Frame opening = new Frame(b).fill(0, -20, 60, 40, PANEL);
        for (int i = 0; i < 4; i++)
        {
            a.still(5 + i, menu(b, "菜单", items, i));
            a.still(9 + i, menu(b, "系统", system, i));
        }
        // a.frame(5) needs sequence 5 from the loop above. The same opening object in sequences 4
        // and 13 is stored once, as keyFrame matches by identity.
        a.seq(4, new Frame[] {opening, a.frame(5)}, 1);     // the menus as they open
        a.seq(13, new Frame[] {opening, a.frame(9)}, 1);
        for (int i = 0; i < 3; i++)
        {
            a.still(14 + i, menu(b, "交易", trade, i));
        }
        a.still(17, screen(b, null).outline(0, -10, 206, 246, EDGE).box(4, 0, -10, 200, 240));
        Frame load = screen(b, "继续游戏").soft("确定", "返回");
        for (int i = 0; i < 2; i++)
        {
            int y = -50 + 60 * i;
            // Two slots at y -50 and 10, each with its name box 4 or 5.
            load.text(0, y - 26, i == 0 ? "存档一" : "存档二", GREY).fill(0, y, 170, 30, PANEL)
                .outline(0, y, 170, 30, PANEL_EDGE).box(4 + i, 0, y, 160, 14);
        }
        a.still(18, load);
        a.still(19, equipment(b, "人物装备"));
        a.still(20, equipment(b, "伙伴装备"));
        a.still(21, screen(b, "游戏设置").soft("确定", "返回").text(0, -40, "音量", WHITE)
            .text(0, 60, "左右键调节音量", GREY));
        for (int i = 0; i < 5; i++)
        {
            // Key frames are kept by reference and serialised only in Bank.write, so boxes added
            // to sequence 21's frame after still() are still written.
            a.frame(21).outline(-60 + 30 * i, 0, 24, 24, PANEL_EDGE);
        }
        a.still(22, screen(b, "背包").soft(null, "返回").outline(0, -60, 224, 154, EDGE)
            .box(4, 0, -60, 220, 150).text(-80, 40, "银两", YELLOW).box(5, -20, 40, 80, 18)
            .outline(0, 95, 204, 54, EDGE).box(6, 0, 95, 200, 50));
        a.seq(23, new Frame[] {screen(b, "背包").text(0, -60, "翻页", WHITE), screen(b, "背包")}, 2);
        Frame shop = screen(b, "随身商店").soft("确定", "返回");
        String[] tabs = {"武", "防", "饰", "伙"};
        for (int t = 0; t < 4; t++)
        {
            shop.fill(-106 + 24 * t, -125, 22, 18, PANEL).text(-106 + 24 * t, -125, tabs[t], WHITE);
        }
        a.still(24, shop.text(70, -125, "价格", GREY).box(4, -35, -25, 150, 150)
            .outline(0, 85, 204, 40, EDGE).box(6, 0, 85, 200, 36)
            .text(-80, 128, "银两", YELLOW).box(5, -30, 128, 60, 9));
        a.still(25, screen(b, "任务列表").soft("确定", "返回").outline(0, -60, 184, 129, EDGE)
            .box(4, 0, -60, 180, 125).outline(0, 60, 204, 84, EDGE).box(5, 0, 60, 200, 80));
        a.seq(26, new Frame[] {screen(b, "任务列表").text(0, -60, "翻页", WHITE), screen(b, "任务列表")}, 2);
        // Both the first and the last frame carry box 4, since UiBankTest checks each.
        a.seq(27, new Frame[] {screen(b, "当前任务").box(4, 0, -10, 200, 200),
            screen(b, "当前任务").soft(null, "返回").outline(0, -10, 206, 206, EDGE).box(4, 0, -10, 200, 200)}, 1);
        a.still(28, new Frame(b).fill(0, -25, 210, 120, PANEL).outline(0, -25, 210, 120, PANEL_EDGE)
            .text(0, -75, "任务完成", YELLOW).box(4, 0, -25, 190, 72));
        for (int i = 0; i < 2; i++)
        {
            a.still(29 + i, menu(b, "任务", quest, i));
        }
    }

    /** Full-screen page: background, border and an optional title. */
    static Frame screen(Bank b, String title)
    {
        Frame f = new Frame(b).fill(0, 0, 240, 320, BG).outline(0, 0, 236, 316, EDGE);
        return title == null ? f : f.text(0, -148, title, YELLOW);
    }

    /**
     * A menu panel over the game view with the cursor's entry highlighted. Its top is at view y
     * 120, below the band where the canvas's messages are shown.
     */
    static Frame menu(Bank b, String title, String[] entries, int cursor)
    {
        // With four entries h = 126, so the panel is centred at 23 and spans -40..86 around the
        // screen centre, view y 120..246.
        int h = 30 + 24 * entries.length;
        int top = -40;
        Frame f = new Frame(b).fill(0, top + h / 2, 130, h, PANEL).outline(0, top + h / 2, 130, h, PANEL_EDGE)
            .text(0, top + 12, title, YELLOW);
        for (int i = 0; i < entries.length; i++)
        {
            // First entry 36 below the top, then one every 24 pixels.
            int y = top + 36 + 24 * i;
            if (i == cursor)
            {
                f.fill(0, y, 110, 20, HILITE);
            }
            f.text(0, y, entries[i], i == cursor ? WHITE : GREY);
        }
        return f;
    }

    /** Equipment page: boxes 4..13 are name, slot list, text, six stats and silver. */
    static Frame equipment(Bank b, String title)
    {
        Frame f = screen(b, title).soft("确定", "返回").box(4, 0, -125, 100, 14).box(5, 50, -60, 120, 96);
        String[] slots = {"武器", "防具", "饰品", "太极"};
        for (int i = 0; i < 4; i++)
        {
            f.text(-70, -96 + 24 * i, slots[i], GREY);
        }
        f.outline(0, 80, 204, 56, EDGE).box(6, 0, 80, 200, 52);
        String[] stats = {"力量", "防御", "敏捷", "体力", "攻距", "运气"};
        for (int i = 0; i < 6; i++)
        {
            int x = i % 2 == 0 ? -75 : 25;
            int y = 16 * (i / 2);
            // Stats sit in two columns at x -75 and 25, rows 16 apart: stat 3's label is at (5,
            // 20) and its box 10 at (45, 20).
            f.text(x - 20, y + 4, stats[i], WHITE).box(7 + i, x + 20, y + 4, 40, 9);
        }
        return f.text(-40, 128, "银两", YELLOW).box(13, 0, 128, 40, 9);
    }

    /** sprites[1]: main menu; box 4 carries the entry label and the arrows at its ends. */
    static void mainMenu(Bank b, Action a)
    {
        a.still(0, new Frame(b).fill(0, 0, 240, 320, 0x182030).outline(0, 0, 236, 316, EDGE)
            .fill(0, 60, 150, 26, PANEL).outline(0, 60, 150, 26, PANEL_EDGE).box(4, 0, 60, 170, 14)
            .soft("确定", null));
    }

    /** sprites[2]: the popup opens over three frames; box 4 is in the last. */
    static void popup(Bank b, Action a)
    {
        a.seq(0, new Frame[] {new Frame(b).fill(0, -20, 80, 30, PANEL), new Frame(b).fill(0, -20, 160, 60, PANEL),
            new Frame(b).fill(0, -20, 200, 80, PANEL).outline(0, -20, 200, 80, PANEL_EDGE).box(4, 0, -25, 180, 50)}, 1);
    }

    /** sprites[3]: 4 page-left arrow, 5 page-right (the same mirrored), 6 tab marker, 7 menu arrow. */
    static void arrows(Bank b, Action a)
    {
        Frame[] left = new Frame[6];
        for (int i = 0; i < 6; i++)
        {
            left[i] = new Frame(b);
            for (int c = 0; c < 5; c++)
            {
                // Five columns 2, 4 .. 10 pixels tall make a left-pointing wedge; frames 3..5 sit
                // 2 pixels further left.
                left[i].fill(-4 + 2 * c - (i < 3 ? 0 : 2), 0, 2, 2 + 2 * c, YELLOW);
            }
        }
        // All eight sequences get the left arrow so none is empty; 5 and 6 are replaced below and
        // 7 keeps it.
        for (int s = 0; s < 8; s++)
        {
            a.seq(s, left, 1);
        }
        // Must follow the loop: it copies sequence 4 and overwrites 5.
        a.mirror(5, 4);
        Frame mark = new Frame(b);
        for (int r = 0; r < 3; r++)
        {
            // Rows 2, 6 and 10 wide, stacked 2 apart.
            mark.fill(0, -2 + 2 * r, 2 + 4 * r, 2, YELLOW);
        }
        a.still(6, mark);
    }

    /** sprites[4]: highlights matching the boxes of the pages above. */
    static void highlights(Bank b, Action a)
    {
        a.still(0, new Frame(b).outline(0, -125, 110, 18, YELLOW));
        a.still(1, new Frame(b).outline(0, -125, 110, 18, 0x60ff60));
        for (int i = 0; i < 4; i++)
        {
            a.still(2 + i, new Frame(b).outline(5, -96 + 24 * i, 200, 22, YELLOW));
        }
        for (int i = 0; i < 10; i++)
        {
            // Two columns of five: i = 7 outlines (55, -60).
            a.still(6 + i, new Frame(b).outline(i < 5 ? -60 : 55, -120 + 30 * (i % 5), 104, 26, YELLOW));
        }
        for (int t = 0; t < 4; t++)
        {
            a.still(16 + t, new Frame(b).outline(-106 + 24 * t, -125, 24, 20, YELLOW));
        }
        for (int r = 0; r < 5; r++)
        {
            a.still(20 + r, new Frame(b).outline(0, -110 + 25 * r, 170, 22, YELLOW));
        }
        // v runs to 5 inclusive, giving sequences 25..30, so the action has 31 sequences.
        for (int v = 0; v <= 5; v++)
        {
            Frame f = new Frame(b).text(0, 40, v == 0 ? "静音" : "音量 " + v, WHITE);
            for (int i = 0; i < v; i++)
            {
                f.fill(-60 + 30 * i, 0, 18, 18, YELLOW);
            }
            a.still(25 + v, f);
        }
    }

    /** uiSprites[23]: item icons, sequence kind*5 + icon frame. */
    static void icons(Bank b, Action a)
    {
        int[] kinds = {0xc04040, 0x4080c0, 0x40a040, 0xc0a040};
        for (int s = 0; s < 20; s++)
        {
            // Kind s / 5, label s % 5 + 1: s = 7 is kind 1 with label "3".
            a.still(s, new Frame(b).fill(0, 0, 16, 16, kinds[s / 5]).text(0, 0, String.valueOf(s % 5 + 1), 0));
        }
    }

    /** uiSprites[48]: dialogue panel above the HUD; box 4 text, box 5 name; sequence = portrait. */
    static void dialogue(Bank b, Action a)
    {
        for (int s = 0; s < 10; s++)
        {
            // Hue s / 10 gives each of the ten portraits its own colour.
            int portrait = hue(s / 10f);
            a.still(s, new Frame(b).fill(0, 53, 236, 66, 0x000020).outline(0, 53, 236, 66, PANEL_EDGE)
                .fill(-92, 53, 44, 44, portrait).fill(-92, 12, 64, 18, PANEL).box(5, -92, 10, 60, 14)
                .box(4, 22, 53, 176, 56));
        }
    }

    /** uiSprites[53]: key-hint icons; sequence k names the key of GameData.KEY_MASKS[k]. */
    static void keyHints(Bank b, Action a)
    {
        String[] names = {"上", "下", "左", "右", "OK", "左软", "右软", "挂机", "#", "*",
            "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
        // Twenty sequences, matching the twenty records of script section 6.
        for (int k = 0; k < names.length; k++)
        {
            a.still(k, new Frame(b).fill(0, 0, 28, 18, 0x303030).outline(0, 0, 28, 18, WHITE)
                .text(0, 0, names[k], WHITE));
        }
    }

    /** uiSprites[54]: bag goods icons, sequence = goods id. */
    static void goodsIcons(Bank b, Action a)
    {
        for (int s = 0; s < 16; s++)
        {
            a.still(s, new Frame(b).fill(0, 0, 14, 14, hue(s / 16f)).outline(0, 0, 14, 14, WHITE));
        }
    }

    // ---------------------------------------------------------------- the game's tables

    /**
     * /data/tables.bin: the item table (GameScene goods, skillTable and enemyTypes), the level
     * stats of the hero (rows 0-2) and the partner (3-5), and the experience of both. /data/lc.bin
     * and /data/lzs.bin: the levels at which the hero and the partner reach each skill tier.
     */
    static void tables() throws IOException
    {
        // {shop flag (>1 sold), kind, buy, sell, stepX, stepY, maxHealth, 7..13 bonuses}; the
        // hero reads 7 agility, 8 defense, 9 reach, 10 power, 11 stamina, 12 luck, 13 mana regen,
        // the partner (kind 3) 7 agility, 8 reach, 9 defense, 10 power, 11 stamina, 12 luck.
        int[][] rows = {
            {0, 0, 0, 50, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0}, {0, 1, 0, 50, 0, 0, 10, 0, 1, 0, 0, 0, 0, 0},
            {0, 2, 0, 50, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1}, {2, 0, 500, 250, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0},
            {2, 0, 3000, 1500, 0, 0, 0, 4, 0, 0, 0, 5, 0, 0}, {2, 1, 800, 400, 0, 0, 20, 0, 3, 0, 0, 0, 0, 0},
            {2, 1, 4000, 2000, 0, 0, 50, 0, 6, 0, 0, 0, 0, 0}, {2, 2, 600, 300, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0},
            {2, 2, 3500, 1750, 0, 0, 0, 0, 0, 0, 0, 20, 0, 1}};
        int[][] partner = {
            {0, 3, 0, 100, 0, 0, 0, 1, 0, 1, 0, 1, 0, 0}, {2, 3, 2000, 1000, 0, 0, 30, 2, 1, 2, 1, 2, 1, 0},
            {2, 3, 5000, 2500, 0, 0, 60, 4, 2, 3, 1, 3, 2, 0}};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Item table: 51 rows of 14 shorts.
        out.writeShort(51);
        out.writeShort(14);
        for (int i = 0; i < 51; i++)
        {
            // Rows 0..8 are the hero's goods, 48..50 the partner's, the rest zeros: i = 49 takes
            // partner[1].
            int[] row = i < rows.length ? rows[i] : i >= 48 ? partner[i - 48] : new int[14];
            for (int j = 0; j < 14; j++)
            {
                out.writeShort(row[j]);
            }
        }
        // Level stats: 6 rows of 10 levels.
        out.writeShort(6);
        out.writeShort(10);
        for (int row = 0; row < 6; row++)
        {
            for (int level = 0; level < 10; level++)
            {
                // Row 0 runs 100..280 by 20, row 3 runs 120..345 by 25, the rest 1 + level / 3, so
                // 1, 1, 1, 2 .. 4.
                out.writeShort(row == 0 ? 100 + 20 * level : row == 3 ? 120 + 25 * level : 1 + level / 3);
            }
        }
        int[] exp = {0, 100, 200, 350, 500, 700, 950, 1250, 1600, 2000};
        // Experience uses ints, unlike the short tables above: a row count, then per row its
        // length and values, the same curve for hero and partner.
        out.writeInt(2);
        for (int row = 0; row < 2; row++)
        {
            out.writeInt(exp.length);
            for (int i = 0; i < exp.length; i++)
            {
                out.writeInt(exp[i]);
            }
        }
        write("/data/tables.bin", bytes.toByteArray());
        // hero: combo, stance 1, dash, small special, big special, MP regen, damage
        write("/data/lc.bin", shortRows(new int[][] {{1, 3, 5, 7}, {1, 3, 5, 7}, {2, 4, 6}, {3, 5, 7, 9},
            {4, 5, 6, 7, 8, 9, 10, 11}, {1, 4, 8}, {1, 3, 6, 9}}));
        // partner: attack, guard, dash, special, finish, power, agility
        write("/data/lzs.bin", shortRows(new int[][] {{1, 3, 5}, {1, 4}, {1, 3, 6}, {2, 5, 8}, {3, 6, 9}, {1, 4, 7}, {1, 3, 6}}));
    }

    /** GameUtil.readJaggedShortArray's layout. */
    static byte[] shortRows(int[][] rows) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // {{1, 3}, {2}} gives the shorts 2, 2, 1, 3, 1, 2: 12 bytes.
        out.writeShort(rows.length);
        for (int i = 0; i < rows.length; i++)
        {
            out.writeShort(rows[i].length);
            for (int j = 0; j < rows[i].length; j++)
            {
                out.writeShort(rows[i][j]);
            }
        }
        return bytes.toByteArray();
    }

    // ---------------------------------------------------------------- the character bank (/role.bin)

    /**
     * Hero 27, partner 28, enemies 29 and 30, NPCs 33-35, bubbles 25, effects 46, aura 49, burst
     * 60. Creatures are coloured boxes standing on posY + 12 (the bottom of their 24-pixel tile), facing
     * left, with a body box (type 1) in every frame and an attack box (type 0) in striking frames.
     */
    static void roleBank() throws IOException
    {
        Bank b = new Bank();
        for (int i = 0; i < 88; i++)
        {
            b.image("role", "");
        }
        write("/res/imgs/role.dat", dat(png(8, 8, 0)));
        creature(b, b.action(27), 0x3060e0, 20, 36, 47, new int[] {10, 11, 12, 13, 16, 18, 19, 20, 21, 22, 23, 24, 45, 46},
            new int[] {25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36}, 7, new int[] {3, 4, 5, 6, 39, 41, 42, 44});
        creature(b, b.action(28), 0xa06030, 24, 40, 31, new int[] {14, 15, 16, 17, 18, 19, 20, 21},
            new int[] {22, 23, 24, 25, 26, 27}, 5, new int[] {2, 3, 4, 6});
        creature(b, b.action(29), 0xc02020, 20, 34, 11, new int[] {10}, new int[0], 5, new int[] {2, 3, 4, 6});
        creature(b, b.action(30), 0x606060, 22, 30, 11, new int[] {10}, new int[0], 5, new int[] {2, 3, 4, 6});
        int[] npcs = {0x20a040, 0x8080ff, 0xe0a020};
        for (int i = 0; i < 3; i++)
        {
            creature(b, b.action(33 + i), npcs[i], 20, 36, 1, new int[0], new int[0], -1, new int[0]);
        }
        effect(b, b.action(25), WHITE, 14, 10, 16);
        effect(b, b.action(46), 0xffff80, 16, 16, 7);
        effect(b, b.action(49), 0xff80ff, 30, 40, 3);
        effect(b, b.action(60), 0xff4000, 30, 30, 1);
        b.write("/res/ks/role");
    }

    static void creature(Bank b, Action a, int rgb, int w, int h, int count, int[] attacks, int[] specials, int lying, int[] crouched)
    {
        // Top of a standing body so its bottom is at 12: h = 36 gives y = -6, spanning -24..12.
        int y = 12 - h / 2;
        // Centre of a crouch 3/4 as tall on the same ground: h = 36 gives low = -1 and height 27;
        // integer division can leave the bottom a pixel off 12.
        int low = 12 - h * 3 / 8;
        Frame stand = new Frame(b).fill(0, y, w, h, rgb).box(1, 0, y, w, h);
        Frame crouch = new Frame(b).fill(0, low, w, h * 3 / 4, rgb).box(1, 0, low, w, h * 3 / 4);
        // Lying: h wide and w / 2 high with its bottom at 12; w = 20 spans y 2..12.
        Frame flat = new Frame(b).fill(0, 12 - w / 4, h, w / 2, rgb).box(1, 0, 12 - w / 4, h, w / 2);
        // Facing left, so the blade and the attack box (type 0) lie left of the body.
        Frame strike = new Frame(b).fill(0, y, w, h, rgb).fill(-w / 2 - 12, y - 4, 24, 6, 0xe0e0e0)
            .box(1, 0, y, w, h).box(0, -w / 2 - 12, y, 30, 24);
        Frame wave = new Frame(b).fill(0, y, w, h, rgb).fill(-w / 2 - 30, y, 70, 30, YELLOW)
            .box(1, 0, y, w, h).box(0, -w / 2 - 30, y, 90, 40);
        for (int s = 0; s < count; s++)
        {
            // A sequence in several lists takes the first match: attack, special, lying, crouched.
            if (has(attacks, s))
            {
                a.seq(s, new Frame[] {stand, strike, strike, strike, stand}, 1);
            }
            else if (has(specials, s))
            {
                a.seq(s, new Frame[] {crouch, wave, wave, wave, wave, stand}, 1);
            }
            else if (s == lying)
            {
                // A lying of -1 never matches, so such creatures get no lying sequence.
                a.seq(s, new Frame[] {flat}, 3);
            }
            else if (has(crouched, s))
            {
                a.seq(s, new Frame[] {crouch, stand, crouch}, 2);
            }
            else
            {
                a.seq(s, new Frame[] {stand, crouch}, 3);
            }
        }
    }

    static boolean has(int[] values, int v)
    {
        for (int i = 0; i < values.length; i++)
        {
            if (values[i] == v)
            {
                return true;
            }
        }
        return false;
    }

    static void effect(Bank b, Action a, int rgb, int w, int h, int count)
    {
        Frame big = new Frame(b).fill(0, -20, w, h, rgb);
        Frame small = new Frame(b).fill(0, -20, w / 2, h / 2, rgb);
        for (int s = 0; s < count; s++)
        {
            // Each effect sequence pulses big, small, big, 2 ticks per frame.
            a.seq(s, new Frame[] {big, small, big}, 2);
        }
    }

    // ---------------------------------------------------------------- maps

    /**
     * Two 48x11 maps of 24-pixel tiles (a fall of at most 24 pixels a tick cannot skip a tile):
     * the walking row 8 over two rows of ground, and a drop-through platform (tile 3) on row 5. Entries {id, col, row, value, a, b, facing}: base
     * 0 spawn, 1 partner, 2 NPC (speaker), 3 enemy (type); overlay 0 exit (map, col, row), 1 event.
     */
    static void maps() throws IOException
    {
        String[] tiles = {"sky", "ground", "stone"};
        int[] colours = {0x78a8e0, 0x806040, 0x909090};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Tile dictionary: count, then names; each name also gets a 24x24 image file.
        out.writeShort(tiles.length);
        for (int i = 0; i < tiles.length; i++)
        {
            out.writeUTF(tiles[i]);
            write("/res/imgs/" + tiles[i] + ".dat", dat(png(24, 24, colours[i])));
        }
        write("/res/ks/mapImgsDic.bin", bytes.toByteArray());
        bytes.reset();
        // Style 0: one entry per tile, referring to it by its dictionary index.
        out.writeShort(tiles.length);
        for (int i = 0; i < tiles.length; i++)
        {
            out.writeShort(i);
            out.writeLong(24L << 16 | 24);   // source 0,0 and size 24x24
            out.writeByte(0);
        }
        write("/res/ks/mapStyle_0.bin", bytes.toByteArray());
        // Map 0's exit at column 46 leads to map 1 at (2, 8); map 1's exit at column 1 leads back
        // to (45, 8).
        map(0, new int[][] {{0, 9, 8, 0, 0, 0, 1}, {1, 8, 8, 1, 0, 0, 1}, {2, 6, 8, 2, 0, 0, 1},
            {2, 4, 8, 3, 0, 0, 1}, {2, 2, 8, 4, 0, 0, 1}, {3, 20, 8, 0, 0, 0, 0}, {3, 27, 8, 0, 0, 0, 0},
            {3, 21, 5, 0, 0, 0, 0}, {3, 33, 8, 0, 0, 0, 0}, {3, 39, 8, 0, 0, 0, 0}},
            new int[][] {{0, 46, 8, 1, 2, 8, 0}});
        map(1, new int[][] {{0, 2, 8, 0, 0, 0, 1}, {3, 14, 8, 1, 0, 0, 0}, {3, 20, 8, 1, 0, 0, 0},
            {3, 21, 5, 0, 0, 0, 0}, {3, 27, 8, 1, 0, 0, 0}, {3, 33, 8, 1, 0, 0, 0}, {3, 40, 8, 0, 0, 0, 0}},
            new int[][] {{0, 1, 8, 0, 45, 8, 0}, {1, 10, 8, 0, 0, 0, 0}});
    }

    static void map(int id, int[][] base, int[][] overlay) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The same colour as the sky tile.
        out.writeInt(0x78a8e0);
        out.writeShort(0);   // style
        out.writeShort(24);
        out.writeShort(24);
        out.writeShort(48);
        out.writeShort(11);
        out.writeByte(1 | 2 | 8 | 16);
        // Column-major per layer: 11 bytes for each of 48 columns, 528 per layer.
        for (int layer = 0; layer < 2; layer++)
        {
            for (int col = 0; col < 48; col++)
            {
                for (int row = 0; row < 11; row++)
                {
                    // Columns 18..24 carry the drop-through platform.
                    boolean platform = col >= 18 && col <= 24;
                    if (layer == 0)
                    {
                        // Layer 0: row 8 walking tiles, row 5 the platform tile 3, else 0.
                        out.writeByte(row == 8 ? 1 : row == 5 && platform ? 3 : 0);
                    }
                    else
                    {
                        // Layer 1: rows 9 and 10 stone, row 6 under the platform 3, else 1.
                        out.writeByte(row >= 9 ? 2 : row == 6 && platform ? 3 : 1);
                    }
                }
            }
        }
        int[][][] lists = {base, overlay};
        for (int l = 0; l < 2; l++)
        {
            out.writeShort(lists[l].length);
            for (int i = 0; i < lists[l].length; i++)
            {
                int[] e = lists[l][i];
                // File order differs from the array: col and row as bytes first, then id, value,
                // a, b as shorts, facing as a byte; col and row must fit in a byte.
                out.writeByte(e[1]);
                out.writeByte(e[2]);
                out.writeShort(e[0]);
                out.writeShort(e[3]);
                out.writeShort(e[4]);
                out.writeShort(e[5]);
                out.writeByte(e[6]);
            }
        }
        write("/res/ks/map_" + id + ".bin", bytes.toByteArray());
    }

    // ---------------------------------------------------------------- the script (/res/script)

    static final int INT = 0, STR = 1;

    /**
     * script.bin: the rule formats, the table sections and the executors; te_<n>.bin: the steps of
     * executor n. Rules: 0 map entered, 1 talk, 2 event tile, 3 quest accepted, 4 quest completed,
     * 5 new game, 6 NPC menu return (one int each). Condition 0: quest state {quest, state}.
     * Actions: 0 dialogue {speaker, pages}, 1 story {text}, 2 quest state {quest, state}, 3 shop
     * walkthrough, 4 unlock skill key {skill}.
     */
    static void script() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(0);   // numbers
        out.writeShort(0);   // strings
        formats(out, new int[][] {{INT}, {INT}, {INT}, {INT}, {INT}, {INT}, {INT}});
        formats(out, new int[][] {{INT, INT}});
        // Action formats 0..4 in order: dialogue, story, quest state, shop walkthrough (no
        // arguments), unlock skill.
        formats(out, new int[][] {{INT, STR}, {STR}, {INT, INT}, {}, {INT}});
        Object[][][] sections = new Object[17][][];
        // 0 speakers {kind, name, actor, stompable, hit width, hit height (tiles), line, portrait}:
        // kind 2 quest giver, 3 NPC menu, 4 merchant
        sections[0] = new Object[][] {{"iSiiiiSi"}, {0, "林冲", 27, 0, 1, 2, "", 0}, {0, "鲁智深", 28, 1, 2, 2, "", 1},
            {2, "朱贵", 33, 0, 1, 2, "林教头，山下贼寇横行，还请相助！", 2}, {3, "驿卒", 34, 0, 1, 2, "", 3},
            {4, "货郎", 35, 0, 1, 2, "", 4}, {0, "持刀贼寇", 29, 0, 1, 2, "", 5}, {0, "喽啰", 30, 0, 1, 2, "", 6}};
        // 1 enemy types {speaker, health, damage, exp, loot goods}
        sections[1] = new Object[][] {{"iiiii"}, {5, 60, 8, 40, 0}, {6, 90, 12, 60, 1}};
        // 2 items {name, description, icon frame}
        String[] items = {"木刀", "寻常木刀，攻击+1", "布衣", "粗布衣裳，防御+1", "草鞋", "草鞋一双，太极能量回复+1",
            "钢刀", "精钢打造，攻击+2", "朴刀", "厚背朴刀，攻击+4，耐力+5", "皮甲", "牛皮软甲，防御+3，生命+20",
            "铁甲", "镔铁重甲，防御+6，生命+50", "护身符", "庙里求来的护身符，范围+1，力量+1", "玉佩", "温润玉佩，耐力+20，太极能量回复+1"};
        String[] staffs = {"铁禅杖", "鲁智深的铁禅杖", "水磨禅杖", "六十二斤水磨禅杖", "月牙禅杖", "月牙铲头禅杖"};
        sections[2] = new Object[52][];
        sections[2][0] = new Object[] {"SSi"};
        for (int i = 0; i < 51; i++)
        {
            // Record i names goods row i of tables.bin: 0..8 from items, 48..50 from staffs, the
            // rest get the "无" record.
            String[] names = i < 9 ? items : i >= 48 ? staffs : null;
            int n = i < 9 ? i : i - 48;
            // Icon frame: n % 3 for rows 0..2 and 48..50, else 1 + (i - 3) / 2, so rows 3..8 get
            // 1, 1, 2, 2, 3, 3.
            sections[2][i + 1] = names == null ? new Object[] {"无", "无", 0}
                : new Object[] {names[n * 2], names[n * 2 + 1], new Integer(i < 3 || i >= 48 ? n % 3 : 1 + (i - 3) / 2)};
        }
        // 3 loot {name, description, price}
        sections[3] = new Object[][] {{"SSi"}, {"腰牌", "贼寇的腰牌，可换银两", 100}, {"头巾", "喽啰的头巾，可换银两", 150}};
        // 6 key icons: record k is the uiSprites[53] sequence of GameData.KEY_MASKS[k]
        sections[6] = new Object[21][];
        sections[6][0] = new Object[] {"i"};
        for (int k = 0; k < 20; k++)
        {
            sections[6][k + 1] = new Object[] {new Integer(k)};
        }
        // 9 quests {silver, exp, name, description, goal kind, target, count}
        sections[9] = new Object[][] {{"iiSSiii"},
            {1000, 100, "清剿贼寇", "山下持刀贼寇为害乡里，击败三名持刀贼寇。", 0, 0, 3},
            {2000, 200, "直捣贼巢", "穿过山道，击败贼巢中的四名喽啰。", 0, 1, 4}};
        // 16 partner lines by strategy: column 2 goes with action 43, column 3 with action 42
        sections[16] = new Object[][] {{"iiSS"}, {0, 0, "洒家撑不住了！/兄弟快来帮忙！", "洒家跟你拼了！/看杖！"},
            {1, 0, "吃洒家一杖！/来得好！", "痛快！痛快！/再来！"}, {2, 0, "鼠辈休走！/哇呀呀呀！", "倒拔垂杨柳！/都给洒家趴下！"}};
        out.writeShort(sections.length);
        for (int s = 0; s < sections.length; s++)
        {
            // An unset section becomes a header row with an empty type string: no columns, no
            // records.
            Object[][] section = sections[s] == null ? new Object[][] {{""}} : sections[s];
            String types = (String) section[0][0];
            out.writeShort(types.length());
            for (int i = 0; i < types.length(); i++)
            {
                // 'S' marks a string column; any other letter an int.
                out.writeByte(types.charAt(i) == 'S' ? STR : INT);
            }
            // The type row is not a record, so the count is one less.
            out.writeShort(section.length - 1);
            for (int r = 1; r < section.length; r++)
            {
                values(out, section[r], 0);
            }
        }
        out.writeBoolean(true);   // packed: te_<n>.bin
        // executors: one matcher {rule, arg} each, no conditions
        int[][] matchers = {{5, 0}, {3, 0}, {3, 1}, {4, 0}, {4, 1}, {6, 0}, {0, 1}, {2, 0}};
        // Executor i is matchers[i] and runs te_i.bin: {5, 0} new game runs te_0, {0, 1} entering
        // map 1 runs te_6.
        out.writeShort(matchers.length);
        for (int i = 0; i < matchers.length; i++)
        {
            out.writeBoolean(false);
            out.writeShort(1);
            out.writeShort(matchers[i][0]);
            out.writeInt(matchers[i][1]);
            out.writeShort(0);
        }
        write("/res/script/script.bin", bytes.toByteArray());
        // steps: {condition quest, state} or null, then actions {id, args...}
        steps(0, new Object[][][] {{null, {1, "东京八十万禁军教头林冲，遭高俅陷害，发配沧州。风雪山神庙后，林冲投奔梁山。"
            + "途中贼寇拦路，花和尚鲁智深赶来相助……"}}, {null, {0, 1, "林教头！洒家鲁智深随你走一遭！/前面有贼寇，小心了。"}}});
        steps(1, new Object[][][] {{null, {2, 0, 1}, {0, 2, "有劳林教头！贼寇就在东边。"}}});
        steps(2, new Object[][][] {{null, {2, 1, 1}, {0, 2, "贼巢在山道尽头，多加小心。"}}});
        steps(3, new Object[][][] {{null, {4, 2}, {0, 0, "领悟太极密宗！太极能量满时按7键施展。"}}, {null, {3}}});
        steps(4, new Object[][][] {{null, {4, 3}, {0, 0, "领悟必杀技！MP足够时按9键施展。"}}});
        steps(5, new Object[][][] {{null, {0, 3, "驿站已到，林教头好好歇息。"}}});
        steps(6, new Object[][][] {{{1, 0}, {0, 1, "前面是贼巢，先找朱贵接下任务吧。"}}, {{1, 1}, {0, 1, "贼巢到了，动手吧！"}}});
        // 7 the event tile on map 1
        steps(7, new Object[][][] {{null, {0, 1, "当心，林子里有埋伏！"}}});
    }

    static void formats(DataOutputStream out, int[][] formats) throws IOException
    {
        out.writeShort(formats.length);
        for (int i = 0; i < formats.length; i++)
        {
            out.writeShort(formats[i].length);
            for (int j = 0; j < formats[i].length; j++)
            {
                out.writeByte(formats[i][j]);
            }
        }
    }

    /** Writes values from index from on: a String as UTF, anything else as an int. */
    static void values(DataOutputStream out, Object[] values, int from) throws IOException
    {
        for (int i = from; i < values.length; i++)
        {
            if (values[i] instanceof String)
            {
                out.writeUTF((String) values[i]);
            }
            else
            {
                // Anything but a String must be an Integer, or the cast throws.
                out.writeInt(((Integer) values[i]).intValue());
            }
        }
    }

    /** te_<n>.bin: each step is {condition or null, actions...}; a clause is {id, args...}. */
    static void steps(int n, Object[][][] steps) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(steps.length);
        for (int s = 0; s < steps.length; s++)
        {
            Object[] condition = steps[s][0];
            // Condition count, 0 or 1; the only condition written is format 0, quest state.
            out.writeShort(condition == null ? 0 : 1);
            if (condition != null)
            {
                out.writeShort(0);
                values(out, condition, 0);
            }
            out.writeShort(steps[s].length - 1);
            for (int a = 1; a < steps[s].length; a++)
            {
                out.writeShort(((Integer) steps[s][a][0]).intValue());
                // Arguments start at 1, after the action id.
                values(out, steps[s][a], 1);
            }
        }
        write("/res/script/te_" + n + ".bin", bytes.toByteArray());
    }

    // ---------------------------------------------------------------- shared helpers

    static int hue(float h)
    {
        // HSBtoRGB sets alpha to 0xff; the mask keeps 24-bit RGB like the other colours.
        return java.awt.Color.HSBtoRGB(h, 0.6f, 0.8f) & 0xffffff;
    }

    /** A plain single-colour PNG. */
    static byte[] png(int w, int h, int rgb) throws IOException
    {
        // No alpha channel, so every image is opaque.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
        {
            for (int x = 0; x < w; x++)
            {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * The .dat form of a PNG P of length L (GameUtil.loadDatImage): int L, then P[32..L-12), then
     * P[16..32). The first 16 and last 12 bytes come back from /info.dat.
     */
    static byte[] dat(byte[] png) throws IOException
    {
        int l = png.length;
        // 44 = 16 + 16 + 12, so shorter input would give a negative copy length. IHDR's type sits
        // at 12, after the 8-byte signature and its length; IEND's sits at l - 8, before its CRC.
        if (l < 44 || !new String(png, 12, 4, "ISO-8859-1").equals("IHDR")
            || !new String(png, l - 8, 4, "ISO-8859-1").equals("IEND"))
        {
            throw new IOException("not a PNG starting with IHDR and ending with IEND");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // For L = 100: int 100, then 56 bytes P[32..88), then 16 bytes P[16..32), 76 bytes in all.
        out.writeInt(l);
        out.write(png, 32, l - 44);
        out.write(png, 16, 16);
        return bytes.toByteArray();
    }

    static void write(String path, byte[] data) throws IOException
    {
        File file = new File(OUT + path);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }

    /**
     * An Animation bank: image names, texts, clips and actions, written as the header file
     * (base + ".bin") and the single action file (base + "_all.bin"), with no per-sequence image
     * lists, frame events or alpha.
     */
    static class Bank
    {
        Vector images = new Vector();   // String[] {name, mask}
        Vector texts = new Vector();
        Vector clips = new Vector();    // short[5] {a, x, y, w, h}
        Hashtable clipIndex = new Hashtable();
        Vector actions = new Vector();  // Action; null = empty stub

        int image(String name, String mask)
        {
            images.addElement(new String[] {name, mask});
            return images.size() - 1;
        }

        /** Index of the clip {a,x,y,w,h}, added once. */
        int clip(int a, int x, int y, int w, int h)
        {
            // The string key makes equal clips share one index.
            String key = a + "," + x + "," + y + "," + w + "," + h;
            Integer index = (Integer) clipIndex.get(key);
            if (index == null)
            {
                index = Integer.valueOf(clips.size());
                // Values are cut to shorts: 0xffe060 gives x 0xff and y 0xe060, stored as -8096
                // with its 16 bits intact.
                clips.addElement(new short[] {(short) a, (short) x, (short) y, (short) w, (short) h});
                clipIndex.put(key, index);
            }
            return index.intValue();
        }

        /** Clip types: image region (a < 6409), outline 6409, frame box 6410+t, fill 6666, text 6667+. */
        int imageClip(int image, int x, int y, int w, int h)
        {
            // image must stay under 6409, where the outline type begins.
            return clip(image, x, y, w, h);
        }

        int outline(int w, int h, int rgb)
        {
            return clip(6409, rgb >> 16, rgb & 0xffff, w, h);
        }

        int frameBox(int type, int w, int h)
        {
            // type must stay under 256, or 6410 + type reaches fill's 6666.
            return clip(6410 + type, 0, 0, w, h);
        }

        int fill(int w, int h, int rgb)
        {
            return clip(6666, rgb >> 16, rgb & 0xffff, w, h);
        }

        int text(String s, int rgb)
        {
            // Texts are shared by string; the same text in another colour is another clip with the
            // same text index.
            int t = texts.indexOf(s);
            if (t < 0)
            {
                texts.addElement(s);
                t = texts.size() - 1;
            }
            return clip(6667 + t, rgb >> 16, rgb & 0xffff, 0, 0);
        }

        /** Action i, creating it (and empty stubs before it) when needed. */
        Action action(int i)
        {
            if (actions.size() <= i)
            {
                // setSize fills the gap with nulls, which are written as empty actions.
                actions.setSize(i + 1);
            }
            if (actions.elementAt(i) == null)
            {
                actions.setElementAt(new Action(), i);
            }
            return (Action) actions.elementAt(i);
        }

        void write(String base) throws IOException
        {
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(header);
            out.write(new byte[] {0, 0, 0, 0});   // hasExtra, hasNames, hasAlpha, separateFiles
            out.writeShort(images.size());
            for (int i = 0; i < images.size(); i++)
            {
                String[] names = (String[]) images.elementAt(i);
                out.writeUTF(names[0]);
                out.writeUTF(names[1]);
            }
            out.writeShort(texts.size());
            for (int i = 0; i < texts.size(); i++)
            {
                out.writeUTF((String) texts.elementAt(i));
            }
            out.writeShort(clips.size());
            for (int i = 0; i < clips.size(); i++)
            {
                short[] c = (short[]) clips.elementAt(i);
                for (int j = 0; j < 5; j++)
                {
                    out.writeShort(c[j]);
                }
            }
            out.writeShort(actions.size());
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            for (int i = 0; i < actions.size(); i++)
            {
                Action a = (Action) actions.elementAt(i);
                // Five zero bytes are what bytes() writes for an action with no key frames and no
                // sequences.
                byte[] block = a == null ? new byte[5] : a.bytes();
                // The header holds only each block's length; blocks are concatenated in _all.bin,
                // so action i starts at the sum of earlier lengths.
                out.writeInt(block.length);
                all.write(block);
            }
            MakeData.write(base + ".bin", header.toByteArray());
            MakeData.write(base + "_all.bin", all.toByteArray());
        }
    }

    /** One action: key frames of boxes and sequences of points {key frame, transform, duration}. */
    static class Action
    {
        Vector keyFrames = new Vector();   // Frame
        Vector sequences = new Vector();   // int[] points, 3 values each

        int keyFrame(Frame f)
        {
            // indexOf uses equals, which Frame does not override: the same object is one key
            // frame, while two Frames with equal boxes are two.
            int k = keyFrames.indexOf(f);
            if (k < 0)
            {
                keyFrames.addElement(f);
                k = keyFrames.size() - 1;
            }
            return k;
        }

        void seq(int s, int[] points)
        {
            if (sequences.size() <= s)
            {
                sequences.setSize(s + 1);
            }
            sequences.setElementAt(points, s);
        }

        /** Sequence s plays the frames in order, each for the given number of ticks. */
        void seq(int s, Frame[] frames, int duration)
        {
            int[] points = new int[frames.length * 3];
            for (int i = 0; i < frames.length; i++)
            {
                points[i * 3] = keyFrame(frames[i]);
                // Transform stays 0; the duration must fit the byte that bytes() writes.
                points[i * 3 + 2] = duration;
            }
            seq(s, points);
        }

        void still(int s, Frame f)
        {
            seq(s, new Frame[] {f}, 1);
        }

        /** Sequence s becomes sequence from with every point mirrored (transform 2). */
        void mirror(int s, int from)
        {
            // The clone keeps sequence from unmirrored; both share key frames, and only the
            // transform byte differs.
            int[] points = (int[]) ((int[]) sequences.elementAt(from)).clone();
            for (int i = 0; i < points.length; i += 3)
            {
                points[i + 1] = 2;
            }
            seq(s, points);
        }

        /** The key frame shown first by sequence s, to add boxes to. */
        Frame frame(int s)
        {
            // Fails if sequence s was never set.
            return (Frame) keyFrames.elementAt(((int[]) sequences.elementAt(s))[0]);
        }

        byte[] bytes() throws IOException
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(keyFrames.size());
            out.writeByte(0);   // x, y as shorts
            for (int k = 0; k < keyFrames.size(); k++)
            {
                Vector boxes = ((Frame) keyFrames.elementAt(k)).boxes;
                out.writeShort(boxes.size());
                for (int i = 0; i < boxes.size(); i++)
                {
                    int[] box = (int[]) boxes.elementAt(i);
                    out.writeShort(box[0]);
                    out.writeShort(box[1]);
                    out.writeShort(box[2]);
                    out.writeByte(box[3]);
                }
            }
            out.writeShort(sequences.size());
            for (int s = 0; s < sequences.size(); s++)
            {
                int[] points = (int[]) sequences.elementAt(s);
                // A null sequence, left by setSize, is written with no points.
                int n = points == null ? 0 : points.length / 3;
                out.writeShort(n);
                for (int i = 0; i < n; i++)
                {
                    out.writeShort(points[i * 3]);
                    out.writeByte(points[i * 3 + 1]);
                    out.writeByte(points[i * 3 + 2]);
                }
            }
            return bytes.toByteArray();
        }
    }

    /** A key frame: boxes {clip, x, y, transform}, each centred on (x, y). */
    static class Frame
    {
        Bank bank;
        Vector boxes = new Vector();

        Frame(Bank bank)
        {
            this.bank = bank;
        }

        Frame add(int clip, int x, int y, int transform)
        {
            // Boxes are written in the order they are added.
            boxes.addElement(new int[] {clip, x, y, transform});
            return this;
        }

        Frame fill(int x, int y, int w, int h, int rgb)
        {
            return add(bank.fill(w, h, rgb), x, y, 0);
        }

        Frame outline(int x, int y, int w, int h, int rgb)
        {
            return add(bank.outline(w, h, rgb), x, y, 0);
        }

        Frame text(int x, int y, String s, int rgb)
        {
            return add(bank.text(s, rgb), x, y, 0);
        }

        Frame box(int type, int x, int y, int w, int h)
        {
            return add(bank.frameBox(type, w, h), x, y, 0);
        }

        /** Soft-key labels at the bottom corners; null leaves a corner empty. */
        Frame soft(String left, String right)
        {
            if (left != null)
            {
                // Labels at x -96 and 96, y 150, 10 pixels above the bottom edge of a 320-high
                // screen.
                text(-96, 150, left, WHITE);
            }
            return right == null ? this : text(96, 150, right, WHITE);
        }
    }
}
