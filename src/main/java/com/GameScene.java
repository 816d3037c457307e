package com;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import actor.Actor;
import actor.Animation;
import actor.TileMap;
import script.Entry;
import script.ScriptManager;
import util.GameData;
import util.GameUtil;

/**
 * The running game of state 6: the map with its creatures, the hero and the partner, combat, the
 * camera, the script context, and the item and quest data the in-game screens read.
 *
 * Map entries (TileMap lists, short[]{id, x, y, value, a, b, flag}): the base list holds 0 the
 * spawn point, 1 the partner (value = level), 2 an NPC (value = speaker), 3 an enemy (value =
 * enemy type); the overlay list holds 0 an exit (value = map, a and b = column and row there) and
 * 1 an event tile (value = event id, rule 2). The flag is the facing.
 */
public class GameScene
{
    private final GameCanvas canvas;
    private Animation bank;
    public PlayerHero hero;
    /** The enemies of the map; the partner's AI reads the same vector. */
    Vector enemies = new Vector();
    Vector npcs = new Vector();
    private Vector spawns = new Vector();
    private Vector triggers = new Vector();
    private Vector topList = new Vector();
    /** {key, frames left, side} for each key prompt on screen. */
    private Vector keyPrompts = new Vector();
    private int lastTrigger = -1;

    /** Attack swings of the hero and the partner: {last action, box shown, serial}. */
    private int[] heroSwing = new int[3];
    private int[] partnerSwing = new int[3];
    private int[] attackBox = new int[4];
    private int[] bodyBox = new int[4];

    /** 0 no transition, 1 fading out before a map change, 2 fading in. */
    private byte fadeStep;
    private int nextMap;
    /** Where an exit puts the hero on the next map; -1 uses its spawn point. */
    private int nextCol = -1;
    private int nextRow;

    public boolean active;
    /** -10 is free play: the soft keys open the menu and the silver purchase. */
    public int mode;
    public boolean clampLevel, clampScreen, clockRunning, saveLocked;
    public int levelMinTile, levelMaxTile, mapId;
    public short spawnX, spawnY, spawnZ;

    public Actor[] uiSprites;
    public int[][] layout;
    public int[] rect = new int[4];
    public byte subState, tabIndex, equipMode, returnMode, shopMode;
    public int selectedItem;
    public String itemText, detailText, shopText;

    public short[][] goods;
    public String[] itemNames, goodsNames;
    private String[] itemDescs, goodsDescs;
    private int[] itemIcons, goodsPrices;
    public Vector[] itemLists = new Vector[4];

    /** Speaker kind of the quest giver: closing its alert opens the quest list. */
    public int questGiverKind = 2;
    /** Quest goals {kind, target, count}: kind 0 defeats count enemies of type target, kind 1 reaches map target. */
    public short[][] entries;
    public String[] entryNames;
    private String[] entryDescs;
    /** 1 marks a completed quest. */
    public byte[] entryFlags;
    /** 0 not taken, 1 active, 2 completed. */
    byte[] questStates;
    int questProgress;
    public int currentEntry, selectedEntry = -1;

    public short[][] skillTable, enemyTypes, levelStats, statTables;
    public int[][] xpTable, levelTable;

    public GameScene(GameCanvas canvas)
    {
        this.canvas = canvas;
    }

    /**
     * slot -1 starts a new game; 0 and up continue the save in that slot.
     */
    public void load(int slot)
    {
        ScriptManager.reset();
        ScriptManager.load();
        ScriptManager.setContext(this);
        loadTables();
        GameUtil.loadGameImages();
        bank = Animation.load("/role.bin", false);
        uiSprites = new Actor[55];
        uiSprites[23] = new Actor(GameCanvas.resources, 23, false);
        uiSprites[48] = new Actor(GameCanvas.resources, 48, true);
        uiSprites[53] = new Actor(GameCanvas.resources, 53, true);
        uiSprites[54] = new Actor(GameCanvas.resources, 54, true);

        for (int i = 0; i < uiSprites.length; ++i)
        {
            if (uiSprites[i] != null)
            {
                uiSprites[i].setAction(0);
            }
        }

        // A negative slot reads no save, so the map is 0 and col and row are -1, which puts the
        // hero on the spawn point.
        byte[] data = slot >= 0 ? GameUtil.loadRecord("db_sh_" + slot) : null;
        DataInputStream in = data == null ? null : new DataInputStream(new ByteArrayInputStream(data));

        try
        {
            // The first three bytes are the map, column and row that saveGame writes first;
            // readSave reads everything after them.
            int map = in == null ? 0 : in.readByte();
            int col = in == null ? -1 : in.readByte();
            int row = in == null ? -1 : in.readByte();
            // The hero is built once the first map has set the tile size.
            mapId = map;
            TileMap.loadMap(map, spawns, triggers, topList);
            hero = new PlayerHero(bank, 27, true);
            hero.setAction(0);

            if (in != null)
            {
                // The save must be read before spawn, because readSave joins the partner and spawn
                // adds a partner only while there is none.
                readSave(in);
            }

            spawn(col, row);
        }
        catch (Exception e)
        {
            // A failed read leaves whatever was read so far, and the scene still becomes active
            // below.
            e.printStackTrace();
        }

        active = true;
        clockRunning = true;
        mode = -10;
        GameUtil.startTransition(1, true);
        fadeStep = 2;

        if (slot < 0)
        {
            // Rule 5 runs only for a new game, after the fade-in has started.
            runEvent(5, new int[] {0}, 0);
        }
    }

    private void loadTables()
    {
        try
        {
            DataInputStream in = GameUtil.openResource("/data/tables.bin");
            // The three tables are read in the order the file stores them.
            goods = GameUtil.readShortMatrix(in);
            levelStats = GameUtil.readShortMatrix(in);
            xpTable = GameUtil.readJaggedIntArray(in);
            in.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // One table serves the hero's items, the partner's items and the shop; one the hero's and
        // the partner's level stats (rows 0-2 and 3-5); one the experience of both (rows 0 and 1).
        skillTable = goods;
        enemyTypes = goods;
        statTables = levelStats;
        levelTable = xpTable;
        // Each count runs up to the first missing record, so a gap in a section ends it early.
        itemNames = new String[countRecords(2)];
        itemDescs = new String[itemNames.length];
        itemIcons = new int[itemNames.length];
        readRecords(2, itemNames, itemDescs, itemIcons);
        goodsNames = new String[countRecords(3)];
        goodsDescs = new String[goodsNames.length];
        goodsPrices = new int[goodsNames.length];
        readRecords(3, goodsNames, goodsDescs, goodsPrices);

        entries = new short[countRecords(9)][];
        entryNames = new String[entries.length];
        entryDescs = new String[entries.length];
        entryFlags = new byte[entries.length];
        questStates = new byte[entries.length];

        for (int i = 0; i < entries.length; ++i)
        {
            Entry record = ScriptManager.table.getRecord(9, i);
            entryNames[i] = record.getString(2);
            entryDescs[i] = record.getString(3);
            // The quest goal {kind, target, count} comes from fields 4 to 6, narrowed to short.
            entries[i] = new short[] {(short)record.getInt(4), (short)record.getInt(5), (short)record.getInt(6)};
        }
    }

    /**
     * Items (section 2) and loot (section 3) are records {name, description, int}.
     */
    private static void readRecords(int section, String[] names, String[] descs, int[] values)
    {
        for (int i = 0; i < names.length; ++i)
        {
            Entry record = ScriptManager.table.getRecord(section, i);
            names[i] = record.getString(0);
            descs[i] = record.getString(1);
            values[i] = record.getInt(2);
        }
    }

    private static int countRecords(int section)
    {
        int count = 0;

        // Counting stops at the first index whose record is null.
        while (ScriptManager.table.getRecord(section, count) != null)
        {
            ++count;
        }

        return count;
    }

    /**
     * Loads map id and builds its creatures. col and row place the hero; -1 uses the map's spawn
     * point.
     */
    private void enterMap(int id, int col, int row)
    {
        mapId = id;
        TileMap.loadMap(id, spawns, triggers, topList);
        spawn(col, row);
    }

    /**
     * Builds the loaded map's creatures and places the hero, the partner and the camera.
     */
    private void spawn(int col, int row)
    {
        enemies.removeAllElements();
        npcs.removeAllElements();
        // With no previous trigger, a trigger under the new position counts as newly entered.
        lastTrigger = -1;
        short[] spawn = findSpawnPoint();

        // A negative column means no exit position was given, so the spawn point is used.
        if (col < 0 && spawn != null)
        {
            col = spawn[0];
            row = spawn[1];
        }

        if (spawn != null)
        {
            spawnX = spawn[0];
            spawnY = spawn[1];
            spawnZ = spawn[2];
        }

        // The hero takes the spawn point's facing only when placed in the spawn column; otherwise
        // it keeps its current facing.
        setSpawn(col, row, spawn != null && col == spawn[0] ? spawn[2] : hero.direction);

        for (int i = 0; i < spawns.size(); ++i)
        {
            short[] entry = (short[])spawns.elementAt(i);

            // A partner entry is ignored once the hero has a partner, whether from an earlier map
            // or from a save.
            if (entry[0] == 1 && hero.partner == null)
            {
                joinPartner(entry[3]);
            }
            else if (entry[0] == 2)
            {
                Entry speaker = ScriptManager.table.getRecord(0, entry[3]);
                Creature npc = new Creature(bank, speaker.getInt(2), true);
                npc.setAction(0);
                // Map entries hold pixel positions; findSpawnPoint divides them by the tile size
                // to get tiles.
                npc.setPositionDir((byte)entry[6], entry[1], entry[2]);
                // points holds the speaker id here, which checkTriggers passes to talk.
                npc.points = entry[3];
                npcs.addElement(npc);
            }
            else if (entry[0] == 3)
            {
                enemies.addElement(createEnemy(entry[3], entry[1], entry[2], entry[6]));
            }
        }

        if (hero.partner != null)
        {
            // The partner stands one tile from the hero: to the left when the hero's direction is
            // 1, otherwise to the right. With 16-pixel tiles and the hero at x 100 facing 1, the
            // partner goes to x 84.
            hero.partner.setPositionDir(hero.direction, hero.posX + (hero.direction == 1 ? -1 : 1) * TileMap.tileWidth, hero.posY);
            hero.partner.setActionState(0);
        }

        TileMap.centerOn(hero.posX, hero.posY);
        // Arriving on a map counts for a quest goal of kind 1 before rule 0 runs for the map.
        checkQuest(1, mapId);
        runEvent(0, new int[] {mapId}, 0);
    }

    /**
     * Enemy types are section 1 records {speaker, health, damage, exp, loot goods}; the speaker's
     * section 0 record gives the actor, the stomp flag and the hit box in tiles.
     */
    private Creature createEnemy(int type, int x, int y, int dir)
    {
        Entry kind = ScriptManager.table.getRecord(1, type);
        Entry speaker = ScriptManager.table.getRecord(0, kind.getInt(0));
        Creature enemy = new Creature(bank, speaker.getInt(2), true);
        enemy.setAction(0);
        enemy.setPositionDir((byte)dir, x, y);
        enemy.stompable = (byte)speaker.getInt(3);
        // The hit box is given in tiles; 2 tiles at a tile width of 16 make 32 pixels.
        enemy.hitWidth = (short)(speaker.getInt(4) * TileMap.tileWidth);
        enemy.hitHeight = (short)(speaker.getInt(5) * TileMap.tileHeight);
        enemy.maxHealth = kind.getInt(1);
        enemy.health = enemy.maxHealth;
        enemy.points = kind.getInt(3);
        // values[0] keeps the enemy type for damage, loot and quest lookups; values[1] and
        // values[2] keep the serials of the last hero and partner swings that hit.
        enemy.values[0] = type;
        enemy.setState(4);
        enemy.setActionState(0);
        enemy.createFlash();
        return enemy;
    }

    private void joinPartner(int level)
    {
        hero.createPartner(level);
        Enemy partner = hero.partner;
        partner.setState(4);
        partner.setActionState(0);
        partner.lastDir = 0;
        // The partner shares this vector, so it sees enemies being added and removed.
        partner.enemies = enemies;
        partner.createFlash();
        partner.setPositionDir(hero.direction, hero.posX, hero.posY);
        hero.inBurst = true;
    }

    public void update()
    {
        // A blocking alert pauses the scene; it runs again once the player has paged through.
        if (!active && !GameCanvas.blockingAlert && !canvas.walkthroughActive)
        {
            setActive(true);
        }

        // This is worked out before the active check, so it stays current while the scene is
        // paused.
        saveLocked = !ScriptManager.finish();

        if (!active || canvas.state != 6)
        {
            return;
        }

        if (fadeStep == 1)
        {
            // The map is swapped only once the fade-out has finished; the fade-in then starts on
            // the new map.
            if (GameUtil.transitionType == -1 && GameUtil.isTransitionDone())
            {
                enterMap(nextMap, nextCol, nextRow);
                // Resetting the column means a later changeStage that does not come from an exit
                // uses the spawn point.
                nextCol = -1;
                GameUtil.startTransition(1, true);
                fadeStep = 2;
            }

            // Nothing else moves while the screen fades out.
            return;
        }

        if (fadeStep == 2 && GameUtil.transitionType == -1)
        {
            fadeStep = 0;
        }

        // While a script runs or a fade is under way, mode 0 keeps the soft keys away from the
        // menus.
        mode = saveLocked || fadeStep != 0 ? 0 : -10;

        if (!hero.locked)
        {
            hero.handleInput();
        }

        hero.update();

        if (hero.partner != null)
        {
            hero.partner.think(hero);
            hero.partner.update();
        }

        // Time stop (tai chi skill 1) freezes the enemies while it lasts.
        boolean frozen = hero.taiChiActive && hero.lastSelected == 1;

        for (int i = 0; i < enemies.size(); ++i)
        {
            Creature enemy = (Creature)enemies.elementAt(i);

            if (!frozen)
            {
                think(enemy);
                enemy.update();
            }

            // A defeated enemy stays for 20 ticks of action 9 before removal. Removing at i--
            // keeps the loop on the element that moves into this index.
            if (enemy.action == 9 && enemy.stateTicks > 20)
            {
                enemies.removeElementAt(i--);
            }
        }

        for (int i = 0; i < npcs.size(); ++i)
        {
            Creature npc = (Creature)npcs.elementAt(i);
            npc.changeAction(0);
            npc.advanceFrame(true);
        }

        // Combat is checked after every creature has updated, so the boxes match the frames being
        // shown.
        fight();

        // Tai chi skill 0 throws every enemy on screen down at once.
        if (hero.taiChiActive && hero.lastSelected == 0)
        {
            for (int i = 0; i < enemies.size(); ++i)
            {
                Creature enemy = (Creature)enemies.elementAt(i);

                if (enemy.action != 9 && !enemy.isOffScreen())
                {
                    // Each enemy that is on screen and not defeated takes 30 damage and is
                    // launched.
                    hurt(enemy, hero, 30, true);
                }
            }

            // The skill acts for one frame only.
            hero.taiChiActive = false;
        }

        for (int i = 0; i < keyPrompts.size(); ++i)
        {
            short[] prompt = (short[])keyPrompts.elementAt(i);

            // prompt[1] counts frames down, and the prompt goes at zero.
            if (--prompt[1] <= 0)
            {
                keyPrompts.removeElementAt(i--);
            }
        }

        TileMap.followTarget(hero.direction == 1 ? 1 : 0, hero.posX, hero.posY);
        checkTriggers();
    }

    /**
     * The enemies' own AI, on top of the hit reactions Creature.update plays in state 4: 0 idle
     * until the hero comes within 6 tiles, 13 chase, 14 attack, 15 recover, 9 defeated.
     */
    private void think(Creature enemy)
    {
        switch (enemy.action)
        {
            case 0:
                enemy.changeAction(0);
                enemy.advanceFrame(true);

                // The hero is noticed within 6 tiles across and less than 2 rows up or down; with
                // 16-pixel tiles that is under 96 pixels across. A dead hero is ignored.
                if (Math.abs(hero.posX - enemy.posX) < 6 * TileMap.tileWidth && Math.abs(hero.posY - enemy.posY) < 2 * TileMap.tileHeight && hero.health > 0)
                {
                    enemy.setActionState(13);
                }

                break;

            case 13:
                enemy.changeAction(1);
                enemy.advanceFrame(true);
                enemy.faceTarget(hero.posX);
                enemy.chase(hero, 4);
                break;

            case 14:
                // On the first tick the enemy turns to the hero and clears hitCount, so this
                // attack can land once.
                if (enemy.stateTicks++ == 0)
                {
                    enemy.faceTarget(hero.posX);
                    enemy.hitCount = 0;
                }

                enemy.changeAction(10);

                // The attack action does not loop; when it ends, the enemy recovers.
                if (enemy.advanceFrame(false))
                {
                    enemy.setActionState(15);
                }

                break;

            case 15:
                enemy.changeAction(0);
                enemy.advanceFrame(true);

                // The enemy recovers for about 11 ticks, then idles again.
                if (enemy.stateTicks++ > 10)
                {
                    enemy.setActionState(0);
                }

                break;

            case 9:
                enemy.changeAction(5);

                // Rewards are given once, on the first tick of the defeat.
                if (enemy.stateTicks++ == 0)
                {
                    defeated(enemy);
                }

                break;

            default:
                break;
        }
    }

    /**
     * Attack boxes (frame box type 0) against body boxes (type 1): the hero's and the partner's
     * swings hit each enemy once, an enemy's attack hits the hero and the partner once.
     */
    private void fight()
    {
        Enemy partner = hero.partner;
        // swing runs every frame, even with no enemies, so the serial notices when a box vanishes
        // and reappears.
        boolean heroHits = swing(hero, heroSwing);
        int action = hero.getActionIndex();

        for (int i = 0; i < enemies.size(); ++i)
        {
            Creature enemy = (Creature)enemies.elementAt(i);

            // One hero swing hits each enemy only once, because the enemy remembers the swing's
            // serial.
            if (heroHits && enemy.action != 9 && enemy.health > 0 && enemy.values[1] != heroSwing[2] && touchesBody(enemy))
            {
                enemy.values[1] = heroSwing[2];
                // For example, agility 5 gives 20 plus GameUtil.randomBelow(4). Status 6 doubles
                // the damage, and action 16 or any action from 25 up launches.
                int damage = 10 + hero.agility * 2 + GameUtil.randomBelow(4);
                hurt(enemy, hero, hero.hasStatus(6) ? damage * 2 : damage, action == 16 || action >= 25);
            }
        }

        // swing overwrites attackBox, so the hero's hits must be settled before this call.
        if (partner != null && swing(partner, partnerSwing))
        {
            for (int i = 0; i < enemies.size(); ++i)
            {
                Creature enemy = (Creature)enemies.elementAt(i);

                if (enemy.action != 9 && enemy.health > 0 && enemy.values[2] != partnerSwing[2] && touchesBody(enemy))
                {
                    enemy.values[2] = partnerSwing[2];
                    hurt(enemy, partner, 8 + partner.agility * 2 + GameUtil.randomBelow(4), partner.action == 25 || partner.action == 26);
                }
            }
        }

        for (int i = 0; i < enemies.size(); ++i)
        {
            Creature enemy = (Creature)enemies.elementAt(i);

            // getFacingBox leaves the enemy's attack box in attackBox for touchesBody. hitCount
            // limits each attack to one hit.
            if (enemy.action == 14 && enemy.hitCount == 0 && enemy.getFacingBox(attackBox, 0) == 1)
            {
                int damage = ScriptManager.table.getRecord(1, enemy.values[0]).getInt(2);

                // The hero is checked first, so an attack that reaches both hits only the hero.
                if (touchesBody(hero))
                {
                    enemy.hitCount = 1;
                    hurtHero(enemy, damage);
                }
                else if (partner != null && partner.action != 2 && partner.action != 7 && touchesBody(partner))
                {
                    enemy.hitCount = 1;
                    // Damage less defense, at least 1: 5 damage against defense 8 still takes 1.
                    partner.changeHealth(-Math.max(1, damage - partner.defense));
                    partner.setDirection(enemy.posX < partner.posX ? 0 : 1);
                    partner.setActionState(2);
                }
            }
        }
    }

    /**
     * True while the creature shows an attack box (left in attackBox). A new serial starts when
     * the box appears or the action changes.
     */
    private boolean swing(Creature attacker, int[] state)
    {
        boolean shown = attacker.getFacingBox(attackBox, 0) == 1;

        // A new serial starts when the box appears after a frame without one, or when the action
        // changes while the box is shown, as in a combo.
        if (shown && (state[1] == 0 || state[0] != attacker.getActionIndex()))
        {
            ++state[2];
        }

        state[0] = attacker.getActionIndex();
        state[1] = shown ? 1 : 0;
        return shown;
    }

    /**
     * True when the target's body box meets the attack box left by swing or getFacingBox.
     */
    private boolean touchesBody(Creature target)
    {
        // The result depends on the last call that wrote attackBox.
        return target.getFacingBox(bodyBox, 1) == 1 && GameUtil.rectsIntersect(attackBox, bodyBox);
    }

    /**
     * Damage shows as a floating number; the target turns to the attacker and is knocked back,
     * or launched.
     */
    void hurt(Creature target, Creature from, int damage, boolean launch)
    {
        target.changeHealth(-damage);
        // {damage, 0, 0} is a floating number; the damage is narrowed to short.
        target.effects.addElement(new short[] {(short)damage, 0, 0});
        // An attacker on the left (lower x) makes the target face direction 0.
        target.setDirection(from.posX < target.posX ? 0 : 1);
        target.setActionState(launch ? 5 : 2);
        target.showEffect(2, false);
    }

    /**
     * The hero takes damage less half its defense, at least 1, unless already hurt, under super
     * armour (status 5) or the turn-the-tide skill (2).
     */
    void hurtHero(Creature from, int damage)
    {
        if (hero.state == 49 || hero.state == 50 || hero.state == 51 || hero.hasStatus(5) || hero.taiChiActive && hero.lastSelected == 2)
        {
            return;
        }

        // For example, 12 damage against defense 6 takes 9, and against defense 30 takes 1.
        damage = Math.max(1, damage - hero.defense / 2);
        hero.changeHealth(-damage);
        hero.effects.addElement(new short[] {(short)damage, 0, 0});
        hero.setDirection(from.posX < hero.posX ? 0 : 1);
        // State 50 when health drops to zero or below, otherwise 49.
        hero.setState(hero.health <= 0 ? 50 : 49);
    }

    /**
     * A defeated enemy gives its experience to the hero and the partner, its loot to the bag and
     * counts for the active quest.
     */
    private void defeated(Creature enemy)
    {
        hero.gainXp(enemy.points);

        if (hero.partner != null)
        {
            hero.partner.gainExp(enemy.points);
        }

        int loot = ScriptManager.table.getRecord(1, enemy.values[0]).getInt(4);

        // A negative loot value means the enemy drops nothing.
        if (loot >= 0)
        {
            hero.addLoot(loot, 1);
        }

        checkQuest(0, enemy.values[0]);
    }

    /**
     * Counts progress of the active quest when its goal kind and target match.
     */
    private void checkQuest(int kind, int target)
    {
        // selectedEntry -1 means no quest is active.
        if (selectedEntry >= 0 && entries[selectedEntry][0] == kind && entries[selectedEntry][1] == target)
        {
            if (++questProgress >= entries[selectedEntry][2])
            {
                completeQuest(selectedEntry);
            }
        }
    }

    /**
     * Pays the table 9 reward (silver, exp), shows the quest-complete screen and fires rule 4.
     */
    void completeQuest(int quest)
    {
        // The quest is marked done before state 13 opens and rule 4 runs, so both see it
        // completed.
        questStates[quest] = 2;
        entryFlags[quest] = 1;
        selectedEntry = -1;
        currentEntry = quest;
        hero.silver += ScriptManager.table.getRecord(9, quest).getInt(0);
        hero.gainXp(ScriptManager.table.getRecord(9, quest).getInt(1));
        canvas.setState(13, true);
        runEvent(4, new int[] {quest}, 0);
    }

    private void checkTriggers()
    {
        int col = hero.posX / TileMap.tileWidth;
        int row = hero.posY / TileMap.tileHeight;
        int on = -1;

        for (int i = 0; i < triggers.size(); ++i)
        {
            short[] entry = (short[])triggers.elementAt(i);

            // The trigger must be in the hero's column and within one row of it; when several
            // match, the last one wins.
            if (entry[1] / TileMap.tileWidth == col && Math.abs(entry[2] / TileMap.tileHeight - row) <= 1)
            {
                on = i;
            }
        }

        // Exits and events fire when the hero walks or stands onto them, not when knocked there.
        if (on != lastTrigger && on >= 0 && (hero.state == 0 || hero.state == 1))
        {
            short[] entry = (short[])triggers.elementAt(on);

            // The exit's column and row must be set before changeStage, which uses them on the new
            // map.
            if (entry[0] == 0)
            {
                nextCol = entry[4];
                nextRow = entry[5];
                changeStage(entry[3]);
            }
            else
            {
                runEvent(2, new int[] {entry[3]}, 0);
            }
        }

        // This is updated even when the hero's state kept the trigger from firing, so a trigger
        // reached while knocked back fires only after the hero leaves it and comes back.
        lastTrigger = on;

        // Walking into an NPC talks to it once, until the hero steps away.
        for (int i = 0; i < npcs.size(); ++i)
        {
            Creature npc = (Creature)npcs.elementAt(i);
            // Near means less than one tile away on both axes.
            boolean near = Math.abs(hero.posX - npc.posX) < TileMap.tileWidth && Math.abs(hero.posY - npc.posY) < TileMap.tileHeight;

            if (near && npc.values[1] == 0 && (hero.state == 0 || hero.state == 1))
            {
                talk(npc.points);
            }

            // values[1] remembers nearness from the last frame, so talking starts only on the
            // frame the hero arrives.
            npc.values[1] = near ? 1 : 0;
        }
    }

    /**
     * Rule 1 lets a script answer; otherwise the speaker's kind decides: 3 opens the NPC menu, 4
     * the trade menu, any other shows its line.
     */
    void talk(int speaker)
    {
        if (runEvent(1, new int[] {speaker}, 0))
        {
            return;
        }

        Entry record = ScriptManager.table.getRecord(0, speaker);

        if (record.getInt(0) == 3)
        {
            // The NPC menu opens on the first quest not yet completed.
            currentEntry = getCurrentEntryIndex();
            hero.locked = true;
            canvas.setState(14, true);
        }
        else if (record.getInt(0) == 4)
        {
            // returnMode 6 brings the trade screen back to the game.
            returnMode = 6;
            canvas.setState(19, true);
        }
        else
        {
            // The speaker's line in field 6 is split into pages at '/'.
            canvas.showBlockingAlert(speaker, GameUtil.splitText(record.getString(6), '/', 1000), null);
        }
    }

    public void release()
    {
        // Scripts are stopped and lose their context before the scene they act on is torn down.
        ScriptManager.cancel();
        ScriptManager.setContext(null);
        enemies.removeAllElements();
        npcs.removeAllElements();
        keyPrompts.removeAllElements();
        hero = null;

        if (bank != null)
        {
            bank.unload();
            bank = null;
        }

        TileMap.unload();

        // Only the slots load created are released.
        for (int i = 0; uiSprites != null && i < uiSprites.length; ++i)
        {
            if (uiSprites[i] != null)
            {
                uiSprites[i].releaseActionImages();
                GameCanvas.resources.releaseAction(i);
            }
        }

        uiSprites = null;
        GameUtil.releaseGameImages();
    }

    public void paintWorld(Graphics g)
    {
        g.setClip(0, 0, GameUtil.viewWidth, GameUtil.viewHeight);
        TileMap.paint(g);

        for (int i = 0; i < npcs.size(); ++i)
        {
            // The clip is reset before each creature, since painting may change it.
            g.setClip(0, 0, GameUtil.viewWidth, GameUtil.viewHeight);
            ((Creature)npcs.elementAt(i)).paint(g, TileMap.viewX, TileMap.viewY);
        }

        for (int i = 0; i < enemies.size(); ++i)
        {
            g.setClip(0, 0, GameUtil.viewWidth, GameUtil.viewHeight);
            ((Creature)enemies.elementAt(i)).paint(g, TileMap.viewX, TileMap.viewY);
        }

        g.setClip(0, 0, GameUtil.viewWidth, GameUtil.viewHeight);

        if (hero.partner != null)
        {
            hero.partner.paint(g, TileMap.viewX, TileMap.viewY);
        }

        g.setClip(0, 0, GameUtil.viewWidth, GameUtil.viewHeight);
        hero.paintEffects(g, TileMap.viewX, TileMap.viewY, active);
        // The full-screen clip is restored for the HUD and the other screens.
        g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
    }

    /**
     * The fade of a map change, then the key prompts: the key's icon blinks at the side it
     * points to.
     */
    public void paintOverlay(Graphics g)
    {
        if (fadeStep != 0)
        {
            GameUtil.drawTransition(g);
        }

        for (int i = 0; i < keyPrompts.size(); ++i)
        {
            short[] prompt = (short[])keyPrompts.elementAt(i);

            // The icon blinks: shown for 4 frames, hidden for 4.
            if (GameCanvas.frameCounter / 4 % 2 == 0)
            {
                uiSprites[53].changeAction(ScriptManager.table.getRecord(6, indexOfKey(prompt[0])).getInt(0));
                // A third value of 0 puts the icon 20 pixels from the left edge; any other value
                // puts it 20 pixels from the right.
                uiSprites[53].setPosition(prompt[2] == 0 ? 20 : GameUtil.viewWidth - 20, GameUtil.viewHeight / 2);
                uiSprites[53].paint(g);
            }
        }

        g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
    }

    private static int indexOfKey(int key)
    {
        for (int i = 0; i < GameData.KEY_MASKS.length; ++i)
        {
            if (GameData.KEY_MASKS[i] == key)
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * The bottom bar: health, MP and tai chi energy bars, the level, and the partner's health.
     */
    public void paintHud(Graphics g)
    {
        int top = GameUtil.viewHeight;
        g.setClip(0, top, GameUtil.screenWidth, GameUtil.bottomBarHeight);
        g.setColor(2105392);
        g.fillRect(0, top, GameUtil.screenWidth, GameUtil.bottomBarHeight);
        drawBar(g, "HP", hero.health, hero.maxHealth, 16711680, top + 6);
        drawBar(g, "MP", hero.energy, 100, 33023, top + 22);
        drawBar(g, "太极", hero.mana, 100, 16776960, top + 38);
        g.setColor(16777215);
        g.drawString("Lv" + hero.speed, GameUtil.screenWidth - 6, top + 4, Graphics.TOP | Graphics.RIGHT);

        if (hero.partner != null)
        {
            drawBar(g, "鲁", hero.partner.health, hero.partner.maxHealth, 16744448, top + 54);
        }

        g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
    }

    private static void drawBar(Graphics g, String label, int value, int max, int color, int y)
    {
        g.setColor(16777215);
        g.drawString(label, 4, y - 2, Graphics.TOP | Graphics.LEFT);
        g.drawRect(40, y, 140, 9);
        g.setColor(color);
        // The fill is 139 pixels times value over max, with value at least 0 and max at least 1.
        // For example, 50 of 200 gives 34 pixels.
        g.fillRect(41, y + 1, 139 * Math.max(0, value) / Math.max(1, max), 8);
    }

    public void setActive(boolean on)
    {
        active = on;
    }

    /**
     * Game states other than -10 (free play) keep the soft keys from the menus.
     */
    public void setGameState(int state)
    {
        mode = state;
    }

    /**
     * 0 is the hero's death: the revival offer. Anything else ends the game.
     */
    public void endGame(int reason)
    {
        if (reason == 0)
        {
            canvas.setState(28, true);
        }
        else
        {
            canvas.returnToTitle();
        }
    }

    /**
     * Fades out and loads map stage; the hero goes to nextCol and nextRow, or the spawn point.
     */
    public void changeStage(int stage)
    {
        nextMap = stage;
        GameUtil.startTransition(1, false);
        fadeStep = 1;
        mode = 0;
    }

    /**
     * The current map's spawn point {col, row, facing}, or null when it has none.
     */
    public short[] findSpawnPoint()
    {
        for (int i = 0; i < spawns.size(); ++i)
        {
            short[] entry = (short[])spawns.elementAt(i);

            if (entry[0] == 0)
            {
                return new short[] {(short)(entry[1] / TileMap.tileWidth), (short)(entry[2] / TileMap.tileHeight), entry[6]};
            }
        }

        return null;
    }

    /**
     * Puts the hero on tile col, row, facing dir, and the camera on it.
     */
    public void setSpawn(int col, int row, int dir)
    {
        hero.setTilePosition(dir, col, row);
        hero.setState(0);
        TileMap.centerOn(hero.posX, hero.posY);
    }

    /**
     * Saves to the slot the game came from, or the first empty one, and writes its label to
     * db_sh_info. map, col and row place the hero; the last two arguments are not used.
     */
    public void saveGame(int map, int col, int row, int a, int b)
    {
        GameUtil.loadSavedParts();
        // A game without a slot takes slot 0 when its label is "0" or slot 1's label is not "0";
        // otherwise it takes slot 1.
        int slot = canvas.saveSlot >= 0 ? canvas.saveSlot : "0".equals(GameUtil.savedParts[0]) || !"0".equals(GameUtil.savedParts[1]) ? 0 : 1;

        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // writeByte keeps the low 8 bits and load reads them back signed, so map, col and row
            // must stay within -128 to 127; col -1 survives the round trip.
            out.writeByte(map);
            out.writeByte(col);
            out.writeByte(row);
            out.writeShort(hero.speed);
            out.writeInt(hero.xp);
            out.writeInt(hero.silver);
            // Byte arrays are written without their length; readSave reads them back into arrays
            // of the same length.
            out.write(hero.selected);
            writeLists(out, hero.slotLists);
            out.writeByte(hero.selectedTaiChi);
            out.writeByte(hero.taiChiMax);
            out.write(hero.unlockedSkills);
            out.writeShort(hero.bag.size());

            for (int i = 0; i < hero.bag.size(); ++i)
            {
                short[] loot = (short[])hero.bag.elementAt(i);
                out.writeShort(loot[0]);
                out.writeShort(loot[1]);
            }

            out.writeBoolean(hero.partner != null);

            if (hero.partner != null)
            {
                out.writeShort(hero.partner.speed);
                out.writeInt(hero.partner.exp);
                out.write(hero.partner.partnerEquipped);
                writeLists(out, hero.partner.partnerLists);
            }

            // The quest states take as many bytes as section 9 has records, so a save matches only
            // a table of the same size.
            out.write(questStates);
            // Having no active quest (-1) is written as one byte and reads back as -1.
            out.writeByte(selectedEntry);
            out.writeShort(questProgress);

            for (int i = 0; i < ScriptManager.counts.length; ++i)
            {
                out.writeInt(ScriptManager.counts[i]);
            }

            GameUtil.saveRecord("db_sh_" + slot, bytes.toByteArray());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Remembering the slot makes later saves in this game overwrite it.
        canvas.saveSlot = slot;
        GameUtil.savedParts[slot] = "林冲 Lv" + hero.speed + " 第" + (map + 1) + "关";
        // Both slot labels are stored together, separated by '|'.
        GameUtil.saveString(GameUtil.saveKey, GameUtil.savedParts[0] + "|" + GameUtil.savedParts[1]);
    }

    private static void writeLists(DataOutputStream out, Vector[] lists) throws Exception
    {
        for (int i = 0; i < lists.length; ++i)
        {
            // A null list is written as empty. Sizes must stay under 128, because readLists reads
            // the count as a signed byte.
            out.writeByte(lists[i] == null ? 0 : lists[i].size());

            for (int j = 0; lists[i] != null && j < lists[i].size(); ++j)
            {
                // Each element is written as a short.
                out.writeShort(((Integer)lists[i].elementAt(j)).intValue());
            }
        }
    }

    private static void readLists(DataInputStream in, Vector[] lists) throws Exception
    {
        for (int i = 0; i < lists.length; ++i)
        {
            // Every list is replaced, even an empty one.
            lists[i] = new Vector();

            for (int j = in.readByte(); j > 0; --j)
            {
                lists[i].addElement(new Integer(in.readShort()));
            }
        }
    }

    /**
     * Restores what saveGame wrote after the map position, in the same order.
     */
    private void readSave(DataInputStream in) throws Exception
    {
        hero.speed = in.readShort();
        hero.xp = in.readInt();
        hero.silver = in.readInt();
        in.readFully(hero.selected);
        readLists(in, hero.slotLists);
        hero.selectedTaiChi = in.readByte();
        hero.taiChiMax = in.readByte();
        in.readFully(hero.unlockedSkills);

        for (int i = in.readShort(); i > 0; --i)
        {
            hero.addLoot(in.readShort(), in.readShort());
        }

        // refresh comes before healing, so the hero heals to the maximum health of the restored
        // level.
        hero.refresh(false);
        hero.changeHealth(hero.maxHealth);

        if (in.readBoolean())
        {
            // The partner is created at its saved level before its experience and equipment are
            // restored.
            joinPartner(in.readShort());
            hero.partner.exp = in.readInt();
            in.readFully(hero.partner.partnerEquipped);
            readLists(in, hero.partner.partnerLists);
            // Equipment is applied before healing, so health fills to the equipped maximum.
            hero.partner.applyEquip();
            hero.partner.changeHealth(hero.partner.maxHealth);
        }

        in.readFully(questStates);
        selectedEntry = in.readByte();
        questProgress = in.readShort();

        // Completion flags are not saved; they are rebuilt from the quest states.
        for (int i = 0; i < questStates.length; ++i)
        {
            entryFlags[i] = (byte)(questStates[i] == 2 ? 1 : 0);
        }

        for (int i = 0; i < ScriptManager.counts.length; ++i)
        {
            ScriptManager.counts[i] = in.readInt();
        }
    }

    /**
     * The key prompt {key, unlock, frames, skill, ...} unlocks the hero's skill key and shows its
     * icon for that many frames.
     */
    public void addKeyPrompt(short[] prompt)
    {
        // prompt[3] picks the skill and also becomes the stored third value, which paintOverlay
        // reads as the side.
        hero.unlockedSkills[prompt[3]] = (byte)prompt[1];
        keyPrompts.addElement(new short[] {prompt[0], prompt[2], prompt[3]});
    }

    /**
     * Reloads the images of uiSprites[idx] for a screen that shows it.
     */
    public void openPage(int idx, boolean reload)
    {
        if (reload)
        {
            uiSprites[idx].refresh();
        }
    }

    /**
     * The progress of the active quest, under its description.
     */
    public void drawLabel(Graphics g, int x, int y, int anchor)
    {
        g.setColor(16776960);
        // This expects an active quest: selectedEntry must be 0 or more.
        g.drawString("进度：" + questProgress + "/" + entries[selectedEntry][2], x, y, anchor);
    }

    public String getItemDesc(int id)
    {
        return itemDescs[id];
    }

    public String getGoodsDesc(int id)
    {
        return goodsDescs[id];
    }

    public int getIconFrame(int id)
    {
        return itemIcons[id];
    }

    /**
     * The silver the whole bag sells for: each goods' price times its count.
     */
    public int collectGold()
    {
        int total = 0;

        for (int i = 0; i < hero.bag.size(); ++i)
        {
            short[] loot = (short[])hero.bag.elementAt(i);
            // For example, a goods item priced 15 with a count of 4 adds 60.
            total += goodsPrices[loot[0]] * loot[1];
        }

        return total;
    }

    /**
     * The paid revival: the hero gets up where it fell with full health, super armour (status 5)
     * and attack up (status 6) for 20 seconds.
     */
    public void recordPurchase()
    {
        // The number of frames in 20 seconds; a 50 ms frame delay gives 400.
        int frames = (int)(20000L / canvas.frameDelay);
        hero.changeHealth(hero.maxHealth);
        hero.setState(30);
        hero.addStatus(frames, 5);
        hero.activateStatus(5);
        hero.addStatus(frames, 6);
    }

    /**
     * The revival was declined: the game is over.
     */
    public void refreshItems()
    {
        endGame(1);
    }

    public boolean canAccept(int quest)
    {
        // Quests open in order: quest 0 at any time, every other one only after the one before it
        // is completed.
        return questStates[quest] == 0 && (quest == 0 || questStates[quest - 1] == 2);
    }

    public String getDescription(int quest)
    {
        return entryDescs[quest];
    }

    /**
     * The first quest not yet completed.
     */
    public int getCurrentEntryIndex()
    {
        int i = 0;

        // The search stops at the last quest, so the index stays in range even when every quest is
        // done.
        while (i < entries.length - 1 && questStates[i] == 2)
        {
            ++i;
        }

        return i;
    }

    /**
     * Condition 0: quest args[0] is in state args[1].
     */
    public boolean checkCondition(int id, Vector args)
    {
        if (id == 0)
        {
            return questStates[arg(args, 0)] == arg(args, 1);
        }

        // Unknown conditions always pass.
        return true;
    }

    private static int arg(Vector args, int i)
    {
        return ((Integer)args.elementAt(i)).intValue();
    }

    /**
     * 0 dialogue {speaker, pages split by '/'}, 1 story message {text}, 2 quest state {quest,
     * state}, 3 shop walkthrough, 4 unlock skill key {skill}.
     */
    public void executeAction(int id, Vector args)
    {
        switch (id)
        {
            case 0:
                canvas.showBlockingAlert(arg(args, 0), GameUtil.splitText((String)args.elementAt(1), '/', 1000), null);
                break;

            case 1:
                canvas.messageText = (String)args.elementAt(0);
                canvas.setState(20, true);
                break;

            case 2:
                questStates[arg(args, 0)] = (byte)arg(args, 1);

                // Setting a quest active makes it the only active quest and restarts its progress.
                if (arg(args, 1) == 1)
                {
                    selectedEntry = arg(args, 0);
                    questProgress = 0;
                }

                break;

            case 3:
                canvas.walkthroughActive = true;
                canvas.walkthroughStage = 0;
                canvas.walkthroughTimer = 0;
                // The scene pauses during the walkthrough; update turns it back on once the
                // walkthrough and any blocking alert are over.
                setActive(false);
                break;

            case 4:
                int skill = arg(args, 0);
                hero.unlockedSkills[skill] = 1;

                // The tai chi key comes with its skills to choose from in the equipment screen.
                if (skill == 2)
                {
                    // The highest selectable index is the last name; with 3 names it is 2.
                    hero.taiChiMax = (byte)(hero.taiChiNames.length - 1);
                    hero.selectedTaiChi = (byte)Math.max(0, hero.selectedTaiChi);
                }

                break;

            default:
                break;
        }
    }

    /**
     * A step runs only while the scene is active, no alert or other screen is up and no map
     * change or walkthrough is under way.
     */
    public boolean canContinue()
    {
        return active && !GameCanvas.blockingAlert && canvas.state == 6 && !canvas.walkthroughActive && fadeStep == 0;
    }

    /**
     * Dispatches rule with its int arguments; true when a script took it.
     */
    public boolean runEvent(int rule, int[] args, int step)
    {
        // The ints are boxed as Integer, which is how arg reads them back.
        Vector v = new Vector();

        for (int i = 0; i < args.length; ++i)
        {
            v.addElement(new Integer(args[i]));
        }

        return ScriptManager.dispatch(rule, v, step);
    }
}
