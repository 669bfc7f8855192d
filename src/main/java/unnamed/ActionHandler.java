/*
 * Declares the platform operations that command routing hands work to: handling page actions,
 * opening URLs, dialling, sending SMS and saving contacts.
 */
package unnamed;

public interface ActionHandler {
    boolean handle(Action action);

    void show(Screen screen);

    void exit();

    void pause();

    void refresh();

    void navigate(String url);

    void call(String number);

    boolean sendSms(CodeBlock codeBlock);

    void saveContact(CodeBlock codeBlock);
}
