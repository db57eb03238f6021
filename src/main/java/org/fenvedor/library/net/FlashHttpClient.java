package org.fenvedor.library.net;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * One HttpClient shared by all request threads, with connect, read and pool timeouts.
 */
public class FlashHttpClient {
	private static final int TIMEOUT = 15 * 1000;

	private static HttpClient mClient;

	public static synchronized HttpClient getHttpClient() {
		if (mClient == null) {
			PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
			cm.setMaxTotal(20);
			cm.setDefaultMaxPerRoute(10);
			RequestConfig config = RequestConfig.custom()
					.setConnectTimeout(TIMEOUT)
					.setSocketTimeout(TIMEOUT)
					.setConnectionRequestTimeout(TIMEOUT)
					.build();
			mClient = HttpClients.custom()
					.setConnectionManager(cm)
					.setDefaultRequestConfig(config)
					.build();
		}
		return mClient;
	}
}
