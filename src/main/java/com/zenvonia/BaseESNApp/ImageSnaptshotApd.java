package com.zenvonia.BaseESNApp;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.zenvonia.iMiniCam.R;
import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.tools.CustomGallery.CustomImageView;
import com.zenvonia.p2pComm.tools.DBCamStore;
import com.zenvonia.p2pComm.tools.SDCardTool;
import com.zenvonia.p2pComm.tools.ScreenUtil;
import com.zenvonia.p2pComm.tools.ThumbnailUtil;

import java.io.File;
import java.util.List;

/**
 * Feeds a gallery from one of two sources: the items list when sourceType is 1, otherwise the
 * cursor.
 */
public class ImageSnaptshotApd extends BaseAdapter {
    public int sourceType = -1;
    private Cursor cursor = null;
    private int imgWidth = 0;
    private int imgHeight = 0;
    private Context context = null;
    boolean zoom = false;
    public BeanMediaRec currentMedia = new BeanMediaRec();
    private int cellWidth;
    List<Object> items;

    public ImageSnaptshotApd(Context paramContext) {
        this.context = paramContext;
        cellWidth = ScreenUtil.getScreenWidth(context);
    }

    public ImageSnaptshotApd(Context paramContext, int sourceType, List<Object> items, boolean zoom) {
        this(paramContext);
        this.sourceType = sourceType;
        this.items = items;
        this.zoom = zoom;
    }

    /**
     * Replaces the cursor and thumbnail size, and resets currentMedia so it never points at a row
     * of the old cursor.
     */
    public void setData(Cursor cursor1, int paramInt1, int paramInt2, boolean paramBoolean) {
        this.cursor = cursor1;
        this.imgHeight = paramInt2;
        this.imgWidth = paramInt1;
        this.zoom = paramBoolean;
        this.currentMedia = new BeanMediaRec();
    }

    /**
     * Removes the database record before the file, and the entry from the items list. Entries
     * without a record id (MDID 0) are left alone.
     */
    public void removeItem(int paramInt) {
        DBCamStore store = DBCamStore.getInstance(this.context);
        BeanMediaRec medie = (BeanMediaRec) getItem(paramInt);
        if (medie != null && medie.getMDID() != 0) {
            store.deleteMediaRec(medie.getMDID());
            File localFile = new File(medie.getMediaPath());
            if (localFile.exists()) localFile.delete();
            if (sourceType == 1) items.remove(paramInt);
        }
    }

    public int getCount() {
        int count;
        if (sourceType != 1) {
            // With the card unmounted, the cursor source reports no items even if rows remain, so
            // no file paths are read.
            if ((this.cursor == null) || (!SDCardTool.isMounted())) count = 0;
            else {
                int count1 = this.cursor.getCount();
                if (count1 > 0) count = count1;
                else count = 0;
            }
        } else {
            if (this.items == null || this.items.size() == 0) count = 0;
            else {
                count = items.size();
            }
        }
        return count;
    }

    public Object getItem(int paramInt) {
        BeanMediaRec bean;
        if (sourceType != 1) {
            if (this.cursor == null) {
                bean = null;
            } else if (this.cursor.moveToPosition(paramInt)) {
                bean = BeanMediaRec.ReadMediaRecFromDB(this.cursor);
            } else {
                bean = null;
            }
        } else {
            if (items == null || items.size() == 0) bean = null;
            else {
                bean = (BeanMediaRec) items.get(paramInt);
                // List entries with MDID 0 count as absent, matching the cursor path, where a
                // missing row gives null.
                if (bean.getMDID() == 0l) bean = null;
            }
        }
        return bean;
    }

    /**
     * Positions double as ids, so an item's id changes when an earlier item is deleted.
     */
    public long getItemId(int paramInt) {
        return paramInt;
    }

    /**
     * Also sets currentMedia to the record at this position, so it follows the last view drawn.
     */
    Bitmap loadBitmapAt(int paramInt1, Cursor paramCursor, int paramInt2, int paramInt3) {
        Bitmap localObject = null;
        if ((paramCursor != null) && (paramCursor.moveToPosition(paramInt1))) {
            this.currentMedia = BeanMediaRec.ReadMediaRecFromDB(paramCursor);
            if (this.currentMedia.getMDID() != 0) {
                Bitmap localBitmap = ThumbnailUtil.loadBitmap(this.currentMedia.getMediaPath(), paramInt2, paramInt3);
                if (localBitmap == null) {
                    // the file can no longer be decoded, drop its record
                    DBCamStore.getInstance(this.context).deleteMediaRec(this.currentMedia.getMDID());
                }
                localObject = localBitmap;
            }
        }
        return localObject;
    }

    private Bitmap loadBitmapFromItem(Object obj) {
        Bitmap localBitmap = null;
        if (obj == null) return null;
        String mediPath = ((BeanMediaRec) obj).getMediaPath();
        localBitmap = ThumbnailUtil.loadBitmap(mediPath, 0, 0);
        return localBitmap;
    }

    public View getView(int paramInt, View paramView, ViewGroup paramViewGroup) {
        Log.i("ImageScale", "getView....m_bZoom:" + this.zoom);
        ImageView localObject = null;
        // Zoom mode always builds a new view and ignores paramView, sizing it to the fixed
        // imgWidth x imgHeight.
        if (this.zoom) {
            localObject = new ImageView(this.context);
            Bitmap bitmap = sourceType != 1 ? loadBitmapAt(paramInt, this.cursor, this.imgWidth, this.imgHeight)
                    : loadBitmapFromItem(getItem(paramInt));
            Log.i("ImageScale", "getView....m_nImgWd:" + this.imgWidth + ";  m_nImgHi:" + this.imgHeight);
            if (bitmap != null) ((ImageView) localObject).setImageBitmap(bitmap);
            else ((ImageView) localObject).setImageResource(R.drawable.live_snp);
            ((ImageView) localObject).setAdjustViewBounds(true);
            ((ImageView) localObject).setLayoutParams(new Gallery.LayoutParams(this.imgWidth, this.imgHeight));
            ((ImageView) localObject).setScaleType(ImageView.ScaleType.FIT_XY);
        } else {
            Bitmap localBitmap = null;
            if (sourceType != 1) localBitmap = loadBitmapAt(paramInt, this.cursor, 0, 0);
            else localBitmap = loadBitmapFromItem(getItem(paramInt));
            if (localBitmap != null) {
                localObject = new CustomImageView(this.context, localBitmap.getWidth(), localBitmap.getHeight());
                ((ImageView) localObject).setLayoutParams(new Gallery.LayoutParams(-1, -1));
                ((CustomImageView) localObject).setImageBitmap(localBitmap);
            } else {
                // The placeholder keeps a 16:9 cell of the screen width, e.g. 1080 wide gives 1080
                // * 9 / 16 = 607 high.
                localObject = new CustomImageView(this.context, cellWidth, cellWidth * 9 / 16);
                ((CustomImageView) localObject).setImageResource(R.drawable.live_snp);
            }
        }
        return (View) localObject;
    }
}
