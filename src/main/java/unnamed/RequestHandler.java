/*
 * Turns request events into network jobs: the event's Y selects the response format and result
 * type, the event data supplies the URL or query, and a wait screen is pushed and repainted before
 * the job is queued on AppNetTask.
 */
package unnamed;

public class RequestHandler implements InputEventHandler
{
	public int handle(InputEvent event, Object unusedData)
	{
		if (event == null)
			return 0;

		String query;
		// Only Y values 20, 21, 25 and 26 start a request; any other value does nothing, and 0 is
		// returned in every case.
		switch (event.getY())
		{
		// 20 and 25 build identical requests: format 1, handler 6, result type 32.
		case 20:
			query = (String) event.getData();
			RequestOptions requestOptions;
			requestOptions = new RequestOptions();
			requestOptions.setPriority(1);
			requestOptions.setUrl(query);
			requestOptions.setResponseFormat(1);
			requestOptions.setHandlerId(6);
			requestOptions.setResultType(32);
			ScreenStack.push(new WaitScreen(requestOptions));
			ScreenStack.refreshTop();
			AppNetTask.getInstance().enqueue(requestOptions);
			break;

		case 21:
			query = (String) event.getData();
			requestOptions = new RequestOptions();
			requestOptions.setPriority(1);
			requestOptions.setUrl(query);
			requestOptions.setResponseFormat(0);
			requestOptions.setHandlerId(6);
			requestOptions.setResultType(31);
			ScreenStack.push(new WaitScreen(requestOptions));
			ScreenStack.refreshTop();
			AppNetTask.getInstance().enqueue(requestOptions);
			break;

		case 25:
			query = (String) event.getData();
			requestOptions = new RequestOptions();
			requestOptions.setPriority(1);
			requestOptions.setUrl(query);
			requestOptions.setResponseFormat(1);
			requestOptions.setHandlerId(6);
			requestOptions.setResultType(32);
			ScreenStack.push(new WaitScreen(requestOptions));
			ScreenStack.refreshTop();
			AppNetTask.getInstance().enqueue(requestOptions);
			break;

		case 26:
			query = (String) event.getData();

			AppConfig cfg = AppConfig.getInstance();

			// For 26 the data is a query, expanded into a full URL by AppConfig.buildResourceUrl
			// before it is requested.
			String sbResolveUrl = cfg.buildResourceUrl(query);

			requestOptions = new RequestOptions();
			requestOptions.setPriority(1);
			requestOptions.setUrl(sbResolveUrl);
			requestOptions.setResponseFormat(0);
			requestOptions.setHandlerId(6);
			requestOptions.setResultType(33);
			ScreenStack.push(new WaitScreen(requestOptions));
			ScreenStack.refreshTop();
			AppNetTask.getInstance().enqueue(requestOptions);
			break;
		}
		return 0;
	}
}
