/*
 * A translucent, top-most SurfaceView that draws a gradient scale bar and three bitmap indicators
 * from a background thread. The constructor sets up the surface and loads the indicators.
 * surfaceCreated then sizes the bar, gives the indicators max values 100, 200 and 300, and builds
 * the draw thread, which drawStart starts. About every 25 ms the thread slides each indicator
 * right with a shared counter until the counter passes that indicator's max value.
 * surfaceDestroyed signals exit and blocks until the thread ends.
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

import com.dalnevel.m1app.R;

public class BiorhythmDashBoard extends SurfaceView implements SurfaceHolder.Callback {
	private final int MAX_INDICATOR = 3;
	private DrawThread mDrawThread;
	private SurfaceHolder mHolder;
	private DrawBar mBar;
	private DrawIndicator [] mIndicator = new DrawIndicator[MAX_INDICATOR];
	private Context mCtx;
	private float mViewWidth;
	private float mViewHeight;
	
	public BiorhythmDashBoard(Context context, AttributeSet attrs) {
		super(context, attrs);
		mCtx = context;
		// A view matches its own id, so this resolves to this view itself. The TRANSLUCENT format
		// lets the cleared pixels show what lies beneath the surface.
		SurfaceView sfv = findViewById(getId());
		sfv.setZOrderOnTop(true);
		mHolder = sfv.getHolder();
		mHolder.setFormat(PixelFormat.TRANSLUCENT);
    	mHolder.addCallback(this);
		
		mBar = new DrawBar(0, 0);		
		mIndicator[0] = new DrawIndicator(context, R.drawable.calendar_spade);
		mIndicator[1] = new DrawIndicator(context, R.drawable.calendar_diamond);
		mIndicator[2] = new DrawIndicator(context, R.drawable.calendar_heart);
		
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
		mViewHeight = getHeight();
		mViewWidth = getWidth();
		// The bar spans the full width, starting 60% down and 30% of the height tall. For a 1000
		// by 200 view that is a rectangle at y 120 of height 60, which DrawBar's padding turns
		// into 980 by 40 at (10, 130).
		mBar.setSize(0, (float)(mViewHeight*0.6), mViewWidth, (float)(mViewHeight * 0.3));


		
		for(int i=0;i<MAX_INDICATOR;i++){
			// The indicators get max values 100, 200 and 300, and each starts at the horizontal
			// center, 10% down.
			mIndicator[i].setMaxValue((i+1)*100);
			mIndicator[i].move((int)(mViewWidth/2) , (int)(mViewHeight * 0.1));
		}
	
		// The thread is first created here, so drawStart must be called after surfaceCreated.
		mDrawThread = new DrawThread(mHolder);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mDrawThread.exit();
		
		// The join is retried after any exception, so this callback returns only once the thread
		// has finished and no longer locks the destroyed surface.
		while(true){
			try{
				mDrawThread.join(); // finish thread;
				break;
			}
			catch(Exception e){
				continue;
			}			
		}
	}
	
	public void drawStart(){
		// A thread that has ended, after surfaceDestroyed or a null canvas, cannot start again.
		if (mDrawThread.getState() == Thread.State.TERMINATED) mDrawThread = new DrawThread(mHolder);
		if(mDrawThread.isAlive() == false)
			mDrawThread.start();
	}
	
	public class DrawThread extends Thread{
		SurfaceHolder lHolder;	
		volatile boolean lbExit;
		
		public DrawThread(SurfaceHolder holder){
			lHolder = holder;
			lbExit = false;
		}
		
		public void exit(){
			Log.d("DRAW", "exit");
			lbExit = true;
		}
		
		public void run(){
			Canvas canvas = null;
			int cnt =0;

			while(lbExit == false){
				synchronized(lHolder){					
					canvas = lHolder.lockCanvas();
					// A null canvas ends run without posting, which terminates the thread until
					// drawStart replaces it.
					if( canvas == null) return;
					canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
					
					mBar.draw(canvas);
				
					cnt++;
					for(int i=0 ;i<MAX_INDICATOR; i++){
						
						// Each indicator is drawn first and then moved, so it shows the previous
						// frame's position. At cnt 150, indicator 0 stays at its last x of 100,
						// while indicators 1 and 2 are drawn at 189 and 229 and then moved to 190
						// and 230.
						if(mIndicator[i].getMaxVlaue() >= cnt) //!! increase value
						{
							mIndicator[i].draw(canvas);
							mIndicator[i].move(cnt + i*40, (int)(mViewHeight * 0.1));
						}
						else					
						mIndicator[i].draw(canvas); // Keep Max value
					}					
					
					// Wrapping the counter at 500 restarts the sweep, so every indicator moves
					// again from near the left edge.
					if(cnt==500)
						cnt =0;

					lHolder.unlockCanvasAndPost(canvas);					
				}
				// The sleep is outside the synchronized block, so the holder is not held between
				// frames.
				try{Thread.sleep(25);}catch(Exception e) { Log.e("DRAW", e.toString()); }
			}
		}
	}	
}
