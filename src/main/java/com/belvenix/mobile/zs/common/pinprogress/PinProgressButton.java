/*
 * Draws a pie-style progress indicator centred in the view: a full circle in the track paint, then
 * a filled wedge covering progress/max of a turn. Each setter invalidates, so the next onDraw
 * picks up the new value.
 */
package com.belvenix.mobile.zs.common.pinprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆形进度：灰色圆底上用扇形画出 progress/max 的比例，从12点方向顺时针。
 */
public class PinProgressButton extends View {
	private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();
	private int mMax = 100;
	private int mProgress;

	public PinProgressButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTrackPaint.setColor(0xFFDDDDDD);
		mProgressPaint.setColor(0xFF3A8FD9);
	}

	public void setMax(int max) {
		mMax = max;
		invalidate();
	}

	public void setProgress(int progress) {
		mProgress = progress;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The shorter side sets the diameter so the circle stays round, centred along the longer
		// side.
		float size = Math.min(getWidth(), getHeight());
		float left = (getWidth() - size) / 2;
		float top = (getHeight() - size) / 2;
		mRect.set(left, top, left + size, top + size);
		canvas.drawOval(mRect, mTrackPaint);
		// Starts at -90°, which is 12 o'clock; e.g. progress 25 of max 100 sweeps 90° to 3
		// o'clock.
		canvas.drawArc(mRect, -90, 360f * mProgress / mMax, true, mProgressPaint);
	}
}
