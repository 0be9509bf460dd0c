/*
 * Background thread that posts one image as a single multipart/form-data part. The request URL
 * carries deviceid, pose and the URL-encoded shengri as query parameters. The body of a 200 reply
 * goes to CallBackimg; otherwise response keeps its previous value, which starts as "0". run drops
 * any exception, including one from the callback.
 */
package com.weldetec.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class upload extends Thread {
private String actionUrl = "http://apk.sample-host.example:8089/userjf/upload";
private String actionUrld= "http://203.0.113.10/?uuid=";
private HttpURLConnection connection;
 String response="0";
 /**
  * The Content-Type header and the part delimiters use this same boundary, so any change must keep
  * them matched.
  */
 String boundary = "---------mianxiangdashi-------congfugailvhendiba------";
 CallBackimg cbimg;
 String deviceid,pose,shengri;
 byte[]   picbyte;
		public upload(CallBackimg _cb,byte[] piclist,String deviceid,String pose,String shengri){
		     this.cbimg=_cb;
		     this.deviceid=deviceid;
		     this.pose=pose;
		     this.shengri=shengri;
		     this.picbyte=piclist;
		}
		public void postImage(byte[] picture,String deviceid,String pose,String shengri) {

		DataOutputStream outputStream = null;
	    try {
	    	String urlString="http://203.0.113.10/?uuid="+deviceid+"&pose="+pose+"&birth="+URLEncoder.encode(shengri,"UTF-8");
			URL url = new URL(urlString);
			connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			connection.setConnectTimeout(5000);
			connection.setRequestProperty("connection", "keep-alive"); 
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary="+boundary);
			connection.setRequestProperty("Charsert", "UTF-8");
			outputStream = new DataOutputStream(connection.getOutputStream());
			
			// Body order: opening delimiter and part headers, a blank line, the raw picture bytes,
			// then CRLF and the closing delimiter ending in "--".
			byte[] end_data = ("\r\n--" + boundary + "--\r\n").getBytes();
			byte[] data = ("--"+boundary+"\r\n" + "Content-Disposition: form-data;name=\"img\";filename=\"bitmap\"\r\n" 
			        + "Content-Type:application/octet-stream\r\n" + "Content-Transfer-Encoding:binary\r\n\r\n").getBytes();
			outputStream.write(data);
			outputStream.write(picture);
			outputStream.write(end_data);

			outputStream.flush();
			int responseCode=connection.getResponseCode();
			if (responseCode == 200) {
				// Only a 200 reply is read; any other code leaves response unchanged.
				response=readStream(connection.getInputStream());	
		    }
		} catch (Exception e) {
			response="0";
		} finally {
			// The connection is an instance field, so it is disconnected and cleared here; every
			// call opens a fresh one.
			if (connection != null) connection.disconnect();
			connection = null;
		}
		// Runs after the finally block, on success and on failure alike.
		cbimg.callbackimg(response);
		}
		
		/**
		* 读取流
		*/
		private String readStream(InputStream is) {
		// Reads in 1024-byte chunks until read returns -1, then decodes with the default charset.
		// A read error returns "" rather than a partial body.
		String result = "";
		ByteArrayOutputStream baos = null;
		try {
		baos = new ByteArrayOutputStream();
		int len = -1;
		byte[] buf = new byte[1024];
		while ((len = is.read(buf)) != -1) {
		baos.write(buf, 0, len);
		}
		baos.flush();
		result = new String(baos.toString());
		} catch (Exception e) {
		e.printStackTrace();
		}
		return result;
		} 

@Override
public void run() {
	try {
		postImage(picbyte, deviceid,pose,shengri);
	} catch (Exception e) {
	}
}



}
