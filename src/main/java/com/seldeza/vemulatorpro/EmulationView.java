/*
 * A SurfaceView whose only work is marking gameActivity.surfaceReady true when its surface is
 * created; changes of surface size and destruction of the surface are ignored.
 */
package com.seldeza.vemulatorpro;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class EmulationView extends SurfaceView implements SurfaceHolder.Callback {
    public EmulationView(Context context) {
        super(context);
    }

    public EmulationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmulationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The flag is static on gameActivity, so that class sees it without holding a reference to
        // this view.
        gameActivity.surfaceReady = true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

}
