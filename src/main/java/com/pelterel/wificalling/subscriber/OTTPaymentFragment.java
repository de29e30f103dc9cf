package com.pelterel.wificalling.subscriber;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelterel.common.Common;
import com.pelterel.wificalling.R;

/**
 * The operator's purchase page (Common.OTT_URL) in a WebView, with the arguments of
 * LinphoneUtils.initOTTBundle as its query: flow, sipID, basicSlot, lang; showTitle shows the
 * title bar. The page returns to the app through a BackToApp link: PURCHASE_SUCCESS fetches the
 * new slots (SubscriberActivity.paySuc), any other ending goes back to the mobile number step.
 */
public class OTTPaymentFragment extends Fragment {
	protected WebView mWebview;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.ott_payment, container, false);
		boolean showTitle = getArguments() != null && getArguments().getBoolean("showTitle");
		view.findViewById(R.id.tab_title).setVisibility(showTitle ? View.VISIBLE : View.GONE);
		mWebview = (WebView) view.findViewById(R.id.webview);
		mWebview.getSettings().setJavaScriptEnabled(true);
		mWebview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!url.contains(Common.BackToAppUrl)) {
					return false;
				}
				if (SubscriberActivity.isInstanciated()) {
					if (url.contains(Common.OTT_PURCHASE_SUC_COMMON)) {
						SubscriberActivity.instance().paySuc();
					} else {
						SubscriberActivity.instance().verifyMobileNumber();
					}
				}
				return true;
			}
		});
		mWebview.loadUrl(getUrl());
		return view;
	}

	protected String getUrl() {
		Bundle args = getArguments();
		return Common.OTT_URL + "?flow=" + args.getString("flow") + "&sipID=" + args.getString("sipID")
				+ "&basicSlot=" + args.getInt("basicSlot") + "&lang=" + args.getString("lang");
	}
}
