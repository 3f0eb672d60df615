package com.zaltavex.home.network;

/**
 * Relative paths, each ending in a slash, and the feeder's own address while pairing. The fields
 * are not final, so any code can reassign them.
 */
public class Url {
    public static String REGISTER_URL = "api/register/";
    public static String AUTH_URL = "auth/";
    public static String PASSWORD_RESET_URL = "password-reset/";
    public static String PASSWORD_RESET_CONFIRM_URL = "password-reset-confirm/";
    public static String CATS_URL = "api/cats/";
    public static String FEEDERS_URL = "api/catspads/";
    public static String USER_URL = "api/user/";
    public static String NOTIFICATIONS_URL = "api/notifications/";
    public static String DEVICE_URL = "api/device/";
    public static String ASSOCIATE_URL = "api/associate/";
    public static String PAIRING_URL = "ws://192.168.4.1:61190";

}
