/*
 * Bridges the app to a native streaming and local recording library. Configuration calls go
 * straight to native initialize with a type code. Start, stop, encode and progress requests are
 * posted to a dedicated HandlerThread, where handleMessage calls the native start, encode and stop
 * functions. Outcomes go out as broadcasts built by RecorderMessageReceiver, and failures also
 * send a message to the listener Handler. Native error codes are mapped through errorTable. The
 * preparing, recording and stopping flags are guarded by this object's monitor, because both the
 * caller's thread and the worker thread touch them.
 */
package com.rd.recorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.opengl.EGLContext;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.rd.recorder.config.AudioParams;
import com.rd.recorder.config.VideoParams;
import com.rd.recorder.util.CpuInfo;
import com.rd.recorder.util.NetworkUtils;

import java.security.InvalidParameterException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 传递实时视频代理
 * 
 */
@SuppressLint("NewApi")
class Recorder implements Handler.Callback {

	/**
	 * 原生错误码与应用错误码对照表
	 */
	private static final NativeErrorInfo[] errorTable = { new NativeErrorInfo(2, -8, "连接服务器失败！"),
			new NativeErrorInfo(3, -10, "推送直播数据失败！"),
			new NativeErrorInfo(4, -11, "打开视频编码器失败！"),
			new NativeErrorInfo(5, -12, "打开音频编码器失败！"),
			new NativeErrorInfo(6, -13, "打开视频解码器失败！"),
			new NativeErrorInfo(7, -14, "打开音频编码器失败！"),
			new NativeErrorInfo(8, -15, "视频编码失败！"),
			new NativeErrorInfo(9, -16, "音频编码失败！"),
			new NativeErrorInfo(10, -17, "视频解码失败！"),
			new NativeErrorInfo(11, -18, "音频编码失败！"),
			new NativeErrorInfo(14, -19, "无效参数！") };

	/**
	 * 是否正在初始化
	 */
	private boolean preparing;
	/**
	 * 是否正在记录来
	 */
	private boolean recording;
	/**
	 * 是否终止记录
	 */
	private boolean stopping;
	/**
	 * 是否开启静音
	 */
	private boolean muted;

	/**
	 * Only ever 0, as set here and in the constructor; it appears in the worker thread name, in
	 * start arguments and in broadcasts.
	 */
	private int streamId = 0;
	/**
	 * 直播ID
	 */
	private String liveId = null;
	/**
	 * 当前录制类型
	 */
	private int recordType = 0;
	/**
	 * OPENGL上下文
	 */
	private EGLContext eglContext;
	/**
	 * 视频纹理ID
	 */
	private int textureId;

	/**
	 * 颜色空间,-1 表示使用 OpenGL 上下文
	 */
	private int pixelFormat = ImageFormat.NV21;
	/**
	 * 工作者线程处理器
	 */
	private Handler workerHandler;

	/**
	 * 原生层使用的句柄
	 */
	private int m_nNativeHandle;

	/**
	 * 回调处理器
	 */
	private Handler listener;
	/**
	 * 工作者线程
	 */
	private HandlerThread workerThread;

	/**
	 * 回调处理器
	 */
	private Handler callback;

	/**
	 * 当前上下文
	 */
	private Context context;

	private SparseArray<RangeRecordInfo> rangeRecordInfos;

	private int resultCode;

	public final int getResultCode() {
		return resultCode;
	}

	/**
	 * 初始化{@link Recorder}
	 * 
	 * @param appContext
	 *            {@link Context}
	 * @param callback
	 *            回调{@linkplain Handler}
	 */
	Recorder(Context appContext, Handler callback) {
		// Native setup type 7 receives the debug flag before the worker starts. The handler uses
		// this object as its callback, so handleMessage runs on the worker thread.
		context = appContext;
		streamId = 0;
		listener = callback;
		rangeRecordInfos = new SparseArray<RangeRecordInfo>();
		initialize(7, new int[] { CarRecorderManager.isDebug() ? 1 : 0 });
		workerThread = new HandlerThread("LiveCarRecorderThread" + streamId);
		workerThread.start();
		workerHandler = new Handler(workerThread.getLooper(), this);
	}

	/**
	 * 设置录制类型
	 * 
	 * @param type
	 *            录制类型
	 */
	public final void setRecordType(int type) {
		this.recordType = type;
		
	}

	/**
	 * 销毁{@link Recorder}
	 */
	@SuppressLint("NewApi")
	final void release() {
		// Native type 8 tears down native state. Pending encode messages 4 and 7 are dropped, and
		// nulling workerHandler makes handleMessage ignore anything still queued. On JellyBean MR2
		// and later, quitSafely lets messages that are already due finish, while quit discards all
		// of them.
		initialize(8, null);
		if (workerHandler != null) {
			workerHandler.removeMessages(4);
			workerHandler.removeMessages(7);
			workerHandler = null;
		}
		if (workerThread != null) {
			if (NetworkUtils.supportsJellyBeanMr2()) {
				workerThread.quitSafely();
			} else {
				workerThread.quit();
			}
			workerThread = null;
		}

		listener = null;
	}

	/**
	 * 将颜色空间设为-1
	 * 
	 * @throws InvalidParameterException
	 *             当不支持或不兼容时
	 */
	final void enableRgbaFormat() {
		// Format -1 means frames come from a shared EGL context; the start path in handleMessage
		// checks the same API level before reading the context.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			throw new InvalidParameterException("颜色空间不支持");
		}
		pixelFormat = -1;
	}

	/**
	 * 设置EGLContext
	 * 
	 * @param eGLContext
	 */
	final void setEglContext(EGLContext eGLContext) {
		this.eglContext = eGLContext;
	}

	/**
	 * 设置视频纹理ID
	 * 
	 * @param textureId
	 */
	final void setTextureId(int textureId) {
		synchronized (this) {
			this.textureId = textureId;
		}
	}

	/**
	 * 设置当前直播状态
	 * 
	 * @param recording
	 */
	private void setRecording(boolean recording) {
		synchronized (this) {
			this.recording = recording;
		}
	}

	public static native void check(String appkey, String appsecret, String sendInfoUrl, String getInfoUrl);

	public static native void checkAppkey(String appkey, String appInfo, String appname, String appver, String userver, String processName);

	public static native boolean enable();

	public static native boolean enableLac();

	/**
	 * 获取RTMP地址
	 * 
	 * @param extra
	 */
	public static native void getLiveRtmp(String extra);

	/*
	 * 获取当前是否正在录制
	 * */
	final boolean isRecording() {
		synchronized (this) {
			return recording;
		}
	}

	/**
	 * 设置静音
	 * 
	 * @param enable
	 */
	final void setMute(boolean enable) {
		// Native type 6 takes 1 for mute and 0 for unmute.
		initialize(6, new int[] { enable ? 1 : 0 });
		muted = enable;
	}

	/**
	 * 设置视频参数
	 * 
	 * @param v
	 *            视频配置
	 */
	final void setVideoConfig(VideoParams v) {
		if (v != null) {
			// Video settings use native type 3 and audio settings type 2; a nonzero result is only
			// logged, never thrown.
			int initialize = initialize(3, v.getValues());
			if (initialize != 0) {
				Log.e("Recorder", "配置了无效视频参数！");
			}
		}
	}

	/**
	 * 设置音频参数
	 * 
	 * @param a
	 *            {@link AudioParams}
	 */
	final void setAudioConfig(AudioParams a) {
		if (a != null) {
			int initialize = initialize(2, a.getValues());
			if (initialize != 0) {
				Log.e("Recorder", "配置了无效音频参数！");
			}
		}
	}

	/**
	 * @param orientation
	 *            手机方向
	 */
	final void setOrientation(int orientation) {
		// Native type 5 receives the device orientation.
		initialize(5, new int[] { orientation });
	}

	/**
	 * 配置直播
	 * 
	 * @param liveId
	 *            直播ID
	 */
	final void setLiveId(String liveId) {
		this.liveId = liveId;
	}


	/**
	 * 基于录制类型开始记录
	 * 
	 * @see #stopRecord()
	 */
	@SuppressLint("DefaultLocale")
	final int startRecord() throws RecorderException {
		// Returns 0 as soon as the start request is queued; the real outcome arrives later as the
		// start broadcast. Monitors are reentrant, so the nested synchronized blocks and
		// isRecording do not deadlock.
		synchronized (this) {
			if (isRecording()) {
				throw new RecorderException(-4, "录制进行中..");
			}
			if (recordType == 2) {
				synchronized (this) {
					if (preparing) {
						throw new RecorderException(-4, "本地录制正在准备...");
					}
					// Local recording arguments end in a literal 0; for example, label "L" and
					// liveId "abc" give "0|L|abc|0". A null liveId is formatted as "null".
					String args = String.format("%d|%s|%s|0", streamId, CarRecorderManager.getConfig().getLabel(), liveId);
					// preparing is set before posting and cleared by the worker after the start
					// broadcast, so a second call in between throws -4.
					preparing = true;
					workerHandler.obtainMessage(5, args).sendToTarget();
				}
			} else if (recordType == 1) {
				synchronized (this) {
					if (preparing) {
						throw new RecorderException(-4, "直播正在准备...");
					}
					// Live arguments end with the configured timeout in milliseconds; for example,
					// label "L", liveId "abc" and 5000 give "0|L|abc|5000".
					String args = String.format("%d|%s|%s|%s", streamId, CarRecorderManager.getConfig().getLabel(), liveId, CarRecorderManager
							.getConfig().getTimeoutMs() + "");
					preparing = true;
					workerHandler.obtainMessage(5, args).sendToTarget();
				}
			} else {
				throw new RecorderException(-1, "Start record  failed,wrong recording type!");
			}
		}

		return 0;
	}

	/**
	 * 停止记录
	 */
	final boolean stopRecord() {
		// The stopping flag collapses repeated calls into one stop. Pending progress (9) and stop
		// (6) messages are dropped, and the new stop message carries arg1 0 so that it broadcasts.
		// This returns false until stopTransmission clears the flag.
		synchronized (this) {
			if (!stopping) {
				stopping = true;
				workerHandler.removeMessages(9);
				workerHandler.removeMessages(6);
				workerHandler.obtainMessage(6, 0, 0).sendToTarget();
				return true;
			}
			return false;
		}
	}

	/**
	 * 停止推流
	 * 
	 * @param isToastMessage
	 *            为true时不发送停止广播
	 */
	private void stopTransmission(boolean isToastMessage) {
		synchronized (this) {
			// When nothing is recording, the stop only clears the flag and sends no broadcast.
			if (!recording) {
				stopping = false;
				return;
			}
		}

		int appResult = 1;
		String errorInfo = "";
		// Pending encodes are removed before the native stop, so no queued frame is encoded after
		// it.
		workerHandler.removeMessages(7);
		workerHandler.removeMessages(4);
		int result = stopStreamTransmission();
		setRecording(false);
		// isToastMessage is true on the handleResult failure path, which sends its own broadcast,
		// so no stop broadcast goes out here.
		if (!isToastMessage) {

			// For example, result 0 keeps appResult 1, and -65538 unpacks to error number 2 and
			// maps to -8. A negative above -65536 finds no entry and becomes -1.
			if (result != 0) {
				NativeErrorInfo entry = findErrorEntry(result);
				if (entry != null) {
					errorInfo = entry.errorInfo;
					appResult = entry.appResult;
				} else {
					appResult = -1;
				}
			}

			// 发送停止广播
			Intent intent = RecorderMessageReceiver.newStopIntent(streamId, recordType, appResult, errorInfo);
			context.sendBroadcast(intent);
		}
		synchronized (this) {
			stopping = false;
		}
	}

	/**
	 * A response with code 200 passes its data's liveid as the message and rtmpurl as the address.
	 * Any other code passes a null address with the server's message, and a parse error passes its
	 * exception text. Empty input pushes nothing.
	 */
	public static void getJniRtmp(String string) {
		String rtmp = null;
		String message = null;
		if (!TextUtils.isEmpty(string)) {
			try {
				JSONObject jsonObject = new JSONObject(string);
				int code = jsonObject.getInt("code");
				if (code == 200) {
					JSONObject jsonObject2 = jsonObject.getJSONObject("data");
					message = jsonObject2.getString("liveid");
					rtmp = jsonObject2.getString("rtmpurl");
				} else {
					rtmp = null;
					message = jsonObject.optString("message", "");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				message = e.getMessage();
				rtmp = null;

			}
			CarRecorderManager.pushStream(rtmp, message);
		}
	}

	/**
	 * 传递视频数据
	 * 
	 * @param data
	 *            视频数据
	 */
	final void pushPreviewData(byte[] data) {
		// Frame data goes to native code immediately. The pending encode message is then replaced,
		// so at most one preview encode is queued.
		synchronized (this) {
			if (recording) {
				if (workerHandler != null) {
					setCameraPreviewData(data);
					workerHandler.removeMessages(4);
					workerHandler.sendEmptyMessage(4);
				}

			}
		}
	}

	/**
	 * A result of zero or below is a failure that stops streaming and is reported; a positive
	 * result only reports uploaded time as progress.
	 */
	private void handleResult(int result) {
		int appResult = result;
		String errorInfo = "";
		if (result <= 0) {
			NativeErrorInfo nativeErrorInfo = findErrorEntry(result);
			if (nativeErrorInfo != null) {
				errorInfo = nativeErrorInfo.errorInfo;
				appResult = nativeErrorInfo.appResult;
			} else {
				// Negative codes with no table entry fall back to -10 for live streaming and -1
				// for local recording; any other record type keeps the native code.
				if (recordType == 1) {
					appResult = -10;
					errorInfo = "推送直播数据失败！";
				} else if (recordType == 2) {
					appResult = -1;
					errorInfo = "本地录制失败！";
				}
			}
			stopTransmission(true);
			if (listener != null) {
				// The listener message carries what 1, the record type as arg1 and the mapped
				// result as arg2.
				listener.obtainMessage(1, recordType, appResult).sendToTarget();
			}
			Intent intent = RecorderMessageReceiver.newRecordIntent(recordType);
			intent.putExtra("result", appResult);
			intent.putExtra("result_info", errorInfo);
			context.sendBroadcast(intent);
		} else if (recordType == 1 || recordType == 2) {
			int time = getLiveUploadedTime();
			CarRecorderManager.notifyProgress(time);
		}

	}

	/**
	 * Holds one texture frame's matrix and filter ids by reference until the worker thread encodes
	 * it.
	 */
	private static final class FrameData {
		float[] matrix;
		int[] filterIds;

		public FrameData(float[] matrix, int[] filterIds) {
			this.matrix = matrix;
			this.filterIds = filterIds;
		}
	}

	/**
	 * 传递外部纹理数据
	 * 
	 * @param timeStamp
	 *            时间戳
	 * @param matrix
	 *            矩阵数组
	 * @param filters
	 *            滤镜数组
	 */
	final void pushTextureFrame(long timeStamp, float[] matrix, int[] filters) {
		synchronized (this) {
			if (recording) {
				if (workerHandler != null) {
					workerHandler.removeMessages(7);
					FrameData frameData = new FrameData(matrix, filters);
					// The 64-bit timestamp is split into its high 32 bits as arg1 and its low 32
					// bits as arg2; for example, 0x100000005 becomes 1 and 5. A pending texture
					// frame is dropped in favour of this newer one.
					workerHandler.obtainMessage(7, (int) (timeStamp >> 32), (int) timeStamp, frameData)
							.sendToTarget();

				}

			}
		}

	}

	private native int initialize(int type, int[] data);

	private native int videoTextureEncodeAndTransmit(boolean isBackCamera, int textureId, long time, float[] stMatrix, int[] filters);

	private native int videoEncodeAndTransmit();

	private native void setCameraPreviewData(byte[] data);

	public native int pauseStreamTransmission();

	public native int continueStreamTransmission();

	public native int updateOSD(Bitmap bitmap, int width, int height);

	public native int setAudioMute(boolean enable);

	private native int stopStreamTransmission();

	public native int audioEncodeAndTransmit(short[] data, int nSize);

	private native int setCountdownTime(long millis);

	private native int startStreamTransmission(String record, int colorspace, long glContext, long picture, int count);

	private native int getLiveUploadedTime();

	private static NativeErrorInfo findErrorEntry(int resultCode) {
		int line = 0;
		int temp;
		if (resultCode < -65535) {
			temp = -resultCode;
			line = temp >> 16;
			temp = temp & ((1 << 16) - 1);
		} else {
			// Smaller negative codes have no table entry and return null, so callers use their
			// own fallback. Zero uses error number 0 and comes back with result 0 and empty text.
			if (resultCode < 0) {
				return null;
			}
			temp = 0;
		}
		for (int i = 0; i < errorTable.length; i++) {
			if (errorTable[i].nativeErrorNo == temp) {
				// Only this log line carries the line number; the table entry that is returned
				// does not.
				Log.e("Recorder",
						String.format("errorLine:%d,errorNo:%d,appResult:%d", line, errorTable[i].nativeErrorNo, errorTable[i].appResult));
				return errorTable[i];
			}
		}
		// Past this point a non-null entry is always returned.
		return new NativeErrorInfo(-temp, -temp, "", line);
	}

	/**
	 * 工作者线程消息处理
	 */
	@Override
	public boolean handleMessage(Message msg) {
		try {
			if (callback != null) {
				int what = msg.what;
			}
			// After release nulls workerHandler, queued messages fall through and still return
			// true.
			if (workerHandler != null) {
				switch (msg.what) {

				case 4:
				case 7:
					// Both frame kinds are encoded only while recording, so frames queued before a
					// stop are ignored.
					if (isRecording()) {
						int arg1 = 0;
						if (msg.what == 7) {
							// Masking each half with 0xffffffff prevents sign extension; for
							// example, arg1 1 and arg2 5 rebuild 0x100000005.
							long timeStamp = (msg.arg1 & 0x0ffffffffL) << 32 | (msg.arg2 & 0x0ffffffffL);
							FrameData frame = (FrameData) msg.obj;

							arg1 = videoTextureEncodeAndTransmit(CarRecorderManager.isFrontCamera(),
									textureId, timeStamp, frame.matrix, frame.filterIds);

						} else {
							arg1 = videoEncodeAndTransmit();
						}
						handleResult(arg1);
					}

					break;
				case 5:
					String arg = String.valueOf(msg.obj);
					int arg11 = 0;
					String crashReports = "";
					try {
						long glContext = 0L;
						// For NV21 the context handle stays 0. For format -1 this loop spins on
						// the worker thread, blocking its other messages, until setEglContext
						// supplies a context.
						if (pixelFormat == -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
							// 等待 EGLContext 设置完成
							while (pixelFormat == -1 && eglContext == null) {
								continue;
							}
							// getNativeHandle needs Lollipop or later; earlier versions use
							// getHandle.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
								glContext = eglContext.getNativeHandle();
							} else {
								glContext = eglContext.getHandle();
							}

						}
						arg11 = startStreamTransmission(arg, pixelFormat, glContext, 0L, CpuInfo.getCoreCount());
					} catch (Exception e) {
						crashReports = e.getMessage();
					}
					// A native 0 means started and is broadcast as 1; failures are mapped through
					// the error table.
					if (arg11 == 0) {
						setRecording(true);
						arg11 = 1;
					} else {
						NativeErrorInfo nativeErrorInfo = findErrorEntry(arg11);
						if (nativeErrorInfo != null) {
							crashReports = nativeErrorInfo.errorInfo;
							arg11 = nativeErrorInfo.appResult;
						} else {
							// An unmapped failure becomes -8 for live streaming; local recording
							// keeps the native code.
							if (recordType == 1) {
								arg11 = -8;
							}
						}
					}

					Intent intent = RecorderMessageReceiver.newStartIntent(streamId, recordType, arg11, crashReports);
					context.sendBroadcast(intent);
					Log.d("Recorder", "onStartRecord called");
					synchronized (this) {
						preparing = false;
					}
					break;
				case 6:
					// arg1 1 suppresses the stop broadcast; stopRecord always posts 0.
					stopTransmission(msg.arg1 == 1);
					break;
				case 9:
					// handleResult(1) takes the positive path and reports uploaded time. The
					// message then reschedules itself every 800 ms until recording ends or
					// stopRecord removes it.
					handleResult(1);
					workerHandler.removeMessages(9);
					if (isRecording()) {
						Message message = workerHandler.obtainMessage(9);
						workerHandler.sendMessageDelayed(message, 800);
					}
					break;
				default:
					break;
				}
			}
			return true;
		} catch (Exception e) {
			// Any exception is logged with the message code, and false is returned.
			Log.e("Recorder", "Check handler" + msg.what + "," + e.getMessage());
		}
		return false;
	}

	public void onGetNotifyStatus(int ret) {
		// Positive values report progress, while zero or negative values stop streaming and report
		// the failure.
		handleResult(ret);
	}

	/**
	 * setContext must be called before saveData or getAppSecret, both of which read this context.
	 */
	private static Context appContext;

	public static void setContext(Context context) {
		Recorder.appContext = context;
	}

	/**
	 * The secret is written under "appSecret" in the private "data" preferences. commit writes
	 * synchronously, and getAppSecret returns an empty string when nothing is stored.
	 */
	public static void saveData(String appSecret) {
		SharedPreferences share = appContext.getSharedPreferences("data", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = share.edit();
		editor.putString("appSecret", appSecret);
		editor.commit();
	}

	public static String getAppSecret() {
		SharedPreferences share = appContext.getSharedPreferences("data", Context.MODE_PRIVATE);
		String appSecret = share.getString("appSecret", "");

		return appSecret;
	}
}
