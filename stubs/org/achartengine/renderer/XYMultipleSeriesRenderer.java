/*
 * Stand-in for the AChartEngine chart library: axes, labels and grid of an XY chart, plus one
 * XYSeriesRenderer per series.
 */
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.text.NumberFormat;

public class XYMultipleSeriesRenderer extends DefaultRenderer {
	private static final long serialVersionUID = 1L;

	/** NaN: taken from the data. */
	private double mXAxisMin = Double.NaN;
	private double mXAxisMax = Double.NaN;
	private double mYAxisMin = Double.NaN;
	private double mYAxisMax = Double.NaN;
	/** Labels on the x axis sit at whole x values; 0 shows none. */
	private int mXLabels = 5;
	/** Number of y labels (and grid lines); 0 shows none. */
	private int mYLabels = 5;
	private Paint.Align mXLabelsAlign = Paint.Align.CENTER;
	private Paint.Align mYLabelsAlign = Paint.Align.RIGHT;
	private float mYLabelsVerticalPadding;
	private int mXLabelsColor = Color.GRAY;
	private float mXLabelsPadding;
	private float mYLabelsPadding;
	private int mXAxisColor = Color.GRAY;
	private int mYAxisColor = Color.GRAY;
	private NumberFormat mXLabelFormat;
	private NumberFormat mYLabelFormat;
	private boolean mShowGridX;
	private int mGridColor = Color.LTGRAY;

	public double getXAxisMin() {
		return mXAxisMin;
	}

	public void setXAxisMin(double min) {
		mXAxisMin = min;
	}

	public double getXAxisMax() {
		return mXAxisMax;
	}

	public void setXAxisMax(double max) {
		mXAxisMax = max;
	}

	public double getYAxisMin() {
		return mYAxisMin;
	}

	public void setYAxisMin(double min) {
		mYAxisMin = min;
	}

	public double getYAxisMax() {
		return mYAxisMax;
	}

	public void setYAxisMax(double max) {
		mYAxisMax = max;
	}

	public int getXLabels() {
		return mXLabels;
	}

	public void setXLabels(int labels) {
		mXLabels = labels;
	}

	public int getYLabels() {
		return mYLabels;
	}

	public void setYLabels(int labels) {
		mYLabels = labels;
	}

	public Paint.Align getXLabelsAlign() {
		return mXLabelsAlign;
	}

	public void setXLabelsAlign(Paint.Align align) {
		mXLabelsAlign = align;
	}

	public Paint.Align getYLabelsAlign() {
		return mYLabelsAlign;
	}

	public void setYLabelsAlign(Paint.Align align) {
		mYLabelsAlign = align;
	}

	/** The y axis is always drawn on the left of the plot. */
	public void setYAxisAlign(Paint.Align align, int scale) {
	}

	public float getYLabelsVerticalPadding() {
		return mYLabelsVerticalPadding;
	}

	public void setYLabelsVerticalPadding(float padding) {
		mYLabelsVerticalPadding = padding;
	}

	public int getXLabelsColor() {
		return mXLabelsColor;
	}

	/** Colour of the x labels; the y labels take it too. */
	public void setXLabelsColor(int color) {
		mXLabelsColor = color;
	}

	public float getXLabelsPadding() {
		return mXLabelsPadding;
	}

	public void setXLabelsPadding(float padding) {
		mXLabelsPadding = padding;
	}

	public float getYLabelsPadding() {
		return mYLabelsPadding;
	}

	public void setYLabelsPadding(float padding) {
		mYLabelsPadding = padding;
	}

	public int getXAxisColor() {
		return mXAxisColor;
	}

	public void setXAxisColor(int color) {
		mXAxisColor = color;
	}

	public int getYAxisColor() {
		return mYAxisColor;
	}

	public void setYAxisColor(int color) {
		mYAxisColor = color;
	}

	public NumberFormat getXLabelFormat() {
		return mXLabelFormat;
	}

	public void setXLabelFormat(NumberFormat format) {
		mXLabelFormat = format;
	}

	public NumberFormat getYLabelFormat() {
		return mYLabelFormat;
	}

	/** One y scale only, so scale is not used. */
	public void setYLabelFormat(NumberFormat format, int scale) {
		mYLabelFormat = format;
	}

	public boolean isShowGridX() {
		return mShowGridX;
	}

	/** Horizontal grid lines at the y labels. */
	public void setShowGridX(boolean show) {
		mShowGridX = show;
	}

	public int getGridColor() {
		return mGridColor;
	}

	public void setGridColor(int color) {
		mGridColor = color;
	}

	// The plain drawing neither pans nor sizes bars from these; they are accepted and have no
	// effect (bars are a fixed share of one x unit wide).

	public void setPanEnabled(boolean x, boolean y) {
	}

	public void setBarSpacing(double spacing) {
	}

	public void setBarWidth(float width) {
	}
}
