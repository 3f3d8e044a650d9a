/*
 * Stand-in for the AChartEngine chart library: chart-wide drawing settings and the per-series
 * renderers (for a pie, one per slice).
 */
package org.achartengine.renderer;

import android.graphics.Color;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DefaultRenderer implements Serializable {
	private static final long serialVersionUID = 1L;

	private final List<SimpleSeriesRenderer> mRenderers = new ArrayList<SimpleSeriesRenderer>();
	private int mBackgroundColor = Color.TRANSPARENT;
	private int mMarginsColor = Color.TRANSPARENT;
	/** Top, left, bottom, right, in pixels. */
	private int[] mMargins = new int[] { 20, 30, 10, 20 };
	/** 0 lets the view pick a size from the screen density. */
	private float mLabelsTextSize;

	public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
		mRenderers.add(renderer);
	}

	public void addSeriesRenderer(int index, SimpleSeriesRenderer renderer) {
		mRenderers.add(index, renderer);
	}

	public SimpleSeriesRenderer getSeriesRendererAt(int index) {
		return mRenderers.get(index);
	}

	public int getSeriesRendererCount() {
		return mRenderers.size();
	}

	public int getBackgroundColor() {
		return mBackgroundColor;
	}

	/** Fill of the plot area. */
	public void setBackgroundColor(int color) {
		mBackgroundColor = color;
	}

	public int getMarginsColor() {
		return mMarginsColor;
	}

	/** Fill around the plot area. */
	public void setMarginsColor(int color) {
		mMarginsColor = color;
	}

	public int[] getMargins() {
		return mMargins;
	}

	public void setMargins(int[] margins) {
		mMargins = margins;
	}

	public float getLabelsTextSize() {
		return mLabelsTextSize;
	}

	public void setLabelsTextSize(float size) {
		mLabelsTextSize = size;
	}

	// The plain drawing has no legend, clicks on values, zoom or own scrolling; these settings
	// are accepted and have no effect.

	public void setShowLegend(boolean show) {
	}

	public void setClickEnabled(boolean enabled) {
	}

	public void setZoomRate(float rate) {
	}

	public void setInScroll(boolean inScroll) {
	}
}
