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
	WIFI_DETAIL,
	TERMS_CONDITIONS,
	STORE,
	SETTING_WIFI_LIST,
	WIFI_SIGNAL_LIST,
	INCOMING_CALL,
	CONTACT,
	EDIT_CONTACT,
	HISTORY_DETAIL;
}
