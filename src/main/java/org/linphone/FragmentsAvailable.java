package org.linphone;

/**
 * The screens LinphoneActivity shows in its fragment container.
 */
public enum FragmentsAvailable {
	UNKNOW,
	DIALER,
	HISTORY,
	CONTACTS,
	SETTINGS,
	HOME_WIFI_SETTING,
	ADD_HOME_WIFI,
	LANGUAGE_SETTING,
	WIFI_SIGNAL_LIST,
	INCOMING_CALL,
	HISTORY_DETAIL;
}
