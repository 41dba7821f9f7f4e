package unnamed;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Gesture Detector for two-finger gestures.
 */
public class TwoFingerGestureDetector {
	/**
	 * Listener interface for 2-finger gestures, including:
	 *  - <code>onScale()</code>: handler when scaling the view
	 *  - <code>onScaleBegin()</code>: called when scaling gesture starts (2 fingers touch the 1st time)
	 *  - <code>onScaleEnd()</code>: handler after scaling has ENDED
	 */
	public interface ScaleGestureListener {
		/**
		 * Called when the view is scaling.
		 * @param detector the 2-finger detector that calls this function
		 * @return true if the scale was consumed, false otherwise
		 */
		public abstract boolean onScale(TwoFingerGestureDetector detector);
		/**
		 * Called when the scaling gesture starts.
		 * @param detector the 2-finger detector that calls this function
		 * @return true to start the gesture
		 */
		public abstract boolean onScaleBegin(TwoFingerGestureDetector detector);
		/**
		 * Called after the view is completely scaled.
		 * @param detector the 2-finger detector that calls this function
		 */
		public abstract void onScaleEnd(TwoFingerGestureDetector detector);
	}
	
	/**
	 * onScaleBegin returns true, so gestures start. onScale returns false, so startEvent is never
	 * advanced and the scale factor stays relative to the gesture start.
	 */
	public static class SimpleScaleGestureListener implements ScaleGestureListener {	
		@Override
		public boolean onScale(TwoFingerGestureDetector detector) {
			return false;
		}
		@Override
		public boolean onScaleBegin(TwoFingerGestureDetector detector) {
			return true;
		}
		@Override
		public void onScaleEnd(TwoFingerGestureDetector detector) { }
	}
	
    /**
     * onScale is called only while the combined pressure of pointers 0 and 1 exceeds 67% of that
     * at startEvent. A start of 1.0 and a current 0.6 skips the call.
     */
    private static final float scaleThreshold = 0.67f;
    private final Context context;
    private final float edgeSlop;
    private float maxX;
    private float maxY;
    private boolean edgeBlocked;
    private final ScaleGestureListener listener;
    private MotionEvent startEvent;
    private MotionEvent prevEvent;
    private float focusX;
    private float focusY;
    private boolean inProgress;

    private float startDeltaX, startDeltaY, currentDeltaX, currentDeltaY;
    private float currentSpan;
    private float previousSpan;
    private float scaleFactor;
    private float currentPressure;
    private float previousPressure;
    private long timeDelta;

    /**
     * Constructor
     * @param context
     * @param listener
     */
    public TwoFingerGestureDetector(Context context, ScaleGestureListener listener) {
    	// load the device config
		final ViewConfiguration config = ViewConfiguration.get(context);
		// save the context and the listener
        this.context = context;
        this.listener = listener;
        // edge slop from the device config
        edgeSlop = config.getScaledEdgeSlop();
	}
	/**
	 * Received a touch event to process ...
	 * @param event the motion event from UI
	 */
	public boolean onTouchEvent(MotionEvent event) {
    	final int action = event.getAction();

        // Every event is reported as handled, including actions this detector ignores.
        boolean handled = true;
        /**** these are the actions while the gesture is in progress ****/
    	if ( inProgress ) {
    		switch (action & MotionEvent.ACTION_MASK) {
            // When the listener consumes a scale, the current event becomes the new start, so
            // later factors are incremental from here. The old start is recycled before it is
            // replaced.
            case MotionEvent.ACTION_MOVE:
            	// update states with this motion event
                updateState(event);

                /* Set starter event if ready */
                if ((currentPressure / previousPressure) > scaleThreshold) {
                    // only if the pressure threshold is reached
                    if (listener.onScale(this)) {
                        startEvent.recycle();
                        startEvent = MotionEvent.obtain(event);
                    }
                }
                break;
            
            case MotionEvent.ACTION_CANCEL:
                if (!edgeBlocked) {
                	// notify listener for the event
                    listener.onScaleEnd(this);
                }
                // clean up for re-initialization
                reset();
                break;

            // updateState sets the focus to the midpoint, then the focus is overwritten with the
            // finger that stays down. Only pointers 0 and 1 count: index 0 maps to 1, any other
            // index to 0. Focus values survive reset().
            case MotionEvent.ACTION_POINTER_UP:
            	// update states with this motion event
                updateState(event);

                // Set focus point to the remaining finger
                int index = ((action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);
                focusX = event.getX(index == 0 ? 1 : 0);
                focusY = event.getY(index == 0 ? 1 : 0);

                if (!edgeBlocked) {
                    listener.onScaleEnd(this);
                }
                // clean up for re-initialization
                reset();
                break;
                
    		}
    	} else {
        /**** these are the action to ENTER the gesture ****/

            switch (action & MotionEvent.ACTION_MASK) {

            // A blocked gesture begins here once both fingers leave the slop. startEvent stays the
            // one taken at pointer-down, so scaling is measured from there. A focus of -1,-1 means
            // no usable finger.
            case MotionEvent.ACTION_MOVE:
            	/* While blocked by the edges, check again whether the fingers
            	 * have left the edge slop. */
            	if (edgeBlocked) {
            		final boolean finger0NearEdge = isTouchPointNearEdges(event, 0, edgeSlop, maxX, maxY);
            		final boolean finger1NearEdge = isTouchPointNearEdges(event, 1, edgeSlop, maxX, maxY);

            		if (finger0NearEdge && finger1NearEdge) {
            			focusX = -1;
            			focusY = -1;
            		}
            		else if (finger0NearEdge) {
            			focusX = event.getX(1);
            			focusY = event.getY(1);
            		}
            		else if (finger1NearEdge) {
            			focusX = event.getX(0);
            			focusY = event.getY(0);
            		}
            		else {
            			edgeBlocked = false;

            			inProgress = listener.onScaleBegin(this);
            		}
            	}
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
            	/* Check if the two fingers is not blocked by the edges.  If any
            	 * of them are, then disable the pinch/zoom feature.
            	 */
            	DisplayMetrics metrics = context.getResources().getDisplayMetrics();

            	/* These are the absolute coordinates where the edge slop starts,
            	 * used to test whether the two fingers are within that slop boundary.
            	 */
            	maxX = metrics.widthPixels - edgeSlop;
            	// maxX and maxY are recomputed on every pointer-down, so they follow rotation. For
            	// example, 1080 pixels wide with 24 pixels of slop gives maxX 1056.
            	maxY = metrics.heightPixels - edgeSlop;
            	
            	// clean up for re-initialization
                reset();
                // reset recycles old events first. startEvent must be set before updateState,
                // which reads it. Comparing the event with itself gives equal spans and a time
                // delta of 0.
                startEvent = MotionEvent.obtain(event);
                
                // clear up the timing info
                timeDelta = 0;
                
                // update states with this motion event
                updateState(event);

            	// With one finger near an edge, the focus tracks the other one, and scaling waits
            	// for the move handler to clear the block.
            	final boolean finger0NearEdge = isTouchPointNearEdges(event, 0, edgeSlop, maxX, maxY);
            	final boolean finger1NearEdge = isTouchPointNearEdges(event, 1, edgeSlop, maxX, maxY);

                // If either of the two fingers are near the edge, then don't allow the pinch zoom.
                if (finger0NearEdge && finger1NearEdge) {
                	// If both fingers are at the edge, set the focus to an out of bounds value to disable it.
                	focusX = -1;
                	focusY = -1;

                    edgeBlocked = true;
                }
                // Set the focus point to the finger that is not touching the edge (if there is one)
                else if (finger0NearEdge) {
                	focusX = event.getX(1);
                	focusY = event.getY(1);

                    edgeBlocked = true;
                }
                else if (finger1NearEdge) {
                	focusX = event.getX(0);
                	focusY = event.getY(0);

                    edgeBlocked = true;
                }
                else {
                    edgeBlocked = false;

                    inProgress = listener.onScaleBegin(this);
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
            	/* A finger came up, so we need to either reset everything, 
            	 * or set the focus point to the finger still touching the screen. */
            	if (edgeBlocked) {
	            	int index = ((action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);
	                focusX = event.getX(index == 0 ? 1 : 0);
	                focusY = event.getY(index == 0 ? 1 : 0);
	                // clean up for re-initialization
	                reset();
            	}
                break;
            }
    	}

		return handled;
	}
	
    /**
     * Return whether the provided touch event is near the edge
     */
    private static boolean isTouchPointNearEdges(final MotionEvent event, final int pointerNo, final float edgeSlop, final float maxX, final float maxY) {
    	// Screen coordinates, so the slop is measured against the whole display, not the view.
    	final float xRaw = adjustedRawX(event, pointerNo);
    	final float yRaw = adjustedRawY(event, pointerNo);
    	/* Check if this point is near the edges. */
    	if (xRaw < edgeSlop 
    			|| yRaw < edgeSlop 
    			|| xRaw > maxX
    			|| yRaw > maxY) {
    		return true;
    	}
        return false;
    }
    
    /**
     * Get the adjusted raw X coordinate for the provided touch event.
     * 
     * The delta between the normal X coordinate and the raw X coordinate is added 
     * to the additional pointer coordinate.
     */
    private static float adjustedRawX(final MotionEvent event, final int pointerNo) {
    	// getRawX describes only the first pointer. The view's screen offset is therefore taken
    	// from it and added to pointer N's local position: rawX 150, getX 50 and getX(1) 300 give
    	// 400.
    	return event.getRawX() - event.getX() + event.getX(pointerNo);
    }
    /**
     * Get the adjusted raw Y coordinate for the provided touch event.
     * 
     * The delta between the normal Y coordinate and the raw Y coordinate is added 
     * to the additional pointer coordinate.
     */
    private static float adjustedRawY(final MotionEvent event, final int pointerNo) {
    	return event.getRawY() - event.getY() + event.getY(pointerNo);
    }

	/**
	 * When a new motion event of this detector is published, 
	 *  pre-calculate some motion attributes.
	 * @param thisEvent the new motion event
	 */
	private void updateState(MotionEvent thisEvent) {
		// Copies are kept because the framework recycles dispatched events. Both events need at
		// least two pointers, since getX(1) throws otherwise.
		if ( prevEvent != null ) {
			// recycle the previous event
			prevEvent.recycle();
		}
		// save and overwrite the new motion event
		prevEvent = MotionEvent.obtain(thisEvent);

        // -1 marks the cached spans and scale factor as stale; the getters recompute them lazily.
        currentSpan = -1;
        previousSpan = -1;
        scaleFactor = -1;

        // Spans are compared against startEvent, not prevEvent, so previousSpan is the span at the
        // start event.
        final MotionEvent prev = startEvent;
        float px0 = prev.getX(0);
        float py0 = prev.getY(0);
        float px1 = prev.getX(1);
        float py1 = prev.getY(1);
        float cx0 = thisEvent.getX(0);
        float cy0 = thisEvent.getY(0);
        float cx1 = thisEvent.getX(1);
        float cy1 = thisEvent.getY(1);

        final float currnetSpanX = cx1 - cx0;
        final float currnetSpanY = cy1 - cy0;
        final float previousSpanX = px1 - px0;
        final float previousSpanY = py1 - py0;

        // Previous deltas
        startDeltaX = previousSpanX;
        startDeltaY = previousSpanY;

        // Current deltas
        currentDeltaX = currnetSpanX;
        currentDeltaY = currnetSpanY;

        // Calculate focus
        focusX = cx0 + currnetSpanX * 0.5f;
        focusY = cy0 + currnetSpanY * 0.5f;
        // Calculate time delta
        timeDelta = (thisEvent.getEventTime() - prev.getEventTime());

        currentPressure = thisEvent.getPressure(0) + thisEvent.getPressure(1);
        previousPressure = startEvent.getPressure(0) + startEvent.getPressure(1);
	}

	/**
	 * Clean up and re-init state
	 */
    private void reset() {
        if (startEvent != null) {
            startEvent.recycle();
            startEvent = null;
        }
        if (prevEvent != null) {
            prevEvent.recycle();
            prevEvent = null;
        }
        edgeBlocked = false;
        inProgress = false;
    }

    /**
     * @return returns whether the gesture is in progress or not
     */
    public boolean isInProgress() {
        return inProgress;
    }

    /**
     * @return previously saved focusX of the gesture
     */
    public float getFocusX() {
        return focusX;
    }

    /**
     * @return previously saved focusY of the gesture
     */
    public float getFocusY() {
        return focusY;
    }

    /**
     * @return get the current gesture span
     */
    public float getCurrentSpan() {
    	// sqrt never yields -1, so the sentinel cannot collide with a real span.
    	if (currentSpan == -1) {
    		final float cX = currentDeltaX;
    		final float cY = currentDeltaY;
        	currentSpan = FloatMath.sqrt(cX * cX + cY * cY);
		}
		return currentSpan;
	}



	/**
	 * returns the previously saved start gesture span.
	 * if not, calculate it and return.
	 * @return start gesture span
	 */
	public float getPreviousSpan() {
    	if (previousSpan == -1) {
    		final float cX = startDeltaX;
    		final float cY = startDeltaY;
        	previousSpan = FloatMath.sqrt(cX * cX + cY * cY);
		}
		return previousSpan;       
    }

	/**
	 * returns the previously saved gesture scale factor.
	 * if not, calculate it and return.
	 * @return current gesture scale factor
	 */
	public float getScaleFactor() {
    	if (scaleFactor == -1) {
        	// A start span of 200 and a current span of 300 give 1.5. A start span of 0 gives an
        	// infinite or NaN factor.
        	scaleFactor = getCurrentSpan() / getPreviousSpan();
		}
		return scaleFactor;       
    }
	
	/**
	 * @return time difference from the previously saved event
	 */
	public long getTimeDelta() {
		return timeDelta;
	}
	
	/**
	 * @return previously saved event time
	 */
	public long getEventTime() {
		// prevEvent is null before the first update and after reset, and this throws then.
		return prevEvent.getEventTime();
	}
}
