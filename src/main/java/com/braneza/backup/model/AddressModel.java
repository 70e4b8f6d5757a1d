/*
 * Backs up the device's contacts to a JSON text file under ApiInterface.FILEPATH and restores them
 * from it. getContact walks every contact, gathers its emails and phone numbers through separate
 * queries, converts full-width characters with SBCchange and writes address.txt. getList parses
 * that file back into AddressBean objects. addAddress passes each one to addContacts unless a
 * phone row with the same name and first number is found. The file is the only link between backup
 * and restore, so the JSON keys written in getContact must match the ones read in getList.
 */
package com.braneza.backup.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.braneza.backup.protocol.AddressBean;
import com.braneza.backup.protocol.EmailBean;
import com.braneza.backup.protocol.PhoneNumber;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressModel {
	private Context context;
	private ContentResolver conResolver;
	/**
	 * Set by getContact to the total number of contacts the query returned, including ones later
	 * left out of the file.
	 */
	public int count;
	/**
	 * Collects one object per saved contact; it belongs to the instance and is never cleared, so a
	 * second getContact call on the same object writes the earlier entries again.
	 */
	private JSONArray jsonArray = new JSONArray();
	JSONArray jsonListArray;
	JSONArray emailListArray;
	/**
	 * Holds the number from the first phone row of the contact being read; it goes into that
	 * contact's firstNum key, which addAddress later compares against existing phones.
	 */
	private String firstNum;
	private List<AddressBean> addressList;
	/**
	 * Result of the scan in addAddress; true means a matching phone row was found and the
	 * backed-up contact is not inserted.
	 */
	private boolean flag = false;

	
	public AddressModel(Context context){
		this.context = context;
		this.conResolver = context.getContentResolver();
	}
	
	/**
	 * Returns true only when at least one contact exists and address.txt was written; an empty
	 * contacts table or a failed write gives false.
	 */
	public boolean getContact()
	{
		Cursor cur = this.conResolver.query(ContactsContract.Contacts.CONTENT_URI,
				null, null, null, null);
		count = cur.getCount();
		if (cur.moveToFirst()) {
			int idColumn = cur.getColumnIndex(ContactsContract.Contacts._ID);
			int displayNameColumn = cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
			do {
				// Made fresh for each contact so numbers from one contact never reach the next.
				jsonListArray = new JSONArray();
				String contactId = cur.getString(idColumn);
				String displayName = cur.getString(displayNameColumn);
				
				// Emails are matched by CONTACT_ID, so each contact costs one extra query here and
				// possibly another for phones.
				Cursor emails = conResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
						ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + contactId, null,null);
				emailListArray = new JSONArray();
				while(emails.moveToNext()){
					String emailAddress = emails.getString(emails.getColumnIndex(
							ContactsContract.CommonDataKinds.Email.DATA));
	                //邮箱的类型
	                String emailType = emails.getString(emails.getColumnIndex(
	                        ContactsContract.CommonDataKinds.Email.DATA2));
					// Rows without an address are dropped; the type is kept as the raw DATA2
					// string.
					if(emailAddress != null){
		              JSONObject listItem = new JSONObject();
		              try {
						listItem.put("email", emailAddress);
						listItem.put("type", emailType);
					} catch (JSONException e) {
						e.printStackTrace();
					}
		              emailListArray.put(listItem);
					}
					
				}
				emails.close();
				// HAS_PHONE_NUMBER lets contacts with no numbers skip the phone query; phoneNumber
				// then stays null and the contact is left out below.
				int phoneCount = cur.getInt(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
				String phoneNumber = null;
				if (phoneCount > 0) {
					Cursor phones = conResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, 
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null); 
					if(phones.moveToFirst()){
							// i counts rows so the first one can be kept as firstNum; for rows
							// with numbers A then B, firstNum is A.
							int i=0;
						do {
						 ++i;
						// 得到手机号码
			              phoneNumber = phones.getString(phones.getColumnIndex(
			                      ContactsContract.CommonDataKinds.Phone.NUMBER));
			              // 得到手机号码类型
			              String phoneType = phones.getString(phones.getColumnIndex(
			                      ContactsContract.CommonDataKinds.Phone.TYPE));
			              //得到第一个电话号码
			              if(i==1){
				               firstNum = phoneNumber;
			              }
			              if(phoneNumber !=null){
			             // 将号码添加到列表
			              JSONObject listItem = new JSONObject();
			              try {
							listItem.put("number", phoneNumber);
							listItem.put("type", phoneType);
						} catch (JSONException e) {
							e.printStackTrace();
						}
			              jsonListArray.put(listItem);
			              }
			              
			            } while (phones.moveToNext());
					}
				phones.close();
				}
		            
				  // Only contacts whose last phone row held a number are saved, so a contact with
				  // emails but no phones is not backed up.
				  if(phoneNumber !=null){
					  JSONObject listItem2 = new JSONObject();
					  try {
						  listItem2.put("id", contactId);
						  listItem2.put("name", displayName);
						  listItem2.put("numbers", jsonListArray);
						  listItem2.put("emails", emailListArray);
						  listItem2.put("firstNum", firstNum);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					  jsonArray.put(listItem2);
				  }
			} while (cur.moveToNext());
			
			// The JSON text goes through SBCchange and is written with the platform default
			// charset, overwriting any earlier address.txt.
			File file = new File(ApiInterface.FILEPATH+"address.txt");
			FileOutputStream fos = null;
			try {
			     fos = new FileOutputStream(file);//得到文件数据流
			     fos.write(SBCchange(jsonArray.toString()).getBytes());
			     fos.close();
			} catch (Exception e) {
				// 文件没有写成，不能上传
				try { if (fos != null) fos.close(); } catch (IOException e1) { }
				// The cursor is closed on each return path: here, after a successful write, and
				// when there are no contacts.
				cur.close();
				return false;
			}
			cur.close();

			return true;
		}else{
			cur.close();
			return false;
		}
	}

	/**
	 * Rebuilds the string one char at a time, turning full-width ASCII forms into their ordinary
	 * counterparts. getBytes("unicode") yields big-endian UTF-16 after a two-byte byte-order mark,
	 * so bb[2] and bb[3] are the high and low bytes of the char; full-width forms have high byte
	 * 0xFF, which reads as -1 as a signed byte. For '１' (U+FF11) the low byte 0x11 plus 32 gives
	 * 0x31, and with the high byte zeroed the char becomes '1'.
	 */
	public static final String SBCchange(String src) {  
        String dest = "";  
        String sb = "";  
        byte[] bb = null;  
        for (int i = 0; i < src.length(); i++) { 
            int j = i + 1;  
            try {  
                sb = src.substring(i, j);  
                bb = sb.getBytes("unicode");  
            } catch (UnsupportedEncodingException e) {  
                e.printStackTrace();  
            }  
            // full-width forms to half-width, but for ＂ and ＼, which would break the JSON text
            if (bb[2] == -1 && bb[3] > 0 && bb[3] < 0x5F && bb[3] != 0x02 && bb[3] != 0x3C) {  
                bb[3] = (byte) (bb[3] + 32);  
                bb[2] = 0;  
                try {  
                    // Decoding reads the byte-order mark back, so the patched pair turns into a
                    // single half-width char.
                    dest = dest + new String(bb, "unicode");  
                } catch (UnsupportedEncodingException e) {  
                    e.printStackTrace();  
                }  
            } else {  
                dest = dest + sb;  
            }  
        }  
        return dest;  
    }  
	
	/**
	 * Restores each contact from address.txt that the device lacks. For each backed-up contact it
	 * reads all phone rows and compares display name and number with the saved name and firstNum;
	 * an exact match sets flag and ends the scan.
	 */
	public void addAddress() {
		addressList = getList();
		if(addressList.size() > 0){
		  for(AddressBean address : addressList){
		    Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		    String[] projection = { ContactsContract.Contacts._ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY,
			        ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.PHOTO_ID, ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY }; 
		    // The phone table is queried again for each saved contact, so contacts inserted for
		    // earlier entries in this loop are seen by later checks.
		    Cursor cursor = conResolver.query(uri, projection, null, null, null);
		    if(cursor.moveToFirst()){
		    	 do {
		    		 String name = cursor.getString(1);
		    		 String number = cursor.getString(2);
			    	 // Both strings must be equal exactly; a different display name or a
			    	 // differently formatted first number counts as no match.
			    	 if(name.equals(address.name) && number.equals(address.firstNum)){
			    		 flag = true;
			    		 break;
			    	 }else{
			    		 flag = false;
			    	 }
		    	} while (cursor.moveToNext());
		    }
		    if(!flag)
		    {
		    	// All saved numbers and emails are passed, so the new contact gets every backed-up
		    	// number, not just firstNum.
		    	addContacts(address.name,address.numbers,address.emails);
		    	
		    }
		    cursor.close();
		  }
		}

		
	}
	
	//增加联系人
	private void addContacts(String userName,ArrayList<PhoneNumber> phoneNumber,ArrayList<EmailBean> email) {
	    // Creates a contact in two stages: an empty RawContacts insert yields the new row's id,
	    // and each name, phone and email then becomes its own Data row tied to it by
	    // RAW_CONTACT_ID and marked by MIMETYPE.
	    ContentValues values = new ContentValues();
	    //首先向RawContacts.CONTENT_URI执行一个空值插入，目的是获取系统返回的rawContactId
        Uri rawContactUri = conResolver.insert(ContactsContract.RawContacts.CONTENT_URI, values);
        // parseId takes the trailing number of the returned URI; a URI ending in /42 gives 42.
        long rawContactId = ContentUris.parseId(rawContactUri);
        // values is reused, so it is cleared before each Data row; otherwise columns from the
        // previous row would carry over.
        values.clear();
	    //往data表入姓名数据
	    	values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
	    values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);   //内容类型
			// The whole saved display name goes into GIVEN_NAME.
			values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, userName);
	    conResolver.insert(ContactsContract.Data.CONTENT_URI, values);
	    
	    //往data表入电话数据
	    for(int i=0;i<phoneNumber.size();i++){
	        values.clear();
	        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
	        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
	        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumber.get(i).number);
		    // The type string saved by getContact is put back as it was read.
		    values.put(ContactsContract.CommonDataKinds.Phone.TYPE, phoneNumber.get(i).type);
		    //向联系人URI添加电话号码  
	        conResolver.insert(ContactsContract.Data.CONTENT_URI, values);
	    }
	    
	  //往data表入电子邮箱
	    for(int i=0;i<email.size();i++){
	    	values.clear();  
            values.put(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, rawContactId);  
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);  
            // 添加邮件信息  
            values.put(ContactsContract.CommonDataKinds.Email.DATA, email.get(i).email);  
		    values.put(ContactsContract.CommonDataKinds.Email.TYPE, email.get(i).type);
		    conResolver.insert(ContactsContract.Data.CONTENT_URI, values);
	    }
	   
	}
	
	/**
	 * Reads address.txt whole and turns each JSON object back into an AddressBean with its
	 * PhoneNumber and EmailBean lists. A missing file or an IOException gives an empty list; on a
	 * JSONException the trace is printed and the list holds whatever entries were parsed before
	 * the error.
	 */
	public List< AddressBean > getList() {
		FileInputStream inStream;
		JSONArray dataJsonArray ;
		try {
			File file = new File(ApiInterface.FILEPATH+"address.txt");
			if(file.exists()){
				inStream = new FileInputStream(file);
				ByteArrayOutputStream outStream = new ByteArrayOutputStream(); 
				byte[] buffer = new byte[1024*5]; 
			    //通过循环把输入流中的内容写入到输出流中 
				int len = 0; 
				while((len = inStream.read(buffer)) != -1){ 
					outStream.write(buffer, 0, len); 
				} 
				//关闭两个流 
				outStream.close();  
				inStream.close();  
				// Decoded with the platform default charset, the same one getBytes used when
				// getContact wrote the file.
				String data = outStream.toString(); 
				addressList = new ArrayList< AddressBean >();
				dataJsonArray = new JSONArray(data);
				for(int i = 0; i < dataJsonArray.length(); i++)
				{
					JSONObject  simpleJsonObject = dataJsonArray.getJSONObject(i);
					AddressBean simpleModel = new AddressBean();

					// optString gives an empty string for a missing key instead of throwing.
					simpleModel.id = simpleJsonObject.optString("id");
					simpleModel.name = simpleJsonObject.optString("name");
					simpleModel.firstNum = simpleJsonObject.optString("firstNum");
					
	                simpleModel.numbers=new ArrayList<PhoneNumber>();
	                JSONArray listJsonArray = simpleJsonObject.optJSONArray("numbers");
	                // getContact always writes numbers and emails arrays, so files it produced
	                // have both keys.
	                for(int j=0; j< listJsonArray.length(); ++j)
	                {
	                	JSONObject simpleListJsonObject = listJsonArray.getJSONObject(j);
	                	PhoneNumber pn = new PhoneNumber();
	                	pn.number = simpleListJsonObject.optString("number");
	                	pn.type = simpleListJsonObject.optString("type");
	                	simpleModel.numbers.add(pn);
	                }
	                
	                simpleModel.emails=new ArrayList<EmailBean>();
	                JSONArray emailJsonArray = simpleJsonObject.optJSONArray("emails");
	                for(int j=0; j< emailJsonArray.length(); ++j)
	                {
	                	JSONObject simpleListJsonObject = emailJsonArray.getJSONObject(j);
	                	EmailBean e = new EmailBean();
	                	e.email = simpleListJsonObject.optString("email");
	                	e.type = simpleListJsonObject.optString("type");
	                	simpleModel.emails.add(e);
	                }
	                addressList.add(simpleModel);

				}
			}else{
				addressList = new ArrayList< AddressBean >();
			}
		} catch (IOException e) {
			addressList = new ArrayList< AddressBean >();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return addressList;
	}
}
