/*
 * Shared base for the yard-crane worker flow tests. Each message map goes to the JMS producer
 * addressed to the ycEciWorkerFlowEndpoint service, and setUp builds a DbEcsTestMethods for the
 * adapter id after the parent setUp.
 */
package com.talbero.control.integration.yardcrane.worker;

import com.talbero.control.eci.util.DbEcsTestMethods;
import com.talbero.control.integration.BaseWorkerFlowTestCase;

import java.util.Map;

public abstract class BaseYcWorkerFlowTestCase extends BaseWorkerFlowTestCase {

    private DbEcsTestMethods _ycEciTestMethods;

    public BaseYcWorkerFlowTestCase(String inS) {
        super(inS);
    }

    @Override
    public void setUp() throws Exception {
        super.setUp();
        // Until setUp runs, getYcEciTestMethods returns null.
        _ycEciTestMethods = new DbEcsTestMethods(getEciAdapterId());
    }

    @Override
    protected void createAndSendMessage(Map<Object, Object> inObject) throws Exception {
        getJmsProducer().createAndSendJmsMessageWithParamDestinationService(inObject, "ycEciWorkerFlowEndpoint");
    }

    public DbEcsTestMethods getYcEciTestMethods() {
        return _ycEciTestMethods;
    }
}
