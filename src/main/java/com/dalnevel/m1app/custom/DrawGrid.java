/*
 * Draws evenly spaced grid lines over a rectangle whose top-left corner is at the canvas origin.
 * The size comes from the constructor or setSize, and the line counts come from setInterval, with
 * 10 each way by default.
 */
package com.dalnevel.m1app.custom;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;

public class DrawGrid {
	private float gWidth;
	private float gHeight;
	private Paint gPaint;
	private int gBkColor;
	
	private final int DEFAULT_INTERVAL = 10;
	
	private int gIntervalX;  // Grid Interval
	private int gIntervalY;
	private int gLineColor;
	
	public DrawGrid(float wid, float hei){
		gWidth = wid;
		gHeight = hei;
		gIntervalX = gIntervalY = DEFAULT_INTERVAL;
		gBkColor = Color.LTGRAY;
		gLineColor = Color.WHITE;
		
		gPaint = new Paint();
		gPaint.setAntiAlias(true);
		gPaint.setColor(gLineColor);
		gPaint.setStrokeWidth(1);
		gPaint.setStyle( Style.STROKE );

	}
	
	public void setSize(float wid, float hei){
		gWidth = wid;
		gHeight = hei;
	}
	
	public void setInterval(int xInter, int yInter){
		gIntervalX = xInter;
		gIntervalY = yInter;
	}
	
	public void draw(Canvas canvas) {
		// horizontal lines, spaced gHeight / gIntervalY
		float yRatio = gHeight/gIntervalY;
		for(int i=0; i < gIntervalY; i++){
			canvas.drawLine(0, gHeight - (yRatio * i), gWidth, gHeight - (yRatio * i), gPaint );
		}
		
		// vertical lines, spaced gWidth / gIntervalX
		float xRatio = gWidth/gIntervalX;
		// Vertical lines start at x 0 and stop one step short of the right edge, so the right edge
		// is never drawn.
		for(int i =0; i < gIntervalX; i++) {
			canvas.drawLine(xRatio * i, 0, xRatio * i, gHeight, gPaint );
		}
		
	}
	
}
