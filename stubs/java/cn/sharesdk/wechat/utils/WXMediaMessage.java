/*
 * Stand-in, not the real library: a WeChat message as ShareSDK hands it to WechatHandlerActivity:
 * title, description and the attached media object.
 */
package cn.sharesdk.wechat.utils;

public class WXMediaMessage {

	/** What a message carries. */
	public interface IMediaObject {
	}

	public String title;
	public String description;
	public IMediaObject mediaObject;

	public WXMediaMessage() {
	}

	public WXMediaMessage(IMediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}
}
