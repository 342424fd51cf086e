/*
 * Holds the endpoint addresses this package uses, picking the log, config and user-id endpoints by
 * one mode index.
 */
package com.calsario.channel;

class URLConstants {

    private static final byte MODE_HOLAGAMES = 0;

    /**
     * Index into the arrays below; it is 0, so each selection takes the first entry.
     */
    private static final byte MODE = MODE_HOLAGAMES;

    private static final String LOG_URLS_TEST = "http://sta.test.tracker.example/log";

    private static final String[] LOG_URLS = {
            "http://c.sta.tracker.example/log"
    };

    private static final String CONFIG_URLS_TEST = "http://ecs-hk-01.tracker.example:99/tracking_sdk_conf.lua";
    private static final String[] CONFIG_URLS = {
            "http://i.tracker.example/tracking_sdk_conf.lua",
    };

    private static final String[] USER_ID_URLS = {
            "http://a.sta.tracker.example/userRegister",
    };

    static final String APPSFLYER_URL = "http://stat.tracker.example/install";
    /**
     * Each array holds one entry, so a MODE other than 0 would throw during class initialization.
     */
    static final String LOG_URL = LOG_URLS[MODE];
    static final String URL_SDK_CONFIG = CONFIG_URLS[MODE];
    static final String GET_USER_ID_URL = USER_ID_URLS[MODE];
    static final String ACCOUNT_LOGIN_URL = "https://accountkit.gamehub.example/v1.0/account/log";

}
