/*
 * Plain data holder for one contact with its phone numbers and emails.
 */
package com.braneza.backup.protocol;

import java.util.ArrayList;

public class AddressBean {
	
	public String name;
	public String firstNum;
	public String id;
	public ArrayList<PhoneNumber> numbers;
	public ArrayList<EmailBean> emails;
}
