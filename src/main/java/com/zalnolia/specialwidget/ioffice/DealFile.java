/*
 * Sets up and clears the on-device cache folders used for converted office documents. makeFile
 * builds an ioffice folder under the app's internal files directory, then one subfolder per
 * document kind, each holding an empty transfer file. It records the folder paths in static fields
 * for other code to read; those fields stay null until makeFile has run. cleartransferFile
 * recursively deletes everything inside a given folder but keeps the folder itself. The int
 * constants name the document kinds.
 */
package com.zalnolia.specialwidget.ioffice;

import android.app.Activity;

import com.dalvanor.sme.CGBUtils;
import com.zalnolia.tools.utils.Utils;

import java.io.File;

/**
 * 处理各种文件
 *
 */
public class DealFile {
	
	/**
	 * Type codes for document kinds, with UNKNOWN as 0 and each other kind a distinct value from 1
	 * to 8.
	 */
	public static final int UNKNOWN = 0;
	public static final int PDF = 1;
	public static final int TIFS = 2;
	public static final int TXT = 3;
	public static final int DOC = 4;
	public static final int XLS = 5;
	public static final int TIF = 6;
	public static final int PNG = 7;
	public static final int DOCX = 8;
	
	/**
	 * Names of the empty placeholder file created in each kind's folder.
	 */
	public static final String pdfFileName_ = "transfer.pdf";
	public static final String tifFileName_ = "transfer.tif";
	public static final String tifsFileName_ = "transfer.tifs";
	public static final String pngFileName_ = "transfer.png";
	public static final String docFileName_ = "transfer.doc";
	public static final String docFileNameX_ = "transfer.docx";
	public static final String xlsFileName_ = "transfer.xls";
	public static final String txtFileName_ = "transfer.txt";
	
	/**
	 * Folder paths filled in by makeFile; null until it runs.
	 */
	public static String iofficeDirectoryPath_ = null;
	public static String pdfDirectoryPath_ = null;
	public static String tifDirectoryPath_ = null;
	public static String tifsDirectoryPath_ = null;
	public static String pngDirectoryPath_ = null;
	public static String txtDirectoryPath_ = null;
	public static String wordDirectoryPath_ = null;
	public static String wordDirectoryPathX_ = null;
	public static String excelDirectoryPath_ = null;
	/**
	 * 生成ioffice相关操作的文件
	 * @param activity
	 */
	public static void makeFile(Activity activity){
		// Any failure, such as an I/O error from createNewFile, goes to Utils.printException and
		// skips the remaining steps, leaving the fields not yet reached as they were.
		try{
			//生成ioffice总的目录
			String iofficeDir = activity.getFilesDir().getAbsolutePath();
			String myFileDir = iofficeDir+File.separator+"ioffice";
			File myFile = new File(myFileDir);
			// Each folder is created only when missing, so repeated calls keep existing folders
			// and their contents.
			if(!myFile.exists()){
				myFile.mkdir();
			}
			iofficeDirectoryPath_ = myFileDir;
			
			//生成transfer.pdf缓存文件
			String pdfString = myFileDir+File.separator+"pdf";
			File pdfFile = new File(pdfString);
			if(!pdfFile.exists()){
				pdfFile.mkdir();
			}
			pdfDirectoryPath_ = pdfString;
			
			// The path now points at transfer.pdf inside the pdf folder; createNewFile makes an
			// empty file only if none exists, so an existing file's content is kept.
			pdfString = pdfString+File.separator+pdfFileName_;
			File pdfFileName = new File(pdfString);
			if(!pdfFileName.exists()){
				pdfFileName.createNewFile();
			}
			
			//生成transfer.tif缓存文件
			String tifString = myFileDir+File.separator+"tif";
			File tifFile = new File(tifString);
			if(!tifFile.exists()){
				tifFile.mkdir();
			}
			tifDirectoryPath_ = tifString;
			
			tifString = tifString+File.separator+tifFileName_;
			File tifFileName = new File(tifString);
			if(!tifFileName.exists()){
				tifFileName.createNewFile();
			}
			
			//生成transfer.tifs缓存文件
			String tifsString = myFileDir+File.separator+"tifs";
			File tifsFile = new File(tifsString);
			if(!tifsFile.exists()){
				tifsFile.mkdir();
			}
			tifsDirectoryPath_ = tifsString;
			
			tifsString = tifsString+File.separator+tifsFileName_;
			File tifsFileName = new File(tifsString);
			if(!tifsFileName.exists()){
				tifsFileName.createNewFile();
			}
			
			//生成transfer.png缓存文件
			String pngString = myFileDir+File.separator+"png";
			File pngFile = new File(pngString);
			if(!pngFile.exists()){
				pngFile.mkdir();
			}
			pngDirectoryPath_ = pngString;
			
			pngString = pngString+File.separator+pngFileName_;
			File pngFileName = new File(pngString);
			if(!pngFileName.exists()){
				pngFileName.createNewFile();
			}
			
			//生成transfer.txt缓存文件
			String txtString = myFileDir+File.separator+"txt";
			File txtFile = new File(txtString);
			if(!txtFile.exists()){
				txtFile.mkdir();
			}
			txtDirectoryPath_ = txtString;
			
			txtString = txtString+File.separator+txtFileName_;
			File txtFileName = new File(txtString);
			if(!txtFileName.exists()){
				txtFileName.createNewFile();
			}
			
			//生成transfer.doc缓存文件
			String docString = myFileDir+File.separator+"doc";
			File docFile = new File(docString);
			if(!docFile.exists()){
				docFile.mkdir();
			}
			wordDirectoryPath_ = docString;
			
			String docFilePath = docString+File.separator+docFileName_;
			File docFileN = new File(docFilePath);
			if(!docFileN.exists()){
				docFileN.createNewFile();
			}
			
			//生成transfer.docx缓存文件
			String docStringX = myFileDir+File.separator+"docx";
			File docFileX = new File(docStringX);
			if(!docFileX.exists()){
				docFileX.mkdir();
			}
			wordDirectoryPathX_ = docString;
			
			docStringX = docString+File.separator+docFileNameX_;
			File docFileNX = new File(docStringX);
			if(!docFileNX.exists()){
				docFileNX.createNewFile();
			}
			
			//生成transfer.xls缓存文件
			String excelString = myFileDir+File.separator+"excel";
			File excelFile = new File(excelString);
			if(!excelFile.exists()){
				excelFile.mkdir();
			}
			excelDirectoryPath_ = excelString;
			
			excelString = excelString+File.separator+xlsFileName_;
			File excelFileN = new File(excelString);
			if(!excelFileN.exists()){
				excelFileN.createNewFile();
			}
		}catch(Exception e){
			Utils.printException(e);
		}
		
	}
	
	/**
	 * 清除转换播放的文件
	 * @param path 路径
	 */
	public static void cleartransferFile(Activity activity,String path){
		// Nothing happens unless CGBUtils.validateString accepts the path and it names an existing
		// directory.
		if(CGBUtils.validateString(path)){
			File file = new File(path);
			if(file.exists()&file.isDirectory()){
				File[] files = file.listFiles();
				// Files are deleted directly, while subfolders are first emptied by a recursive
				// call, because File.delete fails on a non-empty directory, and then removed. For
				// example, clearing pdf containing a/b.txt deletes b.txt, then a, and leaves pdf
				// empty.
				for(File f:files){
					if(f.isFile()){
						f.delete();
					}else if(f.isDirectory()){
						cleartransferFile(activity,f.getAbsolutePath());
						f.delete();
					}
				}
			}
		}
	}
}
