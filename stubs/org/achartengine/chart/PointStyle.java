/*
 * Stand-in for the AChartEngine chart library: marker shapes for scatter points.
 */
package org.achartengine.chart;

public enum PointStyle {
	CIRCLE
}
