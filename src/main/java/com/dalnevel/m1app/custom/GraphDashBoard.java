/*
 * A translucent, top-most SurfaceView that shows a grid and a DrawSeries line graph in its left
 * 60%, with the current value as large text to the right. A background thread redraws it about
 * every 50 ms. surfaceCreated sizes the parts and builds the thread, drawStart starts it, and
 * surfaceDestroyed stops it and waits for it to end. addValue, setRangeMax and resetData pass
 * through to the series, whose locked methods keep these updates apart from drawing.
 */
package com.dalnevel.m1app.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class GraphDashBoard extends SurfaceView implements SurfaceHolder.Callback  {
	DrawThread gDrawThread;
	SurfaceHolder gHolder;
	Context gCtx;
	DrawGrid gGrid;
	DrawSeries gSeries;
    Paint gTextPaint;
    float gViewWidth;
    float gViewHeight;
    float gTxPosX;
    float gTxPosY;
    String gCurrentValue;
	public GraphDashBoard(Context context, AttributeSet attrs) {
		super(context, attrs);
		gCtx = context;
		// A view matches its own id, so this resolves to this view itself.
		SurfaceView sfv = findViewById(getId());
		sfv.setZOrderOnTop(true);
		gHolder = sfv.getHolder();
		gHolder.setFormat(PixelFormat.TRANSLUCENT);
    	gHolder.addCallback(this);
				
		gGrid = new DrawGrid(0, 0);		
		gSeries= new DrawSeries(0, 0);
        gTextPaint = new Paint();
        gTextPaint.setAntiAlias(true);
        gTextPaint.setColor( Color.BLUE );
        gTextPaint.setTextAlign(Align.CENTER);
        
        // Starts with the text "70" until setCurrentValue or resetData replaces it.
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
		gViewHeight = getHeight();
		gViewWidth = getWidth();
		// The grid and the series share the same area from the canvas origin, so the line is drawn
		// over the grid.
		gGrid.setSize(gViewWidth * 0.6f, gViewHeight);
		gSeries.setSize(gViewWidth * 0.6f, gViewHeight);
        gTextPaint.setTextSize(gViewHeight * 0.7f);
        
        // For a 500 by 100 view, the text is centered at x 425 with its baseline at y 70 and a
        // size of 70.
        gTxPosX = gViewWidth * 0.85f;
        gTxPosY = gViewHeight * 0.7f;
		
		gDrawThread = new DrawThread(gHolder);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		gDrawThread.exit();
		
		// The join is retried after any exception, so the callback returns only after the thread
		// has stopped drawing.
		while(true){
			try{
                gDrawThread.join(); // finish thread;
				break;
			}
			catch(Exception e){
				continue;
			}			
		}		
	}
	
	public void drawStart(){
		// A thread that has ended, after surfaceDestroyed or a null canvas, cannot start again.
		if (gDrawThread.getState() == Thread.State.TERMINATED) gDrawThread = new DrawThread(gHolder);
		if(gDrawThread.isAlive() == false)
			gDrawThread.start();
	}
	
	public void addValue(double val ){
		gSeries.addValue(val);
	}
	
	public class DrawThread extends Thread{
		SurfaceHolder lHolder;	
		volatile boolean lbExit;
		
		public DrawThread(SurfaceHolder holder){
			lHolder = holder;
			lbExit = false;
		}
		
		public void exit(){
			lbExit = true;
		}
		
		public void run(){
			Canvas canvas = null;

			while(lbExit == false){
				synchronized(lHolder){					
					canvas = lHolder.lockCanvas();
					// A null canvas ends the thread; drawStart replaces a terminated thread.
					if( canvas == null) return;
					canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
					
					gGrid.draw(canvas);
					// The series draw takes the series lock, so an addValue from another thread
					// waits while the path is built.
					gSeries.draw(canvas);		
					
		            // current value 
					canvas.drawText(gCurrentValue, gTxPosX, gTxPosY, gTextPaint);
					lHolder.unlockCanvasAndPost(canvas);					
				}
				try{Thread.sleep(50);}catch(Exception e) { Log.e("DRAW", e.toString()); }
			}
		}
	}

    public void setCurrentValue(double val){
        // Rounds to a whole number, so 72.6 shows as "73".
        gCurrentValue = String.format("%.0f", val);
    }

    public void setRangeMax(int xR, int yR){
    	gSeries.setRangeMax(xR, yR);
    }

    public void resetData(){
        gSeries.resetData();
        // The dash stays on screen until the next setCurrentValue.
        gCurrentValue = "-";
    }
}
