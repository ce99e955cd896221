package com.dorrivan.Beardcons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.adobe.mobile.Analytics;

/**
 * Full-size image view that draws its bitmap through a matrix. One finger drags it, two fingers
 * scale and rotate it, and lifting the finger in the top-left corner removes it through rootView.
 */
public class BeardOverlay extends ImageView
{
    private boolean currentlySelected;
    private float[] matrixPoints = null;
     
    // Matrices used to move and transform flairs
    private Matrix matrix = new Matrix();
    private Matrix savedMatrix = new Matrix();

    // Interface on which this overlay sits.  Used to communicate remove
    // action.
    private FlairRootView rootView;

    //Various states and values used by the touch event handler.
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    private int mode = NONE;
    private PointF start = new PointF();
    private PointF mid = new PointF();
    private float oldDist = 1f;
    private float startRotation = 0f;
    private float newRot = 0f;
    private float[] lastEvent = null;
    private int lastAction = 0;
    private float[] originalRectPoints = null;
    
    // Bounds to use when deleting a flair by dragging it into corner
    private float minXForDelete;
    private float minYForDelete;
    
    // Make screen density accessible
    private final float screenDensity = getResources().getDisplayMetrics().density;
    
    // Tracking booleans
    private volatile Boolean tapTracked = false;
    private volatile Boolean moveTracked = false;
    private volatile Boolean scaleTracked = false;
    private volatile Boolean rotateTracked = false;
    
    public BeardOverlay(Context context, FlairRootView rootView, Bitmap mBitmap)
    {
        super(context);
        
        // Set our layout to match the parent since we are an absolute position element
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        setLayoutParams(p);
        setScaleType(ImageView.ScaleType.MATRIX);
        this.rootView = rootView;

        // Select flair to begin with
        setSelected(true);
        setImageBitmap(mBitmap);
        
        // Set minimum horizontal and vertical boundaries, set defaults for xhdpi
        minXForDelete = 120;
        minYForDelete = 120;
        // Limits are raw pixels, so denser screens get a larger corner, e.g. 200 instead of 120.
        if (screenDensity > 2.0){
	          //Set defaults for xxhdpi 
        	  minXForDelete = 200;
        	  minYForDelete = 200;
        }
        
    }
    
    @Override
    public void setSelected(boolean selected)
    {
        currentlySelected = selected;

        // Flairs have different background colors based on whether
        // they're selected or not
        if(selected)
        {
            // Raises the selected flair above its siblings.
            bringToFront();
            // Alpha 0x50 gives a translucent gray, and the same gray with alpha 00 is fully
            // transparent.
            setBackgroundColor(0x50C4C4C4);
        }
        else
        {
            setBackgroundColor(0x00C4C4C4);
        }
        
        //Fire image select track action (once per image)
        if (tapTracked == false){
        	// The constructor's setSelected(true) reaches this first, so ItemSelected fires once
        	// per overlay, at creation.
        	tapTracked = true;
        	Analytics.trackAction("ItemSelected", null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Compute the action, ignoring pointer ID
        switch (event.getAction() & MotionEvent.ACTION_MASK) 
        {
        //User initiates touch event (first finger onto screen)
        case MotionEvent.ACTION_DOWN:   
        	//Save matrix, set initial values
            savedMatrix.set(matrix);
            start.set(event.getX(), event.getY());    
            //Set gesture to DRAG mode
            mode = DRAG;
            // With lastEvent null, rotation stays off until a second finger goes down.
            lastEvent = null;
  
            // lastAction holds the last action that changed the gesture. ACTION_UP compares it
            // with ACTION_DOWN.
            lastAction = event.getAction();
            break; 
            
        //User lifts finger
        case MotionEvent.ACTION_UP:
        		//Hide the 'delete zone' region
        		rootView.ToggleTrashCan(false, false);

        		//Check for user drag to 'remove zone'
        	    if (event.getX() < minXForDelete && event.getY() < minYForDelete)
        	    {
        	            // Tests where the finger lifts, not where the flair sits. Both coordinates
        	            // must be under the limits.
        	            rootView.RemoveFlair(this);
        	            //Fire image removed (dragged) tracking.
        	            Analytics.trackAction("ItemRemoved", null);
        	    }

        	    //If nothing changed since the finger went down, don't consume the event
        	    if (lastAction == MotionEvent.ACTION_DOWN){
        	            // A plain tap is left unconsumed, and setImageMatrix below is skipped on
        	            // this path.
        	            return false; 
        	    }
        	    //Gesture modes continue
        	    break; 
            
        //User drags finger along touch screen
        case MotionEvent.ACTION_MOVE: 
        	//Handle single finger drags appropriately
        	if (mode == DRAG) { 
                //For each event record position, ACTION_DOWN only fires for first touch
        	    matrix.set(savedMatrix);
                // The offset is measured from the down point and applied to savedMatrix, so it
                // does not add up across moves. For example, down at (100,100) and now at (130,90)
                // gives a translation of (30,-10).
                float x = event.getX() - start.x;
                float y = event.getY() - start.y;
                
                //Check and show user that the sticker is near the 'remove zone'
                float cornerX = event.getX();
                float cornerY = event.getY();
                if (cornerX < minXForDelete && cornerY < minYForDelete){
                	rootView.ToggleTrashCan(true, true);
                }
                else{
                	rootView.ToggleTrashCan(true, false);
                }
                
                //Post translated posted to user's finger
                if (x != 0 && y != 0){
                	// Both offsets must be nonzero, so a move along one axis leaves lastAction
                	// unchanged.
                	lastAction = event.getAction();
                }
                matrix.postTranslate(x, y); 
                //Fire flair gesture move action (once per flair)
                if (moveTracked == false){
                	moveTracked = true;
                	Analytics.trackAction("ItemDragged", null);
                }
            }
        	//Handle multi-touch events over touch spector appropriately
        	else if (mode == ZOOM) { 
        		//Get the corners
        		PointF[] rectPoints = getRectPoints();
        		//Distance between the first two fingers
        		float newDist = (float) spacing(event);
        		//Capture scale if distance is > 10
        		if (newDist > 10f) { 
        			matrix.set(savedMatrix);
        			// Scale is relative to the spacing at second finger down, so 100 px growing to
        			// 150 px gives 1.5. rectPoints were mapped before the reset, so the pivot is
        			// the flair centre as last drawn.
        			float scale = newDist / oldDist;
        			// Use center of image as pivot for scale transform
        			matrix.postScale(scale, scale, getCenter(rectPoints).x,getCenter(rectPoints).y);
        			lastAction = event.getAction();
        			//Fire flair scale gesture action (once per flair)
        			if (scaleTracked == false){
        				scaleTracked = true;
        				Analytics.trackAction("ItemScaled", null);
        			}
          		}
        		//Handle two finger touch rotates appropriately
        		if (lastEvent != null) { 
        			//Check for last events (rotates)
        			newRot = rotation(event);
        			// Angle change since the second finger went down. For example, 10 degrees then
        			// 40 degrees rotates by 30.
        			float r = newRot - startRotation;
        			//Post rotate
        			matrix.postRotate(r, getCenter(rectPoints).x, getCenter(rectPoints).y);
        			//Fire flair rotate gesture action (once per flair);
        			if (rotateTracked == false){
        				rotateTracked = true;
        				Analytics.trackAction("ItemRotated", null);
        			}
        		}
        	}
        	break; 

        //Second finger touches touch screen
        case MotionEvent.ACTION_POINTER_DOWN: 
        	//Save distance (must be > 10) and midpoints
        	oldDist = (float) spacing(event);
        	// Fingers closer than 10 px keep DRAG mode, though rotation is still armed below.
        	if (oldDist > 10f) { 
        		savedMatrix.set(matrix);
        		midPoint(mid, event);
        		mode = ZOOM;
        		lastAction = event.getAction();
        	}
        	//Save last event and rotation
        	lastEvent = new float[4]; 	
        	lastEvent[0] = event.getX(0); 
        	lastEvent[1] = event.getX(1); 
        	lastEvent[2] = event.getY(0); 
        	lastEvent[3] = event.getY(1);
        	startRotation = rotation(event);
        	break; 
        	
        //A non-primary finger lifts off screen
        case MotionEvent.ACTION_POINTER_UP:
        	//Reset gesture mode and events
        	mode = NONE;    
        	// The remaining finger does nothing until a new ACTION_DOWN.
        	lastEvent = null;
        	break;

        }
        // Set matrix (includes any transformations
        setImageMatrix(matrix);
        // Every event except the plain tap is consumed, so later events of the gesture keep
        // arriving.
        return true;
    }

    // Determine the space between the first two fingers
    private double spacing(MotionEvent event) 
    {
        // Needs pointers 0 and 1. It is called only on a second finger down or in ZOOM, which ends
        // when a finger lifts.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return Math.sqrt(x * x + y * y);
    }

    // Calculate the mid point of the first two fingers
    private void midPoint(PointF point, MotionEvent event) 
    {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    // Calculate the degree to be rotated by.
    private float rotation(MotionEvent event) {
        double delta_x = (event.getX(0) - event.getX(1));
        double delta_y = (event.getY(0) - event.getY(1));
        // The result lies in (-180, 180] degrees.
        double radians = Math.atan2(delta_y, delta_x);
        return (float) Math.toDegrees(radians);
    }

    // Return the four corners of the drawable
    private PointF[] getRectPoints(){
        
        // Get bounding box of image, apply transformations to it.
        Rect bounds = getDrawable().getBounds();
        
        // Drawable corners ordered top-left, top-right, bottom-left, bottom-right, then mapped
        // into view coordinates.
        float[] updatedValues = {
            0,0,
            bounds.width(),0,
            0,bounds.height(),
            bounds.width(),bounds.height() };

        matrix.mapPoints(updatedValues);

        // Convert to PointF instances
        PointF[] rectPoints = new PointF[updatedValues.length/2];
        rectPoints[0] = new PointF(updatedValues[0], updatedValues[1]);
        rectPoints[1] = new PointF(updatedValues[2], updatedValues[3]);
        rectPoints[2] = new PointF(updatedValues[4], updatedValues[5]);
        rectPoints[3] = new PointF(updatedValues[6], updatedValues[7]);

        return rectPoints;
    }

    // Simple method to get the center point of the transform
    private PointF getCenter(PointF[] rectPoints)
    {
        PointF center = new PointF();
        // Mapped corners form a parallelogram, so their average is its centre.
        center.x = (rectPoints[0].x + rectPoints[1].x + rectPoints[2].x + rectPoints[3].x) / 4;
        center.y = (rectPoints[0].y + rectPoints[1].y + rectPoints[2].y + rectPoints[3].y) / 4;
        return center;
    }

    // Determine if the point is within the drawable's bounds
    public boolean isWithinImageBounds(PointF point)
    {
        // Grab the points of the bounding rectangle
        PointF[] rectPoints = getRectPoints();

        float maxX = Math.max(Math.max(rectPoints[0].x, rectPoints[1].x), Math.max(rectPoints[2].x, rectPoints[3].x));

        float maxY = Math.max(Math.max(rectPoints[0].y, rectPoints[1].y), Math.max(rectPoints[2].y, rectPoints[3].y));

        float minX = Math.min(Math.min(rectPoints[0].x, rectPoints[1].x), Math.min(rectPoints[2].x, rectPoints[3].x));

        float minY = Math.min(Math.min(rectPoints[0].y, rectPoints[1].y), Math.min(rectPoints[2].y, rectPoints[3].y));

        // Uses the axis-aligned box around the mapped corners, so when the image is rotated,
        // points outside it but inside the box still count.
        return new RectF(minX, minY, maxX, maxY).contains(point.x, point.y);
    }
}
