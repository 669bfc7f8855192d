/*
 * Treats the Y value of each input event as a command code and runs that command: agreeing to the
 * EULA, going back, exiting, checking for updates, inviting by SMS, building a language-choice
 * screen, or triggering the selected list item or a camera scan.
 */
package unnamed;

public class CommandHandler implements InputEventHandler {
	public int handle(InputEvent event, Object data) {
		switch (event.getY()) {
		case 0:
			AppConfig config = AppConfig.getInstance();
			// The agreement is saved before the help action is dispatched, so it is stored even if
			// that action fails.
			config.putSetting(AppConfig.eulaAgreedKey, "true");
			config.saveSettings();
			CommandRouter.dispatch(new Action(3, "scanlife://help0"));
			break;
		case 1:
			// The bottom screen is never popped.
			if (ScreenStack.size() > 1) {
				ScreenStack.pop();
				ScreenStack.refreshTop();

			}
			break;
		case 2:
			AppContext.getActions().exit();
			break;
		case 4:
			// Check for update
			InputEvent inp = InputEvent.withXY(5, 25,
					AppConfig.getInstance().buildUpdateUrl());
			Dispatcher.dispatch(inp, null);
			break;
		case 5:
			// Send invitation
			ScreenStack.push(SmsInviteScreen.getInstance());
			ScreenStack.refreshTop();
			break;
		case 6: {
			// Choose language
			ViewDef screen = new ViewDef("");
			screen.setBgResId("img_bckg");
			ParamList attributes;

			// Title
			attributes = new ParamList("title", 1);
			attributes.add("res_id", "title_language");
			screen.addSection(attributes);

			// List of languages
			String[] choices;
			choices = AppConfig.getInstance().getLanguageChoices();
			// Element 0 is the current language, followed by pairs of language key and shown
			// value; fewer than 3 entries hold no pair, so no screen is pushed.
			if ((choices == null) || (choices.length < 3)) {
				return 0;
			}
			String current = choices[0];
			// With 5 entries, n = 2 pairs, read from indexes 1-2 and 3-4; a trailing odd entry is
			// ignored.
			int n = (choices.length - 1) / 2;
			for (int i = 0; i < n; i++) {
				String lang = choices[2 * i + 1];
				if (lang.equals(current)) {
					attributes = new ParamList("langitem", 2);
					attributes.add("select", "true");
				} else {
					attributes = new ParamList("langitem", 1);
				}
				attributes.add("local", lang);
				attributes.setValue(choices[2 * i + 2]);
				screen.addSection(attributes);
			}

			Menu menu = new Menu("left");
			MenuItem item;

			item = new MenuItem();
			item.setType("soft1");
			item.setResId("cmd_back");
			item.setAction("command");
			item.setTarget("back");
			menu.addItem(item);

			item = new MenuItem();
			item.setType("soft2");
			item.setResId("cmd_select");
			item.setAction("command");
			item.setTarget("select");
			menu.addItem(item);
			screen.setMenu(menu);

			ScreenStack.push(PageConverter.convertPage(screen));
			ScreenStack.refreshTop();
			break;
		}
		case 7:
			Screen screen = ScreenStack.peek();
			// Nothing is dispatched unless the top screen is a list with a selected item that has
			// an action.
			if ((screen != null) && (screen instanceof ItemListCanvas)) {
				Actionable item = ((ItemListCanvas) screen).getSelectedItem();
				if (item != null) {
					Action a = item.getActionHandler();
					if (a != null) {
						CommandRouter.dispatch(a);
					}
				}
			}
			break;
		case 8:
			screen = ScreenStack.peek();
			if ((screen != null) && (screen instanceof CameraScreen)) {
				((CameraScreen) screen).startScan();
			}
			break;
		default:
			break;
		}
		// Every case returns 0.
		return 0;
	}
}
