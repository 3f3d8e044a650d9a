package com.valnovio.mm.camera;

/**
 * What a camera component asks of its host: which camera to open and where a taken picture goes.
 */
public interface CameraHost {
	/** android.hardware.Camera id to open */
	int getCameraId();

	/** a picture was taken, as JPEG bytes */
	void saveImage(byte[] jpeg);
}
