/*
 * A 40dp progress ring that holds an add icon at rest and, while a new value is being shown, a pig
 * and a percentage label. setProgress clamps the value to 0 to 100 and either sets the ring at
 * once or runs ProgressBarAnimation, which steps the ring from its current value to the target.
 * After an animated update, a delayed run() puts back the add icon. CircleProgressBar draws a grey
 * full circle with a foreground arc starting at the top.
 */
package com.valnovio.mm.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnovio.mm.R;
import com.valnovio.mm.utils.UiUtils;

public class WishProgress extends RelativeLayout implements Runnable {
    /**
     * Used only as the base of the delay: 3000 plus 2000 means the pig and label stay for 5
     * seconds after an animated update.
     */
    private static final int ANIMATION_TIME = 3000;

    private Context mContext;
    private CircleProgressBar mCircleProgressBar;
    private ImageView mPigImageView;
    private ImageView mAddIconImageView;
    private TextView mTextView;

    private ProgressBarAnimation mProgressBarAnimation;

    /**
     * Bound to the looper of the thread that builds the view, so run() executes on that thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Last requested target value, clamped; it can differ from the ring's value while it animates.
     */
    private int mDegree;

    public WishProgress(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public WishProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public WishProgress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init();
    }

    private void init() {

        mCircleProgressBar = new CircleProgressBar(mContext, null);
        mCircleProgressBar.setMaxProgress(100);
        mCircleProgressBar.setProgress(0);
        addView(mCircleProgressBar);

        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // -1 is RelativeLayout's true value, so both icons are centered over the ring.
        params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

        mAddIconImageView = new ImageView(mContext);
        mAddIconImageView.setImageResource(R.drawable.wish_progress_add);
        addView(mAddIconImageView, params);

        mPigImageView = new ImageView(mContext);
        mPigImageView.setImageResource(R.drawable.wish_progress_pig);
        addView(mPigImageView, params);

        mTextView = new TextView(mContext);
        mTextView.setText("0%");
        mTextView.setTextColor(0xffa7a7a7);
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        mTextView.setGravity(Gravity.CENTER);
        // The label fills the layout with centered gravity, so its text sits at the ring's center.
        addView(mTextView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mPigImageView.setVisibility(View.GONE);
        mTextView.setVisibility(View.GONE);

        mProgressBarAnimation = new ProgressBarAnimation();
        // The ring sweep takes 500ms, much shorter than the 5-second display of the pig and label.
        mProgressBarAnimation.setDuration(500);
        mProgressBarAnimation.setFillAfter(true);
    }

    /**
     * Values outside 0 to 100 are clamped first, for example 130 becomes 100 and -5 becomes 0.
     */
    public void setProgress(int degree, boolean hasAnimation) {
        if (degree > 100) degree = 100;
        if (degree < 0) degree = 0;

        if (hasAnimation) {
            mCircleProgressBar.clearAnimation();
            // Starts from the ring's current value, so an interrupted animation continues from its
            // partial value rather than jumping back.
            mProgressBarAnimation.setStartAndEnd(mCircleProgressBar.getProgress(), degree);
            mCircleProgressBar.startAnimation(mProgressBarAnimation);
            mDegree = degree;

            mPigImageView.setVisibility(View.VISIBLE);
            mTextView.setVisibility(View.VISIBLE);
            mAddIconImageView.setVisibility(View.GONE);

            mTextView.setText(mDegree + "%");

            // Removing the pending revert first restarts the 5-second timer on each animated
            // update.
            mHandler.removeCallbacks(this);
            mHandler.postDelayed(this, ANIMATION_TIME + 2000);
        } else {
            // Cancels both the sweep and any pending revert so a delayed run() can't override this
            // state.
            mCircleProgressBar.clearAnimation();
            mHandler.removeCallbacks(this);
            mDegree = degree;
            mTextView.setText(mDegree + "%");
            mPigImageView.setVisibility(View.GONE);
            mTextView.setVisibility(View.GONE);
            mAddIconImageView.setVisibility(View.VISIBLE);
            mCircleProgressBar.setProgress(mDegree);
        }
    }

    @Override
    public void clearAnimation() {
        mCircleProgressBar.clearAnimation();
    }

    /**
     * Returns the target, not the value currently drawn on the ring.
     */
    public int getProgress() {
        return mDegree;
    }

    /**
     * Delayed revert to the resting look; the ring keeps its value.
     */
    @Override
    public void run() {
        if (mPigImageView != null && mTextView != null && mAddIconImageView != null) {
            mPigImageView.setVisibility(View.GONE);
            mTextView.setVisibility(View.GONE);
            mAddIconImageView.setVisibility(View.VISIBLE);
        }
    }

    class ProgressBarAnimation extends Animation {

        private int start;
        private int end;

        public ProgressBarAnimation() {
        }

        public void setStartAndEnd(int start, int end) {
            this.start = start;
            this.end = end;
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Linear mix of start and end; for example start 20, end 80 at time 0.5 gives 50, with
            // the result clamped to 0 to 100.
            int degree = (int) (start + (end - start) * interpolatedTime);
            if (degree > 100) degree = 100;
            if (degree < 0) degree = 0;
            mCircleProgressBar.setProgress(degree);
        }

    }

    public class CircleProgressBar extends View {

        private int maxProgress = 100;
        private int progress = 100;
        /**
         * Stroke and the 40x40dp drawing area are fixed in pixels at construction and do not
         * follow the view's measured size.
         */
        private int progressStrokeWidth = UiUtils.dp2px(getContext(), 5);

        private int width = UiUtils.dp2px(getContext(), 40);
        private int height = UiUtils.dp2px(getContext(), 40);

        Paint mBarBgpaint;
        private Paint mBarFgpaint;
        RectF oval;

        public CircleProgressBar(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        private void init() {
            oval = new RectF();
            // The oval is inset by half the stroke so the stroke's outer edge stays inside the
            // 40dp square.
            oval.left = progressStrokeWidth / 2;
            oval.top = progressStrokeWidth / 2;
            oval.right = width - progressStrokeWidth / 2;
            oval.bottom = height - progressStrokeWidth / 2;

            mBarBgpaint = new Paint();
            mBarBgpaint.setAntiAlias(true);
            mBarBgpaint.setColor(0xffe1e1e1);
            mBarBgpaint.setStrokeWidth(progressStrokeWidth);
            mBarBgpaint.setStyle(Paint.Style.STROKE);

            mBarFgpaint = new Paint();
            mBarFgpaint.setAntiAlias(true);
            mBarFgpaint.setStrokeWidth(progressStrokeWidth);
            mBarFgpaint.setStyle(Paint.Style.STROKE);
            mBarFgpaint.setColor(0xff17bcf6);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawColor(Color.TRANSPARENT);
            canvas.drawArc(oval, 0, 360, false, mBarBgpaint);
            // Starts at -90 degrees, which is the top, and sweeps clockwise in proportion to
            // progress; 25 of 100 sweeps 90 degrees.
            canvas.drawArc(oval, -90, 360 * ((float)progress / maxProgress), false, mBarFgpaint);
        }

        public int getMaxProgress() {
            return maxProgress;
        }

        public void setMaxProgress(int maxProgress) {
            this.maxProgress = maxProgress;
        }

        public void setProgress(int progress) {
            this.progress = progress;
            invalidate();
        }

        public int getProgress() {
            return progress;
        }

        /**
         * postInvalidate lets this be called from a thread other than the UI thread, unlike
         * setProgress.
         */
        public void setProgressNotInUiThread(int progress) {
            this.progress = progress;
            postInvalidate();
        }

    }
}
