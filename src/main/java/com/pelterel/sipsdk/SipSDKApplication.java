/*
 * Host contract exposing the Android Application and a call-boost flag.
 */
package com.pelterel.sipsdk;

import android.app.Application;

public interface SipSDKApplication {
	
	public boolean getCallBoostStatus();
	public Application getSipApplication();
}
