/*
 * Binds one media record to a grid cell: a thumbnail sized to half the screen width at 16:9, a
 * time label and a selection badge that shows only in select mode. Binding loads the thumbnail
 * from the record's file, and when a stored record's bitmap cannot be loaded, that record is
 * deleted from the database while the cell shows an empty image.
 */
package com.zenvonia.p2pComm.tools.SectionedRecyclerView;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvonia.iMiniCam.R;
import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.tools.DBCamStore;
import com.zenvonia.p2pComm.tools.ThumbnailUtil;

public class CustomItemViewHolder extends RecyclerView.ViewHolder {
    private final ImageView thumbView,selectView;
    TextView titleText;
    View container;
    BeanMediaRec media=null;
    private Context context;
    /**
     * Example: screenWidth 1080 gives a thumbnail width of 520 and a height of 520*9/16 = 292
     * after integer truncation.
     */
    public CustomItemViewHolder(View itemView, int screenWidth) {

        super(itemView);
        container=(RelativeLayout)itemView.findViewById(R.id.container);
        titleText = (TextView)itemView.findViewById(android.support.v4.R.id.title);
        thumbView = (ImageView)itemView.findViewById(R.id.imgShow);

        selectView = (ImageView)itemView.findViewById(R.id.imgSel);
        ViewGroup.LayoutParams params=thumbView.getLayoutParams();
        params.width=screenWidth/2-20;
        params.height=params.width*9/16;
        thumbView.setLayoutParams(params);

    }

    /**
     * 将Object对象的属性与视图绑定
     */
    public void bind(Context context, Object object, boolean bSelectMode)
    {
        Log.i("Recycler", "ItemHolder...render()");
        this.context=context;
        media=(BeanMediaRec)object;

        //get show video picture
        Bitmap bm=loadThumbnail(0,0);
        if(bm!=null)
        {
            thumbView.setImageBitmap(bm);
        }
        else {
            thumbView.setImageBitmap(null);
        }

        titleText.setText(media.getMediaTime());
        Log.i("Recycler", "ItemHolder...render()...bSelectMode:"+bSelectMode);
        selectView.setVisibility(bSelectMode?View.VISIBLE:View.GONE);
        if(media.tag>0)
        {
            selectView.setImageResource(R.drawable.sel_a);
            ThumbnailUtil.setDarken(thumbView,80);
        }
        else {
            selectView.setImageResource(R.drawable.sel_n);
            ThumbnailUtil.setDarken(thumbView,0);
        }
    }
    /**
     * A record with MDID 0 skips loading and yields null. Otherwise a failed load deletes that
     * record's database row, but the in-memory record and the cell are left as they are.
     */
    Bitmap loadThumbnail(int destWidth,int destHeight)
    {
        Bitmap bm=null;
        if(media.getMDID()!=0)
        {

            bm = ThumbnailUtil.loadBitmap(media.getMediaPath(),destWidth, destHeight);
            if (bm != null)
                return bm;
            DBCamStore.getInstance(context).deleteMediaRec(media.getMDID());
        }
        return bm;
    }
}
