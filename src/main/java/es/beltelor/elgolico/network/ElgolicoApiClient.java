/*
 * Provides one lazily created HTTP client, shared by the whole app, that adds
 * CustomApplication.host in front of relative API paths. All requests go through a single
 * AsyncHttpClient whose cookies are kept in a PersistentCookieStore, so session cookies carry over
 * between requests. Callers must obtain it through getInstance, because only that method sets up
 * the cookie store and timeout.
 */
package es.beltelor.elgolico.network;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import es.beltelor.elgolico.CustomApplication;

public class ElgolicoApiClient {
	/**
	 * Stays null until the first getInstance call.
	 */
	private static ElgolicoApiClient instance = null;
	public static final String BASE_URL = CustomApplication.host;
    public PersistentCookieStore cookieStore;

	public AsyncHttpClient client = new AsyncHttpClient();
	/**
	 * Protected so that callers use getInstance; an object built here has no cookie store and the
	 * default timeout.
	 */
	protected ElgolicoApiClient() {
	}

	public static ElgolicoApiClient getInstance(){
        if (instance == null) {
            instance = new ElgolicoApiClient();
            instance.cookieStore = new PersistentCookieStore(CustomApplication.getCustomAppContext());
            instance.client.setCookieStore(instance.cookieStore);

            // The timeout is 30000 ms, which is 30 seconds.
            instance.client.setTimeout(30000);
        }
		return instance;
	}

	public void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		client.get(getAbsoluteUrl(url), params, responseHandler);
	}

	public void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		client.post(getAbsoluteUrl(url), params, responseHandler);
	}

    /**
     * The URL is used as given, without the host prefix, but it still goes through the shared
     * client and its cookies.
     */
    public void getFile(String absoluteURL, BinaryHttpResponseHandler responseHandler) {
        client.get(absoluteURL, responseHandler);
    }

    /**
     * Removes the stored cookies, so later requests carry no session cookies. It relies on
     * getInstance having set cookieStore.
     */
    public void clearCookies() {
        cookieStore.clear();
    }

	private String getAbsoluteUrl(String relativeUrl) {
		// The two parts are joined with no separator added, so paths must start with "/", as in
		// "/api/get_classification".
		return CustomApplication.host + relativeUrl;
	}



}
