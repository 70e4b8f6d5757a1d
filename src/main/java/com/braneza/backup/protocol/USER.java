/*
 * Model for a user profile that parses itself and a nested backup object from JSON and writes both
 * back. fromJson hands the backup key to BACKUP.fromJson, so the nested object is null when
 * absent. toJson reverses that by calling BACKUP.toJson.
 */
package com.braneza.backup.protocol;

import com.external.activeandroid.Model;
import com.external.activeandroid.annotation.Column;

import org.json.JSONException;
import org.json.JSONObject;

public class USER extends Model {
	public static USER fromJson(JSONObject jsonObject) throws JSONException {
		USER localItem = null;
		if (jsonObject != null) {
			localItem = new USER();
			localItem.id = jsonObject.optInt("id");
			localItem.clock_in = jsonObject.optBoolean("clock_in");
			localItem.photo = jsonObject.optString("photo");
			localItem.nick_name = jsonObject.optString("nick_name");
			localItem.email = jsonObject.optString("email");
			localItem.space = jsonObject.optString("space");
			localItem.use_spac = jsonObject.optString("use_spac");
			localItem.percent = jsonObject.optString("percent");
			// optJSONObject gives null for a missing or non-object value, and BACKUP.fromJson
			// passes that back as null.
			localItem.backup = BACKUP.fromJson(jsonObject.optJSONObject("backup"));

		}
		return localItem;
	}

	public JSONObject toJson() throws JSONException {
		JSONObject localItemObject = new JSONObject();
		localItemObject.put("id", this.id);
		localItemObject.put("clock_in", this.clock_in);
		localItemObject.put("photo", this.photo);
		localItemObject.put("nick_name", this.nick_name);
		localItemObject.put("email", this.email);
		localItemObject.put("space", this.space);
		localItemObject.put("use_spac", this.use_spac);
		localItemObject.put("percent", this.percent);
		// With org.json, putting null removes the key, so a user without backup data has no backup
		// key in the output.
		localItemObject.put("backup", this.backup == null ? null : this.backup.toJson());
		return localItemObject;
	}

	@Column(name = "USER_id", unique = true)
	public int id;
	@Column(name = "clock_in")
	public boolean clock_in;
	@Column(name = "photo")
	public String photo;
	@Column(name = "nick_name")
	public String nick_name;
	@Column(name = "email")
	public String email;
	/**
	 * These three travel in JSON only and have no column mapping.
	 */
	public String space;
	public String use_spac;
	public String percent;
	@Column(name = "backup")
	public BACKUP backup;

}
