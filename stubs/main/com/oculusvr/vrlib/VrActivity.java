// Stand-in for the headset SDK's VrActivity (no registry serves it): a plain Activity that
// takes the surface callbacks the native renderer would, and shows a VR toast as a Toast.
package com.oculusvr.vrlib;

import android.app.Activity;
import android.view.SurfaceHolder;
import android.widget.Toast;

public class VrActivity extends Activity implements SurfaceHolder.Callback {

    public void createVrToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
