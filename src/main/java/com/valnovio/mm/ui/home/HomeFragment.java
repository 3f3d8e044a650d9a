/*
 * Builds the home screen from local databases: a list header with total and divisible property,
 * the wish list (or a ViewSwitcher's empty-state child), this month's budget balance and up to
 * four recent life bills. onCreate makes the database helpers and the bill row holder;
 * onCreateView inflates the layout, gathers the four bill rows, runs initListView before the three
 * refresh methods that depend on its header views and adapter, and registers for data-change
 * callbacks that rerun those refreshes. While started with a non-empty wish list, a Timer ticks
 * each second and the Handler redraws the list on the UI thread.
 */
package com.valnovio.mm.ui.home;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.valnovio.mm.R;
import com.valnovio.mm.data.DataChangeManager;
import com.valnovio.mm.data.UserManager;
import com.valnovio.mm.db.BillCategoryBaseHelper;
import com.valnovio.mm.db.BillDataBaseHelper;
import com.valnovio.mm.db.BudgetDataBaseHelper;
import com.valnovio.mm.db.WishDataBaseHelper;
import com.valnovio.mm.listener.DataChangeListener;
import com.valnovio.mm.type.Bill;
import com.valnovio.mm.type.BillCategory;
import com.valnovio.mm.type.Budget;
import com.valnovio.mm.type.Wish;
import com.valnovio.mm.ui.BaseFragment;
import com.valnovio.mm.ui.adapter.WishHomeAdapter;
import com.valnovio.mm.ui.bill.BillEditActivity;
import com.valnovio.mm.ui.bill.BillInfoActivity;
import com.valnovio.mm.ui.budget.BudgetUtil;
import com.valnovio.mm.ui.life.LifeActivity;
import com.valnovio.mm.ui.property.PropertyActivity;
import com.valnovio.mm.ui.property.PropertyUtil;
import com.valnovio.mm.ui.wish.AddOrModifyWishActivity;
import com.valnovio.mm.ui.wish.WishInfoActivity;
import com.valnovio.mm.ui.wish.WishUtil;
import com.valnovio.mm.utils.ActivityUtil;
import com.valnovio.mm.utils.DateUtil;
import com.valnovio.mm.utils.UiUtils;
import com.valnovio.mm.utils.Utils;
import com.valnovio.mm.widget.HomeDrawer;
import com.valnovio.mm.widget.HomeListView;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 首页
 * 
 */
public class HomeFragment extends BaseFragment implements View.OnClickListener, DataChangeListener,
		HomeDrawer.OnDrawerCloseListener, HomeDrawer.OnDrawerOpenListener, AdapterView.OnItemClickListener,
		HomeListView.OnMyScrollListener {

	/**
	 * Header row added to the list; holds the property and divisible amounts and is the tap target
	 * for the property screen.
	 */
	private View mHeaderView;
	private HomeListView mListView;
	private ImageView mDrawerIconImageView;
	private HomeDrawer mSlidingDrawer;

	/**
	 * These four helpers are built once in onCreate and reused by every refresh.
	 */
	private WishDataBaseHelper mWishDataBaseHelper;
	private BillDataBaseHelper mBillDataBaseHelper;
	private BudgetDataBaseHelper mBudgetDataBaseHelper;
	private BillCategoryBaseHelper mBillCategoryBaseHelper;

	// wish part
	private ViewSwitcher mViewSwitcher;
	private TextView mPropertyTextView;
	private TextView mDivisibleTextView;
	private WishHomeAdapter mAdapter;
	private View mAddWishView;
	private RelativeLayout.LayoutParams mAddWishViewLayoutParams;
	/**
	 * Divisible amount from the latest refreshProperty call.
	 */
	private double mDivisible;

	// life part
	private TextView mLifeBudgetTitleTextView;
	private TextView mLifeBudgetBalanceTextView;
	/**
	 * The four fixed bill rows, in layout order bill0 to bill3; row i shows entry i of mBillList.
	 */
	private ArrayList<View> mBillViewList;
	/**
	 * Shared by all bill rows; refreshLife stores each row's Bill as its view tag, so the tag is
	 * read back here and passed under "bill".
	 */
	private View.OnClickListener mBillItemListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Bundle bd = new Bundle();
			bd.putSerializable("bill", (Serializable) v.getTag());
			ActivityUtil.next(getActivity(), BillInfoActivity.class, bd, -1);
		}
	};
	/**
	 * Result of the latest bill query, capped at four entries.
	 */
	private ArrayList<Bill> mBillList;
	/**
	 * Backing list handed to the adapter; refreshWish clears and refills it in place, so the
	 * adapter keeps the same reference.
	 */
	private ArrayList<Wish> mWishList = new ArrayList<Wish>();

	/**
	 * Drives the one-second list redraw; replaced in onStart and cancelled in onStop.
	 */
	private Timer mTimer;
	/**
	 * Created on the UI thread, so timer ticks end up redrawing the adapter there instead of on
	 * the Timer thread; the null check covers a tick arriving before initListView.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created here, not in onCreateView, because it outlives the view; onCreateView refills
		// it with the four views each time it runs.
		mBillViewList = new ArrayList<View>();
		mWishDataBaseHelper = new WishDataBaseHelper(getActivity());
		mBillDataBaseHelper = new BillDataBaseHelper(getActivity());
		mBudgetDataBaseHelper = new BudgetDataBaseHelper(getActivity());
		mBillCategoryBaseHelper = new BillCategoryBaseHelper(getActivity());

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.home_fragment, container, false);

		mListView = (HomeListView) mView.findViewById(R.id.list);
		mAddWishView = mView.findViewById(R.id.add_wish);

		mViewSwitcher = (ViewSwitcher) mView.findViewById(R.id.view_switcher);
		mLifeBudgetTitleTextView = (TextView) mView.findViewById(R.id.budget_title);
		mLifeBudgetBalanceTextView = (TextView) mView.findViewById(R.id.budget_balance);
		mDrawerIconImageView = (ImageView) mView.findViewById(R.id.drawer_icon);
		mSlidingDrawer = (HomeDrawer) mView.findViewById(R.id.slidingDrawer);
		mSlidingDrawer.setOnDrawerCloseListener(this);
		mSlidingDrawer.setOnDrawerOpenListener(this);

		// Clearing first keeps the list at exactly four rows when the view is rebuilt after
		// onDestroyView.
		mBillViewList.clear();
		mBillViewList.add(mView.findViewById(R.id.bill0));
		mBillViewList.add(mView.findViewById(R.id.bill1));
		mBillViewList.add(mView.findViewById(R.id.bill2));
		mBillViewList.add(mView.findViewById(R.id.bill3));

		mView.findViewById(R.id.more_life_bill).setOnClickListener(this);
		mView.findViewById(R.id.more_life_review).setOnClickListener(this);
		mView.findViewById(R.id.add_life_bill).setOnClickListener(this);

		mAddWishView.setOnClickListener(this);

		// Must come before the refreshes: refreshProperty writes to header text views and
		// refreshWish notifies mAdapter, both set up here.
		initListView();
		refreshProperty();
		refreshWish();
		refreshLife();

		// Paired with the unregister in onDestroyView, so callbacks only arrive while these views
		// exist.
		DataChangeManager.getInstance().registerDataChangeListener(this);
		return mView;
	}

	private void initListView() {
		mAdapter = new WishHomeAdapter(getActivity(), mWishList);

		mListView.setOnItemClickListener(this);
		LayoutInflater inflater = getActivity().getLayoutInflater();
		mHeaderView = inflater.inflate(R.layout.home_wish_list_header, null);
		mHeaderView.findViewById(R.id.property_wrap).setOnClickListener(this);
		mPropertyTextView = (TextView) mHeaderView.findViewById(R.id.property);
		mDivisibleTextView = (TextView) mHeaderView.findViewById(R.id.divisible);
		// Header and footer are added before setAdapter, which older Android releases require.
		mListView.addHeaderView(mHeaderView);
		View footer = inflater.inflate(R.layout.home_wish_list_footer, null);
		mListView.addFooterView(footer);
		mListView.setAdapter(mAdapter);
		mListView.setOnMyScrollListener(this);

		// Cached so onHeaderChange can move the add-wish button by editing these params directly.
		mAddWishViewLayoutParams = (RelativeLayout.LayoutParams) mAddWishView.getLayoutParams();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The header sits at position 0, so wish index is position minus one; position 3 opens
		// mWishList.get(2). The header (-1) and the footer (equal to size) fall outside and are
		// ignored.
		int i = position - 1;
		if (i < 0 || i >= mWishList.size()) {
			return;
		}
		String wishId = mWishList.get(i).getId();
		Bundle bd = new Bundle();
		bd.putString("BUNDLE_WISH_ID", wishId);
		ActivityUtil.next(getActivity(), WishInfoActivity.class, bd, -1);
	}

	/**
	 * Scroll callbacks required by the listener interface; nothing to do here.
	 */
	@Override
	public void onScrollUp() {

	}

	@Override
	public void onScrollDown() {

	}

	@Override
	public void onHeaderChange(int height) {
		// Keeps the add-wish button just below the list header, using the list's current header
		// height rather than the height argument; the guard skips calls before initListView.
		if (mAddWishViewLayoutParams != null && mAddWishView != null) {
			mAddWishViewLayoutParams.topMargin = mListView.getHeaderHeight();
			mAddWishView.requestLayout();
		}
	}

	/**
	 * Both amounts are for the current user, formatted without a unit and prefixed with a yuan
	 * sign.
	 */
	private void refreshProperty() {
		double property = PropertyUtil.getProperty(getActivity(), UserManager.getUserId());
		mPropertyTextView.setText("￥" + Utils.formatMoneyNoUnit(property));
		mDivisible = PropertyUtil.getDivisibleProperty(getActivity(), UserManager.getUserId());
		mDivisibleTextView.setText("￥" + Utils.formatMoneyNoUnit(mDivisible));
	}

	private void refreshWish() {
		mWishList.clear();
		// Null arguments load every wish of the user, which is then ordered by
		// WishUtil.comparator.
		mWishList.addAll(mWishDataBaseHelper.getWishList(UserManager.getUserId(), null, null, null));
		Collections.sort(mWishList, WishUtil.comparator);
		mAdapter.notifyDataSetChanged();

		// ViewSwitcher child 1 is the empty state; child 0 holds the list.
		if (mWishList.size() == 0) {
			mViewSwitcher.setDisplayedChild(1);
		} else {
			mViewSwitcher.setDisplayedChild(0);
		}
	}

	private void refreshLife() {
		// 生活预算
		mLifeBudgetTitleTextView.setText(DateUtil.dateToStr(new Date(), "MM月开支"));
		// Budget of the month containing now; balance is its amount minus what BudgetUtil counts
		// as spent, e.g. "3000" with 1200 spent shows 1800. No budget clears the text.
		Budget budget = mBudgetDataBaseHelper.getMonthBudget(new Date(), UserManager.getUserId());
		if (budget != null) {
			double balance = Double.parseDouble(budget.amount) - BudgetUtil.countSpended(budget);
			mLifeBudgetBalanceTextView.setText("预算余额￥" + Utils.formatMoneyNoUnit(balance));
		} else {
			mLifeBudgetBalanceTextView.setText("");
		}

		// 账单
		mBillList = mBillDataBaseHelper.getLifeBillListForHomeFragment(UserManager.getUserId(), 4);
		// Walks all four rows however many bills came back; with two bills, rows 0 and 1 are
		// filled and rows 2 and 3 blanked.
		for (int i = 0; i < mBillViewList.size(); i++) {
			View view = mBillViewList.get(i);
			TextView name = (TextView) view.findViewById(R.id.name);
			TextView amount = (TextView) view.findViewById(R.id.amount);
			TextView amount_short = (TextView) view.findViewById(R.id.amount_short);
			TextView address = (TextView) view.findViewById(R.id.address);
			TextView time = (TextView) view.findViewById(R.id.time);
			ImageView good_state = (ImageView) view.findViewById(R.id.good_state);

			// Rows past the end of the list get no click listener and empty text and icon.
			if (i > mBillList.size() - 1) {
				view.setOnClickListener(null);

				name.setText("");
				amount.setText("");
				amount_short.setText("");
				address.setText("");
				time.setText("");

				good_state.setImageBitmap(null);
				continue;
			}

			final Bill data = mBillList.get(i);
			view.setTag(data);
			view.setOnClickListener(mBillItemListener);

			// Category is looked up per user by the bill's category id; a missing one falls back
			// to the unknown-category label.
			BillCategory category = mBillCategoryBaseHelper.getBillCategoryById(UserManager.getUserId(),
					data.getCategory());
			if (category != null) {
				name.setText(category.getName());
			} else {
				name.setText("未知分类");
			}

			// Type "1" is drawn green; every other type red.
			if (data.getType().equals("1")) {
				amount.setTextColor(getActivity().getResources().getColor(R.color.text_green));
				amount_short.setTextColor(getActivity().getResources().getColor(R.color.text_green));
			} else {
				amount.setTextColor(getActivity().getResources().getColor(R.color.text_red));
				amount_short.setTextColor(getActivity().getResources().getColor(R.color.text_red));
			}
			String amountStr = data.getAmount();
			// Empty or zero amounts leave both fields blank; otherwise formatMoneyShort splits the
			// amount into two parts, the first shown with a yuan sign and the second in the short
			// field.
			if (TextUtils.isEmpty(amountStr) || Double.parseDouble(amountStr) == 0) {
				amount.setText("");
				amount_short.setText("");
			} else {
				String[] temp = Utils.formatMoneyShort(amountStr);
				amount.setText("￥" + temp[0]);
				amount_short.setText(temp[1]);
			}
			// Stored timestamp in yyyyMMddHHmmss form is shown as month.day and hour:minute.
			time.setText(DateUtil.format(data.getDate(), "yyyyMMddHHmmss", "MM.dd HH:mm"));
			// Empty addresses and the unknown-location placeholder hide the address view entirely.
			if (TextUtils.isEmpty(data.getAddress()) || data.getAddress().equals("未知位置")) {
				address.setText("");
				address.setVisibility(View.GONE);
			} else {
				address.setText(data.getAddress());
				address.setVisibility(View.VISIBLE);
			}
			// Value "0" shows the good icon, "1" the bad icon, and empty or any other value the
			// normal icon.
			if (TextUtils.isEmpty(data.getValue())) {
				good_state.setImageResource(R.drawable.main_normal1);
			} else if (data.getValue().equals("0")) {
				good_state.setImageResource(R.drawable.main_good1);
			} else if (data.getValue().equals("1")) {
				good_state.setImageResource(R.drawable.main_bad1);
			} else {
				good_state.setImageResource(R.drawable.main_normal1);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Cancelling any earlier timer keeps a single ticker running.
		if (mTimer != null) {
			mTimer.cancel();
		}
		// Ticks only start when wishes exist: first tick at once, then every 1000 ms.
		if (mWishList.size() != 0) {
			mTimer = new Timer();
			mTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					mHandler.sendEmptyMessage(0);
				}
			}, 0, 1000);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stops the redraw ticks while the fragment is not started.
		if (mTimer != null) {
			mTimer.cancel();
		}
	}

	@Override
	public void onDrawerClosed() {
		mDrawerIconImageView.setImageResource(R.drawable.home_bill_title_icon);
	}

	@Override
	public void onDrawerOpened() {
		mDrawerIconImageView.setImageResource(R.drawable.home_bill_title_icon_);
	}

	@Override
	public void onDestroyView() {
		// Unregistered before super, mirroring the register in onCreateView.
		DataChangeManager.getInstance().unregisterDataChangeListener(this);
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		// isFastDoubleClick filters rapid repeat taps before any screen is opened.
		if (!UiUtils.isFastDoubleClick()) {
			Bundle bd = new Bundle();
			switch (v.getId()) {
			case R.id.property_wrap:
				ActivityUtil.next(getActivity(), PropertyActivity.class);
				break;
			case R.id.add_wish:
				// Opens the wish editor with BUNDLE_KEY_TYPE true.
				bd.putBoolean("BUNDLE_KEY_TYPE", true);
				ActivityUtil.next(getActivity(), AddOrModifyWishActivity.class, bd, -1);
				break;

			case R.id.more_life_bill:
				// page 0 and page 1 pick which page LifeActivity opens on.
				bd.putInt("page", 0);
				ActivityUtil.next(getActivity(), LifeActivity.class, bd, -1);
				break;

			case R.id.more_life_review:
				bd.putInt("page", 1);
				ActivityUtil.next(getActivity(), LifeActivity.class, bd, -1);
				break;

			case R.id.add_life_bill:
				MobclickAgent.onEvent(getActivity(), "mm9");
				ActivityUtil.next(getActivity(), BillEditActivity.class);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onDataChanged(android.os.Message message) {
		refreshProperty();
		refreshLife();
		refreshWish();
	}
}
