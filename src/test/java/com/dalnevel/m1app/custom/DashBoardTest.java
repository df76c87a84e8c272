/*
 * Checks the dashboard views by their pixels. Each test inflates the dashboards layout at 400 by
 * 1000, takes one view and creates its surface. The views post frames while the test runs, so the
 * test polls copies of the posted frames until one shows the expected picture. Pixels are counted
 * in small boxes by exact ARGB colour, so the tests depend on the series, indicator and marker
 * colours given here. DrawBar and DrawSeries are also drawn straight onto a Bitmap canvas, with no
 * surface.
 */
package com.dalnevel.m1app.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalnevel.m1app.R;
import com.dalnevel.stubs.ShadowBitmapSurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBitmapSurfaceView.class)
public class DashBoardTest {
	ViewGroup layout;
	ShadowBitmapSurfaceView surface;

	@Before
	public void setUp() {
		layout = (ViewGroup) LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.dashboards, null);
		layout.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
		layout.layout(0, 0, 400, 1000);
	}

	@After
	public void tearDown() {
		if (surface != null) surface.destroySurface();
	}

	<T extends View> T find(int id) {
		T view = layout.findViewById(id);
		// Also stores the found view's surface shadow in surface, which frameWhere reads and
		// tearDown destroys; a test therefore works with the last view it found.
		surface = Shadow.extract(view);
		return view;
	}

	Bitmap frameWhere(Predicate<Bitmap> condition) throws InterruptedException {
		// Up to 400 tries 25 ms apart (about ten seconds); each try reads a fresh copy of the last
		// posted frame.
		for (int i = 0; i < 400; i++) {
			Bitmap frame = surface.getPostedFrame();
			if (frame != null && condition.test(frame)) return frame;
			Thread.sleep(25);
		}
		throw new AssertionError("no frame shows it");
	}

	/**
	 * Ranges are half-open: (0, 99, 400, 101) covers rows 99 and 100 across x 0 to 399.
	 */
	static int count(Bitmap frame, int x0, int y0, int x1, int y1, int color) {
		int n = 0;
		for (int y = y0; y < y1; y++)
			for (int x = x0; x < x1; x++)
				if (frame.getPixel(x, y) == color) n++;
		return n;
	}

	/** The first column that holds the colour between rows y0 and y1, or -1. */
	static int leftmost(Bitmap frame, int y0, int y1, int color) {
		for (int x = 0; x < frame.getWidth(); x++)
			if (count(frame, x, y0, x + 1, y1, color) > 0) return x;
		return -1;
	}

	static final int SERIES = 0xFF93D2C1;

	@Test
	public void graphDrawsItsSeriesAndValue() throws Exception {
		GraphDashBoard graph = find(R.id.graph);
		surface.createSurface();
		graph.drawStart();
		for (int i = 0; i < 50; i++) graph.addValue(50);
		graph.setCurrentValue(87.6);
		// 50 of 100 values, right-aligned in the left 60%: x 120 to 240 at half height.
		Bitmap frame = frameWhere(f -> count(f, 0, 99, 400, 101, SERIES) > 200);
		// The series starts at x 120, so the strip left of x 115 must hold none of it.
		assertEquals(0, count(frame, 0, 99, 115, 101, SERIES));
		// Blue pixels in the right part are taken as the digits of 87.6.
		int digits = count(frame, 250, 0, 400, 200, Color.BLUE);
		assertTrue(digits > 1000);

		graph.resetData();
		// After resetData, the wait ends only on a frame whose value area has lost at least three
		// quarters of its blue and whose series area is empty.
		frameWhere(f -> count(f, 250, 0, 400, 200, Color.BLUE) < digits / 4 && count(f, 0, 0, 240, 200, SERIES) == 0);
	}

	@Test
	public void multiGraphDrawsEachSeriesInItsColour() throws Exception {
		MultiGraphDashBoard multi = find(R.id.multi_graph);
		surface.createSurface();
		multi.addSeries(Color.RED);
		multi.addSeries(Color.BLUE);
		multi.drawStart();
		for (int i = 0; i < 20; i++) {
			multi.addValue(0, 25);
			multi.addValue(1, 75);
		}
		// Lines at y 150 and 50; labels from (360, 10), 30 px apart.
		// The newest 20 of 100 values: x 192 to 240 of the 60% that a series added later keeps.
		Bitmap frame = frameWhere(f -> count(f, 0, 149, 240, 151, Color.RED) > 60);
		// Series 0 at 25 and series 1 at 75 fall at y 150 and y 50, so each line is looked for in
		// a two-row band at that height.
		assertTrue(count(frame, 0, 49, 240, 51, Color.BLUE) > 60);
		assertTrue(count(frame, 320, 0, 400, 12, Color.RED) > 10);
		assertTrue(count(frame, 320, 25, 400, 42, Color.BLUE) > 10);
	}

	@Test
	public void resultGraphDrawsTheEcgOnItsScale() throws Exception {
		ResultGraphDashBoard result = find(R.id.result_graph);
		// Unlike graph and multi, this view gets no direct drawStart call; drawing is left to the
		// callback, which is registered before the surface is created.
		result.registerCallback(result::drawStart);
		surface.createSurface();
		for (int i = 0; i < 50; i++) result.addValue(409.6);
		// 409.6 lies mid-scale; the newest 50 of 100 fill the right half.
		frameWhere(f -> count(f, 200, 99, 400, 101, SERIES) > 300);

		Bitmap drawn = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
		// draw() on a plain Bitmap canvas must give the same picture as the posted frame, with
		// nothing left of x 195.
		result.draw(new Canvas(drawn));
		assertTrue(count(drawn, 200, 99, 400, 101, SERIES) > 300);
		assertEquals(0, count(drawn, 0, 99, 195, 101, SERIES));
	}

	static final int INDICATOR = 0xFF333333;

	@Test
	public void indexIndicatorSweepsOverTheBar() throws Exception {
		IndexDashBoard index = find(R.id.index);
		index.registerCallback(index::drawStart);
		surface.createSurface();
		// The first wait finds the indicator at least 10 px in; the second needs it more than 20
		// px further right, which shows that it moves.
		Bitmap early = frameWhere(f -> leftmost(f, 20, 60, INDICATOR) >= 10);
		int x = leftmost(early, 20, 60, INDICATOR);
		Bitmap later = frameWhere(f -> leftmost(f, 20, 60, INDICATOR) > x + 20);
		// The gradient bar covers y 140, under the indicator's row.
		assertTrue(Color.alpha(later.getPixel(200, 140)) == 255);
	}

	@Test
	public void biorhythmMarkersStopAtTheirMaxima() throws Exception {
		BiorhythmDashBoard biorhythm = find(R.id.biorhythm);
		surface.createSurface();
		biorhythm.drawStart();
		int spade = 0xFF1A237E, diamond = 0xFF1B5E20, heart = 0xFFC62828;
		// Marker i moves to cnt + 40i until cnt passes (i + 1) * 100.
		Bitmap frame = frameWhere(f -> leftmost(f, 20, 50, diamond) > 160);
		// A diamond past 160 means cnt is past 120, so the spade, marker 0, has already stopped at
		// 100.
		assertEquals(100, leftmost(frame, 20, 50, spade));
		// The heart, marker 2, sits at cnt + 80, still 40 px right of the diamond while neither
		// has stopped.
		assertEquals(leftmost(frame, 20, 50, diamond) + 40, leftmost(frame, 20, 50, heart));
		assertTrue(Color.alpha(frame.getPixel(200, 140)) == 255);
		// Once the surface is gone, the app may ask to draw again before the next one comes.
		surface.destroySurface();
		// Must return without throwing, although lockCanvas now gives null.
		biorhythm.drawStart();
	}

	@Test
	public void barTicksAndMiddleLabelFollowTheBar() {
		DrawBar bar = new DrawBar(0, 0);
		bar.setSize(100, 100, 300, 60);
		Bitmap drawn = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
		bar.draw(new Canvas(drawn));
		// The bar runs from x 110 to 390; nothing is drawn left of it, and "0" sits at its middle.
		assertEquals(105 * 10, count(drawn, 0, 115, 105, 125, 0));
		// The 10 × 25 box around x 250, the middle of 110 to 390, must hold some drawing, so fewer
		// than all 250 pixels stay empty.
		assertTrue(count(drawn, 245, 150, 255, 175, 0) < 10 * 25);
	}

	@Test
	public void seriesKeepsTheNewestValuesRightAligned() {
		DrawSeries series = new DrawSeries(100, 100);
		series.setRangeMax(10, 100);
		for (int i = 0; i < 4; i++) series.addValue(30.0);
		Bitmap few = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		series.draw(new Canvas(few));
		// Four values must sit at the right, starting at x 55 or later.
		assertTrue(leftmost(few, 0, 100, SERIES) >= 55);
		for (int i = 0; i < 5; i++) series.addValue(90.0);
		for (int i = 0; i < 10; i++) series.addValue(30.0);
		Bitmap many = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		series.draw(new Canvas(many));
		// The test expects only the newest 10 values to be kept. The five 90s, which would lie
		// near y 10, are pushed out by ten 30s drawn at y 70 of the 100-pixel height.
		assertEquals(0, count(many, 0, 0, 100, 20, SERIES));
		assertTrue(count(many, 0, 69, 90, 71, SERIES) > 80);
	}
}
