// Stand-in for Weibo's old share SDK (TextObject): the text of a share.
package com.sina.weibo.sdk.api;

public class TextObject {
	public String text;
}
