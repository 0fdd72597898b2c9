/*
 * Groups media records read from a database cursor into three week sections for a sectioned
 * RecyclerView, each with a header and a footer. The three-argument constructor or setData reads
 * the cursor to the end and closes it. Binding tags each item's container with its section and
 * position so that clicks reach OnSectionItemClickListener. In select mode, selection lives in
 * each record's tag field: toggleSelection flips it, clearSelection resets it and deleteSelected
 * removes the tagged records' rows and files.
 */
package com.zenvonia.p2pComm.tools.SectionedRecyclerView;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvonia.iMiniCam.R;
import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.tools.DBCamStore;
import com.zenvonia.p2pComm.tools.DateTimeTools;
import com.zenvonia.p2pComm.tools.ScreenUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CustomSectionedAdapter extends SectionedRecyclerViewAdapter implements View.OnClickListener {

    protected Context context = null;
    protected Cursor cursor = null;

    private int screenWidth;
    private Date date;
    /**
     * Always three lists; index 0 is the week that contains the start date, and indexes 1 and 2
     * are the two weeks before it.
     */
    List[] sections = new List[3];
    protected int [] sectionColors = { 0xFFF44336, 0xFF2196F3, 0xFF009688, 0xFF8BC34A, 0xFFFF9800 };
    OnSectionItemClickListener itemClickListener = null;

    /**
     * Last week boundary computed by fillSections, in seconds.
     */
    long weekStart;
    boolean selectMode;

    /**
     * Stored as the container's tag in bindItem and read back in onClick to find which record was
     * tapped.
     */
    class ItemTag {
        ItemTag(int section, int position) {
            this.section = section;
            this.position = position;
        }
        int section;
        int position;
    };

    public static interface OnSectionItemClickListener {
        public void onSectionItemClick(View view, int section, int position);
    }

    @Override
    protected void onBindSectionFooterViewHolder(RecyclerView.ViewHolder holder, int section) {
        bindFooter((CustomFooterViewHolder) holder, section);
    }

    @Override
    protected void onBindItemViewHolder(RecyclerView.ViewHolder holder, int section, int position) {
        bindItem((CustomItemViewHolder) holder, section, position);
    }

    @Override
    protected void onBindSectionHeaderViewHolder(RecyclerView.ViewHolder holder, int section) {
        bindHeader((CustomHeaderViewHolder) holder, section);
    }

    @Override
    protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    protected RecyclerView.ViewHolder onCreateSectionFooterViewHolder(ViewGroup parent, int viewType) {
        return createFooterViewHolder(parent, viewType);
    }

    @Override
    protected RecyclerView.ViewHolder onCreateSectionHeaderViewHolder(ViewGroup parent, int viewType) {
        return createHeaderViewHolder(parent, viewType);
    }

    /**
     * Leaves the three sections empty until setData supplies a cursor.
     */
    public CustomSectionedAdapter(Context context) {
        this.context = context;
        screenWidth= ScreenUtil.getScreenWidth(this.context );
        initSections();
    }

    public CustomSectionedAdapter(Context context, Cursor cr, Date startDate)
    {
        this.context = context;
        cursor = cr;
        date = startDate;
        screenWidth= ScreenUtil.getScreenWidth(this.context );
        initSections();
        fillSections();
    }

    /**
     * Replaces all content and closes the new cursor, but does not call notifyDataSetChanged.
     */
    public void setData(Cursor cr, Date startDate)
    {
        cursor = cr;
        date = startDate;
        clearSections();
        fillSections();
    }

    private void initSections()
    {
        for(int i=0;i<sections.length;i++)
        {
            sections[i]=new ArrayList();
        }
    }

    private void clearSections() {
        for (int i=0;i<sections.length;i++)
        {
            sections[i].clear();
        }
    }

    /**
     * A null cursor leaves the sections as they are; an empty cursor is only closed. Each record
     * goes into the first section whose start it is not earlier than. Example with weekDay 3 and
     * start-of-day S: section 0 starts at S-3 days, section 1 at S-10 and section 2 at S-17, so a
     * record at S-5 days lands in section 1. Records after the start date also land in section 0,
     * records older than S-17 are dropped, and cursor order is kept within each section.
     */
    private void fillSections()
    {
        if(cursor==null) return;

        if(!cursor.moveToFirst()) {
            cursor.close();
            return;
        }

        Date startDay = DateTimeTools.getDayBegin(date);
        long startDaySeconds = DateTimeTools.toSeconds(startDay);
        int weekDay = DateTimeTools.getWeekDay(startDay);
        while (!cursor.isAfterLast())
        {
            // Rows that do not parse into a record are skipped.
            BeanMediaRec recordBean = BeanMediaRec.ReadMediaRecFromDB(cursor);
            if (recordBean != null) {
                long recordtime = DateTimeTools.toSeconds(recordBean.getRecTime());
                for(int i=0;i<sections.length;i++)
                {
                    // 第i周的起始时间(秒)
                    weekStart = startDaySeconds - 86400 * weekDay - 86400 * 7 * i;
                    if (recordtime >= weekStart) {
                        sections[i].add(recordBean);
                        break;
                    }
                }
            }
            cursor.moveToNext();
        }
        cursor.close();
    }

    public void setOnSectionItemClickListener(OnSectionItemClickListener l) {
        this.itemClickListener = l;
    }

    /**
     * Expects the clicked view's tag to be an ItemTag.
     */
    @Override
    public void onClick(View view) {
        if (this.itemClickListener != null) {
            ItemTag tag= (ItemTag)view.getTag();
            itemClickListener.onSectionItemClick(view, tag.section, tag.position);
        }
    }

    /**
     * A section outside 0..2 falls back to section 0; position is not checked, so an out-of-range
     * position throws IndexOutOfBoundsException from the list.
     */
    public Object getItem(int section, int position) {
        if (this.sections == null) {
            return null;
        }
        if (section < 0) section = 0;
        if (section >= 3) section = 0;
        return sections[section].get(position);
    }

    public List getSectionItems(int section) {
        if (this.sections == null) {
            return null;
        }
        if (section < 0) section = 0;
        if (section >= 3) section = 0;
        return sections[section];
    }

    @Override
    protected int getItemCountForSection(int section) {
        // Unlike getItem, this does not clamp section.
        return sections == null ? 0 : sections[section].size();
    }

    @Override
    protected int getSectionCount() {
        return 3;
    }

    @Override
    protected boolean hasFooterInSection(int section) {
        // Every section gets a footer; bindFooter leaves it unchanged.
        return true;
    }

    protected LayoutInflater getInflater() {
        return  LayoutInflater.from(context);
    }

    //extends this to override
    protected CustomHeaderViewHolder createHeaderViewHolder(ViewGroup parent, int viewType) {
        View view = getInflater().inflate(R.layout.lay_sectioned_recyclervier_header ,parent, false);
        return new CustomHeaderViewHolder(view);
    }

    //extends this to override
    protected CustomFooterViewHolder createFooterViewHolder(ViewGroup parent, int viewType) {
        View view = getInflater().inflate(R.layout.lay_sectioned_recyclerview_footer, parent, false);
        return new CustomFooterViewHolder(view);
    }

    //extends this to override
    protected CustomItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        Log.i("Recycler", "Adapter...onCreateItemViewHolder");
        View view = getInflater().inflate(R.layout.lay_sectioned_recyclerview_item, parent, false);
        view.setOnClickListener(this);
        return new CustomItemViewHolder(view, this.screenWidth);
    }

    //extends this to override
    protected void bindHeader(CustomHeaderViewHolder headerViewHolder, int section) {
        // Section 0 is this week and section 1 is last week; section 2 gets an empty title.
        String label = (section == 0) ? context.getString(R.string.str_Title_ThisWeek) : ( (section == 1) ? context.getString(R.string.str_Title_LastWeek) : "");
        headerViewHolder.setTitle(label);
    }

    //extends this to override
    protected void bindFooter(CustomFooterViewHolder footerViewHolder, int section) {
    }

    //extends this to override
    protected void bindItem(CustomItemViewHolder itemViewHolder, int section, int position) {

        Log.i("Recycler", "Adapter...onBindItemViewHolder section:" +section +"; position:"+position);
        ItemTag tag = new ItemTag(section, position);
        itemViewHolder.container.setTag(tag);
        itemViewHolder.bind(context, sections[section].get(position), selectMode);
    }

    public boolean isEditMode() {
        return selectMode;
    }
    /**
     * Leaving select mode resets every record's tag to 0. Neither branch redraws the list, and a
     * null argument throws on unboxing.
     */
    public void setEditMode(Boolean bFlag) {
        if (bFlag == selectMode)
            return;
        selectMode = bFlag;
        //将选择状态都恢复为0
        if (!bFlag)
            clearSelection();
    }
    //将选择状态都恢复为0
    public void clearSelection() {
        for (int i=0; i<sections.length; i++) {
            for (int j=0; j< sections[i].size(); j++) {
                BeanMediaRec rec = (BeanMediaRec)sections[i].get(j);
                if (rec != null)
                    rec.tag = 0;
            }
        }
    }

    //删除已选择
    public void deleteSelected() {
        if (sections== null)
            return;
        if (!selectMode)
            return;
        DBCamStore dbCam = DBCamStore.getInstance(context);
        for (int i=0;i<3;i++)
        {
            for (int j=0;j< sections[i].size(); j++)
            {
                BeanMediaRec mr= (BeanMediaRec)sections[i].get(j);
                // A record with MDID 0 has no database row, so it is skipped; toggleSelection also
                // refuses to select it.
                if (mr.getMDID() == 0) continue;
                if (mr.tag <= 0) continue;
                dbCam.deleteMediaRec(mr.getMDID());
                File f = new File(mr.getMediaPath());
                if(f.exists()) f.delete();
            }
        }
    }

    //选择状态切换
    public void toggleSelection(View view, int section, int position) {
        if (sections== null)
            return;
        if (!selectMode)
            return;
        if (section >=0 && section <3) {
            if (position <0 || position >=sections[section].size())
                return;
            BeanMediaRec rec = (BeanMediaRec)sections[section].get(position);
            if (rec.getMDID() == 0) {
                return;
            }
            if (rec.tag == 0)
                rec.tag = 1; //item is selected
            else
                rec.tag = 0; //item is unselected
            notifyDataSetChanged();
        }
    }
}
