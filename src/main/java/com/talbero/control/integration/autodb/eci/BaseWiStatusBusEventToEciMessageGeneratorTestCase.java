/*
 * Shared base for tests that check how work instruction changes reach the WORK_INSTRUCTION_STATUS,
 * QC_WORK_QUEUE_STATUS, AGV_ORDERS and ASC_ORDERS tables and what ECI messages the WI status
 * generator produces. setUp and tearDown toggle the event bus test component, event distribution
 * and the QC work queue refresh flow filter, and record each component or filter a test changes so
 * tearDown can restore it. The data builders run Hibernate work in short sessions opened with
 * startHibernateAtYard1111 or startHibernateWithUser and closed with endHibernate, and store the
 * keys they create in protected fields for later assertions. The assertion helpers poll the
 * database through the AutoDb test methods for up to MAX_WAIT_MILLS, because the table rows are
 * written asynchronously through ESB flows. verifyUpdateOfAllFields drives verifyUpdateOfOneField
 * field by field to check that the UPDATED column changes only when a stored value really changes.
 */
package com.talbero.control.integration.autodb.eci;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CarrierVisitPhaseEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.reference.Container;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.model.ControlLoadDischargeTestUtils;
import com.talbero.control.data.BasicInterBlockJobAltTestData;
import com.talbero.control.data.BasicInterBlockTwinJobTestData;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.control.data.vessel.VesselDataLayoutFor3C;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.autodb.AutoDbWqId;
import com.talbero.control.eci.autodb.util.AutoDbEcsTestMethods;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.esb.autodb.transformers.WiStatusBusEventToEciMessageGenerator;
import com.talbero.control.esb.util.EsbTestUtils;
import com.talbero.control.integration.autodb.AutoDbTestCase;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.client.IESBClient;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.persistence.Entity;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.MovesCompoundField;
import com.talbero.inventory.business.api.RectifyParms;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.vessel.business.atoms.BerthSideTypeEnum;
import com.talbero.vessel.business.schedule.VesselVisitDetails;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleEventContext;
import org.mule.tck.functional.EventCallback;

/**
 *  Base class holding the constants and helper methods shared by the WI status AutoDb ECI tests.
 *
 */
public abstract class BaseWiStatusBusEventToEciMessageGeneratorTestCase extends AutoDbTestCase {

	/**
	 * Lower wait bound in milliseconds, kept beside the upper bound used by every polling helper
	 * in this class.
	 */
	protected static final long MIN_WAIT_MILLS = 10000L;
	protected static final int MAX_TEST_WAIT_TIME_SEC = 60;
	/**
	 * Polling timeout in milliseconds derived from the seconds limit: 60 * 1000L = 60000 ms; the
	 * long literal keeps the multiplication in long arithmetic.
	 */
	protected static final long MAX_WAIT_MILLS = MAX_TEST_WAIT_TIME_SEC * 1000L;

	protected static final String YARD_MODEL_CODE = "40286";

	/**
	 * Equipment type ids passed to Container.findOrCreateContainer; setupVeselTestData uses only
	 * the 20ft one.
	 */
	protected static final String EQ_TYPE_ID_20 = "2200";  // 20ft container
	protected static final String EQ_TYPE_ID_40 = "4200"; // 40ft container

	protected static final String CNTR1 = "06UH000001";
	protected static final String CNTR2 = "06UH000002";
	protected static final String CNTR3 = "06UH000004";
	protected static final String CNTR4 = "06UH000005";
	protected static final String CNTR5 = "06UH000007";

	/**
	 * Yard slots used as starting positions: createUnitFacilityVisit rectifies into block 1, and
	 * setupVeselTestData places one unit in each block, two of them in block 4.
	 */
	protected static final String CAN_BLOCK_1_CELL_POS = "M60363.1";
	protected static final String CAN_BLOCK_2_CELL_POS = "M70251.1";
	protected static final String CAN_BLOCK_3_CELL_POS = "M80242.1";
	protected static final String CAN_BLOCK_4_CELL_POS = "M90242.1";

	protected static final String CV_ID = "SPRVV01";
	protected static final String VESSEL_CLASS_ID = "HNKO";
	protected static final String LINE_ID = "HANJIN";
	protected static final String SHIP_FILE_LOCATION = "testdata/HAN.HNKO.HANJIN KOBE.nsd";
	protected static final String FORE_BOLLARD_NAME_PORTSIDE = "BM002";

	/**
	 * The port-side and starboard bollard sets mirror each other: fore and aft swap names and
	 * offsets, so BM002 at -25 is fore for port side and aft for starboard.
	 */
	protected static final Long FORE_BOLLARD_OFFSET_PORTSIDE = -25L;
	protected static final String AFT_BOLLARD_NAME_PORTSIDE = "BM017";
	protected static final Long AFT_BOLLARD_OFFSET_PORTSIDE = 53L;

	protected static final String FORE_BOLLARD_NAME_STARBOARD = "BM017";
	protected static final Long FORE_BOLLARD_OFFSET_STARBOARD = 53L;
	protected static final String AFT_BOLLARD_NAME_STARBOARD = "BM002";
	protected static final Long AFT_BOLLARD_OFFSET_STARBOARD = -25L;

	protected static final String QC_ID = "QC102";
	protected static final String QC_TP = "QC102T";

	protected static final String ORDERSEQ_1 = "1";
	protected static final String ORDERSEQ_2 = "2";

	protected static final String TESTDATA_UNITID_UNIT0012012 = "UNIT0012012";
	protected static final String TESTDATA_UNITID_UNIT0012014 = "UNIT0012014";
	protected static final String TESTDATA_UNITID_KIRU1000001 = "KIRU1000001";
	protected static final String TESTDATA_UNITID_TEST0000011 = "TEST0000011";
	protected static final String TESTDATA_DESTPOS_STRING = "210402";
	protected static final String CONTAINER_STOW_FACTOR = "CONTAINER_STOW_FACTOR field updated to 60 characters from 25";
	protected static final String TESTDATA_ORGPOS_STRING = "210404";

	// WORK_INSTRUCTION_STATUS queries
	protected static final String SQL_WIS_CTR_S_DDONCARRIER_S = "select * from WORK_INSTRUCTION_STATUS where CONTAINER_ID = '%s' and DOOR_DIRECTION_ON_CARRIER = '%s'";
	/**
	 * The in(%s) clause takes a ready-made list, so callers can pass one gkey or a comma-separated
	 * set of keys.
	 */
	protected static final String SQL_WIS_REF_S = "select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s)";
	protected static final String SQL_WIS_REF_S_CTRSTOWFACTOR_S = "select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and CONTAINER_STOW_FACTOR = '%s'";

	protected static final String SQL_AND_MOVE_STAGE_S = " and MOVE_STAGE = '%s'";
	protected static final String SQL_AND_MOVE_KIND_S = " and MOVE_KIND = '%s'";
	protected static final String SQL_AND_CTR_NEXTQCLOCTYPE_S = " and CONTAINER_NEXT_QC_LOC_TYPE = '%s'";
	/**
	 * Composite queries are plain string concatenation, so the %s placeholders fill in order: for
	 * example SQL_WIS_REF_S_MOVESTAGE_S_NEXTQCLOCTYPE_S takes the WI refs, then the move stage,
	 * then the next QC location type.
	 */
	protected static final String SQL_WIS_REF_S_MOVESTAGE_S = SQL_WIS_REF_S + SQL_AND_MOVE_STAGE_S;
	protected static final String SQL_WIS_REF_S_MOVEKIND_S = SQL_WIS_REF_S + SQL_AND_MOVE_KIND_S;
	protected static final String SQL_WIS_REF_S_OCSLOT_S = SQL_WIS_REF_S + " and ORIGIN_CARRIER_SLOT = '%s'";
	protected static final String SQL_WIS_REF_S_OCSLOT_S_AND_MOVESTAGE_S = SQL_WIS_REF_S_OCSLOT_S + SQL_AND_MOVE_STAGE_S;
	protected static final String SQL_WIS_REF_S_MOVESTAGE_S_NEXTQCLOCTYPE_S = SQL_WIS_REF_S_MOVESTAGE_S + SQL_AND_CTR_NEXTQCLOCTYPE_S;
	protected static final String SQL_WIS_REF_S_MOVEKIND_S_NEXTQCLOCTYPE_S = SQL_WIS_REF_S_MOVEKIND_S + SQL_AND_CTR_NEXTQCLOCTYPE_S;

	// QC_WORK_QUEUE_STATUS queries
	protected static final String SQL_QCWQS_WHERE_WQ_S = "select * from QC_WORK_QUEUE_STATUS where WORK_QUEUE = '%s'";
	/**
	 * Appends a status filter to the work queue query, so it needs two arguments: work queue id,
	 * then status.
	 */
	protected static final String SQL_QCWQS_WHERE_WQ_S_AND_WQS_S = SQL_QCWQS_WHERE_WQ_S + " and WQ_STATUS = '%s'";

	// other sql
	protected static final String SQL_WIS_C_S_S_S_OR_C_S_S_S = "select * from WORK_INSTRUCTION_STATUS where (CONTAINER_ID = '%s' and ORDER_SEQ = '%s') or (CONTAINER_ID = '%s' and ORDER_SEQ = '%s')";
	/**
	 * Selects only the next QC location type column and needs three arguments: WI ref, move stage
	 * and next QC location type.
	 */
	protected static final String SQL_WIS_MS_S_NQLT_S = "select CONTAINER_NEXT_QC_LOC_TYPE from WORK_INSTRUCTION_STATUS"
		+ " where CONTAINER_WI_REF = '%s' and MOVE_STAGE = '%s' and CONTAINER_NEXT_QC_LOC_TYPE = '%s'";

	protected static final String VESSEL_CLAD01_01_02_84 = "VESSEL.CLAD01.01.02.84";
	protected static final String VESSEL_CLAD01_05_02_82 = "VESSEL.CLAD01.05.02.82";

	/**
	 * Names of the ESB test component, flow filter and VM endpoint that tests use to intercept or
	 * drive the WI status and QC work queue refresh flows; FLOW_FILTER_NAME is switched on in
	 * setUp and off by disableQcWqRefreshBackgroundJobAutoScheduling.
	 */
	protected static final String UPDATE_WI_STATUS_FLOW_ENTRY_TEST_COMPONENT = "eciAutoDbUpdateWiStatusFlowJustAfterGetWisEntries";
	protected static final String FLOW_FILTER_NAME = "updateQcWqStatusTableSchedulerFlowFilter";
	protected static final String ESBENDPOINT_INVOKE_BCKGROUND_JOB = "vm://processQcWqStatusRefreshFlowEndPoint";
	protected static final String UNIT_ECALARM_RECORDER_GROOVY_PATH = "extension/system/UnitEcAlarmRecorder.groovy";
	protected static final String UNIT_ECALARM_GROOVY = "UnitEcAlarmRecorder";

	/**
	 * ESB endpoint keys for the JDBC statements that write WORK_INSTRUCTION_STATUS rows;
	 * insertARecordIntoWisForRefId always uses the first, while verifyUpdateOfAllFields takes the
	 * key as a parameter.
	 */
	protected static final String JDBC_UPDATE_WI_STATUS_RECORD_STMT_KEY = "jdbc://updateWiStatusRecordStmtKey";
	protected static final String JDBC_UPDATE_WI_STATUS_RECORD_FOR_GKEY_STMT_KEY = "jdbc://updateWiStatusRecordsForGkeyStmtKey";
	protected static final String JDBC_UPDATE_WI_STATUS_RECORD_FOR_MOVE_STAGE_STMT_KEY = "jdbc://updateWiStatusRecordsForMoveStageStmtKey";

	protected static final long SLEEP_BETWEEN_WIS_UPD = 100L;
	/**
	 * Format needs the received count first and the source second.
	 */
	protected static final String EXPECTED_2_RECORDS_BUT_RECEIVED_S_FROM_S = "expected 2 records but received(%s) from(%s)";

	protected static final String PROCESS_ECI_MESSAGES_TEST_COMPONENT = "processEciMessagesTestComponent";
	protected static final String SQL_SELECT_UPDATED_WIS_BYGKEY_S = "select UPDATED from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF = '%s'";

	/**
	 * Vessel discharge fixtures built by createBasicTestDataForVesselDischOrShobMove: the work
	 * queue, the current vessel position and the unit's yard visit.
	 */
	protected WorkQueue _dischWq;
	protected LocPosition _vesselPosition;
	protected UnitYardVisit _uyv; // for fetch from vessel ("Fetch From Ship")
	protected VesselVisitDetails _vvd;

	/**
	 * Test data sets: _dataVslLoad is created lazily by dataSet, _dataInterBlockTestData by
	 * resetDataForYard, while _dataVslDsch is never assigned in this class and must be set by the
	 * subclass before resetDataForVslDisc runs.
	 */
	protected BasicVesselTwinDschJobTestData _dataVslDsch;
	protected BasicVesselTwinLoadJobTestData _dataVslLoad;
	protected BasicInterBlockJobAltTestData _dataInterBlockTestData;

	/**
	 * Gkey of the WI under test; set by updateWiEstMoveTime, resetDataForYard and
	 * resetDataForVslDisc, and null until one of them runs.
	 */
	@Nullable
	protected Serializable _wiGkey;
	@Nullable
	protected Serializable _wiPhysicalPredecessorGkey;

	/**
	 * True only after setUp got past the ECI check; tearDown clears it.
	 */
	protected boolean _isInitialized;
	protected MuleTestComponent _eventBusTestComponent; // Gets test events to generate eci message
	/**
	 * Components and filter names a test has changed; tearDown walks both lists to deactivate the
	 * components and re-enable the filters, so anything switched during a test must be added here.
	 */
	protected final Collection<MuleTestComponent> _testComponents = new LinkedList<MuleTestComponent>();
	protected final Collection<String> _flowFilters = new LinkedList<String>();
	protected static long _sleepMillisBetweenWisUpdates = SLEEP_BETWEEN_WIS_UPD; // see verifyUpdateOfOneField
	   // pause between WIS updates so consecutive UPDATED timestamps differ

	private final CodeTimer _codeTimer = new CodeTimer(LOGGER);
	/**
	 * Static, so it is set up when the class loads, before the instance field _codeTimer that is
	 * built with it.
	 */
	private static final Logger LOGGER = Logger.getLogger(BaseWiStatusBusEventToEciMessageGeneratorTestCase.class);

	static {
		// Forces debug output for this class and for the generator under test, which also makes
		// the isDebugEnabled branch in insertARecordIntoWisForRefId log its delivery result.
		LOGGER.setLevel(Level.DEBUG);
		Logger.getLogger(WiStatusBusEventToEciMessageGenerator.class.getName()).setLevel(Level.DEBUG);
	}

	/**
	 * Passes the test name to the JUnit-style base class; getName later returns it in the timer
	 * reports.
	 */
	public BaseWiStatusBusEventToEciMessageGeneratorTestCase(@NotNull final String inTestName) {
		super(inTestName);
	}

	/**
	 * Prepares a clean yard and live event delivery before each test, unless ECI is not
	 * initialized.
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
		_codeTimer.report("BEGIN test: " + getName());
		// Returning early leaves _isInitialized false and _eventBusTestComponent null, and
		// tearDown allows for both.
		if (!isEciInitialized()) {
			return;
		}
		// Order matters: code extensions and the yard model are loaded before the move tables are
		// purged, and the bus component, refresh flow filter and event distribution are switched
		// on last.
		_isInitialized = true;
		ControlTestUtils.loadSystemProvidedCodeExtensions();
		changeModelForYard1111(YARD_MODEL_CODE);
		deleteN4Tables();
		_eventBusTestComponent = EventBusTestUtils.getTestComponent();
		_eventBusTestComponent.setActive(true); // by default always active

		// The refresh flow filter starts each test enabled; a test that turns it off must go
		// through disableQcWqRefreshBackgroundJobAutoScheduling so tearDown restores it.
		AutoDbEcsTestMethods.setAutoDbFlowFilterActivationState(FLOW_FILTER_NAME, true);
		EventBusTestUtils.setEventDistribution(true);
	}

	@Override
	protected void tearDown() throws Exception {
		// Stops the bus component and clears its callback so no callback from this test runs
		// during the next one.
		_isInitialized = false;
		_codeTimer.report("END test: " + getName());
		if (_eventBusTestComponent != null) {
			_eventBusTestComponent.setActive(false);
			_eventBusTestComponent.setEventCallback(null);
		}

		// The restoration in finally runs even when super.tearDown throws, so later tests always
		// start with event distribution on, recorded components inactive and recorded filters
		// active.
		try {
			super.tearDown();
		} finally {
			// restore event distribution, test components and flow filters for the following tests
			EventBusTestUtils.setEventDistribution(true);
			for (MuleTestComponent muleTestComponent : _testComponents) {
				muleTestComponent.setActive(false);
			}
			for (String flowFilterName : _flowFilters) {
				AutoDbEcsTestMethods.setAutoDbFlowFilterActivationState(flowFilterName, true);
			}
		}
	}



	/**
	 * Turns the refresh flow filter off and records its name so tearDown re-enables it.
	 */
	protected void disableQcWqRefreshBackgroundJobAutoScheduling() {
		LogUtils.forceLogAtInfo(LOGGER, "disabling background job");
		AutoDbEcsTestMethods.setAutoDbFlowFilterActivationState(FLOW_FILTER_NAME, false);
		_flowFilters.add(FLOW_FILTER_NAME);
	}

	/**
	 * assert(UPDATED_CARRY_WIS == select UPDATED from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF = '%s'),
	 * that is the UPDATED column for the WIS record remains unchanged.
	 *
	 * @param inWiGkey                  pk of WIS to check UPDATED value
	 * @param inWisMsCarryTs   timestamp to compare against the UPDATED value for the WIS record associated with inWiGkey
	 */
	protected void assertWisUpdTsStaysAt(@NotNull final Serializable inWiGkey, @NotNull final Timestamp inWisMsCarryTs) {
		// The predicate answers whether UPDATED has moved away from the expected timestamp, and
		// logs the comparison on each call.
		final Predicate<List> wisUpdChangedPredicate = new Predicate<List>() {

			@Override
			public boolean apply(@Nullable List inList) {
				final Timestamp wisUpdTs = getWisUpdateTsFromRs(inList);
				LogUtils.forceLogAtInfo(LOGGER, String.format("assert((%s) == (%s))", inWisMsCarryTs, wisUpdTs));
				return !inWisMsCarryTs.equals(wisUpdTs);
			}
		};

		// Polls the UPDATED column for this WI ref with the change predicate for up to
		// MAX_WAIT_MILLS.
		final List<?> wisUpdChangedRs = getAutoDbEciTestMethods().waitForQueryResult(String.format(SQL_SELECT_UPDATED_WIS_BYGKEY_S, inWiGkey), MAX_WAIT_MILLS, wisUpdChangedPredicate);
		// The same predicate is applied to the rows returned after the wait, and must be false, so
		// the test passes only if UPDATED still equals inWisMsCarryTs.
		assertFalse("WI_STATUS entry's 'UPDATED' value was unexpectedly changed after an WI EMT update", wisUpdChangedPredicate.apply(wisUpdChangedRs));
	}

	/**
	 * Loads a WI by gkey inside the caller's open Hibernate session and throws
	 * NullPointerException with the gkey in the message when it is not found.
	 */
	@NotNull
	protected WorkInstruction getWi(@NotNull final Serializable inWiGkey) {
		return Preconditions.checkNotNull((WorkInstruction) _hibernateApi.get(WorkInstruction.class, inWiGkey), "can't get WI(%s)", inWiGkey);
	}

	/**
	 * Updates the estimated move time of the given WI.
	 */
	protected void setWiEmt(@NotNull final Serializable inWiGkey, @NotNull final Date inNewEmtDate) {
		// Runs in its own session so the new EMT is committed when endHibernate returns.
		LogUtils.forceLogAtInfo(LOGGER, String.format("update WI(%s) EMT to(%s)", inWiGkey, inNewEmtDate));
		startHibernateAtYard1111();
		getWi(inWiGkey).setEstimatedMoveTime(inNewEmtDate);
		endHibernate();
	}

	/**
	 * Changes the move stage through the WI's own update method in a dedicated session, so the
	 * change is committed before the caller polls the status tables.
	 */
	protected void updateWiMoveStage(@NotNull final Serializable inWiGkey, @NotNull final WiMoveStageEnum inWiMoveStageEnum) {
		LogUtils.forceLogAtInfo(LOGGER, String.format("update WI(%s) move stage to(%s)", inWiGkey, inWiMoveStageEnum));
		startHibernateAtYard1111();
		getWi(inWiGkey).updateWiMoveStage(inWiMoveStageEnum);
		endHibernate();
	}

	/**
	 * assert(UPDATED_CARRY_WIS == select UPDATED from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF = '%s')
	 *
	 * @return WIS UPDATED timestamp provided by execution of inWisMsCarrySql
	 */
	@NotNull
	protected Timestamp getWisUpdateTsFromSql(@NotNull final String inWisMsCarrySql) {
		// Waits up to MAX_WAIT_MILLS for the query to return rows, then reads UPDATED from them;
		// the query must select the UPDATED column.
		LogUtils.forceLogAtInfo(LOGGER, String.format("waiting for WI record update using(%s)", inWisMsCarrySql));
		return getWisUpdateTsFromRs(getAutoDbEciTestMethods().awaitNonEmptyResult(inWisMsCarrySql, MAX_WAIT_MILLS));
	}

	/**
	 * Extract the "UPDATED" field into a Timestamp
	 *
	 * @param inWisMsCarryRs   WI entry's result set
	 * @return WIS UPDATED timestamp
	 */
	@NotNull
	protected Timestamp getWisUpdateTsFromRs(@Nullable final Collection<Map<String, Object>> inWisMsCarryRs) {
		// Throws NullPointerException when no rows are given or when UPDATED cannot be read as a
		// Timestamp, naming the column and rows in the message.
		return Preconditions.checkNotNull(
			getAutoDbEciTestMethods().getDatabaseHelper()
				.getCoercedScalarFromResultSet(Timestamp.class, "UPDATED", Preconditions.checkNotNull(inWisMsCarryRs, "no result set provided")),
			"can't get %s from %s", "UPDATED", inWisMsCarryRs);
	}

	/**
	 * Waits for the query to return any rows and then requires exactly one, so a second matching
	 * row fails the test with the count in the message.
	 */
	protected void assertSqlProducesExactlyOneRecord(@NotNull final String inSqlWhichShouldReturnOneRecord) {
		List results = getAutoDbEciTestMethods().awaitNonEmptyResult(inSqlWhichShouldReturnOneRecord, MAX_WAIT_MILLS);
		assertEquals(String.format("sql(%s) produced " + results.size() + " records", inSqlWhichShouldReturnOneRecord), 1, results.size());

	}

	/**
	 * Purges moves and history in a dedicated session; setUp calls it before every initialized
	 * test.
	 */
	protected void deleteN4Tables() {
		startHibernateAtYard1111();
		ControlTestUtils.purgeMovesAndHistory();
		endHibernate();
	}

	/**
	 * Removes the five units this class creates and every WorkInstruction row, so
	 * setupVeselTestData can recreate them with the same ids.
	 */
	protected void purgeUnitAndWI() {
		startHibernateAtYard1111();
		ControlTestUtils.purgeUnit(CNTR1);
		ControlTestUtils.purgeUnit(CNTR2);
		ControlTestUtils.purgeUnit(CNTR3);
		ControlTestUtils.purgeUnit(CNTR4);
		ControlTestUtils.purgeUnit(CNTR5);
		_hibernateApi.deleteByDomainQuery(QueryUtils.createDomainQuery(WorkInstruction.class.getSimpleName()));
		endHibernate();
	}

	/**
	 * Checks that WIs sharing a move stage share lift and carry references: inGkeys[0] is required
	 * and inGkeys[1] must be present in the array but may be null to skip the pair check.
	 */
	protected void assertAutoDbData(@NotNull String inMoveStage, @NotNull Serializable...inGkeys) {
		String sql;
		sql = "select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and MOVE_STAGE = '%s'";

		AutoDbEcsTestMethods autodbEciTestMethods = getAutoDbEciTestMethods();
		// Waits for the WIS row of the first WI at the given stage; its lift and carry references
		// are the baseline for the others.
		List wi1List = autodbEciTestMethods.awaitNonEmptyResult(String.format(sql, inGkeys[0], inMoveStage), MAX_WAIT_MILLS);
		assertFalse("timeout", wi1List.isEmpty());

		Map map1 = (Map)wi1List.get(0);
		Number liftReference1 = (Number)map1.get("lift_reference");
		Number carryReference1 = (Number)map1.get("carry_reference");
		// A second WI must match the first in both lift and carry reference.
		if (inGkeys[1] != null) {
			List wi2List = autodbEciTestMethods.awaitNonEmptyResult(String.format(sql, inGkeys[1], inMoveStage), MAX_WAIT_MILLS);
			assertFalse("timeout", wi2List.isEmpty());
			Map map2 = (Map)wi2List.get(0);
			Number liftReference2 = (Number)map2.get("lift_reference");
			Number carryReference2 = (Number)map2.get("carry_reference");
			assertEquals(String.format("lift references(%s , %s) are different", liftReference1, liftReference2), liftReference1, liftReference2);
			assertEquals(String.format("carry references(%s ,%s) are different", carryReference1, carryReference2), carryReference1, carryReference2);
		}

		// The third WI's carry reference is kept so a fourth WI can be compared to it rather than
		// to the first.
		Number carryReference3 = null;
		// A third WI must share only the lift reference with the first; its carry reference may
		// differ.
		if (inGkeys.length > 2 && inGkeys[2] != null) {
			List wi3List = autodbEciTestMethods.awaitNonEmptyResult(String.format(sql, inGkeys[2], inMoveStage), MAX_WAIT_MILLS);
			Map map3 = (Map)wi3List.get(0);
			Number liftReference3 = (Number)map3.get("lift_reference");
			carryReference3 = (Number)map3.get("carry_reference");
			assertEquals(String.format("lift references(%s , %s) are different", liftReference1, liftReference3), liftReference1, liftReference3);
		}

		// A fourth WI is checked only when exactly four keys are passed: same lift reference as
		// the first, same carry reference as the third, so keys 3 and 4 form a second carry pair.
		if (inGkeys.length == 4 && inGkeys[3] != null) {
			List wi4List = autodbEciTestMethods.awaitNonEmptyResult(String.format(sql, inGkeys[3], inMoveStage), MAX_WAIT_MILLS);
			Map map4 = (Map)wi4List.get(0);
			Number liftReference4 = (Number)map4.get("lift_reference");
			Number carryReference4 = (Number)map4.get("carry_reference");
			assertEquals(String.format("lift references(%s , %s) are different", liftReference1, liftReference4), liftReference1, liftReference4);
			assertEquals(String.format("carry references(%s , %s) are different", carryReference3, carryReference4), carryReference3, carryReference4);
		}
	}

	/**
	 * Runs the generator on the event and checks the count of messages and that each message type
	 * is one of the expected types.
	 */
	protected void assertWiStatusGeneratorProducesMsgs(@NotNull final IBusEvent inBusEvent, @NotNull final String... inExpectedMsgs)
		throws BizViolation {
		List<Map<String, Object>> generatedEciMessages = getWiStatusGeneratedEciMessages(inBusEvent);
		final List<String> expectedMsgs = Arrays.asList(inExpectedMsgs);
		// The count check plus the membership check do not require each expected type to appear
		// once: expecting A and B passes when two A messages are produced.
		assertEquals("expected number of messages generated", expectedMsgs.size(), generatedEciMessages.size());
		for (Map<String, Object> wiStatusUpdatePosMap : generatedEciMessages) {
			String eciMessageType = (String)wiStatusUpdatePosMap.get("ECIMESSAGETYPE");
			assertTrue(expectedMsgs.contains(eciMessageType));
		}
		LOGGER.info("Found " + expectedMsgs + " among the generated WiStatus events -- as expected");
	}

	/**
	 * Calls the generator directly, not through the ESB, so messages are collected synchronously
	 * into a fresh list.
	 */
	protected List<Map<String, Object>> getWiStatusGeneratedEciMessages(@NotNull final IBusEvent inBusEvent) throws BizViolation {
		List<Map<String, Object>> generatedEciMessages = new LinkedList<Map<String, Object>>();
		WiStatusBusEventToEciMessageGenerator messageGenerator = new WiStatusBusEventToEciMessageGenerator();
		messageGenerator.generateEciMessages(inBusEvent, generatedEciMessages);
		return generatedEciMessages;
	}


	/**
	 * @return planned WI created without a position
	 */
	@NotNull
	protected WorkInstruction createTestWorkInstruction(@NotNull final WorkQueue inWq,
														@NotNull final UnitFacilityVisit inUfv,
														@NotNull final WiMoveKindEnum inMoveKindEnum,
														boolean inIsInsertIntoWiStatus) {
		// Requires an open session with a thread yard, which picks the unit's yard visit.
		Yard threadYard = ContextHelper.getThreadYard();
		assert (threadYard != null);
		// The WI starts PLANNED with no position and its EMT is set to the current time.
		WorkInstruction wi = InventoryTestUtils.createWorkInstruction(inUfv.getUyvForYard(threadYard), inWq, inMoveKindEnum, WiMoveStageEnum.PLANNED, (LocPosition)null);
		wi.setEstimatedMoveTime(new Date());
		// Flushes so the WI is written to the database before its status row is inserted through
		// the ESB.
		_hibernateApi.flush();
		// When requested, inserts a prepopulated WORK_INSTRUCTION_STATUS row keyed by the WI gkey
		// as a string.
		if (inIsInsertIntoWiStatus) {
			insertARecordIntoWisForRefId(String.valueOf(wi.getWiGkey()));
		}
		return wi;
	}

	/**
	 * Waits for an AGV_ORDERS row for the AGV WI and an ASC_ORDERS row for the ASC WI, each within
	 * MAX_WAIT_MILLS.
	 */
	protected void waitAndAssertForAutoDbData(@NotNull Serializable inWiGkeyForAgv, @NotNull Serializable inWiGkeyForAsc) {
		AutoDbEcsTestMethods autodbEciTestMethods = getAutoDbEciTestMethods();
		// The %1$s index reuses the single gkey argument for both WI reference columns of
		// AGV_ORDERS.
		String sqlAgvOrdersForWiRef = String.format("select * from AGV_ORDERS where CONTAINER_WI_REF_1 = '%1$s' or CONTAINER_WI_REF_2 = '%1$s'", inWiGkeyForAgv);
		autodbEciTestMethods.assertNonEmptyResult(sqlAgvOrdersForWiRef, MAX_WAIT_MILLS);

		String sqlAscOrdersForWiRef = String.format("select * from ASC_ORDERS where CONTAINER_WI_REF = '%s'", inWiGkeyForAsc);
		autodbEciTestMethods.assertNonEmptyResult(sqlAscOrdersForWiRef, MAX_WAIT_MILLS);
	}

	/**
	 * Rebuilds the inter-block twin load data set and returns it.
	 */
	@NotNull
	protected BasicInterBlockTwinJobTestData resetSetup() throws BizViolation {
		// Problem solutions and workflow rules are reset first; dataSet then resets the vessel
		// load data in its own session before the inter-block data is reset under the ECI user.
		OptimizationTestUtils.loadSystemProvidedProblemSolutions();
		resetWorkflowRulesArtifacts();
		dataSet();
		startHibernateWithUser(getEciUserContext());

		BasicInterBlockTwinJobTestData data = BasicInterBlockTwinJobTestData.getInterBlockTwinLoadJobTestData();
		data.reset();

		endHibernate();

		return data;
	}

	/**
	 * Turns a position string into a LocPosition through EciPosition with a 20ft basic length;
	 * requires a thread user context or throws NullPointerException.
	 */
	protected static LocPosition convertToLocPosition(@NotNull String inWiToPosition) {
		EciPosition wiNewToPosition = new EciPosition(Preconditions.checkNotNull(ContextHelper.getThreadUserContext()), inWiToPosition, EquipBasicLengthEnum.BASIC20);
		assertNotNull(wiNewToPosition);
		return wiNewToPosition.getLocPosition();
	}

	/**
	 * Sets the WI fields that lift and carry references depend on, through generic field setters,
	 * then saves and flushes; requires an open Hibernate session.
	 */
	protected void updateWorkInstructionForLiftRef(@NotNull Serializable inWiGkey, double inWiMoveNumber, int inWiSeq, @NotNull TwinWithEnum inWiTwinWith, boolean inIsTandemWithNext
		, boolean inIsTandemWithPrevious, boolean inTwinIntendedFetch, @NotNull WiMoveStageEnum inWiMoveStageEnum) {
		// The WI is updated as an Entity so each field can be written by its MovesField key.
		Entity wi = (Entity)_hibernateApi.load(WorkInstruction.class, inWiGkey);
		wi.setFieldValue(MovesField.WI_MOVE_NUMBER, inWiMoveNumber);
		wi.setFieldValue(MovesField.WI_SEQUENCE, inWiSeq);
		wi.setFieldValue(MovesField.WI_TWIN_WITH, inWiTwinWith);
		wi.setFieldValue(MovesField.WI_IS_TANDEM_WITH_NEXT, inIsTandemWithNext);
		wi.setFieldValue(MovesField.WI_IS_TANDEM_WITH_PREVIOUS, inIsTandemWithPrevious);
		wi.setFieldValue(MovesField.WI_TWIN_INTENDED_FETCH, inTwinIntendedFetch);
		wi.setFieldValue(MovesField.WI_MOVE_STAGE, inWiMoveStageEnum);
		// Flush writes the change immediately so later steps in the same session see it in the
		// database.
		_hibernateApi.save(wi);
		_hibernateApi.flush();
	}

	/**
	 * Builds a containerized unit for a vessel visit and moves it into the yard; requires an open
	 * session with a thread facility.
	 */
	protected static UnitFacilityVisit createUnitFacilityVisit(@NotNull String inContainerId, @NotNull String inEqTypeId)
		throws BizViolation {
		// Reuses an existing container with this id or creates one for the equipment type.
		Container ctr1 = Container.findOrCreateContainer(inContainerId, inEqTypeId, DataSourceEnum.TESTING);
		Facility facility = ContextHelper.getThreadFacility();
		assertNotNull("facility is null", facility);
		// Finds or creates the vessel visit used as one carrier of the unit, next to the
		// facility's generic truck visit.
		CarrierVisit cv = CarrierVisit.findOrCreateVesselVisit(facility, "CLAD01");
		UnitFacilityVisit ufv = getUnitManager().createContainerizedUnit(null, facility, CarrierVisit.getGenericTruckVisit(facility.getFcyComplex()), cv, ctr1, null, null, null);
		assertNotNull("ufv is null", ufv);
		// Rectifies the new visit to the yard transit state at the block 1 slot, so the unit
		// starts in the yard.
		RectifyParms parms = new RectifyParms();
		parms.setUfvTransitState(UfvTransitStateEnum.S40_YARD);
		parms.setSlot(CAN_BLOCK_1_CELL_POS);
		getUnitManager().rectifyUfv(ufv, parms);
		return ufv;
	}


	/**
	 * Builds a WORK_INSTRUCTION_STATUS message with every field populated for the given WI reference.
	 */
	protected EciMessageMutator getPrepopulatedWisMutatorForRefId(@NotNull final String inContainerWiRef) {
		// Every field holds a value different from the one verifyUpdateOfAllFields later sets,
		// since verifyUpdateOfOneField asserts the new value differs; for example
		// CONTAINERLENGTHCM goes from 606 to 707 and CARRYREFERENCE from Long.MAX_VALUE to 2.
		// ORDERSEQ, CARRYREFERENCE and LIFTREFERENCE are Longs, so they take the Long overload.
		return new EciMessageMutator("work_instruction_status")
			.setEciMessageField("eciAdapterId", getAutoDbEciAdapterId())
			.setEciMessageField("CONTAINERID", "TEST0000012")
			.setEciMessageField("CONTAINERWIREF", inContainerWiRef)
			.setEciMessageField("CONTAINERLENGTHCM", "606")
			.setEciMessageField("CONTAINERHEIGHTCM", "259")
			.setEciMessageField("CONTAINERWEIGHTKG", "2250")
			.setEciMessageField("CONTAINERISO", "2200")
			.setEciMessageField("ISTANK", "NO")
			.setEciMessageField("RACKSUITABLE", "YES")
			.setEciMessageField("HOLD", "NONE")
			.setEciMessageField("ORDERSEQ", 1L)
			.setEciMessageField("MOVEKIND", "LOAD")
			.setEciMessageField("MOVESTAGE", "FETCH_UNDERWAY")
			.setEciMessageField("CONTAINERSTOWFACTOR", CONTAINER_STOW_FACTOR)
			.setEciMessageField("CONTAINERWEIGHTMARGINKG", "2000")
			.setEciMessageField("LOGICALPREDECESSOR", "TEST0000011")
			.setEciMessageField("PHYSICALPREDECESSOR", "TEST0000013")
			.setEciMessageField("WIS_ORIGINCARRIERSLOT", "0")
			.setEciMessageField("CARRYREFERENCE", Long.MAX_VALUE)
			.setEciMessageField("LIFTREFERENCE", Long.MAX_VALUE)
			.setEciMessageField("WORKQUEUE", "CLAD-load-02A")
			.setEciMessageField("POINTOFWORK", "QC101")
			.setEciMessageField("RELATIVEPOSITIONONCARRIER", "NA")
			.setEciMessageField("WIS_DESTINATIONCARRIERSLOT", "CLAD01_R01.02.82")
			.setEciMessageField("CONTAINERORIENTATIONONCARRIER", "HIGHBOLLARD")
			.setEciMessageField("WIS_CONTAINERQCLOCTYPE", "AGV")
			.setEciMessageField("WIS_CONTAINERNEXTQCLOCTYPE", "Vessel")
			.setEciMessageField("WIS_HASTOPRAILS", "UNKNOWN")
			.setEciMessageField("WIS_HASBOTTOMRAILS", "UNKNOWN")
			.setEciMessageField("OFFSETTOBAYCENTERCM", "0");
	}

	/**
	 * Writes a full WIS row for the reference by sending the prepopulated message synchronously to
	 * the basic JDBC update endpoint.
	 */
	protected void insertARecordIntoWisForRefId(@NotNull final String inContainerWiRef) {
		final Map<String, Object> eciMessage = getPrepopulatedWisMutatorForRefId(inContainerWiRef).getEciMessage();
		// The delivery result is not checked; it only appears in the debug log.
		final Object eciMessageDeliveryResult = ((IESBClient) Roastery.getBean("esbClient")).sendSynchronousNotification(EsbConfigurationTypeEnum.CONTROL,
			JDBC_UPDATE_WI_STATUS_RECORD_STMT_KEY, eciMessage);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("return(%s) from delivery of(%s) to(%s)", eciMessageDeliveryResult, eciMessage, JDBC_UPDATE_WI_STATUS_RECORD_STMT_KEY));
		}
	}

	/**
	 * Moves carry WI 1 of the vessel load data to the given stage and sets its EMT to now plus
	 * inMinute minutes, in one session; it also stores that WI's gkey in _wiGkey.
	 */
	protected void updateWiEstMoveTime(int inMinute, WiMoveStageEnum inWiMoveStageEnum) {
		startHibernateAtYard1111();
		WorkInstruction wi = _dataVslLoad.getCarryWi1();
		_wiGkey = wi.getWiGkey();
		wi.updateWiMoveStage(inWiMoveStageEnum);
		// A negative offset puts the EMT in the past: resetDataForVslLoad passes -1300, which is
		// 21 hours 40 minutes before now.
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.MINUTE, inMinute);
		Date estMoveTime = calendar.getTime();
		wi.setEstimatedMoveTime(estMoveTime);
		endHibernate();
	}

	protected void dataSet() throws BizViolation {
		// The vessel load data object is created once per test instance and reset on each call.
		if (_dataVslLoad == null) {
			_dataVslLoad = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
		}
		startHibernateAtYard1111();
		_dataVslLoad.reset();
		endHibernate();
	}

	/**
	 * Waits up to MAX_WAIT_MILLS for WIS rows with this WI ref and returns them; requires at least
	 * one row to appear.
	 */
	@NotNull
	protected List findWiRecords(@NotNull final Serializable inWiGkey) throws BizFailure {
		LOGGER.info("select WORK_INSTRUCTION_STATUS table");
		return getAutoDbEciTestMethods().awaitNonEmptyResult(String.format(SQL_WIS_REF_S, inWiGkey), MAX_WAIT_MILLS);
	}

	/**
	 * Waits for an ASC_ORDERS row for the WI with the given planned destination.
	 */
	protected void assertAscOrdersRecordLocation(@NotNull String inWiGkey, @NotNull String inPosition) {
		getAutoDbEciTestMethods().assertNonEmptyResult(
			String.format("select * from ASC_ORDERS where CONTAINER_WI_REF = '%s' and PLANNED_DESTINATION = '%s'"
				, inWiGkey
				, inPosition), MAX_WAIT_MILLS);
	}

	/**
	 * Matches an AGV_ORDERS row where the WI is in either reference column and the planned
	 * destination equals the position.
	 */
	protected void assertAgvOrdersRecordLocation(@NotNull String inAgvWiGkey, @NotNull String inPosition, boolean inRecordMustExistFlag) {
		String sqlAgvOrdersForWiRefAndDest = String.format("select * from AGV_ORDERS where (CONTAINER_WI_REF_1 = '%s' or CONTAINER_WI_REF_2 = '%s')" +
				" and PLANNED_DESTINATION = '%s'"
			, inAgvWiGkey
			, inAgvWiGkey
			, inPosition);
		// When the flag is false the helper asserts that no such row exists within the wait.
		if (inRecordMustExistFlag) {
			getAutoDbEciTestMethods().assertNonEmptyResult(sqlAgvOrdersForWiRefAndDest, MAX_WAIT_MILLS);
		} else {
			getAutoDbEciTestMethods().assertEmptyResult(sqlAgvOrdersForWiRefAndDest, MAX_WAIT_MILLS);
		}
	}

	/**
	 * Resets the inter-block data and ties its carry WI to a new work assignment for the carry
	 * CHE, then stores the carry WI gkey in _wiGkey.
	 */
	protected void resetDataForYard() throws BizViolation {
		startHibernateWithUser(getEciUserContext());
		_dataInterBlockTestData = BasicInterBlockJobAltTestData.getTestData();
		_dataInterBlockTestData.reset();
		// The assignment has primary key 1, is bound to the thread yard and to the carry CHE, and
		// is saved in the first session.
		WorkAssignment workAssignment = new WorkAssignment();
		workAssignment.setWorkassignmentPkey(1L);
		Yard yard = ContextHelper.getThreadYard();
		assertNotNull("yard is null", yard);
		workAssignment.setWorkassignmentYard(yard);
		workAssignment.updateWorkassignmentChe(_dataInterBlockTestData.getCarryChe());
		_hibernateApi.save(workAssignment);
		endHibernate();

		// A second session links the saved assignment to the carry WI; the WI is read by its gkey
		// in that session.
		startHibernateAtYard1111();
		WorkInstruction workInstruction = (WorkInstruction)_hibernateApi.get(WorkInstruction.class, _dataInterBlockTestData.getCarryWiGkey());
		workInstruction.updateWiCheWorkAssignment(workAssignment);
		endHibernate();

		_wiGkey = _dataInterBlockTestData.getCarryWiGkey();
	}

	/**
	 * Resets the discharge data, waits until its first carry WI shows in WORK_INSTRUCTION_STATUS,
	 * then changes its work queue and WI to the requested state and stores the WI gkey in _wiGkey.
	 */
	protected void resetDataForVslDisc(boolean inWqActive, @Nullable WqTypeEnum inWqTypeEnum, @NotNull WiMoveStageEnum inWiMoveStageEnum) throws BizViolation {
		startHibernateWithUser(getEciUserContext());
		_dataVslDsch.reset();
		endHibernate();

		// Waiting for exactly one WIS record before changing anything keeps the later change from
		// racing the insert caused by the reset.
		getAutoDbEciTestMethods().assertNumberOfWisReflectedInAutoDb(1, MAX_WAIT_MILLS, _dataVslDsch.getCarryWi1Gkey());

		startHibernateWithUser(getEciUserContext());
		WorkInstruction wi = _dataVslDsch.getCarryWi1();
		_wiGkey = wi.getWiGkey();
		WorkQueue dschWq = wi.getWiWorkQueue();
		// The queue's active flag and the WI stage are always set; the queue type changes only
		// when a type is given.
		dschWq.setActive(inWqActive);
		wi.updateWiMoveStage(inWiMoveStageEnum);
		if (inWqTypeEnum != null) {
			dschWq.updateWqType(inWqTypeEnum);
		}
		// The EMT is set two hours ahead of the current time.
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.HOUR, 2);
		Date estMoveTime = calendar.getTime();
		wi.setEstimatedMoveTime(estMoveTime);

		endHibernate();
	}

	/**
	 * Prepares the vessel load case: carry WI 1 is FETCH_UNDERWAY with an EMT 1300 minutes in the
	 * past, both carry WIs face AFT, and a new WI is created under carry WI 2.
	 */
	protected void resetDataForVslLoad() throws BizViolation {
		dataSet();
		updateWiEstMoveTime(-1300, WiMoveStageEnum.FETCH_UNDERWAY);

		startHibernateAtYard1111();
		WorkInstruction wi1 = _dataVslLoad.getCarryWi1();
		wi1.updateWiDoorDirection(DoorDirectionEnum.AFT);
		WorkInstruction wi2 = _dataVslLoad.getCarryWi2();
		wi2.updateWiDoorDirection(DoorDirectionEnum.AFT);

		// The new WI takes carry WI 2's unit yard visit and work queue, with move number and
		// sequence one higher, for example move 5.0 and sequence 3 become 6.0 and 4.
		WorkInstruction wiPhysicalPredecessor = WorkInstruction.createWorkInstruction(
			wi2.getWiUyv(), wi2.getWiMoveNumber() + 1.0, wi2.getWiWorkQueue(), wi2.getWiSequence() + 1);
		// Saved before its position and field values are set, so its gkey exists by the time it is
		// stored in _wiPhysicalPredecessorGkey.
		_hibernateApi.save(wiPhysicalPredecessor);
		wiPhysicalPredecessor.updateWiPosition(wi2.getWiPosition());
		wiPhysicalPredecessor.updateWiDoorDirection(DoorDirectionEnum.AFT);

		//To get the physical predecessor wi fields correctly
		Long tier = (Long)wi2.getField(MovesCompoundField.WI_POS_TIER);
		// One tier below carry WI 2 in the same slot, for example tier 4 gives 3; when carry WI 2
		// has no tier the tier is left unset.
		if (tier != null) {
			wiPhysicalPredecessor.setFieldValue(MovesCompoundField.WI_POS_TIER, tier - 1);
		}
		// Copies position gkey, bin, unit yard visit and EMT from carry WI 2 so the new WI's
		// fields line up with it.
		wiPhysicalPredecessor.setFieldValue(MovesCompoundField.WI_POS_GKEY, wi2.getField(MovesCompoundField.WI_POS_GKEY));
		wiPhysicalPredecessor.setFieldValue(MovesCompoundField.WI_POS_BIN, wi2.getField(MovesCompoundField.WI_POS_BIN));
		wiPhysicalPredecessor.setFieldValue(MovesCompoundField.WI_UYV, wi2.getField(MovesCompoundField.WI_UYV));
		wiPhysicalPredecessor.setFieldValue(MovesCompoundField.WI_ESTIMATED_MOVE_TIME, wi2.getField(MovesCompoundField.WI_ESTIMATED_MOVE_TIME));

		_wiPhysicalPredecessorGkey = wiPhysicalPredecessor.getWiGkey();
		endHibernate();
	}


	/**
	 * Sends the WIS message synchronously to the given statement endpoint, then reads back the row
	 * for the message's CONTAINERWIREF and returns its UPDATED value.
	 */
	protected Date updateWisAndGetUpdTimestamp(EciMessageMutator inEciMessageMutator, String inWisUpdateStmt) {
		Map<String, Object> eciMessage = inEciMessageMutator.getEciMessage();
		((IESBClient) Roastery.getBean("esbClient")).sendSynchronousNotification(EsbConfigurationTypeEnum.CONTROL, inWisUpdateStmt, eciMessage);
		// The WI ref comes from the message itself, so the readback follows whatever reference the
		// mutator holds.
		String wiRef = inEciMessageMutator.getEciMessageFieldValue(String.class, "CONTAINERWIREF");
		List queryForList = findWiRecords(wiRef);
		assertNotNull(queryForList);
		// Only the first returned row is read; the method relies on one WIS row per reference.
		Map<?, ?> map = (Map<?, ?>)queryForList.get(0);
		return (Date)map.get("UPDATED");
	}

	/**
	 * Inserts a full WIS row for reference 32683, then changes one field at a time, passing each
	 * returned UPDATED value into the next step as its baseline.
	 */
	protected void verifyUpdateOfAllFields(String inWisUpdateStmt) {
		EciMessageMutator eciMessageMutator = getPrepopulatedWisMutatorForRefId("32683");
		LOGGER.info("");
		LOGGER.info("initial insert/update via " + inWisUpdateStmt);
		Date lastEffectiveUpdate = updateWisAndGetUpdTimestamp(eciMessageMutator, inWisUpdateStmt);
		// Each call returns the UPDATED value after its last effective change, which becomes the
		// next field's baseline.
		lastEffectiveUpdate = verifyUpdateOfOneField(eciMessageMutator, inWisUpdateStmt, true, lastEffectiveUpdate, "CONTAINERID", "TEST0000024");
		lastEffectiveUpdate = verifyUpdateOfOneField(eciMessageMutator, inWisUpdateStmt, true, lastEffectiveUpdate, "CONTAINERLENGTHCM", "707");
		lastEffectiveUpdate = verifyUpdateOfOneField(eciMessageMutator, inWisUpdateStmt, true, lastEffectiveUpdate, "CONTAINERHEIGHTCM", "321");
		lastEffectiveUpdate = verifyUpdateOfOneField(eciMessageMutator, inWisUpdateStmt, true, lastEffectiveUpdate, "CONTAINERISO", "4200");
		lastEffectiveUpdate = verifyUpdateOfOneField(eciMessageMutator, inWisUpdateStmt, true, lastEffectiveUpdate, "ISTANK", "YES");
		lastEffectiveUpdate = verifyUpdateOfOneField(eciMessageMutator, inWisUpdateStmt, true, lastEffectiveUpdate, "RACKSUITABLE", "NO");
		lastEffectiveUpdate = verifyUpdateOfOneField(eciMessageMutator, inWisUpdateStmt, true, lastEffectiveUpdate, "HOLD", "YES");
		lastEffectiveUpdate = verifyUpdateOfOneField(eciMessageMutator, inWisUpdateStmt, false, lastEffectiveUpdate, "ORDERSEQ", 2L); // ORDER_SEQ is non-nullable in wis
		lastEffectiveUpdate = verifyUpdateOfOneField(eciMessageMutator, inWisUpdateStmt, true, lastEffectiveUpdate, "MOVEKIND", "OTHER");
		lastEffectiveUpdate = verifyUpdateOfOneField(eciMessageMutator, inWisUpdateStmt, false, lastEffectiveUpdate, "MOVESTAGE", "PUT_UNDERWAY"); // MOVE_STAGE is non-nullable in wis
		lastEffectiveUpdate = verifyUpdateOfOneField(eciMessageMutator, inWisUpdateStmt, true, lastEffectiveUpdate, "CONTAINERSTOWFACTOR", "SOME stow Factor");
		lastEffectiveUpdate = verifyUpdateOfOneField(eciMessageMutator, inWisUpdateStmt, true, lastEffectiveUpdate, "CONTAINERWEIGHTMARGINKG", "3333");
		lastEffectiveUpdate = verifyUpdateOfOneField(eciMessageMutator, inWisUpdateStmt, true, lastEffectiveUpdate, "LOGICALPREDECESSOR", "TEST0000045");
		lastEffectiveUpdate = verifyUpdateOfOneField(eciMessageMutator, inWisUpdateStmt, true, lastEffectiveUpdate, "PHYSICALPREDECESSOR", "TEST0000067");
		lastEffectiveUpdate = verifyUpdateOfOneField(eciMessageMutator, inWisUpdateStmt, true, lastEffectiveUpdate, "WIS_ORIGINCARRIERSLOT", "25");
		lastEffectiveUpdate = verifyUpdateOfOneField(eciMessageMutator, inWisUpdateStmt, true, lastEffectiveUpdate, "CARRYREFERENCE", 2L);
		lastEffectiveUpdate = verifyUpdateOfOneField(eciMessageMutator, inWisUpdateStmt, true, lastEffectiveUpdate, "LIFTREFERENCE", 3L);
		lastEffectiveUpdate = verifyUpdateOfOneField(eciMessageMutator, inWisUpdateStmt, true, lastEffectiveUpdate, "WORKQUEUE", "Another WQ");
		lastEffectiveUpdate = verifyUpdateOfOneField(eciMessageMutator, inWisUpdateStmt, true, lastEffectiveUpdate, "POINTOFWORK", "QC999");
		lastEffectiveUpdate = verifyUpdateOfOneField(eciMessageMutator, inWisUpdateStmt, true, lastEffectiveUpdate, "RELATIVEPOSITIONONCARRIER", "RelPos");
		lastEffectiveUpdate = verifyUpdateOfOneField(eciMessageMutator, inWisUpdateStmt, true, lastEffectiveUpdate, "WIS_DESTINATIONCARRIERSLOT", "GENERIC.VSL.SLOT");
		lastEffectiveUpdate = verifyUpdateOfOneField(eciMessageMutator, inWisUpdateStmt, true, lastEffectiveUpdate, "CONTAINERORIENTATIONONCARRIER", "LOWBOLLARD");
		lastEffectiveUpdate = verifyUpdateOfOneField(eciMessageMutator, inWisUpdateStmt, true, lastEffectiveUpdate, "WIS_CONTAINERQCLOCTYPE", "Vessel");
		lastEffectiveUpdate = verifyUpdateOfOneField(eciMessageMutator, inWisUpdateStmt, true, lastEffectiveUpdate, "WIS_CONTAINERNEXTQCLOCTYPE", "Apron");
		lastEffectiveUpdate = verifyUpdateOfOneField(eciMessageMutator, inWisUpdateStmt, false, lastEffectiveUpdate, "WIS_HASTOPRAILS", "YES"); // 'NON_NULLABLE' column
		lastEffectiveUpdate = verifyUpdateOfOneField(eciMessageMutator, inWisUpdateStmt, false, lastEffectiveUpdate, "WIS_HASBOTTOMRAILS", "YES"); // 'NON_NULLABLE' column
		lastEffectiveUpdate = verifyUpdateOfOneField(eciMessageMutator, inWisUpdateStmt, true, lastEffectiveUpdate, "OFFSETTOBAYCENTERCM", "5");

	}

	/**
	 * Updates one field of the WIS message and checks that UPDATED changes only when the stored value changes.
	 *
	 * @param inOutEciMessageMutator    WIS message, modified by this method
	 * @param inWisUpdateStmt           endpoint the WIS message is sent to
	 * @param inTestNullTransitions     flag to test inserting/updating with NULL value
	 * @param inLastEffectiveUpdate     UPDATED field value for latest update
	 * @param inFieldToUpdate           field whose value is changed
	 * @param inNewValue                String value to replace for inFieldToUpdate
	 * @return UPDATED value after the last effective update
	 */
	protected Date verifyUpdateOfOneField(EciMessageMutator inOutEciMessageMutator, String inWisUpdateStmt,
										  boolean inTestNullTransitions, Date inLastEffectiveUpdate, String inFieldToUpdate, @NotNull String inNewValue) {
		// Checks, for one field, that a changed value moves UPDATED and an identical resend leaves
		// it; with inTestNullTransitions it also checks value to null, null to null and null back
		// to the value.
		Date lastEffectiveUpdate = inLastEffectiveUpdate;
		try {
			// Reads the current value as a String; the new value must differ or the test fails at
			// once.
			String oldValue = inOutEciMessageMutator.getEciMessageFieldValue(String.class, inFieldToUpdate);
			assertFalse(inNewValue.equals(oldValue));

			// set change and verify non-null to non-null transition occurs
			Thread.sleep(_sleepMillisBetweenWisUpdates);
			LOGGER.info("");
			LOGGER.info("verify update of " + inFieldToUpdate + " via " + inWisUpdateStmt);
			inOutEciMessageMutator.setEciMessageField(inFieldToUpdate, inNewValue);
			// Each changing step must yield an UPDATED different from the inLastEffectiveUpdate
			// passed in, while each resend step must equal the latest value kept in
			// lastEffectiveUpdate.
			Date lastUpdate = updateWisAndGetUpdTimestamp(inOutEciMessageMutator, inWisUpdateStmt);
			assertFalse(inLastEffectiveUpdate.equals(lastUpdate));
			lastEffectiveUpdate = lastUpdate;
			LOGGER.info("did update " + inFieldToUpdate + " from " + oldValue + " to " + inNewValue);

			// TWO verify no update when same value re-inserted
			Thread.sleep(_sleepMillisBetweenWisUpdates);
			// Resending the same message after the pause must leave UPDATED as it was.
			Date lastBlankUpdate = updateWisAndGetUpdTimestamp(inOutEciMessageMutator, inWisUpdateStmt);
			assertEquals(lastEffectiveUpdate, lastBlankUpdate);
			LOGGER.info("skipped update of " + inFieldToUpdate + " from " + inNewValue + " to " + inNewValue);

			// Skipped for non-nullable columns, where sending null would not store a null.
			if (inTestNullTransitions) {
				// THREE clear change and verify non-null to null transition occurs
				inOutEciMessageMutator.setEciMessageField(inFieldToUpdate, null);
				lastUpdate = updateWisAndGetUpdTimestamp(inOutEciMessageMutator, inWisUpdateStmt);
				assertFalse(inLastEffectiveUpdate.equals(lastUpdate));
				lastEffectiveUpdate = lastUpdate;
				LOGGER.info("did update " + inFieldToUpdate + " from " + inNewValue + " to NULL");

				// FOUR verify no update when null value re-inserted
				Thread.sleep(_sleepMillisBetweenWisUpdates);
				lastBlankUpdate = updateWisAndGetUpdTimestamp(inOutEciMessageMutator, inWisUpdateStmt);
				assertEquals(lastEffectiveUpdate, lastBlankUpdate);
				LOGGER.info("skipped update of " + inFieldToUpdate + " from NULL to NULL");

				// FIVE verify null to non-null transition on update, change to non-null
				inOutEciMessageMutator.setEciMessageField(inFieldToUpdate, inNewValue);
				lastUpdate = updateWisAndGetUpdTimestamp(inOutEciMessageMutator, inWisUpdateStmt);
				assertFalse(inLastEffectiveUpdate.equals(lastUpdate));
				lastEffectiveUpdate = lastUpdate;
				LOGGER.info("did update " + inFieldToUpdate + " from NULL to " + inNewValue);
				Thread.sleep(_sleepMillisBetweenWisUpdates);
			} else {
				LOGGER.info("not verifying transition into/out of NULL for " + inFieldToUpdate);
			}
		} catch (InterruptedException exc) {
			// An interrupted pause fails the test instead of letting it continue with timestamps
			// that may not differ.
			fail(exc.getLocalizedMessage());
		}
		// Returns the UPDATED value after the last change, so the caller can chain the next field
		// from it.
		return lastEffectiveUpdate;
	}

	/**
	 * Long variant of {@link #verifyUpdateOfOneField(EciMessageMutator, String, boolean, Date, String, String)}.
	 */
	protected Date verifyUpdateOfOneField(EciMessageMutator inOutEciMessageMutator, String inWisUpdateStmt,
										  boolean inTestNullTransitions, Date inLastEffectiveUpdate, String inFieldToUpdate, @NotNull Long inNewValue) {
		// Same five-step sequence as the String overload, for Long fields such as ORDERSEQ and the
		// carry and lift references.
		Date lastEffectiveUpdate = inLastEffectiveUpdate;
		try {
			// Reads the old value as a Long so the inequality check compares numbers, for example
			// Long.MAX_VALUE against 2.
			Long oldValue = inOutEciMessageMutator.getEciMessageFieldValue(Long.class, inFieldToUpdate);
			assertFalse(inNewValue.equals(oldValue));

			// set change and verify non-null to non-null transition occurs
			Thread.sleep(_sleepMillisBetweenWisUpdates);
			LOGGER.info("");
			LOGGER.info("verify update of " + inFieldToUpdate + " via " + inWisUpdateStmt);
			inOutEciMessageMutator.setEciMessageField(inFieldToUpdate, inNewValue);
			Date lastUpdate = updateWisAndGetUpdTimestamp(inOutEciMessageMutator, inWisUpdateStmt);
			assertFalse(inLastEffectiveUpdate.equals(lastUpdate));
			lastEffectiveUpdate = lastUpdate;
			LOGGER.info("did update " + inFieldToUpdate + " from " + oldValue + " to " + inNewValue);

			// TWO verify no update when same value re-inserted
			Thread.sleep(_sleepMillisBetweenWisUpdates);
			Date lastBlankUpdate = updateWisAndGetUpdTimestamp(inOutEciMessageMutator, inWisUpdateStmt);
			assertEquals(lastEffectiveUpdate, lastBlankUpdate);
			LOGGER.info("skipped update of " + inFieldToUpdate + " from " + inNewValue + " to " + inNewValue);

			if (inTestNullTransitions) {
				// THREE clear change and verify non-null to null transition occurs
				inOutEciMessageMutator.setEciMessageField(inFieldToUpdate, null);
				lastUpdate = updateWisAndGetUpdTimestamp(inOutEciMessageMutator, inWisUpdateStmt);
				assertFalse(inLastEffectiveUpdate.equals(lastUpdate));
				lastEffectiveUpdate = lastUpdate;
				LOGGER.info("did update " + inFieldToUpdate + " from " + inNewValue + " to NULL");

				// FOUR verify no update when null value re-inserted
				Thread.sleep(_sleepMillisBetweenWisUpdates);
				lastBlankUpdate = updateWisAndGetUpdTimestamp(inOutEciMessageMutator, inWisUpdateStmt);
				assertEquals(lastEffectiveUpdate, lastBlankUpdate);
				LOGGER.info("skipped update of " + inFieldToUpdate + " from NULL to NULL");

				// FIVE verify null to non-null transition on update, change to non-null
				inOutEciMessageMutator.setEciMessageField(inFieldToUpdate, inNewValue);
				lastUpdate = updateWisAndGetUpdTimestamp(inOutEciMessageMutator, inWisUpdateStmt);
				assertFalse(inLastEffectiveUpdate.equals(lastUpdate));
				lastEffectiveUpdate = lastUpdate;
				LOGGER.info("did update " + inFieldToUpdate + " from NULL to " + inNewValue);
				Thread.sleep(_sleepMillisBetweenWisUpdates);
			} else {
				LOGGER.info("not verifying transition into/out of NULL for " + inFieldToUpdate);
			}
		} catch (InterruptedException exc) {
			fail(exc.getLocalizedMessage());
		}
		return lastEffectiveUpdate;
	}

	/**
	 * Builds a berthed working vessel visit, a QC work queue and one inbound unit at vessel
	 * position 210404; inIsDisch chooses whether the unit leaves by the generic truck visit or
	 * stays on the same vessel.
	 */
	protected void createBasicTestDataForVesselDischOrShobMove(boolean inIsDisch) throws BizViolation {

		// Prep the Vessel
		startHibernateAtYard1111();
		// Purging the unit and all moves first lets the same unit id be rebuilt on each call.
		String unitId = TESTDATA_UNITID_KIRU1000001;
		ControlTestUtils.purgeUnit(TESTDATA_UNITID_KIRU1000001);
		ControlTestUtils.purgeMovesAndHistory();
		endHibernate();

		startHibernateAtYard1111();
		// Berths, the vessel class and the visit are created before the starboard berthing, which
		// uses the starboard bollard constants.
		VesselDataLayoutFor3C.create3cBerthsWithBollards();

		ControlTestUtils.setupDefaultVesselClass();
		CarrierVisit cv = ControlLoadDischargeTestUtils.createTestVesselVisit(CV_ID, "DEEPSEA", "POPEYE");
		_vvd = VesselVisitDetails.resolveVvdFromCv(cv);
		assertNotNull(_vvd);
		ControlTestUtils.createVesselVisitBerthing(_vvd, "DS2", FORE_BOLLARD_NAME_STARBOARD, FORE_BOLLARD_OFFSET_STARBOARD, AFT_BOLLARD_NAME_STARBOARD, AFT_BOLLARD_OFFSET_STARBOARD,
			BerthSideTypeEnum.STARBOARD);

		// The visit is advanced to working before the QC CHE, point of work and work queue are set
		// up for it.
		ControlLoadDischargeTestUtils.advanceCarrierVisitToWorking(CV_ID);
		Che qcChe = ControlTestUtils.initQcChe("QC102", "QC102T");
		assertNotNull("Che not found", qcChe);
		Long cheId = qcChe.getCheId();
		PointOfWork pow = PointOfWork.findPointOfWorkByQCCheId(cheId, Preconditions.checkNotNull(ContextHelper.getThreadYard()));
		// The first vessel position, slot 210404 facing AFT, anchors the work queue; it is
		// replaced later with the destination slot.
		_vesselPosition = LocPosition.createVesselPosition(cv, "210404", DoorDirectionEnum.AFT.getKey(), true);
		_dischWq = ControlTestUtils.createWorkQueueForVesselVisit(cv, _vesselPosition, pow, false, 0L, false);
		endHibernate();

		// Create the UYV
		startHibernateAtYard1111();
		// The visit is rehydrated because the object loaded in the closed session cannot be used
		// in the new one.
		cv = CarrierVisit.hydrate(cv.getPrimaryKey());
		UnitFacilityVisit ufv;

		// For discharge the outbound carrier is the generic truck visit, moved to WORKING, saved
		// and refreshed before the unit is made.
		if (inIsDisch) {
			// discharge: the outbound carrier is the generic truck visit
			CarrierVisit ovCv = CarrierVisit.getGenericTruckVisit(Preconditions.checkNotNull(ContextHelper.getThreadComplex()));
			assertNotNull("ovCv is null", ovCv);
			ovCv.setCvVisitPhase(CarrierVisitPhaseEnum.WORKING);
			_hibernateApi.save(ovCv);
			_hibernateApi.refresh(ovCv);
			// The unit starts inbound at the origin slot on the vessel.
			ufv = InventoryTestUtils.makeUfv(TESTDATA_UNITID_KIRU1000001, UfvTransitStateEnum.S20_INBOUND, cv, ovCv, TESTDATA_ORGPOS_STRING);

			// destination differs from the origin position
			_vesselPosition = LocPosition.createVesselPosition(cv, TESTDATA_DESTPOS_STRING, DoorDirectionEnum.AFT.getKey(), true);
		} else {
			// Same carrier, so this is a shift
			ufv = InventoryTestUtils.makeUfv(TESTDATA_UNITID_KIRU1000001, UfvTransitStateEnum.S20_INBOUND, cv, cv, TESTDATA_ORGPOS_STRING);
			// With the vessel as both inbound and outbound carrier the move is a shift; both
			// branches set the same destination slot 210402.
			_vesselPosition = LocPosition.createVesselPosition(cv, TESTDATA_DESTPOS_STRING, DoorDirectionEnum.AFT.getKey(), true);
		}
		assertNotNull("ufv is null", ufv);
		Yard threadYard = ContextHelper.getThreadYard();
		assertNotNull("threadYard is null", threadYard);
		// Keeps the unit's yard visit for the thread yard in _uyv after asserting it exists.
		_uyv = ufv.getUyvForYard(threadYard);
		assertNotNull("_uyv is null", _uyv);
		endHibernate();
	}

	/**
	 * Arms a one-time callback on the named ESB test component that marks carry WI 1 of the vessel
	 * load data COMPLETE directly in WORK_INSTRUCTION_STATUS; _dataVslLoad must be set before an
	 * event arrives.
	 */
	protected void registerWiCompletionCallback(@NotNull final String inTestComponent) {
		final MuleTestComponent testComponent = EsbTestUtils.getTestComponent(EsbConfigurationTypeEnum.CONTROL, inTestComponent);
		final EventCallback eventCallback = new EventCallback() {
			public void eventReceived(MuleEventContext inContext, Object inComponent) {
				// Deactivating first keeps later events from running the update again.
				testComponent.setActive(false); // only want to be called once
				// The update targets the single row whose CONTAINER_WI_REF equals carry WI 1's
				// gkey.
				final String sqlWisForTwoRefIds = String.format("UPDATE WORK_INSTRUCTION_STATUS SET MOVE_STAGE='%s' WHERE CONTAINER_WI_REF =%s", "COMPLETE", _dataVslLoad.getCarryWi1Gkey());
				final String triggeredMessage = String.format("WiCompletionCallback(%s)", inTestComponent);
				LogUtils.forceLogAtInfo(LOGGER, "begin " + triggeredMessage);
				getAutoDbEciTestMethods().getDatabaseHelper().execute(sqlWisForTwoRefIds);
				LogUtils.forceLogAtInfo(LOGGER, "end " + triggeredMessage);
			}
		};
		// Recording the component lets tearDown deactivate it even if no event arrived.
		_testComponents.add(testComponent);
		testComponent.setEventCallback(eventCallback);
		testComponent.setActive(true);
	}


	/**
	 * Creates four vessel discharge WIs together with their WI_STATUS records.
	 */
	protected List<WorkInstruction> setupVeselTestData() throws BizViolation {
		// Clears units, WIs and moves, then creates five 20ft yard units, an active DISCH work
		// queue with a WORKING QC queue status row, and four planned discharge WIs with WIS rows,
		// returning the four WIs in creation order.
		purgeUnitAndWI();
		deleteN4Tables();

		UnitFacilityVisit ufv1 = null;
		UnitFacilityVisit ufv2 = null;
		UnitFacilityVisit ufv3 = null;
		UnitFacilityVisit ufv4 = null;
		List<WorkInstruction> wiList = new ArrayList<>();
		WorkQueue wq;
		WorkInstruction wi1;
		WorkInstruction wi2;
		WorkInstruction wi3;
		WorkInstruction wi4;
		startHibernateAtYard1111();

		// Containers are found or created, so reruns reuse existing ones.
		Container ctr1 = Container.findOrCreateContainer(CNTR1, EQ_TYPE_ID_20, DataSourceEnum.TESTING);
		Container ctr2 = Container.findOrCreateContainer(CNTR2, EQ_TYPE_ID_20, DataSourceEnum.TESTING);
		Container ctr3 = Container.findOrCreateContainer(CNTR3, EQ_TYPE_ID_20, DataSourceEnum.TESTING);
		Container ctr4 = Container.findOrCreateContainer(CNTR4, EQ_TYPE_ID_20, DataSourceEnum.TESTING);
		Container ctr5 = Container.findOrCreateContainer(CNTR5, EQ_TYPE_ID_20, DataSourceEnum.TESTING);

		Facility facility = Preconditions.checkNotNull(ContextHelper.getThreadFacility());
		// Sets the thread data source to TESTING before the units are created.
		ContextHelper.setThreadDataSource(DataSourceEnum.TESTING);


		// Each unit starts in its own block cell except the fifth, which shares block 4 with the
		// fourth and gets no WI.
		ufv1 = getUnitManager().createYardBornUnit(facility, ctr1, CAN_BLOCK_1_CELL_POS, null);
		ufv2 = getUnitManager().createYardBornUnit(facility, ctr2, CAN_BLOCK_2_CELL_POS, null);
		ufv3 = getUnitManager().createYardBornUnit(facility, ctr3, CAN_BLOCK_3_CELL_POS, null);
		ufv4 = getUnitManager().createYardBornUnit(facility, ctr4, CAN_BLOCK_4_CELL_POS, null);
		getUnitManager().createYardBornUnit(facility, ctr5, CAN_BLOCK_4_CELL_POS, null);
		String wqName = "wq";
		// Finds or creates the queue named wq and makes it an active vessel queue before its
		// status row is inserted.
		wq = InventoryTestUtils.findOrCreateWorkQueue("wq", WqTypeEnum.DISCH);

		wq.setActive(true);
		wq.updateWqPosLocType(LocTypeEnum.VESSEL);

		// insert a QC_WORK_QUEUE_STATUS record for the work queue
		insertIntoQcWqStatusAutoDb(AutoDbWqId.of(wq).toString(), "WORKING");

		// Arrival positions on the test vessel: the third and fourth units share slot 010484, the
		// first two have distinct slots.
		final CarrierVisit cv = createTestVesselVisit(CV_ID, LINE_ID);
		final LocPosition locPosition1 = LocPosition.createLocPosition(cv, "010284", null);
		final LocPosition locPosition2 = LocPosition.createLocPosition(cv, "010286", null);
		final LocPosition locPosition3 = LocPosition.createLocPosition(cv, "010484", null);
		final LocPosition locPosition4 = LocPosition.createLocPosition(cv, "010484", null);

		ufv1.updateArrivePosition(locPosition1);
		ufv2.updateArrivePosition(locPosition2);
		ufv3.updateArrivePosition(locPosition3);
		ufv4.updateArrivePosition(locPosition4);

		// Each WI is created in the same open session and gets a WIS row at once, because the last
		// argument is true.
		wi1 = createTestWorkInstruction(wq, ufv1, WiMoveKindEnum.VeslDisch, true);
		wi2 = createTestWorkInstruction(wq, ufv2, WiMoveKindEnum.VeslDisch, true);
		wi3 = createTestWorkInstruction(wq, ufv3, WiMoveKindEnum.VeslDisch, true);
		wi4 = createTestWorkInstruction(wq, ufv4, WiMoveKindEnum.VeslDisch, true);
		wiList.add(wi1);
		wiList.add(wi2);
		wiList.add(wi3);
		wiList.add(wi4);

		endHibernate();

		return wiList;
	}

	/**
	 * Sets the current door direction of the unit facility visit in its own session; the WI gkey
	 * is only checked to exist and throws NullPointerException if it does not.
	 */
	protected void updateUfvDoorDirection(Serializable inWiGkey, Long inUfvGkey, DoorDirectionEnum inDoorDirectionEnum) {
		startHibernateAtYard1111();
		WorkInstruction wi = Preconditions.checkNotNull(WorkInstruction.hydrate(inWiGkey));
		UnitFacilityVisit ufv = Preconditions.checkNotNull(UnitFacilityVisit.hydrate(inUfvGkey));
		// Only the unit facility visit is changed; the WI loaded above is not modified.
		ufv.updateCurrentDoorDir(inDoorDirectionEnum);
		endHibernate();
	}
}
