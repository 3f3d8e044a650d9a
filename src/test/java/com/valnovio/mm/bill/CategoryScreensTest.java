/*
 * Drives the bill-category screens end to end under Robolectric: quick edit and hiding in the bill
 * screen's grid, the searchable picker and the new-category parent prompt, the expense and income
 * managers, reassigning orphans, and how the pickers react to deletions. Each test starts from the
 * categories someCategories() sets up, then builds activities, clicks views and answers dialogs
 * with helpers from BillTestBase. It checks both the widgets and the rows read back with stored()
 * or named(). A screen started by another is taken from the starting activity's shadow and built
 * from that same intent, so its extras arrive as the app passed them.
 */
package com.valnovio.mm.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valnovio.mm.R;
import com.valnovio.mm.db.BillCategoryBaseHelper;
import com.valnovio.mm.type.BillCategory;
import com.valnovio.mm.ui.PersonalInfoActivity;
import com.valnovio.mm.ui.bill.BillEditActivity;
import com.valnovio.mm.ui.bill.CategoryManageIncomeActivity;
import com.valnovio.mm.ui.bill.CategoryManagerOneLevelActivity;
import com.valnovio.mm.ui.bill.CategoryManagerTwoLevelActivity;
import com.valnovio.mm.ui.bill.CategoryOldHandleActivity;
import com.valnovio.mm.ui.bill.CategorySelectActivity;
import com.valnovio.mm.ui.bill.CategorySelectActivity2;
import com.valnovio.mm.ui.bill.CategoryTwoLevelEditActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The grid's quick edit, the category picker, category management. */
@RunWith(RobolectricTestRunner.class)
public class CategoryScreensTest extends BillTestBase {

	/**
	 * Runs before every test, so each one starts from the same categories; tests add rows such as
	 * traffic or taxi on top of these.
	 */
	@Before
	public void categories() {
		someCategories();
	}

	/**
	 * Builds the row view from the adapter instead of reading a laid-out child, so it works
	 * whether or not the ListView has drawn that position; a fresh view is inflated on each call
	 * because convertView is null.
	 */
	private static String rowText(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	/**
	 * performItemClick runs the list's OnItemClickListener as a tap would, using a freshly built
	 * row view, so the row need not be on screen; the id argument is 0.
	 */
	private static void tapRow(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
	}

	/** As the manager deletes a category. */
	private static void delete(String id) {
		// Marks the stored row dataState 1, the value the manager checks below expect after a
		// delete, and writes it through the app's own helper; an open screen only sees the change
		// once it reloads.
		BillCategory category = stored(id);
		category.setDataState(1);
		new BillCategoryBaseHelper(app()).update(category);
	}

	/** The screen the activity started, built and shown. */
	private static <T extends Activity> T next(Activity from, Class<T> type) {
		// Asserts the target class of the last started intent and builds that activity from the
		// same intent, so the caller's extras reach onCreate; getNextStartedActivity takes the
		// intent off the queue, so a second call returns the following one.
		Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	@Test
	public void quickEditInTheGrid() {
		BillEditActivity screen = Robolectric.buildActivity(BillEditActivity.class).setup().get();
		// With true, tapCell brings up an alert holding modify and delete buttons; after the
		// rename, the stored row, the grid cell and the selected-category label must all show 宵夜,
		// so the label follows the edited category.
		tapCell(screen, "夜宵", true);
		click(latestAlert().findViewById(R.id.btn_modify));
		confirmName("宵夜");
		assertEquals("宵夜", stored("night").getName());
		assertTrue(cell(screen, "宵夜") >= 0);
		assertEquals("宵夜", text(screen, R.id.tv_bill_category));

		// a built-in category cannot be renamed, only hidden
		tapCell(screen, "午餐", true);
		// For 午餐 the modify button is GONE, and delete sets useState 0 while dataState stays 0:
		// the row leaves the grid but is not deleted, and the label keeps the earlier selection.
		assertEquals(View.GONE, latestAlert().findViewById(R.id.btn_modify).getVisibility());
		click(latestAlert().findViewById(R.id.btn_delete));
		assertEquals(0, stored("lunch").getUseState());
		assertEquals(0, stored("lunch").getDataState());
		assertEquals(-1, cell(screen, "午餐"));
		assertEquals("宵夜", text(screen, R.id.tv_bill_category));
	}

	@Test
	public void pickSearchAndAddACategory() {
		// taxi is a child of traffic with kindId 2102; its keyword dache is written afterwards
		// with update() because category() takes no keyword.
		BillCategory taxi = category("taxi", "打车", "2", "traffic", "2102");
		category("traffic", "交通", "2", "0", "21");
		taxi.setKeyword("dache");
		new BillCategoryBaseHelper(app()).update(taxi);
		BillEditActivity screen = Robolectric.buildActivity(BillEditActivity.class).setup().get();
		ShadowActivity shadow = Shadows.shadowOf(screen);

		// With false, tapping the + cell starts the picker for a result, passing category_type 2,
		// the type of every expense row here.
		tapCell(screen, "+", false);
		Intent ask = shadow.getNextStartedActivityForResult().intent;
		assertEquals("2", ask.getStringExtra("category_type"));
		// Built from the request intent, so the picker's result can later be handed back with
		// receiveResult.
		CategorySelectActivity2 picker = Robolectric.buildActivity(CategorySelectActivity2.class, ask).setup().get();
		ListView all = (ListView) picker.findViewById(R.id.lv_one_level);
		// With no search text the list shows three first-level rows, 餐饮 first, beside a visible
		// side index bar.
		assertEquals(3, all.getAdapter().getCount());
		assertEquals("餐饮", rowText(all, 0, R.id.tv_one_level_name));
		assertEquals(View.VISIBLE, picker.findViewById(R.id.sideBar).getVisibility());
		// search by keyword: the typed text can be added, the match shows its parent
		EditText search = (EditText) picker.findViewById(R.id.et_search);
		// Typing hides the category pane and shows the search list; dache matches taxi by keyword,
		// so the list holds an add row for the literal text followed by the match, shown with its
		// parent 交通.
		search.setText("dache");
		ListView found = (ListView) picker.findViewById(R.id.lv_search);
		assertEquals(View.VISIBLE, found.getVisibility());
		assertEquals(View.GONE, picker.findViewById(R.id.rl_categoty).getVisibility());
		assertEquals(2, found.getAdapter().getCount());
		assertEquals("+ 新添加分类\"dache\"", rowText(found, 0, R.id.tv_name));
		assertEquals("交通", rowText(found, 1, R.id.tv_name2));
		// an exact name offers no add row
		search.setText("打车");
		assertEquals(1, found.getAdapter().getCount());
		tapRow(found, 0);
		assertTrue(picker.isFinishing());
		shadow.receiveResult(ask, Shadows.shadowOf(picker).getResultCode(), Shadows.shadowOf(picker).getResultIntent());
		assertEquals("打车", text(screen, R.id.tv_bill_category));

		// a new expense category: the bill screen asks for its parent
		tapCell(screen, "+", false);
		// The add row for 奶茶 returns result code 1, which makes the bill screen ask for a parent
		// instead of selecting directly; item 0 (餐饮) stores 奶茶 under food with useState 1, selects
		// it and adds it to the grid.
		ask = shadow.getNextStartedActivityForResult().intent;
		picker = Robolectric.buildActivity(CategorySelectActivity2.class, ask).setup().get();
		((EditText) picker.findViewById(R.id.et_search)).setText("奶茶");
		tapRow((ListView) picker.findViewById(R.id.lv_search), 0);
		assertEquals(1, Shadows.shadowOf(picker).getResultCode());
		shadow.receiveResult(ask, 1, Shadows.shadowOf(picker).getResultIntent());
		ShadowAlertDialog parents = Shadows.shadowOf(latestAlert());
		assertEquals("把\"奶茶\"归类到", parents.getTitle().toString());
		assertEquals("餐饮", parents.getItems()[0].toString());
		parents.clickOnItem(0);
		BillCategory tea = named("2", "奶茶");
		assertEquals("food", tea.getParentId());
		assertEquals(1, tea.getUseState());
		assertEquals("奶茶", text(screen, R.id.tv_bill_category));
		assertTrue(cell(screen, "奶茶") >= 0);
	}

	@Test
	public void manageExpenseCategories() {
		// The expense item on the personal info screen opens the one-level manager, which starts
		// with a single parent row.
		PersonalInfoActivity me = Robolectric.buildActivity(PersonalInfoActivity.class).setup().get();
		click(me.findViewById(R.id.bill_category_expeness));
		CategoryManagerOneLevelActivity parents = next(me, CategoryManagerOneLevelActivity.class);
		assertEquals("支出分类", text(parents, R.id.title));
		ListView list = (ListView) parents.findViewById(R.id.lv_one_level);
		assertEquals(1, list.getAdapter().getCount());
		// The edit button prompts for a name: 未归类 is refused with a toast and nothing is added,
		// while 宠物 is appended as the second row.
		click(parents.findViewById(R.id.btn_edit));
		confirmName("未归类");
		assertEquals("类别名称不能为\"未归类\"", ShadowToast.getTextOfLatestToast());
		confirmName("宠物");
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("宠物", rowText(list, 1, R.id.tv_name));

		// Opening 宠物 shows its children; a child added there gets 宠物's id as parent and useState
		// 0, so it is stored but not marked used, and the child list then counts two rows.
		tapRow(list, 1);
		CategoryManagerTwoLevelActivity children = next(parents, CategoryManagerTwoLevelActivity.class);
		String petId = named("2", "宠物").getId();
		click(children.findViewById(R.id.btn_add));
		confirmName("猫粮");
		BillCategory food = named("2", "猫粮");
		assertEquals(petId, food.getParentId());
		assertEquals(0, food.getUseState());
		ListView childList = (ListView) children.findViewById(R.id.lv_one_level);
		assertEquals(2, childList.getAdapter().getCount());

		// Row 1 opens the child's edit screen; rename and move are saved at once, as the stored
		// row and labels show, and choosing 餐饮 sets parentId to food.
		tapRow(childList, 1);
		CategoryTwoLevelEditActivity edit = next(children, CategoryTwoLevelEditActivity.class);
		assertEquals("猫粮", text(edit, R.id.tv_name));
		assertEquals("宠物", text(edit, R.id.tv_parent_name));
		click(edit.findViewById(R.id.ll_name));
		confirmName("狗粮");
		assertEquals("狗粮", stored(food.getId()).getName());
		assertEquals("狗粮", text(edit, R.id.tv_name));
		click(edit.findViewById(R.id.ll_parent));
		ShadowAlertDialog move = Shadows.shadowOf(latestAlert());
		assertEquals("餐饮", move.getItems()[0].toString());
		move.clickOnItem(0);
		assertEquals("food", stored(food.getId()).getParentId());
		assertEquals("餐饮", text(edit, R.id.tv_parent_name));
		// Delete needs a confirmation, marks the child dataState 1 instead of removing the row,
		// and closes the edit screen.
		click(edit.findViewById(R.id.btn_delete));
		confirm();
		assertEquals(1, stored(food.getId()).getDataState());
		assertTrue(edit.isFinishing());

		// deleting a parent deletes its children
		click(children.findViewById(R.id.btn_add));
		// The children screen stays usable after the edit screen closes; deleting the parent there
		// also sets dataState 1 on the child 鱼缸 and finishes the screen.
		confirmName("鱼缸");
		String tankId = named("2", "鱼缸").getId();
		click(children.findViewById(R.id.btn_delete));
		confirm();
		assertEquals(1, stored(petId).getDataState());
		assertEquals(1, stored(tankId).getDataState());
		assertTrue(children.isFinishing());
	}

	@Test
	public void reassignUnclassifiedAndManageIncome() {
		// A row keyed USER + "-2" named 未归类, with 杂项 under it, forms an orphan group; in the
		// manager it sits at position 1, and tapping it opens the old-handle screen instead of the
		// child manager.
		category(USER + "-2", "未归类", "2", "0", "");
		category("misc", "杂项", "2", USER + "-2", "");
		CategoryManagerOneLevelActivity parents = Robolectric.buildActivity(CategoryManagerOneLevelActivity.class,
				new Intent(app(), CategoryManagerOneLevelActivity.class).putExtra("category_type", "2")).setup().get();
		ListView list = (ListView) parents.findViewById(R.id.lv_one_level);
		tapRow(list, 1);
		CategoryOldHandleActivity old = next(parents, CategoryOldHandleActivity.class);
		ListView orphans = (ListView) old.findViewById(R.id.lv_one_level);
		assertEquals("杂项", rowText(orphans, 0, R.id.tv_name));
		// Tapping the orphan asks where to move it; confirming without a choice takes the first
		// parent, food, and the screen finishes.
		tapRow(orphans, 0);
		assertEquals("将\"杂项\"归类到：", Shadows.shadowOf(latestAlert()).getTitle().toString());
		confirm();
		assertEquals("food", stored("misc").getParentId());
		assertTrue(old.isFinishing());

		// The income manager lists one built-in row, and tapping it starts nothing; a category
		// added there gets parent pay and opens the edit screen, which names the parent 收入.
		PersonalInfoActivity me = Robolectric.buildActivity(PersonalInfoActivity.class).setup().get();
		click(me.findViewById(R.id.bill_category_income));
		CategoryManageIncomeActivity income = next(me, CategoryManageIncomeActivity.class);
		ListView incomes = (ListView) income.findViewById(R.id.lv_one_level);
		assertEquals(1, incomes.getAdapter().getCount());
		// a built-in category does not open
		tapRow(incomes, 0);
		assertNull(Shadows.shadowOf(income).getNextStartedActivity());
		click(income.findViewById(R.id.btn_add));
		confirmName("理财收益");
		BillCategory added = named("1", "理财收益");
		assertEquals("pay", added.getParentId());
		assertEquals(2, incomes.getAdapter().getCount());
		tapRow(incomes, 1);
		CategoryTwoLevelEditActivity edit = next(income, CategoryTwoLevelEditActivity.class);
		assertEquals("理财收益", text(edit, R.id.tv_name));
		assertEquals("收入", text(edit, R.id.tv_parent_name));
	}

	@Test
	public void aFiveCharacterKindIdIsAUserCategory() {
		// kindId 20001 has five characters, so the manager treats the row as a user category: the
		// delete button is visible and the name can be edited.
		Intent intent = new Intent().putExtra("category", category("own", "宠物", "2", "0", "20001"));
		CategoryManagerTwoLevelActivity screen = Robolectric.buildActivity(CategoryManagerTwoLevelActivity.class, intent).setup().get();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_delete).getVisibility());
		ListView list = (ListView) screen.findViewById(R.id.lv_one_level);
		// The click goes to the name view inside a freshly built row 0, which opens the rename
		// prompt.
		click(list.getAdapter().getView(0, null, list).findViewById(R.id.tv_one_level_name));
		confirmName("萌宠");
		assertEquals("萌宠", stored("own").getName());
	}

	@Test
	public void thePickersKeepUpWithDeletedCategories() {
		// Adding 交通 gives the first-level list two rows, so 交通 can be selected at position 1
		// before it is deleted.
		category("traffic", "交通", "2", "0", "21");
		Intent expense = new Intent().putExtra("category_type", "2");
		ActivityController<CategorySelectActivity> picker = Robolectric.buildActivity(CategorySelectActivity.class, expense).setup();
		ListView parents = (ListView) picker.get().findViewById(R.id.lv_one_level);
		assertEquals("交通", rowText(parents, 1, R.id.tv_name));
		tapRow(parents, 1);
		// the manager deletes 交通; back in the picker 餐饮 is selected with its children and the add row
		delete("traffic");
		picker.pause().resume();
		assertEquals(1, parents.getAdapter().getCount());
		assertEquals(3, ((ListView) picker.get().findViewById(R.id.lv_two_level)).getAdapter().getCount());

		// with no expense category left, a touch on the other picker's index strip does nothing
		delete("food");
		CategorySelectActivity2 search = Robolectric.buildActivity(CategorySelectActivity2.class, expense).setup().get();
		assertTrue(search.findViewById(R.id.sideBar).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0)));
	}

	@Test
	public void anOrphanWithNowhereToGoStays() {
		// With food deleted, 杂项 has no parent to move to; confirming leaves its parentId
		// unchanged, the orphan stays listed, and the screen stays open.
		BillCategory unclassified = category(USER + "-2", "未归类", "2", "0", "");
		category("misc", "杂项", "2", USER + "-2", "");
		delete("food");
		CategoryOldHandleActivity old = Robolectric.buildActivity(CategoryOldHandleActivity.class,
				new Intent().putExtra("category", unclassified)).setup().get();
		ListView orphans = (ListView) old.findViewById(R.id.lv_one_level);
		tapRow(orphans, 0);
		confirm();
		assertEquals(USER + "-2", stored("misc").getParentId());
		assertEquals(1, orphans.getAdapter().getCount());
		assertFalse(old.isFinishing());
	}
}
