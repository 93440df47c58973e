/*
 * Shows a full-screen popup that downloads one language package and hands it to the installer.
 * open pauses the sync service and fills the popup from the Pkg. A background thread then asks the
 * service for the archive's URI and starts a DownloadTask. The task's listener posts progress and
 * status to a main-looper Handler, which is the only code that touches the views. On completion it
 * starts PackageInstallationService; close and the background thread share this object's lock, so
 * a view closed while the archive request runs starts no task.
 */
package com.calterio.voiceguide.mini.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calterio.voiceguide.mini.Config;
import com.calterio.voiceguide.mini.R;
import com.calterio.voiceguide.mini.data.db.Pkg;
import com.calterio.voiceguide.mini.data.request.Archive;
import com.calterio.voiceguide.mini.data.response.ArchiveInfo;
import com.calterio.voiceguide.mini.service.api.ServiceIF;
import com.calterio.voiceguide.mini.service.api.ServiceImp;
import com.calterio.voiceguide.mini.service.install.PackageInstallationService;
import com.calterio.voiceguide.mini.service.sync.SyncService;
import com.calterio.voiceguide.mini.utility.helper.ImageHelper;
import com.calterio.voiceguide.mini.utility.net.DownloadInfo;
import com.calterio.voiceguide.mini.utility.net.DownloadListener;
import com.calterio.voiceguide.mini.utility.net.DownloadTask;

import java.text.DecimalFormat;

public class DownloadView {
	/**
	 * Values of Message.what; the Bundle keys used with each must match between
	 * CurrentDownloadListener and the handler.
	 */
	private static final int MESSAGE_UPDATE_PROGRESS = 0;
	private static final int MESSAGE_UPDATE_MESSAGE = 1;
	private TextView downloadText;
	private TextProgressBar progressBar;
	private TextView languageText;
	private PopupWindow popWindow;
	private TextView pkgsizeText;
	private Context context;
	private View root;
	private ServiceIF service;
	private ImageView flagImage;
	private Bitmap flagBitmap;
	private Thread mDownThread;
	private View view;
	/**
	 * One decimal place with no forced leading zero: 2.0 MB formats as "2.0", 0.5 MB as ".5".
	 */
	private DecimalFormat pkgsizeFormat = new DecimalFormat("#.0");
	/**
	 * Set only once the archive request succeeds, so close may find it null.
	 */
	private DownloadTask task;

	public boolean isShowing() {
		if (popWindow != null) {
			return popWindow.isShowing();
		} else {
			return false;
		}
	}

	/**
	 * Bound to the main looper, so callbacks from the download thread change views only through
	 * messages handled here.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_UPDATE_PROGRESS: {
				int progress = msg.getData().getInt("progress_update");
				String pkgsize = msg.getData().getString("pkgsize");
				pkgsizeText.setText(String.format("%sM", pkgsize));
				progressBar.setSecondaryProgress(progress);
				progressBar.setText(String.format("已下载  %s ", progress)
						+ " %");
			}
				break;
			case MESSAGE_UPDATE_MESSAGE: {
				String message = msg.getData().getString("message_update");
				progressBar.setText(message);
			}
			default:
				break;
			}
		}
	};

	/**
	 * Listener for one DownloadTask; pkgId is the package's UId, passed on to the installer.
	 */
	private class CurrentDownloadListener implements DownloadListener {

		private String pkgId;

		public CurrentDownloadListener(String pkgId) {
			this.pkgId = pkgId;
		}

		@Override
		public void onStarted(DownloadInfo info) {
			Message message = new Message();
			message.what = MESSAGE_UPDATE_MESSAGE;
			message.getData().putString("message_update", "开始下载");
			handler.sendMessage(message);
		}

		@Override
		public void onProgressUpdate(long currentSize, long pkgsize) {
			Message message = new Message();
			message.what = MESSAGE_UPDATE_PROGRESS;

			// Traced: 1,048,576 of 2,097,152 bytes gives 1048576 / 2097151 * 100 ≈ 50.00002,
			// truncated to 50; at the last byte it gives 100.00005, shown as 100.
			int percent = (int) ((double) currentSize / (pkgsize - 1) * 100);

			double pkgsizeValue = (double) pkgsize / (1024 * 1024);

			message.getData().putInt("progress_update", percent);
			message.getData().putString("pkgsize",
					pkgsizeFormat.format(pkgsizeValue));
			handler.sendMessage(message);
		}

		@Override
		public void onException(DownloadInfo info, String message) {
			
		}

		@Override
		public void onComplete(DownloadInfo info) {
			Message message = new Message();
			message.what = MESSAGE_UPDATE_MESSAGE;
			message.getData().putString("message_update", "下载完成，开始安装");
			handler.sendMessage(message);

			// 安装
			String srcZipFile = info.getTargetPath() + "/"
					+ info.getTargetFile();
			// The zip path is the task's target folder plus "/" plus its file name; the installer
			// gets it under "srczipfile" and the package id under "uid".
			Intent intent = new Intent(context,
					PackageInstallationService.class);
			intent.putExtra("srczipfile", srcZipFile);
			intent.putExtra("uid", pkgId);
			context.startService(intent);
		}

	}

	public DownloadView(Context context, View root) {
		this.context = context;
		this.root = root;
		service = ServiceImp.getInstance();
	}
	
	private void pauseSyncService() {
		Intent i = new Intent(SyncService.COMMAND_INTENT);
		i.putExtra(SyncService.COMMAND, SyncService.COMMAND_PAUSE);
		this.context.sendBroadcast(i);
	}

	/**
	 * Each call builds a new popup and a new thread; the retry button calls it again after close
	 * has run, so it must work on an already used view.
	 */
	public void open(final Pkg pkg) {
		// 停止自动更新
		pauseSyncService();
		
		// The previous open's icon is recycled before a new one is decoded, so repeated opens do
		// not pile up bitmaps.
		if (flagBitmap != null) {
			flagBitmap.recycle();
			flagBitmap = null;
		}

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.view_download, null);
		view.requestFocus();

		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});

		downloadText = (TextView) view.findViewById(R.id.download_download_text);
		languageText = (TextView) view.findViewById(R.id.download_language_text);
		pkgsizeText = (TextView) view.findViewById(R.id.download_pkgsize_text);
		progressBar = (TextProgressBar) view.findViewById(R.id.download_progressbar);
		flagImage = (ImageView) view.findViewById(R.id.download_image_flag);

		languageText.setText(pkg.getName());
		downloadText.setText(pkg.getDownloadTimes() + "");
		flagBitmap = ImageHelper.bytesToBitmap(pkg.getIcon());
		flagImage.setImageBitmap(flagBitmap);
		progressBar.setSecondaryProgress(0);

		// Building PopupWindow and show.
		popWindow = new PopupWindow(view, ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		popWindow.showAtLocation(this.root, Gravity.CENTER, 0, 0);

		// Network calls run off the main thread; the thread is kept in mDownThread so close can
		// mark it stale.
		mDownThread = new Thread() {
			@Override
			public void run() {
				try {
					Archive archive = new Archive(Config.DEVICE_ID, pkg.getUId(), "0");
					ArchiveInfo info = service.downloadArchive(archive);

					// A refused request becomes an exception, so it reaches the same retry dialog
					// as a network failure.
					if (!info.getRet()) {
						throw new Exception(
								String.format("服务器验证错误 : %s", info.getError()));
					}

					String download = info.getUri().toString();
					// The file name is the text after the last '/', e.g. "a/b/pkg.zip" gives
					// "pkg.zip"; with no '/' lastIndexOf is -1 and the whole URI is kept.
					int postIndex = download.lastIndexOf('/');
					String fileName = download.substring(postIndex + 1);

					DownloadInfo di = new DownloadInfo(download,
							"/sdcard/mfo/voiceguide/tmp", "/sdcard/mfo/voiceguide/tmp",
							fileName);
					// Same lock as close: either close runs first and this thread returns, or task
					// is stored before close reads it and stops it.
					synchronized (DownloadView.this) {
						// closed (or opened again) while the archive request ran
						if (mDownThread != this) {
							return;
						}
						task = new DownloadTask(DownloadView.this.context, di);
						task.setDownlaodListener(new CurrentDownloadListener(pkg
								.getUId()));
						task.start();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					handler.post(new Runnable() {
						@Override
						public void run() {
							new AlertDialog.Builder(DownloadView.this.context)
									.setTitle("错误信息")
									.setMessage("下载中遇到错误，请重试")
									.setPositiveButton(
											R.string.retry,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													if (popWindow != null
															&& popWindow.isShowing()) {
														popWindow.dismiss();
													}
													// Retry starts over with a new popup and a new
													// archive request for the same package.
													open(pkg);
												}
											})
									.setNegativeButton(R.string.cancel, null)
									.create().show();
							// Runs right after the dialog appears, so the popup is gone and
							// mDownThread cleared before the user picks retry or cancel.
							DownloadView.this.close();
						}
					});
				}
			}
		};
		mDownThread.start();
	}

	/**
	 * Clearing mDownThread under the lock makes a thread still waiting on the archive request quit
	 * without starting a download.
	 */
	public synchronized void close() {
		mDownThread = null;
		if (task != null) {
			task.stop();
		}

		if (popWindow != null && popWindow.isShowing()) {
			popWindow.dismiss();
		}
	}
	
	public interface OnPackageInstalledListener
	{
		public void onComplete();
	}
}
