// Stand-in for com.hudomju.swipe.adapter.ListViewAdapter (swipe-to-dismiss-undo 1.0): the ListView a
// SwipeToDismissTouchListener works on, seen through the few calls the listener makes.
package com.hudomju.swipe.adapter;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class ListViewAdapter {

    private final ListView listView;

    public ListViewAdapter(ListView listView) {
        this.listView = listView;
    }

    public Context getContext() {
        return listView.getContext();
    }

    public int getChildCount() {
        return listView.getChildCount();
    }

    public View getChildAt(int index) {
        return listView.getChildAt(index);
    }

    /**
     * The adapter position of a row view on screen, or ListView.INVALID_POSITION.
     */
    public int getChildPosition(View child) {
        return listView.getPositionForView(child);
    }

    public void requestDisallowInterceptTouchEvent(boolean disallow) {
        listView.requestDisallowInterceptTouchEvent(disallow);
    }

    public void onTouchEvent(MotionEvent event) {
        listView.onTouchEvent(event);
    }
}
