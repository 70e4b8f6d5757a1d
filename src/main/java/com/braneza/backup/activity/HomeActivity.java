/*
 * Drives the home screen of a backup app: it loads the signed-in user through LoginModel and fills
 * in the name, avatar, clock-in state and last-backup times. It also turns the contacts, call-log
 * and SMS rows into swipe gestures. Swiping a row right far enough reveals its backup button.
 * Tapping that button collapses the rows, starts a spinner and runs an export on a worker thread;
 * the worker posts a code to the main-thread handler, which either starts the matching upload or
 * reports no data. Upload, user-info and clock-in replies all come back through OnMessageResponse,
 * routed by URL suffix. The avatar can be replaced from the camera or gallery; the image is
 * re-encoded into temp.jpg under FILEPATH and uploaded through LoginModel, with onActivityResult
 * tying these flows together by request code.
 */
package com.braneza.backup.activity;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.BeeFramework.Utils.Utils;
import com.BeeFramework.activity.MainActivity;
import com.BeeFramework.model.BusinessResponse;
import com.BeeFramework.view.ToastView;
import com.BeeFramework.view.WebImageView;
import com.androidquery.callback.AjaxStatus;
import com.external.androidquery.util.AnimationUtil;
import com.braneza.backup.R;
import com.braneza.backup.model.AddressModel;
import com.braneza.backup.model.AddressUploadModel;
import com.braneza.backup.model.ApiInterface;
import com.braneza.backup.model.CallLogModel;
import com.braneza.backup.model.CallLogUploadModel;
import com.braneza.backup.model.LoginModel;
import com.braneza.backup.model.SmsModel;
import com.braneza.backup.model.SmsUploadModel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends MainActivity implements BusinessResponse {

    /**
     * Source of the user shown on screen; `user` stays null until the user-info reply arrives, so
     * every click path that reads it checks for null first.
     */
    private LoginModel loginModel;
    private AddressModel addressModel;
    private CallLogModel callLogModel;
    private SmsModel smsModel;
    /**
     * Built anew by each export method and read by the handler codes 0, 2 and 4, which only the
     * matching export thread sends, so each field is set before the handler uses it.
     */
    private AddressUploadModel addressUploadModel;
    private CallLogUploadModel callLogUploadModel;
    private SmsUploadModel smsUploadModel;
    /**
     * setInfo shows exactly one of these two: `clock` when the user has already clocked in,
     * `clock2` otherwise.
     */
    private TextView clock;
    private LinearLayout clock2;
    private ImageView setting;
    private WebImageView avatar;
    private TextView name;

    /**
     * Outer containers whose width sets the swipe geometry: one fifth of it is the drag needed to
     * open a row, and two fifths is the widest the revealed button can get.
     */
    private FrameLayout address_view;
    private FrameLayout call_log_view;
    private FrameLayout sms_view;

    /**
     * Backup buttons behind each row; a drag makes them visible and sets their width to the drag
     * distance, and tapping one starts that type's export.
     */
    private FrameLayout address_view2;
    private FrameLayout call_log_view2;
    private FrameLayout sms_view2;

    /**
     * Foreground rows that slide right by having their left margin set during a drag.
     */
    private LinearLayout address_view1;
    private LinearLayout call_log_view1;
    private LinearLayout sms_view1;
    private LinearLayout photo_view1;

    private TextView address_last_time;
    private TextView call_log_last_time;
    private TextView sms_last_time;
    private TextView photo_last_time;
    /**
     * Spinner layouts shown in place of the last-time text while an export and upload are in
     * progress.
     */
    private LinearLayout address_cycle;
    private LinearLayout call_log_cycle;
    private LinearLayout sms_cycle;
    private ImageView address_cycle_icon;
    private ImageView call_log_cycle_icon;
    private ImageView sms_cycle_icon;

    /**
     * Whether a row was left open by an earlier gesture; ACTION_UP reads it to choose between the
     * open and close paths, and every collapse path resets it to false.
     */
    private Boolean address_view2_isShow = false;
    private Boolean call_log_view2_isShow = false;
    private Boolean sms_view2_isShow = false;

    /**
     * Raw screen X captured at ACTION_DOWN and reset at ACTION_UP; MOVE and UP measure the total
     * drag from it. It holds -1 until the first touch.
     */
    private float mLastX_address = -1;
    private float mLastX_call_log = -1;
    private float mLastX_sms = -1;

    /**
     * Kept as a field so the inner click listeners of the photo-source dialog can dismiss it.
     */
    private Dialog dialog;

    /**
     * Set in onCreate to the FILEPATH directory, later replaced by the temp.jpg or chosen-picture
     * File in onActivityResult.
     */
    private File file;

    /**
     * Per-row icon and label: an open row shows its gesture icon with green text, and a closed row
     * shows its normal icon with white text.
     */
    private ImageView icon1;
    private ImageView icon2;
    private ImageView icon3;

    private TextView text1;
    private TextView text2;
    private TextView text3;

    /**
     * Created lazily the first time an avatar image is written, and used only to make sure the
     * FILEPATH directory exists.
     */
    private File fileDir;

    /**
     * A no-argument Handler binds to the looper of the thread that creates it, which is the main
     * thread here, so the worker threads in the export methods can safely hand results back to UI
     * code. Codes: 0/1 contacts found or empty, 2/3 call log, 4/5 SMS, 6 SMS export failed.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // Data was found; the upload reply later reaches OnMessageResponse under
                    // ADDRESS_UPLOAD, which hides the spinner.
                    addressUploadModel.upload(null);
                    break;
                case 1:
                    // No contacts: stop the spinner and bring back the last-time text without
                    // uploading, then show a centred toast.
                    address_cycle.setVisibility(View.GONE);
                    address_last_time.setVisibility(View.VISIBLE);
                    ToastView addressToast = new ToastView(getApplicationContext(), "手机中没有任何联系人！");
                    addressToast.setGravity(Gravity.CENTER, 0, 0);
                    addressToast.show();
                    break;
                case 2:
                    // Call-log data was found; the RECORD_UPLOAD reply hides the spinner.
                    callLogUploadModel.upload(null);
                    break;
                case 3:
                    // No call log entries: restore the row and show a toast instead of uploading.
                    call_log_cycle.setVisibility(View.GONE);
                    call_log_last_time.setVisibility(View.VISIBLE);
                    ToastView callLogToast = new ToastView(getApplicationContext(), "手机中没有任何通话记录！");
                    callLogToast.setGravity(Gravity.CENTER, 0, 0);
                    callLogToast.show();
                    break;
                case 4:
                    // SMS file was created; the NOTE_UPLOAD reply hides the spinner.
                    smsUploadModel.upload(null);
                    break;
                case 5:
                    // No messages: restore the SMS row and tell the user.
                    sms_cycle.setVisibility(View.GONE);
                    sms_last_time.setVisibility(View.VISIBLE);
                    ToastView smsToast = new ToastView(getApplicationContext(), "手机中没有任何短信！");
                    smsToast.setGravity(Gravity.CENTER, 0, 0);
                    smsToast.show();
                    break;
                case 6:
                    // Sent only when SmsModel.createFile throws; restores the SMS row the same way
                    // as the empty case, but shows an error toast.
                    sms_cycle.setVisibility(View.GONE);
                    sms_last_time.setVisibility(View.VISIBLE);
                    ToastView errorToast = new ToastView(getApplicationContext(), "生成文件出错");
                    errorToast.setGravity(Gravity.CENTER, 0, 0);
                    errorToast.show();
                    break;
            }
        }
    };


    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        // A fresh activity always has a null `file`, so this makes sure the FILEPATH directory
        // exists before any export or avatar write uses it.
        if (file == null) {
            file = new File(ApiInterface.FILEPATH);
            if (!file.exists()) {
                file.mkdirs();
            }
        }

        //开启service
        Intent intent = new Intent();
        intent.setAction("com.BeeFramework.service.networkState");
        intent.setPackage(getPackageName());
        startService(intent);

        // Registering this activity makes every LoginModel reply (user info, clock-in, avatar
        // change) arrive in OnMessageResponse.
        loginModel = new LoginModel(this);
        loginModel.addResponseListener(this);
        clock = (TextView) findViewById(R.id.home_clock);
        clock2 = (LinearLayout) findViewById(R.id.home_clock2);
        setting = (ImageView) findViewById(R.id.home_setting);
        avatar = (WebImageView) findViewById(R.id.home_avarta);
        name = (TextView) findViewById(R.id.home_name);
        address_view = (FrameLayout) findViewById(R.id.home_address_backup_view);
        call_log_view = (FrameLayout) findViewById(R.id.home_call_log_backup_view);
        sms_view = (FrameLayout) findViewById(R.id.home_sms_backup_view);
        address_view2 = (FrameLayout) findViewById(R.id.home_address_backup_view2);
        call_log_view2 = (FrameLayout) findViewById(R.id.home_call_log_backup_view2);
        sms_view2 = (FrameLayout) findViewById(R.id.home_sms_backup_view2);
        address_view1 = (LinearLayout) findViewById(R.id.home_address_backup_view1);
        call_log_view1 = (LinearLayout) findViewById(R.id.home_call_log_backup_view1);
        sms_view1 = (LinearLayout) findViewById(R.id.home_sms_backup_view1);
        photo_view1 = (LinearLayout) findViewById(R.id.home_photo_backup_view1);
        address_last_time = (TextView) findViewById(R.id.home_address_last_time);
        call_log_last_time = (TextView) findViewById(R.id.home_call_log_last_time);
        sms_last_time = (TextView) findViewById(R.id.home_sms_last_time);
        photo_last_time = (TextView) findViewById(R.id.home_photo_last_time);
        address_cycle = (LinearLayout) findViewById(R.id.home_address_cycle);
        call_log_cycle = (LinearLayout) findViewById(R.id.home_call_log_cycle);
        sms_cycle = (LinearLayout) findViewById(R.id.home_sms_cycle);
        address_cycle_icon = (ImageView) findViewById(R.id.home_address_cycle_icon);
        call_log_cycle_icon = (ImageView) findViewById(R.id.home_call_log_cycle_icon);
        sms_cycle_icon = (ImageView) findViewById(R.id.home_sms_cycle_icon);
        icon1 = (ImageView) findViewById(R.id.home_icon1);
        icon2 = (ImageView) findViewById(R.id.home_icon2);
        icon3 = (ImageView) findViewById(R.id.home_icon3);
        text1 = (TextView) findViewById(R.id.home_text1);
        text2 = (TextView) findViewById(R.id.home_text2);
        text3 = (TextView) findViewById(R.id.home_text3);

        // Settings opens only once the user has loaded and receives the user's percent value.
        // Request code 0 makes onActivityResult reload the user info when the screen returns.
        setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loginModel.user != null) {
                    Intent intent = new Intent(HomeActivity.this, SettingActivity.class);
                    intent.putExtra("percent", loginModel.user.percent);
                    startActivityForResult(intent, 0);
                }
                // Runs even when the user is not loaded, so a tap here at least collapses any open
                // row.
                closeShowView();
            }
        });

        // The photo row has only a click and no swipe; returning with request code 0 refreshes the
        // user info, which includes the photo backup time.
        photo_view1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this, BackUpPhotoActivity.class);
                startActivityForResult(intent, 0);
                closeShowView();
            }
        });

        // The button is visible only while its row is open, so this first collapses the rows. It
        // then swaps the last-time text for a spinner and starts the contacts export.
        address_view2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeShowView();
                address_cycle.setVisibility(View.VISIBLE);
                address_last_time.setVisibility(View.GONE);
                // One full turn around the icon's centre every 1300 ms, repeated 100 more times,
                // which is about 101 × 1.3 s ≈ 131 s of spinning. The linear interpolator keeps
                // the speed constant.
                Animation mRotateDownAnim = new RotateAnimation(0.0f, 360.0f,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                        0.5f);
                mRotateDownAnim.setDuration(1300);
                mRotateDownAnim.setRepeatCount(100);
                mRotateDownAnim.setInterpolator(new LinearInterpolator());
                address_cycle_icon.startAnimation(mRotateDownAnim);
                // Returns at once; the work runs on a worker thread and comes back through the
                // handler.
                exportAddress();
            }
        });

        // Same flow as the contacts button, for the call log: collapse, spinner, then
        // exportCallLog.
        call_log_view2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeShowView();
                call_log_cycle.setVisibility(View.VISIBLE);
                call_log_last_time.setVisibility(View.GONE);
                Animation mRotateDownAnim = new RotateAnimation(0.0f, 360.0f,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                        0.5f);
                mRotateDownAnim.setDuration(1300);
                mRotateDownAnim.setRepeatCount(100);
                mRotateDownAnim.setInterpolator(new LinearInterpolator());
                call_log_cycle_icon.startAnimation(mRotateDownAnim);
                exportCallLog();
            }
        });
        // Same flow for SMS, ending in exportSms, whose worker can also report failure (code 6).
        sms_view2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeShowView();
                sms_cycle.setVisibility(View.VISIBLE);
                sms_last_time.setVisibility(View.GONE);
                Animation mRotateDownAnim = new RotateAnimation(0.0f, 360.0f,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                        0.5f);
                mRotateDownAnim.setDuration(1300);
                mRotateDownAnim.setRepeatCount(100);
                mRotateDownAnim.setInterpolator(new LinearInterpolator());
                sms_cycle_icon.startAnimation(mRotateDownAnim);
                exportSms();
            }
        });

        // Setting a click listener makes the view clickable. A clickable view's own onTouchEvent
        // claims ACTION_DOWN, so it keeps receiving the gesture even when its touch listener
        // returns false.
        address_view1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        call_log_view1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        sms_view1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // Turns a horizontal drag on the contacts row into an open or closed state. Before
        // handling the event, the other two rows are collapsed, so at most one row is open.
        address_view1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (call_log_view2.getVisibility() == View.VISIBLE) {
                    call_log_view2.setVisibility(View.GONE);
                    AnimationUtil.backAnimation1(call_log_view1);
                    AnimationUtil.backAnimation2(call_log_view2);
                    icon2.setImageResource(R.drawable.index_act_active_icon2);
                    text2.setTextColor(Color.parseColor("#ffffff"));
                    call_log_view2_isShow = false;
                }

                if (sms_view2.getVisibility() == View.VISIBLE) {
                    sms_view2.setVisibility(View.GONE);
                    AnimationUtil.backAnimation1(sms_view1);
                    AnimationUtil.backAnimation2(sms_view2);
                    icon3.setImageResource(R.drawable.index_act_active_icon3);
                    text3.setTextColor(Color.parseColor("#ffffff"));
                    sms_view2_isShow = false;
                }

                // Drag distance in pixels applied to the row margin and button width during
                // ACTION_MOVE.
                int s = 0;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mLastX_address = event.getRawX();

                        break;
                    case MotionEvent.ACTION_UP:
                        // MOVE never updates mLastX_address, so this is the total horizontal
                        // travel since the finger went down.
                        float deltax = event.getRawX() - mLastX_address;
                        if (!address_view2_isShow) {
                            // Integer division: a 500 px container gives 500 / 5 = 100, so a
                            // release more than 100 px to the right opens the row and turns its
                            // icon and label into the open style.
                            if (deltax > address_view.getWidth() / 5) {
                                AnimationUtil.showAnimation1(address_view1, address_view);
                                AnimationUtil.showAnimation2(address_view2, address_view);
                                address_view2.setVisibility(View.VISIBLE);
                                icon1.setImageResource(R.drawable.index_gesture_backup_icon1);
                                text1.setTextColor(Color.parseColor("#30bd9a"));
                                address_view2_isShow = true;
                            } else {
                                // Travel from -1 (exclusive) up to 10 (exclusive) counts as a tap
                                // and opens the contacts backup screen with the stored time and
                                // count. A 4 px move is a tap; a 50 px move falls below the open
                                // threshold and snaps back. A leftward move of 1 px or more does
                                // neither.
                                if (deltax > -1) {
                                    if (deltax < 10) {
                                        if (loginModel.user != null) {
                                            Intent intent = new Intent(HomeActivity.this, BackUpAddressActivity.class);
                                            intent.putExtra("address_backup_time", loginModel.user.backup.address);
                                            intent.putExtra("address_backup_num", loginModel.user.backup.address_num);
                                            startActivityForResult(intent, 0);
                                        }
                                    } else {
                                        AnimationUtil.backAnimation1(address_view1);
                                        AnimationUtil.backAnimation2(address_view2);
                                    }
                                }
                                // A short rightward drag makes the button visible during MOVE, so
                                // it is animated back before being hidden.
                                if (address_view2.getVisibility() == View.VISIBLE) {
                                    AnimationUtil.backAnimation1(address_view1);
                                    AnimationUtil.backAnimation2(address_view2);
                                }
                                address_view2.setVisibility(View.GONE);
                                icon1.setImageResource(R.drawable.index_act_active_icon1);
                                text1.setTextColor(Color.parseColor("#ffffff"));
                            }
                        } else {
                            address_view2_isShow = false;
                            if (deltax > -10) {
                                AnimationUtil.backAnimation1(address_view1);
                                AnimationUtil.backAnimation2(address_view2);
                            } else {
                                AnimationUtil.backAnimation3(address_view1);
                                AnimationUtil.backAnimation2(address_view2);
                            }

                            address_view2.setVisibility(View.GONE);
                            icon1.setImageResource(R.drawable.index_act_active_icon1);
                            text1.setTextColor(Color.parseColor("#ffffff"));

                        }
                        // Resets the anchor so the next gesture cannot reuse a stale start point.
                        mLastX_address = event.getRawX();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Measured from the ACTION_DOWN point, not the previous MOVE, so the row
                        // follows the finger's total travel.
                        float deltaX = event.getRawX() - mLastX_address;
                        int width = 0;
                        if (deltaX < 0) {
                            // A leftward drag only matters if the row is currently shifted. If the
                            // button is hidden, the shift stays zero; otherwise it starts from the
                            // fully open width.
                            if (address_view1.getLeft() > 0) {
                                float deltaX_ = (mLastX_address - event.getRawX());
                                if (address_view2.getVisibility() == View.GONE) {
                                    deltaX_ = 0;
                                } else {
                                    // For a 500 px container this is 500 / 5 * 2 = 200. A 60 px
                                    // leftward drag then gives a margin and button width of 200 -
                                    // 60 = 140.
                                    width = address_view.getWidth() / 5 * 2;
                                }
                                s = (int) deltaX_;
                                // The cap keeps `width - s` from going below zero when the row
                                // starts fully open.
                                if (s > address_view.getWidth() / 5 * 2) {
                                    s = address_view.getWidth() / 5 * 2;
                                }
                                // Moves under 10 px snap to zero so small finger jitter does not
                                // nudge the row.
                                if (s < 10) {
                                    s = 0;
                                }
                                // Replaces the row's params each MOVE, keeping its current size
                                // and shifting it with the left margin.
                                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                        address_view1.getWidth(), address_view1.getHeight());
                                lp.setMargins(width - s, 0, 0, 0);
                                address_view1.setLayoutParams(lp);
                                ViewGroup.LayoutParams param = address_view2.getLayoutParams();
                                param.width = width - s;
                                address_view2.setLayoutParams(param);

                            }
                        } else if (deltaX > 0) {
                            s = (int) deltaX;
                            if (s > address_view.getWidth() / 5 * 2) {
                                s = address_view.getWidth() / 5 * 2;
                            }
                            if (s < 10) {
                                s = 0;
                            }
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                    address_view1.getWidth(), address_view1.getHeight());
                            lp.setMargins(s, 0, 0, 0);
                            address_view1.setLayoutParams(lp);
                            address_view2.setVisibility(View.VISIBLE);
                            ViewGroup.LayoutParams param = address_view2.getLayoutParams();
                            param.width = s;
                            address_view2.setLayoutParams(param);
                        }
                        break;
                    default:
                        break;
                }
                // Returning true consumes every event of the gesture, so the row's own click
                // handling never runs; taps are detected in ACTION_UP instead.
                return true;
            }
        });

        // Same gesture logic for the call-log row: the contacts and SMS rows are collapsed first,
        // and a tap opens the call-log backup screen.
        call_log_view1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (address_view2.getVisibility() == View.VISIBLE) {
                    address_view2.setVisibility(View.GONE);
                    AnimationUtil.backAnimation1(address_view1);
                    AnimationUtil.backAnimation2(address_view2);
                    icon1.setImageResource(R.drawable.index_act_active_icon1);
                    text1.setTextColor(Color.parseColor("#ffffff"));
                    address_view2_isShow = false;
                }

                if (sms_view2.getVisibility() == View.VISIBLE) {
                    sms_view2.setVisibility(View.GONE);
                    AnimationUtil.backAnimation1(sms_view1);
                    AnimationUtil.backAnimation2(sms_view2);
                    icon3.setImageResource(R.drawable.index_act_active_icon3);
                    text3.setTextColor(Color.parseColor("#ffffff"));
                    sms_view2_isShow = false;
                }

                int s = 0;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mLastX_call_log = event.getRawX();

                        break;
                    case MotionEvent.ACTION_UP:
                        // Total travel since ACTION_DOWN; more than a fifth of the container opens
                        // the row.
                        float deltax = event.getRawX() - mLastX_call_log;
                        if (!call_log_view2_isShow) {
                            if (deltax > call_log_view.getWidth() / 5) {
                                AnimationUtil.showAnimation1(call_log_view1, call_log_view);
                                AnimationUtil.showAnimation2(call_log_view2, call_log_view);
                                call_log_view2.setVisibility(View.VISIBLE);
                                icon2.setImageResource(R.drawable.index_gesture_backup_icon2);
                                text2.setTextColor(Color.parseColor("#30bd9a"));
                                call_log_view2_isShow = true;
                            } else {
                                if (deltax > -1) {
                                    // Tap window of (-1, 10) px, passing the call-log backup time
                                    // and count.
                                    if (deltax < 10) {
                                        if (loginModel.user != null) {
                                            Intent intent = new Intent(HomeActivity.this, BackUpCallLogActivity.class);
                                            intent.putExtra("call_log_backup_time", loginModel.user.backup.record);
                                            intent.putExtra("call_log_backup_num", loginModel.user.backup.record_num);
                                            startActivityForResult(intent, 0);
                                        }
                                    } else {
                                        AnimationUtil.backAnimation1(call_log_view1);
                                        AnimationUtil.backAnimation2(call_log_view2);
                                    }
                                }
                                if (call_log_view2.getVisibility() == View.VISIBLE) {
                                    AnimationUtil.backAnimation1(call_log_view1);
                                    AnimationUtil.backAnimation2(call_log_view2);
                                }
                                call_log_view2.setVisibility(View.GONE);
                                icon2.setImageResource(R.drawable.index_act_active_icon2);
                                text2.setTextColor(Color.parseColor("#ffffff"));
                            }
                        } else {
                            // An open row closes on any release; 10 px or more to the left picks
                            // backAnimation3.
                            call_log_view2_isShow = false;
                            if (deltax > -10) {
                                AnimationUtil.backAnimation1(call_log_view1);
                                AnimationUtil.backAnimation2(call_log_view2);
                            } else {
                                AnimationUtil.backAnimation3(call_log_view1);
                                AnimationUtil.backAnimation2(call_log_view2);
                            }
                            call_log_view2.setVisibility(View.GONE);
                            icon2.setImageResource(R.drawable.index_act_active_icon2);
                            text2.setTextColor(Color.parseColor("#ffffff"));
                        }
                        mLastX_call_log = event.getRawX();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Same margin and width arithmetic as the contacts row, using the call-log
                        // container width.
                        float deltaX = event.getRawX() - mLastX_call_log;
                        int width = 0;
                        if (deltaX < 0) {
                            if (call_log_view1.getLeft() > 0) {
                                float deltaX_ = (mLastX_call_log - event.getRawX());
                                if (call_log_view2.getVisibility() == View.GONE) {
                                    deltaX_ = 0;
                                } else {
                                    width = call_log_view.getWidth() / 5 * 2;
                                }
                                s = (int) deltaX_;
                                if (s > call_log_view.getWidth() / 5 * 2) {
                                    s = call_log_view.getWidth() / 5 * 2;
                                }
                                if (s < 10) {
                                    s = 0;
                                }
                                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                        call_log_view1.getWidth(), call_log_view1.getHeight());
                                lp.setMargins(width - s, 0, 0, 0);
                                call_log_view1.setLayoutParams(lp);
                                ViewGroup.LayoutParams param = call_log_view2.getLayoutParams();
                                param.width = width - s;
                                call_log_view2.setLayoutParams(param);

                            }
                        } else if (deltaX > 0) {
                            s = (int) deltaX;
                            if (s > call_log_view.getWidth() / 5 * 2) {
                                s = call_log_view.getWidth() / 5 * 2;
                            }
                            if (s < 10) {
                                s = 0;
                            }

                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                    call_log_view1.getWidth(), call_log_view1.getHeight());
                            lp.setMargins(s, 0, 0, 0);
                            call_log_view1.setLayoutParams(lp);
                            call_log_view2.setVisibility(View.VISIBLE);
                            ViewGroup.LayoutParams param = call_log_view2.getLayoutParams();
                            param.width = s;
                            call_log_view2.setLayoutParams(param);
                        }
                        break;
                    default:
                        break;
                }
                // Returning false lets the view's own onTouchEvent run too, so the empty click
                // listener fires on a tap. Because the row is clickable, it still receives the
                // rest of the gesture.
                return false;
            }
        });

        // Same gesture logic for the SMS row, collapsing the contacts and call-log rows first.
        sms_view1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (address_view2.getVisibility() == View.VISIBLE) {
                    address_view2.setVisibility(View.GONE);
                    AnimationUtil.backAnimation1(address_view1);
                    AnimationUtil.backAnimation2(address_view2);
                    icon1.setImageResource(R.drawable.index_act_active_icon1);
                    text1.setTextColor(Color.parseColor("#ffffff"));
                    address_view2_isShow = false;
                }
                if (call_log_view2.getVisibility() == View.VISIBLE) {
                    call_log_view2.setVisibility(View.GONE);
                    AnimationUtil.backAnimation1(call_log_view1);
                    AnimationUtil.backAnimation2(call_log_view2);
                    icon2.setImageResource(R.drawable.index_act_active_icon2);
                    text2.setTextColor(Color.parseColor("#ffffff"));
                    call_log_view2_isShow = false;
                }
                int s = 0;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mLastX_sms = event.getRawX();

                        break;
                    case MotionEvent.ACTION_UP:
                        float deltax = event.getRawX() - mLastX_sms;
                        if (!sms_view2_isShow) {
                            // More than a fifth of the container width to the right opens the SMS
                            // row.
                            if (deltax > sms_view.getWidth() / 5) {
                                AnimationUtil.showAnimation1(sms_view1, sms_view);
                                AnimationUtil.showAnimation2(sms_view2, sms_view);
                                sms_view2.setVisibility(View.VISIBLE);
                                icon3.setImageResource(R.drawable.index_gesture_backup_icon3);
                                text3.setTextColor(Color.parseColor("#30bd9a"));
                                sms_view2_isShow = true;
                            } else {
                                if (deltax > -1) {
                                    // Tap window of (-1, 10) px opens the SMS backup screen with
                                    // the note time and count.
                                    if (deltax < 10) {
                                        if (loginModel.user != null) {
                                            Intent intent = new Intent(HomeActivity.this, BackUpSmsActivity.class);
                                            intent.putExtra("sms_backup_time", loginModel.user.backup.note);
                                            intent.putExtra("sms_backup_num", loginModel.user.backup.note_num);
                                            startActivityForResult(intent, 0);
                                        }
                                    } else {
                                        AnimationUtil.backAnimation1(sms_view1);
                                        AnimationUtil.backAnimation2(sms_view2);
                                    }
                                }
                                if (sms_view2.getVisibility() == View.VISIBLE) {
                                    AnimationUtil.backAnimation1(sms_view1);
                                    AnimationUtil.backAnimation2(sms_view2);
                                }
                                sms_view2.setVisibility(View.GONE);
                                icon3.setImageResource(R.drawable.index_act_active_icon3);
                                text3.setTextColor(Color.parseColor("#ffffff"));

                            }
                        } else {
                            // Any release on an open SMS row closes it; the animation depends on
                            // whether the drag went 10 px or more to the left.
                            sms_view2_isShow = false;
                            if (deltax > -10) {
                                AnimationUtil.backAnimation1(sms_view1);
                                AnimationUtil.backAnimation2(sms_view2);
                            } else {
                                AnimationUtil.backAnimation3(sms_view1);
                                AnimationUtil.backAnimation2(sms_view2);
                            }
                            sms_view2.setVisibility(View.GONE);
                            icon3.setImageResource(R.drawable.index_act_active_icon3);
                            text3.setTextColor(Color.parseColor("#ffffff"));
                        }
                        mLastX_sms = event.getRawX();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float deltaX = event.getRawX() - mLastX_sms;
                        int width = 0;
                        if (deltaX < 0) {
                            if (sms_view1.getLeft() > 0) {
                                float deltaX_ = (mLastX_sms - event.getRawX());
                                if (sms_view2.getVisibility() == View.GONE) {
                                    deltaX_ = 0;
                                } else {
                                    width = sms_view.getWidth() / 5 * 2;
                                    // Once the leftward drag reaches the full two fifths, the base
                                    // and the drag both drop to zero, so the row sits flush. For a
                                    // 500 px container, a 230 px drag gives margin 0 and button
                                    // width 0.
                                    if (deltaX_ >= width) {
                                        deltaX_ = 0;
                                        width = 0;
                                    }
                                }
                                s = (int) deltaX_;
                                if (s > sms_view.getWidth() / 5 * 2) {
                                    s = sms_view.getWidth() / 5 * 2;
                                }
                                if (s < 10) {
                                    s = 0;
                                }
                                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                        sms_view1.getWidth(), sms_view1.getHeight());
                                lp.setMargins(width - s, 0, 0, 0);
                                sms_view1.setLayoutParams(lp);
                                ViewGroup.LayoutParams param = sms_view2.getLayoutParams();
                                param.width = width - s;
                                sms_view2.setLayoutParams(param);

                            }
                        } else if (deltaX > 0) {
                            // A rightward drag shifts the row and widens the button by the same
                            // capped amount.
                            s = (int) deltaX;
                            if (s > sms_view.getWidth() / 5 * 2) {
                                s = sms_view.getWidth() / 5 * 2;
                            }
                            if (s < 10) {
                                s = 0;
                            }

                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                    sms_view1.getWidth(), sms_view1.getHeight());
                            lp.setMargins(s, 0, 0, 0);
                            sms_view1.setLayoutParams(lp);
                            sms_view2.setVisibility(View.VISIBLE);
                            ViewGroup.LayoutParams param = sms_view2.getLayoutParams();
                            param.width = s;
                            sms_view2.setLayoutParams(param);
                        }
                        break;
                    default:
                        break;

                }
                // False lets the clickable view's own touch handling run alongside this listener,
                // as for the call-log row.
                return false;
            }
        });

        // Visible only when the user has already clocked in. It opens the check-in screen with
        // request code 0, so returning reloads the user info and the clock state.
        clock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this, CheckInActivity.class);
                startActivityForResult(intent, 0);
                closeShowView();
            }
        });

        // Visible only when the user has not clocked in. The reply arrives under
        // ApiInterface.CLOCK and shows when the next clock-in is allowed.
        clock2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginModel.clockIn();
            }
        });

        // Opens a two-choice dialog for the new avatar source. Touching outside the dialog does
        // not cancel it. The choices use request codes 1 (camera) and 2 (gallery), which
        // onActivityResult handles.
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                View view = LayoutInflater.from(HomeActivity.this).inflate(
                        R.layout.register_photo_dialog, null);
                dialog = new Dialog(HomeActivity.this, R.style.dialog);
                dialog.setContentView(view);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();

                LinearLayout photoA = (LinearLayout) view.findViewById(R.id.register_photoA);
                LinearLayout photoB = (LinearLayout) view.findViewById(R.id.register_photoB);

                // 拍照
                photoA.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                        // 调用照相机
                        Intent intent = new Intent(
                                MediaStore.ACTION_IMAGE_CAPTURE);
                        startActivityForResult(intent, 1);
                    }
                });
                // 从系统相册中选择
                photoB.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                        // ACTION_PICK on the external images URI returns the chosen image's
                        // content URI, which onActivityResult resolves to a file path.
                        Intent picture = new Intent(Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(picture, 2);
                    }
                });
            }
        });

        // The user-info reply routes to setInfo; until it arrives, the setting button and row taps
        // do nothing that needs the user.
        loginModel.getUserInfo();
        loginModel.picture_delist();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Must run only after the user has loaded: it reads loginModel.user and its backup fields
     * without null checks, and is reached only from the USERINFO reply.
     */
    private void setInfo() {
        if (loginModel.user.clock_in == true) {
            clock.setVisibility(View.VISIBLE);
            clock2.setVisibility(View.GONE);
        } else {
            clock.setVisibility(View.GONE);
            clock2.setVisibility(View.VISIBLE);
        }
        // Shows the email when the nickname is null or empty.
        if (loginModel.user.nick_name == null || loginModel.user.nick_name.equals("")) {
            name.setText(loginModel.user.email);
        } else {
            name.setText(loginModel.user.nick_name);
        }
        // Shows the no_avatar drawable while the photo URL loads or if none is available.
        avatar.setImageWithURL(this, loginModel.user.photo, R.drawable.no_avatar);

        // A stored time of 0 means that type was never backed up. Any other value is read by
        // Date(long) as epoch milliseconds and shown to the hour in the device's time zone.
        if (0 == loginModel.user.backup.address) {
            address_last_time.setText("未备份");
        } else {
            Date date = new Date(loginModel.user.backup.address);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH时");
            String address_time = format.format(date);
            address_last_time.setText(address_time);
        }
        // Call-log backup time comes from the `record` field.
        if (0 == loginModel.user.backup.record) {
            call_log_last_time.setText("未备份");
        } else {
            Date date = new Date(loginModel.user.backup.record);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH时");
            String record_time = format.format(date);
            call_log_last_time.setText(record_time);
        }
        // SMS backup time comes from the `note` field.
        if (0 == loginModel.user.backup.note) {
            sms_last_time.setText("未备份");
        } else {
            Date date = new Date(loginModel.user.backup.note);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH时");
            String note_time = format.format(date);
            sms_last_time.setText(note_time);
        }
        // Photo backup time comes from the `picture` field.
        if (0 == loginModel.user.backup.picture) {
            photo_last_time.setText("未备份");
        } else {
            Date date = new Date(loginModel.user.backup.picture);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH时");
            String photo_time = format.format(date);
            photo_last_time.setText(photo_time);
        }
    }

    @Override
    public void OnMessageResponse(String url, JSONObject jo, AjaxStatus status) throws JSONException {
        // Dispatches on the URL's suffix; any URL not listed here is ignored.
        if (url.endsWith(ApiInterface.USERINFO)) {
            setInfo();
        } else if (url.endsWith(ApiInterface.ADDRESS_UPLOAD)) {
            // Upload succeeded: a toast, then the spinner is swapped back for the last-time text.
            // That text keeps the old time; only a user-info reload rewrites it.
            ToastView toast = new ToastView(getApplicationContext(), "上传成功");
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            address_cycle.setVisibility(View.GONE);
            address_last_time.setVisibility(View.VISIBLE);
        } else if (url.endsWith(ApiInterface.RECORD_UPLOAD)) {
            ToastView toast = new ToastView(getApplicationContext(), "上传成功");
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            call_log_cycle.setVisibility(View.GONE);
            call_log_last_time.setVisibility(View.VISIBLE);
        } else if (url.endsWith(ApiInterface.NOTE_UPLOAD)) {
            ToastView toast = new ToastView(getApplicationContext(), "上传成功");
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            sms_cycle.setVisibility(View.GONE);
            sms_last_time.setVisibility(View.VISIBLE);
        } else if (url.endsWith(ApiInterface.CLOCK)) {
            // Reads next_time from the reply's result object and shows it in the toast.
            String next_time = jo.optJSONObject("result").getString("next_time");
            ToastView toast = new ToastView(getApplicationContext(), next_time + "之后可以再次签到");
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * 收起展开的视图
     */
    private void closeShowView() {
        // Collapses whichever rows are open, animating each back and resetting its icon, label and
        // open flag. Rows already hidden are left as they are, so calling this twice is harmless.
        if (address_view2.getVisibility() == View.VISIBLE) {
            address_view2.setVisibility(View.GONE);
            AnimationUtil.backAnimation1(address_view1);
            AnimationUtil.backAnimation2(address_view2);
            icon1.setImageResource(R.drawable.index_act_active_icon1);
            text1.setTextColor(Color.parseColor("#ffffff"));
            address_view2_isShow = false;
        }
        if (call_log_view2.getVisibility() == View.VISIBLE) {
            call_log_view2.setVisibility(View.GONE);
            AnimationUtil.backAnimation1(call_log_view1);
            AnimationUtil.backAnimation2(call_log_view2);
            icon2.setImageResource(R.drawable.index_act_active_icon2);
            text2.setTextColor(Color.parseColor("#ffffff"));
            call_log_view2_isShow = false;
        }
        if (sms_view2.getVisibility() == View.VISIBLE) {
            sms_view2.setVisibility(View.GONE);
            AnimationUtil.backAnimation1(sms_view1);
            AnimationUtil.backAnimation2(sms_view2);
            icon3.setImageResource(R.drawable.index_act_active_icon3);
            text3.setTextColor(Color.parseColor("#ffffff"));
            sms_view2_isShow = false;
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A re-delivered intent carrying CLEAR_TOP restarts the app at SplashActivity in a fresh
        // task and closes this screen. CLEAR_TASK only takes effect together with NEW_TASK, hence
        // both flags.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            Intent it = new Intent(this, SplashActivity.class);
            it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(it);
            finish();
        }
    }

    /**
     * 导出地址本
     */
    public void exportAddress() {
        // New model instances on every call replace the earlier ones. The upload model is
        // registered here so its reply reaches OnMessageResponse.
        addressModel = new AddressModel(this);
        addressUploadModel = new AddressUploadModel(this);
        addressUploadModel.addResponseListener(this);
        new Thread() {

            @Override
            public void run() {
                super.run();

                // Reading contacts runs on this worker thread to keep the main thread free; the
                // result reaches the UI only through handler codes 0 and 1.
                boolean isContainAddress = addressModel.getContact();
                if (isContainAddress) {
                    Message msg = new Message();
                    msg.what = 0;
                    handler.sendMessage(msg);
                } else {
                    Message msg = new Message();
                    msg.what = 1;
                    handler.sendMessage(msg);

                }
            }
        }.start();

    }

    /**
     * 导出通话记录
     */
    public void exportCallLog() {
        // Mirrors exportAddress for the call log, reporting through handler codes 2 and 3.
        callLogModel = new CallLogModel(this);
        callLogUploadModel = new CallLogUploadModel(this);
        callLogUploadModel.addResponseListener(this);

        new Thread() {

            public void run() {
                super.run();

                boolean isContainCallLog = callLogModel.getCall();
                if (isContainCallLog) {
                    Message msg = new Message();
                    msg.what = 2;
                    handler.sendMessage(msg);
                } else {
                    Message msg = new Message();
                    msg.what = 3;
                    handler.sendMessage(msg);

                }
            }
        }.start();

    }

    /**
     * 导出短信
     */
    public void exportSms() {
        // Like the other exports, but creating the SMS file can throw. Any exception is logged and
        // reported as code 6, so the spinner is always stopped.
        smsModel = new SmsModel(this);
        smsUploadModel = new SmsUploadModel(this);
        smsUploadModel.addResponseListener(this);
        new Thread() {

            public void run() {
                super.run();
                try {
                    boolean isContainSms = smsModel.createFile();
                    if (isContainSms) {
                        Message msg = new Message();
                        msg.what = 4;
                        handler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        msg.what = 5;
                        handler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Message msg = new Message();
                    msg.what = 6;
                    handler.sendMessage(msg);
                }
            }
        }.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 covers the settings, photo, per-type backup and check-in screens; the
        // user info is reloaded after any of them, whatever the result code.
        if (requestCode == 0) {
            loginModel.getUserInfo();
        }
        if (resultCode == RESULT_OK) {
            // The camera branch checks for mounted external storage before it writes temp.jpg
            // under FILEPATH.
            if (requestCode == 1) { // 如果是直接从相机获取
                // Returns before writing anything when external storage is not mounted.
                String sdStatus = Environment.getExternalStorageState();
                if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
                    ToastView toast = new ToastView(getApplicationContext(), "sdcard无效或没有插入!");
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }
                // The camera's thumbnail from the "data" extra.
                Bitmap bitmap = (Bitmap) data.getExtras().get("data"); //将data中的信息流解析为Bitmap类型

                FileOutputStream out = null;
                if (fileDir == null) {
                    fileDir = new File(ApiInterface.FILEPATH);
                    if (!fileDir.exists()) {
                        fileDir.mkdirs();
                    }
                }
                // Any old temp.jpg is deleted before the new image is written.
                String strFileName = ApiInterface.FILEPATH + "temp.jpg";
                file = new File(strFileName);
                if (file.exists()) {
                    file.delete();
                }

                try {
                    out = new FileOutputStream(strFileName);
                    // The thumbnail is passed through Utils.scaleBitmap with 250 and then written
                    // as JPEG at quality 100.
                    bitmap = Utils.scaleBitmap(bitmap, 250);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);// 把数据写入文件
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    // Flushes and closes the stream only if it was opened; an IOException here is
                    // logged and does not stop the flow.
                    try {
                        if (out != null) {
                            out.flush();
                            out.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // The avatar view shows the new image at once, before the upload finishes.
                avatar.setImageBitmap(bitmap);

                // The bitmap is read back from the view and written to temp.jpg a second time. The
                // cast assumes the view's drawable is a BitmapDrawable.
                Bitmap avatar_bitmap = ((BitmapDrawable) avatar.getDrawable()).getBitmap();

                out = null;
                if (fileDir == null) {
                    fileDir = new File(ApiInterface.FILEPATH);
                    if (!fileDir.exists()) {
                        fileDir.mkdirs();
                    }
                }
                file = new File(strFileName);
                if (file.exists()) {
                    file.delete();
                }

                try {
                    out = new FileOutputStream(strFileName);
                    avatar_bitmap = Utils.scaleBitmap(avatar_bitmap, 250);
                    avatar_bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);// 把数据写入文件
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (out != null) {
                            out.flush();
                            out.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Uploads the rewritten temp.jpg as the new avatar through LoginModel.
                File uploadfile = new File(strFileName);
                loginModel.change_avatar(uploadfile, "");

            } else if (requestCode == 2) { // 如果是从系统相册进来
                if (fileDir == null) {
                    fileDir = new File(ApiInterface.FILEPATH);
                    if (!fileDir.exists()) {
                        fileDir.mkdirs();
                    }
                }
                // Resolves the picked content URI to a file path through the DATA column. A null
                // cursor, missing column, empty result or null path each end the flow with nothing
                // uploaded.
                Uri selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = this.getContentResolver().query(selectedImage,
                        filePathColumn, null, null, null);
                if (cursor == null) {
                    return;
                }
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String picturePath = columnIndex < 0 || cursor.isAfterLast() ? null : cursor.getString(columnIndex);
                cursor.close();
                if (picturePath == null) {
                    return;
                }
                file = new File(picturePath);

                Bitmap bitmap = null;
                FileOutputStream out = null;
                String strFileName = ApiInterface.FILEPATH + "/temp.jpg";
                File tempfile = new File(strFileName);
                // Creates the temp file if it is absent; a failure is only logged, and the stream
                // open below reports its own error.
                if (!tempfile.exists()) {
                    try {
                        tempfile.createNewFile();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                try {
                    out = new FileOutputStream(strFileName);
                    // Decodes the chosen picture at full size. If it cannot be decoded, the return
                    // still runs the finally block, so the stream is closed.
                    bitmap = BitmapFactory.decodeFile(picturePath);
                    if (bitmap == null) {
                        return;
                    }
                    // The gallery image is passed through Utils.scaleBitmap with 400, where the
                    // camera path uses 250, before the first write.
                    bitmap = Utils.scaleBitmap(bitmap, 400);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);// 把数据写入文件
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (out != null) {
                            out.flush();
                            out.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // The view shows the chosen image; its bitmap is then read back for the second
                // write.
                avatar.setImageBitmap(bitmap);

                Bitmap avatar_bitmap = ((BitmapDrawable) avatar.getDrawable()).getBitmap();

                out = null;
                if (fileDir == null) {
                    fileDir = new File(ApiInterface.FILEPATH);
                    if (!fileDir.exists()) {
                        fileDir.mkdirs();
                    }
                }
                strFileName = ApiInterface.FILEPATH + "temp.jpg";
                file = new File(strFileName);
                if (file.exists()) {
                    file.delete();
                }

                try {
                    out = new FileOutputStream(strFileName);
                    // The second write uses 250 for both sources before the upload.
                    avatar_bitmap = Utils.scaleBitmap(avatar_bitmap, 250);
                    avatar_bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);// 把数据写入文件
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (out != null) {
                            out.flush();
                            out.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                File uploadfile = new File(strFileName);
                // Sends temp.jpg as the new avatar, the same way as the camera path.
                loginModel.change_avatar(uploadfile, "");
            }
        }
    }

}
