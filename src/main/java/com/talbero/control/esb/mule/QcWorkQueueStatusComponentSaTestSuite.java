/*
 * Tests QcWorkQueueStatusComponent against discharge test data that setUp loads before each test.
 * setUp records the gkey of one work queue, and that key is shared by all three tests. One test
 * loads that queue's status fields, and another checks that the refresh query returns it. The
 * third test feeds wqExist hand-built one-row result sets and needs no database. The component
 * opens its own persistence transaction on every call, so the tests run with no Hibernate session
 * open.
 */
package com.talbero.control.esb.mule;

import com.talbero.control.BaseMockEciControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BasicVesselDschJobTestData;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class QcWorkQueueStatusComponentSaTestSuite extends BaseMockEciControlTestCase {

    public QcWorkQueueStatusComponentSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    /**
     * The reset discharge test data is expected to leave this work queue in the WORKING status,
     * which the loader reports under the WQSTATUS key.
     */
    public void testQcWqWorkingStatus() throws BizViolation {
        final Map<String, Object> qcWqStatusData = _qcWorkQueueStatusComponent.loadEciQcWqStatusData(_workQueueGkey);
        LogUtils.forceLogAtInfo(LOGGER, String.format("loadEciQcWqStatusData returns(%s)", qcWqStatusData));
        assertEquals("WORKING", qcWqStatusData.get("WQSTATUS"));
    }

    /**
     * One map is reused, and each put replaces the previous count. Arrays.asList wraps it as the
     * single row that wqExist asserts on. Because wqExist only tests for null or zero, even
     * Integer.MIN_VALUE counts as existing.
     */
    public void testCountQcWqStatusResultSet() {
        final Map<String, Integer> countQcWqStatusMap = new HashMap<String, Integer>();

        countQcWqStatusMap.put("COUNTQCWQSTATUS", null);
        assertEquals(QcWorkQueueStatusComponent.WQEXIST_NO,
                _qcWorkQueueStatusComponent.wqExist(Arrays.asList(countQcWqStatusMap)));

        countQcWqStatusMap.put("COUNTQCWQSTATUS", 0);
        assertEquals(QcWorkQueueStatusComponent.WQEXIST_NO,
                _qcWorkQueueStatusComponent.wqExist(Arrays.asList(countQcWqStatusMap)));

        countQcWqStatusMap.put("COUNTQCWQSTATUS", 1);
        assertEquals(QcWorkQueueStatusComponent.WQEXIST_YES,
                _qcWorkQueueStatusComponent.wqExist(Arrays.asList(countQcWqStatusMap)));

        countQcWqStatusMap.put("COUNTQCWQSTATUS", Integer.MIN_VALUE);
        assertEquals(QcWorkQueueStatusComponent.WQEXIST_YES,
                _qcWorkQueueStatusComponent.wqExist(Arrays.asList(countQcWqStatusMap)));

        countQcWqStatusMap.put("COUNTQCWQSTATUS", Integer.MAX_VALUE);
        assertEquals(QcWorkQueueStatusComponent.WQEXIST_YES,
                _qcWorkQueueStatusComponent.wqExist(Arrays.asList(countQcWqStatusMap)));
    }

    /**
     * The check is containment, not equality, because the query returns every DISCH or LOAD work
     * queue in the yard, not just the test one.
     */
    public void testProcessQcWqStatusRefresh() throws BizViolation {
        final List<Serializable> wqGkeysToRefresh = _qcWorkQueueStatusComponent.processQcWqStatusRefresh();
        LogUtils.forceLogAtInfo(LOGGER, String.format("processQcWqStatusRefresh returns(%s)", wqGkeysToRefresh));
        if (! wqGkeysToRefresh.contains(_workQueueGkey)) {
            fail(String.format("expected to find(%s) in list of WQs(%s)", _workQueueGkey, wqGkeysToRefresh));
        }
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        ControlTestUtils.loadSystemProvidedCodeExtensions();
        // Hibernate must be running while the test data is reset and while the work instruction is
        // navigated to its work queue.
        startHibernateAtYard1111();

        final BasicVesselDschJobTestData basicVesselDschJobTestData = BasicVesselDschJobTestData.getVesselDischargeToApronTestData();
        basicVesselDschJobTestData.reset();
        _workQueueGkey = basicVesselDschJobTestData.getCarryWi().getWiWorkQueue().getWqGkey();

        // The session is closed before the tests run because each component call sets up its own
        // persistence context.
        endHibernate();
    }

    private static final Logger LOGGER = Logger.getLogger(QcWorkQueueStatusComponentSaTestSuite.class);
    private final QcWorkQueueStatusComponent _qcWorkQueueStatusComponent = new QcWorkQueueStatusComponent();
    private Serializable _workQueueGkey;
}
