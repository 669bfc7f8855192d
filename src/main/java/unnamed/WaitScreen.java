package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class WaitScreen extends ItemListCanvas implements Runnable 
{
	private Vector frames;
	private int frameIndex = 0;

	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private boolean running = false;	

	public WaitScreen(RequestOptions request) 
	{
		super();
		this.frames = new Vector();
		
		super.setFullScreenMode(true);
		
		//provide static background		
		ImageItem back = new ImageItem("img_bckg");
		back.markBackground();
		super.addItem(back);
		loadFrames();

		CommandBar menu = new CommandBar();
		HighlightLabel cancel = new HighlightLabel();
		cancel.setStyle(2);
		cancel.loadText("cmd_cancel");
		Action entry = new Action(1, "cancel");
		entry.setData(request);
		cancel.setAction(entry);
		menu.addCommand(cancel);

		setMenuBar(menu);
	}

	public void startAnimating() 
	{
		super.startAnimating();
		FlagSet.addFlags(2);
		Thread t = new Thread(this);
		running = true;
		t.start();
	}
	public void stopAnimating() 
	{
		super.stopAnimating();
		FlagSet.removeFlags(2);
		//remove from stack
		ScreenStack.remove(this);
	}
	public void lockInput() 
	{
		super.lockInput();
		running = false;
	}
	    
    private boolean loadFrames()
    {
    	boolean status = false;
    	try
    	{
    		//access cache
        	Resources resHandler = Resources.getInstance();
    		//add 5 images to the list

		    Image frame = resHandler.getImage("img_bar0");
		    this.frames.addElement(frame);
		    frame = resHandler.getImage("img_bar1");
		    this.frames.addElement(frame);
		    frame = resHandler.getImage("img_bar2");
		    this.frames.addElement(frame);			
			frame = resHandler.getImage("img_bar3");
			this.frames.addElement(frame);
			frame = resHandler.getImage("img_bar4");
			this.frames.addElement(frame);

			status = true;
    	}
		catch (Exception ex){}
		  
    	return status;
    }

	public void run() 
	{
		while( running ) 
		{
			try 
			{
				Thread.sleep(100);
			} 
			catch( Exception e) {}

			repaint();
		}
	}

	private Image scaleImage(Image i, int width) 
	{
		return ImageScaler.scaleByFactor(i, (float)(7*width/10)/(float)i.getWidth());
	}


	protected   void paint(Graphics g1) 
	{
		Graphics g = g1;
		Graphics screen = null;

		if(!super.buffered)
		{
			screen = g1;
			if (backBuffer == null)
				backBuffer = Image.createImage(this.getWidth(), this.getHeight());    	
			g = backBuffer.getGraphics();
		}
		
		super.buffered = true;
		preparePaint();
		
		super.paint(g);
		
		if( frames.size() == 0 )
			return;

		Image scrollframe = (Image)frames.elementAt(frameIndex);
		frameIndex++;
		if( frameIndex > frames.size() - 1 )
			frameIndex = 0;

		if( scrollframe.getWidth() >= getWidth() )		
			scrollframe = scaleImage(scrollframe, getWidth());	

		String status = Resources.getInstance().getString("text_contacting");	
		if( null == status )
			status = "";
		
		int margin = 4;
		int padding = 3;

		//initialize layout, checking for two line wrap scenario
		int boundWidth = getWidth();
		int boundHeight = scrollframe.getHeight() + padding;
		g.setColor(0x000000);
		g.setFont(font);

		//if title + image + h will fit then draw in candidate mode
		if( font.stringWidth(status) <=  (boundWidth - (margin << 1)) )
		{
			boundHeight += font.getHeight();   
			int starty = (getHeight() - boundHeight) >> 1; //center

			//draw status
			int x = (getWidth() - font.stringWidth(status)) >> 1; //center
			g.drawString(status, x, starty, 0);

			starty += font.getHeight() + padding;

			//draw img
			int startx = (getWidth() - scrollframe.getWidth()) >> 1; //center
			g.drawImage(scrollframe, startx, starty, 0);   
		}
		else 
		{
			Vector titleText = wrapText(status, getWidth() - (margin << 1));
			int titleLines = titleText.size();
			boundHeight += font.getHeight() * titleLines;
			int starty = (getHeight() - boundHeight) >> 1; //center

			for( int k = 0; k < titleLines; k++ )
			{
				String titleString = (String)titleText.elementAt(k);
				//draw status
				int x = (getWidth() - font.stringWidth(titleString)) >> 1; //center
				g.drawString(titleString, x, starty, 0);
				starty += font.getHeight();   
			}

			starty += padding;

			//draw img
			int startx = (getWidth() - scrollframe.getWidth()) >> 1; //center
			g.drawImage(scrollframe, startx, starty, 0);   
		}

		super.buffered = false;
		
		if(!super.buffered)
			screen.drawImage(backBuffer, 0,0, Graphics.LEFT | Graphics.TOP);
	}

	private Vector wrapText(String text, int width) 
	{
		Vector titleText = new Vector(); 

		int cw = width;
		int lineWrapIndex = 0;
		int lineWrapWord = 0;
		int currentWidth = 0; //resets for each line
		int totalWidth = 0;  //running for wrapl

		char[] tc = text.toCharArray();

		for( int j = 0; j < tc.length; j++ )
		{
			int charw = font.charWidth(tc[j]);
			currentWidth += charw;
			totalWidth += charw;
			if( tc[j] == ' ' ) 
			{
				lineWrapWord = j;
				currentWidth = 0;
			}

			if( j == tc.length - 1 ) //last char
				titleText.addElement(text.substring(lineWrapIndex));
			else if( currentWidth > cw ) //one word longer than display width
			{
				titleText.addElement(text.substring(lineWrapIndex, j));
				lineWrapIndex = j;
				totalWidth = 0;
				currentWidth = 0;
			}
			else if( totalWidth > cw && lineWrapWord > lineWrapIndex ) 
			{
				titleText.addElement(text.substring(lineWrapIndex, lineWrapWord));
				lineWrapIndex = lineWrapWord;
				totalWidth = font.stringWidth(text.substring(lineWrapIndex, j+1));
			}
		}

		return titleText;
	}
}
