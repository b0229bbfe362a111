/*
 * Sends cloud search, detail search and reverse geocoding requests as asynchronous GETs and
 * reports each outcome to one CloudListener. A request method records its kind in requestType,
 * buildRequestUrl adds the token, phone info and signature, and sendRequest hands the URL to the
 * HTTP client with a CloudResponseHandler bound to this client. parseResponse and notifyListener
 * both pick the callback from requestType, so the kind set by the latest request decides how any
 * response is delivered. The listener must be set before a request is made. Every callback runs
 * under lock, so a concurrent setCloudListener cannot swap the listener mid-call.
 */
package com.baidu.platform.comjni.map.cloud;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.cloud.CloudListener;
import com.baidu.mapapi.cloud.CloudRgcResult;
import com.baidu.mapapi.cloud.CloudSearchResult;
import com.baidu.mapapi.cloud.DetailSearchResult;
import com.baidu.mapapi.http.AsyncHttpClient;
import com.baidu.mapapi.http.HttpClient;
import com.baidu.platform.comjni.util.AppMD5;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudSearchClient implements ICloudCenter {

	/**
	 * Guards listener: it is held while the listener is replaced and during every callback.
	 */
	protected final Lock lock = new ReentrantLock();
	private CloudListener listener;
	private int requestType;
	Handler mainHandler;
	String url;
	private AsyncHttpClient httpClient;
	private boolean useToken = true;
	private boolean useSign = true;

	public CloudSearchClient() {
		httpClient = new AsyncHttpClient();
		mainHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Reports a failure that has no body: an empty result of the current kind carries only the
	 * status, such as -4 for a missing token or -1 for unparsable JSON. An unknown requestType
	 * reports nothing.
	 */
	private void notifyListener(int status) {
		switch (requestType) {
		case 10001: // cloud search
			final CloudSearchResult result1 = new CloudSearchResult();
			lock.lock();
			try {
				listener.onGetSearchResult(result1, status);
			} finally {
				lock.unlock();
			}

			break;
		case 10002: // detail search

			final DetailSearchResult result2 = new DetailSearchResult();
			lock.lock();

			try {
				listener.onGetDetailSearchResult(result2, status);
			} finally {
				lock.unlock();
			}

			break;
		case 10003: // reverse geocoding
			final CloudRgcResult result3 = new CloudRgcResult();
			lock.lock();
			try {
				listener.onGetCloudRgcResult(result3, status);
			} finally {
				lock.unlock();
			}

			break;
		default:
			break;
		}

	}

	final boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/**
	 * A null URL means buildRequestUrl rejected the input, so false is returned and no request is
	 * made.
	 */
	private boolean sendRequest(String url) {
		if (url == null) {
			return false;
		}

		httpClient.get(url, new CloudResponseHandler(this));
		return true;
	}

	/**
	 * Example with useToken: "...?q=a" becomes "...?q=a&token=T" plus phone info, then gets
	 * "&sign=S" appended. S is computed over the encoded query built so far, so the signature
	 * covers every parameter before it. Appending with '&' expects the input to already carry a
	 * query.
	 */
	private String buildRequestUrl(String url) {
		if (url == null || url.equals("")) {
			return null;
		}
		String requestUrl = null;
		String token = HttpClient.getAuthToken();
		// This fails before any network call: the listener hears -4 on the caller's thread, and
		// then the request method returns false.
		if (token == null) {
			notifyListener(-4);
			return null;
		}
		if (useToken) {
			requestUrl = url + "&token=" + AppMD5.encodeUrlParamsValue(token);
		} else {
			requestUrl = url;
		}
		requestUrl += HttpClient.getPhoneInfo();
		if (useSign) {

			String sign = AppMD5.getSignMD5String(Uri.parse(requestUrl)
					.buildUpon().build().getEncodedQuery());
			requestUrl += "&sign=" + sign;
		}
		return requestUrl;
	}

	/**
	 * A field-level parse failure is only logged; the listener still gets the partly filled result
	 * with whatever status it parsed.
	 */
	final void parseResponse(String response) {
		JSONObject jsObject = null;
		try {
			jsObject = new JSONObject(response);
		} catch (JSONException e) {
			e.printStackTrace();
			notifyListener(-1);
			return;
		}

		switch (requestType) {
		case 10001: // cloud search
			final CloudSearchResult result1 = new CloudSearchResult();
			try {
				result1.parseFromJSON(jsObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			lock.lock();
			try {
				listener.onGetSearchResult(result1, result1.status);
			} finally {
				lock.unlock();
			}

			break;
		case 10002: // detail search

			final DetailSearchResult result2 = new DetailSearchResult();
			try {
				result2.parseFromJSON(jsObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			lock.lock();

			try {
				listener.onGetDetailSearchResult(result2, result2.status);
			} finally {
				lock.unlock();
			}

			break;
		case 10003: // reverse geocoding

			final CloudRgcResult result3 = new CloudRgcResult();
			try {
				result3.parseFromJSON(jsObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			lock.lock();
			try {
				listener.onGetCloudRgcResult(result3, result3.status);
			} finally {
				lock.unlock();
			}

			break;
		default:
			break;
		}

	}

	@Override
	public void setCloudListener(CloudListener listener) {
		lock.lock();
		this.listener = listener;
		lock.unlock();
	}

	@Override
	public boolean requestSearch(String url) {
		// Search and detail search go without the token; only reverse geocoding sets useToken back
		// to true.
		requestType = 10001;
		useToken=false;
		return sendRequest(buildRequestUrl(url));

	}

	@Override
	public boolean requestDetailSearch(String url) {
		requestType = 10002;
		useToken=false;
		return sendRequest(buildRequestUrl(url));
	}

	@Override
	public boolean requestRgc(String url) {
		requestType = 10003;
		useToken=true;
		return sendRequest(buildRequestUrl(url));
	}

}
