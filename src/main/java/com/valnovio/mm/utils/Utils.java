package com.valnovio.mm.utils;

import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.UUID;

/**
 * Money helpers and small formatters. Money is kept in cents everywhere and shown in yuan, so
 * every formatMoney* takes cents: 123456 shows as "1,234.56".
 */
public class Utils {

	private static final String[] CHINESE_DIGITS = { "零", "一", "二", "三", "四", "五", "六", "七",
			"八", "九" };

	/**
	 * Cents as a plain yuan amount with two decimals and no grouping: 50 gives "0.50". It is plain
	 * enough to be typed back into an amount field.
	 */
	public static String formatMoney(double cents) {
		return new DecimalFormat("0.00").format(cents / 100);
	}

	public static String formatMoney(String cents) {
		return formatMoney(parseCents(cents));
	}

	/**
	 * Cents as yuan with thousands separators and two decimals: 123456 gives "1,234.56".
	 */
	public static String formatMoneyNoUnit(double cents) {
		return formatMoneyNoUnit(cents, "#,##0.00");
	}

	public static String formatMoneyNoUnit(String cents) {
		return formatMoneyNoUnit(parseCents(cents));
	}

	/**
	 * Cents as yuan in the given DecimalFormat pattern.
	 */
	public static String formatMoneyNoUnit(double cents, String pattern) {
		return new DecimalFormat(pattern).format(cents / 100);
	}

	/**
	 * Splits formatMoneyNoUnit into the big part and the last two digits, shown smaller:
	 * "123456" gives {"1,234.", "56"}.
	 */
	public static String[] formatMoneyShort(String cents) {
		String money = formatMoneyNoUnit(cents);
		int cut = money.length() - 2;
		return new String[] { money.substring(0, cut), money.substring(cut) };
	}

	/**
	 * A number with two decimals, e.g. a percent: 85.714 gives "85.71".
	 */
	public static String formatNumber(double number) {
		return new DecimalFormat("0.00").format(number);
	}

	/**
	 * A whole number from 0 to 99 in Chinese numerals, e.g. 12 gives "十二" (for month names).
	 */
	public static String numberToChinese(int number) {
		if (number < 10) {
			return CHINESE_DIGITS[number];
		}
		int tens = number / 10;
		int ones = number % 10;
		String res = (tens == 1 ? "" : CHINESE_DIGITS[tens]) + "十";
		if (ones != 0) {
			res += CHINESE_DIGITS[ones];
		}
		return res;
	}

	public static String getUUID() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Tidies an amount being typed, in place: "." becomes "0.", only the last "." is kept, at most
	 * two decimals, and a whole number loses its leading zero ("05" -> "5"). The caret goes to the
	 * end after a change. Text is set only when it changed, so a TextWatcher may call this.
	 */
	public static void formatInput(TextView edit) {
		String str = edit.getText().toString();
		if (TextUtils.isEmpty(str)) {
			return;
		}
		String newstr = str;
		if (str.contains(".")) {
			int lastIndex = str.lastIndexOf(".");
			newstr = str.substring(0, lastIndex).replace(".", "") + str.substring(lastIndex);
			if (newstr.startsWith(".")) {
				newstr = "0" + newstr;
			}
			int point = newstr.indexOf(".");
			if (newstr.length() - point - 1 > 2) {
				newstr = newstr.substring(0, point + 3);
			}
		} else if (str.charAt(0) == '0' && str.length() > 1) {
			newstr = str.substring(1);
		}
		if (!newstr.equals(str)) {
			edit.setText(newstr);
			CharSequence text = edit.getText();
			if (text instanceof Spannable) {
				Selection.setSelection((Spannable) text, text.length());
			}
		}
	}

	private static double parseCents(String cents) {
		if (TextUtils.isEmpty(cents)) {
			return 0;
		}
		return Double.parseDouble(cents);
	}
}
