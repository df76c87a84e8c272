/*
 * Keeps a growing list of values and draws the latest gRangemaxX of them as a polyline,
 * right-aligned so the newest point sits at the right edge. addValue, resetData and setRangeMax
 * refresh the cached count and the pixels-per-unit scale. draw rebuilds the path from that state.
 * These methods lock the object, so adds from one thread and drawing from another do not
 * interleave. Value 0 maps to the bottom and gRangemaxY to the top, clamped to the area.
 */
package com.dalnevel.m1app.custom;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.util.Log;

import java.util.ArrayList;

public class DrawSeries {
    private int gLineColor;
    private float gWidth;
    private float gHeight;
    private float gIntervalX;
    private float gIntervalY;
    private Paint gPaint;
    
    /**
     * Default for both range maxima: 100 slots across and a value range of 0 to 100.
     */
    protected int DISPLAY_DATA_NUM = 100; //Initial Data number
    protected int resolutionX = 1;
    
    protected int gRangemaxX;
    protected int gRangemaxY;
    protected int dataPosition;
    private ArrayList<Double> gData;
    private Path gPath;
    
    public DrawSeries(float wid, float hei){
    	gLineColor = 0xFF93D2C1;
    	gData = new ArrayList<Double>();
    	gPath = new Path();
    	gRangemaxX = gRangemaxY = DISPLAY_DATA_NUM; 
    	dataPosition = 0;
    	
        gPaint = new Paint();
        gPaint.setAntiAlias(true);
        gPaint.setColor( gLineColor );
        gPaint.setStrokeWidth(2); // Set Thickness
        gPaint.setStyle( Style.STROKE );        
        
        setSize(wid,hei);
    }
    
    public void setSize(float wid, float hei){
    	
    	gWidth = wid;
    	gHeight = hei;
    }
    
    public synchronized void setRangeMax( int xR, int yR){
    	gRangemaxX = xR;
    	gRangemaxY = yR;
    	updateDimensions();
    }
    
    public void setLineColor(int clr){
    	gLineColor = clr;        
        gPaint.setColor( gLineColor );
    }
    
    public int getLineColor(){
    	return gLineColor;
    }
    
    public synchronized void addValue(Double val ){
    	gData.add(val);
    	updateDimensions();
    	Log.d("ECG ADD2", String.valueOf(gData.size()));
    	
    }
    
    public synchronized void resetData(){
        // The list is cleared only when it holds more than two values; one or two values remain.
        if(gData.size() > 2)
            gData.clear();
    	updateDimensions();
    }
    
    public synchronized void draw( Canvas canvas ){    	

    	setupPath();
    	canvas.drawPath(gPath, gPaint);    	
    }
    
    public synchronized void setupPath() {
    	// With fewer than two points, as after resetData, there is no line to draw.
    	if (dataPosition < 2) {
    		gPath.reset();
    		return;
    	}
    	// With gRangemaxX 100 and 30 values, drawing starts at slot 70 from index 0 and reaches
    	// index 29 at slot 99. With 250 values, it starts at slot 0 from index 150 and ends at
    	// index 249.
    	int dataX = Math.max(0, gRangemaxX - dataPosition);
    	int firstIndex = dataPosition - Math.min(gRangemaxX, dataPosition);
    	gPath.reset();
    	gPath.moveTo(getXpos(dataX), getYpos(gData.get(firstIndex)));

    	dataX++;
    	for (int index = firstIndex + 1; dataX < gRangemaxX; dataX++, index++) {    	
    		gPath.lineTo(getXpos(dataX), getYpos (gData.get(index) ));
    	}
    }
    
    /**
     * Runs from addValue, resetData and setRangeMax. A later setSize takes effect at the next of
     * these calls.
     */
    protected void updateDimensions() {
    	dataPosition = gData.size();
    	// These divide by the size given to setSize; while that is still 0, both steps are 0.
    	gIntervalX = gWidth / gRangemaxX;
    	gIntervalY = gHeight / gRangemaxY;    	
    }
    
	private float getXpos(int pos) {
		float realPos = 0;

		// The x position is clamped to the range 0 to gWidth.
		realPos = gIntervalX * pos;

		if (realPos > 0) { // clamp to the drawing area
			if (realPos > gWidth)
				realPos = gWidth;
		} else
			realPos = 0;

		return realPos;
	}	
	
	private float getYpos(double value) {
		float realPos = 0;
		
		// With a height of 200 and gRangemaxY 100, the value 30 maps to y 140. The value 150
		// clamps to the top edge (0), and a negative value clamps to the bottom (200).
		realPos =  (float) (gHeight - (gIntervalY  * value));		

		if (realPos > 0) { // clamp to the drawing area
			if (realPos > gHeight)
				realPos = gHeight;
		} else
			realPos = 0;

		return realPos;
	}
}
