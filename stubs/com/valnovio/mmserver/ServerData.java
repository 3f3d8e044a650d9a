/*
 * Stand-in for the backend's seed data, beside the MmServer stand-in: the default income and
 * expense categories a new user gets, the messages of the message box and the running activities.
 * Kept as JSON text in a Java source so it is on the class path wherever the server runs.
 */
package com.valnovio.mmserver;

final class ServerData {

	private ServerData() {
	}

	/**
	 * Default categories: kind_id (shorter than 5 characters = built in), parent = parent's
	 * kind_id or "0" for top level, kind_type "1" income / "2" expense, search_key for searching.
	 * Seeded rows get remote_unique_id userId + "-" + kind_id.
	 */
	static final String DEFAULT_CATEGORIES = "["
			// 收入
			+ "{\"kind_id\":\"10\",\"parent\":\"0\",\"kind_type\":\"1\",\"show_name\":\"收入\",\"use_state\":1,\"search_key\":\"shouru\"},"
			+ "{\"kind_id\":\"1001\",\"parent\":\"10\",\"kind_type\":\"1\",\"show_name\":\"工资\",\"use_state\":1,\"search_key\":\"gongzi\"},"
			+ "{\"kind_id\":\"1002\",\"parent\":\"10\",\"kind_type\":\"1\",\"show_name\":\"奖金\",\"use_state\":1,\"search_key\":\"jiangjin\"},"
			+ "{\"kind_id\":\"1003\",\"parent\":\"10\",\"kind_type\":\"1\",\"show_name\":\"理财\",\"use_state\":1,\"search_key\":\"licai\"},"
			+ "{\"kind_id\":\"1004\",\"parent\":\"10\",\"kind_type\":\"1\",\"show_name\":\"兼职\",\"use_state\":1,\"search_key\":\"jianzhi\"},"
			+ "{\"kind_id\":\"1005\",\"parent\":\"10\",\"kind_type\":\"1\",\"show_name\":\"红包\",\"use_state\":1,\"search_key\":\"hongbao\"},"
			// 支出
			+ "{\"kind_id\":\"20\",\"parent\":\"0\",\"kind_type\":\"2\",\"show_name\":\"餐饮\",\"use_state\":1,\"search_key\":\"canyin\"},"
			+ "{\"kind_id\":\"2001\",\"parent\":\"20\",\"kind_type\":\"2\",\"show_name\":\"早餐\",\"use_state\":1,\"search_key\":\"zaocan\"},"
			+ "{\"kind_id\":\"2002\",\"parent\":\"20\",\"kind_type\":\"2\",\"show_name\":\"午餐\",\"use_state\":1,\"search_key\":\"wucan\"},"
			+ "{\"kind_id\":\"2003\",\"parent\":\"20\",\"kind_type\":\"2\",\"show_name\":\"晚餐\",\"use_state\":1,\"search_key\":\"wancan\"},"
			+ "{\"kind_id\":\"2004\",\"parent\":\"20\",\"kind_type\":\"2\",\"show_name\":\"水果零食\",\"use_state\":1,\"search_key\":\"shuiguolingshi\"},"
			+ "{\"kind_id\":\"21\",\"parent\":\"0\",\"kind_type\":\"2\",\"show_name\":\"交通\",\"use_state\":1,\"search_key\":\"jiaotong\"},"
			+ "{\"kind_id\":\"2101\",\"parent\":\"21\",\"kind_type\":\"2\",\"show_name\":\"公交地铁\",\"use_state\":1,\"search_key\":\"gongjiaoditie\"},"
			+ "{\"kind_id\":\"2102\",\"parent\":\"21\",\"kind_type\":\"2\",\"show_name\":\"打车\",\"use_state\":1,\"search_key\":\"dache\"},"
			+ "{\"kind_id\":\"2103\",\"parent\":\"21\",\"kind_type\":\"2\",\"show_name\":\"加油\",\"use_state\":1,\"search_key\":\"jiayou\"},"
			+ "{\"kind_id\":\"22\",\"parent\":\"0\",\"kind_type\":\"2\",\"show_name\":\"购物\",\"use_state\":1,\"search_key\":\"gouwu\"},"
			+ "{\"kind_id\":\"2201\",\"parent\":\"22\",\"kind_type\":\"2\",\"show_name\":\"日用品\",\"use_state\":1,\"search_key\":\"riyongpin\"},"
			+ "{\"kind_id\":\"2202\",\"parent\":\"22\",\"kind_type\":\"2\",\"show_name\":\"服饰\",\"use_state\":1,\"search_key\":\"fushi\"},"
			+ "{\"kind_id\":\"2203\",\"parent\":\"22\",\"kind_type\":\"2\",\"show_name\":\"数码\",\"use_state\":1,\"search_key\":\"shuma\"},"
			+ "{\"kind_id\":\"23\",\"parent\":\"0\",\"kind_type\":\"2\",\"show_name\":\"娱乐\",\"use_state\":1,\"search_key\":\"yule\"},"
			+ "{\"kind_id\":\"2301\",\"parent\":\"23\",\"kind_type\":\"2\",\"show_name\":\"电影\",\"use_state\":1,\"search_key\":\"dianying\"},"
			+ "{\"kind_id\":\"2302\",\"parent\":\"23\",\"kind_type\":\"2\",\"show_name\":\"旅游\",\"use_state\":1,\"search_key\":\"lvyou\"},"
			+ "{\"kind_id\":\"24\",\"parent\":\"0\",\"kind_type\":\"2\",\"show_name\":\"居家\",\"use_state\":1,\"search_key\":\"jujia\"},"
			+ "{\"kind_id\":\"2401\",\"parent\":\"24\",\"kind_type\":\"2\",\"show_name\":\"房租\",\"use_state\":1,\"search_key\":\"fangzu\"},"
			+ "{\"kind_id\":\"2402\",\"parent\":\"24\",\"kind_type\":\"2\",\"show_name\":\"水电\",\"use_state\":1,\"search_key\":\"shuidian\"},"
			+ "{\"kind_id\":\"2403\",\"parent\":\"24\",\"kind_type\":\"2\",\"show_name\":\"话费\",\"use_state\":1,\"search_key\":\"huafei\"},"
			+ "{\"kind_id\":\"25\",\"parent\":\"0\",\"kind_type\":\"2\",\"show_name\":\"人情\",\"use_state\":1,\"search_key\":\"renqing\"},"
			+ "{\"kind_id\":\"2501\",\"parent\":\"25\",\"kind_type\":\"2\",\"show_name\":\"送礼\",\"use_state\":1,\"search_key\":\"songli\"},"
			+ "{\"kind_id\":\"2502\",\"parent\":\"25\",\"kind_type\":\"2\",\"show_name\":\"请客\",\"use_state\":1,\"search_key\":\"qingke\"},"
			+ "{\"kind_id\":\"26\",\"parent\":\"0\",\"kind_type\":\"2\",\"show_name\":\"医疗\",\"use_state\":1,\"search_key\":\"yiliao\"},"
			+ "{\"kind_id\":\"2601\",\"parent\":\"26\",\"kind_type\":\"2\",\"show_name\":\"药品\",\"use_state\":1,\"search_key\":\"yaopin\"},"
			+ "{\"kind_id\":\"2602\",\"parent\":\"26\",\"kind_type\":\"2\",\"show_name\":\"看病\",\"use_state\":1,\"search_key\":\"kanbing\"}"
			+ "]";

	/** Messages of the message box, creation_time "yyyy-MM-dd HH:mm:ss"; listed newest first. */
	static final String MESSAGES = "["
			+ "{\"id\":\"1\",\"message_name\":\"欢迎使用\",\"creation_time\":\"2015-01-05 10:00:00\","
			+ "\"message_brief_content\":\"记下每一笔，看清钱去哪儿\","
			+ "\"message_content\":\"记下每一笔收支，按日、周、月回顾，设定预算，存下心愿。\",\"image_url\":\"\"},"
			+ "{\"id\":\"2\",\"message_name\":\"心愿存钱\",\"creation_time\":\"2015-01-12 09:30:00\","
			+ "\"message_brief_content\":\"给心愿定个目标，一点点存起来\","
			+ "\"message_content\":\"在首页添加心愿，设定目标金额和日期，每次存入都会记录在心愿里。\",\"image_url\":\"\"},"
			+ "{\"id\":\"3\",\"message_name\":\"月度预算\",\"creation_time\":\"2015-01-20 20:00:00\","
			+ "\"message_brief_content\":\"每月设个预算，花钱心里有数\","
			+ "\"message_content\":\"设置每月预算后，首页会显示本月余额，超支时会提醒你。\",\"image_url\":\"\"},"
			+ "{\"id\":\"4\",\"message_name\":\"周回顾\",\"creation_time\":\"2015-01-26 09:00:00\","
			+ "\"message_brief_content\":\"每周看看钱花在哪儿\",\"message_content\":\"在生活页的回顾里按周查看支出和收入的变化。\",\"image_url\":\"\"},"
			+ "{\"id\":\"5\",\"message_name\":\"月回顾\",\"creation_time\":\"2015-02-02 09:00:00\","
			+ "\"message_brief_content\":\"一个月的收支一目了然\",\"message_content\":\"月回顾按分类列出支出，并与上月比较。\",\"image_url\":\"\"},"
			+ "{\"id\":\"6\",\"message_name\":\"分类管理\",\"creation_time\":\"2015-02-09 09:00:00\","
			+ "\"message_brief_content\":\"分类可以按你的习惯来\",\"message_content\":\"在个人信息里添加、改名或隐藏支出和收入分类。\",\"image_url\":\"\"},"
			+ "{\"id\":\"7\",\"message_name\":\"拍照记账\",\"creation_time\":\"2015-02-16 09:00:00\","
			+ "\"message_brief_content\":\"给账单配张照片\",\"message_content\":\"记账时可以拍照或从相册选图，记下当时的样子。\",\"image_url\":\"\"},"
			+ "{\"id\":\"8\",\"message_name\":\"记录地点\",\"creation_time\":\"2015-02-23 09:00:00\","
			+ "\"message_brief_content\":\"账单记下在哪儿花的\",\"message_content\":\"记账时会带上当前位置，回顾时一看便知。\",\"image_url\":\"\"},"
			+ "{\"id\":\"9\",\"message_name\":\"心情记账\",\"creation_time\":\"2015-03-02 09:00:00\","
			+ "\"message_brief_content\":\"花得值不值，自己说了算\",\"message_content\":\"每笔账单可以标上满意、一般或不满意。\",\"image_url\":\"\"},"
			+ "{\"id\":\"10\",\"message_name\":\"分享账单\",\"creation_time\":\"2015-03-09 09:00:00\","
			+ "\"message_brief_content\":\"把账单分享给朋友\",\"message_content\":\"在账单详情里分享到微博、朋友圈或QQ空间。\",\"image_url\":\"\"},"
			+ "{\"id\":\"11\",\"message_name\":\"我的资产\",\"creation_time\":\"2015-03-16 09:00:00\","
			+ "\"message_brief_content\":\"看看一共攒了多少\",\"message_content\":\"资产页显示余额、历史收支和近六个月的变化。\",\"image_url\":\"\"},"
			+ "{\"id\":\"12\",\"message_name\":\"每日提醒\",\"creation_time\":\"2015-03-23 09:00:00\","
			+ "\"message_brief_content\":\"每晚九点提醒你记账\",\"message_content\":\"在个人信息里打开提醒，每天晚上告诉你今天花了多少。\",\"image_url\":\"\"}"
			+ "]";

	/** Activities: listed while now is between start_time and end_time. */
	static final String ACTIVITIES = "["
			+ "{\"name\":\"晒账单 赢好礼\",\"content\":\"分享你的账单，参与晒账单活动\","
			+ "\"start_time\":\"2015-01-01 00:00:00\",\"end_time\":\"2099-12-31 23:59:59\"}"
			+ "]";

	/**
	 * The wish templates' pictures, served as vipos/<name>: the images the app bundles, read from
	 * this folder (relative to the project root, where the tests and the README command run).
	 */
	static final String BUNDLED_PICTURES = "src/main/assets/wishTemplate/";
	static final String[][] VIPOS_PICTURES = {
			{ "aa5a61e2-77c7-4e9e-bbe0-ad4aa9a9ef4e.jpg", "financial_freedom.jpg" },
			{ "8b84a355-6318-4b66-9bdd-28db79c1b2d3.jpg", "cause.jpg" },
			{ "972e8abd-f58e-4ccd-8e23-e45ccede62f4.jpg", "save_money.jpg" },
			{ "f1a0e06f-28d8-457e-af50-e40d7e5fb7ee.jpg", "education.jpg" },
			{ "cae3541d-0cd2-4e3c-bc7e-0560bc4e7e9b.jpg", "house.jpg" },
			{ "af6a67c1-5b26-419d-880d-ea2095067404.jpg", "phone.jpg" },
			{ "860dce6f-5596-445f-96cc-3488d5e72bd5.jpg", "xizang.jpg" },
			{ "12a8b5d4-38a3-43a0-8f95-41a80c95d227.jpg", "car.jpg" },
			{ "c1710935-c49e-46d0-bcf8-cf39b451221f.jpg", "birthday_gift.jpg" } };
}
