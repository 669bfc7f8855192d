/*
 * Stand-in for the JSR-120 (Wireless Messaging API) TextMessage of a phone, which MicroEmulator
 * 2.0.4 does not have. Only the members the program (AppActions) and the SMS stand-in use.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {

    String getPayloadText();

    void setPayloadText(String text);
}
