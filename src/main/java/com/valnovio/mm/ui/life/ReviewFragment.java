/*
 * Hosts the day, week and month review pages as children 0, 1 and 2 of one ViewAnimator, with
 * three tab layouts whose selected state follows the page shown. onCreateView builds the pages
 * with the current date and shows the month page first. While its view exists, the fragment
 * listens for data changes and refreshes all three pages. goReviewDay lets a caller jump to the
 * day page for a given date.
 */
package com.valnovio.mm.ui.life;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ViewAnimator;

import com.valnovio.mm.R;
import com.valnovio.mm.data.DataChangeManager;
import com.valnovio.mm.http.MmClientApi;
import com.valnovio.mm.listener.DataChangeListener;
import com.valnovio.mm.ui.BaseFragment;
import com.valnovio.mm.utils.UiUtils;

import java.util.Calendar;

public class ReviewFragment extends BaseFragment implements View.OnClickListener, DataChangeListener {
    private Activity mContext;

    private ViewAnimator mViewAnimator;

    private LinearLayout dayLinearLayout;
    private LinearLayout weekLinearLayout;
    private LinearLayout monthLinearLayout;

    private ReviewMonthView mReviewMonthView;
    private ReviewWeekView mReviewWeekView;
    private ReviewDayView mDayReviewView;

    public static ReviewFragment newInstance() {
        return new ReviewFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.activity_review, container, false);
        mContext = getActivity();

        mViewAnimator = (ViewAnimator) mView.findViewById(R.id.viewAnimator);
        dayLinearLayout = (LinearLayout) mView.findViewById(R.id.day);
        weekLinearLayout = (LinearLayout) mView.findViewById(R.id.week);
        monthLinearLayout = (LinearLayout) mView.findViewById(R.id.month);
        dayLinearLayout.setOnClickListener(this);
        weekLinearLayout.setOnClickListener(this);
        monthLinearLayout.setOnClickListener(this);


        // The order of the addView calls sets the child indexes that onClick and goReviewDay use,
        // so it must stay day, week, month.
        mDayReviewView = new ReviewDayView(mContext);
        mReviewWeekView = new ReviewWeekView(mContext);
        mReviewMonthView = new ReviewMonthView(mContext);
        mViewAnimator.addView(mDayReviewView.createView(Calendar.getInstance()));
        mViewAnimator.addView(mReviewWeekView.createView(Calendar.getInstance()));
        mViewAnimator.addView(mReviewMonthView.createView(Calendar.getInstance()));
        mViewAnimator.setDisplayedChild(2);

        dayLinearLayout.setSelected(false);
        weekLinearLayout.setSelected(false);
        monthLinearLayout.setSelected(true);

        DataChangeManager.getInstance().registerDataChangeListener(this);

        return mView;
    }

    /**
     * Does nothing until onCreateView has set the views; otherwise it selects the day tab, shows
     * child 0 and reloads the day page for the given date.
     */
    public void goReviewDay(Calendar date) {
        if (dayLinearLayout != null) {
            dayLinearLayout.setSelected(true);
            weekLinearLayout.setSelected(false);
            monthLinearLayout.setSelected(false);
            mViewAnimator.setDisplayedChild(0);
            mDayReviewView.refreshView(date);
        }
    }

    @Override
    public void onClick(View v) {

        // Taps that come in quick succession are dropped, so a double tap switches the page only
        // once.
        if (UiUtils.isFastDoubleClick()) {
            return;
        }

        switch (v.getId()) {
            case R.id.day:
                dayLinearLayout.setSelected(true);
                weekLinearLayout.setSelected(false);
                monthLinearLayout.setSelected(false);
                mViewAnimator.setDisplayedChild(0);
                break;
            case R.id.week:
                dayLinearLayout.setSelected(false);
                weekLinearLayout.setSelected(true);
                monthLinearLayout.setSelected(false);
                mViewAnimator.setDisplayedChild(1);
                break;
            case R.id.month:
                dayLinearLayout.setSelected(false);
                weekLinearLayout.setSelected(false);
                monthLinearLayout.setSelected(true);
                mViewAnimator.setDisplayedChild(2);
                break;
        }
    }

    @Override
    public void onDestroyView() {
        // The listener is removed first, so no refresh reaches the pages while their views are
        // torn down.
        DataChangeManager.getInstance().unregisterDataChangeListener(this);
        super.onDestroyView();
        mDayReviewView.onDestoryView();
        mReviewWeekView.onDestoryView();
        mReviewMonthView.onDestoryView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels outstanding client requests tied to the host activity; mContext is set in
        // onCreateView.
        MmClientApi.cancel(mContext, true);
    }

    @Override
    public void onDataChanged(Message message) {
        // dayLinearLayout is only set in onCreateView, so changes that arrive before then are
        // skipped.
        if (dayLinearLayout != null) {
            mDayReviewView.refreshView();
            mReviewWeekView.refreshView();
            mReviewMonthView.refreshView();
        }
    }
}
