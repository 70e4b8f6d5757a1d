/*
 * Plain holder for one email address and its type, both strings.
 */
package com.braneza.backup.protocol;

public class EmailBean {
	public String email;
	public String type;
}
