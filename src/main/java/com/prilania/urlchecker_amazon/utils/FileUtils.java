/*
 * Static helpers that read and write whole files as byte arrays and report a file's size. Both I/O
 * methods open a stream, do all their work in one pass and close the stream in finally, ignoring
 * errors from close. sneakyThrow lets writeFile rethrow an IOException it does not declare.
 */
package com.prilania.urlchecker_amazon.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.util.Log2;

public class FileUtils {

	
private static String TAG = "FileUtils";
	
	//*************************************************************************************************
	//	Public Methods
	//*************************************************************************************************

	
	public static void writeFile(byte[] content, String path) throws FileNotFoundException {
		File file = new File(path);
		// The stream is opened outside the try, so a FileNotFoundException is thrown as declared
		// and there is nothing to close; existing content is overwritten.
		OutputStream os = new FileOutputStream(file);
		try	{
			os.write(content);
		} catch (IOException e)	{
			// Write errors propagate without being declared
			throw FileUtils.<RuntimeException>sneakyThrow(e);
		}
		finally	{
			try	{
				os.close();
			} catch (Exception e)	{
				// Ignore
			}
		}
	
	}
	
	
	public static long getFileSize(String filePath) {
		File file = new File(filePath);
		// A missing file reports 0, the same as an empty one.
		if (!file.exists())
			return 0;
		else
			return file.length();
	}

	
	public static byte[] readFile(String filePath) throws IOException {
		Log2.d(TAG, "Loading content from " + filePath);
		// If the open fails, is stays null; the close in finally then throws NullPointerException,
		// which is swallowed, so the original exception still escapes.
		InputStream is = null;
		try	{
			is = new FileInputStream(new File(filePath));
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[2048];
			int read;
			// Only the bytes actually read are copied; a 5000-byte file arrives as 2048, 2048 and
			// 904.
			while ((read = is.read(buffer)) != -1)	{
				bytes.write(buffer, 0, read);
			}
			
			return bytes.toByteArray();
		} finally	{
			try	{
				is.close();
			} catch (Exception e){
				// Ignore
			}
		}		
		
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	

}
