/*
 * Draws a horizontally scrolling strip of square image thumbnails for a list of AlbumImageModel
 * items, painting them straight onto its canvas instead of using child views. setData supplies the
 * items plus one ImageView per item, which the Universal Image Loader uses only as a loading
 * target; each finished bitmap is stored by index and drawn in onDraw, with a rotating spinner
 * shown until it arrives. A GestureDetectorCompat turns touches into drag offsets, scroller
 * flings, a pressed highlight and taps that select and centre an item. computeScroll and draw
 * advance the scroll and paint the edge glows. All of these share mScrollOffsetX, which a drag may
 * push out of range and which is clamped before items are laid out.
 */
package com.zalsano.vanoord.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.EdgeEffectCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.models.mainmodels.AlbumImageModel;
import com.zalsano.vanoord.utils.ImageUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class GalleryListView extends View {
		
	private Context context;
	
	/**
	 * Spinner rotation angle, raised by 5 degrees each time mObjectAnimator runs while a visible
	 * item is still loading.
	 */
	private int mAnimationDegrees = 0;
	
	/**
	 * Both paddings start at 0 dp and are converted to pixels in init, so with these values a slot
	 * is exactly mItemWidth wide.
	 */
	private int PADDING_HORZ = 0;
	
	private int PADDING_VERT = 0;
	
	/**
	 * Frame stroke in dp, converted to pixels in init; at 320 dpi it becomes 3 * 320 / 160 = 6 px.
	 */
	private int FRAME_WIDTH = 3;
		
	private int COLOR_PRESSED;
	private int COLOR_FRAME_PLAIN;
	private int COLOR_FRAME_SELECTED;
	
	private Drawable ANIM_LOAD_DRAWABLE;
	
	private int mItemWidth;
	private int mItemHeight;
	
	private int mCanvasWidth;
	private int mCanvasHeight;
	
	private boolean isEdgeEffectLeftActive = false;
	private boolean isEdgeEffectRightActive = false;
	
	/**
	 * Set when a load is requested, so a cell redrawn while its bitmap is pending does not start a
	 * second request.
	 */
	private boolean[] isImageLoading;
	
	/**
	 * Content width of all slots; the initial 1 marks it as not yet computed, which setSelection
	 * checks before scrolling.
	 */
	private int mTotalWidth = 1;
	
	/**
	 * Current horizontal scroll in pixels; a drag may push it below 0 or past mTotalWidth minus
	 * the view width, and that overshoot is what triggers the edge glows.
	 */
	private int mScrollOffsetX = 0;
	/**
	 * +1 or -1, recorded by onFling and setSelection and read by computeScroll to choose which
	 * glow absorbs an overscroll.
	 */
	private int mScrollDirectionX;
	private int mSelectedIndex = -1;
	private int mPressedIndex = -1;
	/**
	 * A selection requested before the strip had a size; onDraw replays it at the end of each
	 * frame.
	 */
	private int mIndexToSelect = -1;
		
	private Paint mPaint;
	
	private boolean isMeasurementChanged = false;
	
	/**
	 * One holder per item; a null slot means the bitmap has not arrived or its load failed, so
	 * onDraw requests it again.
	 */
	private AtomicReference<Drawable>[] mImages;
	
	private OverScrollerCompat mScroller;
	private GestureDetectorCompat mGestureDetector;
	private EdgeEffectCompat mEdgeEffectLeft;
	private EdgeEffectCompat mEdgeEffectRight;
	
	List<AlbumImageModel> mData;
	
	private OnSelectionChangedListener mListener = null;
	
	/**
	 * Load targets indexed like mData; each must carry its Integer index as its tag, because the
	 * loading callbacks read it back.
	 */
	private ImageView[] mTempImages;
	
	private ImageLoader mImageLoader;
	private DisplayImageOptions options;
	
	/**
	 * Called with the new index on a tap and when setData selects item 0; every call here passes
	 * null as the second argument.
	 */
	public static interface OnSelectionChangedListener {
		public void onSelectionChanged(int index, String fileOrFolder);
	}
	
	public GalleryListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public GalleryListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public GalleryListView(Context context) {
		super(context);
		init(context);
	}
	
	/**
	 * Shared by all constructors: resolves the colors and the spinner drawable, scales the dp
	 * sizes to pixels and creates the scroller, gesture detector, edge effects and paint.
	 */
	private void init(Context context) {
		this.context = context;
		
		COLOR_PRESSED 			= getResources().getColor(R.color.gallery_preview_focused);
		COLOR_FRAME_PLAIN 		= getResources().getColor(R.color.gallery_background_drawer);
		COLOR_FRAME_SELECTED 	= getResources().getColor(R.color.gallery_preview_selected_border);
		
		ANIM_LOAD_DRAWABLE	= getResources().getDrawable(R.drawable.rotate_dialog);
				
		final int densityDpi = getResources().getDisplayMetrics().densityDpi;
		
		// Integer dp-to-px conversion against the 160 dpi baseline; fractions are truncated.
		PADDING_HORZ = PADDING_HORZ * densityDpi / DisplayMetrics.DENSITY_DEFAULT;
		PADDING_VERT = PADDING_VERT * densityDpi / DisplayMetrics.DENSITY_DEFAULT;
		FRAME_WIDTH  = FRAME_WIDTH * densityDpi / DisplayMetrics.DENSITY_DEFAULT;
				
		mScroller = new OverScrollerCompat(context);
		mGestureDetector = new GestureDetectorCompat(context, mGestureListener);
		
		mImageLoader = ImageLoader.getInstance();
		// Thumbnails are decoded in RGB_565, which uses half the memory of ARGB_8888.
		options = new DisplayImageOptions.Builder()
			.resetViewBeforeLoading(true)
			.cacheOnDisk(true)
			.imageScaleType(ImageScaleType.EXACTLY)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.considerExifParams(true)
			.displayer(new FadeInBitmapDisplayer(300))
			.build();
		
		mEdgeEffectLeft = new EdgeEffectCompat(context);
		mEdgeEffectRight = new EdgeEffectCompat(context);
		
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		
		setVerticalScrollBarEnabled(true);
		setHorizontalScrollBarEnabled(false);
						
		// invoke initializeScrollbars() without API Level restriction
		// {@link View#initializeScrollbars(TypedArray)}
		TypedArray a = context.obtainStyledAttributes(R.styleable.ScheduleView);
		// If the reflective call fails, the exception is only printed and the view carries on
		// without this scrollbar setup.
		try {
			Method  m = View.class.getDeclaredMethod("initializeScrollbars", TypedArray.class);
			if (m != null) m.invoke(GalleryListView.this, a);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		a.recycle();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    // When a gesture ends, the offset is clamped back into range so a drag past either end
	    // snaps back, and the glows and pressed overlay are cleared.
	    if(event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP){
	    	mScrollOffsetX = getOffsetXInsideOfBounds();
	    	releaseEdgeEffects();
	    	resetTouchFeedback();
	    	ViewCompat.postInvalidateOnAnimation(this);    	
	    }
	    
	    // super.onTouchEvent is evaluated first; the gesture detector sees the event only when
	    // super returns false.
	    return super.onTouchEvent(event) || mGestureDetector.onTouchEvent(event);
	}
	
	private GestureDetector.OnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			releaseEdgeEffects();
			// Stops any running fling so a touch catches the strip where it is.
			mScroller.forceFinished(true);
						
			// Touch x is turned into content coordinates by adding the scroll offset before
			// hit-testing.
			int touchIndex = getItemAt(e.getX() + mScrollOffsetX, e.getY());
			if(touchIndex > -1) {
				mPressedIndex = touchIndex;
				invalidate();
			}
			
			return true;
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			resetTouchFeedback();
			
			// distanceX is positive when the finger moves left, which advances the content; the
			// offset is not clamped here, so the checks below can see the overshoot.
			mScrollOffsetX += distanceX;
			
			if (mScrollOffsetX < 0) {
				// The pull is the drag step as a fraction of the view width.
				mEdgeEffectLeft.onPull(distanceX / getMeasuredWidth() );
				isEdgeEffectLeftActive = true;
            }
			
			if (mScrollOffsetX > mTotalWidth - getMeasuredWidth()) {
            	mEdgeEffectRight.onPull(distanceX / getMeasuredWidth() );
            	isEdgeEffectRightActive = true;
            }
			
			// awakenScrollBars invalidates by itself when it returns true, so an explicit
			// invalidate is only needed when it returns false.
			if(!awakenScrollBars()) {
				invalidate();
			}
			
			return true;
		}		
		
		@Override
		public void onLongPress(MotionEvent e) {
			releaseEdgeEffects();
			resetTouchFeedback();
		}
		
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			
			int touchIndex = getItemAt(e.getX() + mScrollOffsetX, e.getY());
			// getItemAt does not know the item count, so taps in the empty area past the last item
			// are filtered out here.
			if(touchIndex > -1 && touchIndex < mData.size()) {
				
				if(mListener != null) {
					// The listener is called before setSelection, so it also fires for a tap on
					// the already selected item, which setSelection then ignores.
					mListener.onSelectionChanged(touchIndex, null);
				}
				
				setSelection(touchIndex);
			}
			
			releaseEdgeEffects();
			resetTouchFeedback();
			return true;
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			resetTouchFeedback();
			releaseEdgeEffects();						
						
			mScrollDirectionX = (velocityX > 0) ? 1 : -1;
			
			// Velocity is negated because the offset grows as content moves left; the fling is
			// bounded to 0 through mTotalWidth minus the view width.
			mScroller.fling(mScrollOffsetX, 0, (int)-velocityX, 0, 
					0, mTotalWidth - getMeasuredWidth(), 0, 0);
			if(!awakenScrollBars()) {
				ViewCompat.postInvalidateOnAnimation(GalleryListView.this);
			}
			
			return true;
		}
		
	};
	
	/**
	 * Hit-tests a content-space point by dividing x by the slot width (item plus both horizontal
	 * paddings); points in the vertical or horizontal padding give -1. With 100 px items and no
	 * padding, x = 250 falls in slot 2 at offset 50, so the result is 2.
	 */
	private int getItemAt(float x, float y) {
		
		if(y <= PADDING_VERT || y >= getMeasuredHeight() - PADDING_VERT) {
			return -1;
		}
		
		int itemIndex = (int)x / (mItemWidth + 2 * PADDING_HORZ);		
		float itemOffset = x - itemIndex * (mItemWidth + 2 * PADDING_HORZ);
		if(itemOffset < PADDING_HORZ || itemOffset > (mItemWidth + 2 * PADDING_HORZ) - PADDING_HORZ) {
			return -1;
		}
		
		return itemIndex;
	}
	
	private void releaseEdgeEffects() {
		isEdgeEffectLeftActive = false;
		isEdgeEffectRightActive = false;
		
		mEdgeEffectLeft.onRelease();
		mEdgeEffectRight.onRelease();
	}
	
	private void resetTouchFeedback() {
		mPressedIndex = -1;
		invalidate();
	}
	
	@Override
	protected int computeHorizontalScrollExtent() {
		// Extent, offset and range together tell View how to size and place the horizontal
		// scrollbar.
		return mCanvasWidth;
	}
	
	@Override
	protected int computeHorizontalScrollOffset() {
		return getOffsetXInsideOfBounds();
	}
	
	@Override
	protected int computeHorizontalScrollRange() {
		return mTotalWidth;
	}
	
	@Override
	public void computeScroll() {
		super.computeScroll();
		
		boolean needsInvalidate = false;
		
		if (mScroller.computeScrollOffset()) {
			mScrollOffsetX = mScroller.getCurrX();
			
			if (mScroller.isOverScrolled()) {
				
				// The active flags let each glow absorb only once until releaseEdgeEffects clears
				// them.
				if (mScrollOffsetX > 0 && mScrollDirectionX > 0 && !isEdgeEffectLeftActive) {
                    mEdgeEffectLeft.onAbsorb(getCurrentVelocity());
                    needsInvalidate = true;
                    isEdgeEffectLeftActive = true;
                }
				else if (mScrollOffsetX < mTotalWidth - getMeasuredWidth() && mScrollDirectionX < 0 
						&& !isEdgeEffectRightActive) {
                    mEdgeEffectRight.onAbsorb(getCurrentVelocity());
                    needsInvalidate = true;
                    isEdgeEffectRightActive = true;
                }
             }
		 }
				
		// Keeps requesting frames until the scroller finishes, because nothing else drives the
		// animation.
		if(!mScroller.isFinished()) { 
			needsInvalidate = true;
		}
		
		if(needsInvalidate) {
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}
	
	private int getCurrentVelocity() {
        return (int)mScroller.getCurrVelocity();
    }
	
	/**
	 * Clamps to 0 through mTotalWidth minus the view width; the lower bound is applied last, so
	 * content narrower than the view yields 0.
	 */
	private int getOffsetXInsideOfBounds() {
		
		int currentOffsetX = mScrollOffsetX;
		
		if(currentOffsetX > mTotalWidth - getMeasuredWidth()) {
			currentOffsetX = mTotalWidth - getMeasuredWidth();
		}
		if(currentOffsetX < 0) {
			currentOffsetX = 0;
		}
		
		return currentOffsetX;
	}
		
	@SuppressWarnings("unchecked")
	public void setData(List<AlbumImageModel> images, ImageView[] tempImages) {
		// Loaded images are not carried over: both per-item arrays are recreated, so every visible
		// item loads again.
		mData = images;
		mTempImages = tempImages;
		mImages = new AtomicReference[mData.size()];
		isImageLoading = new boolean[mData.size()];
		// Item 0 is selected directly, without scrolling, and the listener is told about it.
		if(mData.size() > 0) {
			mSelectedIndex = 0;
			if(mListener != null) {
				mListener.onSelectionChanged(0, null);
			}
		}
		
		// mTotalWidth is recomputed in the next onDraw, from whatever item size has been measured
		// by then.
		isMeasurementChanged = true;
		
		invalidate();
	}
	
	public AlbumImageModel getItem(int position) {
		return mData.get(position);
	}
	
	/**
	 * Selects an item and scrolls smoothly so that it sits in the middle of the view, clamped to
	 * the scroll range. With 100 px items, no padding and a 300 px view, position 5 targets 5 *
	 * 100 + 50 - 150 = 400; with 10 items the range is 0 to 700, so 400 stands.
	 */
	public void setSelection(int position) {
		
		if(position == mSelectedIndex) {
			return;
		}
		
		// While the items are unmeasured or mTotalWidth has never been computed, the request is
		// parked and replayed at the end of onDraw.
		if(mItemWidth <= 0 || mTotalWidth <= 1) {
			mIndexToSelect = position;
			return;
		}
		
		mSelectedIndex = position;
		
		int center = position * (mItemWidth + (2 * PADDING_HORZ))
				+ mItemWidth / 2 + PADDING_HORZ - getMeasuredWidth() / 2;
		center = Math.max(0, Math.min(mTotalWidth - getMeasuredWidth(), center));
		mScrollDirectionX = center > mScrollOffsetX ? 1 : -1;
		
		mScroller.startScroll(mScrollOffsetX, 0, center - mScrollOffsetX, 0);
		if(!awakenScrollBars()) {
			ViewCompat.postInvalidateOnAnimation(GalleryListView.this);
		}
		mIndexToSelect = -1;
	}
	
	public void setOnSelectionChangeListener(OnSelectionChangedListener listener) {
		mListener = listener;
	}
	
	/**
	 * Accepts whatever size the parent offers; only an EXACTLY height resizes the items, making
	 * them square with side height minus twice the vertical padding. Otherwise mItemWidth keeps
	 * its previous value, which is 0 until an exact height arrives.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		final int canvasHeight = View.MeasureSpec.getSize(heightMeasureSpec);
		final int canvasWidth = View.MeasureSpec.getSize(widthMeasureSpec);
			
		// Item size is recomputed only when the offered size changes.
		if(canvasWidth != mCanvasWidth || canvasHeight != mCanvasHeight) {
			if (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.EXACTLY) {
	            mItemHeight = canvasHeight - 2 * PADDING_VERT;
	            mItemWidth = mItemHeight;
	        }
			
			mCanvasWidth = canvasWidth;
			mCanvasHeight = canvasHeight;
		}
		        
        setMeasuredDimension(canvasWidth, canvasHeight);
	}
	
	/**
	 * Paints the edge glows over the content after the normal drawing pass. Each glow is drawn as
	 * a top-edge effect on a rotated canvas: 270 degrees plus a translate puts it along the left
	 * edge, and 90 degrees plus a translate by minus the width puts it along the right edge;
	 * setSize takes height and width swapped to match.
	 */
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		
        boolean needsInvalidate = false;
        final int overscrollMode = getOverScrollMode();
        if (overscrollMode == View.OVER_SCROLL_ALWAYS ||
                (overscrollMode == View.OVER_SCROLL_IF_CONTENT_SCROLLS)) {
            if (!mEdgeEffectLeft.isFinished()) {
                final int restoreCount = canvas.save();
                final int height = getHeight() - getPaddingTop() - getPaddingBottom();
                final int width = getWidth();

                canvas.rotate(270);
                canvas.translate(-height + getPaddingTop(), 0);
                mEdgeEffectLeft.setSize(height, width);
                if (mEdgeEffectLeft.draw(canvas)) {
                    needsInvalidate = true;
                }
                canvas.restoreToCount(restoreCount);
            }

            if (!mEdgeEffectRight.isFinished()) {
                final int restoreCount = canvas.save();
                final int width = getWidth();
                final int height = getHeight() - getPaddingTop() - getPaddingBottom();

                canvas.rotate(90);
                canvas.translate(-getPaddingTop(), -width);
                mEdgeEffectRight.setSize(height, width);
                if (mEdgeEffectRight.draw(canvas)) {
                    needsInvalidate = true;
                }
                canvas.restoreToCount(restoreCount);
            }
        } else {
            // With overscroll disabled the glows are stopped, so they never show.
            mEdgeEffectLeft.finish();
            mEdgeEffectRight.finish();
        }
        
        if (needsInvalidate) {
            ViewCompat.postInvalidateOnAnimation(this);
        }		
	}
	
	/**
	 * Fits a bitmap to fill the cell while keeping its aspect ratio: the shorter side matches the
	 * cell and the longer side overflows evenly, to be cut off by the clip in onDraw. For a
	 * 100x100 cell and a 400x200 image, newWidth = 100 * 400 / 200 = 200 and leftAdjust = -50, so
	 * the bounds run from offsetX - 50 to offsetX + 150.
	 */
	private void fixDrawableBounds(Drawable drawable, int offsetX, int offsetY) {
		int dw = drawable.getIntrinsicWidth();
		int dh = drawable.getIntrinsicHeight();
		
		if(dw > dh) {
			Rect r = drawable.getBounds();
			
			// When an earlier frame already set bounds of the right height, the width is kept and
			// the image is only re-centred at the new offsetX.
			if(r.height() != 0 && r.height() == mItemHeight) {
				drawable.setBounds((mItemWidth - r.width()) / 2 + offsetX, offsetY, 
						(mItemWidth + r.width()) / 2 + offsetX, offsetY + mItemHeight);
			} else {
				int newWidth = mItemHeight * dw / dh;
				int leftAdjust = (mItemWidth - newWidth) / 2;
								
				drawable.setBounds(offsetX + leftAdjust, offsetY, 
						offsetX + newWidth + leftAdjust, offsetY + mItemHeight);
			}
			return;
		} else if(dh > dw) {
			Rect r = drawable.getBounds();
			
			// Tall images get the same reuse: the earlier vertical bounds are kept and only the
			// horizontal position moves.
			if(r.width() != 0 && r.width() == mItemWidth) {
				drawable.setBounds(offsetX, r.top, 
						mItemWidth + offsetX, r.bottom);
			} else {
				int newHeight = mItemWidth * dh / dw;
				int topAdjust = (mItemHeight - newHeight) / 2;
								
				drawable.setBounds(offsetX, offsetY + topAdjust, 
						offsetX + mItemWidth, offsetY + newHeight + topAdjust);
			}
			return;
		}
		
		// Square images fill the cell exactly.
		drawable.setBounds(offsetX, offsetY, 
					offsetX + mItemWidth, offsetY + mItemHeight);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		if(mScroller.computeScrollOffset()) {
			mScrollOffsetX = mScroller.getCurrX();
		}
		
		if(mData == null) {
			return;
		}
		
		// Computed once per setData; for example, 10 items at 100 px give 1000.
		if(isMeasurementChanged) {
			mTotalWidth = mData.size() * (mItemWidth + (2 * PADDING_HORZ));
			isMeasurementChanged = false;
		}
		
		boolean animating = false;
		
		if(mScroller.isOverScrolled()) {
			if(mScrollOffsetX < 0) {
				mEdgeEffectLeft.onAbsorb(getCurrentVelocity());
			}
			else if(mScrollOffsetX > mTotalWidth - getMeasuredWidth()) {
				mEdgeEffectRight.onAbsorb(getCurrentVelocity());
			}
		} 
		
		int currentOffsetX = getOffsetXInsideOfBounds();
		
		// Visible range: the slot under the left edge, up to one past the slot under the right
		// edge, capped at the item count. An offset of 250 with 100 px slots and a 300 px view
		// gives items 2 to 5.
		int idxFirst = Math.max(0, currentOffsetX / (mItemWidth + (2 * PADDING_HORZ)));
		int idxLast = Math.min(mData.size(), (currentOffsetX + getMeasuredWidth()) 
				/ (mItemWidth + (2 * PADDING_HORZ)) + 1);
		
		for (int i = idxFirst; i < idxLast; i++) {
						
			// Works out to PADDING_HORZ + i * slot - currentOffsetX; item 2 above lands at 200 -
			// 250 = -50, half off the left edge.
			int offsetX = PADDING_HORZ + (i - 1) * (mItemWidth + (2 * PADDING_HORZ))
                	+ (mItemWidth + (2 * PADDING_HORZ)) - currentOffsetX;
            int offsetY = (mCanvasHeight - mItemHeight) / 2;
            
            // The clip is narrowed to this item so that a wide bitmap cannot bleed into its
            // neighbours; the canvas is restored to its previous clip before the frame is drawn.
            canvas.save();
            canvas.clipRect(offsetX, offsetY, offsetX + mItemWidth, offsetY + mItemHeight);
			if (mImages[i] != null && mImages[i].get() != null) {
				Drawable d = mImages[i].get();
				fixDrawableBounds(d, offsetX, offsetY);
				d.draw(canvas);
				isImageLoading[i] = false;
            } else {
            	// Only one load is started per item until it completes, fails or is cancelled.
            	if(!isImageLoading[i]) {
            		isImageLoading[i] = true;
            		displayImage(i);
            	}
            	
            	// A nested save, so the spinner rotation is undone before the outer restore
            	// removes the clip.
            	canvas.save();
            	
        	    //rotate canvas
            	canvas.rotate(mAnimationDegrees, offsetX + mItemWidth / 2, offsetY + mItemHeight / 2);
            	
            	//draw the rotate at the new rotated coordinates
            	ANIM_LOAD_DRAWABLE.setBounds(offsetX, offsetY, offsetX + mItemWidth, offsetY + mItemHeight);
	            ANIM_LOAD_DRAWABLE.draw(canvas);
	            canvas.restore();
            	animating = true;
            }
           
            canvas.restore();
            
            // The frame is drawn after the clip is restored, so the half of the stroke that lies
            // outside the cell is not cut off.
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(FRAME_WIDTH);
            mPaint.setColor(mSelectedIndex == i ? COLOR_FRAME_SELECTED : COLOR_FRAME_PLAIN);
            canvas.drawRect(offsetX, offsetY, offsetX + mItemWidth, offsetY + mItemHeight, 
            		mPaint);
            
            if (mPressedIndex == i) {
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(COLOR_PRESSED);
                canvas.drawRect(offsetX, offsetY, offsetX + mItemWidth, offsetY + mItemHeight, 
                        mPaint);
            }
        }
		
		if(mIndexToSelect > -1) {
			setSelection(mIndexToSelect);
		}
		
		// While any visible item shows the spinner, a redraw is scheduled 10 ms later; that redraw
		// also picks up bitmaps that have arrived, since the loading callbacks do not invalidate.
		if(animating) {
			postDelayed(mObjectAnimator, 10);
		}
		
		if(!mScroller.isFinished()) {
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}
	
    private Runnable mObjectAnimator = new Runnable(){
        public void run(){
        	mAnimationDegrees += 5;
        	ViewCompat.postInvalidateOnAnimation(GalleryListView.this);
        }    
    }; 
	
    /**
     * Loads the item's image file through the shared ImageLoader into that item's temporary
     * ImageView; the callbacks get the index from the view's tag rather than from position.
     */
    private void displayImage(final int position) {
    	mImageLoader.displayImage(ImageUtils.getImageFile(mData.get(position).getImage().getId()).toURI().toString(), mTempImages[position], options, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
				// On failure any earlier bitmap in the slot is recycled and the slot cleared, so a
				// later onDraw requests the image again.
				final int index = (Integer) view.getTag();

				if (mImages[index] != null) {
					BitmapDrawable d = (BitmapDrawable) mImages[index]
							.get();
					if (d != null && d.getBitmap() != null) {
						d.getBitmap().recycle();
					}
				}

				mImages[index] = null;
				isImageLoading[index] = false;
			}

			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {

				final int index = (Integer) view.getTag();

				// Wrapped so onDraw can draw it on the canvas; it shows from the next redraw.
				mImages[index] = new AtomicReference<Drawable>(
						new BitmapDrawable(context.getResources(),
								loadedImage));
				isImageLoading[index] = false;
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				// Cancellation is handled the same way as a failure.
				final int index = (Integer) view.getTag();

				if (mImages[index] != null) {
					BitmapDrawable d = (BitmapDrawable) mImages[index]
							.get();
					if (d != null && d.getBitmap() != null) {
						d.getBitmap().recycle();
					}
				}

				mImages[index] = null;
				isImageLoading[index] = false;
			}
    	});
    }
}
