package com;

import javax.microedition.lcdui.Graphics;

public class ShopScreen
{
    public static ShopScreen instance;

    public ShopScreen(MainMidlet midlet, GameCanvas canvas) {}
    public void open(int returnState, short[] params) {}
    public void refresh() {}
    public void paint(Graphics g) {}
}
