/*
 * Shows a modal dialog holding a CalendarPickerView and up to two buttons, built from the
 * calendar_dialog layout. The constructor only stores the context, initial date and the three
 * listeners. onCreate then inflates the layout, wires the buttons through initDialog and the
 * picker through initCalendar, and only after that calls setContentView, so all listeners must be
 * passed in before the dialog is first shown. Date taps go straight to the supplied selection
 * listener, and button taps go to the left or right DialogInterface listener with this dialog as
 * the argument.
 */
package com.valnovio.mm.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.valnovio.mm.R;
import com.valnovio.mm.calendar.CalendarPickerView;

import java.util.Calendar;
import java.util.Date;

public class CalendarDialog extends AlertDialog{
	private CalendarPickerView calendarView;
	private Context mContext;
	/**
	 * Nothing in this class changes this value, so the back key can cancel the dialog while
	 * touches outside it cannot.
	 */
	private boolean cancelable = true;
	private View contentView;
	private Date selDate;
	private DialogInterface.OnClickListener leftListener;
	private DialogInterface.OnClickListener rightListener;
	private CalendarPickerView.OnDateSelectedListener selListener;
	
	public CalendarDialog(Context context,Date selDate,DialogInterface.OnClickListener leftListener,DialogInterface.OnClickListener rightListener ,CalendarPickerView.OnDateSelectedListener selListener) {
		super(context,R.style.Theme_dialog);
		this.mContext = context;
		this.selDate = selDate;
		this.leftListener = leftListener;
		this.rightListener = rightListener;
		this.selListener = selListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.calendar_dialog, null);
		initDialog();
		initCalendar();
		setCancelable(cancelable);
		setCanceledOnTouchOutside(false);
		setContentView(contentView);
	}

	private void initDialog() {
		Button left = (Button) contentView.findViewById(R.id.btn_left);
		Button right = (Button) contentView.findViewById(R.id.btn_right);
		
		// A null listener hides its button completely. Only when both listeners exist do both
		// buttons get the button_blue background, so a single visible button keeps its layout
		// default.
		if (null != leftListener) {  
			left.setVisibility(View.VISIBLE);
			left.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Passes 0 as the "which" argument for the left button and 1 for the right, so
					// one shared listener can tell the two apart.
					CalendarDialog.this.leftListener.onClick(CalendarDialog.this, 0);
				}
			});  
			if(null != rightListener){
				left.setBackgroundResource(R.drawable.button_blue);
			}
        } else {  
        	left.setVisibility(View.GONE); 
        }  
		
		if (null != rightListener) {
			right.setVisibility(View.VISIBLE);
			right.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CalendarDialog.this.rightListener.onClick(CalendarDialog.this, 1);
				}
			});
			if(null != leftListener){
				right.setBackgroundResource(R.drawable.button_blue);
			}
        } else {
        	right.setVisibility(View.GONE);
        }
	}

	private void initCalendar() {
		// The selectable range starts one year before now and ends at now plus 23 hours, 59
		// minutes and 59 seconds. For example, if the dialog opens at 10:00, the last selectable
		// instant is 09:59:59 the next day.
		Calendar lastYear = Calendar.getInstance();  
		lastYear.add(Calendar.YEAR, -1);
		
		Calendar nextYear = Calendar.getInstance();  
		nextYear.add(Calendar.HOUR_OF_DAY, 23);
		nextYear.add(Calendar.SECOND, 59);
		nextYear.add(Calendar.MINUTE, 59);
		
		calendarView = (CalendarPickerView) contentView.findViewById(R.id.calendar_view);
		// init must run first, because it returns the object whose withSelectedDate applies
		// selDate as the initial selection.
		calendarView.init(lastYear.getTime(), nextYear.getTime()).withSelectedDate(selDate);
		calendarView.setOnDateSelectedListener(selListener);
	}

	@Override
	public void show() {
		super.show();
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}
}
