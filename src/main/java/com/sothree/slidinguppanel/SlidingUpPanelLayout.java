package com.sothree.slidinguppanel;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.sothree.slidinguppanel.a.b_2;
import com.sothree.slidinguppanel.a.c;

/**
 * A layout with a panel that slides up from the bottom. The first child is the main content, the
 * second the panel, which rests collapsed with its top panelHeight pixels showing above the bottom
 * edge. The panel expands to its full height (slide offset 1), collapses (offset 0), stops at the
 * anchor point, hides below the edge (a negative offset) and shows again; it follows a drag that
 * starts on its drag view while the layout is enabled. The listener hears of every move and of each
 * state a move ends in.
 */
public class SlidingUpPanelLayout extends ViewGroup {

    /**
     * Where the panel rests. The order gives the values of the initialState attribute.
     */
    private enum PanelState {
        COLLAPSED, EXPANDED, ANCHORED, HIDDEN
    }

    /**
     * Hears the panel move and come to rest.
     */
    public interface PanelSlideListener {
        void onPanelSlide(View panel, float slideOffset);

        void onPanelCollapsed(View panel);

        void onPanelExpanded(View panel);

        void onPanelAnchored(View panel);

        void onPanelHidden(View panel);
    }

    /**
     * A listener that does nothing, for subclasses that need only some of the calls.
     */
    public static class SimplePanelSlideListener implements PanelSlideListener {
        @Override
        public void onPanelSlide(View panel, float slideOffset) {
        }

        @Override
        public void onPanelCollapsed(View panel) {
        }

        @Override
        public void onPanelExpanded(View panel) {
        }

        @Override
        public void onPanelAnchored(View panel) {
        }

        @Override
        public void onPanelHidden(View panel) {
        }
    }

    private final int panelHeight;
    private final int shadowHeight;
    private final int parallaxOffset;
    private final int fadeColor;
    private final int dragViewResId;
    private final boolean overlay;
    private final float anchorPoint;
    private final Drawable shadow;
    private final Paint fadePaint = new Paint();
    private final ViewDragHelper dragHelper;

    private View mainView;
    private View panelView;
    private View dragView;
    private PanelSlideListener panelSlideListener;

    /**
     * The state the panel rests in. It changes only when a move comes to rest, so a call made while
     * the panel is still moving sees the state the move started from.
     */
    private PanelState state;
    private PanelState targetState;
    private int panelTop;
    private int slideRange;
    private float slideOffset;

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        float density = context.getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(attrs, c.SlidingUpPanelLayout);
        panelHeight = a.getDimensionPixelSize(c.SlidingUpPanelLayout_panelHeight, (int) (68 * density + 0.5f));
        shadowHeight = a.getDimensionPixelSize(c.SlidingUpPanelLayout_shadowHeight, (int) (4 * density + 0.5f));
        parallaxOffset = a.getDimensionPixelSize(c.SlidingUpPanelLayout_paralaxOffset, 0);
        fadeColor = a.getColor(c.SlidingUpPanelLayout_fadeColor, 0);
        int flingVelocity = a.getInt(c.SlidingUpPanelLayout_flingVelocity, 400);
        dragViewResId = a.getResourceId(c.SlidingUpPanelLayout_dragView, View.NO_ID);
        overlay = a.getBoolean(c.SlidingUpPanelLayout_overlay, false);
        anchorPoint = a.getFloat(c.SlidingUpPanelLayout_anchorPoint, 1f);
        state = PanelState.values()[a.getInt(c.SlidingUpPanelLayout_initialState, 0)];
        a.recycle();

        targetState = state;
        shadow = shadowHeight > 0 ? ContextCompat.getDrawable(context, b_2.above_shadow) : null;
        setWillNotDraw(false);

        dragHelper = ViewDragHelper.create(this, 0.5f, new DragCallback());
        dragHelper.setMinVelocity(flingVelocity * density);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mainView = getChildAt(0);
        panelView = getChildAt(1);
        dragView = dragViewResId != View.NO_ID ? findViewById(dragViewResId) : null;
        if (dragView == null) {
            dragView = panelView;
        }
    }

    public void setPanelSlideListener(PanelSlideListener listener) {
        panelSlideListener = listener;
    }

    public int getPanelHeight() {
        return panelHeight;
    }

    public boolean isPanelExpanded() {
        return state == PanelState.EXPANDED;
    }

    public void collapsePanel() {
        slideTo(PanelState.COLLAPSED);
    }

    public void expandPanel() {
        slideTo(PanelState.EXPANDED);
    }

    /**
     * Brings a hidden panel back to its collapsed place; does nothing unless it rests hidden.
     */
    public void showPanel() {
        if (state == PanelState.HIDDEN) {
            slideTo(PanelState.COLLAPSED);
        }
    }

    public void hidePanel() {
        if (state != PanelState.HIDDEN) {
            slideTo(PanelState.HIDDEN);
        }
    }

    /**
     * Animates the panel to the target once the layout has a size; before that the panel simply
     * rests there, and the next layout places it.
     */
    private void slideTo(PanelState target) {
        targetState = target;
        if (panelView != null && ViewCompat.isLaidOut(this)) {
            if (dragHelper.smoothSlideViewTo(panelView, panelView.getLeft(), topFor(target))) {
                ViewCompat.postInvalidateOnAnimation(this);
                return;
            }
        } else {
            requestLayout();
        }
        setState(target);
    }

    private void setState(PanelState newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        if (panelSlideListener != null) {
            switch (newState) {
                case COLLAPSED:
                    panelSlideListener.onPanelCollapsed(panelView);
                    break;
                case EXPANDED:
                    panelSlideListener.onPanelExpanded(panelView);
                    break;
                case ANCHORED:
                    panelSlideListener.onPanelAnchored(panelView);
                    break;
                case HIDDEN:
                    panelSlideListener.onPanelHidden(panelView);
                    break;
            }
        }
    }

    private int collapsedTop() {
        return getMeasuredHeight() - getPaddingBottom() - panelHeight;
    }

    private int topFor(PanelState target) {
        switch (target) {
            case EXPANDED:
                return collapsedTop() - slideRange;
            case ANCHORED:
                return collapsedTop() - (int) (anchorPoint * slideRange);
            case HIDDEN:
                return getMeasuredHeight() - getPaddingBottom();
            default:
                return collapsedTop();
        }
    }

    private void onPanelMoved(int top) {
        panelTop = top;
        slideOffset = slideRange > 0 ? (float) (collapsedTop() - top) / slideRange : 0;
        mainView.setTranslationY(-parallaxOffset * Math.max(slideOffset, 0));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        int innerWidth = MeasureSpec.makeMeasureSpec(width - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
        int innerHeight = height - getPaddingTop() - getPaddingBottom();
        // Unless it lies under the panel, the content ends where the collapsed panel begins.
        mainView.measure(innerWidth, MeasureSpec.makeMeasureSpec(overlay ? innerHeight : innerHeight - panelHeight, MeasureSpec.EXACTLY));

        int panelLayoutHeight = panelView.getLayoutParams().height;
        int panelHeightSpec = panelLayoutHeight == LayoutParams.WRAP_CONTENT
                ? MeasureSpec.makeMeasureSpec(innerHeight, MeasureSpec.AT_MOST)
                : MeasureSpec.makeMeasureSpec(panelLayoutHeight == LayoutParams.MATCH_PARENT ? innerHeight : panelLayoutHeight, MeasureSpec.EXACTLY);
        panelView.measure(innerWidth, panelHeightSpec);
        slideRange = panelView.getMeasuredHeight() - panelHeight;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        mainView.layout(left, top, left + mainView.getMeasuredWidth(), top + mainView.getMeasuredHeight());

        // A panel at rest takes its state's place; a moving one stays where the move has taken it.
        if (dragHelper.getViewDragState() == ViewDragHelper.STATE_IDLE) {
            panelTop = topFor(state);
        }
        panelView.layout(left, panelTop, left + panelView.getMeasuredWidth(), panelTop + panelView.getMeasuredHeight());
        onPanelMoved(panelTop);
    }

    /**
     * Tells whether the point, in this layout's coordinates, lies on the drag view.
     */
    private boolean isDragViewUnder(int x, int y) {
        int[] dragLocation = new int[2];
        int[] location = new int[2];
        dragView.getLocationOnScreen(dragLocation);
        getLocationOnScreen(location);
        int screenX = location[0] + x;
        int screenY = location[1] + y;
        return screenX >= dragLocation[0] && screenX < dragLocation[0] + dragView.getWidth()
                && screenY >= dragLocation[1] && screenY < dragLocation[1] + dragView.getHeight();
    }

    /** A disabled panel, or a touch that starts outside the drag view, is left to the children. */
    private boolean ignoresTouch(MotionEvent ev) {
        return !isEnabled() || (ev.getActionMasked() == MotionEvent.ACTION_DOWN
                && !isDragViewUnder((int) ev.getX(), (int) ev.getY()));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ignoresTouch(ev)) {
            return false;
        }
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ignoresTouch(ev)) {
            return false;
        }
        dragHelper.processTouchEvent(ev);
        return true;
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean result = super.drawChild(canvas, child, drawingTime);
        // The content darkens in the fade colour as the panel opens over it.
        if (child == mainView && fadeColor != 0 && slideOffset > 0) {
            fadePaint.setColor((int) ((fadeColor >>> 24) * slideOffset) << 24 | (fadeColor & 0xffffff));
            canvas.drawRect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom(), fadePaint);
        }
        return result;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (shadow != null && panelView != null && panelTop < getHeight() - getPaddingBottom()) {
            shadow.setBounds(panelView.getLeft(), panelTop - shadowHeight, panelView.getRight(), panelTop);
            shadow.draw(canvas);
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return child == panelView && isEnabled();
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            return slideRange;
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return Math.min(Math.max(top, topFor(PanelState.EXPANDED)), collapsedTop());
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            onPanelMoved(top);
            if (panelSlideListener != null) {
                panelSlideListener.onPanelSlide(panelView, slideOffset);
            }
            invalidate();
        }

        /**
         * A fling goes on in its direction to the anchor point or the end; a slow release settles
         * at the nearest of collapsed, anchored and expanded.
         */
        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            float anchor = Math.min(anchorPoint, 1f);
            PanelState target;
            if (yvel < 0) {
                target = slideOffset < anchor ? PanelState.ANCHORED : PanelState.EXPANDED;
            } else if (yvel > 0) {
                target = slideOffset > anchor ? PanelState.ANCHORED : PanelState.COLLAPSED;
            } else {
                target = slideOffset >= (1 + anchor) / 2 ? PanelState.EXPANDED
                        : slideOffset >= anchor / 2 ? PanelState.ANCHORED : PanelState.COLLAPSED;
            }
            if (target == PanelState.ANCHORED && anchor == 1f) {
                target = PanelState.EXPANDED;
            }
            targetState = target;
            dragHelper.settleCapturedViewAt(releasedChild.getLeft(), topFor(target));
            invalidate();
        }

        @Override
        public void onViewDragStateChanged(int dragState) {
            if (dragState == ViewDragHelper.STATE_IDLE) {
                setState(targetState);
            }
        }
    }
}
