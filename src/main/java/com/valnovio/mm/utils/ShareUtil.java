/*
 * Turns a bill into share text, shows a bill on an activity's share layout, and uploads a
 * screenshot to the QQ photo API. initShareContent looks up the bill's category, converts the date
 * into a relative day phrase through getShareDate, and builds a hashtag sentence with location,
 * category, amount and value. It also points the image at the screenshot file. setBillInfo fills
 * views found by id, so the activity must already show a layout with those ids. updateQQPic posts
 * the image and text with the platform's stored openid and token and reports the result to the
 * ShareListener.
 */
package com.valnovio.mm.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.valnovio.mm.R;
import com.valnovio.mm.config.MmConfig;
import com.valnovio.mm.data.UserManager;
import com.valnovio.mm.db.BillCategoryBaseHelper;
import com.valnovio.mm.http.AsyncHttpClient;
import com.valnovio.mm.http.AsyncHttpResponseHandler;
import com.valnovio.mm.http.RequestParams;
import com.valnovio.mm.share.ShareContent;
import com.valnovio.mm.share.ShareListener;
import com.valnovio.mm.type.Bill;
import com.valnovio.mm.type.BillCategory;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Calendar;

import org.json.JSONObject;

public class ShareUtil {

	/**
	 * The bill's value, address and amount must be non-null, and the amount must parse as a
	 * double. A null type or "2" picks the expense wording; any other type picks the income
	 * wording.
	 */
	public static ShareContent initShareContent(Context context, Bill mBill, String platform_name){
		ShareContent content = new ShareContent();
		content.setPlatform_name(platform_name);
		content.setImg_path(ScreenShotUtils.SHOT_FILE_PATH);

		String type;
		String value;
		String location;
		BillCategoryBaseHelper helper = new BillCategoryBaseHelper(context);
		BillCategory ca = helper.getBillCategoryById(
				UserManager.getUserId(), mBill.getCategory());
		if (mBill.getType() == null) {
			type = "花费了";
		} else {
			if (mBill.getType().equals("2")) {
				type = "花费了";
			} else {
				type = "收入了";
			}
		}
		// The value codes are "1" for the unhappy word, "0" for the satisfied word, and anything
		// else for the neutral word. setBillInfo uses the same mapping to choose the icon.
		if (mBill.getValue().equals("1")) {
			value = "不爽";
		} else if (mBill.getValue().equals("0")) {
			value = "满意";
		} else {
			value = "一般";
		}

		// Unlike setBillInfo, this does no empty check, so a null address fails here. The
		// unknown-location marker drops the whole location clause.
		if (!mBill.getAddress().equals("未知位置")) {
			location = "，我在" + mBill.getAddress();
		} else {
			location = "";
		}

		String time = "";
		// The bracketed remark appears only in the sentence that has a category name.
		if (!TextUtils.isEmpty(mBill.getRemark1())){
			time = "(" + mBill.getRemark1() + ")";
		}

		String date = getShareDate(DateUtil.format(
				mBill.getDate(), "yyyyMMddHHssmm", "yyyy-MM-dd HH:ss"));
		// When the category id is not found for the user, both the category and the remark are
		// left out of the text.
		if (ca == null) {
			content.setText("#钱钱爱生活#" + date + location + "，" + type
					+ Utils.formatMoneyNoUnit(Double.parseDouble(mBill.getAmount()))
					+ "元，" + value + "!");
		} else {
			content.setText("#钱钱爱生活#" + date + location + "，" + ca.getName() + time + "，" + type
					+ Utils.formatMoneyNoUnit(Double.parseDouble(mBill.getAmount()))
					+ "元，" + value + "!");
		}

		// Coordinates are set only when present, and they must parse as floats.
		if (!TextUtils.isEmpty(mBill.getLatitude())){
			content.setLat(Float.parseFloat(mBill.getLatitude()));
		}
		if (!TextUtils.isEmpty(mBill.getLongitude())){
			content.setLon(Float.parseFloat(mBill.getLongitude()));
		}

		return content;
	}

	/**
	 * Expects a string like "yyyy-MM-dd HH:mm" and returns null or empty input unchanged. A string
	 * without a space or without dashes throws ArrayIndexOutOfBoundsException.
	 */
	public static String getShareDate(String date){
		if (!TextUtils.isEmpty(date)){
			String[] time = date.split(" ");
			String[] dates = time[0].split("-");
			String[] times = time[1].split(":");
			String timeDetail = "";

			// The hour picks the period word: 1–5, 6–12, 13–18 or 19–23. For example, hour "14"
			// gives the afternoon word, while hour 0 matches no bucket and leaves the word empty.
			int detail = Integer.parseInt(times[0]);
			if (0<detail && 6>detail){
				timeDetail = "凌晨";
			}else if (6<=detail && 13>detail){
				timeDetail = "上午";
			}else if (13<=detail && 19>detail){
				timeDetail = "下午";
			}else if (19<=detail && 24>detail){
				timeDetail = "晚上";
			}

			Calendar today=Calendar.getInstance();
			// Yesterday in another month: today is the first of the month.
			Calendar yesterday=Calendar.getInstance();
			yesterday.add(Calendar.DAY_OF_MONTH, -1);
			// In the current month and year, the parsed day decides the wording: equal to today
			// gives the today phrase, one less gives yesterday, and anything else gives month and
			// day. A day of "09" parses to 9.
			if (today.get(Calendar.YEAR)==Integer.parseInt(dates[0]) && today.get(Calendar.MONTH)+1==Integer.parseInt(dates[1])){
				if (today.get(Calendar.DAY_OF_MONTH) == Integer.parseInt(dates[2])){
					date = "今天" + timeDetail;
				}else if (today.get(Calendar.DAY_OF_MONTH)-1 == Integer.parseInt(dates[2])){
					date = "昨天" + timeDetail;
				}else{
					date = dates[1] + "月" + dates[2] + "日" + timeDetail;
				}
			}else if (yesterday.get(Calendar.YEAR)==Integer.parseInt(dates[0]) && yesterday.get(Calendar.MONTH)+1==Integer.parseInt(dates[1])
					&& yesterday.get(Calendar.DAY_OF_MONTH)==Integer.parseInt(dates[2])){
				date = "昨天" + timeDetail;
			}else {
				// Other dates use the month and day strings exactly as written, so leading zeros
				// stay.
				date = dates[1] + "月" + dates[2] + "日" + timeDetail;
			}
		}
		return date;
	}

	/**
	 * Each view is looked up in the activity passed in. The image prefers an existing local file,
	 * then the server URL, and finally the local path even if that file is missing.
	 */
	public static void setBillInfo(Bill mBill, final Activity context) {
		final int screenWidth = UiUtils.getScreenWidth();
		ImageView ivLogo = (ImageView) context.findViewById(R.id.iv_logo);
		ImageView ivValue = (ImageView) context.findViewById(R.id.iv_value);

		TextView tvCategory = (TextView) context
				.findViewById(R.id.tv_bill_category);
		TextView tvRemark = (TextView) context
				.findViewById(R.id.tv_bill_remark);
		TextView tvAmount = (TextView) context.findViewById(R.id.tv_amount);
		TextView tvDate = (TextView) context.findViewById(R.id.tv_date);
		TextView tvAddress = (TextView) context.findViewById(R.id.tv_address);

		boolean isExistLocal = UiUtils.fileIsExists(mBill
				.getLocaleImage());

		String url = null;
		if (isExistLocal) {
			url = mBill.getLocaleImage();
		} else {
			if (!TextUtils.isEmpty(mBill.getServerImage())) {
				url = mBill.getServerImage();
			} else {
				url = mBill.getLocaleImage();
			}
		}
		// With no URL, the logo view keeps whatever image it already had.
		if (!TextUtils.isEmpty(url)) {
			ImageLoader.getInstance().displayImage(url, ivLogo,
					new SimpleImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {

						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {

						}

						@Override
						public void onLoadingComplete(String imageUri, View view,
								Bitmap bitmap) {
							ImageView target = ((ImageView) view);
							ViewGroup.LayoutParams lp = target
									.getLayoutParams();
							// Scales the image to the screen width and keeps its aspect ratio. For
							// example, 1080 wide and an 800×600 bitmap give 1080*600/800 = 810,
							// with integer division truncating.
							lp.height = screenWidth * bitmap.getHeight()
									/ bitmap.getWidth();
							lp.width = screenWidth;
							target.setLayoutParams(lp);
							target.setImageBitmap(bitmap);
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {

						}
					});
		}

		if (mBill.getValue().equals("1")) {
			ivValue.setImageResource(R.drawable.main_bad1);
		} else if (mBill.getValue().equals("0")) {
			ivValue.setImageResource(R.drawable.main_good1);
		} else {
			ivValue.setImageResource(R.drawable.main_normal1);
		}

		BillCategoryBaseHelper helper = new BillCategoryBaseHelper(context);
		BillCategory ca = helper.getBillCategoryById(
				UserManager.getUserId(), mBill.getCategory());

		if (ca != null) {
			tvCategory.setText(ca.getName());
		}

		if (!TextUtils.isEmpty(mBill.getRemark1())) {
			tvRemark.setText(mBill.getRemark1());
		} else {
			tvRemark.setVisibility(View.GONE);
		}

		String amoutStr = mBill.getAmount();
		// An empty or zero amount shows blank text. A non-numeric amount throws
		// NumberFormatException.
		if (!TextUtils.isEmpty(amoutStr)
				&& Double.parseDouble(amoutStr) != 0) {
			tvAmount.setText(Utils.formatMoney(amoutStr));
		} else {
			tvAmount.setText("");
		}

		// a bill without a type counts as an expense
		if (mBill.getType() == null || mBill.getType().equals("2")) {
			tvAmount.setTextColor(Color.parseColor("#FD4A48"));
		} else {
			tvAmount.setTextColor(Color.parseColor("#00cc63"));
		}

		// Bill dates are stored as yyyyMMddHHmmss and shown as "MM.dd HH:mm".
		tvDate.setText(DateUtil
				.format(mBill.getDate(),
						"yyyyMMddHHmmss", "MM.dd HH:mm"));

		if (TextUtils.isEmpty(mBill.getAddress())
				|| mBill.getAddress().equals("未知位置")) {
			tvAddress.setText("");
		} else {
			tvAddress.setText(mBill.getAddress());
		}
	}

	public static void updateQQPic(final ShareContent content, Platform mPlatform, final ShareListener listener) {
		// Posts to the photo/upload_pic endpoint under the configured QQ Graph base URL, using the
		// openid and token saved in the platform's database.
		final String url = MmConfig.QQ_GRAPH_URL + "photo/upload_pic";

		RequestParams params = new RequestParams();
		params.put("openid", mPlatform.getDb().getUserId());
		params.put("access_token", mPlatform.getDb().getToken());
		params.put("oauth_consumer_key", "YOUR_QQ_APP_ID");
		// If the screenshot file is missing, the exception is only printed, and the request still
		// goes out without a picture.
		try {
			params.put("picture",new File(content.getImg_path()));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		params.put("photodesc", content.getText());
		// With no album id, mobile=1 is sent in place of albumid.
		if (TextUtils.isEmpty(content.getQqzone_album_id())){
			params.put("mobile", "1");
		}else{
			params.put("albumid", content.getQqzone_album_id());
		}

		AsyncHttpClient client = new AsyncHttpClient();
		client.post(
				url,
				params,
				null,
				null,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, String content) {
						super.onSuccess(statusCode, content);
						// Because ret starts at -1, a body that fails to parse or lacks "ret" ends
						// in shareErro, with msg left empty if "msg" was not read.
						int ret = -1;
						String msg = "";
						try {
							JSONObject object = new JSONObject(content);
							ret = object.getInt("ret");
							msg = object.getString("msg");
						}catch (Exception e){}

						// Only ret 0 counts as success. Any other code passes the server's msg to
						// shareErro.
						if (ret == 0){
							listener.shareComplete();
						}else{
							listener.shareErro(msg);
						}
					}

					@Override
					public void onFailure(Throwable error) {
						super.onFailure(error);
						// Transport failures report a fixed failure message instead of the error's
						// details.
						listener.shareErro("分享失败");
					}
				});
	}
}
