/*
 * Formats the current time in the default locale and time zone. getTimeStamp gives date, time and
 * weekday name, and getToday gives only the weekday name from pattern letter E.
 */
package com.alravia.helper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AuthUtil {
	// 获取时间戳

	public static String getTimeStamp() {

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss E");
		String timeStamp = simpleDateFormat.format(new Date(System
				.currentTimeMillis()));
		return timeStamp;
	}

	// 获取今天

	public static String getToday() {

		SimpleDateFormat todayFormat = new SimpleDateFormat("E");
		String today = todayFormat.format(new Date(System.currentTimeMillis()));

		return today;
	}

}
