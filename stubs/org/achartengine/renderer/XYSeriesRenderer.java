/*
 * Stand-in for the AChartEngine chart library: how one series of an XY chart is drawn (bar colour,
 * line width, scatter points).
 */
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer extends SimpleSeriesRenderer {
	private static final long serialVersionUID = 1L;

	/** 0 lets the view pick a width from the screen density. */
	private float mLineWidth;
	private PointStyle mPointStyle = PointStyle.CIRCLE;
	private boolean mFillPoints;

	public float getLineWidth() {
		return mLineWidth;
	}

	public void setLineWidth(float lineWidth) {
		mLineWidth = lineWidth;
	}

	public PointStyle getPointStyle() {
		return mPointStyle;
	}

	public void setPointStyle(PointStyle style) {
		mPointStyle = style;
	}

	public boolean isFillPoints() {
		return mFillPoints;
	}

	public void setFillPoints(boolean fill) {
		mFillPoints = fill;
	}
}
