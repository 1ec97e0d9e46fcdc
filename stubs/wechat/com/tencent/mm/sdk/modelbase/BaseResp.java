// Stand-in for the WeChat SDK: base of WeChat's answers, with the SDK's error codes.
package com.tencent.mm.sdk.modelbase;

public class BaseResp {
	public int errCode;

	public interface ErrCode {
		int ERR_OK = 0;
		int ERR_COMM = -1;
		int ERR_USER_CANCEL = -2;
		int ERR_SENT_FAILED = -3;
		int ERR_AUTH_DENIED = -4;
		int ERR_UNSUPPORT = -5;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{errCode=" + errCode + "}";
	}
}
