/*
 * Plots several line series over a grid on a transparent SurfaceView and writes each series'
 * latest value, in its line colour, in a column near the top right. gSeries and gLastValue are
 * parallel lists: index i in both belongs to the same series, and addSeries appends to both under
 * the gSeries lock. surfaceCreated sizes the grid and series from the measured view and builds the
 * DrawThread; drawStart starts it and surfaceDestroyed stops and joins it. The thread sleeps 25 ms
 * between frames and reads both lists on each frame.
 */
package com.dalnevel.m1app.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

public class MultiGraphDashBoard extends GraphDashBoard {
	
	Context gCtx;
	float gViewHeight;
	float gViewWidth;
	DrawThread gDrawThread;
	SurfaceHolder gHolder;
	
	DrawGrid gGrid;
	ArrayList<DrawSeries> gSeries;
	ArrayList<Double> gLastValue;
	
	Paint gTextPaint;
	float gTxPosX;
	float gTxPosY;
	String gCurrentValue;
	
	public MultiGraphDashBoard(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.gCtx = context;
		
		SurfaceView sfv = this.findViewById(this.getId());
		sfv.setZOrderOnTop(true); 
		gHolder = sfv.getHolder();
		gHolder.setFormat(PixelFormat.TRANSPARENT);
		gHolder.addCallback(this);
		
		gSeries = new ArrayList<DrawSeries>();
		gLastValue = new ArrayList<Double>();
		gGrid = new DrawGrid(0,0);
		
		gTextPaint = new Paint();
		gTextPaint.setAntiAlias(true);
		gTextPaint.setColor(Color.BLUE);
		gTextPaint.setTextAlign(Paint.Align.CENTER);

		gCurrentValue = String.format("%d", 70);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		gViewHeight = this.getHeight();
		gViewWidth  = this.getWidth();

		gGrid.setSize(gViewWidth,gViewHeight);
		int size = gSeries.size();
		for (int i = 0; i < size; i++) {
			// Series present now get the full view width; series added later keep the 0.6 width
			// given in addSeries.
			gSeries.get(i).setSize(gViewWidth*1,gViewHeight);
		}

		gTextPaint.setTextSize(20);
		// Text sits at 90% of the width; rows start at 5% of the height and step 30 px per series,
		// so a 400 px high view puts rows at 20, 50 and 80.
		gTxPosX = gViewWidth*0.9f;
		gTxPosY = gViewHeight*0.05f;
		gDrawThread = new DrawThread(gHolder);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Flags the thread to stop and joins it, retrying on interruption, so no frame is drawn
		// after the surface is gone.
		gDrawThread.exit();
		boolean retry = true;
		while (retry) {
			try {
				gDrawThread.join();
				retry = false;
			} catch (Exception err) {
			}
		}	
	}

	public class DrawThread extends Thread {
		volatile boolean lbExit;
		SurfaceHolder lHolder;
		
		public DrawThread(SurfaceHolder holder) {
			lHolder = holder;
			lbExit = false;
		}
		
		public void exit() {
			lbExit = true;
		}

		public void run() {
			Canvas canvas = null;
			
			while (!lbExit) {
				synchronized (lHolder) {
					canvas = lHolder.lockCanvas();
					if (canvas == null) break;
					
					//clear draw
					canvas.drawColor(Color.TRANSPARENT,  PorterDuff.Mode.CLEAR);
					
					//draw grid
					gGrid.draw(canvas);
					
					//draw series
					synchronized (gSeries) {
						int size = gSeries.size();
						for (int i = 0; i < size; i++) {
							gSeries.get(i).draw(canvas);
						
							// draw text
							gTextPaint.setColor(gSeries.get(i).getLineColor());
							// Double.toString shows a fresh series' starting value 0 as "0.0".
							canvas.drawText(Double.toString(gLastValue.get(i)), gTxPosX, gTxPosY+30*i, gTextPaint);
						}
					}

					lHolder.unlockCanvasAndPost(canvas);
				}
				
				try {
				    Thread.sleep(25);
				} catch (Exception err) {
				    Log.e("DRAW", err.toString());
				}
			}
		}
	}
	
	@Override
	public void drawStart() {
		// A thread that has ended, after surfaceDestroyed or a null canvas, cannot start again.
		if (gDrawThread.getState() == Thread.State.TERMINATED) gDrawThread = new DrawThread(gHolder);
		if (!gDrawThread.isAlive()) {
			gDrawThread.start();
		}
	}

	//series
	public int addSeries(int lineColor)
	{
		DrawSeries series = new DrawSeries(gViewWidth*0.6f, gViewHeight);
		series.setLineColor(lineColor);
		
		// The draw thread reads both lists under this lock, so it never sees a series without its
		// value.
		synchronized (gSeries) {
			gSeries.add(series);
			gLastValue.add((double) 0);
		}
		
		// The count after adding, one more than the new index: the first series returns 1 and is
		// addressed as 0 in addValue.
		return gSeries.size();
	}
	
	public void addValue(int seriesIdx, double val) {
		// seriesIdx is zero-based and must name an existing series, or the list throws.
		gSeries.get(seriesIdx).addValue(val);
		gLastValue.set(seriesIdx, val);
	}
	
	@Override
	public void setCurrentValue(double val)
	{
		// No decimals are kept, so 72.6 becomes "73".
		gCurrentValue = String.format("%.0f", val);
	}
	
	@Override
	public void setRangeMax(int xR, int yR) {
		int size = gSeries.size();
		// Only series that exist at this call get the range.
		for (int i = 0; i < size; i++) {
			gSeries.get(i).setRangeMax(xR,yR);
		}
	}

	@Override
	public void resetData()
	{
		int size = gSeries.size();
		for(int i = 0; i < size; i++) {
			gSeries.get(i).resetData();
		}
		// "-" marks that no current value is held after the reset.
		gCurrentValue = "-";
	}
}
