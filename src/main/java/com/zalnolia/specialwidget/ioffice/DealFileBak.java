/*
 * Builds a fixed folder tree in the app's private files directory and provides static helpers for
 * files given by path. makeFile must run before the path fields are read: it creates ioffice with
 * doc, excel, pdf, tif and txt subfolders, each holding an empty transfer file, and stores each
 * folder path in a static field. The other methods share no state beyond those fields.
 */
package com.zalnolia.specialwidget.ioffice;

import android.app.Activity;

import com.dalvanor.sme.CGBUtils;
import com.zalnolia.tools.utils.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

public class DealFileBak {

	/**
	 * These directory paths stay null until makeFile reaches the matching step; if it fails
	 * partway, the later ones remain null.
	 */
	public static String iofficeDirectoryPath_ = null;
	public static String wordDirectoryPath_ = null;
	public static String excelDirectoryPath_ = null;
	public static String pdfDirectoryPath_ = null;
	public static String tifDirectoryPath_ = null;
	public static String txtDirectoryPath_ = null;

	public static final String docFileName_ = "transfer.doc";
	public static final String docxFileName_ = "transfer.docx";
	public static final String xlsFileName_ = "transfer.xls";
	public static final String xlsxFileName_ = "transfer.xlsx";
	public static final String pdfFileName_ = "transfer.pdf";
	public static final String tifFileName_ = "transfer.tif";
	public static final String txtFileName_ = "transfer.txt";

	/**
	 * Type codes for getTypeByFileName; TIF and TXT are declared here but that method never
	 * returns them.
	 */
	public static final int UNKNOWN = 0;
	public static final int DOC = 1;
	public static final int DOCX = 2;
	public static final int XLS = 3;
	public static final int XLSX = 4;
	public static final int PDF = 5;
	public static final int TIF = 6;
	public static final int TXT = 7;

	/**
	 * Can be called repeatedly: each directory and file is created only when missing, so existing
	 * transfer files keep their content.
	 */
	public static void makeFile(Activity activity) {

		try {

			// 在files文件夹下创建 ioffice文件夹
			String filesDir_ = activity.getFilesDir().getAbsolutePath();
			// mkdir creates only one level, so ioffice must exist before any subfolder below it is
			// made, and the order of these steps matters.
			String ioffice = filesDir_ + File.separator + "ioffice";
			File ioffice_ = new File(ioffice);
			if (!ioffice_.exists()) {
				ioffice_.mkdir();
			}
			iofficeDirectoryPath_ = ioffice;

			// 在ioffice文件夹下创建 word文件夹
			String word = iofficeDirectoryPath_ + File.separator + "doc";
			File word_ = new File(word);
			if (!word_.exists()) {
				word_.mkdir();
			}

			wordDirectoryPath_ = word;

			// 在word文件夹下创建 docFile
			String docFile = wordDirectoryPath_ + File.separator + docFileName_;
			File docFile_ = new File(docFile);

			if (!docFile_.exists()) {
				// createNewFile throws IOException on failure, which jumps to the catch and skips
				// every later folder and field.
				docFile_.createNewFile();
			}

			// 在word文件夹下创建 docxFile
			String docxFile = wordDirectoryPath_ + File.separator
					+ docxFileName_;
			File docxFile_ = new File(docxFile);

			if (!docxFile_.exists()) {
				docxFile_.createNewFile();
			}

			// 在ioffice文件夹下创建 excel文件夹
			String excel = iofficeDirectoryPath_ + File.separator + "excel";
			File excel_ = new File(excel);
			if (!excel_.exists()) {
				excel_.mkdir();
			}

			excelDirectoryPath_ = excel;

			// 在excel文件夹下创建 xlsFile_
			String xlsFile = excelDirectoryPath_ + File.separator + xlsFileName_;
			File xlsFile_ = new File(xlsFile);

			if (!xlsFile_.exists()) {
				xlsFile_.createNewFile();
			}

			// 在excel文件夹下创建 xlsxFile_
			String xlsxFile = excelDirectoryPath_ + File.separator + xlsxFileName_;
			File xlsxFile_ = new File(xlsxFile);

			if (!xlsxFile_.exists()) {
				xlsxFile_.createNewFile();
			}
			// 在ioffice文件夹下创建 pdf文件夹
			String pdf = iofficeDirectoryPath_ + File.separator + "pdf";
			File pdf_ = new File(pdf);
			if (!pdf_.exists()) {
				pdf_.mkdir();
			}

			pdfDirectoryPath_ = pdf;

			// 在pdf文件夹下创建 pdfFile
			String pdfFile = pdfDirectoryPath_ + File.separator + pdfFileName_;
			File pdfFile_ = new File(pdfFile);

			if (!pdfFile_.exists()) {
				pdfFile_.createNewFile();
			}

			// 在ioffice文件夹下创建 tif文件夹
			String tif = iofficeDirectoryPath_ + File.separator + "tif";
			File tif_ = new File(tif);
			if (!tif_.exists()) {
				tif_.mkdir();
			}
			tifDirectoryPath_ = tif;

			// 在tif文件夹下创建 tifFile
			String tifFile = tifDirectoryPath_ + File.separator + tifFileName_;
			File tifFile_ = new File(tifFile);

			if (!tifFile_.exists()) {
				tifFile_.createNewFile();
			}

			// 在ioffice文件夹下创建 txt文件夹
			String txt = iofficeDirectoryPath_ + File.separator + "txt";
			File txt_ = new File(txt);
			if (!txt_.exists()) {
				txt_.mkdir();
			}
			txtDirectoryPath_ = txt;

			// 在txt文件夹下创建 txtFile
			String txtFile = txtDirectoryPath_ + File.separator + txtFileName_;
			File txtFile_ = new File(txtFile);

			if (!txtFile_.exists()) {
				txtFile_.createNewFile();
			}

		} catch (Exception e) {
			// Errors are only logged; callers can tell whether the tree was completed only by
			// checking the path fields for null.
			Utils.printException(e);
		}
	}

	/** 清空缓存 */
	public static void cleartransferFile(Activity activity, String path) {

		// Runs only when CGBUtils.validateString accepts the path. It deletes everything inside
		// the directory but keeps the directory itself, and leaves a missing path or a plain file
		// untouched.
		if (CGBUtils.validateString(path)) {

			File file = new File(path);

			if (file.exists() && file.isDirectory()) {
				File[] filelist = file.listFiles();
				for (File currfile : filelist) {
					if (currfile.isFile()) {
						currfile.delete();
					} else if (currfile.isDirectory()) { // 如果当前项为子目录 进行递归删除
						// The child is emptied first because File.delete fails on a non-empty
						// directory; a failed delete is ignored.
						cleartransferFile(activity, currfile.getAbsolutePath());
						currfile.delete();
					}
				}
			}
		}
	}

	public static boolean writFile(String path, byte[] b) {
		boolean flag = false;
		if (CGBUtils.validateString(path)) {
			FileOutputStream fos = null;
			try {
				// Opening without append truncates any existing file, so the bytes replace its
				// content.
				fos = new FileOutputStream(path);
				fos.write(b);
				// Set only after the whole array is written; a null array throws inside write and
				// leaves false, and a later close error does not reset it.
				flag = true;

			} catch (Exception e) {
				Utils.printException(e);
			} finally {
				try {
					if (fos != null) {
						fos.close();
					}
				} catch (Exception e) {
					Utils.printException(e);
				}
			}
		}

		return flag;
	}

	/**
	 * 判断几种格式的文件 返回 下面的值
	 *
	 * UNKNOWN = 0; DOC = 1; DOCX = 2; XLS = 3; XLSX = 4; PDF = 5;
	 *
	 */
	public static int getTypeByFileName(String fileName) {

		// Suffix matching is case sensitive, so 'A.PDF' gives UNKNOWN. '.docx' does not end with
		// '.doc', so the branch order cannot confuse them; for example 'report.xlsx' yields XLSX.
		// A null name throws NullPointerException.
		int type = UNKNOWN;

		if (fileName.endsWith(".doc")) {
			type = DOC;
		} else if (fileName.endsWith(".docx")) {
			type = DOCX;
		} else if (fileName.endsWith(".xls")) {
			type = XLS;
		} else if (fileName.endsWith(".xlsx")) {
			type = XLSX;
		} else if (fileName.endsWith(".pdf")) {
			type = PDF;
		}

		return type;
	}

	/**
	 * excel表格加边框
	 */
	public static void addBorder(String url) {

		if (CGBUtils.validateString(url)) {

			File html = new File(url);

			if (!html.exists()) {
				System.err.println("文件不存在:" + url);
				return;
			}

			BufferedWriter fileWriter = null;
			try {
				// The true flag opens in append mode, so the style block goes after the existing
				// markup, and each call adds another copy.
				fileWriter = new BufferedWriter(new FileWriter(html, true));
				fileWriter.append("<style type='text/css'> table{border:2px solid #B1CDE3;}</style>");
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (fileWriter != null) {
						fileWriter.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public static void Pdf2Html(String url){
		
		
	}
	
}
