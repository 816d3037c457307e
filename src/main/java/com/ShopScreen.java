package com;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import util.GameUtil;

/**
 * State 25: buys silver by SMS. open starts the send on its own thread; the game thread follows it
 * through refresh, credits the silver on success and returns to the screen that opened it.
 */
public class ShopScreen implements Runnable
{
    public static ShopScreen instance;

    private static final int SENDING = 0;
    private static final int PAID = 1;
    private static final int FAILED = 2;
    private static final int CANCELLED = 3;

    private final MainMidlet midlet;
    private final GameCanvas canvas;
    private int returnState;
    private int amount;
    private int bonus;
    /**
     * The fee of one message in yuan (2 or 4), and how many messages make the purchase.
     */
    private int fee;
    private int messageCount;
    /**
     * result is written by the send thread; page is the game thread's copy of it, taken in
     * refresh.
     */
    private volatile int result;
    private volatile boolean cancelRequested;
    private int page;

    public ShopScreen(MainMidlet midlet, GameCanvas canvas)
    {
        this.midlet = midlet;
        this.canvas = canvas;
    }

    /**
     * params[0] is the product (always 1, silver) and params[1] the option: 0 is 2 yuan for 30000
     * silver in one message; 1 is 4 yuan for 100000 silver, sent as two 2-yuan messages when
     * FeeMode is 0, missing or not a number, else as one 4-yuan message.
     */
    public void open(int returnState, short[] params)
    {
        this.returnState = returnState;

        // Any option other than 1 gets the 30000 deal.
        if (params[1] == 1)
        {
            int feeMode;

            try
            {
                // An absent property gives null, which parseInt rejects, so the catch maps it to
                // 0. Any other number, negative included, means one 4-yuan message.
                feeMode = Integer.parseInt(midlet.getAppProperty("FeeMode"));
            }
            catch (Exception e)
            {
                feeMode = 0;
            }

            amount = 100000;
            // Either way option 1 costs 4 yuan: 2 messages of 2, or 1 of 4.
            fee = feeMode == 0 ? 2 : 4;
            messageCount = feeMode == 0 ? 2 : 1;
        }
        else
        {
            amount = 30000;
            fee = 2;
            messageCount = 1;
        }

        // These are reset before the thread starts so a reused screen never shows the last
        // purchase's result or bonus. Thread.start makes the reset visible to the send thread.
        bonus = 0;
        result = SENDING;
        cancelRequested = false;
        page = SENDING;
        instance = this;
        canvas.state = 25;
        new Thread(this).start();
    }

    /**
     * The send thread. Address and text come from the app properties Sms2Address and Sms2Text for
     * a 2-yuan message, Sms4Address and Sms4Text for a 4-yuan one; without them the send fails.
     * A back press stops before the next message but cannot recall one already sent.
     */
    public void run()
    {
        int outcome = FAILED;
        MessageConnection connection = null;

        try
        {
            // fee is 2 or 4, so the keys read are Sms2Address/Sms2Text or Sms4Address/Sms4Text.
            String address = midlet.getAppProperty("Sms" + fee + "Address");
            String text = midlet.getAppProperty("Sms" + fee + "Text");

            // An empty address fails the send; an empty text is still sent.
            if (address != null && address.length() > 0 && text != null)
            {
                connection = (MessageConnection)Connector.open("sms://" + address);
                int sent = 0;

                // Cancel is checked only between messages. A back press during the first of two
                // messages stops the second.
                while (sent < messageCount && !cancelRequested)
                {
                    TextMessage message = (TextMessage)connection.newMessage(MessageConnection.TEXT_MESSAGE);
                    message.setPayloadText(text);
                    connection.send(message);
                    ++sent;
                }

                // A cancel before the first message gives 0 sent, so CANCELLED. An exception after
                // a message went out leaves FAILED.
                outcome = sent == messageCount ? PAID : CANCELLED;
            }
        }
        catch (Throwable t)
        {
            // Not paid, no network, the permission refused or no messaging on the phone: no
            // silver.
            t.printStackTrace();
        }

        // Close runs after a failed send too. A failing close does not change the outcome.
        if (connection != null)
        {
            try
            {
                connection.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // The result is published last, after the connection is closed. The game thread sees only
        // this final value or SENDING.
        result = outcome;
    }

    /**
     * Called every frame in state 25. While sending, back only asks the send to stop; once the
     * answer is in, select or back returns to returnState directly, without its enter work.
     */
    public void refresh()
    {
        // Only an exact key mask of 64 or 128 counts as back. A mask with other bits set does not.
        boolean back = GameCanvas.keyMask == 64 || GameCanvas.keyMask == 128;

        if (page == SENDING)
        {
            if (back)
            {
                cancelRequested = true;
            }

            // page leaves SENDING on the same frame the result arrives. So this branch credits the
            // silver exactly once per purchase.
            page = result;

            if (page == PAID)
            {
                GameCanvas.gameSession.hero.silver += amount;
                ++GameCanvas.purchaseCount;

                // Every second purchase adds a bonus.
                if (GameCanvas.purchaseCount % 2 == 0)
                {
                    bonus = 40000;
                    GameCanvas.gameSession.hero.silver += bonus;
                }
            }
        }
        else if (GameCanvas.selectPressed || back)
        {
            instance = null;
            canvas.state = returnState;
            GameUtil.resumeSound();
        }

        // Clearing every frame keeps the press that requested a cancel from also closing the
        // result page next frame.
        GameCanvas.clearKeyState();
    }

    /**
     * Draws the current page on the black screen the canvas has already filled.
     */
    public void paint(Graphics g)
    {
        int x = GameUtil.screenWidth / 2;
        // Centres two text lines: with height 320 and char width 12, y = (320 - 24) / 2 = 148.
        int y = (GameUtil.screenHeight - 2 * GameUtil.defaultCharWidth) / 2;
        // The full-screen clip keeps a smaller clip left by earlier drawing from cutting the text.
        g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);

        if (page == SENDING)
        {
            // Anchor 17 is HCENTER | TOP, so x is the text's centre.
            GameUtil.drawShadowText(cancelRequested ? "正在取消…" : "正在发送…", x, y, 16777215, 0, g, 17);
            return;
        }

        if (page == PAID)
        {
            GameUtil.drawShadowText("购买成功，获得" + amount + "银两", x, y, 16776977, 11180288, g, 17);

            if (bonus > 0)
            {
                // The bonus line sits two char widths below the first.
                GameUtil.drawShadowText("另赠送" + bonus + "银两", x, y + 2 * GameUtil.defaultCharWidth, 16776977, 11180288, g, 17);
            }
        }
        else
        {
            GameUtil.drawShadowText(page == CANCELLED ? "已取消购买" : "发送失败", x, y, 16777215, 0, g, 17);
        }

        g.setColor(16777215);
        // Anchor 36 is LEFT | BOTTOM, placing the hint in the bottom-left corner.
        g.drawString("左软键确定", 2, GameUtil.screenHeight - 2, 36);
    }
}
