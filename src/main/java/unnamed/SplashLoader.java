/*
 * Starts the app: start shows a splash canvas and calls run on a new thread, which loads resources
 * and the theme, registers the event listeners, creates the network task and then dispatches event
 * (2, 11). That event is matched by the listener registered for this object, and handle then opens
 * the scanner if the EULA setting is agreed and the EULA screen otherwise.
 */
package unnamed;

public class SplashLoader implements InputEventHandler, Runnable
{
	public void start()
	{
		SplashCanvas canvas;
		canvas = new SplashCanvas();
		ScreenStack.push(canvas);
		ScreenStack.refreshTop();
		
		// run initialization in background
		new Thread(this).start();
	}
	
	public void run()
	{
		long now = System.currentTimeMillis();
		
		FlagSet.addFlags(1);
		
		Resources.getInstance().loadResources();
		Theme.getInstance().load();
		
		// Registration happens here so the listener for the startup event is in place before it is
		// dispatched below.
		registerCommands();
		AppNetTask.getInstance();
		
		// keep the splash visible for at least 300 ms
		now = 300 - (System.currentTimeMillis() - now);
		if (now > 0)
		{
			try
			{
				Thread.sleep(now);
			}
			catch (Exception e)
			{
			}
		}
		InputEvent event;
		event = InputEvent.withXY(2, 11);
		Dispatcher.dispatch(event, null);
	}
	
	private void registerCommands()
	{
		Dispatcher.addListener(new CodeMatcher(InputEvent.withXY(2, 11), this));

		CommandHandler mainCommandHandler;
		mainCommandHandler = new CommandHandler();
				
		Dispatcher.addListener(new CodeMatcher(InputEvent.withZY(-100, 0), mainCommandHandler));
		Dispatcher.addListener(new CodeMatcher(InputEvent.withZY(-100, 1), mainCommandHandler));
		Dispatcher.addListener(new CodeMatcher(InputEvent.withZY(-100, 2), mainCommandHandler));
		Dispatcher.addListener(new CodeMatcher(InputEvent.withZY(-100, 4), mainCommandHandler));
		Dispatcher.addListener(new CodeMatcher(InputEvent.withZY(-100, 5), mainCommandHandler));
		Dispatcher.addListener(new CodeMatcher(InputEvent.withZY(-100, 6), mainCommandHandler));
		Dispatcher.addListener(new CodeMatcher(InputEvent.withZY(-100, 7), mainCommandHandler));
		Dispatcher.addListener(new CodeMatcher(InputEvent.withZY(-100, 8), mainCommandHandler));

		ScanHandler scanHandler;
		scanHandler = new ScanHandler();
		Dispatcher.addListener(new CodeMatcher(InputEvent.withZY(3, 12), scanHandler));
		Dispatcher.addListener(new CodeMatcher(InputEvent.withZY(4, 14), scanHandler));

		Dispatcher.addListener(new CodeMatcher(InputEvent.withZY(-100, 13), new DialogHandler()));
		Dispatcher.addListener(new CodeMatcher(InputEvent.withXY(5, -100), new RequestHandler()));
		Dispatcher.addListener(new CodeMatcher(InputEvent.withXY(6, -100), new MessageHandler()));
		
		ReactivationHandler reactivationHandler;
		reactivationHandler = new ReactivationHandler();
		Dispatcher.addListener(new CodeMatcher(InputEvent.withZY(-100, 24), reactivationHandler));
	}

	public int handle(InputEvent event, Object data)
	{
		// Only Y 11 is acted on; other events just return 0.
		switch (event.getY())
		{
		case 11:
			if (AppConfig.getInstance().getBooleanSetting(AppConfig.eulaAgreedKey))
			{
				CommandRouter.dispatch(new Action(2, "scanlife://scanner"));
			}
			else
			{
				CommandRouter.dispatch(new Action(2, "scanlife://eula"));
			}
			break;
		}
		
		return 0;
	}
}
