/*
 * Turns the gateway's XML replies into Subscriber, BSSIDList or boolean results. Each public
 * parser builds a DOM through XMLfromString, takes the first response element and reads child
 * values with getValue. Whenever code is not equal to Common.MESSAGE_OK, ignoring case, it throws
 * an Exception carrying the code text, while parserUpdate checks status against CDGW_OK instead.
 * parser and parserBssidList first escape ampersands and run replaceContent, so raw characters in
 * access point and location names still parse as XML. A missing child element reads as an empty
 * string rather than null.
 */
package com.pelterel.common.http.parser;

import android.util.Log;

import com.pelterel.common.Common;
import com.pelterel.domain.BSSID;
import com.pelterel.domain.BSSIDList;
import com.pelterel.domain.Subscriber;

import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SubscriberParser extends AbstractParser<Subscriber>{
	private static String TAG = "SubscriberParser: ";
	
	/**
	 * A null namespace makes XmlPullParser.require match the tag name in any namespace.
	 */
	private static final String ns = null;
	/**
	 * Returns false only when there is no response element, returns true on an OK code, and throws
	 * any other code. status, errorcode and usertype are only logged and do not change the result.
	 */
	public static boolean parserNumberVerify(String xml) throws Exception{
		Document doc = XMLfromString(xml);          
		NodeList nodes = doc.getElementsByTagName("response");
		if(nodes == null||nodes.getLength() == 0) return false;
		Element e = (Element)nodes.item(0);
		String status = getValue(e, "status");
		String errorcode = getValue(e, "errorcode");
		String code = getValue(e, "code");
		String usertype = getValue(e, "usertype");
		Log.i( "VoIP_Phone", TAG +"code,=" + code+", status ="+status+", "+"usertype="+usertype+", "+"errorcode="+errorcode);
		if(code==null||!code.equalsIgnoreCase(Common.MESSAGE_OK)){
			throw new Exception(code);
		}
		Log.i( "VoIP_Phone", TAG +"parserNumberVerify status="+status);
		return true;
	}
	
	/**
	 * Values are copied as raw strings into a new Subscriber, with no conversion of dates or slot
	 * counts. A reply without a response element returns null.
	 */
	public static Subscriber parserVerify(String xml) throws Exception{
		Document doc = XMLfromString(xml);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		NodeList nodes = doc.getElementsByTagName("response");
		if(nodes == null||nodes.getLength() == 0) return null;
		Element e = (Element)nodes.item(0);
		String status = getValue(e, "status");
		String code = getValue(e, "code");
		if(code==null||!code.equalsIgnoreCase(Common.MESSAGE_OK)){
			throw new Exception(code);
		}
		String newuser = getValue(e, "newuser");
		String usertype = getValue(e, "usertype");
		String expiredate = getValue(e, "expiredate");
		
		String registered_slot = getValue(e, "registered_slot");
		String empty_slot = getValue(e, "empty_slot");
		String basic_slot = getValue(e, "basic_slot");
		String token = getValue(e, "token");
		String cli_display = getValue(e, "cli_display");
		String forwarded_msisdn = getValue(e, "forwarded_msisdn");
		String classtype = getValue(e, "classtype");

		Subscriber subscriber = new Subscriber();
		subscriber.setEmpty_slot(empty_slot);
		subscriber.setBasic_slot(basic_slot);
		subscriber.setExpiredate(expiredate);
		subscriber.setNewuser(newuser);
		subscriber.setToken(token);
		subscriber.setUsertype(usertype);
		subscriber.setRegistered_slot(registered_slot);
		subscriber.setCli_display(cli_display);
		subscriber.setForwarded_msisdn(forwarded_msisdn);
		subscriber.setClasstype(classtype);
		return subscriber;
	}
	
	public static Subscriber parserPairingSetup(String xml) throws Exception{
		Document doc = XMLfromString(xml);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		NodeList nodes = doc.getElementsByTagName("response");
		if(nodes == null||nodes.getLength() == 0) return null;
		Element e = (Element)nodes.item(0);
		String status = getValue(e, "status");
		String code = getValue(e, "code");
		if(code==null||!code.equalsIgnoreCase(Common.MESSAGE_OK)){
			throw new Exception(code);
		}
		String usertype = getValue(e, "usertype");
		String empty_slot = getValue(e, "empty_slot");
		String basic_slot = getValue(e, "basic_slot");
		// The max-credit value is read from the element named mac_credit_reached.
		String max_credit_reached = getValue(e, "mac_credit_reached");
		String plan_type = getValue(e, "plan_type");
		Subscriber subscriber = new Subscriber();
		subscriber.setEmpty_slot(empty_slot);
		subscriber.setBasic_slot(basic_slot);
		subscriber.setUsertype(usertype);
		subscriber.setMax_credit_reached(max_credit_reached);
		subscriber.setPlan_type(plan_type);
		return subscriber;
	}
	/**
	 * Reads only transID and timestamp from the response element, not the per-bssid entries that
	 * parserBssidList collects.
	 */
	public static Subscriber parserBssidList2(String xml) throws Exception{
		Document doc = XMLfromString(xml);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		NodeList nodes = doc.getElementsByTagName("response");
		if(nodes == null||nodes.getLength() == 0) return null;
		Element e = (Element)nodes.item(0);
		String status = getValue(e, "status");
		String code = getValue(e, "code");
		if(code==null||!code.equalsIgnoreCase(Common.MESSAGE_OK)){
			throw new Exception(code);
		}
		String transID = getValue(e, "transID");
		String timestamp = getValue(e, "timestamp");
		Subscriber subscriber = new Subscriber();
		subscriber.setTimestamp(timestamp);
		subscriber.setTransID(transID);
		return subscriber;
	}
	
	/**
	 * Escapes <, > and ' only; & is escaped by the callers before replaceContent runs. For
	 * example, "a<b" becomes "a&lt;b".
	 */
	private static String replaceSpecail(String src)
	{
		return	src.replaceAll("<", "&lt;").replaceAll(">", "&gt;").
                replaceAll("'", "&apos;");

	}
	
	// Escapes the text of up to five AP / LocName element pairs so the response parses as XML
	private static String replaceContent(String xmlContent)
	{
		StringBuilder result;
		result = new StringBuilder(xmlContent.length());
		int startIndex =0;
		result.append(xmlContent);
		// Each pass takes the text between <AP> and </AP>, then between the following <LocName>
		// and </LocName>. That text is escaped and replaced everywhere it occurs in result, not
		// only inside that element. Positions come from the unmodified xmlContent, so result
		// growing does not shift them. For example, <AP>Tom's</AP> becomes <AP>Tom&apos;s</AP>.
		// Pairs after the fifth stay as received.
		for(int i=0;i<5;i++)
		{
			String AP;
			// Both searches start at startIndex, which after each pass sits at the previous
			// </LocName>, so each pass finds the next AP/LocName pair.
			int charStartIndex=xmlContent.indexOf("<AP>", startIndex);
			int charEndIndex=xmlContent.indexOf("</AP>", startIndex);
			// Each <AP> must be followed by </AP>, <LocName> and </LocName>; otherwise a search
			// returns -1 and substring throws StringIndexOutOfBoundsException.
			if(charStartIndex<0)
				break;
			// Adding 4, the length of "<AP>", makes the substring start at the first character of
			// the text.
			charStartIndex=charStartIndex+4;
			AP = xmlContent.substring(charStartIndex, charEndIndex);
			result = new StringBuilder((result.toString()).replace(AP, SubscriberParser.replaceSpecail(AP)));

			charStartIndex = xmlContent.indexOf("<LocName>",charEndIndex);
			charEndIndex=xmlContent.indexOf("</LocName>", charEndIndex);
			startIndex = charEndIndex;
			// Adding 9, the length of "<LocName>", skips the opening tag.
			AP = xmlContent.substring(charStartIndex+9, charEndIndex);
			result = new StringBuilder((result.toString()).replace(AP, SubscriberParser.replaceSpecail(AP)));
			
		}
		
		return result.toString();
	
	}
	/**
	 * After the code check, each bssid element anywhere in the document becomes one BSSID, in
	 * document order, and its expiredate value is stored as the BSSID timestamp. No bssid elements
	 * gives an empty list carrying only usertype.
	 */
	public static BSSIDList parserBssidList(String xml) throws Exception{
		
		// A bare & makes the XML ill-formed. This pass escapes every & and then restores &gt;,
		// &lt;, &apos; and &amp; that were already escaped. So "A&B" becomes "A&amp;B", while
		// "&gt;" and "&amp;" come out unchanged. Any other entity, such as &quot;, ends up as
		// literal text.
		xml=xml.replaceAll("&", "&amp;");
		xml=xml.replace("&amp;gt;", "&gt;");
		xml=xml.replace("&amp;lt;", "&lt;");
		xml=xml.replace("&amp;apos;", "&apos;");
		xml=xml.replaceAll("&amp;amp;", "&amp;");
		xml=replaceContent(xml);
		Document doc = XMLfromString(xml);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		NodeList nodes = doc.getElementsByTagName("response");
		if(nodes == null||nodes.getLength() == 0) return null;
		Element e = (Element)nodes.item(0);
		String status = getValue(e, "status");
		String code = getValue(e, "code");
		String usertype = getValue(e, "usertype");
		if(code==null||!code.equalsIgnoreCase(Common.MESSAGE_OK)){
			throw new Exception(code);
		}
		BSSIDList bssidList = new BSSIDList();
		bssidList.setUsertype(usertype);
		NodeList bssidNodes = doc.getElementsByTagName("bssid");
		for (int i = 0; i < bssidNodes.getLength(); i++) 
		{
			// getValue searches all descendants of this bssid element, so a nested element with
			// the same tag name would be read if it comes first in document order.
			e = (Element)bssidNodes.item(i);
			
			String eTransID = getValue(e, "transID");            	
			String eBSSID = getValue(e, "BSSID");
			String eAP = getValue(e, "AP");
			String eExpiredate = getValue(e, "expiredate");
			String eType = getValue(e, "type");  
			String eCredId = getValue(e, "credID"); 
			String eLocName = getValue(e, "LocName"); 
			String eLocAddr = getValue(e, "LocAddr"); 
			String eLocLat = getValue(e, "LocLat"); 
			String eLocLong = getValue(e, "LocLong"); 
			String eLocRadius = getValue(e, "LocRadius"); 

			BSSID bssid = new BSSID();
			bssid.setAP(eAP);
			bssid.setTimestamp(eExpiredate);
			bssid.setTransID(eTransID);
			bssid.setType(eType);
			bssid.setBSSID(eBSSID);
			bssid.setCredID(eCredId);
			bssid.setLocName(eLocName);
			bssid.setLocAddr(eLocAddr);
			bssid.setLocLat(eLocLat);
			bssid.setLocLong(eLocLong);
			bssid.setLocRadius(eLocRadius);
			
			bssidList.add(bssid);
		}
		return bssidList;
	}
	
	public static Subscriber parserPairing(String xml) throws Exception{
		Document doc = XMLfromString(xml);
		NodeList nodes = doc.getElementsByTagName("response");
		if(nodes == null||nodes.getLength() == 0) return null;
		Element e = (Element)nodes.item(0);
		String status = getValue(e, "status");
		String code = getValue(e, "code");
		if(code==null||!code.equalsIgnoreCase(Common.MESSAGE_OK)){
			throw new Exception(code);
		}
		String expiredate = getValue(e, "expiredate");
		String forwarded_msisdn = getValue(e, "forwarded_msisdn");
		Subscriber subscriber = new Subscriber();
		subscriber.setExpiredate(expiredate);
		subscriber.setForwarded_msisdn(forwarded_msisdn);
		return subscriber;
	}
	
	/**
	 * The Exception message here is the status text, not a code, and errorcode is read but not
	 * used.
	 */
	public static boolean parserUpdate(String xml) throws Exception{
		Document doc = XMLfromString(xml);    
		NodeList nodes = doc.getElementsByTagName("response");
		if(nodes == null||nodes.getLength() == 0) return false;
		Element e = (Element)nodes.item(0);
		String status = getValue(e, "status");
		String errorcode = getValue(e, "errorcode");
		if(status==null||!status.equalsIgnoreCase("CDGW_OK")){
			throw new Exception(status);
		}
		Log.i(TAG, "update status="+status);
		return true;
	}
	
	/**
	 * Runs the same ampersand and replaceContent pass as parserBssidList before parsing, so AP and
	 * LocName text with raw characters still parses.
	 */
	public static Subscriber parser(String xml) throws Exception{
		xml=xml.replaceAll("&", "&amp;");
		xml=xml.replace("&amp;gt;", "&gt;");
		xml=xml.replace("&amp;lt;", "&lt;");
		xml=xml.replace("&amp;apos;", "&apos;");
		xml=xml.replaceAll("&amp;amp;", "&amp;");
		xml=replaceContent(xml);
		Document doc = XMLfromString(xml);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		NodeList nodes = doc.getElementsByTagName("response");
		if(nodes == null||nodes.getLength() == 0) return null;
		Element e = (Element)nodes.item(0);
		String status = getValue(e, "status");
		String code = getValue(e, "code");
		String sippPassword= getValue(e, "SIPPW");
		String siptime= getValue(e, "SIPTS");
		String address_code = getValue(e, "addr");
		if(code==null||!code.equalsIgnoreCase(Common.MESSAGE_OK)){
			throw new Exception(code);
		}
		Subscriber subscriber = new Subscriber();
		subscriber.setSippassword(sippPassword);
		subscriber.setSipts(siptime);
		// The address code defaults to HK. A trimmed, upper-cased addr of HK, KL or NT selects the
		// matching constant, and any other or empty value keeps HK; for example " nt " yields
		// ADDRESS_CODE_NT.
		String tempAddress_code = Common.ADDRESS_CODE_HK;
		if(address_code!=null && !address_code.trim().equals("")){
			String temp = address_code.trim().toUpperCase();
			if(temp.equals("HK")){
				tempAddress_code = Common.ADDRESS_CODE_HK;
			}else if(temp.equals("KL")){
				tempAddress_code = Common.ADDRESS_CODE_KL;
			}else if(temp.equals("NT")){
				tempAddress_code = Common.ADDRESS_CODE_NT;
			}
		}
		subscriber.setAddress_code(tempAddress_code);
		return subscriber;
	}
	
	public static Subscriber parserCheckVersion(String xml) throws Exception{
		Document doc = XMLfromString(xml);
		NodeList nodes = doc.getElementsByTagName("response");
		if(nodes == null||nodes.getLength() == 0) return null;
		Element e = (Element)nodes.item(0);
		String status = getValue(e, "status");
		String code = getValue(e, "code");
		if(code==null||!code.equalsIgnoreCase(Common.MESSAGE_OK)){
			throw new Exception(code);
		}
		String duedate = getValue(e, "due_date");
		Subscriber subscriber = new Subscriber();
		subscriber.setDuedate(duedate);
		return subscriber;
	}
	
	  /**
	   * Takes the first descendant with that tag name at any depth, in document order. If there is
	   * none, item(0) is null and the result is an empty string.
	   */
	  public static String getValue(Element item, String str) {    
		    NodeList n = item.getElementsByTagName(str);    
		    return getElementValue(n.item(0));      
	  }   
	  
	  /**
	   * Returns the value of the first direct text child only. Content that is only a CDATA
	   * section or child elements yields "", and text after an inner element is dropped.
	   */
	  public final static String getElementValue( Node elem ) {     
	     if(elem==null) return "";
	     Node kid=null;
	     if( elem.hasChildNodes()){
	       for( kid = elem.getFirstChild(); kid != null; kid = kid.getNextSibling() ){
	          if( kid.getNodeType() == Node.TEXT_NODE  ){
	             return kid.getNodeValue();
	          }
	       }
	     }
	     return "";
	  }
	  
	  /**
	   * Reads from a character stream, so any encoding declaration in the text is not used for
	   * decoding. Returns null after printing a message to standard output when the builder cannot
	   * be created, the text is not well-formed, or reading fails.
	   */
	  public static Document XMLfromString(String xml){
      	Document doc = null;      
  		// The factory keeps its defaults, so it is not namespace-aware and getElementsByTagName
  		// matches names exactly as written, prefix included.
  		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
  		try {
  			DocumentBuilder db = dbf.newDocumentBuilder();
  			// external entities are never loaded
  			db.setEntityResolver(new EntityResolver() {
  				@Override
  				public InputSource resolveEntity(String publicId, String systemId) {
  					// An empty stream for every entity request means declared external entities
  					// expand to nothing.
  					return new InputSource(new StringReader(""));
  				}
  			});
  			InputSource is = new InputSource();
  			is.setCharacterStream(new StringReader(xml));
				doc = db.parse(is);
  		} catch (ParserConfigurationException e) {
  				System.out.println("XML parse error: " + e.getMessage());
  				return null;
  		} catch (SAXException e) {
  				System.out.println("Wrong XML file structure: " + e.getMessage());
  				return null;
  		} catch (IOException e) {
  				System.out.println("I/O exeption: " + e.getMessage());
  				return null;
  		}
      	return doc;
	  }
	  
	  /**
	   * Requires the parser to sit on a start tag with this name, reads the text through
	   * safeNextText, then requires the matching end tag. A mismatch at either step throws
	   * XmlPullParserException.
	   */
	  private String readTagText(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
		    parser.require(XmlPullParser.START_TAG, ns, tag);
		    String result = safeNextText(parser);
		    parser.require(XmlPullParser.END_TAG, ns, tag);
		    return result;
		}
	  /**
	   * Advances one event. If that event is text, it returns the text and moves on to the next
	   * tag; otherwise it returns "" and leaves the parser on that event.
	   */
	  private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
		    String result = "";
		    if (parser.next() == XmlPullParser.TEXT) {
		        result = parser.getText();
		        parser.nextTag();
		    }
		    return result;
		}
	  /**
	   * Must start on a START_TAG. It counts nested start and end tags until depth returns to
	   * zero, which leaves the parser on the matching end tag. For <a><b/></a>: b's start raises
	   * depth to 2, then b's end and a's end bring it to 0.
	   */
	  private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
		    if (parser.getEventType() != XmlPullParser.START_TAG) 
		    	throw new IllegalStateException();
		    int depth = 1;
		    while (depth != 0) {
		        switch (parser.next()) {
			        case XmlPullParser.END_TAG:
			        depth--;
			        break;
			        case XmlPullParser.START_TAG:
			        depth++;
			        break;
		        }
		    }
	  }
	  
	  /**
	   * After a TEXT event the current type is TEXT, so the END_TAG test is false and nextTag
	   * always runs, moving onto the closing tag. An empty element goes straight to END_TAG, so
	   * the result is "" and the parser stays on that end tag.
	   */
	  private  String safeNextText(XmlPullParser parser) throws XmlPullParserException, IOException {
	        String result = "";
	        if (parser.next() == XmlPullParser.TEXT) {
	            result = parser.getText();
	            if (!(parser.getEventType() == XmlPullParser.END_TAG))
	            	parser.nextTag();
	        }
	        return result;
	    }
}
