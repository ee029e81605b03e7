/*
 * Checks that a timed flow sends a CHEStatusRequest out on its own, with no job or event
 * triggering it. setUp creates a request recorder and switches on the timed-request filter when
 * ECI is initialised, then switches the yard model. The scenario run registers this test as the
 * Mule event callback, polls the recorder until a request appears, and then asserts on the first
 * request. The callback is always removed in a finally block.
 */
package com.talbero.control.integration.tls;

import com.talbero.control.beans.tls.CHEStatusRequest;
import com.talbero.control.data.BasicIntraBlockJobTestData;
import com.talbero.control.integration.BaseIntraBlockJobExecutionTestCase;
import com.talbero.control.integration.basetls.BaseTlsAssertRequests;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class TlsTimedCHEStatusRequestSaTestSuite extends BaseIntraBlockJobExecutionTestCase implements TlsXmlNames
{
    public TlsTimedCHEStatusRequestSaTestSuite(@NotNull String inTestName)
    {
        super(inTestName);
    }

    @Override
    protected BasicIntraBlockJobTestData getLocalTestData()
    {
        BasicIntraBlockJobTestData data = super.getLocalTestData();
        // The carry CHE is named "ASC10W" in place of the base default.
        data.setCarryCheName("ASC10W");
        return data;
    }

    @Override
    protected void setUp() throws Exception
    {
        super.setUp();

        if(isEciInitialized())
        {
            _tlsRequests = TlsAssertRequests.getNewInstance();
            // The timed-request filter is enabled only together with a new recorder, so requests
            // are collected from the moment the flow starts.
            BaseTlsAssertRequests.activateTimedRequest(true, "processTimedCHEStatusRequestFlowFilter");
        }

        changeModelForYard1111(YARD_MODEL_CODE);
    }

    /**
     * Overridden to leave out event generation: only waiting and verification run between
     * registering and removing the Mule callback.
     */
    @Override
    protected void runAndVerifyScenarioWithMuleAndSchedulingAndDispatching()
    {
        LogUtils.forceLogAtInfo(LOGGER, String.format("runAndVerifyScenarioWithMuleAndSchedulingAndDispatching() starting"));

        MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
        muleComponent.setEventCallback(this);
        muleComponent.setActive(true);

        try
        {
            performTestScenario();

            verifyTestOutcome();

        }
        catch(Exception exc)
        {
            failOnException(exc.getLocalizedMessage(), exc);
        }
        finally
        {
            LogUtils.forceLogAtInfo(LOGGER, String.format("runAndVerifyScenarioWithMuleAndSchedulingAndDispatching() finishing"));
            // Runs even after a failure, so a later test does not receive callbacks for this
            // instance or find the component still active.
            muleComponent.removeEventCallback(this);
            muleComponent.setActive(false);
        }
    }

    @Override
    protected void performTestScenario() throws Exception
    {
        final int maxSeconds = 30;
        LogUtils.forceLogAtInfo(LOGGER, "Waiting max " + maxSeconds + " secs. for the flow to send out CHEStatusRequests");
        // Polls once a second, up to 30 times, and stops as soon as at least one request has been
        // recorded.
        for(int i = 0; i < maxSeconds && _tlsRequests.getRequestCount() < 1; i++)
        {
            Thread.sleep(1000);
        }
        LogUtils.forceLogAtInfo(LOGGER, "Got the expected amount of CHEStatusRequests, waiting 5 secs extra...");
        // The extra 5 seconds always elapse, including after a timeout; a missing request is then
        // reported by checkEciRequests.
        Thread.sleep(5000);
    }

    @Override
    protected void verifyTestOutcome() throws BizViolation
    {
        checkEciRequests();
    }

    protected void checkEciRequests()
    {
        getTestData();

        _tlsRequests.log();
        // Only the first recorded request is examined: it must be a CHEStatusRequest with a CHEID
        // element.
        _tlsRequests.assertRequestSent(0)
            .assertRootType(CHEStatusRequest.class)
			.assertElement("CHEID");
    }

    private TlsAssertRequests _tlsRequests;

    private static final String YARD_MODEL_CODE = "71830";

    private static final Logger LOGGER = Logger.getLogger(TlsTimedCHEStatusRequestSaTestSuite.class);

}
