/*
 * Offers file checks, appending text to a file and batch reading of text lines through one shared
 * instance. readLinesInBatches streams a file to a Callback in fixed-size lists and closes the
 * reader in every case.
 */
package com.brivovia.payment.device;

import android.os.Environment;

import com.brivovia.payment.callback.Callback;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件读写工具
 */
public class FileUtils {

	private static FileUtils instance;

	/**
	 * The method is synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized FileUtils getInstance() {
		if (instance == null) {
			instance = new FileUtils();
		}
		return instance;
	}

	public boolean fileExists(String path) {
		return new File(path).exists();
	}

	public boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 把文本追加到目录dir下的文件fileName末尾
	 */
	public void appendFile(String dir, String text, String fileName) throws IOException {
		// Opening in append mode keeps existing content; the file is created if missing.
		FileWriter writer = new FileWriter(new File(dir, fileName), true);
		try {
			writer.write(text);
		} finally {
			writer.close();
		}
	}

	/**
	 * 按每批amount行读取文件，每批的List<String>通过callback.dispatch交出；
	 * 最后一批不足amount行（可能为空），表示文件已读完
	 */
	public void readLinesInBatches(String path, int amount, Callback callback) {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(path));
			List<String> lines;
			do {
				lines = new ArrayList<String>();
				String line;
				// Empty lines are skipped and do not count toward amount, so a batch can span more
				// raw lines than amount.
				while (lines.size() < amount && (line = reader.readLine()) != null) {
					if (line.length() > 0) {
						lines.add(line);
					}
				}
				// The list is passed as the single vararg, so the callback finds it at params[0].
				// A file of exactly 2×amount lines yields two full batches and then an empty one.
				callback.dispatch(lines);
			} while (lines.size() == amount);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			PaymentUtils.closeSilently(reader);
		}
	}
}
