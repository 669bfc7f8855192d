package unnamed;

public class CommandRouter {
    private static String exitCmd = "exit";
    private static String backCmd = "back";
    private static String agreeCmd = "agree";
    private static String nextCmd = "next";
    private static String cancelCmd = "cancel";
    private static String updateCmd = "update";
    private static String shareCmd = "share";
    private static String settingCmd = "setting";
    private static String selectCmd = "select";
    private static String scanCmd = "scan";
    private static String scannerCmd = "scanner";
    private static String historyCmd = "history";
    private static String supportCmd = "support";
    private static String eulaCmd = "eula";
    private static String mobfaqCmd = "mobfaq";

    public void onEvent(int event) {
    }

    /**
     * Actions of types 3 and 12, and any type not listed below, reach the default branch and are
     * ignored.
     */
    public static void dispatch(Action action) {
        switch (action.getType()) {
            // Command actions send a -100 event whose second value picks the command: agree 0,
            // back 1, exit 2, update 4, share 5, setting 6, select 7, scan 8. A null or unknown
            // target does nothing.
            case 1:
                String target = action.getTarget();
                if (target != null) {
                    if (backCmd.equals(target)) {
                        Dispatcher.dispatch(InputEvent.withZY(-100, 1), null);
                        return;
                    }
                    if (exitCmd.equals(target)) {
                        Dispatcher.dispatch(InputEvent.withZY(-100, 2), null);
                        return;
                    }
                    if (agreeCmd.equals(target)) {
                        Dispatcher.dispatch(InputEvent.withZY(-100, 0), null);
                        return;
                    }
                    if (nextCmd.equals(target)) {
                        if (FlagSet.hasFlags(1)) {
                            dispatch(new Action(2, "scanlife://scanner"));
                            return;
                        } else {
                            dispatch(new Action(2, "scanlife://help3"));
                            return;
                        }
                    }
                    // cancel acts only when flag 2 is set and the action carries RequestOptions.
                    // It first sends the same event as back, then submits those options
                    // asynchronously through AppNetTask. In every other case it returns without
                    // effect.
                    if (cancelCmd.equals(target)) {
                        if (FlagSet.hasFlags(2)) {
                            Object data = action.getData();
                            if (data != null && (data instanceof RequestOptions)) {
                                Dispatcher.dispatch(InputEvent.withZY(-100, 1), null);
                                RequestOptions options = (RequestOptions) data;
                                AppNetTask.getInstance().submitAsync(options);
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    if (updateCmd.equals(target)) {
                        Dispatcher.dispatch(InputEvent.withZY(-100, 4), null);
                        return;
                    }
                    if (shareCmd.equals(target)) {
                        Dispatcher.dispatch(InputEvent.withZY(-100, 5), null);
                        return;
                    }
                    if (settingCmd.equals(target)) {
                        Dispatcher.dispatch(InputEvent.withZY(-100, 6), null);
                        return;
                    } else if (selectCmd.equals(target)) {
                        Dispatcher.dispatch(InputEvent.withZY(-100, 7), null);
                        return;
                    } else {
                        if (scanCmd.equals(target)) {
                            Dispatcher.dispatch(InputEvent.withZY(-100, 8), null);
                            return;
                        }
                        return;
                    }
                }
                return;
            case 2:
                String suffix = action.targetSuffix("scanlife://");
                if (action.isReplace()) {
                    ScreenStack.pop();
                }
                // Pages other than scanner go to the platform handler first. Only when it returns
                // false are support and history built here; any other suffix is dropped.
                if (suffix == null || !suffix.equals(scannerCmd)) {
                    if (AppContext.getActions().handle(action)) {
                        return;
                    }
                    if (suffix == null || !suffix.equals(supportCmd)) {
                        // History builds a one-off view with a background, a title, an
                        // empty-history text and an OK soft key whose command target is back. It
                        // converts the view to a screen, pushes it and refreshes the top.
                        if (suffix != null && suffix.equals(historyCmd)) {
                            ViewDef view = new ViewDef("");
                            view.setBgResId("img_bckg");
                            ParamList titleParam = new ParamList("title", 1);
                            titleParam.add("res_id", "title_history");
                            view.addSection(titleParam);
                            ParamList textParam = new ParamList("textarea", 1);
                            textParam.add("res_id", "msg_history_empty");
                            view.addSection(textParam);
                            Menu menu = new Menu("left");
                            MenuItem item = new MenuItem();
                            item.setType("soft1");
                            item.setResId("cmd_ok");
                            item.setAction("command");
                            item.setTarget("back");
                            menu.addItem(item);
                            view.setMenu(menu);
                            ScreenStack.push(PageConverter.convertPage(view));
                            ScreenStack.refreshTop();
                            return;
                        }
                        return;
                    }
                    ScreenStack.push(new MainScreen());
                    ScreenStack.refreshTop();
                    return;
                }
                // Scanner clears flag 1, then leaves exactly one screen, a CameraScreen. Example:
                // with three screens stacked, the loop pops two; if the one left is not a camera
                // screen, it is replaced by a new one.
                FlagSet.removeFlags(1);
                int size = ScreenStack.size();
                // An empty stack simply gets a new camera screen.
                if (size < 1) {
                    ScreenStack.push(new CameraScreen());
                    ScreenStack.refreshTop();
                    return;
                }
                for (int i = size; i > 1; i--) {
                    ScreenStack.pop();
                }
                if (!(ScreenStack.peek() instanceof CameraScreen)) {
                    ScreenStack.pop();
                    ScreenStack.push(new CameraScreen());
                }
                ScreenStack.refreshTop();
                return;
            case 4:
                String url = null;
                if (action.targetStartsWith("scanlife://")) {
                    String suffix2 = action.targetSuffix("scanlife://");
                    if (eulaCmd.equals(suffix2)) {
                        url = AppConfig.getInstance().buildEulaUrl();
                    } else if (mobfaqCmd.equals(suffix2)) {
                        url = AppConfig.getInstance().buildFaqUrl();
                    }
                } else {
                    url = action.getTarget();
                }
                if (url != null) {
                    AppContext.getActions().navigate(url);
                    return;
                }
                return;
            // Call action dials the CodeBlock's num value; a null block or a missing number does
            // nothing. Data of any other type throws ClassCastException at the cast.
            case 5:
                CodeBlock item2 = (CodeBlock) action.getData();
                if (item2 != null) {
                    String number = item2.getValue("num");
                    if (number != null) {
                        AppContext.getActions().call(number);
                        return;
                    }
                    return;
                }
                return;
            // SMS and contact actions pass the CodeBlock through without a null check, and the
            // boolean from sendSms is not used.
            case 6:
                CodeBlock item3 = (CodeBlock) action.getData();
                AppContext.getActions().sendSms(item3);
                return;
            case 7:
                CodeBlock item4 = (CodeBlock) action.getData();
                AppContext.getActions().saveContact(item4);
                return;
            // Builds a user URL from the target and forwards it as event 5/20.
            case 8:
                String target2 = action.getTarget();
                String targetUrl = AppConfig.getInstance().buildUserUrl(target2);
                Dispatcher.dispatch(InputEvent.withXY(5, 20, targetUrl), null);
                return;
            case 9:
                ItemHandler.executeItem((CodeBlock) action.getData());
                return;
            // Cases 10 and 11 forward a code that is not blank as event 5/22 or 5/23. A null or
            // whitespace-only target is dropped; for example "  " trims to length 0.
            case 10:
                String code = action.getTarget();
                if (code == null || code.trim().length() == 0) {
                    return;
                }
                Dispatcher.dispatch(InputEvent.withXY(5, 22, code), null);
                return;
            case 11:
                String code2 = action.getTarget();
                if (code2 == null || code2.trim().length() == 0) {
                    return;
                }
                Dispatcher.dispatch(InputEvent.withXY(5, 23, code2), null);
                return;
            // Language action: when the language is selected, it saves the choice, clears the
            // screens and dispatches the scanner page again, which pushes a fresh camera screen if
            // the stack is empty. If selection fails, the language string is forwarded as event
            // 5/26.
            case 13:
                String lang = action.getTarget();
                if (Resources.getInstance().selectLanguage(lang)) {
                    AppConfig.getInstance().putSetting("conf_lang_select", lang);
                    AppConfig.getInstance().saveSettings();
                    ScreenStack.clear();
                    dispatch(new Action(2, "scanlife://scanner"));
                    return;
                }
                Dispatcher.dispatch(InputEvent.withXY(5, 26, lang), null);
                return;
            default:
                return;
        }
    }
}
