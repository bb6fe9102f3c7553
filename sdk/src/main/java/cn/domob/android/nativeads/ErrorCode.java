/*
 * Each constant carries display text that toString() returns, so printing a code shows that text
 * rather than the constant's name.
 */
package cn.domob.android.nativeads;

/** Why a native ad did not load; toString() gives the text. */
public enum ErrorCode {
	SERVER_RETURN_ERROR("服务器返回错误"),
	CALLBACK_NULLPOINTEREXCEPTION("广告数据为空"),
	UNSPECIFIED("未知错误"),
	EMPTY_AD_RESPONSE("服务器返回为空"),
	INVALID_JSON("服务器返回的数据格式错误"),
	CONNECTION_TIMEOUT("连接超时"),
	RECEIVE_BODY_IOEXCEPTION("读取服务器返回数据失败"),
	UNEXPECTED_RESPONSE_CODE("服务器返回的状态码错误"),
	INVALID_REQUEST_URL("请求地址错误"),
	CONNECTION_ERROR("网络连接失败");

	private String message;

	ErrorCode(String message) {
		this.message = message;
	}

	/**
	 * Enum constants are single shared instances, so this changes the text for every later use of
	 * that constant in the process.
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return message;
	}
}
