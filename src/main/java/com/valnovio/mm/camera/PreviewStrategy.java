/*
 * Describes a preview surface that can be bound to a Camera for preview or to a MediaRecorder for
 * recording, and exposes the View that shows it.
 */
package com.valnovio.mm.camera;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.View;

import java.io.IOException;

public interface PreviewStrategy {
  void attach(Camera camera) throws IOException;

  void attach(MediaRecorder recorder);

  View getWidget();
}
