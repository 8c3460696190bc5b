package com.iflytek.update.util.system;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 *   time formate
 */
public class DateHelper {
	/**
	 * get current date as "yyyy-MM-dd HH:mm:ss"
	 * 
	 * @return date
	 */
	public static String getDate(){
		Calendar c = Calendar.getInstance();

		return getDate(c.getTime());
	}

	/**
	 * get the given date as "yyyy-MM-dd HH:mm:ss"
	 */
	public static String getDate(Date date){
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		return f.format(date);
	}
	
	/**
	 * get end of day time
	 * 
	 * @param endTime time as "yyyy-MM-dd HH:mm:ss", may be null
	 * @return parsed time in millis, or end of the current day if endTime is missing or invalid
	 */
	public static long parseDayEndTime(String endTime) {
		SimpleDateFormat dateFormat = 	new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar time = Calendar.getInstance();
		Date endDate = null;
		
		if(endTime != null) {
			try {
				// A parse failure leaves endDate null, so the end of the current day is used
				// instead.
				endDate = dateFormat.parse(endTime);
			} catch (ParseException e) {

			}
		}
    	     
		//no valid end time, use end of current day
		if(null == endDate) {
			// Milliseconds are not reset. A call at 10:15:30.123 gives 23:59:59.123 today.
			time.setTimeInMillis(System.currentTimeMillis());
			time.set(Calendar.HOUR_OF_DAY, 23);
		    time.set(Calendar.SECOND, 59);
		    time.set(Calendar.MINUTE, 59);	
		}else {
			// A parsed time is returned as given, not moved to the end of its day.
			time.setTime(endDate);
		}
		
		return   time.getTimeInMillis();
	}
}
