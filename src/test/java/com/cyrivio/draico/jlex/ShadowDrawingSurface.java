package com.cyrivio.draico.jlex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's surface for drawing views: under Robolectric a SurfaceView's holder gives no canvas, so this one hands
 * out a canvas over a bitmap, as a device's surface does.
 */
@Implements(SurfaceView.class)
public class ShadowDrawingSurface extends ShadowSurfaceView {
    private final Holder holder = new Holder();

    public static class Holder extends FakeSurfaceHolder {
        private final Bitmap bitmap = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);

        @Override
        public Canvas lockCanvas() {
            return new Canvas(bitmap);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
        }

        /** The surface as the window makes it. */
        public void create() {
            for (SurfaceHolder.Callback callback : getCallbacks()) callback.surfaceCreated(this);
        }
    }

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return holder;
    }
}
