/*
 * These are Firebase event names; the SCREEN and CLICK events carry the screen or click details as
 * parameters.
 */
package com.zaltavex.home.analytics

enum class Event (val value: String) {
    SCREEN("screen_view"),
    CLICK("click"),
    LOGIN("login"),
    LOGOUT("logout"),
    SIGN_UP("sign_up"),
    APP_OPEN("app_open")
}
