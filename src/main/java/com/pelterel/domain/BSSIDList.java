package com.pelterel.domain;

import java.util.ArrayList;

/**
 * The access points of bssid_list.php, with the user type the same reply carries.
 */
public class BSSIDList extends ArrayList<BSSID> implements SmcPhoneType {
	private String usertype;

	public String getUsertype() {
		return usertype;
	}

	public void setUsertype(String usertype) {
		this.usertype = usertype;
	}
}
