/*
 * Draws a square viewfinder over the image. The bands above and below a centered square as wide as
 * the view are filled black, and the square is outlined in translucent orange.
 */
package com.valnovio.mm.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

public class DrawImageView extends ImageView {

  Paint paint = new Paint();

  public DrawImageView(Context context, AttributeSet attr) {
    super(context, attr);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // 得到Imageview的宽和高
    int Iwidth = this.getWidth();
    int Iheight = this.getHeight();
    paint.setAntiAlias(true);
    paint.setColor(0xFF000000);
    paint.setStyle(Style.FILL);
    paint.setStrokeWidth(1);
    paint.setAlpha(255);
    // Band height is (height - width) / 2; a 1080 x 1920 view gets black bands over rows 0-420 and
    // 1500-1920 and its outline over rows 420-1500.
    Rect rect = new Rect(0, 0, Iwidth, (Iheight - Iwidth) / 2);
    canvas.drawRect(rect, paint);
    rect = new Rect(0, (Iheight - Iwidth) / 2 + Iwidth, Iwidth, Iheight);
    canvas.drawRect(rect, paint);

    paint.setAntiAlias(true);
    paint.setColor(0xFFFF8A00);
    paint.setStyle(Style.STROKE);
    paint.setStrokeWidth((float) 2.5);
    // Called after setColor, this replaces the color's alpha, so the outline is drawn at 100 of
    // 255.
    paint.setAlpha(100);
    rect = new Rect(0, (Iheight - Iwidth) / 2, Iwidth, (Iheight - Iwidth) / 2
        + Iwidth);
    canvas.drawRect(rect, paint);
  }
}
