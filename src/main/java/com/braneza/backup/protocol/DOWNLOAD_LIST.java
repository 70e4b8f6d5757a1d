/*
 * Model entry with a string id, a string num and a creation time, read from and written to JSON
 * under the same keys.
 */
package com.braneza.backup.protocol;

import com.external.activeandroid.Model;
import com.external.activeandroid.annotation.Column;

import org.json.JSONException;
import org.json.JSONObject;

public class DOWNLOAD_LIST extends Model {
	public DOWNLOAD_LIST() {
	}

	/**
	 * Null input yields null; a missing creation_time becomes 0 and missing strings become empty.
	 */
	public static DOWNLOAD_LIST fromJson(JSONObject jsonObject)
			throws JSONException {
		DOWNLOAD_LIST localItem = null;
		if (jsonObject != null) {
			localItem = new DOWNLOAD_LIST();
			localItem.id = jsonObject.optString("id");
			localItem.num = jsonObject.optString("num");
			localItem.creation_time = jsonObject.optLong("creation_time");
		}
		return localItem;
	}

	public JSONObject toJson() throws JSONException {
		JSONObject localItemObject = new JSONObject();
		localItemObject.put("id", this.id);
		localItemObject.put("num", this.num);
		localItemObject.put("creation_time", this.creation_time);
		return localItemObject;
	}

	/**
	 * Stored under a prefixed column name while the JSON key stays plain id.
	 */
	@Column(name = "DOWNLOAD_LIST_id", unique = true)
	public String id;
	@Column(name = "num")
	public String num;
	@Column(name = "creation_time")
	public long creation_time;
}
