/*
 * Lets a component hand out the CameraHost it uses.
 */
package com.valnovio.mm.camera;

public interface CameraHostProvider {
  CameraHost getCameraHost();
}
