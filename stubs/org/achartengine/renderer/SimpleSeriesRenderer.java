/*
 * Stand-in for the AChartEngine chart library: how one series (or one pie slice) is drawn.
 */
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.io.Serializable;
import java.text.NumberFormat;

public class SimpleSeriesRenderer implements Serializable {
	private static final long serialVersionUID = 1L;

	private int mColor = Color.BLUE;
	private boolean mDisplayChartValues;
	private Paint.Align mChartValuesTextAlign = Paint.Align.CENTER;
	private NumberFormat mChartValuesFormat;
	/** 0 lets the view pick a size from the screen density. */
	private float mChartValuesTextSize;

	public int getColor() {
		return mColor;
	}

	public void setColor(int color) {
		mColor = color;
	}

	public boolean isDisplayChartValues() {
		return mDisplayChartValues;
	}

	public void setDisplayChartValues(boolean display) {
		mDisplayChartValues = display;
	}

	public Paint.Align getChartValuesTextAlign() {
		return mChartValuesTextAlign;
	}

	public void setChartValuesTextAlign(Paint.Align align) {
		mChartValuesTextAlign = align;
	}

	public NumberFormat getChartValuesFormat() {
		return mChartValuesFormat;
	}

	public void setChartValuesFormat(NumberFormat format) {
		mChartValuesFormat = format;
	}

	/**
	 * Before a size is set, this stub returns 0, unlike AChartEngine, whose chart values text size
	 * starts at 10.
	 */
	public float getChartValuesTextSize() {
		return mChartValuesTextSize;
	}

	public void setChartValuesTextSize(float size) {
		mChartValuesTextSize = size;
	}
}
