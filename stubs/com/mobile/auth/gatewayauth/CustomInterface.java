// Stand-in for Aliyun's phone-number sign-in SDK (not served): click of a registered custom view.
package com.mobile.auth.gatewayauth;

import android.content.Context;

public interface CustomInterface {
    void onClick(Context context);
}
