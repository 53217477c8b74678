/*
 * Shows icon choices loaded from the app's assets, with one of them highlighted as selected. The
 * adapter keeps its own list, which setItems refills. It scales each new row by the stored
 * configuration scale, then binds the bitmap, label and a background that depends on the selected
 * flag. Tapping a row saves that item's asset path and label in ConfigManager and moves the
 * selection to that item. It then redraws every row so the old highlight goes away.
 */
package com.cyvivik.zlink.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.config.ConfigManager;
import app.util.DisplayUtils;

import com.cyvivik.zlink.R;
import com.obsalix.commonlib.utils.log.AppLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SettingRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static String TAG = SettingRecyclerViewAdapter.class.getSimpleName();

    private Context context;
    /**
     * Filled only by setItems, which copies the entries in; the caller's list itself is not kept.
     */
    private List<IconData> items = new ArrayList<>();
    /**
     * Receives the view ids collected from each newly created row before that row is scaled.
     */
    private List<Integer> scaleIds = new ArrayList<>();
    private View itemView;

    public SettingRecyclerViewAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * No change notification is sent here, so the caller must notify the adapter before the rows
     * show the new items.
     */
    public void setItems(List<IconData> items) {
        this.items.clear();
        this.items.addAll(items);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A row is scaled once, when it is created. A recycled row keeps that scaling and is not
        // scaled again on bind.
        itemView = LayoutInflater.from(context)
                .inflate(R.layout.item_carplay_setting, parent, false);
        DisplayUtils.collectViewIds(itemView, scaleIds);
        DisplayUtils.scaleViews(ConfigManager.getScale(), itemView);
        return new IconViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        IconViewHolder viewHolder = (IconViewHolder) holder;
        loadIcon(viewHolder.iconView, items.get(position));
        viewHolder.nameView.setText(items.get(position).getLabel());
        // The selected item gets the highlighted rounded background; all other items get the gray
        // one.
        int background = items.get(position).selected ?
                R.drawable.shape_r_10_yellow_fe6100 : R.drawable.shape_r_10_gray_4d;
        holder.itemView.setBackgroundResource(background);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen icon's path and label are stored first. Then the selection moves and
                // every row is rebound, so the previously highlighted row returns to gray.
                ConfigManager.setOemIcomPath(items.get(position).getPathName());
                ConfigManager.setOemIcomName(items.get(position).getLabel());
                selectItem(position);
                notifyDataSetChanged();
            }
        });
    }

    class IconViewHolder extends RecyclerView.ViewHolder {

        ImageView iconView;
        TextView nameView;

        IconViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.iv_icon);
            nameView = (TextView) itemView.findViewById(R.id.tv_icon_name);
        }
    }

    private void loadIcon(ImageView imageView, IconData iconInfo) {
        // The path is relative to the assets folder, and try-with-resources closes the stream. If
        // the asset cannot be opened, the exception is logged and the image view keeps whatever
        // bitmap it already had.
        try (InputStream is = context.getAssets().open(iconInfo.pathName)) {
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            imageView.setImageBitmap(bitmap);
        } catch (IOException e) {
            AppLog.logException(TAG, e);
        }
    }

    /**
     * One icon choice: its asset path and whether it is the current selection.
     */
    public static class IconData {
        String pathName;
        boolean selected = false;

        String getLabel() {
            return "";
        }

        public void setPathName(String pathName) {
            this.pathName = pathName;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public String getPathName() {
            return pathName;
        }

        @Override
        public String toString() {
            return "IconData{" +
                    "pathName='" + pathName + '\'' + getLabel() +
                    '}';
        }
    }

    /**
     * Clears every flag and then sets only the one at pos, so exactly one item ends up selected.
     * For example, tapping position 2 while 0 is selected leaves only 2 selected. pos must be
     * inside the list or get throws.
     */
    private void selectItem(int pos) {
        for (IconData item : items) {
            item.selected = false;
        }
        IconData item = items.get(pos);
        if (item != null) {
            item.selected = true;
        }
    }
}
