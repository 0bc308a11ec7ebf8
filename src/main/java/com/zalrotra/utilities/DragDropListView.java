/*
 * A ListView that lets the user drag a row to a new position and reports the move through
 * DropListener. On ACTION_DOWN, onInterceptTouchEvent copies the touched row into a bitmap, shows
 * it in a separate window over the list and records where the drag started. onTouchEvent then
 * moves that floating image, works out the hover position, opens a gap in the list and scrolls
 * near the edges. On ACTION_UP or ACTION_CANCEL it removes the image, calls onDrop(from, to) and
 * restores every row. A non-null dragView marks a drag in progress, and clearDragView releases the
 * window view and bitmap.
 */
package com.zalrotra.utilities;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.zalrotra.worldclockweather.R;

public class DragDropListView extends ListView {
    /**
     * from is the adapter position where the drag started and to is the hover position at release;
     * the listener is expected to reorder the data.
     */
    public interface DropListener {
        void onDrop(int from, int to);
    }

    /**
     * Has no methods; setting one only enables dragging, just as a DropListener does.
     */
    public interface DragStartListener {
    }

    /**
     * Pixels scrolled per move event near an edge, and the larger step used closer to the edge.
     */
    private final static int SCROLL_STEP = 4;
    private final static int SCROLL_STEP_FAST = 16;

    /**
     * Reused for hit tests so no Rect is allocated on each touch event.
     */
    private final Rect hitRect = new Rect();
    private int itemHeight;
    private int halfItemHeight;
    private int padding;
    private int dragPosition;
    private int hoverPosition;
    /**
     * Distance from the touch to the top of the grabbed row, so the floating image keeps the point
     * where it was grabbed under the finger.
     */
    private int touchOffsetY;
    /**
     * Offset that turns list-local y into screen y for the floating window.
     */
    private int rawOffsetY;
    /**
     * y bounds past which the list auto-scrolls; they start around the touch point and widen to
     * the thirds of the list height.
     */
    private int upperThreshold;
    private int lowerThreshold;
    private int scrollOffset;
    private int listHeight;

    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private ImageView dragView;
    private Bitmap dragBitmap;
    private DragStartListener startListener;
    private DropListener dropListener;

    public DragDropListView(Context context, AttributeSet attrset) {
        super(context, attrset);

        Resources resources = getResources();
        // Height of one row, used for the gap opened at the hover row and for looking above the
        // top of the list.
        itemHeight = resources.getDimensionPixelSize(R.dimen.dragdrop_item_height);
        halfItemHeight = itemHeight / 2;
        padding = resources.getDimensionPixelSize(R.dimen.dragdrop_padding);
    }

    public void setDragStartListener(DragStartListener listener) {
        startListener = listener;
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    public boolean onInterceptTouchEvent(MotionEvent motionevent) {
        // A drag can start only on ACTION_DOWN and only when at least one listener is set.
        if ((startListener != null || dropListener != null)
                && motionevent.getAction() == MotionEvent.ACTION_DOWN) {
            int x = (int) motionevent.getX();
            int y = (int) motionevent.getY();
            int pointToPosition = pointToPosition(x, y);
            // INVALID_POSITION means the touch is not on a row, so no drag starts.
            if (pointToPosition != INVALID_POSITION) {
                // getChildAt takes an index among visible children, so the first visible adapter
                // position is subtracted.
                ViewGroup viewgroup = (ViewGroup) getChildAt(pointToPosition
                        - getFirstVisiblePosition());
                touchOffsetY = y - viewgroup.getTop();
                // Example: list top at screen y 200 and touch at local y 50 give rawY 250 and
                // rawOffsetY 200, so the image sits at 50 - touchOffsetY + 200 on screen.
                rawOffsetY = (int) motionevent.getRawY() - y;
                viewgroup.setDrawingCacheEnabled(true);
                // The drawing cache is copied so the bitmap outlives the row's cache.
                Bitmap drawingCache = Bitmap.createBitmap(viewgroup
                        .getDrawingCache());
                // Removes any floating image left from an earlier drag before a new one is added.
                clearDragView();
                layoutParams = new WindowManager.LayoutParams();
                layoutParams.gravity = Gravity.TOP;
                layoutParams.x = 0;
                layoutParams.y = y - touchOffsetY + rawOffsetY;
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                // Not focusable and not touchable, so touches keep going to the list; screen-based
                // layout matches the raw y used for positioning.
                layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
                layoutParams.format = PixelFormat.TRANSLUCENT;
                layoutParams.windowAnimations = 0;
                Context context = getContext();
                ImageView imageview = new ImageView(context);
                imageview.setBackgroundColor(context.getResources().getColor(
                        R.color.dragdrop_background));
                imageview.setImageBitmap(drawingCache);
                dragBitmap = drawingCache;
                windowManager = (WindowManager) context
                        .getSystemService(Context.WINDOW_SERVICE);
                windowManager.addView(imageview, layoutParams);
                dragView = imageview;
                // Both start on the touched row, so the list first shows the item in place.
                dragPosition = hoverPosition = pointToPosition;
                listHeight = getHeight();
                int offset = scrollOffset;
                // Example: height 900 and touch at y 100 give an upper bound of 100 and a lower
                // bound of 600, so upward scrolling waits until the finger rises above its start.
                upperThreshold = Math.min(y - offset, listHeight / 3);
                lowerThreshold = Math.max(offset + y, (listHeight * 2) / 3);
                // Returns false without running ListView's own intercept logic for this down
                // event.
                return false;
            }
        }
        return super.onInterceptTouchEvent(motionevent);
    }

    /**
     * Scans visible children from the bottom up and returns the adapter position whose hit rect
     * holds the point, or -1. For y above the list it looks one row lower and steps back:
     * itemHeight 60 and y -20 probe y 40, so row 5 there gives 4. If that gives 0 or less, the
     * scan runs with the original y.
     */
    private int getPositionAt(int x, int y) {
        // above the list: use the position one item further down, minus one
        if (y < 0) {
            int position = getPositionAt(x, y + itemHeight);
            if (position > 0)
                return position - 1;
        }
        Rect rect = hitRect;
        for (int childIndex = getChildCount() - 1; childIndex >= 0; childIndex--) {
            getChildAt(childIndex).getHitRect(rect);
            if (rect.contains(x, y))
                return childIndex + getFirstVisiblePosition();
        }
        return -1;
    }

    public boolean onTouchEvent(MotionEvent motionevent) {
        boolean handled;
        if ((startListener != null || dropListener != null)
                && dragView != null) {
            int action = motionevent.getAction();
            switch (action) {
                default:
                    break;

                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE: {
                    int y = (int) motionevent.getY();
                    // Moves the floating image with the finger, keeping the grab offset.
                    layoutParams.y = (y - touchOffsetY + rawOffsetY);
                    windowManager.updateViewLayout(dragView, layoutParams);
                    // Probes half a row above the floating image's top edge.
                    int itemTop = y - touchOffsetY - halfItemHeight;
                    int position = getPositionAt(0, itemTop);
                    if (position >= 0) {
                        // Rows at or above the dragged row map to the next position. Dragging row
                        // 3: a probe on row 2 gives 3 (no move), on row 1 gives 2, on row 5 gives
                        // 5.
                        if (position <= dragPosition)
                            position++;
                    } else if (itemTop < 0)
                        position = 0;
                    if (position >= 0) {
                        // Rows are laid out again only on the first event or when the hover
                        // position changes.
                        if (action == MotionEvent.ACTION_DOWN || position != hoverPosition) {
                            hoverPosition = position;
                            // Child index that gets the gap; below the drag start it moves one
                            // further. Example: first visible 0, drag 3, hover 5 opens the gap
                            // above child 6, just under row 5.
                            int hoverIndex = hoverPosition - getFirstVisiblePosition();
                            if (hoverPosition > dragPosition)
                                hoverIndex++;
                            View draggedChild = getChildAt(dragPosition
                                    - getFirstVisiblePosition());
                            // Walks children until getChildAt returns null, which covers every
                            // visible row.
                            for (int index = 0; getChildAt(index) != null; index++) {
                                View child = getChildAt(index);
                                int visibility;
                                int height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                int top = padding;
                                if (child.equals(draggedChild)) {
                                    // Hides the dragged item over its own place and folds it away
                                    // elsewhere; a height of 0 would mean wrap_content to the list.
                                    visibility = hoverPosition == dragPosition ? View.INVISIBLE : View.VISIBLE;
                                    if (hoverPosition != dragPosition)
                                        height = 1;
                                } else {
                                    // Opens a slot one item high above this row's content, where
                                    // the dragged item lands.
                                    if (index == hoverIndex)
                                        top = padding + itemHeight;
                                    visibility = View.VISIBLE;
                                }
                                setRow(child, height, top, visibility);
                            }
                        }
                        // Once the finger passes a third line, that bound resets to the fixed
                        // third, so the start-point bounds apply only until then.
                        if (y >= listHeight / 3)
                            upperThreshold = listHeight / 3;
                        if (y <= (2 * listHeight) / 3)
                            lowerThreshold = (2 * listHeight) / 3;
                        // scroll the list when dragging near its top or bottom edge
                        int scrollStep = SCROLL_STEP;
                        // Example: height 900 and lower bound 600 scroll slowly below 600 and fast
                        // below 750.
                        if (y > lowerThreshold) {
                            if (y > (lowerThreshold + listHeight) / 2)
                                scrollStep = SCROLL_STEP_FAST;
                        } else if (y < upperThreshold) {
                            // Above the upper bound, scrolling is fast in its top half: with bound
                            // 300, fast above y 150.
                            scrollStep = y < upperThreshold / 2 ? -SCROLL_STEP_FAST : -SCROLL_STEP;
                        } else {
                            scrollStep = 0;
                        }
                        if (scrollStep != 0) {
                            // Scrolls by re-placing the row at the vertical center with its top
                            // moved by scrollStep: a positive step moves the content up, a
                            // negative one moves it down. If the center falls between rows, the
                            // point 64 pixels plus one divider lower is tried.
                            int centerPosition = pointToPosition(0, listHeight / 2);
                            if (centerPosition == INVALID_POSITION)
                                centerPosition = pointToPosition(0, listHeight / 2 + getDividerHeight() + 64);
                            View centerChild = getChildAt(centerPosition - getFirstVisiblePosition());
                            if (centerChild != null) {
                                setSelectionFromTop(centerPosition, centerChild.getTop() - scrollStep);
                            }
                        }
                    }
                    break;
                }

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    Rect rect = hitRect;
                    dragView.getDrawingRect(rect);
                    clearDragView();
                    // The drop is reported only when the hover position lies within the adapter's
                    // range.
                    if (dropListener != null && hoverPosition >= 0 && hoverPosition < getCount())
                        dropListener.onDrop(dragPosition, hoverPosition);
                    int index = 0;
                    // Makes every child visible again at its own height and normal top padding, the
                    // hidden dragged row included. When a child is missing, one layout pass runs
                    // before the loop gives up.
                    while (true) {
                        View child = getChildAt(index);
                        if (child == null) {
                            layoutChildren();
                            child = getChildAt(index);
                            if (child == null)
                                break;
                        }
                        setRow(child, ViewGroup.LayoutParams.WRAP_CONTENT, padding, View.VISIBLE);
                        index++;
                    }
                    break;
                }
            }
            // While a drag is active, every event is consumed and none reach ListView's own
            // handling.
            handled = true;
        } else {
            handled = super.onTouchEvent(motionevent);
        }
        return handled;
    }

    /**
     * Gives a row its layout height, top padding and visibility; setting the layout params requests
     * a new layout for it.
     */
    private static void setRow(View child, int height, int top, int visibility) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        params.height = height;
        child.setLayoutParams(params);
        child.setPadding(child.getPaddingLeft(), top, child.getPaddingRight(), child.getPaddingBottom());
        child.setVisibility(visibility);
    }

    /**
     * Detaches and clears the image before recycling the bitmap, so no view still shows a recycled
     * bitmap; safe to call when nothing is being dragged.
     */
    private void clearDragView() {
        if (dragView != null) {
            ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                    .removeView(dragView);
            dragView.setImageDrawable(null);
            dragView = null;
        }
        if (dragBitmap != null) {
            dragBitmap.recycle();
            dragBitmap = null;
        }
    }
}
