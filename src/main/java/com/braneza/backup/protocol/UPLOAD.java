/*
 * Unpersisted record of id, num and backup time, converted to and from JSON under matching keys.
 */
package com.braneza.backup.protocol;

import org.json.JSONException;
import org.json.JSONObject;

public class UPLOAD 
{
    public static UPLOAD fromJson (JSONObject jsonObject)throws JSONException 
	{
		UPLOAD localItem = null;
		if (jsonObject != null) 
		{
			localItem = new UPLOAD();
			localItem.backup_time = jsonObject.optLong("backup_time");
			localItem.id = jsonObject.optString("id");
			localItem.num = jsonObject.optString("num");
		}
		return localItem;
	}

	public JSONObject toJson() throws JSONException 
	{
		JSONObject localItemObject = new JSONObject();
		localItemObject.put("id", this.id);
		localItemObject.put("num", this.num);
		localItemObject.put("backup_time", this.backup_time);
		return localItemObject;
	}
    public String id;
    public String num;
    /**
     * A boxed Long: fromJson always sets it, using 0 when the key is missing, but it stays null on
     * an instance built directly.
     */
    public Long backup_time;

}
