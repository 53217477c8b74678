/*
 * Feeds a RecyclerView of gesture items. Each created row is inflated and scaled by the configured
 * factor. Each bound row shows the item's icon and description and gets a click handler that
 * reports the item to the registered GestureSelectListener.
 */
package com.cyvivik.zlink.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.DisplayUtils;
import app.config.ConfigManager;
import app.gesture.GestureManager;

import com.cyvivik.zlink.R;

import java.util.ArrayList;
import java.util.List;

public class GestureSettingViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<GestureManager.GestureItem> items = new ArrayList<>();
    private List<Integer> viewIds = new ArrayList<>();
    private Context context;
    private GestureSelectListener listener;

    public GestureSettingViewAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Must be set before any row is clicked, because onClick calls the listener without a null
     * check.
     */
    public void setOnGestureClickListener(GestureSelectListener listener) {
        this.listener = listener;
    }

    public void setItems(List<GestureManager.GestureItem> gestureItems) {
        items.clear();
        items.addAll(gestureItems);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false so the RecyclerView attaches the row itself while the parent still
        // supplies layout params.
        View view = LayoutInflater.from(context).inflate(R.layout.item_gesture_setting, parent, false);
        DisplayUtils.collectViewIds(view, viewIds);
        // Scaling happens once per created holder, not per bind, so recycled rows are not scaled
        // again.
        DisplayUtils.scaleViews(ConfigManager.getScale(), view);
        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final ItemHolder holder = (ItemHolder) viewHolder;

        // Only a positive resource id sets the icon; otherwise a recycled row's icon is cleared.
        if (items.get(position).getGestureResId() > 0) {
            holder.iconView.setImageResource(items.get(position).resId);
        } else {
            holder.iconView.setImageDrawable(null);
        }
        holder.descView.setText(items.get(position).getFuncDesc());
        // The background is reset on every bind.
        viewHolder.itemView.setBackgroundResource(R.drawable.shape_r_10_gray_4d);
        // A fresh listener is set on each bind and replaces the one left from the row's previous
        // item.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the click happens instead of capturing the bind-time
                // position, so the reported item follows the row's current adapter position.
                listener.onGestureSelected(items.get(viewHolder.getAdapterPosition()));
            }
        });
    }

    public interface GestureSelectListener {
        void onGestureSelected(GestureManager.GestureItem item);
    }

    /**
     * Caches the icon and description views so binding skips findViewById.
     */
    class ItemHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView descView;

        ItemHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.iv_left);
            descView = (TextView) itemView.findViewById(R.id.tv_desc);
        }
    }

}
