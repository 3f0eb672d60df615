package com.zaltavex.home.listener;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.hudomju.swipe.OnItemClickListener;
import com.hudomju.swipe.SwipeToDismissTouchListener;
import com.hudomju.swipe.adapter.ListViewAdapter;

/**
 * Swipe-to-dismiss touch listener for a ListView that also reports taps on a row to an
 * OnItemClickListener. A tap is a touch that ends without moving further than the touch slop. A
 * touch that starts while a dismissal is pending only settles that dismissal and is not a tap.
 */
public class SwipeToDismissTouchClickListener extends SwipeToDismissTouchListener<ListViewAdapter> {

    private final int touchSlop;
    private OnItemClickListener onItemClickListener;
    private float downX;
    private float downY;
    private boolean tap;

    public SwipeToDismissTouchClickListener(ListViewAdapter listViewAdapter, DismissCallbacks<ListViewAdapter> callbacks) {
        super(listViewAdapter, callbacks);
        touchSlop = ViewConfiguration.get(listViewAdapter.getContext()).getScaledTouchSlop();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * view is the list this listener is set on.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Checked before the swipe listener sees the touch, since that touch may settle
                // the pending dismissal.
                tap = !existPendingDismisses();
                downX = motionEvent.getX();
                downY = motionEvent.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(motionEvent.getX() - downX) > touchSlop || Math.abs(motionEvent.getY() - downY) > touchSlop) {
                    tap = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (tap) {
                    AbsListView listView = (AbsListView) view;
                    int position = listView.pointToPosition((int) motionEvent.getX(), (int) motionEvent.getY());
                    if (position != AdapterView.INVALID_POSITION) {
                        onItemClickListener.onItemClick(listView.getChildAt(position - listView.getFirstVisiblePosition()), position);
                    }
                }
                tap = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                tap = false;
                break;
            default:
        }
        return super.onTouch(view, motionEvent);
    }
}
