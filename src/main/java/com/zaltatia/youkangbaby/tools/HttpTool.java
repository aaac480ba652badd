/*
 * Holds the server's endpoint addresses and sends requests to them. Callers build an Apache
 * request object with getHttpUriRequest or the multipart helpers and pass it to request. request
 * points it at the configured server, checks the network and hands it to a shared thread pool.
 * execute replays the method, URI and body on an HttpURLConnection and reads the whole answer into
 * memory. The outcomes it handles reach the ResultInterface through a post to the main looper:
 * success gets the body text and failed gets a code and message.
 */
package com.zaltatia.youkangbaby.tools;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zaltatia.youkangbaby.MyApp;
import com.zaltatia.youkangbaby.itf.ResultInterface;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicNameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 访问服务器的地址和请求方法
 */
public class HttpTool {

	/**
	 * Every address below is joined to this at class load. toServerUrl swaps its scheme and host
	 * at send time, so these constants don't change when the server setting does.
	 */
	public static final String HOST = "http://203.0.113.10/";

	// 资讯
	public static final String GET_ZI_XUN_TYPE = HOST + "queryArticleType.do";
	/**
	 * The two %s slots take the type id and then the page number, and pageSize is fixed at 10.
	 */
	public static final String GET_ZI_XUN_LIST = HOST + "queryArticle.do?articleType.id=%s&pageNo=%s&pageSize=10";
	public static final String GET_ZI_XUN_REVIEW = HOST + "queryReview.do?artId=%s";
	public static final String POST_ZI_XUN_REVIEW = HOST + "saveReview.do";
	public static final String GET_AD = HOST + "adInfo.do?id=";

	// 商城
	public static final String GET_SHANG_CHENG = HOST + "queryHome.do";
	public static final String GET_HOT_SHANG_PING = HOST + "queryHot.do?pageNo=%s&pageSize=10";
	/**
	 * Ends in "?", so the caller adds the query parameters itself.
	 */
	public static final String POST_SEARCH_SHANG_PING = HOST + "queryCommodity.do?";
	public static final String GET_COMMODITY_DETAIL = HOST + "queryCommodityDetail.do?id=%s";
	public static final String QUERYCOMMODITYTYPE = HOST + "queryCommodityType.do?pageNo=%s&pageSize=10";
	public static final String GET_SHANG_PING_LIST = HOST + "queryTypeCommodity.do?commodityType.id=%s&pageNo=%s&pageSize=10";
	public static final String GET_PROMOTION_LIST = HOST + "queryPromotionCommodity.do?commodityPromotion.id=%s&pageNo=%s&pageSize=10";
	public static final String ADD_FAVORITE = HOST + "addFavorite.do";
	public static final String CANCEL_FAVORITE = HOST + "delFavorite.do";

	// 购买
	public static final String GET_SHOPPING_CART = HOST + "queryCart.do?userId=%s";
	public static final String ADD_SHOPPING_CART = HOST + "saveCart.do";
	public static final String GET_ADDRESS = HOST + "queryAddress.do?userId=%s";
	public static final String DEL_ADDRESS = HOST + "delAddress.do?id=%s";
	public static final String EIT_ADDRESS = HOST + "saveAddress.do";
	public static final String GET_EXPRESS_TYPE = HOST + "queryExpress.do?userId=%s";
	public static final String POST_ORDER = HOST + "saveOrder.do";
	public static final String GET_ORDER = HOST + "queryOrder.do?userId=%s";
	public static final String COUPON_LIST = HOST + "queryCoupon.do?";
	public static final String GET_COUPON = HOST + "getCoupon.do";
	public static final String MY_COUPON_LIST = HOST + "queryMyCoupon.do";
	public static final String GET_MY_FAVORITE = HOST + "queryFavorite.do?pageNo=%s&userId=%s";
	public static final String GET_MY_CREDIT = HOST + "queryScore.do?pageNo=%s&userId=%s";

	// 活动
	public static final String GET_CAN_JIA_ACTIVITY = HOST + "queryApplyActivity.do?pageNo=%s&userId=%s";
	public static final String GET_XING_QU_ACTIVITY = HOST + "queryInterestActivity.do?pageNo=%s&userId=%s";
	/**
	 * This and the next three fill their slots with the activity id first and the user id second.
	 */
	public static final String ADD_CAN_JIA = HOST + "addApply.do?activity.id=%s&userId=%s";
	public static final String DEL_CAN_JIA = HOST + "delApply.do?activity.id=%s&userId=%s";
	public static final String ADD_XIN_QU = HOST + "addInterest.do?activity.id=%s&userId=%s";
	public static final String DEL_XIN_QU = HOST + "delInterest.do?activity.id=%s&userId=%s";

	/**
	 * Creates threads as requests arrive and reuses idle ones, with no upper limit, so parallel
	 * requests don't queue behind each other.
	 */
	private static final ExecutorService pool = Executors.newCachedThreadPool();

	/**
	 * Puts the origin of MyApp.getServerUrl() in place of the scheme and host of an absolute url;
	 * unchanged while the setting is null.
	 */
	public static String toServerUrl(String url) {
		String server = MyApp.getServerUrl();
		int i = url.indexOf("://");
		if (server == null || i < 0) {
			return url;
		}
		// The search starts just past "://" so the scheme's slashes are not taken as the path.
		// With no path, end is -1 and the whole setting is the origin.
		int end = server.indexOf('/', server.indexOf("://") + 3);
		String origin = end < 0 ? server : server.substring(0, end);
		int start = i + 3;
		while (start < url.length() && "/?#".indexOf(url.charAt(start)) < 0) {
			start++;
		}
		return origin + url.substring(start);
	}

	/**
	 * A GET of url, or a POST of params as UTF-8 form fields (values through String.valueOf).
	 * headers is ignored: every caller passes null.
	 */
	public static HttpUriRequest getHttpUriRequest(String url, Map<String, String> headers,
			Map<String, Object> params, String method) {
		// Any other method, null included, gives a GET and ignores params.
		if (!"post".equalsIgnoreCase(method)) {
			return new HttpGet(url);
		}
		HttpPost post = new HttpPost(url);
		if (params != null) {
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			for (Map.Entry<String, Object> e : params.entrySet()) {
				// A null value is sent as the text "null".
				pairs.add(new BasicNameValuePair(e.getKey(), String.valueOf(e.getValue())));
			}
			try {
				post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				// If the encoding fails, the POST goes out with no body.
				e.printStackTrace();
			}
		}
		return post;
	}

	/**
	 * Sends with the no-network toast enabled.
	 */
	public static void request(Context context, HttpUriRequest request, ResultInterface result) {
		request(context, request, result, true);
	}

	/**
	 * Sends request on a worker thread; success gets the body of a 200 answer, failed the code
	 * and message of any other end, both on the main thread. Without a network nothing is sent
	 * and failed gets -1000; showNoNetwork false keeps the no-network toast back.
	 */
	public static void request(Context context, final HttpUriRequest request,
			final ResultInterface result, boolean showNoNetwork) {
		((HttpRequestBase) request).setURI(URI.create(toServerUrl(request.getURI().toASCIIString())));
		Out.println("HttpTool.request.url:" + request.getURI());
		// Checked on the calling thread before any worker is used. Even so, failed runs later
		// through the main looper and never inside this call.
		if (!SmallTools.isNetworkConnected(context)) {
			if (showNoNetwork) {
				MyApp.handler.sendEmptyMessage(1);
			}
			failed(result, -1000, "网络连接不可用");
			return;
		}
		// The request object is shared with the worker from here on, so callers should leave it
		// alone once it is handed over.
		pool.execute(new Runnable() {
			@Override
			public void run() {
				execute(request, result);
			}
		});
	}

	/**
	 * Posts params and one JPEG part per entry of files as multipart form data.
	 */
	public static void postBitmap(Context context, String url, Map<String, String> params,
			Map<String, InputStream> files, ResultInterface result) {
		postFiles(context, url, params, files, "image/jpeg", ".jpg", result);
	}

	/**
	 * Posts params and one PNG part per entry of files ("0", "1", ...) as multipart form data.
	 */
	public static void postBitmapArray(Context context, String url, Map<String, String> params,
			Map<String, InputStream> files, ResultInterface result) {
		postFiles(context, url, params, files, "image/png", ".png", result);
	}

	/**
	 * Multipart form data as a browser sends it: text fields without a type, then the files.
	 */
	private static void postFiles(Context context, String url, Map<String, String> params,
			Map<String, InputStream> files, String mimeType, String suffix, ResultInterface result) {
		// Built from the clock so it is unlikely to appear inside the file bytes it separates.
		String boundary = "----YouKangBaby" + System.currentTimeMillis();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			for (Map.Entry<String, String> e : params.entrySet()) {
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
						+ "\"\r\n\r\n" + e.getValue() + "\r\n").getBytes("UTF-8"));
			}
			for (Map.Entry<String, InputStream> e : files.entrySet()) {
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
						+ "\"; filename=\"" + e.getKey() + suffix + "\"\r\nContent-Type: " + mimeType
						+ "\r\n\r\n").getBytes("UTF-8"));
				byte[] buf = new byte[4096];
				// Each stream is read to its end and left open, so closing it stays with the
				// caller.
				for (int n; (n = e.getValue().read(buf)) > 0;) {
					out.write(buf, 0, n);
				}
				out.write("\r\n".getBytes("UTF-8"));
			}
			// The boundary followed by "--" marks the end of the body.
			out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		} catch (IOException e) {
			// On a read error, the body built so far is still sent.
			e.printStackTrace();
		}
		ByteArrayEntity entity = new ByteArrayEntity(out.toByteArray());
		// execute copies this value into the Content-Type header, which is how the server learns
		// the boundary.
		entity.setContentType("multipart/form-data; boundary=" + boundary + "; charset=UTF-8");
		HttpPost post = new HttpPost(url);
		post.setEntity(entity);
		request(context, post, result);
	}

	private static void execute(HttpUriRequest request, final ResultInterface result) {
		HttpURLConnection conn = null;
		try {
			// The Apache request only carries the method, URI and body. The connection itself is
			// made with HttpURLConnection.
			conn = (HttpURLConnection) new URL(request.getURI().toString()).openConnection();
			// Ten seconds to connect and twenty to read. A timeout is an IOException and ends in
			// failed with code -1.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			conn.setRequestMethod(request.getMethod());
			if (request instanceof HttpEntityEnclosingRequest) {
				HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
				// This has to be set before getOutputStream, or that call throws.
				conn.setDoOutput(true);
				if (entity != null && entity.getContentType() != null) {
					conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
				}
				// A POST with no entity still opens the stream and sends an empty body.
				OutputStream out = conn.getOutputStream();
				if (entity != null) {
					entity.writeTo(out);
				}
				out.close();
			}
			int code = conn.getResponseCode();
			// Only 200 counts as success. Any other code, 201 or 204 included, goes to failed with
			// the server's status line.
			if (code == HttpURLConnection.HTTP_OK) {
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) > 0;) {
					body.write(buf, 0, n);
				}
				in.close();
				// Decoded as UTF-8 whatever charset the response declares.
				final String data = body.toString("UTF-8");
				Out.println("HttpTool.success:" + data);
				// Posted to the main looper so the callback can touch views.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						result.success(data);
					}
				});
			} else {
				failed(result, code, conn.getResponseMessage());
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Every I/O error, including a timeout or an unreachable host, shares code -1 and one
			// fixed message.
			failed(result, -1, "连接服务器失败");
		} finally {
			if (conn != null) {
				// In finally, so the connection is released on success, on an error code and on an
				// exception alike.
				conn.disconnect();
			}
		}
	}

	/**
	 * Runs on either thread. The post means the callback always runs later on the main thread,
	 * never on the caller's stack.
	 */
	private static void failed(final ResultInterface result, final int code, final String msg) {
		Out.println("HttpTool.failed:" + code + " " + msg);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				result.failed(code, msg);
			}
		});
	}
}
