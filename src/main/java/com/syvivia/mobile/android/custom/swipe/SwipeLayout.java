package com.syvivia.mobile.android.custom.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import java.util.HashMap;

/**
 * A swipeable row: the last child is the surface, and dragging it sideways uncovers the panel
 * added for that edge with addDrag. Taps stay with the children; a tap elsewhere on the row is
 * passed on as an item click of the list holding it.
 */
public class SwipeLayout extends FrameLayout {

    public enum DragEdge {
        Left,
        Right
    }

    private final HashMap<DragEdge, View> mDragEdges = new HashMap<DragEdge, View>();

    private int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private float mDownOffset;
    private boolean mDragging = false;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Replaces the panel for that edge; adapters call it on every bind, so a rebound row starts
     * closed.
     */
    public void addDrag(DragEdge dragEdge, View child) {
        mDragEdges.put(dragEdge, child);
        setOffset(0);
    }

    private View getSurface() {
        return getChildAt(getChildCount() - 1);
    }

    /**
     * Moves the surface sideways, at most by the width of the panel on that side, and shows only the
     * panel it uncovers.
     */
    private void setOffset(float offset) {
        View leftPanel = mDragEdges.get(DragEdge.Left);
        View rightPanel = mDragEdges.get(DragEdge.Right);

        offset = Math.min(offset, leftPanel == null ? 0 : leftPanel.getWidth());
        offset = Math.max(offset, rightPanel == null ? 0 : -rightPanel.getWidth());
        getSurface().setTranslationX(offset);

        if (leftPanel != null) leftPanel.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
        if (rightPanel != null) rightPanel.setVisibility(offset < 0 ? VISIBLE : INVISIBLE);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The left panel stays at the left edge; the right one goes to the right edge.
        View rightPanel = mDragEdges.get(DragEdge.Right);
        if (rightPanel != null) {
            rightPanel.layout(right - left - rightPanel.getMeasuredWidth(), 0, right - left, rightPanel.getMeasuredHeight());
        }
    }

    /**
     * A drag starts once the finger has moved sideways past the touch slop, more than up or down;
     * from then on the list may not take the gesture for scrolling.
     */
    private void checkDrag(MotionEvent event) {
        float dx = event.getX() - mDownX;
        if (!mDragging && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(event.getY() - mDownY)) {
            mDragging = true;
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = event.getX();
            mDownY = event.getY();
            mDownOffset = getSurface().getTranslationX();
            mDragging = false;
        }
        else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            checkDrag(event);
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                checkDrag(event);
                if (mDragging) setOffset(mDownOffset + event.getX() - mDownX);
                break;

            case MotionEvent.ACTION_UP:
                if (!mDragging) performItemClick();
                // falls through
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) settle();
                mDragging = false;
                break;
        }
        return true;
    }

    /**
     * Opens the row when the surface was dragged past half of the panel, else closes it.
     */
    private void settle() {
        float offset = getSurface().getTranslationX();
        View panel = mDragEdges.get(offset > 0 ? DragEdge.Left : DragEdge.Right);

        if (panel != null && Math.abs(offset) > panel.getWidth() / 2) {
            setOffset(Math.signum(offset) * panel.getWidth());
        }
        else {
            setOffset(0);
        }
    }

    /**
     * This row takes the touch from its list, so a plain tap is handed on as the list's item click.
     */
    private void performItemClick() {
        ViewParent parent = getParent();
        if (parent instanceof AdapterView) {
            AdapterView<?> adapterView = (AdapterView<?>) parent;
            int position = adapterView.getPositionForView(this);
            if (position != AdapterView.INVALID_POSITION) {
                adapterView.performItemClick(this, position, adapterView.getItemIdAtPosition(position));
            }
        }
    }
}
