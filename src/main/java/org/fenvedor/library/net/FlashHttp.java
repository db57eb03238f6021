/*
 * Sends HTTP requests and collects the response body into a caller's StringBuilder. A GET and a
 * URL-encoded POST go through the shared Apache client from FlashHttpClient, and a multipart POST
 * writes form fields and files by hand over HttpURLConnection. Each method returns the HTTP
 * status, or a negative code when the request throws. The body is appended only for status 200,
 * and its lines are joined with no separator. FileInfo ties each file to the form field it is sent
 * under.
 */
package org.fenvedor.library.net;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.fenvedor.library.debug.DEBUG;
import org.fenvedor.library.debug.ErrorNet;

public class FlashHttp {

  private static final String MULTIPART_FORM_DATA = "multipart/form-data"; 
  private static final String LINEND = "\r\n";
  private static final String PREFIX = "--";
  /**
   * The boundary named in the Content-Type header must match the one written between parts. Each
   * part opens with two dashes plus BOUNDARY, and the body closes with that line followed by two
   * more dashes.
   */
  private static final String BOUNDARY = "---------------------------7da2137580612";
  private static final String CONTENTTYPE = "application/octet-stream";
  private static final String CHARSET = "utf-8"; //设置编码



  private static final String TAG = FlashHttp.class.getName();

  /**
   * get type http request
   * @param getUrl content uri with encode code and url("http://host.example/service?arg1=var1&arg2=var3")
   * @param result
   * @return
   */
  public static int get(String getUrl, StringBuilder result) {
    int ret = -1;
    DEBUG.i(TAG, "get from " + getUrl);
    HttpGet httpRequest = new HttpGet(getUrl);
    HttpClient httpclient = FlashHttpClient.getHttpClient();
    BufferedReader br = null;
    try {
      HttpResponse response = httpclient.execute(httpRequest);
      // A status other than 200 is returned as is and result is left untouched, so callers must
      // check the code before reading result.
      ret = response.getStatusLine().getStatusCode();
      if (ret == HttpURLConnection.HTTP_OK) {
        // 7.拿到反馈回来的服务器传回的值，原封不动的转换为String型，
        // 首先把返回的结果转换成字符流，
        InputStreamReader isr = new InputStreamReader(response.getEntity()
            .getContent());
        br = new BufferedReader(isr);
        String line = br.readLine();
        while (line != null) {
          result.append(line);
          line = br.readLine();
        }
        br.close();
      }
    } catch (ClientProtocolException e) {
      DEBUG.i(TAG, "ClientProtocolException " + e.getMessage());
      e.printStackTrace();
      ret = ErrorNet.E_CLIENT_PROTOCOL;
    } catch (IOException e) {
      DEBUG.i(TAG, "IOException " + e.getMessage());
      e.printStackTrace();
      ret = ErrorNet.E_IOEXCEPTION;
    } catch (Exception e) {
      DEBUG.i(TAG, "IOException " + e.getMessage());
      e.printStackTrace();
      ret = ErrorNet.E_CLIENT_PROTOCOL;
    } finally {
      // Closes the reader if an exception left it open; closing it a second time after a normal
      // read has no effect.
      if (br != null) {
        try {
          br.close();
        } catch (IOException e) {
        }
      }
    }
    return ret;
  }
  
  public static int post(String actionUrl, List<NameValuePair> params, FileInfo file,
      StringBuilder result) {
    // Wraps the single file in a one-element array and passes it to the multipart overload.
    return post(actionUrl, params, new FileInfo[] { file }, result);
  }
  public static int post(String actionUrl, List<NameValuePair> params, FileInfo[] files,
      StringBuilder result) {
    int ret = -1;
    URL url;
    HttpURLConnection con = null;
    try {
      url = new URL(actionUrl);
      con = (HttpURLConnection) url.openConnection();
      // Output must be enabled before getOutputStream is called, so that the multipart body can be
      // written as the request body.
      con.setDoOutput(true);
      con.setDoInput(true);
      con.setUseCaches(false);
      con.setRequestMethod("POST");
      con.setRequestProperty("connection", "Keep-Alive");
      con.setRequestProperty("Charset", "utf-8");
      con.setRequestProperty("Content-Type", MULTIPART_FORM_DATA + ";boundary=" + BOUNDARY);
      DataOutputStream dos = new DataOutputStream(con.getOutputStream());

      // Plain form fields go first. Null or empty params write nothing, so the body then starts
      // with the first file part.
      String descr = buildFormText(params);
      Log.i("-------描述信息---------------", descr);
      dos.write(descr.getBytes());

      // 每个上传的文件都要有一个分割线
      StringBuffer sb = new StringBuffer("");
      for (FileInfo file : files) {
        // The buffer is reused, so it is cleared before each file's part headers are built.
        sb.setLength(0);
        sb.append(PREFIX).append(BOUNDARY).append(LINEND);
        sb.append("Content-Disposition: form-data; name=\"" + file.getFormFieldName()
            + "\"; filename=\"" + file.getFile().getName() + "\"" + LINEND);
        sb.append("Content-Type:" + CONTENTTYPE + ";charset=" + CHARSET + LINEND);
        // The blank line ends the part headers, and the file bytes follow right after it.
        sb.append(LINEND);
        dos.write(sb.toString().getBytes());

        // The file is streamed in 1 KB chunks.
        InputStream is = new FileInputStream(file.getFile());
        byte[] bytes = new byte[1024];
        int len = 0;
        try {
          while ((len = is.read(bytes)) != -1) {
            dos.write(bytes, 0, len);
          }
        } finally {
          is.close();
        }
        // CRLF ends the file content, so the next boundary starts on its own line.
        dos.write(LINEND.getBytes());
      }
      // Closing delimiter: two dashes, BOUNDARY, two dashes and CRLF, which marks the end of the
      // multipart body.
      byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINEND).getBytes();
      dos.write(end_data);

      dos.flush();
      // Reading the response code completes the request and blocks until the server answers.
      ret = con.getResponseCode();
      if (ret == HttpURLConnection.HTTP_OK) {
        BufferedReader br =
            new BufferedReader(new InputStreamReader(con.getInputStream()));
        String json ="";
        String line;
        while ((line = br.readLine()) != null) {
          json += line;
        }
        br.close();
        con.disconnect();
        result.append(json);
      } else{
        con.disconnect();
      }
    } catch (Exception e) {
      // Any failure, including a missing file, disconnects and returns -1; result is left
      // unchanged because the body is appended only at the end.
      Log.e("--------上传图片错误--------", "" + e.getMessage());
      if (con != null) {
        con.disconnect();
      }
      ret = -1;
    }
    return ret;
  }

  /**
   * 构建描述
   * 
   * 
   * @return
   */
  private static String buildFormText(List<NameValuePair> params) {
    // Builds one part per pair from a boundary line, a disposition header with the name, a blank
    // line, the value and CRLF. For example, name uid with value 42 gives a part whose body is 42.
    if (params == null || params.isEmpty()) {
      return "";
    }
    StringBuffer sb = new StringBuffer("");
    for (NameValuePair nv : params) {
      sb.append(PREFIX).append(BOUNDARY).append(LINEND);
      sb.append("Content-Disposition:form-data;name=\"" + nv.getName() + "\"" + LINEND);
      sb.append(LINEND);
      sb.append(nv.getValue());
      sb.append(LINEND);
    }
    return sb.toString();
  }

  public static int post(String url, List<NameValuePair> params, StringBuilder result) {
    int ret = -1;
    HttpPost httprequest = new HttpPost(url);
    try {
      // The pairs are URL-encoded as UTF-8 into a form body. Any exception, from encoding or from
      // the request, returns -1.
      httprequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
      HttpResponse httpResponse =  FlashHttpClient.getHttpClient().execute(httprequest);
      ret = httpResponse.getStatusLine().getStatusCode();
      if (ret == HttpURLConnection.HTTP_OK) {
        InputStreamReader isr = new InputStreamReader(httpResponse.getEntity().getContent());
        BufferedReader br = new BufferedReader(isr);
        String line = br.readLine();
        while (line != null) {
          result.append(line);
          line = br.readLine();
        }
        br.close();
      }
    } catch (Exception e) {
      DEBUG.e(TAG, e.getMessage());
      ret = -1;
    }
    return ret;
  }

  /**
   * post请求时，调用此方法传递文件
   */
  public static class FileInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * The file whose bytes are streamed as the part body; its own name becomes the part's filename
     * attribute.
     */
    private File file;
    private String formFieldName;// 表单域名称

    public FileInfo(File file, String formFieldName) {
      this.file = file;
      this.formFieldName = formFieldName;
    }

    public File getFile() {
      return file;
    }

    public void setFile(File file) {
      this.file = file;
    }

    public String getFormFieldName() {
      return formFieldName;
    }

    public void setFormFieldName(String formFieldName) {
      this.formFieldName = formFieldName;
    }

  }
}
