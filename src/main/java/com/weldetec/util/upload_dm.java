/*
 * Uploads one photo as a multipart POST on its own thread and hands the server's reply to a
 * CallBackpoint. The constructor stores the bytes and device id, start() runs run(), which calls
 * uploadFace once, and uploadFace always ends by passing response to cbpoint.getpoint.
 */
package com.weldetec.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class upload_dm extends Thread{

	    private String actionUrl = "http://apk.appserver.example:8089/userjf/upload";
	    private String actionUrld = "http://203.0.113.10/?uuid=";
	    private HttpURLConnection connection;
	    String response = "0";
	    String deviceid;
	    String shengri;
	    String boundary = "---------mianxiangfenxi-------------";
		CallBackpoint cbpoint;
		String pose;
		byte[] picbyte;
		public upload_dm(CallBackpoint cbi,byte[] picbt,String deviceid){
			this.cbpoint=cbi;
			this.deviceid=deviceid;
			this.picbyte=picbt;
			
		}
		
		//面相照片上传服务器，结果通过回调返回
		public void uploadFace(byte[] imageBytes,String deviceid) {
			try {
				connection = (HttpURLConnection) new URL("http://interface.appserver.example:8089/faceasm/face")
						.openConnection();
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.setUseCaches(false);
				connection.setRequestMethod("POST");
				connection.setConnectTimeout(5000);
				connection.setRequestProperty("connection", "keep-alive");
				connection.setRequestProperty("Content-Type","multipart/form-data; boundary=" + boundary);
				connection.setRequestProperty("Charsert", "UTF-8");
				OutputStream localOutputStream = new DataOutputStream(connection.getOutputStream());
		        // The closing boundary begins with CRLF so it ends the binary part written
		        // directly before it.
		        byte[] end_data = ("\r\n--" + boundary + "--\r\n").getBytes();// 定义最后数据分隔线
		        
		        
				SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
				
				// The part's file name is the device id followed by a 14-digit local timestamp and
				// ".jpg".
				String filename = deviceid+df.format(new Date())+".jpg";//设备号+时间戳命名
				String strs= "Content-Disposition: form-data;name=\"img\";filename=\""+filename +"\"\r\n";
				byte[] data = (("--" + boundary + "\r\n"+strs
						+ "Content-Type:application/octet-stream\r\nContent-Transfer-Encoding:binary" + "\r\n\r\n")).getBytes();
				localOutputStream.write(data);
		        
		        localOutputStream.write(imageBytes);
		        localOutputStream.write(end_data);
		        localOutputStream.flush();
		        
				// Only a 200 reply replaces response; any exception sets it to "0", while another
				// status leaves its prior value, which is "0" on a new instance.
				if (connection.getResponseCode() == 200) {
					response = readResponse(connection.getInputStream());
					}
			} catch (Exception e) {
				response = "0";
			} finally {
				// The shared connection field is disconnected and nulled here, so a later call
				// opens a fresh one.
				if (connection != null) connection.disconnect();
				connection = null;
			}
			cbpoint.getpoint(response);
		}
		
		
 

	    /**
	     * Reads the stream to its end in 1024-byte chunks and decodes it with the platform default
	     * charset; if reading fails, it returns "" rather than a partial result.
	     */
	    private String readResponse(InputStream is) {
			String result = "";
			byte[] buffer = new byte[1024];
			ByteArrayOutputStream bosArrayOutputStream = new ByteArrayOutputStream();
			try {
				int i;
				while ((i = is.read(buffer)) != -1) {
					bosArrayOutputStream.write(buffer, 0, i);
				}
				bosArrayOutputStream.flush();
				result = bosArrayOutputStream.toString();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
	    
	    
	    
		@Override
		public void run() {
			try {
				uploadFace(picbyte,deviceid);
			} catch (Exception e) {
			}
		}


  
}
