package com.torvedor.talkbox.view;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import unnamed.AppUtils;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

  private SurfaceHolder holder;
  private Camera camera;

  public CameraPreview(Context context) {
    super(context);
    holder = getHolder();
    holder.addCallback(this);
    holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    // The camera is opened when the surface exists. If setting the display or starting the preview
    // fails, the camera is released so it is not held.
    camera = AppUtils.openCamera();
    try {
      camera.setPreviewDisplay(holder);
      camera.startPreview();
    } catch (Exception e) {
      if (null != camera) {
        camera.release();
        camera = null;
      }
    }
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    // The camera is released here so other apps can open it after the surface goes away.
    if (null != camera) {
      camera.stopPreview();
      camera.release();
      camera = null;
    }
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder,
                             int format,
                             int width,
                             int height) {
    // Returns early if the surface has no Surface or opening the camera failed.
    if (this.holder.getSurface() == null || camera == null) {
      // preview surface or camera does not exist
      return;
    }

    // stop preview before making changes
    try {
      camera.stopPreview();
    } catch (Exception e) {
      // ignore: tried to stop a non-existent preview
    }

    // set preview size
    Camera.Parameters param = camera.getParameters();
    // The surface size is used as the preview size. If the camera does not support that size,
    // setParameters may throw.
    param.setPreviewSize(width, height);
    try {
      camera.setParameters(param);
    } catch (RuntimeException e) {
      // keep the current parameters when the size is not supported
    }

    // preview surface created
    try {
      camera.setPreviewDisplay(this.holder);
      camera.startPreview();
    } catch (Exception e) {
      // ignore preview start failure
    }
  }
}
