/*
 * Stand-in for the JSR-120 (Wireless Messaging API) MessageConnection, which no registry serves.
 * Only the members the game calls are declared; close() comes from Connection. The connection
 * behind "sms://" is org.microemu.cldc.sms.Connection, also a stand-in.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection
{
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
