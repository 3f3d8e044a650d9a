/*
 * Fetches all of the logged-in user's records while showing progress, then moves on to the next
 * screen. onCreate makes a first attempt and registers for data-change messages. trySync either
 * starts the DataSync fetch with a spinning refresh view, or shows a no-network state with a retry
 * button. Results arrive in onDataChanged: code 0 navigates to the guide or main screen, and code
 * 1 shows a failure state with retry. The listener is removed in onDestroy, and a first back press
 * is swallowed so the screen cannot be left mid-sync.
 */
package com.valnovio.mm.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.valnovio.mm.R;
import com.valnovio.mm.data.DataChangeManager;
import com.valnovio.mm.data.UserManager;
import com.valnovio.mm.listener.DataChangeListener;
import com.valnovio.mm.service.DataSync;
import com.valnovio.mm.ui.guide.GuideActivity;
import com.valnovio.mm.ui.home.MainActivity;
import com.valnovio.mm.ui.wish.WishUtil;
import com.valnovio.mm.utils.ActivityUtil;
import com.valnovio.mm.utils.NetworkUtil;

public class DataSyncActivity extends BaseActivity  implements DataChangeListener {
	private TextView mSyncState;
	private TextView mSyncMsg;
	private Button mSyncBtn;
	private View mRefreshView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sync_data);
		
		mSyncState = (TextView)findViewById(R.id.sync_state);
		mSyncMsg = (TextView)findViewById(R.id.sync_msg);
		mSyncBtn = (Button)findViewById(R.id.sync_btn);
		mSyncBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				trySync();
			}
		});
		mRefreshView = findViewById(R.id.refresh);
		
		// The first attempt starts at once; the retry button calls the same method.
		trySync();
		
		DataChangeManager.getInstance().registerDataChangeListener(this);
	}

	private void trySync() {
		// Without a connection no fetch is started, and the message and retry button are shown
		// instead.
		if(NetworkUtil.isConnect(DataSyncActivity.this)) {
			DataSync.getInstance().startGetAllData(UserManager.getUserId());
			mSyncState.setText("正在同步获取记录");
			mSyncState.setTextColor(Color.parseColor("#0096E1"));
			mSyncMsg.setVisibility(View.GONE);
			mSyncBtn.setVisibility(View.GONE);
			
			// The rotation repeats until onDataChanged clears it on success or failure.
			mRefreshView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate_repeat_clockwise));
		} else {
			mSyncState.setText("无网络");
			mSyncState.setTextColor(Color.parseColor("#FA7D64"));
			mSyncMsg.setText("需联网获取记录,请检查你的网络");
			mSyncMsg.setVisibility(View.VISIBLE);
			mSyncBtn.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onDataChanged(Message message) {
		// Message codes other than 0 and 1 are ignored.
		switch (message.what) {
			// sync finished
			case 0:
				showToastMsg("同步成功");
				mRefreshView.clearAnimation();
				goMainActivity();
				break;
			// sync failed
			case 1:
				mSyncState.setText("同步记录失败");
				mSyncState.setTextColor(Color.parseColor("#FA7D64"));
				mSyncMsg.setVisibility(View.GONE);
				// The retry button is shown again so the user can call trySync.
				mSyncBtn.setVisibility(View.VISIBLE);
				mRefreshView.clearAnimation();
				break;
		}
	}

	@Override
	public void onDestroy() {
		DataChangeManager.getInstance().unregisterDataChangeListener(this);
		super.onDestroy();
	}
	
	private void goMainActivity() {
		// Goes to the guide screen when WishUtil reports the wish guide as open, otherwise to the
		// main screen; the same choice is made after login.
		if(WishUtil.isOpenWishGuide()) {
			ActivityUtil.next(this, GuideActivity.class, R.anim.fade_in,
					R.anim.fade_out, true);
		} else {
			ActivityUtil.next(this, MainActivity.class, R.anim.fade_in,
					R.anim.fade_out, true);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event (repeat count 0) is consumed. Returning true stops the default
		// finish, while held-key repeats fall through to super.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
