package unnamed;

import java.util.Hashtable;

public class AppConfig 
{
	//fields
	public static String eulaAgreedKey = "conf_eula_agreed";
	private static AppConfig instance = new AppConfig();
	private Hashtable settings;
	
	private AppConfig() {}

	public static AppConfig getInstance() 
	{
		return instance;
	}

	public boolean ensureLoaded() 
	{
		boolean success = true;		
		if(null != settings)
			return success;

		settings = loadSettings();			
		if(null == settings || settings.isEmpty()) 
		{
			settings = new Hashtable();			
			settings.put(eulaAgreedKey, "false");
			success = success && AppContext.getResourceStore().loadConfig(settings);
			success = success && saveSettings();
		}

		return success;
	}

	public String getSetting(String key) 
	{
		if(null == settings)
			return null;
		else
			return ((String)settings.get(key));			
	}


	/**
	 * Collects the language codes from the language options
	 * option format: code:description;code:description
	 * @return semicolon separated language codes
	 */
	public String getLanguageCodes() 
	{
		String lang_codes = "";
		String lang_opt = getSetting("conf_lang_option");
		if( null == lang_opt )
			return lang_codes;
		int sep = lang_opt.indexOf(";");
		while( sep >=0 )
		{
			String item = lang_opt.substring(0, sep);
			int descsep = item.indexOf(":");
			if( descsep >=0 )			
				lang_codes += item.substring(0, descsep);
			else 
				lang_codes += item;   
			lang_codes += ";";
			lang_opt = lang_opt.substring(sep+1);
			sep = lang_opt.indexOf(";");		
		}
		if( lang_opt.length() > 1 )
		{
			int descsep = lang_opt.indexOf(":");
			if( descsep >=0 )			
				lang_codes += lang_opt.substring(0, descsep);
			else 
				lang_codes += lang_opt;   
		}
		System.out.println(lang_codes);
		return(lang_codes);
	}


	/**
	 * Reads and returns a settings treated as a boolean
	 * @param key
	 * @return boolean value
	 */
	public boolean getBooleanSetting(String key) 
	{
	    String setting = getSetting(key);
	    if (null != setting) 
	        return ("true").equals(setting);
	    else 
	        return false;
	}

	public void putSetting(String key, String value) 
	{
		if (null == settings)
			ensureLoaded();

		settings.put(key, value);
	}

	/**
	 * Parses out the language options
	 * @return the selection label followed by code and description pairs, or null
	 */
	public String[] getLanguageChoices() 
	{
		String[] values;

		String label = getSetting("conf_lang_select");
		String lang_opt = getSetting("conf_lang_option");

		if(  null == label || null == lang_opt )
			return null;

		//count entries
		int sep = lang_opt.indexOf(';');
		int count = 0;
		while( sep > 0 )
		{ 
			count++;
			sep = lang_opt.indexOf(';', sep+1);
		}	
		count++;

		values = new String[2*count+1];
		int value_index = 0;
		int sep_index = 0;

		values[value_index++] = label;
		sep = lang_opt.indexOf(';');
		while( sep > 0 )
		{ 
			String item = lang_opt.substring(sep_index, sep);
			int descsep = item.indexOf(':');
			if( descsep > 0 )			
			{
				values[2*value_index-1] = item.substring(0, descsep);
				values[2*value_index] = item.substring(descsep+1);
			} 
			else
			{
				values[2*value_index-1] = item;
				values[2*value_index] = "";
			}
			value_index++;

			sep_index = sep+1;
			sep = lang_opt.indexOf(';', sep_index);
		}
		//process last token
		String item = lang_opt.substring(sep_index);
		int descsep = item.indexOf(':');
		if( descsep > 0 )			
		{
			values[2*value_index-1] = item.substring(0, descsep);
			values[2*value_index] = item.substring(descsep+1);
		} 
		else
		{
			values[2*value_index-1] = item;
			values[2*value_index] = "";
		}
		return values;
	}

	private Hashtable loadSettings()
	{
		return AppContext.getSettingsStorage().getSettings();
	}

	public boolean saveSettings()
	{
		return AppContext.getSettingsStorage().saveSettings(settings);			
	}

	
	/**
	 * Builds the scan url to pass to the webservice
	 * @param input code
	 * @param input symbology
	 * @param input base url
	 * @return
	 */
	public String buildScanUrl(String bc, String sym, String baseUrl)  
	{
		StringBuffer url = new StringBuffer();
		
		url.append(baseUrl).append("&");
		url.append("action=scan");
		url.append("&barcode=").append(encode(bc));
		url.append("&btype=").append(sym);
		url.append(appIdParam());

		boolean b = false;
		if(b) 
			url.append("&browserlaunch=true");

		//add smsc
		url.append(smscParam());

		return url.toString();
	}

	/**
	 * Builds the scan url to pass to the activate service.
	 * @param input url
	 * @return output url
	 */
	public String buildActivateUrl(String scanurl) 
	{
		StringBuffer url = new StringBuffer();
		url.append(scanurl);
		url.append(appIdParam());
		//add smsc
		url.append(smscParam());
		if( scanurl.indexOf("action=") < 0 ) 
			url.append("&action=activate");

		return url.toString();
	}

	/**
	 * Builds the url to pass to the webservice for a user
	 * @param input - query parameters, a leading userid parameter is dropped
	 * @return output, or null if input is null
	 */
	public String buildUserUrl(String data) 
	{
		if( data == null)
		return null;

		//url = scan url + data + smscode
		StringBuffer url = new StringBuffer();
		
		//scan url
		url.append(ScanService.getInstance().getScanUrl());
		url.append("&");
		
		if( data.startsWith("userid=") ) 
		{
			int sep = data.indexOf("&");
			if( sep > 0 )
				url.append(data.substring(sep+1));
		}
		else
			url.append(data);
		
		url.append(smscParam());

		return url.toString();
	}

	/**
	 * Builds the url to get the eula
	 * @return output
	 */
	public String buildEulaUrl() 
	{
		//url = url + appid + lang + smsc
		StringBuffer url = new StringBuffer();
		
		//scan url
		url.append(ScanService.getInstance().getScanUrl());
		url.append("&");

		url.append("action=eula");   
		url.append(appIdParam());

		String lang = System.getProperty("microedition.locale");
		url.append("&language=").append(lang);

		//add smsc
		url.append(smscParam());

		return url.toString();
	}

	public String buildFaqUrl() 
	{
		//url = url + appid + lang + smsc
		StringBuffer url = new StringBuffer();
		
		//scan url
		url.append(ScanService.getInstance().getScanUrl());
		url.append("&");
		
		url.append("action=mobfaq");   
		url.append(appIdParam());

		String lang = System.getProperty("microedition.locale");
		url.append("&language=").append(lang);

		//add smsc
		url.append(smscParam());


		return url.toString();
	}
	
	
	public String buildUpdateUrl() 
	{
		//url = url(base) + &action=update + appid + smsc
		StringBuffer url = new StringBuffer();
		
		//scan url
		url.append(ScanService.getInstance().getScanUrl());
		url.append("&");
		
		url.append("action=update");
		url.append(appIdParam());

		//add smsc
		url.append(smscParam());
		return url.toString();
	}

	public String buildResourceUrl(String language) 
	{
		if (null == language)
			return null;

		//url = url(base) + &action=resd + appid + &restype=txt &language=fr +smsc
		StringBuffer url = new StringBuffer();
		
		//scan url
		url.append(ScanService.getInstance().getScanUrl());
		url.append("&");
		
		url.append("action=resd");
		url.append(appIdParam());
		url.append("&restype=txt");
		url.append("&language=").append(language);
		
		//add smsc
		url.append(smscParam());
		return url.toString();
	}

	/**
	 * URL-encodes a query value as a form field (UTF-8)
	 * @param value value
	 * @return encoded value
	 */
	private static String encode(String value) 
	{
		StringBuffer sb = new StringBuffer();
		byte[] bytes;
		try {
			bytes = value.getBytes("UTF-8");
		} catch (Exception e) {
			bytes = value.getBytes();
		}
		for( int i = 0; i < bytes.length; i++ )
		{
			int c = bytes[i] & 0xff;
			if( (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.*".indexOf(c) >= 0 )
				sb.append((char)c);
			else
				sb.append('%').append(Integer.toHexString(0x100 | c).substring(1).toUpperCase());
		}
		return sb.toString();
	}

	private String appIdParam() 
	{
		return("&appid=" + getSetting("conf_appid"));
	}

	/**
	 * Reads the optional smsc system property
	 * @return smsc parameter, empty value if the property is missing
	 */
	private String smscParam() 
	{
		String smscode = System.getProperty("wireless.messaging.sms.smsc");
		if( null == smscode )
			smscode = "";
		return("&smsc=" + smscode);
	}
}
