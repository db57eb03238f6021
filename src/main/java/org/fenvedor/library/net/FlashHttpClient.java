package org.fenvedor.library.net;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * One HttpClient shared by all request threads, with connect, read and pool timeouts. Plain http
 * only: the platform's own org.apache.http.conn.ssl classes break the library's TLS factory.
 */
public class FlashHttpClient {
	/**
	 * 15 seconds, used as the connect timeout, the socket read timeout and the wait to lease a
	 * pooled connection.
	 */
	private static final int TIMEOUT = 15 * 1000;

	private static HttpClient mClient;

	/**
	 * Synchronized so that threads calling at the same time build only one client and one pool.
	 */
	public static synchronized HttpClient getHttpClient() {
		if (mClient == null) {
			// Only the http scheme is registered, so a request with any other scheme has no socket
			// factory.
			PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(
					RegistryBuilder.<ConnectionSocketFactory> create()
							.register("http", PlainConnectionSocketFactory.getSocketFactory())
							.build());
			// At most 20 open connections in all, and 10 to any one route.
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
