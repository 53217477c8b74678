/*
 * Shows a grid of selectable icons taken from the app's "cpicon" asset folder inside a closable
 * panel. onCreateView inflates the layout, hands its ids to DisplayUtils, then runs initViews and
 * only after it loadIcons. initViews scales the views, sets up the five-column grid and wires both
 * close targets. loadIcons builds the icon list and attaches the adapter to the recyclerView that
 * initViews assigned. Closing is delegated to an OnCloseListener, which the host must set through
 * setCloseListener before either close target is tapped.
 */
package com.cyvivik.zlink.setting;

import android.content.res.AssetManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.config.ConfigManager;
import app.util.DisplayUtils;

import com.cyvivik.zlink.R;
import com.cyvivik.zlink.adapter.SettingRecyclerViewAdapter;
import com.cyvivik.zlink.wget.CustomRecyclerView;
import com.obsalix.commonlib.utils.log.AppLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class OemIconSettingFragment extends Fragment {
    /**
     * Number of grid columns; for example, 12 icons fill three rows holding 5, 5 and 2 icons.
     */
    private static final int COLUMN_SIZE = 5;
    private CustomRecyclerView recyclerView;
    private OnCloseListener closeListener;
    private View iconSettingView;
    /**
     * Passed to DisplayUtils.collectViewIds together with the freshly inflated view.
     */
    private List<Integer> viewIds = new ArrayList<>();
    /**
     * Asset folder listed by loadIcons, and also the prefix of every stored path, so an asset
     * "a.png" is kept as "cpicon/a.png".
     */
    private static final String ASSETS_NAME = "cpicon";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_carplay_setting, container, false);
        DisplayUtils.collectViewIds(view,viewIds);
        // Must run before loadIcons, because loadIcons sets its adapter on recyclerView, which is
        // assigned here.
        initViews(view);
        loadIcons();
        return view;
    }

    // Lists the bundled icons and marks the one matching the saved path as selected.
    private void loadIcons(){
        List<SettingRecyclerViewAdapter.IconData> dataList = new ArrayList<>();
        try {
            AssetManager am = getActivity().getAssets();
            String files[]=am.list(ASSETS_NAME);
            // A null or empty listing leaves dataList empty, but an adapter is still attached, so
            // the grid simply shows no icons.
            if(files != null && files.length > 0){
                // Read once before the loop. The match ignores case, so a saved "CPICON/A.PNG"
                // selects "cpicon/a.png"; an empty saved path selects nothing.
                String currPath = ConfigManager.getOemIcomPath();
                for(String str:files) {
                    SettingRecyclerViewAdapter.IconData data= new SettingRecyclerViewAdapter.IconData();
                    data.setPathName(ASSETS_NAME+"/"+str);
                    if(!TextUtils.isEmpty(currPath)){
                        if(currPath.equalsIgnoreCase(data.getPathName())){
                            data.setSelected(true);
                        }
                    }
                    dataList.add(data);
                }
            }
        } catch (IOException e) {
            // A failed listing is only logged; the code below still attaches an adapter, holding
            // the empty list.
            AppLog.logException("",e);
        }
        SettingRecyclerViewAdapter settingRecyclerViewAdapter =new SettingRecyclerViewAdapter(getActivity());
        settingRecyclerViewAdapter.setItems(dataList);
        recyclerView.setAdapter(settingRecyclerViewAdapter);
    }

    private void initViews(View v){
        iconSettingView = v.findViewById(R.id.v_icon_setting);
        // A scale of -1 means the screen parameters could not be read.
        float scale = ConfigManager.getScale();
        // Without a screen scale the views keep their design size; the list is still set up.
        if (scale == -1) {
            Log.e("", "Get screen parameter Error");
        }
        ArrayList<Integer> viewIds = new ArrayList<>();
        viewIds.add(R.id.tv_carplay_title);
        viewIds.add(R.id.crv_carplay_setting);
        if (scale != -1) {
            DisplayUtils.scaleViews(scale,v);
        }

        recyclerView = (CustomRecyclerView)v.findViewById(R.id.crv_carplay_setting);
        // In vertical-screen mode the grid spans the full width at a fixed height of 300 pixels;
        // otherwise the layout XML params stay in force.
        if(ConfigManager.isVerticalScreen()){
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.height = 300;
            lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
            recyclerView.setLayoutParams(lp);
        }
        // GridLayoutManager extends LinearLayoutManager, so it can be held and oriented through
        // that type.
        LinearLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), COLUMN_SIZE);
        gridLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(gridLayoutManager);
        // 5px spacing on every side of each icon
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration(){

            @Override
            public void getItemOffsets(Rect outRect,View view, RecyclerView parent, RecyclerView.State state) {
                // With 5 on each side, neighbouring icons end up 10 pixels apart, while the grid's
                // outer edge keeps 5.
                outRect.left = 5;
                outRect.bottom = 5;
                outRect.right = 5;
                outRect.top = 5;
            }
        });


        // Tapping the panel background and tapping the close text both just call onClose; the
        // fragment never removes or hides itself.
        iconSettingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeListener.onClose();
            }
        });
        v.findViewById(R.id.tv_setting_icon_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeListener.onClose();
            }
        });
    }

    public void setCloseListener(OnCloseListener listener) {
        this.closeListener = listener;
    }

    /**
     * Called when either close target is tapped; what closing does is left to the implementer.
     */
    public interface OnCloseListener {
        void onClose();
    }
}
