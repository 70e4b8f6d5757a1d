/*
 * Plain holder for one call-log entry; all fields but type are strings.
 */
package com.braneza.backup.protocol;

public class CallBean {
	
	public String date;
	public String name;
	public String number;
	public int type;
	public String cachedName;
	public String duration;
	public String id;
}
