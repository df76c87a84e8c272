/*
 * Works like DrawSeries: it keeps a growing list and draws the latest gRangemaxX values
 * right-aligned under the object's lock. The vertical mapping differs: it uses a fixed scale and
 * offset instead of gRangemaxY, so only values in one fixed band are visible, whatever the view's
 * height.
 */
package com.dalnevel.m1app.custom;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.util.Log;

import java.util.ArrayList;

public class DrawSeriesECG {
    private int gLineColor;
    private float gWidth;
    private float gHeight;
    private float gIntervalX;
    private float gIntervalY;
    private Paint gPaint;
    
    protected int DISPLAY_DATA_NUM = 100; //Initial Data number
    protected int resolutionX = 1;
    
    protected int gRangemaxX;
    protected int gRangemaxY;
    protected int dataPosition;
    private ArrayList<Double> gData;
    private Path gPath;
    
    public DrawSeriesECG(float wid, float hei){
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
        // The list is cleared only when it holds more than two values; one or two remain.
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
    	// The window math matches DrawSeries: the start slot is gRangemaxX minus the value count
    	// when positive, and the start index skips all but the newest gRangemaxX values.
    	int dataX = Math.max(0, gRangemaxX - dataPosition);
    	int firstIndex = dataPosition - Math.min(gRangemaxX, dataPosition);
    	gPath.reset();
    	gPath.moveTo(getXpos(dataX), getYpos(gData.get(firstIndex)));

    	dataX++;
    	for (int index = firstIndex + 1; dataX < gRangemaxX; dataX++, index++) {    	
    		gPath.lineTo(getXpos(dataX), getYpos (gData.get(index) ));
    	}
    }
    
    protected void updateDimensions() {
    	// gIntervalY is not set here, so the y value passed to setRangeMax is stored but never
    	// used for drawing.
    	dataPosition = gData.size();
    	gIntervalX = gWidth / gRangemaxX;
    }
    
	private float getXpos(int pos) {
		float realPos = 0;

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
		// y works out to 2.5 * gHeight - gHeight * value / 204.8. The value 307.2 maps to the
		// bottom edge and 512 to the top edge at any height, and values outside that band clamp to
		// an edge.
		float mScale = gHeight / (4096/20.f );
		
		realPos =  gHeight - ((float) (mScale * value)  - (float) (gHeight * 1.5  ));		
		
		if (realPos > 0) { // clamp to the drawing area
			if (realPos > gHeight)
				realPos = gHeight;
		} else
			realPos = 0;

		return realPos;
	}
}
