/*
 * Exercises the QC work queue status component against data loaded into yard 1111. setUp resets a
 * vessel discharge-to-apron job and records its carry WI's work queue AutoDB name, work queue gkey
 * and WI gkey in fields, then switches off a named AutoDB flow filter that tearDown switches back
 * on. Each test calls loadEciQcWqStatusData or processQcWqStatusRefreshFor with the mock ECI
 * adapter id and checks the returned maps by their "WORKQUEUE", "QCID" and "WQSTATUS" keys. Three
 * tests use an anonymous subclass whose two overridden lookups both describe that one work queue,
 * so a chosen status or name drives the refresh decision. Database work runs inside
 * startHibernateAtYard1111/endHibernate pairs or a yard session runnable.
 */
package com.talbero.control.eci.autodb;

import com.google.common.collect.ImmutableMap;
import com.talbero.control.BaseMockEciControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BasicVesselDschJobTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.control.data.VesselDischargeTestDataProvider;
import com.talbero.control.eci.autodb.util.AutoDbEcsTestMethods;
import com.talbero.control.esb.ControlEsbUtil;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkQueue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A collection of black-box type tests for the QcWorkQueueStatusComponent
 */
public class QcWorkQueueStatusComponentSaTestSuite extends BaseMockEciControlTestCase {

	public QcWorkQueueStatusComponentSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	/**
	 * Loads a separate double banking data set and checks that its first work queue's AutoDB name
	 * resolves to QC1. The name is built inside the Hibernate session because it is read from the
	 * carry WI's work queue.
	 */
	public void testDoubleBankingVirtualPowNameConversionToEcsValue() throws BizViolation {

		String autoDbWqName;
		startHibernateAtYard1111();
		{
			List<BasicVesselDschOnAgvJobTestData> dschDataList = new ArrayList<>(0);
			final String testDbData = "testdata/steadystate/DoubleBankingVirtualPowDschData.xml";

			dschDataList.addAll(VesselDischargeTestDataProvider.getTestData(testDbData));

			// Each record has its yard, CHEs and units initialised before its carry WI is read
			// below.
			for (BasicVesselDschOnAgvJobTestData dschData : dschDataList) {
				dschData.initYardAndChes();
				dschData.initUnits();
			}

			// Only the first record is used. get(0) throws if the file yields no records, before
			// the null check can report anything.
			assertNotNull(dschDataList.get(0));

			BasicVesselDschOnAgvJobTestData testData = dschDataList.get(0);

			autoDbWqName = AutoDbWqId.of(testData.getCarryWi().getWiWorkQueue()).toString();

		}
		// The session closes before the component call, which receives the work queue only as a
		// name string.
		endHibernate();


		Map<String, Object> qcWqStatusData = _qcWorkQueueStatusComponent.loadEciQcWqStatusData(
				ImmutableMap.of("WORKQUEUE", autoDbWqName, "eciAdapterId", getMockEciAdapterId()));
		LogUtils.forceLogAtInfo(LOGGER, String.format("loadEciQcWqStatusData returns(%s)", qcWqStatusData));

		final String expectedQcId = "QC1";
		String qcId = (String) qcWqStatusData.get("QCID");
		assertEquals(expectedQcId, qcId);

	}

	/**
	 * Relies on setUp's discharge job: the work queue recorded there is expected to report the
	 * WORKING status.
	 */
	public void testQcWqWorkingStatus() throws BizViolation {
		Map<String, Object> qcWqStatusData = _qcWorkQueueStatusComponent.loadEciQcWqStatusData(
				ImmutableMap.of("WORKQUEUE", _autoDbWqName, "eciAdapterId", getMockEciAdapterId()));
		LogUtils.forceLogAtInfo(LOGGER, String.format("loadEciQcWqStatusData returns(%s)", qcWqStatusData));

		assertEquals("WORKING", qcWqStatusData.get("WQSTATUS"));
	}

	/**
	 * Passes only the adapter id, so the component chooses which work queues to refresh. The test
	 * returns once setUp's work queue is found and fails otherwise.
	 */
	public void testProcessQcWqStatusRefresh() throws BizViolation {
		Collection<Map<String, Object>> wqToRefreshList = _qcWorkQueueStatusComponent.processQcWqStatusRefreshFor(
				ImmutableMap.of("eciAdapterId", getMockEciAdapterId()));
		LogUtils.forceLogAtInfo(LOGGER, String.format("processQcWqStatusRefreshFor returns(%s)", wqToRefreshList));

		assertTrue("wqToRefreshList is empty", !wqToRefreshList.isEmpty());
		for (Map<String, Object> refreshMap : wqToRefreshList) {
			if (_autoDbWqName.equals(refreshMap.get("WORKQUEUE"))) {
				return;
			}
		}
		fail(String.format("expected to find(%s) in list of WQs(%s)", _autoDbWqName, wqToRefreshList));
	}

	/**
	 * First confirms setUp's work queue is listed. It then clears the queue's name in a yard
	 * session and checks that the queue drops out of the refresh list without the call throwing.
	 */
	public void testNoNpeWhenWqNameIsNull() throws BizViolation {
		Collection<Map<String, Object>> wqToRefreshList = _qcWorkQueueStatusComponent.processQcWqStatusRefreshFor(//
				ImmutableMap.of("eciAdapterId", getMockEciAdapterId()));
		boolean wqInMap = false;
		for (Map<String, Object> refreshMap : wqToRefreshList) {
			if (_autoDbWqName.equals(refreshMap.get("WORKQUEUE"))) {
				wqInMap = true;
				break;
			}
		}
		assertTrue("Expecing the work queue " + _autoDbWqName + " to be in the list", wqInMap);
		//Set the wq name to null
		sessionForYard1111().invokeRunnable(() -> {
			WorkQueue wq = WorkQueue.hydrate(_autoDbWqGkey);
			wq.updateWqName(null);
		}).throwIfError();
		wqToRefreshList = _qcWorkQueueStatusComponent.processQcWqStatusRefreshFor(//
				ImmutableMap.of("eciAdapterId", getMockEciAdapterId()));
		LogUtils.forceLogAtInfo(LOGGER, String.format("processQcWqStatusRefreshFor returns(%s)", wqToRefreshList));
		for (Map<String, Object> refreshMap : wqToRefreshList) {
			if (_autoDbWqName.equals(refreshMap.get("WORKQUEUE"))) {
				fail("wqToRefreshList should not contain this work queue " + _autoDbWqName);
			}
		}

	}

	/**
	 * With status WORKING and no name override, both overridden lookups describe the same work
	 * queue, and an empty refresh list is expected.
	 */
	public void testProcessQcWqStatusNoRefreshIfExists() throws BizViolation {
		QcWorkQueueStatusComponent component = getMockQcWqStatusComponent("WORKING", null);
		Collection<Map<String, Object>> wqToRefreshList = component.processQcWqStatusRefreshFor(
				ImmutableMap.of("eciAdapterId", getMockEciAdapterId()));
		LogUtils.forceLogAtInfo(LOGGER, String.format("processQcWqStatusRefreshFor returns(%s)", wqToRefreshList));

		assertTrue("wqToRefreshList is not empty", wqToRefreshList.isEmpty());
	}

	public void testProcessQcWqStatusRefreshIfNotExists() throws BizViolation {
		// With a WORKQUEUE value of "dummy", the AutoDB-side entry names a different work queue
		// from the N4-side entry, and a non-empty refresh list is expected.
		QcWorkQueueStatusComponent component = getMockQcWqStatusComponent("WORKING", "dummy");
		Collection<Map<String, Object>> wqToRefreshList = component.processQcWqStatusRefreshFor(
				ImmutableMap.of("eciAdapterId", getMockEciAdapterId()));
		LogUtils.forceLogAtInfo(LOGGER, String.format("processQcWqStatusRefreshFor returns(%s)", wqToRefreshList));

		assertFalse("wqToRefreshList is not empty", wqToRefreshList.isEmpty());
	}

	public void testProcessQcWqStatusRefreshIfStatusDifferent() throws BizViolation {
		// EMPTY replaces the status on the AutoDB side only. The status mismatch is expected to
		// put setUp's work queue, under its real name, into the refresh list.
		QcWorkQueueStatusComponent component = getMockQcWqStatusComponent("EMPTY", null);
		Collection<Map<String, Object>> wqToRefreshList = component.processQcWqStatusRefreshFor(
				ImmutableMap.of("eciAdapterId", getMockEciAdapterId()));
		LogUtils.forceLogAtInfo(LOGGER, String.format("processQcWqStatusRefreshFor returns(%s)", wqToRefreshList));

		assertTrue("wqToRefreshList is empty", !wqToRefreshList.isEmpty());
		for (Map<String, Object> refreshMap : wqToRefreshList) {
			if (_autoDbWqName.equals(refreshMap.get("WORKQUEUE"))) {
				return;
			}
		}
		fail(String.format("expected to find(%s) in list of WQs(%s)", _autoDbWqName, wqToRefreshList));
	}

	/**
	 * Retrieve a custom QcWorkQueueStatusComponent for testing. This QcWorkQueueStatusComponent object overrides a few
	 * of the methods for fetching data from the database, simplifying the data to test the code quickly.
	 *
	 * @param inAutoDbWqStatus work queue status for the AutoDB work queue to test
	 * @param inAutoDbWqName   if non-null, work queue name to test; if null, do not test work queue name
	 *
	 * @return mocked version of QcWorkQueueStatusComponent, with the properties asked for
	 * @see #testProcessQcWqStatusNoRefreshIfExists()
	 * @see #testProcessQcWqStatusRefreshIfNotExists()
	 * @see #testProcessQcWqStatusRefreshIfStatusDifferent()
	 */
	@NotNull
	private QcWorkQueueStatusComponent getMockQcWqStatusComponent(@NotNull String inAutoDbWqStatus, @Nullable final String inAutoDbWqName) {
		// Both overrides ignore their arguments and read the work queue recorded in setUp. Each
		// returns a single status map keyed to the one WI gkey, and only the AutoDB side takes the
		// chosen status and optional name.
		return new QcWorkQueueStatusComponent() {
			@NotNull
			@SuppressWarnings("UnusedDeclaration")
			@Override
			Map<Map<String, Object>, Collection<Object>> getQcWqSmsgToWiGkeysMapFromAutoDb(@NotNull Date inStartTime, @NotNull Date inEndTime) {
				Map<Map<String, Object>, Collection<Object>> collectionMap = new LinkedHashMap<>();
				final Map<String, Object> wqBufferStatusMap = new HashMap<>();
				// The map is declared outside the runnable so the lambda can fill it. Hydrating
				// the work queue is done inside the yard session.
				sessionForYard1111().invokeRunnable(() -> {
					WorkQueue wq = WorkQueue.hydrate(_autoDbWqGkey);
					AutoDbQcWorkQueueStatusUtil.loadQcWqSmsg(wq, wqBufferStatusMap);
					wqBufferStatusMap.put("WQSTATUS", inAutoDbWqStatus);
					if (inAutoDbWqName != null) {
						wqBufferStatusMap.put("WORKQUEUE", inAutoDbWqName);
					}
				});
				// The status map itself is the key, so it is put only after the runnable has
				// finished filling it.
				collectionMap.put(wqBufferStatusMap, Collections.singletonList(_autoDbWiGkey));
				return collectionMap;
			}


			@NotNull
			@SuppressWarnings("UnusedDeclaration")
			@Override
			Map<Map<String, Object>, Collection<Object>> getQcWqSmsgToWiGkeysMapFromN4(@NotNull UserContext inUserContext,
			                                                                            @NotNull Map<Map<String, Object>, Collection<Object>> inQcWqSthToWiGkeys) {
				Map<Map<String, Object>, Collection<Object>> collectionMap = new LinkedHashMap<>();
				final Map<String, Object> wqBufferStatusMap = new HashMap<>();
				sessionForYard1111().invokeRunnable(() -> {
					WorkQueue wq = WorkQueue.hydrate(_autoDbWqGkey);
					AutoDbQcWorkQueueStatusUtil.loadQcWqSmsg(wq, wqBufferStatusMap);
					// On the N4 side, status and name come only from loadQcWqSmsg; STARTTIME is
					// forced to null here.
					wqBufferStatusMap.put("STARTTIME", null);
				});
				collectionMap.put(wqBufferStatusMap, Collections.singletonList(_autoDbWiGkey));
				return collectionMap;
			}
		};
	}

	/**
	 * If twin wqs have a bad data and need investigation but is not investigated, then the wq status should not be sent
	 * for other correct wqs, because it will require a full reload.
	 */
	public void testTwoDifferentWqOneHasBadData() throws BizViolation {
		// The twin job is reset in one session, and its first work queue is altered in a second
		// session.
		startHibernateAtYard1111();
		BasicVesselTwinDschJobTestData twinDschJobTestData = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
		twinDschJobTestData.reset(false);
		endHibernate();

		startHibernateAtYard1111();
		WorkQueue wq1 = twinDschJobTestData.getCarryWi1().getWiWorkQueue();
		assertNotNull("wq1 is null", wq1);
		String wqWithBadData = AutoDbWqId.of(wq1).toString();
		// Clearing WQ_ORDER gives the first twin work queue bad data. The test expects that queue
		// to be left out of the refresh list while setUp's work queue is still included.
		wq1.setFieldValue(MovesField.WQ_ORDER, null);

		endHibernate();

		LogUtils.forceLogAtInfo(LOGGER, String.format("wqWithBadData(%s)", wqWithBadData));
		Collection<Map<String, Object>> wqToRefreshList = _qcWorkQueueStatusComponent.processQcWqStatusRefreshFor(
				ImmutableMap.of("eciAdapterId", getMockEciAdapterId()));
		LogUtils.forceLogAtInfo(LOGGER, String.format("processQcWqStatusRefreshFor returns(%s)", wqToRefreshList));
		assertFalse("wqToRefreshList is empty", wqToRefreshList.isEmpty());
		// Set when setUp's work queue appears. The loop keeps going so that every entry is checked
		// against the bad work queue.
		boolean flag = false;
		for (Map<String, Object> refreshMap : wqToRefreshList) {
			Object wqName = refreshMap.get("WORKQUEUE");
			if (_autoDbWqName.equals(wqName)) {
				flag = true;
			}
			if (wqWithBadData.equals(wqName)) {
				fail(String.format("expected to not find(%s) in list of WQs(%s)", wq1, wqToRefreshList));
			}
		}

		if (!flag) {
			fail(String.format("expected to find(%s) in list of WQs(%s)", _autoDbWqName, wqToRefreshList));
		}

	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		//force reload of Groovy Code Extension if needed
		ControlTestUtils.loadSystemProvidedCodeExtensions();


		// ensure that ESB server has started
		ControlEsbUtil.waitForEsbContextToStart(EsbConfigurationTypeEnum.CONTROL);

		//To test qc status flow, it needs some active QC as well as some active WIs. With that the status flow will picks
		//the program code from WI and checks whether the assigned QC is active or not
		startHibernateAtYard1111();
		// Resets the discharge-to-apron job so each test starts from the same active QC and WI
		// data.
		BasicVesselDschJobTestData basicVesselDschJobTestData = BasicVesselDschJobTestData.getVesselDischargeToApronTestData();
		basicVesselDschJobTestData.reset();

		WorkQueue wiWorkQueue = basicVesselDschJobTestData.getCarryWi().getWiWorkQueue();
		// These three values are used by tests and mock overrides after this session ends, so they
		// are captured here as a plain name and gkeys.
		_autoDbWqName = AutoDbWqId.of(wiWorkQueue).toString();
		_autoDbWqGkey = wiWorkQueue.getWqGkey();
		_autoDbWiGkey = basicVesselDschJobTestData.getCarryWi().getWiGkey();
		endHibernate();

		// Deactivates the scheduler flow filter for the duration of each test; tearDown
		// reactivates it before the base class tears down.
		AutoDbEcsTestMethods.setAutoDbFlowFilterActivationState(FLOW_FILTER_NAME, false);
	}

	@Override
	protected void tearDown() throws Exception {
		AutoDbEcsTestMethods.setAutoDbFlowFilterActivationState(FLOW_FILTER_NAME, true);
		super.tearDown();
	}

	private static final Logger LOGGER = Logger.getLogger(QcWorkQueueStatusComponentSaTestSuite.class);
	/**
	 * Name of the AutoDB flow filter toggled in setUp and tearDown.
	 */
	private static final String FLOW_FILTER_NAME = "updateQcWqStatusTableSchedulerFlowFilter";

	/**
	 * One real component per test object. Tests that need controlled lookups build their own via
	 * getMockQcWqStatusComponent instead.
	 */
	private final QcWorkQueueStatusComponent _qcWorkQueueStatusComponent = new QcWorkQueueStatusComponent();
	private String _autoDbWqName;
	private Long _autoDbWqGkey;
	private Long _autoDbWiGkey;
}
