/*
 * Crop widget. The bitmap is fitted and centred inside the view (mImageRect), and a crop frame
 * (mCropRect) in view coordinates is kept inside that area. A touch-down picks a mode by
 * hit-testing the corners first and then the frame's interior. Later moves either shift the frame
 * or drag one corner while the opposite corner stays fixed. getCroppedImage maps the frame back to
 * bitmap pixels using the ratio of bitmap width to displayed width. Any change of bitmap, aspect
 * flag or view size recomputes both rectangles and resets the frame.
 */
package com.valnovio.mm.ui.cropimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a bitmap fitted into the view with a crop frame on top. Dragging inside the frame moves it,
 * dragging a corner resizes it (kept square when the aspect ratio is fixed).
 */
public class CropImageView extends View {

	private Bitmap mBitmap;
	private boolean mFixAspectRatio;
	/** 图片在控件中的显示区域 */
	private final RectF mImageRect = new RectF();
	/** 裁剪框（控件坐标） */
	private final RectF mCropRect = new RectF();
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	/**
	 * Half-width of the square touch zone around each corner, in pixels: 24 dp, so 72 px at
	 * density 3. It also sizes the border stroke and the corner dots.
	 */
	private final float mHandleSize;
	/**
	 * Smallest frame side a corner drag asks for, 48 dp.
	 */
	private final float mMinSize;

	private static final int NONE = 0, MOVE = 1, TOP_LEFT = 2, TOP_RIGHT = 3, BOTTOM_LEFT = 4, BOTTOM_RIGHT = 5;
	private int mMode = NONE;
	private float mLastX, mLastY;

	public CropImageView(Context context) {
		this(context, null);
	}

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		mHandleSize = 24 * density;
		mMinSize = 48 * density;
	}

	public void setImageBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
		resetCropRect();
		invalidate();
	}

	public Bitmap getImageBitmap() {
		return mBitmap;
	}

	public void setFixedAspectRatio(boolean fixAspectRatio) {
		mFixAspectRatio = fixAspectRatio;
		resetCropRect();
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		resetCropRect();
	}

	private void resetCropRect() {
		// The view size is 0 before layout. onSizeChanged calls this again once the size is known.
		if (mBitmap == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		// The smaller ratio fits the whole bitmap. For example, a 1000x500 bitmap in a 500x500
		// view gives scale 0.5, so the image area is 500x250 with top 125.
		float scale = Math.min((float) getWidth() / mBitmap.getWidth(), (float) getHeight() / mBitmap.getHeight());
		float w = mBitmap.getWidth() * scale;
		float h = mBitmap.getHeight() * scale;
		float left = (getWidth() - w) / 2;
		float top = (getHeight() - h) / 2;
		mImageRect.set(left, top, left + w, top + h);
		// 默认裁剪框为图片中间的80%
		float cw = w * 0.8f;
		float ch = h * 0.8f;
		if (mFixAspectRatio) {
			// Square mode takes the shorter side, so the 400x200 frame from the example above
			// becomes 200x200.
			cw = ch = Math.min(cw, ch);
		}
		mCropRect.set(mImageRect.centerX() - cw / 2, mImageRect.centerY() - ch / 2,
				mImageRect.centerX() + cw / 2, mImageRect.centerY() + ch / 2);
	}

	/** The part of the bitmap inside the crop frame. */
	public Bitmap getCroppedImage() {
		if (mBitmap == null || mImageRect.width() == 0) {
			return null;
		}
		// One factor serves both axes because the fit keeps the aspect ratio. With a factor of 2,
		// a frame starting 50 px right of the image's left edge starts at bitmap x 100.
		float scale = mBitmap.getWidth() / mImageRect.width();
		int x = Math.max(0, (int) ((mCropRect.left - mImageRect.left) * scale));
		int y = Math.max(0, (int) ((mCropRect.top - mImageRect.top) * scale));
		// Width and height are clipped to what is left of the bitmap after the offset, so rounding
		// cannot reach past its edge.
		int w = Math.min(mBitmap.getWidth() - x, (int) (mCropRect.width() * scale));
		int h = Math.min(mBitmap.getHeight() - y, (int) (mCropRect.height() * scale));
		if (w <= 0 || h <= 0) {
			return null;
		}
		return Bitmap.createBitmap(mBitmap, x, y, w, h);
	}

	/** Turns the bitmap by 90 degrees clockwise. */
	public void rotateImage() {
		if (mBitmap == null) {
			return;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(90);
		// The rotated copy goes through setImageBitmap, so the image area and the crop frame are
		// rebuilt for the swapped width and height.
		setImageBitmap(Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBitmap == null) {
			return;
		}
		canvas.drawBitmap(mBitmap, null, mImageRect, mPaint);
		// 裁剪框外变暗
		Paint shade = new Paint();
		shade.setColor(0x99000000);
		// Four strips darken the image outside the frame: full-width strips above and below it,
		// then the left and right pieces beside it.
		canvas.drawRect(mImageRect.left, mImageRect.top, mImageRect.right, mCropRect.top, shade);
		canvas.drawRect(mImageRect.left, mCropRect.bottom, mImageRect.right, mImageRect.bottom, shade);
		canvas.drawRect(mImageRect.left, mCropRect.top, mCropRect.left, mCropRect.bottom, shade);
		canvas.drawRect(mCropRect.right, mCropRect.top, mImageRect.right, mCropRect.bottom, shade);
		Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
		border.setColor(Color.WHITE);
		border.setStyle(Paint.Style.STROKE);
		border.setStrokeWidth(mHandleSize / 12);
		canvas.drawRect(mCropRect, border);
		border.setStyle(Paint.Style.FILL);
		float r = mHandleSize / 4;
		canvas.drawCircle(mCropRect.left, mCropRect.top, r, border);
		canvas.drawCircle(mCropRect.right, mCropRect.top, r, border);
		canvas.drawCircle(mCropRect.left, mCropRect.bottom, r, border);
		canvas.drawCircle(mCropRect.right, mCropRect.bottom, r, border);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mBitmap == null) {
			return false;
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mMode = hitTest(x, y);
			mLastX = x;
			mLastY = y;
			// Returning false when the touch misses the frame declines the gesture, so this view
			// gets no moves for it.
			return mMode != NONE;
		case MotionEvent.ACTION_MOVE:
			if (mMode == MOVE) {
				// Moving uses the step since the last event, while resizing uses the finger's
				// absolute position.
				move(x - mLastX, y - mLastY);
			} else if (mMode != NONE) {
				resize(x, y);
			}
			mLastX = x;
			mLastY = y;
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mMode = NONE;
			return true;
		}
		return false;
	}

	private int hitTest(float x, float y) {
		// Corners are tested before the interior, so a touch near a corner resizes even when it
		// lies inside the frame.
		if (near(x, y, mCropRect.left, mCropRect.top)) {
			return TOP_LEFT;
		} else if (near(x, y, mCropRect.right, mCropRect.top)) {
			return TOP_RIGHT;
		} else if (near(x, y, mCropRect.left, mCropRect.bottom)) {
			return BOTTOM_LEFT;
		} else if (near(x, y, mCropRect.right, mCropRect.bottom)) {
			return BOTTOM_RIGHT;
		} else if (mCropRect.contains(x, y)) {
			return MOVE;
		}
		return NONE;
	}

	private boolean near(float x, float y, float px, float py) {
		return Math.abs(x - px) <= mHandleSize && Math.abs(y - py) <= mHandleSize;
	}

	private void move(float dx, float dy) {
		// The step is clamped so the frame cannot leave the image area. For example, with 10 px
		// left before the right edge, a dx of 30 becomes 10.
		dx = Math.max(mImageRect.left - mCropRect.left, Math.min(dx, mImageRect.right - mCropRect.right));
		dy = Math.max(mImageRect.top - mCropRect.top, Math.min(dy, mImageRect.bottom - mCropRect.bottom));
		mCropRect.offset(dx, dy);
	}

	/** Moves the dragged corner to (x, y); the opposite corner stays put. */
	private void resize(float x, float y) {
		boolean left = mMode == TOP_LEFT || mMode == BOTTOM_LEFT;
		boolean top = mMode == TOP_LEFT || mMode == TOP_RIGHT;
		float fixedX = left ? mCropRect.right : mCropRect.left;
		float fixedY = top ? mCropRect.bottom : mCropRect.top;
		// 可用的最大宽高
		float maxW = left ? fixedX - mImageRect.left : mImageRect.right - fixedX;
		float maxH = top ? fixedY - mImageRect.top : mImageRect.bottom - fixedY;
		// Each side is the finger's distance from the fixed corner, capped by the room up to the
		// image edge and raised to mMinSize.
		float w = Math.max(mMinSize, Math.min(Math.abs(x - fixedX), maxW));
		float h = Math.max(mMinSize, Math.min(Math.abs(y - fixedY), maxH));
		if (mFixAspectRatio) {
			// Square mode takes the larger side, then caps it at the room available in both
			// directions.
			w = h = Math.min(Math.max(w, h), Math.min(maxW, maxH));
		}
		w = Math.min(w, maxW);
		h = Math.min(h, maxH);
		// For left or top drags, the frame extends from the fixed corner toward smaller
		// coordinates.
		mCropRect.set(left ? fixedX - w : fixedX, top ? fixedY - h : fixedY, left ? fixedX : fixedX + w, top ? fixedY : fixedY + h);
	}
}
