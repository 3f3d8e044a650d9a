/*
 * Stand-in for the AChartEngine chart library: a titled list of labelled values (pie slices, or
 * bars at x = 1, 2, ... through toXYSeries).
 */
package org.achartengine.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CategorySeries implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String mTitle;
	private final List<String> mCategories = new ArrayList<String>();
	private final List<Double> mValues = new ArrayList<Double>();

	public CategorySeries(String title) {
		mTitle = title;
	}

	/** Adds a value labelled by its position, "1", "2", ... */
	public void add(double value) {
		add(String.valueOf(mCategories.size() + 1), value);
	}

	public void add(String category, double value) {
		mCategories.add(category);
		mValues.add(value);
	}

	public void clear() {
		mCategories.clear();
		mValues.clear();
	}

	public int getItemCount() {
		return mValues.size();
	}

	public String getCategory(int index) {
		return mCategories.get(index);
	}

	public double getValue(int index) {
		return mValues.get(index);
	}

	/** The k-th value lands at x = k + 1. */
	public XYSeries toXYSeries() {
		XYSeries series = new XYSeries(mTitle);
		for (int k = 0; k < mValues.size(); k++) {
			series.add(k + 1, mValues.get(k));
		}
		return series;
	}
}
