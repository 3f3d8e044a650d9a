/*
 * ProgressDialog that swaps its content for an inflated tips layout showing the message given at
 * construction, and cannot be cancelled by touching outside it.
 */
package com.valnovio.mm.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.valnovio.mm.R;

/**
 * 显示加载提示框
 *
 */
public class LoadingDialog extends ProgressDialog {

	private TextView content; 
	
	private final Context mContext; 
	
	private String message;
	
	public LoadingDialog(Context context,String message) {
		super(context);
		mContext=context;
		this.message=message;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		View v = inflater.inflate(R.layout.view_tips_loading, null);
		
		// content is only assigned here, when the dialog is first created on show, so setText can
		// be used only after that.
		content = (TextView) v.findViewById(R.id.tips_msg);
		content.setText(message);
		setCanceledOnTouchOutside(false);
		setContentView(v);
	}
	
	public void setText(String message) {
		content.setText(message);
	}
	
}
