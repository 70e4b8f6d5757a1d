package com.braneza.backup.protocol;

/**
 * One phone number with its type label, both kept as strings.
 */
public class PhoneNumber {
	public String number;
	public String type;
}
