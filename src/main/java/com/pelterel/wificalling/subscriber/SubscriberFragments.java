/*
 * Identifiers for the subscriber screens, such as description, plan, number and code verification,
 * payment, home Wi-Fi registration and success.
 */
package com.pelterel.wificalling.subscriber;

public enum SubscriberFragments {
    SUBSCRIBER_DESCRIPTION,
    SUBSCRIBER_WEBVIEW,
    SUBSCRIBER_PLAN,
    VERIFY_MOBILE_NUMBER,
    OTHER_USER_MSG,
    LOW_PLAN_WEBVIEW,
    VERIFY_MOBILE_CODE,
    PAYMENT,
    OTT_PAYMENT,
    REGISTER_HOME_WIFI,
    REGISTER_SUCCEED,
    ECHO_CANCELLER_CALIBRATION
}
