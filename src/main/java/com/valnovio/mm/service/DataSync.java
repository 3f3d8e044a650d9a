/*
 * Keeps one account's local records in step with the server for six kinds of data: bill
 * categories, wishes, bills, budgets, assets and wish amount records. Each send method drains its
 * local queue one row at a time. It posts the row as DES-encrypted JSON in the PACKET field, and
 * on reply code "200" clears the row's sync state. It stops at the first failure. Each get method
 * posts the account id, parses the returned list and hands every record to the helper's
 * updateSync. Two AsyncTasks chain these methods on a background thread, and the
 * isSending/isGeting flags, set on the main thread, stop runs from overlapping.
 */
package com.valnovio.mm.service;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import com.valnovio.mm.MmApplication;
import com.valnovio.mm.data.DataChangeManager;
import com.valnovio.mm.db.BillCategoryBaseHelper;
import com.valnovio.mm.db.BillDataBaseHelper;
import com.valnovio.mm.db.BudgetDataBaseHelper;
import com.valnovio.mm.db.PropertyDataBaseHelper;
import com.valnovio.mm.db.WishAmountRecordDatabaseHelper;
import com.valnovio.mm.db.WishDataBaseHelper;
import com.valnovio.mm.http.MmClientApi;
import com.valnovio.mm.http.RequestParams;
import com.valnovio.mm.http.SyncHttpRequest;
import com.valnovio.mm.parser.PropertyParser;
import com.valnovio.mm.parser.WishAmountRecordParser;
import com.valnovio.mm.parser.WishParser;
import com.valnovio.mm.type.Bill;
import com.valnovio.mm.type.BillCategory;
import com.valnovio.mm.type.Budget;
import com.valnovio.mm.type.GlobalObject;
import com.valnovio.mm.type.IType;
import com.valnovio.mm.type.Property;
import com.valnovio.mm.type.Wish;
import com.valnovio.mm.type.WishAmountRecord;
import com.valnovio.mm.utils.DateUtil;
import com.valnovio.mm.utils.FileUtil;
import com.valnovio.mm.utils.LogTool;
import com.valnovio.mm.utils.NotifyUtil;
import com.valnovio.mm.utils.UploadUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据同步
 * 
 */
public class DataSync {
    /**
     * Current upload and download tasks. An AsyncTask instance can be executed only once, so each
     * start builds a fresh task and keeps the reference here for later cancel calls.
     */
    private SyncDataTask mSyncDataTask;
    private GetDataTask mGetDataTask;
    
    /**
     * Application context, reassigned on every getInstance call. The DB helpers and the sync
     * notifications use it.
     */
    private static MmApplication mContext;
    
    /**
     * Blocking HTTP client. post returns an Object, and every caller treats anything other than a
     * JSONObject as a failed request.
     */
    SyncHttpRequest client = new SyncHttpRequest();
    
    /**
     * Set by the start methods just before a task executes. Every send and get method reads it on
     * the background thread to pick rows and fill user_id.
     */
    private String account; //当前同步数据的用户id

    private static BillCategoryBaseHelper mBillTypeDb;

    private static BillDataBaseHelper mBillDb;

    private static BudgetDataBaseHelper mBudgetDb;
    
    private static PropertyDataBaseHelper mPropertyDb;
    
    private static WishDataBaseHelper mWishDataBaseHelper;
    
    private static WishAmountRecordDatabaseHelper mWishAmountRecordDatabaseHelper;

    /**
     * Produces a 14-digit string with no separators. Only sendBudget uses it, for the budget start
     * and end dates.
     */
    private static SimpleDateFormat mSimpleDateFormat;//用于本地和远程时间格式转化
    
    private static DataSync instance;

    /**
     * True from SyncDataTask.onPreExecute until its onPostExecute or onCancelled. startSendData
     * will not start while this or isGeting is true.
     */
    private boolean isSending = false;

    /**
     * True for the whole life of a GetDataTask. Both start methods refuse to run while it is set.
     */
    private boolean isGeting = false;

    /**
     * Builds unstarted tasks so that stopSync and the cancel calls in the start methods always
     * have non-null targets, even before the first run.
     */
    private DataSync() {
    	mSyncDataTask = new SyncDataTask();
    	mGetDataTask = new GetDataTask();
    }

    /**
     * Creates the singleton lazily, but replaces the context, every DB helper and the date format
     * on each call. The static helpers exist only once this method has run, so it must be called
     * before any task reaches the send or get methods.
     */
    public static DataSync getInstance() {
        if (instance == null) {
            instance = new DataSync();
        }
        mContext = MmApplication.getInstance();

        mBillDb = new BillDataBaseHelper(mContext);
        mBillTypeDb = new BillCategoryBaseHelper(mContext);
        mBudgetDb = new BudgetDataBaseHelper(mContext);
        mPropertyDb = new PropertyDataBaseHelper(mContext);
        mWishDataBaseHelper = new WishDataBaseHelper(mContext);
        mWishAmountRecordDatabaseHelper = new WishAmountRecordDatabaseHelper(mContext);
        mSimpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        return instance;
    }

    /**
     * 开始上传所有未同步的数据
     * @param account
     */
    public void startSendData(String account) {
    	// Starts nothing while an upload or a download is running. Otherwise it records the
    	// account, cancels the previous upload task (a no-op if it already finished) and runs a
    	// new one.
    	if (!isSending && !isGeting) {
    		this.account = account;
    		mSyncDataTask.cancel(true);
    		mSyncDataTask = new SyncDataTask();
    		mSyncDataTask.execute();
    	}
    }

    /**
     * Checks only isGeting, so it may start while an upload is running. It cancels the current
     * upload task with interruption before starting the full download.
     */
    public void startGetAllData(String account) {
    	if(!isGeting) {
	    	this.account = account;
	        mSyncDataTask.cancel(true);
	        mGetDataTask.cancel(true);
	        mGetDataTask = new GetDataTask();
	        mGetDataTask.execute();
    	}
    }

    /**
     * Only requests cancellation. The busy flags are cleared later, when the framework delivers
     * onCancelled to each task.
     */
    public void stopSync() {
    	mSyncDataTask.cancel(true);
        mGetDataTask.cancel(true);
    }

    /**
     * 上传账单分类
     * @return 成功-true 否则返回false
     */
    private boolean sendBillCategory() {
		// Drains the queue. Each pass asks the helper for one unuploaded category of this account.
		// After a success the row is written back with sync state 0, so the next query returns
		// another row. The method returns true once none remain. On the first failed request it
		// returns false and leaves the rest pending for the next run.
		while(true) {
			BillCategory billType = mBillTypeDb.getUnuploadBillType(account);
			if (billType ==null ) {// 没有要上传的
	            return true;
	        }
			RequestParams param = new RequestParams();
            String url;
            // Data state 0 marks a live row to save or update. Any other value sends a delete
            // request carrying only the identifying fields.
            if (billType.getDataState() == 0) { // 保存或更新
            	url = MmClientApi.getAbsoluteUrl("userKind/saveOrUpdate.do");
            	JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("user_id", billType.getToAccount());
					jsonObject.put("kind_type", billType.getType());
					jsonObject.put("show_name", billType.getName());
					jsonObject.put("parent_id", billType.getParentId());
					// The local id travels as remote_unique_id. The server's own id comes back in
					// data.id and is stored as sid.
					jsonObject.put("remote_unique_id", billType.getId());
					jsonObject.put("use_state", billType.getUseState());
					jsonObject.put("kind_order", billType.getOrder());
					jsonObject.put("kind_id", billType.getKindId());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				LogTool.i(jsonObject.toString());
				// PACKET holds the encrypted JSON text. If encryption throws, encrySendData
				// returns null and that null is what gets put into the field.
				param.put("PACKET", encrySendData(jsonObject.toString()));
            } else {// 删除
            	url = MmClientApi.getAbsoluteUrl("userKind/delete.do");
            	JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("user_id", billType.getToAccount());
					jsonObject.put("parent_id", billType.getParentId());
					jsonObject.put("remote_unique_id", billType.getId());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				LogTool.i(jsonObject.toString());
				param.put("PACKET", encrySendData(jsonObject.toString()));
            }
            // post blocks the calling thread. That is fine here only because every send and get
            // method runs inside an AsyncTask's doInBackground.
            Object res = client.post(url, param);
            if (res instanceof JSONObject) {
            	JSONObject jo = (JSONObject) res;
            	// optString yields an empty string when code is absent, so a reply without a code
            	// counts as a failure.
            	String code = jo.optString("code");
            	if (code.equals("200")) { // 如果成功
                    // Sync state is cleared for deletes as well as saves, so deleted rows also
                    // leave the upload queue.
                    billType.setSyncState(0);
                    if (billType.getDataState() == 0) { // 更新数据
                    	JSONObject object = jo.optJSONObject("data");
                    	// optJSONObject returns null when data is missing or is not an object. In
                    	// that case sid keeps its previous value.
                    	if (object != null) { // 成功的回复可以没有data
                    		billType.setSid(object.optString("id"));
                    	}
                    }
                    mBillTypeDb.update(billType);
                } else {
                	return false;
                }
            } else {
            	return false;
            }
		}
	}

	/**
	 * 获取账单分类
	 * @return
	 */
	private boolean getBillCategory() {
		// Downloads the whole category list for the account in one request, sending an empty
		// kind_type.
		RequestParams param = new RequestParams();
        String url = MmClientApi.getAbsoluteUrl("userKind/listNew.do");
        JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("user_id", account);
			jsonObject.put("kind_type", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		LogTool.i(jsonObject.toString());
		param.put("PACKET", encrySendData(jsonObject.toString()));
        Object res = client.post(url, param);
		if (res instanceof JSONObject) {
        	JSONObject jo = (JSONObject) res;
        	String code = jo.optString("code");
        	if (code.equals("200")) { // 如果成功
				try {
					// getJSONObject and getJSONArray throw when data or kind_list is missing. That
					// path returns false.
					JSONObject object = jo.getJSONObject("data");
					JSONArray array = object.getJSONArray("kind_list");
					// The whole array is parsed into this list before any DB write. A malformed
					// item therefore aborts the method with nothing stored.
					ArrayList<BillCategory> list = new ArrayList<BillCategory>();
					for (int i = 0; i < array.length(); i++) { // 解析数据
						JSONObject item = array.getJSONObject(i);
						BillCategory bt = new BillCategory();
						bt.setSyncState(0);
						bt.setName(item.optString("show_name"));
						bt.setId(item.optString("remote_unique_id"));
						bt.setToAccount(item.optString("user_id"));
						bt.setSid(item.optString("id"));
						bt.setType(item.optString("kind_type"));
						bt.setUsedCount(item.optInt("used_count"));
						// validity defaults to true when absent. true maps to data state 0 (live)
						// and false maps to 1, the same meaning the send side uses to choose a
						// delete.
						bt.setDataState(item.optBoolean("validity", true) ? 0 : 1);
						bt.setParentId(item.optString("parent_id"));
						bt.setKindId(item.optString("kind_id"));
						bt.setUseState(item.optInt("use_state"));
						bt.setUpdateTime(item.optString("update_time"));
						bt.setOrder(item.optInt("kind_order"));
						bt.setKeyword(item.optString("search_key"));
						list.add(bt);
					}
					for (int i = 0; i < list.size(); i++) {
						mBillTypeDb.updateSync(list.get(i));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					return false;
				}
            } else {
            	return false;
            }
        } else {
        	return false;
        }
		return true;
	}

	/**
     * 上传账单
     * 
     * @return  成功-true 否则返回false
     */
    private boolean sendBill() {
    	// Same drain loop as sendBillCategory, applied to unuploaded bills of this account.
    	while (true) {
	    	Bill bill = mBillDb.getUnuploadBill(account);
	    	if (bill == null) {
	            return true;
	        }
	    	RequestParams param = new RequestParams();
            String url;
	    	// Data state 0 uploads the full bill, with an optional image. Any other value sends a
	    	// delete with just remote_unique_id and user_id.
	    	if(bill.getDataState() == 0) { // 保存或更新
	    		url = MmClientApi.getAbsoluteUrl("accounting/saveOrUpdate.do");
	    		JSONObject jsonObject = new JSONObject();
    			try {
    				jsonObject.put("user_id", bill.getToAccount());
    				jsonObject.put("type", bill.getType());
    				jsonObject.put("amount", bill.getAmount());
    				jsonObject.put("rel_type", bill.getBudgetType());
    				jsonObject.put("time", bill.getDate());
    				jsonObject.put("location", bill.getAddress());
    				jsonObject.put("longitude", bill.getLongitude());
    				jsonObject.put("latitude", bill.getLatitude());
    				jsonObject.put("valuable", bill.getValue());
    				jsonObject.put("kind_id", bill.getCategory());
    				jsonObject.put("plan_id", bill.getBudgetId());
    				jsonObject.put("remote_unique_id", bill.getCid());
    				// The local image path is sent as remote_image_url. getBill later copies that
    				// field back into the local image.
    				jsonObject.put("remote_image_url", bill.getLocaleImage());
    				jsonObject.put("remark", bill.getRemark1());
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}	
    			LogTool.i(jsonObject.toString());
	            param.put("PACKET", encrySendData(jsonObject.toString()));
	            
	            String localeImage = bill.getLocaleImage();
				if (!TextUtils.isEmpty(localeImage)) {
					byte[] data = null;
					try {
						localeImage = localeImage.replace("file://", "");
						if (FileUtil.isExist(localeImage, false)) {
							InputStream inputStream = new FileInputStream(localeImage);
							data = new byte[inputStream.available()];
							inputStream.read(data);
							inputStream.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (data != null) {
						String image = Base64.encodeToString(data, Base64.DEFAULT);// 将byte[] 数组转好成 BASE64格式的字符串
						JSONObject object = new JSONObject();
						try {
							object.put("image", image);
							object.put("image_name", "xxxxxxxx.png");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						param.put("EXTRA", object.toString());
					}
				}
	    	}else {// 删除
	    		url = MmClientApi.getAbsoluteUrl("accounting/delete.do");
	    		JSONObject jsonObject = new JSONObject();
    			try {
    				jsonObject.put("remote_unique_id", bill.getCid());
    				jsonObject.put("user_id", bill.getToAccount());
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
    			LogTool.i(jsonObject.toString());
	            param.put("PACKET", encrySendData(jsonObject.toString()));
	    	}
            Object res = client.post(url, param);
			if (res instanceof JSONObject) {
            	JSONObject jo = (JSONObject) res;
				String code = jo.optString("code");
				if (code.equals("200")) { // 如果成功
					// Only a save reply supplies the server id and image URL. A successful delete
					// just clears the sync state.
					if (bill.getDataState() == 0) { // 更新数据
						JSONObject object = jo.optJSONObject("data");
						if (object != null) { // 成功的回复可以没有data
							bill.setSid(object.optString("id"));
							bill.setServerImage(object.optString("image_url"));
						}
					}
					bill.setSyncState(0);
					mBillDb.updateBill(bill);
				} else {
					return false;
				}
			} else {
				return false;
			}
    	}
    }

    /**
     * 获取账单
     * @return
     */
    private boolean getBill() {
    	// Downloads every bill of the account in one request, then merges each one through
    	// updateBillSync.
    	RequestParams param = new RequestParams();
        String url = MmClientApi.getAbsoluteUrl("accounting/list.do");
        JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("user_id", account);
			LogTool.i(jsonObject.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		param.put("PACKET", encrySendData(jsonObject.toString()));

		Object res = client.post(url, param);
		if (res instanceof JSONObject) {
            JSONObject jo = (JSONObject) res;
			String code = jo.optString("code");
			if (code.equals("200")) { // 如果成功
				try {
					JSONObject object = jo.getJSONObject("data");
					JSONArray array = object.getJSONArray("accounting_list");
					ArrayList<Bill> list = new ArrayList<Bill>();
					for (int i = 0; i < array.length(); i++) { // 解析数据
						JSONObject item = array.getJSONObject(i);
						Bill bill = new Bill();
						bill.setSyncState(0);
						// Downloaded bills are always stored as live and already synced. No
						// validity flag is read from the list.
						bill.setDataState(0);
						bill.setCid(item.optString("remote_unique_id"));
						bill.setToAccount(item.optString("user_id"));
						bill.setType(item.optString("type"));
						bill.setBudgetType(item.optInt("rel_type"));
						bill.setBudgetId(item.optString("plan_id"));
						bill.setAmount(item.optString("amount"));
						// Strips spaces, dashes and colons from the server time. A value shaped
						// YYYY-MM-DD hh:mm:ss becomes YYYYMMDDhhmmss.
						String time = item.optString("time").replace(" ", "").replace("-", "").replace(":", "");
						bill.setDate(time);
						bill.setAddress(item.optString("location"));
						bill.setLongitude(item.optString("longitude"));
						bill.setLatitude(item.optString("latitude"));
						bill.setValue(item.optString("valuable"));
						bill.setCategory(item.optString("kind_id"));
						bill.setLocaleImage(item.optString("remote_image_url"));
						bill.setServerImage(item.optString("image_url"));
						bill.setRemark1(item.optString("remark"));
						list.add(bill);
					}
					// As in getBillCategory, writes begin only after every item has parsed.
					for (int i = 0; i < list.size(); i++) {
						mBillDb.updateBillSync(list.get(i));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * 上传分月预算
	 * 
	 * @return  成功-true 否则返回false
	 */
	private boolean sendBudget() {
		// Drain loop for unuploaded budgets. It reads Budget's fields directly rather than through
		// getters.
		while (true) {
			Budget budget = mBudgetDb.getUnuploadBudget(account); // 要上传预算
			if (budget == null) {// 如果没有要上传的
				return true;
			}
			RequestParams param = new RequestParams();
            String url;
			if (budget.dataState == 0) {// 保存或更新
				url = MmClientApi.getAbsoluteUrl("userPlan/saveOrUpdate.do");
				JSONObject jsonObject = new JSONObject();
    			try {
    				jsonObject.put("name", budget.name);
    				jsonObject.put("amount", budget.amount);
    				// Dates go up in the compact yyyyMMddHHmmss form, while getBudget parses the
    				// server's reply with separators.
    				jsonObject.put("start_time", mSimpleDateFormat.format(budget.startDate));
    				jsonObject.put("end_time", mSimpleDateFormat.format(budget.endDate));
    				jsonObject.put("user_id", budget.account);
    				jsonObject.put("type", budget.type );
    				jsonObject.put("remote_unique_id", budget.id);
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}	
    			LogTool.i(jsonObject.toString());
	            param.put("PACKET", encrySendData(jsonObject.toString()));
			} else {// 删除
				// Any data state other than 0 deletes the plan. Only the account and local id are
				// sent.
				url = MmClientApi.getAbsoluteUrl("userPlan/delete.do");
				JSONObject jsonObject = new JSONObject();
    			try {
    				jsonObject.put("user_id", budget.account);
    				jsonObject.put("remote_unique_id", budget.id);
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
    			LogTool.i(jsonObject.toString());
	            param.put("PACKET", encrySendData(jsonObject.toString()));
			}
            Object res = client.post(url, param);
            if (res instanceof JSONObject) {
            	JSONObject jo = (JSONObject) res;
            	String code = jo.optString("code");
				if (code.equals("200")) { // 如果成功
					budget.syncState = 0;
					// Unlike sendBill, the server id is taken from data after deletes too,
					// whenever data is present.
					JSONObject object = jo.optJSONObject("data");
					if (object != null) { // 成功的回复可以没有data
						budget.serverId = object.optString("id");
					}
					mBudgetDb.updateOrAddMonthBudget(budget);
				} else {
					return false;
				}
			} else {
				return false;
			}
		}
	}

	/**
	 * 获取分月预算  不分页获取所有
	 * @return
	 */
	private boolean getBudget() {
		// Fetches all budgets of the account without paging, sending an empty type.
		RequestParams param = new RequestParams();
        String url = MmClientApi.getAbsoluteUrl("userPlan/list.do");
        JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("user_id", account);
			jsonObject.put("type", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		LogTool.i(jsonObject.toString());
		param.put("PACKET", encrySendData(jsonObject.toString()));

		Object res = client.post(url, param);
		if (res instanceof JSONObject) {
            JSONObject jo = (JSONObject) res;
        	String code = jo.optString("code");
			if (code.equals("200")) { // 如果成功
				try {
					JSONObject object = jo.getJSONObject("data");
					JSONArray array = object.getJSONArray("plan_list");
					ArrayList<Budget> list = new ArrayList<Budget>();
					for (int i = 0; i < array.length(); i++) { // 解析数据
						JSONObject item = array.getJSONObject(i);
						Budget budget = new Budget();
						budget.syncState = 0;
						budget.dataState = 0;
						budget.id = item.optString("remote_unique_id");
						budget.serverId = item.optString("id");
						budget.amount = item.optString("amount");
						budget.name = item.optString("name");
						budget.account = item.optString("user_id");
						budget.type = item.optInt("type");
						// Server times carry separators, so they are parsed with yyyy-MM-dd
						// HH:mm:ss.
						budget.startDate = DateUtil.strToDate(item.optString("start_time"), "yyyy-MM-dd HH:mm:ss");
						budget.endDate = DateUtil.strToDate(item.optString("end_time"), "yyyy-MM-dd HH:mm:ss");
						list.add(budget);
					}
					for (int i = 0; i < list.size(); i++) {
						mBudgetDb.updateSync(list.get(i));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					return false;
				}
            } else {
               return false;
            }
		}else {
			return false;
		}
		return true;
	}

	/**
	 * 上传资产
	 * 
	 * @return  成功-true 否则返回false
	 */
	private boolean sendProperty() {
		// Asset rows have a single saveOrUpdate endpoint. Data state is not consulted and there is
		// no delete branch.
		while (true) {
			Property property = mPropertyDb.getUnupload(account); // 要上传资产
			if (property == null) {// 如果没有要上传的
				return true;
			}
			RequestParams param = new RequestParams();
			String url = MmClientApi.getAbsoluteUrl("userAsset/saveOrUpdate.do");
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("user_id", property.account);
				// Unlike budgets, the asset date is sent with separators, formatted as yyyy-MM-dd
				// HH:mm:ss.
				jsonObject.put("set_time", DateUtil.dateToStr(property.date,"yyyy-MM-dd HH:mm:ss"));
				jsonObject.put("amount", property.amount);
				jsonObject.put("remote_unique_id", property.id);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			LogTool.i(jsonObject.toString());
			param.put("PACKET", encrySendData(jsonObject.toString()));

            Object res = client.post(url, param);
            if (res instanceof JSONObject) {
            	JSONObject jo = (JSONObject) res;
				String code = jo.optString("code");
				if (code.equals("200")) { // 如果成功
					// The reply body is ignored apart from its code, so no server id is stored for
					// assets.
					property.syncState = 0;
					mPropertyDb.updateOrAdd(property);
				} else {
				    return false;
				}
			} else {
				return false;
			}
		}
	}

	/**
	 * 获取资产
	 * @return
	 */
	private boolean getProperty() {
		RequestParams param = new RequestParams();
        String url = MmClientApi.getAbsoluteUrl("userAsset/findByUserId.do");
        JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("user_id", account);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		LogTool.i(jsonObject.toString());
		param.put("PACKET", encrySendData(jsonObject.toString()));

		Object res = client.post(url, param);
		if (res instanceof JSONObject) {
            JSONObject jo = (JSONObject) res;
        	String code = jo.optString("code");
			if (code.equals("200")) { // 如果成功
				try {
					// The full response text, not just data, goes to PropertyParser. The result is
					// cast to a single Property, one asset record per account, and a null result
					// is skipped.
					PropertyParser parser = new PropertyParser();
					Property property = (Property) parser.parseIType(res.toString());
					if (property != null) {
						mPropertyDb.updateSync(property);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					return false;
				}
			}else{
				return false;
			}
		} else {
		    return false;
		}
		return true;
	}

    /**
	 * 上传愿望
	 * 
	 * @return  成功-true 否则返回false
	 */
	private boolean sendWish() {
		// Drain loop for unuploaded wishes. A wish's image must reach the server before the wish
		// itself is posted.
		while (true) {
			Wish wish = mWishDataBaseHelper.getUnuploadWish(account); // 要上传愿望
			if (wish == null) {// 如果没有要上传的
				return true;
			}
			RequestParams param = new RequestParams();
			String imgurl = wish.getImageUrl();
			String pathString;
			if (!TextUtils.isEmpty(imgurl) && !imgurl.contains("http://") && !imgurl.contains("https://")) {
				pathString = imgurl.replace("file://", "");
				File file = new File(pathString);
				if (file.exists()) {
					// Uploads the file as a multipart "file" part. An empty result aborts the
					// whole send with false, leaving this wish pending.
					String serverUrl = UploadUtil.getInstance().toUploadFile(file, "file",MmClientApi.getAbsoluteUrl("base/fileUpload.do"),null);
					if (TextUtils.isEmpty(serverUrl)) {
						return false;
					}
					// The server URL is saved locally before the wish is posted. If the post then
					// fails, the next run sees an http(s) URL and skips a second image upload.
					wish.setImageUrl(serverUrl);
					mWishDataBaseHelper.addOrUpdateWish(wish);
				}else{
					// A local path whose file no longer exists is cleared and saved, so the wish
					// is sent without an image.
					wish.setImageUrl("");
					mWishDataBaseHelper.addOrUpdateWish(wish);
				}


			}

			String url = MmClientApi.getAbsoluteUrl("userWish/saveOrUpdate.do");
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("id", wish.getId());
				jsonObject.put("user_id", wish.getAccountId());
				jsonObject.put("start_time", DateUtil.dateToStr(wish.getStartTime(), "yyyy-MM-dd HH:mm:ss"));
				jsonObject.put("end_time", DateUtil.dateToStr(wish.getEndTime(), "yyyy-MM-dd HH:mm:ss"));
				jsonObject.put("name", wish.getName());
				jsonObject.put("remark", wish.getRemark());
				jsonObject.put("image_url", wish.getImageUrl());
				jsonObject.put("template_id", wish.getTemplateId());
				jsonObject.put("template_type", wish.getTemplateType());
				jsonObject.put("current_amount", wish.getStorageAmount());
				jsonObject.put("plan_amount", wish.getBudgetAmount());
				jsonObject.put("finish_state", wish.getState());
				jsonObject.put("finish_time", DateUtil.dateToStr(wish.getFinishTime(), "yyyy-MM-dd HH:mm:ss"));
				jsonObject.put("tag", wish.getTag());
				jsonObject.put("group_id", wish.getGroupId());
				// Wishes have no delete endpoint. Deletion travels as validity, which is true only
				// when data state is 0.
				jsonObject.put("validity", wish.getDataState() == 0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			LogTool.i(jsonObject.toString());
			param.put("PACKET", encrySendData(jsonObject.toString()));
            Object res = client.post(url, param);
			if (res instanceof JSONObject) {
            	JSONObject jo = (JSONObject) res;
            	String code = jo.optString("code");
				if (code.equals("200")) { // 如果成功
					// Only the code is checked. Nothing from data is copied into the wish.
					wish.setSyncState(0);
					mWishDataBaseHelper.addOrUpdateWish(wish);
				} else {
					return false;
				}
			} else {
				return false;
			}
		}
	}

    /**
	 * 获取愿望
	 * @return
	 */
	private boolean getWish() {
		RequestParams param = new RequestParams();
        String url = MmClientApi.getAbsoluteUrl("userWish/list.do");
        JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("user_id", account);
			// Asks for page 1 with up to 50000 rows, so a single request is expected to return
			// every wish.
			jsonObject.put("page", 1);
			jsonObject.put("rows", 50000);
			LogTool.i(jsonObject.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		param.put("PACKET", encrySendData(jsonObject.toString()));

		Object res = client.post(url, param);
		if (res instanceof JSONObject) {
            JSONObject jo = (JSONObject) res;
        	String code = jo.optString("code");
			if (code.equals("200")) { // 如果成功
				try {
					ArrayList<Wish> list = new ArrayList<Wish>();
					WishParser parser = new WishParser();
					IType data = parser.parseIType(res.toString());
					// WishParser gets the whole response text, and its result is cast to a
					// collection of Wish before each item is merged.
					list.addAll((Collection<Wish>) data);
					for (int i = 0; i < list.size(); i++) {
						mWishDataBaseHelper.updateSync(list.get(i));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					return false;
				}
			}else{
				return false;
			}
		} else {
			return  false;
		}
		return true;
	}

    /**
	 * 上传愿望存取记录
	 * 
	 * @return  成功-true 否则返回false
	 */
	private boolean sendWishRecord() {
		// Drain loop for wish amount records. As with assets, there is only a saveOrUpdate
		// endpoint and no delete branch.
		while (true) {
			WishAmountRecord wishRecord = mWishAmountRecordDatabaseHelper.getUnupload(account);
			if (wishRecord == null) {// 如果没有要上传的
				return true;
			}
			RequestParams param = new RequestParams();
            String url = MmClientApi.getAbsoluteUrl("wishAccess/saveOrUpdate.do");
            JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("id", wishRecord.getId());
				jsonObject.put("user_id", wishRecord.getAccountId());
				jsonObject.put("type", wishRecord.getType());
				// The access time is sent with separators, yyyy-MM-dd HH:mm:ss.
				jsonObject.put("access_time",DateUtil.dateToStr(wishRecord.getTime(), "yyyy-MM-dd HH:mm:ss"));
				jsonObject.put("wish_id", wishRecord.getWishId());
				jsonObject.put("amount", wishRecord.getAmount());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			LogTool.i(jsonObject.toString());
			param.put("PACKET", encrySendData(jsonObject.toString()));
            Object res = client.post(url, param);
			if (res instanceof JSONObject) {
            	JSONObject jo = (JSONObject) res;
            	String code = jo.optString("code");
				if (code.equals("200")) { // 如果成功
					wishRecord.setSyncState(0);
					mWishAmountRecordDatabaseHelper.updateOrAdd(wishRecord);
				} else {
					return false;
				}
			} else {
				return false;
			}
		}
	}

    /**
	 * 获取愿望存取记录
	 * @return
	 */
	private boolean getWishRecord() {
		// Downloads all amount records of the account and merges each through updateSync.
		RequestParams param = new RequestParams();
        String url = MmClientApi.getAbsoluteUrl("wishAccess/list.do");
        JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("user_id", account);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		LogTool.i(jsonObject.toString());
		param.put("PACKET", encrySendData(jsonObject.toString()));

		Object res = client.post(url, param);
		if (res instanceof JSONObject) {
            JSONObject jo = (JSONObject) res;
        	String code = jo.optString("code");
			if (code.equals("200")) { // 如果成功
				try {
					ArrayList<WishAmountRecord> list = new ArrayList<WishAmountRecord>();
					WishAmountRecordParser parser = new WishAmountRecordParser();
					// As in getWish, the full response is parsed and cast to a collection of
					// records.
					IType data = parser.parseIType(res.toString());
					list.addAll((Collection<WishAmountRecord>) data);
					for (int i = 0; i < list.size(); i++) {
						mWishAmountRecordDatabaseHelper.updateSync(list.get(i));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					return false;
				}
			}else{
				return false;
			}
		}else{
			return false;
		}
		return true;
	}

	/**
     * 发送数据时DES加密方法
     *
     * @param sendData
     * @return String 加密后的数据
     */
    public static String encrySendData(String sendData) {
        // Encrypts with GlobalObject.desKey through SecurityManager.encodeDes. Any exception is
        // swallowed and null is returned, so callers never see the failure.
        String data = null;
        try {
            data = com.valnovio.mm.security.SecurityManager.encodeDes(GlobalObject.desKey, sendData);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * 获取数据的异步任务
     */
    class GetDataTask extends AsyncTask<Object, Object, Object> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the main thread before doInBackground, so the flag is already set when a
			// later start method checks it.
			isGeting = true;
			NotifyUtil.showSyncInfo(mContext, "开始同步数据！");
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			// For each kind, pending local changes are uploaded before the server list is merged,
			// so local edits reach the server first. Categories come before bills, and wishes
			// before their amount records. && short-circuits, so the first failure skips every
			// later step.
			boolean success = sendBillCategory() && getBillCategory()
					&& sendWish() && getWish()
					&& sendBill() && getBill()
					&& sendBudget() && getBudget()
					&& sendProperty() && getProperty()
					&& sendWishRecord() && getWishRecord();
			if (success) {
				LogTool.i("更新成功");
				// Posts 0 to DataChangeManager on success and 1 on failure, alongside the matching
				// notification.
				DataChangeManager.getInstance().sendDataChangedMessage(0);
	            NotifyUtil.showSyncInfo(mContext, "同步数据成功！");
			}else {
				LogTool.i("更新失败");
				DataChangeManager.getInstance().sendDataChangedMessage(1);
				NotifyUtil.showSyncInfo(mContext, "同步数据失败！");
			}
			// 再次上传账单分类，成功后再上传账单
			if (sendBillCategory()) {
				sendBill();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// When a task is cancelled, AsyncTask calls onCancelled instead of onPostExecute, so
			// both callbacks clear the flag.
			isGeting = false;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			isGeting = false;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
		}
    }
    /**
     * 同步数据的异步任务
     */
    class SyncDataTask extends AsyncTask<Object, Object, Object> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Set on the main thread before the background work starts. It blocks a new
			// startSendData until onPostExecute or onCancelled clears it.
			isSending = true;
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			boolean success = sendBillCategory()
					&& sendWish()
					&& sendBill()
					&& sendBudget()
					&& sendProperty()
					&& sendWishRecord();
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			isSending = false;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			isSending = false;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
		}
    }
}
