package app.util;

import android.content.Context;
import android.view.View;

import com.cyvivik.zlink.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Scaling for views outside a page's own layout (fragments, list rows, dialogs), done the way
 * BaseActivity scales its pages from the 800x480 design.
 */
public class DisplayUtils {

    public static int dpToPx(Context context, int dp) {
        // Adding 0.5 before truncating rounds positive values to nearest: 3 dp at density 1.5
        // gives 4.5 + 0.5, so 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Every caller passes the page's activity.
     */
    public static int getStatusBarHeight(Context context) {
        // The cast throws ClassCastException for any other context, such as the application one.
        return ((BaseActivity) context).getStatusBarHeight();
    }

    /**
     * Adds the id of every view below root that has one; root itself is not added.
     */
    public static void collectViewIds(View root, List<Integer> ids) {
        BaseActivity.collectScaleIds(root, ids);
    }

    /**
     * Scales every view below root that has an id.
     */
    public static void scaleViews(float scale, View root) {
        List<Integer> ids = new ArrayList<>();
        collectViewIds(root, ids);
        // Ids are gathered in one pass, then all of them are scaled in a second.
        scaleViews(scale, ids, root);
    }

    public static void scaleViews(float scale, List<Integer> ids, View root) {
        BaseActivity.scaleViews(scale, ids, root);
    }
}
