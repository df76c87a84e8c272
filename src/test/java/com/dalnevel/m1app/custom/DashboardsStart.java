/*
 * Renders every dashboard once for viewing, without checking anything. It lays out the dashboards
 * at 400 by 1000, creates each surface and feeds the graphs sine, cosine and falling series. After
 * a fixed wait it writes each view's last posted frame as a PNG under target. The surfaces are
 * created before any values are fed, since lockCanvas gives no canvas until a surface exists.
 */
package com.dalnevel.m1app.custom;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalnevel.m1app.R;
import com.dalnevel.stubs.ShadowBitmapSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.io.FileOutputStream;

/**
 * Draws the five dashboards of the layout on the stand-in surface and writes each picture to
 * target/dashboard-*.png: mvn -B test -Dtest=DashboardsStart
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBitmapSurfaceView.class)
public class DashboardsStart {
	@Test
	public void run() throws Exception {
		ViewGroup layout = (ViewGroup) LayoutInflater.from(RuntimeEnvironment.getApplication())
				.inflate(R.layout.dashboards, null);
		layout.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
		layout.layout(0, 0, 400, 1000);
		GraphDashBoard graph = layout.findViewById(R.id.graph);
		MultiGraphDashBoard multi = layout.findViewById(R.id.multi_graph);
		ResultGraphDashBoard result = layout.findViewById(R.id.result_graph);
		IndexDashBoard index = layout.findViewById(R.id.index);
		BiorhythmDashBoard biorhythm = layout.findViewById(R.id.biorhythm);
		// Result and index start drawing through these callbacks, so they get no drawStart call
		// below.
		result.registerCallback(result::drawStart);
		index.registerCallback(index::drawStart);
		multi.addSeries(Color.RED);
		multi.addSeries(Color.BLUE);
		// A third series, in dark green, beyond the two that the test uses.
		multi.addSeries(0xFF2E7D32);

		String[] names = {"graph", "multi", "result", "index", "biorhythm"};
		View[] views = {graph, multi, result, index, biorhythm};
		for (View view : views) {
			((ShadowBitmapSurfaceView) Shadow.extract(view)).createSurface();
		}
		graph.drawStart();
		multi.drawStart();
		biorhythm.drawStart();

		// 150 samples is more than the 100 a graph keeps, so the oldest have scrolled out by the
		// time of the picture.
		for (int i = 0; i < 150; i++) {
			double wave = Math.sin(i / 8.0);
			graph.addValue(50 + 30 * wave);
			multi.addValue(0, 20 + 10 * wave);
			multi.addValue(1, 50 + 20 * Math.cos(i / 6.0));
			multi.addValue(2, 80 - i / 10.0);
			// Every 25th sample jumps to 499.6, a spike above the 409.6 middle.
			result.addValue(409.6 + (i % 25 == 0 ? 90 : 15 * wave));
		}
		graph.setCurrentValue(72.6);
		// A fixed three seconds for the views to post frames with all the values; no particular
		// frame is awaited.
		Thread.sleep(3000);

		for (int i = 0; i < views.length; i++) {
			ShadowBitmapSurfaceView surface = Shadow.extract(views[i]);
			String file = "target/dashboard-" + names[i] + ".png";
			try (FileOutputStream out = new FileOutputStream(file)) {
				surface.getPostedFrame().compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("wrote " + file);
			// Destroyed after its picture is written, so that view stops drawing.
			surface.destroySurface();
		}
	}
}
