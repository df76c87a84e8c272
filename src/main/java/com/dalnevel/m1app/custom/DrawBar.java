/*
 * Draws a horizontal scale bar. It fills a padded rectangle, writes the labels -100, 0 and +100
 * beneath it, and draws evenly spaced vertical tick lines. The constructor only sets defaults.
 * setSize computes the rectangle and attaches the gradient shader, so it must run before draw.
 * draw repaints everything from the stored geometry on every call.
 */
package com.dalnevel.m1app.custom;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Shader;

public class DrawBar {
	private float gWidth;
	private float gHeight;
	private float gSX;
	private float gSY;
	private float gEX;
	private float gEY;
	/**
	 * Number of equal divisions across the bar; the tick lines mark the boundaries between them.
	 */
	private float gDivision;
	private float gPadding;	// to inner view
	private float gBarHeight;
	private Paint gPaint;
	private LinearGradient gShader;
	private int gBkColor;
	private int gIndicatorColor;	
	private final int COLOR_MINT = 0xFF93D2C1;
	private final int COLOR_1 = 0xFF63C0EC;
	private final int COLOR_2 = 0xFF93D2C1;
	private final int COLOR_3 = 0xFFECA3B7;
	private final int COLOR_4 = 0xFFF8931F;
	
	public DrawBar(float width, float height){
		gEX = gWidth = width;
		gEY = gHeight = height;
		gSX =0;
		gSY =0;
		gBkColor = COLOR_MINT;
		gIndicatorColor = Color.WHITE;
		gDivision = 10;
		
		gPadding = 10;
		gPaint = new Paint();
		gPaint.setAntiAlias(true);	
		gPaint.setStrokeWidth(2);				
	}
	
	/**
	 * Padding shrinks the bar on each side. A width of 300 and height of 60 give a 280 by 40 bar
	 * starting at x + 10 and y + 10.
	 */
	public void setSize(float x, float y, float width, float height){
		gSX = x + gPadding;
		gSY = y + gPadding;		
		gWidth = width - (gPadding * 2);
		gHeight = height - (gPadding * 2);
		gEX = gSX + gWidth;
		gEY = gSY + gHeight;

		
		int [] colors = {COLOR_1, COLOR_2, COLOR_3, COLOR_4};
		// The gradient runs from the canvas origin to (gWidth, gHeight), not from the bar's own
		// corner, and CLAMP holds the end colors beyond that span. Because the shader sits on the
		// shared paint, it colors the fill, the labels and the ticks, and setColor then changes
		// only their alpha.
		gShader = new LinearGradient(0,0, gWidth, gHeight, colors, null, Shader.TileMode.CLAMP);
		gPaint.setShader(gShader);
	}
	
	public void draw(Canvas canvas){		
		gPaint.setStyle(Style.FILL);
		gPaint.setColor(gBkColor);		
		canvas.drawRect(gSX, gSY, gEX, gEY, gPaint);
		
		gPaint.setColor(gIndicatorColor);
		// The labels sit half a bar height below the bottom edge, and the text size equals that
		// gap. With a bar height of 40, the text is 20 px and its baseline is at gEY + 20.
		float gap = gHeight * 0.5f;
		gPaint.setTextSize(gHeight* 0.5f);
		gPaint.setTextAlign(Align.LEFT);
		// Left, center and right alignment anchor the three labels at the bar's left edge, its
		// middle and its right edge.
		canvas.drawText("-100", gSX, gEY + gap, gPaint);
		gPaint.setTextAlign(Align.CENTER);
		canvas.drawText("0", gSX + gWidth/2, gEY + gap, gPaint);
		gPaint.setTextAlign(Align.RIGHT);
		canvas.drawText("+100", gEX, gEY + gap, gPaint);
		
		gPaint.setStyle(Style.STROKE);
		float scaleX = gWidth / gDivision;
		// Ten divisions give 9 inner lines at multiples of gWidth/10 from the bar's left edge.
		for( int i=1; i<gDivision; i++){
			canvas.drawLine( gSX + scaleX * i, gSY, gSX + scaleX * i, gEY, gPaint);
		}
	}
}
