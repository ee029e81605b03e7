/*
 * Sends every TLS worker-flow test message to the tls-receive-message-flow-endpoint destination by
 * overriding createAndSendMessage with that fixed service name.
 */
package com.talbero.control.integration.tls.worker;

import com.talbero.control.integration.BaseWorkerFlowTestCase;

import java.util.Map;

public abstract class BaseTlsWorkerFlowTestCase extends BaseWorkerFlowTestCase {
	public BaseTlsWorkerFlowTestCase(String inS) {
		super(inS);
	}

	@Override
	protected void createAndSendMessage(Map<Object, Object> inObject) throws Exception {
		getJmsProducer().createAndSendJmsMessageWithParamDestinationService(inObject, "tls-receive-message-flow-endpoint");
	}
}
