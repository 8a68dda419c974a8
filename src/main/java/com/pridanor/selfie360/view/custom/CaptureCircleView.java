/*
 * Draws a capture guide: two stroked circles and a horizontal line across a view sized to the
 * default display, coloured from red toward green. Both constructors compute the same screen
 * geometry and paint. updateParameters then moves the circles and recolours the shared paint from
 * a position and a pitch, and requests a redraw, so onDraw paints the new state. The context must
 * be an Activity, because updateParameters casts it to post the redraw to the UI thread.
 */
package com.pridanor.selfie360.view.custom;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

public class CaptureCircleView extends View {
	
	private int screenWidth;
	private int screenHeight;
	private int screenXcenter;
	private int screenYcenter;
	
	private int circleLeftX;
	private int circleLeftY;
	private int circleRightX;
	private int circleRightY;
	private int lineY;
	
	private int initialYPosition;
	private int circleLeftRadius;
	private int circleRightRadius;
	private int strokeWidth;
	private int color;
	private int red;
	private int green;
	private int blue;
	private Paint paint;
	
	private Context context;	
	
	@SuppressLint("NewApi")
	public CaptureCircleView(Context context) {
		super(context);
		
		this.context = context;
		
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);		
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        // Older API levels read the size through the display's width and height getters, and newer
        // ones through getSize.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2){
            size.set(display.getWidth(), display.getHeight());
        }
        else{
            display.getSize(size);
        }
	       
        // set screen size
        screenWidth = size.x;
        screenHeight = size.y;
        screenXcenter = screenWidth / 2;
        screenYcenter = screenHeight / 2;
        
        //  Initialize positions of circles and line
        initialYPosition = screenYcenter;

        // Each circle starts centred on its screen edge, so half of it lies outside the view.
        circleLeftX = 0;
        circleLeftY = initialYPosition;
        circleRightX = screenWidth;
        circleRightY = initialYPosition;
        lineY = initialYPosition;
        
        // pixel
        circleLeftRadius = 52;
        circleRightRadius = 60;
        strokeWidth = 10;
        
        // init colors and paints
        color = Color.rgb(255, 0, 0);
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
	}
	
	/**
	 * Used for XML inflation; it repeats the same geometry and paint setup as the one-argument
	 * constructor.
	 */
	public CaptureCircleView(Context context, AttributeSet attr) {
		super(context, attr);
		
		this.context = context;
		
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);		
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2){
            size.set(display.getWidth(), display.getHeight());
        }
        else{
            display.getSize(size);
        }
 
        // set screen size
        screenWidth = size.x;
        screenHeight = size.y;
        screenXcenter = screenWidth / 2;
        screenYcenter = screenHeight / 2;
        
        //  Initialize positions of circles and line
        initialYPosition = screenYcenter;

        circleLeftX = 0;
        circleLeftY = initialYPosition;
        circleRightX = screenWidth;
        circleRightY = initialYPosition;
        lineY = initialYPosition;
        
        // pixel
        circleLeftRadius = 52;
        circleRightRadius = 60;
        strokeWidth = 10;
        
        // init colors and paints
        color = Color.rgb(255, 0, 0);
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
	}
	
	@Override
	public void onDraw(Canvas canvas) {

    	canvas.drawCircle(circleLeftX, circleLeftY, circleLeftRadius, paint);
    	canvas.drawCircle(circleRightX, circleRightY, circleRightRadius, paint);
    	// The line is drawn in two segments that stop at the right circle's left and right edges,
    	// so the line never crosses that circle.
    	canvas.drawLine(0, lineY, circleRightX - circleRightRadius, lineY, paint);
		canvas.drawLine(circleRightX + circleRightRadius, lineY, screenWidth, lineY, paint);
	}
	
	public void updateParameters(final double position, double pitch) {
		
		// set position of left circle
		if (pitch > -0.1 && pitch < 0.1) {
			circleLeftY = initialYPosition;
		} else {
			// The offset scales with pitch: with initialYPosition 960, a pitch of 0.5 gives 1440
			// and a pitch of -1 gives 0.
			circleLeftY = (int)(initialYPosition + initialYPosition * pitch);
		}
		
        // Only a position in (0, 1] moves the circles inward. For example, 0.8 gives red =
        // abs(int(255 - 318.75)) = 63 and green = 408, later clamped to 255, while 1.0 gives red 0
        // and brings both circles to the screen centre.
        if (!(position <= 0) && !(position > 1)) {
            red = (int) (255 - 255 / position);
            red = Math.abs(red);
            red = red > 255 ? 255 : red;
            green = (int) ((255 * position) * 2);
            circleLeftX = (int) (screenXcenter * position);
            circleRightX = (int) (screenWidth - screenXcenter * position); 
        } else {
            // A position of zero or less, or above one, resets the circles to pure red at the
            // screen edges.
            red = 255;
            green = 0;
            circleLeftX = 0;
            circleRightX = screenWidth;
        }
        // This clamp covers both branches, since position * 510 exceeds 255 for any position above
        // 0.5.
        green = green > 255 ? 255 : green;
        blue = 0;
        
        color = Color.rgb(red, green, blue);
        // onDraw reads this same paint, and the invalidate below is posted to the UI thread no
        // matter which thread calls this method.
        paint.setColor(color);
		
		((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	invalidate();
            }
        });
	}
}
