/*
 * Stand-in for the AChartEngine chart library: a View drawing a chart plainly with Canvas, either
 * an XY chart (bars, lines, scatter points over axes) or a pie.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Unlike the library's view, this one draws no chart title or legend and has no touch handling, so
 * the chart cannot be zoomed, panned or clicked.
 */
public class GraphicalView extends View {
	/** Bar width as a share of one x unit. */
	private static final double BAR_WIDTH = 0.3;

	private final XYMultipleSeriesDataset mDataset;
	private final String[] mTypes;
	private final CategorySeries mPieSeries;
	private final DefaultRenderer mRenderer;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mDensity;

	/**
	 * The library's constructors are public and take a chart object; these are package-private, so
	 * only ChartFactory builds the view.
	 */
	GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, String[] types) {
		super(context);
		mDataset = dataset;
		mRenderer = renderer;
		mTypes = types;
		mPieSeries = null;
		mDensity = context.getResources().getDisplayMetrics().density;
	}

	GraphicalView(Context context, CategorySeries series, DefaultRenderer renderer) {
		super(context);
		mDataset = null;
		mTypes = null;
		mRenderer = renderer;
		mPieSeries = series;
		mDensity = context.getResources().getDisplayMetrics().density;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mPieSeries != null) {
			drawPie(canvas);
		} else {
			drawXY(canvas, (XYMultipleSeriesRenderer) mRenderer);
		}
	}

	private float labelsTextSize() {
		return mRenderer.getLabelsTextSize() > 0 ? mRenderer.getLabelsTextSize() : 12 * mDensity;
	}

	private void drawPie(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		int count = mPieSeries.getItemCount();
		double total = 0;
		for (int i = 0; i < count; i++) {
			total += Math.abs(mPieSeries.getValue(i));
		}
		if (count == 0 || total == 0 || mRenderer.getSeriesRendererCount() == 0) {
			return;
		}
		float cx = width / 2f;
		float cy = height / 2f;
		float radius = Math.min(width, height) * 0.35f;
		RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
		mPaint.setTextSize(labelsTextSize());
		float angle = -90;
		for (int i = 0; i < count; i++) {
			float sweep = (float) (Math.abs(mPieSeries.getValue(i)) * 360 / total);
			SimpleSeriesRenderer slice = mRenderer.getSeriesRendererAt(i % mRenderer.getSeriesRendererCount());
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(slice.getColor());
			canvas.drawArc(oval, angle, sweep, true, mPaint);
			// The slice's label sits just outside the circle, at the middle of its arc.
			double mid = Math.toRadians(angle + sweep / 2);
			float lx = (float) (cx + Math.cos(mid) * radius * 1.08);
			float ly = (float) (cy + Math.sin(mid) * radius * 1.08);
			mPaint.setColor(0xff666666);
			mPaint.setTextAlign(Math.cos(mid) >= 0 ? Paint.Align.LEFT : Paint.Align.RIGHT);
			canvas.drawText(mPieSeries.getCategory(i), lx, ly + mPaint.getTextSize() / 3, mPaint);
			angle += sweep;
		}
	}

	private void drawXY(Canvas canvas, XYMultipleSeriesRenderer renderer) {
		int width = getWidth();
		int height = getHeight();
		int[] margins = renderer.getMargins();
		float left = margins[1];
		float top = margins[0];
		float right = width - margins[3];
		float labelsSize = labelsTextSize();
		// Room under the plot for the x labels.
		float bottom = height - margins[2] - (renderer.getXLabels() > 0 ? labelsSize + renderer.getXLabelsPadding() : 0);
		if (right <= left || bottom <= top) {
			return;
		}
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(renderer.getMarginsColor());
		canvas.drawRect(0, 0, width, height, mPaint);
		mPaint.setColor(renderer.getBackgroundColor());
		canvas.drawRect(left, top, right, bottom, mPaint);

		double[] range = range(renderer);
		double xMin = range[0], xMax = range[1], yMin = range[2], yMax = range[3];
		double xScale = (right - left) / (xMax - xMin);
		double yScale = (bottom - top) / (yMax - yMin);

		// Y labels and horizontal grid lines.
		mPaint.setTextSize(labelsSize);
		int yLabels = renderer.getYLabels();
		// Y labels are yLabels + 1 evenly spaced values, where the library picks rounded steps:
		// yMin 0, yMax 7 and 5 labels give 0, 1.4, 2.8, 4.2, 5.6 and 7.
		for (int i = 0; yLabels > 0 && i <= yLabels; i++) {
			double value = yMin + (yMax - yMin) * i / yLabels;
			float y = (float) (bottom - (value - yMin) * yScale);
			if (renderer.isShowGridX()) {
				mPaint.setColor(renderer.getGridColor());
				canvas.drawLine(left, y, right, y, mPaint);
			}
			// Y labels use the x label colour, while the library sets y label colours separately,
			// per scale.
			mPaint.setColor(renderer.getXLabelsColor());
			mPaint.setTextAlign(renderer.getYLabelsAlign());
			float x = renderer.getYLabelsAlign() == Paint.Align.LEFT ? left + renderer.getYLabelsPadding()
					: left - renderer.getYLabelsPadding();
			canvas.drawText(format(renderer.getYLabelFormat(), value), x,
					y + labelsSize / 3 - renderer.getYLabelsVerticalPadding(), mPaint);
		}
		// X labels at the whole x values of the range.
		if (renderer.getXLabels() > 0) {
			mPaint.setColor(renderer.getXLabelsColor());
			mPaint.setTextAlign(renderer.getXLabelsAlign());
			for (double value = Math.ceil(xMin); value <= xMax; value++) {
				float x = (float) (left + (value - xMin) * xScale);
				canvas.drawText(format(renderer.getXLabelFormat(), value), x,
						bottom + renderer.getXLabelsPadding() + labelsSize, mPaint);
			}
		}
		// Axes.
		mPaint.setStrokeWidth(mDensity);
		mPaint.setColor(renderer.getXAxisColor());
		float zeroY = (float) (bottom - (Math.max(yMin, Math.min(0, yMax)) - yMin) * yScale);
		canvas.drawLine(left, zeroY, right, zeroY, mPaint);
		mPaint.setColor(renderer.getYAxisColor());
		canvas.drawLine(left, top, left, bottom, mPaint);

		canvas.save();
		canvas.clipRect(left, top - labelsSize * 2, right, bottom);
		int count = Math.min(mDataset.getSeriesCount(), Math.min(mTypes.length, renderer.getSeriesRendererCount()));
		for (int s = 0; s < count; s++) {
			XYSeries series = mDataset.getSeriesAt(s);
			SimpleSeriesRenderer seriesRenderer = renderer.getSeriesRendererAt(s);
			String type = mTypes[s];
			mPaint.setColor(seriesRenderer.getColor());
			Path line = new Path();
			for (int i = 0; i < series.getItemCount(); i++) {
				double xv = series.getX(i);
				double yv = series.getY(i);
				float x = (float) (left + (xv - xMin) * xScale);
				float y = (float) (bottom - (yv - yMin) * yScale);
				if ("Bar".equals(type)) {
					float half = (float) (BAR_WIDTH * xScale / 2);
					mPaint.setStyle(Paint.Style.FILL);
					canvas.drawRect(x - half, Math.min(y, zeroY), x + half, Math.max(y, zeroY), mPaint);
				} else if ("Line".equals(type)) {
					if (i == 0) {
						line.moveTo(x, y);
					} else {
						line.lineTo(x, y);
					}
				} else if ("Scatter".equals(type)) {
					boolean fill = seriesRenderer instanceof XYSeriesRenderer
							&& ((XYSeriesRenderer) seriesRenderer).isFillPoints();
					mPaint.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
					canvas.drawCircle(x, y, 3 * mDensity, mPaint);
				}
				if (seriesRenderer.isDisplayChartValues()) {
					drawValue(canvas, seriesRenderer, yv, x, yv < 0 ? y : y - 4 * mDensity);
					mPaint.setColor(seriesRenderer.getColor());
				}
			}
			if ("Line".equals(type)) {
				float lineWidth = seriesRenderer instanceof XYSeriesRenderer
						? ((XYSeriesRenderer) seriesRenderer).getLineWidth() : 0;
				mPaint.setStyle(Paint.Style.STROKE);
				mPaint.setStrokeWidth(lineWidth > 0 ? lineWidth : mDensity);
				canvas.drawPath(line, mPaint);
				mPaint.setStrokeWidth(mDensity);
			}
		}
		canvas.restore();
	}

	private void drawValue(Canvas canvas, SimpleSeriesRenderer renderer, double value, float x, float y) {
		float size = renderer.getChartValuesTextSize() > 0 ? renderer.getChartValuesTextSize() : 10 * mDensity;
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setTextSize(size);
		mPaint.setTextAlign(renderer.getChartValuesTextAlign());
		canvas.drawText(format(renderer.getChartValuesFormat(), value), x, value < 0 ? y + size : y, mPaint);
	}

	/** xMin, xMax, yMin, yMax: the renderer's bounds, or the data's where none is set. */
	private double[] range(XYMultipleSeriesRenderer renderer) {
		double xMin = Double.MAX_VALUE, xMax = -Double.MAX_VALUE, yMin = Double.MAX_VALUE, yMax = -Double.MAX_VALUE;
		for (int s = 0; s < mDataset.getSeriesCount(); s++) {
			XYSeries series = mDataset.getSeriesAt(s);
			for (int i = 0; i < series.getItemCount(); i++) {
				xMin = Math.min(xMin, series.getX(i));
				xMax = Math.max(xMax, series.getX(i));
				yMin = Math.min(yMin, series.getY(i));
				yMax = Math.max(yMax, series.getY(i));
			}
		}
		double[] range = new double[] {
				Double.isNaN(renderer.getXAxisMin()) ? xMin : renderer.getXAxisMin(),
				Double.isNaN(renderer.getXAxisMax()) ? xMax : renderer.getXAxisMax(),
				Double.isNaN(renderer.getYAxisMin()) ? yMin : renderer.getYAxisMin(),
				Double.isNaN(renderer.getYAxisMax()) ? yMax : renderer.getYAxisMax() };
		// An empty or flat range (e.g. all values 0) is widened so the scale stays finite.
		for (int i = 0; i < 4; i += 2) {
			if (range[i] == Double.MAX_VALUE) {
				range[i] = 0;
				range[i + 1] = 1;
			}
			if (!(range[i + 1] > range[i])) {
				range[i + 1] = range[i] + 1;
			}
		}
		return range;
	}

	private static String format(NumberFormat format, double value) {
		if (format == null) {
			return new DecimalFormat("#.##").format(value);
		}
		String text = format.format(value);
		return text == null ? "" : text;
	}
}
