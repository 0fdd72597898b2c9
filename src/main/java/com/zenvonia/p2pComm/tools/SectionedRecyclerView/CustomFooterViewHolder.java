/*
 * A plain holder for footer rows: the adapter's onBindSectionFooterViewHolder fills its view, and
 * the class only gives footers a holder type of their own.
 */
package com.zenvonia.p2pComm.tools.SectionedRecyclerView;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * The footer row that closes a section.
 */
public class CustomFooterViewHolder extends RecyclerView.ViewHolder {
    public CustomFooterViewHolder(View itemView) {
        super(itemView);
    }
}
