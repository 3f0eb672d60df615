// Stand-in for com.hudomju.swipe.SwipeToDismissTouchListener (swipe-to-dismiss-undo 1.0): swipe a list row sideways
// to dismiss it with an undo step.
package com.hudomju.swipe;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.hudomju.swipe.adapter.ListViewAdapter;

/**
 * Set as the list's touch listener. Each row is a ViewGroup whose child 0 is the row content and
 * child 1 the undo view (gone). A row dragged sideways by more than half its width is dismissed:
 * its content is hidden and its undo view shown, and the dismissal stays pending. undoPendingDismiss
 * brings the content back; a touch anywhere else in the list, another dismissal or a scroll
 * confirms it, and only then DismissCallbacks.onDismiss runs. Gestures that are not sideways drags
 * are left to the list (the listener returns false for them).
 */
public class SwipeToDismissTouchListener<SomeCollectionView extends ListViewAdapter> implements View.OnTouchListener {

    public interface DismissCallbacks<SomeCollectionView extends ListViewAdapter> {

        boolean canDismiss(int position);

        void onDismiss(SomeCollectionView view, int position);
    }

    private final SomeCollectionView collectionView;
    private final DismissCallbacks<SomeCollectionView> callbacks;
    private final int touchSlop;

    // true while the list scrolls under the finger
    private boolean paused;

    // the gesture in progress
    private View downRow;
    private float downX;
    private float downY;
    private boolean swiping;

    // the dismissed row showing its undo view, and its position
    private View pendingRow;
    private int pendingPosition;

    public SwipeToDismissTouchListener(SomeCollectionView collectionView, DismissCallbacks<SomeCollectionView> callbacks) {
        this.collectionView = collectionView;
        this.callbacks = callbacks;
        touchSlop = ViewConfiguration.get(collectionView.getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                swiping = false;
                downRow = null;
                if (paused) {
                    return false;
                }
                View row = findRow(motionEvent.getX(), motionEvent.getY());
                if (pendingRow != null && row != pendingRow) {
                    processPendingDismiss();
                }
                // the row showing its undo view can't be swiped again
                if (row != null && row != pendingRow) {
                    downRow = row;
                    downX = motionEvent.getX();
                    downY = motionEvent.getY();
                }
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                if (downRow == null || paused) {
                    return false;
                }
                float deltaX = motionEvent.getX() - downX;
                float deltaY = motionEvent.getY() - downY;
                if (!swiping && Math.abs(deltaX) > touchSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    int position = collectionView.getChildPosition(downRow);
                    if (position == ListView.INVALID_POSITION || !callbacks.canDismiss(position)) {
                        downRow = null;
                        return false;
                    }
                    swiping = true;
                    collectionView.requestDisallowInterceptTouchEvent(true);
                    // the list must not take this gesture for a tap or a scroll
                    MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    collectionView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                if (swiping) {
                    ((ViewGroup) downRow).getChildAt(0).setTranslationX(deltaX);
                    return true;
                }
                return false;
            }
            case MotionEvent.ACTION_UP: {
                if (!swiping) {
                    downRow = null;
                    return false;
                }
                View content = ((ViewGroup) downRow).getChildAt(0);
                content.setTranslationX(0f);
                if (Math.abs(motionEvent.getX() - downX) > downRow.getWidth() / 2f) {
                    pendingPosition = collectionView.getChildPosition(downRow);
                    pendingRow = downRow;
                    content.setVisibility(View.GONE);
                    ((ViewGroup) pendingRow).getChildAt(1).setVisibility(View.VISIBLE);
                }
                swiping = false;
                downRow = null;
                return true;
            }
            case MotionEvent.ACTION_CANCEL: {
                if (swiping) {
                    ((ViewGroup) downRow).getChildAt(0).setTranslationX(0f);
                }
                swiping = false;
                downRow = null;
                return false;
            }
            default:
                return false;
        }
    }

    /**
     * An AbsListView.OnScrollListener for the same list: a scroll confirms the pending dismissal,
     * and no row can be swiped while the list scrolls under the finger.
     */
    public Object makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                paused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
                if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    processPendingDismiss();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    public boolean existPendingDismisses() {
        return pendingRow != null;
    }

    /**
     * Shows the pending row's content again, without calling onDismiss. Returns false when no
     * dismissal was pending.
     */
    public boolean undoPendingDismiss() {
        if (pendingRow == null) {
            return false;
        }
        showContent(pendingRow);
        pendingRow = null;
        return true;
    }

    private void processPendingDismiss() {
        if (pendingRow == null) {
            return;
        }
        // the row view is reused by the list for other items, so it gets its content back first
        showContent(pendingRow);
        pendingRow = null;
        callbacks.onDismiss(collectionView, pendingPosition);
    }

    private void showContent(View row) {
        ((ViewGroup) row).getChildAt(0).setVisibility(View.VISIBLE);
        ((ViewGroup) row).getChildAt(1).setVisibility(View.GONE);
    }

    private View findRow(float x, float y) {
        Rect rect = new Rect();
        for (int i = 0; i < collectionView.getChildCount(); i++) {
            View child = collectionView.getChildAt(i);
            child.getHitRect(rect);
            if (rect.contains((int) x, (int) y)) {
                return child;
            }
        }
        return null;
    }
}
