package com.pelterel.wificalling.subscriber;

import com.pelterel.common.Common;
import com.pelterel.wificalling.R;

/**
 * The new-user subscription page (Common.NewUserSubUrl*) for the stored mobile number; it returns
 * to the app like the OTT purchase page.
 */
public class LowPlanWebViewFragment extends OTTPaymentFragment {

	@Override
	protected String getUrl() {
		SubscriberActivity activity = SubscriberActivity.instance();
		// lang is "1" for English, as on the other operator pages
		String lang = activity.readPreferenceInt(getString(R.string.pref_language_key)) == 0 ? "1" : "0";
		return (Common.PRODUCTION ? Common.NewUserSubUrlProduction : Common.NewUserSubUrlTesting)
				+ "msisdn=" + activity.readPreference(getString(R.string.subscriber_msisdn)) + "&lang=" + lang;
	}
}
