/*
 * Runs a multi-step subscriber sign-up flow in one FragmentActivity that swaps fragments in a
 * single container and records the current step in currentFragment, which back handling, onResume
 * and relabelling on a language switch all branch on. The next step is chosen from subscriber
 * values kept as strings in the default SharedPreferences, read through readPreference so that
 * missing values parse as 0. Background tasks call SubscriberHttpApi; LoginTask registers the
 * stored number, and on success logIn writes the SIP account preferences, starts the Linphone
 * manager and then either shows echo calibration or finishes with RESULT_OK. The static instance
 * and header views are set in onCreate and initUI, so fragments and inner classes reach this
 * activity through instance().
 */
package com.pelterel.wificalling.subscriber;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelterel.common.Common;
import com.pelterel.common.http.SubscriberHttpApi;
import com.pelterel.domain.BSSID;
import com.pelterel.domain.BSSIDList;
import com.pelterel.domain.HttpParam;
import com.pelterel.domain.Subscriber;
import com.pelterel.wificalling.R;
import com.pelterel.wificalling.compatibility.Compatibility;
import com.pelterel.wificalling.location.geofence.objects.SimpleGeofence;
import com.pelterel.wificalling.location.geofence.utils.FileUtils;
import com.pelterel.wificalling.location.geofence.utils.GeofenceUtils;
import com.pelterel.wificalling.setup.EchoCancellerCalibrationFragment;
import com.pelterel.wificalling.ui.SmcApplication;
import com.pelterel.wificalling.ui.UIHelper;

import java.util.ArrayList;
import java.util.Locale;

import org.linphone.DialerFragment;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneUtils;
import org.linphone.SettingsTermsConditionsFragment;

/**
 * Several views and the language value are static, so each new instance of this activity
 * overwrites them in initUI, and other classes read whatever the latest instance set.
 */
public class SubscriberActivity extends FragmentActivity{
	/**
	 * Name of a second preferences file, separate from mPref, opened with MODE by payment() and
	 * paymentOnlyForVerifyCode to set the "register" flag.
	 */
	public static final String PREFER_NAME = "smcphone_pref";
	/**
	 * Assigned as the last step of onCreate; isInstanciated, instance(), the dialog OK buttons,
	 * MyURLSpan and the tasks all reach the activity through it.
	 */
	private static SubscriberActivity instance;
	public static TextView register_back_btn;
	public static ImageView back_icon;
	/**
	 * Language index: 0 is the default, and getLanguageCode also maps 1 and 2. Loaded from the
	 * language preference in initUI and flipped between 0 and 1 by the language button.
	 */
	private static int language;
	public static View back_divide;
	public static View lan_divide;
	private Button sub_lan;
	private ImageView sub_tab_image;
	public static int MODE = Context.MODE_MULTI_PROCESS;
	private RelativeLayout sub_title;

	/**
	 * Sign-up step shown in the container. Set in onCreate from the intent or saved state, then by
	 * the public changeCurrentFragment, and written to the saved state so a recreated activity
	 * resumes on the same step.
	 */
	private SubscriberFragments currentFragment;
	/**
	 * Holds the LoginTask started by suscriberLogin; mPayTask below holds the PaymentTask started
	 * by paySuc.
	 */
	private AsyncTask<Object, Void, Object> mTask;
	private AsyncTask<Object, Void, Object> mPayTask;

	/* result dialog and progress dialog */
	private ProgressDialog mProgressDialog;
    /**
     * Default shared preferences holding the language, the cached subscriber fields, the SIP
     * account settings and the permission flag used in onCreate.
     */
    private SharedPreferences mPref;

	public final static boolean isInstanciated() {
		return instance != null;
	}

	public static SubscriberActivity instance() {
        return instance;
	}
	
	/**
	 * Maps the language index to a code, e.g. 1 gives "CHT" and 2 gives "CHS"; 0 and any other
	 * value keep "ENG".
	 */
	public String getLanguageCode(){
		String buttonTxt = "ENG";
		switch (language) {
		case 0:
			break;
		case 1:
			buttonTxt = "CHT";
			break;
		case 2:
			buttonTxt = "CHS";
			break;

		default:
			break;
		}
		return buttonTxt;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stores the step enum, which is Serializable, so onCreate can read it back from
		// savedInstanceState after recreation.
		outState.putSerializable("CurrentFragment", currentFragment);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FileUtils.writeFileWithTime("KeepAlive.txt", "--------SubcriberActivity onCreate--------");

		mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// On API 23 and above, a flag left by an earlier onCreate makes this instance clear the
		// flag and finish. finish() only schedules the close, so the rest of onCreate still runs.
		if(mPref.getBoolean("isPermissionBug", false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			Log.d("permission test", "is permission bug");
			mPref.edit().putBoolean("isPermissionBug", false).commit();
		    this.finish();
		}
		writePreference("VersionCode", UIHelper.getAppVersion(this));

		// On API 23 and above with no LinphoneActivity running, that activity is started and the
		// flag is set, so the next SubscriberActivity created finishes at once through the check
		// above.
		if(!LinphoneActivity.isInstanciated() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			startActivity(new Intent(this, LinphoneActivity.class));
			mPref.edit().putBoolean("isPermissionBug", true).commit();
		    this.finish();
		}

		UIHelper.setFontSizeFixed(this);
		
		// Tablets other than the one excluded model are forced to landscape; the orientation check
		// skips the request when landscape is already set.
		if(getResources().getBoolean(R.bool.isTablet) && !Build.MODEL.equals("SM-F9260") 
				&& getRequestedOrientation()!=ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
		    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}	
		
		// Picks the layout by device model first, then by the "800*480" resolution string, falling
		// back to the default layout.
		if(UIHelper.getModel().equals(Common.SM_P605) || UIHelper.getModel().equals(Common.SM_T705)){
            setContentView(R.layout.subscriber_tablet);
        }else if(UIHelper.getResolution(this).equals("800*480")){
            setContentView(R.layout.subscriber_800);
        }else{
            setContentView(R.layout.subscriber);
        }  		
  		sub_title = (RelativeLayout) findViewById(R.id.sub_title);
  		// Steps are set up only when the chosen layout has the fragment container.
  		if(findViewById(R.id.fragmentContainer)!=null){
            Intent intent = getIntent();
            // On a fresh start the "FROM" extra picks the first step: the unknown or unauthorised
            // user value opens mobile number entry, "LOGIN" opens the success page, and any other
            // value or no extras opens the description page. getString with a "" default keeps
            // equals from running on null.
            if (savedInstanceState == null) {
                if (intent.getExtras() != null
                        && intent.getExtras()
                        .getString("FROM", "")
                        .equals("USER_NOT_EXIST_OR_USER_NOT_AUTH")) {
                    Fragment fragobj1 = new VerifyMobileNumberFragment();
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.fragmentContainer, fragobj1).commit();
                    currentFragment = SubscriberFragments.VERIFY_MOBILE_NUMBER;
                } else if (intent.getExtras() != null && intent.getExtras().getString("FROM", "").equals("LOGIN")) {
                    // Signed up without a SIP account: the success page logs in at once.
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.fragmentContainer, new RegisterSucFragment()).commit();
                    currentFragment = SubscriberFragments.REGISTER_SUCCEED;
                } else {
                    Fragment fragobj1 = new SubDescriptionFragment();
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.fragmentContainer, fragobj1).commit();
                    currentFragment = SubscriberFragments.SUBSCRIBER_DESCRIPTION;
                }
            } else {
            	// The saved step names the fragment the manager restores. The "FROM" extra for an
            	// unknown or unauthorised user gives mobile number entry only when no step was saved.
            	if (savedInstanceState.getSerializable("CurrentFragment") == null && intent.getExtras() != null
                        && intent.getExtras()
                        .getString("FROM", "")
                        .equals("USER_NOT_EXIST_OR_USER_NOT_AUTH")) {
            		currentFragment = SubscriberFragments.VERIFY_MOBILE_NUMBER;
            	} else {
                    // Null here when nothing was saved, which leaves currentFragment null.
                    currentFragment = (SubscriberFragments) savedInstanceState
                            .getSerializable("CurrentFragment");
            	}
            }
        }

		// initUI reads mPref, so it must run after mPref is set above; instance is published only
		// after the views exist.
		initUI();
		instance = this;
	}

    /**
     * Casts the container's fragment to RegisterHomeWifiFragment, so it relies on being installed
     * only for the REGISTER_HOME_WIFI step, which is where changeCurrentFragment attaches it.
     */
    private View.OnClickListener backClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
    		RegisterHomeWifiFragment registerHomeWifi = (RegisterHomeWifiFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    		registerHomeWifi.displayFragment();
		}
    };
    
	/**
	 * Sends the header back button through the same step mapping that the hardware back key uses.
	 */
	private View.OnClickListener verifyCodeBackListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			handleBackEvent();
		}
    };
	
	/**
	 * Binds the header views into the static fields, wires the language button and applies the
	 * saved language to the button label and tab image.
	 */
	private void initUI(){
		register_back_btn = (TextView) findViewById(R.id.register_back_btn);
		back_divide = findViewById(R.id.back_divide);
		lan_divide = findViewById(R.id.lan_divide);
		back_icon = (ImageView)findViewById(R.id.back_icon);
		sub_lan = (Button) findViewById(R.id.sub_lan);
		sub_lan.setTypeface(UIHelper.getFont(UIHelper.REPLICAREGULAR, this));
		sub_lan.setOnClickListener(languageClickListener);
		// The stored index defaults to 0 when no language was saved.
		language = mPref.getInt(getString(R.string.pref_language_key), 0);
		sub_tab_image = (ImageView)findViewById(R.id.sub_tab_image);
		// The tab image starts hidden; the step methods show it for the steps that use it.
		sub_tab_image.setVisibility(View.GONE);
		// false limits the update to the button label and tab image, because fragment texts are
		// not refreshed on creation.
		updateUIByLanguage(language, false);
	}
		
	/**
	 * Click listeners are not part of the saved state, so the back listener is attached again for
	 * the verification steps after a resume or recreation.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		UIHelper.setFontSizeFixed(SubscriberActivity.this);
		Common.checkPermissions(SubscriberActivity.this);
		// For VERIFY_MOBILE_CODE, verifyMobileCode reaches changeCurrentFragment with the step
		// already current, so it returns early and only the header is reset: back button shown,
		// language button hidden, tab at level 0.
		switch(currentFragment){
		case VERIFY_MOBILE_CODE:
				verifyMobileCode();
			    register_back_btn.setOnClickListener(verifyCodeBackListener);
				break;
		case VERIFY_MOBILE_NUMBER:
				verifyMobileNumber();
			    register_back_btn.setOnClickListener(verifyCodeBackListener);
				break;
		case REGISTER_SUCCEED:
			    // The success step hides the language button and its divider so the language
			    // cannot be switched there.
			    sub_lan.setVisibility(View.GONE);
			    lan_divide.setVisibility(View.GONE);
				break;
		default:
            break;
		}
	}
	
	/**
	 * lang is appended to both link URLs as a query value. sub_desc_tc and sub_desc_pp must occur
	 * inside sub_desc_tc_pp. Otherwise indexOf returns -1 and setSpan throws.
	 */
	public void setLink(int lang, TextView textView){
		// Builds two clickable ranges inside the combined terms-and-privacy sentence. The URLs are
		// not opened directly: MyURLSpan turns a click into the in-app web view step.
		String mystring =getString(R.string.sub_desc_tc_pp);
		SpannableString spanString = new SpannableString(mystring);
		String mystring1 =getString(R.string.sub_desc_tc);
		// The first URL carries code=tc and the second code=privacy; MyURLSpan chooses the page
		// type by looking for "privacy" in the URL.
		MyURLSpan myURLSpan1 = new MyURLSpan("https://wap.operator.example/2/wmc/jsp/voip/voip_purchase_info.jsp?code=tc&lang=" + lang);
		MyURLSpan myURLSpan2 = new MyURLSpan("https://wap.operator.example/2/wmc/jsp/voip/voip_purchase_info.jsp?code=privacy&lang=" + lang);
		int startIndex = mystring.indexOf(mystring1);
		spanString.setSpan(myURLSpan1, startIndex, startIndex + mystring1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		String mystring2 =getString(R.string.sub_desc_pp);
		startIndex = mystring.indexOf(mystring2);
		spanString.setSpan(myURLSpan2, startIndex, startIndex + mystring2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		textView.setText(spanString);
        // Without LinkMovementMethod the TextView would not send touches to the ClickableSpans.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	//Language button click event 
    private View.OnClickListener languageClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(language == 0){
				language = 1;
			}else{
				language = 0;
			}
	    	Log.d("language test", "--------language value has change--------" + language);
	    	if(LinphoneActivity.isInstanciated()){
	    		Log.d("language test", "--------LinphoneActivity is instanciated--------" + language);
	    		LinphoneActivity.instance().saveLanguageSetting(language);
			    DialerFragment.dismissThenReshowFirstTimeEnjoyDialog();
	    	}else{
	    		Log.d("language test", "--------LinphoneActivity is not instanciated--------" + language);
	    		saveLanguageSetting(language);
	    	}
	    	updateUIByLanguage(language, true);
		}
	};
	    
    /**
     * The button always offers the other language: index 0 shows the Chinese label and any other
     * index shows the English one.
     */
    private void updateUIByLanguage(int language, boolean isUpdateUI){
		if (language == 0) {
			sub_lan.setText(R.string.btn_chinese);
		} else {
			sub_lan.setText(R.string.btn_english);
		}
		
		// Everything below runs only when Common.APPLY_LANGUAGE is set; otherwise only the button
		// label changes.
		if(Common.APPLY_LANGUAGE){
			// The tab drawable has a per-language variant. The level set afterwards picks the tab
			// state: 0 for the verification steps, 1 for payment and home Wi-Fi.
			sub_tab_image.setImageResource(language == 0 ? R.drawable.sub_tabs : R.drawable.sub_tabs_tc);
			if(isUpdateUI){
	    		// Looks the current fragment's views up by id and sets their texts again from the
	    		// resources. Each case relies on those ids being present in that step's layout.
	    		switch (currentFragment) {
	    		case VERIFY_MOBILE_CODE:
	    			TextView subCode = (TextView)findViewById(R.id.sub_ver_code_txt);
	    			subCode.setText(R.string.sub_enter_ver_code);
	    	        EditText subCodeText = (EditText)findViewById(R.id.sub_ver_code);
	    	        subCodeText.setHint(R.string.setup_code_hint);
					TextView buttonTxt = (TextView) findViewById(R.id.btn_txt);
					buttonTxt.setText(R.string.next);
					sub_tab_image.getDrawable().setLevel(0);
					break;
	    		case VERIFY_MOBILE_NUMBER:
	    			TextView subMobile = (TextView)findViewById(R.id.sub_mobile_txt);
	    			subMobile.setText(R.string.sub_enter_mobile);
	    	        EditText subMobileText = (EditText)findViewById(R.id.sub_msisdn);
	    	        subMobileText.setHint(R.string.setup_username_hint);
					TextView buttonTxt2 = (TextView) findViewById(R.id.btn_txt);
					buttonTxt2.setText(R.string.next);
					sub_tab_image.getDrawable().setLevel(0);
						break;
	    		case PAYMENT:
		    		// Index 0 is the description text id and index 1 is the flow flag; only flags
		    		// 0 and 2 change the button label, and any other flag leaves it as it is.
		    		int[] arryStringID = getPaymentDescriptionResID();
					TextView subDesc = (TextView) findViewById(R.id.sub_desc);
					subDesc.setText(arryStringID[0]);
					int flow_flag = arryStringID[1];
					switch (flow_flag) {
					case 0:
						TextView buttonTxt3 = (TextView) findViewById(R.id.btn_txt);
						buttonTxt3.setText(R.string.next);
						break;
					case 2:
						buttonTxt3 = (TextView) findViewById(R.id.btn_txt);
						buttonTxt3.setText(R.string.ok);
						break;
					}
				    sub_tab_image.getDrawable().setLevel(1);
					break;
	    		case REGISTER_SUCCEED:
	    			TextView subDesc2 = (TextView) findViewById(R.id.sub_req_sec_txt);
	    			subDesc2.setText(R.string.sub_register_suc);
	    			TextView buttonTxt6 = (TextView) findViewById(R.id.btn_txt);
	    			buttonTxt6.setText(R.string.ok);
					// INVISIBLE keeps the tab's space in the layout, unlike the GONE used
					// elsewhere.
					sub_tab_image.setVisibility(View.INVISIBLE);
	    			break;
	    		case SUBSCRIBER_DESCRIPTION:
	    			Log.d("android language test", "Language test");
	    			TextView deleteAllString = (TextView) findViewById(R.id.deleteAll);
	    			deleteAllString.setText(R.string.app_name);
	    			TextView desString = (TextView) findViewById(R.id.sub_description_txt);
	    			desString.setText(R.string.sub_desc);
	    			TextView desString1 = (TextView) findViewById(R.id.sub_description_txt1);
	    			desString1.setText(R.string.sub_desc1);
	    			TextView titleString = (TextView) findViewById(R.id.sub_desc_features_title);
	    			titleString.setText(R.string.sub_desc_features_title);
	    			TextView desRemarks = (TextView) findViewById(R.id.sub_desc_remarks);
	    			desRemarks.setText(R.string.sub_desc_remarks);
	    			
	    			TextView desFeature1 = (TextView) findViewById(R.id.sub_desc_feature1);
	    			desFeature1.setText(R.string.sub_desc_feture1);
	    			TextView desFeature2 = (TextView) findViewById(R.id.sub_desc_feature2);
	    			desFeature2.setText(R.string.sub_desc_feture2);
	    			TextView desFeature3 = (TextView) findViewById(R.id.sub_desc_feature3);
	    			desFeature3.setText(R.string.sub_desc_feture3);
	    			TextView desFeature4 = (TextView) findViewById(R.id.sub_desc_feature4);
	    			desFeature4.setText(R.string.sub_desc_feture4);
	    			TextView desTCPP = (TextView) findViewById(R.id.sub_desc_tc_pp);
	    			// The link ranges are built again so that the new strings and the lang value
	    			// in the URLs match the chosen language.
	    			setLink(language, desTCPP);
	    			TextView desFeature5 = (TextView) findViewById(R.id.sub_desc_feature5);
	    			desFeature5.setText(R.string.sub_desc_feture5);

	    			TextView desFeature6 = (TextView) findViewById(R.id.sub_desc_feature6);
	    			desFeature6.setText(R.string.sub_desc_feture6);
	    			
	    			TextView buttonTitle = (TextView) findViewById(R.id.btn_txt);
	    			buttonTitle.setText(R.string.signup);
	    			break;
	    		case REGISTER_HOME_WIFI:
	    			TextView buttonTxt5 = (TextView) findViewById(R.id.btn_txt);
	    			buttonTxt5.setText(R.string.register);
					sub_tab_image.getDrawable().setLevel(1);
	    			break;
	    		default:
	            	break;
	    		}
			}
        }
    }
    
    /**
     * commit() writes synchronously, so the value is stored before the call returns. The locale
     * for the index is then passed to Common.switchLanguage with this activity's resources, which
     * the relabelling reads its texts from.
     */
    public void saveLanguageSetting(int language){
    	mPref.edit()
		.putInt(getString(R.string.pref_language_key),language)
		.commit();
		
		if(Common.APPLY_LANGUAGE){
			Log.d("language test", "--------save language value--------");
			Locale tempLocale = Common.getLocaleByLan(language);
			Common.switchLanguage(this.getResources(), tempLocale);
		}
    }

	/**
	 * Resets the live configuration's fontScale to 1, then returns early when the step is already
	 * current. In that case the extras are dropped and nothing is swapped. Otherwise the header
	 * defaults to visible and each case adjusts the back button, tab image and back listener
	 * before the fragment swap.
	 */
	public void changeCurrentFragment(SubscriberFragments newFragmentType, Bundle extras) {
		getResources().getConfiguration().fontScale = (float) 1;
		if (newFragmentType == currentFragment)
			return;
		Fragment newFragment = null;
		// The step is recorded before the swap, so it also changes for a type the switch does not
		// handle, even though no fragment is shown for it.
		currentFragment = newFragmentType;
		sub_title.setVisibility(View.VISIBLE);
		sub_tab_image.setVisibility(View.VISIBLE);
		switch (newFragmentType) {
		case VERIFY_MOBILE_CODE:
			setBackBtn(View.VISIBLE);
			register_back_btn.setOnClickListener(verifyCodeBackListener);
			newFragment = new VerifyMobileCodeFragment();
			break;
		case VERIFY_MOBILE_NUMBER:
			setBackBtn(View.VISIBLE);
			register_back_btn.setOnClickListener(verifyCodeBackListener);
			newFragment = new VerifyMobileNumberFragment();
			break;
		case REGISTER_SUCCEED:
				setBackBtn(View.GONE);
				newFragment = new RegisterSucFragment();
			break;
		case SUBSCRIBER_DESCRIPTION:
			setBackBtn(View.GONE);
			sub_tab_image.setVisibility(View.GONE);
			newFragment = new SubDescriptionFragment();
			break;
		case PAYMENT:
			sub_tab_image.setVisibility(View.GONE);
			setBackBtn(View.GONE);
			newFragment = new PaymentFragment();
			break;
		// This case does not call setBackBtn, so the back button keeps the visibility set by the
		// previous step.
		case REGISTER_HOME_WIFI:
				register_back_btn.setOnClickListener(backClickListener);
				newFragment = new RegisterHomeWifiFragment();
				break;
		case SUBSCRIBER_WEBVIEW:
			setBackBtn(View.GONE);
			sub_title.setVisibility(View.GONE);
			sub_tab_image.setVisibility(View.GONE);
			newFragment = new SettingsTermsConditionsFragment();
			break;
		case SUBSCRIBER_PLAN:
			setBackBtn(View.VISIBLE);
			sub_tab_image.setVisibility(View.GONE);
			register_back_btn.setOnClickListener(verifyCodeBackListener);
			newFragment = new SubPlanFragment();
			break;
		case OTHER_USER_MSG:
			setBackBtn(View.VISIBLE);
			sub_tab_image.setVisibility(View.GONE);
			register_back_btn.setOnClickListener(verifyCodeBackListener);
			newFragment = new OtherUsersMsgFragment();
			break;
		case OTT_PAYMENT:
			sub_tab_image.setVisibility(View.GONE);
			setBackBtn(View.GONE);
			newFragment = new OTTPaymentFragment();
			break;
		case ECHO_CANCELLER_CALIBRATION:
			setBackBtn(View.GONE);
			newFragment = new EchoCancellerCalibrationFragment();
			((EchoCancellerCalibrationFragment) newFragment).enableEcCalibrationResultSending(true);
			break;
        case LOW_PLAN_WEBVIEW:
            sub_title.setVisibility(View.GONE);
            newFragment = new LowPlanWebViewFragment();
            break;
		default:
			break;
		}
		
		if(newFragment!=null){
		    // extras may be null, which leaves the new fragment without arguments.
		    newFragment.setArguments(extras);
		    changeCurrentFragment(newFragment, newFragmentType);
		}
	}

	/**
	 * Shows or hides the back label, its divider and its icon together, and resets the label text.
	 */
	public void setBackBtn(int i) {
		register_back_btn.setVisibility(i);
		back_divide.setVisibility(i);
		back_icon.setVisibility(i);
		register_back_btn.setText(R.string.button_setup_back);
	}
	
	/**
	 * Sets the tab drawable's level; callers use 0 for the verification steps and 1 for later
	 * steps.
	 */
	public void setSubTabLevel(int level){ 
		sub_tab_image.getDrawable().setLevel(level);
	}

	/**
	 * Any user type other than "1", including a missing one read as "0", switches the tab to the
	 * sub_tabs_non image.
	 */
	public void setSubTabOTTImage() {
		String usertype = readPreference(getString(R.string.subscriber_usertype));
		if (!usertype.equals("1")) {
			sub_tab_image.setImageResource(R.drawable.sub_tabs_non);
		}
	}

	/**
	 * First pops the back-stack entry named after this step and everything above it, so a step
	 * name appears at most once. For example, with NUMBER, CODE, PAYMENT on the stack, going to
	 * CODE leaves NUMBER and then adds CODE again.
	 */
	private void changeCurrentFragment(Fragment newFragment, SubscriberFragments newFragmentType) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		
		// Replace fragment
        transaction.setCustomAnimations(R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left);
        try{
			getSupportFragmentManager().popBackStackImmediate (newFragmentType.toString(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }catch(IllegalStateException e){
        }
		transaction.addToBackStack(newFragmentType.toString());
		transaction.replace(R.id.fragmentContainer, newFragment);
		// Allows the commit after onSaveInstanceState. Executing the pending transactions right
		// away puts the new fragment's views in place before callers such as updateUIByLanguage
		// look them up.
		transaction.commitAllowingStateLoss();
		try{
			getSupportFragmentManager().executePendingTransactions();
		}catch(Exception e){
				e.printStackTrace();
		}
	}
	
	/**
	 * Entry point for web view fragments to move back one step the same way the back key does.
	 */
	public void webviewBackKey(){
		handleBackEvent();
	}
	
	// Returns false when the back event moved to a previous step
	private boolean handleBackEvent(){
		// Back from a step goes to the step before it: home Wi-Fi goes through payment(), which
		// works out the step again from the stored slot values; payment goes to code entry, code
		// to number, and number, plan and web view go to the description. REGISTER_SUCCEED and the
		// steps not listed give true and stay put.
		if(currentFragment==SubscriberFragments.REGISTER_SUCCEED){
			return true;
		}else if(currentFragment==SubscriberFragments.REGISTER_HOME_WIFI){
			payment();
			return false;
		}else if(currentFragment==SubscriberFragments.PAYMENT){
			verifyMobileCode();
			return false;
		}else if(currentFragment==SubscriberFragments.VERIFY_MOBILE_CODE){
			verifyMobileNumber();
			return false;
		}else if(currentFragment==SubscriberFragments.VERIFY_MOBILE_NUMBER){
			verifyDescription();
			return false;
		}else if(currentFragment==SubscriberFragments.SUBSCRIBER_PLAN){
			verifyDescription();
			return false;
		}else if(currentFragment==SubscriberFragments.SUBSCRIBER_WEBVIEW){
			sub_title.setVisibility(View.VISIBLE);
			verifyDescription();
			return false;
		}else if(currentFragment==SubscriberFragments.OTHER_USER_MSG){
			verifyMobileNumber();
			return false;
		}
		return true;
	}

	/**
	 * Calibration is shown only when the core requires it and no earlier sign-up has reached
	 * success(); otherwise success() finishes at once. The fragment-level overload is used here,
	 * so currentFragment keeps its previous step, and LoginTask checks the container's fragment
	 * instead of it.
	 */
	private void launchEchoCancellerCalibration(boolean sendEcCalibrationResult) {
		if (LinphoneManager.getLc().isEchoCancellerCalibrationRequired()
				&& !mPref.getBoolean(getString(R.string.first_launch_suceeded_once_key), false)) {
			EchoCancellerCalibrationFragment ecCalibrationFragment = new EchoCancellerCalibrationFragment();
			ecCalibrationFragment.enableEcCalibrationResultSending(sendEcCalibrationResult);
			changeCurrentFragment(ecCalibrationFragment, SubscriberFragments.ECHO_CANCELLER_CALIBRATION);
		} else {
			success();
		}
	}

	/**
	 * Hides the soft keyboard, stores the SIP account and starts the Linphone manager. The next
	 * step runs only once a default proxy config exists. If the username or the SIP password is
	 * empty, no account is written in the normal branch.
	 */
	private void logIn(Subscriber subscriber, boolean sendEcCalibrationResult) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}

		// With the debug flag set, or with a null subscriber, the account is built from the msisdn
		// that LoginTask stored on SmcApplication, used as both username and password, with the
		// current time as the timestamp.
		if (!Common.DEBUG_SIMULAR_TEST_ACCOUNT && subscriber != null) {
			String username = subscriber.getId();
			String passwd = subscriber.getSippassword();
			String address_code = subscriber.getAddress_code();
			String sip_timestamp = subscriber.getSipts();
			if (username != null && !username.equals("") && passwd != null && !passwd.equals("")) {
				saveCreatedAccount(username, passwd, "wcisip.operator.example", address_code, sip_timestamp);
			}
		} else {
			SmcApplication smcApp = (SmcApplication) getApplicationContext();
			saveCreatedAccount(smcApp.getMsisdn(), smcApp.getMsisdn(), "172.23.33.208",
					Common.ADDRESS_CODE_HK, "" + System.currentTimeMillis());
		}

		// Any Throwable from initialisation is logged and shown as an error dialog instead of
		// stopping the flow.
		try {
			LinphoneManager.getInstance().initFromConf();
			LinphoneManager.getInstance().startKeepAliveTimer();
		} catch (Throwable e) {
			Log.e(e.toString(), "Error while initializing from config in first login activity");
			UIHelper.showErrorDialog(R.string.error, this);
		}

		// The null check guards the case where the manager is already destroyed. With no default
		// proxy config nothing more happens here, and LoginTask then finishes the activity.
		if (LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null
				&& LinphoneManager.getLcIfManagerNotDestroyedOrNull().getDefaultProxyConfig() != null) {
			launchEchoCancellerCalibration(sendEcCalibrationResult);
		}
	}
    
	/**
	 * The int overloads take a string resource id and resolve it to the preference key; every
	 * overload commits synchronously.
	 */
	public void writePreference(int key,String value){
		mPref.edit().putString(this.getString(key), value).commit();
	}

	public void writePreference(String key,String value){
		mPref.edit().putString(key, value).commit();
	}

	private void writePreference(int key,int value){
		mPref.edit().putInt(this.getString(key), value).commit();
	}
	
	private void writePreference(int key,boolean value){
		mPref.edit().putBoolean(this.getString(key), value).commit();
	}

	/**
	 * A missing or empty value comes back as "0", so callers can pass numeric fields to
	 * Integer.valueOf and get 0. A stored value that is not numeric still makes those calls throw
	 * NumberFormatException.
	 */
	public String readPreference(String key) {
		String result = mPref.getString(key, "");
		if(result.equals(""))
			result = "0";
		return result;
	}
	
	/**
	 * Missing keys give 0.
	 */
	public int readPreferenceInt(String key) {
		int result = mPref.getInt(key, 0);
		return result;
	}
	
	public void subDescription() {
		changeCurrentFragment(SubscriberFragments.SUBSCRIBER_DESCRIPTION, null);
		sub_tab_image.setVisibility(View.GONE);
	}
	
	/**
	 * Hides the language button and tab before moving to the plan step, which shows the back
	 * button with the verification back listener.
	 */
	public void subPlanFragment(){
		sub_lan.setVisibility(View.GONE);
		lan_divide.setVisibility(View.GONE);
		sub_tab_image.setVisibility(View.GONE);
		changeCurrentFragment(SubscriberFragments.SUBSCRIBER_PLAN, null);
	}

	/**
	 * The tab is made visible and reset to level 0 after the swap, for the first of the two tab
	 * stages.
	 */
	public void verifyMobileNumber() {
		setBackBtn(View.VISIBLE);
		sub_lan.setVisibility(View.GONE);
		lan_divide.setVisibility(View.GONE);
		changeCurrentFragment(SubscriberFragments.VERIFY_MOBILE_NUMBER, null);
		sub_tab_image.setVisibility(View.VISIBLE);
		sub_tab_image.getDrawable().setLevel(0);
	}
	
	/**
	 * Shows the language button again when going back to the description page, the only step where
	 * it is re-enabled.
	 */
	public void verifyDescription(){
		sub_lan.setVisibility(View.VISIBLE);
	    lan_divide.setVisibility(View.VISIBLE);
		changeCurrentFragment(SubscriberFragments.SUBSCRIBER_DESCRIPTION, null);
	}

	/**
	 * Same header handling as verifyMobileNumber, for the code entry step.
	 */
	public void verifyMobileCode() {
		setBackBtn(View.VISIBLE);
		sub_lan.setVisibility(View.GONE);
	    lan_divide.setVisibility(View.GONE);
		changeCurrentFragment(SubscriberFragments.VERIFY_MOBILE_CODE, null);
		sub_tab_image.setVisibility(View.VISIBLE);
		sub_tab_image.getDrawable().setLevel(0);
	}
	
	/**
	 * The bundle becomes the arguments of OtherUsersMsgFragment.
	 */
	public void changeToOtherUserMsg(Bundle bundle){
		changeCurrentFragment(SubscriberFragments.OTHER_USER_MSG, bundle);
	}
	
	public void hiddenSubTab(){
		sub_tab_image.setVisibility(View.GONE);
	}
	
	public void hiddenSubTitle(){
		sub_title.setVisibility(View.GONE);
	}

	/**
	 * Marks "register" in the PREFER_NAME file once, then chooses the step. For a stored newuser
	 * of 0, flag 4 goes to the success page and flag 1 opens the OTT payment step. Any other
	 * newuser value opens the low plan web view.
	 */
	public void paymentOnlyForVerifyCode() {
		SharedPreferences sp = this.getSharedPreferences(PREFER_NAME, MODE);
		if (!sp.getBoolean("register", false)) {
			sp.edit().putBoolean("register", true).commit();
		}
		int[] arryStringID = getPaymentDescriptionResIDForVerifyCode();
		// Parses the cached newuser string; a missing value reads as "0" and takes the newuser ==
		// 0 branch.
		int newuser = Integer
				.valueOf(readPreference(getString(R.string.subscriber_newuser)));
		if (newuser == 0) {
			if(arryStringID[1]==4){
				registerSucceedFlow();
				return;
			}else if (arryStringID[1]==1) {
				// The title bar is hidden for the OTT payment step.
				this.findViewById(R.id.sub_title).setVisibility(View.GONE);
				int basicSlot = Integer.valueOf(readPreference(getString(R.string.subscriber_basic_slot)));
				String sipID = readPreference(getString(R.string.subscriber_msisdn));
				// langFlag is "1" when the stored language index is 0 and "0" for any other index.
				String langFlag = mPref.getInt(getString(R.string.pref_language_key), 0) == 0 ?"1":"0";
				Bundle bundle = LinphoneUtils.initOTTBundle(true, "F", sipID, basicSlot, langFlag);
				changeCurrentFragment(SubscriberFragments.OTT_PAYMENT, bundle);
			}
		} else {
        	changeCurrentFragment(SubscriberFragments.LOW_PLAN_WEBVIEW, null);
		}
		// Sets tab level 1 for every path except the success page, which returns before this line.
		sub_tab_image.getDrawable().setLevel(1);

	}

	/**
	 * Returns the description id and flow flag. Both slot counts at 0, missing values included,
	 * give the market text id and flag 1. Any other counts give id 0 and flag 4, e.g. empty_slot
	 * "2" leads to the success page.
	 */
	private int[] getPaymentDescriptionResIDForVerifyCode() {
		int[] arry = new int[2];
		int sub_empty_slot = Integer.valueOf(readPreference(getString(R.string.subscriber_empty_slot)));
		int sub_registered_slot = Integer.valueOf(readPreference(getString(R.string.subscriber_registered_slot)));
		int messageID = 0;
	    int flow_flag = 4;
		if(sub_empty_slot==0&&sub_registered_slot==0){
            messageID = R.string.sub_subscribed_market;   
            flow_flag = 1;
		}
		arry[0] = messageID;
		arry[1] = flow_flag;
		return arry;
	}

	/**
	 * Flag 3 opens home Wi-Fi registration, flag 4 opens it with selection 4, flag 1 opens OTT
	 * payment, and any other flag opens PaymentFragment with the message and flag as arguments.
	 * The early returns skip the tab level update at the end.
	 */
	public void payment() {
		SharedPreferences sp = this.getSharedPreferences(PREFER_NAME, MODE);
		if (!sp.getBoolean("register", false)) {
			sp.edit().putBoolean("register", true).commit();
		}
		int[] arryStringID = getPaymentDescriptionResID();

		if (arryStringID[1]==3) {
			registerHomeWifi();
			return;
		} else if (arryStringID[1]==4) {
			registerHomeWifiStoreFlow(4);
			return;
		} else if (arryStringID[1]==1) {
			this.findViewById(R.id.sub_title).setVisibility(View.GONE);
			int basicSlot = Integer.valueOf(readPreference(getString(R.string.subscriber_basic_slot)));
			String sipID = readPreference(getString(R.string.subscriber_msisdn));
			String langFlag = mPref.getInt(getString(R.string.pref_language_key), 0) == 0 ? "1":"0";
			Bundle bundle = LinphoneUtils.initOTTBundle(true, "F", sipID, basicSlot, langFlag);
			changeCurrentFragment(SubscriberFragments.OTT_PAYMENT, bundle);
		}else{
			Bundle bundle = new Bundle();
			bundle.putString("message", getString(arryStringID[0]));
			bundle.putInt("flow_flag", arryStringID[1]);
			changeCurrentFragment(SubscriberFragments.PAYMENT, bundle);
		}

		sub_tab_image.getDrawable().setLevel(1);
	
	}

	/**
	 * Returns the description id and flow flag for payment(). Both slot counts at 0 give the
	 * market text id and flag 1; otherwise id 0 and flag 3, which sends payment() to home Wi-Fi
	 * registration.
	 */
	private int[] getPaymentDescriptionResID() {
		int[] arry = new int[2];
		int usertype = Integer.valueOf(readPreference(getString(R.string.subscriber_usertype)));
		int sub_empty_slot = Integer.valueOf(readPreference(getString(R.string.subscriber_empty_slot)));
		int sub_registered_slot = Integer.valueOf(readPreference(getString(R.string.subscriber_registered_slot)));
		SmcApplication smcApp = (SmcApplication)SubscriberActivity.instance().getApplication();
		int messageID = 0;
	     int flow_flag = 3;
		if(sub_empty_slot==0&&sub_registered_slot==0){
	            messageID = R.string.sub_subscribed_market;   
	            flow_flag = 1;
		}
		arry[0] = messageID;
		arry[1] = flow_flag;
		return arry;
	}

	/**
	 * Shows the title bar and opens home Wi-Fi registration with the selection value in the
	 * arguments, then shows the tab at level 1.
	 */
	public void registerHomeWifiStoreFlow(int selection) {
		this.findViewById(R.id.sub_title).setVisibility(View.VISIBLE);
		Bundle bundle = new Bundle();
	    bundle.putInt("selection", selection);
    	changeCurrentFragment(SubscriberFragments.REGISTER_HOME_WIFI, bundle);
		sub_tab_image.setVisibility(View.VISIBLE);
		sub_tab_image.getDrawable().setLevel(1);
		int newuser = Integer
				.valueOf(readPreference(getString(R.string.subscriber_newuser)));
		int sub_empty_slot = Integer.valueOf(readPreference(getString(R.string.subscriber_empty_slot)));

		if (newuser == 0) {
			int registered_slot = Integer.valueOf(readPreference(getString(R.string.subscriber_registered_slot)));
		}
	}
	
	/**
	 * Shows the title bar again before moving to the success page, since the OTT path hides it.
	 */
	public void registerSucceedFlow() {
		Log.d("DIM test", "registerSucceedFlow ---------------------");
		this.findViewById(R.id.sub_title).setVisibility(View.VISIBLE);
		registerSucceed();
		int newuser = Integer
				.valueOf(readPreference(getString(R.string.subscriber_newuser)));
		int sub_empty_slot = Integer.valueOf(readPreference(getString(R.string.subscriber_empty_slot)));

		if (newuser == 0) {
			int registered_slot = Integer.valueOf(readPreference(getString(R.string.subscriber_registered_slot)));
		}
	}

	/**
	 * Opens home Wi-Fi registration without arguments and sets the tab to level 1.
	 */
	public void registerHomeWifi() {
		Log.d("DIM test", "registerHomeWifi ---------------------");
		this.findViewById(R.id.sub_title).setVisibility(View.VISIBLE);
		changeCurrentFragment(SubscriberFragments.REGISTER_HOME_WIFI, null);
		sub_tab_image.getDrawable().setLevel(1);
		int newuser = Integer
				.valueOf(readPreference(getString(R.string.subscriber_newuser)));
		int sub_empty_slot = Integer.valueOf(readPreference(getString(R.string.subscriber_empty_slot)));

		if (newuser == 0) {
			int registered_slot = Integer.valueOf(readPreference(getString(R.string.subscriber_registered_slot)));
		}
	}
	
	/**
	 * Builds a dialog from registered_dialog with only the OK button left. The two strings fill
	 * the two message lines and the title keeps its layout text. OK closes the dialog and moves
	 * the flow to the success page through the static instance. The caller has to show the
	 * returned dialog.
	 */
	public Dialog DialogAlertShow(String title1,String title2, final Activity act) {
		final Dialog dialog;
        dialog = new Dialog(act, R.style.RegisteredWifiDialog);
        LayoutInflater inflater = (LayoutInflater) act
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.registered_dialog, null);
		dialog.setContentView(layout);
		TextView dialogTitle = (TextView) layout.findViewById(R.id.dialog_title);
		TextView dialogMessage1 = (TextView) layout.findViewById(R.id.dialog_message1);
		TextView dialogMessage2 = (TextView) layout.findViewById(R.id.dialog_message2);
		TextView cancelBtn = (TextView) layout.findViewById(R.id.dialog_cancel_btn);
		cancelBtn.setVisibility(View.GONE);
		View btnDivide = (View) layout.findViewById(R.id.btn_divide);
		btnDivide.setVisibility(View.GONE);
		TextView okBtn = (TextView) layout.findViewById(R.id.dialog_ok_btn);
		okBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				SubscriberActivity.instance().registerSucceed();
            }
        });
		
        dialogMessage1.setText(title1);
        dialogMessage2.setText(title2);
        
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
		dialogWindow.setGravity(Gravity.CENTER);
		// The dialog is neither cancelable nor closed by an outside touch, so OK is the only way
		// to close it.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		return dialog;
	}
	
	/**
	 * Same as DialogAlertShow except that the title view is hidden.
	 */
	public Dialog DialogAlertWithoutTitleShow(String title1,String title2,final Activity act) {
		final Dialog dialog;
        dialog = new Dialog(act, R.style.RegisteredWifiDialog);
        LayoutInflater inflater = (LayoutInflater) act
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.registered_dialog, null);
		dialog.setContentView(layout);
		TextView dialogTitle = (TextView) layout.findViewById(R.id.dialog_title);
		dialogTitle.setVisibility(View.GONE);
		TextView dialogMessage1 = (TextView) layout.findViewById(R.id.dialog_message1);
		TextView dialogMessage2 = (TextView) layout.findViewById(R.id.dialog_message2);
		TextView cancelBtn = (TextView) layout.findViewById(R.id.dialog_cancel_btn);
		cancelBtn.setVisibility(View.GONE);
		View btnDivide = (View) layout.findViewById(R.id.btn_divide);
		btnDivide.setVisibility(View.GONE);
		TextView okBtn = (TextView) layout.findViewById(R.id.dialog_ok_btn);
		okBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				SubscriberActivity.instance().registerSucceed();
            }
        });
		
        dialogMessage1.setText(title1);
        dialogMessage2.setText(title2);
        
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
		dialogWindow.setGravity(Gravity.CENTER);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		return dialog;
	}
	
	/**
	 * Same layout and setup, but OK only closes the dialog and leaves the current step in place.
	 */
	public Dialog DialogRegisteredWifisShow(String title1,String title2,final Activity act) {
		Log.d("DIM test", "DIMtest---------------");
		final Dialog dialog;
        dialog = new Dialog(act, R.style.RegisteredWifiDialog);
        LayoutInflater inflater = (LayoutInflater) act
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.registered_dialog, null);
		dialog.setContentView(layout);
		TextView dialogTitle = (TextView) layout.findViewById(R.id.dialog_title);
		dialogTitle.setVisibility(View.GONE);
		
		TextView dialogMessage1 = (TextView) layout.findViewById(R.id.dialog_message1);
		TextView dialogMessage2 = (TextView) layout.findViewById(R.id.dialog_message2);
		TextView cancelBtn = (TextView) layout.findViewById(R.id.dialog_cancel_btn);
		cancelBtn.setVisibility(View.GONE);
		View btnDivide = (View) layout.findViewById(R.id.btn_divide);
		btnDivide.setVisibility(View.GONE);
		TextView okBtn = (TextView) layout.findViewById(R.id.dialog_ok_btn);
		okBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
            }
        });
		
        dialogMessage1.setText(title1);
        dialogMessage2.setText(title2);
        
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
		dialogWindow.setGravity(Gravity.CENTER);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		return dialog;
	}
	
	/**
	 * Moves to the success page and hides the tab.
	 */
	public void registerSucceed() {
		changeCurrentFragment(SubscriberFragments.REGISTER_SUCCEED, null);
		sub_tab_image.setVisibility(View.GONE);
	}
	
	/**
	 * The result is handled in LoginTask.onPostExecute. On success it logs in and finishes this
	 * activity, at once or when the echo calibration step ends.
	 */
	public void suscriberLogin(){
        // Sends the stored number; with none saved, readPreference gives "0", which passes the
        // non-empty check in doInBackground.
        mTask = new LoginTask(this, null);
        mTask.execute(readPreference(getString(R.string.subscriber_msisdn)));
	}
	
	public void saveMsisdn(String msisdn) {
		writePreference(R.string.subscriber_msisdn, msisdn);
	}
		
	/**
	 * A null subscriber writes nothing; otherwise ten fields are cached under their resource keys
	 * for the step choices above.
	 */
	public void saveSubscriber(Subscriber subscriber) {
		if(subscriber!=null){
			writePreference(R.string.subscriber_newuser, subscriber.getNewuser());
			writePreference(R.string.subscriber_usertype, subscriber.getUsertype());
			writePreference(R.string.subscriber_expiredate, subscriber.getExpiredate());
			writePreference(R.string.subscriber_registered_slot, subscriber.getRegistered_slot());
			writePreference(R.string.subscriber_empty_slot, subscriber.getEmpty_slot());
			writePreference(R.string.subscriber_basic_slot, subscriber.getBasic_slot());
			writePreference(R.string.subscriber_token, subscriber.getToken());
			writePreference(R.string.subscriber_cli_display, subscriber.getCli_display());
			writePreference(R.string.subscriber_forwarded_msisdn, subscriber.getForwarded_msisdn());
			writePreference(R.string.subscriber_classtype, subscriber.getClasstype());
		}
	}
	
	public void updateSubscriberItem(int key, String new_value) {
		writePreference(key, new_value);
	}
	
	/**
	 * Refreshes only the plan-related fields returned by the pairing call; the other cached fields
	 * keep their values.
	 */
	public void updateSubscriber(Subscriber subscriber) {
		if(subscriber!=null){
			writePreference(R.string.subscriber_usertype, subscriber.getUsertype());
			writePreference(R.string.subscriber_empty_slot, subscriber.getEmpty_slot());
			writePreference(R.string.subscriber_basic_slot, subscriber.getBasic_slot());
			writePreference(R.string.subscriber_max_credit_reached, subscriber.getMax_credit_reached());
			writePreference(R.string.subscriber_plan_type, subscriber.getPlan_type());
		}
	}
	
	/**
	 * Bumps the extra-account count, treating -1 as 0, so a missing count or -1 stores 1 and 2
	 * stores 3. It then writes the account fields and the transport, proxy and media encryption
	 * settings.
	 */
	public void saveCreatedAccount(String username, String passwd, String domain,String address_code,String sip_timestamp) {
		int countExtraAccounts = mPref.getInt(getString(R.string.pref_extra_accounts), 0);
		countExtraAccounts = countExtraAccounts==-1?0:countExtraAccounts;
		writePreference(R.string.pref_extra_accounts, ++countExtraAccounts);
		writePreference(R.string.pref_username_key, username);
		writePreference(R.string.pref_passwd_key, passwd);
		writePreference(R.string.pref_domain_key, domain);
		writePreference(R.string.pref_addresscode_key,address_code);
		writePreference(R.string.pref_sip_timestamp_key, sip_timestamp);
		// With security features disabled for markets, the proxy is the domain on port 5060 over
		// TCP with no media encryption. Otherwise TLS and SRTP are written and no proxy is written
		// here.
		if(this.getResources().getBoolean(R.bool.disable_all_security_features_for_markets)){
			writePreference(R.string.pref_proxy_key, domain+":5060");
			writePreference(R.string.pref_transport_key, getString(R.string.pref_transport_tcp_key));
			writePreference("pref_media_encryption_key", "pref_media_encryption_key_none");
		}else{
			writePreference(R.string.pref_transport_key, getString(R.string.pref_transport_tls_key));
			writePreference("pref_media_encryption_key", "pref_media_encryption_key_srtp");
		}
		// For the default domain the proxy port is replaced, 5228 over TCP or 5223 over TLS, and
		// outbound proxy, STUN, ICE and push are switched on. domain must be non-null for this
		// check.
		if (domain.equals(getString(R.string.default_domain))) {
			if(this.getResources().getBoolean(R.bool.disable_all_security_features_for_markets)){
				writePreference(R.string.pref_proxy_key, domain+":5228");
				writePreference(R.string.pref_transport_key, getString(R.string.pref_transport_tcp_key));
			}else{
				writePreference(R.string.pref_proxy_key, domain+":5223");
				writePreference(R.string.pref_transport_key, getString(R.string.pref_transport_tls_key));
			}
			writePreference(R.string.pref_expire_key, getString(R.string.pref_expire_default));
			writePreference(R.string.pref_enable_outbound_proxy_key, true);
			writePreference(R.string.pref_stun_server_key, getString(R.string.default_stun));
			writePreference(R.string.pref_ice_enable_key, true);
			writePreference(R.string.pref_push_notification_key, true);
		}
	}

	/**
	 * Ends the sign-up the same way as skipping calibration, through success().
	 */
	public void isEchoCalibrationFinished() {
		success();
	}

	/**
	 * The URL is not loaded here. A URL containing "privacy" opens the web view step with TYPE
	 * "privacy", and any other non-empty URL opens it with TYPE "tc".
	 */
	private class MyURLSpan extends ClickableSpan{
		private String mUrl;
		MyURLSpan(String url){
			mUrl = url;
		}
		@Override
		public void onClick(View widget) {
			if (mUrl != null && !mUrl.equals("")) {
				if (mUrl.contains("privacy")) {
					Bundle bundle = new Bundle();
					bundle.putString("TYPE", "privacy");
					bundle.putString("FROMACTIVITY", "Mainpage");
					SubscriberActivity.instance().changeCurrentFragment(SubscriberFragments.SUBSCRIBER_WEBVIEW, bundle);
				} else {
					Bundle bundle = new Bundle();
					bundle.putString("TYPE", "tc");
					bundle.putString("FROMACTIVITY", "Mainpage");
					SubscriberActivity.instance().changeCurrentFragment(SubscriberFragments.SUBSCRIBER_WEBVIEW, bundle);
				}
			}
		}
	}
	
	/**
	 * The back key goes through handleBackEvent, and its result is returned as the handled flag;
	 * other keys go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return handleBackEvent();
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Writing the first-launch key makes later calls to launchEchoCancellerCalibration skip
	 * calibration. RESULT_OK tells the caller that sign-up is done.
	 */
	public void success() {
		writePreference(R.string.first_launch_suceeded_once_key, true);
		setResult(Activity.RESULT_OK);
		finish();
	}

	/**
	 * Inserts two contacts under the "Call Forwarding" family name, one dialling a code built
	 * around the cached forwarded number, which reads as "0" when missing. Each contact is its own
	 * batch; if the first batch throws, the catch skips the second and only prints the error.
	 */
	private void addForwardingContacts() {
		ArrayList<ContentProviderOperation> turnOnOps = setContact("Turn On", "Call Forwarding",
				"**21*" + readPreference(getResources().getString(R.string.subscriber_forwarded_msisdn)) + "#");
		ArrayList<ContentProviderOperation> turnOffOps = setContact("Turn Off", "Call Forwarding", "##21#");
		try {
			getContentResolver().applyBatch(ContactsContract.AUTHORITY, turnOnOps);
			getContentResolver().applyBatch(ContactsContract.AUTHORITY, turnOffOps);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds three inserts to apply as one batch: a raw contact, then a name row and a phone row.
	 * withValueBackReference index 0 fills RAW_CONTACT_ID from the first insert's result, so the
	 * order of the list must not change.
	 */
	public ArrayList<ContentProviderOperation> setContact(String givenName, String familyName, String number) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
				.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
				.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, givenName)
				.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, familyName).build());
		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
				.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
				.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, getString(R.string.addressbook_label)).build());
		return ops;
	}
	
	/* Login Task for finish the subscriber page */
	private class LoginTask extends AsyncTask<Object, Void, Object> {
		static final boolean DEBUG = false;
		static final String TAG = "FirstLoginActivityTask";
		SubscriberActivity mActivity;
		private String action = "";
		private Exception lastException = null;
		private Subscriber subCommon = new Subscriber();

		public LoginTask() {
		}
		
		public LoginTask(SubscriberActivity a, String action) {
			mActivity = a;
			this.action = action;
		}

		@Override
		protected void onPreExecute() {
			// Shows the activity's shared progress dialog, which onPostExecute and onCancelled
			// close.
			mActivity.showProgressDialog();
		}

		@Override
		protected Object doInBackground(Object... params) {
			Subscriber subscriber = null;
			
			try {
				
				Application app = SubscriberActivity.this.getApplication();
				WifiManager wifiMgr = (WifiManager) app.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				String msisdn = (String) params[0];
				SmcApplication smcApp = (SmcApplication) mActivity.getApplicationContext();
				// Stores the number on SmcApplication, where the debug branch of logIn reads it.
				smcApp.setMsisdn(msisdn);
				SubscriberHttpApi api = new SubscriberHttpApi("", "");
				WifiInfo info = wifiMgr.getConnectionInfo();
				// Without a Wi-Fi connection that reports a BSSID, the task returns an Exception
				// carrying Common.WIFI_NOT_CONNECT, which onPostExecute turns into a message
				// lookup.
				if (null == info || null == info.getBSSID()) {
					lastException = new Exception(Common.WIFI_NOT_CONNECT);
					return lastException;
				}
				
				String authToken = mActivity.readPreference(getString(R.string.subscriber_token));
				if (null != msisdn && !msisdn.equals("")) {
					HttpParam param = new HttpParam();
					// A "Reg" request with fixed BSSID and AP values, the cached token and the
					// current network status.
					param.setAction("Reg");
					param.setBssid("FF:FF:FF:FF:FF:FF");
					param.setToken(authToken);
					param.setId(msisdn);
					param.setAp("NOT_APPLICABLE");
					
					subCommon.setId(msisdn);
					subCommon.setToken(authToken);
					subCommon.setAddress_code(Common.ADDRESS_CODE_HK);
					subCommon.setSippassword(msisdn);
					subCommon.setSipts("12445");
					
					param.setNwStatus(Common.isWiFiConnected(SubscriberActivity.this.getApplication().getApplicationContext()));
					subscriber = api.subscriber(param);
					
					if(subscriber!=null){
						// The id is set from the sent number because logIn uses getId() as the SIP
						// username.
						subscriber.setId(msisdn);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				lastException = e;
				return e;
			}
			return subscriber;
		}

		@Override
		protected void onPostExecute(Object result) {
			dismissProgressDialog();
			Subscriber  subscriber = null;
			if (result != null && result instanceof Subscriber) {
				subscriber = (Subscriber) result;
			} else if (result != null) {
				// A non-Subscriber result can only be the Exception returned by doInBackground.
				lastException = (Exception)result;
			} 
			
			if (subscriber != null) {
				logIn(subscriber,true);
				((SmcApplication) getApplicationContext()).setStartNowButWifiDisconnected(false);
				// A calibration step shown by logIn finishes sign-up itself when its result comes.
				if (!(getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof EchoCancellerCalibrationFragment)) {
					mActivity.setResult(Activity.RESULT_OK);
					mActivity.finish();
				}
			} else {
				int messageID = 0;
				if(lastException != null){
					// The exception message picks a string resource named "message_" plus that
					// message. With no matching resource, or a null result with no exception, the
					// id is 0 and a generic network-unreachable text ending in "." is shown.
					String msgID = "message_"+lastException.getMessage();
					messageID = Common.getResourceId(mActivity, msgID, "string", mActivity.getPackageName());
				}
				if(messageID==0){
					UIHelper.showErrorDialog(getResources().getString(R.string.error_network_unreachable)+".", mActivity);
				}else{
					UIHelper.showErrorDialog(messageID, mActivity);
				}
			}
		}
		
		@Override
		protected void onCancelled() {
			dismissProgressDialog();
		}

	}
	
	/**
	 * The result is handled in PaymentTask.onPostExecute, which on success refreshes the plan
	 * fields and opens home Wi-Fi registration.
	 */
	public void paySuc() {
		mPayTask = new PaymentTask(this, null);
		mPayTask.execute();
	}
	
    /**
     * Sends the pairing setup request with the cached number and token; the result is a
     * Subscriber, an Exception or null.
     */
    private class PaymentTask extends AsyncTask<Object, Void, Object> {
		static final boolean DEBUG = false;
		static final String TAG = "RegisterHomeWifiTask";
		SubscriberActivity mActivity;
		private String action = "";
		private Exception lastException = null;

		public PaymentTask(SubscriberActivity a, String action) {
			mActivity = a;
			this.action = action;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected Object doInBackground(Object... params) {
			Subscriber subscriber = null;
			
			try {
				SubscriberHttpApi api = new SubscriberHttpApi("", "");
				String msisdn = mActivity.readPreference(getString(R.string.subscriber_msisdn));
				String authToken = mActivity.readPreference(getString(R.string.subscriber_token));
				if (null != msisdn && !msisdn.equals("")) {
					HttpParam param = new HttpParam();
					param.setId(msisdn);
					param.setToken(authToken);
					subscriber = api.subscriberPairingSetup(param);
				}
			} catch (Exception e) {
				Log.d(TAG, "exception="+e.getMessage());
				e.printStackTrace();
				lastException = e;
				return e;
			}
			return subscriber;
		}

		@Override
		protected void onPostExecute(Object result) {
			dismissProgressDialog();
			Subscriber subscriber = null;
			// instanceof is false for null, so a null result falls to the next check and leaves
			// lastException as it was.
			if (result instanceof Subscriber) {
				subscriber = (Subscriber) (result);
			} else if (result != null) {
				lastException = (Exception)result;
			} 
			if (subscriber != null) {
				// Goes through the static instance, so nothing happens if no activity is
				// registered. A null result with no exception shows nothing.
				if (SubscriberActivity.isInstanciated()) {
					SubscriberActivity.instance().updateSubscriber(subscriber);
					SubscriberActivity.instance().registerHomeWifi();
				}
			} else if(lastException != null){
				String msgID = "message_"+lastException.getMessage();
				int messageID = Common.getResourceId(mActivity, msgID, "string", mActivity.getPackageName()); 
				if(messageID==0){
					UIHelper.showErrorDialog(getResources().getString(R.string.error_network_unreachable)+".", mActivity);
				}else{
					UIHelper.showErrorDialog(messageID, mActivity);
				}
			}

		}
		
		@Override
		protected void onCancelled() {
			dismissProgressDialog();
		}
	}
  
  
    /**
     * Fetches the registered BSSID list and replaces all stored geofences with one per usable
     * entry, then checks the location service.
     */
    private class HomeWiFiListTask extends AsyncTask<Object, Void, Object> {
		static final boolean DEBUG = false;
		static final String TAG = "RegisterHomeWifiTask";
		private String action = "";
		private Exception lastException = null;
        private BSSIDList bssidList;
        private boolean showMessage = false;
        private int type = 0;

		@Override
		protected void onPreExecute() {
			// Puts a different progress dialog into the shared field, so dismissProgressDialog
			// closes it and later calls to showProgressDialog reuse it.
			mProgressDialog = UIHelper.showProgressDialogOnlyForCliDisplayTask(SubscriberActivity.this);
			mProgressDialog.show();
		}

		@Override
		protected Object doInBackground(Object... params) {
			BSSIDList list = null;
			try {
                Log.d("DIM test", "LOAD wifi list ---------------------");
				SubscriberHttpApi api = new SubscriberHttpApi("", "");
				String msisdn = readPreference(getString(R.string.subscriber_msisdn));
				String authToken = readPreference(getString(R.string.subscriber_token));
				if (null != msisdn && !msisdn.equals("")) {
					HttpParam param = new HttpParam();
					param.setId(msisdn);
					param.setToken(authToken);
					list = api.subscriberBSSIDList(param);
                }
			} catch (Exception e) {
                Log.d("DIM test", "LOAD wifi list exception ---------------------");
				Log.d(TAG, "exception="+e.getMessage());
				e.printStackTrace();
				lastException = e;
				return e;
	    	}
			return list;
		}

		@Override
		protected void onPostExecute(Object result) {
	    	dismissProgressDialog();
			if (result instanceof BSSIDList) {
				bssidList = (BSSIDList) (result);
			} else if (result != null) {
				lastException = (Exception)result;
			} 
			if (bssidList != null) {
				// Every existing geofence is removed before the list is added, so the stored set
				// matches the list from the server.
				GeofenceUtils.deleteAllGeofences(SubscriberActivity.instance());
				for(int index =0; index <bssidList.size(); index++){
					BSSID bssid = bssidList.get(index);
					// Missing or empty coordinates default to "0.0" and a missing radius to "300";
					// coordinates that are present must parse with Double.valueOf and
					// Float.valueOf.
					if( bssid.getLocLat()==null || bssid.getLocLat().equals("")){
						bssid.setLocLat("0.0");
					}
					if( bssid.getLocLong()==null || bssid.getLocLong().equals("")){
						bssid.setLocLong("0.0");
					}
					if( bssid.getLocRadius()==null || bssid.getLocRadius().equals("")){
						bssid.setLocRadius("300");
					}
					// Entries with no AP or no BSSID are skipped and get no geofence.
					if( bssid.getAP() != null  && !bssid.getAP().equals("") 
							&& bssid.getBSSID() != null && !bssid.getBSSID().equals("")){
						GeofenceUtils.addLocationGeofence(new SimpleGeofence(bssid.getCredID(), 
							                                                 bssid.getBSSID(), 
							                                                 bssid.getAP(), 
							                                                 bssid.getType(), 
							                                                 bssid.getLocName() , 
							                                                 bssid.getLocAddr(), 
							                                                 Double.valueOf(bssid.getLocLat()), 
							                                                 Double.valueOf(bssid.getLocLong()),
							                                                 Float.valueOf(bssid.getLocRadius())), 
							                                                 SubscriberActivity.instance());
					}
				}
				
				Common.checkLocationService(SubscriberActivity.instance);
				
			} else if(lastException != null){
				String msgID = "message_"+lastException.getMessage();
				int messageID = Common.getResourceId(getApplicationContext(), msgID, "string", getPackageName()); 
				if(messageID==0){
					// This error text also asks the user to turn on Wi-Fi, unlike the other tasks'
					// fallback.
					UIHelper.showErrorDialog(getResources().getString(R.string.error_network_unreachable)+"."+getResources().getString(R.string.turn_on_wifi), SubscriberActivity.this);
				}else{
					UIHelper.showErrorDialog(messageID, SubscriberActivity.this);
				}
			}


		}
		
		@Override
		protected void onCancelled() {
			dismissProgressDialog();
		}
	}
    
    /**
     * The dialog is created once and reused; the message is reset on each show. Because it is
     * cancelable, the back key can close it while the task keeps running.
     */
    protected ProgressDialog showProgressDialog(){
    	if (mProgressDialog==null) {
			mProgressDialog = new ProgressDialog(this); 
			mProgressDialog.setTitle("");
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(true);
		}
    	mProgressDialog.setMessage(getString(R.string.loading));
    	mProgressDialog.show();
		return mProgressDialog;
    }
    
    /**
     * Exceptions are ignored, including the case where the dialog field was never set.
     */
    protected void dismissProgressDialog() {
		try {
			mProgressDialog.dismiss();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Posts an ongoing notification that opens LinphoneActivity. FLAG_UPDATE_CURRENT updates an
	 * existing matching PendingIntent, and reusing id 10 replaces an earlier notification with
	 * that id.
	 */
	public void addNotification() {
		NotificationManager notificationManager = (android.app.NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		PendingIntent pendingIntent;
		
		Intent notifyIntent = new Intent(this, LinphoneActivity.class);
		pendingIntent = PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Notification.Builder builder = new Notification.Builder(this);
		// From Lollipop on a separate small icon drawable is used.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			builder.setSmallIcon(R.drawable.noti_big_icon_above_lolipop);
		} else {
			builder.setSmallIcon(R.drawable.noti_big_icon);
		}
		builder.setWhen(System.currentTimeMillis());
		
		String title = "test";
		String description = "notification test";
		builder.setDefaults(Notification.DEFAULT_ALL);
		Compatibility.setNotificationLatestEventInfo(builder, this, title, description, pendingIntent);
		Notification incall_notif = builder.build(); //Sdk>15

		// FLAG_ONGOING_EVENT keeps the notification from being swiped away.
		incall_notif.flags |= Notification.FLAG_ONGOING_EVENT;
		int notificationId = 10;
		notificationManager.notify(notificationId, incall_notif);
	}

}
