/*
 * Creates a new wish or edits an existing one. onCreate fills the mSelected* fields from a stored
 * Wish (looked up by id) or from an optional template, initView builds the widgets and the tag
 * pages, and refreshView copies those fields into the views. Clicks, the number keyboard, the date
 * dialogs, the image pick, capture and crop results, and the tag toggles all write back into the
 * same fields. saveWish checks them, writes a Wish through WishDataBaseHelper and starts DataSync.
 * Tags exist both as separated text in mTags and as the static list selectTags, and getTags and
 * setTags convert between the two.
 */
package com.valnovio.mm.ui.wish;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.valnovio.mm.R;
import com.valnovio.mm.config.MmConfig;
import com.valnovio.mm.data.DataChangeManager;
import com.valnovio.mm.data.UserManager;
import com.valnovio.mm.db.WishDataBaseHelper;
import com.valnovio.mm.service.DataSync;
import com.valnovio.mm.type.GlobalObject;
import com.valnovio.mm.type.Wish;
import com.valnovio.mm.ui.BaseActivity;
import com.valnovio.mm.ui.adapter.WishTagAdapter;
import com.valnovio.mm.ui.cropimage.CropImageActivity;
import com.valnovio.mm.utils.ActivityUtil;
import com.valnovio.mm.utils.DateUtil;
import com.valnovio.mm.utils.FileUtil;
import com.valnovio.mm.utils.ImageUtil;
import com.valnovio.mm.utils.UiUtils;
import com.valnovio.mm.utils.Utils;
import com.valnovio.mm.widget.BillCategoryGridView;
import com.valnovio.mm.widget.NumberKeyboardPopupWindow;
import com.valnovio.mm.widget.ScrollLayout;
import com.valnovio.mm.widget.ScrollPageControlView;
import com.valnovio.mm.widget.SelectBudgetPicPopupWindow;
import com.valnovio.mm.widget.TouchScrollView;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Acts as the click listener for its own views, the picture-source popup and every tag page
 * adapter.
 */
public class AddOrModifyWishActivity extends BaseActivity implements
		View.OnClickListener, SelectBudgetPicPopupWindow.OnClickPopupWindowListener,WishTagAdapter.OnChooseChangeListener {
	/**
	 * Id of the wish to edit; it is read only when BUNDLE_KEY_TYPE is false.
	 */
	public static final String BUNDLE_MODIFY_WISH_ID = "BUNDLE_MODIFY_WISH_ID";
	/**
	 * Key for a serialized WishTemplate, used both in the launching intent and in the result from
	 * SelectWishTemplateActivity.
	 */
	public static final String BUNDLE_ADD_TEMPLATE = "BUNDLE_ADD_TEMPLATE";
	/**
	 * Boolean extra; when it is absent the screen opens in add mode, because the default is true.
	 */
	public static final String BUNDLE_KEY_TYPE = "BUNDLE_KEY_TYPE";
	/**
	 * Request codes dispatched in onActivityResult; both the pick path and the capture path end in
	 * the crop request.
	 */
	private static final int REQ_PERSONAL_CENTER_PHOTO_CODE = 500;
	private static final int REQ_PERSONAL_CENTER_CAPTURE_CODE = 501;
	private static final int REQ_PERSONAL_CENTER_CORP_CODE = 502;
	private static final int REQ_SELECT_TEMPLATE_CODE = 503;
	/**
	 * Declared float so the page count divides as a float: with 17 tags, 17 / 6 = 2.83, which
	 * rounds up to 3 pages.
	 */
	public static final float TAG_PAGE_SIZE = 6;
	/**
	 * Used as the number of grid columns on each tag page.
	 */
	private static final int TAG_ROW_SIZE = 3;
	/**
	 * Chosen tags in the order they were chosen; initWishTag replaces the list, getTags rebuilds
	 * it from text and onChange edits it.
	 */
	public static List<String> selectTags;
	
	private EditText mTags;
	private EditText mNameEditText;
	private TextView mAmountTextView;
	private TextView mTimeTextView;
	private ImageView mImageView;

	/**
	 * File created on external storage before a pick or capture; the crop result is later read
	 * back from this path, and null means no image is pending.
	 */
	private Uri mCameraImageUri;
	private boolean isAdd;
	/**
	 * Set only in edit mode; deleteWish and the edit-mode date check read it.
	 */
	private Wish mWish;
	private String mSelectedName;
	/**
	 * -1 means no amount has been entered; refreshView and saveWish test for that value.
	 */
	private double mSelectedAmount = -1;
	private String mSelectedImageUrl;
	private String mSelectedTag;
	private Date mSelectedTime;
	private WishDataBaseHelper mWishDataBaseHelper;
	/**
	 * Built on first use and then reused, so its preset dates stay relative to the day it was
	 * first built.
	 */
	private AlertDialog mTimeAlert;
	private SelectBudgetPicPopupWindow mSelectPicPopupWindow;
	private DatePickerDialog datePickerDialog;
	private InputMethodManager mInputMethodManager;

	private TouchScrollView mScrollView;
	private ScrollLayout mScrollLayout;
	private ScrollPageControlView mPageControl;
	private List<String> tags;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_modify_wish_activity);
		mWishDataBaseHelper = new WishDataBaseHelper(this);
		Bundle bd = getIntent().getExtras();
		isAdd = bd.getBoolean(BUNDLE_KEY_TYPE, true);
		if (!isAdd) {
			String wishId = bd.getString(BUNDLE_MODIFY_WISH_ID);
			// An id with no stored wish closes the screen before any view is set up.
			mWish = mWishDataBaseHelper.getWish(wishId);
			if (mWish == null) {
				ActivityUtil.goBack(this);
				return;
			}
			mSelectedName = mWish.getName();
			mSelectedTime = mWish.getEndTime();
			mSelectedAmount = mWish.getBudgetAmount();
			mSelectedImageUrl = mWish.getImageUrl();
			mSelectedTag = mWish.getTag();
		} else {
			// A missing template leaves the fields null or -1, so the form starts empty.
			WishTemplateBuilder.WishTemplate wishTemplate = (WishTemplateBuilder.WishTemplate) bd
					.getSerializable(BUNDLE_ADD_TEMPLATE);
			if (wishTemplate != null) {
				mSelectedName = wishTemplate.getName();
				mSelectedImageUrl = wishTemplate.getImageUrl();
				mSelectedTime = wishTemplate.getTime();
				mSelectedAmount = wishTemplate.getAmount();
				mSelectedTag = wishTemplate.getTag();
			}
		}

		// initView must come first, because refreshView writes into views and tag pages that it
		// creates.
		initView();
		refreshView();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Runs after onCreate, so these saved values replace whatever the template or database
		// supplied; refreshView then shows them again.
		mCameraImageUri = savedInstanceState.getParcelable("CameraImageUri");
		mSelectedName = savedInstanceState.getString("mSelectedName");
		mSelectedTag = savedInstanceState.getString("mSelectedTag");
		mSelectedTime = (Date) savedInstanceState
				.getSerializable("mSelectedTime");
		mSelectedAmount = savedInstanceState.getDouble("mSelectedAmount");
		mSelectedImageUrl = savedInstanceState.getString("mSelectedImageUrl");
		refreshView();
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("CameraImageUri", mCameraImageUri);

		// The name and tag text are read back from their views here, because typing does not
		// update these fields.
		mSelectedName = mNameEditText.getText().toString();
		outState.putString("mSelectedName", mSelectedName);

		outState.putSerializable("mSelectedTime", mSelectedTime);

		outState.putDouble("mSelectedAmount", mSelectedAmount);

		outState.putString("mSelectedImageUrl", mSelectedImageUrl);
		
		mSelectedTag = mTags.getText().toString();
		outState.putString("mSelectedTag", mSelectedTag);

	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		if (isAdd) {
			setHeader("添加梦想",this);
		} else {
			setHeader("编辑梦想",this);
		}
		mInputMethodManager=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		mNameEditText = (EditText) findViewById(R.id.name);
		mTags = (EditText) findViewById(R.id.tag);
		// Each edit reparses the text into selectTags and makes every page's adapter redraw, so
		// the checked tags follow what the user types.
		mTags.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// 根据输入的文本刷新所有标签页
				getTags(mTags.getText().toString());
				for (int i = 0; i < mScrollLayout.getChildCount(); i++) {
					((WishTagAdapter) ((AdapterView) mScrollLayout.getChildAt(i))
							.getAdapter()).notifyDataSetChanged();
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		mAmountTextView = (TextView) findViewById(R.id.amount);
		mTimeTextView = (TextView) findViewById(R.id.time);
		mImageView = (ImageView) findViewById(R.id.img);

		mNameEditText.setOnClickListener(this);
		mAmountTextView.setOnClickListener(this);
		mTimeTextView.setOnClickListener(this);
		mImageView.setOnClickListener(this);
		findViewById(R.id.save_wish).setOnClickListener(this);
		findViewById(R.id.select_template).setOnClickListener(this);
		findViewById(R.id.delete_wish).setOnClickListener(this);

		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mImageView
				.getLayoutParams();
		// The image height is set to the screen width minus 60dp; the params object is changed in
		// place without calling setLayoutParams.
		int width = UiUtils.getScreenWidth() - UiUtils.dp2px(this, 60);
		lp.height = width;

		// 实例化SelectPicPopupWindow
		mSelectPicPopupWindow = new SelectBudgetPicPopupWindow(this, this);

		// Add mode hides delete, so deleteWish, which relies on mWish, can only be reached while
		// editing.
		if (isAdd) {
			findViewById(R.id.footer_divider).setVisibility(View.GONE);
			findViewById(R.id.delete_wish).setVisibility(View.GONE);
		}

		// 初始换标签
				initWishTag();

	}

	/**
	 * Builds the fixed tag list and one grid page for every TAG_PAGE_SIZE tags, then links the
	 * pages to the page indicator.
	 */
	public void initWishTag() {

		tags = new ArrayList<String>();
		// Starts the selection over; refreshView or the TextWatcher fill it in again from the tag
		// text.
		selectTags = new ArrayList<String>();

		tags.add("理财");
		tags.add("创业");
		tags.add("财务自由");
		tags.add("年度目标");
		tags.add("子女");
		tags.add("教育");
		tags.add("结婚");
		tags.add("投资");
		tags.add("家庭");
		tags.add("奖励自己");
		tags.add("度假");
		tags.add("旅行");
		tags.add("放松心情");
		tags.add("代步");
		tags.add("生活");
		tags.add("三年计划");
		tags.add("五年计划");

	
		mScrollView = (TouchScrollView) findViewById(R.id.scroll_view);
		mScrollLayout = (ScrollLayout) findViewById(R.id.scroll_layout);
		mPageControl = (ScrollPageControlView) findViewById(R.id.scroll_page_control);

		mScrollLayout
				.setOnViewTouchListener(new ScrollLayout.onViewTouchListener() {

					@Override
					public void onViewTouch(boolean bTouch) {
						// While a tag page is being touched, the outer scroll view stops
						// intercepting touches, so horizontal paging is not taken over by vertical
						// scrolling.
						mScrollView.setInterceptTouchEvent(!bTouch);
					}
				});
		mScrollLayout.removeAllViews();
		mScrollLayout.setCurrentScreenIndex(0);
		// 设置页面的数量
		int pageNo = (int) Math.ceil(tags.size() / TAG_PAGE_SIZE);
		for (int i = 0; i < pageNo; i++) {
			// 创建GridView并且添加适配器
			BillCategoryGridView appPage = (BillCategoryGridView) LayoutInflater
					.from(this).inflate(R.layout.bill_edit_category_gridview,
							null);
			// Each adapter receives the whole tag list, its page index i and this activity as its
			// change listener.
			appPage.setAdapter(new WishTagAdapter(tags, this, i,this));
			// 决定列数
			appPage.setNumColumns(TAG_ROW_SIZE);
			appPage.setSelector(new ColorDrawable(Color.TRANSPARENT));

			mScrollLayout.addView(appPage);
		}
		mPageControl = (ScrollPageControlView) findViewById(R.id.scroll_page_control);
		mPageControl.bindScrollViewGroup(mScrollLayout);

	}

	private void refreshView() {
		// An empty name leaves the field as it is, and the cursor is then placed at the end of the
		// text.
		if (!TextUtils.isEmpty(mSelectedName)) {
			mNameEditText.setText(mSelectedName);
			mNameEditText.setSelection(mNameEditText.getText().length());
			
			
		}

		if (mSelectedAmount != -1)
			mAmountTextView.setText(Utils.formatMoney(mSelectedAmount));

		if (mSelectedTime != null) {
			// Counts the days from the start of today to the target date, shown as the remaining
			// days next to the date.
			int days = DateUtil.getDaysDiff(mSelectedTime,
					DateUtil.getDayStart(new Date()));
			String timeStr = DateUtil.dateToStr(mSelectedTime, "yyyy-MM-dd")
					+ " (剩余" + days + "天)";
			mTimeTextView.setText(timeStr);
		}
		
		// Only a non-empty tag replaces the text and re-syncs selectTags; the adapters are
		// refreshed for the same reason as in the TextWatcher.
		if(!TextUtils.isEmpty(mSelectedTag)){
			mTags.setText(mSelectedTag);
			getTags(mSelectedTag);
			for (int i = 0; i < mScrollLayout.getChildCount(); i++) {
				((WishTagAdapter) ((AdapterView) mScrollLayout.getChildAt(i))
						.getAdapter()).notifyDataSetChanged();
			}
			
		}

		ImageLoader.getInstance().displayImage(mSelectedImageUrl, mImageView,GlobalObject.wishImageOption);
	}

	/**
	 * 监听事件
	 */
	@Override
	public void onClick(View v) {

		// Clicks that UiUtils treats as a fast double click are dropped entirely.
		if (!UiUtils.isFastDoubleClick()) {
			switch (v.getId()) {
			case R.id.btn_left:
				onBackPressed();
				break;
			case R.id.delete_wish:
				showDeleteDialog();
				break;
			case R.id.select_template:
				ActivityUtil.next(this, SelectWishTemplateActivity.class, null,
						REQ_SELECT_TEMPLATE_CODE);
				break;

			case R.id.img:
				MobclickAgent.onEvent(this, "mm79");
				mInputMethodManager.hideSoftInputFromWindow(mNameEditText.getWindowToken(), 0);
				mSelectPicPopupWindow.showAtLocation(getWindow().getDecorView(),
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				break;
			case R.id.amount:
			{
				mInputMethodManager.hideSoftInputFromWindow(mNameEditText.getWindowToken(), 0);
				// The keyboard hands the entered string over as the clicked view's tag; an empty
				// or null tag leaves the amount unchanged.
				NumberKeyboardPopupWindow popupWindow=new NumberKeyboardPopupWindow(this, false, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Object value=v.getTag();
						if(value!=null&&!TextUtils.isEmpty((String)value)){
							// Stored as the entered value times 100, so "12.5" becomes 1250.0.
							mSelectedAmount=Double.parseDouble((String)value)*100;
							mAmountTextView.setText(Utils.formatMoney(mSelectedAmount));
						}
				
					}
				});
				popupWindow.showAtLocation(getWindow().getDecorView(),
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
				break;
			case R.id.time:
				MobclickAgent.onEvent(this, "mm78");
				mInputMethodManager.hideSoftInputFromWindow(mNameEditText.getWindowToken(), 0);
			
				showDatePicker();
				break;
			case R.id.save_wish:
				// The change message is sent after saveWish returns, whatever its outcome; when
				// mWish is set, it carries that wish's id.
				saveWish();
				if (mWish != null)
					DataChangeManager.getInstance().sendDataChangedMessage(
							4, mWish.getId());
				else
					DataChangeManager.getInstance().sendDataChangedMessage(4);

				break;

			default:
				break;
			}
		}
	}

	/**
	 * 删除梦想提示框
	 */
	private void showDeleteDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("删除");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteWish();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.setMessage("确认要删除该梦想吗？");
		builder.show();
	}

	/**
	 * 预期完成日期选择
	 */
	private void showDatePicker() {

		// The first six entries are dates relative to the end of today; the seventh opens a full
		// calendar picker.
		if (mTimeAlert == null) {
			String strings[] = new String[7];
			final Date timeOptions[] = new Date[7];
			strings[0] = "一月";
			strings[1] = "三月";
			strings[2] = "半年";
			strings[3] = "一年";
			strings[4] = "三年";
			strings[5] = "五年";
			strings[6] = "选择具体时间";
			Calendar calendar = Calendar.getInstance();
			calendar.setFirstDayOfWeek(Calendar.MONDAY);
			Date today = DateUtil.getDayEnd(new Date());
			calendar.setTime(today);
			// The offsets add up: +1 month, then +2 more gives 3 months, then +3 more gives 6
			// months.
			calendar.add(Calendar.MONTH, 1);
			timeOptions[0] = calendar.getTime();
			calendar.add(Calendar.MONTH, 2);
			timeOptions[1] = calendar.getTime();

			calendar.add(Calendar.MONTH, 3);
			timeOptions[2] = calendar.getTime();

			// The year options start again from today: +1 year, then +2 more gives 3 years, then
			// +2 more gives 5 years.
			calendar.setTime(today);
			calendar.add(Calendar.YEAR, 1);
			timeOptions[3] = calendar.getTime();

			calendar.add(Calendar.YEAR, 2);
			timeOptions[4] = calendar.getTime();

			calendar.add(Calendar.YEAR, 2);
			timeOptions[5] = calendar.getTime();

			String items[] = new String[7];
			SimpleDateFormat df = new SimpleDateFormat("(yyyy-MM-dd)");
			// Each preset label gets its date in parentheses; index 6 keeps its bare text.
			for (int i = 0; i < 7; i++) {
				if (i == 6)
					items[i] = strings[i];
				else
					items[i] = strings[i] + df.format(timeOptions[i]);
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (which != 6) {
						mSelectedTime = timeOptions[which];
						int days = DateUtil.getDaysDiff(mSelectedTime,
								DateUtil.getDayStart(new Date()));
						String timeStr = DateUtil.dateToStr(mSelectedTime,
								"yyyy-MM-dd") + " (剩余" + days + "天)";
						mTimeTextView.setText(timeStr);
					} else {
						showDatePickerDialog();
					}
				}
			});
			mTimeAlert = builder.create();
			mTimeAlert.setTitle("预期完成日期");
		}
		mTimeAlert.show();
	}

	private void showDatePickerDialog() {

		// The picker opens on the current selection, or on today if nothing is selected yet.
		Calendar calendar = Calendar.getInstance();
		if (mSelectedTime != null)
			calendar.setTime(mSelectedTime);
		datePickerDialog = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						// DatePicker months count from 0, hence the +1; for example, monthOfYear 0
						// becomes "-1-".
						Date time = DateUtil.strToDate(year + "-"
								+ (monthOfYear + 1) + "-" + dayOfMonth,
								"yyyy-MM-dd");
						// Moving to the end of the day lets today itself pass the add-mode check
						// against the current time.
						time = DateUtil.getDayEnd(time);
						// When editing, the limit is the wish's start time; when adding, it is
						// now. A rejected date shows a toast and leaves the dialog open.
						if (!isAdd && time.before(mWish.getStartTime())) {
							showToastMsg("预期完成时间不能在开始时间之前！");
						} else if (isAdd && time.before(new Date())) {
							showToastMsg("预期完成日期不能在今日之前！");
						} else {
							mSelectedTime = time;
							int days = DateUtil.getDaysDiff(mSelectedTime,
									DateUtil.getDayStart(new Date()));
							String timeStr = DateUtil.dateToStr(mSelectedTime,
									"yyyy-MM-dd") + " (剩余" + days + "天)";
							mTimeTextView.setText(timeStr);
							datePickerDialog.dismiss();
						}

					}
				}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DATE));
		datePickerDialog.show();
	}

	/**
	 * 保存梦想
	 */
	private void saveWish() {
		String nameStr = mNameEditText.getText().toString();
		
		// The name, amount and date are checked in that order; the first one missing shows a toast
		// and nothing is saved.
		if(TextUtils.isEmpty(nameStr)){
			showToastMsg("请输入梦想名称！");
		}else if (mSelectedAmount == -1) {
			showToastMsg("请输入预算金额！");
		}else if (mSelectedTime == null) {
			showToastMsg("请选择预期完成日期！");
		}else{
			if (isAdd) {
				// A new wish gets a UUID, uses its own id as its group id, is marked as a new
				// template type with an empty template id, and starts now.
				Wish wish = new Wish();
				wish.setId(Utils.getUUID());
				wish.setAccountId(UserManager.getUserId());
				wish.setName(nameStr);
				wish.setBudgetAmount(mSelectedAmount);
				wish.setImageUrl(mSelectedImageUrl);
				wish.setStartTime(new Date());
				wish.setEndTime(mSelectedTime);
				wish.setState(Wish.STATE_NORMAL);
				wish.setTemplateType(Wish.TEMPLATE_TYPE_NEW);
				wish.setTemplateId("");
				wish.setGroupId(wish.getId());
				// Both branches set syncState 1 before DataSync.startSendData runs.
				wish.setSyncState(1);
				// The raw tag text is stored, including the trailing separator that setTags
				// appends.
				wish.setTag(mTags.getText().toString());
				mWishDataBaseHelper.addOrUpdateWish(wish);
			} else {
				mWish.setName(nameStr);
				mWish.setBudgetAmount(mSelectedAmount);
				mWish.setImageUrl(mSelectedImageUrl);
				mWish.setEndTime(mSelectedTime);
				mWish.setSyncState(1);
				mWish.setTag(mTags.getText().toString());
				mWishDataBaseHelper.addOrUpdateWish(mWish);
			}

			DataSync.getInstance().startSendData(
					UserManager.getUserId());

			// Adding returns RESULT_OK to the caller; editing only goes back.
			if (isAdd) {
				ActivityUtil.goBackWithResult(this, RESULT_OK, null);
			} else {
				ActivityUtil.goBack(this);
			}
		}
	}

	/**
	 * 删除梦想
	 */
	private void deleteWish() {
		// The wish is marked through dataState 1 and written back with addOrUpdateWish instead of
		// having its row removed.
		mWish.setSyncState(1);
		mWish.setDataState(1);
		mWishDataBaseHelper.addOrUpdateWish(mWish);
		DataChangeManager.getInstance().sendDataChangedMessage(
				4, mWish.getId());
		DataSync.getInstance().startSendData(UserManager.getUserId());
		ActivityUtil.goBack(this);
	}

	// SD卡是否存在
	private void openMediaStore() {
		String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			try {
				// Even when picking from the gallery, a timestamped destination file is created
				// first; the crop step receives it as image-path.
				mCameraImageUri = Uri.fromFile(FileUtil.createSDFile(
						MmConfig.BILL_PHOTOPATH,
						DateUtil.getStringDate("yyyyMMddHHmmss") + ".jpg"));
			} catch (IOException e) {
				e.printStackTrace();
				showToastMsg("在存储卡中创建图片失败");
				return;
			}

			// The "noFaceDetection" extra is attached to the gallery pick intent.
			Intent intent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.putExtra("noFaceDetection", false);
			startActivityForResult(intent, REQ_PERSONAL_CENTER_PHOTO_CODE);
		} else {
			showToastMsg("存储卡已取出，拍照功能将暂不可用");
		}
	}

	// SD卡是否存在
	private void openCamera() {
		String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			try {
				mCameraImageUri = Uri.fromFile(FileUtil.createSDFile(
						MmConfig.BILL_PHOTOPATH,
						DateUtil.getStringDate("yyyyMMddHHmmss") + ".jpg"));
			} catch (IOException e) {
				e.printStackTrace();
				showToastMsg("在存储卡中创建图片失败");
				return;
			}
			Intent mIntent = new Intent("android.media.action.IMAGE_CAPTURE");
			// The camera writes its full-size image straight to the prepared file.
			mIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraImageUri);
			mIntent.putExtra("return-data", true);
			startActivityForResult(mIntent, REQ_PERSONAL_CENTER_CAPTURE_CODE);
		} else {
			showToastMsg("存储卡已取出，拍照功能将暂不可用");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQ_PERSONAL_CENTER_PHOTO_CODE) {
			// Forces the window out of full-screen after returning from the gallery.
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			if (resultCode == RESULT_OK && mCameraImageUri != null) {

				// A gallery result passes its own content uri as image-path-uri, alongside the
				// prepared file path.
				Uri mImageUri = data.getData();
				Intent mIntent = new Intent(this, CropImageActivity.class);
				mIntent.putExtra("image-path", mCameraImageUri.getPath());
				mIntent.putExtra("image-path-uri", mImageUri);
				mIntent.putExtra("rotate", false);
				mIntent.putExtra("scale", true);
				startActivityForResult(mIntent, REQ_PERSONAL_CENTER_CORP_CODE);
			}
		} else if (requestCode == REQ_PERSONAL_CENTER_CAPTURE_CODE) {
			if (resultCode == RESULT_OK && mCameraImageUri != null) {
				Intent mIntent = new Intent(this, CropImageActivity.class);
				mIntent.putExtra("image-path", mCameraImageUri.getPath());
				mIntent.putExtra("rotate", false);
				mIntent.putExtra("scale", true);
				startActivityForResult(mIntent, REQ_PERSONAL_CENTER_CORP_CODE);
			}
		} else if (requestCode == REQ_PERSONAL_CENTER_CORP_CODE) {
			if (resultCode == RESULT_OK && mCameraImageUri != null) {
				Bitmap mSelectedImage = ImageUtil.getImage(mCameraImageUri
						.getPath());
				mSelectedImageUrl = "file://" + mCameraImageUri.getPath();
				mImageView.setImageBitmap(mSelectedImage);
			}

		} else if (requestCode == REQ_SELECT_TEMPLATE_CODE) {

			if (resultCode == RESULT_OK) {
				WishTemplateBuilder.WishTemplate wishTemplate = (WishTemplateBuilder.WishTemplate) data
						.getSerializableExtra(BUNDLE_ADD_TEMPLATE);
				// A chosen template replaces every selected field, including the image and the
				// date.
				mSelectedName = wishTemplate.getName();
				mSelectedImageUrl = wishTemplate.getImageUrl();
				mSelectedTime = wishTemplate.getTime();
				mSelectedAmount = wishTemplate.getAmount();
				mSelectedTag = wishTemplate.getTag();
				// refreshView skips an empty tag, so the typed tags are cleared first.
				mTags.setText("");
				refreshView();
			}
		}
	}

	// 捕获返回按钮动作
	public void onBackPressed() {
		// Hides the soft keyboard before leaving, so it does not stay open over the previous
		// screen.
		mInputMethodManager.hideSoftInputFromWindow(mNameEditText.getWindowToken(), 0);
		ActivityUtil.goBack(this);
	}

	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}


	@Override
	public void onClickTake() {
		mSelectPicPopupWindow.dismiss();
		openCamera();

	}

	@Override
	public void onClickPick() {
		mSelectPicPopupWindow.dismiss();
		openMediaStore();

	}

	@Override
	public void onClickDefault() {
		mSelectPicPopupWindow.dismiss();
		// Clearing both fields means a later save stores a null image url.
		mCameraImageUri = null;
		mSelectedImageUrl = null;
		mImageView.setImageResource(R.drawable.wish_default_img);
	}
	
	
	/**
	 * 加载选中的标签
	 */
	public void setTags(){
		String tags="";
		
		for(String tag:selectTags){
			// Each tag is followed by a full-width comma, so [A, B] becomes "A，B，"; setText then
			// fires the TextWatcher, which parses the same list back.
			tags+=tag+"，";
			Log.i("ttt", tags);
		}
		mTags.setText(tags);
		mTags.setSelection(mTags.getText().toString().length());
	}
	/**
	 * 根据mTags的文本获取标签
	 */
	public void getTags(String text){
		// Splits on the full-width comma and drops empty pieces, so "A，，B，" gives [A, B];
		// duplicates are kept.
		selectTags.clear();
		 String[] tags=text.split("，");
		 for(int i=0;i<tags.length;i++){
			 if(!TextUtils.isEmpty(tags[i])){
				 selectTags.add(tags[i]);
			 }
			
		 }
	}

	@Override
	public void onChange(String tag, boolean isChecked) {
		MobclickAgent.onEvent(this, "mm76");
		if (isChecked) {
			// The tag is appended without checking whether it is already in the list.
			selectTags.add(tag);

		} else {
			// Removes only the first matching entry.
			if (selectTags.contains(tag))
				selectTags.remove(tag);
		}
		setTags();
	}
	
}
