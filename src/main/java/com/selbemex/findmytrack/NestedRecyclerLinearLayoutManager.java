package com.selbemex.findmytrack;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

// Vertical list that leaves scrolling to the enclosing NestedScrollView, so nested lists show all rows.
public class NestedRecyclerLinearLayoutManager extends LinearLayoutManager {

    public NestedRecyclerLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public boolean canScrollVertically() {
        return false;
    }
}
