/*
 * Shows a list of Bluetooth devices from a list owned by the caller. The adapter reads that list
 * on every call, so its count and rows follow any change the caller makes to it. Each row is
 * inflated once, keeps a holder in its tag, and is reused later. On reuse, the holder is pointed
 * at the device now at that position.
 */
package com.cyvivik.zlink.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import wireless.WirelessManager;
import app.util.Codec;

import com.cyvivik.zlink.R;

import java.util.ArrayList;

public class BtDeviceAdapter extends BaseAdapter {

    private Context context;

    /**
     * Assigned directly from the constructor argument, so changes the caller makes to the list
     * show up on the next getCount or getView.
     */
    private ArrayList<WirelessManager.LocalBtDev> devices;

    public BtDeviceAdapter(Context context, ArrayList<WirelessManager.LocalBtDev> devices) {
        this.context = context;
        this.devices = devices;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so an id follows the slot rather than the device when
        // the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BtDeviceViewHolder viewHolder = null;
        View view = null;
        WirelessManager.LocalBtDev dev = devices.get(position);
        // A null convertView means there is no recycled row, so a new row is inflated and its
        // holder is stored in the tag. Otherwise the holder is read back from the tag.
        if (null == convertView) {
            viewHolder = new BtDeviceViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_bt_device_info_layout, null);
            viewHolder.nameView = (TextView) view.findViewById(R.id.tvBTName);
            TextView stateView = (TextView) view.findViewById(R.id.tvBTState);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (BtDeviceViewHolder) view.getTag();
        }

        // Kept on the holder so code that reads the row's tag can find the device this recycled
        // row now shows.
        viewHolder.device = dev;
        // A device whose name is empty is shown by its address instead.
        boolean unknownDevName = Codec.isEmpty(dev.getName());
        viewHolder.nameView.setText(unknownDevName ? dev.getAddress() : dev.getName());
        return view;
    }

    public class BtDeviceViewHolder {
        public TextView nameView;
        public WirelessManager.LocalBtDev device;
    }
}
