/*
 * Runs one HTTP request on an AsyncTask and hands the body, the status code and the caller's
 * command string to a listener on the UI thread. The fields given pick the request: parameters
 * plus a file, parameters only, or otherwise a GET. The listener is held weakly and skipped after
 * a cancel, so the task never calls into a caller that was released or cancelled.
 */
package com.pelvania.cctv5winter.helper;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.List;

import org.apache.http.NameValuePair;
import org.fenvedor.library.debug.DEBUG;
import org.fenvedor.library.net.FlashHttp;

public class HttpHelper extends AsyncTask<String, Void, String>{
	
	private static final String TAG = "HttpHelper";
	
	private WeakReference<HttpListener> mReference;
	private FlashHttp.FileInfo mFileInfo;
	private List<NameValuePair> mParams;
	private String mCMD;
	private int mCode;
	
	public HttpHelper(String cmd, HttpListener listener, List<NameValuePair> params, FlashHttp.FileInfo file) {
		this.mCMD = cmd;
		this.mReference = new WeakReference<HttpListener>(listener);
		this.mParams = params;
		this.mFileInfo = file;
	}
	
	
	public void request(String url) {
		// An AsyncTask runs only once, so each request needs a new HttpHelper.
		super.execute(url);
	}
	
	
	@Override
	protected void onCancelled() {
		mReference.clear();
		super.onCancelled();
	}
	

	@Override
	protected String doInBackground(String... params) {
		String url = params[0];
		StringBuilder sb = new StringBuilder();
		// A file given with null parameters falls through to the GET branch.
		if (mFileInfo != null && mParams != null) {
			DEBUG.i(TAG, "url:" + url + "\nparams" + mParams);
			
			mCode = FlashHttp.post(url, mParams, mFileInfo, sb);
		} else if (mParams != null) {
			DEBUG.i(TAG, "url:" + url + "\nparams" + mParams);
			
			mCode = FlashHttp.post(url, mParams, sb);
		} else {
			mCode = FlashHttp.get(url, sb);
		}
		return sb.toString();
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		DEBUG.i(TAG, "" + mCMD + " result : " + result);
		if (!isCancelled()) {
			HttpListener listener = mReference.get();
			if (listener != null) {
				listener.onHttpFinished(mCMD, result, mCode);
			}
		}
	}
	
	public interface HttpListener {
		void onHttpFinished(String cmd, String result, int code);
	}

}
