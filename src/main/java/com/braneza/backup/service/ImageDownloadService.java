/*
 * Downloads a queue of images listed in a JSON file, one at a time, into the image directory while
 * updating progress widgets held statically by the import screen. onCreate loads the queue and
 * starts the first download. Each download runs on a new thread and posts messages to handler,
 * whose finish message calls success(). success() drops the finished entry, rewrites and reloads
 * the queue file and starts the next download. When nothing remains it hides the progress view,
 * shows a toast, deletes the file and stops the service.
 */
package com.braneza.backup.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Gravity;
import android.view.View;

import com.BeeFramework.view.ToastView;
import com.braneza.backup.activity.ImportPhotoActivity;
import com.braneza.backup.model.ApiInterface;
import com.braneza.backup.protocol.ImageBean;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageDownloadService extends Service {

	private JSONArray jsonArray;
	/**
	 * Queue size is read once at start; it stays as the total in the status text while entries are
	 * removed.
	 */
	public int num;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		imageList.clear();
		imageList = getList();
		num = imageList.size();
		if(imageList.size() > 0){
			
			if (ImportPhotoActivity.text!= null) {
				// Shows index and then increments it, so three queued images show 1 of 3, then 2
				// of 3, then 3 of 3.
				ImportPhotoActivity.text.setText("当前下载第"+(index++)+"张，共"+num+"张");
			}
			download_file(imageList.get(0).imagePath, imageList.get(0).imageName);
		}
		else{
			stopSelf();
		}
	}
	
	public void download_file(final String image_url, final String name){
		new Thread(){
			public void run() {
				super.run();
				try {   
					File file = new File(ApiInterface.IMAGEPATH);
					if(!file.exists())
					{
						// 创建目录
						file.mkdirs();
					}
					
					File imgfile = new File(file, name);
					// Rejects names that resolve outside the image directory, such as one
					// containing ../; the IOException reaches the catch below, which still posts
					// the finish message so the queue moves on.
					if (!isInsideDir(file, imgfile)) {
						throw new IOException("Invalid image name: " + name);
					}
					
					URL imgurl = new URL(image_url);
					HttpURLConnection conn = (HttpURLConnection)imgurl.openConnection();
					conn.connect();
					int length = conn.getContentLength();   
					InputStream is = conn.getInputStream();   
					  
					FileOutputStream fos;
					fos = new FileOutputStream(imgfile);   
					
					int count = 0;   
					byte buf[]= new byte[1024*1];   
					do{   
						int numread = is.read(buf);   
						count += numread;   
						// Percent of the reported length; for example, 512 of 2048 bytes gives 25.
						progress =(int) (((float) count / length) * 100);   
						
						// Sent through handler so the progress bar is updated on the thread that
						// created the service, not on this worker.
						handler.sendEmptyMessage(0);
						// A read of zero or fewer bytes ends the loop with progress pinned at 100
						// and the finish message sent.
						if(numread <= 0){   
							progress = 100;
							handler.sendEmptyMessage(1);
							break;   
						}   
						// 写入文件   
						fos.write(buf,0,numread);   
					}while(flag);
					
					fos.close();   
					is.close();   
				} catch (MalformedURLException e) {   
					e.printStackTrace();   
					handler.sendEmptyMessage(1);
				} catch(IOException e){   
					e.printStackTrace();   
					handler.sendEmptyMessage(1);
				}
			}
		}.start();
	}
	
	
	
	/**
	 * Compares canonical paths, which resolve .. and links; the appended separator keeps a sibling
	 * such as /data/img2/a from passing as inside /data/img.
	 */
	private static boolean isInsideDir(File dir, File target) throws IOException {
		String dirPath = dir.getCanonicalPath();
		if (!dirPath.endsWith(File.separator)) {
			dirPath = dirPath + File.separator;
		}
		return target.getCanonicalPath().startsWith(dirPath);
	}
	
	public int index = 1;
	private int progress;
	private boolean flag = true;
	
	Handler handler = new Handler(){   
		
		@Override   
		public void handleMessage(Message msg) {   
			super.handleMessage(msg);   
			switch (msg.what) {   
			case 0:   
				if (ImportPhotoActivity.pro!= null) {
					ImportPhotoActivity.pro.setProgress(progress);
				}
				break;   
			case 1:
				success();
				break;   
				
			}   
		}   
	};  
	

	private ArrayList<ImageBean> imageList = new ArrayList<ImageBean>();
	
	/**
	 * Reads the whole file, parses a JSON array of objects with imageName and imagePath, and
	 * stores the result in imageList as well as returning it. A missing file gives an empty list,
	 * and a parse error keeps the entries read before it.
	 */
	public ArrayList<ImageBean> getList()
	{
		imageList.clear();
		try {
			File file = new File(ApiInterface.FILEPATH + "photo_download.txt");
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
	
	public void success()
	{
		// Index 0 is the entry just finished, since each download takes the head of the list.
		imageList.remove(0);
		if(imageList.size() > 0){
			jsonArray = new JSONArray();
			
			// Rewriting and then re-reading the file keeps it and imageList in step before the
			// next download.
			File file = new File(ApiInterface.FILEPATH + "photo_download.txt");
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
					
			File saveFile = new File(ApiInterface.FILEPATH + "photo_download.txt");
			try {
	             FileOutputStream outStream = new FileOutputStream(saveFile);
	             outStream.write(jsonArray.toString().getBytes());
	             outStream.close();
	         } catch (Exception e) {
	        	 
	         }
			
			imageList.clear();
			imageList = getList();
			if(imageList.size() > 0){
				
				if (ImportPhotoActivity.text!= null) {
					ImportPhotoActivity.text.setText("当前下载第"+(index++)+"张，共"+num+"张");
				}
				download_file(imageList.get(0).imagePath, imageList.get(0).imageName);
			}
		}
		else{
			if (ImportPhotoActivity.pro_view!= null) {
				ImportPhotoActivity.pro_view.setVisibility(View.GONE);
			}
			ToastView toast = new ToastView(getApplicationContext(), "下载完成，文件保存在"+ApiInterface.IMAGEPATH+"目录下");
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
    		
			File file = new File(ApiInterface.FILEPATH + "photo_download.txt");
			file.delete();
			
			Intent intent = new Intent();
			intent.setAction("com.BeeFramework.service.imageDownload"); 
			intent.setPackage(getPackageName());
			stopService(intent);
		}
	}
}
