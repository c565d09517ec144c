/*
 * Callback interface that receives a response result string with its integer code.
 */
package com.peltanor.net;

public interface TestRigHttpResponseListener{
	public void onHttpResponse(String result, int code);
}
