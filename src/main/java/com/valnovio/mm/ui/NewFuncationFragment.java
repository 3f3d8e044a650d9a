/*
 * Fragment that shows a grid of six feature suggestions. Tapping the last item opens
 * OtherFeedbackActivity for free-form feedback. Tapping any other item sends its text, with a
 * fixed prefix, as a user reply in the feedback agent's default conversation, under a sending
 * dialog. When the conversation sync reports a developer reply, the dialog is stopped and a
 * thank-you toast is shown.
 */
package com.valnovio.mm.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.valnovio.mm.R;
import com.valnovio.mm.type.FeedbackItem;
import com.valnovio.mm.ui.adapter.FeedbackAdapter;
import com.valnovio.mm.utils.ActivityUtil;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.DevReply;
import com.umeng.fb.model.Reply;

import java.util.ArrayList;
import java.util.List;

public class NewFuncationFragment extends BaseFragment {
	private View mView;
	private GridView mProblemReport;
	private List<FeedbackItem> items;
	private FeedbackAdapter mFbAdapter;
	private Conversation con;
	private FeedbackAgent agent;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_problem_report, container, false);
		mProblemReport = (GridView) mView.findViewById(R.id.problem_report);
		// The list is rebuilt each time the view is created. Its order matters, because the last
		// entry opens a different screen.
		items = new ArrayList<FeedbackItem>();
		items.add(new FeedbackItem(R.drawable.bill_cat_icon_moive, "管理规划将要花的钱"));
		items.add(new FeedbackItem(R.drawable.bill_cat_icon_app, "将特定规划的账区分开"));
		items.add(new FeedbackItem(R.drawable.bill_cat_icon_shop, "基金理财"));
		items.add(new FeedbackItem(R.drawable.bill_cat_icon_cater, "看看我在朋友中花钱的状况"));
		items.add(new FeedbackItem(R.drawable.bill_cat_icon_fruits, "自定短信入账"));
		items.add(new FeedbackItem(R.drawable.bill_cat_icon_normal, "其他功能"));
		
		mFbAdapter = new FeedbackAdapter(items, getActivity());
		mProblemReport.setAdapter(mFbAdapter);
		mProblemReport.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int index, long id) {
				// With six items, only index 5 opens the free-form feedback screen.
				if(index == items.size() - 1) {
					ActivityUtil.next(getActivity(), OtherFeedbackActivity.class);
				} else {
					showDialog("发送中...");
					// A new agent and conversation replace the fields on each tap.
					agent = new FeedbackAgent(getActivity());
		            con =  agent.getDefaultConversation();
		            con.addUserReply("需要新增功能:" + items.get(index).getText());
					// Only onReceiveDevReply stops the sending dialog; onSendUserReply does
					// nothing.
					con.sync(new Conversation.SyncListener() {

						@Override
						public void onSendUserReply(List<Reply> replies) {
						}

						@Override
						public void onReceiveDevReply(List<DevReply> replies) {
							stopDialog();
							showToastMsg("发送成功,谢谢你的反馈");
						}
					});
				}
			}
		});
		return mView;
	}

	/**
	 * Factory with no arguments.
	 */
	public static NewFuncationFragment newInstance() {
		return new NewFuncationFragment();
	}
}
