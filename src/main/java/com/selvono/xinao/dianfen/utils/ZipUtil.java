/*
 * Extracts zip archives into a directory and builds archives from a file or a directory tree,
 * using java.util.zip streams. Every extraction path resolves each entry name through entryFile,
 * which rejects any entry that would land outside the target directory. The overloads differ in
 * how they report results: a boolean, an exception, or callbacks on ZipInterface for start,
 * percentage progress, end and failure. The zip direction walks directories recursively through
 * zipFiles. The close helpers swallow their own exceptions so the finally blocks never hide an
 * earlier failure.
 */
package com.selvono.xinao.dianfen.utils;

import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil {
	private static String TAG = "zipUtil";

	/**
	 * @return true only after every entry is written; false on any IO failure
	 */
	public static boolean unzip(InputStream fis, String outputPath){
		java.util.zip.ZipEntry ze = null;
		java.util.zip.ZipInputStream zin = null;
		try {
			// Closing zin in the finally block also closes the caller's stream fis.
			zin = new java.util.zip.ZipInputStream(fis);
			while ((ze = zin.getNextEntry()) != null) {
				// mkdir creates only the last path level, so outputPath's parent must already
				// exist.
				File tmpFile = new File(outputPath);
				tmpFile.mkdir();
				if (!ze.isDirectory()) {
					// An entry that escapes outputPath makes entryFile throw IOException, which
					// ends extraction with false.
					File file = entryFile(outputPath, ze.getName());
					checkAndCreateParentDirs(file);
					file.createNewFile();
					FileOutputStream fout = new FileOutputStream(file);
					try {
						int readCurrent;
						// Copies one byte per call; read returns -1 at the end of the current
						// entry, not the whole archive.
						while ((readCurrent = zin.read()) != -1) {
							fout.write(readCurrent);
						}
						fout.close();
					} finally {
						closeOutputStream(fout);
					}
				}else{
					String zipDiectory = ze.getName();
					// Drops the final character, the trailing slash of a directory entry name, for
					// example "img/" becomes "img".
					zipDiectory = zipDiectory.substring(0, zipDiectory.length() - 1);
					File file = entryFile(outputPath, zipDiectory);
					file.mkdir();
				}
				 
			}
			zin.close();
			return true;
		} catch (FileNotFoundException e) {
		  e.printStackTrace();
		} catch (IOException e) {

		  e.printStackTrace();
		} finally {
			closeInputStream(zin);
		}
		return false;
	}
	
	
	/**
	 * 文件存在 true
	 * 文件不存在，创建父目录失败 false
	 * 文件不存在，创建父目录成功 true
	 * 
	 * @param file
	 * @return
	 */
	private static boolean checkAndCreateParentDirs(File file) {
		// Callers ignore the result; if the parent is really missing, the following createNewFile
		// fails with IOException instead.
		if (!file.exists()) {
			return file.getParentFile().mkdirs();
		}
		return true;
	}

	/**
	 * 根据解压目录和条目名称得到目标文件，目标文件必须位于解压目录之内
	 */
	private static File entryFile(String basePath, String entryName) throws IOException {
		// Example: base "/data/out" with entry "../x" gives the canonical path "/data/x", which
		// fails the prefix test and throws.
		File file = new File(basePath + File.separator + entryName);
		String baseCanonical = new File(basePath + File.separator).getCanonicalPath();
		String fileCanonical = file.getCanonicalPath();
		// The trailing separator keeps a sibling such as "/data/out2/a" from matching the base
		// "/data/out".
		String prefix = baseCanonical.endsWith(File.separator) ? baseCanonical : baseCanonical + File.separator;
		// A name that resolves to the base directory itself, such as ".", is allowed.
		if (!fileCanonical.equals(baseCanonical) && !fileCanonical.startsWith(prefix)) {
			throw new IOException("Entry is outside of the target dir: " + entryName);
		}
		return file;
	}
	
	public static void unzip(String zipPath, String unzipPath, ZipInterface listener) throws Exception {
		ZipInputStream zis = null;
		try {
			zis = new ZipInputStream(new FileInputStream(zipPath));
			ZipEntry entry;
			// Starts at 1 so the progress division is defined; the real count is only needed when
			// a listener exists.
			float entryCount = 1;
			float finishedCount = 0;
			if (listener != null) {
				listener.onStartTask();
				// Reads the whole archive once more, only to count its entries.
				entryCount = getZipEntryCount(zipPath);
			}
			while ((entry = zis.getNextEntry()) != null) {
				if (listener != null) {
					++finishedCount;
					// Reported as each entry begins, before it is written; with 4 entries the
					// first report is 25 and the last is 100.
					listener.onProgress((int) (finishedCount/entryCount*100L));
				}
				String entryName = entry.getName();
				if (entry.isDirectory()) {// 如果是目录
					entryFile(unzipPath, entryName).mkdirs();
				} else {
					File file = entryFile(unzipPath, entryName);
					checkAndCreateParentDirs(file);
					file.createNewFile();
					OutputStream os = null;
					try {
						os = new FileOutputStream(file);
						byte[] buf = new byte[1024];
						int len = 0;
						while ((len = zis.read(buf)) != -1) {
							os.write(buf, 0, len);
						}
						os.flush();
					} finally {
						closeOutputStream(os);
					}
				}
			}
			if (listener != null) {
				// Success reports onEnd(1); any exception reports onFailed(1) and is rethrown to
				// the caller.
				listener.onEnd(1);
			}
		} catch (Exception e) {
			if (listener != null) {
				listener.onFailed(1);
			}
			throw e;
		} finally {
			closeInputStream(zis);
		}
	}
	
	public static boolean unzip(String zipPath, String unzipPath) {
		boolean result = false;
		ZipInputStream zipIn = null;
		try {
			// From API 24 (N), entry names are decoded as GBK; older versions use the
			// single-argument constructor and its default name charset.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				// 使用GBK编码读取压缩包内的条目名称
				zipIn = new ZipInputStream(new FileInputStream(zipPath), Charset.forName("GBK"));
			}else {
				zipIn = new ZipInputStream(new FileInputStream(zipPath));
			}
			while (true) {
				// 如果还有文件，则继续循环
				ZipEntry zipEntry = zipIn.getNextEntry();
				if (zipEntry == null) {
					// True only when the end of the archive is reached; any exception below leaves
					// it false.
					result = true;
					break;
				}
				LogUtil.i("linshiceshi",zipEntry.getName());
				String fileName = zipEntry.getName();
				if (zipEntry.isDirectory()) {
					entryFile(unzipPath, fileName).mkdirs();
				} else {
					// 创建相应的文件
					File file = entryFile(unzipPath, fileName);
					System.out.println("fileName>>"+unzipPath + File.separator + fileName);
					checkAndCreateParentDirs(file);
					file.createNewFile();
					// 把资源文件读出来
					OutputStream os = null;
					try {
						os = new FileOutputStream(file);
						byte[] buf = new byte[1024];
						int len = 0;
						while ((len = zipIn.read(buf)) != -1) {
							os.write(buf, 0, len);
						}
						os.flush();
					} finally {
						closeOutputStream(os);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		} finally {
			closeInputStream(zipIn);
		}
		return result;
	}
	
	private static float getZipEntryCount(String zipPath) {
		// Returned as float so the progress ratio in unzip uses floating-point division; on a read
		// failure it returns the count reached so far.
		float count = 0;
		ZipInputStream zis = null;
		try {
			zis = new ZipInputStream(new FileInputStream(zipPath));
			while(zis.getNextEntry() != null) {
				count++;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch(IOException e1) {
			e1.printStackTrace();
		} finally {
			closeInputStream(zis);
		}
		
		return count;
	}
	
	public static void zip(String path, String outPath, ZipInterface listener) throws Exception {
		if (listener != null) {
			listener.onStartTask();
		}
		ZipOutputStream zipOutputStream = null;
		try {
			// The output file is created before the existence check, so a missing path still
			// leaves an empty archive and fires neither onEnd nor onFailed.
			zipOutputStream = new ZipOutputStream(new FileOutputStream(outPath));
			File file = new File(path);
			if (file.exists()) {
				if (file.isDirectory()) {
					float totalSize = 0;
					float finishedSize = 0;
					// Progress is weighted by each direct child's length(); for children of 300
					// and 100 bytes it reports 75, then 100.
					for (String name : file.list()) {
						File f = new File(path + "/" +name);
						totalSize+= f.length();
					}
					for (String name : file.list()) {
						File f = new File(path + "/" +name);
						// The parent is used as the folder, so entry names start below path and do
						// not include the directory's own name.
						zipFiles(f.getParent() + File.separator, f.getName(), zipOutputStream);
						if (listener != null) {
							finishedSize += f.length();
							listener.onProgress((int)(finishedSize/totalSize*100));
						}
					}
				}
				if (file.isFile()) {
					zipFiles(file.getParent() + File.separator, file.getName(), zipOutputStream);
					if (listener != null) {
						listener.onProgress(100);
					}
				}
				if (listener != null) {
					// The zip direction reports success with onEnd(0) and failure with
					// onFailed(1).
					listener.onEnd(0);
				}
			}
		} catch (Exception e) {
			if (listener != null) {
				listener.onFailed(1);
			}
			throw e;
		} finally {
			if(zipOutputStream != null) {
				try {
					// finish writes the archive's closing directory before the stream is closed.
					zipOutputStream.finish();
					zipOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 *
	 * @param folderPath 文件路径
	 * @param fileName 文件名
	 * @param zipOutputSteam ZipOutputStream
	 */
	private static void zipFiles(String folderPath, String fileName, ZipOutputStream zipOutputSteam)throws Exception {
		if(zipOutputSteam == null)
			return;
		File file = new File(folderPath + fileName);
		if (file.isFile()) {
			// The entry name is the path relative to folderPath, as built by the recursive calls.
			ZipEntry zipEntry =  new ZipEntry(fileName);
			FileInputStream inputStream = new FileInputStream(file);
			try {
				zipOutputSteam.putNextEntry(zipEntry);
				int len;
				byte[] buffer = new byte[4096];
				while((len = inputStream.read(buffer)) != -1)
				{
					zipOutputSteam.write(buffer, 0, len);
				}
				zipOutputSteam.closeEntry();
			} finally {
				closeInputStream(inputStream);
			}
		}
		else {
			String fileList[] = file.list();
			//若文件下为空，则直接压缩
			if (fileList.length <= 0) {
				// An empty directory is kept as an entry whose name ends with the separator, with
				// no data.
				ZipEntry zipEntry =  new ZipEntry(fileName+File.separator);
				zipOutputSteam.putNextEntry(zipEntry);
				zipOutputSteam.closeEntry();
			}
			//若有子目录文件，则递归进行下一层处理
			for (int i = 0; i < fileList.length; i++) {
				// folderPath stays the same while fileName grows, so nested entries keep their
				// relative path such as "a/b/c.txt".
				zipFiles(folderPath, fileName+ File.separator+fileList[i], zipOutputSteam);
			}
		}
	}
	
	/**
	 * Progress callback for zip and unzip; onProgress takes a percentage from 0 to 100.
	 */
	public interface ZipInterface {
		void onStartTask();
		void onProgress(int progress);
		void onEnd(int result);
		void onFailed(int result);
	}
	
	/**
	 * Null-safe quiet close, so a failing close inside finally cannot replace the exception
	 * already being thrown.
	 */
	private static void closeInputStream(InputStream is) {
		if (is != null) {
			try {
				is.close();
			} catch (Exception e) {
				//ignore
			}
		}
	}
	
	private static void closeOutputStream(OutputStream os) {
		if (os != null) {
			try {
				os.close();
			} catch (Exception e) {
				//ignore
			}
		}
	}
}
