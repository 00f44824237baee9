package cc.selmerio.android.util;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Makes the client that the app's GET requests run through.
 */
public class HTTPClient {

	/**
	 * A plain client for http and https, with the platform's certificate and host-name checks.
	 */
	public static HttpClient getNewHttpClient() {
		return new DefaultHttpClient();
	}
}
