package com.valnovio.mm.ui;

import android.app.Fragment;

/**
 * Base fragment: toasts and the loading dialog go through the host BaseActivity.
 */
public class BaseFragment extends Fragment {

	public void showToastMsg(String msg) {
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).showToastMsg(msg);
		}
	}

	public void showDialog(String msg) {
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).showDialog(msg);
		}
	}

	public void stopDialog() {
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).hideDialog();
		}
	}
}
