/*
 * Holds a section header's title TextView, looked up once at construction so that setTitle only
 * sets its text.
 */
package com.zenvonia.p2pComm.tools.SectionedRecyclerView;

import android.support.v4.R;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

public class CustomHeaderViewHolder extends RecyclerView.ViewHolder {

    private final TextView titleView;

    public CustomHeaderViewHolder(View itemView) {
        super(itemView);
        titleView = (TextView) itemView.findViewById(R.id.title);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }
}
