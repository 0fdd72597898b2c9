/*
 * Sections are flattened into adapter positions through three parallel arrays built in
 * setupIndices, which record for each position its section, its item index and its row type.
 * RecyclerView calls getItemCount and getItemViewType first, and these build the table lazily;
 * onBindViewHolder then reads the table directly. The table is rebuilt only in onChanged, so every
 * change to the sections must be announced with notifyDataSetChanged.
 */
package com.zenvonia.p2pComm.tools.SectionedRecyclerView;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * A RecyclerView adapter of sections: each section is a header, its items and, when it has one, a
 * footer. Subclasses give the sections and the three kinds of view holder.
 */
public abstract class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * These three negative values are the only ones getItemViewType returns, so
     * onCreateItemViewHolder always receives TYPE_ITEM.
     */
    protected static final int TYPE_SECTION_HEADER = -1;
    protected static final int TYPE_SECTION_FOOTER = -2;
    protected static final int TYPE_ITEM = -3;

    /**
     * Per adapter position: its section, its index in the section (items only), and its kind.
     */
    private int[] sectionForPosition = null;
    /**
     * Headers and footers hold -1 here; only item rows carry a real index.
     */
    private int[] positionWithinSection = null;
    private int[] typeForPosition = null;
    /**
     * The cached length of the arrays, returned by getItemCount.
     */
    private int count = 0;

    public SectionedRecyclerViewAdapter() {
        // Registering in the constructor makes every notifyDataSetChanged rebuild the table.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                setupIndices();
            }
        });
    }

    /**
     * Rebuilds the position table from the sections; runs on each notifyDataSetChanged.
     */
    private void setupIndices() {
        int total = 0;
        int sections = getSectionCount();
        // The first pass sizes the arrays with one header, the items and an optional footer per
        // section; e.g. section 0 with 2 items and a footer, plus an empty section 1 without one,
        // gives 4 + 1 = 5 positions.
        for (int s = 0; s < sections; s++)
            total += 1 + getItemCountForSection(s) + (hasFooterInSection(s) ? 1 : 0);
        count = total;
        sectionForPosition = new int[total];
        positionWithinSection = new int[total];
        typeForPosition = new int[total];
        int pos = 0;
        // The second pass fills the arrays in the same order: position 0 is the header, 1 and 2
        // are items 0 and 1, 3 is the footer of section 0, and 4 is the header of section 1.
        for (int s = 0; s < sections; s++) {
            // Every section gets a header, even when it has no items.
            pos = setEntry(pos, s, -1, TYPE_SECTION_HEADER);
            int items = getItemCountForSection(s);
            for (int i = 0; i < items; i++)
                pos = setEntry(pos, s, i, TYPE_ITEM);
            if (hasFooterInSection(s))
                pos = setEntry(pos, s, -1, TYPE_SECTION_FOOTER);
        }
    }

    /**
     * Writes one row into all three arrays and returns the next free position, which keeps the
     * filling pass in step with the sizing pass.
     */
    private int setEntry(int pos, int section, int index, int type) {
        sectionForPosition[pos] = section;
        positionWithinSection[pos] = index;
        typeForPosition[pos] = type;
        return pos + 1;
    }

    @Override
    public int getItemCount() {
        // Built lazily in case RecyclerView asks before any notification has fired.
        if (sectionForPosition == null)
            setupIndices();
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        if (typeForPosition == null)
            setupIndices();
        // position must be below getItemCount; a larger one throws ArrayIndexOutOfBoundsException.
        return typeForPosition[position];
    }

    public boolean isSectionHeaderPosition(int position) {
        return getItemViewType(position) == TYPE_SECTION_HEADER;
    }

    public boolean isSectionFooterPosition(int position) {
        return getItemViewType(position) == TYPE_SECTION_FOOTER;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_SECTION_HEADER)
            return onCreateSectionHeaderViewHolder(parent, viewType);
        if (viewType == TYPE_SECTION_FOOTER)
            return onCreateSectionFooterViewHolder(parent, viewType);
        return onCreateItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Reads the table without the lazy check, relying on RecyclerView having called
        // getItemCount or getItemViewType first.
        int section = sectionForPosition[position];
        switch (typeForPosition[position]) {
        case TYPE_SECTION_HEADER:
            onBindSectionHeaderViewHolder(holder, section);
            break;
        case TYPE_SECTION_FOOTER:
            onBindSectionFooterViewHolder(holder, section);
            break;
        default:
            onBindItemViewHolder(holder, section, positionWithinSection[position]);
        }
    }

    protected abstract int getSectionCount();

    /**
     * Called twice per section on each rebuild, once to size the arrays and once to fill them, so
     * both calls must give the same count.
     */
    protected abstract int getItemCountForSection(int section);

    /**
     * Also called twice per section on each rebuild, and it too must answer the same way both
     * times.
     */
    protected abstract boolean hasFooterInSection(int section);

    protected abstract RecyclerView.ViewHolder onCreateSectionHeaderViewHolder(ViewGroup parent, int viewType);

    protected abstract RecyclerView.ViewHolder onCreateSectionFooterViewHolder(ViewGroup parent, int viewType);

    protected abstract RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType);

    protected abstract void onBindSectionHeaderViewHolder(RecyclerView.ViewHolder holder, int section);

    protected abstract void onBindSectionFooterViewHolder(RecyclerView.ViewHolder holder, int section);

    /**
     * position is the index within the section, counted from 0, not the adapter position.
     */
    protected abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int section, int position);
}
