package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class AppActions
        implements ActionHandler, Runnable {
    /**
     * Created on the first getInstance call; later calls return it and ignore their MIDlet
     * argument.
     */
    private static AppActions instance;
    private MIDlet midlet;
    private Display display;
    /**
     * Parameters of the pending SMS or contact request, read by run on the worker thread.
     */
    private CodeBlock params;
    /**
     * -1 means no request yet; run treats 1 as send SMS and 2 as save contact, and does nothing
     * for any other value.
     */
    private int mode = -1;

    private AppActions(MIDlet mdl) {
        this.midlet = mdl;
        this.display = Display.getDisplay(this.midlet);
    }

    public static AppActions getInstance(MIDlet mdl) {
        if (instance == null) {
            instance = new AppActions(mdl);
        }
        return instance;
    }

    /**
     * A null screen is ignored; any other screen is cast to Displayable before being shown, so it
     * must be one.
     */
    public void show(Screen screen) {
        if (screen != null) {
            Displayable d = (Displayable) screen;
            this.display.setCurrent(d);
        }
    }

    public static MIDlet getMidlet(AppActions actions) {
        return actions.midlet;
    }

    public Display getDisplay() {
        return this.display;
    }

    /**
     * If targetSuffix returns null the action counts as handled and true is returned. A page name
     * with a screen definition is converted, pushed and drawn. An unknown page returns false so
     * the caller can handle it another way.
     */
    public boolean handle(Action action) {
        String page = action.targetSuffix("scanlife://");
        if (page == null) {
            return true;
        }
        ViewDef def = Resources.getInstance().getScreen(page);
        if (def != null) {
            Screen next = PageConverter.convertPage(def);
            ScreenStack.push(next);
            ScreenStack.refreshTop();
            return true;
        }
        return false;
    }

    /**
     * Clears the screen stack and shuts down the network worker before the MIDlet reports itself
     * destroyed.
     */
    public void exit() {
        ScreenStack.clear();
        AppNetTask.getInstance().shutdown();
        this.midlet.notifyDestroyed();
    }

    public void pause() {
        Camera.closePlayer();
    }

    public void refresh() {
        // Redraws the top screen only while flag 32 is not set.
        if (!FlagSet.hasFlags(32)) {
            ScreenStack.refreshTop();
        }
    }

    /**
     * Asks the platform to open the URL, then exits and sleeps 600 ms. Any exception on that path,
     * including from exit or sleep, sends the URL to UrlLauncher on a new thread.
     */
    public void navigate(String urlString) {
        try {
            this.midlet.platformRequest(urlString);
            exit();
            Thread.sleep(600L);
        } catch (Exception e) {
            new Thread(new UrlLauncher(this, urlString)).start();
        }
    }

    /**
     * The number is prefixed with "tel:", so "5551234" becomes "tel:5551234". Unlike navigate, the
     * 900 ms sleep comes before exit here.
     */
    public void call(String phoneNumber) {
        try {
            String url = new StringBuffer().append("tel:").append(phoneNumber).toString();
            this.midlet.platformRequest(url);
            Thread.sleep(900L);
            exit();
        } catch (Exception e) {
            new Thread(new PhoneLauncher(this, phoneNumber)).start();
        }
    }

    /**
     * Returns false in every case, even after starting the thread; the result is shown only
     * through alerts from run.
     */
    public boolean sendSms(CodeBlock params) {
        if (params == null) {
            return false;
        }
        this.params = params;
        this.mode = 1;

        new Thread(this).start();
        return false;
    }

    public void saveContact(CodeBlock params) {
        if (params == null) {
            return;
        }
        this.params = params;
        this.mode = 2;
        new Thread(this).start();
    }

    public void run() {
        boolean close;
        switch (this.mode) {
            case 1:
                String num = this.params.getValue("num");
                String text = this.params.getValue("text");
                // A missing or blank number or text ends the request without any alert.
                if ((num == null) || (num.trim().equals("")) ||
                        (text == null) || (text.trim().equals(""))) {
                    return;
                }
                String destination = new StringBuffer().append("sms://").append(num).toString();
                MessageConnection messageConnection = null;
                try {
                    messageConnection = (MessageConnection) Connector.open(destination, Connector.WRITE, false);
                    TextMessage textMessage = (TextMessage) messageConnection
                            .newMessage("text");
                    textMessage.setAddress(destination);
                    textMessage.setPayloadText(text);
                    messageConnection.send(textMessage);
                    AlertScreen.showAlertReplacing(Resources.getInstance().getString("msg_sms_success"), "", true);
                } catch (SecurityException e) {
                    AlertScreen.showExitAlert(
                            Resources.getInstance().getString("msg_sms_error"),
                            Resources.getInstance().getString("text_alert_error"));
                } catch (Exception e) {
                    String execUrl = this.params.getValue(ItemHandler.execUrlKey);
                    close = false;
                    if ((execUrl != null) && (execUrl.startsWith("http://"))) {
                        close = true;
                    }
                    if (close) {
                        navigate(execUrl);
                    } else {
                        AlertScreen.showAlertReplacing(
                                Resources.getInstance().getString("msg_sms_error"),
                                Resources.getInstance().getString("text_alert_error"), true);
                    }
                } finally {
                    // The connection is closed whether sending worked or not, and any error while
                    // closing is ignored.
                    if (messageConnection != null) {
                        try {
                            messageConnection.close();
                        } catch (Exception e) {
                        }
                    }
                }
                break;

            case 2:
                // Saving is tried twice: first with all fields, then, after any non-security
                // failure, on a freshly opened list without the second email. Only when the second
                // try also fails does it fall back to the execution URL or an alert.
                PIM pim = PIM.getInstance();
                ContactList clist = null;
                String execUrl = this.params.getValue(ItemHandler.execUrlKey);
                close = false;
                if ((execUrl != null) && (execUrl.startsWith("http://"))) {
                    close = true;
                }
                try {
                    clist = (ContactList) pim.openPIMList(PIM.CONTACT_LIST, PIM.WRITE_ONLY);
                    fillContact(clist, this.params, false);
                    AlertScreen.showAlertReplacing(
                            Resources.getInstance().getString("msg_contact_saved"), "", true);
                } catch (SecurityException e) {
                    AlertScreen.showAlertReplacing(
                            Resources.getInstance().getString("msg_contact_unsptd"),
                            Resources.getInstance().getString("text_alert_error"), true);
                } catch (Exception e) {
                    // The list from the failed attempt is closed before reopening, so two handles
                    // are not held at once.
                    if (clist != null) {
                        try {
                            clist.close();
                            clist = null;
                        } catch (Exception e2) {
                        }
                    }
                    try {
                        clist = (ContactList) pim.openPIMList(PIM.CONTACT_LIST, PIM.WRITE_ONLY);
                        fillContact(clist, this.params, true);
                        AlertScreen.showAlertReplacing(
                                Resources.getInstance().getString("msg_contact_saved"), "", true);
                    } catch (Exception e1) {
                        if (close) {
                            navigate(execUrl);
                        } else {
                            AlertScreen.showAlertReplacing(
                                    Resources.getInstance().getString("msg_contact_unsptd"),
                                    Resources.getInstance().getString("text_alert_error"), true);
                        }
                    } finally {
                        if (clist != null) {
                            try {
                                clist.close();
                                clist = null;
                            } catch (Exception ex) {
                            }
                        }
                    }
                } finally {
                    // The outer finally closes a list still open after the first attempt; the
                    // inner block has already closed and nulled any list from the retry.
                    if (clist != null) {
                        try {
                            clist.close();
                        } catch (PIMException pimE) {
                        }
                    }
                }
        }
    }

    /**
     * Builds one contact from CodeBlock keys. Each field is added only when the list supports it
     * and the value is non-empty, and the contact is committed at the end. skipSecond leaves out
     * "email2".
     */
    private void fillContact(ContactList mc, CodeBlock container, boolean skipSecond) {
        String value;
        mc.createContact();
        PIMItem item = mc.createContact();
        if (mc.isSupportedField(Contact.ORG)) {
            value = container.getValue("company");
            if ((value != null) && (value.length() != 0)) {
                item.addString(Contact.ORG, 0, value);
            }
        }
        if (mc.isSupportedField(Contact.TEL)) {
            value = container.getValue("telcel");
            if ((value != null) && (value.length() != 0)) {
                item.addString(Contact.TEL, Contact.ATTR_MOBILE, value);
            }
            value = container.getValue("telhome");
            if ((value != null) && (value.length() != 0)) {
                item.addString(Contact.TEL, Contact.ATTR_HOME, value);
            }
            value = container.getValue("telwork");
            if ((value != null) && (value.length() != 0)) {
                item.addString(Contact.TEL, Contact.ATTR_WORK, value);
            }
        }
        if (mc.isSupportedField(Contact.EMAIL)) {
            value = container.getValue("email");
            if ((value != null) && (value.length() != 0)) {
                item.addString(Contact.EMAIL, 0, value);
            }
            if (!skipSecond) {
                value = container.getValue("email2");
                if ((value != null) && (value.length() != 0)) {
                    item.addString(Contact.EMAIL, 0, value);
                }
            }
        }
        // Set when any structured address element is filled; the same variable is reset and reused
        // below for the name parts.
        boolean hasAddress = false;
        try {
            String address1 = null;
            // The array is sized by the list's ADDR size. Writing to an index outside that size
            // throws, which leads to the formatted-address fallback below.
            int size = mc.stringArraySize(Contact.ADDR);
            String[] address = new String[size];
            String tmp = container.getValue("staddr1");
            String staddr2 = container.getValue("staddr2");
            // Joins the two street lines with one space: "12 Main St" and "Apt 4" become "12 Main
            // St Apt 4". Either line alone is used unchanged, and both empty gives an empty
            // string.
            StringBuffer sb = new StringBuffer();
            if ((tmp != null) && (tmp.length() != 0)) {
                sb.append(tmp);
            }
            if ((staddr2 != null) && (staddr2.length() != 0)) {
                if (sb.length() > 0) {
                    sb.append(" ");
                }
                sb.append(staddr2);
            }
            address1 = sb.toString();
            if ((address1 != null) && (address1.length() != 0) &&
                    (address1.length() > 0) && (
                    mc
                            .isSupportedArrayElement(Contact.ADDR, 2))) {
                address[2] = address1;
                hasAddress = true;
            }
            value = container.getValue("city");
            if ((value != null) && (value.length() != 0) &&
                    (mc.isSupportedArrayElement(Contact.ADDR, 3))) {
                address[3] = value;
                hasAddress = true;
            }
            value = container.getValue("state");
            if ((value != null) && (value.length() != 0) &&
                    (mc.isSupportedArrayElement(Contact.ADDR, 4))) {
                address[4] = value;
                hasAddress = true;
            }
            value = container.getValue("zip");
            if ((value != null) && (value.length() != 0) &&
                    (mc.isSupportedArrayElement(Contact.ADDR, 5))) {
                address[5] = value;
                hasAddress = true;
            }
            value = container.getValue("country");
            if ((value != null) && (value.length() != 0) &&
                    (mc.isSupportedArrayElement(Contact.ADDR, Contact.ADDR_COUNTRY))) {
                address[Contact.ADDR_COUNTRY] = value;
                hasAddress = true;
            }
            if ((hasAddress) && (mc.isSupportedField(Contact.ADDR))) {
                item.addStringArray(Contact.ADDR, Contact.ATTR_HOME, address);
            }
        } catch (Exception e) {
            // On any failure building the structured address, the single "address" value is stored
            // as the formatted address instead.
            if (mc.isSupportedField(Contact.FORMATTED_ADDR)) {
                value = container.getValue("address");
                if ((value != null) && (value.length() != 0)) {
                    item.addString(Contact.FORMATTED_ADDR, 0, value);
                }
            }
        }
        try {
            hasAddress = false;
            // The last name goes to element 0 and the first name to element 1; the array is added
            // only if at least one of them was set.
            String[] name = new String[mc.stringArraySize(Contact.NAME)];
            value = container.getValue("fname");
            if ((value != null) && (value.length() != 0) &&
                    (mc.isSupportedArrayElement(Contact.NAME, 1))) {
                name[1] = value;
                hasAddress = true;
            }
            value = container.getValue("lname");
            if ((value != null) && (value.length() != 0) &&
                    (mc.isSupportedArrayElement(Contact.NAME, 0))) {
                name[0] = value;
                hasAddress = true;
            }
            if ((hasAddress) && (mc.isSupportedField(Contact.NAME))) {
                item.addStringArray(Contact.NAME, 0, name);
            }
        } catch (Exception e) {
            // If the structured name throws, the single "name" value is used as the formatted
            // name.
            if (mc.isSupportedField(Contact.FORMATTED_NAME)) {
                value = container.getValue("name");
                if ((value != null) && (value.length() != 0)) {
                    item.addString(Contact.FORMATTED_NAME, 0, value);
                }
            }
        }
        if (mc.isSupportedField(Contact.BIRTHDAY)) {
            // -1 means no birthday, so the date is added only when a "birthday" value is found and
            // its timestamp is not -1.
            long bday = -1L;
            DateValue dval = container.findByKey("birthday");
            if (dval != null) {
                bday = dval.getTimestamp();
            }
            if (bday != -1L) {
                item.addDate(Contact.BIRTHDAY, 0, bday);
            }
        }
        item.commit();
    }
}
