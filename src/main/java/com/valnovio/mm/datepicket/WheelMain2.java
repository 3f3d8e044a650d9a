/*
 * Turns five NumberPickers inside a given view into a date-time picker. initDateTimePicker must
 * run before getTime, because it looks up the pickers and sets their ranges; setStartYear and
 * setEndYear only count if called before it. Changing year or month resizes the day range to that
 * month's length, and getTime formats the chosen values with seconds always 00.
 */
package com.valnovio.mm.datepicket;

import android.view.View;
import android.widget.NumberPicker;

import com.valnovio.mm.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * Date-time wheel on layout timepicker2: year, month, day and, with hasTime, hour and minute.
 * The month is 0-based as in Calendar.MONTH; getTime returns "yyyyMMddHHmmss".
 */
public class WheelMain2 {

	/** 屏幕高度，由调用者设置 */
	public int screenheight;

	private View view;
	private boolean hasTime;
	/**
	 * Default year range, used unless the setters are called first.
	 */
	private int startYear = 1990;
	private int endYear = 2100;

	private NumberPicker wvYear;
	private NumberPicker wvMonth;
	private NumberPicker wvDay;
	private NumberPicker wvHour;
	private NumberPicker wvMin;

	public WheelMain2(View view, boolean hasTime) {
		this.view = view;
		this.hasTime = hasTime;
	}

	public void setStartYear(int startYear) {
		this.startYear = startYear;
	}

	public void setEndYear(int endYear) {
		this.endYear = endYear;
	}

	public void initDateTimePicker(int year, int month, int day, int h, int m) {
		wvYear = (NumberPicker) view.findViewById(R.id.year);
		wvMonth = (NumberPicker) view.findViewById(R.id.month);
		wvDay = (NumberPicker) view.findViewById(R.id.day);
		wvHour = (NumberPicker) view.findViewById(R.id.hour);
		wvMin = (NumberPicker) view.findViewById(R.id.min);

		// The year is clamped into range, e.g. 1985 with the defaults becomes 1990.
		init(wvYear, startYear, endYear, Math.max(startYear, Math.min(year, endYear)));
		// A Calendar month 0-11 is shown as 1-12, e.g. 0 shows as 1.
		init(wvMonth, 1, 12, month + 1);
		// The day range comes from the clamped year and month: February 2023 gives 28, so a day of
		// 31 is shown as 28.
		init(wvDay, 1, daysOf(wvYear.getValue(), wvMonth.getValue()), day);
		init(wvHour, 0, 23, h);
		init(wvMin, 0, 59, m);

		// 年月变化时调整当月天数
		NumberPicker.OnValueChangeListener listener = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// When the new maximum is below the chosen day, NumberPicker lowers the value to
				// it, e.g. 31 March moved to February 2024 becomes 29.
				wvDay.setMaxValue(daysOf(wvYear.getValue(), wvMonth.getValue()));
			}
		};
		wvYear.setOnValueChangedListener(listener);
		wvMonth.setOnValueChangedListener(listener);

		int timeVisibility = hasTime ? View.VISIBLE : View.GONE;
		wvHour.setVisibility(timeVisibility);
		wvMin.setVisibility(timeVisibility);
	}

	private static void init(NumberPicker picker, int min, int max, int value) {
		picker.setMinValue(min);
		picker.setMaxValue(max);
		picker.setValue(Math.max(min, Math.min(value, max)));
		// Stops the inner text field taking focus, so values are scrolled, never typed.
		picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
	}

	/** month 1-12 */
	private static int daysOf(int year, int month) {
		Calendar c = Calendar.getInstance();
		// clear drops the current time's fields; with a 0-based month, set(2024, 1, 1) is February
		// 2024, whose maximum is 29.
		c.clear();
		c.set(year, month - 1, 1);
		return c.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	public String getTime() {
		// Without time, hour and minute are 0, e.g. 29 February 2024 gives "20240229000000".
		int h = hasTime ? wvHour.getValue() : 0;
		int m = hasTime ? wvMin.getValue() : 0;
		return String.format(Locale.US, "%04d%02d%02d%02d%02d00", wvYear.getValue(), wvMonth.getValue(), wvDay.getValue(), h, m);
	}
}
