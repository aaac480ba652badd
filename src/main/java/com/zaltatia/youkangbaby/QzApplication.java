/*
 * Application subclass with the same startup path as MyApp: it restores the saved user and sets
 * isLogin, captures screen metrics, configures ImageLoader and initialises RongIM. It differs in
 * three ways: the disk cache is 50 MiB, the library's default downloader fetches image URIs
 * exactly as given, and getServerUrl() returns null.
 */
package com.zaltatia.youkangbaby;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.zaltatia.youkangbaby.model.UserInfo;
import com.zaltatia.youkangbaby.tools.ConfigPhone;
import com.zaltatia.youkangbaby.tools.ObjectTool;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import io.rong.imkit.RongIM;

public class QzApplication extends Application {
	/**
	 * Assigned in onCreate; logout() passes it to ConfigPhone.getSp, so logout may run only after
	 * startup.
	 */
	private  static QzApplication app;
	public static DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();
	public static UserInfo user=new UserInfo();
	public static boolean isLogin =false;
	public static DisplayMetrics dm = new DisplayMetrics();
	public static UserInfo getUserInfo(){
		return user;
	}
	public static QzApplication getApp(){
		return app;
	}
	public static void  logout(){
		isLogin =false;
		// A new UserInfo object, so references taken earlier from getUserInfo() still hold the old
		// user.
		user = new UserInfo();
		ConfigPhone.getSp(app).edit().clear().commit();
	}
	@Override
	public void onCreate() {
		super.onCreate();
		app=this;
		ObjectTool.getObject(user);
		// An id that is empty, null or the text "null" leaves isLogin false.
		if(!TextUtils.isEmpty(user.getId())&&!"null".equals(user.getId())){
			isLogin=true;
		}
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		
		ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(this);
		config.threadPriority(Thread.NORM_PRIORITY - 2);  
		config.denyCacheImageMultipleSizesInMemory();  
		config.diskCacheFileNameGenerator(new Md5FileNameGenerator());  
		config.diskCacheSize(50 * 1024 * 1024); // 50 MiB
		config.tasksProcessingOrder(QueueProcessingType.LIFO);
		ImageLoader.getInstance().init(config.build());
		
		RongIM.init(this);
	}
	
	/**
	 * Returns null without any lookup.
	 */
	public static String getServerUrl(){	
		return null;
	}
}
