/*
 * Shows a card box's learning statistics in two stages. First it reads per-level card counts from
 * CardDatabase into the shared counts array. From those it fills one text row per level, a pie
 * graph of the non-empty levels and an overall percentage from ScoreCalculator. Then, through
 * AsyncTask.execute, it requests a statistics JSON and, in the response listener, draws three line
 * charts: card status by level over time, daily effort, and progress. The context field set in
 * onAttach and the rootView inflated in onCreateView must both exist before initStatistics or
 * updateStatistics runs.
 */
package com.belvifen.cards.fragments;

import timber.log.Timber;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import app.db.CardDatabase;
import app.images.ImageLoader;
import app.net.AuthenticatedStringRequest;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import com.echo.holographlibrary.PieGraph;
import com.echo.holographlibrary.PieSlice;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.belvifen.cards.R;
import com.belvifen.cards.activity.ActivityMain;
import com.belvifen.cards.activity.BaseCardActivity;
import com.belvifen.cards.core.AppPrefs;
import com.belvifen.cards.core.ScoreCalculator;
import com.belvifen.cards.util.HtmlUtils;
import com.belvifen.cards.util.TypefaceHelper;

import lecho.lib.hellocharts.formatter.SimpleAxisValueFormatter;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.Viewport;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.view.LineChartView;

public class FragmentStatistics extends Fragment {

    private View rootView;
    /**
     * Set by either onAttach overload and used for colors, the database, prefs and the request, so
     * it must be set before initStatistics runs.
     */
    private Context context;

	/**
	 * Each chart view and its data are looked up and rebuilt by its draw method on every response;
	 * these fields only keep the latest ones.
	 */
	private LineChartView progressChart;
	private LineChartData progressData;

	private LineChartView effortChart;
	private LineChartData effortData;

	private LineChartView cardStatusChart;
	private LineChartData cardStatusData;

    /**
     * Resolved from resources on each initStatistics call and shared by the pie slices and all
     * three line charts; in the charts known0 colors wrong answers and notPlayed new cards.
     */
    private int colorKnown5;
    private int colorKnown4;
    private int colorKnown3;
    private int colorKnown2;
    private int colorKnown1;
    private int colorKnown0;
    private int colorNotPlayed;

	/**
	 * Holds two values in turn, and ends as the sum of all seven counts that is passed to
	 * ScoreCalculator.
	 */
	private long totalCount;
	/**
	 * Slots 0 to 5 hold the count per known level, with 5 being the five-or-more row, and slot 6
	 * holds the not-learned cards; fillCountRow writes them and the pie graph and total read them.
	 */
	private int[] counts = new int[7];
	/**
	 * Reset on each initStatistics and summed only from the level rows' percentages, not from the
	 * not-learned row.
	 */
	private int percentSum;

    /**
     * Read from AppPrefs on each initStatistics; the draw methods then hide or wire the pro
     * buttons from it.
     */
    private boolean isPro = false;

    /**
     * Reloads everything for another card box. It is only valid after onCreateView, because every
     * step writes into rootView; loadStatistics leaves a null or empty number out of the URL.
     */
    public void updateStatistics(String cardBoxNbr) {
        initStatistics(cardBoxNbr);
    }

    /**
     * Both overloads store the same context; older platforms call only the Activity version, so
     * keeping both ensures context is set on every API level.
     */
    @Override
    public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = activity;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Timber.d("Recreating FragmentStatistics");

        // rootView must be assigned before initStatistics, which looks up every row, the pie graph
        // and the pro buttons in it.
        rootView = inflater.inflate(R.layout.activity_statistics, container, false);

        // Starts with no box number; updateStatistics later passes one.
        initStatistics(null);

        ((BaseCardActivity)getActivity()).clearActionBarButtons();
        // The host activity must be a BaseCardActivity, otherwise the cast just above throws
        // ClassCastException.
        return rootView;
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Draws one filled series per level from the eight parallel arrays, with index j as the x
	 * position, and labels the x axis from allLabels. allLabels sets the point count, so every
	 * other array needs at least that many entries, or get throws IndexOutOfBoundsException, which
	 * the catch in onResponse turns into a toast. maxValue tracks the largest single value of any
	 * series and only sizes the y axis labels.
	 */
	private void drawCardStatusChart(JsonArray allLabels, JsonArray allNew, JsonArray allWrong, JsonArray allOne, JsonArray allTwo, JsonArray allThree, JsonArray allFour, JsonArray allFive) {

		Timber.d("Drawing the chart.");

		int valuesCount = allLabels.size();

		cardStatusChart = (LineChartView) rootView.findViewById(R.id.testChart);
        // For pro users the chart is made fully opaque and its pro button hidden; otherwise the
        // button stays and a tap opens ActivityMain with the gotoShopMerchant extra set to 0. The
        // same block is repeated in each draw method.
        if( isPro ) {
            cardStatusChart.setAlpha(1f);
            rootView.findViewById(R.id.cardStatusDevelopment_proButton).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.cardStatusDevelopment_proButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ActivityMain.class);
                    intent.putExtra("gotoShopMerchant", 0);
                    startActivity(intent);
                }
            });
        }

		List<Line> lines = new ArrayList<Line>();
		List<AxisValue> maxAxisPoints = new ArrayList<AxisValue>();

		List<PointValue> maxLineValues = new ArrayList<PointValue>();
		double value = 0;
		double maxValue = 0;

        // Series are added from five down to new, so the list order is five, four, three, two,
        // one, wrong, new.
        for (int j = 0; j < valuesCount; ++j) {
            maxLineValues.add(new PointValue(j, (float) allFive.get(j).getAsInt()));
            value = allFive.get(j).getAsInt();
            maxValue = Math.max(value, maxValue);
        }
        // setCubic is called twice and the later false wins, so every line has straight segments;
        // area transparency 255 makes the filled area fully opaque.
        Line maxLine = new Line(maxLineValues);
        maxLine.setColor(colorKnown5);
        maxLine.setCubic(true);
        maxLine.setHasPoints(false);
        maxLine.setFilled(true);
        maxLine.setAreaTransparency(255);
		maxLine.setCubic(false);
        lines.add(maxLine);

        {
            List<PointValue> lineValues = new ArrayList<PointValue>();
            for (int j = 0; j < valuesCount; ++j) {
                lineValues.add(new PointValue(j, (float) allFour.get(j).getAsInt()));
                value = allFour.get(j).getAsInt();
                maxValue = Math.max(value, maxValue);
            }
            Line line = new Line(lineValues);
            line.setColor(colorKnown4);
            line.setCubic(true);
            line.setHasPoints(false);
            line.setFilled(true);
            line.setAreaTransparency(255);
			line.setCubic(false);
            lines.add(line);
        }

        {
            List<PointValue> lineValues = new ArrayList<PointValue>();
            for (int j = 0; j < valuesCount; ++j) {
                lineValues.add(new PointValue(j, (float) allThree.get(j).getAsInt()));
                value = allThree.get(j).getAsInt();
                maxValue = Math.max(value, maxValue);
            }
            Line line = new Line(lineValues);
            line.setColor(colorKnown3);
            line.setCubic(true);
            line.setHasPoints(false);
            line.setFilled(true);
            line.setAreaTransparency(255);
			line.setCubic(false);
            lines.add(line);
        }

        {
            List<PointValue> lineValues = new ArrayList<PointValue>();
            for (int j = 0; j < valuesCount; ++j) {
                value = allTwo.get(j).getAsInt();
                lineValues.add(new PointValue(j, (float) allTwo.get(j).getAsInt()));
                maxValue = Math.max(value, maxValue);
            }
            Line line = new Line(lineValues);
            line.setColor(colorKnown2);
            line.setCubic(true);
            line.setHasPoints(false);
            line.setFilled(true);
            line.setAreaTransparency(255);
			line.setCubic(false);
            lines.add(line);
        }

        {
            List<PointValue> lineValues = new ArrayList<PointValue>();
            for (int j = 0; j < valuesCount; ++j) {
                value = allOne.get(j).getAsInt();
                lineValues.add(new PointValue(j, (float) allOne.get(j).getAsInt()));
                maxValue = Math.max(value, maxValue);
            }
            Line line = new Line(lineValues);
            line.setColor(colorKnown1);
            line.setCubic(true);
            line.setHasPoints(false);
            line.setFilled(true);
            line.setAreaTransparency(255);
			line.setCubic(false);
            lines.add(line);
        }

        {
            List<PointValue> lineValues = new ArrayList<PointValue>();
            for (int j = 0; j < valuesCount; ++j) {
                value = allWrong.get(j).getAsInt();
                lineValues.add(new PointValue(j, (float) allWrong.get(j).getAsInt()));
                maxValue = Math.max(value, maxValue);
            }
            Line line = new Line(lineValues);
            line.setColor(colorKnown0);
            line.setCubic(true);
            line.setHasPoints(false);
            line.setFilled(true);
            line.setAreaTransparency(255);
			line.setCubic(false);
            lines.add(line);
        }

        {
            List<PointValue> lineValues = new ArrayList<PointValue>();

            for (int i = 0; i < valuesCount; ++i) {
                lineValues.add(new PointValue(i, (float) allNew.get(i).getAsInt()));
                value = allNew.get(i).getAsInt();
                maxValue = Math.max(value, maxValue);

                // Axis labels are built only in this last loop, one AxisValue per x position
                // carrying the text from allLabels.
                AxisValue maxAxisPoint = new AxisValue(i);
                maxAxisPoint.setLabel(allLabels.get(i).getAsString());
                maxAxisPoints.add(maxAxisPoint);
            }

            Line line = new Line(lineValues);
            line.setColor(colorNotPlayed);
            line.setCubic(true);
            line.setHasPoints(false);
            line.setCubic(false);
            line.setFilled(true);
            line.setAreaTransparency(255);
            lines.add(line);
        }

		cardStatusData = new LineChartData();
		cardStatusData.setLines(lines);

		SimpleAxisValueFormatter formatter = new SimpleAxisValueFormatter();
		formatter.setDecimalDigitsNumber(0);

		Axis axisY = new Axis();
		axisY.setHasLines(false);
		axisY.setTextColor(ContextCompat.getColor(context, R.color.belvifen_font_gray_dark));
		axisY.setLineColor(ContextCompat.getColor(context, R.color.belvifen_font_gray_dark));
		// Width in characters of the largest value: a peak of 1234 gives 4, and all-zero or empty
		// series give 1 from the string 0.
		axisY.setMaxLabelChars(String.valueOf((int)maxValue).length());
		axisY.setFormatter(formatter);
		Axis axisX = new Axis(maxAxisPoints);
		axisX.setHasLines(false);
		axisX.setTextColor(ContextCompat.getColor(context, R.color.belvifen_font_gray_dark));
		axisX.setLineColor(ContextCompat.getColor(context, R.color.belvifen_font_gray_dark));
		axisX.setHasTiltedLabels(true);
		axisX.setMaxLabelChars(6);
		cardStatusData.setAxisXBottom(axisX);
		cardStatusData.setAxisYLeft(axisY);

		Timber.d("Redrawing cardStatusDevelopmentChart!");

        cardStatusChart.setLineChartData(cardStatusData);

		// Viewport for the Line Chart
		Viewport viewport = new Viewport(cardStatusChart.getMaximumViewport());
		// The maximum viewport is read after setLineChartData so it reflects the new data. A new
		// Viewport built from it is widened by 5% of its height above and below. For bottom 0 and
		// top 200, h is 200 and the offset 10, giving -10 to 210, which keeps peaks and the
		// baseline off the chart's edges.
		float h = viewport.height();
		float topBottomOffset = h*0.05f;
		viewport.top = viewport.top+topBottomOffset;
		viewport.bottom = viewport.bottom-topBottomOffset;
		cardStatusChart.setMaximumViewport(viewport);
        cardStatusChart.setCurrentViewport(viewport);
    }

	/**
	 * Draws three filled series per x position of allLabels, in the order wrong, partially,
	 * correct. Unlike the card status chart it leaves area transparency at the library default.
	 * Labels come from the first loop, and maxValue again only sizes the y axis labels.
	 */
	private void drawEffortChart(JsonArray allLabels, JsonArray allWrong, JsonArray allCorrect, JsonArray allPartially) {

		int valuesCount = allLabels.size();

		effortChart = (LineChartView) rootView.findViewById(R.id.effortChart);
        if( isPro ) {
            effortChart.setAlpha(1f);
            rootView.findViewById(R.id.effort_proButton).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.effort_proButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ActivityMain.class);
                    intent.putExtra("gotoShopMerchant", 0);
                    startActivity(intent);
                }
            });
        }

		List<Line> lines = new ArrayList<Line>();
		List<AxisValue> maxAxisPoints = new ArrayList<AxisValue>();

		double value = 0;
		double maxValue = 0;

        {
            List<PointValue> wrongValues = new ArrayList<PointValue>();
            for (int j = 0; j < valuesCount; ++j) {
                wrongValues.add(new PointValue(j, (float) allWrong.get(j).getAsInt()));
                value = allWrong.get(j).getAsInt();
                maxValue = Math.max(value, maxValue);

                AxisValue maxAxisPoint = new AxisValue(j);
                maxAxisPoint.setLabel(allLabels.get(j).getAsString());
                maxAxisPoints.add(maxAxisPoint);
            }
            Line wrongLine = new Line(wrongValues);
			wrongLine.setColor(colorKnown0);
			wrongLine.setCubic(true);
			wrongLine.setHasPoints(false);
			wrongLine.setFilled(true);
			wrongLine.setCubic(false);
			lines.add(wrongLine);
        }

        {
            List<PointValue> partiallyValues = new ArrayList<PointValue>();
            for (int j = 0; j < valuesCount; ++j) {
                partiallyValues.add(new PointValue(j, (float) allPartially.get(j).getAsInt()));
                value = allPartially.get(j).getAsInt();
                maxValue = Math.max(value, maxValue);
            }
            Line partiallyLine = new Line(partiallyValues);
			partiallyLine.setColor(colorKnown1);
			partiallyLine.setCubic(true);
			partiallyLine.setHasPoints(false);
			partiallyLine.setFilled(true);
			partiallyLine.setCubic(false);
			lines.add(partiallyLine);
        }

        {
            List<PointValue> correctValues = new ArrayList<PointValue>();
            for (int j = 0; j < valuesCount; ++j) {
                correctValues.add(new PointValue(j, (float) allCorrect.get(j).getAsInt()));
                value = allCorrect.get(j).getAsInt();
                maxValue = Math.max(value, maxValue);
            }
            Line correctLine = new Line(correctValues);
			correctLine.setColor(colorKnown5);
			correctLine.setCubic(true);
			correctLine.setHasPoints(false);
			correctLine.setFilled(true);
			correctLine.setCubic(false);
			lines.add(correctLine);
        }

        effortData = new LineChartData();
        effortData.setLines(lines);

		SimpleAxisValueFormatter formatter = new SimpleAxisValueFormatter();
		formatter.setDecimalDigitsNumber(0);

		Axis axisY = new Axis();
		axisY.setHasLines(false);
		axisY.setTextColor(ContextCompat.getColor(context, R.color.belvifen_font_gray_dark));
		axisY.setLineColor(ContextCompat.getColor(context, R.color.belvifen_font_gray_dark));
		axisY.setMaxLabelChars(String.valueOf((int)maxValue).length());
		axisY.setFormatter(formatter);
		Axis axisX = new Axis(maxAxisPoints);
		axisX.setHasLines(false);
		axisX.setTextColor(ContextCompat.getColor(context, R.color.belvifen_font_gray_dark));
		axisX.setLineColor(ContextCompat.getColor(context, R.color.belvifen_font_gray_dark));
		axisX.setHasTiltedLabels(true);
		axisX.setMaxLabelChars(6);
		effortData.setAxisXBottom(axisX);
		effortData.setAxisYLeft(axisY);

		effortChart.setLineChartData(effortData);

		// Viewport for the Line Chart
		Viewport viewport = new Viewport(effortChart.getMaximumViewport());
		// Same 5% padding as the card status chart: a range of 0 to 50 becomes -2.5 to 52.5.
		float h = viewport.height();
		float topBottomOffset = h*0.05f;
		viewport.top = viewport.top+topBottomOffset;
		viewport.bottom = viewport.bottom-topBottomOffset;
		effortChart.setMaximumViewport(viewport);
		effortChart.setCurrentViewport(viewport);
	}

	/**
	 * Draws the single correct series from the progress object, one point and one axis label per
	 * entry of allLabels, so allCorrect must be at least as long.
	 */
	private void drawProgressChart(JsonArray allLabels, JsonArray allCorrect) {

		int valuesCount = allLabels.size();

		progressChart = (LineChartView) rootView.findViewById(R.id.progressChart);

        if( isPro ) {
            progressChart.setAlpha(1f);
            rootView.findViewById(R.id.progress_proButton).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.progress_proButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ActivityMain.class);
                    intent.putExtra("gotoShopMerchant", 0);
                    startActivity(intent);
                }
            });
        }

		List<Line> lines = new ArrayList<Line>();
		List<AxisValue> maxAxisPoints = new ArrayList<AxisValue>();

		double value = 0;
		double maxValue = 0;

		List<PointValue> correctValues = new ArrayList<PointValue>();
		for (int j = 0; j < valuesCount; ++j) {
			correctValues.add(new PointValue(j, (float)allCorrect.get(j).getAsInt()));
			Timber.d("Progress values: Adding: "+allCorrect.get(j).getAsInt());
			value = allCorrect.get(j).getAsInt();
			maxValue = Math.max(value, maxValue);

			AxisValue maxAxisPoint = new AxisValue(j);
			maxAxisPoint.setLabel(allLabels.get(j).getAsString());
			maxAxisPoints.add(maxAxisPoint);
		}
		Line correctLine = new Line(correctValues);
		correctLine.setColor(colorKnown5);
		correctLine.setCubic(true);
		correctLine.setHasPoints(false);
		correctLine.setFilled(true);
		correctLine.setCubic(false);
		lines.add(correctLine);

		progressData = new LineChartData();
		progressData.setLines(lines);

		SimpleAxisValueFormatter formatter = new SimpleAxisValueFormatter();
		formatter.setDecimalDigitsNumber(0);

		Axis axisY = new Axis();
		axisY.setHasLines(false);
		axisY.setTextColor(ContextCompat.getColor(context, R.color.belvifen_font_gray_dark));
		axisY.setLineColor(ContextCompat.getColor(context, R.color.belvifen_font_gray_dark));
		axisY.setMaxLabelChars(String.valueOf((int)maxValue).length());
		axisY.setFormatter(formatter);
		Axis axisX = new Axis(maxAxisPoints);
		axisX.setHasLines(false);
		axisX.setTextColor(ContextCompat.getColor(context, R.color.belvifen_font_gray_dark));
		axisX.setLineColor(ContextCompat.getColor(context, R.color.belvifen_font_gray_dark));
		axisX.setHasTiltedLabels(true);
		axisX.setMaxLabelChars(6);
		progressData.setAxisXBottom(axisX);
		progressData.setAxisYLeft(axisY);

		progressChart.setLineChartData(progressData);

		// Viewport for the Line Chart
		Viewport viewport = new Viewport(progressChart.getMaximumViewport());
		// The same 5% widening as in the other two charts, applied after the data is set.
		float h = viewport.height();
		float topBottomOffset = h*0.05f;
		viewport.top = viewport.top+topBottomOffset;
		viewport.bottom = viewport.bottom-topBottomOffset;
		progressChart.setMaximumViewport(viewport);
		progressChart.setCurrentViewport(viewport);
	}

	/**
	 * Runs synchronously up to the pie graph and total, then queues loadStatistics through
	 * AsyncTask.execute, so the counts appear before any chart. Every call rebuilds the colors,
	 * rows and slices from scratch, which lets updateStatistics switch boxes.
	 */
	private void initStatistics(final String cardBoxNbr) {

        isPro = AppPrefs.isProActive(context);
        // Hiding the pro buttons here too means they stay hidden even when the request fails and
        // no draw method runs.
        if( isPro ) {
            rootView.findViewById(R.id.effort_proButton).setVisibility(View.GONE);
            rootView.findViewById(R.id.progress_proButton).setVisibility(View.GONE);
            rootView.findViewById(R.id.cardStatusDevelopment_proButton).setVisibility(View.GONE);
        }

		Timber.d("Init statistics for cardBoxNbr: " + cardBoxNbr);

        colorKnown5 = ContextCompat.getColor(context, R.color.known5times);
        colorKnown4 = ContextCompat.getColor(context, R.color.known4times);
        colorKnown3 = ContextCompat.getColor(context, R.color.known3times);
        colorKnown2 = ContextCompat.getColor(context, R.color.known2times);
        colorKnown1 = ContextCompat.getColor(context, R.color.known1times);
        colorKnown0 = ContextCompat.getColor(context, R.color.known0times);
        colorNotPlayed = ContextCompat.getColor(context, R.color.notplayed);

		percentSum = 0;

		// This first total comes from the database and is only the divisor for the per-row
		// percentages in fillCountRow. It must be set before those calls, because it is replaced
		// by the sum of the counts once the rows are filled.
		totalCount = CardDatabase.getInstance(context).getCardCount(cardBoxNbr);
				
		// Each row passes its counts slot and its known level. The not-learned row uses slot 6
		// with level -1, and fillCountRow recognises it by its txtCountNL id rather than by the
		// level.
		fillCountRow(cardBoxNbr, 0, 0, R.id.icoKnown0, R.id.txtKnown0, R.id.icoCards0, R.id.txtCount0, R.id.txtCount0Percent);
		fillCountRow(cardBoxNbr, 1, 1, R.id.icoKnown1, R.id.txtKnown1, R.id.icoCards1, R.id.txtCount1, R.id.txtCount1Percent);
		fillCountRow(cardBoxNbr, 2, 2, R.id.icoKnown2, R.id.txtKnown2, R.id.icoCards2, R.id.txtCount2, R.id.txtCount2Percent);
		fillCountRow(cardBoxNbr, 3, 3, R.id.icoKnown3, R.id.txtKnown3, R.id.icoCards3, R.id.txtCount3, R.id.txtCount3Percent);
		fillCountRow(cardBoxNbr, 4, 4, R.id.icoKnown4, R.id.txtKnown4, R.id.icoCards4, R.id.txtCount4, R.id.txtCount4Percent);
		fillCountRow(cardBoxNbr, 5, 5, R.id.icoKnown5More, R.id.txtKnown5More, R.id.icoCards5More, R.id.txtCount5More, R.id.txtCount5MorePercent);
		fillCountRow(cardBoxNbr, 6, -1, R.id.icoKnownNL, R.id.txtKnownNL, R.id.icoCardsNL, R.id.txtCountNL, R.id.txtCountNLPercent);

		PieGraph pg = (PieGraph)rootView.findViewById(R.id.graph);
		// Old slices are cleared first so a repeat call does not build on those of the previous
		// box.
		pg.removeSlices();

        ArrayList<PieSlice> slices = new ArrayList<PieSlice>();

		// 34 dp is converted to pixels through the display density: at density 2.0 the ring is 68
		// px thick, and the int cast drops any fraction, so density 2.75 gives 93.
		float thicknessInDp = 34;
		float scale = context.getResources().getDisplayMetrics().density;
        int thickness = (int) (thicknessInDp * scale);
		pg.setThickness(thickness);

		// 5+
        PieSlice slice = new PieSlice();
        slice.setColor(colorKnown5);
		slice.setValue(this.counts[5]);
        if( slice.getValue() > 0 ) slices.add(slice);

		// 4
        slice = new PieSlice();
        slice.setColor(colorKnown4);
		slice.setValue(this.counts[4]);
		if( slice.getValue() > 0 ) slices.add(slice);

		// 3
        slice = new PieSlice();
        slice.setColor(colorKnown3);
		slice.setValue(this.counts[3]);
		if( slice.getValue() > 0 ) slices.add(slice);

		// 2
        slice = new PieSlice();
        slice.setColor(colorKnown2);
		slice.setValue(this.counts[2]);
		if( slice.getValue() > 0 ) slices.add(slice);

		// 1
        slice = new PieSlice();
        slice.setColor(colorKnown1);
		slice.setValue(this.counts[1]);
		if( slice.getValue() > 0 ) slices.add(slice);

		// 0
        slice = new PieSlice();
        slice.setColor(colorKnown0);
		slice.setValue(this.counts[0]);
		if( slice.getValue() > 0 ) slices.add(slice);

		// NL
        slice = new PieSlice();
        slice.setColor(colorNotPlayed);
		slice.setValue(this.counts[6]);
		if( slice.getValue() > 0 ) slices.add(slice);

		pg.setSlices(slices);

		// The sum of the seven counts, not the database figure, is what ScoreCalculator receives,
		// together with the counts of levels five down to one. Levels zero and not learned only
		// enter through this total.
		totalCount = this.counts[6] + this.counts[0] + this.counts[1] + this.counts[2] + this.counts[3] + this.counts[4] + this.counts[5];
		double total = ScoreCalculator.computePercentage(counts[5], counts[4], counts[3], counts[2], counts[1], totalCount);
		Timber.d("*** Werte zur Berechnung des Gesamtstatus: ");
		Timber.d("0: "+counts[0]);
		Timber.d("1: "+counts[1]);
		Timber.d("2: "+counts[2]);
		Timber.d("3: "+counts[3]);
		Timber.d("4: "+counts[4]);
		Timber.d("5: "+counts[5]);
		Timber.d("6: "+counts[6]);
		Timber.d("ALL: "+totalCount);

		// DecimalFormat with # rounds to a whole number, half-even by default: 42.5 shows 42 and
		// 43.5 shows 44. A result of 0 or below, or NaN, keeps the default 0.
		DecimalFormat formatter = new DecimalFormat("#");
		String percent = "0";
		if( total > 0 ) {
			percent = formatter.format(total);
		}

		TypefaceHelper.setHtml(rootView.findViewById(R.id.txtTotalProgressCount), percent + "%");
		TypefaceHelper.setRegularFont(rootView.findViewById(R.id.txtTotalProgress));

        // loadStatistics only builds and hands off the request, and the charts are drawn later in
        // its listener. cardBoxNbr is final so this Runnable can capture it.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                loadStatistics(cardBoxNbr);
            }
        });
	}

    private void loadStatistics(final String cardBoxNbr) {

        // The box number is appended as a path segment when one is given: box 12 requests
        // statisticsUrl/12, while null or empty requests the base URL.
        String url = AppPrefs.statisticsUrl;

        if( cardBoxNbr != null && !cardBoxNbr.equals("") ) {
            url = url + "/" + cardBoxNbr;
        }

        // The success listener parses the whole response and draws the charts in the order card
        // status, effort, progress; the error listener only shows a toast.
        AuthenticatedStringRequest statisticsRequest = new AuthenticatedStringRequest(context, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Timber.d("*** loadStatistics got: "+response);

                try {
                    Gson gson = new Gson();

                    // Expected shape: cardStatusDevelopment with labels, new, wrong and one to
                    // five arrays; effort.days with labels, wrong, correct and partially; progress
                    // with labels and correct.
                    JsonObject root = gson.fromJson(response, JsonObject.class);

                    // Daten einfüllen für das cardstatusdevelopment
                    JsonObject giantJson = root.getAsJsonObject("cardStatusDevelopment");

                    JsonArray allLabels = giantJson.getAsJsonArray("labels");
                    JsonArray allNew = giantJson.getAsJsonArray("new");
                    JsonArray allWrong = giantJson.getAsJsonArray("wrong");
                    JsonArray allOne = giantJson.getAsJsonArray("one");
                    JsonArray allTwo = giantJson.getAsJsonArray("two");
                    JsonArray allThree = giantJson.getAsJsonArray("three");
                    JsonArray allFour = giantJson.getAsJsonArray("four");
                    JsonArray allFive = giantJson.getAsJsonArray("five");

                    // Each chart is drawn before the next section is parsed, so a failure in a
                    // later section leaves the earlier charts already drawn.
                    drawCardStatusChart(allLabels, allNew, allWrong, allOne, allTwo, allThree, allFour, allFive);

                    // Daten einfüllen für das effort
                    giantJson = root.getAsJsonObject("effort").getAsJsonObject("days");

                    allLabels = giantJson.getAsJsonArray("labels");
                    allWrong = giantJson.getAsJsonArray("wrong");
                    JsonArray allCorrect = giantJson.getAsJsonArray("correct");
                    JsonArray allPartially = giantJson.getAsJsonArray("partially");

                    drawEffortChart(allLabels, allWrong, allCorrect, allPartially);

                    // Daten einfüllen für das progress
                    giantJson = root.getAsJsonObject("progress");

                    allLabels = giantJson.getAsJsonArray("labels");
                    allCorrect = giantJson.getAsJsonArray("correct");

                    drawProgressChart(allLabels, allCorrect);

                } catch (JsonSyntaxException | IllegalStateException | NullPointerException | IndexOutOfBoundsException e) {

                    // A missing key yields null from getAsJsonObject or getAsJsonArray and then a
                    // NullPointerException, and short arrays give an IndexOutOfBoundsException.
                    // Both, like malformed JSON, end here with a toast, and the remaining charts
                    // are not updated.
                    HtmlUtils.showToast(context.getString(R.string.could_not_fetch_statistics), context);

                    // report the error to Crashlytics
                    try {
                        // getInstance can throw when Firebase was not initialized; that is caught
                        // so a reporting failure cannot escape the listener.
                        FirebaseCrashlytics.getInstance().recordException(e);
                    } catch( Exception ex ) {
                        Timber.e("Fabric was not yet initialized!");
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                // Network and HTTP failures reported by Volley only show the toast; nothing is
                // recorded to Crashlytics and the charts are left untouched.
                HtmlUtils.showToast(context.getString(R.string.could_not_fetch_statistics), context);
            }
        });

        // Nothing is drawn here; all chart work waits for the listeners attached above.
        ImageLoader.getInstance(context).addAuthenticatedRequest(statisticsRequest);
    }

	/**
	 * Fills one level row. It stores the database count in counts[index], writes the count and its
	 * share of totalCount, colors the level icon and sets fonts. totalCount must already hold the
	 * database total, which initStatistics sets just before.
	 */
	private void fillCountRow(String cardBoxNbr, int index, int known, int iconKnown, int txtKnown, int icoCard, int txtCount, int txtPercent) {

		// Make Gradient
        GradientDrawable shape =  new GradientDrawable();
        // The oval badge takes the level's color from AppPrefs, with the not-learned row passing
        // known -1; its size is 200 by 200 pixels.
        shape.setColor(ContextCompat.getColor(context, AppPrefs.getKnownColorRes(known)));
        shape.setShape(GradientDrawable.OVAL);
        shape.setSize(200, 200);

		TypefaceHelper.setRegularFont(rootView.findViewById(txtKnown));

		String total = "0";
		// The not-learned row is chosen by its text view id; it queries with the first argument
		// true and level 0 instead of its known value.
		if (txtCount == R.id.txtCountNL) {
			long count = CardDatabase.getInstance(this.context).getKnownCardCount(true, 0, cardBoxNbr);
			this.counts[index] = (int) count;

			// Worked case: 30 cards of 120 give 25.0 and show 25%. With totalCount 0 and a zero
			// count the result is NaN, which fails the test below and shows 0%.
			double percent = (double) count / (double) this.totalCount * 100;
			DecimalFormat formatter = new DecimalFormat("#");

			if (percent > 0) {
				total = formatter.format(percent);
			}

			TypefaceHelper.setHtml(rootView.findViewById(txtCount), "" + count);
		} else {
			long count = CardDatabase.getInstance(this.context).getKnownCardCount(false, known, cardBoxNbr);

			// The long count is narrowed to int for the counts array.
			this.counts[index] = (int) count;


			Timber.d("Index "+index+": Count "+count + " of " + this.totalCount);
			double percent = (double) count / (double) this.totalCount * 100;
			DecimalFormat formatter = new DecimalFormat("#");

			if (percent > 0) {
				total = formatter.format(percent);
			}

            // The compound assignment casts the int-plus-double sum back to int, so the fraction
            // is dropped each time: 12.9 then 30.4 give 12 then 42.
            this.percentSum += percent;

			TypefaceHelper.setHtml(rootView.findViewById(txtCount), "" + count);
		}

		// In both branches the percent text stays 0 unless the share was above zero.
		TypefaceHelper.setHtml(rootView.findViewById(txtPercent), total + "%");
		TypefaceHelper.setIconFont(rootView.findViewById(icoCard));

        // Colorize Areas
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            // setBackground exists from API 16 on; older devices use setBackgroundDrawable, which
            // sets the same background.
            rootView.findViewById(iconKnown).setBackground(shape);
        } else {
            rootView.findViewById(iconKnown).setBackgroundDrawable(shape);
        }
	}

}
