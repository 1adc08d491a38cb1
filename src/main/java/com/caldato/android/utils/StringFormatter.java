/*
 * Builds a localized first-of-month date string from a year-month prefix, using the English day,
 * month-name and year pattern when StaticValue.language is en_US, and otherwise the Chinese
 * year/month/day pattern with Locale.PRC.
 */
package com.caldato.android.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StringFormatter {
	public static String formatFullDate(String mdate) {
		String tempResult = "";

		try {
			String year = mdate.split("-")[0];
			String month = mdate.split("-")[1];

			if (StaticValue.language.equals("en_US")) {
				// The month becomes zero-based and the day is fixed at 1. Any parse failure or an
				// unset language yields an empty string.
				tempResult = formatDate("dd MMM yyyy", Integer.parseInt(year),
						Integer.parseInt(month) - 1, 1);
			} else {
				tempResult = formatDate("yyyy年MM月dd日", Integer.parseInt(year),
						Integer.parseInt(month) - 1, 1);
			}
		} catch (Exception e) {
			// return empty string
		}

		return tempResult;
	}

	public static String formatDate(String format, int year, int month, int day) {
		String tempResult = "";
		// This Date constructor counts years from 1900 and months from 0.
		Date myDate = new Date(year - 1900, month, day);
		SimpleDateFormat sdf;
		if (StaticValue.language.equals("en_US")) {
			sdf = new SimpleDateFormat(format, Locale.US);
			tempResult = sdf.format(myDate);
		} else {
			sdf = new SimpleDateFormat(format, Locale.PRC);
			tempResult = sdf.format(myDate);
		}

		return tempResult;
	}
}
