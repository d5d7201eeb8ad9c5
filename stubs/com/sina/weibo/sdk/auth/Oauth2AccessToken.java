// Stand-in for Weibo's old share SDK (Oauth2AccessToken); the app only declares a field of it.
package com.sina.weibo.sdk.auth;

public class Oauth2AccessToken {
}
