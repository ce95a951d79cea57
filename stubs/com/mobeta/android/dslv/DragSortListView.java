// Stand-in for the DragSortListView fork (no served build has the members the app calls): a list
// whose rows can be dragged to another place or swiped away. Each row view of the adapter sits in
// a d. A row held for a long press and then moved up or down is dragged: the drag listener hears
// the drag start (state 1), each new place and the end (state 0), and the drop listener hears the
// drop if the place changed. A row held and let go without moving is a long press. A row swiped
// sideways by a third of the list's width is removed: the remove listener hears it. Positions
// count no header.
package com.mobeta.android.dslv;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

public class DragSortListView extends ListView {

    private static final int IDLE = 0;
    private static final int PRESSED = 1;
    private static final int HELD = 2;
    private static final int DRAGGING = 3;
    private static final int SWIPING = 4;

    private c longPressListener;
    private j dragListener;
    private u removeListener;
    private p dropListener;

    private final int touchSlop;
    private int gesture = IDLE;
    private long downTime = -1;
    private int downPosition;
    private int dragPosition;
    private float downX;
    private float downY;
    private View touchedRow;
    private final Runnable longPress = new Runnable() {
        @Override
        public void run() {
            if (gesture == PRESSED) {
                gesture = HELD;
            }
        }
    };

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnLongPressListener(c listener) {
        longPressListener = listener;
    }

    public void setDragListener(j listener) {
        dragListener = listener;
    }

    public void setRemoveListener(u listener) {
        removeListener = listener;
    }

    public void setDropListener(p listener) {
        dropListener = listener;
    }

    /** Whether a row is being dragged. */
    public boolean c() {
        return gesture == DRAGGING;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new ItemAdapter(adapter));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return track(event) || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (track(event)) {
            // the list's own handling (scroll, item click) lets go of this gesture
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
            return true;
        }
        return super.onTouchEvent(event);
    }

    /** Follows a gesture on a row; true when the drag, swipe or long press owns the event. */
    private boolean track(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (event.getDownTime() == downTime) {
                    // the same down, first seen by onInterceptTouchEvent
                    return false;
                }
                end();
                downTime = event.getDownTime();
                downX = event.getX();
                downY = event.getY();
                downPosition = pointToPosition((int) downX, (int) downY) - getHeaderViewsCount();
                if (downPosition >= 0 && downPosition < getCount() - getHeaderViewsCount() - getFooterViewsCount()) {
                    touchedRow = getChildAt(downPosition + getHeaderViewsCount() - getFirstVisiblePosition());
                    gesture = PRESSED;
                    postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                if (gesture == PRESSED && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    start(SWIPING);
                } else if (gesture == PRESSED && Math.abs(dy) > touchSlop) {
                    end();
                } else if (gesture == HELD && Math.abs(dy) > touchSlop) {
                    start(DRAGGING);
                    dragPosition = downPosition;
                    if (dragListener != null) {
                        dragListener.a(1);
                    }
                }
                if (gesture == SWIPING && touchedRow != null) {
                    touchedRow.setTranslationX(dx);
                } else if (gesture == DRAGGING) {
                    // the row under the finger is looked for with the dragged row in its own place
                    if (touchedRow != null) {
                        touchedRow.setTranslationY(0);
                    }
                    int over = pointToPosition((int) event.getX(), (int) event.getY()) - getHeaderViewsCount();
                    if (over >= 0 && over < getCount() - getHeaderViewsCount() - getFooterViewsCount()
                            && over != dragPosition) {
                        if (dragListener != null) {
                            dragListener.a(dragPosition, over);
                        }
                        dragPosition = over;
                    }
                    if (touchedRow != null) {
                        touchedRow.setTranslationY(dy);
                    }
                }
                return gesture == DRAGGING || gesture == SWIPING;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean up = event.getActionMasked() == MotionEvent.ACTION_UP;
                int finished = gesture;
                int from = downPosition;
                int to = dragPosition;
                boolean swipedAway = Math.abs(event.getX() - downX) > getWidth() / 3f;
                end();
                if (finished == HELD && up) {
                    if (longPressListener != null) {
                        longPressListener.a(from);
                    }
                    return true;
                } else if (finished == DRAGGING) {
                    if (dragListener != null) {
                        dragListener.a(0);
                    }
                    if (up && from != to && dropListener != null) {
                        dropListener.a_(from, to);
                    }
                } else if (finished == SWIPING && up && swipedAway && removeListener != null) {
                    removeListener.a_(from);
                }
                return finished == DRAGGING || finished == SWIPING;
            default:
                return gesture == DRAGGING || gesture == SWIPING;
        }
    }

    private void start(int newGesture) {
        gesture = newGesture;
        removeCallbacks(longPress);
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    private void end() {
        gesture = IDLE;
        removeCallbacks(longPress);
        if (touchedRow != null) {
            touchedRow.setTranslationX(0);
            touchedRow.setTranslationY(0);
            touchedRow = null;
        }
    }

    /** Puts each row view of the app's adapter in a d. */
    private static final class ItemAdapter extends BaseAdapter {
        private final ListAdapter adapter;

        ItemAdapter(ListAdapter adapter) {
            this.adapter = adapter;
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            d item = convertView instanceof d ? (d) convertView : new d(parent.getContext());
            View old = item.getChildAt(0);
            View row = adapter.getView(position, old, parent);
            if (row != old) {
                item.removeAllViews();
                if (row != null) {
                    item.addView(row);
                }
            }
            return item;
        }
    }
}
