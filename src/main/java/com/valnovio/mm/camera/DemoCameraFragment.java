/*
 * Shows a camera preview on a SurfaceView and takes JPEG pictures. onResume opens the camera
 * chosen by getCameraHost and onPause releases it. startPreview runs from onResume and from the
 * surface callbacks, and returns until both an open camera and a valid surface exist, so whichever
 * arrives second starts the preview. takePicture marks the preview as stopped, and the anonymous
 * CameraHost hands the JPEG to the hosting activity through Contract, restarting the preview
 * unless the activity is in single-shot mode. mInPreview keeps the stopPreview and takePicture
 * calls in step with what the camera is doing.
 */
package com.valnovio.mm.camera;

import android.app.Activity;
import android.app.Fragment;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.valnovio.mm.R;

import java.io.IOException;
import java.util.List;

/**
 * Camera preview (android.hardware.Camera on a SurfaceView, under the square frame of
 * DrawImageView). takePicture hands the JPEG to the activity's Contract.
 */
public class DemoCameraFragment extends Fragment implements CameraHostProvider, SurfaceHolder.Callback {

	private static final String KEY_USE_FFC = "com.valnovio.mm.camera.USE_FFC";
	private static final String KEY_OUTPUT = "com.valnovio.mm.camera.OUTPUT";

	/**
	 * Null while paused or when opening failed; every method checks it before use.
	 */
	private Camera mCamera;
	private SurfaceHolder mHolder;
	/**
	 * True only from a successful startPreview until the next stopPreview or takePicture.
	 */
	private boolean mInPreview;

	/** 由使用该 Fragment 的 Activity 实现 */
	public interface Contract {
		void setDisplayPictrue(byte[] jpeg);

		boolean isSingleShotMode();

		void setSingleShotMode(boolean isSingleShotMode);
	}

	/**
	 * @param useFFC true opens the front camera
	 * @param output where the picture is to be stored (kept in the arguments)
	 */
	public static DemoCameraFragment newInstance(boolean useFFC, Uri output) {
		DemoCameraFragment f = new DemoCameraFragment();
		Bundle args = new Bundle();
		args.putBoolean(KEY_USE_FFC, useFFC);
		args.putParcelable(KEY_OUTPUT, output);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.camera_fragment, container, false);
		SurfaceView surface = (SurfaceView) view.findViewById(R.id.camera);
		mHolder = surface.getHolder();
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// Camera.open throws RuntimeException when the camera is busy or missing; the fragment
			// then has no camera and startPreview returns at once.
			mCamera = Camera.open(getCameraHost().getCameraId());
		} catch (RuntimeException e) {
			Log.e("DemoCameraFragment", "camera not available", e);
			mCamera = null;
		}
		// If the surface is not valid yet this returns early, and surfaceCreated starts the
		// preview later.
		startPreview();
	}

	@Override
	public void onPause() {
		releaseCamera();
		super.onPause();
	}

	private void releaseCamera() {
		if (mCamera != null) {
			if (mInPreview) {
				// The preview is stopped before release so the camera is never released
				// mid-preview.
				mCamera.stopPreview();
				mInPreview = false;
			}
			mCamera.release();
			mCamera = null;
		}
	}

	private void startPreview() {
		if (mCamera == null || mHolder == null || !mHolder.getSurface().isValid()) {
			return;
		}
		try {
			// A running preview is stopped before its size and display are set again, as happens
			// when surfaceChanged follows surfaceCreated.
			if (mInPreview) {
				mCamera.stopPreview();
			}
			Camera.Parameters parameters = mCamera.getParameters();
			List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
			if (sizes != null && sizes.size() > 0) {
				// 取最大的预览尺寸
				Camera.Size best = sizes.get(0);
				for (Camera.Size size : sizes) {
					// Compares pixel areas, e.g. 1920x1080 (2073600) beats 1280x960 (1228800).
					if (size.width * size.height > best.width * best.height) {
						best = size;
					}
				}
				parameters.setPreviewSize(best.width, best.height);
			}
			mCamera.setParameters(parameters);
			// The preview is always turned 90 degrees clockwise; the camera's own mounting angle
			// is not read.
			mCamera.setDisplayOrientation(90);
			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();
			mInPreview = true;
		} catch (IOException e) {
			Log.e("DemoCameraFragment", "preview failed", e);
		}
	}

	/** 拍照，结果交给 Contract.setDisplayPictrue */
	public void takePicture() {
		// With no running preview there is nothing to capture, so a second tap before the picture
		// arrives is ignored.
		if (mCamera == null || !mInPreview) {
			return;
		}
		// Cleared before capturing because the camera stops its preview for the picture; saveImage
		// restarts it in continuous mode.
		mInPreview = false;
		mCamera.takePicture(null, null, new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				// Runs after the capture, when the fragment may already be detached, which
				// saveImage checks through getActivity.
				getCameraHost().saveImage(data);
			}
		});
	}

	private Contract getContract() {
		// The activity must implement Contract, or this cast throws ClassCastException.
		return (Contract) getActivity();
	}

	@Override
	public CameraHost getCameraHost() {
		return new CameraHost() {
			@Override
			public int getCameraId() {
				// Reads the flag stored by newInstance, so the fragment must be created through it
				// to have arguments.
				boolean useFFC = getArguments().getBoolean(KEY_USE_FFC, false);
				int facing = useFFC ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
				Camera.CameraInfo info = new Camera.CameraInfo();
				// Takes the first camera with the wanted facing; when none matches it falls back
				// to id 0.
				for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
					Camera.getCameraInfo(i, info);
					if (info.facing == facing) {
						return i;
					}
				}
				return 0;
			}

			@Override
			public void saveImage(byte[] jpeg) {
				Activity activity = getActivity();
				if (activity == null) {
					return;
				}
				getContract().setDisplayPictrue(jpeg);
				// 连拍模式下继续预览
				if (!getContract().isSingleShotMode()) {
					// In single-shot mode the preview stays stopped after the picture.
					startPreview();
				}
			}
		};
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		startPreview();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Only the preview stops when the surface goes away; the camera itself is released in
		// onPause.
		if (mCamera != null && mInPreview) {
			mCamera.stopPreview();
			mInPreview = false;
		}
	}
}
