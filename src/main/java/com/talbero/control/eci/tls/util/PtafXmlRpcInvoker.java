package com.talbero.control.eci.tls.util;

import com.talbero.control.util.ExceptionUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Invoker of the TLS PTAF XML-RPC service.
 */
public final class PtafXmlRpcInvoker {

	public PtafXmlRpcInvoker() {
	}

	public PtafXmlRpcInvoker(@NotNull URL inUrl) {
		setUrl(inUrl);
	}

	public PtafXmlRpcInvoker(@NotNull String inUrlString) throws MalformedURLException {
		setUrl(inUrlString);
	}

	public void setUrl(@NotNull String inUrlString) throws MalformedURLException {
		_url = new URL(inUrlString);
	}

	public void setUrl(@NotNull URL inUrl) {
		_url = inUrl;
	}

	/**
	 * {@link XmlRpcClient#executeAsync(String, java.util.List, org.apache.xmlrpc.client.AsyncCallback) Asynchronous} invocation.
	 *
	 * @param inRpcKeyword keyword, aka <i>function</i> or <i>action</i>, to invoke.
	 * @param inRpcParams  single list object parameter, or a list of simple objects similar to those accepted by {@link org.apache.xmlrpc.client.XmlRpcClient#execute(String, java.util.List) XmlRpcClient.execute}).
	 * @return {@link PtafInvokerAsyncCallback} future that promises:
	 *         <ul>
	 *         <li>{result, request signature, result object} on {@link org.apache.xmlrpc.client.AsyncCallback#handleResult(org.apache.xmlrpc.XmlRpcRequest, Object) handleResult} callback
	 *         <li>an Exception wrapping the error on {@link org.apache.xmlrpc.client.AsyncCallback#handleError(org.apache.xmlrpc.XmlRpcRequest, Throwable) handleError} callback
	 *         </ul>
	 * @throws IOException if (see {@link #innerInvoke(IPtafRpcClientInvoker, String, Object...)})
	 */
	@Nullable
	public Future<Object[]> invokeAsync(@NotNull String inRpcKeyword, @NotNull Object... inRpcParams) throws IOException {
		// The returned future completes only when the client calls back into
		// PtafInvokerAsyncCallback.
		IPtafRpcClientInvoker<Future<Object[]>> asynchronousInvoker = new IPtafRpcClientInvoker<Future<Object[]>>() {
			@Override
			@Nullable
			public Future<Object[]> invoke(@NotNull List<Object> inRpcArgs) throws XmlRpcException {
				PtafInvokerAsyncCallback ptafInvokerAsyncCallback = new PtafInvokerAsyncCallback();
				// The remote method is always run_keyword; the caller's keyword travels as its
				// first argument.
				getClient().executeAsync(PTAF_RUN_KEYWORD, inRpcArgs, ptafInvokerAsyncCallback);
				return ptafInvokerAsyncCallback;
			}
		};
		return innerInvoke(asynchronousInvoker, inRpcKeyword, inRpcParams);
	}

	/**
	 * {@link XmlRpcClient#execute(String, java.util.List) Synchronous} invocation.
	 *
	 * @see #invokeAsync(String, Object...)
	 * @return result.
	 */
	@Nullable
	public Object invoke(@NotNull String inRpcKeyword, @NotNull Object... inRpcParams) throws IOException {
		IPtafRpcClientInvoker<Object> synchronousInvoker = new IPtafRpcClientInvoker<Object>() {
			@Override
			@Nullable
			public Object invoke(@NotNull List<Object> inRpcArgs) throws XmlRpcException {
				return getClient().execute(PTAF_RUN_KEYWORD, inRpcArgs);
			}
		};
		return innerInvoke(synchronousInvoker, inRpcKeyword, inRpcParams);
	}

	/**
	 * Munges methods arguments into the {@link #PTAF_RUN_KEYWORD run_keyword} argument list: keyword, parameters, "".
	 * PTAF keyword is <i>lower_cased_with_underscores</i>.
	 *
	 * @param inInvoker    how to invoke the XML-RPC client.
	 * @param inRpcKeyword keyword, aka <i>function</i> or <i>action</i>, to invoke.
	 * @param inRpcParams  single list object parameter, or a list of simple objects similar to those accepted by {@link org.apache.xmlrpc.client.XmlRpcClient#execute(String, java.util.List) XmlRpcClient.execute}).
	 * @return result.
	 * @throws IOException if {@link XmlRpcException XML-RPC exceptions} are thrown: re-thrown as a generic network exception.
	 */
	@Nullable
	public static <R> R innerInvoke(@NotNull IPtafRpcClientInvoker<R> inInvoker, @NotNull String inRpcKeyword, @NotNull Object... inRpcParams) throws IOException {
		// Spaces become underscores and letters are lower-cased, e.g. "Move Crane" becomes
		// "move_crane".
		String rpcKeywordNoSpaces = inRpcKeyword.replace(' ', '_').toLowerCase();
		Object rpcParams;
		// With no parameters, the empty string "" is sent in place of a list.
		if (inRpcParams.length == 0) {
			rpcParams = "";
		}
		else if (inRpcParams.length == 1 && inRpcParams[0] instanceof List) {
			// A lone List argument is passed through unwrapped, so invoke(k, list) and invoke(k,
			// a, b) both send a flat list.
			rpcParams = inRpcParams[0];
		}
		else {
			rpcParams = Arrays.asList(inRpcParams);
		}
		// Always three arguments: keyword, parameters, and a trailing "".
		List<Object> rpcArgs = Arrays.asList(rpcKeywordNoSpaces, rpcParams, "");
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("rpcArgs(%s)", rpcArgs));
		}
		try {
			return inInvoker.invoke(rpcArgs);
		}
		catch (XmlRpcException xmlRpcException) {
			String complaint = ExceptionUtils.getCaughtThrowableMessage(xmlRpcException, "re-throwing as IOException");
			LOGGER.error(complaint, xmlRpcException);
			// Callers see only IOException; the XmlRpcException is kept as the cause.
			throw new IOException(complaint, xmlRpcException);
		}
	}

	@NotNull
	private XmlRpcClient getClient() {
		// The client is built once, from the URL set at first use; later setUrl calls do not reach
		// an existing client.
		if (_client != null) {
			return _client;
		}
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		config.setServerURL(_url);
		XmlRpcClient xmlRpcClient = new XmlRpcClient();
		xmlRpcClient.setConfig(config);
		_client = xmlRpcClient;
		return _client;
	}

	private static final Logger LOGGER = Logger.getLogger(PtafXmlRpcInvoker.class);
	private static final String PTAF_RUN_KEYWORD = "run_keyword";

	private URL _url;
	private XmlRpcClient _client;

	private interface IPtafRpcClientInvoker<R> {
		@Nullable
		R invoke(@NotNull List<Object> inRpcArgs) throws XmlRpcException;
	}
}
