// Stand-in for the Tencent QQ open SDK (IUiListener): how a share ended.
package com.tencent.tauth;

public interface IUiListener {

	void onComplete(Object response);

	void onCancel();
}
