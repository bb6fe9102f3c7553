/*
 * One method is called per request; an onResponse that throws is followed by onError.
 */
package cn.domob.android.net;

/** The answer to HttpClient.request, given on the client's background thread. */
public interface HttpCallback {

	void onResponse(int statusCode, byte[] body);

	void onError(Exception e);
}
