/*
 * Stand-in for the JSR-120 (Wireless Messaging API) Message of a phone, which MicroEmulator
 * 2.0.4 does not have. Only the members the program and the SMS stand-in use.
 */
package javax.wireless.messaging;

public interface Message {

    String getAddress();

    void setAddress(String address);
}
