/*
 * Adapts the BaseESNApp camera list for iMiniCam. It hides the LED and light buttons, adds a
 * refresh button to each row, and routes every row action through eventListener. The menu and
 * switch clicks arrive through the base's camItemListener; refresh clicks arrive through one
 * shared click listener that finds its camera in the button's tag.
 */
package com.zenvonia.iMiniCam;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zenvonia.p2pComm.P2PCam;

/**
 * The iMiniCam list's rows: BaseESNApp's rows with its own buttons, menu, switch and refresh,
 * each calling eventListener.
 */
public class CamListAdapter extends com.zenvonia.BaseESNApp.CamListAdapter {

    public interface CamEventListener {
        boolean onCamSelected(P2PCam cam);

        boolean onCamToggled(P2PCam cam);

        boolean onCamRefresh(P2PCam cam);
    }

    /**
     * Public and read at click time, so it may be set or replaced after construction; while it is
     * null, every row action is ignored.
     */
    public CamEventListener eventListener;

    public CamListAdapter(Context context, CamEventListener listener) {
        // The base gets no listener; camItemListener is assigned just below instead.
        super(context, null);
        eventListener = listener;
        // The base rows' menu and switch buttons are passed on to eventListener as it is when
        // clicked, since the list sets the field after creating the adapter.
        camItemListener = new CamItemListener() {
            @Override
            public boolean onCamMenu(P2PCam cam) {
                // A null eventListener makes the click report false rather than fail.
                return eventListener != null && eventListener.onCamSelected(cam);
            }

            @Override
            public boolean onCamToggle(P2PCam cam) {
                return eventListener != null && eventListener.onCamToggled(cam);
            }

            @Override
            public boolean onCamLedToggle(P2PCam cam) {
                // The LED and light buttons are hidden in every row (see getView), so these
                // callbacks just answer false.
                return false;
            }

            @Override
            public boolean onCamLightClick(P2PCam cam) {
                return false;
            }
        };
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base builds or recycles the row first, then the iMiniCam changes are applied on top,
        // every time.
        View row = super.getView(position, convertView, parent);
        row.findViewById(R.id.btnCamLed).setVisibility(View.GONE);
        row.findViewById(R.id.btnCamLight).setVisibility(View.GONE);
        Button refreshButton = (Button) row.findViewById(R.id.btnCamRefresh);
        refreshButton.setVisibility(View.VISIBLE);
        // The camera is stored on the button on every call, so a recycled row's button refers to
        // its current position, and one listener can serve all rows.
        refreshButton.setTag(getItem(position));
        refreshButton.setOnClickListener(refreshListener);
        return row;
    }

    private final View.OnClickListener refreshListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            P2PCam cam = (P2PCam) view.getTag();
            // A button with no camera tag, or no eventListener set, does nothing.
            if (cam != null && eventListener != null)
                eventListener.onCamRefresh(cam);
        }
    };
}
