/*
 * Blocking HTTP helpers for the map client. GET requests go through executeGet, whose timeouts
 * default to 15 seconds. NetSyncRequestForString returns the body decoded as GBK, and
 * NetSyncRequestForXml rewrites a local file with the body converted from GBK to UTF-8.
 * postRequest sends a POST with no body and returns the response stream. Errors are printed and
 * turned into null or a status code rather than thrown.
 */
package com.veltebex.lingtumap.net;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * 网络访问相关的方法
 */
public class NetRequestFunc {

	/**
	 * 根据URL，同步方式请求字符串。
	 * 
	 * @param strUrl
	 *            请求的URL
	 * @return 返回字符串
	 */
	public static String NetSyncRequestForString(String strUrl) {
		try {
			HttpResponse httpResponse = executeGet(strUrl, 0, 0);
			// Any status but 200, and any exception, both give null.
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			if (statusCode == 200) {
				String result = EntityUtils.toString(httpResponse.getEntity(),
						"GBK");

				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 从服务器上请求目录文件并保存
	 * 
	 * @param strUrl
	 *            请求地址
	 * @param strFile
	 *            文件保存地址
	 * @return int 0=已保存或无法创建文件，1=请求未成功，-1=出错
	 */
	public static int NetSyncRequestForXml(String strUrl, String strFile) {
		HttpResponse httpResponse = null;
		ByteArrayInputStream bais = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		BufferedWriter bw = null;
		try {
			// 请求目录文件
			httpResponse = executeGet(strUrl, 0, 0);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			if (statusCode == 200) {
				// The whole body is read into memory first, then decoded from GBK and re-encoded
				// as UTF-8 while copying.
				bais = new ByteArrayInputStream(EntityUtils
						.toByteArray(httpResponse.getEntity()));
				isr = new InputStreamReader(bais, "GBK");
				br = new BufferedReader(isr);

				File filecatalog = new File(strFile);
				// An existing file is deleted so createNewFile can succeed and the old contents
				// are replaced.
				if (filecatalog.exists()) {
					filecatalog.delete();
				}
				// If createNewFile still fails, nothing is written but 0 is returned, the same as
				// after a successful save.
				if (filecatalog.createNewFile()) {
					fos = new FileOutputStream(filecatalog);
					osw = new OutputStreamWriter(fos, "utf-8");

					bw = new BufferedWriter(osw);
					// Copies 4096 chars at a time until read returns -1 at end of stream.
					char[] temp = new char[1024 * 4];
					while (true) {
						int read = br.read(temp);
						if (read == -1) {
							break;
						}
						bw.write(temp, 0, read);
					}
					bw.flush();
					return 0;
				}
				return 0;
			}
			return 1;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		} finally {
			// Runs after every return above, including the -1 from the catch, so whichever streams
			// were opened get closed; null ones are skipped.
			closeAll(bais, isr, br, fos, osw, bw);
		}
	}

	/***
	 * 执行Get请求，并且设置超时时间。
	 * 
	 * @param strUrl
	 *            请求的URL地址
	 * @param connTimeout
	 *            连接时间，为0时使用15000毫秒
	 * @param soTimeout
	 *            响应时间，为0时使用15000毫秒
	 * @return
	 * @throws Exception
	 */
	private static HttpResponse executeGet(String strUrl, int connTimeout,
			int soTimeout) throws Exception {
		// 构建连接
		HttpGet httpGet = new HttpGet(strUrl);
		HttpParams hParams = new BasicHttpParams();
		// Zero means default, so executeGet(url, 0, 0) uses 15000 ms for both connecting and
		// reading.
		int timeoutConnection = connTimeout == 0 ? 15000
				: connTimeout;
		HttpConnectionParams.setConnectionTimeout(hParams, timeoutConnection);
		int timeoutSocket = soTimeout == 0 ? 15000
				: soTimeout;
		HttpConnectionParams.setSoTimeout(hParams, timeoutSocket);

		// 创建客户端并执行Get
		DefaultHttpClient hClient = new DefaultHttpClient(hParams);
		// A new client is built for each call.
		return hClient.execute(httpGet);
	}

	/***
	 * 用来关闭文件读写流。
	 * 
	 */
	private static void closeAll(InputStream bais,
			InputStreamReader isr, BufferedReader br, FileOutputStream fos,
			OutputStreamWriter osw, BufferedWriter bw) {

		try {
			// Readers close before writers, and bw.close flushes the buffered chars through osw
			// into fos before those are closed in turn.
			if (br != null) {
				br.close();
			}
			if (isr != null) {
				isr.close();
			}
			if (bais != null) {
				bais.close();
			}
			if (bw != null) {
				bw.close();
			}
			if (osw != null) {
				osw.close();
			}
			if (fos != null) {
				fos.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/***
	 * 发送一个Post请求，成功时返回响应内容的输入流。
	 * 
	 */
	public static InputStream postRequest(String url){

		InputStream is = null;

		// A null url skips the request and returns null.
		if(null != url){

			// 指定请求URL
			HttpPost httpost = new HttpPost(url);

			// 发送请求
			HttpResponse httpresponse;
			try {
				HttpParams hParams = new BasicHttpParams();
				// Connect timeout is 10 s and read timeout 20 s, unlike the 15 s GET default.
				int timeoutConnection = 10000;
				//设置连接主机超时时间
				HttpConnectionParams.setConnectionTimeout(hParams, timeoutConnection);
				int timeoutSocket = 20000;
				//设置读取数据超时时间
				HttpConnectionParams.setSoTimeout(hParams, timeoutSocket);
				//创建客户端并执行
				DefaultHttpClient hClient = new DefaultHttpClient(hParams);
				httpresponse = hClient.execute(httpost);
				// 判断是否请求成功
				if(httpresponse.getStatusLine().getStatusCode()== HttpStatus.SC_OK){
					// 获取返回的数据
					is = httpresponse.getEntity().getContent();
					
				}
			} catch (ClientProtocolException e) {
				
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
			
				e.printStackTrace();
			} catch (IOException e) {
				
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				// Running out of memory during the request is printed and also yields null.
				e.printStackTrace();
			}
		}
		
		return is;
	}

}
