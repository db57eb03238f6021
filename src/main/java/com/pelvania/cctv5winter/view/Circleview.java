/*
 * Draws a wheel pointer and spins it with a main-thread Handler that reposts mFrame every 20 ms.
 * start spins freely; stopAt sets a target angle at least one turn ahead, and the frame then slows
 * down until it reaches that angle and calls onFinish with the slot. stopRunning cancels without a
 * callback. onDraw rounds the current angle to the nearest slot and fills that wedge.
 */
package com.pelvania.cctv5winter.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

/**
 * Lottery wheel overlay of 8 slots (slot 0 at the top, clockwise): a pointer that spins until told
 * where to stop, lighting the slot it passes.
 */
public class Circleview extends View {
	private static final int SLOTS = 8;
	private static final float SLOT_ANGLE = 360f / SLOTS;
	private static final int FRAME_MS = 20;
	/**
	 * Top speed is 18° per 20 ms frame, which is 900° a second, or 2.5 turns.
	 */
	private static final float MAX_STEP = 18f;

	private Handler mHandler = new Handler(Looper.getMainLooper());
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF mOval = new RectF();
	private RotatingListener mListener;
	private boolean mRunning;
	private float mAngle;
	/**
	 * A negative value means no stop was requested, so the pointer keeps spinning.
	 */
	private float mTarget = -1;
	private int mStopSlot;

	private Runnable mFrame = new Runnable() {
		@Override
		public void run() {
			// A frame already posted before stopRunning exits here without reposting.
			if (!mRunning) {
				return;
			}
			if (mTarget < 0) {
				// The modulo keeps a free spin inside [0, 360).
				mAngle = (mAngle + MAX_STEP) % 360;
			} else {
				// Step is a twelfth of the distance left, kept between 1° and 18°. For example,
				// 300° left gives 18, 60° gives 5 and 6° gives 1, so the pointer slows down and
				// still arrives.
				mAngle += Math.max(1f, Math.min(MAX_STEP, (mTarget - mAngle) / 12));
				if (mAngle >= mTarget) {
					// Snaps to the exact target, brought back into [0, 360) so a later spin starts
					// from a normal angle.
					mAngle = mTarget % 360;
					mRunning = false;
					invalidate();
					mListener.onFinish(mStopSlot);
					return;
				}
			}
			invalidate();
			mHandler.postDelayed(this, FRAME_MS);
		}
	};

	public Circleview(Context context) {
		super(context);
	}

	public Circleview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void start(RotatingListener listener) {
		mListener = listener;
		mTarget = -1;
		// Calling start while already spinning only swaps the listener and clears any target,
		// without starting a second frame loop.
		if (!mRunning) {
			mRunning = true;
			mHandler.post(mFrame);
		}
	}

	/** Eases the pointer out, after at least one more turn, onto the slot; then calls onFinish. */
	public void stopAt(int slot) {
		if (!mRunning) {
			return;
		}
		mStopSlot = slot;
		float target = slot * SLOT_ANGLE;
		// For example, mAngle 100 and slot 3 start at 135, which is below 460, so the target
		// becomes 495. That leaves 395° of travel.
		while (target < mAngle + 360) {
			target += 360;
		}
		mTarget = target;
	}

	/** Stops at once; the listener is not called. */
	public void stopRunning() {
		mRunning = false;
		mTarget = -1;
		mHandler.removeCallbacks(mFrame);
	}

	public boolean isRunning() {
		return mRunning;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		float r = Math.min(cx, cy);
		// The slot is rounded to the nearest one. For example, an angle of 350 gives round(7.78) =
		// 8, and 8 % 8 is slot 0.
		int slot = Math.round(mAngle / SLOT_ANGLE) % SLOTS;
		mOval.set(cx - r, cy - r, cx + r, cy + r);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(0x66ffd700);
		// An arc angle of 0 points at 3 o'clock, so −90 moves slot 0 to the top, and the half-slot
		// offset centers the wedge on the pointer.
		canvas.drawArc(mOval, slot * SLOT_ANGLE - 90 - SLOT_ANGLE / 2, SLOT_ANGLE, true, mPaint);
		canvas.save();
		canvas.rotate(mAngle, cx, cy);
		mPaint.setColor(0xffd32f2f);
		mPaint.setStrokeWidth(r / 12);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		// drawLine uses the stroke width whatever the paint style is, so FILL still draws the
		// pointer.
		canvas.drawLine(cx, cy, cx, cy - r * 0.7f, mPaint);
		canvas.restore();
		canvas.drawCircle(cx, cy, r / 8, mPaint);
	}

	public interface RotatingListener {
		void onFinish(int pos);
	}
}
