/*
 * Builds a screen listing the supported code types: a background image, a heading, then for each
 * enabled type an icon, a text item and a separator, ending with a command bar that holds a back
 * action.
 */
package unnamed;

public class MainScreen extends ItemListCanvas
{
	private boolean ezEnabled = true;
	private boolean dmEnabled = false;
	private boolean qrEnabled = false;
	
	public MainScreen()
	{
		super(true);
		
		try
		{
			int conf_support_code;
			// conf_support_code is a bit mask where 4 enables ez, 2 dm and 1 qr, so 6 shows ez and
			// dm; a missing or non-numeric setting keeps the defaults, which show ez only.
			conf_support_code = Integer.parseInt(AppConfig.getInstance().getSetting("conf_support_code"));
			
			ezEnabled = (conf_support_code & 4) == 4;
			dmEnabled = (conf_support_code & 2) == 2;
			qrEnabled = (conf_support_code & 1) == 1;
		}
		catch (Exception e)
		{
		}
		
		TextLabel label = new TextLabel();

		ImageItem imgBackground;
		imgBackground = new ImageItem("img_bckg");
		imgBackground.markBackground();
		
		TextItem text;
		
		// Items are added in display order, background first.
		this.addItem(imgBackground);
		label.setTextKey("screen_support_code");
		this.addItem(label);

		if (ezEnabled)
		{
			this.addItem(new ImageItem("img_ez"));
			text = new TextItem("");
			text.setResourceKey("ez");
			text.verticalAlign = 1;
			this.addItem(text);
			this.addItem(new Separator());
		}

		if (dmEnabled)
		{
			this.addItem(new ImageItem("img_dm"));
			text = new TextItem("");
			text.setResourceKey("dm");
			text.verticalAlign = 1;
			this.addItem(text);
			this.addItem(new Separator());
		}

		if (qrEnabled)
		{
			this.addItem(new ImageItem("img_qr"));
			text = new TextItem("");
			text.setResourceKey("qr");
			text.verticalAlign = 1;
			this.addItem(text);
			this.addItem(new Separator());
		}
				
		CommandBar cmdBar = new CommandBar();
		
		HighlightLabel backLink;
				
		// Back Command
		backLink = new HighlightLabel();
		backLink.loadText("cmd_back");
		backLink.setStyle(2);
		backLink.setAction(new Action("command", "back"));
		cmdBar.addCommand(backLink);
		
		this.addItem(cmdBar);
	}
}
