package com.elveren.application;

import javax.microedition.midlet.MIDlet;

import unnamed.AppConfig;
import unnamed.AppContext;
import unnamed.SplashLoader;

public class ScanLife extends MIDlet 
{
	//true until the first start has been handled
	private boolean firstStart = true;

	public ScanLife() 
	{
	}

	/**
	 * Called when MIDlet is started. 
	 */
	protected void startApp()
	{		
		if (firstStart)
		{
		    //cache MIDlet for access as a display object
		    AppContext.setMidlet(this);
		    
		    AppConfig.getInstance().ensureLoaded();
		    
		    //show the splash screen
			new SplashLoader().start();
			
			firstStart = false;
		}
		else 
		{
			AppContext.getActions().refresh();
		}
				
	}

	/**
	 * Called when MIDlet is paused. 
	 */
	protected void pauseApp()
	{
		AppContext.getActions().pause();
	}

	/**
	 * Called to signal the MIDlet to terminate. 
	 * @param unconditional - if true, then the MIDlet has to be unconditionally terminated and all resources has to be released
	 */
	protected void destroyApp(boolean unconditional)
	{
	}
}
