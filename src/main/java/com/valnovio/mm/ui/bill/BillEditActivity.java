/*
 * Screen for entering a new bill or editing one passed in its intent: the amount is typed on a
 * custom keypad, and the form also holds the income or expense type, a mood value, the category,
 * date, place and an optional photo. Categories come from the local database, ranked by bill
 * counts over roughly the last thirty days and capped at 29 in use. They are shown as pages of ten
 * in a horizontal scroll layout, with a trailing "+" entry. When none exist locally they are
 * fetched from the server, stored and the load retried. initPageView fills the form and sets
 * mEditState, which saveBill uses to insert or update the bill before starting a data sync.
 */
package com.valnovio.mm.ui.bill;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.valnovio.mm.MmApplication;
import com.valnovio.mm.R;
import com.valnovio.mm.config.MmConfig;
import com.valnovio.mm.data.DataChangeManager;
import com.valnovio.mm.data.UserManager;
import com.valnovio.mm.datepicket.ScreenInfo;
import com.valnovio.mm.datepicket.WheelMain2;
import com.valnovio.mm.db.BillCategoryBaseHelper;
import com.valnovio.mm.db.BillDataBaseHelper;
import com.valnovio.mm.http.AsyncHttpResponseHandler;
import com.valnovio.mm.http.MmClientApi;
import com.valnovio.mm.http.RequestParams;
import com.valnovio.mm.parser.BillCategoryGroupParser;
import com.valnovio.mm.service.DataSync;
import com.valnovio.mm.type.Bill;
import com.valnovio.mm.type.BillCategory;
import com.valnovio.mm.type.BillCategoryGroup;
import com.valnovio.mm.type.GlobalObject;
import com.valnovio.mm.type.IType;
import com.valnovio.mm.ui.BaseActivity;
import com.valnovio.mm.ui.cropimage.CropImageActivity;
import com.valnovio.mm.utils.ActivityUtil;
import com.valnovio.mm.utils.DateUtil;
import com.valnovio.mm.utils.FileUtil;
import com.valnovio.mm.utils.ImageUtil;
import com.valnovio.mm.utils.UiUtils;
import com.valnovio.mm.utils.Utils;
import com.valnovio.mm.widget.BillCategoryGridView;
import com.valnovio.mm.widget.KeyboardPopupWindow;
import com.valnovio.mm.widget.ScrollLayout;
import com.valnovio.mm.widget.ScrollPageControlView;
import com.valnovio.mm.widget.SelectPicPopupWindow;
import com.valnovio.mm.widget.TouchScrollView;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener so one onClick switch serves the form buttons and also the photo
 * popup buttons, since SelectPicPopupWindow is given this activity as its listener.
 */
public class BillEditActivity extends BaseActivity implements OnClickListener {

	// 预算
	public static final String BUNDLE_KEY_WISH_ID = "WISH_ID";

	// 从账单列表传入单天账单的key
	public static final String KEY_BILL = "bill";
	// 从账单列表传入时间key
	public static final String KEY_BILL_DATE = "bill_date";
	// 从账单单天列表传入类型
	public static final String KEY_BILL_TYPE = "type";
	// 相册选图
	private static final int REQ_PERSONAL_CENTER_PHOTO_CODE = 500;
	// 拍照
	private static final int REQ_PERSONAL_CENTER_CAPTURE_CODE = 501;
	// 图片裁剪
	private static final int REQ_PERSONAL_CENTER_CORP_CODE = 502;
	// 添加分类
	private static final int REQ_ADD_CATEGORY = 503;

	// 图标按钮选择对话框
	private SelectPicPopupWindow mPopupWindow;
	// 照片路径
	protected Uri mCameraImageUri;

	/**
	 * Address text for a new bill; filled from the cached app location in initPageView and
	 * refreshed when the location listener fires, falling back to an unknown-place label with
	 * coordinates 0,0.
	 */
	private String mAddress;
	/**
	 * Bill time as yyyyMMddHHmmss; may arrive from the intent, otherwise it is set to now for a
	 * new bill or taken from the edited bill.
	 */
	private String mDate;
	/**
	 * Mood code, kept in step with the radio group and saved with the bill.
	 */
	private String mValue;
	/**
	 * Bill type, "1" income or "2" expense; it decides the title, the amount colour and which
	 * categories are queried.
	 */
	private String mBillType;
	private double mLongitude = 0d;
	private double mLatitude = 0d;
	// Registered on the app-wide location client for a new bill; taken off it at destroy.
	private BDLocationListener mLocationListener;
	private TouchScrollView mScrollView;
	private ScrollLayout mScrollLayout;
	private ScrollPageControlView pageControl;
	/**
	 * Entries backing every grid page: ranked real categories followed by exactly one "+" entry,
	 * which the click handlers find as the last element.
	 */
	private ArrayList<BillCategory> categorys;
	private BillCategory mOneLevelCategory;
	/**
	 * Float so the page-count division in initCategorys rounds up through Math.ceil instead of
	 * truncating.
	 */
	private static final float CATEGORY_PAGE_SIZE = 10f; // 每页个数
	private static final int CATEGORY_PAGE_ROW_SIZE = 5; // 每页横向的个数
	/**
	 * Selected category; the id must be non-null for saveBill to proceed, and each grid cell
	 * compares its id against it to decide the highlight.
	 */
	private String mCategoryID;
	private String mCategoryName;
	private Bill mBill;
	/**
	 * Cleared on the first window focus so the keypad opens by itself only once, and only for a
	 * new bill.
	 */
	private boolean isInit = true;

	// 预算ID
	private String mWishId;

	private RadioGroup rgValue;
	private WheelMain2 wheelMain;
	private TextView etAmount;
	/**
	 * Custom amount keypad; showKeyBoard creates a fresh one only when none is currently showing.
	 */
	private KeyboardPopupWindow mKeyPopupWindow;
	// 此数值说明界面以什么状态进入，新增或修改，修改为1，新增为0
	private int mEditState = 0;
	/**
	 * When true, the adapter scrolls the pager to the page holding the selected category as it
	 * draws that cell; resetCategory sets it.
	 */
	private boolean mResetPage = true;

	/**
	 * Keeps the target photo file across recreation, because the camera or gallery app may run
	 * long enough for this activity to be destroyed; onCreate restores it.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("CameraImageUri", mCameraImageUri);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 取Bundle中的数据
		if (getIntent() != null && getIntent().getExtras() != null) {
			Bundle bd = getIntent().getExtras();
			mBill = (Bill) bd.getSerializable(KEY_BILL);
			// A photo URI can be handed in by the caller; a saved instance value read below takes
			// precedence after recreation.
			mCameraImageUri = bd.getParcelable("imageUrl");
			mDate = bd.getString(KEY_BILL_DATE);
			mWishId = bd.getString(BUNDLE_KEY_WISH_ID, null);
		}
		if (savedInstanceState != null) {
			mCameraImageUri = (Uri) savedInstanceState.getParcelable("CameraImageUri");
		}

		setContentView(R.layout.bill_edit_activity);
		mScrollView = (TouchScrollView) findViewById(R.id.scroll_view);
		// 滚动列表
		mScrollLayout = (ScrollLayout) findViewById(R.id.scroll_layout);
		// While the category pager is being touched the outer scroll view stops intercepting, so
		// horizontal page swipes are not taken over as vertical scrolls.
		mScrollLayout.setOnViewTouchListener(new ScrollLayout.onViewTouchListener() {

			@Override
			public void onViewTouch(boolean touch) {
				mScrollView.setInterceptTouchEvent(!touch);
			}
		});
		// Pager height is two fifths of the screen width, room for two rows of five cells; integer
		// division, so a 1080 px screen gives 1080/5*2 = 432.
		int height = UiUtils.getScreenWidth() / 5 * 2;
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
		mScrollLayout.setLayoutParams(param);

		findViewById(R.id.title).setOnClickListener(this);
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.iv_img).setOnClickListener(this);
		findViewById(R.id.iv_sel_img).setOnClickListener(this);
		findViewById(R.id.iv_delete).setOnClickListener(this);
		findViewById(R.id.btn_sel_category).setOnClickListener(this);
		findViewById(R.id.tv_date).setOnClickListener(this);
		findViewById(R.id.btn_save).setOnClickListener(this);
		findViewById(R.id.btn_share).setOnClickListener(this);

		// 支出
		mBillType = "2";

		// 设置TextWatch监听
		setAmountEditTextListener();
		// 设置心情选择
		setRadioGroupListener();

		// Must run after setAmountEditTextListener, because getCategoryData recolours etAmount,
		// which is only looked up there.
		getCategoryData();
	}

	/**
	 * Builds categorys from the local ranking or, when that is empty, shows a waiting dialog and
	 * posts the user id to the server category endpoint; in every outcome initPageView and
	 * initCategorys end up running, so the form is filled only once categories are known.
	 */
	private void getCategoryData() {
		categorys = new ArrayList<BillCategory>();
		TextView title = (TextView) findViewById(R.id.title);
		// An edited income bill switches the type to income before the query so income categories
		// load; everything else starts as expense.
		if (mBill != null && mBill.getType().equals("1")) {
			title.setText("收入");
			mBillType = "1";
			etAmount.setTextColor(Color.parseColor("#00cc63"));
		} else {
			title.setText("支出");
			etAmount.setTextColor(Color.parseColor("#FD4A48"));
		}
		// 取得两级分类列表
		ArrayList<BillCategory> list = querySortCategory();
		if (list.size() > 0) {
			categorys.addAll(list);
			// 加上添加分类按钮
			BillCategory category = new BillCategory();
			// The "+" placeholder carries only a name; keeping it last lets index size-1 open the
			// add-category screen.
			category.setName("+");
			categorys.add(category);

			initPageView();
			// 显示分类列表
			initCategorys();
		} else {
			showWaiting("数据加载中...");
			// 从服务端获取数据并且缓存到本地
			JSONObject object = new JSONObject();
			try {
				object.put("user_id", UserManager.getUserId()); //用户id
				object.put("kind_type", ""); //账单类型,可为空

			} catch (JSONException e) {
				e.printStackTrace();
			}
			RequestParams params = new RequestParams();
			params.put("param", object.toString());
			MmClientApi.post(this, "userKind/listNew.do", params, new BillCategoryGroupParser(), new AsyncHttpResponseHandler() {
				@Override
				public void onFinish() {
					super.onFinish();
					// Dismisses the waiting dialog after both success and failure.
					stopWaiting();
				}

				@Override
				public void onSuccess(IType content) {
					super.onSuccess(content);
					BillCategoryGroup group = (BillCategoryGroup) content;
					BillCategoryBaseHelper helper = new BillCategoryBaseHelper(BillEditActivity.this);
					// Each received group is written through updateSync so the following local
					// query can find it.
					for (int i = 0; i < group.size(); i++) {
						// 插入本地数据库
						helper.updateSync(group.get(i));
					}
					// Recurses only when the local query now finds categories. Otherwise, or on a
					// failure, only the "+" button shows, so the request is not repeated.
					if (querySortCategory().size() > 0) {
						getCategoryData();
					} else {
						showToastMsg("数据异常");

						// No categories even after storing the response: only the "+" entry is
						// shown and the form has no selection.
						BillCategory category = new BillCategory();
						category.setName("+");
						categorys.add(category);

						initPageView();
						// 显示分类列表
						initCategorys();
					}

				}

				@Override
				public void onFailure(Throwable error, String content) {
					super.onFailure(error, content);
					showToastMsg("无法获取到分类，请检查网络连接");

					// Network failure leaves the same state as an empty response: just the "+"
					// entry.
					BillCategory category = new BillCategory();
					category.setName("+");
					categorys.add(category);

					initPageView();
					// 显示分类列表
					initCategorys();
				}
			});
		}
	}

	/**
	 * Fills the form. With mBill it copies the bill's fields into views and state and sets edit
	 * mode 1; without one it starts location, uses the last cached fix, and defaults to expense,
	 * now, normal mood and the top-ranked category with mode 0. Afterwards it shows the bill's
	 * photo or the passed-in one.
	 */
	private void initPageView() {
		ImageView ivImage = (ImageView) findViewById(R.id.iv_img);
		TextView tvCategory = (TextView) findViewById(R.id.tv_bill_category);
		TextView tvDate = (TextView) findViewById(R.id.tv_date);
		TextView tvAddress = (TextView) findViewById(R.id.tv_address);
		EditText etRemark = (EditText) findViewById(R.id.et_remark);
		if (mBill != null) {
			String amount = mBill.getAmount();
			// Stored amounts are cents without a decimal point, so a dot is inserted before the
			// last two digits: "1250" shows as "12.50". Two digits or fewer go through
			// Utils.formatMoney.
			if (amount.length() > 2) {
				etAmount.setText(amount.substring(0, amount.length() - 2)+"."+amount.substring(amount.length()-2, amount.length()));
			} else {
				etAmount.setText(Utils.formatMoney(amount));
			}
			BillCategoryBaseHelper helper = new BillCategoryBaseHelper(BillEditActivity.this);
			// 取得账单分类
			BillCategory ca = helper.getBillCategoryById(UserManager.getUserId(), mBill.getCategory());
			if (ca == null) {
				tvCategory.setText("未知类别");
			} else {
				tvCategory.setText(ca.getName());
				mCategoryName = ca.getName();
			}
			// Maps mood codes back to the buttons: "1" bad, "0" good, anything else normal.
			if (mBill.getValue().equals("1")) {
				RadioButton radioBad = (RadioButton) findViewById(R.id.rb_value_bad);
				radioBad.setChecked(true);
			} else if (mBill.getValue().equals("0")) {
				RadioButton radioGood = (RadioButton) findViewById(R.id.rb_value_good);
				radioGood.setChecked(true);
			} else {
				RadioButton radioNormal = (RadioButton) findViewById(R.id.rb_value_normal);
				radioNormal.setChecked(true);
			}
			// 日期显示为"yyyy-MM-dd HH:mm"格式
			tvDate.setText(DateUtil.format(mBill.getDate(), "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm"));
			tvAddress.setText(mBill.getAddress());
			etRemark.setText(mBill.getRemark1());
			mDate = mBill.getDate();
			mValue = mBill.getValue();
			mCategoryID = mBill.getCategory();
			mBillType = mBill.getType();
			mEditState = 1;
		} else {
			findViewById(R.id.iv_delete).setVisibility(View.GONE);
			// 定位初始化
			initLocation();
			// Uses whatever fix the app last cached; initLocation's listener overwrites these
			// fields when a newer fix arrives.
			BDLocation location = MmApplication.getInstance().mLocation;
			if (location == null || location.getDistrict() == null) {
				mAddress = "未知位置";
				tvAddress.setText(mAddress);
				mLongitude = 0d;
				mLatitude = 0d;
			} else {
				// Address text is the district followed by the street.
				mAddress = location.getDistrict() + location.getStreet();
				tvAddress.setText(mAddress);
				mLongitude = location.getLongitude();
				mLatitude = location.getLatitude();
			}

			mBillType = "2";
			if (TextUtils.isEmpty(mDate)) {
				// 日期改成"yyyyMMddHHmmss"格式
				mDate = DateUtil.dateToStr(DateUtil.getCurrentNow(), "yyyyMMddHHmmss");
			}
			// 日期显示为"yyyy.MM.dd HH:mm"格式
			tvDate.setText(DateUtil.format(mDate, "yyyyMMddHHmmss", "yyyy.MM.dd HH:mm"));
			mValue = "2";

			// 设置默认分类
			if (categorys.size() > 1) {
				tvCategory.setText(categorys.get(0).getName());
				mCategoryID = categorys.get(0).getId();
				mCategoryName = categorys.get(0).getName();
			} else {
				tvCategory.setText("选择分类");
				mCategoryID = null;
				mCategoryName = null;
			}
			mEditState = 0;
		}

		// 设置图片
		if (mBill != null || mCameraImageUri != null) {
			String localImage = null;
			if (mBill != null) {
				boolean isExistLocal = UiUtils.fileIsExists(mBill.getLocaleImage());
				if (isExistLocal) {
					localImage = mBill.getLocaleImage();
				} else if (!TextUtils.isEmpty(mBill.getServerImage())) {
					localImage = mBill.getServerImage();
				} else {
					localImage = mBill.getLocaleImage();
				}
			} else {
				localImage = "file://" + mCameraImageUri.getPath();
			}
			if (!TextUtils.isEmpty(localImage)) {
				findViewById(R.id.iv_sel_img).setVisibility(View.GONE);
				findViewById(R.id.iv_delete).setVisibility(View.VISIBLE);
				// Loaded asynchronously; on failure the delete button is hidden again and the
				// picker icon shown.
				ImageLoader.getInstance().displayImage(localImage, ivImage, new SimpleImageLoadingListener() {

					@Override
					public void onLoadingStarted(String s, View view) {
					}

					@Override
					public void onLoadingFailed(String s, View view, FailReason failReason) {
						findViewById(R.id.iv_delete).setVisibility(View.GONE);
						findViewById(R.id.iv_sel_img).setVisibility(View.VISIBLE);
					}

					@Override
					public void onLoadingComplete(String s, View view, Bitmap bitmap) {
						ImageView target = (ImageView) view;
						ViewGroup.LayoutParams lp = view.getLayoutParams();
						// Sizes the view to the screen width less 16 dp and keeps the bitmap's
						// aspect ratio: an 800x600 bitmap at width 1064 gets height 600*1064/800 =
						// 798.
						int bitmapWidth = UiUtils.getScreenWidth() - UiUtils.dp2px(MmApplication.getInstance(), 16f);
						lp.height = bitmap.getHeight() * bitmapWidth / bitmap.getWidth();
						lp.width = bitmapWidth;
						target.setImageBitmap(bitmap);
						target.setLayoutParams(lp);
					}

					@Override
					public void onLoadingCancelled(String s, View view) {

					}
				});
			} else {
				// An empty image string only hides the delete button.
				findViewById(R.id.iv_delete).setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Looks up etAmount, opens the custom keypad on tap instead of the soft keyboard, and trims
	 * the text on every change.
	 */
	private void setAmountEditTextListener() {
		etAmount = (TextView) findViewById(R.id.et_amount);
		etAmount.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 数值
				MobclickAgent.onEvent(BillEditActivity.this, "mm14");
				showKeyBoard();
			}
		});
		etAmount.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The integer part is capped at five digits: a sixth digit, or a dot after more
				// than five digits, is dropped by cutting the last character, so "123456" becomes
				// "12345". The setText call re-enters this watcher.
				String str = s.toString();
				if (str.contains(".")) {
					int index = str.indexOf(".");
					if (index > 5) {
						etAmount.setText(str.subSequence(0, s.length() - 1));
					}
				} else {
					if (str.length() > 5) {
						etAmount.setText(str.subSequence(0, s.length() - 1));
					}
				}
				// Normalises leading zeros, extra dots and extra decimals after each change.
				formatInput(etAmount);

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	/**
	 * Rewrites the text only when a rule changes it, then moves the caret to the end. With a dot,
	 * ".5" becomes "0.5", a second dot is removed ("1.2.3" becomes "1.23"), and decimals are cut
	 * to two ("1.234" becomes "1.23"). Without a dot a single leading zero is removed; because
	 * setText on etAmount re-triggers the watcher, "005" becomes "05" and then "5".
	 */
	public static void formatInput(TextView edit) {
		// 将开头输入的0删除掉
		String str = edit.getText().toString();
		String newstr = "" + str;
		if (!TextUtils.isEmpty(str)) {
			if (str.contains(".")) {
				int index = str.indexOf(".");
				if (index == 0) {
					newstr = "0" + str;
				}
				// 当只保留第一个.时
				int lastIndex = str.lastIndexOf(".");
				if (index != lastIndex) {
					newstr = str.substring(0, lastIndex) + str.substring(lastIndex + 1);
				}
				// 判断小数部分是否大于两位
				String[] temp2 = newstr.split("\\.");
				if (temp2.length == 2 && temp2[1].length() > 2) {
					newstr = temp2[0] + "." + temp2[1].substring(0, 2);
				}

				if (!newstr.equals(str)) {
					edit.setText(newstr);
					// Setting text resets the selection, so the caret is put back at the end when
					// the text supports spans.
					CharSequence text = edit.getText();
					if (text instanceof Spannable) {
						Spannable spanText = (Spannable) text;
						Selection.setSelection(spanText, text.length());
					}
				}
			} else {
				if (str.charAt(0) == '0' && str.length() > 1) {
					edit.setText(str.substring(1));
					CharSequence text = edit.getText();
					if (text instanceof Spannable) {
						Spannable spanText = (Spannable) text;
						Selection.setSelection(spanText, text.length());
					}
				}
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Fires on the first focus gain after layout, when the window is attached and a popup can
		// be shown; runs once and only for a new bill.
		if (isInit && mBill == null) {
			isInit = false;
			showKeyBoard();
		}
	}

	/**
	 * The keypad gets the current type and a callback to changeType, so toggling income or expense
	 * on it re-ranks the categories.
	 */
	private void showKeyBoard() {
		if (mKeyPopupWindow == null || !mKeyPopupWindow.isShowing()) {
			mKeyPopupWindow = new KeyboardPopupWindow(BillEditActivity.this, etAmount, mBillType, new OnClickListener() {
				@Override
				public void onClick(View v) {
					changeType();
				}
			});
			mKeyPopupWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		}
	}

	/**
	 * Toggles between expense "2" and income "1", recolours the amount and title, then reloads the
	 * categories of the new type and selects the top one.
	 */
	private void changeType() {
		TextView title = (TextView) findViewById(R.id.title);
		if (mBillType.equals("2")) {
			mBillType = "1";
			etAmount.setTextColor(Color.parseColor("#00cc63"));
			title.setText("收入");
		} else {
			mBillType = "2";
			etAmount.setTextColor(Color.parseColor("#FD4A48"));
			title.setText("支出");
		}
		// 重新调整分类
		resetCategory(true, true);
	}

	// 按最近30天的使用次数重新排列分类，每次切换重新计算。
	private void resetCategory(boolean resetCategory, boolean resetPage) {

		// The first flag decides whether the first entry becomes the selection; resetPage is
		// stored so the adapter knows whether to jump to the selected page. Callers that have just
		// set a specific selection pass false as the first flag.
		mResetPage = resetPage;
		// 取得两级分类列表
		ArrayList<BillCategory> list = querySortCategory();

		categorys.clear();
		categorys.addAll(list);
		// 加上添加分类按钮
		BillCategory category = new BillCategory();
		category.setName("+");
		categorys.add(category);
		if (resetCategory) {
			// When the list has no real categories, index 0 is the "+" entry.
			mCategoryID = categorys.get(0).getId();
			mCategoryName = categorys.get(0).getName();
		}
		TextView tvCategory = (TextView) findViewById(R.id.tv_bill_category);
		// Shows the current name even when the selection is kept, so a caller's fresh selection
		// appears.
		tvCategory.setText(mCategoryName);

		// 显示分类列表
		initCategorys();
	}

	/**
	 * Ranks the in-use categories of mBillType: caps them at 29, counts each one's bills between
	 * startDate and now, and sorts by count descending.
	 */
	private ArrayList<BillCategory> querySortCategory() {
		BillCategoryBaseHelper helper = new BillCategoryBaseHelper(BillEditActivity.this);
		BillDataBaseHelper mdb = new BillDataBaseHelper(BillEditActivity.this);
		// 取得已使用的分类列表
		ArrayList<BillCategory> list = helper.getTwoLevelUsedAllList(UserManager.getUserId(), mBillType);
		// 第29个以后的分类设为不使用
		if (list.size() > 29) {
			// Index 29 is the thirtieth category; it and every later one is marked unused and
			// pending sync, then the list is re-read so at most 29 remain.
			for (int i = 29; i < list.size(); i++) {
				BillCategory category = list.get(i);
				category.setUseState(0);
				category.setSyncState(1);
				helper.update(category);
			}
		}
		// 再次取得已使用的分类列表
		ArrayList<BillCategory> newList = helper.getTwoLevelUsedAllList(UserManager.getUserId(), mBillType);
		int[] clickNums = new int[newList.size()];
		// startDate is thirty days before the date getWeekOfDate returns, at 23:59:59; endDate is
		// the current time.
		String tempDate = DateUtil.getWeekOfDate(DateUtil.getStringDateShort(), 1);
		// 30天前日期
		String startDate = DateUtil.getNextDay(tempDate, "yyyyMMdd", -30) + "235959";
		String endDate = DateUtil.getStringDate("yyyyMMddHHmmss");

		for (int i = 0; i < clickNums.length; i++) {
			ArrayList<Bill> bills = mdb.getLifeBillListByCategory(UserManager.getUserId(), newList.get(i).getId(), startDate, endDate);
			clickNums[i] = bills.size();
		}
		// Exchange sort on the counts that swaps the category list in step, so each count stays
		// with its category: counts [1, 4, 2] end as [4, 2, 1].
		for (int i = 0; i < clickNums.length; i++) {
			for (int j = i + 1; j < clickNums.length; j++) {
				if (clickNums[i] < clickNums[j]) {
					int temp = clickNums[i];
					clickNums[i] = clickNums[j];
					clickNums[j] = temp;
					// 数据同时交换
					BillCategory category = newList.get(i);
					newList.set(i, newList.get(j));
					newList.set(j, category);
				}
			}
		}
		return newList;
	}

	private void setRadioGroupListener() {
		rgValue = (RadioGroup) findViewById(R.id.rg_value);
		rgValue.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// 心情
				MobclickAgent.onEvent(BillEditActivity.this, "mm22");
				// Mood codes saved with the bill: good "0", bad "1", normal "2".
				if (checkedId == R.id.rb_value_good) {
					mValue = "0";
				} else if (checkedId == R.id.rb_value_bad) {
					mValue = "1";
				} else {
					mValue = "2";
				}
			}
		});
	}

	/**
	 * Rebuilds every grid page from categorys: one five-column BillCategoryGridView per ten
	 * entries, so 23 entries give ceil(2.3) = 3 pages, the last holding three. Each adapter copies
	 * its slice when built, so this must run again after categorys changes.
	 */
	private void initCategorys() {

		mScrollLayout.removeAllViews();
		int pageNo = (int) Math.ceil(categorys.size() / CATEGORY_PAGE_SIZE);
		for (int i = 0; i < pageNo; i++) {
			BillCategoryGridView appPage = (BillCategoryGridView) LayoutInflater.from(this).inflate(R.layout.bill_edit_category_gridview, null);
			appPage.setAdapter(new CategoryAdapter(this, i));
			appPage.setNumColumns(CATEGORY_PAGE_ROW_SIZE);
			appPage.setSelector(new ColorDrawable(Color.TRANSPARENT));
			appPage.setOnItemClickListener(gridViewItemListener);
			appPage.setOnItemLongClickListener(gridviewLongListener);
			mScrollLayout.addView(appPage);// 添加页卡视图
		}
		// 初始化页标签
		pageControl = (ScrollPageControlView) findViewById(R.id.scroll_page_control);
		// Binding after the pages are added lets the indicator reflect the new page count.
		pageControl.bindScrollViewGroup(mScrollLayout);

	}

	public AdapterView.OnItemClickListener gridViewItemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

			// Converts the page-local position to an index in categorys: position 3 on page 2 is
			// 2*10+3 = 23. The last index is the "+" entry.
			final int index = (int) (mScrollLayout.getCurrentScreenIndex() * CATEGORY_PAGE_SIZE + position);
			if (index == categorys.size() - 1) {
				// 添加分类
				Intent intent = new Intent(BillEditActivity.this, CategorySelectActivity2.class);
				intent.putExtra("category_type", mBillType);
				startActivityForResult(intent, REQ_ADD_CATEGORY);
			} else {
				mCategoryID = categorys.get(index).getId();
				mCategoryName = categorys.get(index).getName();
				TextView title = (TextView) findViewById(R.id.tv_bill_category);
				title.setText(mCategoryName);
				// Every page is redrawn so the old highlight clears and the new one appears.
				for (int i = 0; i < mScrollLayout.getChildCount(); i++) {
					((CategoryAdapter) ((AdapterView<?>) mScrollLayout.getChildAt(i)).getAdapter()).notifyDataSetChanged();
				}
			}
		}
	};

	private AdapterView.OnItemLongClickListener gridviewLongListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			boolean result = false;
			// Same index conversion as the click listener; the result is true only for the "+"
			// entry.
			final int index = (int) (mScrollLayout.getCurrentScreenIndex() * CATEGORY_PAGE_SIZE + position);
			if (index == categorys.size() - 1) {
				// 添加分类
				Intent intent = new Intent(BillEditActivity.this, CategorySelectActivity2.class);
				intent.putExtra("category_type", mBillType);
				startActivityForResult(intent, REQ_ADD_CATEGORY);
				result = true;
			} else {
				editCategoryDialog(index);

			}
			return result;
		}
	};

	/**
	 * Requires a selected category, converts the amount text to cents and inserts or updates the
	 * bill according to mEditState, then starts a data sync; returns false only when no category
	 * is selected.
	 */
	private boolean saveBill() {
		boolean result = false;
		if (mCategoryID == null) {
			showToastMsg("请添加一个分类");
		} else {
			
			// 保存账单
			EditText etRemark = (EditText) findViewById(R.id.et_remark);
			String remark = etRemark.getText().toString();
			BillDataBaseHelper dbHelper = new BillDataBaseHelper(BillEditActivity.this);
			// 取录入金额
			hideSoftInput();
			String amount = etAmount.getText().toString();
			if (TextUtils.isEmpty(amount)) {
				amount = "0";
			} else {
				// Amount to cents: "12." gives "1200", "12.5" gives "1250" and "12.34" gives
				// "1234"; text without a dot gets "00" appended, so "12" gives "1200". Empty text
				// saves as "0".
				int i = amount.indexOf(".");
				if (i > 0) {
					if (i == amount.length() - 1) {
						amount = amount.replace(".", "") + "00";
					} else if (i == amount.length() - 2) {
						amount = amount.replace(".", "") + "0";
					} else {
						amount = amount.replace(".", "");
					}
				} else {
					amount = amount + "00";
				}
			}
			
			// mEditState comes from initPageView, so saving relies on the form having been filled.
			switch (mEditState) {
			case 0: // 新增
				// 构造bill
				mBill = new Bill();
				// New bills get a fresh UUID as cid, which the data-change message and the detail
				// screen use.
				mBill.setCid(Utils.getUUID());
				mBill.setType(mBillType);
				if (mCameraImageUri != null) {
					mBill.setLocaleImage("file://" + mCameraImageUri.getPath());
					mBill.setServerImage(null);
				}
				mBill.setAmount(amount);
				mBill.setCategory(mCategoryID);
				mBill.setDate(mDate);
				mBill.setAddress(mAddress);
				mBill.setLongitude(String.valueOf(mLongitude));
				mBill.setLatitude(String.valueOf(mLatitude));
				mBill.setValue(mValue);
				if (TextUtils.isEmpty(mDate)) {
					// 日期改成"yyyyMMddHHmmss"格式
					mDate = DateUtil.dateToStr(DateUtil.getCurrentNow(), "yyyyMMddHHmmss");
				}
				// A bill opened for a budget is tied to that id with budget type 1; otherwise the
				// budget id is the user id followed by the first six date characters, the yyyyMM
				// month.
				if (mWishId != null) {
					mBill.setBudgetType(1);
					mBill.setBudgetId(mWishId);
				} else {
					mBill.setBudgetType(0);
					String budgetStr = UserManager.getUserId() + mDate.substring(0, 6);
					mBill.setBudgetId(budgetStr);
				}
				mBill.setToAccount(UserManager.getUserId());
				// Sync state 1 marks the record as waiting to be sent; startSendData below pushes
				// it.
				mBill.setSyncState(1);
				mBill.setRemark1(remark);
				dbHelper.addBill(mBill);
				break;
			case 1: // 修改
				// Editing keeps the bill's id, place, budget and account; only the photo, type,
				// amount, category, date, mood and remark are replaced.
				if (mCameraImageUri != null) {
					mBill.setLocaleImage("file://" + mCameraImageUri.getPath());
					mBill.setServerImage(null);
				}
				mBill.setType(mBillType);
				mBill.setAmount(amount);
				mBill.setCategory(mCategoryID);
				mBill.setDate(mDate);
				if (TextUtils.isEmpty(mDate)) {
					// 日期改成"yyyyMMddHHmmss"格式
					mDate = DateUtil.dateToStr(DateUtil.getCurrentNow(), "yyyyMMddHHmmss");
				}
				mBill.setValue(mValue);
				mBill.setSyncState(1);
				mBill.setRemark1(remark);
				dbHelper.updateBill(mBill);
				break;
			}

			DataSync.getInstance().startSendData(UserManager.getUserId());
			result=true;
		}
		return result;
	}

	/** 打开存储图片 */
	private void openMediaStore() {
		// Creates a timestamped jpg under the bill photo folder as the crop target, then opens the
		// gallery picker; onActivityResult hands this path to the crop screen.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			try {
				mCameraImageUri = Uri.fromFile(FileUtil.createSDFile(MmConfig.BILL_PHOTOPATH, DateUtil.getStringDate("yyyyMMddHHmmss") + ".jpg"));
			} catch (IOException e) {
				e.printStackTrace();
				showToastMsg("在存储卡中创建图片失败");
			}
			final Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

			intent.putExtra("noFaceDetection", false);
			startActivityForResult(intent, REQ_PERSONAL_CENTER_PHOTO_CODE);
		} else {
			showToastMsg("存储卡已取出，拍照功能将暂不可用");
		}
	}

	/** 打开照相机 */
	private void openCamera() {
		// The camera writes straight into the new file through EXTRA_OUTPUT; if the file cannot be
		// created it returns without launching.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			try {
				mCameraImageUri = Uri.fromFile(FileUtil.createSDFile(MmConfig.BILL_PHOTOPATH, DateUtil.getStringDate("yyyyMMddHHmmss") + ".jpg"));
			} catch (IOException e) {
				e.printStackTrace();
				showToastMsg("在存储卡中创建图片失败");
				return;
			}
			final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraImageUri);

			intent.putExtra("return-data", true);
			startActivityForResult(intent, REQ_PERSONAL_CENTER_CAPTURE_CODE);
		} else {
			showToastMsg("存储卡已取出，拍照功能将暂不可用");
		}
	}

	/**
	 * Opens a wheel date-time picker starting at mDate or now, with years from 2000 to the current
	 * year. Confirming a future time only shows a message and keeps the old date; otherwise mDate
	 * takes the wheel value in yyyyMMddHHmmss.
	 */
	private void showCalendarDialog() {
		// 得到日历控件值
		Date selDate;
		if (TextUtils.isEmpty(mDate)) {
			selDate = new Date();
		} else {
			selDate = DateUtil.strToDate(mDate, "yyyyMMddHHmmss");
		}
		View timepickerview = LayoutInflater.from(this).inflate(R.layout.timepicker2, null);
		ScreenInfo screenInfo = new ScreenInfo(this);
		wheelMain = new WheelMain2(timepickerview, true);
		wheelMain.screenheight = screenInfo.getHeight();
		Calendar calendar = Calendar.getInstance();
		wheelMain.setStartYear(2000);
		wheelMain.setEndYear(calendar.get(Calendar.YEAR));
		calendar.setTime(selDate);
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DATE);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		wheelMain.initDateTimePicker(year, month, day, hour, minute);
		new AlertDialog.Builder(this).setTitle("选择时间").setView(timepickerview).setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Date date = DateUtil.strToDate(wheelMain.getTime(), "yyyyMMddHHmmss");
				Date now = DateUtil.getCurrentNow();
				if (date.getTime() > now.getTime()) {
					showToastMsg("选择时间不能大于当前时间");
				} else {
					mDate = wheelMain.getTime(); // 用getTime来获取并且加以格式化了
					TextView tvDate = (TextView) findViewById(R.id.tv_date);
					tvDate.setText(DateUtil.format(wheelMain.getTime(), "yyyyMMddHHmmss", "yyyy.MM.dd HH:mm"));
				}
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
	}

	@Override
	public void onClick(View v) {
		// 防止快速点击
		if (UiUtils.isFastDoubleClick()) {
			return;
		}

		switch (v.getId()) {
		case R.id.title: // 切换收支类型
			changeType();
			break;
		case R.id.btn_left: // 返回
			MobclickAgent.onEvent(this, "mm27");
			// An existing bill goes back to its detail screen with the possibly modified object
			// instead of only finishing.
			if (mBill != null) {
				Bundle bd = new Bundle();
				bd.putSerializable(KEY_BILL, mBill);
				ActivityUtil.next(this, BillInfoActivity.class, bd, -1, R.anim.in_from_left, R.anim.out_to_right);
				finish();
			} else {
				ActivityUtil.goBack(this);
			}

			break;
		case R.id.iv_img: // 弹出使用照片对话框
		case R.id.iv_sel_img:
			hideSoftInput(); // 隐藏键盘

			mPopupWindow = new SelectPicPopupWindow(this, this);
			mPopupWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

			break;
		case R.id.iv_delete: // 删除当前照片
			// Clearing the URI and the bill's image fields means the next save stores no photo.
			mCameraImageUri = null;
			ImageView ivImage = (ImageView) findViewById(R.id.iv_img);
			ivImage.setVisibility(View.GONE);
			ivImage.setImageBitmap(null);
			findViewById(R.id.iv_sel_img).setVisibility(View.VISIBLE);
			if (mBill != null) {
				mBill.setLocaleImage("");
				mBill.setServerImage(null);
			}
			findViewById(R.id.iv_delete).setVisibility(View.GONE);
			break;
		case R.id.tv_date:
			MobclickAgent.onEvent(this, "mm20");
			showCalendarDialog();
			break;
		case R.id.btn_share: { // 保存当前账单并分享
			MobclickAgent.onEvent(this, "mm26");
			// Saves first; only on success does it broadcast the change and open the detail screen
			// with the share flag.
			boolean result = saveBill();
			if (result) {
				DataChangeManager.getInstance().sendDataChangedMessage(2, mBill.getCid());
				Bundle bd = new Bundle();
				bd.putSerializable(KEY_BILL, mBill);
				bd.putBoolean("share", true);
				ActivityUtil.next(this, BillInfoActivity.class, bd, 0);
				finish();
			}
			break;
		}
		case R.id.btn_save: // 保存当前账单
			MobclickAgent.onEvent(this, "mm25");
			// On success it broadcasts the change, leaves the screen and then shows the budget
			// notification.
			if (saveBill()) {
				DataChangeManager.getInstance().sendDataChangedMessage(2, mBill.getCid());
				ActivityUtil.goBack(this);
				// 保存后马上获取预算
				GlobalObject.showBudgetNotification(this);
			}
			break;
		// These two ids belong to SelectPicPopupWindow's buttons, which call back into this
		// listener.
		case R.id.btn_take_photo: // 拍照
			MobclickAgent.onEvent(this, "mm23");
			mPopupWindow.dismiss(); // 隐藏弹出框
			openCamera();

			break;
		case R.id.btn_pick_photo: // 取相册
			MobclickAgent.onEvent(this, "mm24");
			mPopupWindow.dismiss(); // 隐藏弹出框
			openMediaStore();

			break;
		default:
			break;
		}

	}

	// 编辑分类
	private void editCategoryDialog(int index) {
		// Edit dialog for a category: delete marks it unused and pending sync and reloads the
		// grid, reselecting the top category if it was the selected one; modify opens the rename
		// dialog.
		View textEntryView = LayoutInflater.from(this).inflate(R.layout.bill_category_edit_select_dialog, null);
		final AlertDialog dlg = new AlertDialog.Builder(this).setView(textEntryView).setTitle("编辑分类").create();
		final BillCategory category = categorys.get(index);
		Button btnDelete = (Button) textEntryView.findViewById(R.id.btn_delete);
		btnDelete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 删除分类
				BillCategoryBaseHelper helper = new BillCategoryBaseHelper(BillEditActivity.this);
				category.setUseState(0);
				category.setSyncState(1);
				helper.update(category);
				if (category.getId().equals(mCategoryID)) {
					// 被删除项为当前选择项，重新设置当前选择项
					resetCategory(true, true);
				} else {
					resetCategory(false, true);
				}
				dlg.dismiss();
			}
		});

		Button btnModify = (Button) textEntryView.findViewById(R.id.btn_modify);
		// The modify button is hidden for categories whose kind id is non-empty and shorter than
		// five characters.
		if (!TextUtils.isEmpty(category.getKindId()) && category.getKindId().length() < 5) {
			btnModify.setVisibility(View.GONE);
		} else {
			btnModify.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// 编辑分类
					addCategoryDialog(category);
					dlg.dismiss();
				}
			});
		}
		dlg.show();
	}

	/**
	 * Lists the one-level categories of the current type; picking one makes bc its child, selects
	 * bc and starts a sync.
	 */
	private void selectOneLevelCategory(final BillCategory bc) {
		BillCategoryBaseHelper helper = new BillCategoryBaseHelper(BillEditActivity.this);
		final ArrayList<BillCategory> list = helper.getOneLevelList(UserManager.getUserId(), mBillType);
		String[] items = new String[list.size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = list.get(i).getName();
		}
		new AlertDialog.Builder(BillEditActivity.this).setTitle("把\"" + bc.getName() + "\"归类到").setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				BillCategoryBaseHelper helper = new BillCategoryBaseHelper(BillEditActivity.this);
				// A size above 29 means 29 real categories plus "+"; the last real one, at size-2,
				// is removed and marked unused to keep the cap.
				if (categorys.size() > 29) {
					BillCategory category = categorys.remove(categorys.size() - 2);
					category.setUseState(0);
					category.setSyncState(1);
					helper.update(category);
				}
				bc.setParentId(list.get(which).getId()); // 大类
				helper.update(bc);
				mCategoryID = bc.getId();
				mCategoryName = bc.getName();
				resetCategory(false, true);

				DataSync.getInstance().startSendData(UserManager.getUserId());
			}
		}).show();
	}

	// 添加分类
	private void addCategoryDialog(final BillCategory category) {
		// Add or rename dialog: a null category means add, otherwise rename. A failed insert or
		// rename shows an already-exists message and returns before dismissing, so the dialog
		// stays open for another name.
		final View textEntryView = LayoutInflater.from(this).inflate(R.layout.bill_category_add_dialog, null);
		String title = null;
		if (category == null) {
			title = "添加分类";
			// 添加分类
			MobclickAgent.onEvent(this, "mm54");
		} else {
			title = "修改分类";
			// 编辑分类
			MobclickAgent.onEvent(this, "mm17");
		}
		final EditText etName = (EditText) textEntryView.findViewById(R.id.et_name);
		if (category != null) {
			etName.setText(category.getName());
		}
		final AlertDialog dlg = new AlertDialog.Builder(this).setTitle(title).setView(textEntryView).create();
		Button cancelButton = (Button) textEntryView.findViewById(R.id.left);
		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 返回 将软键盘取消
				InputMethodManager imm = (InputMethodManager) BillEditActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(etName.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); // 隐藏键盘
				dlg.dismiss();
			}
		});

		Button okButton = (Button) textEntryView.findViewById(R.id.right);
		okButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// 确定
				EditText etName = (EditText) textEntryView.findViewById(R.id.et_name);

				String name = etName.getText().toString();
				// Empty names are rejected and the dialog stays open.
				if (TextUtils.isEmpty(name)) {
					showToastMsg("类别名称不能为空");
				} else {
					BillCategoryBaseHelper helper = new BillCategoryBaseHelper(BillEditActivity.this);
					if (category == null) {
						// 新增
						BillCategory bc = new BillCategory();
						bc.setId(Utils.getUUID());
						bc.setType(mBillType);
						bc.setToAccount(UserManager.getUserId());
						bc.setName(name);
						bc.setSyncState(1);
						// 是否在一级显示
						bc.setUseState(1);

						// 构造本地新增
						bc.setDataState(0);
						// The new category is placed under mOneLevelCategory.
						bc.setParentId(mOneLevelCategory.getId());
						if (helper.add(bc)) {
							mOneLevelCategory = null;
							mCategoryID = bc.getId();
							mCategoryName = bc.getName();
							resetCategory(false, true);
							DataSync.getInstance().startSendData(UserManager.getUserId());
						} else {
							showToastMsg("该分类已存在");
							return;
						}
					} else {
						// 修改
						// 设置数据为待发送状态
						category.setSyncState(1);
						category.setName(name);
						// A successful rename hides the keyboard, selects the category and reloads
						// the grid.
						boolean result = helper.updateName(category);
						if (result) {
							// 将软键盘取消
							InputMethodManager imm = (InputMethodManager) BillEditActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(etName.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); // 隐藏键盘
							mCategoryID = category.getId();
							mCategoryName = category.getName();
							resetCategory(false, true);
							DataSync.getInstance().startSendData(UserManager.getUserId());
						} else {
							showToastMsg("该分类已存在");
							return;
						}
					}
					dlg.dismiss();
				}
			}
		});
		dlg.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Photo flow: a picked image or a camera shot goes to CropImageActivity with the target
		// path, and only a successful crop shows the image. Each step requires mCameraImageUri,
		// which onSaveInstanceState keeps across recreation.
		if (requestCode == REQ_PERSONAL_CENTER_PHOTO_CODE) {
			// Forces the window out of full screen on return from the gallery.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN); // 强制非全屏
			if (resultCode == RESULT_OK && mCameraImageUri != null) {
				Uri imageUri = data.getData();
				Intent intent = new Intent(this, CropImageActivity.class);
				intent.putExtra("image-path", mCameraImageUri.getPath());
				intent.putExtra("image-path-uri", imageUri);
				intent.putExtra("rotate", false);
				intent.putExtra("scale", true); // 按比例裁剪图片
				startActivityForResult(intent, REQ_PERSONAL_CENTER_CORP_CODE);
			}
		} else if (requestCode == REQ_PERSONAL_CENTER_CAPTURE_CODE) {
			// 拍照
			if (resultCode == RESULT_OK && mCameraImageUri != null) {
				Intent intent = new Intent(this, CropImageActivity.class);
				intent.putExtra("image-path", mCameraImageUri.getPath());
				intent.putExtra("rotate", false);
				intent.putExtra("scale", true); // 按比例裁剪图片
				startActivityForResult(intent, REQ_PERSONAL_CENTER_CORP_CODE);
			}
		} else if (requestCode == REQ_PERSONAL_CENTER_CORP_CODE) {
			// 图片回显
			if (resultCode == RESULT_OK && mCameraImageUri != null) {
				showBillImage();
			}
		} else if (requestCode == REQ_ADD_CATEGORY) {
			// RESULT_OK returns a chosen category; if it was unused it is reactivated, with the
			// lowest-ranked one dropped when the cap of 29 is already reached, and it then becomes
			// the selection.
			if (resultCode == RESULT_OK) { // 新增
				BillCategoryBaseHelper helper = new BillCategoryBaseHelper(BillEditActivity.this);
				BillCategory bc = (BillCategory) data.getExtras().getSerializable("category");
				if (bc.getUseState() == 0) {
					bc.setUseState(1);
					bc.setSyncState(1);
					helper.update(bc);
					// 大于29个分类,把倒数第二个分类设为不使用
					if (categorys.size() > 29) {
						BillCategory category = categorys.remove(categorys.size() - 2);
						category.setUseState(0);
						category.setSyncState(1);
						helper.update(category);
					}
					DataSync.getInstance().startSendData(UserManager.getUserId());
				}
				mCategoryID = bc.getId();
				mCategoryName = bc.getName();
				resetCategory(false, true);
			} else if (resultCode == 1) { // 选取两级分类
				BillCategory bc = (BillCategory) data.getExtras().getSerializable("category");
				selectOneLevelCategory(bc);
			} else {
				// Any other result reloads the grid without jumping pages and keeps the current
				// selection.
				resetCategory(false, false);
			}

		}
	}

	/**
	 * Loads the cropped file, sizes the view to the screen width less 16 dp at the bitmap's aspect
	 * ratio, shows a resized copy and writes the loaded bitmap back to the same path; a failed
	 * write is only logged.
	 */
	private void showBillImage() {
		Bitmap mSelectedImage = ImageUtil.getImage(mCameraImageUri.getPath());
		ImageView ivImage = (ImageView) findViewById(R.id.iv_img);
		int bitmapWidth = UiUtils.getScreenWidth() - UiUtils.dp2px(this, 16f);
		ViewGroup.LayoutParams lp = ivImage.getLayoutParams();
		lp.height = mSelectedImage.getHeight() * bitmapWidth / mSelectedImage.getWidth();
		ivImage.setImageBitmap(ImageUtil.resetImage(mSelectedImage, bitmapWidth, lp.height));
		try {
			ImageUtil.saveBitmap(mCameraImageUri.getPath(), mSelectedImage);
		} catch (IOException e) {
			e.printStackTrace();
		}
		ivImage.setLayoutParams(lp);
		ivImage.setVisibility(View.VISIBLE);
		findViewById(R.id.iv_sel_img).setVisibility(View.GONE);
		findViewById(R.id.iv_delete).setVisibility(View.VISIBLE);
	}

	// 初始化定位
	private void initLocation() {
		// Requests GPS with full address data and no cache, so district and street can be filled.
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setServiceName("com.baidu.location.service_v2.9"); // 设置定位服务的包名
		option.setPoiExtraInfo(true); // 打开是否返回POI
		option.setAddrType("all"); // 设置地址信息，仅设置为“all”时有地址信息，默认无地址信息
		option.setPoiNumber(10);
		option.disableCache(true);
		// The client is app-wide; the listener stops it after the first fix and updates the
		// app-wide cached location that initPageView reads.
		LocationClient locClient = MmApplication.getInstance().mLocationClient;
		mLocationListener = new BDLocationListener() {

			@Override
			public void onReceivePoi(BDLocation location) {
			}

			@Override
			public void onReceiveLocation(BDLocation location) {
				// 更新当前保存的位置
				MmApplication.getInstance().mLocation = location;
				MmApplication.getInstance().mLocationClient.stop();
				TextView tvAddress = (TextView) findViewById(R.id.tv_address);
				// Same fallback as initPageView: a missing fix or district gives the unknown-place
				// label and 0,0.
				if (location == null || location.getDistrict() == null) {
					mAddress = "未知位置";
					tvAddress.setText(mAddress);
					mLongitude = 0d;
					mLatitude = 0d;
				} else {
					mAddress = location.getDistrict() + location.getStreet();
					mLongitude = location.getLongitude();
					mLatitude = location.getLatitude();
					tvAddress.setText(mAddress);
				}
			}
		};
		locClient.registerLocationListener(mLocationListener);
		locClient.setLocOption(option);
		locClient.start();
	}

	/**
	 * Adapter for one grid page; it copies its ten-entry slice of categorys when built, so changes
	 * to categorys only show after initCategorys creates new adapters.
	 */
	class CategoryAdapter extends BaseAdapter {

		private Context mContext;
		private ArrayList<BillCategory> mList;
		private int width;
		private int height;
		private int pageIndex;

		public CategoryAdapter(Context context, int page) {
			mContext = context;
			mList = new ArrayList<BillCategory>();
			pageIndex = page;
			int i = (int) (page * CATEGORY_PAGE_SIZE);
			int iEnd = (int) (i + CATEGORY_PAGE_SIZE);
			for (; i < categorys.size() && i < iEnd; i++) {
				mList.add(categorys.get(i));
			}
			// Square cells: the screen width less 40 dp, split across five columns.
			height = (UiUtils.getScreenWidth() - UiUtils.dp2px(context, 40f)) / 5;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null || view.getTag() == null) {
				view = LayoutInflater.from(mContext).inflate(R.layout.bill_category_item, null);
			}

			TextView tvName = (TextView) view.findViewById(R.id.tv_name);
			tvName.setText(mList.get(position).getName());
			// The selected category is drawn opaque, the others at alpha 120 and the "+" entry
			// grey; top-level entries are coloured by name, children by parent id.
			if (mCategoryID != null && mCategoryID.equals(mList.get(position).getId())) { // 如果是当前类别
				tvName.setTextColor(Color.parseColor("#ffffff"));
				GradientDrawable bgShape = (GradientDrawable) view.getBackground();
				bgShape.setAlpha(255);
				if (TextUtils.isEmpty(mList.get(position).getParentId())) {
					bgShape.setColor(mList.get(position).getColorForName());
				} else {
					bgShape.setColor(mList.get(position).getColorForParentId(mContext));
				}
				view.setPadding(8, 16, 8, 16);
				// Drawing the selected cell jumps the pager to its page unless mResetPage is false
				// or that page is already shown.
				if (mScrollLayout.getCurrentScreenIndex() != pageIndex && mResetPage) {

					mScrollLayout.scrollToScreen(pageIndex);
				}
			} else {
				if (mList.get(position).getName().equals("+")) {
					GradientDrawable bgShape = (GradientDrawable) view.getBackground();
					bgShape.setAlpha(255);
					bgShape.setColor(Color.parseColor("#cecece"));
				} else {
					tvName.setTextColor(Color.parseColor("#ffffff"));
					GradientDrawable bgShape = (GradientDrawable) view.getBackground();
					bgShape.setAlpha(120);
					if (TextUtils.isEmpty(mList.get(position).getParentId())) {
						bgShape.setColor(mList.get(position).getColorForName());

					} else {
						bgShape.setColor(mList.get(position).getColorForParentId(mContext));
					}
				}
				view.setPadding(8, 16, 8, 16);
			}

			AbsListView.LayoutParams param = new AbsListView.LayoutParams(height, height);
			view.setLayoutParams(param);
			return view;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key mirrors the title back button and is consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) { // 判断按键

			if (mBill != null) {
				Bundle bd = new Bundle();
				bd.putSerializable(KEY_BILL, mBill);
				ActivityUtil.next(this, BillInfoActivity.class, bd, -1, R.anim.in_from_left, R.anim.out_to_right);
				finish();
			} else {
				ActivityUtil.goBack(this);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);

		Bundle bd = getIntent().getExtras();
		// Counts the launch as coming from a notification when the intent carries that flag.
		if (bd != null && bd.getBoolean("isFromNotification", false)) {
			// 点击通知栏订阅的标签
			MobclickAgent.onEvent(this, "mm46");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Only a new bill registers a listener; removing it stops the app-wide client from calling
		// into this destroyed activity.
		if (mLocationListener != null) {
			MmApplication.getInstance().mLocationClient.unRegisterLocationListener(mLocationListener);
		}
		super.onDestroy();
	}
}
