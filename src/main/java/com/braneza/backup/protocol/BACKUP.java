/*
 * Database-mapped record of backup totals: four long values and four int counts, converted to and
 * from JSON under the same key names as its column names. fromJson reads with optLong and optInt,
 * so a missing or non-numeric key becomes 0 rather than an error, and a null object yields null.
 * toJson writes all eight fields back.
 */
package com.braneza.backup.protocol;

import com.external.activeandroid.Model;
import com.external.activeandroid.annotation.Column;
import com.external.activeandroid.annotation.Table;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "BACKUP")
public class BACKUP extends Model {
    /**
     * Returning null for null input lets callers such as USER.fromJson pass an optJSONObject
     * result straight in. Example: {"address":5} gives address 5 and the other seven fields 0.
     */
    public static BACKUP fromJson(JSONObject jsonObject) throws JSONException {
        BACKUP localItem = null;
        if (jsonObject != null) {
            localItem = new BACKUP();
            localItem.address = jsonObject.optLong("address");
            localItem.record = jsonObject.optLong("record");
            localItem.note = jsonObject.optLong("note");
            localItem.picture = jsonObject.optLong("picture");
            localItem.address_num = jsonObject.optInt("address_num");
            localItem.record_num = jsonObject.optInt("record_num");
            localItem.note_num = jsonObject.optInt("note_num");
            localItem.picture_num = jsonObject.optInt("picture_num");
        }
        return localItem;
    }

    /**
     * Every one of the eight keys is emitted, zeros included.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject localItemObject = new JSONObject();
        localItemObject.put("address", address);
        localItemObject.put("record", record);
        localItemObject.put("note", note);
        localItemObject.put("picture", picture);
        localItemObject.put("address_num", address_num);
        localItemObject.put("record_num", record_num);
        localItemObject.put("note_num", note_num);
        localItemObject.put("picture_num", picture_num);
        return localItemObject;
    }
    

	@Column(name = "address")
	public long address;
	@Column(name = "record")
	public long record;
	@Column(name = "note")
	public long note;
	@Column(name = "picture")
	public long picture;

    @Column(name = "address_num")
    public int address_num;
    @Column(name = "record_num")
    public int record_num;
    @Column(name = "note_num")
    public int note_num;
    @Column(name = "picture_num")
    public int picture_num;
}
