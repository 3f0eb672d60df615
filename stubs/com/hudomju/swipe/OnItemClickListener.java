// Stand-in for com.hudomju.swipe.OnItemClickListener (swipe-to-dismiss-undo 1.0): reports a tap on a row.
package com.hudomju.swipe;

import android.view.View;

public interface OnItemClickListener {

    void onItemClick(View view, int position);
}
