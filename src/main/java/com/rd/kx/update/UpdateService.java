/*
 * Runs downloads of app packages as an Android service, one at a time, with a progress
 * notification and resume support. Each start request queues an AppItem, either passed as the
 * "appItem" extra or built from the intent's action as a URL, and when the single slot is free the
 * head of the queue is streamed into a cache file by a worker thread. The worker reports back
 * through UpdateHandler messages (3 progress, 2 done, 4 failed) on the looper that received the
 * start request. The handler updates the shared notification, saves a serialized DownloadTempFile
 * and calls startNext. The byte offset reached is kept in shared preferences with its URL, so a
 * later request for the same URL asks the server only for the remaining bytes.
 */
package com.rd.kx.update;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.rd.common.AppCacheDir;
import com.rd.common.DialogUtils;
import com.rd.kx.res.ResIds;
import com.rd.kx.modal.AppItem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.util.LinkedList;
import java.util.Queue;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class UpdateService extends Service
{
	private String downloadUrl;
	/**
	 * Last whole percentage sent to the handler; the worker thread writes it and case 3 draws this
	 * field rather than the message's own value.
	 */
	int progress = 0;
	File apkFile = null;
	String fileName;
	int fileSize;
	Bitmap iconBitmap;
	/**
	 * Status copied into the saved DownloadTempFile: 2 after a finished download, 0 after a
	 * failure.
	 */
	int updateStatus;
	boolean cancelled = false;
	
	HttpClient httpClient;
	HttpGet httpGet;
	/**
	 * Bytes of the current file already on disk; it is the Range start and the write offset, and
	 * it grows with each chunk read.
	 */
	int breakPoint = 0;
	RandomAccessFile randomAccessFile = null;
	
	private Notification notification;
	private PendingIntent pendingIntent;
	private RemoteViews notificationView;	  
	private NotificationManager notificationManager;
	/**
	 * One id serves every download, so each new notification replaces the previous one.
	 */
	private int notificationId = 1234;
	UpdateHandler handler;
	/**
	 * Items wait here while availableSlots is 0; with one slot only one download runs at a time,
	 * and startNext frees the slot and pulls the next item.
	 */
	private Queue<AppItem> pendingItems = new LinkedList<AppItem>();
	private int availableSlots = 1;
	private AppItem currentItem;
	
	@Override
	public IBinder onBind( Intent intent )
	{
		return null;
	}
	
	@Override
	public void onStart( Intent intent, int startId )
	{
		super.onStart( intent, startId );
	}
	
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// A null intent carries no item to download, so the service stops itself.
		if ( intent == null ) {
			stopSelf();
			return super.onStartCommand( intent, flags, startId );
		}
		final AppItem item = intent.getParcelableExtra("appItem");
		if (item != null) {
			pendingItems.add(item);
			Log.d("item--", item.getUrl());
		} else {
			// Without an appItem extra, the intent's action is read as the download URL, with a
			// built-in URL used when it is null or empty.
			downloadUrl = intent.getAction();
			if (downloadUrl == null || "".equals(downloadUrl)) {
				downloadUrl = "http://app.example/download/com.rd.kx.apk";
			}
			final AppItem item2 = new AppItem();
			item2.setUrl(downloadUrl);
			item2.setLabel("快秀视频");
			pendingItems.add(item2);
		}
		
		// A download starts only when a slot is free; otherwise the item just added stays queued
		// until startNext runs.
		if (!pendingItems.isEmpty() && availableSlots > 0) {
			currentItem = pendingItems.remove();
			Log.d("log----app-", currentItem.getUrl());
			if (currentItem != null ) {
				notificationManager = ( NotificationManager ) getSystemService( this.NOTIFICATION_SERVICE );
				notification = new Notification();
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				notification.icon = currentItem.getIconRes();
				notification.tickerText = "正在下载" + currentItem.getLabel();
				
				pendingIntent = PendingIntent.getActivity( this, 0, new Intent(), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE );
				notification.contentIntent = pendingIntent;
				notification.when = System.currentTimeMillis();
				notification.defaults = Notification.DEFAULT_LIGHTS;
				
				notificationView = new RemoteViews( getPackageName(), ResIds.LayoutIds.update_notification );
				notification.contentView =  notificationView; 
				notificationManager.notify( notificationId, notification );
				
				// The handler is bound to this call's looper, so progress, completion and failure
				// messages from the worker are handled on that thread; the first message shows the
				// progress bar at 0.
				handler = new UpdateHandler( Looper.myLooper(), this );
				Message message = handler.obtainMessage( 3, new Integer( 0 ) ); // 开始下载显示进度
				handler.sendMessage( message );
				
				iconBitmap = BitmapFactory.decodeResource( getResources(), currentItem.getIconRes() );
				final AppItem downloadItem = currentItem;
				new Thread()
				{
					public void run()
					{
						// Saves the DownloadTempFile with whatever values the service fields hold
						// before this download writes any bytes.
						handler.saveTempFile();
						httpClient = new DefaultHttpClient();
						httpGet = new HttpGet();
						InputStream inputStream = null;
						BufferedInputStream bufferedInputStream = null;
						// The resume offset is the stored position only when it was saved for this
						// same URL; otherwise it is 0.
						breakPoint = getBreakPoint();
						Log.d("UpdateService", ""+breakPoint);
						Log.d("UpdateService", "downFile-url:" + downloadItem.getUrl());
						try
						{
							httpGet.setURI(new URI(downloadItem.getUrl()));
							// For example, with 1000 bytes saved the header reads bytes=1000-,
							// asking only for the rest.
							if ( breakPoint > 0 )
							{
								// 从已写入的字节之后继续下载
								httpGet.setHeader( "RANGE", "bytes=" + breakPoint + "-" );
							}
							HttpResponse httpResponse = httpClient.execute( httpGet );
							if ( httpResponse.getStatusLine().getStatusCode() >= 200 && httpResponse.getStatusLine().getStatusCode() < 300 )
							{
								// A server that ignores the range sends the whole file: it is written from the start
								if ( httpResponse.getStatusLine().getStatusCode() != 206 )
								{
									breakPoint = 0;
								}
								// The content length counts only the bytes sent, so the offset is
								// added: 1000 kept plus 3000 sent gives 4000 in total.
								long totalSize = httpResponse.getEntity().getContentLength() + breakPoint;
								inputStream = httpResponse.getEntity().getContent();
								if ( inputStream != null )
								{
									apkFile = new File( AppCacheDir.getFilePath("update","apk") );
									apkFile.createNewFile();
									randomAccessFile = new RandomAccessFile( apkFile, "rw" );
									// Cutting the file to the offset drops any bytes past it from
									// an earlier attempt; when breakPoint was reset to 0 this
									// empties the file so the full body overwrites it.
									randomAccessFile.setLength( breakPoint );
									randomAccessFile.seek( breakPoint );
									bufferedInputStream = new BufferedInputStream( inputStream );
									byte[] buffer = new byte[ 1024 ];
									int bytesRead;
									while ( ( bytesRead = bufferedInputStream.read( buffer ) ) != -1 )
									{
										// A cancelled download stops here with no completion
										// message, and its stored offset stays as last saved.
										if ( cancelled )
										{
											break;
										}
										breakPoint += bytesRead;
										randomAccessFile.write( buffer, 0, bytesRead );
										
										// Progress counts kept and new bytes together: 2000 of
										// 4000 gives 50, and a message is sent only when the whole
										// percentage rises.
										int tempProgress = (int)( (double)breakPoint / totalSize * 100 );
										if ( tempProgress - progress > 0 )
										{
											progress = tempProgress;
											Message message = handler.obtainMessage( 3, new Integer( tempProgress ) );
											handler.sendMessage( message );
										}
									}
									Log.d("UpdateService", "download byte:" + breakPoint);
									httpResponse.getEntity().consumeContent();
								}
								// On success the stored offset goes back to 0 so the next download
								// of this URL starts fresh, and the size and status 2 are recorded
								// for the handler to save.
								if ( cancelled == false )
								{
									setBreakPoint( 0 );
									Log.d("UpdateService","download finish!");
									fileName = apkFile.getName();
									fileSize = breakPoint;
									updateStatus = 2;
									Message message = handler.obtainMessage( 2, apkFile );
									handler.sendMessage( message );
								}
							}
							else
							{
								Message message = handler.obtainMessage( 4, getString( ResIds.StringIds.download_failed ) ); // 更新失败
								handler.sendMessage( message );
							}
						}
						catch ( ClientProtocolException e )
						{
							// ClientProtocolException is a kind of IOException but is caught
							// first, so a protocol error reports failure without storing the
							// offset.
							Message message = handler.obtainMessage( 4, getString( ResIds.StringIds.download_failed ) );
							handler.sendMessage( message );
							Log.d("UpdateService", "ClientProtocolException");
						}
						catch ( IOException e )
						{
							// Any other I/O failure, such as a dropped connection mid-stream,
							// keeps the bytes written so far by storing the offset for a later
							// resume.
							setBreakPoint( breakPoint );
							Log.d("UpdateService", "breakPoint：" + breakPoint);
							Message message = handler.obtainMessage( 4, getString( ResIds.StringIds.download_failed ) );
							handler.sendMessage( message );
							Log.d("UpdateService", "IOException");
						}
						catch ( Exception e )
						{
							Message message = handler.obtainMessage( 4, getString( ResIds.StringIds.download_failed ) );
							handler.sendMessage( message );
							Log.d("UpdateService", "Exception");
						}
						finally
						{
							try
							{
								if ( inputStream != null )
								{
									inputStream.close();
								}
								if ( bufferedInputStream != null )
								{
									bufferedInputStream.close();
								}
								if ( randomAccessFile != null )
								{
									randomAccessFile.close();
								}
							}
							catch ( IOException e )
							{
								e.printStackTrace();
							}
						}
					}
				}.start();
				// The slot is taken right after the worker starts and is given back by startNext
				// once the handler sees completion or failure.
				availableSlots--;
			}
		}
		
		return super.onStartCommand( intent, flags, startId );
	}
	
	@SuppressLint("HandlerLeak")
	final class UpdateHandler extends Handler
	{
		private Context context;
		
		public UpdateHandler( Looper looper, Context context )
		{
			super( looper );
			this.context = context;
		}
		@Override
		public final void handleMessage( Message message )
		{
			super.handleMessage( message );
			if ( message != null )
			{
				switch( message.what )
				{
				// Code 0 shows the message's object as a timed dialog.
				case 0:
					DialogUtils.showMessage( context, getString( ResIds.StringIds.dialog_title ), message.obj.toString(), 
							2000 );
					break;
				case 2:
				{
					// Completion saves the temp file with status 2, switches the notification to
					// its finished text, then either opens the installer at once or leaves it
					// behind a tap on the notification.
					saveTempFile();
					Intent intent = new Intent( Intent.ACTION_VIEW );
					intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
					intent.setAction( android.content.Intent.ACTION_VIEW );
					intent.setDataAndType( Uri.fromFile( apkFile ),
							"application/vnd.android.package-archive" );
					Log.d("UpdateService", ""+VersionChecker.isShowable());
					
					progress = 0;
					notificationView.setViewVisibility( ResIds.ViewIds.progress_bar, View.GONE );
					notificationView.setTextViewText(  ResIds.ViewIds.progress_text, getString( ResIds.StringIds.download_complete ) );
					notificationManager.notify( notificationId, notification );  
					// When showable, the installer starts now and the notification is removed;
					// otherwise tapping the notification opens the installer with the same intent.
					if ( VersionChecker.isShowable() )
					{
						startActivity( intent );
						notificationManager.cancel( notificationId );
						VersionChecker.saveTempFile();
					}
					else
					{
						pendingIntent = PendingIntent.getActivity( UpdateService.this, 0, intent, PendingIntent.FLAG_IMMUTABLE );
						notification.contentIntent = pendingIntent;
						notification.flags |= Notification.FLAG_AUTO_CANCEL;
						notification.icon = android.R.drawable.stat_sys_download_done;
						notification.tickerText = getString( ResIds.StringIds.download_complete_ticker );
						notification.defaults = Notification.DEFAULT_SOUND;
						notificationManager.notify( notificationId, notification );
					}
					// A broadcast with the action "UpdateService" announces the finished download
					// before the next queued item starts.
					Intent updateBroadcast = new Intent(); 
					updateBroadcast.setAction("UpdateService");
					sendBroadcast( updateBroadcast );
					startNext();
					Log.d("UpdateService", "UpdateService end");
					break;
				}
				case 3:
					// Redraws the text, bar and app label from the progress field and the current
					// item, then reposts under the same id so the notification updates in place.
					notificationView.setTextViewText( ResIds.ViewIds.progress_text, getString( ResIds.StringIds.downloading ) + 
							String.valueOf( progress ) + "%" );
					notificationView.setProgressBar( ResIds.ViewIds.progress_bar, 100, progress, false );
					notificationView.setTextViewText(ResIds.ViewIds.app_name, currentItem.getLabel());
					notification.contentView =  notificationView; // 刷新视图
					notificationManager.notify( notificationId, notification );  
					break;
				case 4:
					// On failure, status 0 is saved, the bar stays at the last progress and the
					// queue moves on.
					updateStatus = 0;
					saveTempFile();
					notificationView.setTextViewText( ResIds.ViewIds.progress_text, getString( ResIds.StringIds.download_failed ) );
					notificationView.setProgressBar( ResIds.ViewIds.progress_bar, 100, progress, false );
					notification.contentView =  notificationView; // 刷新视图
					notificationManager.notify( notificationId, notification );
					Log.d("UpdateService",getString( ResIds.StringIds.download_failed ));
					startNext();
					break;
				}
			}
		}
		
		/**
		 * Copies the name, size, file and status from the service into the DownloadTempFile that
		 * VersionChecker loads, then serializes it to tempFile.txt in the cache directory after
		 * creating that directory. Write errors are only printed. It runs both on the worker
		 * thread and on the handler's thread.
		 */
		public final void saveTempFile()
		{
			DownloadTempFile tempFile = VersionChecker.loadTempFile();
			tempFile.setFileName( fileName );
			tempFile.setFileSize( fileSize );
			tempFile.setFile(apkFile);
			tempFile.setUpdateStatus( updateStatus );
			
			FileOutputStream fileOutputStream = null;
			ObjectOutputStream objectOutputStream = null;
			String tempFileDir = AppCacheDir.getDirPath();
			(new File(tempFileDir)).mkdir();
			File syncManFile = new File( tempFileDir, "tempFile.txt" );
			try
			{
				fileOutputStream = new FileOutputStream( syncManFile );
				objectOutputStream = new ObjectOutputStream( fileOutputStream );
				objectOutputStream.writeObject( tempFile );
			}
			catch ( FileNotFoundException e )
			{
				e.printStackTrace();
			}
			catch ( IOException e )
			{
				e.printStackTrace();
			}
			finally
			{
				try
				{
					if ( fileOutputStream != null )
					{
						fileOutputStream.close();
					}
					if ( objectOutputStream != null )
					{
						objectOutputStream.close();	
					}
				}
				catch ( IOException e )
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * The download's slot is free again: the download queued next starts, or the service ends.
	 */
	private void startNext()
	{
		availableSlots++;
		if ( pendingItems.isEmpty() )
		{
			stopSelf();
		}
		else
		{
			// Re-enters onStartCommand with the removed item as the appItem extra; that call adds
			// it to the end of the queue and starts whatever item is then at the head, using the
			// slot freed above.
			onStartCommand( new Intent().putExtra( "appItem", pendingItems.remove() ), 0, 0 );
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	public final int getBreakPoint()
	{
		SharedPreferences settings = getSharedPreferences( "breakPoint", MODE_PRIVATE );
		// The break point belongs to the download that stopped there
		if ( !currentItem.getUrl().equals( settings.getString( "url", null ) ) )
		{
			return 0;
		}
		// The position is 0 when nothing has been stored yet.
		int position = settings.getInt( "position", 0 );
		return position;
	}
	
	public final void setBreakPoint( int breakPoint )
	{
		// Negative offsets are stored as 0, and the current URL is stored with the offset so
		// getBreakPoint can match it to a later download.
		if ( breakPoint < 0 )
		{
			breakPoint = 0;
		}
		SharedPreferences settings = getSharedPreferences( "breakPoint", MODE_PRIVATE );
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt( "position", breakPoint );
		editor.putString( "url", currentItem.getUrl() );
		editor.commit();
	}

}
