/*
 * Model wrapping a single id string, read from and written to JSON under the key id.
 */
package com.braneza.backup.protocol;

import com.external.activeandroid.Model;

import org.json.JSONException;
import org.json.JSONObject;

public class PIC_DELIST extends Model 
{
    public String id; 

	/**
	 * Null input yields null; a missing id becomes an empty string.
	 */
	public static PIC_DELIST fromJson (JSONObject jsonObject)throws JSONException 
	{
		PIC_DELIST localItem = null;
		if (jsonObject != null) 
		{
			localItem = new PIC_DELIST();
			localItem.id = jsonObject.optString("id");
		}
		return localItem;
	}

	public JSONObject toJson() throws JSONException 
	{
		JSONObject localItemObject = new JSONObject();
		localItemObject.put("id", this.id);
		return localItemObject;
	}

}
