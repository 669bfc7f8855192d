/*
 * Stand-in for the JSR-120 (Wireless Messaging API) MessageConnection of a phone, which
 * MicroEmulator 2.0.4 does not have. Connector.open("sms://<number>") gives one, see
 * org.microemu.cldc.sms.Connection. Only the members the program (AppActions) uses.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
