/*
 * Draws a fixed-size ring gauge: a grey full circle, a gradient arc for progress/maxProgress that
 * starts at the top and sweeps clockwise, the progress number centred low in the ring, and a fixed
 * title above it. All geometry comes from the constant 136dp width and height and the 23dp stroke
 * set in the field initialisers, not from the view's measured size. init builds the paints and
 * text positions once. setProgress redraws from the UI thread, and setProgressNotInUiThread posts
 * the redraw so it can be called from other threads.
 */
package com.valnovio.mm.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import com.valnovio.mm.utils.UiUtils;

public class CircleProgressBar extends View {


    Paint mBarBgpaint;
    private Paint mBarFgpaint;
    private Paint mTitleTextpaint;
    private Paint mValueTextpaint;

    /**
     * 最大进度
     */
    private int maxProgress = 100;
    /**
     * 当前进度
     */
    private int progress = 100;
    /**
     * 进度条宽度
     */
    private int progressStrokeWidth = UiUtils.dp2px(getContext(), 23);
    private String mTitleText;
    private int mTitleTextPositionX;
    private int mTitleTextPositionY;
    private int mValueTextPositionY;
    /**
     * Field initialisers run after super(context, attrs) returns, so getContext() is already set
     * here, and they have finished before the constructor body calls init, which reads them.
     */
    private int width = UiUtils.dp2px(getContext(), 136);
    private int height = UiUtils.dp2px(getContext(), 136);
    RectF oval;


    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {

        

        oval = new RectF();
        // The oval is inset by half the stroke on every side because a stroke is centred on its
        // path, so the ring's outer edge touches the 136dp bounds. Integer division drops the half
        // pixel when the stroke width in pixels is odd.
        oval.left = progressStrokeWidth/2;
        oval.top = progressStrokeWidth/2;
        oval.right = width - progressStrokeWidth/2;
        oval.bottom = height - progressStrokeWidth/2;

        mBarBgpaint = new Paint();
        mBarBgpaint.setAntiAlias(true);
        mBarBgpaint.setColor(0xffe1e1e1);
        mBarBgpaint.setStrokeWidth(progressStrokeWidth);
        mBarBgpaint.setStyle(Paint.Style.STROKE);

        mBarFgpaint = new Paint();
        mBarFgpaint.setAntiAlias(true);
        mBarFgpaint.setStrokeWidth(progressStrokeWidth);
        mBarFgpaint.setStyle(Paint.Style.STROKE);

        // The gradient is centred at 68dp, half of the 136dp size. The matrix rotates it by -90
        // degrees so the colour seam sits at the top, where the arc begins, and the colours run
        // from the start of the arc to its end.
        SweepGradient sw = new SweepGradient(UiUtils.dp2px(getContext(), 68), UiUtils.dp2px(getContext(), 68), new int[]{0xffffa764, 0xfffd3a34}, null);
        Matrix ma = new Matrix();
        ma.setRotate(-90, UiUtils.dp2px(getContext(), 68), UiUtils.dp2px(getContext(), 68));
        sw.setLocalMatrix(ma);
        mBarFgpaint.setShader(sw);

        mValueTextpaint = new Paint();
        mValueTextpaint.setAntiAlias(true);
        mValueTextpaint.setColor(0xff00afe1);
        mValueTextpaint.setStrokeWidth(1);
        mValueTextpaint.setStyle(Paint.Style.FILL);
        mValueTextpaint.setTextSize(UiUtils.dp2px(getContext(), 24));
        // "height - +" is simply height minus 47dp, which puts the value's text baseline 47dp
        // above the bottom edge.
        mValueTextPositionY = height - + UiUtils.dp2px(getContext(), 47);

        mTitleTextpaint = new Paint();
        mTitleTextpaint.setAntiAlias(true);
        mTitleTextpaint.setColor(0xff646464);
        mTitleTextpaint.setStrokeWidth(1);
        mTitleTextpaint.setStyle(Paint.Style.FILL);
        mTitleTextpaint.setTextSize(UiUtils.dp2px(getContext(), 14));
        mTitleText = "开心指数";
        // The title never changes, so its x position is worked out once: half the width minus half
        // the measured text width centres it.
        mTitleTextPositionX = (int) (width/2 - mTitleTextpaint.measureText(mTitleText, 0, mTitleText.length())/2);
        mTitleTextPositionY = UiUtils.dp2px(getContext(), 60);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The foreground arc sweeps 360 × progress / maxProgress degrees, starting at -90 (the
        // top). For example, progress 45 of 100 gives a 162-degree arc.
        canvas.drawColor(Color.TRANSPARENT);
        //背景圆;
        canvas.drawArc(oval, 0, 360, false, mBarBgpaint);
        //绘制进度前景色圆弧
        canvas.drawArc(oval, -90, 360*((float)progress/maxProgress), false, mBarFgpaint);
        //绘制进度文字
        String text = String.valueOf(progress);
        // The value text is measured again on every draw because its length changes with progress.
        int textWidth = (int) mValueTextpaint.measureText(text, 0, text.length());

        canvas.drawText(text, width /2 - textWidth /2, mValueTextPositionY, mValueTextpaint);
        canvas.drawText(mTitleText, mTitleTextPositionX, mTitleTextPositionY, mTitleTextpaint);
    }



    public int getMaxProgress() {
        return maxProgress;
    }

    /**
     * This setter does not call invalidate, so a new maximum only appears at the next redraw.
     */
    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
    }

    /**
     * Must be called on the UI thread because it uses invalidate. progress is not clamped and is
     * shown as text exactly as given.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    /**
     * 在非UI线程调用
     */
    public void setProgressNotInUiThread(int progress) {
        this.progress = progress;
        postInvalidate();
    }

}
