package com.braneza.backup.model;

import android.os.Environment;

public class ApiInterface {

    /** The app's private folder for the backup files, which other apps cannot read; set in BackUpApp.onCreate. */
    public static String FILEPATH;
    public static String IMAGEPATH = Environment.getExternalStorageDirectory()+"/BackUp/img/";
	/**
	 * 注册
	 */
	public static String REGISTER = "/user/register"; 
	
	/**
	 * 登录
	 */
	public static String LOGIN = "/user/signin";
	
	/**
	 * 获取密码
	 */
	public static String GETPWD = "/user/getpwd";
	
	/**
	 * 用户资料
	 */
	public static String USERINFO = "/user/info";
	
	/**
	 * 签到
	 */
	
	public static String CLOCK = "/user/clock_in";
	
	/**
	 * 同步通话记录
	 */
	public static String RECORD_UPLOAD = "/record/upload";
	

	/**
	 * 同步通讯录
	 */
	
	public static String ADDRESS_UPLOAD = "/address/upload";
	
	/**
	 * 同步备忘录
	 */
	
	public static String NOTE_UPLOAD = "/note/upload";
	
	/**
	 * 获取通讯录数据
	 */
	public static String ADDRESS_LIST = "/address/list";	
	
	/**
	 * 获取通话记录数据
	 */
	public static String RECORD_LIST = "/record/list";	
	
	/**
	 * 获取备忘录数据
	 */
	public static String NOTE_LIST = "/note/list";	
	
	/**
	 * 取回通讯录数据
	 */
	public static String ADDRESS_DOWNLOAD = "/address/download";	
	
	/**
	 * 取回通话记录数据
	 */
	public static String RECORD_DOWNLOAD = "/record/download";

	/**
	 * 取回备忘录数据
	 */
	public static String NOTE_DOWNLOAD = "/note/download";
	
	/**
	 * 添加图片
	 */
	public static String PICTURE_UPLOAD = "/picture/upload";
	
	/**
	 * 取回图片
	 */
	public static String PICTURE_DOWNLOAD = "/picture/download";
	
	/**
	 * 获取图片
	 */
	public static String PICTURE_LIST = "/picture/list";
	
	/**
	 * 删除图片
	 */
	public static String PICTURE_DELIST = "/picture/delist";
	
	/**
	 * 系统公告
	 */
	public static String ABOUT = "/about/info";
	
	/**
	 * 修改用户手机号
	 */
	public static String USER_CHANGE = "/user/change";

	/**
	 * 修改密码
	 */
	public static String USER_UPDATEPWD = "/user/updatepwd";
	
	/**
	 * 开启通知
	 */
	public static String USER_PUSH = "/user/push";
	
	/**
	 * 开启震动或者声音
	 */
	public static String USER_BEEP = "/user/beep";
}
