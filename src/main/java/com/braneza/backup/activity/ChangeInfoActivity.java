/*
 * Lets the user edit their nickname and avatar. onCreate asks LoginModel for the current user
 * info, and its USERINFO response fills the fields through setInfo. Tapping the avatar opens a
 * dialog that starts either the camera (request 1) or the gallery picker (request 2).
 * onActivityResult turns the returned image into a scaled JPEG named temp.jpg under
 * ApiInterface.FILEPATH, shows it and points the field file at it. Saving sends file and the
 * nickname through change_avatar, the USER_CHANGE response closes the screen, and onDestroy
 * deletes temp.jpg.
 */
package com.braneza.backup.activity;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.BeeFramework.Utils.Utils;
import com.BeeFramework.activity.BaseActivity;
import com.BeeFramework.model.BusinessResponse;
import com.BeeFramework.view.ToastView;
import com.BeeFramework.view.WebImageView;
import com.androidquery.callback.AjaxStatus;
import com.braneza.backup.R;
import com.braneza.backup.model.ApiInterface;
import com.braneza.backup.model.LoginModel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeInfoActivity extends BaseActivity implements BusinessResponse
{
	
	private ImageView back;
	private Button change;
	private EditText nick_name;
	private TextView title;
	private LoginModel loginModel;
	private WebImageView photo;
	/**
	 * Raw X of the last ACTION_DOWN on the content view, compared on ACTION_UP to detect a
	 * rightward swipe.
	 */
	private float oldX;
	private LinearLayout change_info_view;
	/**
	 * Kept in a field so the option listeners, created inside the avatar click handler, can
	 * dismiss the dialog that launched them.
	 */
	private Dialog dialog;
	/**
	 * Set only on the first image result; mkdirs runs only when the folder does not exist yet.
	 */
	private File fileDir;
	/**
	 * Image passed to change_avatar on save; stays null until an image result succeeds, and a
	 * failed gallery decode sets it back to null.
	 */
	private File file = null;
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_info);
		back = (ImageView) findViewById(R.id.top_view_back);
		back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
		title = (TextView) findViewById(R.id.top_view_title);
		title.setText("修改资料");
		change_info_view = (LinearLayout) findViewById(R.id.change_info_view);
		photo = (WebImageView) findViewById(R.id.change_avatar);
		
		nick_name = (EditText) findViewById(R.id.change_nickName);
		change = (Button) findViewById(R.id.change_change);
		
		photo.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				View dialogview = LayoutInflater.from(ChangeInfoActivity.this).inflate(R.layout.register_photo_dialog, null);
				dialog = new Dialog(ChangeInfoActivity.this, R.style.dialog);
				dialog.setContentView(dialogview);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
				
				LinearLayout photoA = (LinearLayout) dialogview.findViewById(R.id.register_photoA);
				LinearLayout photoB = (LinearLayout) dialogview.findViewById(R.id.register_photoB);
				photoA.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Dismissing before the launch keeps the dialog from still showing when
						// the picker returns.
						dialog.dismiss();
						// No output URI is given, so the camera returns only a small bitmap in the
						// "data" extra, which the request-1 branch reads.
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						startActivityForResult(intent, 1);
					}
				});
				
				photoB.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
						Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						// Request code 2 sends the picked content URI to the gallery branch of
						// onActivityResult.
						startActivityForResult(intent, 2);
					}
				});
			}
		});
		
		change.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// Only a truly empty string is rejected; a nickname of only spaces passes and is
				// sent.
				if (nick_name.getText().toString().equals(""))
				{
					ToastView toast = new ToastView(getApplicationContext(), "昵称不能为空");
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
				else
				{
					// file holds whatever the last image result left, so saving without choosing a
					// photo passes null.
					loginModel.change_avatar(file, nick_name.getText().toString());
				}
			}
		});
		// The save listener above already refers to loginModel; this works because no click can
		// arrive before onCreate returns.
		loginModel = new LoginModel(this);
		loginModel.addResponseListener(this);
		// The reply comes back through OnMessageResponse, which fills the nickname and avatar via
		// setInfo.
		loginModel.getUserInfo();
		
		// swiping right closes the screen
		change_info_view.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						oldX = event.getRawX();
						break;
					
					case MotionEvent.ACTION_UP:
						// Example: a press at 100 and a release at 260 give 160, which closes the
						// screen; a release at 240 gives 140, which does nothing.
						if (event.getRawX() - oldX > 150)
						{
							finish();
						}
						break;
					
					default:
						break;
				}
				
				// Consuming every event, ACTION_DOWN included, is what makes the matching
				// ACTION_UP reach this listener.
				return true;
			}
		});
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results skip everything below, leaving file and the shown avatar
		// unchanged.
		if (resultCode == RESULT_OK)
		{
			
			if (requestCode == 1)
			{
				String status = Environment.getExternalStorageState();
				// The camera image is written only when external storage is mounted; otherwise a
				// toast is shown and file keeps its old value.
				if (status.equals(Environment.MEDIA_MOUNTED))
				{
					Bitmap bitmap = (Bitmap) data.getExtras().get("data");
					FileOutputStream b = null;
					if (fileDir == null)
					{
						fileDir = new File(ApiInterface.FILEPATH);
						if (!fileDir.exists())
						{
							fileDir.mkdirs();
						}
					}
					String inputImagePath = ApiInterface.FILEPATH + "temp.jpg";
					file = new File(inputImagePath);
					if (file.exists())
					{
						// Any earlier temp.jpg is deleted so the new JPEG is written to a fresh
						// file.
						file.delete();
					}
					try
					{
						b = new FileOutputStream(inputImagePath);
						bitmap = Utils.scaleBitmap(bitmap, 250);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, b);
					}
					catch (FileNotFoundException e)
					{
						e.printStackTrace();
					}
					finally
					{
						try
						{
							if (b != null)
							{
								b.flush();
								b.close();
							}
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
					}
					
					// The displayed bitmap is the already scaled one, so the second pass below
					// rescales an image that was scaled once.
					photo.setImageBitmap(bitmap);
					
					// The bitmap just set makes this cast to BitmapDrawable hold. This second pass
					// rewrites temp.jpg from what is shown and leaves file pointing at it for upload.
					Bitmap bitmap1 = ((BitmapDrawable) photo.getDrawable()).getBitmap();
					FileOutputStream b1 = null;
					if (fileDir == null)
					{
						fileDir = new File(ApiInterface.FILEPATH);
						if (!fileDir.exists())
						{
							fileDir.mkdirs();
						}
					}
					String inputImagePath1 = ApiInterface.FILEPATH + "temp.jpg";
					file = new File(inputImagePath1);
					if (file.exists())
					{
						file.delete();
					}
					try
					{
						b1 = new FileOutputStream(inputImagePath1);
						bitmap1 = Utils.scaleBitmap(bitmap1, 250);
						bitmap1.compress(Bitmap.CompressFormat.JPEG, 100, b1);
					}
					catch (FileNotFoundException e)
					{
						e.printStackTrace();
					}
					finally
					{
						try
						{
							if (b1 != null)
							{
								b1.flush();
								b1.close();
							}
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
					}
				}
				else
				{
					ToastView toast = new ToastView(getApplicationContext(), "sdcard无效或没有插入!");
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}
			else if (requestCode == 2)
			{
				if (fileDir == null)
				{
					fileDir = new File(ApiInterface.FILEPATH);
					if (!fileDir.exists())
					{
						fileDir.mkdirs();
					}
				}
				// The gallery branch turns the content URI into a file path through the DATA
				// column; a null cursor ends the handling with file untouched.
				Uri selectedImage = data.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				
				Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
				if (cursor == null)
				{
					return;
				}
				cursor.moveToFirst();
				
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				// A missing column or an empty result (cursor past the last row) gives a null
				// path, which also returns before file changes.
				String picturePath = columnIndex < 0 || cursor.isAfterLast() ? null : cursor.getString(columnIndex);
				cursor.close();
				if (picturePath == null)
				{
					return;
				}
				// file briefly points at the original picture; below it is either reset to null
				// when decoding fails or replaced by the temp JPEG.
				file = new File(picturePath);
				
				Bitmap bitmap = null;
				
				FileOutputStream b = null;
				
				String smallFileName = ApiInterface.FILEPATH + "/temp.jpg";
				File smallFile = new File(smallFileName);
				if (!smallFile.exists())
				{
					try
					{
						smallFile.createNewFile();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				try
				{
					try
					{
						b = new FileOutputStream(smallFileName);
						bitmap = BitmapFactory.decodeFile(picturePath);
						if (bitmap == null)
						{
							file = null;
							// The return inside the try still runs the finally block, so the
							// stream opened above is flushed and closed.
							return;
						}
						// The gallery image is first written at scale 400; the second pass below
						// rewrites it at 250, the same size the camera path uses.
						bitmap = Utils.scaleBitmap(bitmap, 400);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, b);
					}
					catch (FileNotFoundException e)
					{
						e.printStackTrace();
					}
				}
				finally
				{
					try
					{
						if (b != null)
						{
							b.flush();
							b.close();
						}
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				
				photo.setImageBitmap(bitmap);
				
				// Reads back the bitmap just shown, so the upload copy matches what the user sees.
				Bitmap bitmap1 = ((BitmapDrawable) photo.getDrawable()).getBitmap();
				FileOutputStream b1 = null;
				if (fileDir == null)
				{
					fileDir = new File(ApiInterface.FILEPATH);
					if (!fileDir.exists())
					{
						fileDir.mkdirs();
					}
				}
				String inputImagePath1 = ApiInterface.FILEPATH + "temp.jpg";
				file = new File(inputImagePath1);
				if (file.exists())
				{
					file.delete();
				}
				try
				{
					b1 = new FileOutputStream(inputImagePath1);
					bitmap1 = Utils.scaleBitmap(bitmap1, 250);
					bitmap1.compress(Bitmap.CompressFormat.JPEG, 100, b1);
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
				}
				finally
				{
					try
					{
						if (b1 != null)
						{
							b1.flush();
							b1.close();
						}
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Removes the scratch JPEG whether or not a save happened.
		File file = new File(ApiInterface.FILEPATH + "temp.jpg");
		file.delete();
	}
	
	private void setInfo()
	{
		// Relies on loginModel.user having been filled by the USERINFO request made in onCreate.
		nick_name.setText(loginModel.user.nick_name);
		photo.setImageWithURL(this, loginModel.user.photo, R.drawable.no_avatar);
	}
	
	@Override
	public void OnMessageResponse(String url, JSONObject jo, AjaxStatus status) throws JSONException
	{
		// Responses are told apart by URL suffix; any other URL is ignored.
		if (url.endsWith(ApiInterface.USERINFO))
		{
			setInfo();
		}
		else if (url.endsWith(ApiInterface.USER_CHANGE))
		{
			ToastView toast = new ToastView(getApplicationContext(), "信息修改成功");
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			finish();
		}
	}
	
}
