/*
 * Plain holder for one text message; every field, including flags and codes, is kept as a string.
 */
package com.braneza.backup.protocol;

public class SmsBean {
	
	public String status;
	public String person;
	public String read;
	public String protocol;
	public String address;
	public String body;
	public String reply_path_present;
	public String date;
	public String type;
	public String error_code;
	public String seen;
	public String locked;
}
