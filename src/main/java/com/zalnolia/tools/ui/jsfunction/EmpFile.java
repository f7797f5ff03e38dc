/*
 * Exposes file operations to page JavaScript: existence check, read, delete and write. Each method
 * turns its loosely typed arguments into a result code. If a callback was given, it builds a
 * script that binds the callback to a fixed global name and calls it with the result, then posts
 * that script to the WebView's UI thread. Writes and deletes are confined to the write-resources
 * folder under OffStoreDownload.FILEROOT. Reads and existence checks pass the path straight to
 * Utils.readLocalFile.
 */
package com.zalnolia.tools.ui.jsfunction;

import android.app.Activity;
import android.text.TextUtils;

import com.zalnolia.tools.offstore.OffStoreDownload;
import com.zalnolia.tools.ui.LPWebView;
import com.zalnolia.tools.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.json.JSONObject;

import unnamed.LoadUrlRunnable;

/**
 * 增加文件操作、被加载的JS上下文
 * <p>
 * <ul>
 *  <li>write(path,file)</li>
 *  <li>isExist(path)</li>
 *  <li>read(path)</li>
 *  <li>remove(path)</li>
 * </ul>
 * </p>
 */

public class EmpFile{

	/**
	 * Result codes sent as the callback's first argument, with "0" for success: codeOne means a
	 * null argument, codeTwo a non-string, empty or out-of-folder path, codeThree an unreadable
	 * file, and codeFour a failed text decode.
	 */
	final String codeOne = "1";
	final String codeTwo = "2";
	final String codeThree = "3";
	final String codeFour = "4";

	/**
	 * Both paths are made canonical first, so ".." segments and symlinks collapse before the
	 * prefix test; for example "a/../../x" lands outside the base and gives false. The added
	 * separator rejects the base itself and siblings such as "write-resources2". An IOException
	 * also gives false.
	 */
	private boolean isInWriteFolder(String filePath){
		try {
			File base = new File(OffStoreDownload.FILEROOT.concat("write-resources/")).getCanonicalFile();
			File target = new File(base, filePath).getCanonicalFile();
			return target.getPath().startsWith(base.getPath() + File.separator);
		} catch (IOException e) {
			Utils.printException(e);
			return false;
		}
	}

	/**
	 * Empty scripts are dropped. The WebView's context must be an Activity because of the cast,
	 * and the script runs on its UI thread.
	 */
	private void runJavaScript(LPWebView.MyLPWebView webView,String script){
		if(!TextUtils.isEmpty(script)){
			((Activity)webView.getContext()).runOnUiThread(new LoadUrlRunnable(this,webView, script));
		}
	}

	/**
	 * 判断文件是否存在
	 * */
	public void isExist(LPWebView.MyLPWebView webView, Object para1, String callBack){
		// The code stays "0" for any non-empty string path, even a missing file; existence is
		// carried only by the boolean, so a missing file gives isexistmp(0 ,false).
		boolean isExist = false;
		String result = "0";
		if(para1 == null){
			result = codeOne;
		}else {
			String filePath = null;
			if(para1 instanceof String){
				filePath = (String)para1;
			}
			if(!TextUtils.isEmpty(filePath)){
				byte[] file = Utils.readLocalFile(filePath);
				if(file != null){
					isExist = true;
				}
			}else{
				result = codeTwo;
			}
		}
		// callBack is pasted in as source text, so it must be a JavaScript expression that
		// evaluates to a function.
		if(!TextUtils.isEmpty(callBack)){
			String functionName = "isexistmp";
			String jsFunction = "var " + functionName + " = "+ callBack+ "; ";
			if(isExist){
				jsFunction += " "+functionName+ "(" + result +" ,true);";
			}else{
				jsFunction += " "+functionName+ "(" + result +" ,false);";
			}
			runJavaScript(webView,jsFunction);
		}
	}

	/**
	 * 读取文件 para2若为text则读取文件内容返回，否则，返回bytes[] 字节流。
	 * */
	public void read(LPWebView.MyLPWebView webView, Object para1, Object para2, String callBack){
		String jsFunction = "";
		if(para1 == null){
			jsFunction= " readtmp("+ codeOne+ " , '');";
		}else{
			String filePath = null;
			if(para1 instanceof String){
				filePath = (String)para1;
			}
			String type = null;
			if(para2 instanceof String){
				type = (String)para2;
			}
			if(!TextUtils.isEmpty(filePath)){
				byte[] file = Utils.readLocalFile(filePath);
				if(file == null){
					jsFunction = " readtmp("+ codeThree+ " , '');";
				}else{
					// In text mode the bytes are decoded as UTF-8 and passed through
					// JSONObject.quote, so quotes and newlines stay valid inside a JavaScript
					// string literal.
					if(type != null && type.equals("text")){
						String result = "1";
						String content = null;
						try {
							content = new String(file,"UTF-8");
							result = "0";
						} catch (UnsupportedEncodingException e) {
							result = codeFour;
							Utils.printException(e);
						}
						jsFunction = " readtmp("+result+" , "+ JSONObject.quote(content)+");";
					}else{
						// In any other mode the bytes become a JavaScript array of signed values;
						// for example 0x41 and 0xFF give [65, -1].
						jsFunction = " readtmp(0 , "+Arrays.toString(file)+");";
					}
				}
			}else{
				jsFunction= " readtmp("+ codeTwo+ " , '');";
			}
		}
		if(!TextUtils.isEmpty(callBack)){
			String functionName = "readtmp";
			jsFunction = "var " + functionName + " = "+ callBack+ "; "+jsFunction;
			runJavaScript(webView,jsFunction);
		}
	}

	/**
	 * 删除文件
	 * */
	public void remove(LPWebView.MyLPWebView webView, Object para1,String callBack){
		String result = "0";
		if(para1 == null){
			result = codeOne;
		}else{
			String filePath = null;
			if(para1 instanceof String){
				filePath = (String)para1;
			}
			// A path inside the folder reports 0 whether or not the file existed.
			if(filePath != null && isInWriteFolder(filePath)){
				File file = new File(OffStoreDownload.FILEROOT.concat("write-resources/").concat(filePath));
				if(file.exists()){
					file.delete();
				}
			}else{
				result = codeTwo;
			}
		}
		if(!TextUtils.isEmpty(callBack)){
			String functionName = "removetmp";
			String jsFunction = "var " + functionName + " = "+ callBack+ "; ";
			jsFunction += functionName+ "(" + result +");";
			runJavaScript(webView,jsFunction);
		}
	}

	/**
	 * 写文件
	 * */
	public void write(LPWebView.MyLPWebView webView, Object para1, Object para2, String callBack){
		// Success is set only if saveFileByEncrypt returns without throwing. A non-String para2 is
		// cast to byte[], so any other type throws, is caught here and reports 1.
		boolean isSuccess = false;
		if(para1 != null && para2 != null){
			String filePath = null;
			if(para1 instanceof String){
				filePath = (String)para1;
			}
			if(filePath != null && isInWriteFolder(filePath)){
				FileOutputStream fos = null;
				try {
					if(para2 instanceof String){
						String content = (String)para2;
						Utils.saveFileByEncrypt("write-resources/"+filePath, content.getBytes());
					}else{
						byte[] buffer = (byte[])para2;
						Utils.saveFileByEncrypt("write-resources/"+filePath, buffer);
					}
					isSuccess = true;
				} catch (Exception e) {
					Utils.printException(e);
				}finally{
					if(fos != null){
						try {
							fos.flush();
							fos.close();
						} catch (IOException e) {
							Utils.printException(e);
						}
					}
				}
			}
		}
		if(!TextUtils.isEmpty(callBack)){
			String functionName = "writemp";
			String jsFunction = "var " + functionName + " = "+ callBack+ "; ";
			// The callback gets 0 on success and 1 for any failure, including null arguments.
			if(isSuccess){
				jsFunction += " "+functionName+ "(0);";
			}else{
				jsFunction += " "+functionName+ "(1);";
			}
			runJavaScript(webView,jsFunction);
		}
	}
}
