/*
 * makeText inflates the layout and sets it as the toast's view; setIcon and setText then write
 * into its tips_icon and tips_msg views.
 */
package com.valnovio.mm.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valnovio.mm.R;

/**
 * Toast with an icon above its text (layout view_tips), shown in the middle of the screen.
 */
public class TipsToast extends Toast {

	public TipsToast(Context context) {
		super(context);
	}

	/**
	 * The message is not set here; call setText before show.
	 */
	public static TipsToast makeText(Context context, int iconResId, int duration) {
		TipsToast toast = new TipsToast(context);
		View view = LayoutInflater.from(context).inflate(R.layout.view_tips, null);
		toast.setView(view);
		toast.setIcon(iconResId);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(duration);
		return toast;
	}

	public void setIcon(int iconResId) {
		ImageView icon = (ImageView) getView().findViewById(R.id.tips_icon);
		icon.setImageResource(iconResId);
	}

	@Override
	public void setText(CharSequence s) {
		TextView msg = (TextView) getView().findViewById(R.id.tips_msg);
		msg.setText(s);
	}
}
