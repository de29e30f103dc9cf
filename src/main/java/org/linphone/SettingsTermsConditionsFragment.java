/*
 * Shows a terms-and-conditions page in a WebView that is created in code and added to the t_and_c
 * layout. The page is chosen from the TYPE argument and the saved language preference. A progress
 * bar and title bar stay visible while loading. A special back-to-app link inside the page closes
 * it and returns either to the main page or to settings, depending on the FROMACTIVITY argument.
 */
package org.linphone;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.pelterel.wificalling.R;
import com.pelterel.wificalling.subscriber.SubscriberActivity;
import com.pelterel.wificalling.ui.UIHelper;

/**
 * Terms and conditions fragment
 */
public class SettingsTermsConditionsFragment extends Fragment {
	private View view;
	private LayoutInflater mInflater;
	private WebView mWebview;
	private String type;
	private RelativeLayout mainLay;
	private LinphoneActivity instance;
	private ProgressBar progressBar;
	private RelativeLayout title_lay;
	private String from ;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mInflater = inflater;
		instance = LinphoneActivity.instance();
		// With arguments but no FROMACTIVITY entry, from defaults to "Setting", which routes the
		// back link to settings.
		if(getArguments() != null){
			type = getArguments().getString("TYPE");
			from =  getArguments().getString("FROMACTIVITY", "Setting");
		}
		view = inflater.inflate(R.layout.t_and_c, container, false);
		mainLay = (RelativeLayout) view.findViewById(R.id.t_and_c);
		title_lay = (RelativeLayout) view.findViewById(R.id.title_lay);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		initWebView();

		return view;

	}

	private void initWebView() {
		// The WebView is built with the activity as its context, and is attached to mainLay only
		// after its first load starts.
		mWebview = new WebView(instance);

		// JavaScript is enabled for the loaded page.
		mWebview.getSettings().setJavaScriptEnabled(true);
		mWebview.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view,
					String urlNewString) {
				// Any URL containing the back-to-app servlet path is consumed rather than loaded:
				// "Mainpage" goes back through SubscriberActivity, and every other origin returns
				// to settings.
				if (urlNewString
						.contains("/servlet/ottAppEvent?type=BackToApp")) {
					if(from.equals("Mainpage")){
						SubscriberActivity.instance().webviewBackKey();
					}else{
						instance.backToSettings(SettingsTermsConditionsFragment.this.view);
					}
					return true;

				}
				// Other links are loaded in this same WebView, and returning true stops the system
				// from handling them.
				view.loadUrl(urlNewString);
				return true;

			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The title bar is hidden once a page finishes loading or fails, so it shows only
				// during the first load.
				title_lay.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				title_lay.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				// Load errors show a dialog on the activity in addition to hiding the loading
				// indicators.
				UIHelper.showErrorDialog("Received Error!", instance);
			}
		});

		mWebview.loadUrl(getUrl());
		mainLay.addView(mWebview);

	}

	private String getUrl() {
		String urlStr;
		// A stored language preference of 0 selects lang=1 and any other value selects lang=0.
		// TYPE is appended unencoded as the code parameter.
		if (instance.readIntPreference(getString(com.pelterel.sipsdk.R.string.pref_language_key)) == 0) {
			urlStr = "https://wap.operator.example/2/wmc/jsp/voip/voip_purchase_info.jsp?code=" + type + "&lang=1";
		} else {
			urlStr = "https://wap.operator.example/2/wmc/jsp/voip/voip_purchase_info.jsp?code=" + type +"&lang=0";
		}
		return urlStr;
	}

	@Override
	public void onResume() {
		LinphoneActivity.instance().hideStatusBar();

		super.onResume();
	}

}
