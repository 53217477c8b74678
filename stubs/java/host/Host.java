/*
 * The host's part of running the app (what Android does around it on the head unit): runs the main looper
 * in step with real time, follows the activities the app starts (results and singleTask included) and
 * moves to the back (stopped until started again), grants the permissions the app asks for (or denies them,
 * when a test says so), and reads what the screen shows.
 */
package host;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

public final class Host {
    private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private static final List<Integer> requestCodes = new ArrayList<>();
    private static final Set<Object> answered = new HashSet<>();
    /** How many of the next permission requests the user denies. */
    public static int denials;
    /** Activities whose task went to the back (moveTaskToBack): stopped until started again. */
    private static final Set<Activity> background = new HashSet<>();

    /** Starts the launcher activity as the user would. */
    public static <T extends Activity> T launch(Class<T> launcher) {
        stack.clear();
        requestCodes.clear();
        background.clear();
        return open(new Intent(RuntimeEnvironment.getApplication(), launcher), -1);
    }

    /** Lets ms of real time pass, with the main looper and its clock running along. */
    public static void run(long ms) {
        for (long t = 0; t < ms; t += 50) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            follow();
        }
    }

    /** Closes the pages the app left open, as a test ends. */
    public static void closeAll() {
        while (!stack.isEmpty()) {
            close(0);
        }
    }

    public static Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    private static void follow() {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity a = stack.get(i).get();
            ShadowActivity sa = shadowOf(a);
            ShadowActivity.PermissionsRequest req = sa.getLastRequestedPermission();
            if (req != null && answered.add(req)) {
                int[] results = new int[req.requestedPermissions.length];
                if (denials > 0) {
                    denials--;
                    Arrays.fill(results, PackageManager.PERMISSION_DENIED);
                } else {
                    shadowOf(app).grantPermissions(req.requestedPermissions);
                }
                a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);
            }
        }
        if (!stack.isEmpty() && shadowOf(top()).isTaskMovedToBack() && background.add(top())) {
            stack.get(stack.size() - 1).pause().stop();
            top().getWindow().getDecorView().dispatchWindowVisibilityChanged(View.GONE);
        }
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(app).getNextStartedActivityForResult()) != null) {
            open(next.intent, next.requestCode);
        }
        shadowOf(app).clearNextStartedActivities();
        for (int i = stack.size() - 1; i >= 0 && !stack.isEmpty(); i--) {
            if (i < stack.size() && stack.get(i).get().isFinishing()) {
                close(i);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T open(Intent intent, int requestCode) {
        if (Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(intent.getAction())) {
            Application app = RuntimeEnvironment.getApplication(); // the user allows it
            shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                    android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
            shadowOf(top()).receiveResult(intent, Activity.RESULT_CANCELED, null); // and goes back
            return null;
        }
        // An intent with no component is dropped here, unlike Android, which resolves an implicit
        // intent to a matching activity.
        if (intent.getComponent() == null) {
            return null;
        }
        // Any activity in the stack whose class matches is reused, whatever its launch mode or
        // intent flags: the activities above it are closed and it gets onNewIntent. On Android, an
        // activity with the standard launch mode gets a new instance instead.
        for (int i = 0; i < stack.size(); i++) {
            if (stack.get(i).get().getClass().getName().equals(intent.getComponent().getClassName())) {
                while (stack.size() > i + 1) {
                    close(stack.size() - 1);
                }
                stack.get(i).newIntent(intent);
                if (background.remove(stack.get(i).get())) { // its task comes to the front again
                    ReflectionHelpers.setField(shadowOf(stack.get(i).get()), "isTaskMovedToBack", false);
                    stack.get(i).get().getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
                    stack.get(i).restart().resume();
                }
                return (T) stack.get(i).get();
            }
        }
        if (!stack.isEmpty() && !top().isFinishing() && !background.remove(top())) {
            stack.get(stack.size() - 1).pause().stop();
            top().getWindow().getDecorView().dispatchWindowVisibilityChanged(View.GONE);
        }
        try {
            Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(c, intent).create();
            if (controller.get().isFinishing()) { // finished in onCreate: Android destroys it at once
                controller.destroy();
                return controller.get();
            }
            System.out.println("[host] open " + c.getSimpleName());
            controller.start().postCreate(null).resume().visible().topActivityResumed(true);
            stack.add(controller);
            requestCodes.add(requestCode);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void close(int i) {
        ActivityController<? extends Activity> c = stack.remove(i);
        int requestCode = requestCodes.remove(i);
        Activity a = c.get();
        System.out.println("[host] close " + a.getClass().getSimpleName() + "");
        if (!a.isFinishing()) {
            a.finish();
        }
        c.pause().stop().destroy();
        if (i > 0 && i == stack.size()) {
            Activity under = stack.get(i - 1).get();
            if (requestCode >= 0) {
                shadowOf(under).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
            }
            under.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
            stack.get(i - 1).restart().resume();
        }
    }

    /** The texts the top activity shows, in view order. */
    public static List<String> texts(Activity a) {
        List<String> out = new ArrayList<>();
        collect(a.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    public static void savePng(Activity a, File file) throws IOException {
        View root = a.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private Host() {
    }
}
