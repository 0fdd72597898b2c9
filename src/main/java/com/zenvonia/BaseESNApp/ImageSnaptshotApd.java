/*
 * Shows saved media images in a gallery, reading records from a database cursor for any sourceType
 * other than 1, or from an in-memory list when sourceType is 1. getCount and getItem choose the
 * source by sourceType. getView decodes each record's file through loadBitmapAt or
 * loadBitmapFromItem and shows a placeholder drawable when no bitmap comes back. Cursor-backed
 * views stay empty until setData supplies a cursor. Zoom mode builds fixed-size views, while
 * normal mode sizes a CustomImageView to the decoded bitmap.
 */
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

public class ImageSnaptshotApd extends BaseAdapter {
    /**
     * The value 1 selects the items list; any other value, including the default -1, selects the
     * cursor.
     */
    public int sourceType = -1;
    private Cursor cursor = null;
    private int imgWidth = 0;
    private int imgHeight = 0;
    private Context context = null;
    boolean zoom = false;
    /**
     * loadBitmapAt overwrites this with each row it reads, so it holds the last rendered cursor
     * row, which is not necessarily the one on screen.
     */
    public BeanMediaRec currentMedia = new BeanMediaRec();
    /**
     * Screen width taken at construction; in normal mode it gives placeholder views a 16:9 size.
     */
    private int cellWidth;
    List<Object> items;

    public ImageSnaptshotApd(Context context) {
        this.context = context;
        cellWidth = ScreenUtil.getScreenWidth(context);
    }

    public ImageSnaptshotApd(Context context, int sourceType, List<Object> items, boolean zoom) {
        this(context);
        this.sourceType = sourceType;
        this.items = items;
        this.zoom = zoom;
    }

    /**
     * The width and height apply only to zoom mode, and currentMedia is reset so it no longer
     * points into the previous cursor.
     */
    public void setData(Cursor cursor, int width, int height, boolean zoom) {
        this.cursor = cursor;
        this.imgHeight = height;
        this.imgWidth = width;
        this.zoom = zoom;
        this.currentMedia = new BeanMediaRec();
    }

    /**
     * Removes the database record before the file, and the entry from the items list. Entries
     * without a record id (MDID 0) are left alone.
     */
    public void removeItem(int position) {
        DBCamStore store = DBCamStore.getInstance(this.context);
        BeanMediaRec rec = (BeanMediaRec) getItem(position);
        if (rec != null && rec.getMDID() != 0) {
            store.deleteMediaRec(rec.getMDID());
            File file = new File(rec.getMediaPath());
            if (file.exists()) file.delete();
            // Only the list source shrinks here; a cursor source keeps the deleted row until
            // setData supplies a new cursor.
            if (sourceType == 1) items.remove(position);
        }
    }

    public int getCount() {
        int count;
        if (sourceType != 1) {
            // An unmounted SD card reports zero rows even when the cursor has some, so the gallery
            // shows nothing.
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

    public Object getItem(int position) {
        BeanMediaRec bean;
        if (sourceType != 1) {
            if (this.cursor == null) {
                bean = null;
            } else if (this.cursor.moveToPosition(position)) {
                bean = BeanMediaRec.ReadMediaRecFromDB(this.cursor);
            } else {
                bean = null;
            }
        } else {
            if (items == null || items.size() == 0) bean = null;
            else {
                bean = (BeanMediaRec) items.get(position);
                // List entries with MDID 0 are reported as null, so removeItem skips them and
                // getView shows the placeholder.
                if (bean.getMDID() == 0) bean = null;
            }
        }
        return bean;
    }

    public long getItemId(int position) {
        // The id is just the position, so ids shift after removeItem.
        return position;
    }

    /**
     * Returns null when there is no cursor, the position is out of range or the row's MDID is 0;
     * otherwise it decodes the file at width by height. The cursor is not requeried after the
     * record is dropped, so the row still shows, as a placeholder, until setData is called again.
     */
    Bitmap loadBitmapAt(int position, Cursor cursor, int width, int height) {
        Bitmap result = null;
        if ((cursor != null) && (cursor.moveToPosition(position))) {
            this.currentMedia = BeanMediaRec.ReadMediaRecFromDB(cursor);
            if (this.currentMedia.getMDID() != 0) {
                Bitmap bitmap = ThumbnailUtil.loadBitmap(this.currentMedia.getMediaPath(), width, height);
                if (bitmap == null) {
                    // the file can no longer be decoded, drop its record
                    DBCamStore.getInstance(this.context).deleteMediaRec(this.currentMedia.getMDID());
                }
                result = bitmap;
            }
        }
        return result;
    }

    private Bitmap loadBitmapFromItem(Object obj) {
        if (obj == null) return null;
        String mediaPath = ((BeanMediaRec) obj).getMediaPath();
        // Passes 0 by 0 as the size, like the non-zoom cursor path, but unlike loadBitmapAt a
        // failed decode keeps the database record.
        return ThumbnailUtil.loadBitmap(mediaPath, 0, 0);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        Log.i("ImageScale", "getView....m_bZoom:" + this.zoom);
        ImageView imageView = null;
        // Zoom mode always builds a new view and ignores convertView, sizing it to the fixed
        // imgWidth x imgHeight.
        if (this.zoom) {
            imageView = new ImageView(this.context);
            Bitmap bitmap = sourceType != 1 ? loadBitmapAt(position, this.cursor, this.imgWidth, this.imgHeight)
                    : loadBitmapFromItem(getItem(position));
            Log.i("ImageScale", "getView....m_nImgWd:" + this.imgWidth + ";  m_nImgHi:" + this.imgHeight);
            if (bitmap != null) imageView.setImageBitmap(bitmap);
            else imageView.setImageResource(R.drawable.live_snp);
            imageView.setAdjustViewBounds(true);
            imageView.setLayoutParams(new Gallery.LayoutParams(this.imgWidth, this.imgHeight));
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        } else {
            Bitmap bitmap = null;
            if (sourceType != 1) bitmap = loadBitmapAt(position, this.cursor, 0, 0);
            else bitmap = loadBitmapFromItem(getItem(position));
            if (bitmap != null) {
                // The view is given the bitmap's own pixel size and fills its parent.
                imageView = new CustomImageView(this.context, bitmap.getWidth(), bitmap.getHeight());
                imageView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
                imageView.setImageBitmap(bitmap);
            } else {
                // With a 1080-pixel screen the placeholder is 1080 by 607, since 1080 * 9 / 16 is
                // truncated from 607.5.
                imageView = new CustomImageView(this.context, cellWidth, cellWidth * 9 / 16);
                imageView.setImageResource(R.drawable.live_snp);
            }
        }
        return imageView;
    }
}
