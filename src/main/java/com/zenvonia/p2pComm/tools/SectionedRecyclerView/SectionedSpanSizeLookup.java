/*
 * Used with a GridLayoutManager, headers and footers fill a full row while items take one span;
 * e.g. with a span count of 3, a header gets 3 and items sit three to a row.
 */
package com.zenvonia.p2pComm.tools.SectionedRecyclerView;

import android.support.v7.widget.GridLayoutManager;

/**
 * Headers and footers take a whole row of the grid, items one cell.
 */
public class SectionedSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    protected SectionedRecyclerViewAdapter adapter;
    protected GridLayoutManager layoutManager;

    public SectionedSpanSizeLookup(SectionedRecyclerViewAdapter adapter, GridLayoutManager layoutManager) {
        this.adapter = adapter;
        this.layoutManager = layoutManager;
    }

    @Override
    public int getSpanSize(int position) {
        if (adapter.isSectionHeaderPosition(position) || adapter.isSectionFooterPosition(position))
            return layoutManager.getSpanCount();
        return 1;
    }
}
