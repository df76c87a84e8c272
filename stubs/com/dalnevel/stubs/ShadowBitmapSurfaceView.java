/*
 * Stand-in for the window's surface under Robolectric, whose SurfaceView holder gives no canvas
 * and calls no callbacks. Its holder draws into a Bitmap the view's size while the surface exists
 * (before that and after it is destroyed it gives no canvas), keeps the last posted frame, and
 * calls surfaceCreated and surfaceDestroyed as the window would.
 */
package com.dalnevel.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowBitmapSurfaceView extends ShadowSurfaceView {
	@RealObject private SurfaceView view;
	private final BitmapHolder holder = new BitmapHolder();

	@Override
	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	/** Call once the view is laid out, as the window does when the surface is ready. */
	public void createSurface() {
		holder.created = true;
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
	}

	public void destroySurface() {
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceDestroyed(holder);
		}
		holder.created = false;
	}

	/** A copy of the last frame posted, or null before the first. */
	public Bitmap getPostedFrame() {
		synchronized (holder) {
			return holder.posted == null ? null : holder.posted.copy(Bitmap.Config.ARGB_8888, false);
		}
	}

	private class BitmapHolder extends FakeSurfaceHolder {
		private Bitmap drawing;
		private Bitmap posted;
		private volatile boolean created;

		@Override
		public synchronized Canvas lockCanvas() {
			if (!created) return null;
			if (drawing == null || drawing.getWidth() != view.getWidth()
					|| drawing.getHeight() != view.getHeight()) {
				drawing = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			}
			return new Canvas(drawing);
		}

		@Override
		public synchronized void unlockCanvasAndPost(Canvas canvas) {
			// The canvas argument is ignored and the current drawing bitmap is copied, unlike
			// SurfaceHolder, which posts the canvas it handed out and rejects any other.
			posted = drawing.copy(Bitmap.Config.ARGB_8888, false);
		}
	}
}
