/*
 * Holds a bitmap marker and an optional value text, drawn together at a movable top-left position.
 * The constructor loads the drawable at its natural size, sets the max value to 100, and starts
 * with the text "-" hidden. setVisibleMode chooses where the text sits relative to the bitmap.
 * draw paints the bitmap and then, unless the mode is INVISIVLE, the text.
 */
package com.dalnevel.m1app.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;

public class DrawIndicator {
	private int gImgResId;
	private Bitmap gBmpIndicator;
	private Paint gTextPaint;
	private String gstrCurrentValue;
	private int gMaxValue;
	private float gSX;
	private float gSY;
	private float gTxPosX;
	private float gTxPosY;
	private float gIndicatorHei;	
	public int gValueViewMode;
	
	public static final int INVISIVLE 		= 0x00;
	public static final int VISIVLE_VCENTER	= 0x01;
	public static final int VISIVLE_VTOP	= 0x02;
	public static final int VISIVLE_VBOTTOM = 0x03;
	
	
	
	public DrawIndicator(Context ctx, int resId){
		gImgResId = resId;
		Bitmap tmpBmp = BitmapFactory.decodeResource(ctx.getResources(),gImgResId);
		gBmpIndicator = Bitmap.createScaledBitmap(tmpBmp, tmpBmp.getWidth(), tmpBmp.getHeight(), true);
		// The height, text offsets and text size all come from the first decoded bitmap, so a
		// later setImg or setScale leaves them unchanged.
		gIndicatorHei = tmpBmp.getHeight();
		gMaxValue =100;
		gstrCurrentValue = "-";
		gValueViewMode =INVISIVLE;

		// The text is centered horizontally on the bitmap with its baseline at half height. A 40
		// by 40 image puts the text at offset (20, 20) with a size of 16.
		gTxPosX = tmpBmp.getWidth()/2;
		gTxPosY = tmpBmp.getHeight() /2;
		
		// for text view
		gTextPaint = new Paint();
		gTextPaint.setAntiAlias(true);
		gTextPaint.setColor(Color.WHITE);
		gTextPaint.setTextAlign(Align.CENTER);
		gTextPaint.setTextSize(tmpBmp.getHeight() * 0.4f);
	}
	
	public void setImg(Context ctx, int resId, int wid , int hei){
		gImgResId = resId;
		Bitmap tmpBmp = BitmapFactory.decodeResource(ctx.getResources(), resId);
		// A width or height of zero or less falls back to the decoded image's own size.
		wid = wid > 0 ? wid : tmpBmp.getWidth();
		hei = hei > 0 ? hei : tmpBmp.getHeight();
		gBmpIndicator = Bitmap.createScaledBitmap(tmpBmp, wid, hei, true);
	}
	
	public void setScale(int wid , int hei){
		Bitmap tmpBmp = gBmpIndicator;
		// This rescales the current bitmap, so repeated calls resample an already scaled image.
		wid = wid > 0 ? wid : tmpBmp.getWidth();
		hei = hei > 0 ? hei : tmpBmp.getHeight();
		gBmpIndicator = Bitmap.createScaledBitmap(tmpBmp, wid, hei, true);
	}
		
	public void move(int x, int y){
		gSX = x;
		gSY= y;
	}
	
	public void setMaxValue(int val){
		gMaxValue =val;
	}
	
	public int getMaxVlaue(){
		return gMaxValue;
	}
	
	public void setCurrentValue(String val){
		gstrCurrentValue = val;
	}
	
	public String getCurrentValue(){
		return gstrCurrentValue;
	}
	
	public void setVisibleMode(int mode){
		gValueViewMode=mode;
		// Any mode not listed, INVISIVLE included, leaves the text position as it was. VBOTTOM
		// puts the baseline at 1.5 heights, which is 60 for a 40 px image, below the bitmap.
		switch(gValueViewMode){
		case VISIVLE_VCENTER:
			gTxPosY = gIndicatorHei * 0.5f;
			break;
		case VISIVLE_VTOP:
			gTxPosY = 0;
			break;
		case VISIVLE_VBOTTOM:
			gTxPosY = gIndicatorHei * 1.5f;
			break;
		}
	}	
	
	public void draw(Canvas canvas){		
		canvas.drawBitmap(gBmpIndicator, gSX, gSY, null);
		if(gValueViewMode!= INVISIVLE)
			canvas.drawText(gstrCurrentValue , gSX + gTxPosX, gSY + gTxPosY, gTextPaint);
		
    }
}
