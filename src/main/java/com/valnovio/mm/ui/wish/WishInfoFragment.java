/*
 * Shows one wish, found by the id in the fragment arguments, as a list header above that wish's
 * bills. The header holds the name, tags, summed amount, image, countdown and budget view. refresh
 * re-reads the wish and its bills from the two database helpers and repaints everything.
 * onCreateView calls it once, and the DataChangeManager registration makes every later change
 * message call it again. Confirming the finish dialog saves the wish as finished and sends a
 * change message, so the header switches to its finished layout by that same path. The countdown
 * is restarted in onResume and stopped in onPause.
 */
package com.valnovio.mm.ui.wish;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.valnovio.mm.R;
import com.valnovio.mm.data.DataChangeManager;
import com.valnovio.mm.data.UserManager;
import com.valnovio.mm.db.BillDataBaseHelper;
import com.valnovio.mm.db.WishDataBaseHelper;
import com.valnovio.mm.listener.DataChangeListener;
import com.valnovio.mm.service.DataSync;
import com.valnovio.mm.type.Bill;
import com.valnovio.mm.type.GlobalObject;
import com.valnovio.mm.type.Wish;
import com.valnovio.mm.ui.BaseFragment;
import com.valnovio.mm.ui.adapter.DayReviewAdapter;
import com.valnovio.mm.ui.adapter.MainRecordAdapter;
import com.valnovio.mm.ui.bill.BillInfoActivity;
import com.valnovio.mm.utils.ActivityUtil;
import com.valnovio.mm.utils.DateUtil;
import com.valnovio.mm.utils.UiUtils;
import com.valnovio.mm.utils.Utils;
import com.valnovio.mm.widget.CountDown;
import com.valnovio.mm.widget.WishBudget;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;

public class WishInfoFragment extends BaseFragment implements View.OnClickListener,
		MainRecordAdapter.OnClickItemListener, AdapterView.OnItemClickListener, DataChangeListener {
	private View mView;
	private WishDataBaseHelper mWishDataBaseHelper;
	private BillDataBaseHelper mBillDataBaseHelper;
	private ImageView mWishImageView;
	private LinearLayout mCountDownLinearLayout;
	private LinearLayout mWishBudgetLinearLayout;
	private TextView mNameTextView;
	private TextView mTagTextView;
	private TextView mFinishTimeTextView;
	private TextView mAmountTextView;
	private View mFinishIconView;
	private View mFinishView;
	private ListView mListView;
	private Wish mWish;
	private CountDown mCountDown;
	private WishBudget mWishBudget;
	/**
	 * Shared with mAdapter as its backing list, so refresh must fill this same instance rather
	 * than assign a new one.
	 */
	private ArrayList<Bill> mList = new ArrayList<Bill>();
	private DayReviewAdapter mAdapter;
	/**
	 * Read from the arguments in onCreateView; every reload in refresh goes by this id.
	 */
	private String mWishId;

	/**
	 * The system rebuilds the fragment through this constructor; the id comes from its arguments.
	 */
	public WishInfoFragment() {
	}

	/**
	 * Stores the id under WishInfoActivity.BUNDLE_WISH_ID so onCreateView can read it back;
	 * without these arguments getArguments in onCreateView has nothing to read.
	 */
	public static WishInfoFragment newInstance(String wish_id) {
		WishInfoFragment fragment = new WishInfoFragment();
		Bundle args = new Bundle();
		args.putString(WishInfoActivity.BUNDLE_WISH_ID, wish_id);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mWishId = getArguments().getString(WishInfoActivity.BUNDLE_WISH_ID);
		mView = inflater.inflate(R.layout.fragment_wish_info, container, false);
		mWishDataBaseHelper = new WishDataBaseHelper(getActivity());
		mBillDataBaseHelper = new BillDataBaseHelper(getActivity());
		// Loaded here as well as in refresh because CountDown and WishBudget below are built from
		// the wish before refresh first runs.
		mWish = mWishDataBaseHelper.getWish(mWishId);
		mListView = (ListView) mView.findViewById(R.id.list);
		// Inflated without a parent because ListView.addHeaderView attaches it.
		View listHeaderView = getActivity().getLayoutInflater().inflate(
				R.layout.wish_info_list_header, null);

		mWishImageView = (ImageView) listHeaderView
				.findViewById(R.id.wish_img);
		mCountDownLinearLayout = (LinearLayout) listHeaderView
				.findViewById(R.id.count_down);
		mWishBudgetLinearLayout = (LinearLayout) listHeaderView
				.findViewById(R.id.wish_budget);
		mNameTextView = (TextView) listHeaderView.findViewById(R.id.name);
		mTagTextView = (TextView) listHeaderView.findViewById(R.id.tag);
		mFinishTimeTextView = (TextView) listHeaderView
				.findViewById(R.id.finish_time);
		mAmountTextView = (TextView) listHeaderView.findViewById(R.id.amount);
		mFinishIconView = listHeaderView.findViewById(R.id.finish_img);
		mFinishView = listHeaderView.findViewById(R.id.finish);
		mFinishView.setOnClickListener(this);
		mCountDown = new CountDown(getActivity(), mWish.getEndTime(),
				mCountDownLinearLayout);
		mWishBudget = new WishBudget(getActivity(), mWish,
				mWishBudgetLinearLayout);

		mAdapter = new DayReviewAdapter(getActivity(), mList, this);

		View footer = inflater.inflate(R.layout.main_bill_list_footer, null);

		// Header and footer are added before setAdapter, which older Android versions require. The
		// header also shifts every bill's list position by one, which onItemClick undoes.
		mListView.addHeaderView(listHeaderView);
		mListView.addFooterView(footer);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);

		// Paired with the unregister in onDestroy; in between, every change message reaches
		// onDataChanged and so refresh.
		DataChangeManager.getInstance().registerDataChangeListener(this);

		refresh();

		return mView;
	}

	/**
	 * Re-reads the wish by mWishId and repaints both the header and the bill list.
	 */
	public void refresh() {
		mWish = mWishDataBaseHelper.getWish(mWishId);
		
		// A wish that is no longer found closes the screen instead of painting.
		if(mWish == null){
			ActivityUtil.goBack(getActivity());
		}else{
			mNameTextView.setText(mWish.getName());
			// Tags are stored joined by full-width commas, the form WishTemplateBuilder uses, and
			// shown separated by spaces instead.
			String tagStr = mWish.getTag().replace("，", " ");
			mTagTextView.setText(tagStr);
			double amout = mBillDataBaseHelper.countWishBillAmountSum(
					UserManager.getUserId(), mWishId, "2", null, null);
			mAmountTextView.setText(Utils.formatMoneyNoUnit(amout));
			
			// A normal wish shows the finish button and a running countdown. Any other state shows
			// the finish icon and date and stops the countdown.
			if(mWish.getState() == Wish.STATE_NORMAL ){
				mFinishIconView.setVisibility(View.GONE);
				mFinishTimeTextView.setVisibility(View.GONE);
				mFinishView.setVisibility(View.VISIBLE);
				mCountDownLinearLayout.setVisibility(View.VISIBLE);
				mCountDown.updateTime(mWish.getEndTime());
			}else{
				mFinishIconView.setVisibility(View.VISIBLE);
				mFinishTimeTextView.setVisibility(View.VISIBLE);
				mFinishView.setVisibility(View.GONE);
				mCountDownLinearLayout.setVisibility(View.GONE);
				mFinishTimeTextView.setText(DateUtil.dateToStr(mWish.getFinishTime(), "于yyyy.MM.dd达成"));
				mCountDown.stop();
			}
			
			// Cleared and refilled in place because mAdapter holds this same list;
			// notifyDataSetChanged then redraws the rows.
			mList.clear();
			mList.addAll(mBillDataBaseHelper.getBillList(UserManager.getUserId(), 1,
					mWishId, null, null));
			mAdapter.notifyDataSetChanged();
			mWishBudget.updateView(mWish);
			// ImageLoader fetches and sets the image asynchronously with the shared wish image
			// options.
			ImageLoader.getInstance().displayImage(mWish.getImageUrl(), mWishImageView, GlobalObject.wishImageOption);
		}
	}

	@Override
	public void onClick(View v) {
		// Drops rapid repeat taps so that one press cannot open two dialogs.
		if (UiUtils.isFastDoubleClick())
			return;
		switch (v.getId()) {
		case R.id.finish:
			AlertDialog.Builder builder = new AlertDialog.Builder(
					getActivity());
			builder.setTitle("确认");
			builder.setMessage("该梦想已达成？");
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					MobclickAgent.onEvent(getActivity(), "mm73");
					// The wish is saved before the change message goes out, so the refresh that
					// message triggers here reads the finished state. The sync call then starts
					// sending the current user's data.
					mWish.setState(Wish.STATE_FINISH);
					mWish.setFinishTime(new Date());
					mWish.setSyncState(1);
					mWishDataBaseHelper.addOrUpdateWish(mWish);
					DataChangeManager.getInstance().sendDataChangedMessage(4,
							mWish.getId());
					DataSync.getInstance().startSendData(UserManager.getUserId());
				}
			});
			builder.create().show();
			break;
		default:
			break;
		}
	}

	/**
	 * Required by MainRecordAdapter.OnClickItemListener; it does nothing on this screen.
	 */
	@Override
	public void onClickTitle(Date date, View v) {
	}

	/**
	 * Also required by the adapter listener and left empty here.
	 */
	@Override
	public void onClickShare(Bill bill, View v) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position 0 is the header, so position 1 maps to bill 0. The bound check drops the header
		// and also the footer, whose position is mList.size() + 1.
		int index = position - 1;
		if (index >= 0 && index < mList.size()) {
			Bill itemData = mList.get(index);
			Bundle bd = new Bundle();
			// The bill reaches BillInfoActivity as a Serializable extra under the key bill.
			bd.putSerializable("bill", itemData);
			ActivityUtil.next(getActivity(), BillInfoActivity.class, bd, -1);
		}
	}

	@Override
	public void onResume() {
		MobclickAgent.onResume(getActivity());
		// Restarts the countdown from the end time of the last loaded wish; onPause stops it so it
		// does not tick while the screen is hidden.
		mCountDown.updateTime(mWish.getEndTime());
		super.onResume();
	}

	@Override
	public void onPause() {
		mCountDown.stop();
		super.onPause();
		MobclickAgent.onPause(getActivity());
	}

	@Override
	public void onDestroy() {
		// Without this the manager would keep calling refresh on this destroyed fragment.
		DataChangeManager.getInstance().unregisterDataChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onDataChanged(Message message) {
		// The message contents are ignored, and any change reloads the whole screen.
		refresh();
	}
}
