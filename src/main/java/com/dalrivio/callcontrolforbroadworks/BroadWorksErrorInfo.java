/*
 * Builds an error record (numeric code, summary and English summary) from either an XML ErrorInfo
 * document or a BadgerFish JSON object holding an ErrorInfo member. Both paths fill the same
 * public fields, and any field they can't read keeps its default: code 0 and null summaries. XML
 * parse failures are caught and logged, leaving the object partly or wholly unfilled.
 */
package com.dalrivio.callcontrolforbroadworks;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class BroadWorksErrorInfo {
    private static final String kErrorInfo = "ErrorInfo";
    private static final String kSummaryEnglish = "summaryEnglish";
    private static final String kSummary = "summary";
    private static final String kCode =     "errorCode";
    /**
     * Stays 0 when no errorCode is present, so 0 also means "no code".
     */
    public int code;
    public String summaryEnglish;
    public String summary;
    private String TAG = "ccbw.BroadWorksErrorInfo";

    public BroadWorksErrorInfo(){}

    public BroadWorksErrorInfo(String ei){
        if (ei == null || ei.length() <= 0){
            return;
        }
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // refuse DTDs so external entities are never resolved, where the parser supports it
            try {
                // Not every parser supports this feature, so the ParserConfigurationException is
                // swallowed and parsing goes on without it.
                dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
            }
            dbFactory.setExpandEntityReferences(false);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            // The string is encoded as UTF-8 bytes before parsing, so the XML encoding declaration
            // is what the parser reads them with.
            Document doc = dBuilder.parse( new InputSource( new ByteArrayInputStream( ei.getBytes( "utf-8" )))) ;
            doc.getDocumentElement().normalize();

            Element element = doc.getDocumentElement();
            // Any other root element leaves all fields at their defaults without logging.
            if (element != null && element.getTagName() != null && element.getTagName().equals(kErrorInfo))
            {
                summaryEnglish = getTagValue(kSummaryEnglish, element);
                summary = getTagValue(kSummary, element);
                String sCode = getTagValue(kCode, element);
                if (sCode != null && sCode.length() > 0){
                    // A non-numeric code throws NumberFormatException, which the outer catch logs;
                    // the summaries read just before are kept and code stays 0.
                    code = Integer.parseInt(sCode);
                } else {
                    code = 0;
                }
                // Because getTagValue returns "" for a missing tag,
                // "<ErrorInfo><summary>Bad</summary><errorCode>110</errorCode></ErrorInfo>" ends
                // with code 110 and summaryEnglish "Bad".
                if(summaryEnglish == null || summaryEnglish.length() == 0){
                    summaryEnglish = summary;
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "BroadWorksErrorInfo(), iznogood - parsing xml ("+ ei +") gave an exception: " + e.getLocalizedMessage() );
        }
    }

    // json
    public BroadWorksErrorInfo(JSONObject jo){
        if( jo == null ){
            return;
        }

        // Expects the ErrorInfo object one level down, e.g. {"ErrorInfo":{...}}; unlike the XML
        // path, an empty summaryEnglish is not filled from summary.
        JSONObject ei = jo.optJSONObject( kErrorInfo );
        if( ei != null ){
            summaryEnglish = BroadworksSettings.getInstance().getBadgerFishValueIn(ei, kSummaryEnglish);
            summary = BroadworksSettings.getInstance().getBadgerFishValueIn(ei, kSummary);
            String sCode = BroadworksSettings.getInstance().getBadgerFishValueIn(ei, kCode);
            if (sCode != null && sCode.length() > 0){
                // Nothing here catches NumberFormatException, so a non-numeric code throws out of
                // this constructor.
                code = Integer.parseInt(sCode);
            }
        }
        else {
            Log.d(TAG, "BroadWorksErrorInfo(), iznogood - no BroadWorksErrorInfo in json");
        }
    }

    /**
     * Returns "" rather than null when the tag is absent, which the callers' length checks rely
     * on.
     */
    private static String getTagValue(String sTag, Element eElement) {
        NodeList nodeList = eElement.getElementsByTagName(sTag);
        String code = "";
        if(   nodeList != null
                && nodeList.getLength() > 0 )
        {
            if( nodeList.item(0) != null){
                code = nodeList.item(0).getTextContent();
            }
        }
        return code;
    }

}
