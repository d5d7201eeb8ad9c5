// Stand-in for Aliyun's phone-number sign-in SDK (not served): one parsed reply {"code","msg","token"}.
package com.mobile.auth.gatewayauth.model;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenRet {
    private String code;
    private String token;

    /**
     * Only code and token are kept. The SDK's TokenRet also carries msg and other reply fields.
     */
    public static TokenRet fromJson(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        TokenRet ret = new TokenRet();
        ret.code = obj.optString("code");
        ret.token = obj.optString("token");
        return ret;
    }

    public String getCode() {
        return code;
    }

    public String getToken() {
        return token;
    }
}
