/*
 * Inflates a count_down view into a given parent and shows the seconds left until an end time as
 * days and hh:mm:ss after a label. updateTime works out the whole seconds remaining. A Timer then
 * decrements that count every second off the UI thread and sends a message to the Handler, which
 * redraws the text on the Handler's thread. The count is an AtomicLong because the timer thread
 * writes it while the Handler reads it. Calling updateTime again cancels the previous Timer, and
 * stop cancels the current one.
 */
package com.valnovio.mm.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valnovio.mm.R;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

public class CountDown {
	private TextView mTimeTextView;
	private View mView;
	private Timer mTimer;
	private final AtomicLong mDiff = new AtomicLong();
	private final Context mContext;
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			updateView();
			super.handleMessage(msg);
		}
	};
	
	public CountDown(Context context , Date endTime,ViewGroup root) {
		mContext = context;
		mView = LayoutInflater.from(mContext).inflate(R.layout.count_down, null);
		mTimeTextView = (TextView) mView.findViewById(R.id.time);
		updateTime(endTime);
		root.addView(mView);
	}
	
	public void updateTime(Date endTime){
		Date now = new Date();
		// Integer division truncates to whole seconds. An end time already in the past gives a
		// negative count, which updateView shows as all zeros.
		mDiff.set((endTime.getTime() - now.getTime())/1000);
		if(mTimer!=null){
			mTimer.cancel();
		}
		mTimer = new Timer();
		mTimer.schedule(new TimerTask(){

			@Override
			public void run() {
				mDiff.decrementAndGet();
				mHandler.sendEmptyMessage(0);
			}
			
		}, 1000,1000);
		updateView();
	}
	
	public void stop(){
		if(mTimer!=null){
			mTimer.cancel();
		}
	}
	
	private void updateView(){
		if(mTimeTextView!=null){
			long diff = mDiff.get();
			if(diff>0){
				StringBuilder timeStr = new StringBuilder();
				// For example, 93784 s gives 1 day, leaving 7384 s; that is 2 hours, leaving 184
				// s; that is 3 minutes and 4 seconds. The result is the day count followed by
				// 02:03:04.
				int day = (int) (diff / (60 * 60 * 24));
				diff = diff % (60 * 60 * 24);
				int hour = (int) (diff / (60 * 60));
				diff = diff % (60 * 60);
				int minutes = (int) (diff / 60);
				int second = (int) (diff % 60);
				timeStr.append("倒计时：");
				if(day>0){
					timeStr.append(day);
					timeStr.append("天 ");
				}
				timeStr.append(hour>9?(""+hour):("0"+hour));
				timeStr.append(minutes>9?(":"+minutes):(":0"+minutes));
				timeStr.append(second>9?(":"+second):(":0"+second));
				mTimeTextView.setText(timeStr.toString());
			}else{
				mTimeTextView.setText("倒计时：00:00:00");
			}
		}
	}
}
