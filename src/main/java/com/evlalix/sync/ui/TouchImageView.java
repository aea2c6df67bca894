/*
 * Shows a bitmap through an image matrix so it can be rotated, fitted, panned and pinch-zoomed.
 * resetBaseMatrix, run by setImage and onSizeChanged, rotates the bitmap and fits it centered,
 * which discards any pan or zoom. At touch-down onTouchEvent saves the matrix and how far the
 * image overhangs each view edge. Each move is applied to that saved matrix: pans are clamped to
 * the overhang, and zooms are kept between the fit scale and 4x. When a pinch ends,
 * computeOverflowCorrection shifts the image to close an edge gap or center it.
 */
package com.evlalix.sync.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.ImageView;

public class TouchImageView extends ImageView
{
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    
    private int mode = NONE;
    
    private RectF imageRect = new RectF(0, 0, 0, 0);
    private RectF displayRect = new RectF(0, 0, 0, 0);
    private int viewWidth = 0;
    private int viewHeight = 0;
    
    /**
     * baseMatrix is the matrix on screen; savedMatrix is its copy at gesture start, which each
     * move builds from; tempMatrix is a zoom candidate checked before it is accepted.
     */
    private Matrix baseMatrix = new Matrix();
    private Matrix savedMatrix = new Matrix();
    private Matrix tempMatrix = new Matrix();
    
    private float[] matrixValues = new float[9];
    
    private Bitmap bitmap;
    private int rotation;
    
    private PointF lastTouch = new PointF();
    private PointF midPoint = new PointF();
    private float baseScale;
    private float oldDistance;
    /**
     * Set at touch-down: leftOverflow and topOverflow (0 or more) are how far the image may still
     * move right or down, and rightOverflow and bottomOverflow (0 or less) how far left or up.
     */
    private float leftOverflow;
    private float rightOverflow;
    private float topOverflow;
    private float bottomOverflow;
    
    private boolean atLeftEdge;
    private boolean atRightEdge;
    
    /**
     * origin and extreme are the image's near and far edges on one axis, and actual is the view
     * size. The result is the shift that closes a gap when the image is larger than the view, or
     * centers it when smaller. Both split branches equal -(origin + overflow) / 2; e.g. edges 20
     * and 1040 in a 1080 view give a shift of 10, leaving 30 on each side.
     */
    private float computeOverflowCorrection(final float origin, final float extreme, final float actual) {
        float correction = 0;
        float overflow = extreme - actual;
        
        // Gap on the near edge of the view
        if (origin > 0) {
            if (overflow > 0) {
                if (overflow >= origin) {
                    // Align the near edge of the image with the view
                    correction = -origin;
                } else {
                    // Split the difference between both edges
                    correction = -(overflow + (origin - overflow)/2);
                }
            } else {
                // Image fits on this axis, center it
                correction = -(origin + overflow)/2;
            }
        } else if (extreme < actual) {
            // Gap on the far edge of the view
            if (overflow >= origin) {
                // Align the far edge of the image with the view
                correction = -overflow;
            } else {
                // Split the difference between both edges
                correction = -(origin + (overflow - origin)/2);
            }
        }
        
        return correction;
    }
    
    /**
     * Keeps a drag offset within [max, min]: a positive offset needs min > 0 and a negative one
     * needs max < 0, otherwise the result is 0. E.g. with min 40 and max -25, +60 gives 40, -30
     * gives -25, and -10 stays.
     */
    private float clampTranslation(final float translation, final float min, final float max) {
        if (translation > 0) {
            if (min > 0) {
                if (translation > min) {
                    // Clamp to min (left/top edge of image against left/top edge of view)
                    return min;
                }
            } else {
                return 0;
            }
        } else if (max < 0) {
            if (translation < max) {
                // Clamp to max (right/bottom edge of image against right/bottom edge of view)
                return max;
            }
        } else {
            // Don't have any overflow on this axis
            return 0;
        }
        
        return translation;
    }
    
    /**
     * Rebuilds baseMatrix from scratch: rotate, then scale to fit, then center; nothing happens
     * without a bitmap. Before the first layout both view sizes are 0, so the scale is 0 until
     * onSizeChanged runs this again.
     */
    private void resetBaseMatrix() {
    	if (bitmap == null){
    		return;
    	}

    	baseMatrix.reset();
    	
        // Center initial image in view,
        // scale it for fit center as the ImageView does:
        int imageWidth = bitmap.getWidth();
        int imageHeight = bitmap.getHeight();
        imageRect.set(0, 0, imageWidth, imageHeight);
        float xOffset = 0;
        float yOffset = 0;
        
        // only works for 90 RELATED 
        if (rotation != 0) {
        	baseMatrix.postRotate(rotation, imageWidth / 2, imageHeight / 2);
        	
        	int level = rotation / 90;
        	// A quarter turn about the center leaves a w×h rect's corner at ((w-h)/2, (h-w)/2), so
        	// the rect is mapped and shifted back to the origin; a half turn keeps the bounds in
        	// place.
        	if ((level % 2) == 1) {
        		// 90  or 270
        		
        		baseMatrix.mapRect(displayRect, imageRect);
        		baseMatrix.postTranslate(-displayRect.left, -displayRect.top);
        		
        		// switch
        		imageWidth = bitmap.getHeight();
        		imageHeight = bitmap.getWidth();
        	} else {
        		// 0 or 180
        	}
        }
        
        // The smaller ratio fits the whole image and the other axis is centered. E.g. a 4000×3000
        // image in a 1080×1920 view gives scale 0.27 and yOffset (1920-810)/2 = 555.
        float heightRatio = viewHeight / (float)imageHeight;
        float widthRatio = viewWidth / (float)imageWidth;
        if (widthRatio > heightRatio)
        {
            float scaledWidth = imageWidth*heightRatio;
            xOffset = (viewWidth - scaledWidth)/2.0f;
            baseScale = heightRatio;
            baseMatrix.postScale(heightRatio, heightRatio);
        }
        else
        {
            float scaledHeight = imageHeight*widthRatio;
            yOffset = (viewHeight - scaledHeight)/2.0f;
            baseScale = widthRatio;
            baseMatrix.postScale(widthRatio, widthRatio);
        }
        baseMatrix.postTranslate(xOffset, yOffset);
        
        setImageMatrix(baseMatrix);
    }
    
    /**
     * 得到触屏两点距离 
     * @param event 
     * @return 
     */  
    public float getPointerSpacing(MotionEvent event) {  
        // Needs at least two pointers; e.g. pointers at (0, 0) and (30, 40) are 50 apart.
        float x = event.getX(0) - event.getX(1);  
        float y = event.getY(0) - event.getY(1);  
        return (float)Math.sqrt(x * x + y * y);  
    }  
    
    public TouchImageView(Context context) {
        super(context);
        setScaleType(ImageView.ScaleType.MATRIX);
    }
    
	/**
	 * Recycles the previously held bitmap before taking the new one, so the caller must not draw
	 * that old bitmap again. It then refits for the rotation in degrees.
	 */
	public void setImage(Bitmap bm, int rotation) {  
		  
	    if (bitmap != null) {  
	    	bitmap.recycle();
	    }  
	    
	    bitmap = bm;
	    this.rotation = rotation;
	    setImageBitmap(bitmap);
	    
	    resetBaseMatrix();
		  
	}  
    
	/** 
	 * 计算两个手指之间的中点 
	 * @param point 
	 * @param event 
	 */  
	public void computeMidPoint(PointF point, MotionEvent event) {  
	    float x = event.getX(0) + event.getX(1);  
	    float y = event.getY(0) + event.getY(1);  
	    point.set(x / 2, y / 2);  
	}  
	
	/**
	 * The view drops the bitmap before it is recycled, so it never draws a recycled one; a second
	 * call finds bitmap null and does nothing.
	 */
	public void recycleImage() {
		if (bitmap != null) {
			setImageBitmap(null);
			this.destroyDrawingCache();
			bitmap.recycle();
			bitmap = null;
		}
	}
	
	public boolean isAtLeftEdge() {
		return atLeftEdge;
	}
	
	public boolean isAtRightEdge() {
		return atRightEdge;
	}
	
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        
        resetBaseMatrix();
    }
    
    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
       
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
            	savedMatrix.set(baseMatrix);
            	
                baseMatrix.mapRect(displayRect, imageRect);
                
                // E.g. a displayRect from -100 to viewWidth+60 gives leftOverflow 100 and
                // rightOverflow -60, so a drag may move the image 100 right or 60 left.
                leftOverflow = displayRect.left < 0 ? -displayRect.left : 0;
                rightOverflow = displayRect.right > viewWidth ? viewWidth - displayRect.right : 0;
                topOverflow =  displayRect.top < 0 ? -displayRect.top : 0;
                bottomOverflow =  displayRect.bottom > viewHeight ? viewHeight - displayRect.bottom : 0;
                
                lastTouch.set(ev.getX(), ev.getY());
                
                atLeftEdge = leftOverflow == 0;
                atRightEdge = rightOverflow == 0;
                
                mode = DRAG;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            {
            	
                // save out the current matrix
            	oldDistance = getPointerSpacing(ev);  
	            // ZOOM starts only when the fingers are over 10 pixels apart, so the later newDist
	            // / oldDistance never divides by a tiny spacing; otherwise the mode stays as it
	            // was.
	            if (getPointerSpacing(ev) > 10f) {   
	                savedMatrix.set(baseMatrix);  
	                computeMidPoint(midPoint, ev);  
	                mode = ZOOM;  
	            }  
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting either finger ends the gesture, so the finger still down moves nothing
                // until a new ACTION_DOWN. Only a pinch needs the edge correction, because drags
                // are already clamped.
                if (mode == ZOOM) {
                    
                    // update displayRect to current imageRect and current baseMatrix
                    baseMatrix.mapRect(displayRect, imageRect);
                    
                    float currentXTranslation = computeOverflowCorrection(displayRect.left, displayRect.right, viewWidth);
                    float currentYTranslation = computeOverflowCorrection(displayRect.top, displayRect.bottom, viewHeight);
                    
                    // update image matrix
                    baseMatrix.postTranslate(currentXTranslation, currentYTranslation);
                    setImageMatrix(baseMatrix);
                }
                mode = NONE;
                break;
            case MotionEvent.ACTION_MOVE:
            {
                if (mode == DRAG) {
                    
                    float xTranslation = ev.getX()-lastTouch.x;
                    float yTranslation = ev.getY()-lastTouch.y;
                    
                    float clampedXTranslation = clampTranslation(xTranslation, leftOverflow, rightOverflow);
                    float clampedYTranslation = clampTranslation(yTranslation, topOverflow, bottomOverflow);
                    
                    // No need to set the matrix to translate zero
                    if (clampedXTranslation != 0 || clampedYTranslation != 0) {
                        baseMatrix.set(savedMatrix);
                        baseMatrix.postTranslate(clampedXTranslation, clampedYTranslation);

                        setImageMatrix(baseMatrix);
                    }
                } else if(mode== ZOOM) {
	            	float newDist = getPointerSpacing(ev);  
		            if (newDist > 10f) {  
		            	tempMatrix.set(savedMatrix);  
		            	// The scale is relative to the spacing at pinch start and centered on the
		            	// first midpoint; e.g. 200 growing to 300 gives 1.5.
		            	float scale = (newDist / oldDistance);  
		            	tempMatrix.postScale(scale, scale, midPoint.x, midPoint.y);  
		            	
		            	tempMatrix.getValues(matrixValues);
		            	// A step whose scale falls below the fit scale or above 4x is dropped,
		            	// and the last accepted matrix stays. The scale is the length of the
		            	// first column, which a rotation leaves as it is.
		            	float newScale = (float) Math.hypot(matrixValues[Matrix.MSCALE_X], matrixValues[Matrix.MSKEW_Y]);
		            	// 4.0 is an absolute matrix scale, so with a fit scale of 0.27 the image
		            	// can grow to about 14.8 times its fit size.
		            	if (newScale >= baseScale && newScale <= 4.0f) {
		            		baseMatrix.set(tempMatrix);
		            		setImageMatrix(baseMatrix); 
		            	}
		            }  
                }
                
                break;
            }

            default:
                break;
        }
        
        return true;
    }
    
}
