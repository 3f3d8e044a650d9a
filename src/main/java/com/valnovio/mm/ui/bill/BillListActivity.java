/*
 * Lists one user's bills of one type between two dates and shows their total. The type and the
 * dates come from the intent extras under the keys below. The list is reloaded from the database
 * in every onResume, so coming back from the detail screen shows current data. Tapping a row opens
 * BillInfoActivity with that Bill in a bundle.
 */
package com.valnovio.mm.ui.bill;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.valnovio.mm.R;
import com.valnovio.mm.db.BillDataBaseHelper;
import com.valnovio.mm.type.Bill;
import com.valnovio.mm.type.GlobalObject;
import com.valnovio.mm.ui.BaseActivity;
import com.valnovio.mm.ui.adapter.DayReviewAdapter;
import com.valnovio.mm.utils.ActivityUtil;
import com.valnovio.mm.utils.DateUtil;
import com.valnovio.mm.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class BillListActivity extends BaseActivity {

    private String type;
    private String dateStart;
    private String dateEnd;
    private DayReviewAdapter mAdapter;
    private ArrayList<Bill> mList = new ArrayList<Bill>();

    private ListView mListView;

    public static final String DATE_START = "date_start";
    public static final String DATE_END = "date_end";
    public static final String BILL_TYPE = "bill_type";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent must carry extras that include BILL_TYPE, because type is dereferenced just
        // below.
        type = getIntent().getExtras().getString(BILL_TYPE);
        dateStart = getIntent().getExtras().getString(DATE_START);
        dateEnd = getIntent().getExtras().getString(DATE_END);
        setContentView(R.layout.bill_list_activity);
        // Type "2" selects the first title, and any other value selects the second.
        String title = type.equals("2") ? "支出" : "收入";
        setHeader(title + "流水", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ((TextView) findViewById(R.id.tv_date)).setText(DateUtil
                .formatSdataYM(dateStart, 1));
        mListView = (ListView) findViewById(R.id.list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes mList directly, which works because the adapter was given this
                // same list.
                Bill bill = mList.get(position);
                Bundle b = new Bundle();
                b.putSerializable("bill", bill);
                ActivityUtil.next(BillListActivity.this, BillInfoActivity.class, b, -1);
            }
        });
        // The adapter holds mList itself, so onResume refills that list in place and notifies
        // instead of passing a new one.
        mAdapter = new DayReviewAdapter(this, mList, null);
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // The query is filtered by the logged-in user's id from GlobalObject.user, plus the type
        // and date range.
        BillDataBaseHelper database = new BillDataBaseHelper(this);
        ArrayList<Bill> billList = database.getBillListForType(
                GlobalObject.user.userId, type, dateStart, dateEnd);
        mList.clear();
        mList.addAll(billList);
        mAdapter.notifyDataSetChanged();
        // The total is each bill's amount string parsed as a double and summed; "12.5" and "7.5"
        // give 20.0 before formatMoney, and an empty list gives 0.
        double amount = 0;
        for (int i = 0; i < mList.size(); i++) {
            amount += Double.parseDouble(mList.get(i).getAmount());
        }
        ((TextView) findViewById(R.id.tv_amount)).setText(Utils
                .formatMoney(amount));
    }
}
