/*
 * Database-mapped pair of token and version strings that can be filled from JSON and written back.
 */
package com.braneza.backup.protocol;

import com.external.activeandroid.Model;
import com.external.activeandroid.annotation.Column;
import com.external.activeandroid.annotation.Table;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "CLIENT")
public class CLIENT extends Model {
	public CLIENT() {
	}

	/**
	 * Fills this instance rather than returning a new one; null input leaves the fields as they
	 * were, and a missing key sets an empty string.
	 */
	public void fromJson(JSONObject jsonObject) throws JSONException {
		if (jsonObject != null) {
			this.token = jsonObject.optString("token");
			this.version = jsonObject.optString("version");
		}
	}

	public JSONObject toJson() throws JSONException {
		JSONObject localItemObject = new JSONObject();
		localItemObject.put("token", this.token);
		localItemObject.put("version", this.version);
		return localItemObject;
	}

	@Column(name = "token")
	public String token;
	@Column(name = "version")
	public String version;
}
