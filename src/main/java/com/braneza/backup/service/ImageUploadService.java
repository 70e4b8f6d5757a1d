/*
 * Uploads images listed in a JSON queue file one after another through ImageUploadModel, reporting
 * progress on widgets held statically by the export screen. onCreate registers this service as the
 * model's response listener, loads the queue and uploads the first entry. Each server reply
 * arrives in OnMessageResponse, which saves the returned picture record, removes the matching
 * queue entry, rewrites and reloads the file and uploads the next one. When nothing remains it
 * hides the progress view, shows a toast, deletes the file and stops the service.
 */
package com.braneza.backup.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;

import com.BeeFramework.model.BusinessResponse;
import com.BeeFramework.view.ToastView;
import com.androidquery.callback.AjaxStatus;
import com.braneza.backup.activity.ExportPhotoActivity;
import com.braneza.backup.model.ApiInterface;
import com.braneza.backup.model.ImageUploadModel;
import com.braneza.backup.protocol.ImageBean;
import com.braneza.backup.protocol.PICTURE;
import com.braneza.backup.protocol.SESSION;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageUploadService extends Service implements BusinessResponse {

	private JSONArray jsonArray;
	private ImageUploadModel imageUploadModel;
	public int num;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		imageUploadModel = new ImageUploadModel(this);
		// The listener must be registered before the first upload so its reply reaches
		// OnMessageResponse, which drives every later upload.
		imageUploadModel.addResponseListener(this);
		
		imageList.clear();
		imageList = getList();
		// The total is fixed at start for the status text, while index counts up from 1.
		num = imageList.size();
		if(imageList.size() > 0){
			if (ExportPhotoActivity.text != null) {
				ExportPhotoActivity.text.setText("当前上传第"+(index++)+"张，共"+num+"张");
			}
			imageUploadModel.uploadFile(imageList.get(0).imagePath,ExportPhotoActivity.pro);
		}
		else{
			stopSelf();
		}
	}

	public int index = 1;

	private ArrayList<ImageBean> imageList = new ArrayList<ImageBean>();
	
	/**
	 * Loads the same way as the download service but from photo.txt. A missing file or read error
	 * gives an empty list, and a parse error keeps the entries parsed before it. The result also
	 * replaces imageList.
	 */
	public ArrayList<ImageBean> getList()
	{
		imageList.clear();
		try {
			File file = new File(ApiInterface.FILEPATH + "photo.txt");
			if(file.exists()){
				
				FileInputStream inStream = new FileInputStream(file);
		            
		        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		        byte[] buffer = new byte[1024 * 5];
		            int length = -1;
		            while ((length = inStream.read(buffer)) != -1) {
		                outStream.write(buffer, 0, length);
		            }
		        outStream.close();
		        inStream.close();
		        String txt = outStream.toString();
		        
		        imageList = new ArrayList<ImageBean>();
				JSONArray dataJsonArray = new JSONArray(txt);
				for (int i = 0; i < dataJsonArray.length(); i++) {
					JSONObject simpleJsonObject = dataJsonArray.getJSONObject(i);
					ImageBean bean = new ImageBean();
					bean.imageName = simpleJsonObject.optString("imageName");
					bean.imagePath = simpleJsonObject.optString("imagePath");
					imageList.add(bean);
				}
			}
			else {
				imageList = new ArrayList<ImageBean>();
			}
		}catch (IOException e) {
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	
		return imageList;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void OnMessageResponse(String url, JSONObject jo, AjaxStatus status)
			throws JSONException {
		// Only replies whose url ends with the picture upload path are handled; others are
		// ignored.
		if (url.endsWith(ApiInterface.PICTURE_UPLOAD)) {
			PICTURE pic = PICTURE.fromJson(jo.optJSONObject("result"));
			// Date takes milliseconds since the epoch, so a creation_time of 0 formats as
			// 1970-01-01 plus the hour in the device time zone.
			Date date = new Date(pic.creation_time);
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH时");
			pic.time = dateFormat.format(date);
			pic.user_id = SESSION.getInstance().uid;
			pic.save();
			
			// The reply is matched to the queue by file name; if no name matches, index_ stays 0
			// and the head entry is removed.
			int index_ = 0;
			
			for(int i = 0;i < imageList.size();i++){
				if(pic.pic_name.equals(imageList.get(i).imageName)){
					index_ = i;
					break;
				}
			}
			
			imageList.remove(index_);
			if(imageList.size() > 0){
				jsonArray = new JSONArray();
				
				// The queue file is deleted, rewritten from the remaining entries and then
				// re-read, keeping file and list in step before the next upload; an error while
				// writing is ignored.
				File file = new File(ApiInterface.FILEPATH + "photo.txt");
				file.delete();
				
				for(int i = 0;i < imageList.size();i++){
					JSONObject jsonItem = new JSONObject();
					try {
						jsonItem.put("imageName", imageList.get(i).imageName);
						jsonItem.put("imagePath", imageList.get(i).imagePath);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					jsonArray.put(jsonItem);
				}
						
				File saveFile = new File(ApiInterface.FILEPATH + "photo.txt");
				try {
		             FileOutputStream outStream = new FileOutputStream(saveFile);
		             outStream.write(jsonArray.toString().getBytes());
		             outStream.close();
		         } catch (Exception e) {
		        	 
		         }
				
				imageList.clear();
				imageList = getList();
				if(imageList.size() > 0){
					if (ExportPhotoActivity.text != null) {
						ExportPhotoActivity.text.setText("当前上传第"+(index++)+"张，共"+num+"张");
					}
					imageUploadModel.uploadFile(imageList.get(0).imagePath,ExportPhotoActivity.pro);
				}
			}
			else{
				
				if (ExportPhotoActivity.pro_view != null) {
					ExportPhotoActivity.pro_view.setVisibility(View.GONE);
				}
				ToastView toast = new ToastView(getApplicationContext(), "上传成功");
        		toast.setGravity(Gravity.CENTER, 0, 0);
        		toast.show();
        		
				File file = new File(ApiInterface.FILEPATH + "photo.txt");
				file.delete();
				
				Intent intent = new Intent();
				intent.setAction("com.BeeFramework.service.imageUpload"); 
				intent.setPackage(getPackageName());
				stopService(intent);
			}
		}
	}
}
