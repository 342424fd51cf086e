/*
 * Declares string keys for channel, install, promotion and account values as constants of one
 * interface that only classes in this package can see. Each one is a compile-time constant, so its
 * text is copied into every class that uses it.
 */
package com.calsario.channel;

/**
 * With no public modifier, only types in com.calsario.channel can see this interface. Each field
 * is implicitly public, static and final, so changing a value takes effect in a using class only
 * after that class is recompiled.
 */
interface ISQLConstants {
    String SQL_KEY_USER_ID = "userId";
    String SQL_KEY_PRODUCT_ID = "prodouctId";
    String SQL_KEY_CHANNEL_ID = "channelId";
    String SQL_KEY_VERSION_CODE = "version_code";
    /**
     * Unlike the plain keys around it, this value ends with an underscore, so it reads as a prefix
     * that gets a suffix appended where it is used.
     */
    String SQL_KEY_CYCLE_TIME = "cycleTime_";
    String SQL_KEY_CONFIG_VERSION = "sql_config_ver";
    String SQL_KEY_CONFIG_KEY = "sql_keys";
    String SQL_KEY_CONFIG_KEY_TIME_LIST = "sql_time_list";
    String SQL_KEY_OFFSET_TIME = "sql_offset_time";
    String SQL_KEY_CONFIG_REQUEST_TIME = "configResquestTime";
    String SQL_KEY_CHECKIN_KEY = "checkin_key";
    String SQL_KEY_CHECKIN_TIME = "checkin_time";
    String SQL_REFFER = "reffer";

    String SQL_IS_SEND_INSTALL = "is_send_install";
    String SQL_PID_C = "pid_c";
    String SQL_ADVERTISING_ID = "advertising_id";
    String SQL_OPTOUTENABLED = "optoutenabled";
    String SQL_IS_NEW_USER = "is_new_user";
    String SQL_PROMOTION_ID = "promotion_id";
    String SQL_PROMOTION_CHANNEL = "promotion_channel";
    String SQL_IS_PROMOTION_PACKAGE = "is_promotion_package";
    String SQL_KEY_EXT = "ext_key";

    String SQL_KEY_RECEIVE_REFFER = "receive_reffer";

    //推送游戏key
    String SQL_KEY_ACCOUNT_GAME_KEY = "sql_key_account_game_key";
    //账号登陆类型
    String SQL_KEY_ACCOUNT_TYPE = "sql_key_account_type";
    //thrid账号登陆openid
    String SQL_KEY_ACCOUNT_OPEN_ID = "sql_key_account_open_id";
    //thrid账号登陆openToken
    String SQL_KEY_ACCOUNT_OPEN_TOKEN = "sql_key_account_open_token";
    //账号的playerId
    String SQL_KEY_ACCOUNT_PLAYER_ID = "sql_key_account_player_id";
    //账号的token
    String SQL_KEY_ACCOUNT_TOKEN = "sql_key_account_token";
    //account游戏token
    String SQL_KEY_ACCOUNT_GAME_TOKEN = "sql_key_account_game_token";
    //account账号cache
    String SQL_KEY_ACCOUNT_ACCOUNT = "sql_key_account_account";
    //account手机的cache
    String SQL_KEY_ACCOUNT_MOBILE = "sql_key_account_mobile";
    //账号昵称cache
    String SQL_KEY_ACCOUNT_NICK_NAME = "sql_key_account_nick_name";
    //账号的avatar的cache
    String SQL_KEY_ACCOUNT_AVATAR = "sql_key_account_avatar";
    //账号游戏的playerId的cache
    String SQL_KEY_ACCOUNT_GAME_PLAYER_ID = "sql_key_account_game_player_id";
    //账号通知状态
    String SQL_KEY_ACCOUNT_NOTICE_STATUS = "sql_key_account_notice_status";
    //账号游戏推送消息上一次的发送时间
    String SQL_KEY_LAST_SEND_TIME_PREFIX = "sql_key_last_send_time_";
    //账号登陆当前的时间
    String SQL_KEY_ACCOUNT_LOGIN_TIME = "sql_key_account_login_time";
}
