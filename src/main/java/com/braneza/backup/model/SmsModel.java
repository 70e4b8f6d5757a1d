package com.braneza.backup.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.util.Log;

import com.braneza.backup.protocol.SmsBean;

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

public class SmsModel {

	private Context context;
	private FileOutputStream outStream = null;
	/**
	 * Never cleared, so a second createFile call on the same instance writes the earlier messages
	 * again, followed by the new ones.
	 */
	private JSONArray jsonArray = new JSONArray();
	private ContentResolver conResolver;
	
	/**
	 * Set to the cursor's row count on each createFile call, including when that count is zero.
	 */
	public int count;
	private List<SmsBean> smsItems;
    public static final String SMS_URI_ALL = "content://sms/"; 
    
	public SmsModel(Context context) {
		this.context = context;  

		conResolver = context.getContentResolver();  
	}

	public boolean createFile() throws Exception {
		Cursor cursor = null;
		
		try {
			String[] projection = new String[] { "address", "person", "date",
					"protocol", "read", "status", "type", "reply_path_present",
					"body", "locked", "error_code", "seen" };
			Uri uri = Uri.parse(SMS_URI_ALL);
			// Ascending _id keeps the array in the store's insertion order.
			cursor = conResolver.query(uri,projection, null, null,"_id asc");
			count = cursor.getCount();

			if (cursor.moveToFirst()) {
				do {
					String address = cursor.getString(cursor.getColumnIndex("address"));
					// Every column is read as a string and nulls become "", so each JSON object
					// carries all twelve keys with string values.
					if (address ==  null) address = "";
					String person = cursor.getString(cursor.getColumnIndex("person"));
					if (person ==  null) person = "";
					String date = cursor.getString(cursor.getColumnIndex("date"));
					if (date ==  null) date = "";
					String protocol = cursor.getString(cursor.getColumnIndex("protocol"));
					if (protocol ==  null) protocol = "";
					String read = cursor.getString(cursor.getColumnIndex("read"));
					if (read ==  null) read = "";
					String status = cursor.getString(cursor.getColumnIndex("status"));
					if (status ==  null) status = "";
					String type = cursor.getString(cursor.getColumnIndex("type"));
					if (type ==  null) type = "";
					String reply_path_present = cursor.getString(cursor.getColumnIndex("reply_path_present"));
					if (reply_path_present ==  null) reply_path_present = "";
					String body = cursor.getString(cursor.getColumnIndex("body"));
					if (body ==  null) body = "";
					String locked = cursor.getString(cursor.getColumnIndex("locked"));
					if (locked ==  null) locked = "";
					String error_code = cursor.getString(cursor.getColumnIndex("error_code"));
					if (error_code ==  null) error_code = "";
					String seen = cursor.getString(cursor.getColumnIndex("seen"));
					if (seen ==  null) seen = "";

					JSONObject jsonItem = new JSONObject();
					try {
						jsonItem.put("address", address);
						jsonItem.put("person", person);
						jsonItem.put("date", date);
						jsonItem.put("protocol", protocol);
						jsonItem.put("read", read);
						jsonItem.put("status", status);
						jsonItem.put("type", type);
						jsonItem.put("reply_path_present", reply_path_present);
						jsonItem.put("body", body);
						jsonItem.put("locked", locked);
						jsonItem.put("error_code", error_code);
						jsonItem.put("seen", seen);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The object is added even if a put failed, and then holds only the keys set
					// before the failure.
					jsonArray.put(jsonItem);
				} while (cursor.moveToNext());
			} else {
				// Returns before any file is opened, so an empty store leaves any earlier sms.txt
				// untouched.
				return false;
			}

			File saveFile = new File(ApiInterface.FILEPATH + "sms.txt");   
			try {
				outStream = new FileOutputStream(saveFile);
				// 将字节写入文件
				outStream.write(SBCchange(jsonArray.toString()).getBytes());
				outStream.close();
			} catch (Exception e) {
				// The caller reports the failure; the stream is closed first.
				if (outStream != null) outStream.close();
				throw e;
			}
			
		} catch (SQLiteException ex) {
			ex.printStackTrace();
			Log.d("SQLiteException:", ex.getMessage());
			// Logged and rethrown, so the caller still sees the query failure; the finally block
			// closes the cursor in every case.
			throw ex;
		} finally {
			if (cursor != null)
				cursor.close();
		}

		outStream.flush();
		outStream.close();
		return true;
	}
	
	/**
	 * Rebuilds the string one char at a time. A full-width form U+FF01..U+FF5E (high byte 0xFF)
	 * becomes its half-width form U+0021..U+007E: 32 is added to its low byte and its high byte
	 * becomes 0. The full-width quote U+FF02 and backslash U+FF3C keep their form, since the
	 * string is JSON text, where " and \ have a meaning. Every other char passes through unchanged.
	 */
	public static final String SBCchange(String src) {
		String outStr = "";
		byte[] b = null;
		String cStr = "";
		for (int i = 0; i < src.length(); i++) { 
			try {
				cStr = src.substring(i, i + 1);
				b = cStr.getBytes("unicode");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// Java's "unicode" encoding puts a two-byte byte-order mark first, so b[2] and b[3]
			// are the high and low bytes of the one char.
			if (b[2] == -1 && b[3] > 0 && b[3] < 0x5F && b[3] != 0x02 && b[3] != 0x3C) {
				// Example: U+FF21 has low byte 0x21, which becomes 0x41 with a zero high byte, the
				// plain letter A.
				b[3] = (byte) (b[3] + 32);
				b[2] = 0;
				try {
					outStr = outStr + new String(b, "unicode");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} else
				outStr = outStr + cStr;
		}
		return outStr;
	}
	
	/**
	 * Duplicates are detected by date alone: a saved message is skipped whenever any stored
	 * message has the same date string.
	 */
	public void addSMS() {
		smsItems = getList();
		if (smsItems.size() > 0) {
			for (SmsBean sms:smsItems) {
				Cursor cursor = conResolver.query(Uri.parse("content://sms"),
		                   new String[] { "date" }
		                 , "date=?"
		                 , new String[] {sms.date}
		                 , null);
			
				if (!cursor.moveToFirst()) {
					ContentValues values = new ContentValues();
					values.put("address", sms.address);
					// person, protocol and reply_path_present turn "" back into null, undoing
					// createFile's mapping. The other fields are stored as the strings read.
					values.put("person", sms.person.equals("") ? null : sms.person);
					values.put("date", sms.date);
					values.put("protocol", sms.protocol.equals("") ? null : sms.protocol);
					values.put("read", sms.read);
					values.put("status", sms.status);
					values.put("type", sms.type);
					values.put("reply_path_present", sms.reply_path_present.equals("") ? null : sms.reply_path_present);
					values.put("body", sms.body);
					values.put("locked", sms.locked);
					values.put("error_code", sms.error_code);
					values.put("seen", sms.seen);
					
					conResolver.insert(Uri.parse("content://sms"), values);
				}
				cursor.close();
			}
		}
	}
	
	/**
	 * Returns an empty list when the file is missing or unreadable. On a JSON error it returns the
	 * items parsed before the error. optString yields "" for an absent key.
	 */
	public List<SmsBean> getList(){
		try {
			File file = new File(ApiInterface.FILEPATH + "sms.txt");
			if (file.exists()) {
				FileInputStream inStream = new FileInputStream(file);
				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				// The file is read whole into memory, 5 KB at a time.
				byte[] buffer = new byte[5 * 1024];
				while (true) {
					int len = inStream.read(buffer);
					if (len == -1) {
						break;
					}
					outStream.write(buffer, 0, len);
				}
				outStream.close();
				inStream.close();
				
				String sms = outStream.toString();
				smsItems = new ArrayList<SmsBean>();
				JSONArray dataJsonArray = new JSONArray(sms);
				for (int i=0; i<dataJsonArray.length(); i++) {
					JSONObject simpleJsonObject = dataJsonArray.getJSONObject(i);
					SmsBean s = new SmsBean();
					s.address = simpleJsonObject.optString("address");
					s.person = simpleJsonObject.optString("person");
					s.date = simpleJsonObject.optString("date");
					s.protocol = simpleJsonObject.optString("protocol");
					s.read = simpleJsonObject.optString("read");
					s.status = simpleJsonObject.optString("status");
					s.type = simpleJsonObject.optString("type");
					s.reply_path_present = simpleJsonObject.optString("reply_path_present");
					s.body = simpleJsonObject.optString("body");
					s.locked = simpleJsonObject.optString("locked");
					s.error_code = simpleJsonObject.optString("error_code");
					s.seen = simpleJsonObject.optString("seen");
					smsItems.add(s);
				}
			} else {
				smsItems = new ArrayList<SmsBean>();
			}
		} catch (IOException e) {
			smsItems = new ArrayList<SmsBean>();
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return smsItems;
	}

}
