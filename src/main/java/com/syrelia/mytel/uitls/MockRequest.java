package com.syrelia.mytel.uitls;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class MockRequest {

    /**
     * 模拟应用服务端用 token 换取本机号码：一键登录 SDK 的 token 是号码的 Base64
     */
    public static String getPhoneNumber(String token) {
        return new String(Base64.decode(token, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }
}
