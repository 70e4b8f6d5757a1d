package com.braneza.backup.model;

import android.content.Context;

import com.BeeFramework.model.BaseModel;
import com.BeeFramework.model.BeeCallback;
import com.BeeFramework.view.MyProgressDialog;
import com.external.activeandroid.query.Select;
import com.androidquery.callback.AjaxStatus;
import com.braneza.backup.protocol.PICTURE;
import com.braneza.backup.protocol.SESSION;
import com.braneza.backup.protocol.STATUS;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * picture_list is sorted newest first and padded with empty PICTUREs so that each row of three
 * holds one hour. picture_list_unpadded keeps the items without padding.
 */
public class DownloadPhotoModel extends BaseModel {

	private STATUS responseStatus;
	public ArrayList<PICTURE> picture_list = new ArrayList<PICTURE>();
	public ArrayList<PICTURE> picture_list_unpadded = new ArrayList<PICTURE>();
	private long last_time = 0;
	
	public DownloadPhotoModel(Context context) {
		super(context);
		// Loading the cache here sets last_time before the first getPhotoList request.
		loadCache();
	}

	public void getPhotoList() {

		String url = ApiInterface.PICTURE_LIST;
		BeeCallback<JSONObject> cb = new BeeCallback<JSONObject>() {
			public void callback(String url, JSONObject jo, AjaxStatus status) {
				DownloadPhotoModel.this.callback(url, jo, status);

				try {
					responseStatus = STATUS.fromJson(jo
							.optJSONObject("status"));
					if (responseStatus.succeed) {
						JSONArray dataJsonArray = jo.optJSONArray("result");
						if (dataJsonArray != null && dataJsonArray.length() > 0) {
							for (int i = 0; i < dataJsonArray.length(); i++) {
								JSONObject photoJsonObject = dataJsonArray
										.getJSONObject(i);
								PICTURE photo_Item = PICTURE.fromJson(photoJsonObject);
								// The grouping key is the hour. Items at 10:05 and 10:50 on the
								// same day share "yyyy-MM-dd 10时"; an item at 11:00 starts a new
								// group.
								Date date = new Date(photo_Item.creation_time);
								SimpleDateFormat sdf = new SimpleDateFormat(
										"yyyy-MM-dd HH时");
								photo_Item.time = sdf.format(date);
								// Rows are tagged with the current uid so loadCache reads back
								// only this user's pictures.
								photo_Item.user_id = SESSION.getInstance().uid;
								photo_Item.save();
								picture_list.add(photo_Item);
								picture_list_unpadded.add(photo_Item);

							}
							sortList();
							last_time = picture_list.get(0).creation_time;
						}
						DownloadPhotoModel.this.OnMessageResponse(url, jo,
								status);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

		};
		JSONObject requestJsonObject = new JSONObject();
		Map<String, String> params = new HashMap<String, String>();
		try {
			requestJsonObject.put("session", SESSION.getInstance().toJson());
			// last_time is the newest creation_time held, or 0 with an empty cache. loadCache and
			// each reply with new pictures set it.
			requestJsonObject.put("last_time", last_time);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		params.put("json", requestJsonObject.toString());

		cb.url(url).type(JSONObject.class).params(params);
		MyProgressDialog pd = new MyProgressDialog(mContext, "请稍后...");
		aq.progress(pd.mDialog).ajax(cb);
	}
	
	public void sortList(){
		
		// Drops the placeholders of an earlier pass, whose time is null.
		picture_list.retainAll(picture_list_unpadded);
		// Sorts by creation_time, newest first.
		Collections.sort(picture_list, new Comparator<PICTURE>() {

			@Override
			public int compare(PICTURE lhs, PICTURE rhs) {
				long one = lhs.creation_time;
				long two = rhs.creation_time;

				if(one < two){
					return 1;
				}else{
					return one == two ? 0 : -1;
				}
			}
		}
		);
		//显示占位空间
		for(int j=0;j<picture_list.size();j+=3)
		{
			// Walks rows of three. If the second item's hour differs from the first, two blanks
			// are inserted so the first item sits alone, also when only two items remain. If only
			// the third differs, one blank is inserted. Example: A,A,B becomes A,A,blank and B
			// opens the next row. The size is reread on each pass because inserts grow the list.
			PICTURE print1 = picture_list.get(j);//第一个
			if(j+1 < picture_list.size())
			{
				PICTURE print2 = picture_list.get(j+1);
				boolean b1 = print1.time.compareTo(print2.time)==0;
				if(!b1)
				{
					picture_list.add(j+1, new PICTURE());
					picture_list.add(j+2, new PICTURE());
				}else if(j+2 < picture_list.size())
				{
					boolean b2 = print2.time.compareTo(picture_list.get(j+2).time)==0;
					if(!b2)
						picture_list.add(j+2, new PICTURE());
				}
			}
		}
		// Pads the last row to three. A size of 7 leaves 1, so two placeholders are added to reach
		// 9. The same holder instance is added twice.
		int remainder = picture_list.size()%3;
		PICTURE holder = new PICTURE();
		if(remainder==1)
		{
			picture_list.add(holder);
			picture_list.add(holder);
		}else if(remainder==2)
		{
			picture_list.add(holder);
		}
	}

	public void loadCache()
	{
		List<PICTURE> list = new Select().from(PICTURE.class).where("user_id = ?", SESSION.getInstance().uid).orderBy("creation_time DESC").execute();
		picture_list.addAll(list);
		picture_list_unpadded.addAll(list);
		// The query is ordered DESC, so index 0 is the newest picture.
		if(list.size()>0)
			last_time = list.get(0).creation_time;

	    sortList();
	}
	
	public void download_pic(String ids) {

		String url = ApiInterface.PICTURE_DOWNLOAD;
		BeeCallback<JSONObject> cb = new BeeCallback<JSONObject>() {
			public void callback(String url, JSONObject jo, AjaxStatus status) {
				DownloadPhotoModel.this.callback(url, jo, status);

				try {
					responseStatus = STATUS.fromJson(jo
							.optJSONObject("status"));
					if (responseStatus.succeed) {
						DownloadPhotoModel.this.OnMessageResponse(url, jo,
								status);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

		};
		JSONObject requestJsonObject = new JSONObject();
		Map<String, String> params = new HashMap<String, String>();
		try {
			requestJsonObject.put("session", SESSION.getInstance().toJson());
			requestJsonObject.put("id", ids);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		params.put("json", requestJsonObject.toString());

		cb.url(url).type(JSONObject.class).params(params);
		aq.ajax(cb);
	}

}
