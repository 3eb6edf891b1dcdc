package hk.com.cynerex.android.projects.andesfit.graph;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GridLabelRenderer;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import hk.com.cynerex.android.projects.andesfit.R;
import hk.com.cynerex.android.projects.andesfit.graph.point.VirtualDataPoint;
import hk.com.cynerex.android.projects.andesfit.graph.series.HorizontalLineSeries;
import hk.com.cynerex.android.projects.andesfit.graph.series.MeasurePointsGraphSeries;

import java.util.List;

public class GraphUtils {
        /**
         * Initializes graph theme
         */
        public static void initGraphTheme(GraphView graphView) {
                Context ctx = graphView.getContext();
                Resources res = ctx.getResources();

                // init grid label renderer
                graphView.getGridLabelRenderer().setLabelFormatter(new MeasureDateAsXAxisLabelFormatter(ctx));
                graphView.getGridLabelRenderer().setPadding((int)res.getDimension(R.dimen.graph_small_window_padding));
                graphView.getGridLabelRenderer().setGridColor(res.getColor(R.color.graph_grid_line));
                graphView.getGridLabelRenderer().setGridStyle(GridLabelRenderer.GridStyle.HORIZONTAL);
                graphView.getGridLabelRenderer().setTextSize(res.getDimension(R.dimen.graph_text_size_default));
                graphView.getGridLabelRenderer().setHorizontalLabelsColor(res.getColor(R.color.graph_text_default));
                graphView.getGridLabelRenderer().setHighlightZeroLines(false);
                graphView.getGridLabelRenderer().setVerticalLabelsColor(res.getColor(R.color.graph_text_default));
                graphView.getGridLabelRenderer().setVerticalLabelsAlign(Paint.Align.LEFT);

                graphView.getGridLabelRenderer().setVerticalLabelsSecondScaleColor(res.getColor(R.color.graph_text_default));
                graphView.getGridLabelRenderer().setVerticalLabelsSecondScaleAlign(Paint.Align.LEFT);

                graphView.getGridLabelRenderer().reloadStyles();
        }

        /**
         * Converts data point list to a data point array (DataPoint[]).
         *
         * <p>if the list is empty, a virtual data point will be added</p>
         *
         * @param dataPointList list of DataPoint
         *
         * @return a data point array (DataPoint[])
         */
        public static DataPoint[] makeDataPointArray(List<DataPoint> dataPointList) {
                // An empty list yields a single VirtualDataPoint rather than an empty array, so a
                // series always has at least one point.
                if (dataPointList.size() > 0) {
                        return dataPointList.toArray(new DataPoint[dataPointList.size()]);
                }
                else {
                        return new DataPoint[] {
                                new VirtualDataPoint()
                        };
                }
        }

        /**
         * Creates a new instance of {@link LineGraphSeries}
         *
         * @param graphResources resources of resource bundle
         * @param strokeColorResId color id from graphResources
         *
         * @return a LineGraphSeries instance with datapoint array initialized
         */
        public static LineGraphSeries<DataPoint> makeLineGraphSeries(Resources graphResources, int strokeColorResId) {
                // always add 1 dummy data point
                LineGraphSeries<DataPoint> graphSeries = new LineGraphSeries<>(
                        new DataPoint[] { new DataPoint(0.0d, 0d) }
                );

                Paint paint = new Paint();
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStyle(Paint.Style.STROKE);
                paint.setAntiAlias(true);
                paint.setStrokeWidth((int)graphResources.getDimension(R.dimen.graph_series_thickness));
                // Resource ids are positive, so 0 or a negative value selects the default series
                // colour.
                if (strokeColorResId > 0) {
                        paint.setColor(graphResources.getColor(strokeColorResId));
                }
                else {
                        paint.setColor(graphResources.getColor(R.color.graph_series_default));
                }

                graphSeries.setCustomPaint(paint);

                return graphSeries;
        }

        /**
         * Creates a new instance of {@link MeasurePointsGraphSeries}
         *
         * @return a MeasurePointsGraphSeries instance with datapoint array initialized
         */
        public static MeasurePointsGraphSeries<DataPoint> makeMeasurePointsGraphSeries(Resources graphResources) {
                // always add 1 dummy data point
                MeasurePointsGraphSeries<DataPoint> graphSeries =
                        new MeasurePointsGraphSeries<>(
                                new DataPoint[]{new DataPoint(0d, 0d)}
                        );

                graphSeries.setTextColor(graphResources.getColor(R.color.graph_point_text));
                graphSeries.setTextSize(graphResources.getDimension(R.dimen.graph_point_text_size));

                return graphSeries;
        }

        /**
         * Creates a new instance of {@link HorizontalLineSeries}
         *
         * @param graphResources resources of resource bundle
         *
         * @return a HorizontalLineSeries instance
         */
        public static HorizontalLineSeries<DataPoint> makeHorizontalLineSeries(Resources graphResources) {
                HorizontalLineSeries<DataPoint> series = new HorizontalLineSeries<>();
                series.setColor(graphResources.getColor(R.color.graph_horizontal_warning_line));
                series.setThickness((int)graphResources.getDimension(R.dimen.graph_horizontal_warning_line_thickness));
                return series;
        }
}
