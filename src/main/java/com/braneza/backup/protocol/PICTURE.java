/*
 * Database-mapped record of one uploaded picture, built from a server JSON result and converted
 * back. fromJson fills seven fields. The time and user_id fields are neither read from nor written
 * to JSON, so the caller sets them before saving, as ImageUploadService does with a formatted date
 * and the session uid.
 */
package com.braneza.backup.protocol;

import com.external.activeandroid.Model;
import com.external.activeandroid.annotation.Column;
import com.external.activeandroid.annotation.Table;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "PICTURE")
public class PICTURE extends Model {
    /**
     * Null input yields null; missing strings become empty and a missing creation_time becomes 0.
     */
    public static PICTURE fromJson(JSONObject jsonObject) throws JSONException {
        PICTURE localItem = null;
        if (jsonObject != null) {
            localItem = new PICTURE();
            localItem.id = jsonObject.optString("id");
            localItem.pic_name = jsonObject.optString("pic_name");
            localItem.path = jsonObject.optString("path");
            localItem.url = jsonObject.optString("url");
            localItem.lit_url = jsonObject.optString("lit_url");
            localItem.middle_url = jsonObject.optString("middle_url");
            localItem.creation_time = jsonObject.optLong("creation_time");
        }
        return localItem;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject localItemObject = new JSONObject();
        localItemObject.put("id", this.id);
        localItemObject.put("pic_name", this.pic_name);
        localItemObject.put("path", this.path);
        localItemObject.put("url", this.url);
        localItemObject.put("lit_url", this.lit_url);
        localItemObject.put("middle_url", this.middle_url);
        localItemObject.put("creation_time", this.creation_time);
        return localItemObject;
    }

    /**
     * Marked unique, and the column name differs from the JSON key id.
     */
    @Column(name = "PICTURE_id", unique = true)
    public String id;
    @Column(name = "pic_name")
    public String pic_name;
    @Column(name = "path")
    public String path;
    @Column(name = "url")
    public String url;
    @Column(name = "lit_url")
    public String lit_url;
    @Column(name = "middle_url")
    public String middle_url;
    @Column(name = "creation_time")
    public long creation_time;
    /**
     * Holds creation_time formatted for display; it stays empty until the caller sets it.
     */
    @Column(name = "time")
    public String time;
    @Column(name = "user_id")
    public String user_id;

}
