/*
 * Draws a floor's location shapes over its background image through one Matrix that maps image
 * pixels to the padded content area. ImageView draws the bitmap through it via setImageMatrix,
 * onDraw concatenates it to draw the shapes, and its inverse maps taps back to image pixels for
 * hit-testing. fitToView rebuilds the matrix after new data or a size change, pinch and drag
 * change it in place, and every change goes through applyMatrix, which keeps the image in view.
 * Items must be marked selected before setData, because selection decides the starting zoom and
 * whether blinking starts. Blinking runs as a runnable on the view's message queue and is removed
 * on new data, clear, pause and detach.
 */
package com.zalsano.vanoord.widgets.floorplan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * A floor plan: the floor's background image with the shapes of its locations drawn on top, in
 * image pixels. The plan starts fitted to the view (zoomed in on the selected locations when there
 * are any), can be zoomed with two fingers and moved with one, and a tap on a shape reports its
 * location. Selected shapes are highlighted and blink a few times when they are shown.
 */
public class PlanView extends ImageView {

    /**
     * Shape types of PlanItem: a rectangle given by two corners, a polygon given by its points,
     * and a circle given by its centre and (radius, radius).
     */
    public static final int SHAPE_RECTANGLE = 1;
    /**
     * Any shapeTypeId other than circle or rectangle, including 0, takes the polygon branch in
     * getPath and contains.
     */
    public static final int SHAPE_POLYGON = 2;
    public static final int SHAPE_CIRCLE = 3;

    /**
     * Milliseconds between toggles; 6 toggles at 500 ms make about three seconds of blinking,
     * starting half a second after the data is shown.
     */
    private static final long BLINK_INTERVAL = 500;
    private static final int BLINK_TOGGLES = 6;
    /**
     * Both factors are relative to minScale: a pinch stays between the fitted size and six times
     * it, and the starting zoom on a selection stays at most twice it.
     */
    private static final float MAX_ZOOM = 6f;
    private static final float SELECTION_ZOOM = 2f;

    /**
     * Maps image pixels to the content area, meaning the view without its padding; inverse is
     * refilled from it on each tap.
     */
    private final Matrix matrix = new Matrix();
    private final Matrix inverse = new Matrix();
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Drawn in list order, so later items are painted over earlier ones; findItemAt searches from
     * the end to match what is on top.
     */
    private List<PlanItem> items = new ArrayList<>();
    private Bitmap background;
    /**
     * The fitted scale, recomputed by fitToView; it keeps its last value while there is no image
     * or no size.
     */
    private float minScale = 1f;
    private OnItemClickListener onItemClickListener;

    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleGestureDetector;

    private boolean blinkPaused;
    private boolean highlightOn = true;
    private int blinkTogglesLeft;

    private final Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            // A run that is still posted after a pause or once the count is used up does nothing,
            // so stray posts can't flip the highlight.
            if (blinkPaused || blinkTogglesLeft <= 0) {
                return;
            }
            highlightOn = !highlightOn;
            blinkTogglesLeft--;
            if (blinkTogglesLeft <= 0) {
                // blinking ends with the highlight shown
                highlightOn = true;
            } else {
                // The runnable reposts itself until the count reaches zero; startBlinking only
                // posts the first run.
                postDelayed(this, BLINK_INTERVAL);
            }
            invalidate();
        }
    };

    public interface OnItemClickListener {
        void onItemClicked(long floorId, long locationId);
    }

    /**
     * One location shape of the plan.
     */
    public static class PlanItem {
        private int generatedId;
        private long floorId;
        private long locationId;
        private int shapeTypeId;
        /**
         * Image-pixel points whose meaning depends on shapeTypeId: two corners, a centre and
         * (radius, radius), or polygon vertices.
         */
        private List<PointF> shapeCoords = new ArrayList<>();
        private boolean selected;

        public void setGeneratedId(int generatedId) {
            this.generatedId = generatedId;
        }

        public void setFloorId(long floorId) {
            this.floorId = floorId;
        }

        public long getLocationId() {
            return locationId;
        }

        public void setLocationId(long locationId) {
            this.locationId = locationId;
        }

        public void setShapeTypeId(int shapeTypeId) {
            this.shapeTypeId = shapeTypeId;
        }

        /**
         * This returns the list itself, so changing it changes the drawn shape at the next redraw.
         */
        public List<PointF> getShapeCoords() {
            return shapeCoords;
        }

        public void setShapeCoords(List<PointF> shapeCoords) {
            this.shapeCoords = shapeCoords;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        /**
         * The outline in image pixels; a shape with too few points gives an empty path.
         */
        Path getPath() {
            Path path = new Path();
            // A shape with fewer than two points draws nothing and can't be hit, because contains
            // makes the same check.
            if (shapeCoords == null || shapeCoords.size() < 2) {
                return path;
            }
            PointF first = shapeCoords.get(0);
            PointF second = shapeCoords.get(1);
            switch (shapeTypeId) {
                case SHAPE_CIRCLE:
                    // Only second.x is used as the radius; second.y is ignored, here and in
                    // getBounds and contains.
                    path.addCircle(first.x, first.y, second.x, Path.Direction.CW);
                    break;
                case SHAPE_RECTANGLE:
                    // min and max let the corners come in any order: (30,20) and (10,40) give the
                    // rectangle left 10, top 20, right 30, bottom 40.
                    path.addRect(Math.min(first.x, second.x), Math.min(first.y, second.y),
                            Math.max(first.x, second.x), Math.max(first.y, second.y), Path.Direction.CW);
                    break;
                default:
                    path.moveTo(first.x, first.y);
                    for (int i = 1; i < shapeCoords.size(); i++) {
                        path.lineTo(shapeCoords.get(i).x, shapeCoords.get(i).y);
                    }
                    path.close();
                    break;
            }
            return path;
        }

        RectF getBounds() {
            RectF bounds = new RectF();
            if (shapeCoords == null || shapeCoords.size() < 2) {
                return bounds;
            }
            PointF first = shapeCoords.get(0);
            if (shapeTypeId == SHAPE_CIRCLE) {
                float r = shapeCoords.get(1).x;
                bounds.set(first.x - r, first.y - r, first.x + r, first.y + r);
                return bounds;
            }
            // Bounds start at the first point rather than at an empty RectF, because union(x, y)
            // on (0,0,0,0) would stretch the bounds out to the origin.
            bounds.set(first.x, first.y, first.x, first.y);
            for (PointF p : shapeCoords) {
                bounds.union(p.x, p.y);
            }
            return bounds;
        }

        /**
         * Whether the image point (x, y) lies inside the shape.
         */
        boolean contains(float x, float y) {
            if (shapeCoords == null || shapeCoords.size() < 2) {
                return false;
            }
            PointF first = shapeCoords.get(0);
            switch (shapeTypeId) {
                case SHAPE_CIRCLE:
                    float r = shapeCoords.get(1).x;
                    float dx = x - first.x;
                    float dy = y - first.y;
                    return dx * dx + dy * dy <= r * r;
                case SHAPE_RECTANGLE:
                    // RectF.contains includes the left and top edges, excludes the right and
                    // bottom edges, and is false for a rectangle with zero width or height.
                    return getBounds().contains(x, y);
                default:
                    // even-odd rule: count the edges a ray to the right of the point crosses
                    boolean inside = false;
                    int n = shapeCoords.size();
                    // j trails i and starts at the last point, so the closing edge from the last
                    // vertex back to the first is tested too.
                    for (int i = 0, j = n - 1; i < n; j = i++) {
                        PointF a = shapeCoords.get(i);
                        PointF b = shapeCoords.get(j);
                        // Only edges that straddle y are tested, so b.y - a.y is never zero. For
                        // the square (0,0),(10,0),(10,10),(0,10) and the point (5,5), the edges at
                        // x=0 and x=10 cross y=5, only x=10 lies to the right, so there is one
                        // crossing and the point is inside.
                        if ((a.y > y) != (b.y > y) && x < (b.x - a.x) * (y - a.y) / (b.y - a.y) + a.x) {
                            inside = !inside;
                        }
                    }
                    return inside;
            }
        }
    }

    public PlanView(Context context) {
        super(context);
        init(context);
    }

    public PlanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PlanView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // MATRIX makes ImageView draw the bitmap with setImageMatrix instead of scaling it itself,
        // so the bitmap and the shapes share one transform.
        setScaleType(ScaleType.MATRIX);

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(0x332196F3);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(0xFF1976D2);
        selectedFillPaint.setStyle(Paint.Style.FILL);
        selectedFillPaint.setColor(0xAAFF9800);
        selectedStrokePaint.setStyle(Paint.Style.STROKE);
        selectedStrokePaint.setColor(0xFFE65100);

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true from onDown lets the detector keep delivering scroll and tap
                // events for the rest of the gesture.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Scroll distances are the previous position minus the new one, so negating them
                // moves the image with the finger.
                matrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Event coordinates include the padding, but the matrix maps into the content
                // area, so the padding is taken off first.
                PlanItem item = findItemAt(e.getX() - getPaddingLeft(), e.getY() - getPaddingTop());
                if (item != null && onItemClickListener != null) {
                    onItemClickListener.onItemClicked(item.floorId, item.locationId);
                }
                return true;
            }
        });
        // With long press enabled the detector stops reporting scrolls once a long press fires, so
        // a drag that starts slowly would not pan.
        gestureDetector.setIsLongpressEnabled(false);

        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float current = getScale();
                // Example: minScale 0.5 allows up to 3; at current 2.8 with a pinch factor of 1.2
                // the target 3.36 is clamped to 3, and the factor actually applied is 3/2.8, about
                // 1.07.
                float target = Math.max(minScale, Math.min(minScale * MAX_ZOOM, current * detector.getScaleFactor()));
                float factor = target / current;
                // Scaling about the focus point in content coordinates keeps the spot between the
                // fingers fixed on screen.
                matrix.postScale(factor, factor, detector.getFocusX() - getPaddingLeft(),
                        detector.getFocusY() - getPaddingTop());
                applyMatrix();
                return true;
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Shows a floor: its background image and its location shapes, in the image's pixels.
     */
    public void setData(List<PlanItem> items, Bitmap background) {
        removeCallbacks(blinkRunnable);
        // A null list becomes an empty one so the loops in drawing, fitting and hit-testing never
        // see null.
        this.items = items != null ? items : new ArrayList<PlanItem>();
        this.background = background;
        setImageBitmap(background);
        // The items and the image must be set before fitting; if the view has no size yet,
        // fitToView only resets the matrix and onSizeChanged fits again later.
        fitToView();

        highlightOn = true;
        // Blinking starts only when at least one item is selected.
        blinkTogglesLeft = hasSelectedItems() ? BLINK_TOGGLES : 0;
        startBlinking();
    }

    /**
     * Drops the floor shown (its image and shapes).
     */
    public void clear() {
        removeCallbacks(blinkRunnable);
        items = new ArrayList<>();
        background = null;
        // With the count at zero, a later resumeBlinking posts nothing for the floor that was
        // cleared.
        blinkTogglesLeft = 0;
        highlightOn = true;
        setImageDrawable(null);
    }

    /**
     * A pause keeps the highlight steady and keeps the remaining count, so resumeBlinking carries
     * on with the toggles that are left.
     */
    public void pauseBlinking() {
        blinkPaused = true;
        removeCallbacks(blinkRunnable);
        highlightOn = true;
        invalidate();
    }

    public void resumeBlinking() {
        blinkPaused = false;
        startBlinking();
    }

    private void startBlinking() {
        // Removing first keeps at most one blink run pending, even when setData or resumeBlinking
        // is called again.
        removeCallbacks(blinkRunnable);
        if (!blinkPaused && blinkTogglesLeft > 0) {
            postDelayed(blinkRunnable, BLINK_INTERVAL);
        }
    }

    private boolean hasSelectedItems() {
        for (PlanItem item : items) {
            if (item.selected) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Each size change refits the plan, so any zoom and pan the user applied are lost.
        fitToView();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Pending blink runs are removed so none runs after the view has left the window.
        removeCallbacks(blinkRunnable);
        super.onDetachedFromWindow();
    }

    private int getContentWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int getContentHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    /**
     * Fits the whole image into the view, centred; with selected shapes it then zooms in on them
     * (up to twice the fitted size, keeping them all on screen).
     */
    private void fitToView() {
        matrix.reset();
        // With no image or no content area the matrix stays identity, and minScale keeps its
        // earlier value.
        if (background == null || getContentWidth() <= 0 || getContentHeight() <= 0) {
            setImageMatrix(matrix);
            return;
        }
        float viewWidth = getContentWidth();
        float viewHeight = getContentHeight();
        // Example: a 1000×500 content area and a 2000×2000 image give min(0.5, 0.25) = 0.25; the
        // image shows at 500×500 with a horizontal offset of (1000 − 500) / 2 = 250.
        minScale = Math.min(viewWidth / background.getWidth(), viewHeight / background.getHeight());
        matrix.setScale(minScale, minScale);
        matrix.postTranslate((viewWidth - background.getWidth() * minScale) / 2,
                (viewHeight - background.getHeight() * minScale) / 2);

        RectF selection = null;
        for (PlanItem item : items) {
            if (item.selected) {
                if (selection == null) {
                    selection = item.getBounds();
                } else {
                    selection.union(item.getBounds());
                }
            }
        }
        // A selection with no width or height, such as a degenerate shape, leaves the plain fitted
        // view.
        if (selection != null && selection.width() > 0 && selection.height() > 0) {
            // The factor 1.5 leaves a margin, so the selection fills at most two-thirds of each
            // axis. With minScale 0.25 and a 200×100 selection in a 1000×500 area, 1000/300 and
            // 500/150 both give about 3.33, which the 2× cap brings down to 0.5.
            float scale = Math.min(minScale * SELECTION_ZOOM,
                    Math.min(viewWidth / (selection.width() * 1.5f), viewHeight / (selection.height() * 1.5f)));
            // The selection zoom is never smaller than the fitted scale.
            scale = Math.max(minScale, scale);
            matrix.setScale(scale, scale);
            matrix.postTranslate(viewWidth / 2 - selection.centerX() * scale,
                    viewHeight / 2 - selection.centerY() * scale);
        }
        // The clamp can then shift the image, so a selection near an edge of the image doesn't end
        // up exactly centred.
        applyMatrix();
    }

    private float getScale() {
        float[] values = new float[9];
        matrix.getValues(values);
        // Reading only the X scale is enough because every change here scales both axes equally.
        return values[Matrix.MSCALE_X];
    }

    /**
     * Keeps the image from leaving the view (centred on an axis where it is smaller than the view)
     * and shows the matrix.
     */
    private void applyMatrix() {
        if (background != null) {
            RectF rect = new RectF(0, 0, background.getWidth(), background.getHeight());
            matrix.mapRect(rect);
            float dx = 0;
            float dy = 0;
            float viewWidth = getContentWidth();
            float viewHeight = getContentHeight();
            // Example: in a 1000-wide area, an image mapped to 500 wide at left 100 moves by 250 −
            // 100 = 150 to sit centred; an image wider than the area that starts at left 20 moves
            // by −20 so its edge meets the view edge.
            if (rect.width() <= viewWidth) {
                dx = (viewWidth - rect.width()) / 2 - rect.left;
            } else if (rect.left > 0) {
                dx = -rect.left;
            } else if (rect.right < viewWidth) {
                dx = viewWidth - rect.right;
            }
            if (rect.height() <= viewHeight) {
                dy = (viewHeight - rect.height()) / 2 - rect.top;
            } else if (rect.top > 0) {
                dy = -rect.top;
            } else if (rect.bottom < viewHeight) {
                dy = viewHeight - rect.bottom;
            }
            matrix.postTranslate(dx, dy);
        }
        // invalidate is needed because the shapes in onDraw read the matrix too, not only the
        // bitmap.
        setImageMatrix(matrix);
        invalidate();
    }

    /**
     * The topmost shape under a point of the view's content area, or null.
     */
    private PlanItem findItemAt(float x, float y) {
        // invert fails only for a singular matrix; in that case the tap hits nothing.
        if (background == null || !matrix.invert(inverse)) {
            return null;
        }
        float[] point = {x, y};
        // The point is mapped in place from content coordinates into image pixels, the space that
        // contains() works in.
        inverse.mapPoints(point);
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).contains(point[0], point[1])) {
                return items.get(i);
            }
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event; the gesture detector is skipped while a pinch is
        // running, so two fingers don't also pan or tap.
        boolean handled = scaleGestureDetector.onTouchEvent(event);
        if (!scaleGestureDetector.isInProgress()) {
            handled = gestureDetector.onTouchEvent(event) || handled;
        }
        return handled || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The bitmap has already been drawn by super.onDraw; this only adds the shapes.
        if (background == null || items.isEmpty()) {
            return;
        }
        float scale = getScale();
        // strokes keep about 2 px on screen whatever the zoom
        strokePaint.setStrokeWidth(2 / scale);
        // Selected outlines stay at about 3 px on screen, one pixel thicker than the others.
        selectedStrokePaint.setStrokeWidth(3 / scale);

        int saveCount = canvas.save();
        // Translating by the padding before applying the matrix repeats the transform ImageView
        // uses for the bitmap, so the shapes line up with the image.
        canvas.translate(getPaddingLeft(), getPaddingTop());
        canvas.concat(matrix);
        for (PlanItem item : items) {
            Path path = item.getPath();
            // During the off phase of a blink, selected items are drawn with the normal paints,
            // which makes them flash.
            if (item.selected && highlightOn) {
                canvas.drawPath(path, selectedFillPaint);
                canvas.drawPath(path, selectedStrokePaint);
            } else {
                canvas.drawPath(path, fillPaint);
                canvas.drawPath(path, strokePaint);
            }
        }
        // Restoring the canvas keeps the padding offset and the matrix from affecting anything
        // drawn after this view.
        canvas.restoreToCount(saveCount);
    }
}
