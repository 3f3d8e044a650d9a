/*
 * Horizontal row of dot indicators in which one dot at a time shows the selected drawable
 * (pointer_) and the rest the plain one.
 */
package com.valnovio.mm.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valnovio.mm.R;

import java.util.ArrayList;
import java.util.List;

public class Pointer extends LinearLayout{
	//指示器用的点点
	private  int pointCount =3;
	
	private List<ImageView> pointers;

	//当前选择的点的位置
	private int currentIndex = 0;
	
	public Pointer(Context context) {
		super(context);
	}
	
	
	public Pointer(Context context,AttributeSet attrs){
		super(context,attrs);
	}
	
	
	/**
	 * Builds pointCount dots with the first one selected, so setPointerCount must be called before
	 * this, and setCurrentIndex only after it.
	 */
	public void initUI(Context context){
		pointers = new ArrayList<ImageView>();
		
		//默认3个点
		for(int i = 0;i<pointCount;i++){
			ImageView iv = new ImageView(context);
			iv.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
			iv.setPadding(5, 5, 5, 5);
			
			if(i ==0){
				iv.setImageResource(R.drawable.pointer_);
			}else{
				iv.setImageResource(R.drawable.pointer);
			}
			
			this.addView(iv);
			pointers.add(iv);
		}
	}
	
	
	public void setPointerCount(int count) {
		pointCount = count;
	}
	
	
	/**
	 * 设置位置
	 * @param index
	 */
	public void setCurrentIndex(int index){
		// Deselects the previously selected dot before selecting index, which must lie in
		// 0..pointCount-1.
		pointers.get(currentIndex).setImageResource(R.drawable.pointer);
		pointers.get(index).setImageResource(R.drawable.pointer_);
		currentIndex = index;
	}
	
}
