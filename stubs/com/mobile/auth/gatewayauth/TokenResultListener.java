// Stand-in for Aliyun's phone-number sign-in SDK (not served): the token callbacks, each given the SDK's JSON.
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {
    void onTokenSuccess(String ret);

    void onTokenFailed(String ret);
}
