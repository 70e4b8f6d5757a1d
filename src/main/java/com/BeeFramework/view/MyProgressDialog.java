package com.BeeFramework.view;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The dialog shown while a request runs; the models hand mDialog to AQuery, which shows it and
 * dismisses it when the reply comes.
 */
public class MyProgressDialog
{
	public ProgressDialog mDialog;

	public MyProgressDialog(Context context, String message)
	{
		mDialog = new ProgressDialog(context);
		mDialog.setMessage(message);
		mDialog.setCanceledOnTouchOutside(false);
	}
}
