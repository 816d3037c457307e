/*
 * Stand-in for an SMS billing service, which no registry serves. MicroEmulator's Connector.open
 * resolves a "scheme://..." name to the class org.microemu.cldc.<scheme>.Connection, so
 * Connector.open("sms://...") lands here. Every send fails with an IOException: the purchase is
 * answered unpaid, and the game never credits silver. Only a test may call answerPaid(true).
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection
{
    private static boolean paid = false;

    /**
     * For tests only: true makes every later send succeed, as if the message had been paid.
     */
    public static void answerPaid(boolean answer)
    {
        paid = answer;
    }

    public javax.microedition.io.Connection open(String name) throws IOException
    {
        return this;
    }

    public Message newMessage(String type)
    {
        // Ignores type, always a TextMessage; JSR-120 throws IllegalArgumentException for unknown
        // types.
        return new TextMessage()
        {
            public void setPayloadText(String data)
            {
            }
        };
    }

    public void send(Message message) throws IOException
    {
        if (!paid)
        {
            throw new IOException("unpaid: SMS billing is a stand-in");
        }
    }

    public void close()
    {
    }
}
