/*
 * Downloads one app package over HTTP on a background thread, resuming from a saved byte offset,
 * into a temporary file in a folder on external storage. startDownload sets isDownloading, then
 * the worker thread requests the missing byte range, writes each chunk at the matching file
 * position and recomputes progress as a percentage. When the byte count reaches the package size,
 * the file is renamed, the app state is set to the install state and the system installer is
 * started. Callers poll progress and flags through the getters, and each getDifference method
 * keeps its own last-seen progress.
 */
package com.zensarix.waves.kwdownloadservice;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.store.kwappmodel.MyApp;
import com.store.kwconstants.MyContants;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadManager {

	private String download_path;
	private String apkName,apkName1;
	/**
	 * Bytes of the package on disk so far; starts at the app's start size and grows by each chunk
	 * written.
	 */
	long currentSize;
	long fileSize;
	int numerb;
	/**
	 * Last progress values seen by getDifference1 and getDifference2; both are reset to the
	 * current progress when the worker begins.
	 */
	int progress1, progress2;
	private MyApp app;
	private Context context;
	/**
	 * Percent done, seeded by the constructor with the resume point and rewritten by the worker
	 * thread after each chunk.
	 */
	private int progress;
	private boolean isDownloading = false;
	private boolean downloadComplete = false;

	public DownloadManager(Context context, MyApp app, int progress) {
		super();
		this.context = context;
		this.app = app;
		this.progress = progress;
	}

	public MyApp getApp() {
		return app;
	}

	public void setApp(MyApp app) {
		this.app = app;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public boolean isDownloading() {
		return isDownloading;
	}

	public void setDownloading(boolean isDownloading) {
		this.isDownloading = isDownloading;
	}

	public boolean isDownloadComplete() {
		return downloadComplete;
	}

	public void setDownloadComplete(boolean downloadComplete) {
		this.downloadComplete = downloadComplete;
	}

	public void startDownload() {

		isDownloading = true;// 开始下载
		new Thread() {
			@Override
			public void run() {
				try {

					if (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						download_path = Environment.getExternalStorageDirectory()
								.getPath()
								+ "/KwDownload/";
						apkName1 = app.getPackageName() + ".apk1";
						apkName = app.getPackageName() + ".apk";
						URL url = null;
						url = new URL(app.getDownloadUrl());
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();// 开始建立连接
						currentSize = app.getstartSize();
						fileSize = app.getPackageSize();
						// Asks the server only for bytes still missing; e.g. start size 300000 and
						// package size 1000000 gives "bytes=300000-1000000".
						conn.setRequestProperty("Range", "bytes=" + currentSize
								+ "-" + fileSize);
						conn.connect();
						BufferedInputStream inStream = new BufferedInputStream(
								conn.getInputStream());
						File file = new File(download_path);
						if (!file.exists()) {
							file.mkdir();
						}
						// Data goes into the .apk1 file until complete, so a partial file never
						// carries the final .apk name.
						File saveFile = new File(download_path, apkName1);
						// Opened read-write so earlier bytes stay; the seek places new writes
						// right after the part already saved.
						BufferedRandomAccessFile threadFile = new BufferedRandomAccessFile(
								saveFile, "rw");
						// 从指定位置覆盖
						threadFile.seek(app.getstartSize());

						progress1 = progress;
						progress2 = progress;

						byte[] buf = new byte[1024 * 4];
						do {
							// The end check runs before each read, so a resume that already holds
							// every byte (e.g. 1000000 of 1000000) goes straight to rename and
							// install.
							if (currentSize >= fileSize) {
								try {
									Thread.sleep(500);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								downloadComplete = true;
								isDownloading = false;// 下载完成
                                //下载结束后将apk1文件修改为apk文件
								saveFile.renameTo(new File(download_path,apkName));
								app.setState(MyContants.INSTALL);// app设置为下载完成状态
								Intent installIntent = getInstallIntent(
										download_path, apkName);
								// The context passed in by the service is the application context,
								// and starting an activity from a non-activity context needs
								// FLAG_ACTIVITY_NEW_TASK.
								installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
//							    执行安装
						context.startActivity(installIntent);
								
								break;
							}
// 先读后写，然后把它的指针放在下一个位置
							numerb = inStream.read(buf);
							if (numerb < 0) {// 数据流在包大小之前结束：下载未完成，停止
								isDownloading = false;
								break;
							}
							threadFile.write(buf, 0, numerb);
							currentSize = currentSize + numerb;
							// Float division keeps the fraction before scaling; e.g. 250000 of
							// 1000000 bytes gives 0.25 * 100 = 25.
							progress = (int) ((float) currentSize / fileSize * 100);
							
						} while (isDownloading && !downloadComplete);
						threadFile.close();
						inStream.close();
						conn.disconnect();
					}

				} catch (MalformedURLException e) {
					// Any failure clears isDownloading, so the service timer stops treating this
					// download as active.
					isDownloading = false;
					System.out.println("线程异常1");
					e.printStackTrace();
				} catch (IOException e) {
					isDownloading = false;
					e.printStackTrace();
				}
			}

		}.start();

	}

	private void open() throws IOException {
	}

//	安装下载的文件
	public Intent getInstallIntent(String download_path, String apkName) {
		// ACTION_VIEW on a file URI with the package-archive MIME type hands the file to the
		// system installer.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(download_path, apkName)),
				"application/vnd.android.package-archive");
		return intent;
	}

	public void stopDownload() {
		isDownloading = false;
	}

	/**
	 * Returns how many percent progress rose since this method's last call, then stores the
	 * current value; e.g. 40 after 37 returns 3. The service timer uses this one, while
	 * getDifference2 keeps a separate baseline for the service's getProgress.
	 */
	public int getDifference1() {
		int cha = progress - progress1;
		progress1 = progress;
		return cha;
	}

	public int getDifference2() {
		int cha = progress - progress2;
		progress2 = progress;
		return cha;
	}

}
