/*
 * Backs a list view of gesture key items. setItems replaces the contents and refreshes the list.
 * getView inflates a row only for a new view, caches its child views in a ViewHolder stored as the
 * view's tag, then binds the icon, description and background. clearMatching blanks the type and
 * icon of each matching item without refreshing, so the change shows only after the next refresh.
 */
package com.cyvivik.zlink.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.gesture.GestureManager.GestureKeyItem;

import com.cyvivik.zlink.R;

import java.util.ArrayList;
import java.util.List;

public class GesturePopAdapter extends BaseAdapter {

    List<GestureKeyItem> items = new ArrayList<>();
    private LayoutInflater inflater;

    public GesturePopAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * INVISIBLE rather than GONE keeps the icon's space in the row when there is no resource id.
     */
    private void bindIcon(ImageView iv, GestureKeyItem item) {
        if (item.getGestureResId() > 0) {
            iv.setImageResource(item.gestureResId);
            iv.setVisibility(View.VISIBLE);
        } else {
            iv.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Matching is case-insensitive. With a non-empty list, a null gestureType throws
     * NullPointerException. An item whose own type is null never matches.
     */
    public void clearMatching(String gestureType) {
        if (items.size() == 0) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            GestureKeyItem item = items.get(i);
            if (gestureType.equalsIgnoreCase(item.gestureType)) {
                // An empty type and resource id 0 make bindIcon hide the icon and getView enable
                // the row on the next bind.
                item.gestureType = "";
                item.gestureResId = 0;
            }
        }
    }

    /**
     * Copies the references into the adapter's own list, so later changes to keyItems' membership
     * are not seen.
     */
    public void setItems(List<GestureKeyItem> keyItems) {
        items.clear();
        items.addAll(keyItems);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Child lookups happen only when a view is first inflated; recycled views reuse the holder
        // from their tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_gesture_pop, null);
            ViewHolder holder = new ViewHolder();
            holder.rootView = convertView.findViewById(R.id.v_root);
            holder.iconView = (ImageView) convertView.findViewById(R.id.iv_icon);
            holder.closeView = convertView.findViewById(R.id.v_close);
            holder.descView = (TextView) convertView.findViewById(R.id.tv_desc);
            convertView.setTag(holder);
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();
        GestureKeyItem gestureItem = (GestureKeyItem) getItem(position);
        bindIcon(holder.iconView, gestureItem);
        // Rows that have an icon disable their root view and rows without one enable it. The close
        // view is hidden in both cases.
        if (gestureItem.gestureResId > 0) {
            holder.closeView.setVisibility(View.INVISIBLE);
            holder.rootView.setEnabled(false);
        } else {
            holder.rootView.setEnabled(true);
            holder.closeView.setVisibility(View.INVISIBLE);
        }

        holder.descView.setText(gestureItem.getFunctionDesc());
        convertView.setBackgroundResource(R.drawable.shape_r_10_gray_4d);
        return convertView;
    }

    public class ViewHolder {
        private View rootView;
        public ImageView iconView;
        public View closeView;
        public TextView descView;
    }
}
