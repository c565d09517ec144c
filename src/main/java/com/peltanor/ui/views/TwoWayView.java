/*
 * Turns every adapter item into a child view, without recycling off-screen ones, and scrolls the
 * whole strip by changing its own scroll offset. Adapter changes only set `dataChanged`; the next
 * `onMeasure` or `onLayout` rebuilds the children in `populate`, measures them end to end and
 * places them in content coordinates. Touches go first to `onInterceptTouchEvent`, which takes
 * over once a drag along the axis passes the touch slop. They then go to a `GestureDetector` whose
 * callbacks scroll, fling through the `OverScroller` and turn taps into item clicks. After
 * `populate`, child index equals adapter position, which click, selection and check handling rely
 * on.
 */
package com.peltanor.ui.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.ListAdapter;
import android.widget.OverScroller;

/**
 * A simple list that lays out all of its adapter's views in one row (HORIZONTAL) or one column
 * (VERTICAL), scrolls along that axis, reports item clicks to the OnItemClickListener and, in
 * SINGLE choice mode, keeps one item checked (shown through the item view's checked/activated state).
 */
public class TwoWayView extends AdapterView<ListAdapter> {

    public enum Orientation {
        HORIZONTAL,
        VERTICAL
    }

    public enum ChoiceMode {
        NONE,
        SINGLE
    }

    private ListAdapter adapter;
    private Orientation orientation = Orientation.VERTICAL;
    private ChoiceMode choiceMode = ChoiceMode.NONE;
    /**
     * Keyed by adapter position; a missing key reads as unchecked.
     */
    private final SparseBooleanArray checkStates = new SparseBooleanArray();
    /**
     * Set by the observer and by `setAdapter`, cleared by `populate`, so a rebuild happens once
     * per change at the next measure or layout.
     */
    private boolean dataChanged;
    /**
     * View type of each position at the last `populate`, used to decide whether an old child may
     * be handed back to the adapter.
     */
    private int[] viewTypes = new int[0];

    private final GestureDetector gestureDetector;
    private final OverScroller scroller;
    private final int touchSlop;
    private float downX;
    private float downY;
    /**
     * True when `onInterceptTouchEvent` already fed the current `ACTION_DOWN` to the detector.
     */
    private boolean downSeen;

    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged = true;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            dataChanged = true;
            requestLayout();
        }
    };

    public TwoWayView(Context context) {
        this(context, null);
    }

    public TwoWayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TwoWayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scroller = new OverScroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Stops a running fling as soon as a finger lands; returning true keeps the
                // detector tracking the gesture.
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The distance is the previous touch point minus the current one, so adding it to
                // the offset moves content with the finger; only the orientation's axis changes.
                scrollToClamped(getScrollX() + (isHorizontal() ? Math.round(distanceX) : 0),
                        getScrollY() + (isHorizontal() ? 0 : Math.round(distanceY)));
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (isHorizontal()) {
                    // Velocity is negated because a finger moving right or down must scroll toward
                    // smaller offsets. Bounds are 0 to `maxScroll()`, with the other axis pinned
                    // to 0.
                    scroller.fling(getScrollX(), 0, -Math.round(velocityX), 0, 0, maxScroll(), 0, 0);
                } else {
                    scroller.fling(0, getScrollY(), 0, -Math.round(velocityY), 0, 0, 0, maxScroll());
                }
                // Makes `computeScroll` run on the next frame, where the fling advances.
                postInvalidateOnAnimation();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Adds the scroll offset to turn the tap into content coordinates. For example, a
                // tap at x = 50 with `scrollX` 300 is tested against children at x = 350.
                int position = pointToPosition(Math.round(e.getX()) + getScrollX(), Math.round(e.getY()) + getScrollY());
                if (position != INVALID_POSITION) {
                    performItemClick(getChildAt(position), position, adapter.getItemId(position));
                }
                return true;
            }
        });
        // Clears the double-tap listener the `SimpleOnGestureListener` would otherwise also act
        // as, so taps are handled only through `onSingleTapUp`.
        gestureDetector.setOnDoubleTapListener(null);
    }

    public void setOrientation(Orientation orientation) {
        if (this.orientation != orientation) {
            this.orientation = orientation;
            // An offset on the old axis means nothing on the new one, so scrolling restarts at the
            // origin.
            scrollTo(0, 0);
            requestLayout();
        }
    }

    public void setChoiceMode(ChoiceMode choiceMode) {
        this.choiceMode = choiceMode;
        // Checks from the previous mode are dropped, and the views are refreshed to match.
        checkStates.clear();
        updateCheckedViews();
    }

    /**
     * Checks or unchecks the item at position. In SINGLE mode checking an item unchecks the others;
     * with ChoiceMode.NONE nothing is kept.
     */
    public void setItemChecked(int position, boolean value) {
        if (choiceMode == ChoiceMode.NONE) {
            return;
        }
        if (value) {
            // In `SINGLE` mode every other position is dropped first. With {2} checked,
            // `setItemChecked(5, true)` leaves {5}; `setItemChecked(5, false)` then stores 5 as
            // false, and nothing is checked.
            checkStates.clear();
        }
        checkStates.put(position, value);
        updateCheckedViews();
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        if (choiceMode == ChoiceMode.SINGLE) {
            // Checked before `super` runs, so the click listener already sees the new check state.
            setItemChecked(position, true);
        }
        return super.performItemClick(view, position, id);
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            // Detached so the previous adapter's changes no longer trigger a rebuild.
            this.adapter.unregisterDataSetObserver(dataSetObserver);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
        }
        checkStates.clear();
        // Old children and their types are dropped, so none of them is offered to the new adapter
        // as a convert view.
        removeAllViewsInLayout();
        viewTypes = new int[0];
        scrollTo(0, 0);
        dataChanged = true;
        requestLayout();
    }

    @Override
    public int getCount() {
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    public View getSelectedView() {
        // No selected view is tracked; `setSelection` only scrolls.
        return null;
    }

    /**
     * Scrolls so that the item at position is in view.
     */
    @Override
    public void setSelection(int position) {
        // `getChildAt` yields null for a position out of range, or before the first `populate`,
        // and then nothing scrolls.
        View child = getChildAt(position);
        if (child != null) {
            // Puts the child's leading edge at the start of the padded area; the clamp stops short
            // when the remaining content cannot fill the viewport.
            scrollToClamped(isHorizontal() ? child.getLeft() - getPaddingLeft() : 0,
                    isHorizontal() ? 0 : child.getTop() - getPaddingTop());
        }
    }

    /**
     * Remakes one child per adapter item, handing the old child of the same position and view type
     * back to the adapter for reuse.
     */
    private void populate() {
        dataChanged = false;
        int count = getCount();
        // Old children are saved before removal so they can be offered back for reuse.
        View[] old = new View[getChildCount()];
        for (int i = 0; i < old.length; i++) {
            old[i] = getChildAt(i);
        }
        removeAllViewsInLayout();
        int[] types = new int[count];
        for (int i = 0; i < count; i++) {
            types[i] = adapter.getItemViewType(i);
            // Reuse requires the same position to have had the same type last time. If item 3 was
            // type 0 and is now type 1, the adapter gets null and inflates a new view.
            View convertView = (i < old.length && i < viewTypes.length && viewTypes[i] == types[i]) ? old[i] : null;
            View child = adapter.getView(i, convertView, this);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            if (lp == null) {
                lp = generateDefaultLayoutParams();
            }
            // Adding in layout with `preventRequestLayout` set avoids scheduling another layout
            // from inside measure or layout.
            addViewInLayout(child, -1, lp, true);
        }
        viewTypes = types;
        // New children start with no check state, so it is reapplied here.
        updateCheckedViews();
    }

    private void updateCheckedViews() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            boolean checked = checkStates.get(i);
            if (child instanceof Checkable) {
                ((Checkable) child).setChecked(checked);
            }
            // Activated state is set as well, so views that are not `Checkable` can still show the
            // check through state drawables.
            child.setActivated(checked);
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // Wraps along the scrolling axis and fills across it.
        return isHorizontal()
                ? new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
                : new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (dataChanged) {
            // Rebuilding here lets measurement see children that match the adapter.
            populate();
        }
        int paddingH = getPaddingLeft() + getPaddingRight();
        int paddingV = getPaddingTop() + getPaddingBottom();
        int along = 0;
        int across = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            if (isHorizontal()) {
                // Along the axis a child gets its exact size if set, else `UNSPECIFIED` so it
                // takes its natural length. Across the axis the parent's spec, less padding,
                // applies.
                child.measure(lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        getChildMeasureSpec(heightMeasureSpec, paddingV, lp.height));
                along += child.getMeasuredWidth();
                across = Math.max(across, child.getMeasuredHeight());
            } else {
                child.measure(getChildMeasureSpec(widthMeasureSpec, paddingH, lp.width),
                        lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                // Lengths add up and the cross size is the largest child. Vertical items of
                // heights 40, 60 and 50 with padding 8 + 8 give a height of 166 before
                // `resolveSize`.
                along += child.getMeasuredHeight();
                across = Math.max(across, child.getMeasuredWidth());
            }
        }
        int width = isHorizontal() ? along : across;
        int height = isHorizontal() ? across : along;
        setMeasuredDimension(resolveSize(width + paddingH, widthMeasureSpec), resolveSize(height + paddingV, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (dataChanged) {
            populate();
            // The data may change after the last measure; new children need sizes before layout,
            // so it measures again at the bounds already given.
            measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));
        }
        // Children go end to end from the padding in content coordinates; the scroll offset shifts
        // them on screen.
        int x = getPaddingLeft();
        int y = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            child.layout(x, y, x + w, y + h);
            if (isHorizontal()) {
                x += w;
            } else {
                y += h;
            }
        }
        // Re-clamps the offset because the content may now be shorter than before.
        scrollToClamped(getScrollX(), getScrollY());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                downSeen = true;
                // The detector sees the down even when a child then takes the touch; returning
                // false lets the child have it.
                gestureDetector.onTouchEvent(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                float delta = isHorizontal() ? ev.getX() - downX : ev.getY() - downY;
                // Takes over once the finger moves past the touch slop along the axis, ignoring
                // cross motion. With a slop of 8, a 10-pixel drag is intercepted.
                return Math.abs(delta) > touchSlop;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return false;
        }
        // A down that onInterceptTouchEvent already passed on is not passed twice.
        if (ev.getActionMasked() != MotionEvent.ACTION_DOWN || !downSeen) {
            gestureDetector.onTouchEvent(ev);
        }
        downSeen = false;
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN || ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Blocks parent interception only while the content is longer than the viewport, so a
            // parent can take gestures when the list fits.
            getParent().requestDisallowInterceptTouchEvent(maxScroll() > 0);
        }
        return true;
    }

    @Override
    public void computeScroll() {
        // Advances the fling each frame until the scroller finishes, clamping each step.
        if (scroller.computeScrollOffset()) {
            scrollToClamped(scroller.getCurrX(), scroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected int computeHorizontalScrollRange() {
        // Reports the content length along the scrolling axis, so scrollbars match.
        return isHorizontal() ? contentLength() : super.computeHorizontalScrollRange();
    }

    @Override
    protected int computeVerticalScrollRange() {
        return isHorizontal() ? super.computeVerticalScrollRange() : contentLength();
    }

    private int pointToPosition(int x, int y) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Bounds are half-open; for overlapping edges the first child wins.
            if (child.getVisibility() == VISIBLE && x >= child.getLeft() && x < child.getRight()
                    && y >= child.getTop() && y < child.getBottom()) {
                return i;
            }
        }
        return INVALID_POSITION;
    }

    private boolean isHorizontal() {
        return orientation == Orientation.HORIZONTAL;
    }

    private int contentLength() {
        if (getChildCount() == 0) {
            return 0;
        }
        View last = getChildAt(getChildCount() - 1);
        // Relies on children being laid out back to back. With `paddingTop` 8 and the last bottom
        // at 174, the content is 166.
        return isHorizontal() ? last.getRight() - getPaddingLeft() : last.getBottom() - getPaddingTop();
    }

    private int maxScroll() {
        int viewport = isHorizontal() ? getWidth() - getPaddingLeft() - getPaddingRight()
                : getHeight() - getPaddingTop() - getPaddingBottom();
        // Content longer than the padded viewport gives a positive range. Content 500 in a
        // 300-pixel view with padding 10 + 10 gives 220; shorter content gives 0.
        return Math.max(0, contentLength() - viewport);
    }

    private void scrollToClamped(int x, int y) {
        int max = maxScroll();
        if (isHorizontal()) {
            // The offset is kept within [0, max] and the cross axis stays at 0.
            scrollTo(Math.max(0, Math.min(x, max)), 0);
        } else {
            scrollTo(0, Math.max(0, Math.min(y, max)));
        }
        // Shows the scrollbars briefly after each move.
        awakenScrollBars();
    }
}
