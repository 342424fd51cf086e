/*
 * A content provider that keeps queued analytics events and key/value settings in a local SQLite
 * database and uploads them from a background HandlerThread. onCreate registers the URIs, builds
 * the database helper, the handler and the connectivity receiver, then posts an init message.
 * Every later job runs as a handler message: periodic and immediate uploads, remote key-config
 * fetches, the advertising-id lookup, install-referrer retries, and user-id and account-login
 * requests. sendEmptyMessageDelayedP drops any pending message with the same code, so each job has
 * at most one pending run. Clients write data through insert, update, delete and query, and
 * trigger jobs through call or through an insert that carries a "call" value. Failed jobs set the
 * mWaitNetToSendData and mWaitNetToGetKeyConfig flags, and the connectivity receiver reads them to
 * resume work when the network returns.
 */
package com.calsario.channel;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.norbelor.sdk.HolaAnalysis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class ChannelProvider extends ContentProvider {
	static final String TYPE_GUEST = "guest";
	static final String TYPE_FACEBOOK = "facebook";

	/**
	 * When false, sendSdkBroadcast returns without sending anything; only the
	 * "call_send_broadcast_enable" and "call_send_broadcast_disable" commands change it.
	 */
	private boolean mNeedSendBroadcast = false;
	/**
	 * Set by sendData when it finds no network, so that the connectivity receiver posts an
	 * immediate upload once the network is back; sendData clears it at the start of every attempt.
	 */
	private boolean mWaitNetToSendData;
	/**
	 * Marks a key-config fetch that is overdue or that failed offline; the receiver clears it when
	 * it reposts HANDLER_GET_CONFIG on reconnect, and callMethod skips queuing a fetch while it is
	 * set.
	 */
	private boolean mWaitNetToGetKeyConfig;
	/**
	 * Guards sendInstall within this process, so the referrer retry chain starts at most once even
	 * before the persisted "is_send_install" flag is written.
	 */
	private boolean mIsSendInstall = false;
	/**
	 * Index into CYCLE_TIME for the next referrer retry; it is incremented on each failure, and
	 * retries stop once it reaches CYCLE_TIME.length.
	 */
	private int mRefferTryCount = 0;
	private DBHelper mHelper;
	/**
	 * Parsed "keys" from the last successful config fetch; it stays null until parseKeyConfig
	 * succeeds, so "call_get_config_cache" queues a fetch instead of answering.
	 */
	private HashMap<String, String> mCacheConfigMap;
	/**
	 * Base time for the shouldSendTime grid in insert; it is set once, from the corrected clock,
	 * on the first event insert.
	 */
	private long mLastSendTime;

	/**
	 * Each index here equals a URI_MATCHER code, so TABLE_NAMES[callType] selects the table.
	 */
	private static final String[] TABLE_NAMES = {
			"EventTable",// 0
			"FileDataTable", // 1
	};

	/**
	 * Starts empty; onCreate adds the URIs only when the authority is non-empty, so without an
	 * authority every URI fails to match and all CRUD calls return null or 0.
	 */
	private static final UriMatcher URI_MATCHER;

	private static final int URI_EVENT = 0;
	private static final int URI_FILEDATA = 1;

	/**
	 * Retry delays for sending the install referrer
	 */
	private static final long[] CYCLE_TIME = { 10000L,
			30000L, 30000L, 120000L,
			300000L, 1200000L, 3600000L,
			21600000L, 86400000L };

	static {
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	}

	private static final String TAG = "Channel_Provider";

	/**
	 * Runs on the main thread and only wires things up. The actual start-up (receiver
	 * registration, table trimming, first uploads) is deferred to HANDLER_INIT 50 ms later on the
	 * background thread.
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean onCreate() {
		if(Constants.sOpenLog) LogUtil.v(TAG, "Provider onCreate.....");

		String authority = Util.getAuthority(getContext());
		if (!TextUtils.isEmpty(authority)) {
			URI_MATCHER.addURI(authority, "EventTable", URI_EVENT);
			URI_MATCHER.addURI(authority, "FileDataTable",
					URI_FILEDATA);
		}

		mHelper = new DBHelper(getContext());

		createHandler();
		// Only builds the receiver object; initSDK registers it on the handler thread.
		createReceiver();

		// The handler has to exist by this point, because sendEmptyMessageDelayedP silently does
		// nothing while mHandler is null.
		sendEmptyMessageDelayedP(Constants.HANDLER_INIT, 50);

		return true;
	}

	/**
	 * Public pass-through that lets outside code attach this provider to a context and a
	 * ProviderInfo.
	 */
	public void channelAttachInfo(Context context, ProviderInfo info) {
		attachInfo(context, info);
	}

	@Override
	public void attachInfo(Context context, ProviderInfo info) {
		if(Constants.sOpenLog) LogUtil.v(TAG, "attachInfo.....");
		super.attachInfo(context, info);
	}

	/**
	 * Trims the event table: when ChannelSQL.countRecord reports at least MAX_SAVED_RECORD_COUNT
	 * rows, deleteMoreData is asked to drop the surplus. Called at init and after each successful
	 * config fetch.
	 */
	private void delMoreUselessData(Context context) {
		int size = ChannelSQL.countRecord(context);
		if(Constants.sOpenLog) LogUtil.i(TAG, "delMoreUselessData " + size);
		if (size >= Constants.MAX_SAVED_RECORD_COUNT) {
			ChannelSQL.deleteMoreData(context);
		}
	}

	/**
	 * Handles HANDLER_INIT on the handler thread, in this order: register for connectivity
	 * changes, reset the send state of stored rows, start the daily advertising-id lookup, start
	 * the referrer chain if it applies, trim the table, then start the upload loop 5000 ms later.
	 */
	private void initSDK() {
		try {
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			// A registration failure is caught and printed, so start-up continues without
			// network-change recovery.
			getContext().registerReceiver(mReceiver, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}

		ChannelSQL.updateSendToNone(getContext());

		sendEmptyMessageDelayedP(Constants.HANDLER_CODE_ADINFO, 0);

		// The referrer is sent when the app is flagged as an APK promotion or a "receive_reffer"
		// value is already stored; sendInstall still skips it if it was sent before.
		if (ChannelS.getInstance().isApkPromotion(getContext())
				|| !TextUtils.isEmpty(ChannelSQL.quryKeyConfigData(getContext(),
						"receive_reffer"))) {
			sendInstall();
		}

		delMoreUselessData(getContext());

		sendEmptyMessageDelayedP(Constants.HANDLER_TIME, 5000L);
	}

	/**
	 * Schedules `what` after `time` ms and replaces any pending message with the same code. For
	 * example, a call for HANDLER_GET_CONFIG at 100 ms followed by one at 2000 ms leaves only the
	 * 2000 ms message.
	 */
	private void sendEmptyMessageDelayedP(int what, long time) {
		if (mHandler != null) {
			if(Constants.sOpenLog) LogUtil.d(TAG, "sendEmptyMessageDelayed:" + what + "," + time);
			mHandler.removeMessages(what);
			mHandler.sendEmptyMessageDelayed(what, time);
		}
	}

	private BroadcastReceiver mReceiver = null;

	/**
	 * onReceive runs on the main thread and only posts handler messages, so it does no database
	 * upload or network request itself apart from reading the stored request time.
	 */
	private void createReceiver() {
		try {
			mReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					if(Constants.sOpenLog) LogUtil.d(TAG, "ChannelProvider mReceiver: "
									+ intent.getAction());
					if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent
							.getAction())) {
						try {
							// Raises the config flag once a full GET_CONFIG_CYCLE has passed since
							// "configResquestTime". For example, with a 1000 ms cycle and a last
							// request 1500 ms ago, timeLeft is -500 and a fetch is queued. A
							// stored time that parses to 0 or less leaves the flag unchanged.
							if (!mWaitNetToGetKeyConfig) {
								long curTime = System.currentTimeMillis();
								String configResquestTime = ChannelSQL
										.quryKeyConfigData(context,
												"configResquestTime");
								long requestTime = Util
										.parseLong(configResquestTime);
								if (requestTime > 0) {
									// Clamps elapsed time to zero when the clock has moved
									// backwards, so timeLeft never exceeds GET_CONFIG_CYCLE.
									curTime = Math.max(curTime - requestTime, 0);
									long timeLeft = Constants.GET_CONFIG_CYCLE
											- curTime;
									if (timeLeft < 0) {
										mWaitNetToGetKeyConfig = true;
									}
								}
							}

							if (Util.isNetworkAvailable(context)) {
								if (mWaitNetToSendData) {
									// The upload waits 2000 ms instead of 100 ms when a config
									// fetch is also pending, so the 100 ms config fetch posted
									// below runs first.
									long delay = 100;
									if (mWaitNetToGetKeyConfig) {
										delay = 2000;
									}
									sendEmptyMessageDelayedP(Constants.HANDLER_SEND_IMMEDIATELY,
											delay);
								}

								if (mWaitNetToGetKeyConfig) {
									mWaitNetToGetKeyConfig = false;
									sendEmptyMessageDelayedP(Constants.HANDLER_GET_CONFIG, 100);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}

			};
		} catch (Throwable e) {
			LogUtil.w("system.err", e);
			e.printStackTrace();
		}
	}

	private Handler mHandler = null;

	/**
	 * All handler work runs one message at a time on the "channelSDK" thread, so jobs never
	 * overlap each other.
	 */
	private void createHandler() {
		HandlerThread mThread = new HandlerThread("channelSDK");
		mThread.start();

		mHandler = new Handler(mThread.getLooper()) {
			public void handleMessage(Message msg) {
				// Any exception from a job is caught here and the looper keeps running; a job that
				// throws before reaching its own reschedule call is not reposted.
				try {
					if(Constants.sOpenLog) LogUtil.v(TAG, "ChannelProvider handle msg what:"
									+ msg.what);
					final Context context = getContext();
					switch (msg.what) {
					case Constants.HANDLER_INIT:
						initSDK();
						break;
					// Periodic upload loop: it uploads, then reposts itself LOOP_SEND_DATA_TIME
					// later whatever the outcome.
					case Constants.HANDLER_TIME:
						sendData(context);
						if(Constants.sOpenLog){
							int size = ChannelSQL.countRecord(context);
							LogUtil.v(TAG, "ChannelProvider after size left size:"
											+ size);
						}
						sendEmptyMessageDelayedP(Constants.HANDLER_TIME,
								Constants.LOOP_SEND_DATA_TIME);
						break;
					case Constants.HANDLER_SEND_IMMEDIATELY:
						sendData(context);
						break;
					// With a network, fetches the config, reschedules itself one GET_CONFIG_CYCLE
					// later and trims old events; the reschedule happens even if parseKeyConfig
					// rejects the reply. Without a network it raises mWaitNetToGetKeyConfig so
					// that the receiver retries on reconnect.
					case Constants.HANDLER_GET_CONFIG:
						boolean isNetOk = Util.isNetworkAvailable(context);
						if(Constants.sOpenLog) LogUtil.v(TAG, "ChannelProvider GET_CONFIG isnetok:"
										+ isNetOk);
						if (isNetOk) {
							String config = HttpSender.getConfig(context, ChannelS
									.getInstance().getProductId(context),
									ChannelS.getInstance().getChannelId(context));
							parseKeyConfig(context, config);
							sendEmptyMessageDelayedP(Constants.HANDLER_GET_CONFIG,
									Constants.GET_CONFIG_CYCLE);
							delMoreUselessData(getContext());
						} else {
							mWaitNetToGetKeyConfig = true;
						}
						break;
					// The lookup itself runs on an AsyncTask; this message reposts itself every
					// 86400000 ms, which is once a day.
					case Constants.HANDLER_CODE_ADINFO:
						LogUtil.d(TAG, "getAdInfo called in: "
								+ System.currentTimeMillis());
						getAdInfo(context);
						sendEmptyMessageDelayedP(Constants.HANDLER_CODE_ADINFO,
								86400000L);
						break;
					// The first attempt runs CYCLE_TIME[0] after sendInstall, and failure number k
					// waits CYCLE_TIME[k]. So the first failure waits 30000 ms and the eighth
					// waits 86400000 ms; after the ninth failure the count is 9, equal to the
					// length, and no retry is posted. A success ends the chain.
					case Constants.HANDLER_CODE_APPSFLYERS:
						LogUtil.d(TAG, "haloAppsFlyer called in: "
										+ System.currentTimeMillis());
						boolean isOk = sendReffer(context);
						if (!isOk) {
							++mRefferTryCount;
							if (mRefferTryCount < CYCLE_TIME.length) {
								sendEmptyMessageDelayedP(Constants.HANDLER_CODE_APPSFLYERS,
										CYCLE_TIME[mRefferTryCount]);
							}
						}
						break;
					// Posted once per request; getUserId itself reposts the message on failure.
					case Constants.HANDLER_GET_USER_ID:
						LogUtil.d(TAG, "getUserId called in: "
								+ System.currentTimeMillis());
						getUserId(context);
						break;
					// The login parameters are read back through ChannelSQL.quryKeyConfigData
					// rather than taken from the message, so they must be stored before
					// "call_account_login" is triggered. A failed login retries every 60000 ms
					// until it succeeds. A type of "2" is reported as facebook and any other value
					// as guest.
					case Constants.HANDLER_ACCOUNT_LOGIN:
						String type = ChannelSQL.quryKeyConfigData(context, "sql_key_account_type");
						String account = ChannelSQL.quryKeyConfigData(context, "sql_key_account_account");
						String number = ChannelSQL.quryKeyConfigData(context, "sql_key_account_mobile");
						String openId = ChannelSQL.quryKeyConfigData(context, "sql_key_account_open_id");
						String openToken = ChannelSQL.quryKeyConfigData(context, "sql_key_account_open_token");
						String playerId = ChannelSQL.quryKeyConfigData(context, "sql_key_account_player_id");
						String gameKey = ChannelSQL.quryKeyConfigData(context, "sql_key_account_game_key");

						boolean isSuccess = sendAccountLogin(context, type, account, number, openId,
								openToken, playerId, gameKey);
						if (isSuccess) {
							String t = type.equals("2") ? TYPE_FACEBOOK : TYPE_GUEST;
							accountLoginAnalysis(context, gameKey, t, playerId, true);
						} else {
							sendEmptyMessageDelayedP(Constants.HANDLER_ACCOUNT_LOGIN, 60000);
							String t = type.equals("2") ? TYPE_FACEBOOK : TYPE_GUEST;
							accountLoginAnalysis(context, gameKey, t, playerId, false);
						}
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * Logs one "GIB" analytics event, with the login kind under "M" and the outcome as "1" or "0"
	 * under "S".
	 */
	private void accountLoginAnalysis(Context context, String gameKey, String type, String playerId,
			boolean isOk) {
		String eid = "GIB";
		HashMap<String, String> map = new HashMap<String, String>(2);
		map.put("M", type);
		map.put("S", isOk ? "1" : "0");
		HolaAnalysis.log(context, eid, map);
	}

	/**
	 * One referrer attempt. Only a reply of exactly "ok" counts as success; it persists
	 * "is_send_install" as "1", which stops sendInstall from starting the chain in later runs. Any
	 * exception counts as failure.
	 */
	private boolean sendReffer(final Context context) {
		boolean ok = false;
		try {
			String result = HttpSender.sendAppsflyer(context);
			if(Constants.sOpenLog) LogUtil.v(TAG, "sendReffer result: " + result);
			if ("ok".equals(result)) {
				ChannelSQL.setFileData(context, "is_send_install",
						"1");
				ok = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ok;
	}
	
	/**
	 * Builds a type-4 "_UR" event holding the encrypted message and uploads it immediately,
	 * together with any pending rows, through sendData.
	 */
	private void sendUserResult(Context context, String msg) {
		Event event = new Event();
		event.setType(Constants.EVENT_TYPE_4);
		event.setDate(System.currentTimeMillis());
		event.setKey("_UR");
		event.setValue(Php2EncryptOperate.encryptStr(msg));
		event.setEventNet(Util.getNetwork(context));

		sendData(context, event);
	}

	@SuppressLint("NewApi")
	private void getUserId(Context context) {
		try {
			String userId = HttpSender.getUserId(context);
			boolean success = false;
			if (!TextUtils.isEmpty(userId)) {
				JSONObject obj = new JSONObject(userId);
				success = obj.getBoolean("success");
				if (success) {
					String id = obj.getString("userId");
					Intent sIntent = new Intent("com.norbelor.analysis.action.DEVICE_ID_CHANGE");
					sIntent.setPackage(context.getPackageName());
					sIntent.putExtra("com.norbelor.analysis.extra.DEVICE_ID", id);
					context.sendBroadcast(sIntent);
					ChannelS.getInstance().setUserId(context, id);
					int code = obj
							.getInt("statusCode");
					ChannelSQL
							.setFileData(
									context,
									"is_new_user",
									code == 200 ? "1"
											: "0");
					sendUserResult(context, "success");
				} else {
					sendEmptyMessageDelayedP(Constants.HANDLER_GET_USER_ID, Constants.GET_USER_CYCLE);
					ChannelS.getInstance().onEvent(context,
							"_UR", "fail");
				}
			} else {
				sendEmptyMessageDelayedP(Constants.HANDLER_GET_USER_ID, Constants.GET_USER_CYCLE);
				ChannelS.getInstance().onEvent(context,
						"_UR", "error");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uploads one batch and deletes exactly those rows by ID, but only when the server replies
	 * with JSON whose content is "ok". On success it also stamps "checkin_time" if the batch
	 * carried a check-in, and stores server date minus local time as "sql_offset_time": a server
	 * date of 1,000,500 against a local 1,000,000 stores 500. Failure leaves the rows in place.
	 */
	private boolean sendAndUpdateEventStatus(final Context context, long curTime, boolean isCheckin,
			List<Event> eList) {
		boolean isOk = false;
		int size = eList == null ? 0 : eList.size();
		if (size > 0) {
			if(Constants.sOpenLog) LogUtil.v(TAG, "sendData size:" + size);
			String data = getData(eList);
			StringBuilder sb = new StringBuilder();
			// Builds a clause such as "ID IN ( 4,7,9 )" from the batch's event ids; the column
			// name must match the ID column created in createEventTable.
			sb.append("ID").append(" IN ( ");
			for (int i = 0; i < size; ++i) {
				if (i != 0) {
					sb.append(",");
				}
				sb.append(eList.get(i).getId());
			}
			sb.append(" )");
			String where = sb.toString();
			if(Constants.sOpenLog) LogUtil.i(TAG, "sendData where:" + where);

			String result = HttpSender.sendData(context, data);
			if (!TextUtils.isEmpty(result)) {
				long serverTime = 0;
				try {
					JSONObject obj = new JSONObject(result);
					String content = obj.getString("content");
					if(Constants.sOpenLog) LogUtil.i(TAG, "sendData result:" + content);
					if ("ok".equals(content)) {
						// If "date" is missing, getLong throws after isOk is already set, so the
						// rows are still deleted in finally but no offset is saved.
						isOk = true;
						serverTime = obj.getLong("date");
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (isOk) {
						int num = ChannelSQL.deleteSend(context, where, null);
						if(Constants.sOpenLog) LogUtil.i(TAG, "sendData deleteSend num :"
										+ num);

						// The passed-in curTime is replaced by the plain local clock, so the
						// stored offset is measured against uncorrected time.
						curTime = System.currentTimeMillis();
						if (isCheckin) {
							ChannelSQL.setFileData(context,
									"checkin_time",
									String.valueOf(curTime));
						}

						if (serverTime != 0) {
							ChannelSQL
									.setFileData(
											context,
											"sql_offset_time",
											String.valueOf(serverTime
													- curTime));
						}
					}
				}
			}

		}
		return isOk;
	}

	@SuppressLint("NewApi")
	private void sendSdkBroadcast(String key) {
		if (!mNeedSendBroadcast) {
			return;
		}
		Intent i = new Intent("com.calsario.channel.SDK_BROADCAST");
		i.putExtra("KEY", key);

		i.setPackage(getContext().getPackageName());

		getContext().sendBroadcast(i);
	}

	/**
	 * First builds an in-memory list: a check-in event when more than CHECKIN_TIME has passed
	 * since "checkin_time" and a check-in key exists, then the optional caller event. It then
	 * appends the rows ChannelSQL selects for the corrected time and current network type, sending
	 * a batch whenever a limit is hit; the first failing batch ends the run. The return value is
	 * set only by batches sent inside the loop.
	 */
	private boolean sendData(final Context context, Event sendEvent) {
		boolean isOk = false;
		try {
			// Cleared first, so only a run that actually finds no network leaves the receiver
			// waiting.
			mWaitNetToSendData = false;
			if (!Util.isNetworkAvailable(context)) {
				mWaitNetToSendData = true;
				if(Constants.sOpenLog) LogUtil.i(TAG, "sendData fail, wait network to be conneted .... ");
				return false;
			}
			if(Constants.sOpenLog) LogUtil.i(TAG, "sendData .... ");
			List<Event> eList = new ArrayList<Event>();

			long offsetTime = Util.getCorrectionTime(context);
			// curTime is the local clock shifted by Util.getCorrectionTime; it drives row
			// selection, the check-in interval and the check-in value.
			long curTime = System.currentTimeMillis() + offsetTime;
			int net = Constants.NET_STATE[Util.getNetwork(context)];
			List<Event> list = ChannelSQL.quryEventListForSending(context, curTime, net);
			if (list == null) {
				list = new LinkedList<Event>();
			}

			boolean isCheckin = false;
			String checkinTime = ChannelSQL
					.quryKeyConfigData(context, "checkin_time");
			long ckLong = Util.parseLong(checkinTime);
			if (curTime - ckLong > Constants.CHECKIN_TIME) {
				String checkinKey = ChannelS.getInstance().getCheckinKey(
						context);
				if (!TextUtils.isEmpty(checkinKey)) {
					isCheckin = true;
					long time = System.currentTimeMillis() + offsetTime;
					Event checkinEvent = new Event();
					checkinEvent.setType(Constants.EVENT_TYPE_4);
					checkinEvent.setDate(time);
					checkinEvent.setKey(checkinKey);
					checkinEvent.setValue(Php2EncryptOperate
							.encryptStr(String.valueOf(curTime)));
					checkinEvent.setEventNet(Util.getNetwork(context));
					eList.add(checkinEvent);

					sendSdkBroadcast(checkinKey);
				}

			}

			if (sendEvent != null) {
				eList.add(sendEvent);
			}
			
			if (list != null && list.size() > 0) {
				int size = 0;
				int i = 0;
				for (Event event : list) {
					size += event.countBytes();
					if(Constants.sOpenLog){
						++i;
						LogUtil.v(TAG, "sendData list key:" + event.getKey()
								+ " , " + event.getValue());
					}
					// size is a running byte total that includes the current event. With limits of
					// 100 bytes and 3 events and 40-byte rows on an empty list, rows 1 and 2 fit
					// (40, 80), and row 3 makes 120. Rows 1 and 2 go out, and row 3 starts the
					// next batch with size reset to 40.
					if (size < Constants.NET_MAX_LEN && eList.size() < Constants.NET_MAX_SEND_COUNT) {
						eList.add(event);
					} else {
						if(Constants.sOpenLog) LogUtil.i(TAG, "sendData num: " + eList.size()
								+ ", left num:" + (list.size() - i)
								+ ", size:" + size);
						size = event.countBytes();
						if (sendAndUpdateEventStatus(context, curTime, isCheckin, eList)) {
							// After the first successful batch the check-in flag is dropped, so
							// later batches do not stamp "checkin_time" again.
							isCheckin = false;
							isOk = true;
							eList.clear();
							eList.add(event);
						} else {
							// Stops at the first failed batch; the unsent rows stay in the table
							// for the next run.
							return isOk;
						}
					}
				
				}
			}
			
			// Sends whatever is left, which may be only the check-in or caller event when no rows
			// were selected.
			if (eList != null && eList.size() > 0) {
				if (sendAndUpdateEventStatus(context, curTime, isCheckin,
						eList)) {
					isCheckin = false;
					eList.clear();
				}
				
			}

		} catch (Throwable e) {
			e.printStackTrace();
		}
		return isOk;
	}

	private boolean sendData(final Context context) {
		return sendData(context, null);
	}

	/**
	 * Accepts a config only when it is non-empty and not the literal "null". Stores the request
	 * time (read by the receiver's overdue check), "config_ver" and the raw "keys", and replaces
	 * mCacheConfigMap. Calls ChannelSQL.deleteByKey for every key whose value Util.getOpen reports
	 * as not open. Malformed JSON returns false, but the request time has already been written by
	 * then.
	 */
	private boolean parseKeyConfig(Context context, String config) {
		if(Constants.sOpenLog) LogUtil.d(TAG, "config:" + config);
		if (!TextUtils.isEmpty(config) && !"null".equals(config)) {
			try {
				long curTime = System.currentTimeMillis();
				ChannelSQL.setFileData(context, "configResquestTime",
						String.valueOf(curTime));
				JSONObject obj = new JSONObject(config);
				String config_ver = obj.optString("config_ver");
				String keys = obj.optString("keys");
				if(Constants.sOpenLog){
					LogUtil.d(TAG, "ver:" + config_ver);
					LogUtil.d(TAG, "keys:" + keys);
				}
				ChannelSQL.setFileData(context, "sql_config_ver",
						config_ver);
				ChannelSQL.setFileData(context, "sql_keys", keys);

				mCacheConfigMap = Util.parserToHashMap(keys);
				
				Set<Map.Entry<String, String>> entrys = mCacheConfigMap.entrySet();
				for (Iterator<Map.Entry<String, String>> iterator = entrys.iterator(); iterator
						.hasNext();) {
					Map.Entry<String, String> e = iterator.next();
					String value = e.getValue();
					boolean isOpen = Util.getOpen(value);
					if (!isOpen) {
						String key = e.getKey();
						ChannelSQL.deleteByKey(context, key);
					}
				}

				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Concatenates one Util.getDataFormat record per event, in list order, each tagged with the
	 * stored "ext_key" value; nothing is added between records here.
	 */
	private String getData(List<Event> list) {

		StringBuilder sb = new StringBuilder();
		String gid = ChannelSQL.quryKeyConfigData(getContext(), "ext_key");

		for (Event event : list) {
			String data = Util.getDataFormat(event.getEventNet(), event.getType(),
					event.getDate(), event.getKey(), event.getValue(), gid);

			sb.append(data);
		}
		return sb.toString();
	}

	/**
	 * Queries the table picked by the URI code; returns null for an unmatched URI, an unavailable
	 * database or a query error.
	 */
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		int callType = validateUri(uri);
		if (callType >= 0 && callType <= TABLE_NAMES.length) {
			SQLiteDatabase db = mHelper.getReadableDatabase();
			if (db == null) {
				return null;
			}
			Cursor c = null;
			try {
				c = db.query(TABLE_NAMES[callType], projection, selection,
						selectionArgs, null, null, sortOrder);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return c;
		} else {
			return null;
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * An insert whose values contain "call" is a command, not data: it runs through callMethod and
	 * nothing is stored. Event inserts also get a "shoudSendTime" derived from their "time"
	 * period.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int callType = validateUri(uri);
		if (callType >= 0 && callType <= TABLE_NAMES.length) {
			if (values.containsKey("call")) {
				callMethod(values.getAsString("call"), null);
				return null;
			}
			SQLiteDatabase db = mHelper.getWritableDatabase();
			if (db == null) {
				return null;
			}
			try {
				if (callType == URI_EVENT) {
					if (mLastSendTime == 0) {
						long offsetTime = Util.getCorrectionTime(getContext());
						mLastSendTime = System.currentTimeMillis()
								+ offsetTime;
					}
					// A missing "time" makes the unboxing throw, and the catch below turns that
					// into a null result.
					long period = values.getAsLong("time");
					long shouldSendTime = 0;
					long delay = 0;
					// Rounds up to the next whole period after mLastSendTime. With a base of
					// 1,000,000, now 1,025,000 and a period of 10,000: 25,000/10,000 = 2, plus 1
					// gives 3 periods, so shouldSendTime is 1,030,000. A period of 0 or less
					// stores 0.
					if (period > 0) {
						delay = System.currentTimeMillis() - mLastSendTime;
						delay = Math.max(delay, 0) / period + 1;
						delay *= period;
						shouldSendTime = mLastSendTime + delay;
					}
					LogUtil.d(TAG, "SHOULD_SEND_TIME period " + period
							+ ",delay " + delay);
					values.put("shoudSendTime", shouldSendTime);
				}
				long id = db.insert(TABLE_NAMES[callType],
						"_id", values);
				// db.insert returns -1 on failure; success returns the URI with the new row id
				// appended.
				if (id <= 0) {
					return null;
				}

				return uri.buildUpon().appendPath(String.valueOf(id))
						.build();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		} else {
			return null;
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int callType = validateUri(uri);
		if (callType >= 0 && callType <= TABLE_NAMES.length) {
			SQLiteDatabase db = mHelper.getWritableDatabase();
			if (db == null) {
				return 0;
			}
			try {
				return db.delete(TABLE_NAMES[callType], selection,
						selectionArgs);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		} else {
			return 0;
		}
	}

	/**
	 * Returns the number of rows updated, or 0 for an unmatched URI, no database or an error.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int callType = validateUri(uri);
		if (callType >= 0 && callType <= TABLE_NAMES.length) {
			SQLiteDatabase db = mHelper.getWritableDatabase();
			if (db == null) {
				return 0;
			}
			try {
				return db.update(TABLE_NAMES[callType], values, selection,
						selectionArgs);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		} else {
			return 0;
		}
	}

	/**
	 * Owns the channelTable.db schema: fresh installs get both tables from createTables, and
	 * upgrades only add the EventTable columns that are newer than the old version.
	 */
	private class DBHelper extends SQLiteOpenHelper {
		private static final String DATABASE_NAME = "channelTable.db";
		private static final int DATABASE_VERSION = 3;

		public DBHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			if(Constants.sOpenLog) LogUtil.d(TAG, "ChannelProvider DBHelper new......");
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			if(Constants.sOpenLog) LogUtil.d(TAG, "ChannelProvider DBHelper onCreate......");
			createTables(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if(Constants.sOpenLog) LogUtil.d(TAG, "ChannelProvider DBHelper onUpgrade......");
			// Each step is gated on the old version, so an upgrade from 1 adds both columns and
			// one from 2 adds only shoudSendTime. A new column needs a higher DATABASE_VERSION, a
			// matching block here and the column in createEventTable.
			if (oldVersion < 2) {
				db.execSQL("ALTER TABLE " + "EventTable"
						+ " ADD COLUMN " + "eventNet"
						+ " INT DEFAULT(0) ");
			}

			if (oldVersion < 3) {
				db.execSQL("ALTER TABLE " + "EventTable"
						+ " ADD COLUMN " + "shoudSendTime"
						+ " INTEGER DEFAULT(0) ");
			}
		}

		private void createTables(SQLiteDatabase db) {
			createEventTable(db);
			createFileDataTable(db);
		}

		private void createEventTable(SQLiteDatabase db) {
			StringBuilder sb = new StringBuilder();
			sb.append("CREATE TABLE if NOT EXISTS ");
			sb.append("EventTable");
			sb.append(" (");
			sb.append("ID INTEGER PRIMARY KEY, ");
			sb.append("eventNet").append(
					" INTEGER DEFAULT 0, ");
			sb.append("eventType").append(
					" INTEGER DEFAULT 0, ");
			sb.append("date").append(
					" INTEGER DEFAULT 0, ");
			sb.append("shoudSendTime").append(
					" INTEGER DEFAULT 0, ");
			sb.append("key").append(" TEXT, ");
			sb.append("value").append(" TEXT, ");
			sb.append("time").append(
					" INTEGER DEFAULT 0, ");
			sb.append("net")
					.append(" INTEGER DEFAULT 9, ");
			sb.append("sendState").append(
					" INTEGER DEFAULT 0");
			sb.append(" )");
			db.execSQL(sb.toString());
		}

		/**
		 * A plain key/value table whose _id is SQLite's rowid alias; nothing here enforces unique
		 * keys.
		 */
		private void createFileDataTable(SQLiteDatabase db) {
			StringBuilder sb = new StringBuilder();
			sb.append("CREATE TABLE if NOT EXISTS ");
			sb.append("FileDataTable");
			sb.append(" (");
			sb.append("_id").append(" INTEGER PRIMARY KEY, ");
			sb.append("key").append(" TEXT, ");
			sb.append("value").append(" TEXT");
			sb.append(" )");
			db.execSQL(sb.toString());

		}

	}

	/**
	 * Returns the matcher code, or -1 for no match, an out-of-range code or an exception from the
	 * matcher.
	 */
	private int validateUri(Uri uri) {
		try {
			int type = URI_MATCHER.match(uri);
			if (type < 0 || type >= (TABLE_NAMES.length * 2)) {
				return -1;
			}
			return type;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Returns callMethod's Bundle when it produced one, otherwise the base ContentProvider result.
	 */
	@SuppressLint("NewApi")
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Bundle b = callMethod(method, arg);
		Bundle c = super.call(method, arg, extras);
		return b == null ? c : b;
	}

	/**
	 * Turns string commands into handler messages with 100 ms delays. Only "call_get_config_cache"
	 * returns data, and only once a config has been parsed; an unknown key yields a null "value".
	 * A config fetch is not queued while mWaitNetToGetKeyConfig is set, because the receiver will
	 * post it on reconnect.
	 */
	private Bundle callMethod(String method, String arg) {
		if(Constants.sOpenLog) LogUtil.d(TAG, "ChannelProvider callMethod:" + method);
		if ("call_get_key_config".equals(method)) {
			if (!mWaitNetToGetKeyConfig) {
				sendEmptyMessageDelayedP(Constants.HANDLER_GET_CONFIG, 100);
			}
		} else if ("call_user_id".equals(method)) {
			sendEmptyMessageDelayedP(Constants.HANDLER_GET_USER_ID, 100);
		} else if ("call_appsflyer".equals(method)) {
			sendInstall();
		} else if ("call_account_login".equals(method)) {
			mHandler.removeMessages(Constants.HANDLER_ACCOUNT_LOGIN);
			sendEmptyMessageDelayedP(Constants.HANDLER_ACCOUNT_LOGIN, 100);
		} else if ("call_send_immediately".equals(method)) {
			sendEmptyMessageDelayedP(Constants.HANDLER_SEND_IMMEDIATELY, 100);
		} else if ("call_get_config_cache".equals(method)) {
			if (mCacheConfigMap != null) {
				String v = mCacheConfigMap.get(arg);
				final Bundle b = new Bundle();
				b.putString("value", v);
				return b;
			} else {
				if(!mWaitNetToGetKeyConfig) {
					sendEmptyMessageDelayedP(Constants.HANDLER_GET_CONFIG, 100);
				}
			}
		} else if ("call_send_broadcast_enable".equals(method)) {
			mNeedSendBroadcast = true;
		} else if ("call_send_broadcast_disable".equals(method)) {
			mNeedSendBroadcast = false;
		}
		return null;
	}
	
	private boolean sendAccountLogin(Context context, String type, String account, String number, String openId,
			String openToken, String playerId, String gameKey) {
		return HttpSender.sendAccountLogin(context, type, account, number, openId,
				openToken, playerId, gameKey);
	}

	/**
	 * Starts the referrer chain at most once per process and never after a stored
	 * "is_send_install" of 1; the first attempt runs CYCLE_TIME[0], 10000 ms, later.
	 */
	void sendInstall() {
		boolean isSend = Util.parseInt(ChannelSQL.quryKeyConfigData(
				getContext(), "is_send_install")) == 1;
		if (!mIsSendInstall && !isSend) {
			if(Constants.sOpenLog) LogUtil.v(TAG, "sendInstall.........");
			mIsSendInstall = true;
			sendEmptyMessageDelayedP(Constants.HANDLER_CODE_APPSFLYERS, CYCLE_TIME[0]);
		}
	}

	/**
	 * Fetches the advertising id on an AsyncTask background thread and stores the id and the
	 * limit-ad-tracking flag (1 or 0) through ChannelS; any failure stores -1 as the flag and
	 * leaves the id unchanged.
	 */
	@SuppressLint("NewApi")
	public void getAdInfo(final Context context) {
		new AsyncTask<Object, Object, Object>() {
			protected Object doInBackground(Object... params) {
				try {
					AdvertisingIdClient.AdInfo adInfo = AdvertisingIdClient
							.getAdvertisingIdInfo(context);
					String advertisingId = adInfo.getId();
					int optOutEnabled = adInfo.isLimitAdTrackingEnabled() ? 1
							: 0;
					LogUtil.d(TAG, "getAdInfo return in: "
							+ System.currentTimeMillis());
					if (Constants.sOpenLog) {
						LogUtil.v(TAG, "getAdInfo advertisingId:" + advertisingId);
						LogUtil.v(TAG, "getAdInfo optOutEnabled:" + optOutEnabled);
					}
					ChannelS.getInstance().setAdvertisingId(context,
							advertisingId);
					ChannelS.getInstance()
							.setOptOutEnabled(context, optOutEnabled);
				} catch (Exception e) {
					LogUtil.w(TAG, "getAdInfo err:" + e);
					ChannelS.getInstance().setOptOutEnabled(context, -1);
				}
				return null;
			}
		}.execute();
	}

	 /**
	  * Unregisters the receiver, cancels the pending recurring jobs and closes the database.
	  * Afterwards sendEmptyMessageDelayedP does nothing, and any CRUD call throws on the nulled
	  * mHelper.
	  */
	 public void onDestroy() {
	 getContext().unregisterReceiver(mReceiver);
	 mReceiver = null;
	 mHandler.removeMessages(Constants.HANDLER_GET_CONFIG);
	 mHandler.removeMessages(Constants.HANDLER_CODE_APPSFLYERS);
	 mHandler.removeMessages(Constants.HANDLER_TIME);
	 mHandler.removeMessages(Constants.HANDLER_CODE_ADINFO);
	 mHandler.removeMessages(Constants.HANDLER_GET_USER_ID);
	 mHandler.removeMessages(Constants.HANDLER_INIT);
	 mHandler = null;
	
	 mHelper.close();
	 mHelper = null;
	 }

}
