/*
 * Keeps one lazily created session per process. fromJson copies its uid and sid out of a sign-in
 * reply object, and toJson writes them back as a two-key object for requests to carry.
 */
package com.braneza.backup.protocol;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user's session, filled at sign-in and sent with every request.
 */
public class SESSION
{
	private static SESSION instance;

	public static SESSION getInstance()
	{
		if (instance == null)
		{
			instance = new SESSION();
		}
		return instance;
	}

	public void fromJson(JSONObject jsonObject) throws JSONException
	{
		// A null object leaves the earlier uid and sid in place.
		if (jsonObject != null)
		{
			this.uid = jsonObject.optString("uid");
			this.sid = jsonObject.optString("sid");
		}
	}

	public JSONObject toJson() throws JSONException
	{
		JSONObject localItemObject = new JSONObject();
		localItemObject.put("uid", this.uid);
		localItemObject.put("sid", this.sid);
		return localItemObject;
	}

	public String uid;
	public String sid;
}
