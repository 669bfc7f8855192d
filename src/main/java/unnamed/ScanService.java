package unnamed;

public class ScanService implements ResultSink, Transformer
{
	//fields
	private static ScanService instance = null;
	private static PageSession engine;	
	private FrameReader reader;	
	private boolean retryFlag = false;
	private CameraFrame pendingFrame = null;	
	private static int abortCode = 11;	

	private ScanService() {}	

	/**
	 * Stops the engine 
	 */
	public static void stopEngine() 
	{
		if(engine != null)
			engine.refresh();
	}

	private void initialize() 
	{
		this.reader = new FrameReader(this);
		ResultForwarder rf = new ResultForwarder(this);
		this.engine = PageSession.create(this.reader, rf);
	}

	/**
	 * Uses lazy instantiation of instance
	 * @return instance
	 */
	public static ScanService getInstance() 
	{
		if(instance == null) 
		{
			instance = new ScanService();
			instance.initialize();
		}
		return instance;
	}

	public int decode(byte[] data) 
	{
		try 
		{
			return (this.reader.getListener().process(data));
		}
		catch( Exception e) 
		{
			return 1;	//generic error
		}	
	}  



	/**
	 * Work load manager for dispatching the ScanCode view 
	 */
	public byte[] transform(byte[] data, String input2) 
	{
	    this.retryFlag = false;
	    this.pendingFrame = null;

		if( input2 == null )
			return null;

		int found = input2.indexOf("??");
		if( found >= 0 ) 
		{
			StringBuffer buff = new StringBuffer();
			buff.append(input2.substring(0, found));
			buff.append(input2.substring(found+1));
			input2 = buff.toString();
		}

		Dispatcher.dispatch(InputEvent.withZY(4, 13, null), null);
		if( data != null ) 
		{
			Dispatcher.dispatch(InputEvent.withZY(4, 14,
					new ResultEntry(ScanService.engine.getContent(), input2)), null);
		} 
		else
		{
			String url = AppConfig.getInstance().buildActivateUrl(input2);
			Dispatcher.dispatch(InputEvent.withXY(5, 21, url), null);
		}

		return null;	
	}

	public void onEngineError(int code) 
	{
		if(code == ScanService.abortCode || code == 6) 
		{
			this.pendingFrame = null;
			if( ScanService.engine != null ) 
				ScanService.engine.refresh();
			else 
				FlagSet.removeFlags(16);
		} 
		else 
		{
			if( !this.retryFlag ) 
			{
				//decode retry
			    this.retryFlag = true;
			    this.startDecode(this.pendingFrame);
			} 
			else 
			{
				//cleanup data to free cache	
				this.pendingFrame = null;
				this.retryFlag = false;
				//else pass error to display
				FlagSet.removeFlags(16);
				StatusMessage et = new StatusMessage(3, Resources.getInstance().getString("text_decode_error"));
				et.setIndex(1);
				Dispatcher.dispatch(InputEvent.withZY(4, 13, et),null);
			}
		}
	}	


	/**
	 * Subsamples the input data and returns as a sub-buffer of specified size.
	 * Simple-sub sampling using one data point per sub-sampled grid area.
	 * @param data	input buffer
	 * @param width	input width
	 * @param height	input height
	 * @param subsample	the factor to subsample by
	 * @return		sub-sampled buffer of width/subsample by height/subsample
	 */
	private short[] downsample(byte[] data, int width, int height, int subsample)
	{
	    short[] res = new short[(width/subsample)*(height/subsample)];


	    int offset = 0;
	    int resOffset = 0;
	    for (int yr = 0; yr <= height - subsample; yr+=subsample) 
	    {
	        for (int xr = 0; xr <= width - subsample; xr+=subsample) 
	        {
	            offset = (yr*width)+xr;
	            res[resOffset++] = (short) (data[offset] & 0xff);
	        }
	    }
	    return res;
	}    

	public synchronized boolean startDecode(CameraFrame frame) 
	{
	    this.pendingFrame = frame;
	    
	    short[] data = null;
	    if( frame.shortData == null )
	    {
            //2x2 sub-sample of the raw byte data
            data = downsample(frame.byteData, frame.width, frame.height, 2);
	    }
	    else
	        data = frame.shortData;
	    
    	int symbologies = 12;
		String code_string = AppConfig.getInstance().getSetting("conf_support_code");
		if (null != code_string)
		{
			try 
			{
			    int code = Integer.parseInt(code_string);
			    symbologies = 8;

			    if ((code & 4) == 4)
			        symbologies |= 4;
			    
			    if ((code & 2) == 2)
			        symbologies |= 2;
				
			    if ((code & 1) == 1)
			        symbologies |= 1;

			} 
			catch (Exception ignore) { }		
		}

		//build the decode options from class
		DecodeRequest request = new DecodeRequest(data, frame.width, frame.height, symbologies, this.retryFlag);
		engine.dispatch(request);
		return true;		
	}

	public static String symbologyCode(int symcode) 
	{
	    String symbology = "";
	    switch (symcode) 
	    {
	        case 1:
	            symbology = "qr";
	            break;

	        case 2:
	            symbology = "dm";
	            break;

	        case 4:
	        case 8:
	            symbology = "ez";
	            break;
	    }
	    return symbology;
	}

	public String getScanUrl() 
	{
	    String scanUrl = ScanService.engine.getTextAt(0);
	    if (null == scanUrl)
	        return null;
	    
        int found = scanUrl.indexOf("??");
        if (found >= 0) 
        {
            StringBuffer buff = new StringBuffer();
            buff.append(scanUrl.substring(0, found));
            buff.append(scanUrl.substring(found + 1));
            return buff.toString();
        }

        return scanUrl;
	}
}
