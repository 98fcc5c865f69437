/*
 * Draws a subclass's content scaled by a zoom factor and shifted by a pan offset, and turns touch
 * input into changes of those two values. Single-finger events go through a GestureDetector to
 * pan, with resistance past the edges, and to fling. Two-finger events drive a pinch zoom around
 * the fingers' midpoint. Pan and zoom are animated values that two runnables, posted on the view's
 * handler about every 20 ms, step forward; a finished smooth zoom hands over to the pan loop
 * through a zero-velocity fling. Optional ZoomControls buttons are enabled or disabled from the
 * min and max zoom.
 */
package uk.co.elvilia.androidapp.custom.panzoom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ZoomControls;

import uk.co.elvilia.androidapp.util.animation.AccelerateDecelerateValue;
import uk.co.elvilia.androidapp.util.animation.DynamicValue;
import uk.co.elvilia.androidapp.util.animation.SpringValue;

public abstract class PanZoomView extends View {
	
	private static final String TAG = PanZoomView.class.getSimpleName();
	/**
	 * Read once per instance, whereas startFling queries Log.isLoggable on every call.
	 */
	private final boolean isDebug = Log.isLoggable(TAG, Log.DEBUG);

	/**
	 * Pan is in content units, not screen pixels: it is the content point shown at the view's
	 * top-left corner.
	 */
	private final DynamicValue panX = new SpringValue();
	private final DynamicValue panY = new SpringValue();
	private final AccelerateDecelerateValue zoom = new AccelerateDecelerateValue(1, 200);
	
	/**
	 * Content point that zoomRunnable keeps at the middle of the view while a smooth zoom runs;
	 * setZoom writes it.
	 */
	private float zoomCenterX;
	private float zoomCenterY;
	
	/**
	 * PAN is set by onScroll, FLING by startFling and PINCHZOOM by a second pointer going down.
	 * FLING stops ACTION_UP from starting another zero-velocity fling.
	 */
	private enum Mode { NONE, PAN, FLING, PINCHZOOM };
	private Mode mode = Mode.NONE;
	
	private float pinchZoomInitialDist = 0.0f;
	private float pinchZoomLastDist = 0.0f;
	
	/**
	 * Wall-clock time of the last multi-pointer event. Single-pointer events within the delay
	 * below are swallowed, so the finger left after a pinch does not scroll or fling.
	 */
	private long lastMultiTouchEventTS = 0;
	public long delayToIgnoreSingleTouchEventsAfterMultiTouch = 100;
	
	// This is optional
	private ZoomControls zoomCtl;
	private final OnClickListener zoomInClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			zoomIn();
		}
	};
	private final OnClickListener zoomOutClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			zoomOut();
		}
	};

	public PanZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// gestureListener is a field initialiser, so it has already been assigned when this
		// constructor body runs.
		gestureDetector = new GestureDetector(context, gestureListener);
	}
	
	protected abstract void onDrawContent(Canvas canvas);
	
	protected abstract float getMinZoom();
	protected abstract float getMaxZoom();
	public abstract float getZoomStep();
	
	public void checkZoomControls() {
		if (zoomCtl == null) {
			return;
		}
		zoomCtl.setIsZoomInEnabled(!isMaxZoomed());
		zoomCtl.setIsZoomOutEnabled(!isMinZoomed());
	}
	
	public void setZoomCtl(ZoomControls zoomCtl) {
		this.zoomCtl = zoomCtl;
		
		if (zoomCtl == null) {
			return;
		}
		
		zoomCtl.setOnZoomInClickListener(zoomInClickListener);
		zoomCtl.setOnZoomOutClickListener(zoomOutClickListener);
		
		checkZoomControls();
	}
	
	public float getZoom() {
		return zoom.getValue();
	}
	
	public void setZoom(float zoomTo, float centerX, float centerY, boolean smooth) {
		Log.d(TAG, "set zoom " + zoomTo + " centerX " + centerX);
		this.zoomCenterX = centerX;
		this.zoomCenterY = centerY;
		if (smooth==false) {
			zoom.setValue(zoomTo);
			// Same pan as zoomRunnable's: the centre at the middle of the view, kept in bounds.
			panX.setMaxValue(getWidth() - getWidth() / zoomTo);
			// Example: width 1000, zoomTo 2, centerX 600 gives max pan 1000 - 500 = 500 and pan
			// 600 - 250 = 350.
			panX.setValue(Math.max(Math.min(centerX - getWidth() / (2.0f * zoomTo), panX.getMaxValue()), panX.getMinValue()));
			panY.setMaxValue(getHeight() - getHeight() / zoomTo);
			panY.setValue(Math.max(Math.min(centerY - getHeight() / (2.0f * zoomTo), panY.getMaxValue()), panY.getMinValue()));
			invalidate();
		} else {
			// The smooth path leaves the pan to zoomRunnable, which recomputes it from the zoom
			// centre on every frame.
			zoom.start(zoomTo);
			getHandler().post(zoomRunnable);
		}
		
		checkZoomControls();		
	}
	
	public void setZoom(float zoomTo, boolean smooth) {
		// Keeps the content point now at the middle of the view as the zoom centre.
		setZoom(zoomTo, (getMeasuredWidth() * 0.5f / getZoom()) + panX.getValue(), (getHeight() * 0.5f / getZoom()) + panY.getValue(), smooth);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		// Scaling before translating draws content point p at screen position (p - pan) * zoom.
		// save and restore keep this transform from leaking into later drawing.
		canvas.scale(zoom.getValue(), zoom.getValue());
		canvas.translate(-panX.getValue(), -panY.getValue());
		onDrawContent(canvas);
		canvas.restore();
	}
	
	public float translateX(float x) {
		// Inverse of the onDraw mapping. Example: x 400, zoom 2, pan 100 gives content x 300, and
		// (300 - 100) * 2 = 400.
		return (x / zoom.getValue()) + panX.getValue();
	}
			
	public float translateY(float y) {
		return (y / zoom.getValue()) + panY.getValue();
	}
	
	private final Runnable updateRunnable = new Runnable() {

		@Override
		public void run() {
			long updateStartTime = SystemClock.uptimeMillis();
			panX.update(updateStartTime);
			panY.update(updateStartTime);
			if (!panX.isResting() || !panY.isResting()) {
				long updateEndTime = SystemClock.uptimeMillis();
				// Subtracting the time this frame took keeps frames about 20 ms apart. The loop
				// stops reposting once both axes rest, but it still redraws that final frame.
				getHandler().postDelayed(updateRunnable, 20 - (updateEndTime - updateStartTime));
			}
			invalidate();
		}
	};
	
	private void startFling(float velocityX, float velocityY) {
		if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "Starting fling");
		long updateStartTime = SystemClock.uptimeMillis();
		int width = getWidth();
		int height = getHeight();
		// Screen velocity is divided by zoom to get content units, matching how pan is stored.
		panX.setState(panX.getValue(), velocityX / zoom.getValue(), updateStartTime);
		panX.setMinValue(0);
		// The visible span is width / zoom, so the largest pan is width minus that span. At zoom 1
		// this is 0; at zoom 2 on a 1000 px view it is 500.
		panX.setMaxValue(width - width / zoom.getValue());
		panY.setState(panY.getValue(), velocityY / zoom.getValue(), updateStartTime);
		panY.setMinValue(0);
		panY.setMaxValue(height - height / zoom.getValue());
		getHandler().post(updateRunnable);
		
		mode = Mode.FLING;
	}
	
	private final Runnable zoomRunnable = new Runnable() {

		@Override
		public void run() {
			long updateStartTime = SystemClock.uptimeMillis();
			
			zoom.update(updateStartTime);
			float currentZoom = zoom.getValue();
			
			int width = getWidth();
			int height = getHeight();
			
			// Algebraically zoomCenterX - width / (2 * zoom), the same pan that the non-smooth
			// setZoom computes.
			float newPanX = ((zoomCenterX * currentZoom) - (width / 2.0f)) / currentZoom;
			float newPanY = ((zoomCenterY * currentZoom) - (height / 2.0f)) / currentZoom;
			
			panX.setMaxValue(width - width / currentZoom);
			panX.setValue(Math.max(Math.min(newPanX, panX.getMaxValue()), panX.getMinValue()));
			panY.setMaxValue(height - height / currentZoom);
			panY.setValue(Math.max(Math.min(newPanY, panY.getMaxValue()), panY.getMinValue()));
			
			if (!zoom.isResting()) {
				long updateEndTime = SystemClock.uptimeMillis();
				getHandler().postDelayed(zoomRunnable, 20 - (updateEndTime - updateStartTime));
				invalidate();
			} else {
				// Once the zoom rests, this sets the pan bounds for the final zoom, posts
				// updateRunnable and marks the mode FLING.
				startFling(0.0f, 0.0f);
			}
		}
	};
	
	private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		
		@Override
		public boolean onDown(MotionEvent e) {
			// Gesture has started, so stop any current fling movement
			getHandler().removeCallbacks(updateRunnable);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// Negated because a finger moving right must move the content right, which lowers the
			// pan.
			startFling(-velocityX, -velocityY);
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			
			// GestureDetector gives the distance since the last scroll callback, in screen pixels;
			// dividing by zoom turns it into content units.
			float dx = distanceX / zoom.getValue();
			float dy = distanceY / zoom.getValue();
			
			float ax = dx;
			float ay = dy;
			
			if ((panX.getValue() + dx) < 0 || (panX.getValue() + dx) > panX.getMaxValue()) {
				// Past an edge only 40% of the movement is applied, so a 10-unit drag moves 4.
				// Nothing here clamps the pan.
				ax = dx * 0.4f;
			}
			
			if ((panY.getValue() + dy) < 0 || (panY.getValue() + dy) > panY.getMaxValue()) {
				ay = dy * 0.4f;
			}

			panX.setValue(ax + panX.getValue());
			panY.setValue(ay + panY.getValue());
			invalidate();
			
			mode = Mode.PAN;
			return true;
		}
	};
	
	private final GestureDetector gestureDetector;
	
	private boolean handleMultiTouchEvent(MotionEvent event) {
		if (isDebug) {
			Log.d(TAG, "BEGIN MULTITOUCH");
			dumpMotionEvent(event);
		}
		// Every multi-pointer event refreshes this stamp, including the POINTER_UP that ends the
		// pinch.
		lastMultiTouchEventTS = System.currentTimeMillis();
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_POINTER_DOWN:
			if (mode != Mode.PINCHZOOM) {
				if (isDebug) Log.d(TAG, "PointerDown, setting mode to PINCHZOOM");
		        pinchZoomInitialDist = spacing(event);
		        pinchZoomLastDist = pinchZoomInitialDist;
		        mode = Mode.PINCHZOOM;
			} else {
				if (isDebug) Log.d(TAG, "PointerDown, but mode already set to PINCHZOOM");
				// A further finger going down only resets the reference distance, so the zoom does
				// not jump.
				pinchZoomLastDist = spacing(event);
			}
	        break;
	    case MotionEvent.ACTION_MOVE:
	    	if (mode != Mode.PINCHZOOM) {
	    		if (isDebug) Log.d(TAG, "Not in PINCHZOOM mode, ignoring move");
	    		break;
	    	}
	    	// TODO FIXME: dist is distance between fingers, need to calculate what zoom this corresponds to!
			float dist = spacing(event);
			float zoomDeltaPx = dist - pinchZoomLastDist;
			// TODO FIXME: this value needs working out better, should be in relation to screen pixels and zoom
			float zoomDelta = zoomDeltaPx / getWidth();
			float newZoom;
			// If it's a zoom up, do min of zoom+delta and maxzoom, if down, do max of zoom-delta and minzoom
			if (zoomDelta > 0) {
				newZoom = Math.min(getMaxZoom(), getZoom() + zoomDelta);
			} else {
				newZoom = Math.max(getMinZoom(), getZoom() + zoomDelta);
			}
			if (isDebug) Log.d(TAG, "Move, pinchzoom distDelta is " + zoomDeltaPx + " zoomDelta is " + zoomDelta + " - newZoom: " + newZoom + " oldZoom: " + getZoom() + " - last distance: " + pinchZoomLastDist + " cur distance: " + dist);
			// set midpoint to average of x and y between the two touches
			PointF mid = new PointF();
			midPoint(mid, event);
			// The centre is the content point that keeps the one under the midpoint in place.
			setZoom(newZoom, translateX(mid.x) + (getWidth() / 2.0f - mid.x) / newZoom, translateY(mid.y) + (getHeight() / 2.0f - mid.y) / newZoom, false);
			
			pinchZoomLastDist = dist;
	    	break;
	    case MotionEvent.ACTION_POINTER_UP:
	    	if (isDebug) Log.d(TAG, "PointerUp, ending PINCHZOOM");
	    	// Lifting either finger ends the pinch, even if two or more pointers remain.
	    	mode = Mode.NONE;
	    	break;
	    default:
	    	if (isDebug) Log.d(TAG, "Unhandled action: " + event.getAction());
	    	break;
		}
		if (isDebug) Log.d(TAG, "END MULTITOUCH");
		// Every multi-pointer event is reported as consumed, whatever its action.
		return true;
	}
	
	private boolean handleSingleTouchEvent(MotionEvent event) {
		try {
			if (isDebug) {
				Log.d(TAG, "BEGIN SINGLETOUCH");
				dumpMotionEvent(event);
			}
			if (System.currentTimeMillis() - lastMultiTouchEventTS < delayToIgnoreSingleTouchEventsAfterMultiTouch) {
				if (isDebug) Log.d(TAG, "Last multitouch event is less than " + delayToIgnoreSingleTouchEventsAfterMultiTouch + " ago, ignoring single touch event");
				return true;
			}
			
			// View's own handling runs first; when it consumes the event, the gesture detector
			// never sees it.
			if (super.onTouchEvent(event) || gestureDetector.onTouchEvent(event)) {
				if (isDebug) Log.d(TAG, "Event handled via superclass or gesture detector");
				return true;
			} else if (event.getAction() == MotionEvent.ACTION_UP && mode != Mode.FLING) {
				// An ACTION_UP that the detector did not treat as a fling, such as the end of a
				// slow drag, starts a zero-velocity fling. This gives the pan values their bounds
				// and runs the update loop.
				startFling(0, 0);
				return true;
			}
			mode = Mode.NONE;
			return false;
		} finally {
			if (isDebug) Log.d(TAG, "END SINGLETOUCH");
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Routing goes by pointer count, so the POINTER_UP of a two-finger gesture still goes to
		// the multi-touch handler.
		if (event.getPointerCount() > 1) {
			return handleMultiTouchEvent(event);
		}
		return handleSingleTouchEvent(event);
	}
	
	/** Determine the space between the first two fingers */
	private float spacing(MotionEvent event) {
        // Uses only pointer indices 0 and 1; the spacing is their straight-line distance in screen
        // pixels.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float)Math.sqrt(x * x + y * y);
    }
	
	/** Calculate the mid point of the first two fingers */
	private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }
	
	/** Show an event in the LogCat view, for debugging */
	private void dumpMotionEvent(MotionEvent event) {
	    String names[] = { "DOWN" , "UP" , "MOVE" , "CANCEL" , "OUTSIDE" ,
	                       "POINTER_DOWN" , "POINTER_UP" , "7?" , "8?" , "9?" };
	    StringBuilder sb = new StringBuilder();
	    int action = event.getAction();
	    int actionCode = action & MotionEvent.ACTION_MASK;
	    // The action is masked to its low bits before indexing the name table; the pointer id is
	    // shifted out of the high bits.
	    sb.append("event ACTION_" ).append(names[actionCode]);
	    if (actionCode == MotionEvent.ACTION_POINTER_DOWN
	            || actionCode == MotionEvent.ACTION_POINTER_UP) {
	        sb.append("(pid " ).append(
	        action >> MotionEvent.ACTION_POINTER_ID_SHIFT);
	        sb.append(")" );
	    }
	    sb.append("[" );
	    for (int i = 0; i < event.getPointerCount(); i++) {
	        sb.append("#" ).append(i);
	        sb.append("(pid " ).append(event.getPointerId(i));
	        sb.append(")=" ).append((int) event.getX(i));
	        sb.append("," ).append((int) event.getY(i));
	        if (i + 1 < event.getPointerCount())
	            sb.append(";" );
	    }
	    sb.append("]" );
	    Log.d(TAG, sb.toString());
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Removing both runnables stops the animation loops from posting on the handler after the
		// view leaves its window.
		if (getHandler()!=null) {
			getHandler().removeCallbacks(updateRunnable);
			getHandler().removeCallbacks(zoomRunnable);
		}
		super.onDetachedFromWindow();
	}
	
	public boolean isMinZoomed() {
		// Uses <= and >= so that a zoom pushed slightly past a limit still counts as at that
		// limit.
		return getZoom() <= getMinZoom();
	}

	public boolean isMaxZoomed() {
		return getZoom() >= getMaxZoom();
	}
	
	public void zoomIn() {
		// Steps are capped at the limit. Example: zoom 1.8, step 0.5, max 2 goes to 2 rather than
		// 2.3. The step is applied at once, not animated.
		if (getZoom() + getZoomStep() >= getMaxZoom()) {
			setZoom(getMaxZoom(), false);
		} else {
			setZoom(getZoom() + getZoomStep(), false);
		}
	}
	
	public void zoomOut() {
		if (getZoom() - getZoomStep() <= getMinZoom()) {
			setZoom(getMinZoom(), false);
		} else {
			setZoom(getZoom() - getZoomStep(), false);
		}
	}
}
