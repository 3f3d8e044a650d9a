/*
 * Manages the map engine's lifecycle for an application-wide context. init creates the engine and
 * registers one handler for codes 2000 and 2010. Only if engine setup succeeds does it register a
 * network receiver, start the engine and run the key permission check. Permission results come
 * back through onGetPermissionCheckResult, which posts code 2012 to that handler, and
 * handleEngineMessage turns codes into MKGeneralListener callbacks. The listener is static, so
 * every instance shares the one set by the last init.
 */
package com.baidu.mapapi;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.baidu.mapapi.utils.PermissionCheck;
import com.baidu.platform.comapi.a_2;
import com.baidu.platform.comapi.d.c;

/**
 * 管理地图相关的服务，包括引擎初始化、引擎退出、判断网络状态等。
 * 
 */
public class BMapManager implements PermissionCheck.b {

  static {
    // Runs once when the class is loaded, so the native library is present before any instance
    // exists.
    System.loadLibrary("BaiduMapSDK_v2_3_5");

  };

  /**
   * 保存通用事件处理的接口
   */
  static MKGeneralListener generalListener = null;
  private a_2 mapEngine = null;
  private Handler handler = null;
  private Context context;
  private String appName = null;
  /**
   * Set the first time a -200 or -300 code arrives and not cleared in this class, so that network
   * error is reported once per instance.
   */
  private boolean networkErrorReported = false;
  private b netStateReceiver = null;
  private boolean receiverRegistered = false;

  /**
   * 构造函数
   * 
   * @param context
   *          Application 的 Context
   */
  public BMapManager(Context context) {
    // Only an Application context passes; any other Context, such as an Activity, throws
    // IllegalArgumentException here.
    if (!(context instanceof Application))
      throw new IllegalArgumentException(
          "BMapManager is a Globle object , context should be a Application context");
    this.context = context;
    netStateReceiver = new b();
  }

  private void registerNetworkReceiver() {
    IntentFilter filter = new IntentFilter();
    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
    if (context != null && netStateReceiver != null) {
      context.registerReceiver(netStateReceiver, filter);
      receiverRegistered = true;
    }
  }

  private void unregisterNetworkReceiver() {
    // The flag keeps unregisterReceiver from running for a receiver that was never registered,
    // which Android rejects with an exception.
    if (receiverRegistered && netStateReceiver != null && context != null) {
      context.unregisterReceiver(netStateReceiver);
      receiverRegistered = false;
    }
  }

  /**
   * 地图销毁函数
   */
  public void destroy() {
    stop();
    if (handler != null) {
      com.baidu.platform.comjni.engine.a.b(2000, handler);
      com.baidu.platform.comjni.engine.a.b(2010, handler);
      handler = null;
    }
    PermissionCheck.destory();
    unregisterNetworkReceiver();
    // The engine exists only once init() has been called.
    if (mapEngine != null)
      mapEngine.c();
    // Clearing the static listener also silences callbacks for any other instance, and getContext
    // returns null from here on.
    generalListener = null;
    netStateReceiver = null;
    context = null;
  }

  /**
   * 获取Context
   * 
   * @return Context
   */
  public Context getContext() {
    return context;
  }

  public void handleEngineMessage(Message msg) {
    if (mapEngine == null)
      return;
    if (!a_2.a_3)
      return;
    if (msg.what == 2010) {

      // For code 2010, arg2 values 1 and 4 rerun the permission check; other values are ignored.
      switch (msg.arg2) {
      case 1:
      case 4:
        PermissionCheck.check();
        break;
      default:
        break;
      }
    } else if (msg.what == 2012) {
      // Code 2012 carries a result as posted by onGetPermissionCheckResult, with arg1 its a value
      // and arg2 its b value. For example a = -200 yields onGetPermissionState(b) and, the first
      // time only, onGetNetworkState(2).
      if (generalListener != null)
        generalListener.onGetPermissionState(msg.arg2);
      switch (msg.arg1) {
      // 网络错误
      case -300:
      case -200:
        if (!networkErrorReported && generalListener != null) {
          networkErrorReported = true;
          generalListener.onGetNetworkState(2);
        }
        break;
      }

    } else {
      // Any other code, such as 2000, maps arg2 3 to network state 3 and arg2 2, 404 or 5 to
      // network state 2.
      if (msg.arg2 == 3)
        if (generalListener != null)
          generalListener.onGetNetworkState(3);

      if (msg.arg2 == 2 || msg.arg2 == 404 || msg.arg2 == 5)
        if (generalListener != null)
          generalListener.onGetNetworkState(2);

    }
  }

  /**
   * 地图初始化
   * 
   * @param key
   *          授权Key
   * @return 权限检查结果
   */
  public boolean init(String key, MKGeneralListener generalListener) {
    boolean ret = false;

    try {
      PackageManager packageManager = context.getPackageManager();

      String packageName = context.getPackageName();
      // appName stays null if the label lookup throws for any reason, and is passed on to
      // PermissionCheck.init as it is.
      appName = packageManager.getPackageInfo(packageName, 0).applicationInfo
          .loadLabel(packageManager).toString();
    } catch (Exception e) {
      appName = null;
    }

    if (mapEngine == null) {
      mapEngine = new a_2();
    }

    BMapManager.generalListener = generalListener;
    handler = new a(this);
    com.baidu.platform.comjni.engine.a.a(2000, handler);
    com.baidu.platform.comjni.engine.a.a(2010, handler);

    // If this returns false, init returns false and skips the receiver, start and the permission
    // check.
    if (mapEngine.a(context)) {
      com.baidu.platform.comapi.d.a.a(context);
      registerNetworkReceiver();
      start();
      PermissionCheck.init(context, key, appName,
          com.baidu.mapapi.utils.a.a(context));
      // The listener is set before check() so that a result from that check can reach this
      // instance.
      PermissionCheck.setPermissionCheckResultListener(this);
      ret = PermissionCheck.check();
    }
    return ret;
  }

  /**
   * 启动辅助服务线程
   * 
   * @return 执行结果
   */
  public boolean start() {
    if (mapEngine.a()) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public void onGetPermissionCheckResult(PermissionCheck.a result) {
    if (result != null) {
      if (handler != null)
        Message.obtain(handler, 2012, result.a, result.b, null).sendToTarget();

      switch (result.a) {
      case 0:
        c.a(result.c + "", result.d + "");
        break;
      case -1:
        Log.e("baidumapsdk", 
            "Authentication Error,status: " + result.b + " message: " + result.e);
        break;
      default:
        break;
      }

    }
  }

  /**
   * 关闭辅助服务线程
   * 
   * @return 执行结果
   */
  public boolean stop() {
    boolean ret = false;

    if (mapEngine != null) {
      ret = mapEngine.b();
    }

    return ret;
  }
}
