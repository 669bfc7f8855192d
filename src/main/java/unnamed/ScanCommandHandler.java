package unnamed;

public class ScanCommandHandler implements EventHandler2
{
	public int handle(InputEvent event, Object unusedData)
	{
		if (event == null)
			return 0;

		String query;
		switch (event.getY())
		{
		case 20:
			query = (String) event.getData();
			RequestOptions requestOptions;
			requestOptions = new RequestOptions();
			requestOptions.setPriority(1);
			requestOptions.setUrl(query);
			requestOptions.setCount(1);
			requestOptions.setOffset(6);
			requestOptions.setTimeout(32);
			Display2.push(new WaitScreen(requestOptions));
			Display2.refreshTop();
			AppNetTask.getInstance().enqueue(requestOptions);
			break;

		case 21:
			query = (String) event.getData();
			requestOptions = new RequestOptions();
			requestOptions.setPriority(1);
			requestOptions.setUrl(query);
			requestOptions.setCount(0);
			requestOptions.setOffset(6);
			requestOptions.setTimeout(31);
			Display2.push(new WaitScreen(requestOptions));
			Display2.refreshTop();
			AppNetTask.getInstance().enqueue(requestOptions);
			break;

		case 25:
			query = (String) event.getData();
			requestOptions = new RequestOptions();
			requestOptions.setPriority(1);
			requestOptions.setUrl(query);
			requestOptions.setCount(1);
			requestOptions.setOffset(6);
			requestOptions.setTimeout(32);
			Display2.push(new WaitScreen(requestOptions));
			Display2.refreshTop();
			AppNetTask.getInstance().enqueue(requestOptions);
			break;

		case 26:
			query = (String) event.getData();

			AppConfig cfg = AppConfig.getInstance();

			String sbResolveUrl = cfg.buildResourceUrl(query);

			requestOptions = new RequestOptions();
			requestOptions.setPriority(1);
			requestOptions.setUrl(sbResolveUrl);
			requestOptions.setCount(0);
			requestOptions.setOffset(6);
			requestOptions.setTimeout(33);
			Display2.push(new WaitScreen(requestOptions));
			Display2.refreshTop();
			AppNetTask.getInstance().enqueue(requestOptions);
			break;
		}
		return 0;
	}
}
