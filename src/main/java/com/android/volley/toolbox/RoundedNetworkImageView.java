/*
 * Shows a network image clipped to a circle. The clip is set in onDraw before NetworkImageView
 * draws, so everything NetworkImageView paints is cut to it.
 */
package com.android.volley.toolbox;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

/**
 * A NetworkImageView that draws its image clipped to the largest circle the view holds.
 */
public class RoundedNetworkImageView extends NetworkImageView {
	private final Path mCircle = new Path();

	public RoundedNetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// NetworkImageView cancels its load when detached and loads again only from onLayout, which
		// a grid that attaches this view again at the same size doesn't call.
		requestLayout();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The path is rebuilt on every draw from the current size. A 100x60 view gets a circle
		// centred at (50, 30) with radius 30, and nothing is drawn outside it.
		mCircle.reset();
		mCircle.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
		canvas.clipPath(mCircle);
		super.onDraw(canvas);
	}
}
