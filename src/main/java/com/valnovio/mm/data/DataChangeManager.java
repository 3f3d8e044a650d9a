package com.valnovio.mm.data;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.valnovio.mm.listener.DataChangeListener;

import java.util.ArrayList;

/**
 * Tells the open screens that stored data changed. A message may be sent from any thread (the
 * sync runs in the background); every registered listener gets it on the main thread, with what
 * set to the kind of change (0 sync done, 1 sync failed, 2 bill, 4 wish, 5 property) and obj to
 * the changed item's id when one is given.
 */
public class DataChangeManager {

	private static DataChangeManager sInstance;

	private final ArrayList<DataChangeListener> mListeners = new ArrayList<DataChangeListener>();

	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			ArrayList<DataChangeListener> listeners;
			synchronized (mListeners) {
				listeners = new ArrayList<DataChangeListener>(mListeners);
			}
			// Each listener gets its own copy, since the handler recycles the original.
			for (DataChangeListener listener : listeners) {
				listener.onDataChanged(Message.obtain(msg));
			}
		}
	};

	public static synchronized DataChangeManager getInstance() {
		if (sInstance == null) {
			sInstance = new DataChangeManager();
		}
		return sInstance;
	}

	public void registerDataChangeListener(DataChangeListener listener) {
		synchronized (mListeners) {
			if (!mListeners.contains(listener)) {
				mListeners.add(listener);
			}
		}
	}

	public void unregisterDataChangeListener(DataChangeListener listener) {
		synchronized (mListeners) {
			mListeners.remove(listener);
		}
	}

	public void sendDataChangedMessage(int what) {
		mHandler.obtainMessage(what).sendToTarget();
	}

	public void sendDataChangedMessage(int what, String id) {
		mHandler.obtainMessage(what, id).sendToTarget();
	}
}
