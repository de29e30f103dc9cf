/*
 * Builds form-encoded HTTPS POST requests to the subscriber gateway and hands each raw reply to a
 * matching static SubscriberParser method. Every call joins mApiBaseUrl with one endpoint file
 * name, collects name/value pairs in a list, and passes them one by one, by index, to the shared
 * HttpApi wrapper built in the constructor. It then returns whatever the parser yields.
 * Registration, keep-alive and de-registration share one endpoint and differ only in the Action
 * value and the fields sent. When a reply carries a code other than the OK code, the parser throws
 * an Exception whose message is that code, so callers must catch Exception around every call.
 */
package com.pelterel.common.http;

import android.util.Log;

import com.pelterel.common.http.parser.SubscriberParser;
import com.pelterel.domain.BSSIDList;
import com.pelterel.domain.HttpParam;
import com.pelterel.domain.SmcPhoneType;
import com.pelterel.domain.Subscriber;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.linphone.LinphoneActivity;

public class SubscriberHttpApi{
	public static final boolean PARSER_DEBUG = true;
	public static final boolean DEBUG = false;

	/**
	 * Endpoint file names that are appended to mApiBaseUrl. They are public and non-final, so any
	 * holder of this object can repoint an endpoint before making a call. cdgw_api.php serves the
	 * Reg, DeReg and KeepAlive actions.
	 */
	public String URL_API_REG = "cdgw_api.php";
	public String URL_API_SETUP = "subscriber_setup.php";
	public String URL_API_VERIFY = "subscriber_setup_verify.php";
	public String URL_API_PAIRING_SETUP = "bssid_pairing_setup.php";
	public String URL_API_PAIRING = "bssid_pairing.php";
	public String URL_API_BSSID_LIST = "bssid_list.php";
	public String URL_API_CLI_DISPLAY = "cli_display_config.php";
	public String URL_API_CHECK_VERSION = "check_version.php";
	private final DefaultHttpClient mHttpClient;
	private HttpApi mHttpApi = null;
	private String mApiBaseUrl = System.getProperty("cdgw.url", "https://cdgw.example/");
	
	/**
	 * Every request goes through one shared HTTP client. userAgent is handed to the basic-auth
	 * wrapper. A non-empty apiRoot replaces the default base URL; "" keeps it.
	 */
	public SubscriberHttpApi(String apiRoot,String userAgent) {
		// A null apiRoot is treated like an empty one and keeps the property or default URL.
		if (apiRoot != null && !apiRoot.equals("")) mApiBaseUrl = apiRoot;
		// The client is created once and kept final, and every request from this instance goes
		// through it via mHttpApi.
		mHttpClient = AbstractHttpApi.createHttpClient();
		mHttpApi = new HttpApiWithBasicAuth(mHttpClient, userAgent);
	}
	
	/**
	 * Registers with Action=Reg, sending the access point, the network status and the SIP
	 * timestamp. SubscriberParser.parser reads SIPPW, SIPTS and addr from the reply and throws
	 * unless the code is OK.
	 */
	public Subscriber subscriber(HttpParam param)throws Exception {
		String fullUrl = mApiBaseUrl + URL_API_REG;
		Object response=null;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	        nameValuePairs.add(new BasicNameValuePair("msisdn", param.getId()));
	        nameValuePairs.add(new BasicNameValuePair("token", param.getToken()));
	        nameValuePairs.add(new BasicNameValuePair("BSSID", param.getBssid()));
	        // The access point name goes through LinphoneActivity.replaceSpecialCharacter here and
	        // in keepAliveRegister, while subscriberPairing sends it unchanged.
	        nameValuePairs.add(new BasicNameValuePair("AP", LinphoneActivity.replaceSpecialCharacter(param.getAp())));
	        nameValuePairs.add(new BasicNameValuePair("SIPTS", param.getSippwts()));
	        nameValuePairs.add(new BasicNameValuePair("nwstatus", param.getNwStatusStr()));
            nameValuePairs.add(new BasicNameValuePair("Action", "Reg"));
            // The order of the pairs in the list is the order of the call's arguments, so adding a
            // field means adding both an add and another get(n).
            response = mHttpApi.doHttpsPost(fullUrl, nameValuePairs.get(0), nameValuePairs.get(1), nameValuePairs.get(2), nameValuePairs.get(3), nameValuePairs.get(4),nameValuePairs.get(5),nameValuePairs.get(6));
		return SubscriberParser.parser(response.toString());
	}

	/**
	 * Same endpoint as subscriber, but it sends only identity, token and network status with
	 * Action=DeReg. The reply goes through the same parser, so it must carry an OK code or this
	 * method throws.
	 */
	public Subscriber deRegister(HttpParam param)throws Exception {
		String fullUrl = mApiBaseUrl + URL_API_REG;
		Object response=null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("msisdn", param.getId()));
		nameValuePairs.add(new BasicNameValuePair("token", param.getToken()));
		nameValuePairs.add(new BasicNameValuePair("nwstatus", param.getNwStatusStr()));
		nameValuePairs.add(new BasicNameValuePair("Action", "DeReg"));
		response = mHttpApi.doHttpsPost(fullUrl, nameValuePairs.get(0), nameValuePairs.get(1), nameValuePairs.get(2), nameValuePairs.get(3));
		return SubscriberParser.parser(response.toString());
	}

	/**
	 * Sends the same seven fields as subscriber with Action=KeepAlive, but through
	 * doHttpsPostWriteLogs. Its result is typed SmcPhoneType, and the toString() of that result is
	 * what gets parsed.
	 */
	public Subscriber keepAliveRegister(HttpParam param)throws Exception {
		String fullUrl = mApiBaseUrl + URL_API_REG;
		SmcPhoneType response=null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("msisdn", param.getId()));
		nameValuePairs.add(new BasicNameValuePair("token", param.getToken()));
		nameValuePairs.add(new BasicNameValuePair("BSSID", param.getBssid()));
		nameValuePairs.add(new BasicNameValuePair("AP", LinphoneActivity.replaceSpecialCharacter(param.getAp())));
		nameValuePairs.add(new BasicNameValuePair("SIPTS", param.getSippwts()));
		nameValuePairs.add(new BasicNameValuePair("nwstatus", param.getNwStatusStr()));
		nameValuePairs.add(new BasicNameValuePair("Action", "KeepAlive"));
		response = mHttpApi.doHttpsPostWriteLogs(fullUrl, nameValuePairs.get(0), nameValuePairs.get(1), nameValuePairs.get(2), nameValuePairs.get(3), nameValuePairs.get(4),nameValuePairs.get(5),nameValuePairs.get(6));
		// Runs only after the request returned, so a keep-alive that throws leaves no log line.
		Log.v("register test", "KeepAlive:msisdn=" + param.getId() + " bssid=" + param.getBssid() + " ap=" + param.getAp() + " sipts=" + param.getSippwts());
		return SubscriberParser.parser(response.toString());
	}
	
	/**
	 * Posts to the bare base URL with no endpoint file name. parserUpdate then checks that status
	 * equals CDGW_OK, instead of checking the code field.
	 */
	public boolean subscriberUpdate(String subscriberID, String macAddress) throws Exception{
		String fullUrl = "" + mApiBaseUrl;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	        nameValuePairs.add(new BasicNameValuePair("subscriberID", subscriberID));
	        nameValuePairs.add(new BasicNameValuePair("MACaddress", macAddress));
	        Object response = mHttpApi.doHttpsPost(fullUrl, nameValuePairs.get(0), nameValuePairs.get(1));
	        return SubscriberParser.parserUpdate(response.toString());
	}
	
	/**
	 * Sends identity, title, name and language to the setup endpoint. The result is true on an OK
	 * code, false only when the reply has no response element, and any other code is thrown.
	 */
	public boolean subscriberSetup(HttpParam param)throws Exception{
		
		String fullUrl = mApiBaseUrl + URL_API_SETUP;
		Object response=null;
		Log.i("DBG", "!!!Not CheckImei");
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("msisdn", param.getId()));
		nameValuePairs.add(new BasicNameValuePair("title", param.getTitle()));
		nameValuePairs.add(new BasicNameValuePair("name", param.getName()));
		nameValuePairs.add(new BasicNameValuePair("language", param.getLanguage())); 
		response = mHttpApi.doHttpsPost(fullUrl, nameValuePairs.get(0), nameValuePairs.get(1), nameValuePairs.get(2), nameValuePairs.get(3));
		return SubscriberParser.parserNumberVerify(response.toString());
	}
	
	/**
	 * Sends the verification code with device fixed to Android. parserVerify copies token, slot
	 * counts, user type, expiry, CLI display and forwarding number from the reply into a new
	 * Subscriber.
	 */
	public Subscriber subscriberVerify( HttpParam param)throws Exception{
		
		String fullUrl = mApiBaseUrl + URL_API_VERIFY;
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	        nameValuePairs.add(new BasicNameValuePair("msisdn", param.getId()));
	        nameValuePairs.add(new BasicNameValuePair("device", "Android"));
	        nameValuePairs.add(new BasicNameValuePair("code", param.getCode())); 
	        Object response = mHttpApi.doHttpsPost(fullUrl, nameValuePairs.get(0), nameValuePairs.get(1), nameValuePairs.get(2));
	        return SubscriberParser.parserVerify(response.toString());
	}
	
	/**
	 * Like subscriberVerify, plus a device_token pair taken from param.getImei(). That pair is
	 * inserted third, so code moves to the fourth position passed to doHttpsPost.
	 */
	public Subscriber subscriberVerifyWithImei( HttpParam param)throws Exception{
		
		String fullUrl = mApiBaseUrl + URL_API_VERIFY;
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	        nameValuePairs.add(new BasicNameValuePair("msisdn", param.getId()));
	        nameValuePairs.add(new BasicNameValuePair("device", "Android"));
	        Log.i("DBG", "subscriberVerifyWithImei imei is "+param.getImei());
	        nameValuePairs.add(new BasicNameValuePair("device_token", param.getImei()));
	        nameValuePairs.add(new BasicNameValuePair("code", param.getCode()));
	        Object response = mHttpApi.doHttpsPost(fullUrl, nameValuePairs.get(0), nameValuePairs.get(1), nameValuePairs.get(2), nameValuePairs.get(3));
	        return SubscriberParser.parserVerify(response.toString());
	}
	
	/**
	 * Sends only identity and token. The reply supplies slot counts, user type, plan type and the
	 * max-credit flag.
	 */
	public Subscriber subscriberPairingSetup(
			HttpParam param)throws Exception{
		String fullUrl = mApiBaseUrl + URL_API_PAIRING_SETUP;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	        nameValuePairs.add(new BasicNameValuePair("msisdn", param.getId()));
	        nameValuePairs.add(new BasicNameValuePair("token", param.getToken()));
	        Object response = mHttpApi.doHttpsPost(fullUrl, nameValuePairs.get(0), nameValuePairs.get(1));
	        return SubscriberParser.parserPairingSetup(response.toString());
	}
	
	/**
	 * Uses one of two field sets: an empty credID sends nine fields without it, and any other
	 * value inserts credID after AP, giving ten fields.
	 */
	public Subscriber subscriberPairing(
			HttpParam param)throws Exception{
		
		String fullUrl = mApiBaseUrl + URL_API_PAIRING;
		Object response=null;
		Log.v("remove quota", param.getAp()+"-------"+param.getLocName());
		// getCredID() must not return null here, because equals is called on it directly.
		if(param.getCredID().equals("")){
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("msisdn", param.getId()));
			nameValuePairs.add(new BasicNameValuePair("token", param.getToken()));
			nameValuePairs.add(new BasicNameValuePair("BSSID", param.getBssid()));
			nameValuePairs.add(new BasicNameValuePair("AP", param.getAp()));
			nameValuePairs.add(new BasicNameValuePair("LocName", param.getLocName()));
			nameValuePairs.add(new BasicNameValuePair("LocAddr", param.getLocAddr()));
			nameValuePairs.add(new BasicNameValuePair("LocLat", param.getLocLat()));
			nameValuePairs.add(new BasicNameValuePair("LocLong", param.getLocLong()));
			nameValuePairs.add(new BasicNameValuePair("LocRadius", param.getLocRadius()));
			response = mHttpApi.doHttpsPost(fullUrl, nameValuePairs.get(0), nameValuePairs.get(1), nameValuePairs.get(2), nameValuePairs.get(3), nameValuePairs.get(4),nameValuePairs.get(5),nameValuePairs.get(6),nameValuePairs.get(7),nameValuePairs.get(8));
		}else{
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("msisdn", param.getId()));
			nameValuePairs.add(new BasicNameValuePair("token", param.getToken()));
			nameValuePairs.add(new BasicNameValuePair("BSSID", param.getBssid()));
			nameValuePairs.add(new BasicNameValuePair("AP", param.getAp()));
			nameValuePairs.add(new BasicNameValuePair("credID", param.getCredID()));
			nameValuePairs.add(new BasicNameValuePair("LocName", param.getLocName()));
			nameValuePairs.add(new BasicNameValuePair("LocAddr", param.getLocAddr()));
			nameValuePairs.add(new BasicNameValuePair("LocLat", param.getLocLat()));
			nameValuePairs.add(new BasicNameValuePair("LocLong", param.getLocLong()));
			nameValuePairs.add(new BasicNameValuePair("LocRadius", param.getLocRadius()));
			response = mHttpApi.doHttpsPost(fullUrl, nameValuePairs.get(0), nameValuePairs.get(1), nameValuePairs.get(2), nameValuePairs.get(3), nameValuePairs.get(4),nameValuePairs.get(5),nameValuePairs.get(6),nameValuePairs.get(7),nameValuePairs.get(8),nameValuePairs.get(9));
		}
		return SubscriberParser.parserPairing(response.toString());
	}
	
	/**
	 * Posts to the pairing endpoint with only identity, token and credID, with no BSSID or
	 * location fields. The reply is read the same way as in subscriberPairing.
	 */
	public Subscriber removeWifi(HttpParam param)throws Exception{
		String fullUrl = mApiBaseUrl + URL_API_PAIRING;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("msisdn", param.getId()));
		nameValuePairs.add(new BasicNameValuePair("token", param.getToken()));
		nameValuePairs.add(new BasicNameValuePair("credID", param.getCredID()));
		Object response = mHttpApi.doHttpsPost(fullUrl, nameValuePairs.get(0), nameValuePairs.get(1), nameValuePairs.get(2));
		return SubscriberParser.parserPairing(response.toString());
	}
	
	/**
	 * Fetches the paired access points. parserBssidList escapes ampersands and the AP and LocName
	 * text before parsing, then returns one BSSID entry per bssid element.
	 */
	public BSSIDList subscriberBSSIDList(
			HttpParam param)throws Exception{

		String fullUrl = mApiBaseUrl + URL_API_BSSID_LIST;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	        nameValuePairs.add(new BasicNameValuePair("msisdn", param.getId()));
	        nameValuePairs.add(new BasicNameValuePair("token", param.getToken()));
	        Object response = mHttpApi.doHttpsPost(fullUrl, nameValuePairs.get(0), nameValuePairs.get(1));
	        return SubscriberParser.parserBssidList(response.toString());
	}
	
	/**
	 * Sends the cli_display setting. The reply is checked the same way as in subscriberSetup: true
	 * on an OK code, otherwise the code is thrown.
	 */
	public boolean subscriberCliDisplay(HttpParam param)throws Exception{
		
		String fullUrl = mApiBaseUrl + URL_API_CLI_DISPLAY;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	        nameValuePairs.add(new BasicNameValuePair("msisdn", param.getId()));
	        nameValuePairs.add(new BasicNameValuePair("token", param.getToken()));
	        nameValuePairs.add(new BasicNameValuePair("cli_display", param.getCli_display()));
	        Object response = mHttpApi.doHttpsPost(fullUrl, nameValuePairs.get(0), nameValuePairs.get(1), nameValuePairs.get(2));
	        return SubscriberParser.parserNumberVerify(response.toString());
	}
	
	/**
	 * Sends the current version with device fixed to Android and returns a Subscriber that carries
	 * only the due_date value.
	 */
	public Subscriber subscriberCheckVersion(HttpParam param)throws Exception{
		
		String fullUrl = mApiBaseUrl + URL_API_CHECK_VERSION;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	        nameValuePairs.add(new BasicNameValuePair("msisdn", param.getId()));
	        nameValuePairs.add(new BasicNameValuePair("token", param.getToken()));
	        nameValuePairs.add(new BasicNameValuePair("device", "Android"));
	        nameValuePairs.add(new BasicNameValuePair("version", param.getVersion()));
	        Object response = mHttpApi.doHttpsPost(fullUrl, nameValuePairs.get(0), nameValuePairs.get(1), nameValuePairs.get(2),nameValuePairs.get(3));
	        return SubscriberParser.parserCheckVersion(response.toString());
	}
}
