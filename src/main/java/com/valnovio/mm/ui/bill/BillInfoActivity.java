/*
 * Shows one bill's details and lets the user edit, delete or share it. onCreate reads the bill and
 * a share flag from the intent extras and sets up a Share helper. The helper's callbacks close the
 * waiting indicator and report the result. refresh reloads the bill by id and fills the view
 * through ShareUtil. It runs on creation and again on every data-change message, since the
 * activity registers with DataChangeManager until onDestroy. Sina Weibo and QZone shares first
 * authorize, then hand off to ShareContentActivity, while WeChat Moments shares at once.
 */
package com.valnovio.mm.ui.bill;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.valnovio.mm.R;
import com.valnovio.mm.data.DataChangeManager;
import com.valnovio.mm.data.UserManager;
import com.valnovio.mm.db.BillDataBaseHelper;
import com.valnovio.mm.listener.DataChangeListener;
import com.valnovio.mm.service.DataSync;
import com.valnovio.mm.share.Share;
import com.valnovio.mm.share.ShareContent;
import com.valnovio.mm.share.ShareListener;
import com.valnovio.mm.type.Bill;
import com.valnovio.mm.type.SinaWeiboUser;
import com.valnovio.mm.ui.BaseActivity;
import com.valnovio.mm.utils.ActivityUtil;
import com.valnovio.mm.utils.LogTool;
import com.valnovio.mm.utils.ScreenShotUtils;
import com.valnovio.mm.utils.ShareUtil;
import com.valnovio.mm.utils.UiUtils;
import com.valnovio.mm.widget.SelectSharePopupWindow;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class BillInfoActivity extends BaseActivity implements View.OnClickListener, DataChangeListener {
    private static final String KEY_BILL = "bill";
    private Bill mBill;
    private ShareContent content;
    private SelectSharePopupWindow mSharePopupWindow;
    private boolean isShare;
    /**
     * One-shot guard: only the first focus change may open the share popup. By then the window is
     * attached, which showAtLocation on the decor view needs.
     */
    private boolean isDO = true;
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // isDO is cleared even when no share was asked for, so later focus changes never open the
        // popup.
        if (isDO) {
            if (isShare){
                mSharePopupWindow = new SelectSharePopupWindow(this, this);
                mSharePopupWindow.showAtLocation(this.getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
            isDO = false;
        }
        super.onWindowFocusChanged(hasFocus);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogTool.i("onCreateTime="+System.currentTimeMillis());
        setContentView(R.layout.bill_info_activity);
        
        // Extras must exist and hold a Bill under "bill", otherwise this throws. The "share" flag
        // defaults to false.
        mBill = (Bill) getIntent().getExtras().getSerializable(KEY_BILL);
        isShare = getIntent().getExtras().getBoolean("share", false);

        findViewById(R.id.btn_delete).setOnClickListener(this);
        findViewById(R.id.btn_edit).setOnClickListener(this);
        findViewById(R.id.btn_share).setOnClickListener(this);
        
        // This layout is the area captured by ScreenShotUtils before each share.
        shareView = findViewById(R.id.category_layout);
        
        share = new Share(this);
        share.setShareListener(new ShareListener(){

            @Override
            public void shareErro(String erro) {
                stopWaiting();
                showToastMsg(erro);
            }

            @Override
            public void shareComplete() {
                stopWaiting();
                showToastMsg("分享成功");
            }

            @Override
            public void shareCancel() {
                stopWaiting();
            }

            @Override
            public void friendslistErro() {
                
            }

            public void friendslistComplete(List<SinaWeiboUser> weiboUsers) {
                
            }

            @Override
            public void authorizeComplete(Platform platform) {
                stopWaiting();
                // QZone sends PlatformFlag 0 and any other platform sends 1. The content and bill
                // come from the fields set in onClick before authorize was called, and this
                // activity then finishes.
                Bundle bd=new Bundle();
                if(platform.getName().equals(QZone.NAME)){
                    bd.putInt("PlatformFlag", 0);
                }else{
                    bd.putInt("PlatformFlag", 1);
                }
                bd.putSerializable("content", content);
                bd.putSerializable("bill", mBill);
                ActivityUtil.next(BillInfoActivity.this, ShareContentActivity.class,bd, 0);
                BillInfoActivity.this.finish();
            }

            @Override
            public void authorizeCancel() {
                stopWaiting();
            }

            @Override
            public void authorizeErro() {
                stopWaiting();
                showToastMsg("分享失败");
            }});
        // Starts as an empty placeholder. Each share button replaces it with content built for its
        // platform.
        content = new ShareContent();
        refresh();

        DataChangeManager.getInstance().registerDataChangeListener(this);
    }

    private void refresh() {
        // The header uses the bill passed in before the reload. Type "2" gives the expense label,
        // and any other value gives the income label.
        setHeader((mBill.getType().equals("2") ? "支出" : "收入") , this);

        BillDataBaseHelper dbHelper = new BillDataBaseHelper(this);
        // The bill is reloaded by cid so that changes saved elsewhere show up. A null result means
        // the row is gone, and the activity goes back without filling the view.
        mBill = dbHelper.getBillById(mBill.getCid());
        if(mBill == null){
            ActivityUtil.goBack(this);
            return;
        }
        ShareUtil.setBillInfo(mBill, BillInfoActivity.this);
    }

    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
    
    @Override
    public void onClick(View v) {

        // Clicks that come too close together are dropped for every button, including the popup's
        // share buttons.
        if(!UiUtils.isFastDoubleClick()){
            switch (v.getId()) {
            case R.id.btn_left:
                ActivityUtil.goBack(BillInfoActivity.this);
                break;
            case R.id.btn_delete:
                MobclickAgent.onEvent(BillInfoActivity.this, "mm12");
                showDeleteDialog();
                break;
            case R.id.btn_edit:
                MobclickAgent.onEvent(BillInfoActivity.this, "mm11");
                Bundle bd = new Bundle();
                bd.putSerializable(KEY_BILL, mBill);
                ActivityUtil.next(BillInfoActivity.this, BillEditActivity.class, bd, -1);
                BillInfoActivity.this.finish();
                break;
                
            case R.id.btn_share:
                MobclickAgent.onEvent(BillInfoActivity.this, "mm13");
                // The popup gets this activity as its click listener, so the share_to_* ids below
                // arrive in this same switch.
                mSharePopupWindow = new SelectSharePopupWindow(this, this);
                mSharePopupWindow.showAtLocation(this.getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                break;
                
            case R.id.share_to_sina:
                // The bill view is captured and the popup closed before the Sina content is built.
                // The share itself happens only after authorizeComplete.
                ScreenShotUtils.shotView(shareView);
                mSharePopupWindow.dismiss();
                content= ShareUtil.initShareContent(BillInfoActivity.this, mBill, SinaWeibo.NAME);
                showWaiting("分享中...");
                share.authorize(SinaWeibo.NAME);
                break;
                
            
            case R.id.share_to_friend_circle:
                ScreenShotUtils.shotView(shareView);
                MobclickAgent.onEvent(BillInfoActivity.this, "mm29");
                mSharePopupWindow.dismiss();
                showWaiting("分享中...");
                content= ShareUtil.initShareContent(BillInfoActivity.this, mBill, WechatMoments.NAME);
                // WeChat Moments skips authorization. shareComplete or shareErro later closes the
                // waiting indicator.
                share.share(content);
                break;
            case R.id.share_to_qqzone:
                ScreenShotUtils.shotView(shareView);
                mSharePopupWindow.dismiss();
                content.setPlatform_name(QZone.NAME);
                content= ShareUtil.initShareContent(BillInfoActivity.this, mBill, QZone.NAME);
                showWaiting("分享中...");
                // As with Sina, only authorization starts here, and authorizeComplete opens
                // ShareContentActivity with flag 0.
                share.authorize(QZone.NAME);
                break;
            }
        }
    }
    
    private void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(BillInfoActivity.this);
        builder.setTitle("删除");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                BillDataBaseHelper dbHelper = new BillDataBaseHelper(BillInfoActivity.this);
                // The row is updated, not removed: sync state 1 and data state 1 are written, then
                // DataSync starts for the current user.
                mBill.setSyncState(1);
                mBill.setDataState(1);
                dbHelper.updateBill(mBill);
                
                //发到服务器
                DataSync.getInstance().startSendData(UserManager.getUserId());
                // Listeners get change code 2 with the bill's cid before this screen goes back.
                DataChangeManager.getInstance().sendDataChangedMessage(2 , mBill.getCid());
                ActivityUtil.goBack(BillInfoActivity.this);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setMessage("确认要删除记录吗？");
        builder.show();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onDestroy() {
        // Unregistering before super keeps the singleton manager from calling refresh on, or
        // holding, a destroyed activity.
        DataChangeManager.getInstance().unregisterDataChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onDataChanged(Message message) {
        refresh();
    }
    private View shareView;
    private Share share;
}
