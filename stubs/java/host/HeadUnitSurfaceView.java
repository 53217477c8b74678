/*
 * The head unit's display behind SurfaceViews: Robolectric's SurfaceView has no surface, so this shadow
 * gives each one a real Surface while it is attached, visible and in a visible window, and tells its
 * holder's callbacks (created, changed, destroyed) as Android does.
 */
package host;

import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(SurfaceView.class)
public class HeadUnitSurfaceView extends ShadowSurfaceView {
    @RealObject
    private SurfaceView view;
    private final Holder holder = new Holder();
    private boolean attached;
    private boolean windowVisible = true;

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return holder;
    }

    @Override
    @Implementation
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        updateSurface();
    }

    @Implementation
    protected void onDetachedFromWindow() {
        attached = false;
        updateSurface();
        reflector(SurfaceViewReflector.class, view).onDetachedFromWindow();
    }

    @Implementation
    protected void onWindowVisibilityChanged(int visibility) {
        windowVisible = visibility == View.VISIBLE;
        reflector(SurfaceViewReflector.class, view).onWindowVisibilityChanged(visibility);
    }

    @Implementation
    protected void updateSurface() {
        boolean shown = attached && windowVisible && view.getVisibility() == View.VISIBLE;
        if (shown && holder.surface == null) {
            holder.surface = new Surface(new SurfaceTexture(0));
            for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) {
                cb.surfaceCreated(holder);
                // surfaceChanged always reports RGBX_8888 here, whatever format the holder was set
                // to, unlike Android, which reports the holder's requested format.
                cb.surfaceChanged(holder, PixelFormat.RGBX_8888, view.getWidth(), view.getHeight());
            }
        } else if (!shown && holder.surface != null) {
            for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) {
                cb.surfaceDestroyed(holder);
            }
            holder.surface.release();
            holder.surface = null;
        }
    }

    static class Holder extends FakeSurfaceHolder {
        Surface surface;

        @Override
        public Surface getSurface() {
            return surface;
        }
    }

    @ForType(SurfaceView.class)
    interface SurfaceViewReflector {
        @Direct
        void onDetachedFromWindow();

        @Direct
        void onWindowVisibilityChanged(int visibility);
    }
}
