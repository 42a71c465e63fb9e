package com.belvifen.cards.fragments;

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

import app.db.CardDatabase;
import app.images.ImageLoader;
import app.net.AuthenticatedStringRequest;

import c.a.b.u;
import c.b.b.i_2;
import c.b.b.o;
import c.b.b.t;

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

import e.a.a.f.b_2;
import e.a.a.f.c_2;
import e.a.a.f.e_2;
import e.a.a.f.f_2;
import e.a.a.f.g_2;
import e.a.a.f.j_2;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.view.LineChartView;

public class FragmentStatistics extends Fragment {

    private View rootView;
    private Context context;

	private LineChartView progressChart;
	private f_2 progressData;

	private LineChartView effortChart;
	private f_2 effortData;

	private LineChartView cardStatusChart;
	private f_2 cardStatusData;

    private int colorKnown5;
    private int colorKnown4;
    private int colorKnown3;
    private int colorKnown2;
    private int colorKnown1;
    private int colorKnown0;
    private int colorNotPlayed;

	private long totalCount;
	private int[] counts = new int[7];
	private int percentSum;

    private boolean isPro = false;

    /**
     * Reloads counts, pie and charts for another box, using the same view.
     */
    public void updateStatistics(String cardBoxNbr) {
        initStatistics(cardBoxNbr);
    }

    /**
     * Older platform versions call only this overload; both overloads store the same context.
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
        i.a.a.a("Recreating FragmentStatistics");

        // rootView must exist before initStatistics, which looks up all views through it.
        rootView = inflater.inflate(R.layout.activity_statistics, container, false);

        // null loads statistics without a box suffix on the request URL.
        initStatistics(null);

        ((BaseCardActivity)getActivity()).clearActionBarButtons();
        return rootView;
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	private void drawCardStatusChart(i_2 allLabels, i_2 allNew, i_2 allWrong, i_2 allOne, i_2 allTwo, i_2 allThree, i_2 allFour, i_2 allFive) {

		i.a.a.a("Drawing the chart.");

		// Every series is read at indices 0 to labels.size()-1, so each array must have at least
		// as many entries as labels.
		int valuesCount = allLabels.size();

		cardStatusChart = (LineChartView) rootView.findViewById(R.id.testChart);
        if( isPro ) {
            cardStatusChart.setAlpha(1f);
            rootView.findViewById(R.id.cardStatusDevelopment_proButton).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.cardStatusDevelopment_proButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ActivityMain.class);
                    // ActivityMain reads this extra to open the shop; the value passed is always
                    // 0.
                    intent.putExtra("gotoShopMerchant", 0);
                    startActivity(intent);
                }
            });
        }

		// Lines are added from known five times down to never played, each with its own level
		// colour.
		List<e_2> lines = new ArrayList<e_2>();
		List<c_2> maxAxisPoints = new ArrayList<c_2>();

		List<g_2> maxLineValues = new ArrayList<g_2>();
		double value = 0;
		double maxValue = 0;

        for (int j = 0; j < valuesCount; ++j) {
            maxLineValues.add(new g_2(j, (float) allFive.r(j).f()));
            value = allFive.r(j).f();
            maxValue = Math.max(value, maxValue);
        }
        e_2 maxLine = new e_2(maxLineValues);
        maxLine.t(colorKnown5);
        maxLine.u(true);
        maxLine.w(false);
        maxLine.v(true);
        maxLine.s(255);
		maxLine.u(false);
        lines.add(maxLine);

        {
            List<g_2> lineValues = new ArrayList<g_2>();
            for (int j = 0; j < valuesCount; ++j) {
                lineValues.add(new g_2(j, (float) allFour.r(j).f()));
                value = allFour.r(j).f();
                maxValue = Math.max(value, maxValue);
            }
            e_2 line = new e_2(lineValues);
            line.t(colorKnown4);
            line.u(true);
            line.w(false);
            line.v(true);
            line.s(255);
			line.u(false);
            lines.add(line);
        }

        {
            List<g_2> lineValues = new ArrayList<g_2>();
            for (int j = 0; j < valuesCount; ++j) {
                lineValues.add(new g_2(j, (float) allThree.r(j).f()));
                value = allThree.r(j).f();
                maxValue = Math.max(value, maxValue);
            }
            e_2 line = new e_2(lineValues);
            line.t(colorKnown3);
            line.u(true);
            line.w(false);
            line.v(true);
            line.s(255);
			line.u(false);
            lines.add(line);
        }

        {
            List<g_2> lineValues = new ArrayList<g_2>();
            for (int j = 0; j < valuesCount; ++j) {
                value = allTwo.r(j).f();
                lineValues.add(new g_2(j, (float) allTwo.r(j).f()));
                maxValue = Math.max(value, maxValue);
            }
            e_2 line = new e_2(lineValues);
            line.t(colorKnown2);
            line.u(true);
            line.w(false);
            line.v(true);
            line.s(255);
			line.u(false);
            lines.add(line);
        }

        {
            List<g_2> lineValues = new ArrayList<g_2>();
            for (int j = 0; j < valuesCount; ++j) {
                value = allOne.r(j).f();
                lineValues.add(new g_2(j, (float) allOne.r(j).f()));
                maxValue = Math.max(value, maxValue);
            }
            e_2 line = new e_2(lineValues);
            line.t(colorKnown1);
            line.u(true);
            line.w(false);
            line.v(true);
            line.s(255);
			line.u(false);
            lines.add(line);
        }

        {
            List<g_2> lineValues = new ArrayList<g_2>();
            for (int j = 0; j < valuesCount; ++j) {
                value = allWrong.r(j).f();
                lineValues.add(new g_2(j, (float) allWrong.r(j).f()));
                maxValue = Math.max(value, maxValue);
            }
            e_2 line = new e_2(lineValues);
            line.t(colorKnown0);
            line.u(true);
            line.w(false);
            line.v(true);
            line.s(255);
			line.u(false);
            lines.add(line);
        }

        {
            List<g_2> lineValues = new ArrayList<g_2>();

            for (int i = 0; i < valuesCount; ++i) {
                lineValues.add(new g_2(i, (float) allNew.r(i).f()));
                value = allNew.r(i).f();
                maxValue = Math.max(value, maxValue);

                // X-axis labels are collected only in this last loop, one per label index, so they
                // are attached once.
                c_2 maxAxisPoint = new c_2(i);
                maxAxisPoint.c(allLabels.r(i).k());
                maxAxisPoints.add(maxAxisPoint);
            }

            e_2 line = new e_2(lineValues);
            line.t(colorNotPlayed);
            line.u(true);
            line.w(false);
            line.u(false);
            line.v(true);
            line.s(255);
            lines.add(line);
        }

		cardStatusData = new f_2();
		cardStatusData.r(lines);

		e.a.a.c.c_2 formatter = new e.a.a.c.c_2();
		formatter.c(0);

		b_2 axisY = new b_2();
		axisY.o(false);
		axisY.s(R.color.belvifen_font_gray_dark);
		axisY.q(R.color.belvifen_font_gray_dark);
		// Passes the digit count of the largest value over all lines; for example, a maximum of
		// 1234 gives 4. maxValue starts at 0, so with no data or only negative data the count is
		// 1.
		axisY.r(String.valueOf((int)maxValue).length());
		axisY.n(formatter);
		b_2 axisX = new b_2(maxAxisPoints);
		axisX.o(false);
		axisX.s(R.color.belvifen_font_gray_dark);
		axisX.q(R.color.belvifen_font_gray_dark);
		axisX.p(true);
		axisX.r(6);
		cardStatusData.m(axisX);
		cardStatusData.n(axisY);

		i.a.a.a("Redrawing cardStatusDevelopmentChart!");

        cardStatusChart.setLineChartData(cardStatusData);

		// Viewport for the Line Chart
		j_2 viewport = new j_2(cardStatusChart.getMaximumViewport());
		// Moves c up and e down by 5% of a(), after the chart data is set so the computed maximum
		// viewport is used. For example, a() = 200 shifts each by 10.
		float h = viewport.a();
		float topBottomOffset = h*0.05f;
		viewport.c = viewport.c+topBottomOffset;
		viewport.e = viewport.e-topBottomOffset;
		// Maximum and current viewport get the same bounds, so the chart opens showing the whole
		// widened range.
		cardStatusChart.setMaximumViewport(viewport);
        cardStatusChart.setCurrentViewport(viewport);
    }

	private void drawEffortChart(i_2 allLabels, i_2 allWrong, i_2 allCorrect, i_2 allPartially) {

		int valuesCount = allLabels.size();

		// For pro users the chart is shown fully opaque and the upsell button is hidden. Otherwise
		// the button opens the shop in ActivityMain.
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

		List<e_2> lines = new ArrayList<e_2>();
		List<c_2> maxAxisPoints = new ArrayList<c_2>();

		double value = 0;
		double maxValue = 0;

        {
            List<g_2> wrongValues = new ArrayList<g_2>();
            for (int j = 0; j < valuesCount; ++j) {
                wrongValues.add(new g_2(j, (float) allWrong.r(j).f()));
                value = allWrong.r(j).f();
                maxValue = Math.max(value, maxValue);

                // Labels are collected together with the wrong series, one axis point per label
                // index.
                c_2 maxAxisPoint = new c_2(j);
                maxAxisPoint.c(allLabels.r(j).k());
                maxAxisPoints.add(maxAxisPoint);
            }
            e_2 wrongLine = new e_2(wrongValues);
			wrongLine.t(colorKnown0);
			wrongLine.u(true);
			wrongLine.w(false);
			wrongLine.v(true);
			wrongLine.u(false);
			lines.add(wrongLine);
        }

        {
            List<g_2> partiallyValues = new ArrayList<g_2>();
            for (int j = 0; j < valuesCount; ++j) {
                partiallyValues.add(new g_2(j, (float) allPartially.r(j).f()));
                value = allPartially.r(j).f();
                maxValue = Math.max(value, maxValue);
            }
            e_2 partiallyLine = new e_2(partiallyValues);
			partiallyLine.t(colorKnown1);
			partiallyLine.u(true);
			partiallyLine.w(false);
			partiallyLine.v(true);
			partiallyLine.u(false);
			lines.add(partiallyLine);
        }

        {
            List<g_2> correctValues = new ArrayList<g_2>();
            for (int j = 0; j < valuesCount; ++j) {
                correctValues.add(new g_2(j, (float) allCorrect.r(j).f()));
                value = allCorrect.r(j).f();
                maxValue = Math.max(value, maxValue);
            }
            e_2 correctLine = new e_2(correctValues);
			correctLine.t(colorKnown5);
			correctLine.u(true);
			correctLine.w(false);
			correctLine.v(true);
			correctLine.u(false);
			lines.add(correctLine);
        }

        effortData = new f_2();
        effortData.r(lines);

		e.a.a.c.c_2 formatter = new e.a.a.c.c_2();
		formatter.c(0);

		b_2 axisY = new b_2();
		axisY.o(false);
		axisY.s(R.color.belvifen_font_gray_dark);
		axisY.q(R.color.belvifen_font_gray_dark);
		// Digit count of the largest value among wrong, partially and correct; for example, 57
		// gives 2.
		axisY.r(String.valueOf((int)maxValue).length());
		axisY.n(formatter);
		b_2 axisX = new b_2(maxAxisPoints);
		axisX.o(false);
		axisX.s(R.color.belvifen_font_gray_dark);
		axisX.q(R.color.belvifen_font_gray_dark);
		axisX.p(true);
		axisX.r(6);
		effortData.m(axisX);
		effortData.n(axisY);

		effortChart.setLineChartData(effortData);

		// Viewport for the Line Chart
		j_2 viewport = new j_2(effortChart.getMaximumViewport());
		float h = viewport.a();
		float topBottomOffset = h*0.05f;
		viewport.c = viewport.c+topBottomOffset;
		viewport.e = viewport.e-topBottomOffset;
		effortChart.setMaximumViewport(viewport);
		effortChart.setCurrentViewport(viewport);
	}

	private void drawProgressChart(i_2 allLabels, i_2 allCorrect) {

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

		List<e_2> lines = new ArrayList<e_2>();
		List<c_2> maxAxisPoints = new ArrayList<c_2>();

		double value = 0;
		double maxValue = 0;

		List<g_2> correctValues = new ArrayList<g_2>();
		for (int j = 0; j < valuesCount; ++j) {
			correctValues.add(new g_2(j, (float)allCorrect.r(j).f()));
			i.a.a.a(FragmentStatistics.class.toString(), "Progress values: Adding: "+allCorrect.r(j).f());
			value = allCorrect.r(j).f();
			maxValue = Math.max(value, maxValue);

			c_2 maxAxisPoint = new c_2(j);
			maxAxisPoint.c(allLabels.r(j).k());
			maxAxisPoints.add(maxAxisPoint);
		}
		e_2 correctLine = new e_2(correctValues);
		correctLine.t(colorKnown5);
		correctLine.u(true);
		correctLine.w(false);
		correctLine.v(true);
		correctLine.u(false);
		lines.add(correctLine);

		progressData = new f_2();
		progressData.r(lines);

		e.a.a.c.c_2 formatter = new e.a.a.c.c_2();
		formatter.c(0);

		b_2 axisY = new b_2();
		axisY.o(false);
		axisY.s(R.color.belvifen_font_gray_dark);
		axisY.q(R.color.belvifen_font_gray_dark);
		// Digit count of the largest correct value; with no data it is the length of "0", which is
		// 1.
		axisY.r(String.valueOf((int)maxValue).length());
		axisY.n(formatter);
		b_2 axisX = new b_2(maxAxisPoints);
		axisX.o(false);
		axisX.s(R.color.belvifen_font_gray_dark);
		axisX.q(R.color.belvifen_font_gray_dark);
		axisX.p(true);
		axisX.r(6);
		progressData.m(axisX);
		progressData.n(axisY);

		progressChart.setLineChartData(progressData);

		// Viewport for the Line Chart
		j_2 viewport = new j_2(progressChart.getMaximumViewport());
		float h = viewport.a();
		float topBottomOffset = h*0.05f;
		viewport.c = viewport.c+topBottomOffset;
		viewport.e = viewport.e-topBottomOffset;
		progressChart.setMaximumViewport(viewport);
		progressChart.setCurrentViewport(viewport);
	}

	private void initStatistics(final String cardBoxNbr) {

        // Pro buttons are hidden here already, before the charts arrive, so they do not flash
        // while the request runs.
        isPro = AppPrefs.isProActive(context);
        if( isPro ) {
            rootView.findViewById(R.id.effort_proButton).setVisibility(View.GONE);
            rootView.findViewById(R.id.progress_proButton).setVisibility(View.GONE);
            rootView.findViewById(R.id.cardStatusDevelopment_proButton).setVisibility(View.GONE);
        }

		i.a.a.a("Init statistics for cardBoxNbr: " + cardBoxNbr);

        // Colours are reloaded on every call, because the draw methods, run later from the
        // response, use these fields.
        colorKnown5 = b.g.e.a.d(context, R.color.known5times);
        colorKnown4 = b.g.e.a.d(context, R.color.known4times);
        colorKnown3 = b.g.e.a.d(context, R.color.known3times);
        colorKnown2 = b.g.e.a.d(context, R.color.known2times);
        colorKnown1 = b.g.e.a.d(context, R.color.known1times);
        colorKnown0 = b.g.e.a.d(context, R.color.known0times);
        colorNotPlayed = b.g.e.a.d(context, R.color.notplayed);

		// Reset so that repeated updates do not keep adding to the previous sum.
		percentSum = 0;

		// This first total comes from the database and is only the divisor for the per-row
		// percentages in fillCountRow. It must be set before those calls, because it is replaced
		// at 567.
		totalCount = CardDatabase.getInstance(context).getCardCount(cardBoxNbr);
				
		fillCountRow(cardBoxNbr, 0, 0, R.id.icoKnown0, R.id.txtKnown0, R.id.icoCards0, R.id.txtCount0, R.id.txtCount0Percent);
		fillCountRow(cardBoxNbr, 1, 1, R.id.icoKnown1, R.id.txtKnown1, R.id.icoCards1, R.id.txtCount1, R.id.txtCount1Percent);
		fillCountRow(cardBoxNbr, 2, 2, R.id.icoKnown2, R.id.txtKnown2, R.id.icoCards2, R.id.txtCount2, R.id.txtCount2Percent);
		fillCountRow(cardBoxNbr, 3, 3, R.id.icoKnown3, R.id.txtKnown3, R.id.icoCards3, R.id.txtCount3, R.id.txtCount3Percent);
		fillCountRow(cardBoxNbr, 4, 4, R.id.icoKnown4, R.id.txtKnown4, R.id.icoCards4, R.id.txtCount4, R.id.txtCount4Percent);
		fillCountRow(cardBoxNbr, 5, 5, R.id.icoKnown5More, R.id.txtKnown5More, R.id.icoCards5More, R.id.txtCount5More, R.id.txtCount5MorePercent);
		// The not-learned row uses slot 6 of counts and passes -1 as the known level, which only
		// picks its colour. It is told apart from the others by its count view id, not by index or
		// known.
		fillCountRow(cardBoxNbr, 6, -1, R.id.icoKnownNL, R.id.txtKnownNL, R.id.icoCardsNL, R.id.txtCountNL, R.id.txtCountNLPercent);

		// The pie must be built after the seven fillCountRow calls, because it reads counts, which
		// they fill.
		PieGraph pg = (PieGraph)rootView.findViewById(R.id.graph);
		pg.a();

        ArrayList<PieSlice> slices = new ArrayList<PieSlice>();

		float thicknessInDp = 34;
		float scale = context.getResources().getDisplayMetrics().density;
        // Converts 34 dp to pixels. At density 2.0 this is 68 px; fractions are truncated.
        int thickness = (int) (thicknessInDp * scale);
		pg.setThickness(thickness);

		// 5+
        PieSlice slice = new PieSlice();
        slice.e(colorKnown5);
		slice.h(this.counts[5]);
        if( slice.d() > 0 ) slices.add(slice);

		// 4
        slice = new PieSlice();
        slice.e(colorKnown4);
		slice.h(this.counts[4]);
		if( slice.d() > 0 ) slices.add(slice);

		// 3
        slice = new PieSlice();
        slice.e(colorKnown3);
		slice.h(this.counts[3]);
		if( slice.d() > 0 ) slices.add(slice);

		// 2
        slice = new PieSlice();
        slice.e(colorKnown2);
		slice.h(this.counts[2]);
		if( slice.d() > 0 ) slices.add(slice);

		// 1
        slice = new PieSlice();
        slice.e(colorKnown1);
		slice.h(this.counts[1]);
		if( slice.d() > 0 ) slices.add(slice);

		// 0
        slice = new PieSlice();
        slice.e(colorKnown0);
		slice.h(this.counts[0]);
		if( slice.d() > 0 ) slices.add(slice);

		// NL
        slice = new PieSlice();
        slice.e(colorNotPlayed);
		slice.h(this.counts[6]);
		if( slice.d() > 0 ) slices.add(slice);

		pg.setSlices(slices);

		// The total is recomputed as the sum of the seven counts, so the overall score uses the
		// same base as the pie. Known-0 and not-learned cards enter the score only through this
		// total, since computePercentage is given counts 5 down to 1.
		totalCount = this.counts[6] + this.counts[0] + this.counts[1] + this.counts[2] + this.counts[3] + this.counts[4] + this.counts[5];
		double total = ScoreCalculator.computePercentage(counts[5], counts[4], counts[3], counts[2], counts[1], totalCount);
		i.a.a.a("*** Werte zur Berechnung des Gesamtstatus: ");
		i.a.a.a(String.valueOf("0: "+counts[0]));
		i.a.a.a(String.valueOf("1: "+counts[1]));
		i.a.a.a(String.valueOf("2: "+counts[2]));
		i.a.a.a(String.valueOf("3: "+counts[3]));
		i.a.a.a(String.valueOf("4: "+counts[4]));
		i.a.a.a(String.valueOf("5: "+counts[5]));
		i.a.a.a(String.valueOf("6: "+counts[6]));
		i.a.a.a(String.valueOf("ALL: "+totalCount));

		DecimalFormat formatter = new DecimalFormat("#");
		String percent = "0";
		if( total > 0 ) {
			percent = formatter.format(total);
		}

		TypefaceHelper.setHtml(rootView.findViewById(R.id.txtTotalProgressCount), percent + "%");
		TypefaceHelper.setRegularFont(rootView.findViewById(R.id.txtTotalProgress));

        // The request is built off the main thread. The chart callback runs later, after this
        // method has already drawn the counts and the pie.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                loadStatistics(cardBoxNbr);
            }
        });
	}

    private void loadStatistics(final String cardBoxNbr) {

        String url = AppPrefs.statisticsUrl;

        // A null or empty box number queries the plain statistics URL; otherwise "/<box>" is
        // appended.
        if( cardBoxNbr != null && !cardBoxNbr.equals("") ) {
            url = url + "/" + cardBoxNbr;
        }

        AuthenticatedStringRequest nsr = new AuthenticatedStringRequest(context, url, new c.a.b.p.b_2<String>() {
            @Override
            public void b(String response) {
                i.a.a.a("*** loadStatistics got: "+response);

                try {
                    // Parses the response into a tree and draws three charts: card status, daily
                    // effort and progress. A missing key ends the chain with an exception before
                    // later charts are drawn.
                    c.b.b.f_2 gson = new c.b.b.f_2();

                    o root = gson.i(response, o.class);

                    // Daten einfüllen für das cardstatusdevelopment
                    o giantJson = root.z("cardStatusDevelopment");

                    i_2 allLabels = giantJson.x("labels");
                    i_2 allNew = giantJson.x("new");
                    i_2 allWrong = giantJson.x("wrong");
                    i_2 allOne = giantJson.x("one");
                    i_2 allTwo = giantJson.x("two");
                    i_2 allThree = giantJson.x("three");
                    i_2 allFour = giantJson.x("four");
                    i_2 allFive = giantJson.x("five");

                    drawCardStatusChart(allLabels, allNew, allWrong, allOne, allTwo, allThree, allFour, allFive);

                    // Daten einfüllen für das effort
                    giantJson = root.z("effort").z("days");

                    allLabels = giantJson.x("labels");
                    allWrong = giantJson.x("wrong");
                    i_2 allCorrect = giantJson.x("correct");
                    i_2 allPartially = giantJson.x("partially");

                    drawEffortChart(allLabels, allWrong, allCorrect, allPartially);

                    // Daten einfüllen für das progress
                    giantJson = root.z("progress");

                    allLabels = giantJson.x("labels");
                    allCorrect = giantJson.x("correct");

                    drawProgressChart(allLabels, allCorrect);

                } catch (t e) {

                    HtmlUtils.showToast(context.getString(R.string.could_not_fetch_statistics), context);

                    // report the error to Crashlytics
                    try {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    } catch( Exception ex ) {
                        i.a.a.c("Fabric was not yet initialized!");
                    }
                }
            }
        }, new c.a.b.p.a() {
            @Override
            public void a(u e) {
            }
        });

        ImageLoader.getInstance(context).addAuthenticatedRequest(nsr);
    }

	/**
	 * index is the slot in counts; known is the level passed to the colour lookup and, except for
	 * the not-learned row, to the count query.
	 */
	private void fillCountRow(String cardBoxNbr, int index, int known, int iconKnown, int txtKnown, int icoCard, int txtCount, int txtPercent) {

		// Make Gradient
        GradientDrawable shape =  new GradientDrawable();
        shape.setColor(b.g.e.a.d(context, AppPrefs.getKnownColorRes(known)));
        shape.setShape(GradientDrawable.OVAL);
        shape.setSize(200, 200);

		TypefaceHelper.setRegularFont(rootView.findViewById(txtKnown));

		String total = "0";
		// The not-learned row queries with the first flag true and level 0. Unlike the other rows,
		// its percentage is not added to percentSum.
		if (txtCount == R.id.txtCountNL) {
			long count = CardDatabase.getInstance(this.context).getKnownCardCount(true, 0, cardBoxNbr);
			// The count is narrowed to int here. counts feeds the pie and the overall score after
			// all rows are filled.
			this.counts[index] = (int) count;

			// With a zero total, a zero count gives 0.0/0.0 = NaN. NaN > 0 is false, so the text
			// stays "0".
			double percent = (double) count / (double) this.totalCount * 100;
			// "#" rounds to a whole number with half-even rounding. For example, 3 of 8 cards is
			// 37.5, shown as "38"; 1 of 8 is 12.5, shown as "12".
			DecimalFormat formatter = new DecimalFormat("#");

			if (percent > 0) {
				total = formatter.format(percent);
			}

			TypefaceHelper.setHtml(rootView.findViewById(txtCount), "" + count);
		} else {
			long count = CardDatabase.getInstance(this.context).getKnownCardCount(false, known, cardBoxNbr);

			this.counts[index] = (int) count;


			i.a.a.a("Index "+index+": Count "+count + " of " + this.totalCount);
			double percent = (double) count / (double) this.totalCount * 100;
			DecimalFormat formatter = new DecimalFormat("#");

			if (percent > 0) {
				total = formatter.format(percent);
			}

            this.percentSum += percent;

			TypefaceHelper.setHtml(rootView.findViewById(txtCount), "" + count);
		}

		TypefaceHelper.setHtml(rootView.findViewById(txtPercent), total + "%");
		TypefaceHelper.setIconFont(rootView.findViewById(icoCard));

        // Colorize Areas
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            rootView.findViewById(iconKnown).setBackground(shape);
        } else {
            rootView.findViewById(iconKnown).setBackgroundDrawable(shape);
        }
	}

}
