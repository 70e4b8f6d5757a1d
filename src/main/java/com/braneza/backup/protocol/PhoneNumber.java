package com.braneza.backup.protocol;

/**
 * The field is named nubmer; code reading it must use that spelling.
 */
public class PhoneNumber {
	public String nubmer;
	public String type;
}
