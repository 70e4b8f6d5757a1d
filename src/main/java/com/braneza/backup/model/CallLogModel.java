/*
 * Backs up the call log as JSON to call_log.txt under ApiInterface.FILEPATH and writes missing
 * entries back. getCall reads the log newest first, keeps only incoming, outgoing and type-0
 * calls, passes the text through SBCchange and saves it. getList parses the file into CallBean
 * objects, and addCall inserts each one whose date string matches no existing call. The JSON keys
 * written in getCall are the ones getList reads, so both must change together.
 */
package com.braneza.backup.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;

import com.braneza.backup.protocol.CallBean;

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

public class CallLogModel {
	private Context context;
	private ContentResolver conResolver;
	/**
	 * Set by getCall to the total number of log rows, including calls whose types are not saved.
	 */
	public int count;
	/**
	 * Collects the saved calls; it lives on the instance and is never cleared, so repeated getCall
	 * calls on one object write earlier entries again.
	 */
	private JSONArray jsonArray = new JSONArray();
	private List<CallBean> callList;

	
	public CallLogModel(Context context){
		this.context = context;
		this.conResolver = context.getContentResolver();
	}
	
	/**
	 * Returns true only when the log has rows and call_log.txt was written; an empty log or a
	 * failed write gives false.
	 */
	public boolean getCall()
	{
		// date DESC orders the rows newest first, which is the order they take in the file.
		Cursor cursor= conResolver.query(CallLog.Calls.CONTENT_URI, null, null, null, "date DESC");
		count = cursor.getCount();
		if(cursor.moveToFirst()){
			do{		 
				  String phNumber= cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
				  int callType= cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
				  // DATE is read as a string, so the epoch-millisecond value is stored as text and
				  // later serves as the duplicate key.
				  String callDate =cursor.getString(cursor.getColumnIndex(CallLog.Calls.DATE));
				  String callName = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
				  String name = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
				  String callId = cursor.getString(cursor.getColumnIndex(CallLog.Calls._ID));
				  String callDuration = cursor.getString(cursor.getColumnIndex(CallLog.Calls.DURATION));
				  
				  // Missed, rejected and other types fail this test and are left out of the file.
				  if(callType==0 || callType==CallLog.Calls.INCOMING_TYPE || callType==CallLog.Calls.OUTGOING_TYPE)
				  {			  
					  JSONObject listItem = new JSONObject();
					  try {
						  listItem.put("id", callId);
						  listItem.put("date", callDate);
						  listItem.put("name", name);
						  listItem.put("cachedName", callName);
						  listItem.put("number", phNumber);
						  listItem.put("type", callType);
						  listItem.put("duration", callDuration);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					  jsonArray.put(listItem);
				  
				  }
			} while(cursor.moveToNext());
			// Overwrites any earlier call_log.txt; the bytes use the platform default charset.
			File file = new File(ApiInterface.FILEPATH+"call_log.txt");
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(file);//得到文件数据流
				fos.write(SBCchange(jsonArray.toString()).getBytes());
				fos.close();
			} catch (Exception e) {
				// 文件没有写成，不能上传
				try { if (fos != null) fos.close(); } catch (IOException e1) { }
				cursor.close();
				return false;
			}
			cursor.close();
			return true;
			
		}else{
			cursor.close();
			return false;
		}
	}
	/**
	 * The same full-width conversion as in AddressModel: each char is encoded as UTF-16 after a
	 * byte-order mark, and a char whose high byte is 0xFF and whose low byte is in range gets 32
	 * added to the low byte and the high byte cleared, so '５' (U+FF15) becomes '5'.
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
	 * Restores saved calls the log lacks; a call counts as present when any row has exactly the
	 * same date string, so only timestamps equal to the millisecond are treated as the same call.
	 */
	public void addCall() {
		callList = getList();
		if(callList.size() > 0){
		  for(CallBean call : callList){
		    // Only DATE is projected because the query just tests whether a row exists.
		    Cursor cursor = conResolver.query(CallLog.Calls.CONTENT_URI
                    , new String[]{CallLog.Calls.DATE}, "date=?"
                    , new String[]{call.date}, null);
		    
		    if(!cursor.moveToFirst()){
		    	 ContentValues values = new ContentValues();
		    	 values.put(CallLog.Calls.DATE, call.date);  
		    	 values.put(CallLog.Calls.CACHED_NAME, call.name); 
		    	 values.put(CallLog.Calls.CACHED_NAME, call.cachedName); 
		    	 values.put(CallLog.Calls.NUMBER, call.number);
		    	 values.put(CallLog.Calls.TYPE,call.type);
		    	 values.put(CallLog.Calls.DURATION, call.duration);
		    	 // The same type filter as getCall, so entries carrying other types are not
		    	 // inserted.
		    	 if(call.type==0 || call.type==CallLog.Calls.INCOMING_TYPE || call.type==CallLog.Calls.OUTGOING_TYPE)
		    	 {
		    	   conResolver.insert( CallLog.Calls.CONTENT_URI, values);
		    	 }
		    }
		    cursor.close();
		  }
		}
	
	}
	
	/**
	 * Reads call_log.txt whole and maps each object to a CallBean. A missing file or an
	 * IOException gives an empty list; a JSONException prints its trace and returns the calls
	 * parsed before it.
	 */
	public List< CallBean > getList() {
		FileInputStream inStream;
		JSONArray dataJsonArray ;
		try {
			File file = new File(ApiInterface.FILEPATH+"call_log.txt");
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
				// Decoded with the platform default charset, matching the getBytes call that wrote
				// the file.
				String data = outStream.toString(); 
				callList = new ArrayList< CallBean >();
				dataJsonArray = new JSONArray(data);
				for(int i = 0; i < dataJsonArray.length(); i++)
				{
					JSONObject  simpleJsonObject = dataJsonArray.getJSONObject(i);
					CallBean simpleModel = new CallBean();
					simpleModel.id = simpleJsonObject.optString("id");
					simpleModel.date = simpleJsonObject.optString("date");
					simpleModel.name = simpleJsonObject.optString("name");
					simpleModel.cachedName = simpleJsonObject.optString("cachedName");
					simpleModel.number = simpleJsonObject.optString("number");
					// optInt gives 0 when type is absent or not numeric, and 0 passes the type
					// filter in addCall.
					simpleModel.type = simpleJsonObject.optInt("type");
					simpleModel.duration = simpleJsonObject.optString("duration");
					
				  callList.add(simpleModel);
				}
			}else{
				callList = new ArrayList<CallBean >();
			}
		} catch (IOException e) {
			callList = new ArrayList<CallBean >();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return callList;
	}
}
