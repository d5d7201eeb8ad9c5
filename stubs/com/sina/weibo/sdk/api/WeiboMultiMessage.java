// Stand-in for Weibo's old share SDK (WeiboMultiMessage): text and picture shared together.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
	public TextObject textObject;
	public ImageObject imageObject;
}
