/*
 * Holds a subscriber account's values as nineteen private strings, among them dates, slot values,
 * a token and a SIP password, each with a plain getter and setter. Nothing is parsed, validated or
 * defaulted beyond null, and since no field is transient, all of them go into the serialized form
 * that SmcPhoneType's Serializable brings.
 */
package com.pelterel.domain;

public class Subscriber implements SmcPhoneType
{
	private String cli_display;
	/**
	 * Dates are kept as text with no format enforced, so callers must parse them before comparing.
	 */
	private String duedate;
	private String token;
	private String transID;
	private String timestamp; 
	private String address_code;
	private String newuser;
	private String usertype;
	private String expiredate;
	private String registered_slot;
	/**
	 * Slot values are strings too, so any counting or arithmetic must parse them first.
	 */
	private String empty_slot;
	private String basic_slot;
	private String id;
	private String classtype;
	private String plan_type;
	/**
	 * A string rather than a boolean, so callers compare text to read it.
	 */
	private String max_credit_reached;
	private String forwarded_msisdn;
	/**
	 * The explicit null matches the default; both fields stay null until their setters run.
	 */
	private String sippassword = null;
	private String sipts = null;
	
	public String getDuedate() {
		return duedate;
	}
	public void setDuedate(String duedate) {
		this.duedate = duedate;
	}
	public String getClasstype() {
		return classtype;
	}
	public void setClasstype(String classtype) {
		this.classtype = classtype;
	}
	public String getForwarded_msisdn() {
		return forwarded_msisdn;
	}
	public void setForwarded_msisdn(String forwarded_msisdn) {
		this.forwarded_msisdn = forwarded_msisdn;
	}
	public String getMax_credit_reached() {
		return max_credit_reached;
	}
	public void setMax_credit_reached(String max_credit_reached) {
		this.max_credit_reached = max_credit_reached;
	}
	public String getPlan_type() {
		return plan_type;
	}
	public void setPlan_type(String plan_type) {
		this.plan_type = plan_type;
	}
	public String getCli_display() {
		return cli_display;
	}
	public void setCli_display(String cli_display) {
		this.cli_display = cli_display;
	}
	public String getTransID() {
		return transID;
	}
	public void setTransID(String transID) {
		this.transID = transID;
	}
	public String getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
	public String getNewuser() {
		return newuser;
	}
	public void setNewuser(String newuser) {
		this.newuser = newuser;
	}
	public String getUsertype() {
		return usertype;
	}
	public void setUsertype(String usertype) {
		this.usertype = usertype;
	}
	public String getExpiredate() {
		return expiredate;
	}
	public void setExpiredate(String expiredate) {
		this.expiredate = expiredate;
	}
	public String getRegistered_slot() {
		return registered_slot;
	}
	public void setRegistered_slot(String registered_slot) {
		this.registered_slot = registered_slot;
	}
	public String getEmpty_slot() {
		return empty_slot;
	}
	public void setEmpty_slot(String empty_slot) {
		this.empty_slot = empty_slot;
	}
	public String getBasic_slot() {
		return basic_slot;
	}
	public void setBasic_slot(String basic_slot) {
		this.basic_slot = basic_slot;
	}
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getSipts() {
		return sipts;
	}
	/**
	 * Stores the given string as is; no format is checked.
	 */
	public void setSipts(String dateString) {
		this.sipts = dateString;
	}
	public String getSippassword() {
		return sippassword;
	}
	public void setSippassword(String sippassword) {
		this.sippassword = sippassword;
	}
	public String getAddress_code() {
		return address_code;
	}
	public void setAddress_code(String address_code) {
		this.address_code = address_code;
	}	
	
	
}
