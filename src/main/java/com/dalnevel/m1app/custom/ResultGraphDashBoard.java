/*
 * Shows one ECG-style series over a grid on a transparent SurfaceView, repainted by a DrawThread
 * that sleeps 25 ms between frames. surfaceCreated sizes the grid and series to the measured view,
 * builds the thread and then notifies any registered callback; drawStart starts the thread and
 * surfaceDestroyed stops and joins it. Values reach the series through addValue while the thread
 * draws, and setRangeMax and resetData pass straight to the series.
 */
package com.dalnevel.m1app.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class ResultGraphDashBoard extends SurfaceView implements SurfaceHolder.Callback {
	
	Context gCtx;
	private int gInvalidateCnt = 0;
	float gViewHeight;
	float gViewWidth;
	private boolean bDrawSerise=false;
	
	DrawThread gDrawThread;
	SurfaceHolder gHolder;
	
	DrawGrid gGrid;
	DrawSeriesECG gSeries;
	
	public ResultGraphDashBoard(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.gCtx = context;
		
		// findViewById on a view returns the view itself when the id matches, so the holder
		// configured here is this view's own.
		SurfaceView sfv = this.findViewById(this.getId());
		sfv.setZOrderOnTop(true); 
		gHolder = sfv.getHolder();
		gHolder.setFormat(PixelFormat.TRANSPARENT);
		gHolder.addCallback(this);

		gGrid = new DrawGrid(0,0);
		gSeries = new DrawSeriesECG(0,0);
	}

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
		gSeries.setSize(gViewWidth,gViewHeight);
		
		gDrawThread = new DrawThread(gHolder);
		
		// Called after gDrawThread exists, so the listener can call drawStart right away.
		if ( mCallback != null)
			mCallback.surfaceCreated();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Join is retried on interruption so the method returns only after the thread has left its
		// loop.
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

	public void drawStart() {
		// A thread that has ended, after surfaceDestroyed or a null canvas, cannot start again.
		if (gDrawThread.getState() == Thread.State.TERMINATED) gDrawThread = new DrawThread(gHolder);
		if (!gDrawThread.isAlive()) {
			gDrawThread.start();
		}
	}

	// register callback.
	public interface RGDashBoardCallback {
		void surfaceCreated();
	}

	private RGDashBoardCallback mCallback = null;

	public void registerCallback(RGDashBoardCallback cb)	{
		mCallback = cb;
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
					// A null canvas ends the thread; the next drawStart starts a new one.
					if (canvas == null) break;
					
					//clear draw
					canvas.drawColor(Color.TRANSPARENT,  PorterDuff.Mode.CLEAR);

					//draw grid
					gGrid.draw(canvas);
					
					//draw series
					gSeries.draw(canvas);
					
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

	 /**
	  * Paints the same grid and series directly on the view canvas, clearing it first like each
	  * thread frame.
	  */
	 protected void onDraw(Canvas canvas) {
		 super.onDraw(canvas); 
		 canvas.drawColor(Color.TRANSPARENT,  PorterDuff.Mode.CLEAR);
		 gGrid.draw(canvas);
		 gSeries.draw(canvas);
		 Log.d("onDraw","---");
	  }

	int gEcgCnt=0;
	/**
	 * gEcgCnt counts every added value for the log and is never reset, not even by resetData.
	 */
	public synchronized void addValue(double val)
	{
		gSeries.addValue(val);
		Log.d("ECG ADD1",String.valueOf(gEcgCnt++));
	}
	
	public void setRangeMax(int xR, int yR)
	{
		gSeries.setRangeMax(xR,yR);
	}
	
	public void resetData()
	{
		gSeries.resetData();
	}
}
