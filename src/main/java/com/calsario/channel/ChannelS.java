/*
 * Keeps product, channel, promotion, account and user identifiers for an app in ChannelS, a single
 * shared object, and records analytics events. Setters copy each value into a field and into
 * ChannelSQL storage, and getters usually return the field, reading storage only when the field is
 * empty. Requests for other work are sent by inserting a row with a "call" column into the
 * FileDataTable content URI. Event recording and login writes are posted to one background
 * HandlerThread, so they run one at a time in posting order. Promotion status combines a stored
 * package flag with parsing of the stored Google Play referrer.
 */
package com.calsario.channel;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Reached through getInstance; the fields act as an in-memory cache over values kept by ChannelSQL
 * under string keys.
 */
@SuppressLint("NewApi")
public class ChannelS {

	private static final String TAG = "Channel_ChannelS";

	private String mPromotionId;
	private String mPromotionSubc;

	private String mUserId;

	private int mVersionCode;

	private String mProductId;

	private String mChannelId;

	private boolean mIsPromotionPackage = false;

	private String mCheckinKey;
	
	private String mAdvertisingId;
	
	/**
	 * Holds -2 until setOptOutEnabled or getOptOutEnabled assigns it; getOptOutEnabled never
	 * returns it unread.
	 */
	private int mOptOutEnabled = -2;

	/**
	 * Created on demand by initHandler; it is backed by a single thread, so posted tasks never
	 * overlap.
	 */
	private Handler mHandler = null;

	private static ChannelS sInstance;

	/**
	 * 
	 * @param context
	 * @param productId 产品编号
	 * @param channelId 渠道号
	 * @param versionCode apk包versionCode
	 */
	public void init(Context context, String productId, String channelId,
			int versionCode) {
		// The handler is created first, then the ids are stored. The user id request is sent only
		// when none is stored, and the key config request is sent on every init, on the caller's
		// thread.
		LogUtil.v(TAG, "init.....");
		initHandler();
		setProductId(context, productId);
		setChannelId(context, channelId);
		setVersionCode(context, versionCode);
		// Checks storage, not mUserId, so an id cached only in memory does not suppress the
		// request.
		if(TextUtils.isEmpty(ChannelSQL.quryKeyConfigData(context,"userId"))){//userid为空
			call(context, "call_user_id");
		}
		call(context, "call_get_key_config");
	}

	/**
	 * 初始化子线程handler
	 */
	private void initHandler() {
		// Only the first call starts a thread; later calls reuse the same looper.
		if (mHandler == null) {
			HandlerThread thread = new HandlerThread("ChannelS");
			thread.start();
			mHandler = new Handler(thread.getLooper());
		}
	}

	/**
	 * 设置是否是推广包
	 * 
	 * @param context
	 * @param isPackage
	 * @param promotionKey
	 * @param promotionSubC
	 */
	public void setPromotion(Context context, boolean isPackage,
			String promotionKey, String promotionSubC) {
		setPromotionId(context, promotionKey);
		setPromotionSubc(context, promotionSubC);
		setIsPromotionPackage(context, isPackage);
	}

	/**
	 * 设置推广支撑数据请求签名KEY
	 * 
	 * @param context
	 * @param apiKey
	 */
	public void setCheckinKey(Context context, String apiKey) {
		mCheckinKey = apiKey;
		ChannelSQL.setFileData(context, "checkin_key", apiKey);
	}

	/**
	 * 设置是否在Log终端输出信息
	 * 
	 * @param enable
	 */
	public void setDebug(boolean enable) {
		Constants.sOpenLog = enable;
	}

	void setUserId(Context context, String userId) {
		mUserId = userId;
		ChannelSQL.setFileData(context, "userId", userId);
	}

	/**
	 * apk包的versionCode
	 * 
	 * @param context
	 * @param versionCode
	 */
	private void setVersionCode(Context context, int versionCode) {
		// mVersionCode starts at 0, so passing 0 before anything is cached writes nothing.
		if (versionCode != mVersionCode) {
			mVersionCode = versionCode;
			ChannelSQL.setFileData(context, "version_code",
					String.valueOf(versionCode));
		}
	}

	/**
	 * 获取apk包的versionCode
	 * 
	 * @param context
	 * @return
	 */
	public int getVersionCode(Context context) {
		// 0 means not loaded yet: the stored "version_code" is parsed, and when it is empty the
		// value comes from Util.getVersionCode.
		if (mVersionCode == 0) {
			String code = ChannelSQL.quryKeyConfigData(context,
					"version_code");
			if (!TextUtils.isEmpty(code)) {
				mVersionCode = Util.parseInt(code);
			} else {
				mVersionCode = Util.getVersionCode(context);
			}
		}
		return mVersionCode;
	}

	/**
	 * 设置产品ID
	 * 
	 * @param context
	 * @param productId
	 */
	private void setProductId(Context context, String productId) {
		// productId must be non-null or equals throws. The key "prodouctId" is spelled the same
		// way in getProductId, and the two must stay identical.
		if (!productId.equals(mProductId)) {
			mProductId = productId;
			ChannelSQL.setFileData(context, "prodouctId",
					productId);
		}
	}

	/**
	 * 获取产品ID
	 * 
	 * @param context
	 * @return
	 */
	public String getProductId(Context context) {
		// An empty stored value leaves the field empty, so storage is read again on the next call.
		if (TextUtils.isEmpty(mProductId)) {
			mProductId = ChannelSQL.quryKeyConfigData(context,
					"prodouctId");
		}
		return mProductId;
	}

	/**
	 * 设置渠道ID号
	 * 
	 * @param context
	 * @param channelId
	 */
	private void setChannelId(Context context, String channelId) {
		// channelId must be non-null; an unchanged value is not written again.
		if (!channelId.equals(mChannelId)) {
			mChannelId = channelId;
			ChannelSQL.setFileData(context, "channelId",
					channelId);
		}
	}

	/**
	 * content 调用call方法
	 * 
	 * @param context
	 * @param method
	 */
	private void call(Context context, String method) {
		// The row carries only the action name; the provider behind FileDataTable decides what the
		// action does. The insert runs on whichever thread calls this method.
		ContentValues values = new ContentValues();
		values.put("call", method);
		context.getContentResolver().insert(
				Util.getUri(context, "FileDataTable"),
				values);
	}

	/**
	 * 设置是否需要发广播
	 * 
	 * @param context
	 * @param enable
	 */
	public void setNeedSendBroadcast(Context context, boolean enable) {
		if (enable) {
			call(context, "call_send_broadcast_enable");
		} else {
			call(context, "call_send_broadcast_disable");
		}
	}

	/**
	 * 设置游客账号
	 * 
	 * @param context
	 * @param gameKey 游戏唯一标识ID
	 */
	public void guestLogin(final Context context, final String gameKey) {
		// All writes and the login request run in order on the handler thread, so the provider
		// sees the complete account data when call_account_login arrives.
		initHandler();
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				ChannelSQL.setFileData(context, "sql_key_account_game_key",
						gameKey);
				// Type "0" marks a guest; open id and token are blanked so values left by an
				// earlier Facebook login are not reused.
				ChannelSQL.setFileData(context, "sql_key_account_type", "0");
				ChannelSQL.setFileData(context,
						"sql_key_account_open_id", "");
				ChannelSQL.setFileData(context,
						"sql_key_account_open_token", "");
				call(context, "call_account_login");
			}
		});
	}

	/**
	 * 设置facebook账号
	 * 
	 * @param context
	 * @param gameKey 游戏唯一标识ID
	 * @param openId
	 * @param openToken Facebook账号登陆凭证
	 */
	public void facebookLogin(final Context context, final String gameKey,
			final String openId, final String openToken) {
		initHandler();
		// Same sequence as guestLogin, but with account type "2" and the given Facebook id and
		// token.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				ChannelSQL.setFileData(context, "sql_key_account_game_key",
						gameKey);
				ChannelSQL.setFileData(context,
						"sql_key_account_open_id", openId);
				ChannelSQL.setFileData(context, "sql_key_account_type", "2");
				ChannelSQL.setFileData(context,
						"sql_key_account_open_token", openToken);
				call(context, "call_account_login");
			}
		});
	}

	/**
	 * 获取渠道号
	 * 
	 * @param context
	 * @return
	 */
	String getChannelId(Context context) {
		// Storage is read on every call and wins over the field; the field is returned only when
		// nothing non-empty is stored.
		String channel = ChannelSQL.quryKeyConfigData(context,
				"channelId");
		if (!TextUtils.isEmpty(channel)) {
			mChannelId = channel;
		}
		return mChannelId;
	}

	public static ChannelS getInstance() {
		// Created on first use; every later call returns the same object.
		if (sInstance == null) {
			sInstance = new ChannelS();
		}
		return sInstance;
	}

	/**
	 * 事件统计
	 * 
	 * @param context
	 * @param onceKey
	 */
	public void onCountEvent(Context context, String onceKey) {
		LogUtil.d(TAG, "onCountEvent:" + onceKey);
		// Unlike onEvent, this runs on the caller's thread and adds a count for the key with the
		// time from Util.getDate. Empty keys are ignored.
		if (!TextUtils.isEmpty(onceKey)) {
			long time = Util.getDate();
			ChannelSQL.addCount(context, onceKey, time);
		}
	}

	/**
	 * 普通事件统计
	 * 
	 * @param context
	 * @param onceKey 嵌入事件的KEY标签
	 */
	public void onEvent(Context context, String onceKey) {
		// Empty description with EVENT_TYPE_3; the empty text is stored as "" without encryption.
		onEvent(context, onceKey, "", Constants.EVENT_TYPE_3);
	}

	/**
	 * 普通事件统计
	 * 
	 * @param context
	 * @param onceKey 嵌入事件的KEY标签
	 * @param desc 事件的描述
	 */
	public void onEvent(Context context, String onceKey, String desc) {
		// Same path as the one-argument form, but tagged EVENT_TYPE_4 and carrying an encrypted
		// description.
		onEvent(context, onceKey, desc, Constants.EVENT_TYPE_4);
	}

	/**
	 * 解密
	 * @param encryptContent
	 */
	public void deencryptByte(String encryptContent){
		// The decrypted text is only written to the log, and only while logging is on; nothing is
		// returned.
		String text = Php2EncryptOperate.deencryptByte(encryptContent);
		if (Constants.sOpenLog) {
			LogUtil.d(TAG, "deencryptByte:"
					+ text);
		}
	}

	/**
	 * 事件统计
	 * 
	 * @param context
	 * @param key
	 * @param event
	 * @param type
	 */
	private void onEvent(final Context context, final String key,
			final String event, final int type) {
		// Everything below runs on the handler thread, so the caller returns before the event is
		// stored.
		initHandler();
		mHandler.post(new Runnable() {

			@Override
			public void run() {

				try {
				if (Constants.sOpenLog) {
					LogUtil.d(TAG, "onEvent:" + key + "," + event + "," + type);
				}
				// The log line above is written even for empty keys, which are then dropped.
				if (TextUtils.isEmpty(key)) {
					return;
				}
				JSONObject item = null;
				// On Honeycomb and later, the per-key config is fetched through
				// ContentResolver.call with the key as argument and read from the "value" entry.
				// Older systems parse the stored "sql_keys" string into a key-to-JSON map instead.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					Bundle bundle = context.getContentResolver().call(
							Util.getUri(context,
									"FileDataTable"),
							"call_get_config_cache", key, null);
					String config = null;
					if (bundle != null) {
						config = bundle.getString("value");
					}

					if (config != null) {
						item = new JSONObject(config);
					}
				} else {
					String cacheStr = ChannelSQL.quryKeyConfigData(context,
							"sql_keys");
					HashMap<String, String> map = Util.parserToHashMap(cacheStr);
					String eventStr = map.get(key);
					if (eventStr != null) {
						item = new JSONObject(eventStr);
					}
				}
				// item stays null when no config exists for the key; Util.getOpen decides whether
				// such an event is kept.
				boolean singleOpen = Util.getOpen(item);
				if (!singleOpen) {
					return;
				}
				long singleSendTime = Util.getSendTime(item);
				int net = Util.getNet(item);
				long correctionTime = Util.getCorrectionTime(context);
				// Device time is shifted by the stored correction; for example, 1,000,000 ms plus
				// a correction of 5,000 is stored as 1,005,000.
				long now = System.currentTimeMillis() + correctionTime;
				String encryptStr;
				if (TextUtils.isEmpty(event)) {
					encryptStr = "";
				} else {
					encryptStr = Php2EncryptOperate.encryptStr(event);
				}
				ChannelSQL.insertEvent(context, now, key, encryptStr,
						singleSendTime, type, net);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * 自定义事件统计
	 * 
	 * @param context
	 * @param key
	 * @param event
	 */
	public void onEvent(Context context, String key, Map<String, String> event) {

		// Wraps the single map so that both forms share the list serialization and EVENT_TYPE_5.
		List<Map<String, String>> l = new ArrayList<Map<String, String>>();
		l.add(event);
		onEvent(context, key, l);
	}

	/**
	 * 自定义事件统计
	 * 
	 * @param context
	 * @param key
	 * @param eventDef
	 */
	public void onEvent(final Context context, final String key,
			final List<Map<String, String>> eventDef) {
		initHandler();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Here the empty-key check comes before logging, and the log shows the serialized
				// content rather than a description.
				if (TextUtils.isEmpty(key)) {
					return;
				}
				JSONObject item = null;
				// The timestamp is taken before the config lookup, so a slow provider call does
				// not shift it.
				long correctionTime = Util.getCorrectionTime(context);
				long now = System.currentTimeMillis() + correctionTime;
				try {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						Bundle bundle = context.getContentResolver().call(
								Util.getUri(context,
										"FileDataTable"),
								"call_get_config_cache", key, null);
						String config = null;
						if (bundle != null) {
							config = bundle.getString("value");
						}

						if (config != null) {
							item = new JSONObject(config);
						}
					} else {
						String cacheStr = ChannelSQL.quryKeyConfigData(context,
								"sql_keys");
						HashMap<String, String> map = Util
								.parserToHashMap(cacheStr);
						String eventStr = map.get(key);
						if (eventStr != null) {
							item = new JSONObject(eventStr);
						}
					}
					boolean singleOpen = Util.getOpen(item);
					if (!singleOpen) {
						return;
					}
					long singleSendTime = Util.getSendTime(item);
					int net = Util.getNet(item);
					// The whole list is serialized into one string, encrypted unless empty, and
					// stored as one EVENT_TYPE_5 row.
					String contentStr = Util.getStringByMaps(eventDef);
					if (Constants.sOpenLog) {
						LogUtil.d(TAG, "onEvent:" + key + "," + contentStr + ","
								+ Constants.EVENT_TYPE_5);
					}
					if (TextUtils.isEmpty(contentStr)) {
						contentStr = "";
					} else {
						contentStr = Php2EncryptOperate.encryptStr(contentStr);
					}
					ChannelSQL.insertEvent(context, now, key, contentStr,
							singleSendTime, Constants.EVENT_TYPE_5, net);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
	}

	/**
	 * 扩展自定义的字段
	 * 
	 * @param context
	 * @param extentMap
	 */
	public void setExtra(Context context, Map<String, String> extentMap) {
		// Written synchronously under "ext_key", replacing any earlier map.
		String arg = Util.getStringByMap(extentMap);
		ChannelSQL.setFileData(context, "ext_key", arg);
	}

	/**
	 * 获取userId号
	 * 
	 * @param context
	 * @return
	 */
	public String getUserId(final Context context) {
		// A non-empty cached id returns without touching storage.
		if (!TextUtils.isEmpty(mUserId)) {
			return mUserId;
		}
		mUserId = ChannelSQL.quryKeyConfigData(context,
				"userId");
		// When no id is stored, a request is posted to the background and the empty value is
		// returned now, so callers must ask again later.
		if (TextUtils.isEmpty(mUserId)) {
			initHandler();
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					call(context, "call_user_id");
				}
			});
		}
		return mUserId;
	}

	/**
	 * 推广SDK版本号
	 * 
	 * @return
	 */
	public int getSDKVersion() {
		return Constants.SDK_VERSION;
	}

	/**
	 * 获取推广支撑数据请求签名KEY
	 * 
	 * @param context
	 * @return
	 */
	String getCheckinKey(Context context) {
		// Cached after the first non-empty read; an empty stored key is read again on each call.
		if (!TextUtils.isEmpty(mCheckinKey)) {
			return mCheckinKey;
		}
		mCheckinKey = ChannelSQL.quryKeyConfigData(context,
				"checkin_key");
		return mCheckinKey;
	}

	/**
	 * 设置手机广告ID
	 * @param context
	 * @param advertisingId
	 */
	void  setAdvertisingId(Context context,String advertisingId){
		mAdvertisingId = advertisingId;
		ChannelSQL.setFileData(context, "advertising_id",advertisingId);
	}
	
	/**
	 * 获取advertisingId
	 * @param context
	 * @return
	 */
	public String getAdvertisingId(Context context){
		// Same lazy read as getCheckinKey, using the "advertising_id" key.
		if(!TextUtils.isEmpty(mAdvertisingId)){
			return mAdvertisingId;
		}
		mAdvertisingId = ChannelSQL.quryKeyConfigData(context, "advertising_id");
		return mAdvertisingId;
	}
	
	
	/**
	 * 投放独立渠道标识
	 * @param context
	 * @param optOutEnabled
	 */
	void setOptOutEnabled(Context context,int optOutEnabled){
		mOptOutEnabled = optOutEnabled;
		ChannelSQL.setFileData(context, "optoutenabled", String.valueOf(optOutEnabled));
	}
	
	int getOptOutEnabled(Context context){
		// Always reads storage and overwrites the field, so the value set in memory alone is never
		// returned.
		String optoutenabled =  ChannelSQL.quryKeyConfigData(context, "optoutenabled");
		mOptOutEnabled = Util.parseInt(optoutenabled);
		return mOptOutEnabled;
	}

	/**
	 * 设置推广跟踪子渠道
	 * 
	 * @param context
	 * @param subc
	 */
	private void setPromotionSubc(Context context, String subc) {
		// Written on every call, even when unchanged, unlike the product and channel setters.
		mPromotionSubc = subc;
		ChannelSQL.setFileData(context, "promotion_channel",
				subc);
	}

	/**
	 * 获取推广跟踪子渠道
	 * 
	 * @param context
	 * @return
	 */
	public String getPromotionSubc(Context context) {
		if (!TextUtils.isEmpty(mPromotionSubc)) {
			return mPromotionSubc;
		}
		mPromotionSubc = ChannelSQL.quryKeyConfigData(context,
				"promotion_channel");
		return mPromotionSubc;
	}

	/**
	 * 设置推广跟踪活动标识
	 * 
	 * @param context
	 * @param actKey
	 */
	private void setPromotionId(Context context, String actKey) {
		mPromotionId = actKey;
		ChannelSQL.setFileData(context, "promotion_id",
				mPromotionId);
	}

	/**
	 * 获取推广跟踪活动标识
	 * 
	 * @param context
	 * @return
	 */
	public String getPromotionId(Context context) {
		if (!TextUtils.isEmpty(mPromotionId)) {
			return mPromotionId;
		}
		mPromotionId = ChannelSQL.quryKeyConfigData(context,
				"promotion_id");

		return mPromotionId;
	}

	/**
	 * 设置是否是推广包
	 * 
	 * @param context
	 * @param isPackage
	 */
	private void setIsPromotionPackage(Context context, boolean isPackage) {
		// isApkPromotion reads the previously stored flag. Only a change from promoted to not
		// promoted sends event D1, before the new flag is stored.
		if (isApkPromotion(context)) {
			if (!isPackage) {
				String clickString = "";
				// For pid_c "a,b,c" and promotion id "P", the second field "b" gives the argument
				// "P_b". The default "unknow" has no comma, so the argument is "P_".
				String[] clickIds = getPromoteSubClickId(context).split(",");
				if (clickIds.length >= 2) {
					clickString = clickIds[1];
				}
				String arg = getPromotionId(context) + "_" + clickString;
				onEvent(context, "D1", arg);
			}
		}
		mIsPromotionPackage = isPackage;
		ChannelSQL.setFileData(context, "is_promotion_package",
				isPackage ? "1" : "0");
		// Only a true flag triggers the call_appsflyer request; false sends nothing to the
		// provider.
		if (mIsPromotionPackage) {
			call(context, "call_appsflyer");
		}
	}

	/**
	 * 是否是安装包推广
	 * 
	 * @param context
	 * @return
	 */
	boolean isApkPromotion(Context context) {
		String value = ChannelSQL.quryKeyConfigData(context,
				"is_promotion_package");
		// Only a stored value that parses to 1 makes this true; the result also overwrites
		// mIsPromotionPackage.
		int num = Util.parseInt(value);
		mIsPromotionPackage = (num == 1);
		return mIsPromotionPackage;
	}

	/**
	 * GP推广渠道
	 * 
	 * @param context
	 * @return
	 */
	public String getReffer(Context context) {
		String re = ChannelSQL.quryKeyConfigData(context, "reffer");
		// An empty or missing referrer is returned as read; otherwise it is URL-decoded, turning
		// %xx escapes and "+" into characters.
		return TextUtils.isEmpty(re) ? re : URLDecoder.decode(re);
	}

	/**
	 * 是否是google play推广
	 * 
	 * @param context
	 * @return
	 */
	static boolean isGpPromotion(Context context) {
		String referrer = ChannelSQL.quryKeyConfigData(context, "reffer");
		if (TextUtils.isEmpty(referrer)) {
			return false;
		}
		// Decoding happens before splitting, so encoded "&" and "=" in the stored string act as
		// separators.
		referrer = URLDecoder.decode(referrer);
		boolean organicSource = false;
		boolean organicMedium = false;
		String[] params = referrer.split("&");
		for (String param : params) {
			String[] values = param.split("=");
			// Pairs with an extra "=" or no value are skipped, and a repeated key keeps its last
			// value.
			if (values.length == 2) {
				String key = values[0];
				String value = values[1];
				if (!TextUtils.isEmpty(key) && (!TextUtils.isEmpty(value))) {
					if ("utm_source".equals(key.trim())) {
						organicSource = isGpOrganicSource(value);
					} else if ("utm_medium".equals(key.trim())) {
						organicMedium = isGpOrganicMedium(value);
					}
				}
			}
		}
		// Returns false only when both source and medium are organic. For example,
		// "utm_source=google-play&utm_medium=organic" gives false, while "utm_source=google-play"
		// alone gives true because the medium flag stays false.
		return !(organicMedium && organicSource);
	}

	/**
	 * 是否是推广包
	 * @param context
	 * @return
	 */
	public boolean isPromotionPackage(Context context) {
		// The stored flag is checked only when the referrer test is false, and that check also
		// refreshes mIsPromotionPackage.
		return isGpPromotion(context) || isApkPromotion(context);
	}

	/**
	 * GP渠道来源
	 * @param source
	 * @return
	 */
	static boolean isGpOrganicSource(String source) {
		// The comparisons are exact and case-sensitive; callers pass only non-empty values.
		return source.equals("google-play") || source.equals("(not set)")
				|| source.equals("(not+set)");
	}

	/**
	 * GP渠道类型
	 * @param medium
	 * @return
	 */
	static boolean isGpOrganicMedium(String medium) {
		return medium.equals("organic") || medium.equals("(not set)")
				|| medium.equals("(not+set)");
	}

	/**
	 * 获取GP推广第三方跟踪渠道对点击ID号
	 * @param context
	 * @return
	 */
	public String getPromoteSubClickId(Context context) {
		// "unknow" is returned when pid_c is empty or when decoding throws on a bad escape.
		String name = "unknow";
		try {

			String clickId = ChannelSQL.quryKeyConfigData(context,
					"pid_c");
			if (!TextUtils.isEmpty(clickId)) {
				name = URLDecoder.decode(clickId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return name;
	}
	
	/**
	 * 读取json配置文件
	 * @param context
	 */
	public void getConfig(Context context){
		// Expects the asset "hola.conf" to hold a "pinfo" JSON value whose text is parsed again.
		// Empty fields skip their setters and keep earlier stored values, and a parse failure
		// stops the remaining steps.
		String json = Util.loadFromAssetsFile("hola.conf", context.getResources());
		if(!TextUtils.isEmpty(json)){
			try {
				JSONObject jsonObject = new JSONObject(json);
				String pinfo = jsonObject.optString("pinfo");
				if(!TextUtils.isEmpty(pinfo)){
					JSONObject pinfoJson = new JSONObject(pinfo);
					String productId = pinfoJson.optString("productId");
					if(!TextUtils.isEmpty(productId)){
						setProductId(context, productId);
					}
					String channelId = pinfoJson.optString("channelId");
					if(!TextUtils.isEmpty(channelId)){
						setChannelId(context, channelId);
					}
					boolean isPromotion = pinfoJson.optBoolean("isPromotion");
					String promotionKey = pinfoJson.optString("promotionKey");
					if(!TextUtils.isEmpty(promotionKey)){
						setPromotionId(context, promotionKey);
					}
					String promotionSubC = pinfoJson.optString("promotionSubC");
					if(!TextUtils.isEmpty(promotionSubC)){
						setPromotionSubc(context, promotionSubC);
					}
					// optBoolean yields false when the key is absent, so any pinfo block without
					// isPromotion clears the flag. As in setPromotion, the ids are stored first,
					// so D1 carries the new id.
					setIsPromotionPackage(context, isPromotion);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	} 

}
