/*
 * Helper singleton for the call-control screens. It parses BroadWorks timestamp strings into Dates
 * and turns those Dates, or millisecond spans, into localized phrases such as durations, "hours
 * ago" text and "available in" text. It also builds call-status sentences, strips tel:/sip:
 * decoration from addresses, maps BroadWorks identifiers to string resources, and pretty-prints
 * and logs XML. Parsed dates flow from bwtimeToDate into formatTimestamp,
 * calculateDuration(String) and getAvailableInString. Methods that read resources use the static
 * mContext, so getInstance(Context) must have run once before they are called, or they throw
 * NullPointerException.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;

import com.dalrivio.callcontrolforbroadworks.BroadWorks.Call;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class CCBWUtil {

	private final static String TAG = MainActivity.TAG_PREFIX + "CCBWUtil";
	
	public final static String AV_sip_prefix = "sip:";
	public final static String AV_tel_prefix = "tel:";
	
	/**
	 * 86,400,000 milliseconds; the int arithmetic fits because the product stays below
	 * Integer.MAX_VALUE.
	 */
	public static final long millisInADay = 1000 * 60 * 60 * 24;
	/**
	 * 86,400 seconds; daysBetween rounds with half of this value.
	 */
	private static final int SECONDS_PER_DAY = 60 * 60 * 24;
	
	/**
	 * Shared by every method that reads string resources; it stays null until getInstance(Context)
	 * runs.
	 */
	private static Context mContext;
	private static CCBWUtil mInstance = null;
	/**
	 * Filled once at class load from the default locale and indexed by Calendar.SUNDAY through
	 * Calendar.SATURDAY.
	 */
	public static String[] weekdays = new DateFormatSymbols().getWeekdays();

	private CCBWUtil(Context c) {
		mContext = c;
	}
	private CCBWUtil() { }
	
	/**
	 * Creates the singleton lazily. Every call also replaces mContext with
	 * c.getApplicationContext(), so the static field does not keep the caller's Activity
	 * referenced.
	 */
	public static synchronized CCBWUtil getInstance(Context c) {
	     if (mInstance == null) {
	    	 mInstance = new CCBWUtil(c);
	     }
	     mContext = c.getApplicationContext();
	     
	     return mInstance;
	}
	
	/**
	 * Does not touch mContext, so resource-reading methods only work if getInstance(Context) was
	 * called earlier.
	 */
	public static synchronized CCBWUtil getInstance() {
	     if (mInstance == null) {
	    	 mInstance = new CCBWUtil();
	     }
	     
	     return mInstance;
	}

	/**
	 * Return the protocol and hostname part of a URL.
	 * @param url
	 * @return protocol and host, or null if the URL is malformed
	 */
	public String getHostamePartFrom(String url) {
		String hostname = null;
		URL m_url;
		
		try { 
			m_url = new URL(url);
			hostname = m_url.getProtocol()+ "://" + m_url.getHost();
		} catch (MalformedURLException e) {
			Log.e(TAG,"getHostamePartFrom(" + url + ") MalformedURLException: " + e.getMessage());
		}
		
		return hostname;
	}

	/**
	 * Builds remoteParty as "name (address)", as the name alone or the address alone, or as a
	 * fixed placeholder when both are null. Personalities other than the three handled, or states
	 * other than the four handled, such as "Detached", leave the result null.
	 */
	public String callStateString(Call c) {
		String csv = null;
		String remoteParty = "";
		
		if (c.remoteParty_name != null) {
			remoteParty += c.remoteParty_name;
		}

		if (c.remoteParty_address != null) {
			if (c.remoteParty_name != null) {
				remoteParty += " (" + c.remoteParty_address + ")";
			} else {
				remoteParty += c.remoteParty_address;
			}
		}
		
		if (c.remoteParty_address == null && c.remoteParty_name == null) {
			remoteParty += "anynomous";
		}
		// Click-to-Dial ignores the state. Originator and Terminator differ only in how they word
		// the Alerting state.
		if ("Click-to-Dial".equals(c.personality)) {
			csv = "Doing a Click-to-Dial call";
		} else if ("Originator".equals(c.personality)) {
			// We started the call
			if ("Alerting".equals(c.state)) {
				csv = "Calling "+remoteParty;
			}
			if ("Active".equals(c.state)) {
				csv = "Talking with "+remoteParty;
			}
			if ("Remote Held".equals(c.state)) {
				csv = "Being held by "+remoteParty;
			}
			if ("Held".equals(c.state)) {
				csv = "Have "+remoteParty + " on hold";
			}
		} else if ("Terminator".equals(c.personality)) {
			if ("Alerting".equals(c.state)) {
				csv = "Being called by "+remoteParty;
			}
			if ("Active".equals(c.state)) {
				csv = "Talking with "+remoteParty;
			}
			if ("Remote Held".equals(c.state)) {
				csv = "Being held by "+remoteParty;
			}
			if ("Held".equals(c.state)) {
				csv = "Have "+remoteParty + " on hold";
			}
		}
		return csv;
	}
	
	/**
	 * Strip prefixes and postfixes of a telephone numbers string.
	 * @param number
	 * @return
	 */
	public String getNumberPartFrom(String number) {
		// A null input is returned as null. For example "sip:100@h;user=phone" loses its prefix,
		// then everything from ';' ("100@h"), then everything from '@', giving "100".
		String out = number;

		if (number != null) {
			if (out != null && out.startsWith(AV_tel_prefix)) {
				out = out.replace(AV_tel_prefix, "");
			}

			if (out != null && out.startsWith(AV_sip_prefix)) {
				out = out.replace(AV_sip_prefix, "");
			}

			int pos = out.indexOf(";");
			// pos > 0 means a separator at index 0 is kept, so the result never becomes an empty
			// string this way.
			if (pos > 0) {
				out = out.substring(0,pos);
			}
			pos = out.indexOf("@");
			if (pos > 0) {
				out = out.substring(0,pos);
			}
		}
		
		return out;
	}

	/**
	 * This function converts a BroadWorks timestamp string into a date.
	 * @param bwtime The timestamp string.
	 * @return date A date-object of the timestamp, or null if it could not be parsed.
	 */
	public Date bwtimeToDate(String bwtime)
	{
		Date outputDate = null;
		
		if (bwtime != null) {
			SimpleDateFormat df = null;
			String pattern = "";
			
			// The string length picks the pattern. A 24-character string is the 23-character
			// pattern plus one trailing character, which parse(String) ignores, and the time is
			// read as UTC.
			if (bwtime.length() == 24) {
				pattern	= "yyyy-MM-dd'T'HH:mm:ss.SSS";
				df = new SimpleDateFormat(pattern, Locale.US);
				df.setTimeZone(TimeZone.getTimeZone("Zulu"));
			} else if (bwtime.length() > 24) {
				// e.g. 2012-09-13T03:12:58.320+0200
				pattern	= "yyyy-MM-dd'T'HH:mm:ss.SSSZ"; 
				df = new SimpleDateFormat(pattern, Locale.US);
				// Both branches of the conditional give GMT. The instant comes from the numeric
				// offset in the text, so "…03:12:58.320+0200" parses to 01:12:58.320 UTC.
				df.setTimeZone(TimeZone.getDefault() == null ? TimeZone.getTimeZone("GMT") : TimeZone.getTimeZone("GMT"));
			} else {
				// Asume it is something like 11-05-2012 09:27:37
				pattern	= "MM-dd-yyyy HH:mm:ss";
				df = new SimpleDateFormat(pattern, Locale.US);
				// Month comes first, so "11-05-2012 09:27:37" is 5 November, read in the device's
				// default time zone.
				df.setTimeZone(TimeZone.getDefault());
			}
			
			// When parsing fails, the error is logged and null is returned; every caller in this
			// class checks for null.
			try {
				outputDate = df.parse(bwtime);
			} catch (ParseException e) {
				android.util.Log.e(TAG,"bwtimeToDate("+bwtime+") failed with exception: "+e.getLocalizedMessage());
			}
		}
		return outputDate;
	}

	/**
	 * Returns an empty string, not null, when the timestamp cannot be parsed.
	 */
	public String formatTimestamp(String date, boolean short_format) {
		String datestr = "";
		Date outputDate = bwtimeToDate(date);
		
		if (outputDate != null) {
	
			long timeInMillis = outputDate.getTime();
			
			datestr = getTimeDiffString(timeInMillis, short_format);
		}
		return datestr;
	}

	/**
	 * Splits the span into days, hours, minutes and seconds. 3,725,000 ms gives "01:02:05"; 45,000
	 * ms gives "00:45". With one day the minutes are dropped, so 90,061,000 ms gives "1<day>,
	 * 01:01". From two days on, only the day text and the seconds remain.
	 */
	public String formatCallDuration(long mseconds) {
		String timeFormatted = "";
		
		long seconds = mseconds/1000;
		long minutes = seconds / 60;
		seconds = seconds % 60;
		long hours = minutes / 60;
		minutes = minutes % 60;
		long days = hours / 24;
		hours = hours % 24;
		
		if (days > 0) {
			timeFormatted = days + mContext.getString(R.string.duration_day);
		}
		
		if (hours > 0 && days < 2) {
			if (timeFormatted.length() > 0) {
				timeFormatted += ", ";
			}
			timeFormatted +=  String.format("%02d", hours);
		}
		
		if (days == 0) {
			if (timeFormatted.length() > 0) {
				timeFormatted += ":";
			}
			
			timeFormatted += String.format("%02d", minutes);
		}
		
		if (timeFormatted.length() > 0) {
			timeFormatted += ":";
		}
		
		timeFormatted += String.format("%02d", seconds);
		
		return timeFormatted;
	}
	
	public String calculateCallDurationFrom(long from) {
		long now_ms = new Date().getTime();
		// Math.abs makes a start time in the past or the future give the same duration.
		long diff = Math.abs(from-now_ms);
		
		return formatCallDuration(diff);
	}
	
	/**
	 * Format the time between now and the given time in days, hours and minutes.
	 * @param msec Time in milliseconds.
	 * @return
	 */
	public String calculateDuration(long msec) {

		 long now_ms = new Date().getTime();
		 long diff = Math.abs(msec-now_ms);

		long seconds = diff / 1000;
		long minutes = seconds / 60;
		long hours = minutes / 60;
	         minutes = minutes % 60;
		long days = hours / 24;
		hours = hours % 24;
		
		// seconds is still the total, not the remainder. It is below 60 only when the whole span
		// is under a minute, which is then shown as one minute rather than as an empty string.
		if (seconds < 60 ) {
			minutes = 1;
		}
		
		String timeFormatted = "";
		if (days > 0) {
			timeFormatted = days + mContext.getString(R.string.duration_day);
		}
		
		if (hours > 0 && days < 2) {
			if (timeFormatted.length() > 0) {
				timeFormatted += ", ";
			}
			timeFormatted += hours + mContext.getString(R.string.duration_hour);
		}
		
		if (minutes > 0 && days == 0) {
			if (timeFormatted.length() > 0) {
				timeFormatted += ", ";
			}
			timeFormatted += minutes + mContext.getString(R.string.duration_minute);
		}
		
		return timeFormatted;
	}

	/**
	 * Calculate the number of days between two dates.
	 * @param dateEarly
	 * @param dateLater
	 * @return
	 */
	public long daysBetween(Date dateEarly, Date dateLater) {

		// we're only concerned about dates.
	    dateEarly = truncateToDate(dateEarly);
	    dateLater = truncateToDate(dateLater);

	    // Both dates were moved to local midnight, so the difference is whole days give or take a
	    // daylight-saving hour. Adding half a day before dividing turns 82,800 s (a 23-hour day)
	    // into 126,000 s, which is still 1 day.
	    long diffSeconds = (dateLater.getTime() / 1000L)
	            - (dateEarly.getTime() / 1000L);

	    // round to the nearest whole day.
	    diffSeconds = diffSeconds >= 0 ? (diffSeconds + (SECONDS_PER_DAY / 2))
	            : diffSeconds - (SECONDS_PER_DAY / 2);

	    // Integer division truncates toward zero. Subtracting half a day in the negative case
	    // makes negative results round the same way as positive ones.
	    return diffSeconds / SECONDS_PER_DAY;		
	}
	
	/**
	 * Remove the time of day from a date.
	 * @param dateOrTime
	 * @return
	 */
	public Date truncateToDate(Date dateOrTime)
	{
	
	    // A java.sql.Date is returned unchanged on the assumption that it holds no time of day. A
	    // null argument fails at clone() because instanceof is false for null.
	    if (dateOrTime instanceof java.sql.Date)
	        return dateOrTime;
	    else
	    {
	        // The clone leaves the caller's Date unmodified. The deprecated setters work in the
	        // default time zone.
	        Date ret = (Date) dateOrTime.clone();
	
	        ret.setHours(0);
	        ret.setMinutes(0);
	        ret.setSeconds(0);
	
	        // Removes the remaining milliseconds so the result is exactly midnight.
	        ret.setTime(1000 * (ret.getTime() / 1000));
	
	        return ret;
	    } // ends else
	}	
	
	/**
	 * Calculate the duration between now and the given time.
	 * @param end_time End time
	 * @return The formatted duration, or null if the time could not be parsed
	 */
	public String calculateDuration(String end_time) {
		// Returns null when the string cannot be parsed, unlike formatTimestamp, which returns an
		// empty string.
		Date endDate = bwtimeToDate(end_time);
		
		if (endDate != null) {
			return calculateDuration(endDate);
		}
		
		return null;
	}

	/**
	 * Determine whether the specified date is yesterday's date
	 * @param date 
	 * @return true if it was yesterday, otherwise false
	 */
	public boolean isYesterday(long date) {
		// Compares year and day-of-year in the default zone. Because yesterday comes from
		// Calendar.add, a time on 31 December counts as yesterday on 1 January.
		Calendar thatDay = Calendar.getInstance();
		thatDay.setTimeInMillis(date);

	    Calendar yesterday = Calendar.getInstance();
	    yesterday.add(Calendar.DATE, -1); // Subtract 1 to get previous day

	    return (yesterday.get(Calendar.YEAR) == thatDay.get(Calendar.YEAR) && yesterday.get(Calendar.DAY_OF_YEAR) == thatDay.get(Calendar.DAY_OF_YEAR));
	}

	/**
	 * Calculate duration form now to given timedate.
	 * @param timedate Time in milliseconds.
	 * @param short_format 
	 * @return String with formatted time-diff
	 */
	public String getTimeDiffString(long timedate, boolean short_format) {
		
		// Long format ignores the difference and shows the full date and time. Short format shows
		// "N hour(s) ago" for 1–11 hours, the abbreviated date and time from 12 hours on, then
		// "minutes ago", then "just now". Future times give a negative diff, so they always end as
		// "just now".
		Calendar nowCal = Calendar.getInstance();
		Calendar thenCal = Calendar.getInstance();
		thenCal.setTimeInMillis(timedate);
		
		long diff = nowCal.getTimeInMillis() - thenCal.getTimeInMillis();
		
		long hours = diff / (60 * 60 * 1000);
		// leftover is the minutes beyond the whole hours. 150 minutes ago gives hours 2 and
		// leftover 30.
		long leftover = (diff / (60 * 1000)) - hours * 60;

		if (!short_format) {
			return DateUtils.formatDateTime(mContext, timedate , DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_TIME);
		} else if ( hours > 0 && hours < 12)  { // Less than 12 hours ago, show hours ago
			String time = "";
			if (hours == 1) {
				time = String.format(mContext.getString(R.string.calllog_timestamp_hour_ago), hours);
			} else {
				time = String.format(mContext.getString(R.string.calllog_timestamp_hours_ago), hours);
			}
			return time;
		} else if (hours > 0) {
			// 12 hours or more ago, show date and time
			return DateUtils.formatDateTime(mContext, timedate , DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_TIME);
		} else if (leftover > 0) {
			return String.format(mContext.getString(R.string.calllog_timestamp_minutes_ago), leftover);
		} else {
			return mContext.getString(R.string.calllog_timestamp_just_now);
		} 
	}

	/**
	 * A null Date throws NullPointerException here.
	 */
	public String calculateDuration(Date d) {
		return calculateDuration(d.getTime());
	}
	
	/**
	 * Builds an "available in" text from a BroadWorks timestamp.
	 * @param bwtime The timestamp string
	 * @return The text, or null if the timestamp is missing or could not be parsed
	 */
	public String getAvailableInString(String bwtime) {
		String timeFormatted = "";
		if (bwtime == null) {
			return null;
		}

		Date selectedDate = bwtimeToDate(bwtime);
		
		if (selectedDate == null) {
			return null;
		}
		
		long msec = selectedDate.getTime();
		
		 long now_ms = new Date().getTime();
		 long diff = Math.abs(msec-now_ms);

		long seconds = diff / 1000;
		long minutes = seconds / 60;
		long hours = minutes / 60;
	         minutes = minutes % 60;
		long days = hours / 24;
		hours = hours % 24;
		
		if (seconds < 60 ) {
			minutes = 1;
		}
		
		timeFormatted = mContext.getString(R.string.settings_pa_presence_available_in)+" ";
		
		if (days > 1) {
			timeFormatted += days + " " + mContext.getString(R.string.settings_pa_presence_days);
		} else if (days > 0) {
			timeFormatted += mContext.getString(R.string.settings_pa_presence_day);
		}
		
		if (hours > 0 && days < 2) {
			if (days > 0) {
				timeFormatted += ", ";
			}
			if (hours > 1) {
				timeFormatted += hours + " " + mContext.getString(R.string.settings_pa_presence_hours);
			} else {
				timeFormatted += mContext.getString(R.string.settings_pa_presence_hour);	
			}
		}
		
		if (minutes > 0 && days == 0) {		
			if (days > 0 || hours > 0) {
				timeFormatted += ", ";
			}
			if (minutes == 1) {
				timeFormatted += mContext.getString(R.string.settings_pa_presence_minute);
			} else {
				timeFormatted += minutes + " " + mContext.getString(R.string.settings_pa_presence_minutes);
			}
		}
		
		return timeFormatted;
	}

	/**
	 * Translate a BroadWorks call state, personality, service name or hook status
	 * into the localized text.
	 * @param source Identifier from BW
	 * @return Localized text, or the identifier itself if it is not known
	 */
	public String translate(String source) {
		
		if (source != null) {
			// Call states
			if (source.equals("Alerting")) {
				source = mContext.getString(R.string.call_state_Alerting);
			} else if (source.equals("Active")) {
				source = mContext.getString(R.string.call_state_Active);
			} else if (source.equals("Held")) {
				source = mContext.getString(R.string.call_state_Held);
			} else if (source.equals("Remote Held")) {
				source = mContext.getString(R.string.call_state_Remote_Held);
			} else if (source.equals("Detached")) {
				source = mContext.getString(R.string.call_state_Detached);
			} else if (source.equals("Released")) {
				source = mContext.getString(R.string.call_state_Released);
			} else if (source.equals("Idle")) {
				source = mContext.getString(R.string.call_state_Idle);
				
			} else if (source.equals("Click-to-Dial")) {
				source = mContext.getString(R.string.call_personality_click_to_dial);
			// Services
			} else if (source.equals("CommPilot Express")) {
				source = mContext.getString(R.string.service_commpilot_express);
			} else if (source.equals("Call Forwarding Always")) {
				source = mContext.getString(R.string.service_callforwarding_always);
			} else if (source.equals("Call Forwarding Busy")) {
				source = mContext.getString(R.string.service_callforwarding_busy);
			} else if (source.equals("Call Forwarding No Answer")) {
				source = mContext.getString(R.string.service_callforwarding_no_answer);
			} else if (source.equals("Call Forwarding Not Reachable")) {
				source = mContext.getString(R.string.service_callforwarding_not_reachable);
			} else if (source.equals("Remote Office")) {
				source = mContext.getString(R.string.service_remote_office);
			} else if (source.equals("Do Not Disturb")) {
				source = mContext.getString(R.string.service_do_not_disturb);
			} else if (source.equals("Simultaneous Ring Personal")) {
				source = mContext.getString(R.string.service_simultaneous_ring_personal);
			} else if (source.equals("Calling Line ID Delivery Blocking")) {
				source = mContext.getString(R.string.service_CIDB);
			} else if (source.equals("Voice Messaging User")) {
				source = mContext.getString(R.string.service_voice_messaging_user);
			} else if (source.equals("Third-Party Voice Mail Support")) {
				source = mContext.getString(R.string.service_ThirdPartyVoiceMailSupport);
			} else if (source.equals("Call Waiting")) {
				source = mContext.getString(R.string.service_callwaiting);
			} else if (source.equals("BroadWorks Mobility")) {
				source = mContext.getString(R.string.service_broadworks_mobility);
			} else if (source.equals("BroadWorks Anywhere")) {
				source = mContext.getString(R.string.service_broadworks_anywhere);
			} else if (source.equals("Personal Assistant")) {
				source = mContext.getString(R.string.service_personal_assistant);
			} else if (source.equals("Call Recording")) {
				source = mContext.getString(R.string.service_call_recording);
			// Hook status
			} else if (source.equals("Off-Hook")) {
				source = mContext.getString(R.string.hookStatus_Off_Hook);
			} else if (source.equals("On-Hook")) {
				source = mContext.getString(R.string.hookStatus_On_Hook);
			} else if (source.equals("Blocked by the users Privacy service")) {
				source = mContext.getString(R.string.hookStatus_Blocked);
			} else if (source.equals("not found")) {
				source = mContext.getString(R.string.hookStatus_not_found);	
			}
		}

		return source;
	}	
	
	/**
	 * Disables external entities when the parser supports that feature and silently continues when
	 * it does not. It then drops whitespace-only text nodes so the transformer's indentation is
	 * not mixed with the input's spacing. Any failure, including malformed XML or a null argument,
	 * is rethrown as RuntimeException.
	 */
	public static String toPrettyString(String xml) {

	    try {
	        // Turn xml string into a document, without resolving external entities
	        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
	        try {
	            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        } catch (ParserConfigurationException e) {
	            // Feature not supported by this parser
	        }
	        Document document = documentBuilderFactory
	                .newDocumentBuilder()
	                .parse(new InputSource(new ByteArrayInputStream(xml.getBytes("utf-8"))));

	        // Remove whitespaces outside tags
	        document.normalize();
	        XPath xPath = XPathFactory.newInstance().newXPath();
	        // Selects every text node that is empty after whitespace normalization, at any depth.
	        NodeList nodeList = (NodeList) xPath.evaluate("//text()[normalize-space()='']",
	                                                      document,
	                                                      XPathConstants.NODESET);

	        for (int i = 0; i < nodeList.getLength(); ++i) {
	            Node node = nodeList.item(i);
	            node.getParentNode().removeChild(node);
	        }

	        // Setup pretty print options
	        TransformerFactory transformerFactory = TransformerFactory.newInstance();
	        Transformer transformer = transformerFactory.newTransformer();
	        transformer.setOutputProperty(OutputKeys.ENCODING,
		"UTF-8");
	        // Without the declaration, the output starts at the root element.
	        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION,
		"yes");
	        transformer.setOutputProperty(OutputKeys.INDENT,
		"yes");

	        // Return pretty print xml string
	        StringWriter stringWriter = new StringWriter();
	        transformer.transform(new DOMSource(document),
		new StreamResult(stringWriter));
	        return stringWriter.toString();
	    } catch (Exception e) {
	        throw new RuntimeException(e);
	    }
		
	}
	
	/**
	 * Debugging logging of XML in chunks, since logcat truncates long lines.
	 * 
	 * @param tag Log tag.
	 * @param msg Prettyfied XML to log.
	 */
	public static void logxml(String tag, String msg) {
		int str_max_len = 2048;
		
	    for ( int i = 0; i < msg.length(); i += str_max_len ) {
	    	int rest = msg.length();
	        // Math.min keeps the last slice within the string's length.
	        Log.d(tag,msg.substring(i, Math.min(rest, i+str_max_len)));
	    }
		
	}
}
