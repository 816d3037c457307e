package com;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import actor.Actor;

public class GameScene
{
    public GameScene(GameCanvas canvas) {}
    public void load(int slot) {}
    public void update() {}
    public void release() {}
    public void paintWorld(Graphics g) {}
    public void paintOverlay(Graphics g) {}
    public void paintHud(Graphics g) {}
    public boolean active;
    public void setActive(boolean on) {}
    public int mode;
    public void setGameState(int s) {}
    public void endGame(int r) {}
    public void changeStage(int a) {}
    public boolean clampLevel, clampScreen, clockRunning, saveLocked;
    public int levelMinTile, levelMaxTile, mapId;
    public short spawnX, spawnY, spawnZ;
    public short[] findSpawnPoint() { return null; }
    public void setSpawn(int a, int b, int c) {}
    public void saveGame(int map, int col, int row, int a, int b) {}
    public PlayerHero hero;
    public void addKeyPrompt(short[] p) {}
    public Actor[] uiSprites;
    public int[][] layout;
    public int[] rect = new int[4];
    public byte subState, tabIndex, equipMode, returnMode, shopMode;
    public int selectedItem;
    public String itemText, detailText, shopText;
    public void openPage(int idx, boolean f) {}
    public void drawLabel(Graphics g, int x, int y, int anchor) {}
    public short[][] goods;
    public String[] itemNames, goodsNames;
    public Vector[] itemLists = new Vector[4];
    public String getItemName(int id) { return ""; }
    public String getGoodsName(int id) { return ""; }
    public int getIconFrame(int id) { return 0; }
    public int collectGold() { return 0; }
    public void recordPurchase() {}
    public void refreshItems() {}
    public int lastItemId = -1;
    public short[][] entries;
    public String[] entryNames;
    public byte[] entryFlags;
    public int currentEntry, selectedEntry = -1;
    public boolean canAccept(int i) { return false; }
    public String getDescription(int i) { return ""; }
    public int getCurrentEntryIndex() { return 0; }
    public boolean checkCondition(int id, Vector args) { return true; }
    public void executeAction(int id, Vector args) {}
    public boolean canContinue() { return true; }
    public void runEvent(int rule, int[] args, int step) {}
    public short[][] skillTable, enemyTypes, levelStats, statTables;
    public int[][] xpTable, levelTable;
}
