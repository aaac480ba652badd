/*
 * Sends GET and POST requests through one shared asynchronous HTTP client. Each call first turns
 * the path into a full server URL. It then either sends the request or, when no network is
 * connected, reports a failure at once without sending anything. The static block sets up the
 * client once, when the class loads.
 */
package com.zaltatia.youkangbaby.tools;

import com.zaltatia.youkangbaby.MyApp;
import com.zaltatia.youkangbaby.exception.NotNetwrokException;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.HashMap;
import java.util.concurrent.Executors;

public class HttpUtil {

	private static AsyncHttpClient client = new AsyncHttpClient();

	public static final HashMap<String, Object> hashMap = new HashMap<String, Object>();

	static {
		Out.println("HttpUtil.static...");
		// Response timeout of 20 seconds, connect timeout of 10 seconds, a cached thread pool, and
		// the app's user agent.
		client.setTimeout(20000);
		client.setConnectTimeout(10000);
		client.setThreadPool(Executors.newCachedThreadPool());
		client.setUserAgent(MyApp.getUserAgent());
	}

	public static void get(String url, ResponseHandlerInterface responseHandler) {
		url = HttpTool.toServerUrl(url);
		Out.println("HttpUtil.get.url:" + url);
		// When offline, it sends message 1 to the app handler, then calls onFailure with status
		// -1000, no headers, a message text and a NotNetwrokException. The cast throws
		// ClassCastException unless the handler is a TextHttpResponseHandler.
		if (!SmallTools.isNetworkConnected(MyApp.getApp())) {
			MyApp.handler.sendEmptyMessage(1);
			((TextHttpResponseHandler) responseHandler).onFailure(-1000, null,
					"网络连接不可用", new NotNetwrokException("没有可用的网络连接，请检查网络."));
		} else {
			client.get(url, responseHandler);
		}
	}

	public static void post(String url, RequestParams params,
			ResponseHandlerInterface responseHandler) {
		// Same offline check and failure report as get; when connected, params are sent with the
		// request.
		url = HttpTool.toServerUrl(url);
		Out.println("HttpUtil.post.url:" + url);
		if (!SmallTools.isNetworkConnected(MyApp.getApp())) {
			MyApp.handler.sendEmptyMessage(1);
			((TextHttpResponseHandler) responseHandler).onFailure(-1000, null,
					"网络连接不可用", new NotNetwrokException("没有可用的网络连接，请检查网络."));
		} else {
			client.post(url, params, responseHandler);
		}
	}

	public static AsyncHttpClient getClient() {
		return client;
	}

}
