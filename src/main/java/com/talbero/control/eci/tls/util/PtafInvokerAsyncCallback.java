package com.talbero.control.eci.tls.util;

import com.google.common.util.concurrent.AbstractFuture;

import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.client.AsyncCallback;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * {@link AsyncCallback} that is also a {@link java.util.concurrent.Future} of the XML-RPC result.
 */
public class PtafInvokerAsyncCallback extends AbstractFuture<Object[]> implements AsyncCallback {

	public static final String RESULT = "result";

	/**
	 * Completes the future with a three-element array: RESULT, the request signature, then the raw
	 * result, which may be null.
	 */
	@Override
	public void handleResult(@Nullable XmlRpcRequest inXmlRpcRequest, @Nullable Object inResult) {
		set(new Object[]{RESULT, getRequestSignature(inXmlRpcRequest), inResult});
	}

	@Override
	public void handleError(@Nullable XmlRpcRequest inXmlRpcRequest, @Nullable Throwable inThrowable) {
		// The request signature becomes the message and the original throwable the cause, so get()
		// reports which call failed.
		setException(new Exception(getRequestSignature(inXmlRpcRequest), inThrowable));
	}

	/**
	 * Builds a signature string for a request.
	 *
	 * @param inXmlRpcRequest the request pertaining to this result.
	 * @return "null" for a null request, otherwise <code>methodName('param0','param1',...)</code>.
	 */
	@NotNull
	private static String getRequestSignature(@Nullable XmlRpcRequest inXmlRpcRequest) {
		if (inXmlRpcRequest == null) {
			return "null";
		}
		StringBuilder stringBuffer = new StringBuilder(1024);
		stringBuffer.append(inXmlRpcRequest.getMethodName());
		stringBuffer.append("(");
		for (int i = 0; i < inXmlRpcRequest.getParameterCount(); i++) {
			if (i > 0) {
				stringBuffer.append(",");
			}
			stringBuffer.append("'");
			// Each parameter is quoted via its string form, e.g. run_keyword('move_crane','[1,
			// 2]','').
			stringBuffer.append(inXmlRpcRequest.getParameter(i));
			stringBuffer.append("'");
		}
		stringBuffer.append(")");
		return stringBuffer.toString();
	}
}
