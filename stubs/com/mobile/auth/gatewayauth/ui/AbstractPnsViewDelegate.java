// Stand-in for Aliyun's phone-number sign-in SDK (not served): gets the inflated XML layout of an
// AuthRegisterXmlConfig once the auth page shows it.
package com.mobile.auth.gatewayauth.ui;

import android.content.Context;
import android.view.View;

public abstract class AbstractPnsViewDelegate {
    private View rootView;

    public void setRootView(View view) {
        rootView = view;
    }

    public Context getContext() {
        return rootView.getContext();
    }

    public View findViewById(int id) {
        return rootView.findViewById(id);
    }

    public abstract void onViewCreated(View view);
}
