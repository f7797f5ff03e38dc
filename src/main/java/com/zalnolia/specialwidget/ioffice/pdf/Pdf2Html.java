/*
 * Converts a PDF into simple HTML by rendering each page to a PNG in the save directory and
 * linking those images from img tags. convert2Html must be called first: toImage decodes each page
 * through a decode service opened over a PdfContext, and the html_ buffer it fills is what
 * convert2File later writes to pdf.html in the same directory.
 */
package com.zalnolia.specialwidget.ioffice.pdf;

import android.graphics.Bitmap;
import android.net.Uri;

import com.zalnolia.tools.utils.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.vudroid.pdfdroid.codec.PdfContext;

public class Pdf2Html {
	
	public static final int IMAGE_WIDTH =   Utils.BenchmarkresolutionW_;
	
	public static final int IMAGE_HEIGHT = Utils.BenchmarkresolutionH_;
	
	
	private String saveDirectory_;
	
	private String pdfFileName_;
	
	private String pdfPath_;

	private StringBuffer html_;

	/**
	 * pdfPath and saveDirectory must be non-blank or a RuntimeException is thrown; pdfFileName is
	 * not checked and becomes the prefix of each page image name.
	 */
	public Pdf2Html(String pdfPath, String saveDirectory, String pdfFileName) {

		if (pdfPath == null || pdfPath.trim().equals("")) {
			throw new RuntimeException("路径不能为空!");
		} else {
			pdfPath_ = pdfPath;
		}

		if (saveDirectory == null || saveDirectory.trim().equals("")) {
			throw new RuntimeException("存储路径不能为空!");
		} else {
			saveDirectory_ = saveDirectory;
		}

		pdfFileName_ = pdfFileName;
	}

	/**
	 * 将pdf转换为html
	 */
	public String convert2Html() {

		File pdfFile = new File(pdfPath_);
		
		if(!pdfFile.exists()){
			throw new RuntimeException("无效的文件路径:" + pdfPath_);
		}
		
		// Each call starts a fresh buffer, so a second conversion replaces the first.
		html_ = new StringBuffer("<html><body>");
		
		DecodeService decodeService = null;
		
		try {
			decodeService = new DecodeServiceBase(new PdfContext());
			decodeService.open(Uri.fromFile(new File(pdfPath_)));
			CodecDocument codecDocument = decodeService.getDocument();

			final int pageCount = decodeService.getPageCount();

			for (int i = 0; i < pageCount; i++) {

				CodecPage codecPage = codecDocument.getPage(i);

				if (codecPage == null) {
					continue;
				}

				// For example, pdfFileName 'a' with two pages gives a_0.png and a_1.png, and each
				// img src joins the save directory with that name.
				String pageName = pdfFileName_ + "_" +  i + ".png";
				
				toImage(codecPage, pageName);

				html_.append("<p>");
				html_.append("<img src = '" + saveDirectory_ + File.separator + pageName + "'>");
				html_.append("</p><br>");
			}
		} catch (Exception exception) {
			// A failure stops the page loop, but the method still returns closed HTML holding the
			// pages finished so far.
			Utils.printException(exception);
		}finally{
			if(decodeService != null){
				try {
					decodeService.recycle();
				} catch (Exception exception) {
					Utils.printException(exception);
				}
				
			}
		}
		html_.append("</body></html>");
		return html_.toString();
	}

	/**
	 * 解码pdf得到bitmap图片并保存
	 * @param imageFileName
	 */
	private synchronized void toImage(final CodecPage codecPage,final String imageFileName) {
		
		// Renders at the page's own width and height; the bitmap is recycled in finally to free
		// its pixel memory once written.
		final Bitmap bitmap = codecPage.renderBitmap(codecPage.getWidth(),
				codecPage.getHeight());
		
		File htmlFile = new File(saveDirectory_.concat(File.separator).concat(imageFileName));
		
		if (!htmlFile.exists()) {
			try {
				htmlFile.createNewFile();
			} catch (IOException exception) {
				Utils.printException(exception);
			}
		}
		
		BufferedOutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(htmlFile));
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (FileNotFoundException exception) {
			Utils.printException(exception);
		}finally {
			if (out != null) {
				try {
					out.flush();
					out.close();
				} catch (IOException exception) {
					Utils.printException(exception);
				}
			}
			if(bitmap != null){
				bitmap.recycle();
			}
		}
	}

	
	/**
	 * 将文件写入到文件系统.
	 * 
	 * @return 返回文件的路径.
	 */
	public String convert2File(){
		
		if(html_ == null){
			throw new RuntimeException("请先调用convert2Html方法.!");
		}
		
		FileOutputStream out = null;
		File htmlFile = null;
		try {
			
			// Always the same name, so each call overwrites the previous pdf.html; getBytes uses
			// the platform default charset.
			htmlFile = new File(saveDirectory_ + File.separator + "pdf.html");
			
			if (!htmlFile.exists()) {
				htmlFile.createNewFile();
			}
			
			out = new FileOutputStream(htmlFile);
			out.write(html_.toString().getBytes());
		} catch (Exception exception) {
			exception.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException exception) {
					exception.printStackTrace();
				}
			}
		}
		
		// The path is returned even if the write failed, because errors are only printed.
		return htmlFile.getAbsolutePath();
	}

}
