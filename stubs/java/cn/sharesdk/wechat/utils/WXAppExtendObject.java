/*
 * Stand-in, not the real library: the app-defined payload of a WeChat message (extInfo, set by the
 * app that sent it).
 */
package cn.sharesdk.wechat.utils;

public class WXAppExtendObject implements WXMediaMessage.IMediaObject {

	public String extInfo;

	public WXAppExtendObject() {
	}

	public WXAppExtendObject(String extInfo) {
		this.extInfo = extInfo;
	}
}
