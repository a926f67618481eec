/*
 * Keeps a long-lived broker connection for this device and passes each received payload to
 * PushMessageHandler. onStart calls startConnection, which posts connect to a background
 * HandlerThread, where MqttConnection subscribes to a device topic and arms a keep-alive alarm.
 * Failed connects, dropped links and network changes all lead back to reconnect. A persisted
 * isStarted flag and the in-memory started field let the service resume after the system recreates
 * it. Each alarm is cancelled by rebuilding the same PendingIntent it was set with.
 */
package com.rd.kx.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import com.a.a.af;
import com.a.a.k;
import com.a.a.o;
import com.a.a.t;
import com.a.a.u;
import com.rd.common.Logger;

import java.util.List;

/**
 * 接收推送消息的服务
 * 
 * 
 */

public class PushService extends Service {

  // Debugging tag for the application
  private final static String TAG = "PushService";

  /**
   * Appended to the host in the server URI that MqttConnection builds.
   */
  private static int brokerPort = 1883;

  private static t connectOptions = null;
  private static boolean cleanSession = true;
  private static short keepAliveInterval = 900;
  /**
   * One zero-filled entry, matching the single topic subscribed to, so that topic is requested
   * with value 0.
   */
  private static int[] subscriptionQos = new int[1];
  private static int publishQos = 0;
  private static boolean retained = false;

  /**
   * Prefixes topic names and action strings alike; the ACTION_ constants are computed once at
   * class load, so changing this later alters topics but not actions.
   */
  public static String topicPrefix = "rdmsg";

  private static final String ACTION_STOP = topicPrefix + ".STOP";
  private static final String ACTION_START = topicPrefix + ".START";
  private static final String ACTION_KEEP_ALIVE = topicPrefix + ".KEEP_ALIVE";
  private static final String ACTION_RECONNECT = topicPrefix + ".RECONNECT";

  public static final String ACTION_RESPONSE_NOTIFY = topicPrefix + ".REPONSE_NOTIFY";

  private ConnectivityManager connectivityManager;
  /**
   * In-memory copy of the persisted isStarted flag; it starts false in every new instance, which
   * lets onCreate restart the connection after a recreate.
   */
  private boolean started;
  PushMessageHandler connector;

  private MqttConnection connection;
  /**
   * Set at creation and after each successful connect; connect compares it with the current time
   * to choose the retry back-off.
   */
  private long lastConnectTime;
  private PushReceiver timeTickReceiver;

  private HandlerThread handlerThread;
  private Handler handler;
  private SharedPreferences preferences;
  /**
   * True from scheduleConnect until connect finishes, so repeated requests during the 500 ms delay
   * post only one connect.
   */
  private boolean connecting = false;

  /**
   * Scans every running service for this class name and sends ACTION_START only if none matches,
   * so callers do not restart a live service.
   */
  public static void startServiceIfNeeded(Context context) {
    ActivityManager mgr = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
    boolean isRunning = false;
    List<ActivityManager.RunningServiceInfo> infos = mgr.getRunningServices(Integer.MAX_VALUE);
    for (ActivityManager.RunningServiceInfo info : infos) {
      if (PushService.class.getName().equals(info.service.getClassName())) {
        isRunning = true;
      }
    }
    if (!isRunning) {
      Intent intent = new Intent(context, PushService.class);
      intent.setAction(PushService.ACTION_START);
      context.startService(intent);
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    // Handler thread
    super.onCreate();
    handlerThread = new HandlerThread("PushService connector");// 消息线程
    handlerThread.start();// 启动消息线程
    handler = new Handler(handlerThread.getLooper());
    this.connector = new PushMessageHandler(this);
    // 读取设备ID 并保存
    String deviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    // The id saved here becomes the suffix of both the client id and the subscribed topic; connect
    // skips connecting when it is absent.
    SharedPreferences.Editor editor = getSharedPreferences(TAG, MODE_PRIVATE).edit();
    editor.putString("deviceID", deviceID);
    editor.commit();

    log("Creating service", null);
    lastConnectTime = System.currentTimeMillis();
    preferences = getSharedPreferences(TAG, MODE_PRIVATE);
    connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    // If our process was reaped by the system for any reason we need to
    // restore our state with merely a call to onCreate. We record the last
    // "started" value and restore it here if necessary.
    if (isStarted()) {// 本服务崩溃后返回 true ,重新 启动服务
      log("Handling crashed service...", null);
      this.cancelKeepAliveAlarm();
      startConnection();
    }
    // Build the notification for the foreground service
    startForeground(1, new Notification());
    // Repeats every 300000 ms (5 × 60 × 1000), starting five minutes after creation; onDestroy
    // cancels it with an intent built the same way.
    Intent i = new Intent(PushService.this, PushReceiver.class);
    i.setAction("com.rd.service.PUSH_MESSAGE");// 自定义的 Action
    PendingIntent pi = PendingIntent.getBroadcast(PushService.this, 0, i, PendingIntent.FLAG_IMMUTABLE);
    AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
    // 每5分钟发送一次 PUSH_MESSAGE 广播
    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
        System.currentTimeMillis() + 5 * 60 * 1000, 5 * 60 * 1000, pi);
    // 过滤 每分钟 触发 Broadcast
    IntentFilter timeTickFilter = new IntentFilter(Intent.ACTION_TIME_TICK);
    // Time-tick broadcasts reach only receivers registered at runtime, so this one is kept in a
    // field for unregistering in onDestroy.
    timeTickReceiver = new PushReceiver();
    registerReceiver(timeTickReceiver, timeTickFilter);
  }

  @Override
  public void onDestroy() {
    log("Service destroyed (started=" + started + ")", null);
    // Stop the services, if it has been started
    if (started) {
      this.stopConnection();
    }
    // cancel alarm
    Intent i = new Intent(PushService.this, PushReceiver.class);
    i.setAction("com.rd.service.PUSH_MESSAGE");
    // The action, target class and request code 0 match onCreate, so this PendingIntent identifies
    // the same alarm for cancel.
    PendingIntent pi = PendingIntent.getBroadcast(PushService.this, 0, i, PendingIntent.FLAG_IMMUTABLE);
    AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
    alarmManager.cancel(pi);


    if (timeTickReceiver != null) {
      unregisterReceiver(timeTickReceiver);
      timeTickReceiver = null;
    }
    // quit stops the looper and drops any pending connect post; join waits for the thread to end
    // before the fields are cleared.
    try {
      handlerThread.quit();
      handlerThread.join();
      handlerThread = null;
      handler = null;
    } catch (InterruptedException e) {
      e.printStackTrace();
    }

    stopForeground(true);
  }

  @Override
  public void onStart(Intent intent, int startId) {
    super.onStart(intent, startId);
    // Every action arrives here through onStartCommand; a null intent, as delivered when a sticky
    // service is recreated, is treated as a start.
    try {
      // Do an appropriate action based on the intent.
      if (intent != null && intent.getAction() != null) {
        String action = intent.getAction();
        if (action.equals(ACTION_STOP)) {
          stopConnection();
          this.stopSelf();
        } else if (action.equals(ACTION_START)) {
          startConnection();
        } else if (action.equals(ACTION_KEEP_ALIVE)) {//每28分钟执行
          sendKeepAlive();
        } else if (action.equals(ACTION_RECONNECT)) {
          // Reconnect alarms are ignored while offline; networkReceiver triggers reconnect once
          // connectivity returns.
          if (isNetworkConnected()) {
            reconnect();
          }
        } else if (action.equals(ACTION_RESPONSE_NOTIFY)) {
          log("response notification!!!", null);
        }
      } else {
        startConnection();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The base implementation forwards to onStart, which is where the intent's action is actually
    // handled.
    super.onStartCommand(intent, 2, startId);
    return START_STICKY;//本service被kill 会被系统重新创建 
  }

  /**
   * The constructor connects, subscribes and arms the keep-alive alarm; a() and a(byte[]) report
   * loss of the link and incoming data back to the service.
   */
  private final class MqttConnection implements af {// 连接服务器
    com.a.a.a_2 client = null;

    public MqttConnection(String host, String deviceID) throws o {
      String serverURI = "tcp://" + host + "@" + brokerPort;

      this.client = k.a(serverURI, connectOptions);

      // The client id is topicPrefix plus the stored device id, while the topic uses the deviceID
      // argument; connect passes that same stored value.
      String clientId = topicPrefix + "/" + preferences.getString("deviceID", "");
      this.client.a(clientId, cleanSession, keepAliveInterval);
      this.client.a(this);// 注册回调,连接断开或收到消息时通知
      String topicName = topicPrefix + "/" + deviceID;
      if (this.client != null && this.client.b()) {
        String[] topics = { topicName };
        this.client.a(topics, subscriptionQos);
      } else {
        log("Connection error" + "No connection", null);
      }

      log("Connection established to " + host + " on topic " + topicName, null);

      // Save start time
      PushService.this.lastConnectTime = System.currentTimeMillis();
      // 每28分钟发送一次 KeepAlive
      Intent i = new Intent();
      // Because the request code is 0 and the intent is the same, each new connection replaces the
      // earlier repeating alarm of 1680000 ms (28 minutes) instead of adding a second one.
      i.setClass(PushService.this, PushService.class);
      i.setAction(PushService.ACTION_KEEP_ALIVE);
      PendingIntent pi = PendingIntent.getService(PushService.this, 0, i, PendingIntent.FLAG_IMMUTABLE);
      AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
      alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000 * 60 * 28,
          1000 * 60 * 28, pi);
    }

    /**
     * The keep-alive alarm is cancelled first, so it stops even if client.a() throws.
     */
    public void disconnect() {
      try {
        PushService.this.cancelKeepAliveAlarm();
        client.a();
      } catch (u e) {
        log("MqttException" + (e.getMessage() != null ? e.getMessage() : " NULL"), e);
      }
    }

    // 连接断开
    @Override
    public void a() throws Exception {
      log("Loss of connection" + "connection downed", null);
      PushService.this.cancelKeepAliveAlarm();

      // Clearing the field is what lets reconnect schedule a new attempt, since reconnect requires
      // a null connection.
      PushService.this.connection = null;
      if (isNetworkConnected()) {
        reconnect();
      }
    }

    // 处理接受消息
    @Override
    public void a(byte[] data) {
      // Decodes with the platform default charset before handing the text to PushMessageHandler.
      String res_content = new String(data);
      connector.handleMessage(res_content);
    }
  }

  private static void log(String message, Throwable e) {
    if (e != null) {
      Log.e(TAG, message, e);
    } else {
      Logger.log(TAG, message);
    }
  }

  private synchronized boolean isStarted() {
    return preferences.getBoolean("isStarted", false);
  }

  private synchronized void setStarted(boolean started) {
    preferences.edit().putBoolean("isStarted", started).commit();
    // Also update the in-memory value
    this.started = started;
  }

  private synchronized void startConnection() {
    // This guard keeps repeated START intents from registering networkReceiver or starting
    // connector a second time.
    if (!started) {
      // Marked started here so stopConnection unregisters the receiver even before connect runs.
      setStarted(true);
      // Then force an immediate connection
      scheduleConnect();
      registerReceiver(this.networkReceiver, new IntentFilter(
          ConnectivityManager.CONNECTIVITY_ACTION));
      connector.start();
    }
  }

  /**
   * Undoes startConnection: it clears the flag, unregisters networkReceiver, cancels any reconnect
   * alarm, disconnects and stops connector; when not started it only warns.
   */
  private synchronized void stopConnection() {
    if (!started) {
      Log.w(TAG, "Attempt to stop connection not active.");
    } else {
      setStarted(false);

      unregisterReceiver(this.networkReceiver);
      cancelReconnectAlarm();

      if (connection != null) {
        connection.disconnect();
        connection = null;
      }
      connector.stop();
    }
  }

  private synchronized void scheduleConnect() {
    if (this.connecting) {
      return;
    }
    this.connecting = true;
    // After 500 ms, connect runs on the handler thread and clears connecting when it finishes.
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        connect();
      }
    }, 500);
  }

  protected synchronized void connect() {
    log("Connecting...", null);
    String deviceID = preferences.getString("deviceID", null);
    // Reached only when preferences lack the id written in onCreate; nothing is attempted and no
    // retry is scheduled.
    if (deviceID == null) {
      log("Device ID not found.", null);
    } else {
      try {
        connection = new MqttConnection("push.example", deviceID);
      } catch (o e) {
        log("MqttException: " + (e.getMessage() != null ? e.getMessage() : "NULL"), null);
        if (isNetworkConnected()) {
          // 尝试重新连接
          long retry = lastConnectTime;
          // Back-off: a failure within the stored interval of lastConnectTime multiplies the
          // interval by 4, capped at 300000 ms; otherwise it resets to 5000. For example, 5000
          // becomes 20000, then 80000, then 320000, which is capped to 300000.
          long nextInterval = preferences.getLong("retryInterval", 5 * 1000);
          long currentInterval = System.currentTimeMillis();
          if (currentInterval - retry < nextInterval) {
            nextInterval *= 4;
            if (nextInterval > 1000 * 60 * 5) {// 最大间隔
              nextInterval = 1000 * 60 * 5;
            }
          } else {
            nextInterval = 1000 * 5;
          }
          log("Rescheduling connection in " + nextInterval + "ms.", null);
          // The interval is stored so the next failure continues the sequence, even after the
          // process restarts.
          preferences.edit().putLong("retryInterval", nextInterval).commit();
          // Intent service
          Intent i = new Intent();
          i.setClass(PushService.this, PushService.class);
          i.setAction(PushService.ACTION_RECONNECT);
          PendingIntent pi = PendingIntent.getService(PushService.this, 0, i, PendingIntent.FLAG_IMMUTABLE);
          AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
          // This alarm fires once; its ACTION_RECONNECT intent reaches onStart, which calls
          // reconnect only while online.
          alarmMgr.set(AlarmManager.RTC_WAKEUP, currentInterval + nextInterval, pi);
        }
      }
      // Runs after a failure too, so started stays true and later reconnect calls keep trying.
      setStarted(true);
    }
    this.connecting = false;
  }

  /**
   * Runs on ACTION_KEEP_ALIVE; it publishes the stored device id bytes to topicPrefix/keepalive,
   * and does nothing when stopped or without a connection.
   */
  private synchronized void sendKeepAlive() {
    try {
      if (started && connection != null) {
        log("Sending keep alive", null);
        if (connection.client != null && connection.client.b()) {
          connection.client.a(topicPrefix + "/keepalive",
              preferences.getString("deviceID", "").getBytes(), publishQos, retained);// keep
        } else {
          log("No connection to public to", null);
        }
      }
    } catch (o e) {
      // On a publish failure the connection is dropped and no reconnect alarm remains, so recovery
      // waits for networkReceiver or another start.
      log("MqttException: " + (e.getMessage() != null ? e.getMessage() : "NULL"), e);
      connection.disconnect();
      connection = null;
      cancelReconnectAlarm();
    }
  }

  /**
   * Builds an intent equal to the one armed in MqttConnection, so AlarmManager cancels that same
   * alarm.
   */
  private void cancelKeepAliveAlarm() {
    Intent i = new Intent();
    i.setClass(this, PushService.class);
    i.setAction(ACTION_KEEP_ALIVE);
    PendingIntent pi = PendingIntent.getService(this, 0, i, PendingIntent.FLAG_IMMUTABLE);
    AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
    alarmMgr.cancel(pi);
  }

  public final void cancelReconnectAlarm() {
    Intent i = new Intent();
    i.setClass(this, PushService.class);
    i.setAction(ACTION_RECONNECT);
    PendingIntent pi = PendingIntent.getService(this, 0, i, PendingIntent.FLAG_IMMUTABLE);
    AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
    alarmMgr.cancel(pi);
  }

  private synchronized void reconnect() {
    // A stopped service must not reconnect, and a live connection must not be replaced.
    if (started && connection == null) {
      log("Reconnecting...", null);
      scheduleConnect();
    }
  }

  private boolean isNetworkConnected() {
    NetworkInfo info = connectivityManager.getActiveNetworkInfo();
    // A null active network counts as disconnected.
    return (info == null) ? false : info.isConnected();
  }

  private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // A missing extra falls through to the disconnect branch.
      NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

      // The local copy ensures disconnect runs on the connection seen at this moment, even if the
      // field changes meanwhile.
      MqttConnection current = connection;
      if (networkInfo != null && networkInfo.isConnected()) {
        reconnect();
      } else if (current != null) {
        current.disconnect();
        PushService.this.cancelReconnectAlarm();

        connection = null;
      }
    }
  };

}
