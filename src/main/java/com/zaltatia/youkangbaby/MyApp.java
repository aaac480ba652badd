/*
 * Application subclass that, at startup, restores the saved user and sets the login flag, captures
 * the screen metrics, configures the shared ImageLoader and initialises RongIM. Its downloader
 * passes every network image URI through HttpTool.toServerUrl before fetching it. The static
 * fields and accessors make this state reachable from anywhere, but app, and so logout() and
 * getUserAgent(), can be used only after onCreate has run. The static handler limits the
 * no-network toast, so repeated SHOW messages within three seconds display it once.
 */
package com.zaltatia.youkangbaby;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.zaltatia.youkangbaby.model.UserInfo;
import com.zaltatia.youkangbaby.tools.ConfigPhone;
import com.zaltatia.youkangbaby.tools.HttpTool;
import com.zaltatia.youkangbaby.tools.ObjectTool;
import com.zaltatia.youkangbaby.tools.Out;
import com.zaltatia.youkangbaby.tools.ToastUtils;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.io.InputStream;

import io.rong.imkit.RongIM;

public class MyApp extends Application {
	/**
	 * Set in onCreate and null before the platform creates the application, so static helpers that
	 * pass it as a Context must not run earlier.
	 */
	private  static MyApp app;
	public static DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();
	/**
	 * logout() replaces this object rather than clearing it, so a reference taken earlier from
	 * getUserInfo() keeps the old user's data.
	 */
	public static UserInfo user=new UserInfo();
	public static boolean isLogin =false;
	/**
	 * Filled once in onCreate from the default display; nothing here refreshes it afterwards.
	 */
	public static DisplayMetrics dm = new DisplayMetrics();
	public static UserInfo getUserInfo(){
		return user;
	}
	public static MyApp getApp(){
		return app;
	}
	/**
	 * Resets the in-memory login state and clears every entry of the preferences returned by
	 * ConfigPhone.getSp(app); commit() writes synchronously before returning.
	 */
	public static void  logout(){
		isLogin =false;
		user = new UserInfo();
		ConfigPhone.getSp(app).edit().clear().commit();
	}
	/**
	 * Order matters here: app is assigned before anything that may call getApp(), and the user is
	 * loaded before isLogin is derived from its id.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		Out.isPrint=true;
		app=this;
		ObjectTool.getObject(user);
		// An empty or null id, or the literal text "null", counts as no id; any other id marks the
		// user as logged in.
		if(!TextUtils.isEmpty(user.getId())&&!"null".equals(user.getId())){
			isLogin=true;
		}
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		
		ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(this);
		// NORM_PRIORITY is 5, so loader threads run at priority 3, below normal work.
		config.threadPriority(Thread.NORM_PRIORITY - 2);  
		config.denyCacheImageMultipleSizesInMemory();  
		config.diskCacheFileNameGenerator(new Md5FileNameGenerator());  
		config.diskCacheSize(500 * 1024 * 1024); // 500 MiB
		// LIFO serves the most recent request first, e.g. rows just scrolled into view load before
		// rows that have already left the screen.
		config.tasksProcessingOrder(QueueProcessingType.LIFO);
		// Images come from the server set by getServerUrl(), as every request does.
		config.imageDownloader(new BaseImageDownloader(this) {
			@Override
			protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
				// Only network fetches pass through here; each URI is handed to
				// HttpTool.toServerUrl and the result is downloaded by the base implementation.
				return super.getStreamFromNetwork(HttpTool.toServerUrl(imageUri), extra);
			}
		});
		ImageLoader.getInstance().init(config.build());
		
		RongIM.init(this);
	}
	
	/**
	 * Reads the JVM system property server.url and returns null when it was never set.
	 */
	public static String getServerUrl(){	
		return System.getProperty("server.url");
	}
	/**
	 * Builds a throwaway WebView on the application context only to read its default user-agent
	 * string, so it needs app to be set and creates a new WebView on every call.
	 */
	@SuppressWarnings("deprecation")
	public static String getUserAgent() {
		WebView webview = new WebView(app);
		webview.layout(0, 0, 0, 0);
		WebSettings settings = webview.getSettings();
		return settings.getUserAgentString();
	}
	/**
	 * The given drawable resource is shown while loading, for an empty URI and on failure; caching
	 * and EXIF handling match the static options.
	 */
	public static DisplayImageOptions getImageOptions(int showImageOnLoading,
			int showImageForEmptyUri, int showImageOnFail) {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(showImageOnLoading)
				.showImageForEmptyUri(showImageForEmptyUri)
				.showImageOnFail(showImageOnFail)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true).build();
		return options;
	}
	/**
	 * One resource id is used for all three placeholders.
	 */
	public static DisplayImageOptions getImageOptions(int showImage) {
		DisplayImageOptions options = getImageOptions(showImage, showImage,
				showImage);
		return options;
	}
	/**
	 * Same settings as the static options field, but a new instance is built on each call.
	 */
	public static DisplayImageOptions getImageOptions() {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(true).build();
		return options;
	}
	/**
	 * new Handler() binds to the looper of the thread that runs this static initializer. Example:
	 * SHOW at 0 s shows the toast and clears isEnable, SHOW at 1 s is ignored, ENABLE arrives at 3
	 * s, and SHOW at 4 s shows the toast again.
	 */
	public static Handler handler=new Handler(){
		private final int SHOW=1;
		private final int ENABLE=2;
		private boolean isEnable=true;
		public void handleMessage(android.os.Message msg) {
			Out.println("QzApplication:what:"+msg.what+"  :"+isEnable);
			super.handleMessage(msg);
			switch (msg.what) {
			case SHOW:
				if(isEnable){
					ToastUtils.showMsg("没有可用的网络连接，请检查网络.");
					isEnable=false;
					handler.sendEmptyMessageDelayed(ENABLE, 3000);
				}
				break;
			case ENABLE:
				isEnable=true;
				break;
			default:
				break;
			}
		};
	};
}
