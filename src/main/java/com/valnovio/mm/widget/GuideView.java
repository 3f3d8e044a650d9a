/*
 * An auto-advancing pager over three guide pages, built on LoopViewPager. init sets a GuideAdapter
 * and starts a Timer that posts a message to the Handler every five seconds; the Handler then
 * moves to the next item with animation. When the touch listener detects any scroll or fling, it
 * calls destoryTimer, so auto-advance stops after the user drags and stays off until createTimer
 * is called again. The direction field is used only as the message code.
 */
package com.valnovio.mm.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.valnovio.mm.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GuideView extends LoopViewPager {

	private GestureDetector mGestureDetector;
	private Timer mAnimationTimer = null;
	private AnimationTimerTask mAnimationTimerTask = null;
	private int direction = 0;
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int position = getCurrentItem();
			if(msg.what == 0){
				setCurrentItem(++position, true);
			}else{
				setCurrentItem(++position, true);
			}
		}
	};

	public GuideView(Context context) {
		super(context);
		init(context);
	}

	public GuideView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public void init(Context context) {
		setAdapter(new GuideAdapter(context));
		createTimer();
		
		mGestureDetector = new GestureDetector(context, new ActivityGestureListener(context));

		setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// For scroll and fling the detector returns the listener's false, so the pager's
				// own touch handling still runs and the swipe changes pages as usual.
				return mGestureDetector.onTouchEvent(motionEvent);
			}
		});
	}
	
	public void setDirection(int direction){
		this.direction = direction;
	}

	/**
	 * 销毁定时器
	 */
	public void destoryTimer() {
		if (mAnimationTimerTask != null) {
			mAnimationTimerTask = null;
		}

		if (mAnimationTimer != null) {
			mAnimationTimer.cancel();
			mAnimationTimer = null;
		}
	}

	/**
	 * 创建定时器
	 */
	public void createTimer() {
		// Each call creates a new Timer without cancelling an earlier one. Only destoryTimer
		// cancels and clears the current Timer.
		mAnimationTimer = new Timer();
		mAnimationTimerTask = new AnimationTimerTask();
		// The first advance happens after 5 s and then every 5 s. The task's own 5 s sleep also
		// occupies the single Timer thread after each post.
		mAnimationTimer.schedule(mAnimationTimerTask, 5000, 5000);

	}

	class AnimationTimerTask extends TimerTask {

		@Override
		public void run() {
			// The task only sends a message. The page change happens in the Handler, on the thread
			// that created the view, not on the Timer thread.
			handler.sendEmptyMessage(direction);
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	private class GuideAdapter extends PagerAdapter {

		private List<View> viewList;

		public GuideAdapter(Context context) {
			viewList = new ArrayList<View>();

			View view1 = LayoutInflater.from(context).inflate(R.layout.guide_page1_layout, null);
			viewList.add(view1);
			View view2 = LayoutInflater.from(context).inflate(R.layout.guide_page2_layout, null);
			viewList.add(view2);
			View view3 = LayoutInflater.from(context).inflate(R.layout.guide_page3_layout, null);
			viewList.add(view3);
		}

		@Override
		public int getCount() {
			return viewList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page object is the page's view itself, as returned by instantiateItem.
			return view == object;
		}

		/**
		 * Pages are never removed, and the list keeps all three views. When a view that is already
		 * attached is added again, addView throws; instantiateItem's empty catch swallows that and
		 * still returns the view.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		}

		@Override
		public Object instantiateItem(View container, int position) {
			try {
				((ViewPager) container).addView(viewList.get(position));
			} catch (Exception e) {
			}
			return viewList.get(position);
		}
	}
	
	public class ActivityGestureListener extends GestureDetector.SimpleOnGestureListener {

		 private Context mContext;

         ActivityGestureListener(Context context) {
                 mContext = context;
         }

         @Override
         public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        	 destoryTimer();
        	 return false;
         }

         @Override
         public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        	 destoryTimer();
        	 return false;
         }
}
}
