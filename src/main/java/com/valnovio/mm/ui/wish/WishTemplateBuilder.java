/*
 * Builds a fixed list of nine wish templates from parallel arrays, one template per index. Each
 * template gets a name, a budget amount, a server image URL, a bundled local image path, a tag
 * string and a target date. The target date is the start of today plus that template's planned
 * number of months. WishTemplate is the plain Serializable holder that makes up the list.
 */
package com.valnovio.mm.ui.wish;

import com.valnovio.mm.config.MmConfig;
import com.valnovio.mm.utils.DateUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class WishTemplateBuilder {
	/**
	 * The loop runs over names.length, so every other array here must be at least as long and in
	 * the same order; index i of each array belongs to the same template.
	 */
	private String[] names = new String[] { "拥有500万元存款，实现财务自由", "创业，有一份自己的事业",
			"今年存够5万元", "为孩子存20万教育基金", "买房，拥有自己的家", "换一台新手机", "和TA去西藏旅行",
			"买一辆车，带家人周边自驾游", "送TA一个生日礼物" };
	private double[] budgetAmounts = new double[] { 500000000, 10000000,
			5000000, 20000000, 100000000, 500000, 800000, 20000000, 500000 };
	/**
	 * Months added to the start of today to give each template's target date.
	 */
	private int[] plannedTimes = new int[] { 60, 36, 12, 60, 60, 3, 6, 36, 6 };
	// Paths on the app's server (MmConfig.BASE_URL, a setting).
	private String[] imageUrls = new String[] {
			"vipos/aa5a61e2-77c7-4e9e-bbe0-ad4aa9a9ef4e.jpg",
			"vipos/8b84a355-6318-4b66-9bdd-28db79c1b2d3.jpg",
			"vipos/972e8abd-f58e-4ccd-8e23-e45ccede62f4.jpg",
			"vipos/f1a0e06f-28d8-457e-af50-e40d7e5fb7ee.jpg",
			"vipos/cae3541d-0cd2-4e3c-bc7e-0560bc4e7e9b.jpg",
			"vipos/af6a67c1-5b26-419d-880d-ea2095067404.jpg",
			"vipos/860dce6f-5596-445f-96cc-3488d5e72bd5.jpg",
			"vipos/12a8b5d4-38a3-43a0-8f95-41a80c95d227.jpg",
			"vipos/c1710935-c49e-46d0-bcf8-cf39b451221f.jpg" };
	/**
	 * Prefixed with wishTemplate/ in buildWishTemplate.
	 */
	private String[] localImages = new String[] { "financial_freedom.jpg",
			"cause.jpg",
			"save_money.jpg",
			"education.jpg",
			"house.jpg",
			"phone.jpg",
			"xizang.jpg",
			"car.jpg",
			"birthday_gift.jpg" };
	/**
	 * Entries are joined by full-width commas, the form WishInfoFragment turns into spaces for
	 * display; the last template has no tags.
	 */
	private String[] tags = new String[] { "财务自由，理财", "创业，财务自由",
			"理财，年度目标", "子女，教育，理财", "结婚，投资，家庭", "奖励自己", "度假，旅行，放松心情",
			"代步，旅行，生活", "" };

	public ArrayList<WishTemplate> buildWishTemplate() {
		ArrayList<WishTemplate> list = new ArrayList<WishTemplate>();
		// Computed once so that every template counts from the same day start.
		Date now = DateUtil.getDayStart(new Date());
		for (int i = 0; i < names.length; i++) {
			WishTemplate item = new WishTemplate();
			item.setName(names[i]);
			item.setAmount(budgetAmounts[i]);
			// The path is appended to BASE_URL with no separator added.
			item.setImageUrl(MmConfig.BASE_URL + imageUrls[i]);
			item.setLocalImage("wishTemplate/" + localImages[i]);
			// A fresh Calendar per item keeps one template's months from adding onto the next.
			// Calendar clamps day-of-month overflow, so a base of 31 January plus 3 months gives
			// 30 April.
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(now);
			calendar.add(Calendar.MONTH, plannedTimes[i]);
			item.setTime(calendar.getTime());
			item.setTag(tags[i]);
			list.add(item);
		}

		return list;
	}

	public static class WishTemplate implements Serializable {
		private String name;
		private Date time;
		private double amount;
		private String tag;
		private String localImage;
		private String imageUrl;

		public WishTemplate() {
			// -1 marks an amount not yet set; buildWishTemplate overwrites it for every item it
			// makes.
			amount = -1;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public Date getTime() {
			return time;
		}

		public void setTime(Date time) {
			this.time = time;
		}

		public double getAmount() {
			return amount;
		}

		public void setAmount(double amount) {
			this.amount = amount;
		}

		public String getTag() {
			return tag;
		}

		public void setTag(String tag) {
			this.tag = tag;
		}

		public String getLocalImage() {
			return localImage;
		}

		public void setLocalImage(String localImage) {
			this.localImage = localImage;
		}

		public String getImageUrl() {
			return imageUrl;
		}

		public void setImageUrl(String imageUrl) {
			this.imageUrl = imageUrl;
		}

	}
}
