/*
 * Drives PropertyActivity on bills from this month and last month, with two other users'
 * last-month balances reported to the test server, then checks the totals, the level text, the
 * ranking, the six-month chart and a keypad balance adjustment. One more test checks that
 * BalanceRateParser rounds the rate. setUp mirrors the life tests: sign in, clear statics, store
 * categories, then start the server.
 */
package com.valnovio.mm.life;

import static com.valnovio.mm.life.LifeFixture.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.valnovio.mm.AppTestSupport;
import com.valnovio.mm.R;
import com.valnovio.mm.db.PropertyDataBaseHelper;
import com.valnovio.mm.parser.BalanceRateParser;
import com.valnovio.mm.type.Balance;
import com.valnovio.mm.type.Property;
import com.valnovio.mm.ui.property.PropertyActivity;
import com.valnovio.mm.utils.DateUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** PropertyActivity, the balance screen. */
@RunWith(RobolectricTestRunner.class)
public class PropertyTest {
	@Before
	public void setUp() {
		reset();
		categories();
		AppTestSupport.startServer();
	}

	@After
	public void tearDown() {
		AppTestSupport.stopServer();
	}

	@Test
	public void balanceTotalsLastMonthChartServerFiguresAndAdjusting() throws Exception {
		// This month: 8000 yuan in and 50 out. Last month: 3000 in and 200 out.
		income(800000, "salary", day(0));
		spend(5000, "lunch", day(0), "0");
		income(300000, "salary", month(-1));
		spend(20000, "lunch", month(-1), "2");
		// Two other users' balances for last month: 2000 and 3600 yuan.
		String lastMonth = DateUtil.dateToStr(month(-1), "yyyy-MM-dd HH:mm:ss");
		report("userBalance/getRankingRate.do", "u2", "amount", 200000, lastMonth);
		report("userBalance/getRankingRate.do", "u3", "amount", 360000, lastMonth);

		PropertyActivity activity = Robolectric.buildActivity(PropertyActivity.class).setup().get();
		View screen = activity.getWindow().getDecorView();
		// Income 11000 yuan all told less 250 spent; last month 3000 - 200.
		assertEquals("10,750.00 温饱一段 还差￥9,250.00达到温饱二段", text(screen, R.id.property, R.id.property_state,
				R.id.property_info));
		// Income 8000 + 3000 = 11000 and spending 50 + 200 = 250 cover both months. The "+ 2,800"
		// is last month's 3000 − 200. The level text needs 20000 − 10750 = 9250 more.
		assertEquals("￥11,000. 00 ￥250. 00 + ￥2,800. 00", text(screen, R.id.income, R.id.income_short,
				R.id.spending, R.id.spending_short, R.id.remain_mark, R.id.remain, R.id.remain_short));
		// Last month's 2800 yuan is above one of the two others; the average stays 2800.
		AppTestSupport.waitFor(() -> "50% 用户均值:￥2,800.00".equals(text(screen, R.id.contrast, R.id.mean)));

		// Six months in yuan, this month last: income, spending (negative), balance.
		View chart = activity.findViewById(R.id.ll_chart_bar);
		// Six entries with this month last. Series 1 is income, series 2 is spending as negatives,
		// series 4 is the balance: 3000 − 200 = 2800 and 8000 − 50 = 7950.
		assertArrayEquals(new double[] { 0, 0, 0, 0, 3000, 8000 }, series(chart, 1), 0.001);
		assertArrayEquals(new double[] { 0, 0, 0, 0, -200, -50 }, series(chart, 2), 0.001);
		assertArrayEquals(new double[] { 0, 0, 0, 0, 2800, 7950 }, series(chart, 4), 0.001);

		// Adjust the balance to 12345 yuan on the keypad and confirm.
		tap();
		activity.findViewById(R.id.edit).performClick();
		View keypad = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// Presses 1 to 5 and then ensure, entering 12345 yuan.
		for (int id : new int[] { R.id.btn_number_1, R.id.btn_number_2, R.id.btn_number_3, R.id.btn_number_4,
				R.id.btn_number_5, R.id.btn_ensure }) {
			keypad.findViewById(id).performClick();
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("调整后，之前的记录将不再影响结余，确认要调整么？", Shadows.shadowOf(dialog).getMessage().toString());
		// The adjustment is saved only after the confirm dialog's positive button.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		// After the adjustment the balance is 12345, so 20000 − 12345 = 7655 remains to the next
		// level.
		assertEquals("12,345.00 还差￥7,655.00达到温饱二段", text(screen, R.id.property, R.id.property_info));
		Property saved = new PropertyDataBaseHelper(app()).getProperty(ME);
		// The adjusted balance is stored in cents, 12345 × 100.
		assertEquals(1234500, saved.amount, 0.001);
		assertEquals(1, saved.syncState);
	}

	@Test
	public void rankingRateIsRoundedToAPercent() throws Exception {
		// In double arithmetic 0.29 × 100 is 28.999999999999996, so only rounding, not truncation,
		// gives 29.
		Balance balance = (Balance) new BalanceRateParser().parseIType("{\"code\":\"200\",\"data\":{\"rate\":0.29}}");
		assertEquals(29, balance.rate);
	}
}
