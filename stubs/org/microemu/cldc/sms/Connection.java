/*
 * Stand-in for a phone's SMS sender: the "sms" protocol of Connector.open, which MicroEmulator
 * 2.0.4 looks up as org.microemu.cldc.<protocol>.Connection and does not have.
 * Connector.open("sms://<number>") gives a JSR-120 MessageConnection that sends text messages.
 * A sent message is printed on stdout ("[sms] to sms://<number>: <text>") and appended, as one
 * line "<address><TAB><text>" (newline, tab and backslash written as \n, \t, \\), to the file
 * named by the system property scanlife.sms.file (default target/sms-sent.txt).
 */
package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {

    static final String FILE_PROPERTY = "scanlife.sms.file";
    private static final String SCHEME = "sms://";

    private String address;
    private boolean closed;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        if (!name.startsWith(SCHEME)) {
            throw new IllegalArgumentException("not an sms address: " + name);
        }
        Connection conn = new Connection();
        // "sms://:port" is a receiving (server) connection: it has no default address
        conn.address = name.startsWith(SCHEME + ":") ? null : name;
        return conn;
    }

    public Message newMessage(String type) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("message type not supported: " + type);
        }
        Text msg = new Text();
        msg.address = address;
        return msg;
    }

    public synchronized void send(Message msg) throws IOException {
        if (closed) {
            throw new IOException("connection closed");
        }
        if (!(msg instanceof Text)) {
            throw new IllegalArgumentException("not a text message of this connection");
        }
        String to = msg.getAddress();
        String number = to == null ? "" : to.substring(SCHEME.length());
        int port = number.indexOf(':');
        if (port >= 0) {
            number = number.substring(0, port);
        }
        if (number.length() == 0) {
            throw new IllegalArgumentException("no number to send to: " + to);
        }
        String text = ((Text) msg).getPayloadText();
        if (text == null) {
            text = "";
        }
        System.out.println("[sms] to " + to + ": " + escape(text));
        File file = new File(System.getProperty(FILE_PROPERTY, "target/sms-sent.txt")).getAbsoluteFile();
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file, true);
        try {
            out.write((to + "\t" + escape(text) + "\n").getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    public void close() throws IOException {
        closed = true;
    }

    private static String escape(String text) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\') {
                sb.append("\\\\");
            } else if (c == '\n') {
                sb.append("\\n");
            } else if (c == '\t') {
                sb.append("\\t");
            } else if (c != '\r') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static class Text implements TextMessage {
        private String address;
        private String text;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            if (address != null && !address.startsWith(SCHEME)) {
                throw new IllegalArgumentException("not an sms address: " + address);
            }
            this.address = address;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
