/*
 * Maps a reply's status object to a STATUS holding the succeed flag, error code and error text,
 * and maps it back to JSON under the same three keys.
 */
package com.braneza.backup.protocol;

import org.json.JSONException;
import org.json.JSONObject;

public class STATUS
{
	/**
	 * Null input returns null; a missing succeed reads as false.
	 */
	public static STATUS fromJson(JSONObject jsonObject) throws JSONException
	{
		STATUS localItem = null;
		if (jsonObject != null)
		{
			localItem = new STATUS();
			localItem.succeed = jsonObject.optBoolean("succeed");
			// Missing keys read as 0 and an empty string, so a missing key can't be told apart
			// from those values.
			localItem.error_code = jsonObject.optInt("error_code");
			localItem.error_desc = jsonObject.optString("error_desc");
		}
		return localItem;
	}

	public JSONObject toJson() throws JSONException
	{
		JSONObject localItemObject = new JSONObject();
		localItemObject.put("succeed", this.succeed);
		localItemObject.put("error_code", this.error_code);
		localItemObject.put("error_desc", this.error_desc);
		return localItemObject;
	}

	public boolean succeed;
	public int error_code;
	public String error_desc;
}
