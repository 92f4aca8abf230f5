/*
 * Builds one voice message holder from a JSON object, from an XML string, or from message info
 * already in hand, and keeps its info and media content parts in two package-visible fields. The
 * JSON and XML paths both look for a "VoiceMessage" section and pass its "messageInfo" and
 * "messageMediaContent" children to the matching part constructors. Parsing failures are logged
 * rather than thrown, so a part that is not built stays null.
 */
package com.dalrivio.callcontrolforbroadworks;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class BroadWorksVoiceMessage {

	
	public static final String kVoiceMessage="VoiceMessage";
	public static final String TAG = "ccbw.VoiceMessage";
	
	/**
	 * Either field may be null after construction, depending on which constructor ran and what its
	 * input held.
	 */
	BroadWorksMessageInfo messageInfo;
	BroadWorksMessageMediaContent messageMediaContent;

	
	
	public BroadWorksVoiceMessage(JSONObject json) {
		// The payload sits under the "VoiceMessage" key, and each child part is built only when
		// its key holds a JSON object.
		JSONObject aSection = json.optJSONObject(kVoiceMessage);
		try {
			Log.d(TAG,"BroadWorksVoiceMessage(), json: "+json.toString(1));
		} catch (JSONException e) {
			Log.d(TAG,"json gave exception");
		}
	    JSONObject messageInfoSection=aSection.optJSONObject("messageInfo");
	    if (messageInfoSection!=null) {
	        messageInfo = new BroadWorksMessageInfo(messageInfoSection);
	    }
	    JSONObject messageMediaContentSection=aSection.optJSONObject("messageMediaContent");
	    if (messageMediaContentSection!=null) {
	    	messageMediaContent = new BroadWorksMessageMediaContent(messageMediaContentSection);
	    }
	}
	
	
	public BroadWorksVoiceMessage(String xml) {
		if ((xml!=null)&&(xml.length()>0)) {
			
			Log.d(TAG,"BroadWorksVoiceMessage(xml), "
					+" xml.length(): "+xml.length());

			try {
	    		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	    		// Refuse DTDs so that external entities are never resolved
	    		try {
	    			// A parser that does not know this feature throws
	    			// ParserConfigurationException, and the fallback then only turns off entity
	    			// reference expansion.
	    			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	    		} catch (ParserConfigurationException e) {
	    			dbf.setExpandEntityReferences(false);
	    		}
			    DocumentBuilder db = dbf.newDocumentBuilder();
			    // The string is turned into UTF-8 bytes for the parser, and any encoding or parse
			    // error falls through to the outer catch.
			    InputSource is = new InputSource(new ByteArrayInputStream(xml.getBytes("utf-8")));
			    Document doc = db.parse(is);
			    doc.getDocumentElement().normalize();
			    
			    
			    Element topElement = doc.getDocumentElement();
			    // A root tag other than "VoiceMessage" leaves both fields null and logs nothing.
			    if ((topElement!=null) && (topElement.getTagName()!=null) && (topElement.getTagName().equals(kVoiceMessage))) {
			    
			    	Element messageInfoElement = XML.getElement("messageInfo", topElement);
			    	messageInfo = new BroadWorksMessageInfo(messageInfoElement);

			    	Element messageMediaContentElement = XML.getElement("messageMediaContent", topElement);
					messageMediaContent = new BroadWorksMessageMediaContent(messageMediaContentElement);
			    	
			    }
			} catch (Exception e) {
				// Every failure is only logged, so the caller still gets an object whose parts may
				// be null.
				Log.d(TAG,"BroadWorksVoiceMessage(), iznogood - parsing xml (" + xml + ") gave an exception: " + e.getLocalizedMessage());
			}	
		} else {
			Log.d(TAG,"BroadWorksVoiceMessage(), iznogood - xml is empty");
		}
	    
		
	}
	

	/**
	 * No media content comes with this path, so messageMediaContent is set to null explicitly.
	 */
	public BroadWorksVoiceMessage(BroadWorksMessageInfo msgInfo) {
		messageInfo = msgInfo;
		messageMediaContent=null;
	}

	
	
}
