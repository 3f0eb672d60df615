/*
 * These are screen names that AnalyticsHelper.logScreen sends as the screen name parameter of a
 * screen_view event. Only the value strings reach analytics, so renaming a constant leaves reports
 * unchanged, while editing a string starts a new name in them. Some strings differ in form from
 * their constant names, such as feeder_watermode, device_power_on and tos.
 */
package com.zaltavex.home.analytics

enum class Screen (val value: String) {
    HOME("home"),
    DISCOVER("discover"),
    PETS("pets"),

    USER_SETTINGS("user_settings"),
    USER_SETTINGS_EDIT("user_settings_edit"),
    USER_SETTINGS_SHARE("user_settings_share"),
    USER_SETTINGS_SHARE_FAMILY_INVITE("user_settings_share_family_invite"),

    PASSWORD_EDIT("password_edit"),
    REGISTER("register"),
    CAT("cat"),
    LOGIN("login"),
    LOST_PASSWORD("lost_password"),
    PASSWORD_NEW("password_new"),
    FEEDER("feeder"),
    FEEDER_SETTINGS("feeder_settings"),
    FEEDER_FOOD_MODE("feeder_food_mode"),
    /**
     * The value is sent exactly as written, without an underscore between water and mode.
     */
    FEEDER_WATER_MODE("feeder_watermode"),
    CAT_EDIT("cat_edit"),
    PHOTO("photo"),
    DEVICE_ASSOCIATION("device_association"),
    DEVICE_NETWORK_PASSWORD("device_network_password"),
    DEVICE_NETWORK_SETUP("device_network_setup"),
    DEVICE_PAIRING("device_pairing"),
    /**
     * The value leaves out the network part of the constant's name.
     */
    DEVICE_NETWORK_POWER_ON("device_power_on"),
    DEVICE_ASSOCIATED("device_associated"),
    TERMS_OF_SERVICE("tos"),
    FEEDER_FOOD_STOCK_CALIBRATION_INITIATED("feeder_food_stock_calibration_initiated"),
    FEEDER_FOOD_STOCK_CALIBRATION_CONFIRM_FULL("feeder_food_stock_calibration_confirm_full"),
    FEEDER_FOOD_STOCK_CALIBRATION_COMPLETED("feeder_food_stock_calibration_completed"),
    FEEDER_FOOD_STOCK_CALIBRATION_CONTACT_CUSTOMER_CARE("feeder_food_stock_calibration_contact_customer_care"),
    FEEDER_FOOD_PLATE_CALIBRATION_COMPLETED("feeder_food_plate_calibration_completed"),
    FEEDER_FOOD_PLATE_CALIBRATION_CONFIRM_EMPTY("feeder_food_plate_calibration_confirm_empty"),
    FEEDER_FOOD_STOCK_CALIBRATION_RETRY("feeder_food_stock_calibration_retry"),
    CAT_CONSUMPTION("cat_consumption")

}
