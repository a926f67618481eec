/*
 * Stand-in, not the real library: Umeng feedback's reply from the developer (obfuscated name kept).
 */
package com.umeng.fb.AUx;

public class com4 extends com5 {

	com4(String content, long time) {
		super(content, time, true);
	}
}
