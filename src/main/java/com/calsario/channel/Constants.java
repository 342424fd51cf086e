/*
 * Shared constants for the package: the logging switch and tag prefix, the broadcast action and
 * key, call and handler codes, periods in milliseconds, size limits, event types, send states, and
 * the table and column names ChannelSQL passes to the content provider. Every field is final
 * except sOpenLog, which ChannelSQL checks before each of its verbose logs.
 */
package com.calsario.channel;

import android.os.Environment;
import android.provider.BaseColumns;

/**
 * @className Constants
 * 
 * @description 常量类
 */
public class Constants implements ISQLConstants
{
    /** 数据分割符 */
    static final String DATA_SPLIT = "\1";
    
    public static final String TAG_PREFIX = "Channel_";  
    
    static final short SDK_VERSION = 1100;

    static final short ENCRYPTION_TYPE = 1;
    
    /**
     * Mutable so logging can be switched at runtime; countRecord's warning log in ChannelSQL
     * ignores it.
     */
    public static boolean sOpenLog = false;
    
    static final boolean TEST = false;      
    static final boolean DEBUG = false; 

    public static final String SDK_BROADCAST_ACTION = "com.calsario.channel.SDK_BROADCAST";
    public static final String SDK_BROADCAST_KEY = "KEY";

    /** 设备网络状态*/
    static final int[] NET_STATE = { 99, 1, 9, 7, 4};
    /**
     * addCount uses this as the send-network level. quryEventListForSending keeps rows with net >=
     * availableNet, so such rows qualify for any availableNet up to 9.
     */
    static final int DEFAULT_NET = 9;
    
    /** 时间配置文件 */
    static final String JSON_KEY_CONFIG_VERSION = "config_ver";
    static final String JSON_KEY_CONFIG_KEY = "keys";
    static final String JSON_KEY_CONFIG_KEY_OPEN = "open";
    static final String JSON_KEY_CONFIG_KEY_NET = "net";
    static final String JSON_KEY_CONFIG_KEY_TIME = "time";
    static final String JSON_KEY_CONFIG_KEY_TIME_LIST = "time_list";
    
    static final String CALL_GET_KEY_CONFIG = "call_get_key_config";
    static final String CALL_USER_ID = "call_user_id";
    static final String CALL_APPSFLYER = "call_appsflyer";   
    /**
     * insertEvent writes this as the "call" value when sendTime <= 0.
     */
    static final String CALL_SEND_IMMEDIATELY = "call_send_immediately";
    static final String CALL_GET_CONFIG_CACHE = "call_get_config_cache";
    static final String CALL_ACCOUNT_LOGIN = "call_account_login";
    static final String CALL_SEND_BROADCAST_ENABLE = "call_send_broadcast_enable";
    static final String CALL_SEND_BROADCAST_DISABLE = "call_send_broadcast_disable";
    
    /** handler code*/
    static final int HANDLER_INIT = 100;
    /** handler code*/
    static final int HANDLER_TIME = 200;
    /** handler code*/
    static final int HANDLER_GET_CONFIG = 300;
    /** handler code*/
    static final int HANDLER_GET_USER_ID = 400;
    /** handler code*/
    static final int HANDLER_CODE_APPSFLYERS = 500;
    /** handler code*/
    static final int HANDLER_CODE_ADINFO = 600;  
    /** handler code*/
    static final int HANDLER_ACCOUNT_LOGIN = 700; 
    /** handler code*/
    static final int HANDLER_ACCOUNT_BIND = 800;
    /** handler code*/
    static final int HANDLER_SEND_IMMEDIATELY = 900;   

    /** 定时发送数据时间 */
    static final int LOOP_SEND_DATA_TIME = 60000;
    
    /** 事件发送频率*/
    static final int TIME_CYCLE = 60000;   
    /**
     * One minute in milliseconds.
     */
    static final long DEFAULT_TIME = 60000L;
    
    /** 设备信息检测频率 */
    static final long GET_USER_CYCLE = 3600000L;
 
    /** 获取配置文件的时间间隔 */
    static final int GET_CONFIG_CYCLE = 24 * 60 * 60 *1000;
    
    /** 唤醒检测的时间间隔（6小时） */
    static final long CHECKIN_TIME = 6 * 60 * 60 * 1000;

    /** 一些包名*/
    static final String GOOGLE_SERVICE_PACKAGENAME = "com.google.android.gms";
    static final String GOOGLE_PLAY_PACKAGENAME = "com.android.vending";
    public static final String FACEBOOK_PACKAGENAME = "com.facebook.katana";

    /** 最大发送包长 */
    static final int NET_MAX_LEN = 128 * 1024;
    /** 最大发送事件数 */
    static final int NET_MAX_COUNT = 1024;
    /** 每次发送最大发送事件数*/
    static final int NET_MAX_SEND_COUNT = 512;
    /** 最大保留事件数*/
    static final int MAX_SAVED_RECORD_COUNT = 12 * 1000;
  
    /** 存储卡路径*/
    static final String ExternalDir = "" + Environment.getExternalStorageDirectory();
    static final String URL_ACTIVATE_TEST = "http://a.test.statistics.example/users/activate";
    static final String URL_ACTIVATE = "http://a.statistics.example/users/activate";
 
    /** 事件类型 */
    static final int EVENT_TYPE_3 = 3;
    static final int EVENT_TYPE_4 = 4;
    static final int EVENT_TYPE_5 = 5;
    static final int EVENT_TYPE_6 = 6;

    /** 数据库中事件的发送状态 */
    static final int SQL_STATE_NONE = 0;
    static final int SQL_STATE_SEND = 1;
    static final int SQL_STATE_SUCCESS = 2;
 
    static final String SEND_FAIL = "sendFail";

    /** 数据库表接口 */
    static final class EventTable implements BaseColumns
    {
        /**
         * Column names below are the strings stored in the table; changing a value changes which
         * column every query reads. _ID here is "ID" and hides BaseColumns._ID within this class;
         * ChannelSQL.deleteByIds also writes "ID" literally.
         */
        static final String TABLE_NAME = "EventTable";

        // columns name
        static final String _ID = "ID";
        /** 事件类型*/
        static final String EVENT_TYPE = "eventType";
        /** 事件的时间*/
        static final String DATE = "date";
        /** 事件的键*/
        static final String KEY = "key";
        /** 事件的值*/
        static final String VALUE = "value";
        /** 事件应该发送的时间*/
        static final String SHOULD_SEND_TIME = "shoudSendTime";
        /** 事件的发送时间*/
        static final String SEND_TIME = "time";
        /** 事件的发送状态 */
        static final String SEND_STATE = "sendState";
        /** 事件的发送的网络状态*/
        static final String SEND_NET = "net";
        /**
         * Filled from Util.getNetwork in insertEvent; quryEventListForSending copies it into
         * Event's eventNet.
         */
        static final String EVENT_NET = "eventNet";
    }

    /** 配置文件表接口 */
    static final class FileDataTable implements BaseColumns
    {
        /**
         * Key/value rows written by setFileData and read by quryKeyConfigData. insertEvent also
         * inserts a "call"-only row here.
         */
        static final String TABLE_NAME = "FileDataTable";

        static final String KEY = "key";
        static final String VALUE = "value";
    }
}
