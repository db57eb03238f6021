/*
 * Uploads one file as the raw body of an HTTP POST and returns a status: the HTTP code, -2 if
 * cancel() stopped it, or -1 on any exception. Only a 200 reply appends the response body to the
 * caller's StringBuilder. Cancellation is one static flag, so a cancel() affects whichever upload
 * is running.
 */
package com.pelvania.cctv5winter.helper;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class FilePoster {
 
	/**
	 * Shared by every upload; starting a new post clears any pending cancel.
	 */
	private static volatile boolean isCanceled = false;
	
	public static void cancel() {
		isCanceled = true;
	}
	
	public static int post(String actionUrl, File file, StringBuilder sb) {
		// A cancel() made before this point is wiped out, so it only stops an upload already in
		// progress.
		isCanceled = false;
		int rc = -1;
		HttpURLConnection conn = null;
		InputStream fis = null;
		try {
			URL uri = new URL(actionUrl);
			conn = (HttpURLConnection) uri.openConnection();
			conn.setDoOutput(true);// 允许对外输出数据   
            conn.setDoInput(true);   
            conn.setUseCaches(false); 
            conn.setRequestMethod("POST"); 
            conn.setRequestProperty("connection", "Keep-Alive");
			// 开始往服务器写数据
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			fis = new FileInputStream(file);
			byte[] buffer = new byte[1024];
			int count = 0;
			// 读取文件
			while (!isCanceled && (count = fis.read(buffer)) != -1) {
				dos.write(buffer, 0, count);
			}
			fis.close();
			if (isCanceled) {
				dos.close();
				conn.disconnect();
				return -2;
			}
			rc = conn.getResponseCode();  
			if (rc != HttpURLConnection.HTTP_OK) {
				conn.disconnect();
	        	return rc;
			}
        	BufferedReader bf = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        	String line,result="";
        	while((line=bf.readLine())!=null){
        		// Lines are joined with no separator, so the line breaks in the reply are lost.
        		result += line;
        	}
        	bf.close();
        	conn.disconnect();
			sb.append(result);
		} catch (Exception e) {
			Log.e("--------上传图片错误--------", "" + e.getMessage());
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (Exception ignored) {
			}
			if (conn != null) {
				conn.disconnect();
			}
			rc = -1;
		}
		return rc;
	}
}
