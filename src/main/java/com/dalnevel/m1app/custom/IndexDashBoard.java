/*
 * Draws an animated indicator over a bar on a transparent SurfaceView, using a background
 * DrawThread that sleeps 25 ms between frames. surfaceCreated measures the view, sizes the bar and
 * indicator, and builds the thread; drawStart then starts it, and surfaceDestroyed stops it and
 * waits for it. The thread reads gBar, gIndicator, gCurrentVal and gViewHeight on every frame, so
 * drawStart must come after surfaceCreated, once gDrawThread exists.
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

public class IndexDashBoard extends SurfaceView implements SurfaceHolder.Callback {
	
	private Context gCtx;
	private float gViewHeight;
	private float gViewWidth;
	private DrawThread gDrawThread;
	private SurfaceHolder gHolder;
	
	private DrawBar gBar;
	private DrawIndicator gIndicator;
	
	private int gMaxVal ;
	private int gCurrentVal;
	
	public IndexDashBoard(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.gCtx = context;
		
		// On a view, findViewById matches the view itself, so sfv is this same view; the surface
		// is put above the window and made transparent so cleared pixels show what lies beneath.
		SurfaceView sfv = this.findViewById(this.getId());
		sfv.setZOrderOnTop(true); 
		gHolder = sfv.getHolder();
		gHolder.setFormat(PixelFormat.TRANSPARENT);
		gHolder.addCallback(this);
		
		gMaxVal = 100;
		gCurrentVal = 200;

		gBar = new DrawBar(0,0);
		gIndicator = new DrawIndicator(context,2130837563);
	}
	
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
	}
	
	public void drawStart() {
		// A thread that has ended, after surfaceDestroyed or a null canvas, cannot start again.
		if (gDrawThread.getState() == Thread.State.TERMINATED) gDrawThread = new DrawThread(gHolder);
		if (!gDrawThread.isAlive()) {
			gDrawThread.start();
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
			Log.d("DRAW","exit");
			lbExit = true;
		}

		public void run() {
			Canvas canvas = null;
			int cnt=0;
			
			while (!lbExit) {
				synchronized (lHolder) {
					canvas = lHolder.lockCanvas();
					if (canvas == null) break;
					
					//clear draw
					canvas.drawColor(Color.TRANSPARENT,  PorterDuff.Mode.CLEAR);
					
					// draw field
					gBar.draw(canvas);
					
					
					
					// draw
					cnt++;
					// The indicator climbs from 1 towards gCurrentVal one step per frame, labelled
					// with the count, then holds at gCurrentVal; with gCurrentVal 200, frames 1 to
					// 200 animate and frames 201 to 500 stay still.
					if(gCurrentVal >= cnt)
					{
						gIndicator.move(cnt, (int)(gViewHeight*0.1));
						gIndicator.setCurrentValue(Integer.toString(cnt));
						gIndicator.draw(canvas);
					}
					else
					{
						// No label is set here, so the indicator keeps the last label set by the
						// branch above.
						gIndicator.move(gCurrentVal, (int)(gViewHeight*0.1));
						gIndicator.draw(canvas);
					}
					
					// Resetting at 500 restarts the climb, so the animation repeats every 500
					// frames.
					if(cnt == 500)
						cnt = 0;
					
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
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		gViewHeight = this.getHeight();
		gViewWidth  = this.getWidth();

		gBar.setSize(0, (float) (gViewHeight*0.6), gViewWidth, (float) (gViewHeight*0.3));
		gIndicator.setMaxValue(gMaxVal);
		gIndicator.move(0, 0);
		gIndicator.setVisibleMode(DrawIndicator.VISIVLE_VCENTER);
		
		gDrawThread = new DrawThread(gHolder);

		// Runs after gDrawThread is built, so the listener may call drawStart from it.
		if ( mCallback != null)
			mCallback.surfaceCreated();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Sets the exit flag and joins, retrying when interrupted, so the thread no longer touches
		// the surface once this callback returns.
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

	// register callback.
	public interface IndexDashBoardCallback {
		void surfaceCreated();
	}

	private IndexDashBoardCallback mCallback = null;

	public void registerCallback(IndexDashBoardCallback cb)	{
		mCallback = cb;
	}
}
