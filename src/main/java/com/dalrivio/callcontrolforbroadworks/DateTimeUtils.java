/*
 * Parses server timestamps into Date values and turns dates and durations into display text using
 * app string resources reached through MainActivity.getAppContext(). bwtimeToDate feeds
 * formatTimestamp, getAvailableInString and calculateDuration(String). The relative helpers
 * compare against the current clock, so the same input gives different text over time.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.content.res.Resources;
import android.text.format.DateUtils;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeUtils extends DateUtils {
    static String TAG = "ccbw.DateTimeUtils" ;
    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms.
     */
    public final static long millisInADay = DateUtils.SECOND_IN_MILLIS * 60 * 60 * 24;
	/**
	 * Names come from the default locale at class load. As with DateFormatSymbols, index 0 is
	 * empty and days use indices 1 to 7.
	 */
	public static String[] weekdays = new DateFormatSymbols().getWeekdays();

    /**
     * Chooses the pattern by length: exactly 24 chars is the 23-char millisecond form plus one
     * trailing char such as "Z", read in UTC; longer strings need a numeric offset like "+0100" or
     * "+01:00";
     * anything shorter is month-day-year in the device zone. Returns null for null or unparseable
     * input.
     */
    public static Date bwtimeToDate( String timeStamp ) {
    	Date date = null;

    	if( timeStamp != null ){
			SimpleDateFormat sdf;
	    	if( timeStamp.length() == 24 ){
				sdf = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US );
				// parse(String) stops after the milliseconds, so the trailing 24th character is
				// ignored and the time is read as UTC.
				sdf.setTimeZone( TimeZone.getTimeZone("Zulu") );
	    	} else if ( timeStamp.length() > 24 ){
				sdf = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US );
				sdf.setTimeZone( TimeZone.getTimeZone("GMT") );
				// Rewrites "+01:00" to "+0100", because the Z pattern expects an offset without a
				// colon.
				timeStamp = timeStamp.replaceFirst( "([+-]\\d\\d):(\\d\\d)$", "$1$2" );
	    	} else {
				sdf = new SimpleDateFormat( "MM-dd-yyyy HH:mm:ss", Locale.US );
				sdf.setTimeZone( TimeZone.getDefault() );
			}
			try {
				date = sdf.parse( timeStamp );
			} catch (ParseException e) {
				Log.e(TAG, "bwtimeToDate(" + timeStamp + ") failed with exception: " + e.getLocalizedMessage());
			}
		}
    	return date;
    }

	public static String formatTimestamp( String bwtime ) {
		String strtimeago = "";

		Date date = bwtimeToDate(bwtime);
		if(date != null){
			// Produces relative text such as "minutes ago", or a full date for older times.
			strtimeago = getTimeDiffString( date.getTime());
		}
		return strtimeago;
	}

	/**
	 * Example: 3,725,000 ms gives 3725 s, which is 1 h 2 min 5 s, so the result is "01:02:05". For
	 * 65,000 ms there are no hours, so the result is "01:05".
	 */
	public static String formatCallDuration( long mseconds ){
	    long seconds = mseconds / 1000;
	    long minutes = seconds / 60;
	    seconds = seconds % 60;
	    long hours = minutes / 60;
	    minutes = minutes % 60;
	    long days = hours / 24;
	    hours = hours % 24;

	    String strCallDuration = "";
  	    if( days > 0 )
  	    	strCallDuration = days + MainActivity.getAppContext().getResources().getString( R.string.duration_day );
        // Hours appear only under two days, and minutes only when there are no days. For example,
        // 90,000,000 ms is 1 day 1 h 0 min 0 s and yields the day text, then ", 01:00".
        if (hours > 0 && days < 2){
        	if( strCallDuration.length() > 0 ) strCallDuration += ", ";
        	strCallDuration += String.format("%02d", hours );
        }
        if( days == 0 ){
	        if( strCallDuration.length() > 0 ) strCallDuration += ":";
        	strCallDuration += String.format("%02d", minutes );
        }

        if( strCallDuration.length() > 0 ) strCallDuration += ":";
        strCallDuration += String.format("%02d", seconds );

	    return strCallDuration;
	}

	public static String calculateCallDurationFrom( long startDate ){
		Date endDate = new Date();
		// abs gives the same text whether startDate is in the past or the future.
		return formatCallDuration(Math.abs((endDate.getTime() - startDate)));
	}

	public static String calculateDuration(long startDate){
		long seconds = 0;
		long minutes = 0;
		long hours = 0;
		long days = 0;

        Date endDate = new Date();
		seconds = Math.abs((endDate.getTime() - startDate) / 1000);
		minutes = seconds / 60;
		hours = minutes / 60;
		minutes = minutes % 60;
		days = hours / 24;
		hours = hours % 24;
		// Anything under a minute counts as one minute. With zero days, either hours or minutes is
		// then positive, so the result is never empty.
		if (seconds < 60) minutes = 1;

		String strCallDuration = "";
	    if( days > 0 )
			strCallDuration = days + MainActivity.getAppContext().getResources().getString( R.string.duration_day );
	    if( hours > 0 && days < 2){
	    	if( strCallDuration.length() > 0 ) strCallDuration += ", ";
			strCallDuration += hours + MainActivity.getAppContext().getResources().getString( R.string.duration_hour );
	    }
	    if( minutes > 0 && days == 0 ){
	    	if( strCallDuration.length() > 0 ) strCallDuration += ", ";
	    	strCallDuration += minutes + MainActivity.getAppContext().getResources().getString( R.string.duration_minute );
	    }
	    return strCallDuration;	
    }

    public static String getAvailableInString(String until){
	    if( until == null ) return null;

        Date date = bwtimeToDate( until );
        if( date == null ) return null;
        long date_new = date.getTime();

		long seconds = 0;
		long minutes = 0;
		long hours = 0;
		long days = 0;
        Date currentTime = new Date();
        String returnstring = MainActivity.getAppContext().getResources().getString( R.string.settings_pa_presence_available_in ) + " ";

        // abs treats past and future targets alike. Example: 5400 s gives 1 h 30 min, so the text
        // is the prefix, then the singular hour string, ", 30 " and the minutes string.
        seconds = Math.abs( ( date_new - currentTime.getTime()) / 1000 );
        minutes = seconds / 60;
        hours = minutes / 60;
        minutes = minutes % 60;
        days = hours / 24;
        hours = hours % 24;

        if ( seconds < 60)
            minutes = 1;

        // Exactly one day uses the singular string with no number; more than one day shows the
        // count. Hours are skipped from two days on, and minutes whenever there are days.
        if ( days > 1 ) {
            returnstring += days + " " + MainActivity.getAppContext().getResources().getString( R.string.settings_pa_presence_days );
        } else if ( days > 0 ) {
            returnstring += MainActivity.getAppContext().getResources().getString( R.string.settings_pa_presence_day );
        }
        if ( hours > 0 && days < 2) {
            if (days > 0) {
                returnstring += ", ";
            }
            if ( hours > 1 ) {
                returnstring += hours + " " + MainActivity.getAppContext().getResources().getString( R.string.settings_pa_presence_hours );
            } else {
                returnstring += MainActivity.getAppContext().getResources().getString( R.string.settings_pa_presence_hour );
            }
        }
        if ( minutes > 0 && days == 0 ) {
            if ( days > 0 || hours > 0 ) {
                returnstring += ", ";
            }
            if ( minutes == 1 ) {
                returnstring += MainActivity.getAppContext().getResources().getString( R.string.settings_pa_presence_minute );
            } else {
                returnstring += minutes + " " + MainActivity.getAppContext().getResources().getString( R.string.settings_pa_presence_minutes );
            }
        }
        return returnstring;
	}

    /**
     * start must not be null.
     */
    public static String calculateDuration( Date start) {
	    return( calculateDuration( start.getTime() ) );
    }
    
    public static String calculateDuration( String start_time ) {
	    Date startDate = bwtimeToDate( start_time );
		if( startDate != null )
			return( calculateDuration( startDate ) );
	    // Null when the timestamp is null or cannot be parsed.
	    return null ;
    }

	public static boolean isYesterday(long date) {
		Calendar target = Calendar.getInstance();
		target.setTimeInMillis(date);

		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		// Compares year and day of year in the default zone. add() handles the step back across a
		// year boundary.
		return yesterday.get(Calendar.YEAR) == target.get(Calendar.YEAR) && yesterday.get(Calendar.DAY_OF_YEAR) == target.get(Calendar.DAY_OF_YEAR);
	}

    public static String getTimeDiffString( long timedate ) {
    	Calendar calNow = Calendar.getInstance();
    	Calendar calTarget = Calendar.getInstance();
    	calTarget.setTimeInMillis( timedate );

    	long diffMS = calNow.getTimeInMillis() - calTarget.getTimeInMillis();
    	// Both values truncate toward zero, and diffMinute is the minutes left over after whole
    	// hours. Example: 90 minutes ago gives 1 h and 30 min, and only the hours text is shown.
    	long diffHours  = diffMS / ( 60 * 60 * 1000 );
        long diffMinute = diffMS / ( 60 * 1000 ) - (diffHours * 60);
        

        if ( diffHours > 0 && diffHours < 12 ) {
            Resources res = MainActivity.getAppContext().getResources();
            return String.format( diffHours==1?res.getString( R.string.calllog_timestamp_hour_ago):res.getString( R.string.calllog_timestamp_hours_ago), diffHours);
        } else if ( diffHours <= 0 ) {
            if ( diffMinute > 0) {
                return String.format(MainActivity.getAppContext().getResources().getString(R.string.calllog_timestamp_minutes_ago), diffMinute );
            }
            else {
                return MainActivity.getAppContext().getResources().getString(  R.string.calllog_timestamp_just_now );
            }
        } else {
            // Twelve hours or more shows an absolute numeric date and time.
            return formatDateTime( MainActivity.getAppContext(), timedate, FORMAT_SHOW_DATE | FORMAT_NUMERIC_DATE | FORMAT_SHOW_TIME);
        }
    }

    public static long daysBetween(Date one, Date two) {
        // The difference in seconds between the local midnights of the two dates.
        long difference =  (truncateToDate(two).getTime() / 1000 - truncateToDate(one).getTime() / 1000 );
        // round to the nearest whole day
        if (difference >= 0)
            difference += 43200L;
        else
            difference -= 43200L;
        return difference / SECONDS_PER_DAY ; // conversion to days
    }

    private static final int SECONDS_PER_DAY = 86400;

    public static Date truncateToDate(Date d) {
        // A java.sql.Date is returned as is, without truncation.
        if (d instanceof java.sql.Date) {
            // java.sql.Date does not support the setHours() style methods
            return d;
        }
        d = (Date) d.clone();  // do not modify the original value
        d.setHours(0);
        d.setMinutes(0);
        d.setSeconds(0);
        // The setters leave milliseconds in place, so this step clears them.
        d.setTime((d.getTime() / 1000) * 1000);
        return d;
    }
}
