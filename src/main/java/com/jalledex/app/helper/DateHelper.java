package com.jalledex.app.helper;

import android.text.format.DateFormat;

import java.util.Date;

/**
 * A Static Helper class to work with date related functions, including the /Date(milliseconds)/ string format.
 */
public class DateHelper {
    /**
     * 86,400,000 fits in an int, so the int multiplication does not overflow before widening to
     * long.
     */
    public static final long DAY_IN_MILLIS = 1000 * 60 * 60 * 24;
    public static final String PRETTY_DATE_FORMAT = "MM/dd/yyyy";
    
    /**
     * Converts a time in milliseconds to a /Date(milliseconds)/ string.
     * @param time The time in milliseconds.
     * @return The formatted string.
     */
     public static String ToString(Long time)
     {
         // A null time gives "/Date(null)/", because string concatenation writes null as "null".
         return "/Date(" + time + ")/";
     }
     
     /**
      * Converts the current date and time to a string.
      * @return String representation of the current date and time. 
      */
     public static String ToString() {
         Date date = new Date();
         return "/Date(" + date.getTime() + ")/";
     }

    /**
     * Converts a Date to a /Date(milliseconds)/ string.
     * @param date The date that should be used.
     * @return The formatted string.
     */
    public static String ToString(Date date)
    {
        return "/Date(" + date.getTime() + ")/";
    }

    /**
     * Converts a /Date(milliseconds)/ string to a Date.
     * @param date A time /Date(Long milliseconds)/ formatted string.
     * @return The parsed date, or the current date if the string is null.
     */
    public static Date FromString(String date) {
    	Date date1;
    	
    	if (date!=null) {
    		// Takes the text between the prefix length and the last ")/". For example,
    		// "/Date(1500)/" gives 1500. A string without ")/" throws
    		// StringIndexOutOfBoundsException, and non-numeric text throws NumberFormatException.
    		String dateStr = date.substring("/Date(".length(), date.lastIndexOf(")/"));
    		date1 = new Date(Long.parseLong(dateStr));
    	}else
    		date1 = new Date();
    	
    	return date1;
    }

    /**
     * Finds the number of whole days from date2 to date1.
     * @param date1 The later date.
     * @param date2 The earlier date.
     * @return The number of days between the two dates.
     */
    public static int daysBetweenDates(Date date1, Date date2) {
        // Integer division truncates toward zero. 36 hours gives 1, and the result is negative
        // when date1 is earlier.
        return (int) ((date1.getTime() - date2.getTime())/DAY_IN_MILLIS);
    }

    /**
     * Formats the date as MM/dd/yyyy.
     * @param date The date to format.
     * @return The formatted date.
     */
    public static String prettyDate(Date date) {
    	// Formatted in the device's default time zone.
    	return DateFormat.format(PRETTY_DATE_FORMAT, date).toString();
    }
}
