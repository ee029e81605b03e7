/*
 * Tests the vessel discharge message handler end to end. Each test prepares units and discharge
 * work instructions in the yard and builds a discharge bento with BentoTestUtils. It wraps the
 * bento in a message through the ecBentoHelper bean, runs it through a
 * TestVesselDischargeMessageHandler and unwraps the response, expecting an integer result of zero
 * in all but the invalid-bento case. Checks then read the work instruction's move stage, actual
 * sequence and to-position, and the unit's last known slot. Stubbed replies set on
 * TestXpsTpcServer drive the failure and redecking cases, and the "Full" tests call dischargeUnit
 * directly instead of going through a message. setUp overrides two ArgoConfig settings for every
 * test and tearDown writes the saved values back.
 */
package com.talbero.control.business.bento;

import com.talbero.argo.ArgoConfig;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.IArgoYardUtils;
import com.talbero.argo.business.atoms.CarrierVisitPhaseEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.bento.IEcBentoHelper;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.TestXpsTpcServer;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.community.bento.BentoNode;
import com.talbero.community.message.Message;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.ControlConfig;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.model.ControlLoadDischargeTestUtils;
import com.talbero.control.data.BasicVesselDschJobTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.control.data.tls.TlsVesselDischargeJobTestData;
import com.talbero.control.eci.EciPosition;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.business.api.SearchResults;
import com.talbero.inventory.business.api.UnitFinder;
import com.talbero.inventory.business.atoms.LiftModeEnum;
import com.talbero.inventory.business.bento.TestVesselDischargeMessageHandler;
import com.talbero.inventory.business.bento.VesselDischargeMessageHandler;
import com.talbero.inventory.business.imdg.Hazards;
import com.talbero.inventory.business.imdg.ImdgClass;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.GoodsBase;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.LoadDischargeTransactionInfo;
import com.talbero.inventory.business.units.LoadDischargeUnitInfo;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.inventory.business.units.handler.HatchClerkData;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.spatial.business.model.block.AbstractBlock;
import com.talbero.spatial.business.model.block.AbstractStack;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.ArgoYardUtils;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardBinModel;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.HashedMap;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Session helpers (startHibernateAtYard1111, endHibernate, sessionForYard1111, flushHibernate),
 * setting access and getUnitLoadDischarge are not declared here, so they come from
 * BaseControlTestCase or its ancestors. Lambdas may only capture effectively final locals, so
 * values produced inside one session and read in a later one are passed through one-element
 * arrays.
 */
public class VesselDischargeBentoHandlingSaTestSuite extends BaseControlTestCase {

	/**
	 * Equipment type code given to every unit this class creates through createUnitOnVessel, and
	 * to every UnitPlanDetails that is built with an explicit type code.
	 */
	private static final String ISO_CODE_20 = "2200";
	private static final String ISO_CODE_40 = "4200";

	public static final String ECI_POS_QCLANE     = "QCLANE.QC102.1";

	/**
	 * Bento processing mechanism value read in setUp before it is overwritten. tearDown writes it
	 * back, so the override does not outlive the test.
	 */
	private String _originalBentoProcessingSetting;
	/**
	 * EC flavor value saved the same way, for the same restore in tearDown.
	 */
	private String _originalEcFlavorSetting;

	/**
	 * Unit ids for the tandem plans made by planTandemDischargeMoves and for the tandem bentos
	 * built from them.
	 */
	protected static final String UNIT1 = "TEST0000001";
	protected static final String UNIT2 = "TEST0000002";
	/**
	 * Ids for the unplanned, twin, quad and triplet cases. The quad plan uses the four _20 units
	 * in order, and the triplet plan uses UNIT1_20, UNIT2_20 and UNIT3_40.
	 */
	protected static final String UNIT1_20 = "TEST10000020";
	protected static final String UNIT2_20 = "TEST20000020";
	protected static final String UNIT3_20 = "TEST30000020";
	protected static final String UNIT3_40 = "TEST30000040";
	protected static final String UNIT4_20 = "TEST40000020";

	/**
	 * Vessel visit id created by prepareQcAndBlocks. Many tests look it up again and set its phase
	 * to WORKING before planning or discharging against it.
	 */
	protected static final String CV_ID = "OOLVV01";
	/**
	 * QC_ID1 names the quay crane CHE that initQcChe creates, and QCTP1 is passed with it. QC_ID1
	 * is also the key for the transfer-zone lookup and for the point of work used for the load
	 * plan.
	 */
	protected static final String QC_ID1 = "QC101";
	protected static final String QCTP1 = "QC101T";
	protected static final String VESSEL_CLASS_ID = "OMIA";
	/**
	 * Name of the apron logical block created by prepareQcAndBlocks. Apron tests expect a
	 * discharged unit's last known slot to equal this name.
	 */
	public static final String APRON_BLOCK_ID = "APRN";
	protected static final String LINE_ID = "OOCL";

	/**
	 * Prefix for AGV CHE names in the bentos. Appending (index + 1) gives "AGV01" for index 0,
	 * "AGV02" for index 1 and "AGV03" for index 2, which matches the CHEs created with initAgvChe.
	 */
	private static final String AGV_PREFIX = "AGV0";

	public VesselDischargeBentoHandlingSaTestSuite(String inS) {
		// The test name is handed unchanged to the base test case.
		super(inS);
	}

	@Override
	protected void setUp() throws Exception {
		// The base setup runs first, before this class switches the yard model and settings.
		super.setUp();
		// DEBUG logging on the handler class makes its decisions visible in test logs.
		LogUtils.setLogLevel(VesselDischargeMessageHandler.class, Level.DEBUG);
		// The yard model is switched before a session is opened, so the session that follows works
		// against the BENTO02 model.
		changeModelForYard1111("BENTO02");
		startHibernateAtYard1111();
        // getSetting returns an array and only its first element is kept, so tearDown can restore
        // exactly that value.
        String[] setting = (String[]) getSetting(ArgoConfig.BENTO_PROCESSING_MECHANISM);
        _originalBentoProcessingSetting = setting[0];
        setting = (String[]) getSetting(ArgoConfig.EC_FLAVOR);
        _originalEcFlavorSetting = setting[0];
        // Forces bento processing to the "N4" mechanism and the EC flavor to "NONE" for every
        // test. The one test that needs another flavor switches it inside its own session.
        setSetting(ArgoConfig.BENTO_PROCESSING_MECHANISM, "N4");
        setSetting(ArgoConfig.EC_FLAVOR, "NONE");
        // The live positionable cache is rebuilt for the thread's yard after the model switch, so
        // position lookups during the tests read the current model.
        YardTestUtils.rebuildLivePositionableCacheForYard((Long) ContextHelper.getThreadYardKey());
		endHibernate();
	}


	@Override
	protected void tearDown() throws Exception {
		// The base teardown runs first. The settings are then restored in their own session, in
		// the reverse order from how setUp changed them.
		super.tearDown();
		startHibernateAtYard1111();
		setSetting(ArgoConfig.EC_FLAVOR, _originalEcFlavorSetting);
		setSetting(ArgoConfig.BENTO_PROCESSING_MECHANISM, _originalBentoProcessingSetting);
		endHibernate();
	}


	/**
	 * Single 20 discharge where planned position is a valid QC T-position
	 */
	public void testSingleDischargeToBackreachBentoProcessingInN4() throws BizViolation {
		// The steps below run in separate sessions: setup, destination lookup and bento build,
		// processing, then checks. Each later step reads the entities again through the testData
		// getters.
		startHibernateAtYard1111();
		BasicVesselDschJobTestData testData = TlsVesselDischargeJobTestData.getTestData();
		// reset() puts the shared discharge job fixture back into a known state before this test
		// changes it.
		testData.reset();
		// The unit facility visit is taken out of transit state and the carry WI is marked
		// definite. With a definite move, the handler is expected to keep the planned to-position,
		// which the final check confirms.
		testData.getUfv().updateUfvTransitState(false);
		testData.getCarryWi().updateIsDefiniteMove(true);
		// The planned to-position is captured before processing. The last step compares the WI's
		// position against it with isSamePosition.
		LocPosition originalPlannedPosition = testData.getCarryWi().getWiToPosition();

		// Find a stack in the QC transfer zone for use as discharge destination
		endHibernate();
		startHibernateAtYard1111();
		ArgoYardUtils argoYardUtils = (ArgoYardUtils) Roastery.getBean("argoYardUtils");
		// The destination is derived from the fetch CHE's QC transfer zone. By default it is the
		// zone's own name. If the zone has any ABM_STACK descendants, the first one's name is used
		// instead, and it must be an AbstractStack.
		Serializable qcTZBlockGkey = argoYardUtils.getQcTransferZoneBlockGkey(testData.getFetchCheName());
		StackBlock qcTZ = StackBlock.hydrate(qcTZBlockGkey);
		List<AbstractBin> qcTPs = qcTZ.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
		String dischargePosition = qcTZ.getAbnName();
		if (qcTPs != null && !qcTPs.isEmpty()) {
			AbstractBin tpStack = qcTPs.get(0);
			assertTrue("Test destination " + tpStack + " is not a stack!",
					AbstractBin.isBinInstanceOf(tpStack, AbstractStack.class));
			dischargePosition = tpStack.getAbnName();
		}

		// BentoTestUtils builds a single-discharge bento for the fixture's unit, naming
		// dischargePosition as the place the unit was set down.
		BentoNode testNode =
			BentoTestUtils.createTestBentoForSingleDischarge(testData, dischargePosition);
		endHibernate();
		// The null check runs after the session is closed, so a null bento fails the test without
		// leaving a session open.
		assertNotNull("Test bento node is null!", testNode);

		startHibernateAtYard1111();
		UnitFacilityVisit ufv = testData.getUfv();
		final boolean isDirectDeliveryInput = ufv.isDirectDelivery();
		// A new handler is created for each call. It receives the wrapped message and the thread's
		// yard, and returns a response message.
		VesselDischargeMessageHandler dischargeMessageHandler =
			new TestVesselDischargeMessageHandler();
		// wrapBentoInMessage takes the bento and the value 1. extractBentoFromMessage then unwraps
		// the response, whose integer "result" is the handler's status, where zero means success.
		Message msg = getBentoHelper().wrapBentoInMessage(testNode, 1);
		msg = dischargeMessageHandler.processMessage(msg,  ContextHelper.getThreadYard());
		BentoNode testResponseNode = getBentoHelper().extractBentoFromMessage(msg);
		final int result = testResponseNode.getInteger("result");
		// Diagnose potential test failures due to forwarding issues
		BentoNode stuffedRequestNode = testResponseNode.findNode("EcEvent");
		assertNotNull("Expected request node not found in response", stuffedRequestNode);
		BentoNode subjectNodes = stuffedRequestNode.findNode("eventSubjects");
		assertNotNull("Unexpected request structure", subjectNodes);
		Collection<BentoNode> unitNodes = subjectNodes.getNodes();
		for (BentoNode unitNode : unitNodes) {
			assertNotNull("Unexpected request structure", unitNode);
			String deckedPosition = unitNode.getString("eventN4PlannedPosition");
			assertTrue("No position specified in forwarding discharge request",
					deckedPosition != null && !deckedPosition.isEmpty());
		}
		// The result check comes after the structure checks, so a forwarding problem is reported
		// with its own message first.
		assertEquals("Unexpected result on processing bento node " +
			testNode, 0, result);
		endHibernate();

		startHibernateAtYard1111();
		// After a successful discharge to a transfer point, the carry WI must be in CARRY_READY
		// with an actual sequence assigned. The unit's last known slot must equal the chosen stack
		// name.
		WorkInstruction wi = testData.getCarryWi();
		assertEquals("Unexpected move stage after discharge bento processing",
				WiMoveStageEnum.CARRY_READY, wi.getWiMoveStage());
		assertNotNull("Unexpected actual sequence after discharge bento processing",
				wi.getWiActualSequence());
		assertEquals("Unit's lastKnownPosition has not been updated to the expect value.", dischargePosition,
				testData.getUfv().getUfvLastKnownPosition().getPosSlot());
		endHibernate();

		// Is WI updated with the right position
		sessionForYard1111()
								.invokeRunnable(() -> assertTrue("Unexpected planned position.",
																originalPlannedPosition.isSamePosition(testData.getCarryWi().getWiToPosition())))
				.throwIfError();
	}

	/**
	 * Single 20 discharge where planned position is an unmapped apron location
	 */
	public void testSingleDischargeRedirectToApronDuringBentoProcessingInN4() throws BizViolation {
		// Same flow as the transfer-point test, but the reported position is a slot name that maps
		// to no yard bin.
		startHibernateAtYard1111();
		BasicVesselDschJobTestData testData = TlsVesselDischargeJobTestData.getTestData();
		testData.reset();
		testData.getUfv().updateUfvTransitState(false);
		testData.getCarryWi().updateIsDefiniteMove(true);
		LocPosition originalPlannedPosition = testData.getCarryWi().getWiToPosition();
		endHibernate();

		startHibernateAtYard1111();
		// "abc" is not the name of any bin. The checks below expect the handler to record the unit
		// at the apron block instead.
		String dischargePosition = "abc";	// Apron position with an unmapped slot name
		BentoNode testNode =
			BentoTestUtils.createTestBentoForSingleDischarge(testData, dischargePosition);
		endHibernate();
		assertNotNull("Test bento node is null!", testNode);

		startHibernateAtYard1111();
		UnitFacilityVisit ufv = testData.getUfv();
		final boolean isDirectDeliveryInput = ufv.isDirectDelivery();
		VesselDischargeMessageHandler dischargeMessageHandler =
			new TestVesselDischargeMessageHandler();
		Message msg = getBentoHelper().wrapBentoInMessage(testNode, 1);
		msg = dischargeMessageHandler.processMessage(msg,  ContextHelper.getThreadYard());
		BentoNode testResponseNode = getBentoHelper().extractBentoFromMessage(msg);
		final int result = testResponseNode.getInteger("result");
		assertEquals("Unexpected result on processing bento node " +
				testNode, 0, result);
		endHibernate();

		startHibernateAtYard1111();
		WorkInstruction wi = testData.getCarryWi();
		assertEquals("Unexpected move stage after discharge bento processing",
				WiMoveStageEnum.CARRY_READY, wi.getWiMoveStage());
		assertNotNull("Unexpected actual sequence after discharge bento processing",
				wi.getWiActualSequence());
		// The expected slot is not a constant. It is the name of whatever block findApronBlock
		// returns for the thread's yard key, loaded through HibernateApi.
		IArgoYardUtils argoYardUtils = (IArgoYardUtils) Roastery.getBean("argoYardUtils");
		Serializable apronBlockKey = argoYardUtils.findApronBlock(ContextHelper.getThreadYardKey());
		AbstractBlock apronBlock = (AbstractBlock) HibernateApi.getInstance().load(AbstractBlock.class, apronBlockKey);

		// Check if we redirected to the apron and updated the unit's last known position
		assertEquals("Unit's lastKnownPosition has not been updated to the expect value.", apronBlock.getBlockName(),
				testData.getUfv().getUfvLastKnownPosition().getPosSlot());
		endHibernate();

		// Is WI updated with the right position
		sessionForYard1111()
								.invokeRunnable(() -> assertTrue("Unexpected planned position.",
																originalPlannedPosition.isSamePosition(testData.getCarryWi().getWiToPosition())))
				.throwIfError();
	}

	/**
	 * Single 20 discharge where planned position is a valid EQ allocated space
	 */
	public void testSingleDischargeToEcBentoProcessingInN4() throws BizViolation {
		// Ensures a logical block of purpose EQPC exists before the EC bento is built, because the
		// EC discharge targets that block.
		sessionForYard1111()
								.invokeRunnable(() -> {
									YardBinModel binModel = (YardBinModel) HibernateApi.getInstance()
											.downcast(ContextHelper.getThreadYard().getYrdBinModel(), YardBinModel.class);
									YardTestUtils.findOrCreateLogicalBlock("EQPC", YardBlockPurposeEnum.EQPC);
								})
				.throwIfError();
		// One-element holders let the lambdas below store the fixture and its planned position for
		// the later sessions.
		BasicVesselDschJobTestData[] testData = new BasicVesselDschJobTestData[1];
		LocPosition[] originalPlannedPosition = new LocPosition[1];

		sessionForYard1111()
								.invokeRunnable(() -> {
									testData[0] = TlsVesselDischargeJobTestData.getTestData();
									testData[0].reset();
									testData[0].getUfv().updateUfvTransitState(false);
									testData[0].getCarryWi().updateIsDefiniteMove(true);
									originalPlannedPosition[0] = testData[0].getCarryWi().getWiToPosition();
								})
				.throwIfError();

		BentoNode[] testNode = new BentoNode[1];
		// createTestBentoForSingleDischargeToEc builds the bento from the fixture alone, so no
		// destination string is chosen here.
		sessionForYard1111()
								.invokeRunnable(() -> testNode[0] = BentoTestUtils.createTestBentoForSingleDischargeToEc(testData[0]))
				.throwIfError();
		assertNotNull("Test bento node is null!", testNode[0]);

		sessionForYard1111()
								.invokeRunnable(() -> {
									VesselDischargeMessageHandler dischargeMessageHandler =
											new TestVesselDischargeMessageHandler();
									Message msg = getBentoHelper().wrapBentoInMessage(testNode[0], 1);
									msg = dischargeMessageHandler.processMessage(msg, ContextHelper.getThreadYard());
									BentoNode testResponseNode = getBentoHelper().extractBentoFromMessage(msg);
									final int result = testResponseNode.getInteger("result");
									// A zero result is required inside the processing session.
									// Move stage and sequence are checked in the next session.
									assertEquals("Unexpected result on processing bento node " +
											testNode[0], 0, result);
								})
				.throwIfError();

		sessionForYard1111()
								.invokeRunnable(() -> {
									WorkInstruction wi = testData[0].getCarryWi();
									assertEquals("Unexpected move stage after discharge bento processing",
											WiMoveStageEnum.CARRY_READY, wi.getWiMoveStage());
									assertNotNull("Unexpected actual sequence after discharge bento processing",
											wi.getWiActualSequence());
								})
				.throwIfError();

		// The definite move's to-position must still match the position captured before
		// processing.
		sessionForYard1111()
								.invokeRunnable(() -> assertTrue("Unexpected planned position.",
																originalPlannedPosition[0].isSamePosition(testData[0].getCarryWi().getWiToPosition())))
				.throwIfError();
	}

	/**
	 * Single 20 discharge request for EQ space fails
	 */
	public void testSingleDischargeFailToDeckBentoProcessingInN4() throws BizViolation {
		// Same setup as the EC test. The difference is the stubbed reply set just before
		// processing.
		sessionForYard1111()
								.invokeRunnable(() -> {
									YardBinModel binModel = (YardBinModel) HibernateApi.getInstance()
											.downcast(ContextHelper.getThreadYard().getYrdBinModel(), YardBinModel.class);
									YardTestUtils.findOrCreateLogicalBlock("EQPC", YardBlockPurposeEnum.EQPC);
								})
				.throwIfError();
		BasicVesselDschJobTestData[] testData = new BasicVesselDschJobTestData[1];
		LocPosition[] originalPlannedPosition = new LocPosition[1];

		sessionForYard1111()
								.invokeRunnable(() -> {
									testData[0] = TlsVesselDischargeJobTestData.getTestData();
									testData[0].reset();
									testData[0].getUfv().updateUfvTransitState(false);
									testData[0].getCarryWi().updateIsDefiniteMove(true);
									originalPlannedPosition[0] = testData[0].getCarryWi().getWiToPosition();
								})
				.throwIfError();

		BentoNode[] testNode = new BentoNode[1];
		sessionForYard1111()
								.invokeRunnable(() -> testNode[0] = BentoTestUtils.createTestBentoForSingleDischargeToEc(testData[0]))
				.throwIfError();
		assertNotNull("Test bento node is null!", testNode[0]);

		// Set up request to fail
		TestXpsTpcServer.setReplyPositionForNextRequest("", "");

		sessionForYard1111()
								.invokeRunnable(() -> {
									VesselDischargeMessageHandler dischargeMessageHandler =
											new TestVesselDischargeMessageHandler();
									Message msg = getBentoHelper().wrapBentoInMessage(testNode[0], 1);
									msg = dischargeMessageHandler.processMessage(msg, ContextHelper.getThreadYard());
									BentoNode testResponseNode = getBentoHelper().extractBentoFromMessage(msg);
									final int result = testResponseNode.getInteger("result");
									assertEquals("Unexpected result on processing bento node " + testNode[0],
											0, result);
								})
				.throwIfError();

		sessionForYard1111()
								.invokeRunnable(() -> {
									WorkInstruction wi = testData[0].getCarryWi();
									assertEquals("Unexpected move stage after discharge bento processing",
											WiMoveStageEnum.CARRY_READY, wi.getWiMoveStage());
									assertNotNull("Unexpected actual sequence after discharge bento processing",
											wi.getWiActualSequence());
								})
				.throwIfError();

		// After the failed position request, the carry WI's to-position must print exactly as
		// "Y-YRD1111-FDEC" through toString.
		sessionForYard1111()
								.invokeRunnable(() -> assertEquals("Move is not marked FLD", "Y-YRD1111-FDEC",
																  testData[0].getCarryWi().getWiToPosition().toString()))
				.throwIfError();
	}

	/**
	 * Runs four discharge rounds against a non-definite WI whose to-position starts at the EQPC
	 * logical block. Three rounds get an unmappable reply from the stub, the third with background
	 * sending on. The last round gets the original yard slot back.
	 */
	public void testSingleOrphanDischargeInvalidDeckPosWithBkgJobInN4() throws BizViolation {
		startHibernateAtYard1111();
		BasicVesselDschJobTestData testData = TlsVesselDischargeJobTestData.getTestData();
		testData.reset();
		testData.getUfv().updateUfvTransitState(false);

		// A non-definite move lets the handler replace the to-position with whatever the stub
		// replies.
		testData.getCarryWi().updateIsDefiniteMove(false);
		// The original yard position is kept so the final round can reply with its slot and check
		// that the WI returns to it.
		LocPosition yardPosition = testData.getCarryWi().getWiToPosition();
		// The WI is pointed at the EQPC logical block location, so the handler has to ask for a
		// real position.
		testData.getCarryWi().updatePosition(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.EQPC));

		endHibernate();

		startHibernateAtYard1111();
		BentoNode testNode =
			BentoTestUtils.createTestBentoForSingleDischargeToApron(testData);

		endHibernate();
		assertNotNull("Test bento node is null!", testNode);

		// Set up request to fail
		TestXpsTpcServer.setReplyPositionForNextRequest("???", null);
		startHibernateAtYard1111();
		VesselDischargeMessageHandler dischargeMessageHandler = new TestVesselDischargeMessageHandler();
		Message msg = getBentoHelper().wrapBentoInMessage(testNode, 1);
		msg = dischargeMessageHandler.processMessage(msg, ContextHelper.getThreadYard());
		BentoNode testResponseNode = getBentoHelper().extractBentoFromMessage(msg);
		int result = testResponseNode.getInteger("result");
		assertEquals("Unexpected result on processing bento node " + testNode, 0, result);
		endHibernate();

		// After an unmappable reply, the handler still assigns an actual sequence. The WI's
		// to-position takes the slot "???" but has no bin, because that name resolves to nothing.
		sessionForYard1111()
								.invokeRunnable(() -> {
									assertNotNull("Unexpected actual sequence after discharge bento processing",
											testData.getCarryWi().getWiActualSequence());
									assertEquals("Unexpected planned position.", "???",
											testData.getCarryWi().getWiToPosition().getPosSlot());
									assertNull("Unexpected planned position bin.",
											testData.getCarryWi().getWiToPosition().getPosBin());

									// The to-position goes back to EQPC and the actual sequence is
									// cleared. This way the next round starts from the same state
									// as the first. Without it, the WI would keep "???" and a
									// sequence.
									testData.getCarryWi().updatePosition
											(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.EQPC));
									testData.getCarryWi().updateWiActualSequence(null);
								})
				.throwIfError();
		// Set up request to fail
		TestXpsTpcServer.setReplyPositionForNextRequest("???", null);
		startHibernateAtYard1111();
		msg = getBentoHelper().wrapBentoInMessage(testNode, 1);
		msg = dischargeMessageHandler.processMessage(msg, ContextHelper.getThreadYard());
		testResponseNode = getBentoHelper().extractBentoFromMessage(msg);
		result = testResponseNode.getInteger("result");
		assertEquals("Unexpected result on processing bento node " + testNode, 0, result);
		endHibernate();

		sessionForYard1111()
								.invokeRunnable(() -> {
									assertNotNull("Unexpected actual sequence after discharge bento processing",
											testData.getCarryWi().getWiActualSequence());
									assertEquals("Unexpected planned position.", "???",
											testData.getCarryWi().getWiToPosition().getPosSlot());
									assertNull("Unexpected planned position bin.",
											testData.getCarryWi().getWiToPosition().getPosBin());

									testData.getCarryWi().updatePosition
											(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.EQPC));
									testData.getCarryWi().updateWiActualSequence(null);
								})
				.throwIfError();

		// Set up request to fail, this time with the background job enabled
		TestXpsTpcServer.setReplyPositionForNextRequest("???", null);
		startHibernateAtYard1111();
		// With discharge bentos sent through a background job, the same failing reply leaves the
		// actual sequence null, while the to-position still becomes "???". The WI is not reset
		// after this round.
		setSetting(ControlConfig.SEND_DISCHARGE_BENTO_VIA_BACKGROUND_JOB, true);
		msg = getBentoHelper().wrapBentoInMessage(testNode, 1);
		msg = dischargeMessageHandler.processMessage(msg, ContextHelper.getThreadYard());
		testResponseNode = getBentoHelper().extractBentoFromMessage(msg);
		result = testResponseNode.getInteger("result");
		assertEquals("Unexpected result on processing bento node " + testNode, 0, result);
		endHibernate();

		sessionForYard1111()
								.invokeRunnable(() -> {
									assertNull("Unexpected actual sequence after discharge bento processing",
											testData.getCarryWi().getWiActualSequence());
									assertEquals("Unexpected planned position.", "???",
											testData.getCarryWi().getWiToPosition().getPosSlot());
									assertNull("Unexpected planned position bin.",
											testData.getCarryWi().getWiToPosition().getPosBin());
								})
				.throwIfError();

		// Reply with the original yard position
		TestXpsTpcServer.setReplyPositionForNextRequest(yardPosition.getPosSlot(), null);
		startHibernateAtYard1111();
		//Resend the same request.. should resend to XPS as discharge is not actual
		msg = getBentoHelper().wrapBentoInMessage(testNode, 1);
		msg = dischargeMessageHandler.processMessage(msg, ContextHelper.getThreadYard());
		testResponseNode = getBentoHelper().extractBentoFromMessage(msg);
		result = testResponseNode.getInteger("result");
		assertEquals("Unexpected result on processing bento node " + testNode, 0, result);
		endHibernate();

		// This time the WI gets an actual sequence, and its to-position matches the saved yard
		// position with a resolved bin.
		sessionForYard1111().
									invokeRunnable(() -> {
										assertNotNull("Unexpected actual sequence after discharge bento processing",
												testData.getCarryWi().getWiActualSequence());
										// Verify if moved to yard position
										assertTrue("Unexpected planned position.",
												   yardPosition.isSamePosition(testData.getCarryWi().getWiToPosition()));
										assertNotNull("Unexpected planned position bin.",
													  testData.getCarryWi().getWiToPosition().getPosBin());
									})
							.throwIfError();
	}

	/**
	 * Twin version of the orphan test. Two non-definite WIs start at the EQPC block and the stub
	 * returns a pair of slots for each request. In each round, the first slot the stub returns
	 * lands on the second WI and the second slot lands on the first WI.
	 */
	public void testTwinOrphanDischargeInvalidTwin1DeckPosWithBkgJobInN4() throws BizViolation {
		LocPosition[] yardPosition = new LocPosition[2];
		// The twin fixture is built and reset inside a callable, and its result is returned
		// through getResult after throwIfError. Both original yard positions are saved first,
		// because the WIs are then moved to EQPC.
		BasicVesselTwinDschJobTestData testData = (BasicVesselTwinDschJobTestData) sessionForYard1111()
									.invokeCallable(() -> {
										BasicVesselTwinDschJobTestData data = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
										data.reset();

										yardPosition[0] = data.getCarryWi1().getWiToPosition();
										yardPosition[1] = data.getCarryWi2().getWiToPosition();

										data.getCarryWi1().updateIsDefiniteMove(false);
										data.getCarryWi2().updateIsDefiniteMove(false);

										data.getCarryWi1().updatePosition(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.EQPC));
										data.getCarryWi2().updatePosition(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.EQPC));
										return data;
									})
				.throwIfError().getResult();

		// endHibernate is called here, outside any startHibernateAtYard1111 pair in this method.
		endHibernate();

		startHibernateAtYard1111();
		BentoNode testNode =
				BentoTestUtils.createTestBentoForTwinDischargeToApron(testData);

		endHibernate();
		assertNotNull("Test bento node is null!", testNode);

		// Reply pair ("???", slot of yardPosition[1]). Per the checks below, WI1 ends at
		// yardPosition[1] with a bin, and WI2 ends at "???" with no bin.
		TestXpsTpcServer.setReplyPositionForNextRequest("???", yardPosition[1].getPosSlot());
		startHibernateAtYard1111();
		VesselDischargeMessageHandler dischargeMessageHandler = new TestVesselDischargeMessageHandler();
		Message msg = getBentoHelper().wrapBentoInMessage(testNode, 1);
		msg = dischargeMessageHandler.processMessage(msg, ContextHelper.getThreadYard());
		BentoNode testResponseNode = getBentoHelper().extractBentoFromMessage(msg);
		int result = testResponseNode.getInteger("result");
		assertEquals("Unexpected result on processing bento node " + testNode, 0, result);
		endHibernate();

		sessionForYard1111()
								.invokeRunnable(() -> {
									assertNotNull("Unexpected actual sequence after discharge bento processing",
											testData.getCarryWi1().getWiActualSequence());
									assertTrue("Unexpected planned position.",
											yardPosition[1].isSamePosition(testData.getCarryWi1().getWiToPosition()));
									assertNotNull("Unexpected planned position bin.",
											testData.getCarryWi1().getWiToPosition().getPosBin());

									assertNotNull("Unexpected actual sequence after discharge bento processing",
											testData.getCarryWi2().getWiActualSequence());
									assertEquals("Unexpected planned position.", "???",
											testData.getCarryWi2().getWiToPosition().getPosSlot());
									assertNull("Unexpected planned position bin.",
											testData.getCarryWi2().getWiToPosition().getPosBin());

									// Both WIs go back to EQPC with their sequences cleared, so
									// every round starts from the same state.
									testData.getCarryWi1().updatePosition
											(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.EQPC));
									testData.getCarryWi1().updateWiActualSequence(null);

									testData.getCarryWi2().updatePosition
											(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.EQPC));
									testData.getCarryWi2().updateWiActualSequence(null);
								})
				.throwIfError();


		// Set up request to fail
		TestXpsTpcServer.setReplyPositionForNextRequest("???", yardPosition[1].getPosSlot());
		startHibernateAtYard1111();
		msg = getBentoHelper().wrapBentoInMessage(testNode, 1);
		msg = dischargeMessageHandler.processMessage(msg, ContextHelper.getThreadYard());
		testResponseNode = getBentoHelper().extractBentoFromMessage(msg);
		result = testResponseNode.getInteger("result");
		assertEquals("Unexpected result on processing bento node " + testNode, 0, result);
		endHibernate();

		sessionForYard1111()
								.invokeRunnable(() -> {
									assertNotNull("Unexpected actual sequence after discharge bento processing",
											testData.getCarryWi1().getWiActualSequence());
									assertTrue("Unexpected planned position.",
											yardPosition[1].isSamePosition(testData.getCarryWi1().getWiToPosition()));
									assertNotNull("Unexpected planned position bin.",
											testData.getCarryWi1().getWiToPosition().getPosBin());

									assertNotNull("Unexpected actual sequence after discharge bento processing",
											testData.getCarryWi2().getWiActualSequence());
									assertEquals("Unexpected planned position.", "???",
											testData.getCarryWi2().getWiToPosition().getPosSlot());
									assertNull("Unexpected planned position bin.",
											testData.getCarryWi2().getWiToPosition().getPosBin());

									testData.getCarryWi1().updatePosition
											(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.EQPC));
									testData.getCarryWi1().updateWiActualSequence(null);

									testData.getCarryWi2().updatePosition
											(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.EQPC));
									testData.getCarryWi2().updateWiActualSequence(null);
								})
				.throwIfError();

		// Set up request to fail
		TestXpsTpcServer.setReplyPositionForNextRequest("???", yardPosition[1].getPosSlot());
		startHibernateAtYard1111();
		// With background sending on, both WIs keep a null actual sequence. Their to-positions
		// still follow the reply pair in the same crossed way.
		setSetting(ControlConfig.SEND_DISCHARGE_BENTO_VIA_BACKGROUND_JOB, true);
		msg = getBentoHelper().wrapBentoInMessage(testNode, 1);
		msg = dischargeMessageHandler.processMessage(msg, ContextHelper.getThreadYard());
		testResponseNode = getBentoHelper().extractBentoFromMessage(msg);
		result = testResponseNode.getInteger("result");
		assertEquals("Unexpected result on processing bento node " + testNode, 0, result);
		endHibernate();

		sessionForYard1111()
								.invokeRunnable(() -> {
									assertNull("Unexpected actual sequence after discharge bento processing",
											testData.getCarryWi1().getWiActualSequence());
									assertTrue("Unexpected planned position.",
											yardPosition[1].isSamePosition(testData.getCarryWi1().getWiToPosition()));
									assertNotNull("Unexpected planned position bin.",
											testData.getCarryWi1().getWiToPosition().getPosBin());

									assertNull("Unexpected actual sequence after discharge bento processing",
											testData.getCarryWi2().getWiActualSequence());
									assertEquals("Unexpected planned position.", "???",
											testData.getCarryWi2().getWiToPosition().getPosSlot());
									assertNull("Unexpected planned position bin.",
											testData.getCarryWi2().getWiToPosition().getPosBin());

									testData.getCarryWi1().updatePosition
											(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.EQPC));
									testData.getCarryWi1().updateWiActualSequence(null);

									testData.getCarryWi2().updatePosition
											(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.EQPC));
									testData.getCarryWi2().updateWiActualSequence(null);
								})
				.throwIfError();

		// The stub returns both original slots. Following the crossed mapping, WI1 gets
		// yardPosition[1] and WI2 gets yardPosition[0], and both get sequences and bins.
		TestXpsTpcServer.setReplyPositionForNextRequest(yardPosition[0].getPosSlot(), yardPosition[1].getPosSlot());
		startHibernateAtYard1111();
		msg = getBentoHelper().wrapBentoInMessage(testNode, 1);
		msg = dischargeMessageHandler.processMessage(msg, ContextHelper.getThreadYard());
		testResponseNode = getBentoHelper().extractBentoFromMessage(msg);
		result = testResponseNode.getInteger("result");
		assertEquals("Unexpected result on processing bento node " + testNode, 0, result);
		endHibernate();

		sessionForYard1111()
								.invokeRunnable(() -> {
									assertNotNull("Unexpected actual sequence after discharge bento processing",
											testData.getCarryWi1().getWiActualSequence());
									assertTrue("Unexpected planned position.",
											yardPosition[1].isSamePosition(testData.getCarryWi1().getWiToPosition()));
									assertNotNull("Unexpected planned position bin.",
											testData.getCarryWi1().getWiToPosition().getPosBin());
									assertNotNull("Unexpected actual sequence after discharge bento processing",
											testData.getCarryWi2().getWiActualSequence());
									// Verify if moved to yard position
									assertTrue("Unexpected planned position.",
											yardPosition[0].isSamePosition(testData.getCarryWi2().getWiToPosition()));
									assertNotNull("Unexpected planned position bin.",
											testData.getCarryWi2().getWiToPosition().getPosBin());
								})
				.throwIfError();
	}


	/**
	 * Mirror of the previous test, with the unmappable slot moved to the second reply. It shows
	 * that the crossing holds whichever side fails.
	 */
	public void testTwinOrphanDischargeInvalidTwin2DeckPosWithBkgJobInN4() throws BizViolation {
		LocPosition[] yardPosition = new LocPosition[2];
		BasicVesselTwinDschJobTestData testData = (BasicVesselTwinDschJobTestData) sessionForYard1111()
									.invokeCallable(() -> {
										BasicVesselTwinDschJobTestData data = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
										data.reset();

										yardPosition[0] = data.getCarryWi1().getWiToPosition();
										yardPosition[1] = data.getCarryWi2().getWiToPosition();

										data.getCarryWi1().updateIsDefiniteMove(false);
										data.getCarryWi2().updateIsDefiniteMove(false);

										data.getCarryWi1().updatePosition(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.EQPC));
										data.getCarryWi2().updatePosition(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.EQPC));
										return data;
									})
				.throwIfError().getResult();

		endHibernate();

		startHibernateAtYard1111();
		BentoNode testNode =
				BentoTestUtils.createTestBentoForTwinDischargeToApron(testData);

		endHibernate();
		assertNotNull("Test bento node is null!", testNode);

		// Reply pair (slot of yardPosition[0], "???"). WI1 ends at "???" without a bin, and WI2
		// ends at yardPosition[0] with one.
		TestXpsTpcServer.setReplyPositionForNextRequest(yardPosition[0].getPosSlot(), "???");
		startHibernateAtYard1111();
		VesselDischargeMessageHandler dischargeMessageHandler = new TestVesselDischargeMessageHandler();
		Message msg = getBentoHelper().wrapBentoInMessage(testNode, 1);
		msg = dischargeMessageHandler.processMessage(msg, ContextHelper.getThreadYard());
		BentoNode testResponseNode = getBentoHelper().extractBentoFromMessage(msg);
		int result = testResponseNode.getInteger("result");
		assertEquals("Unexpected result on processing bento node " + testNode, 0, result);
		endHibernate();

		sessionForYard1111()
								.invokeRunnable(() -> {
									assertNotNull("Unexpected actual sequence after discharge bento processing",
											testData.getCarryWi1().getWiActualSequence());
									assertEquals("Unexpected planned position.", "???",
											testData.getCarryWi1().getWiToPosition().getPosSlot());
									assertNull("Unexpected planned position bin.",
											testData.getCarryWi1().getWiToPosition().getPosBin());

									assertNotNull("Unexpected actual sequence after discharge bento processing",
											testData.getCarryWi2().getWiActualSequence());
									assertTrue("Unexpected planned position.",
											yardPosition[0].isSamePosition(testData.getCarryWi2().getWiToPosition()));
									assertNotNull("Unexpected planned position bin.",
											testData.getCarryWi2().getWiToPosition().getPosBin());

									testData.getCarryWi1().updatePosition
											(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.EQPC));
									testData.getCarryWi1().updateWiActualSequence(null);

									testData.getCarryWi2().updatePosition
											(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.EQPC));
									testData.getCarryWi2().updateWiActualSequence(null);
								})
				.throwIfError();


		// Set up request to fail
		TestXpsTpcServer.setReplyPositionForNextRequest(yardPosition[0].getPosSlot(), "???");
		startHibernateAtYard1111();
		msg = getBentoHelper().wrapBentoInMessage(testNode, 1);
		msg = dischargeMessageHandler.processMessage(msg, ContextHelper.getThreadYard());
		testResponseNode = getBentoHelper().extractBentoFromMessage(msg);
		result = testResponseNode.getInteger("result");
		assertEquals("Unexpected result on processing bento node " + testNode, 0, result);
		endHibernate();

		sessionForYard1111()
								.invokeRunnable(() -> {
									assertNotNull("Unexpected actual sequence after discharge bento processing",
											testData.getCarryWi1().getWiActualSequence());
									assertEquals("Unexpected planned position.", "???",
											testData.getCarryWi1().getWiToPosition().getPosSlot());
									assertNull("Unexpected planned position bin.",
											testData.getCarryWi1().getWiToPosition().getPosBin());

									assertNotNull("Unexpected actual sequence after discharge bento processing",
											testData.getCarryWi2().getWiActualSequence());
									assertTrue("Unexpected planned position.",
											yardPosition[0].isSamePosition(testData.getCarryWi2().getWiToPosition()));
									assertNotNull("Unexpected planned position bin.",
											testData.getCarryWi2().getWiToPosition().getPosBin());

									testData.getCarryWi1().updatePosition
											(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.EQPC));
									testData.getCarryWi1().updateWiActualSequence(null);

									testData.getCarryWi2().updatePosition
											(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.EQPC));
									testData.getCarryWi2().updateWiActualSequence(null);
								})
				.throwIfError();

		// Set up request to fail
		TestXpsTpcServer.setReplyPositionForNextRequest(yardPosition[0].getPosSlot(), "???");
		startHibernateAtYard1111();
		// The background-job round again leaves both sequences null, and positions still follow
		// the reply pair.
		setSetting(ControlConfig.SEND_DISCHARGE_BENTO_VIA_BACKGROUND_JOB, true);
		msg = getBentoHelper().wrapBentoInMessage(testNode, 1);
		msg = dischargeMessageHandler.processMessage(msg, ContextHelper.getThreadYard());
		testResponseNode = getBentoHelper().extractBentoFromMessage(msg);
		result = testResponseNode.getInteger("result");
		assertEquals("Unexpected result on processing bento node " + testNode, 0, result);
		endHibernate();

		sessionForYard1111()
								.invokeRunnable(() -> {
									assertNull("Unexpected actual sequence after discharge bento processing",
											testData.getCarryWi1().getWiActualSequence());
									assertEquals("Unexpected planned position.", "???",
											testData.getCarryWi1().getWiToPosition().getPosSlot());
									assertNull("Unexpected planned position bin.",
											testData.getCarryWi1().getWiToPosition().getPosBin());

									assertNull("Unexpected actual sequence after discharge bento processing",
											testData.getCarryWi2().getWiActualSequence());
									assertTrue("Unexpected planned position.",
											yardPosition[0].isSamePosition(testData.getCarryWi2().getWiToPosition()));
									assertNotNull("Unexpected planned position bin.",
											testData.getCarryWi2().getWiToPosition().getPosBin());

									testData.getCarryWi1().updatePosition
											(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.EQPC));
									testData.getCarryWi1().updateWiActualSequence(null);

									testData.getCarryWi2().updatePosition
											(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.EQPC));
									testData.getCarryWi2().updateWiActualSequence(null);
								})
				.throwIfError();

		// The final reply gives both real slots. WI1 takes yardPosition[1] and WI2 takes
		// yardPosition[0].
		TestXpsTpcServer.setReplyPositionForNextRequest(yardPosition[0].getPosSlot(), yardPosition[1].getPosSlot());
		startHibernateAtYard1111();
		msg = getBentoHelper().wrapBentoInMessage(testNode, 1);
		msg = dischargeMessageHandler.processMessage(msg, ContextHelper.getThreadYard());
		testResponseNode = getBentoHelper().extractBentoFromMessage(msg);
		result = testResponseNode.getInteger("result");
		assertEquals("Unexpected result on processing bento node " + testNode, 0, result);
		endHibernate();

		sessionForYard1111()
								.invokeRunnable(() -> {
									assertNotNull("Unexpected actual sequence after discharge bento processing",
											testData.getCarryWi1().getWiActualSequence());
									assertTrue("Unexpected planned position.",
											yardPosition[1].isSamePosition(testData.getCarryWi1().getWiToPosition()));
									assertNotNull("Unexpected planned position bin.",
											testData.getCarryWi1().getWiToPosition().getPosBin());
									assertNotNull("Unexpected actual sequence after discharge bento processing",
											testData.getCarryWi2().getWiActualSequence());
									assertTrue("Unexpected planned position.",
											yardPosition[0].isSamePosition(testData.getCarryWi2().getWiToPosition()));
									assertNotNull("Unexpected planned position bin.",
											testData.getCarryWi2().getWiToPosition().getPosBin());
								})
				.throwIfError();

	}

	/**
	 * Single 20 hazardous discharge to a QC T-position
	 */
	public void testHazardousSingleDischargeToBackreachBentoProcessingInN4() throws BizViolation {
		// Same as the transfer-point test, but the unit's goods are made hazardous first, to check
		// that hazard data does not change the outcome.
		BasicVesselDschJobTestData[] testData = new BasicVesselDschJobTestData[1];
		LocPosition[] originalPlannedPosition = new LocPosition[1];

		sessionForYard1111()
								.invokeRunnable(() -> {
									testData[0] = TlsVesselDischargeJobTestData.getTestData();
									testData[0].reset();
									testData[0].getUfv().updateUfvTransitState(false);
									testData[0].getCarryWi().updateIsDefiniteMove(true);

									// A new Hazards entity gets one IMDG_41 item with the number
									// shown. It is attached to the unit's goods, which are created
									// through ensureGoods if absent.
									final Hazards hazards = Hazards.createHazardsEntity();
									hazards.addHazardItem(ImdgClass.IMDG_41, "1432");
									GoodsBase goodsBase = testData[0].getUfv().getUfvUnit().ensureGoods();
									goodsBase.attachHazards(hazards);

									// The goods' hazardous flag is set directly as a field value,
									// alongside the attached hazards.
									testData[0].getUfv().getUfvUnit().getUnitGoods().setFieldValue(InventoryField.GDS_IS_HAZARDOUS, true);
									originalPlannedPosition[0] = testData[0].getCarryWi().getWiToPosition();
								})
				.throwIfError();

		BentoNode[] testNode = new BentoNode[1];
		String[] dischargePosition = new String[1];
		sessionForYard1111()
								.invokeRunnable(() -> {
									// The destination is chosen the same way as in the
									// non-hazardous test: the first ABM_STACK under the fetch
									// CHE's transfer zone, or else the zone name.
									ArgoYardUtils argoYardUtils = (ArgoYardUtils) Roastery.getBean("argoYardUtils");
									Serializable qcTZBlockGkey = argoYardUtils.getQcTransferZoneBlockGkey(testData[0].getFetchCheName());
									StackBlock qcTZ = StackBlock.hydrate(qcTZBlockGkey);
									List<AbstractBin> qcTPs = qcTZ.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
									dischargePosition[0] = qcTZ.getAbnName();
									if (qcTPs != null && !qcTPs.isEmpty()) {
										AbstractBin tpStack = qcTPs.get(0);
										assertTrue("Test destination " + tpStack + " is not a stack!",
												AbstractBin.isBinInstanceOf(tpStack, AbstractStack.class));
										dischargePosition[0] = tpStack.getAbnName();
									}

									testNode[0] = BentoTestUtils.createTestBentoForSingleDischarge(testData[0], dischargePosition[0]);
								})
				.throwIfError();

		assertNotNull("Test bento node is null!", testNode[0]);

		sessionForYard1111()
								.invokeRunnable(() -> {
									UnitFacilityVisit ufv = testData[0].getUfv();
									final boolean isDirectDeliveryInput = ufv.isDirectDelivery();
									VesselDischargeMessageHandler dischargeMessageHandler =
											new TestVesselDischargeMessageHandler();
									Message msg = getBentoHelper().wrapBentoInMessage(testNode[0], 1);
									msg = dischargeMessageHandler.processMessage(msg, ContextHelper.getThreadYard());
									BentoNode testResponseNode = getBentoHelper().extractBentoFromMessage(msg);
									final int result = testResponseNode.getInteger("result");
									assertEquals("Unexpected result on processing bento node " +
											testNode[0], 0, result);
								})
				.throwIfError();

		sessionForYard1111()
								.invokeRunnable(() -> {
									WorkInstruction wi = testData[0].getCarryWi();
									assertEquals("Unexpected move stage after discharge bento processing",
											WiMoveStageEnum.CARRY_READY, wi.getWiMoveStage());
									assertNotNull("Unexpected actual sequence after discharge bento processing",
											wi.getWiActualSequence());
									// The unit's last known slot must be the chosen stack name, as
									// in the non-hazardous case.
									assertEquals("Unit's lastKnownPosition has not been updated to the expect value.", dischargePosition[0],
											testData[0].getUfv().getUfvLastKnownPosition().getPosSlot());
								})
				.throwIfError();

		// Is WI updated with the right position
		sessionForYard1111()
								.invokeRunnable(() -> assertTrue("Unexpected planned position.",
																originalPlannedPosition[0].isSamePosition(testData[0].getCarryWi().getWiToPosition())))
				.throwIfError();
	}

	/**
	 * Single 20 discharge where planned position is a valid AHT location
	 */
	public void testSingleDischargeToAHTBentoProcessingInN4() throws BizViolation {
		LocPosition[] originalPlannedPosition = new LocPosition[1];


		startHibernateAtYard1111();
		// Uses the AGV discharge fixture instead of the transfer-point fixture. Its bento names
		// the carrying vehicle rather than a yard slot.
		BasicVesselDschJobTestData testData = BasicVesselDschOnAgvJobTestData.getDefaultData();
		testData.reset();
		testData.getUfv().updateUfvTransitState(false);
		testData.getCarryWi().updateIsDefiniteMove(true);
		originalPlannedPosition[0] = testData.getCarryWi().getWiToPosition();
		endHibernate();

		startHibernateAtYard1111();
		BentoNode testNode =
			BentoTestUtils.createTestBentoForSingleDischargeToAGV(testData);

		endHibernate();
		assertNotNull("Test bento node is null!", testNode);

		// The full bento is logged at debug level so a failed parse can be traced from the test
		// log.
		LogUtils.forceLogAtDebug(LOGGER, "Testing parse with bento message: " + testNode);
		startHibernateAtYard1111();
		UnitFacilityVisit ufv = testData.getUfv();
		final boolean isDirectDeliveryInput = ufv.isDirectDelivery();
		VesselDischargeMessageHandler dischargeMessageHandler =
			new TestVesselDischargeMessageHandler();
		Message msg = getBentoHelper().wrapBentoInMessage(testNode, 1);
		msg = dischargeMessageHandler.processMessage(msg,  ContextHelper.getThreadYard());
		BentoNode testResponseNode = getBentoHelper().extractBentoFromMessage(msg);
		final int result = testResponseNode.getInteger("result");
		assertEquals("Unexpected result on processing bento node " +
			testNode, 0, result);
		endHibernate();

		startHibernateAtYard1111();
		WorkInstruction wi = testData.getCarryWi();
		// For a discharge onto a vehicle, only the actual sequence and the unchanged planned
		// position are checked. The move stage is not checked.
		assertNotNull("Unexpected actual sequence after discharge bento processing",
				wi.getWiActualSequence());
		endHibernate();

		// Is WI updated with the right position
		sessionForYard1111()
						.invokeRunnable(() -> assertTrue("Unexpected planned position.",
														originalPlannedPosition[0].isSamePosition(testData.getCarryWi().getWiToPosition())))
				.throwIfError();
	}

	/**
	 * Twin discharge to the apron with both WIs definite. The bento is processed once, and both
	 * planned positions must stay as they were.
	 */
	public void testTwinDischargeToApronBentoProcessingInN4() throws BizViolation {
		LocPosition[]				 originalPlannedPosition = new LocPosition[2];
		BasicVesselTwinDschJobTestData[] testData			 = new BasicVesselTwinDschJobTestData[1];

	sessionForYard1111()
			.invokeRunnable(() -> {
				testData[0] = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
				testData[0].reset();

				// Both planned positions are read before the definite flags are set.
				originalPlannedPosition[0] = testData[0].getCarryWi1().getWiToPosition();
				originalPlannedPosition[1] = testData[0].getCarryWi2().getWiToPosition();

				testData[0].getCarryWi1().updateIsDefiniteMove(true);
				testData[0].getCarryWi2().updateIsDefiniteMove(true);
			})
			.throwIfError();

		BentoNode[] testNode = new BentoNode[1];

		sessionForYard1111()
				.invokeRunnable(() -> {
					testNode[0] = BentoTestUtils.createTestBentoForTwinDischargeToApron(testData[0]);

					LogUtils.forceLogAtDebug(LOGGER, "Testing parse with bento message: " + testNode[0]);
				})
				.throwIfError();

		assertNotNull("Test bento node is null!", testNode[0]);

		// The holder starts with an empty BentoNode and is overwritten with the handler's
		// response.
		BentoNode[] testResponseNode = {new BentoNode()};

		//Test handing of request when wis are definite
		sessionForYard1111()
				.invokeRunnable(() -> {
					// The first unit facility visit is read before processing, which loads it in
					// this session.
					testData[0].getUfv1();
					VesselDischargeMessageHandler dischargeMessageHandler =
							new TestVesselDischargeMessageHandler();
					Message msg = getBentoHelper().wrapBentoInMessage(testNode[0], 1);
					msg = dischargeMessageHandler.processMessage(msg, ContextHelper.getThreadYard());
					testResponseNode[0] = getBentoHelper().extractBentoFromMessage(msg);
					final int result = testResponseNode[0].getInteger("result");
					assertEquals("Unexpected result on processing bento node " +
							testNode, 0, result);
				})
				.throwIfError();

		sessionForYard1111()
				.invokeRunnable(() -> {
					// Both WIs must still have their original planned positions after the twin
					// discharge.
					assertTrue("Unexpected planned position.", originalPlannedPosition[0].isSamePosition(testData[0].getCarryWi1().getWiToPosition()));
					assertTrue("Unexpected planned position.", originalPlannedPosition[1].isSamePosition(testData[0].getCarryWi2().getWiToPosition()));
				})
				.throwIfError();
	}

	/**
	 * Tandem discharge of UNIT1 then UNIT2 to the apron, one bento each. Each WI must reach
	 * CARRY_READY with a sequence, sit at the apron, and keep its planned position.
	 */
	public void testTandemDischargeToApronBentoProcessingInN4() throws BizViolation {
		LocPosition[]	originalPlannedPosition = new LocPosition[2];
		// wiGkeys[0] receives the array of WI keys that planTandemDischargeMoves creates. Index 0
		// is UNIT1's WI and index 1 is UNIT2's WI, and the loop uses them in that order.
		Serializable[][] wiGkeys				= new Serializable[1][];

		sessionForYard1111().invokeRunnable(() -> {
									// Creates the quay crane, the ASC block, the EQPC and apron
									// logical blocks and the test vessel visit that the tandem
									// plan needs.
									prepareQcAndBlocks();
								})
				.throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			CarrierVisit cv = CarrierVisit.findCarrierVisit(ContextHelper.getThreadFacility(), LocTypeEnum.VESSEL,
															CV_ID);
			assertNotNull(cv);
			// The vessel visit is set to the WORKING phase before planning and discharge.
			cv.setFieldValue(ArgoField.CV_VISIT_PHASE, CarrierVisitPhaseEnum.WORKING);
		}).throwIfError();

		sessionForYard1111()
				.invokeRunnable(() -> {
					planTandemDischargeMoves(wiGkeys, true);
				})
				.throwIfError();

		String[] unitsToDischarge = new String[]{UNIT1, UNIT2};
		for (int i = 0; i < unitsToDischarge.length; i++) {
			// A copy of the loop index that the lambdas can capture, since i itself changes.
			int finalI = i;

			BentoNode[] testNode = new BentoNode[1];

			sessionForYard1111()
					.invokeRunnable(() -> {
										// The WI is looked up again by key in each session, and
										// its planned position is saved under the same index as
										// the unit.
										originalPlannedPosition[finalI] = WorkInstruction.hydrate(wiGkeys[0][finalI]).getWiToPosition();
										testNode[0] = BentoTestUtils.createTestBentoForTandemDischargeToApron(QC_ID1, CV_ID, unitsToDischarge[finalI]);
										LogUtils.forceLogAtDebug(LOGGER, "Testing parse with bento message: " + testNode[0]);
									}
					)
					.throwIfError();

			assertNotNull("Test bento node is null!", testNode[0]);

			BentoNode[] testResponseNode = {new BentoNode()};

			//Test handing of request when wis are definite
			sessionForYard1111()
					.invokeRunnable(() -> {
						// processDischargeBento checks the zero result for each bento in the
						// array. The array here holds one.
						processDischargeBento(testNode, testResponseNode);
					})
					.throwIfError();

			sessionForYard1111()
					.invokeRunnable(() -> {

						WorkInstruction wi = WorkInstruction.hydrate(wiGkeys[0][finalI]);
						assertEquals("Unexpected move stage after discharge bento processing",
									 WiMoveStageEnum.CARRY_READY, wi.getWiMoveStage());
						assertNotNull("Unexpected actual sequence after discharge bento processing",
									  wi.getWiActualSequence());
						// Tandem units discharged to the apron must report the apron block name as
						// their last known slot.
						assertEquals("Unit's lastKnownPosition has not been updated to the expect value.", APRON_BLOCK_ID,
									 wi.getWiUfv().getUfvLastKnownPosition().getPosSlot());

						assertTrue("Unexpected planned position.", originalPlannedPosition[finalI].isSamePosition(wi.getWiToPosition()));
					})
					.throwIfError();
		}
	}

	/**
	 * Same tandem flow, but planned with non-definite moves. After each discharge, the check
	 * expects the WI's to-position to be a different object from the one read before processing.
	 */
	public void testTandemDischargeRedeckingBentoProcessingInN4() throws BizViolation {
		Serializable[][] wiGkeys = new Serializable[1][];

		sessionForYard1111()
				.invokeRunnable(() -> {
									prepareQcAndBlocks();
								}
				)
				.throwIfError();

		sessionForYard1111()
				.invokeRunnable(() -> {
					CarrierVisit cv = CarrierVisit.findCarrierVisit(ContextHelper.getThreadFacility(), LocTypeEnum.VESSEL,
																	CV_ID);
					assertNotNull(cv);
					cv.setFieldValue(ArgoField.CV_VISIT_PHASE, CarrierVisitPhaseEnum.WORKING);
				})
				.throwIfError();

		sessionForYard1111()
				.invokeRunnable(() -> {
					// false makes both tandem WIs non-definite, which allows the handler to redeck
					// them.
					planTandemDischargeMoves(wiGkeys, false);
				})
				.throwIfError();

		String[]     unitsToDischarge   = new String[]{UNIT1, UNIT2};
		LocPosition[] wiToPosition = new LocPosition[1];

		for (int i = 0; i < unitsToDischarge.length; i++) {
			int finalI = i;

			BentoNode[] testNode = new BentoNode[1];
			sessionForYard1111()
					.invokeRunnable(() -> {
										// The to-position captured each round is the one from the
										// first WI's key, read before that round's bento is
										// processed.
										wiToPosition[0] = WorkInstruction.hydrate(wiGkeys[0][0]).getWiToPosition();
										testNode[0] = BentoTestUtils.createTestBentoForTandemDischargeToApron(QC_ID1, CV_ID, unitsToDischarge[finalI]);
										LogUtils.forceLogAtDebug(LOGGER, "Testing parse with bento message: " + testNode[0]);
									}
					)
					.throwIfError();

			assertNotNull("Test bento node is null!", testNode[0]);

			BentoNode[] testResponseNode = {new BentoNode()};

			sessionForYard1111()
					.invokeRunnable(() -> {
						processDischargeBento(testNode, testResponseNode);
					})
					.throwIfError();

			sessionForYard1111()
					.invokeRunnable(() -> {

						WorkInstruction wi                   = WorkInstruction.hydrate(wiGkeys[0][finalI]);
						LocPosition     wiUpdatedToPosition  = wi.getWiToPosition();
						assertEquals("Unexpected move stage after discharge bento processing",
									 WiMoveStageEnum.CARRY_READY, wi.getWiMoveStage());
						assertNotNull("Unexpected actual sequence after discharge bento processing",
									  wi.getWiActualSequence());
						assertEquals("Unit's lastKnownPosition has not been updated to the expect value.", APRON_BLOCK_ID,
									 wi.getWiUfv().getUfvLastKnownPosition().getPosSlot());

						// assertNotSame compares references, so it requires the WI's to-position
						// read in this session to be a different LocPosition object from the one
						// captured earlier.
						assertNotSame("WI to position is not updated.", wiToPosition[0], wiUpdatedToPosition);
					})
					.throwIfError();
		}
	}

	/**
	 * Tandem discharge to transfer-point stacks. Unit i is set down on the i-th ABM_STACK of
	 * QC_ID1's transfer zone, so the zone needs at least two such stacks.
	 */
	public void testTandemDischargeToBackreachBentoProcessingInN4() throws BizViolation {
		LocPosition[]	originalPlannedPosition = new LocPosition[2];
		Serializable[][] wiGkeys				= new Serializable[1][];

		sessionForYard1111().invokeRunnable(() -> {
									prepareQcAndBlocks();
								})
				.throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			CarrierVisit cv = CarrierVisit.findCarrierVisit(ContextHelper.getThreadFacility(), LocTypeEnum.VESSEL,
															CV_ID);
			assertNotNull(cv);
			cv.setFieldValue(ArgoField.CV_VISIT_PHASE, CarrierVisitPhaseEnum.WORKING);
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
									planTandemDischargeMoves(wiGkeys, true);
								})
				.throwIfError();

		String[] unitsToDischarge           = new String[]{UNIT1, UNIT2};
		String[] expectedDischargePositions = new String[2];
		for (int i = 0; i < unitsToDischarge.length; i++) {
			int finalI = i;

			BentoNode[] testNode = new BentoNode[1];

			sessionForYard1111()
					.invokeRunnable(() -> {
										originalPlannedPosition[finalI] = WorkInstruction.hydrate(wiGkeys[0][finalI]).getWiToPosition();
										ArgoYardUtils argoYardUtils = (ArgoYardUtils) Roastery.getBean("argoYardUtils");
										Serializable qcTZBlockGkey = argoYardUtils.getQcTransferZoneBlockGkey(QC_ID1);
										StackBlock qcTZ = StackBlock.hydrate(qcTZBlockGkey);
										List<AbstractBin> qcTPs = qcTZ.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
										// With no fallback here, qcTPs.get(finalI) throws if the
										// zone has fewer than finalI + 1 stacks. The name is saved
										// as that unit's expected last known slot.
										String dischargePosition = qcTPs.get(finalI).getAbnName();
										expectedDischargePositions[finalI] = dischargePosition;

										testNode[0] = BentoTestUtils.createTestBentoForTandemDischargeToBackreach(QC_ID1, CV_ID, unitsToDischarge[finalI], dischargePosition);
										LogUtils.forceLogAtDebug(LOGGER, "Testing parse with bento message: " + testNode[0]);
									}
					)
					.throwIfError();

			assertNotNull("Test bento node is null!", testNode[0]);

			BentoNode[] testResponseNode = {new BentoNode()};

			//Test handing of request when wis are definite
			sessionForYard1111()
					.invokeRunnable(() -> {
						processDischargeBento(testNode, testResponseNode);
					})
					.throwIfError();

			sessionForYard1111()
					.invokeRunnable(() -> {
						WorkInstruction wi = WorkInstruction.hydrate(wiGkeys[0][finalI]);
						assertEquals("Unexpected move stage after discharge bento processing",
									 WiMoveStageEnum.CARRY_READY, wi.getWiMoveStage());
						assertNotNull("Unexpected actual sequence after discharge bento processing",
									  wi.getWiActualSequence());
						// The last known slot must be the stack name chosen for this unit in this
						// round.
						assertEquals("Unit's lastKnownPosition has not been updated to the expect value.", expectedDischargePositions[finalI],
									 wi.getWiUfv().getUfvLastKnownPosition().getPosSlot());

						assertTrue("Unexpected planned position.", originalPlannedPosition[finalI].isSamePosition(wi.getWiToPosition()));
					})
					.throwIfError();
		}
	}

	/**
	 * Processes each request bento in order with one shared handler. Each response goes into the
	 * slot with the same index, and every result must be zero. The response array must be at least
	 * as long as the request array, or the store throws ArrayIndexOutOfBoundsException.
	 */
	private void processDischargeBento(BentoNode[] inTestNode, BentoNode[] inTestResponseNode) throws BizViolation {
		VesselDischargeMessageHandler dischargeMessageHandler = new TestVesselDischargeMessageHandler();

		for (int i = 0; i < inTestNode.length; i++) {
			// Each bento is wrapped with the value 1 and processed against the thread's yard. A
			// nonzero result stops the loop at that bento.
			Message msg = getBentoHelper().wrapBentoInMessage(inTestNode[i], 1);
			msg = dischargeMessageHandler.processMessage(msg,  ContextHelper.getThreadYard());
			inTestResponseNode[i] = getBentoHelper().extractBentoFromMessage(msg);
			final int result = inTestResponseNode[i].getInteger("result");
			assertEquals("Unexpected result on processing bento node " +
								 		inTestNode, 0, result);
		}
	}

	/**
	 * Creates the shared setup the planning tests need. It must run inside a yard session, and
	 * every caller here wraps it in sessionForYard1111.
	 */
	private void prepareQcAndBlocks() {
		// initQcChe must return a CHE, or the setup stops before any block is created.
		Che qcChe = ControlTestUtils.initQcChe(QC_ID1, QCTP1);

		assertNotNull(qcChe);
		ControlTestUtils.initAscBlock("01ASC");
		// The EQPC logical block and the apron block named APRON_BLOCK_ID are found or created, so
		// running this repeatedly does not fail on duplicates.
		YardTestUtils.findOrCreateLogicalBlock("EQPC", YardBlockPurposeEnum.EQPC);
		YardTestUtils.findOrCreateLogicalBlock(APRON_BLOCK_ID, YardBlockPurposeEnum.APRN);

		ControlLoadDischargeTestUtils.createTestVesselVisit(CV_ID, VESSEL_CLASS_ID, LINE_ID);
	}

	/**
	 * Two units are planned on twin-capable positions but carried by AGV01 under an "unplanned
	 * twin" bento. Both planned positions must survive processing.
	 */
	public void testUnplannedTwinDischargeToAgvsBentoProcessingInN4() throws BizViolation {
		LocPosition[]	originalPlannedPosition = new LocPosition[2];
		Long[]			wiGkeys					= new Long[2];

		sessionForYard1111()
							.invokeRunnable(() -> {
												// Any units and equipment left from earlier runs are
												// purged. The flush pushes the unit deletions to the
												// database before the equipment they use is purged.
												InventoryTestUtils.purgeUnitsByEqId(UNIT1_20);
												flushHibernate();
												InventoryTestUtils.purgeEquipment(UNIT1_20);

												InventoryTestUtils.purgeUnitsByEqId(UNIT2_20);
												flushHibernate();
												InventoryTestUtils.purgeEquipment(UNIT2_20);

											}
							)
				.throwIfError();


		sessionForYard1111()
							.invokeRunnable(() -> {
												prepareQcAndBlocks();
												// Both units are created on the test vessel at
												// different slots, after the crane, blocks and visit
												// exist.
												ControlTestUtils.createUnitOnVessel(UNIT1_20, ISO_CODE_20, CV_ID, "050382");
												ControlTestUtils.createUnitOnVessel(UNIT2_20, ISO_CODE_20, CV_ID, "070382");
											}
							)
				.throwIfError();

		sessionForYard1111()
							.invokeRunnable(() -> ControlTestUtils.initAgvChe("AGV01"))
				.throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			CarrierVisit cv = CarrierVisit.findCarrierVisit(ContextHelper.getThreadFacility(), LocTypeEnum.VESSEL,
															CV_ID);
			assertNotNull(cv);
			cv.setFieldValue(ArgoField.CV_VISIT_PHASE, CarrierVisitPhaseEnum.WORKING);
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {

									// The fifth argument, false, is passed to UnitPlanDetails for
									// both single discharge plans. Each plan sends its unit from
									// its vessel slot to the yard position shown.
									ControlLoadDischargeTestUtils.UnitPlanDetails unitPlanDetails1 =
										new ControlLoadDischargeTestUtils.UnitPlanDetails(UNIT1_20, ISO_CODE_20, "050382", "010281.1", false);

									ControlLoadDischargeTestUtils.UnitPlanDetails unitPlanDetails2 =
										new ControlLoadDischargeTestUtils.UnitPlanDetails(UNIT2_20, ISO_CODE_20, "070382", "010324.1", false);

									WorkInstruction wi1 = ControlLoadDischargeTestUtils.planUnitDsch(CV_ID, QC_ID1, unitPlanDetails1);
									// Both WIs are definite, so the planned positions captured
									// next must be kept. Their keys are stored for the check
									// session.
									wi1.updateIsDefiniteMove(true);
									originalPlannedPosition[0] = wi1.getWiToPosition();
									wiGkeys[0] = wi1.getWiGkey();

									WorkInstruction wi2 = ControlLoadDischargeTestUtils.planUnitDsch(CV_ID, QC_ID1, unitPlanDetails2);
									wi2.updateIsDefiniteMove(true);
									originalPlannedPosition[1] = wi2.getWiToPosition();
									wiGkeys[1] = wi2.getWiGkey();
								})
				.throwIfError();

		BentoNode[] testNode = new BentoNode[1];

		sessionForYard1111()
				.invokeRunnable(() -> {
					// A single bento carries both units, names AGV01 as the vehicle, and is
					// processed once.
					testNode[0] = BentoTestUtils.createTestBentoForUnplannedTwinDischargeToApron(QC_ID1, CV_ID, UNIT1_20, UNIT2_20, "AGV01");
					LogUtils.forceLogAtDebug(LOGGER, "Testing parse with bento message: " + testNode[0]);
				})
				.throwIfError();

		assertNotNull("Test bento node is null!", testNode[0]);

		BentoNode[] testResponseNode = {new BentoNode()};

		//Test handing of request when wis are definite
		sessionForYard1111()
				.invokeRunnable(() -> {
					VesselDischargeMessageHandler dischargeMessageHandler =
							new TestVesselDischargeMessageHandler();
					Message msg = getBentoHelper().wrapBentoInMessage(testNode[0], 1);
					msg = dischargeMessageHandler.processMessage(msg, ContextHelper.getThreadYard());
					testResponseNode[0] = getBentoHelper().extractBentoFromMessage(msg);
					final int result = testResponseNode[0].getInteger("result");
					assertEquals("Unexpected result on processing bento node " +
										 testNode, 0, result);
				})
				.throwIfError();

		sessionForYard1111()
				.invokeRunnable(() -> {
					// Each WI is found again by its saved key, and must still match the position
					// captured when it was planned.
					assertTrue("Unexpected planned position.", originalPlannedPosition[0].isSamePosition(WorkInstruction.hydrate(wiGkeys[0]).getWiToPosition()));
					assertTrue("Unexpected planned position.", originalPlannedPosition[1].isSamePosition(WorkInstruction.hydrate(wiGkeys[1]).getWiToPosition()));
				})
				.throwIfError();
	}

	/**
	 * Tandem WIs are planned, but the bento sent names only UNIT1 on "AGV01" and is built here
	 * with getBentoNodeForElements. Neither WI's planned position may change.
	 */
	public void testTandemDischargeNoRedeck()  {
		LocPosition[]	originalPlannedPosition = new LocPosition[2];
		Serializable[][] wiGkeys				= new Serializable[1][];

		sessionForYard1111().
									invokeRunnable(() -> {
										prepareQcAndBlocks();
									})
							.throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			CarrierVisit cv = CarrierVisit.findCarrierVisit(ContextHelper.getThreadFacility(), LocTypeEnum.VESSEL,
															CV_ID);
			assertNotNull(cv);
			cv.setFieldValue(ArgoField.CV_VISIT_PHASE, CarrierVisitPhaseEnum.WORKING);
		}).throwIfError();

		sessionForYard1111()
								.invokeRunnable(() -> {
													planTandemDischargeMoves(wiGkeys, true);

													originalPlannedPosition[0] = WorkInstruction.hydrate(wiGkeys[0][0]).getWiToPosition();
													originalPlannedPosition[1] = WorkInstruction.hydrate(wiGkeys[0][1]).getWiToPosition();
												})
				.throwIfError();

		sessionForYard1111().
									invokeRunnable(() -> {
										// The map's only entry pairs UNIT1 with "AGV01", so the
										// bento gets a single eventSubject with both the equipment
										// and the CHE.
										Map<String, Object> unitMap = new HashedMap();
										unitMap.put(UNIT1, AGV_PREFIX + "1");
										BentoNode[] requestBentos = {getBentoNodeForElements(QC_ID1, CV_ID, LiftModeEnum.TANDEM, unitMap)};

										BentoNode[] responseBentos = {new BentoNode()};
										// processDischargeBento is wrapped in a try, so a
										// BizViolation it raises becomes a test failure carrying
										// the violation's message.
										try {
											processDischargeBento(requestBentos, responseBentos);
										} catch (BizViolation inBizViolation) {
											fail(inBizViolation.getMessage());
										}
									})
							.throwIfError();

		sessionForYard1111().
									invokeRunnable(() -> {

										// Both planned positions are compared, including UNIT2's,
										// which the bento never mentioned.
										assertTrue("Unexpected planned position.", originalPlannedPosition[0].isSamePosition(WorkInstruction.hydrate(wiGkeys[0][0]).getWiToPosition()));
										assertTrue("Unexpected planned position.", originalPlannedPosition[1].isSamePosition(WorkInstruction.hydrate(wiGkeys[0][1]).getWiToPosition()));

									})
							.throwIfError();
	}

	/**
	 * Builds a base discharge bento for the crane, visit and lift mode, then adds one eventSubject
	 * under "eventSubjects" per map entry. Every subject gets the key as "eventEquipment". Only a
	 * non-blank String value is added as "eventChe". A blank string is logged as an error, and any
	 * other value type is skipped without a CHE.
	 */
	private static BentoNode getBentoNodeForElements(String inQcName, String inCvId, LiftModeEnum inLiftModeEnum,
													 Map<String, Object> inUnitDischargeMap) {

		BentoNode testNode =
			BentoTestUtils.createBaseDischargeBentoNode(inQcName, inCvId, inLiftModeEnum);
		BentoNode eventSubjects = testNode.addNewChildNode("eventSubjects");

		// Subjects follow the map's iteration order. Callers here pass a single entry, so the
		// order does not matter for them.
		for (Map.Entry<String, Object> entry : inUnitDischargeMap.entrySet()) {
			BentoNode eventSubjectUnit = eventSubjects.addNewChildNode("eventSubject");

			// Add EQ ID
			eventSubjectUnit.addString("eventEquipment", entry.getKey());
			Object dischargeLocation = entry.getValue();
			// Only String values continue past this test. A LocPosition or any other non-String
			// value leaves the subject with equipment only.
			if (dischargeLocation instanceof LocPosition || !(dischargeLocation instanceof String)) {
				continue;
			}
			String dischargeLocationString = (String) dischargeLocation;
			// Example: the entry (UNIT1, "AGV01") adds eventChe "AGV01". An entry (UNIT1, " ") is
			// blank, so it logs an error and adds no CHE.
			if (StringUtils.isNotBlank(dischargeLocationString)) {
				// Add CHE name.
				eventSubjectUnit.addString("eventChe", (String) entry.getValue());
			} else {
				LOGGER.error("Found an invalid discharge location for unit " + entry.getKey());
			}
		}
		return testNode;
	}

	/**
	 * Tandem discharge onto two AGVs. Round 0 sends UNIT1 on AGV01 and round 1 sends UNIT2 on
	 * AGV02, and each WI must get an actual sequence.
	 */
	public void testTandemDischargeToAgvsBentoProcessingInN4() throws BizViolation {
		Serializable[][] wiGkeys = new Serializable[1][];

		sessionForYard1111().
									invokeRunnable(() -> {
										prepareQcAndBlocks();
									})
							.throwIfError();

		sessionForYard1111().
									invokeRunnable(() -> {
										// Both AGVs are created before any bento names them.
										ControlTestUtils.initAgvChe("AGV01");
										ControlTestUtils.initAgvChe("AGV02");
									})
							.throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			CarrierVisit cv = CarrierVisit.findCarrierVisit(ContextHelper.getThreadFacility(), LocTypeEnum.VESSEL,
															CV_ID);
			assertNotNull(cv);
			cv.setFieldValue(ArgoField.CV_VISIT_PHASE, CarrierVisitPhaseEnum.WORKING);
		}).throwIfError();

		sessionForYard1111().
									invokeRunnable(() -> {
										planTandemDischargeMoves(wiGkeys, true);
									})
							.throwIfError();

		String[] unitsToDischarge = new String[]{UNIT1, UNIT2};
		for (int i = 0; i < unitsToDischarge.length; i++) {
			int finalI = i;

			BentoNode[] testNode = new BentoNode[1];
			sessionForYard1111().
										invokeRunnable(() -> {
											// AGV_PREFIX + (finalI + 1) pairs round 0 with "AGV01"
											// and round 1 with "AGV02", matching the CHEs created
											// above.
											testNode[0] = BentoTestUtils.createTestBentoForTandemDischargeToAgv(QC_ID1, CV_ID, unitsToDischarge[finalI],
																												 AGV_PREFIX + (finalI + 1));
											LogUtils.forceLogAtDebug(LOGGER, "Testing parse with bento message: " + testNode[0]);
										})
								.throwIfError();

			assertNotNull("Test bento node is null!", testNode[0]);

			BentoNode[] testResponseNode = {new BentoNode()};

			sessionForYard1111().
										invokeRunnable(() -> {
											processDischargeBento(testNode, testResponseNode);
										})
								.throwIfError();


			sessionForYard1111().
										invokeRunnable(() -> {
											WorkInstruction wi = WorkInstruction.hydrate(wiGkeys[0][finalI]);
											assertNotNull("Unexpected actual sequence after discharge bento processing",
														  wi.getWiActualSequence());
										})
								.throwIfError();
		}
	}


	/**
	 * Plans a tandem discharge of UNIT1 and UNIT2 from their vessel slots to the yard positions
	 * shown. The returned WI key array is written into inOutWiGkeys[0], and both WIs get the given
	 * definite flag. It must run inside a yard session, because it hydrates and updates the WIs.
	 */
	private void planTandemDischargeMoves(Serializable[][] inOutWiGkeys, boolean inDefinitiveMove) throws BizViolation {
		ControlLoadDischargeTestUtils.UnitPlanDetails unitPlanDetails1 =
			new ControlLoadDischargeTestUtils.UnitPlanDetails(UNIT1, "050382", "010281.1", true);
		ControlLoadDischargeTestUtils.UnitPlanDetails unitPlanDetails2 =
			new ControlLoadDischargeTestUtils.UnitPlanDetails(UNIT2, "070382", "010324.1", true);
		// The array returned by planTandemDisch is stored in slot 0 of the caller's holder. Index
		// 0 is then UNIT1's WI and index 1 is UNIT2's WI, matching the order of the plan details.
		inOutWiGkeys[0] = ControlLoadDischargeTestUtils.planTandemDisch(CV_ID, QC_ID1, unitPlanDetails1,
																		unitPlanDetails2);

		WorkInstruction wi1 = WorkInstruction.hydrate(inOutWiGkeys[0][0]);
		wi1.updateIsDefiniteMove(inDefinitiveMove);
		WorkInstruction wi2 = WorkInstruction.hydrate(inOutWiGkeys[0][1]);
		wi2.updateIsDefiniteMove(inDefinitiveMove);
	}

	/**
	 * Twin counterpart of planTandemDischargeMoves. It uses planTwinDsch and passes false as the
	 * fourth UnitPlanDetails argument instead of true.
	 */
	private void planTwinDischargeMoves(Serializable[][] inWiGkeys, boolean inDefinitiveMove) throws BizViolation {
		ControlLoadDischargeTestUtils.UnitPlanDetails unitPlanDetails1 =
				new ControlLoadDischargeTestUtils.UnitPlanDetails(UNIT1, "050382", "010281.1", false);
		ControlLoadDischargeTestUtils.UnitPlanDetails unitPlanDetails2 =
				new ControlLoadDischargeTestUtils.UnitPlanDetails(UNIT2, "070382", "010324.1", false);
		inWiGkeys[0] = ControlLoadDischargeTestUtils.planTwinDsch(CV_ID, QC_ID1, unitPlanDetails1, unitPlanDetails2);

		WorkInstruction wi1 = WorkInstruction.hydrate(inWiGkeys[0][0]);
		wi1.updateIsDefiniteMove(inDefinitiveMove);
		WorkInstruction wi2 = WorkInstruction.hydrate(inWiGkeys[0][1]);
		wi2.updateIsDefiniteMove(inDefinitiveMove);
	}


	/**
	 * Quad discharge onto two AGVs, two units per bento. Round 0 sends UNIT1_20 and UNIT2_20 on
	 * AGV01, and round 2 sends UNIT3_20 and UNIT4_20 on AGV03.
	 */
	public void testQuadDischargeToAgvsBentoProcessingInN4() throws BizViolation {
		Serializable[][] wiGkeys = new Serializable[1][];


		sessionForYard1111().
									invokeRunnable(() -> {
										prepareQcAndBlocks();
									})
							.throwIfError();

		sessionForYard1111().
									invokeRunnable(() -> {
										// AGV01 and AGV03 are created because the vehicle name is
										// built from the first index of each pair: 0 + 1 and 2 +
										// 1.
										ControlTestUtils.initAgvChe("AGV01");
										ControlTestUtils.initAgvChe("AGV03");
									})
							.throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			CarrierVisit cv = CarrierVisit.findCarrierVisit(ContextHelper.getThreadFacility(), LocTypeEnum.VESSEL,
															CV_ID);
			assertNotNull(cv);
			cv.setFieldValue(ArgoField.CV_VISIT_PHASE, CarrierVisitPhaseEnum.WORKING);
		}).throwIfError();

		// A generic array cannot be created directly, so a raw Map array of length one holds the
		// gkey-to-position map that the planning lambda returns.
		Map<Serializable, LocPosition>[] expectedPlannedPositions = new Map[]{new HashMap<>()};
		sessionForYard1111().
									invokeRunnable(() -> {
										expectedPlannedPositions[0] = planQuadDischargeMoves(wiGkeys, true);
									})
							.throwIfError();

		String[] unitsToDischarge = new String[]{UNIT1_20, UNIT2_20, UNIT3_20, UNIT4_20};
		// The loop steps by two, so finalI is the index of the first unit in a pair and finalI + 1
		// is its partner.
		for (int i = 0; i < unitsToDischarge.length; i = i + 2) {

			int finalI = i;

			BentoNode[] testNode = new BentoNode[1];
			sessionForYard1111().
										invokeRunnable(() -> {
											testNode[0] = BentoTestUtils.createTestBentoForQuadDischargeToAgv(QC_ID1, CV_ID, unitsToDischarge[finalI],
																											  unitsToDischarge[finalI + 1],
																											  AGV_PREFIX + (finalI + 1));
											LogUtils.forceLogAtDebug(LOGGER, "Testing parse with bento message: " + testNode[0]);
										})
								.throwIfError();

			assertNotNull("Test bento node is null!", testNode[0]);

			BentoNode[] testResponseNode = {new BentoNode()};

			sessionForYard1111().
										invokeRunnable(() -> {
											processDischargeBento(testNode, testResponseNode);
										})
								.throwIfError();


			sessionForYard1111().
										invokeRunnable(() -> {
											WorkInstruction wi  = WorkInstruction.hydrate(wiGkeys[0][finalI]);
											WorkInstruction wi2 = WorkInstruction.hydrate(wiGkeys[0][finalI + 1]);

											assertNotNull("Unexpected actual sequence after discharge bento processing",
														  wi.getWiActualSequence());
											assertNotNull("Unexpected actual sequence after discharge bento processing",
														  wi2.getWiActualSequence());

											// Each WI's position is checked against the position
											// recorded under its own key when it was planned, not
											// against a position captured in this round.
											assertTrue("Unexpected planned position.", expectedPlannedPositions[0].get(wiGkeys[0][finalI]).isSamePosition(wi.getWiToPosition()));
											assertTrue("Unexpected planned position.", expectedPlannedPositions[0].get(wiGkeys[0][finalI + 1]).isSamePosition(wi2.getWiToPosition()));
										})
								.throwIfError();
		}
	}

	/**
	 * Quad discharge to the apron with definite moves. Both units of each pair must reach
	 * CARRY_READY with sequences, report the apron as their last known slot, and keep their
	 * planned positions.
	 */
	public void testQuadDischargeToApronBentoProcessingInN4() throws BizViolation {
		Serializable[][] wiGkeys = new Serializable[1][];


		sessionForYard1111().
									invokeRunnable(() -> {
										prepareQcAndBlocks();
									})
							.throwIfError();

		sessionForYard1111().
									invokeRunnable(() -> {
										ControlTestUtils.initAgvChe("AGV01");
										ControlTestUtils.initAgvChe("AGV03");
									})
							.throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			CarrierVisit cv = CarrierVisit.findCarrierVisit(ContextHelper.getThreadFacility(), LocTypeEnum.VESSEL,
															CV_ID);
			assertNotNull(cv);
			cv.setFieldValue(ArgoField.CV_VISIT_PHASE, CarrierVisitPhaseEnum.WORKING);
		}).throwIfError();

		Map<Serializable, LocPosition>[] expectedPlannedPositions = new Map[]{new HashMap<>()};
		sessionForYard1111().
									invokeRunnable(() -> {
										expectedPlannedPositions[0] = planQuadDischargeMoves(wiGkeys, true);
									})
							.throwIfError();

		String[] unitsToDischarge = new String[]{UNIT1_20, UNIT2_20, UNIT3_20, UNIT4_20};
		for (int i = 0; i < unitsToDischarge.length; i = i + 2) {

			int finalI = i;

			BentoNode[] testNode = new BentoNode[1];
			sessionForYard1111().
										invokeRunnable(() -> {
											testNode[0] = BentoTestUtils.createTestBentoForQuadDischargeToApron(QC_ID1, CV_ID, unitsToDischarge[finalI],
																												unitsToDischarge[finalI + 1]);
											LogUtils.forceLogAtDebug(LOGGER, "Testing parse with bento message: " + testNode[0]);
										})
								.throwIfError();

			assertNotNull("Test bento node is null!", testNode[0]);

			// Two response holders are supplied although the request array holds one bento.
			// processDischargeBento only fills as many as there are requests.
			BentoNode[] testResponseNode = {new BentoNode(), new BentoNode()};

			sessionForYard1111().
										invokeRunnable(() -> {
											processDischargeBento(testNode, testResponseNode);
										})
								.throwIfError();


			sessionForYard1111().
										invokeRunnable(() -> {
											WorkInstruction wi  = WorkInstruction.hydrate(wiGkeys[0][finalI]);
											WorkInstruction wi2 = WorkInstruction.hydrate(wiGkeys[0][finalI + 1]);

											assertEquals("Unexpected move stage after discharge bento processing",
														 WiMoveStageEnum.CARRY_READY, wi.getWiMoveStage());
											assertEquals("Unexpected move stage after discharge bento processing",
														 WiMoveStageEnum.CARRY_READY, wi2.getWiMoveStage());

											assertNotNull("Unexpected actual sequence after discharge bento processing",
														  wi.getWiActualSequence());
											assertNotNull("Unexpected actual sequence after discharge bento processing",
														  wi2.getWiActualSequence());
											// Both units of the pair must show the apron block
											// name as their last known slot.
											assertEquals("Unit's lastKnownPosition has not been updated to the expect value.", APRON_BLOCK_ID,
														 wi.getWiUfv().getUfvLastKnownPosition().getPosSlot());
											assertEquals("Unit's lastKnownPosition has not been updated to the expect value.", APRON_BLOCK_ID,
														 wi2.getWiUfv().getUfvLastKnownPosition().getPosSlot());

											assertTrue("Unexpected planned position.", expectedPlannedPositions[0].get(wiGkeys[0][finalI]).isSamePosition(wi.getWiToPosition()));
											assertTrue("Unexpected planned position.", expectedPlannedPositions[0].get(wiGkeys[0][finalI + 1]).isSamePosition(wi2.getWiToPosition()));
										})
								.throwIfError();
		}
	}

	/**
	 * Quad discharge to transfer-point stacks. In each round, the pair is set down on the first
	 * and second ABM_STACK of QC_ID1's transfer zone, so the same two stack names are expected in
	 * both rounds.
	 */
	public void testQuadDischargeToBackreachBentoProcessingInN4() throws BizViolation {
		Serializable[][] wiGkeys = new Serializable[1][];

		final String[] expectedDischargePositions = new String[4];

		sessionForYard1111().
									invokeRunnable(() -> {
										prepareQcAndBlocks();
									})
							.throwIfError();

		sessionForYard1111().
									invokeRunnable(() -> {
										ControlTestUtils.initAgvChe("AGV01");
										ControlTestUtils.initAgvChe("AGV03");
									})
							.throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			CarrierVisit cv = CarrierVisit.findCarrierVisit(ContextHelper.getThreadFacility(), LocTypeEnum.VESSEL,
															CV_ID);
			assertNotNull(cv);
			cv.setFieldValue(ArgoField.CV_VISIT_PHASE, CarrierVisitPhaseEnum.WORKING);
		}).throwIfError();

		Map<Serializable, LocPosition>[] expectedPlannedPositions = new Map[]{new HashMap<>()};
		sessionForYard1111().
									invokeRunnable(() -> {
										expectedPlannedPositions[0] = planQuadDischargeMoves(wiGkeys, true);
									})
							.throwIfError();

		// The transfer-zone key is looked up once. Each round hydrates the block again from that
		// key in its own session.
		Serializable[] qcTZBlockGkey = new Serializable[1];
		sessionForYard1111().
									invokeRunnable(() -> {
										ArgoYardUtils argoYardUtils = (ArgoYardUtils) Roastery.getBean("argoYardUtils");
										qcTZBlockGkey[0] = argoYardUtils.getQcTransferZoneBlockGkey(QC_ID1);
									})
							.throwIfError();

		String[] unitsToDischarge = new String[]{UNIT1_20, UNIT2_20, UNIT3_20, UNIT4_20};
		for (int i = 0; i < unitsToDischarge.length; i = i + 2) {

			int finalI = i;

			BentoNode[] testNode = new BentoNode[1];
			sessionForYard1111().
										invokeRunnable(() -> {
											StackBlock qcTZ = StackBlock.hydrate(qcTZBlockGkey[0]);
											List<AbstractBin> qcTPs = qcTZ.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
											// No fallback to the zone name: the zone must have at
											// least two ABM_STACK descendants, or get(0) or get(1)
											// throws. The names go into expectedDischargePositions
											// at finalI and finalI + 1.
											String dischargePosition = qcTPs.get(0).getAbnName();
											expectedDischargePositions[finalI] = dischargePosition;
											String dischargePosition2 = qcTPs.get(1).getAbnName();
											expectedDischargePositions[finalI + 1] = dischargePosition2;
											testNode[0] = BentoTestUtils.createTestBentoForQuadDischargeToBackreach(QC_ID1, CV_ID, unitsToDischarge[finalI],
																													unitsToDischarge[finalI + 1], dischargePosition,
																													dischargePosition2);
											LogUtils.forceLogAtDebug(LOGGER, "Testing parse with bento message: " + testNode[0]);
										})
								.throwIfError();

			assertNotNull("Test bento node is null!", testNode[0]);

			BentoNode[] testResponseNode = {new BentoNode(), new BentoNode()};

			sessionForYard1111().
										invokeRunnable(() -> {
											processDischargeBento(testNode, testResponseNode);
										})
								.throwIfError();


			sessionForYard1111().
										invokeRunnable(() -> {
											WorkInstruction wi  = WorkInstruction.hydrate(wiGkeys[0][finalI]);
											WorkInstruction wi2 = WorkInstruction.hydrate(wiGkeys[0][finalI + 1]);

											assertEquals("Unexpected move stage after discharge bento processing",
														 WiMoveStageEnum.CARRY_READY, wi.getWiMoveStage());
											assertEquals("Unexpected move stage after discharge bento processing",
														 WiMoveStageEnum.CARRY_READY, wi2.getWiMoveStage());

											assertNotNull("Unexpected actual sequence after discharge bento processing",
														  wi.getWiActualSequence());
											assertNotNull("Unexpected actual sequence after discharge bento processing",
														  wi2.getWiActualSequence());
											// Each unit's last known slot must be the stack name
											// recorded for its index in this round.
											assertEquals("Unit's lastKnownPosition has not been updated to the expect value.", expectedDischargePositions[finalI],
														 wi.getWiUfv().getUfvLastKnownPosition().getPosSlot());
											assertEquals("Unit's lastKnownPosition has not been updated to the expect value.", expectedDischargePositions[finalI + 1],
														 wi2.getWiUfv().getUfvLastKnownPosition().getPosSlot());

											assertTrue("Unexpected planned position.", expectedPlannedPositions[0].get(wiGkeys[0][finalI]).isSamePosition(wi.getWiToPosition()));
											assertTrue("Unexpected planned position.", expectedPlannedPositions[0].get(wiGkeys[0][finalI + 1]).isSamePosition(wi2.getWiToPosition()));
										})
								.throwIfError();
		}
	}

	/**
	 * Quad discharge to the apron with non-definite moves. Units still reach CARRY_READY at the
	 * apron, but each WI's to-position must now differ from its planned one.
	 */
	public void testQuadDischargeToApronBentoProcessingInN4RequiringRedecking() throws BizViolation {
		Serializable[][] wiGkeys = new Serializable[1][];


		sessionForYard1111().
									invokeRunnable(() -> {
										prepareQcAndBlocks();
									})
							.throwIfError();

		sessionForYard1111().
									invokeRunnable(() -> {
										ControlTestUtils.initAgvChe("AGV01");
										ControlTestUtils.initAgvChe("AGV03");
									})
							.throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			CarrierVisit cv = CarrierVisit.findCarrierVisit(ContextHelper.getThreadFacility(), LocTypeEnum.VESSEL,
															CV_ID);
			assertNotNull(cv);
			cv.setFieldValue(ArgoField.CV_VISIT_PHASE, CarrierVisitPhaseEnum.WORKING);
		}).throwIfError();

		Map<Serializable, LocPosition>[] expectedPlannedPositions = new Map[]{new HashMap<>()};
		sessionForYard1111().
									invokeRunnable(() -> {
										// false makes all four WIs non-definite, allowing the
										// handler to redeck them.
										expectedPlannedPositions[0] = planQuadDischargeMoves(wiGkeys, false);
									})
							.throwIfError();

		String[] unitsToDischarge = new String[]{UNIT1_20, UNIT2_20, UNIT3_20, UNIT4_20};
		for (int i = 0; i < unitsToDischarge.length; i = i + 2) {

			int finalI = i;

			BentoNode[] testNode = new BentoNode[1];
			sessionForYard1111().
										invokeRunnable(() -> {
											testNode[0] = BentoTestUtils.createTestBentoForQuadDischargeToApron(QC_ID1, CV_ID, unitsToDischarge[finalI],
																												unitsToDischarge[finalI + 1]);
											LogUtils.forceLogAtDebug(LOGGER, "Testing parse with bento message: " + testNode[0]);
										})
								.throwIfError();

			assertNotNull("Test bento node is null!", testNode[0]);

			BentoNode[] testResponseNode = {new BentoNode()};

			sessionForYard1111().
										invokeRunnable(() -> {
											processDischargeBento(testNode, testResponseNode);
										})
								.throwIfError();


			sessionForYard1111().
										invokeRunnable(() -> {
											WorkInstruction wi  = WorkInstruction.hydrate(wiGkeys[0][finalI]);
											WorkInstruction wi2 = WorkInstruction.hydrate(wiGkeys[0][finalI + 1]);

											assertEquals("Unexpected move stage after discharge bento processing",
														 WiMoveStageEnum.CARRY_READY, wi.getWiMoveStage());
											assertEquals("Unexpected move stage after discharge bento processing",
														 WiMoveStageEnum.CARRY_READY, wi2.getWiMoveStage());

											assertNotNull("Unexpected actual sequence after discharge bento processing",
														  wi.getWiActualSequence());
											assertNotNull("Unexpected actual sequence after discharge bento processing",
														  wi2.getWiActualSequence());
											assertEquals("Unit's lastKnownPosition has not been updated to the expect value.", APRON_BLOCK_ID,
														 wi.getWiUfv().getUfvLastKnownPosition().getPosSlot());
											assertEquals("Unit's lastKnownPosition has not been updated to the expect value.", APRON_BLOCK_ID,
														 wi2.getWiUfv().getUfvLastKnownPosition().getPosSlot());

											// Both positions are logged before the negative
											// asserts, so a failure shows which positions were
											// compared.
											LogUtils.forceLogAtDebug(LOGGER, "For WI(0), Expected position is " + expectedPlannedPositions[0].get(wiGkeys[0][finalI]) +
													" and actual position is " + wi.getWiToPosition());
											LogUtils.forceLogAtDebug(LOGGER, "For WI(1), Expected position is " + expectedPlannedPositions[0].get(wiGkeys[0][finalI + 1]) +
													" and actual position is " + wi2.getWiToPosition());

											// The assert passes only when isSamePosition reports a
											// difference from the position recorded at planning.
											assertTrue("Unexpected planned position.", !expectedPlannedPositions[0].get(wiGkeys[0][finalI]).isSamePosition(wi.getWiToPosition()));
											assertTrue("Unexpected planned position.", !expectedPlannedPositions[0].get(wiGkeys[0][finalI + 1]).isSamePosition(wi2.getWiToPosition()));
										})
								.throwIfError();
		}
	}

	/**
	 * Three units planned as a triplet (two 20s and a 40) are discharged to the apron by two
	 * bentos from one builder. All three WIs must reach CARRY_READY at the apron and keep their
	 * planned positions.
	 */
	public void testQuadDischargeToApronWithTwinsAndA40BentoProcessingInN4() throws BizViolation {
		// Long is used for the keys here because planTripletDischargeMoves takes a Long[][].
		Long[][] wiGkeys = new Long[1][];


		sessionForYard1111().
									invokeRunnable(() -> {
										prepareQcAndBlocks();
									})
							.throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			CarrierVisit cv = CarrierVisit.findCarrierVisit(ContextHelper.getThreadFacility(), LocTypeEnum.VESSEL,
															CV_ID);
			assertNotNull(cv);
			cv.setFieldValue(ArgoField.CV_VISIT_PHASE, CarrierVisitPhaseEnum.WORKING);
		}).throwIfError();

		Map<Serializable, LocPosition>[] expectedPlannedPositions = new Map[]{new HashMap<>()};
		sessionForYard1111().
									invokeRunnable(() -> {
										expectedPlannedPositions[0] = planTripletDischargeMoves(wiGkeys, true);
									})
							.throwIfError();

		String[]  unitsToDischarge = new String[]{UNIT1_20, UNIT2_20, UNIT3_40};
		BentoNode testNode[] = new BentoNode[2];

		sessionForYard1111().
									invokeRunnable(() -> {
										List<BentoNode> bentoNodes = BentoTestUtils.createTestBentosForQuadDischargeToApronWithTwinsAndA40(QC_ID1, CV_ID, unitsToDischarge[0], unitsToDischarge[1],
																																		   unitsToDischarge[2]);
										assertNotNull("Null bento list in test.", bentoNodes);
										// The builder must return exactly two bentos. Both are
										// sent through processDischargeBento in order within one
										// session.
										assertTrue("Unexpected number of bento nodes in test." , bentoNodes.size() == 2);
										testNode[0] = bentoNodes.get(0);
										testNode[1] = bentoNodes.get(1);
										LogUtils.forceLogAtDebug(LOGGER, "Testing parse with bento message: " + testNode[0]);
									})
							.throwIfError();

			assertNotNull("Test bento node is null!", testNode[0]);

			BentoNode[] testResponseNode = {new BentoNode(), new BentoNode()};

			sessionForYard1111().
										invokeRunnable(() -> {
											processDischargeBento(testNode, testResponseNode);
										})
								.throwIfError();


			sessionForYard1111().
										invokeRunnable(() -> {
											// The three WIs are indexed in the same order as the
											// units given to the triplet plan.
											WorkInstruction wi = WorkInstruction.hydrate(wiGkeys[0][0]);
											WorkInstruction wi2 = WorkInstruction.hydrate(wiGkeys[0][1]);
											WorkInstruction wi3 = WorkInstruction.hydrate(wiGkeys[0][2]);

											assertEquals("Unexpected move stage after discharge bento processing",
														 WiMoveStageEnum.CARRY_READY, wi.getWiMoveStage());
											assertEquals("Unexpected move stage after discharge bento processing",
														 WiMoveStageEnum.CARRY_READY, wi2.getWiMoveStage());
											assertEquals("Unexpected move stage after discharge bento processing",
														 WiMoveStageEnum.CARRY_READY, wi3.getWiMoveStage());

											assertNotNull("Unexpected actual sequence after discharge bento processing",
														  wi.getWiActualSequence());
											assertNotNull("Unexpected actual sequence after discharge bento processing",
														  wi2.getWiActualSequence());
											assertNotNull("Unexpected actual sequence after discharge bento processing",
														  wi3.getWiActualSequence());

											assertEquals("Unit's lastKnownPosition has not been updated to the expect value.", APRON_BLOCK_ID,
														 wi.getWiUfv().getUfvLastKnownPosition().getPosSlot());
											assertEquals("Unit's lastKnownPosition has not been updated to the expect value.", APRON_BLOCK_ID,
														 wi2.getWiUfv().getUfvLastKnownPosition().getPosSlot());
											assertEquals("Unit's lastKnownPosition has not been updated to the expect value.", APRON_BLOCK_ID,
														 wi3.getWiUfv().getUfvLastKnownPosition().getPosSlot());


											assertTrue("Unexpected planned position.", expectedPlannedPositions[0].get(wiGkeys[0][0]).isSamePosition(wi.getWiToPosition()));
											assertTrue("Unexpected planned position.", expectedPlannedPositions[0].get(wiGkeys[0][1]).isSamePosition(wi2.getWiToPosition()));
											assertTrue("Unexpected planned position.", expectedPlannedPositions[0].get(wiGkeys[0][2]).isSamePosition(wi3.getWiToPosition()));
										})
								.throwIfError();
	}

	/**
	 * A unit with no discharge plan is discharged by AGV01. The handler must still return zero and
	 * put the unit at the apron.
	 */
	public void testProcessUnplannedSingleDischarge() throws BizViolation {
		// ensureApronExists fails the test at once if the yard has no apron block to receive the
		// unit.
		ensureApronExists();

		// Both plan flags are false and there is no second unit, so UNIT1_20 is created on the
		// vessel with no WI.
		createUnitsForTest(UNIT1_20, null, false, false);

		sessionForYard1111()
								.invokeRunnable(() -> ControlTestUtils.initAgvChe("AGV01"))
				.throwIfError();
		sessionForYard1111().invokeRunnable(() -> {
			CarrierVisit cv = CarrierVisit.findCarrierVisit(ContextHelper.getThreadFacility(), LocTypeEnum.VESSEL,
															CV_ID);
			assertNotNull(cv);
			cv.setFieldValue(ArgoField.CV_VISIT_PHASE, CarrierVisitPhaseEnum.WORKING);
		}).throwIfError();

		BentoNode[]	testNode		 = new BentoNode[1];
		sessionForYard1111()
							.invokeRunnable(() -> 	testNode[0] = BentoTestUtils.createTestBentoForSingleDischarge(QC_ID1, CV_ID, UNIT1_20, "AGV01"))
				.throwIfError();

		assertNotNull("Test bento node is null!", testNode[0]);

		BentoNode	testResponseNode = new BentoNode();
		int[]		result			 = new int[1];
		// invokeTestDischarge processes the bento in its own session and returns the result code
		// through the array.
		invokeTestDischarge(testNode[0], result);
		assertEquals("Unexpected result on parsing bento node " + testNode[0], 0, result[0]);
		assertUnitUpdatedToApron(UNIT1_20);
	}

	/**
	 * The bento names an equipment id that this test never creates. The handler must return a
	 * nonzero result and must not forward the request.
	 */
	public void testProcessSingleDischargeWithInvalidBento() throws BizViolation {
		createUnitsForTest(UNIT1_20, null, false, false);

		sessionForYard1111()
							.invokeRunnable(() -> ControlTestUtils.initAgvChe("AGV01"))
				.throwIfError();
		sessionForYard1111().invokeRunnable(() -> {
			CarrierVisit cv = CarrierVisit.findCarrierVisit(ContextHelper.getThreadFacility(), LocTypeEnum.VESSEL,
															CV_ID);
			assertNotNull(cv);
			cv.setFieldValue(ArgoField.CV_VISIT_PHASE, CarrierVisitPhaseEnum.WORKING);
		}).throwIfError();

		BentoNode[]	testNode		 = new BentoNode[1];
		sessionForYard1111()
							.invokeRunnable(() -> testNode[0] = BentoTestUtils.createTestBentoForSingleDischarge(QC_ID1, CV_ID, "BADU10010100", "AGV01"))
				.throwIfError();

		assertNotNull("Test bento node is null!", testNode[0]);

		BentoNode[] testResponseNode = {new BentoNode()};
		int[]		result			 = new int[1];

		sessionForYard1111().invokeRunnable(() -> {
													VesselDischargeMessageHandler dischargeMessageHandler =
														new TestVesselDischargeMessageHandler();
													Message msg = getBentoHelper().wrapBentoInMessage(testNode[0], 1);
													msg = dischargeMessageHandler.processMessage(msg, ContextHelper.getThreadYard());
													testResponseNode[0] = getBentoHelper().extractBentoFromMessage(msg);
													// The result is stored rather than asserted here.
													// The check session below expects it to be nonzero.
													result[0] = testResponseNode[0].getInteger("result");
												})
							.throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			assertTrue("Expected an error result on processing bento node " + testNode[0], 0 != result[0]);
			LogUtils.forceLogAtDebug(LOGGER, "Expected an error result on processing bento node " + testNode[0]);
			// Diagnose potential test failures due to forwarding issues
			BentoNode stuffedRequestNode = testResponseNode[0].findNode("EcEvent");
			assertNull("Request node not expected in response after failed validation", stuffedRequestNode);
		}).throwIfError();
	}

	/**
	 * Twin discharge where neither unit has a plan. Both must end at the apron.
	 */
	public void testProcessUnplannedTwinDischarge() throws BizViolation {
		ensureApronExists();

		createUnitsForTest(UNIT1_20, UNIT2_20, false, false);

		sessionForYard1111()
							.invokeRunnable(() -> ControlTestUtils.initAgvChe("AGV01"))
				.throwIfError();
		sessionForYard1111().invokeRunnable(() -> {
			CarrierVisit cv = CarrierVisit.findCarrierVisit(ContextHelper.getThreadFacility(), LocTypeEnum.VESSEL,
															CV_ID);
			assertNotNull(cv);
			cv.setFieldValue(ArgoField.CV_VISIT_PHASE, CarrierVisitPhaseEnum.WORKING);
		}).throwIfError();

		BentoNode[]	testNode		 = new BentoNode[1];
		sessionForYard1111()
							.invokeRunnable(() -> testNode[0] = BentoTestUtils.createTestBentoForUnplannedTwinDischargeToApron(QC_ID1, CV_ID, UNIT1_20, UNIT2_20, "AGV01"))
				.throwIfError();

		assertNotNull("Test bento node is null!", testNode[0]);

		BentoNode	testResponseNode = new BentoNode();
		int[]		result			 = new int[1];
		invokeTestDischarge(testNode[0], result);
		assertEquals("Unexpected result on parsing bento node " + testNode[0], 0, result[0]);
		assertUnitUpdatedToApron(UNIT1_20);
		assertUnitUpdatedToApron(UNIT2_20);
	}

	/**
	 * Only UNIT2_20 gets a plan, because the first flag is false and the second is true. The apron
	 * check covers UNIT1_20, the unit without a plan.
	 */
	public void testProcessTwinDischargeSecondUnplanned() throws BizViolation {
		ensureApronExists();

		createUnitsForTest(UNIT1_20, UNIT2_20, false, true);

		sessionForYard1111()
							.invokeRunnable(() -> ControlTestUtils.initAgvChe("AGV01"))
				.throwIfError();
		sessionForYard1111().invokeRunnable(() -> {
			CarrierVisit cv = CarrierVisit.findCarrierVisit(ContextHelper.getThreadFacility(), LocTypeEnum.VESSEL,
															CV_ID);
			assertNotNull(cv);
			cv.setFieldValue(ArgoField.CV_VISIT_PHASE, CarrierVisitPhaseEnum.WORKING);
		}).throwIfError();

		BentoNode[]	testNode		 = new BentoNode[1];
		sessionForYard1111()
							.invokeRunnable(() -> testNode[0] = BentoTestUtils.createTestBentoForUnplannedTwinDischargeToApron(QC_ID1, CV_ID, UNIT1_20, UNIT2_20, "AGV01"))
				.throwIfError();

		assertNotNull("Test bento node is null!", testNode[0]);

		BentoNode	testResponseNode = new BentoNode();
		int[]		result			 = new int[1];
		invokeTestDischarge(testNode[0], result);
		assertEquals("Unexpected result on parsing bento node " + testNode[0], 0, result[0]);
		assertUnitUpdatedToApron(UNIT1_20);
	}

	/**
	 * Only UNIT1_20 gets a plan, because the first flag wins in createUnitsForTest. The apron
	 * check covers UNIT2_20, the unit without a plan.
	 */
	public void testProcessTwinDischargeFirstUnplanned() throws BizViolation {
		ensureApronExists();

		createUnitsForTest(UNIT1_20, UNIT2_20, true, false);

		sessionForYard1111()
							.invokeRunnable(() -> ControlTestUtils.initAgvChe("AGV01"))
				.throwIfError();
		sessionForYard1111().invokeRunnable(() -> {
			CarrierVisit cv = CarrierVisit.findCarrierVisit(ContextHelper.getThreadFacility(), LocTypeEnum.VESSEL,
															CV_ID);
			assertNotNull(cv);
			cv.setFieldValue(ArgoField.CV_VISIT_PHASE, CarrierVisitPhaseEnum.WORKING);
		}).throwIfError();

		BentoNode[]	testNode		 = new BentoNode[1];
		sessionForYard1111()
							.invokeRunnable(() -> testNode[0] = BentoTestUtils.createTestBentoForUnplannedTwinDischargeToApron(QC_ID1, CV_ID, UNIT1_20, UNIT2_20, "AGV01"))
				.throwIfError();

		assertNotNull("Test bento node is null!", testNode[0]);

		BentoNode	testResponseNode = new BentoNode();
		int[]		result			 = new int[1];
		invokeTestDischarge(testNode[0], result);
		assertEquals("Unexpected result on parsing bento node " + testNode[0], 0, result[0]);
		assertUnitUpdatedToApron(UNIT2_20);
	}

	/**
	 * A unit with a non-definite discharge WI also gets a load WI on the same vessel. The UFV must
	 * have two WIs both before and after the discharge is processed.
	 */
	public void testLoadWiNotDeleteDuringVesselDischarge() throws BizViolation {
		Serializable[]	ufvGkey					= new Serializable[1];
		LocPosition[]	originalPlannedPosition = new LocPosition[2];

		sessionForYard1111()
								.invokeRunnable(() -> {
									YardBinModel binModel = (YardBinModel) HibernateApi.getInstance()
											.downcast(ContextHelper.getThreadYard().getYrdBinModel(), YardBinModel.class);
									YardTestUtils.findOrCreateLogicalBlock("EQPC", YardBlockPurposeEnum.EQPC);
								})
				.throwIfError();

		Long[] wiGkeys = new Long[2];

		sessionForYard1111()
							.invokeRunnable(() -> {
												// The fixture's default unit is purged with any
												// leftover equipment, then created again on the
												// vessel. This gives the UFV only the WIs this test
												// adds.
												InventoryTestUtils.purgeUnitsByEqId(TlsVesselDischargeJobTestData.getDefaultUnitId());
												flushHibernate();
												InventoryTestUtils.purgeEquipment(TlsVesselDischargeJobTestData.getDefaultUnitId());
											}
							)
				.throwIfError();

		sessionForYard1111()
							.invokeRunnable(() -> {
												prepareQcAndBlocks();
												ControlTestUtils.createUnitOnVessel(TlsVesselDischargeJobTestData.getDefaultUnitId(), ISO_CODE_20, CV_ID,
																					"050382");
											}
							)
				.throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			CarrierVisit cv = CarrierVisit.findCarrierVisit(ContextHelper.getThreadFacility(), LocTypeEnum.VESSEL,
															CV_ID);
			assertNotNull(cv);
			cv.setFieldValue(ArgoField.CV_VISIT_PHASE, CarrierVisitPhaseEnum.WORKING);
		}).throwIfError();

		BasicVesselDschJobTestData[] testData = new BasicVesselDschJobTestData[1];

		sessionForYard1111()
								.invokeRunnable(() -> {
									testData[0] = TlsVesselDischargeJobTestData.getTestData();
									testData[0].reset();
									testData[0].getUfv().updateUfvTransitState(false);
									ufvGkey[0] = testData[0].getUfv().getUfvGkey();
									testData[0].getCarryWi().updateIsDefiniteMove(false);
									originalPlannedPosition[0] = testData[0].getCarryWi().getWiToPosition();
									wiGkeys[0] = testData[0].getCarryWi().getWiGkey();
								})
				.throwIfError();

		sessionForYard1111()
								.invokeRunnable(() -> {
									// A load WI is planned for the unit's yard visit in this yard,
									// to the vessel slot shown, through QC_ID1's point of work.
									// findPointOfWorkByName fails the test if that point of work
									// is missing.
									WorkInstruction loadWi = ControlTestUtils.planUnitLoad(testData[0].getUfv().getUyvForYard(ContextHelper.getThreadYard()),
																						   CV_ID, "050582", findPointOfWorkByName(QC_ID1));
									originalPlannedPosition[1] = loadWi.getWiToPosition();
									wiGkeys[1] = loadWi.getWiGkey();
								})
				.throwIfError();

		BentoNode[] testNode = new BentoNode[1];

		sessionForYard1111()
				.invokeRunnable(() -> {
					testNode[0] = BentoTestUtils.createTestBentoForSingleDischargeToEc(testData[0]);
					LogUtils.forceLogAtDebug(LOGGER, "Testing parse with bento message: " + testNode[0]);
				})
				.throwIfError();

		assertNotNull("Test bento node is null!", testNode[0]);

		BentoNode[] testResponseNode = {new BentoNode()};

		sessionForYard1111()
				.invokeRunnable(() -> {
					// The count of two confirms both the discharge WI and the load WI exist before
					// processing.
					assertEquals(" Work instruction is not crated properly ", 2,
								 WorkInstruction.findWorkInstructionByUfvGkey(ufvGkey[0]).size());
					VesselDischargeMessageHandler dischargeMessageHandler =
							new TestVesselDischargeMessageHandler();
					Message msg = getBentoHelper().wrapBentoInMessage(testNode[0], 1);
					msg = dischargeMessageHandler.processMessage(msg, ContextHelper.getThreadYard());
					testResponseNode[0] = getBentoHelper().extractBentoFromMessage(msg);
					final int result = testResponseNode[0].getInteger("result");
					assertEquals("Unexpected result on processing bento node " +
										 testNode, 0, result);
				})
				.throwIfError();

		// After the discharge is processed, the count must still be two, so the load WI was kept.
		sessionForYard1111()
				.invokeRunnable(() -> assertEquals(" Load Work instruction is deleted ", 2,
												   WorkInstruction.findWorkInstructionByUfvGkey(ufvGkey[0]).size()))
				.throwIfError();
	}

	/**
	 * A non-definite discharge to a transfer-point stack, with a yard move planned after it. The
	 * discharge WI must keep its planned position, and its move chain must have size one.
	 */
	public void testSingleDischargeToBackreachWithFollowOnMoveBentoProcessingInN4() throws BizViolation {
		LocPosition[] originalPlannedPosition = new LocPosition[1];
		BasicVesselDschJobTestData[] testData = new BasicVesselDschJobTestData[1];

		sessionForYard1111().
									invokeRunnable(() -> {
										testData[0] = TlsVesselDischargeJobTestData.getTestData();
										testData[0].reset();
										testData[0].getUfv().updateUfvTransitState(false);
										testData[0].getCarryWi().updateIsDefiniteMove(false);
										originalPlannedPosition[0] = testData[0].getCarryWi().getWiToPosition();

										ControlTestUtils.initAscBlock("01ASC");

										UnitYardVisit uyv = testData[0].getUyv();
										// A yard move to the position shown is planned for the
										// same yard visit. Its move number is set to one more than
										// that of the UFV's next WI, so it follows the discharge.
										WorkInstruction followOnWi = ControlTestUtils.planUnitYardMove(uyv, "010261.1");
										followOnWi.updateWiMoveNumber(testData[0].getUfv().getNextWorkInstruction().getWiMoveNumber() + 1.0);
										LogUtils.forceLogAtDebug(LOGGER, "Updated follow-on Wi move number to " + followOnWi.getWiMoveNumber());
									})
							.throwIfError();

		BentoNode[] testNode = new BentoNode[1];

		String[] dischargePosition = new String[1];
		sessionForYard1111()
								.invokeRunnable(() -> {
									// Find a stack in the QC transfer zone for use as discharge destination
									ArgoYardUtils argoYardUtils = (ArgoYardUtils) Roastery.getBean("argoYardUtils");
									Serializable qcTZBlockGkey = argoYardUtils.getQcTransferZoneBlockGkey(testData[0].getFetchCheName());
									StackBlock qcTZ = StackBlock.hydrate(qcTZBlockGkey);
									List<AbstractBin> qcTPs = qcTZ.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
									dischargePosition[0] = qcTZ.getAbnName();
									if (qcTPs != null && !qcTPs.isEmpty()) {
										AbstractBin tpStack = qcTPs.get(0);
										assertTrue("Test destination " + tpStack + " is not a stack!",
												AbstractBin.isBinInstanceOf(tpStack, AbstractStack.class));
										dischargePosition[0] = tpStack.getAbnName();
									}

									testNode[0] = BentoTestUtils.createTestBentoForSingleDischarge(testData[0], dischargePosition[0]);
								})
								.throwIfError();

		assertNotNull("Test bento node is null!", testNode[0]);

		sessionForYard1111()
								.invokeRunnable(() -> {
									UnitFacilityVisit ufv = testData[0].getUfv();
									final boolean isDirectDeliveryInput = ufv.isDirectDelivery();
									VesselDischargeMessageHandler dischargeMessageHandler =
											new TestVesselDischargeMessageHandler();
									Message msg = getBentoHelper().wrapBentoInMessage(testNode[0], 1);
									msg = dischargeMessageHandler.processMessage(msg, ContextHelper.getThreadYard());
									BentoNode testResponseNode = getBentoHelper().extractBentoFromMessage(msg);
									final int result = testResponseNode.getInteger("result");
									assertEquals("Unexpected result on processing bento node " + testNode[0], 0, result);
								})
								.throwIfError();

		sessionForYard1111()
								.invokeRunnable(() -> {
									WorkInstruction wi = testData[0].getCarryWi();

									assertEquals("Unexpected move stage after discharge bento processing",
											WiMoveStageEnum.CARRY_READY, wi.getWiMoveStage());
									assertNotNull("Unexpected actual sequence after discharge bento processing",
											wi.getWiActualSequence());
									assertEquals("Unit's lastKnownPosition has not been updated to the expect value.", dischargePosition[0],
											testData[0].getUfv().getUfvLastKnownPosition().getPosSlot());
								})
								.throwIfError();

		sessionForYard1111().invokeRunnable(() -> assertTrue("Unexpected planned position.",
															 originalPlannedPosition[0].isSamePosition(testData[0].getCarryWi().getWiToPosition()))).throwIfError();
		// The move chain size is read from the discharge WI after processing, and must be one.
		sessionForYard1111().invokeRunnable(() -> assertEquals("Unexpected number of moves in move chain.", 1, testData[0].getCarryWi().getWiMoveChain().size())).throwIfError();
	}

	/**
	 * Same follow-on setup without creating the ASC block, and the bento reports "EQPC" as the
	 * discharge position. The non-definite discharge WI is still expected to keep its planned
	 * position, with a move chain of size one.
	 */
	public void testSingleDischargeReplanWithFollowOnMoveBentoProcessingInN4() throws BizViolation {
		LocPosition[] originalPlannedPosition = new LocPosition[1];
		BasicVesselDschJobTestData[] testData = new BasicVesselDschJobTestData[1];

		sessionForYard1111().
									invokeRunnable(() -> {
										testData[0] = TlsVesselDischargeJobTestData.getTestData();
										testData[0].reset();
										testData[0].getUfv().updateUfvTransitState(false);
										// Make the move not definite so replanning can be tested
										testData[0].getCarryWi().updateIsDefiniteMove(false);
										originalPlannedPosition[0] = testData[0].getCarryWi().getWiToPosition();

										UnitYardVisit uyv = testData[0].getUyv();
										WorkInstruction followOnWi = ControlTestUtils.planUnitYardMove(uyv, "010261.1");
										followOnWi.updateWiMoveNumber(testData[0].getUfv().getNextWorkInstruction().getWiMoveNumber() + 1.0);
										LogUtils.forceLogAtDebug(LOGGER, "Updated follow-on Wi move number to " + followOnWi.getWiMoveNumber());
									})
							.throwIfError();

		BentoNode[] testNode = new BentoNode[1];

		sessionForYard1111()
								.invokeRunnable(() -> testNode[0] = BentoTestUtils.createTestBentoForSingleDischarge(testData[0], "EQPC"))
				.throwIfError();

		assertNotNull("Test bento node is null!", testNode[0]);

		sessionForYard1111()
								.invokeRunnable(() -> {
									UnitFacilityVisit ufv = testData[0].getUfv();
									final boolean isDirectDeliveryInput = ufv.isDirectDelivery();
									VesselDischargeMessageHandler dischargeMessageHandler =
											new TestVesselDischargeMessageHandler();
									Message msg = getBentoHelper().wrapBentoInMessage(testNode[0], 1);
									msg = dischargeMessageHandler.processMessage(msg, ContextHelper.getThreadYard());
									BentoNode testResponseNode = getBentoHelper().extractBentoFromMessage(msg);
									final int result = testResponseNode.getInteger("result");
									assertEquals("Unexpected result on processing bento node " + testNode[0], 0, result);
								})
								.throwIfError();

		sessionForYard1111()
								.invokeRunnable(() -> {
									WorkInstruction wi = testData[0].getCarryWi();

									assertEquals("Unexpected move stage after discharge bento processing",
											WiMoveStageEnum.CARRY_READY, wi.getWiMoveStage());
									assertNotNull("Unexpected actual sequence after discharge bento processing",
											wi.getWiActualSequence());
								})
				.throwIfError();

		sessionForYard1111().invokeRunnable(() -> assertTrue("Unexpected planned position.",
															 originalPlannedPosition[0].isSamePosition(testData[0].getCarryWi().getWiToPosition()))).throwIfError();
		sessionForYard1111().invokeRunnable(() -> assertEquals("Unexpected number of moves in move chain.", 1, testData[0].getCarryWi().getWiMoveChain().size())).throwIfError();
	}

	/**
	 * Uses the load-discharge service directly, with no message. The transaction is built from the
	 * visit's CVD and the fetch CHE name, and the unit is reported at the first transfer-point
	 * stack.
	 */
	public void testFullSingleDischargeToBackreachBentoProcessingInN4() throws BizViolation {
		startHibernateAtYard1111();
		BasicVesselDschJobTestData testData = TlsVesselDischargeJobTestData.getTestData();
		testData.reset();
		testData.getUfv().updateUfvTransitState(false);
		testData.getCarryWi().updateIsDefiniteMove(true);
		endHibernate();

		// getQcTpLocation opens and closes its own session, so it is called between sessions here.
		String dischargePosition = getQcTpLocation(testData);
		startHibernateAtYard1111();
		CarrierVisit cv = CarrierVisit.findCarrierVisit(ContextHelper.getThreadFacility(), LocTypeEnum.VESSEL,
														testData.getCvId());

		LoadDischargeTransactionInfo dischargeData = new LoadDischargeTransactionInfo(cv.getCvCvd(), testData.getFetchCheName());
		dischargeData.addUnit(new LoadDischargeUnitInfo(testData.getUnitId(), dischargePosition));

		// dischargeUnit runs inside the open session, and the results are checked in a new one.
		getUnitLoadDischarge().dischargeUnit(dischargeData);

		endHibernate();
		startHibernateAtYard1111();
		WorkInstruction wi = testData.getCarryWi();
		assertEquals("Unexpected move stage after discharge bento processing",
					 WiMoveStageEnum.CARRY_READY, wi.getWiMoveStage());
		assertNotNull("Unexpected actual sequence after discharge bento processing",
					  wi.getWiActualSequence());
		assertEquals("Unit's lastKnownPosition has not been updated to the expect value.", dischargePosition,
					 testData.getUfv().getUfvLastKnownPosition().getPosSlot());
		endHibernate();
	}

	/**
	 * Returns the name of the first ABM_STACK under the fetch CHE's QC transfer zone, or the
	 * zone's own name if it has none. It opens and ends its own session, so callers must not
	 * already have one open.
	 */
	private String getQcTpLocation(BasicVesselDschJobTestData inTestData) throws BizViolation {
		startHibernateAtYard1111();
		// Find a stack in the QC transfer zone for use as discharge destination
		ArgoYardUtils argoYardUtils = (ArgoYardUtils) Roastery.getBean("argoYardUtils");
		Serializable qcTZBlockGkey = argoYardUtils.getQcTransferZoneBlockGkey(inTestData.getFetchCheName());
		StackBlock   qcTZ			 = StackBlock.hydrate(qcTZBlockGkey);
		List<AbstractBin> qcTPs			 = qcTZ.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
		String dischargePosition = qcTZ.getAbnName();

		if (qcTPs != null && !qcTPs.isEmpty()) {
			AbstractBin tpStack = qcTPs.get(0);
			assertTrue("Test destination " + tpStack + " is not a stack!",
					   AbstractBin.isBinInstanceOf(tpStack, AbstractStack.class));
			dischargePosition = tpStack.getAbnName();
		}
		endHibernate();
		return dischargePosition;
	}

	/**
	 * Direct service discharge onto the carrying CHE. The unit info names the carry CHE instead of
	 * a slot and sets tier "1", and only the actual sequence is checked.
	 */
	public void testFullSingleDischargeToAHTBentoProcessingInN4() throws BizViolation {
		BasicVesselDschJobTestData testData = BasicVesselDschOnAgvJobTestData.getDefaultData();
		sessionForYard1111()
			.invokeRunnable(() ->{
				testData.reset();
				testData.getUfv().updateUfvTransitState(false);
				testData.getCarryWi().updateIsDefiniteMove(true);
			})
			.throwIfError();

		sessionForYard1111()
			.invokeRunnable(() -> {
				CarrierVisit cv = CarrierVisit.findCarrierVisit(ContextHelper.getThreadFacility(), LocTypeEnum.VESSEL,
																testData.getCvId());

				LoadDischargeTransactionInfo dischargeData = new LoadDischargeTransactionInfo(cv.getCvCvd(), testData.getFetchCheName());
				dischargeData.addUnit(new LoadDischargeUnitInfo(testData.getUnitId(), testData.getCarryCheName()).setTier("1"));
				getUnitLoadDischarge().dischargeUnit(dischargeData);
			})
			.throwIfError();

		sessionForYard1111()
			.invokeRunnable(() -> {
				WorkInstruction wi = testData.getCarryWi();
				assertNotNull("Unexpected actual sequence after discharge bento processing",
							  wi.getWiActualSequence());
			})
			.throwIfError();

	}

	/**
	 * AGV fixture, non-definite move, unit reported on the carry CHE, and no check of the last
	 * known slot.
	 */
	public void testFullSingleDischargeToAGVBentoProcessingInN4RequiringDecking() throws BizViolation {
		BasicVesselDschJobTestData testData = BasicVesselDschOnAgvJobTestData.getDefaultData();
		dischargeUnitRequiringXDRequest(testData, false, testData.getCarryCheName(), null, false);
	}

	/**
	 * Transfer-point fixture, non-definite move, unit reported at the first transfer-point stack.
	 * The last known slot must equal that stack name, checked both in the helper and again here.
	 */
	public void testFullSingleDischargeToASHBentoProcessingInN4RequiringDecking() throws BizViolation {
		BasicVesselDschJobTestData testData = TlsVesselDischargeJobTestData.getTestData();

		String dischargePosition = getQcTpLocation(testData);
		dischargeUnitRequiringXDRequest(testData, false, dischargePosition, null, true);

		sessionForYard1111()
			.invokeRunnable(() -> {
				assertEquals("Unit's lastKnownPosition has not been updated to the expect value.", dischargePosition,
							 testData.getUfv().getUfvLastKnownPosition().getPosSlot());
			})
			.throwIfError();
	}

	/**
	 * The WI is first pointed at a BASIC20 position resolved in the fixture's destination ASC
	 * block, and the move is kept definite. After discharge, the to-position must stay in that
	 * block but resolve to a bin at level 4.
	 */
	public void testFullSingleDischargeToAHTRefineDecking() throws BizViolation {
		TlsVesselDischargeJobTestData testData = TlsVesselDischargeJobTestData.getTestData();
		final LocPosition[] blockPosition = new LocPosition[1];

		sessionForYard1111()
			.invokeRunnable(() -> {
				// resolvePosition is given the yard type, the thread yard id and the block name,
				// with no slot, for a 20-foot basic length.
				blockPosition[0] =
					LocPosition.resolvePosition(ContextHelper.getThreadFacility(), LocTypeEnum.YARD, ContextHelper.getThreadYardId(),
												testData.getDestinationAscBlockName(), null, EquipBasicLengthEnum.BASIC20);
			})
			.throwIfError();

		String dischargePosition = getQcTpLocation(testData);
		dischargeUnitRequiringXDRequest(testData, true, dischargePosition, blockPosition[0], true);

		sessionForYard1111()
			.invokeRunnable(() -> {
				// Both the block name and the bin level are required. A position outside the
				// block, or in it at another level, fails the test.
				assertTrue("Incorrect position returned by Xd after refinement",
						   blockPosition[0].getBlockName().equals(testData.getCarryWi().getWiToPosition().getBlockName())
								&& testData.getCarryWi().getWiToPosition().getPosBin().getBinLevel() == 4L);
				assertEquals("Unit's lastKnownPosition has not been updated to the expect value.", dischargePosition,
							 testData.getUfv().getUfvLastKnownPosition().getPosSlot());
			})
			.throwIfError();

	}

	/**
	 * The same twin bento is sent twice. The first pass, with the flags as reset() leaves them,
	 * must keep both planned positions. After both WIs are made non-definite, the second pass must
	 * change both.
	 */
	public void testTwinDischargeToApronBentoProcessingInN4RequiringRedecking() throws BizViolation {
		LocPosition[]				 originalPlannedPosition = new LocPosition[2];
		BasicVesselTwinDschJobTestData[] testData			 = new BasicVesselTwinDschJobTestData[1];

		sessionForYard1111()
			.invokeRunnable(() -> {
								testData[0] = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
								testData[0].reset();

								originalPlannedPosition[0] = testData[0].getCarryWi1().getWiToPosition();
								originalPlannedPosition[1] = testData[0].getCarryWi2().getWiToPosition();
							})
			.throwIfError();

		BentoNode[] testNode = new BentoNode[1];

		sessionForYard1111()
			.invokeRunnable(() -> {
				testNode[0] = BentoTestUtils.createTestBentoForTwinDischargeToApron(testData[0]);

				LogUtils.forceLogAtDebug(LOGGER, "Testing parse with bento message: " + testNode[0]);
			})
			.throwIfError();

		assertNotNull("Test bento node is null!", testNode[0]);

		BentoNode[] testResponseNode = {new BentoNode()};

		sessionForYard1111()
			.invokeRunnable(() -> {
				testData[0].getUfv1();
				VesselDischargeMessageHandler dischargeMessageHandler =
					new TestVesselDischargeMessageHandler();
				Message msg = getBentoHelper().wrapBentoInMessage(testNode[0], 1);
				msg = dischargeMessageHandler.processMessage(msg, ContextHelper.getThreadYard());
				testResponseNode[0] = getBentoHelper().extractBentoFromMessage(msg);
				final int result = testResponseNode[0].getInteger("result");
				assertEquals("Unexpected result on processing bento node " +
								 testNode, 0, result);
			})
			.throwIfError();

		sessionForYard1111()
			.invokeRunnable(() -> {
				assertTrue("Unexpected planned position.", originalPlannedPosition[0].isSamePosition(testData[0].getCarryWi1().getWiToPosition()));
				assertTrue("Unexpected planned position.", originalPlannedPosition[1].isSamePosition(testData[0].getCarryWi2().getWiToPosition()));
			})
			.throwIfError();

		sessionForYard1111()
			.invokeRunnable(() -> {
				// Clearing the definite flags before resending is what allows the second pass to
				// redeck the twins.
				testData[0].getCarryWi1().updateIsDefiniteMove(false);
				testData[0].getCarryWi2().updateIsDefiniteMove(false);

				testData[0].getUfv1();
				VesselDischargeMessageHandler dischargeMessageHandler =
					new TestVesselDischargeMessageHandler();
				Message msg = getBentoHelper().wrapBentoInMessage(testNode[0], 1);
				msg = dischargeMessageHandler.processMessage(msg, ContextHelper.getThreadYard());
				testResponseNode[0] = getBentoHelper().extractBentoFromMessage(msg);
				final int result = testResponseNode[0].getInteger("result");
				assertEquals("Unexpected result on processing bento node " +
								 testNode, 0, result);
			})
			.throwIfError();

		sessionForYard1111()
			.invokeRunnable(() -> {
				// assertFalse with isSamePosition requires each WI to have moved away from its
				// original planned position.
				assertFalse("Unexpected planned position.", originalPlannedPosition[0].isSamePosition(testData[0].getCarryWi1().getWiToPosition()));
				assertFalse("Unexpected planned position.", originalPlannedPosition[1].isSamePosition(testData[0].getCarryWi2().getWiToPosition()));
			})
			.throwIfError();
	}

	/**
	 * Runs a direct service discharge that is expected to rewrite the WI's to-position. inRefine
	 * becomes the definite flag, and a non-null inUpdatedWiPosition replaces the WI position
	 * first. The unit is reported at inDischargePosition on tier "1". The last known slot is
	 * checked only when inAssertUnitPosition is true.
	 */
	private void dischargeUnitRequiringXDRequest(final BasicVesselDschJobTestData inTestData,
												 final boolean					  inRefine,
												 final String					  inDischargePosition,
												 final LocPosition				  inUpdatedWiPosition,
												 final boolean					  inAssertUnitPosition) {
		sessionForYard1111()
			.invokeRunnable(() -> {
				inTestData.reset();
				inTestData.getUfv().updateUfvTransitState(false);

				// The refine case needs a definite move. The plain decking case passes false, so a
				// new position can be requested.
				inTestData.getCarryWi().updateIsDefiniteMove(inRefine);

				if (inUpdatedWiPosition != null) {
					inTestData.getCarryWi().updateWiPosition(inUpdatedWiPosition);
				}
			})
			.throwIfError();

		final LocPosition[] wiToPosition = new LocPosition[1];
		sessionForYard1111()
			.invokeRunnable(() -> {
				CarrierVisit cv = CarrierVisit.findCarrierVisit(ContextHelper.getThreadFacility(), LocTypeEnum.VESSEL,
																inTestData.getCvId());
				// The to-position is captured in the same session as the discharge, before
				// dischargeUnit runs.
				wiToPosition[0] = inTestData.getCarryWi().getWiToPosition();

				LoadDischargeTransactionInfo dischargeData = new LoadDischargeTransactionInfo(cv.getCvCvd(), inTestData.getFetchCheName());
				dischargeData.addUnit(new LoadDischargeUnitInfo(inTestData.getUnitId(), inDischargePosition).setTier("1"));

				getUnitLoadDischarge().dischargeUnit(dischargeData);
			})
			.throwIfError();

		sessionForYard1111()
			.invokeRunnable(() -> {
				WorkInstruction wi                  = inTestData.getCarryWi();
				LocPosition     wiUpdatedToPosition = inTestData.getCarryWi().getWiToPosition();
				assertNotNull("Unexpected actual sequence after discharge bento processing",
							  wi.getWiActualSequence());
				// assertNotSame requires a different LocPosition object from the one captured
				// before discharge. It compares references, not position values.
				assertNotSame("WI to position is not updated.", wiToPosition[0], wiUpdatedToPosition);

				if (inAssertUnitPosition) {
					assertEquals("Unit's lastKnownPosition has not been updated to the expect value.", inDischargePosition,
								 inTestData.getUfv().getUfvLastKnownPosition().getPosSlot());
				}
			})
			.throwIfError();

	}

	/**
	 * Resets the AGV fixture, then requires findApronBlock to resolve to an AbstractBlock in the
	 * thread's yard. The block is fetched with get and asserted non-null.
	 */
	private void ensureApronExists() {
		sessionForYard1111()
								.invokeRunnable(() -> {
									BasicVesselDschOnAgvJobTestData testData = BasicVesselDschOnAgvJobTestData.getDefaultData();
									testData.reset();

									ArgoYardUtils argoYardUtils = (ArgoYardUtils) Roastery.getBean("argoYardUtils");
									Serializable apronBlockKey = argoYardUtils.findApronBlock(ContextHelper.getThreadYardKey());
									AbstractBlock apronBlock = (AbstractBlock) HibernateApi.getInstance()
											.get(AbstractBlock.class, apronBlockKey);
									assertNotNull(apronBlock);
								})
				.throwIfError();
	}

	/**
	 * Purges and recreates one or two units on the vessel, then plans at most one of them. With
	 * inPlanFirst, unit 1 is planned. Otherwise, with inPlanSecond, unit 2 is planned. If neither
	 * flag is set, or unit 2 is null, no unit is planned.
	 */
	private void createUnitsForTest(@NotNull String	 inUnit1Id,
									@Nullable String inUnit2Id,
									boolean			 inPlanFirst,
									boolean			 inPlanSecond) {

		sessionForYard1111()
								.invokeRunnable(() -> {
													InventoryTestUtils.purgeUnitsByEqId(inUnit1Id);
													flushHibernate();
													InventoryTestUtils.purgeEquipment(inUnit1Id);

													// The second unit is optional, and every step for it
													// is skipped when its id is null.
													if (inUnit2Id != null) {
														InventoryTestUtils.purgeUnitsByEqId(inUnit2Id);
														flushHibernate();
														InventoryTestUtils.purgeEquipment(inUnit2Id);
													}

												})
				.throwIfError();


		sessionForYard1111()
								.invokeRunnable(() -> {
									prepareQcAndBlocks();
									ControlTestUtils.createUnitOnVessel(inUnit1Id, ISO_CODE_20, CV_ID, "050382");
									if (inUnit2Id != null) {
										ControlTestUtils.createUnitOnVessel(inUnit2Id, ISO_CODE_20, CV_ID, "070382");
									}
								}
				)
				.throwIfError();

		// Example: flags (false, true) with two ids plan only inUnit2Id, while (true, true) plans
		// only inUnit1Id.
		String cntrIdToPlan = inPlanFirst ? inUnit1Id : (inPlanSecond ? inUnit2Id : null);

		if (cntrIdToPlan != null) {
			sessionForYard1111()
									.invokeRunnable(() -> {
										ControlLoadDischargeTestUtils.UnitPlanDetails unitPlanDetails1 =
												new ControlLoadDischargeTestUtils.UnitPlanDetails(cntrIdToPlan, ISO_CODE_20, "050382", "010281.1", false);
										ControlLoadDischargeTestUtils.planUnitDsch(CV_ID, QC_ID1,  unitPlanDetails1);

									})

					.throwIfError();
		}
	}

	/**
	 * Processes one bento in its own session and writes the result code into inOutResults[0]
	 * without asserting it. Before processing, BentoTestUtils must extract a non-null list of
	 * hatch clerk data from the bento.
	 */
	private void invokeTestDischarge(BentoNode inBentoNode, int[] inOutResults) {
		sessionForYard1111().
									invokeRunnable(() -> {
													   TestVesselDischargeMessageHandler dischargeMessageHandler =
															   new TestVesselDischargeMessageHandler();

													   List<HatchClerkData> hcDataList = BentoTestUtils.getHatchClerkDataForTest(inBentoNode);
													   assertNotNull("Hatch Clerk data list is null", hcDataList);

													   Message msg = getBentoHelper().wrapBentoInMessage(inBentoNode, 1);
													   msg = dischargeMessageHandler.processMessage(msg, ContextHelper.getThreadYard());
													   BentoNode responseNode = getBentoHelper().extractBentoFromMessage(msg);
													   inOutResults[0] = responseNode.getInteger("result");
												   })
							.throwIfError();
	}

	/**
	 * Finds the unit's facility visit by exact id digits through the unitFinder bean, loads it by
	 * the primary key found, and requires its last known slot to be APRON_BLOCK_ID.
	 */
	private void assertUnitUpdatedToApron(String inUnitId) {
		sessionForYard1111().
									invokeRunnable(() -> {
										UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");
										SearchResults results = unitFinder.findUfvByExactDigits(inUnitId, true, false);

										UnitFacilityVisit ufv1 = (UnitFacilityVisit) HibernateApi.getInstance().
																											load(UnitFacilityVisit.class, results.getFoundPrimaryKey());
										assertEquals("UFV position is not as expected." , APRON_BLOCK_ID, ufv1.getUfvLastKnownPosition().getPosSlot());
									})
							.throwIfError();
	}

	/**
	 * Looks up a point of work by name in the thread's yard and fails the test if it is missing,
	 * so callers never receive null.
	 */
	private static PointOfWork findPointOfWorkByName(String inPowName) {
		PointOfWork pow = PointOfWork.findPointOfWorkByName(inPowName, ContextHelper.getThreadYard());
		assertNotNull(pow);
		return pow;
	}

	/**
	 * Plans a quad discharge of the four _20 units to the four yard positions shown, paired by
	 * index. The key array goes into inWiGkeys[0], and each WI gets the given definite flag. The
	 * method returns each WI's key mapped to the to-position read right after the flag is set.
	 */
	private Map<Serializable, LocPosition> planQuadDischargeMoves(Serializable[][] inWiGkeys, boolean inDefinitiveMove) throws BizViolation {
		Map<Serializable, LocPosition> plannedPositionsMap = new HashMap<>();

		String[] units = {UNIT1_20, UNIT2_20, UNIT3_20, UNIT4_20};
		String[] pos = {"010281.1", "010324.1", "010328.1", "010224.1"};
		// The units and positions arrays must stay the same length and order, because
		// planQuadDischarge pairs them by index.
		inWiGkeys[0] = ControlLoadDischargeTestUtils.planQuadDischarge(CV_ID, QC_ID1, units, pos);

		WorkInstruction wi1 = WorkInstruction.hydrate(inWiGkeys[0][0]);
		wi1.updateIsDefiniteMove(inDefinitiveMove);
		plannedPositionsMap.put(wi1.getWiGkey(), wi1.getWiToPosition());

		WorkInstruction wi2 = WorkInstruction.hydrate(inWiGkeys[0][1]);
		wi2.updateIsDefiniteMove(inDefinitiveMove);
		plannedPositionsMap.put(wi2.getWiGkey(), wi2.getWiToPosition());

		WorkInstruction wi3 = WorkInstruction.hydrate(inWiGkeys[0][2]);
		wi3.updateIsDefiniteMove(inDefinitiveMove);
		plannedPositionsMap.put(wi3.getWiGkey(), wi3.getWiToPosition());

		WorkInstruction wi4 = WorkInstruction.hydrate(inWiGkeys[0][3]);
		wi4.updateIsDefiniteMove(inDefinitiveMove);
		plannedPositionsMap.put(wi4.getWiGkey(), wi4.getWiToPosition());
		return plannedPositionsMap;
	}

	/**
	 * Triplet version of planQuadDischargeMoves. It plans UNIT1_20, UNIT2_20 and UNIT3_40 to three
	 * positions and returns the same key-to-position map for the three WIs.
	 */
	private Map<Serializable, LocPosition> planTripletDischargeMoves(Long[][] inWiGkeys, boolean inDefinitiveMove) throws BizViolation {
		Map<Serializable, LocPosition> plannedPositionsMap = new HashMap<>();

		String[] units = new String[]{UNIT1_20, UNIT2_20, UNIT3_40};
		String[] pos = {"010281.1", "010324.1", "010328.1"};
		inWiGkeys[0] = ControlLoadDischargeTestUtils.planTripletDischarge(CV_ID, QC_ID1, units[0], units[1], units[2], pos[0], pos[1], pos[2]);

		WorkInstruction wi1 = WorkInstruction.hydrate(inWiGkeys[0][0]);
		wi1.updateIsDefiniteMove(inDefinitiveMove);
		plannedPositionsMap.put(wi1.getWiGkey(), wi1.getWiToPosition());

		WorkInstruction wi2 = WorkInstruction.hydrate(inWiGkeys[0][1]);
		wi2.updateIsDefiniteMove(inDefinitiveMove);
		plannedPositionsMap.put(wi2.getWiGkey(), wi2.getWiToPosition());

		WorkInstruction wi3 = WorkInstruction.hydrate(inWiGkeys[0][2]);
		wi3.updateIsDefiniteMove(inDefinitiveMove);
		plannedPositionsMap.put(wi3.getWiGkey(), wi3.getWiToPosition());

		return plannedPositionsMap;
	}

	/**
	 * Single EC discharge with the point of work in MANUAL dispatch and the EC flavor switched to
	 * "ECN4" for the processing call only. The WI must stay in PLANNED with an actual sequence and
	 * keep its position.
	 */
	public void disableTestSingleDischargeToEcBentoProcessingInN4WithAllowECN4Updates() throws BizViolation {
		sessionForYard1111()
								.invokeRunnable(() -> {
									YardBinModel binModel = (YardBinModel) HibernateApi.getInstance()
											.downcast(ContextHelper.getThreadYard().getYrdBinModel(), YardBinModel.class);
									YardTestUtils.findOrCreateLogicalBlock("EQPC", YardBlockPurposeEnum.EQPC);
								})
				.throwIfError();
		BasicVesselDschJobTestData[] testData = new BasicVesselDschJobTestData[1];
		LocPosition[] originalPlannedPosition = new LocPosition[1];

		sessionForYard1111()
								.invokeRunnable(() -> {
									testData[0] = TlsVesselDischargeJobTestData.getTestData();
									testData[0].reset();
									testData[0].getUfv().updateUfvTransitState(false);
									testData[0].getCarryWi().updateIsDefiniteMove(true);
									PointOfWork pow = testData[0].getCarryWi().getWiWqShiftPow();
									// The dispatch mode of the WI's work-queue point of work is
									// set to MANUAL before the bento is built.
									pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.MANUAL);
									originalPlannedPosition[0] = testData[0].getCarryWi().getWiToPosition();
								})
				.throwIfError();

		BentoNode[] testNode = new BentoNode[1];
		sessionForYard1111()
								.invokeRunnable(() -> testNode[0] = BentoTestUtils.createTestBentoForSingleDischargeToEc(testData[0]))
				.throwIfError();
		assertNotNull("Test bento node is null!", testNode[0]);

		sessionForYard1111().
									invokeRunnable(() -> {
										// The flavor goes back to "NONE" before the assert, so a
										// wrong result does not leave "ECN4" set for the checks
										// that follow.
										setSetting(ArgoConfig.EC_FLAVOR, "ECN4");
										VesselDischargeMessageHandler dischargeMessageHandler =
											new TestVesselDischargeMessageHandler();
										Message msg = getBentoHelper().wrapBentoInMessage(testNode[0], 1);
										msg = dischargeMessageHandler.processMessage(msg, ContextHelper.getThreadYard());
										BentoNode testResponseNode = getBentoHelper().extractBentoFromMessage(msg);
										final int result = testResponseNode.getInteger("result");
										setSetting(ArgoConfig.EC_FLAVOR, "NONE");
										assertEquals("Unexpected result on processing bento node " +
															 testNode[0], 0, result);
									})
				.throwIfError();

		sessionForYard1111()
								.invokeRunnable(() -> {
													WorkInstruction wi = testData[0].getCarryWi();
													assertEquals("Unexpected move stage after discharge bento processing",
																 WiMoveStageEnum.PLANNED, wi.getWiMoveStage());
													assertNotNull("Unexpected actual sequence after discharge bento processing",
																  wi.getWiActualSequence());
												})
				.throwIfError();

		sessionForYard1111()
								.invokeRunnable(() -> assertTrue("Unexpected planned position.",
																originalPlannedPosition[0].isSamePosition(testData[0].getCarryWi().getWiToPosition()))).throwIfError();
	}

	/**
	 * The helper is looked up as the "ecBentoHelper" bean on each call. It wraps bentos into
	 * messages and extracts them from responses.
	 */
	private IEcBentoHelper getBentoHelper() {
		return (IEcBentoHelper) Roastery.getBean("ecBentoHelper");
	}

	/**
	 * Resolves the expected position string into a BASIC20 EciPosition under the thread user
	 * context, then compares its bin with the bin of the actual position. It starts and ends its
	 * own session.
	 */
	private void assertUfvLastKnownEciPos(@NotNull LocPosition inActualEciPosition, @NotNull String inExpectedPosition) {
		startHibernateAtYard1111();
		EciPosition eciPos = new EciPosition(ContextHelper.getThreadUserContext(), inExpectedPosition,
											 EquipBasicLengthEnum.BASIC20);
		assertNotNull(eciPos.getLocPosition());
		assertEquals(eciPos.getLocPosition().getPosBin(), inActualEciPosition.getPosBin());
		endHibernate();
	}

	/**
	 * Logger for the debug lines written with forceLogAtDebug and for the error logged by
	 * getBentoNodeForElements.
	 */
	private static Logger LOGGER = LogManager.getLogger(VesselDischargeBentoHandlingSaTestSuite.class);
}
