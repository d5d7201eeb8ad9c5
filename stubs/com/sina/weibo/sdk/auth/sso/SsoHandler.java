// Stand-in for Weibo's old share SDK (SsoHandler); the app only declares a field of it.
package com.sina.weibo.sdk.auth.sso;

public class SsoHandler {
}
