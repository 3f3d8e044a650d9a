package com.valnovio.mm.ui.adapter;

import android.widget.SectionIndexer;

/**
 * Section index over consecutive groups of list positions: section i holds counts[i] positions,
 * starting where section i-1 ends. With counts {1, 3, 2}, sections start at 0, 1 and 4.
 */
public class MySectionIndexer implements SectionIndexer {
	private final String[] mSections;
	private final int[] mPositions;
	private final int mCount;

	public MySectionIndexer(String[] sections, int[] counts) {
		mSections = sections;
		mPositions = new int[counts.length];
		int position = 0;
		for (int i = 0; i < counts.length; i++) {
			mPositions[i] = position;
			position += counts[i];
		}
		mCount = position;
	}

	@Override
	public Object[] getSections() {
		return mSections;
	}

	/**
	 * Returns -1 for a section past the last one.
	 */
	@Override
	public int getPositionForSection(int section) {
		if (section < 0 || section >= mSections.length) {
			return -1;
		}
		return mPositions[section];
	}

	/**
	 * Positions past the last section (the list footer) belong to the last section.
	 */
	@Override
	public int getSectionForPosition(int position) {
		if (position < 0 || mPositions.length == 0) {
			return 0;
		}
		if (position >= mCount) {
			return mPositions.length - 1;
		}
		int section = 0;
		for (int i = 0; i < mPositions.length; i++) {
			if (mPositions[i] <= position) {
				section = i;
			} else {
				break;
			}
		}
		return section;
	}
}
