/*
 * Downloads one URL on a background thread into TempDownLoad on external storage. Data goes to a
 * ".io" temporary file that is renamed to the final hashed name on success. start resets state and
 * spawns the thread, and download makes one attempt. After an exception or a failed rename,
 * retryOrFail waits two seconds and calls download again on the same thread until the attempts run
 * out. Progress, completion and failure go to the DownloadListener given to start. The cancel flag
 * is static, so a cancel affects every instance and any start clears it.
 */
package com.rd.download;

import android.os.Environment;
import android.util.Log;

import com.rd.download.core.DownloadListener;
import com.rd.util.StringHasher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Android中使用多线程任务下载文件，并报告下载进度。
 */

public final class FileDownloader{
	private static boolean cancelled = false;
	
	public static void cancelAll() {
		cancelled = true;
	}
	
	public static void cancel() {
		cancelled = true;
	}
	/**
	 * 文件下载地址
	 */
	private String url;
	
	/**
	 * 文件存放目录
	 */
	private File directory;

	
	private long taskId;
	
	private final int maxRetries = 3;
	
	/**
	 * download() increments this before each try, so the tries run with 2, 3 and 4. retryOrFail
	 * retries while it is at most maxRetries (3), which gives three tries in all.
	 */
	private int attempt = 1;
	
	private long startTime = 0;
	
	private DownloadListener listener;
	
	/**
	 * The highest percentage reported so far; reports below it are suppressed, so progress never
	 * goes backwards.
	 */
	private int lastProgress = 0;
	private String extension;
	/**
	 * @param id 下载任务的id
	 * @param url 下载任务对应的url
	 * @param file_expand 文件扩展名
	 */
	public FileDownloader(long id, String url,String file_expand) {
		this.taskId = id;
		this.url = url;
		// Spaces are stripped from the URL, not encoded.
		this.url = this.url.replace(" ", "");
		this.url = this.url.trim();
		this.extension = file_expand;
	}

	/**
	 * 开启任务
	 */
	public final void start(DownloadListener listener) {
		attempt = 1;
		cancelled = false;
		this.listener = listener;	

		this.directory = new File(Environment
				.getExternalStorageDirectory(), "TempDownLoad/");
		if (!directory.exists())
			directory.mkdirs();

		// 创建.nomedia文件，避免下载的文件被媒体库加入。
		File file = new File(directory, ".nomedia");
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException ignored) {
			}
		}
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A cancel made between start and the thread running skips the download entirely.
				if (cancelled) return;
				lastProgress = 0;
				download();
			}
		}).start();
	}

		
	/**
	 * 执行下载任务
	 */
	private void download() {
		attempt++;

		HttpURLConnection connection = null;
		InputStream input = null;
		FileOutputStream output = null;
		boolean retry = false;
		Exception retryError = null;
		try {
			// 打开连接
			URL directUrl = new URL(url);
			connection = (HttpURLConnection) directUrl.openConnection();
			connection.setDoInput(true);
			connection.setUseCaches(false);
			connection.setRequestProperty("Content-type", "application/x-java-serialized-object");
			connection.setRequestMethod("GET");
			connection.setRequestProperty("connection", "Keep-Alive");
			connection.setRequestProperty("Charsert", "UTF-8");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(60000);

			connection.connect();

			// 响应码不是200时抛出异常
			int respCode = connection.getResponseCode();
			if (respCode != HttpURLConnection.HTTP_OK && connection!=null) {
				throw new Exception("responscode.."+respCode+"..->" + url);
			}

			String picName = StringHasher.hash(url);

			// The final name is "<hash>_.<extension>". For example, hash "abc" and extension "apk"
			// give abc_.apk, and the temporary file is abc_.apk.io.
			File imageFile = new File(directory.getAbsolutePath(), String.format("%s_.%s", picName , extension));
			String realName = imageFile.toString();
			
			File tmpFile = new File(realName + ".io");
			if (tmpFile.exists()) {
				try {
					tmpFile.delete();
					tmpFile.createNewFile();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}

			// 开始下载数据
			output = new FileOutputStream(tmpFile);
			int len;
			byte[] buf = new byte[4096];
			long readed = 0;
			long total = connection.getContentLength();
			input = connection.getInputStream();
			int lastVal=-1;
			long lastDownMills=0;
			while ((len = input.read(buf)) != -1) {
				if (cancelled){
					break;
				}
				readed += len;
				output.write(buf,0,len);
				// 报告下载进度
				int progressVal=(int) (readed*100/total);
				
				//进度对9取余大于6且与上次不同，并且距上次回调超过1100毫秒时才回调
				if (progressVal%9>6&&lastVal!=progressVal){
					if (System.currentTimeMillis()-lastDownMills>1100L) {
						if(progressVal>=lastProgress){
							lastProgress=progressVal;
							listener.onProgress(taskId, lastProgress);	
						}
						lastDownMills=System.currentTimeMillis();
						lastVal=progressVal;
					}else
						lastVal=progressVal;
				}
			}
			output.flush();
		

		if (connection != null)
				connection.disconnect();
			// A cancelled transfer is reported as a failure and its temporary file is deleted. The
			// shared flag is cleared so later downloads can run.
			if (cancelled) {
				cancelled = false;
				listener.onFailed(taskId);
				tmpFile.delete();
			}else{
				File destFile= new File(realName);
				// An older file with the same name is removed before the rename. A failed rename
				// goes through the retry path.
				if(destFile.exists()){
					destFile.delete();
				}
				if(tmpFile.renameTo(destFile)){
					listener.onCompleted(taskId, destFile.getAbsolutePath());
				}else{
					Log.d("renameto",tmpFile.getAbsolutePath()+"...."+destFile.getAbsolutePath());
					retry = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (connection != null)
				connection.disconnect();
			retry = true;
			retryError = e;
		} finally {
			if (input != null)
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if (output != null)
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if (connection != null) connection.disconnect();
		}
		if (retry)
			retryOrFail(retryError);

	}

	/**
	 * 重试或失败
	 * 
	 * @param e
	 *            异常
	 */
	private void retryOrFail(Exception e) {
		// Each retry sleeps two seconds and then runs download() recursively on the current
		// thread.
		if (attempt <= maxRetries) {
			try {
				Thread.sleep(1000*2);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		Log.d("com.rd.downfile.utils","onRepeatdo"+(e!=null?e.getMessage():".null")+"......mrepeat..."+attempt);
			
			download();
		} else {
			listener.onFailed(taskId);
		}
	}

}
