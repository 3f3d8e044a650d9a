/*
 * Defines the SQLite database mm_db at schema version 4 and names its seven tables for the helper
 * classes in this package. onCreate builds every table in its current layout on a fresh install.
 * onUpgrade receives the stored version and runs each change block whose threshold is above it, so
 * a database at version 1 passes through all blocks in order while one at version 3 gets only the
 * version 4 changes. Tables are created with IF NOT EXISTS, so running a creation again over an
 * existing table leaves it untouched.
 */
package com.valnovio.mm.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 数据库操作
 */
public class MmSQLiteOpenHelper extends SQLiteOpenHelper {

	/** 数据库名 */
	private static final String DB_NAME = "mm_db";

	/** 数据库版本 */
	private static final int DB_VERSION = 4;
  
    /**账单表名 */
    protected static final String TABLE_BILL = "table_bill";
    
    /**账单分类表名 */
    protected static final String TABLE_BILL_CATEGORY = "table_bill_category";

	/***
	 * 生活理财--预算表
	 */
	protected static final String TABLE_BUDGET = "table_budget";
	
	/**位置表*/
	protected static final String TABLE_LOCATION = "table_location";
	
	/**心愿表*/
	protected static final String TABLE_WISH = "table_wish";
	
	/**心愿记录表*/
	protected static final String TABLE_WISH_RECORD = "table_wish_record";
	
	/** 存放存款信息 */
	protected static final String TABLE_PROPERTY = "table_property";
	
	/**
	 * Passes no cursor factory, so queries return default cursors; the file is opened only when a
	 * helper calls getReadableDatabase or getWritableDatabase.
	 */
	public MmSQLiteOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    	// Bill table: _id is plain VARCHAR with no key constraint. bill_date holds epoch
    	// milliseconds that ReviewHelper compares with Date.getTime values, and its statistics
    	// filter data_state 0 and budget_type 0, so the DEFAULT 0 keeps bills written without
    	// budget_type inside those counts.
    	db.execSQL(
    		"CREATE TABLE IF NOT EXISTS " + TABLE_BILL + 			//生活理财--账单表
    				" (_id VARCHAR "			//账户ID
    				+ ",sid VARCHAR"			//账单ID
    				+ ",bill_type VARCHAR" + 	//账单类型
    				", bill_amount VARCHAR" + 	// 账单金额 bill_amount
    				",bill_locale_image VARCHAR" +  //本地图片地址
    				",bill_server_image VARCHAR" + //服务器图片地址
    				",bill_category VARCHAR" + 	//账单所属的类别id
    				", longitude VARCHAR(20)" +  //经度
    				",latitude VARCHAR(20)" +	//纬度
    				", bill_date INTEGER" + 
    				",bill_address VARCHAR" +	//地址 bill_address
    				",bill_value VARCHAR" +		//天天也好等 
    				",budget_id VARCHAR" +      //预算表id
    				",budget_type INTEGER DEFAULT 0" +      //预算账单类型
    				",sync_state INTEGER" +		//同步标注
    				",data_state INTEGER" + 	//标注账单是否被删除
    				", bill_to_account VARCHAR" + 	//所属账户
    				",remark1 VARCHAR" +
    				",remark2 VARCHAR);"
    	);
    	 
    	// Location table: the only table here with an AUTOINCREMENT primary key, which
    	// LocationDataBaseHelper relies on because it never writes _id. date holds epoch
    	// milliseconds, while lat and long keep the coordinates as text.
    	db.execSQL(
    		"CREATE TABLE IF NOT EXISTS " + TABLE_LOCATION +	//生活理财地理位置表 
    				" (_id INTEGER PRIMARY KEY AUTOINCREMENT"	//id 
    				+ ",lat VARCHAR"		//纬度
    				+ ",long VARCHAR" 		//经度
    				+ ",location_to_account VARCHAR" 	//所属账户
    				+ ", address VARCHAR"	//地址
    				+ ",date INTEGER" 		//日期
    				+ ",remark1 VARCHAR" 
					+ ",remark2 VARCHAR);"); 
    	
    	// Budget table with string ids and its time bounds kept as INTEGER columns.
    	db.execSQL(
        		"CREATE TABLE IF NOT EXISTS " + TABLE_BUDGET +			//生活理财--预算表
        				" (_id VARCHAR"			//id
        				+ ",server_id VARCHAR"			//服务器 id
        				+ ",name VARCHAR" + 	//预算计划名字
        				", amount VARCHAR" + 	//开始的总金额
        				",start_date INTEGER" +  //开始时间
        				",end_date INTEGER" +     //结束时间
        				",finished_date INTEGER" +     //预算计划实际完成时间
        				", account VARCHAR" +	//所属帐户
        				",type INTEGER" +		//1为日常预算，3为周预算 4为月预算
        				",order_id INTEGER" +		//预算顺序
        				",plan_state INTEGER" +
        				",data_state INTEGER" + 
        				",sync_state INTEGER);"        				
        	); 
          	
    	// Bill category table: ReviewHelper joins bills to it on _id, groups child categories
    	// through parent_id and looks up name by to_account and _id.
    	db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_BILL_CATEGORY +	//生活理财--账单分类表
				" (_id VARCHAR" 			//分类id  
				+ ",sid VARCHAR" 			//服务器id
				+ ", name VARCHAR" 			//分类名称
				+ ",type VARCHAR" 			//账单类型(网络请求协议中的bill_type) 0支出 1收入
				+ ", to_account VARCHAR" 	//分类从属的账户
				+ ",data_state INTEGER"
				+ ",sync_state INTEGER"
				+ ",used_count INTEGER" //账单的使用次数
				+ ",kind_id  VARCHAR(20)" 	//服务器的id
				+ ",parent_id VARCHAR(20)" 	//判断是几级分类，跟kind_id有关系，0为一级分类
				+ ",use_state INTEGER" 		//0:被删除了 1:停用 2:启用
				+ ",update_time VARCHAR(20)" //更新数据库的时间
				+ ",kind_order INTEGER" 	//顺序
				+ ",keyword VARCHAR);"); 	//拼音缩写
    	// Property table: PropertyDataBaseHelper finds rows by account plus _id and orders them by
    	// start_date, which holds epoch milliseconds.
    	db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_PROPERTY +	//存款表
    			" (_id VARCHAR"
    			+ ",server_id VARCHAR" 			//服务器id
    			+ ", amount VARCHAR" 			//金额
    			+ ",start_date INTEGER" 			//视为id
    			+ ", account VARCHAR" 	//所属账户
    			+ ",data_state INTEGER"
    			+ ",sync_state INTEGER);");

    	// Wish table; the same definition is repeated in onUpgrade for databases older than
    	// version 4, so a column change here has to be made in both places.
    	db.execSQL(
        		"CREATE TABLE IF NOT EXISTS " + TABLE_WISH +			//心愿表
        				" (_id VARCHAR"
        				+ ",account_id VARCHAR"			//所属账户
        				+ ",name VARCHAR" +
        				", budget_amount INTEGER" +
        				", storage_amount INTEGER" +
        				",remark VARCHAR" + 	//备注内容
        				",tag VARCHAR" +        //标签
        				",template_id VARCHAR" +
        				",template_type INTEGER" +
        				",group_id VARCHAR" +
        				",image_url VARCHAR" +	//图片地址
        				", start_time LONG" + 	//开始时间
        				", end_time LONG" + 	//结束时间
        				", finish_time LONG" + 	//完成时间
        				",state INTEGER" + 	//标注帐单记录是否完成
        				",data_state INTEGER" +
        				",sync_state INTEGER);"		//同步标注
        	); 
          	
    	
    	// Wish record table; _id is INTEGER without a key constraint, and the version 4 upgrade
    	// block repeats this definition.
    	db.execSQL(
        		"CREATE TABLE IF NOT EXISTS " + TABLE_WISH_RECORD +			//心愿记录表
        				" (_id INTEGER "
        				+ ",account_id VARCHAR"			//所属账户
        				+ ",wish_id VARCHAR" + 	//心愿id
        				", type VARCHAR" + 	//类型
        				", amount INTEGER" + 	//金额
        				",remark VARCHAR" + 	//备注内容
        				",time LONG" +        //记录时间
        				",data_state INTEGER" +
        				",sync_state INTEGER);"		//同步标注
        	); 
          	
    	
    }

    /**
     * Blocks are checked in ascending order and none returns early, so each block whose threshold
     * exceeds oldVersion runs exactly once.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// 修改生活理财 账单表结构
        if (oldVersion < 2) {
        	// Version 2 adds coordinates to bills; existing rows get null in both columns.
        	db.execSQL("alter table " + TABLE_BILL + " ADD longitude VARCHAR(20)");
        	db.execSQL("alter table " + TABLE_BILL + " ADD latitude " + " VARCHAR(20)");
        }
        if (oldVersion < 3) {
        	// Version 3 adds hierarchy and ordering columns to categories; existing categories
        	// keep a null parent_id, so ReviewHelper's joins on parent_id do not match them until
        	// it is filled in.
        	db.execSQL("alter table " + TABLE_BILL_CATEGORY + " ADD kind_id " + " VARCHAR(20)");
        	db.execSQL("alter table " + TABLE_BILL_CATEGORY + " ADD parent_id " + " VARCHAR(20)");
        	db.execSQL("alter table " + TABLE_BILL_CATEGORY + " ADD use_state " + " INTEGER");
        	db.execSQL("alter table " + TABLE_BILL_CATEGORY + " ADD update_time " + " VARCHAR(20)");
        	db.execSQL("alter table " + TABLE_BILL_CATEGORY + " ADD kind_order " + " INTEGER");
        	db.execSQL("alter table " + TABLE_BILL_CATEGORY + " ADD keyword " + " VARCHAR");
        }
        
		// A second block with the same threshold, run right after the previous one; IF NOT EXISTS
		// makes it a no-op when the table already exists.
		if (oldVersion < 3) {
	        db.execSQL(
		    		"CREATE TABLE IF NOT EXISTS " + TABLE_PROPERTY +	//预存表 
		    				" (_id VARCHAR"
		    				+ ",server_id VARCHAR" 			//服务器id
		    				+ ",amount VARCHAR" 	//金额
		    				+ ",start_date INTEGER" 	//视为id
		    				+ ", account VARCHAR" 	//所属账户
		    				+ ",data_state INTEGER"
		    				+ ",sync_state INTEGER);");
		}
		if (oldVersion < 4) {
			// The DEFAULT fills existing bills with 0, so they still match the budget_type=0
			// filters in ReviewHelper.
			db.execSQL("alter table " + TABLE_BILL + " ADD budget_type INTEGER DEFAULT 0");
	        // Wish and wish record tables arrive in version 4 with the same columns as in
	        // onCreate.
	        db.execSQL(
	        		"CREATE TABLE IF NOT EXISTS " + TABLE_WISH +			//心愿表
	        				" (_id VARCHAR"
	        				+ ",account_id VARCHAR"			//所属账户
	        				+ ",name VARCHAR" +
	        				", budget_amount INTEGER" +
	        				", storage_amount INTEGER" +
	        				",remark VARCHAR" + 	//备注内容
	        				",tag VARCHAR" +        //标签
	        				",template_id VARCHAR" +
	        				",template_type INTEGER" +
	        				",group_id VARCHAR" +
	        				",image_url VARCHAR" +	//图片地址
	        				", start_time LONG" + 	//开始时间
        					", end_time LONG" + 	//结束时间
        					", finish_time LONG" + 	//完成时间
	        				",state INTEGER" + 	//标注帐单记录是否完成
	        				",data_state INTEGER" +
	        				",sync_state INTEGER);"		//同步标注
	        	); 
	          	
	        db.execSQL(
	        		"CREATE TABLE IF NOT EXISTS " + TABLE_WISH_RECORD +			//心愿记录表
	        				" (_id INTEGER "
	        				+ ",account_id VARCHAR"			//所属账户
	        				+ ",wish_id VARCHAR" + 	//心愿id
	        				", type VARCHAR" + 	//类型
	        				", amount INTEGER" + 	//金额
	        				",remark VARCHAR" + 	//备注内容
	        				",time LONG" +        //记录时间
	        				",data_state INTEGER" +
	        				",sync_state INTEGER);"		//同步标注
	        	); 
		}
    }
}
