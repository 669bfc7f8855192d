/*
 * Handles resource events by the type in the event's y value. A non-zero status shows a network
 * alert for types 31 to 33 and stops there. Otherwise the payload is processed by type: 31 decodes
 * activation data through ScanService; 30 and 32 save views and show an item list; 33 applies a
 * language pack or a model; 34 caches bytes under a key. While flag 4 is set, a code list from 30
 * or 32 is held in savedList and shown after a later successful activation. Every path returns 0.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;

public class MessageHandler
    implements InputEventHandler
{
    /**
     * Static, so shared by every handler instance. It is cleared once shown, when activation
     * fails, or when a list is shown without flag 4.
     */
    private static CodeSet savedList;

    public int handle(InputEvent event, Object arg) {
        if (event == null) {
            return 0;
        }
        Resources resources = Resources.getInstance();
        int type = event.getY();
        boolean showErrors = false;
        switch (type) {
        // Type 31 clears flag 4 and falls through into the error case, so types 31, 32 and 33
        // alert on failure while 30 and 34 fail silently.
        case 31:
            FlagSet.removeFlags(4);
        case 33:
        case 32:
            showErrors = true;
            break;
        default:
            break;
        }
        int status = ((ResourceInfo)event.getData()).getStatus();
        // Statuses 200 and 202 to 205 all show the same response error. 201 shows a
        // network-setting alert whose button exits, and any other non-zero code shows nothing.
        if (status != 0) {
            if (showErrors) {
                if (status == 201) {
                    AlertScreen.showExitAlert(resources.getString("msg_network_setting"), resources.getString("text_alert_error"));
                } else if (status == 202) {
                    AlertScreen.showAlert(resources.getString("msg_network_error_resp"), resources.getString("text_alert_error"));
                } else if (status == 200) {
                    AlertScreen.showAlert(resources.getString("msg_network_error_resp"), resources.getString("text_alert_error"));
                } else if (status == 203) {
                    AlertScreen.showAlert(resources.getString("msg_network_error_resp"), resources.getString("text_alert_error"));
                } else if (status == 204) {
                    AlertScreen.showAlert(resources.getString("msg_network_error_resp"), resources.getString("text_alert_error"));
                } else if (status == 205) {
                    AlertScreen.showAlert(resources.getString("msg_network_error_resp"), resources.getString("text_alert_error"));
                }
            }

            return 0;
        }
        switch (type) {
        case 31:
            byte[] activationData = ((ResourceInfo)event.getData()).getBytes();
            ScanService scanService = ScanService.getInstance();
            // A decode result of 0 counts as success. A held list is then shown in place of the
            // activation message.
            if (scanService.decode(activationData) == 0) {
                if (savedList != null) {
                    ItemHandler.showItemList(savedList);
                    savedList = null;
                } else {
                    AlertScreen.showAlert(resources.getString("msg_activate_ok"), resources.getString("msg_activation"));
                }
            } else {
                savedList = null;
                AlertScreen.showAlert(resources.getString("msg_activate_fail"), resources.getString("text_alert_error"));
            }
            break;
        case 32:
        case 30:
            ScreenPanel itemList = (ScreenPanel)((ResourceInfo)event.getData()).getPayload();
            int count = itemList.getViewCount();
            // Every view in the panel is saved before its items are processed.
            for (int m = 0; m < count;
                     m++) {
                ViewDef view = itemList.getView(m);
                AppContext.getResourceStore().saveView(view);
            }
            ItemHandler.processItems(itemList.getRight());
            // With flag 4 set, a non-empty code list is held back; a null or empty one leaves
            // savedList as it was. Without the flag, any held list is dropped and the new one is
            // shown at once.
            if (FlagSet.hasFlags(4)) {
                CodeSet codes = itemList.getLeft();
                if (codes != null)
                    if (codes.getCount() > 0)
                        savedList = codes;
            }
            else {
                savedList = null;
                ItemHandler.showItemList(itemList.getLeft());
            }
            break;
        case 33:
            byte[] languageData = ((ResourceInfo)event.getData()).getBytes();
            ByteArrayInputStream stream;
            Hashtable strings;
            // The bytes are read first as a string table. A table containing sb_local is taken as
            // a language pack, and an empty table makes the bytes be reread as a model. A
            // non-empty table without sb_local is ignored.
            if (languageData != null) {
                stream = new ByteArrayInputStream(languageData);
                strings = new Hashtable();

                DataFormat format = AppContext.createDataFormat();
                format.readStrings(stream, strings);
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                    }
                }
                if (strings.size() > 0) {
                    Object value;
                    String language;
                    if ((value = strings.get("sb_local")) != null) {
                        language = (String)value;
                        // The raw bytes are stored under the language name, and the choice is
                        // saved in settings so it persists. The stack is then rebuilt with a
                        // camera screen beneath the confirmation alert.
                        resources.saveRawData(language, languageData);

                        resources.setStrings(strings);

                        AppConfig.getInstance().putSetting("conf_lang_select", language);
                        AppConfig.getInstance().saveSettings();

                        resources.selectLanguage(language);

                        ScreenStack.clear();
                        ScreenStack.push(new CameraScreen());

                        AlertScreen.showAlert(resources.getString("msg_update_language"), "");
                    }
                } else {
                    stream = new ByteArrayInputStream(languageData);
                    ScreenPanel screenList = AppContext.createDataFormat().readModel(stream);
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                        }
                        strings = null;
                    }

                    if (screenList != null) {
                        ItemHandler.processItems(screenList.getRight());
                    }

                    // Two screens are popped before the follow-up event is dispatched.
                    ScreenStack.pop();
                    ScreenStack.pop();

                    Dispatcher.dispatch(InputEvent.withZY(-100, 6), null);
                }
            }
            break;
        case 34:
            ResourceInfo info = (ResourceInfo)event.getData();
            byte[] data = info.getBytes();
            if (data != null) {
                try {
                    resources.saveData((String)info.getCache(), data);
                } catch (Exception e) {
                }
            }
            break;
        default:
        }

        // Reached only with status 0: flag 2 without flag 4 then sends a back action.
        if ((FlagSet.hasFlags(2)) &&
            (!FlagSet.hasFlags(4)))  {
            CommandRouter.dispatch(new Action(1, "back"));
        }
        return 0;
    }
}
