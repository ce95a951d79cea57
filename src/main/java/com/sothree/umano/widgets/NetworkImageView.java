package com.sothree.umano.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.sothree.umano.ResourceIds;
import com.sothree.umano.data.ImageCache;

import java.util.HashMap;
import java.util.Map;

/**
 * Handles fetching an image from a URL as well as the life-cycle of the
 * associated request.
 */
public class NetworkImageView extends ImageView {
    /** Load tasks shared between views, keyed by string. */
    static Map<String, ImageLoadTask> loadTasks = new HashMap<>();

    /** The URL of the network image to load */
	String imageUrl;

	/**
	 * 255 is fully opaque. Any lower value makes draw render through an offscreen alpha layer.
	 */
	private int alpha = 255;

    /** Shared image cache. */
    private final ImageCache imageCache;
    
    ImageLoadTask loadTask;
    private Bitmap cornerBitmap;
    private Paint borderPaint;
    private Path borderPath;
    private int cornerRadius;
    private ColorStateList cornerColor;
    
    public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.imageCache = ImageCache.getInstance(context);
     // Styled attributes
		TypedArray ta = context.obtainStyledAttributes(attrs, ResourceIds.NetworkImageView, defStyle, 0);

		// Indices 0 and 1 follow the attribute order in ResourceIds.NetworkImageView: corner
		// radius, then corner color.
		cornerRadius = ta.getDimensionPixelSize(0, 0);
		cornerColor = ta.getColorStateList(1);

		ta.recycle();
    }
    
    public NetworkImageView(Context context) {
    	this(context, null);
    }
    
    public NetworkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    @Override
    public void setAlpha(int alpha) {
       // Alpha is kept here and applied in draw, and it only redraws when the value changes.
       if (this.alpha != alpha) {
          this.alpha = alpha;
          invalidate();
       }
    }
    
	public void setCornerBitmap(Bitmap cornerBitmap) {
    	if(this.cornerBitmap != cornerBitmap) {
    		this.cornerBitmap = cornerBitmap;
    		invalidate();
    	}
    }
	
	public void setCornerRadius(int cornerRadius) {
		if(cornerRadius != this.cornerRadius) {
			this.cornerRadius = cornerRadius;
			// The paint's stroke width is the radius, so draw rebuilds the paint lazily.
			borderPaint = null; // Rebuild Paint
			if(borderPath != null) { // Rebuild Path with the new radius
				int w = getWidth(), h = getHeight();
				Path path = new Path();
				path.addRect(new RectF(0, 0, w, h), Path.Direction.CW);
				path.setFillType(Path.FillType.EVEN_ODD);
				path.addRoundRect(new RectF(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom()), cornerRadius, cornerRadius, Path.Direction.CW);
				borderPath = path;
			}

			invalidate();
		}
	}
	
	public void setCornerColor(ColorStateList cornerColor) {
		this.cornerColor = cornerColor;
		invalidate();
	}
	
	@Override
	public void draw(Canvas canvas) {
	   int saveCount = -1;
	   if (alpha < 255) {
		   // Content, border overlay and corner bitmap all draw into this layer, so alpha applies
		   // to the combined result.
		   saveCount = canvas.saveLayerAlpha(null, alpha, Canvas.ALL_SAVE_FLAG);
	   }
	   super.draw(canvas);
	      
	   // Draw border overlay on top of the Bitmap content
	   if (cornerColor != null && cornerRadius > 0 && borderPath != null) {
		   if(borderPaint == null) { // Need to recreate paint
			   borderPaint = new Paint();
			   borderPaint.setStyle(Paint.Style.FILL);
			   borderPaint.setDither(false);
			   borderPaint.setAntiAlias(true);
			   borderPaint.setStrokeWidth(cornerRadius);
		   }
		   // The color is resolved from the current drawable state on every draw, which is why
		   // drawableStateChanged invalidates.
		   borderPaint.setColor(cornerColor.getColorForState(getDrawableState(), cornerColor.getDefaultColor()));
		   canvas.drawPath(borderPath, borderPaint);
	   }
	   
	   if(cornerBitmap != null) {
		   // The corner bitmap is pinned to the bottom-right at its own size, ignoring padding.
		   Rect dst = new Rect(getWidth() - cornerBitmap.getWidth(), 
				   getHeight() - cornerBitmap.getHeight(), 
				   getWidth(), getHeight());
		   canvas.drawBitmap(cornerBitmap, null, dst, null);
	   }
	   if (saveCount >= 0) {
		   canvas.restoreToCount(saveCount);
	   }
	}
	
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		invalidate();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		borderPath = new Path();
		// The outer rectangle and the inner rounded rectangle are filled EVEN_ODD, so only the
		// band between them is painted. A 100x100 view with padding 4 and radius 8 gets a 4px
		// frame plus rounded corner wedges.
		borderPath.addRect(new RectF(0, 0, w, h), Path.Direction.CW);
		RectF r2 = new RectF(0 + getPaddingLeft(), 0 + getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
		borderPath.setFillType(Path.FillType.EVEN_ODD);
		borderPath.addRoundRect(r2, cornerRadius, cornerRadius, Path.Direction.CW);
		
		// An existing task is asked to load the tracked URL again after a size change.
		if(loadTask!=null){
    		loadTask.load(imageUrl);
    	}
	}
	
    /**
     * Clears the image and forgets the tracked URL and the current load task.
     */
    public void reset() {
    	setImageResource(android.R.color.transparent);
    	this.imageUrl = null;
    	loadTask = null;
    }

    /**
     * Sets the current view state to the placeholder value before attempting to load the given URL.
     *
     * If the value is 0, the value is set to a transparent drawable -- so that any previous image
     * will not be shown in this ImageView.
     * @param resourceID resource ID for the image that should be shown.
     */
    private void setPlaceholder(int resourceID) {
    	// Only positive IDs are treated as resources. 0 or below shows transparent, which hides
    	// any previous image.
    	if(resourceID > 0) {
    		setImageResource(resourceID);
    	}else {
    		setImageResource(android.R.color.transparent);
    	}
    }
    
    public void loadImage(String url, int placeholder, boolean squared) {
    	// A null or empty URL shows the placeholder but leaves imageUrl and loadTask untouched.
    	if(url == null || url.length()==0) {
    		setPlaceholder(placeholder);
    		return;
    	}
    	// Track the latest URL we should display
    	this.imageUrl = url;
    	// On a cache hit the bitmap is shown at once and no placeholder is set.
    	Bitmap bitmap = imageCache.get(url);
    	if (bitmap != null) {
			setImageBitmap(bitmap);
    	}else if(!this.isLoading()){
    		setPlaceholder(placeholder);
        	loadTask = ImageLoadTask.obtain(getContext(), squared, url);
    		// The view registers with the task; isLoading removes it again when the URL changes.
    		loadTask.addView(NetworkImageView.this);
    		loadTask.load(this.imageUrl);
    	}else {
    		loadTask.load(this.imageUrl);
    	}
    }
    
    /**
     * This has side effects. It returns true only for a pending or running task on the current
     * imageUrl. Otherwise it detaches this view from any old task and drops it, so loadImage
     * obtains a new one. imageUrl is always set before this is called.
     */
    private boolean isLoading() {
    	if(loadTask != null && 
    	((loadTask.getStatus() == AsyncTask.Status.RUNNING || 
    	loadTask.getStatus() == AsyncTask.Status.PENDING) &&
    		imageUrl.equals(loadTask.getUrl()))) {
    		return true;
    	}
    	if(loadTask != null){
    		loadTask.removeView(this);
    		loadTask = null;
    	}
    	return false;
    }
}
