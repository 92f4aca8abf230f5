/*
 * Holds a voice message's media description, type and Base64 content. The JSON constructor only
 * stores these strings. The XML constructor URL-decodes the description, derives a file name and
 * an upper-case extension from it, decodes the content and writes it to the app's private storage,
 * then drops the content. Failures while writing are logged and leave filename or extension
 * possibly set while content is still held.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.util.Base64;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONObject;
import org.w3c.dom.Element;

public class BroadWorksMessageMediaContent {

    public static final String A_messageMediaContent = "messageMediaContent";
    private static final String A_description = "description";
    private static final String A_mediaType = "mediaType";
    private static final String A_content = "content";

    String  description;
    String  extension;
    String  mediaType;
    String  filename;

    String content;
    String TAG = "ccbw.Voice.messageMediaContent";

    /**
     * Unlike the XML constructor, this one writes no file and leaves extension and filename null.
     */
    public BroadWorksMessageMediaContent(JSONObject jo) {
        description = BroadworksSettings.getInstance().getBadgerFishValueIn(jo, A_description);
        mediaType = BroadworksSettings.getInstance().getBadgerFishValueIn(jo, A_mediaType);
        content = BroadworksSettings.getInstance().getBadgerFishValueIn(jo, A_content);
    }

    public BroadWorksMessageMediaContent(Element e) {
        description = XML.getString(A_description, e);
        try {
            // Decoding also turns "+" into a space; only UnsupportedEncodingException is caught
            // here, so a null description throws out of the constructor.
            description = URLDecoder.decode( description, "UTF-8");
        } catch (UnsupportedEncodingException er) {
            Log.d(TAG, "BroadWorksMessageMediaContent(), URLDecoder.decode("+description+") gave exception: " + er.getMessage() );
        }
        mediaType = XML.getString(A_mediaType, e);
        content = XML.getString(A_content, e);
        // save the content to a file
        try{
            // get the extension from the description
            extension = getExtensionFrom(description);
            // A description without a dot gives an empty extension, so the file name ends in a
            // bare ".".
            extension = extension.toUpperCase();
            // use the description for the filename
            filename = description;
            filename = filename.replace("/","_");
            filename = filename.replace("@","_");
            filename = filename.replace(".wav","");
            filename = filename.replace(".mp3","");
            filename = filename.replace(".","_");
            // add the extension to the end of the file name
            filename = filename +  "." + extension  ;

            // decode the content from base_64 to byte array
            byte[] decodedString = Base64.decode(content, Base64.DEFAULT);
            FileOutputStream outputStream;
            // Writes to the app's internal files directory, replacing any existing file of the
            // same name.
            outputStream = MainActivity.getAppContext().openFileOutput(filename, MainActivity.getAppContext().MODE_PRIVATE);
            outputStream.write(decodedString);
            outputStream.close();
            Log.d(TAG, "saved "+ decodedString.length +"bytes  to " + filename + " (mediaType: " + mediaType + ")" );
            // discard the content to save memory
            content = null;
        } catch(IOException ex){
            Log.d(TAG, "IOException: " + ex.getLocalizedMessage());
        } catch (Exception ex){
            Log.d(TAG, "Exception: " + ex.getLocalizedMessage());
        }
    }


    /**
     * Returns the text after the last dot, e.g. "a.b.wav" gives "wav"; null, "" or no dot give "".
     */
    String getExtensionFrom(String file) {
        String ext = "";
        if( file == null || file.equals("")){
            return ext;
        }
        int i = file.lastIndexOf(".");
        if( i != -1 ){
            ext = file.substring(i + 1);
        }
        return ext;
    }


}
