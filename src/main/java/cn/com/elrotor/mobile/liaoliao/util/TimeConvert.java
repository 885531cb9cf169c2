/*
 * Turns epoch timestamps into display strings with SimpleDateFormat and classifies them against
 * the current time in the default calendar and locale. The getStrTime overloads take seconds and
 * multiply by 1000, while the Millis variants pass milliseconds straight to Date. The formatting
 * methods return an empty string on any exception, such as a non-numeric string or an invalid
 * pattern.
 */
package cn.com.elrotor.mobile.liaoliao.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeConvert{

	public static String getStrTime(String cc_time,String pattern) {
		String re_StrTime = "";

		// 例如：cc_time=1291778220
		try{
			SimpleDateFormat sdf = new SimpleDateFormat(pattern);
			Long lcc_time = Long.valueOf(cc_time);
			// Seconds become milliseconds: 1291778220 becomes 1291778220000, the unit Date
			// expects.
			re_StrTime = sdf.format(new Date(lcc_time * 1000L));
		}catch(Exception e){
			
		}	
		return re_StrTime;
	}
	public static String getStrTime(long cc_time, String pattern) {
		String re_StrTime = "";

		// 例如：cc_time=1291778220
		try{
			SimpleDateFormat sdf = new SimpleDateFormat(pattern);
			re_StrTime = sdf.format(new Date(cc_time* 1000L));
		}catch(Exception e){
			
		}	
		return re_StrTime;
	}
	public static String getStrTimeMillis(long mtime, String pattern) {
		String re_StrTime = "";

		try{
			SimpleDateFormat sdf = new SimpleDateFormat(pattern);
			re_StrTime = sdf.format(new Date(mtime));
		}catch(Exception e){
			
		}	
		return re_StrTime;
	}
	public static String getStrTimeMillis(String mtime, String pattern) {
		String re_StrTime = "";

		try{
			SimpleDateFormat sdf = new SimpleDateFormat(pattern);
			Long lcc_time = Long.valueOf(mtime);
			re_StrTime = sdf.format(new Date(lcc_time));
		}catch(Exception e){
			
		}	
		return re_StrTime;
	}	
	/**
	 * Year, then month, then day of month must all match today's, so the same calendar day in
	 * another year gives false.
	 */
	public static boolean isSameDate(long mtime){
		boolean isSameDate = true;
		Date date1 = new Date(mtime);
		Date date2 = new Date(System.currentTimeMillis());
		Calendar cal1 = Calendar.getInstance();
		cal1.setTime(date1);
		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(date2);
		boolean isSameYear = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
		boolean isSameMonth = isSameYear
				&& cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH);
		isSameDate = isSameMonth
				&& cal1.get(Calendar.DAY_OF_MONTH) == cal2
						.get(Calendar.DAY_OF_MONTH);
		return isSameDate;
	}
	public static boolean isSameYearDate(long mtime){
		Date date1 = new Date(mtime);
		Date date2 = new Date(System.currentTimeMillis());
		Calendar cal1 = Calendar.getInstance();
		cal1.setTime(date1);
		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(date2);
		
		boolean isSameYear = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);

		return isSameYear;
	}
	public static boolean isPreWeekDate(long mtime){
		long curTime = System.currentTimeMillis();
		long ctime = curTime-mtime;
		// True only for a time in the past by at most 604800000 ms (seven days); the current
		// instant or a future time gives false.
		return (ctime>0&&ctime<=7*24*3600*1000);
	}
	public static String getWeekStrTimeMillis(long mtime){
		String re_StrTime = "";

		try{
			// EEEE yields the full weekday name in the default locale.
			SimpleDateFormat sdf = new SimpleDateFormat("EEEE");
			re_StrTime = sdf.format(new Date(mtime));
		}catch(Exception e){
			
		}	
		return re_StrTime;
		
	}
	public static String getAMPMStrTimeMillis(long mtime){
		String re_StrTime = "";

		try{
			Date curDate =  new Date(mtime);
			Calendar cal1 = Calendar.getInstance();
			cal1.setTime(curDate);
			int ampm = cal1.get(Calendar.AM_PM);
			// PM maps to 下午 (afternoon) and AM to 上午 (morning).
			if(ampm==Calendar.PM){
				re_StrTime = "下午";
			}else{
				re_StrTime = "上午";
			}
		}catch(Exception e){
			
		}	
		return re_StrTime;
		
	}
}
