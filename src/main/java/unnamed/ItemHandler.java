/*
 * Turns a CodeSet of CodeBlocks into app actions and screens. processItems runs each block through
 * buildActionScreen, which maps the block's type string to an id from 101 to 106 and then saves
 * settings, navigates, dispatches an input event or builds a ViewDef. Only the last ViewDef built
 * is converted with PageConverter and pushed on ScreenStack, and only when flag 4 is not set.
 * showItemList shows a selectable list when there are several blocks and calls executeItem
 * directly when there is exactly one. executeItem switches on the block's type id: web links
 * navigate, telephone, contact and message blocks get a detail screen whose soft1 key carries an
 * Action bound to the block, and the other known types navigate to the execUrlKey URL or show an
 * alert.
 */
package unnamed;

/**
 *	Processes codes using appropriate code type identifier.
 *
 */
public class ItemHandler {

	public static String execUrlKey = "wpexecurl";
	/**
	 * Key for the phone number shown on the call and message screens.
	 */
	private static String numKey = "num";
	private static String textKey = "text";

	/**
	 *	When called, will process all the items in the code set performing the appropriate action for each item.
	 *
	 *  @param  cs  a CodeSet object that contains CodeBlock objects that will be processed
	 */
	public static void processItems(CodeSet cs) {
		// A null set is a no-op.
		if (null == cs)
			return;
		int num;
		num = cs.getCount();
		ViewDef ad = null;
		// Every block's side effects (saved settings, navigation, dispatch) run in order, but a
		// later screen replaces an earlier one, e.g. an info block at index 0 and an optional
		// update at index 2 leave only the update screen.
		for (int a = 0; a < num; a++)
		{
			ViewDef screen = buildActionScreen(cs.getItem(a));
			if (null != screen)
				ad = screen;
		}
			
		if (null != ad)
		{
			// When flag 4 is set the screen is dropped, though the side effects above have already
			// happened.
			if (false == FlagSet.hasFlags(4) )
			{
				Screen p = PageConverter.convertPage(ad);
				ScreenStack.push(p);
				ScreenStack.refreshTop();
			}
		}
	}

	/**
	 *	Shows a list of items in a code set.
	 *
	 *  @param  cs  a CodeSet object that will be displayed is a list form
	 */
	public static void showItemList(CodeSet cs) {
		// A null set is a no-op, and an empty set shows nothing.
		if (null == cs)
			return;
		int num = cs.getCount();

		// if greater than one create view listing items
		if (num >= 1)
		{
			// Only a set of two or more gets a list; a single block skips the list and is executed
			// at once.
			if (num > 1)
			{
				ViewDef ti = new ViewDef("");
				ti.setBgResId("img_bckg");
				String title = cs.getTitle();
				// The heading section is added only for a non-empty title.
				if (null != title && title.length() > 0)
				{
					ParamList pl = new ParamList("title", 0);
					pl.setValue( cs.getTitle() );
					ti.addSection(pl);
				}
					
					
				for (int a = 0; a < num; a++)
				{
					CodeBlock cb = cs.getItem(a);
					String eTitle = cb.getTitle();
					// An entry with no title, or an empty one, is labelled with its raw type
					// string.
					if (null == eTitle || eTitle.length() == 0)
						eTitle = cb.getType();

					ParamList pl = new ParamList("codeitem", 1);
					pl.add("icon", getIconName( cb.getTypeId() ));
					pl.setValue(eTitle);
					// The block itself is attached to the list entry as user data.
					pl.setUserData(cb);
					ti.addSection(pl);
				}

				// Back sits on soft2 and select on soft1; both are "command" actions targeting
				// "back" and "select".
				Menu menu = new Menu("left");
				MenuItem item = new MenuItem();
				item.setType("soft2");
				item.setResId("cmd_back");
				item.setAction("command");
				item.setTarget("back");
				menu.addItem(item);

				item = new MenuItem();
				item.setType("soft1");
				item.setResId("cmd_select");
				item.setAction("command");
				item.setTarget("select");
				menu.addItem(item);
				ti.setMenu(menu);

				Screen p = PageConverter.convertPage(ti);
				ScreenStack.push( p );
				ScreenStack.refreshTop();

			} else {
				CodeBlock cb = cs.getItem(0);
				executeItem(cb);
			}
		}
	}

	/**
	 * Maps a block type id to an icon resource name; any other id, including 101 to 106 set by
	 * buildActionScreen, gives "icon_qm", e.g. 6 returns "icon_qm".
	 */
	private static String getIconName(int typeId) {
		String iconName = "icon_qm";
		switch (typeId)
		{
		case 1: // telephone number
			iconName = "icon_tel";
			break;
		case 3: // message
			iconName = "icon_sms";
			break;
		case 5: // mms message
			iconName = "icon_mms";
			break;
		case 2: // contact info
			iconName = "icon_contact";
			break;
		case 9: // note
			iconName = "icon_note";
			break;
		case 8: // calendar event
			iconName = "icon_calendar";
			break;
		case 7: // web link
			iconName = "icon_web";
			break;
		case 4: // email
			iconName = "icon_email";
			break;
		}
		return iconName;
	}

	/**
	 * Returns a ViewDef only for an optional update or an info block; every other case returns
	 * null after its side effects, and a null block also returns null.
	 */
	private static ViewDef buildActionScreen(CodeBlock cb) {
		ViewDef viewDef = null;
		if (null == cb)
			return viewDef;
		String type = cb.getType();

		// set the data code value as necessary
		int dCode = 0;
		if ("update".equals(type)) {
			dCode = 101;
		} else if ("config".equals(type)) {
			dCode = 102;
		} else if ("mktdata".equals(type)) {
			dCode = 103;
		} else if ("info".equals(type)) {
			dCode = 104;
		} else if ("activation".equals(type)) {
			dCode = 105;
		} else if ("locales".equals(type)) {
			dCode = 106;
		}
		// Zero means the type string was not recognised, so the block keeps its existing type id
		// and no case below matches.
		if (0 != dCode)
			cb.setTypeId( dCode );
		
		// display appropriate screen
		switch (dCode)
		{
		case 102: // config
		case 103: // mktdata
			// for mktdata and config items simply process the items and save them

			int num = cb.size();
			// Each entry's name and value are copied into AppConfig, then saved once after the
			// loop; an empty block saves nothing.
			if (num > 0 )
			{
				AppConfig config = AppConfig.getInstance();
				for (int a = 0; a < num; a++)
				{
					DateValue dv = cb.get(a);
					config.putSetting( dv.getName(), dv.getValue() );
				}
				if ( false == config.saveSettings() )
				{
					// ignore any errors since the user can not respond to them
				}
			}
			break;
		case 101: // update
			boolean forced = false;
			String forceUpdate = cb.getValue("force");
			String updateUrl = cb.getValue("url");
			// The update is forced only when "force" equals "true" in any case; a missing value
			// means optional.
			if (null != forceUpdate && "true".equalsIgnoreCase(forceUpdate)) {
				forced = true;
			}
			if (forced) {
				// A forced update navigates at once and leaves viewDef null, so this block adds no
				// screen.
				AppContext.getActions().navigate(updateUrl);
			} else {
				// display the update screen for optional updates
				String um = cb.getValue("message");

				// build the update screen
				ViewDef ad = new ViewDef("");
				ad.setBgResId("img_bckg");
				ParamList pl = new ParamList("textarea", 1);
				pl.setValue( um );
				pl.add("font_style", "bold");
				ad.addSection(pl);

				Menu menu = new Menu("left");
				MenuItem item = new MenuItem();
				item.setType("soft2");
				item.setResId("cmd_back");
				item.setAction("command");
				item.setTarget("back");
				menu.addItem(item);

				item = new MenuItem();
				item.setType("soft1");
				item.setResId("text_update");
				item.setAction("web");
				// The update key uses a "web" action with the update URL as its target.
				item.setTarget(updateUrl);
				menu.addItem(item);
				ad.setMenu(menu);

				viewDef = ad;
			}
			break;
		case 104: // info
			// Info text comes from the textKey entry.
			String value = cb.getValue(textKey);
			// build the info screen
			ViewDef ad = new ViewDef("");
			ad.setBgResId("img_bckg");
			ParamList pl = new ParamList("textarea", 1);
			pl.setValue(value);
			pl.add("font_style", "bold");
			ad.addSection(pl);

			Menu menu = new Menu("left");
			MenuItem item = new MenuItem();
			item.setType("soft1");
			item.setResId("cmd_ok");
			item.setAction("command");
			// The only key is OK, which targets "back".
			item.setTarget("back");
			menu.addItem(item);
			ad.setMenu(menu);

			viewDef = ad;
			break;
		case 105: // activation
			String reactivate = cb.getValue("reactivate");
			// equalsIgnoreCase returns false for null, so a missing "reactivate" value does
			// nothing.
			if ("true".equalsIgnoreCase(reactivate)) {
				InputEvent input = InputEvent.withZY(-100, 24);
				Dispatcher.dispatch(input, null);
			}
			break;
		case 106: // locales
			int total = cb.size();
			StringBuffer sb = new StringBuffer();
			// Entries are joined as name:value with ";" between them, e.g. (en, English) and (fr,
			// French) give "en:English;fr:French"; an empty block stores an empty string.
			for (int a = 0; a < total; a++) {
				if (a > 0) // add a separator
					sb.append(";");
				DateValue dv = cb.get(a);
				sb.append(dv.getName()).append(":").append(dv.getValue());
			}
			AppConfig.getInstance().putSetting("conf_lang_option", sb.toString());
			// The result of saveSettings is not checked here.
			AppConfig.getInstance().saveSettings();
			break;
		}
		return viewDef;
	}
	/**
	 *	Processes the specified CodeBlock and execute actions accordingly.
	 *
	 *  @param  cb  a CodeBlock object that will be processed
	 */
	public static void executeItem(CodeBlock cb) {

		// cb must not be null, since its type id is read without a check.
		int type = cb.getTypeId();
		ActionHandler nav = AppContext.getActions();
		Resources resources = Resources.getInstance();

		boolean tempUnsupported = false;
		boolean acceptHttpUrl = true;
		String httpUrl = cb.getValue( execUrlKey );
		boolean eUrl = (null == httpUrl) ? false : httpUrl.startsWith("http://");
		// A type id with no matching case, including 101 to 106, does nothing.
		switch (type) {
		case 7: // web link
		{
			if (true)
			{
				// The block's "url" value is passed to navigate.
				String url = cb.getValue("url");
				nav.navigate(url);
				tempUnsupported = false;
			}
			break;
		}
		case 1: // telephone number
		{
			if (true)
			{
				// build a new page for this item
				ViewDef ad = new ViewDef( cb.getTitle() );

				// build the callScreen
				ad.setBgResId("img_bckg");
				// The call screen shows a heading, a grey label, then the number in bold.
				ParamList param = new ParamList( "title", 1 );
				param.add( "res_id" , "text_tag_call" );
				ad.addSection( param );
				ad.addSection( new ParamList( "br", 0) );

				param = new ParamList( "textarea", 2 );
				param.add("res_id" , "text_paction_call" );
				param.add( "color", "777777");
				ad.addSection(param);
				ad.addSection( new ParamList( "br", 0) );

				param = new ParamList( "textarea", 1);
				param.setValue( cb.getValue( numKey ) );
				param.add("font_style", "bold");
				ad.addSection(param);


				Menu menu = new Menu("left");
				MenuItem item = new MenuItem();
				item.setType("soft2");
				item.setResId("cmd_back");
				item.setAction("command");
				item.setTarget("back");
				menu.addItem(item);

				item = new MenuItem();
				item.setType("soft1");
				item.setResId("cmd_ok");
				// The OK key carries Action 5 bound to this block instead of a command target.
				item.setActionHandler( new Action( 5, cb) );
				menu.addItem(item);
				ad.setMenu(menu);
				Screen p = PageConverter.convertPage(ad);

				ScreenStack.push( p );
				ScreenStack.refreshTop();
				tempUnsupported = false;
			}
			else if ( acceptHttpUrl && eUrl )
			{
				nav.navigate( httpUrl );
			}
			else
			{
				String msg = resources.getString("msg_barcode_unsptd");
				AlertScreen.showAlert(msg, "");
			}
			break;
		}
		case 2: // contact info
		{
			if (true)
			{
				// build a new page for this item
				ViewDef ad = new ViewDef( cb.getTitle() );

				// build the contact screen
				ad.setBgResId("img_bckg");
				ParamList param = new ParamList( "title", 1 );
				param.add( "res_id" , "title_contact" );
				ad.addSection( param );
				ad.addSection( new ParamList( "br", 0) );


				// A full "name" value wins; otherwise first and last names are joined with one
				// space, e.g. "Ann" and "Lee" give "Ann Lee", only "Lee" gives "Lee", and neither
				// omits the section.
				String name = cb.getValue("name");
				if ( null != name )
				{
					param = new ParamList( "textarea", 1 );
					param.setValue( name );
					param.add("font_style", "bold");
					ad.addSection( param );
					ad.addSection( new ParamList( "br", 0) );
					ad.addSection( new ParamList( "br", 0) );
				} else {
					String fn = cb.getValue("fname");
					String ln = cb.getValue("lname");
					String names = "";
					if ( null != fn )
						names = fn;
					if ( null != ln )
					{
						if ( names.length() > 0 )
							names += " ";
						names += ln;
					}
					if ( names.trim().length() > 0 )
					{
						param = new ParamList( "textarea", 1 );
						param.setValue( names );
						param.add("font_style", "bold");
						ad.addSection( param );
						ad.addSection( new ParamList( "br", 0) );
						ad.addSection( new ParamList( "br", 0) );
					}
				}

				// Each contact field appears as a grey label plus a bold value, and only when
				// present and non-empty.
				String tel = cb.getValue("telcel");
				if ( null != tel && tel.length() > 0 )
				{
					param = new ParamList( "textarea", 2 );
					param.add( "res_id", "text_contact_mobile");
					param.add( "color", "777777");
					ad.addSection( param );
					ad.addSection( new ParamList( "br", 0) );

					param = new ParamList( "textarea", 1 );
					param.setValue( tel );
					param.add("font_style", "bold");
					ad.addSection( param );
					ad.addSection( new ParamList( "br", 0) );
				}

				tel = cb.getValue("telhome");
				if ( null != tel && tel.length() > 0 )
				{
					param = new ParamList( "textarea", 2 );
					param.add( "res_id", "text_contact_telephone");
					param.add( "color", "777777");
					ad.addSection( param );
					ad.addSection( new ParamList( "br", 0) );

					param = new ParamList( "textarea", 1 );
					param.setValue( tel );
					param.add("font_style", "bold");
					ad.addSection( param );
					ad.addSection( new ParamList( "br", 0) );
				}

				tel = cb.getValue("telwork");
				if ( null != tel && tel.length() > 0 )
				{
					param = new ParamList( "textarea", 2 );
					param.add( "res_id", "text_contact_telephone");
					param.add( "color", "777777");
					ad.addSection( param );
					ad.addSection( new ParamList( "br", 0) );

					param = new ParamList( "textarea", 1 );
					param.setValue( tel );
					param.add("font_style", "bold");
					ad.addSection( param );
					ad.addSection( new ParamList( "br", 0) );
				}

				String company = cb.getValue("company");
				if ( null != company && company.length() > 0 )
				{
					param = new ParamList( "textarea", 2 );
					param.add( "res_id", "text_contact_organization");
					param.add( "color", "777777");
					ad.addSection( param );
					ad.addSection( new ParamList( "br", 0) );

					param = new ParamList( "textarea", 1 );
					param.setValue( company );
					param.add("font_style", "bold");
					ad.addSection( param );
					ad.addSection( new ParamList( "br", 0) );
				}

				String title = cb.getValue("jobtitle");
				if ( null != title && title.length() > 0 )
				{
					param = new ParamList( "textarea", 2 );
					// Unlike the other labels, the job title label is the literal text "Title",
					// not a resource id.
					param.setValue( "Title" );
					param.add( "color", "777777");
					ad.addSection( param );
					ad.addSection( new ParamList( "br", 0) );

					param = new ParamList( "textarea", 1 );
					param.setValue( title );
					param.add("font_style", "bold");
					ad.addSection( param );
					ad.addSection( new ParamList( "br", 0) );
				}

				String email = cb.getValue("email");
				if ( null != email && email.length() > 0 )
				{
					param = new ParamList( "textarea", 2 );
					param.add( "res_id", "text_contact_email1");
					param.add( "color", "777777");
					ad.addSection( param );
					ad.addSection( new ParamList( "br", 0) );

					param = new ParamList( "textarea", 1 );
					param.setValue( email );
					param.add("font_style", "bold");
					ad.addSection( param );
					ad.addSection( new ParamList( "br", 0) );
				}

				email = cb.getValue("email2");
				if ( null != email && email.length() > 0 )
				{
					param = new ParamList( "textarea", 2 );
					param.add( "res_id", "text_contact_email2");
					param.add( "color", "777777");
					ad.addSection( param );
					ad.addSection( new ParamList( "br", 0) );

					param = new ParamList( "textarea", 1 );
					param.setValue( email );
					param.add("font_style", "bold");
					ad.addSection( param );
					ad.addSection( new ParamList( "br", 0) );
				}

				// Without an "address" value the parts are joined, each followed by a space, e.g.
				// city "Oslo" and country "NO" give "Oslo NO " with a trailing space; no parts
				// give an empty string, which skips the section.
				String address = cb.getValue("address");
				if ( null == address)
				{
					StringBuffer sb = new StringBuffer();
					String comp = cb.getValue("staddr1");
					if ( null != comp )
						sb.append( comp ).append(" ");
					comp = cb.getValue("staddr2");
					if ( null != comp )
						sb.append( comp ).append(" ");
					comp = cb.getValue("city");
					if ( null != comp )
						sb.append( comp ).append(" ");
					comp = cb.getValue("state");
					if ( null != comp )
						sb.append( comp ).append(" ");
					comp = cb.getValue("zip");
					if ( null != comp )
						sb.append( comp ).append(" ");
					comp = cb.getValue("country");
					if ( null != comp )
						sb.append( comp ).append(" ");
					address = sb.toString();
				}
				if ( null != address && address.length() > 0 )
				{
					param = new ParamList( "textarea", 2 );
					param.add( "res_id", "text_contact_address");
					param.add( "color", "777777");
					ad.addSection( param );
					ad.addSection( new ParamList( "br", 0) );

					param = new ParamList( "textarea", 1 );
					param.setValue( address );
					param.add("font_style", "bold");
					ad.addSection( param );
					ad.addSection( new ParamList( "br", 0) );
				}


				// The birthday is looked up as a DateValue entry and shown only when its value is
				// non-empty.
				DateValue dateVal = cb.findByKey("birthday" );
				if ( null != dateVal )
				{
					String birthday = dateVal.getValue();
					if ( null != birthday && birthday.length() > 0 )
					{
						param = new ParamList( "textarea", 2 );
						param.add( "res_id", "text_contact_birthday");
						param.add( "color", "777777");
						ad.addSection( param );
						ad.addSection( new ParamList( "br", 0) );

						param = new ParamList( "textarea", 1 );
						param.setValue( birthday );
						param.add("font_style", "bold");
						ad.addSection( param );
						ad.addSection( new ParamList( "br", 0) );
					}
				}

				Menu menu = new Menu("left");
				MenuItem item = new MenuItem();
				item.setType("soft2");
				item.setResId("cmd_back");
				item.setAction("command");
				item.setTarget("back");
				menu.addItem(item);

				item = new MenuItem();
				item.setType("soft1");
				item.setResId("cmd_save");
				// The save key carries Action 7 bound to this block.
				item.setActionHandler( new Action( 7, cb) );
				menu.addItem(item);
				ad.setMenu(menu);
				Screen p = PageConverter.convertPage(ad);

				ScreenStack.push( p );
				ScreenStack.refreshTop();
				tempUnsupported = false;
			}
			else if ( acceptHttpUrl && eUrl )
			{
				nav.navigate( httpUrl );
			}
			else
			{
				String msg = resources.getString("msg_contact_unsptd");
				AlertScreen.showAlert(msg, "");
			}
			break;
		}
		case 3: // message
		{
			if (true)
			{
				// build a new page for this item
				ViewDef ad = new ViewDef( cb.getTitle() );

				// build the sms screen
				ad.setBgResId("img_bckg");
				ParamList param = new ParamList("title", 1);
				param.add("res_id", "text_tag_sms");
				ad.addSection(param);
				ad.addSection(new ParamList("br", 0));
				param = new ParamList("textarea", 2);
				param.add("res_id", "text_tag_sms_to");
				param.add("color", "777777");
				ad.addSection(param);
				ad.addSection(new ParamList("br", 0));

				param = new ParamList("textarea", 1);
				param.setValue(cb.getValue(numKey));
				param.add("font_style", "bold");
				ad.addSection(param);
				ad.addSection(new ParamList("br", 0));

				param = new ParamList("textarea", 2);
				param.add("res_id", "text_sms_message");
				param.add("color", "777777");
				ad.addSection(param);
				ad.addSection(new ParamList("br", 0));

				param = new ParamList("textarea", 1);
				param.setValue(cb.getValue(textKey));
				param.add("font_style", "bold");
				ad.addSection(param);

				Menu menu = new Menu("left");
				MenuItem item = new MenuItem();
				item.setType("soft2");
				item.setResId("cmd_back");
				item.setAction("command");
				item.setTarget("back");
				menu.addItem(item);

				item = new MenuItem();
				item.setType("soft1");
				item.setResId("cmd_send");
				// The send key carries Action 6 bound to this block.
				item.setActionHandler( new Action( 6, cb) );
				menu.addItem(item);
				ad.setMenu(menu);
				Screen p = PageConverter.convertPage(ad);

				ScreenStack.push(p);
				ScreenStack.refreshTop();
				tempUnsupported = false;
			}
			else if ( acceptHttpUrl && eUrl )
			{
				nav.navigate( httpUrl );
			}
			else
			{
				String msg = resources.getString("msg_barcode_unsptd");
				AlertScreen.showAlert(msg, "");
			}
			break;

		}
		case 5: // mms message
		{
			// An MMS is never shown locally: it opens the http fallback URL or shows an alert.
			if ( acceptHttpUrl && eUrl )
			{
				nav.navigate( httpUrl );
			}
			else
			{
				String msg = resources.getString("msg_mms_error_unsptd");
				AlertScreen.showAlert(msg, "");
			}
			break;

		}
		case 9: // note
			// Notes, calendar events and email follow the same rule as MMS, each with its own
			// alert text; email reuses the barcode message.
			tempUnsupported = true;
			if (tempUnsupported && acceptHttpUrl && eUrl) {
				nav.navigate(httpUrl);
			} else {
				String msg = resources.getString("msg_note_upsptd");
				AlertScreen.showAlert(msg, "");
			}
			break;
		case 8: // calendar event
			tempUnsupported = true;
			if (tempUnsupported && acceptHttpUrl && eUrl) {
				nav.navigate(httpUrl);
			} else {
				String msg = resources.getString("msg_calendar_unsptd");
				AlertScreen.showAlert(msg, "");
			}
			break;
		case 4: // email
			tempUnsupported = true;
			if (tempUnsupported && acceptHttpUrl && eUrl) {
				nav.navigate(httpUrl);
			} else {
				String msg = resources
						.getString("msg_barcode_unsptd");
				AlertScreen.showAlert(msg, "");
			}
			break;
		}
	}

}
