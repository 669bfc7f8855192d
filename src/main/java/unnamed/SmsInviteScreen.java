/*
 * Screen for writing an SMS invitation. It has a phone field and a message field shown as list
 * items, with Send and Back commands. A digit, #, * or fire key opens a native TextBox for the
 * selected field. OK or Back in that box returns through the share command. getInstance always
 * builds a new screen that carries over the previous instance's phone and message, so edits
 * survive the rebuild.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class SmsInviteScreen extends ItemListCanvas implements CommandListener {
    private Display display;
    private TextBox textBox;
    private Command backCommand;
    private Command okCommand;
    /**
     * Field codes stored in editTarget, so commandAction knows which value the open TextBox edits.
     */
    private final int phoneField = 1;
    private final int messageField = 3;
    private int editTarget;
    private String phone;
    private String message;
    /**
     * Screen built most recently; getInstance reads its phone and message before replacing it.
     */
    private static SmsInviteScreen instance = null;

    public static SmsInviteScreen getInstance() {
        if (instance == null) {
            instance = new SmsInviteScreen(null, null);
        } else {
            instance = new SmsInviteScreen(instance.getPhone(), instance.getMessage());
        }
        return instance;
    }

    /**
     * On a new object these fields are always null, so every screen gets its own display reference
     * and its own TextBox commands.
     */
    private SmsInviteScreen() {
        if (display == null) {
            display = ((AppActions) AppContext.getActions()).getDisplay();
        }
        if (backCommand == null) {
            backCommand = new Command(Resources.getInstance().getString("cmd_back"), Command.BACK, 1);
        }
        if (okCommand == null) {
            okCommand = new Command(Resources.getInstance().getString("cmd_ok"), Command.OK, 1);
        }
    }

    private SmsInviteScreen(String phone, String message) {
        this();
        // A null phone or message becomes "", so the equals checks below cannot throw.
        super.setFullScreenMode(true);
        if (phone == null) {
            phone = "";
        }
        if (message == null) {
            message = "";
        }
        this.phone = phone;
        this.message = message;
        Resources resources = Resources.getInstance();
        TextLabel title = new TextLabel();
        title.setText(resources.getString("text_sms_invite_title"));
        addItem(title);
        ImageItem bgImage = new ImageItem("img_bckg");
        bgImage.markBackground();
        addItem(bgImage);
        addItem(new TextItem(resources.getString("text_sms_phone")));
        Spacer spacer = new Spacer();
        addItem(spacer);
        ListItemView phoneView = new ListItemView(resources.getString("text_sms_phone_hint"));
        phoneView.setFocused(true);
        // The phone item shows the stored number, or else its hint. It is marked focused, and
        // openEditor uses that flag to tell the phone item from the message item.
        if (!this.phone.equals("")) {
            phoneView.setText(phone);
        }
        addItem(phoneView);
        addItem(spacer);
        addItem(new TextItem(resources.getString("text_sms_message")));
        addItem(spacer);
        ListItemView messageView = new ListItemView(resources.getString("text_sms_invite_msg"));
        messageView.setEnabled(true);
        if (!this.message.equals("")) {
            messageView.setText(message);
        } else {
            // When the message is empty, the default invite text is stored instead, so the payload
            // sends that text.
            this.message = resources.getString("text_sms_invite_msg");
        }
        addItem(messageView);
        CommandBar bar = new CommandBar();
        HighlightLabel sendLabel = new HighlightLabel();
        sendLabel.setStyle(1);
        sendLabel.loadText("cmd_send");
        // CommandRouter passes a type 6 action's data to sendSms. The payload is fixed here, so
        // later setPhone or setMessage calls only reach it after the screen is rebuilt.
        Action sendAction = new Action(6, "send");
        sendAction.setData(buildPayload());
        sendLabel.setAction(sendAction);
        bar.addCommand(sendLabel);
        HighlightLabel backLabel = new HighlightLabel();
        backLabel.setStyle(2);
        backLabel.loadText("cmd_back");
        // A type 1 back action is routed as the back command event.
        backLabel.setAction(new Action(1, "back"));
        bar.addCommand(backLabel);
        addItem(bar);
    }

    /**
     * Keys that open the editor are still passed on to the item list's own key handling.
     */
    protected void keyPressed(int keyCode) {
        if (opensEditor(keyCode)) {
            openEditor();
        }
        if (super.handleKey(keyCode)) {
            return;
        }
    }

    /**
     * Only ListItemView items open an editor. The focused phone item gets a 15-character
     * phone-number box that starts empty. Any other list item gets a 150-character free-text box
     * filled with its init() text. The box takes over the display until one of its commands runs.
     */
    public void openEditor() {
        Widget item = (Widget) super.getSelectedItem();
        String text = "";
        if (item != null && item instanceof ListItemView) {
            Resources resources = Resources.getInstance();
            if (((ListItemView) item).getFocused()) {
                int constraints = TextField.PHONENUMBER;
                int maxSize = 15;
                this.editTarget = phoneField;
                this.textBox = new TextBox(resources.getString("text_sms_phone"), text, maxSize, constraints);
            } else {
                int constraints = TextField.ANY;
                String current = ((ListItemView) item).init();
                int maxSize = 150;
                this.editTarget = messageField;
                this.textBox = new TextBox(resources.getString("text_sms_message"), current, maxSize, constraints);
            }
            this.textBox.addCommand(this.backCommand);
            this.textBox.addCommand(this.okCommand);
            this.textBox.setCommandListener(this);
            this.display.setCurrent(this.textBox);
            return;
        }
    }

    /**
     * Packs the current phone as num and the message as text; the call case in CommandRouter reads
     * num from blocks like this.
     */
    public CodeBlock buildPayload() {
        CodeBlock payload = new CodeBlock();
        DateValue phoneParam = new DateValue("num", 1);
        phoneParam.setValue(this.phone);
        payload.add(phoneParam);
        DateValue textParam = new DateValue("text", 0);
        textParam.setValue(this.message);
        payload.add(textParam);
        return payload;
    }

    // digit keys, '#', '*' or the fire action open the text editor
    public boolean opensEditor(int keyCode) {
        if (keyCode == KEY_NUM0 || keyCode == KEY_NUM1 || keyCode == KEY_NUM2 || keyCode == KEY_NUM3 || keyCode == KEY_NUM4 || keyCode == KEY_NUM5 || keyCode == KEY_NUM6 || keyCode == KEY_NUM7 || keyCode == KEY_NUM8 || keyCode == KEY_NUM9 || keyCode == KEY_POUND || keyCode == KEY_STAR || getGameAction(keyCode) == FIRE) {
            return true;
        }
        return false;
    }

    public String getMessage() {
        return this.message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getPhone() {
        return this.phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * After the parent's release, it clears the message and removes this screen from ScreenStack;
     * the phone is kept, so a later getInstance still carries it over.
     */
    public void release() {
        super.release();
        this.message = null;
        ScreenStack.remove(this);
    }

    @Override
    public void commandAction(Command command, Displayable displayable) {
        if (command == this.backCommand) {
            CommandRouter.dispatch(new Action(1, "share"));
        } else if (command == this.okCommand) {
            if (this.editTarget == phoneField) {
                setPhone(this.textBox.getString());
                setMessage(this.message);
            } else {
                if (this.editTarget == messageField) {
                    setPhone(this.phone);
                    setMessage(this.textBox.getString());
                }
            }
            CommandRouter.dispatch(new Action(1, "share"));
        }
    }
}
