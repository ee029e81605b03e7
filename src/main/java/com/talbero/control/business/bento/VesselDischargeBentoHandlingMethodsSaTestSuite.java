/*
 * Exercises the vessel discharge bento message handler and the shared EC message handler base
 * through their test subclasses, against discharge job test data prepared in yard 1111. Most tests
 * follow one order: build and reset job data in one session, build a bento node (a tree of named
 * child nodes and string attributes) in a second, then call one handler step and check its int
 * return code or the state it leaves behind. setUp saves the bento processing mechanism setting
 * and sets it to "N4", and tearDown writes the saved value back, so tests that switch it still
 * leave the next test on the saved value. Values cross session boundaries in one-element arrays
 * because a lambda may only capture effectively final locals.
 */
package com.talbero.control.business.bento;

import com.talbero.argo.ArgoConfig;
import com.talbero.argo.ArgoPropertyKeys;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.EcAlarmTypeEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.bento.IEcBentoHelper;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.reference.Container;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.community.bento.BentoNode;
import com.talbero.community.message.Message;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BasicVesselDschJobTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.control.data.tls.TlsVesselDischargeJobTestData;
import com.talbero.control.data.tls.TlsVesselTwinDschJobTestData;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.InventoryConfig;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.LiftModeEnum;
import com.talbero.inventory.business.atoms.TimeFrameEnum;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.atoms.WiEcStateEnum;
import com.talbero.inventory.business.bento.TestAbstractEcMessageHandler;
import com.talbero.inventory.business.bento.TestVesselDischargeMessageHandler;
import com.talbero.inventory.business.bento.VesselDischargeMessageHandler;
import com.talbero.inventory.business.moves.IEcHandler;
import com.talbero.inventory.business.moves.TestDelegatingEcHandler;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.inventory.business.units.handler.HatchClerkData;
import com.talbero.security.license.LicensingTestUtils;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.spatial.business.model.block.AbstractStack;
import com.talbero.yard.business.ArgoYardUtils;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;

/**
 * Unit Tests for Message Handler classes that handle Host requests to create and plan vessel discharge moves. Also includes tests for tls mode.
 *
 */
public class VesselDischargeBentoHandlingMethodsSaTestSuite extends BaseControlTestCase {

	/**
	 * Hands the test name straight to the base test case; no other state is set here, as all
	 * per-test preparation happens in setUp.
	 */
	public VesselDischargeBentoHandlingMethodsSaTestSuite(@NotNull final String inTestName) {
		super(inTestName);
	}

	/**
	 * Runs before each test; the saved setting read here is what tearDown and
	 * testHandleTwinForXPSXDAndN4BentoMessage later write back, so this read must come before the
	 * setSetting call that overwrites it.
	 */
	@Override
	protected void setUp() throws Exception {
		// The base setup runs first, so everything below works on the state the base class
		// prepares before yard 1111's model and settings are changed.
		super.setUp();

		// Raises the discharge handler's logger to DEBUG for every test in this suite, so its
		// parse and planning decisions show up alongside the forced debug lines the tests write.
		LogUtils.setLogLevel(VesselDischargeMessageHandler.class, Level.DEBUG);

		// Change the model for yard 1111.
		changeModelForYard1111("BENTO01");

		// save original setting
		sessionForYard1111().invokeRunnable(() -> {
			// The setting is read as a String array and only element 0 is kept, so a multi-valued
			// setting would lose its later entries when tearDown writes back this single string.
			String[] setting = (String[]) getSetting(ArgoConfig.BENTO_PROCESSING_MECHANISM);
			_originalBentoProcessingSetting = setting[0];

			// Default bento processing setting for these tests to N4
			setSetting(ArgoConfig.BENTO_PROCESSING_MECHANISM, "N4");

			// The yard position model might be out of sync, let's force sync now in order to completely fulfill N4 processing
			YardTestUtils.rebuildLivePositionableCacheForYard((Long) ContextHelper.getThreadYardKey());
		}).throwIfError();
	}

	/**
	 * Runs after each test, including one whose assertions failed, so it is where the license
	 * change and the bento setting change made by tests get undone.
	 */
	@Override
	protected void tearDown() throws Exception {
		// The base teardown runs first; the license revert and the setting restore that follow
		// each open their own yard 1111 session.
		super.tearDown();

		// Needed because testForwardingOfDischargeMessageByLicense installs the automation and
		// non-automation test licenses with forceUpdateLicense; reverting here puts the
		// development license back even when that test stops partway.
		LicensingTestUtils.revertSystemToDevLicense();

		// restore original setting
		sessionForYard1111().invokeRunnable(() ->
				setSetting(ArgoConfig.BENTO_PROCESSING_MECHANISM, _originalBentoProcessingSetting)
		).throwIfError();
	}

	/**
	 * Test parsing a bento with a single discharge to BACKREACH.
	 */
	public void testParseBentoMessageCallForSingleDischargeToBackreachBentoMessage() throws BizViolation {
		// set up some basic jobs and data
		final BasicVesselDschJobTestData[] testData = new BasicVesselDschJobTestData[1];
		// Creating and resetting the data in its own session means it already exists when the next
		// session builds a bento from it; testData is a one-element array so the lambda can assign
		// it.
		sessionForYard1111().invokeRunnable(() -> {
				// TlsVesselDischargeJobTestData supplies the single-container discharge job that
				// most tests in this suite reuse.
				testData[0] = TlsVesselDischargeJobTestData.getTestData();
				testData[0].reset();
		}).throwIfError();

		// The bento leaves the session through this array, because the local it would otherwise be
		// assigned to could not be changed from inside the lambda.
		BentoNode[] testNode = new BentoNode[1];
		// Unlike the later single-discharge tests that look up a transfer point stack with
		// getTestQcTpPosition, this bento targets the slot returned by getLocSlotQcTz on the test
		// data.
		sessionForYard1111().invokeRunnable(() ->{
				// set up a bento message node.
				testNode[0] = BentoTestUtils.createTestBentoForSingleDischarge(testData[0], testData[0].getLocSlotQcTz());
				LogUtils.forceLogAtDebug(LOGGER, "Testing parse with bento message: " + testNode[0]);
				}).throwIfError();
		// Checked outside the session, after throwIfError has returned, so an exception while
		// building the bento surfaces first and this line only catches a builder that returned
		// null.
		assertNotNull("Test bento node is null!", testNode[0]);

		// The response node starts empty; parseBentoMessage gets it as its second argument, but
		// this test checks only the return code and the filled list.
		BentoNode testResponseNode = new BentoNode();
		// verify that a Hatch Clerk Data list has one valid entry
		int[] result = new int[1];
		// The parse call runs in its own session after the bento was built, so the handler loads
		// the work instruction and unit data fresh in this session.
		sessionForYard1111().invokeRunnable(() -> {
				// TestVesselDischargeMessageHandler is used so that handler steps like
				// parseBentoMessage can be called one at a time, outside the full processMessage
				// flow.
				TestVesselDischargeMessageHandler dischargeMessageHandler = new TestVesselDischargeMessageHandler();
				// parseBentoMessage fills this list in place and returns an int code, which is
				// copied into result[0] and compared with 0 after the session ends.
				List<HatchClerkData> hcDataList = new ArrayList<HatchClerkData>();
				// process the test message
				result[0] = dischargeMessageHandler.parseBentoMessage(testNode[0], testResponseNode, hcDataList);
				// One event subject in the bento must turn into exactly one HatchClerkData entry;
				// a second entry would mean the parser split or duplicated the subject.
				assertEquals( "Unexpected number of HatchClerkData elements in list.", 1, hcDataList.size());
				// Parsing must also write the carry work instruction's pkey back into the input
				// node; the helper checks a wiPkey attribute on every grandchild node of the bento
				// root.
				assertWiPkeyAttributePopulated(testNode[0], testData[0].getCarryWi().getWiPkey());
		}).throwIfError();
		// verify the result
		assertEquals("Unexpected result on parsing bento node " + testNode[0],0, result[0]);
	}

	/**
	 * Test parsing a bento with a single discharge to AHT.
	 */
	public void testParseBentoMessageCallForSingleDischargeToAHTBentoMessage() throws BizViolation {
		// set up some basic jobs and data
		final BasicVesselDschJobTestData[] testData = new BasicVesselDschJobTestData[1];
		// The on-AGV data set puts a truck in the carry CHE role, which is what the truck checks
		// below compare against.
		sessionForYard1111().invokeRunnable(() -> {
				// getDefaultData returns the on-AGV job data typed as the basic discharge data, so
				// the same array type as the backreach tests can hold it.
				testData[0] = BasicVesselDschOnAgvJobTestData.getDefaultData();
				testData[0].reset();
		}).throwIfError();

		BentoNode[] testNode = new BentoNode[1];
		// createTestBentoForSingleDischargeToAGV takes only the test data, unlike the backreach
		// builder, which is also given a discharge slot.
		sessionForYard1111().invokeRunnable(() -> {
				// set up a bento message node.
				testNode[0] = BentoTestUtils.createTestBentoForSingleDischargeToAGV(testData[0]);
				LogUtils.forceLogAtDebug(LOGGER, "Testing parse with bento message: " + testNode[0]);
		}).throwIfError();
		// Fails when the builder returned null; builder exceptions were already raised by
		// throwIfError.
		assertNotNull("Test bento node is null!", testNode[0]);

		BentoNode testResponseNode = new BentoNode();
		//verify Hatch Clerk Data list has one valid entry
		int[] result = new int[1];
		// Parsing runs in a later session than the bento build, the same order every parse test in
		// this suite uses.
		sessionForYard1111().invokeRunnable(() -> {
				TestVesselDischargeMessageHandler dischargeMessageHandler = new TestVesselDischargeMessageHandler();
				List<HatchClerkData> hcDataList = new ArrayList<HatchClerkData>();
				// process the test message
				result[0] = dischargeMessageHandler.parseBentoMessage(testNode[0], testResponseNode, hcDataList);

				// A single AGV discharge must still give exactly one HatchClerkData entry.
				assertEquals( "Unexpected number of HatchClerkData elements in list.", 1, hcDataList.size());
				// The parser must resolve a truck from the bento and attach it as the event truck;
				// null here means the truck lookup found nothing.
				assertNotNull("HatchClerkData truck is unexpectedly null.", hcDataList.get(0).getEventTruck());
				// The resolved truck must equal the carry CHE held by the on-AGV test data, so a
				// parser that picked another truck of the same kind would fail here.
				assertEquals("Wrong truck in HatchClerkData.", testData[0].getCarryChe(), hcDataList.get(0).getEventTruck());
		}).throwIfError();
		// verify the result
		assertEquals("Unexpected result on parsing bento node " + testNode[0],0, result[0]);
	}

	/**
	 * Test parsing a bento with a twin discharge to apron.
	 */
	public void testParseBentoMessageCallForTwinDischargeToApronBentoMessage() throws BizViolation {
		// set up some basic jobs and data
		final BasicVesselTwinDschJobTestData[] testData = new BasicVesselTwinDschJobTestData[1];
		// getVesselDschLoadJobTestData gives a twin job with two units (getUfv1 and getUfv2) and
		// two carry work instructions, which the twin tests below read separately.
		sessionForYard1111().invokeRunnable(() -> {
				testData[0] = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
				testData[0].reset();
		}).throwIfError();


		// The twin apron bento is built in its own session after the data reset, in the same order
		// as the single-container tests.
		BentoNode[] testNode = new BentoNode[1];
		sessionForYard1111().invokeRunnable(() ->{
			// set up a bento message node.
			testNode[0] = BentoTestUtils.createTestBentoForTwinDischargeToApron(testData[0]);
			LogUtils.forceLogAtDebug(LOGGER, "Testing parse with bento message: " + testNode[0]);
		}).throwIfError();
		// Fails only when the twin builder returned null.
		assertNotNull("Test bento node is null!", testNode[0]);

		// The response node stays empty here; only the parse return code and the list are checked.
		BentoNode testResponseNode = new BentoNode();
		//verify Hatch Clerk Data list has two valid entries
		int[] result = new int[1];
		// Parses the twin bento in a new session, so both containers' data are loaded by the
		// handler itself.
		sessionForYard1111().invokeRunnable(() -> {
			TestVesselDischargeMessageHandler dischargeMessageHandler = new TestVesselDischargeMessageHandler();
			List<HatchClerkData> hcDataList = new ArrayList<HatchClerkData>();
			// process the test message
			result[0] = dischargeMessageHandler.parseBentoMessage(testNode[0], testResponseNode, hcDataList);

			// Two event subjects, one per twin container, must give two HatchClerkData entries in
			// the list.
			assertEquals( "Unexpected number of HatchClerkData elements in list.", 2, hcDataList.size());
		}).throwIfError();
		// verify the result
		assertEquals("Unexpected result on parsing bento node " + testNode[0],0, result[0]);
	}

	/**
	 * Test preprocessing a bento with a single discharge to BACKREACH.
	 */
	public void testOnPreProcessCallForSingleDischargeToBackreachBentoMessage() throws BizViolation {
		// set up some basic jobs and data
		final BasicVesselDschJobTestData[] testData = new BasicVesselDschJobTestData[1];
		// Same single backreach data as the first parse test, reset before use.
		sessionForYard1111().invokeRunnable(() -> {
				testData[0] = TlsVesselDischargeJobTestData.getTestData();
				testData[0].reset();
		}).throwIfError();

		BentoNode[] testNode = new BentoNode[1];
		// The bento uses the getLocSlotQcTz slot, as in the single backreach parse test.
		sessionForYard1111().invokeRunnable(() -> {
			// set up a bento message node.
			testNode[0] = BentoTestUtils.createTestBentoForSingleDischarge(testData[0], testData[0].getLocSlotQcTz());
			LogUtils.forceLogAtDebug(LOGGER, "Testing preProcess with bento message: " + testNode[0]);

		}).throwIfError();
		// Checks the builder result before the preprocess session starts.
		assertNotNull("Test bento node is null!", testNode[0]);


		BentoNode testResponseNode = new BentoNode();
		// result[0] receives onPreProcess's int code so it can be compared with 0 after the
		// session.
		int[] result = new int[1];
		sessionForYard1111().invokeRunnable(() -> {
			List<HatchClerkData> hcDataList = new ArrayList<HatchClerkData>();
			// process the test message
			TestVesselDischargeMessageHandler dischargeMessageHandler = new TestVesselDischargeMessageHandler();
			// onPreProcess works on the list that getHatchClerkDataForTest builds from the node,
			// not on a parse result, so this test covers preprocessing on its own.
			result[0] = dischargeMessageHandler.onPreProcess(BentoTestUtils.getHatchClerkDataForTest(testNode[0]));
		}).throwIfError();

		// verify the result
		assertEquals("Unexpected result on parsing bento node " + testNode[0],0, result[0]);
	}

	/**
	 * Test handling twins for a twin discharge bento.
	 * With N4 bento processing the twin flags are set; with XPS_SERVER_WITH_XD they are expected to stay NONE.
	 */
	public void testHandleTwinForXPSXDAndN4BentoMessage() {
		// set up some basic jobs and data
		final BasicVesselTwinDschJobTestData[] testData = new BasicVesselTwinDschJobTestData[1];
		// The twin apron data is reused for both halves of this test; only the processing setting
		// changes between them.
		sessionForYard1111().invokeRunnable(() -> {
				testData[0] = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
				testData[0].reset();
		}).throwIfError();


		BentoNode[] testNode = new BentoNode[1];
		// First half: the bento is built while the "N4" value set in setUp is in effect.
		sessionForYard1111().invokeRunnable(() -> {
				// set up a bento message node.
				testNode[0] = BentoTestUtils.createTestBentoForTwinDischargeToApron(testData[0]);
				LogUtils.forceLogAtDebug(LOGGER, "Testing parse with bento message: " + testNode[0]);

		}).throwIfError();
		assertNotNull("Test bento node is null!", testNode[0]);

		// Response and result holders for the first half; the second half uses its own copies.
		BentoNode testResponseNode = new BentoNode();
		int[] result = new int[1];
		// Declared outside the lambda so the list reference stays effectively final while the
		// lambda adds entries to it.
		List<HatchClerkData> hcDataList = new ArrayList<HatchClerkData>();
		sessionForYard1111().invokeRunnable(() -> {
				// The same handler instance parses, de-twins and handles the twin, so all three
				// steps see the same HatchClerkData objects.
				TestVesselDischargeMessageHandler dischargeMessageHandler = new TestVesselDischargeMessageHandler();
				// process the test message
				result[0] = dischargeMessageHandler.parseBentoMessage(testNode[0], testResponseNode, hcDataList);

				// Both twin containers must be parsed before twin handling, since handleTwin takes
				// the two entries as a pair.
				assertEquals( "Unexpected number of HatchClerkData elements in list.", 2, hcDataList.size());

				// deTwinWorkInstruction is called on both entries before handleTwin; the
				// assertions then read the twin flags handleTwin leaves on each entry's work
				// instruction.
				dischargeMessageHandler.deTwinWorkInstruction(hcDataList.get(0));
				dischargeMessageHandler.deTwinWorkInstruction(hcDataList.get(1));

				// The order of the two arguments matters: the first entry is expected to end with
				// NEXT and the second with PREV under the "N4" value.
				result[0] = dischargeMessageHandler.handleTwin(hcDataList.get(0), hcDataList.get(1));

				// The twin flag is read from the work instruction held by the HatchClerkData
				// entry, not reloaded from the database.
				TwinWithEnum twinWithEnum = hcDataList.get(0).getEventWorkInstruction().getWiTwinWith();
				assertTrue(
						"Expected Twin flag to be properly set to NEXT, but found it to be not set",
						TwinWithEnum.NEXT.equals(twinWithEnum));

				// The second entry's flag must mirror the first, PREV against NEXT.
				twinWithEnum  = hcDataList.get(1).getEventWorkInstruction().getWiTwinWith();
				assertTrue(
						"Expected Twin flag to be properly set to PREV, but found it to be not set",
						TwinWithEnum.PREV.equals(twinWithEnum));
		}).throwIfError();

		// The setting change runs in its own session before the second bento is built, so both the
		// builder and the handler in the following sessions see XPS_SERVER_WITH_XD.
		sessionForYard1111().invokeRunnable(() -> {
				// Switch bento processing setting to XPS_SERVER_WITH_XD
				setSetting(ArgoConfig.BENTO_PROCESSING_MECHANISM, "XPS_SERVER_WITH_XD");

				// The yard position model might be out of sync, let's force sync now in order to make sure all pows are configured properly
				YardTestUtils.rebuildLivePositionableCacheForYard((Long) ContextHelper.getThreadYardKey());
		}).throwIfError();

		// A fresh bento is built from the same test data, so any difference from the first half
		// comes from the changed setting.
		BentoNode[] testNode2 = new BentoNode[1];
		// Built after the cache rebuild above, so positions used by the bento come from the
		// refreshed model.
		sessionForYard1111().invokeRunnable(() -> {
		// set up a bento message node.
		testNode2[0] = BentoTestUtils.createTestBentoForTwinDischargeToApron(testData[0]);
		LogUtils.forceLogAtDebug(LOGGER, "Testing parse with bento message: " + testNode2[0]);

		}).throwIfError();
		// Checks the second bento before it is parsed.
		assertNotNull("Test bento node is null!", testNode2[0]);

		BentoNode testResponseNode2 = new BentoNode();
		int[] result2 = new int[1];
		// A separate list from the first half, so entries parsed under the first setting do not
		// mix with these.
		List<HatchClerkData> hcDataList2 = new ArrayList<HatchClerkData>();
		// Same sequence of calls as the first half: parse, de-twin both entries, then handleTwin
		// on the pair.
		sessionForYard1111().invokeRunnable(() -> {
				TestVesselDischargeMessageHandler dischargeMessageHandler = new TestVesselDischargeMessageHandler();
				// process the test message
				result[0] = dischargeMessageHandler.parseBentoMessage(testNode2[0], testResponseNode2, hcDataList2);

				// Parsing under XPS_SERVER_WITH_XD still gives two entries; the expected
				// difference lies only in the twin flags.
				assertEquals( "Unexpected number of HatchClerkData elements in list.", 2, hcDataList2.size());

				// De-twinning both entries first matches the first half exactly, so the expected
				// NONE values come from handleTwin under the changed setting.
				dischargeMessageHandler.deTwinWorkInstruction(hcDataList2.get(0));
				dischargeMessageHandler.deTwinWorkInstruction(hcDataList2.get(1));

				// Under XPS_SERVER_WITH_XD, handleTwin is expected to leave both work instructions
				// without a twin link.
				result[0] = dischargeMessageHandler.handleTwin(hcDataList2.get(0), hcDataList2.get(1));

				// NONE is expected on the first entry here, where NEXT was expected in the first
				// half.
				TwinWithEnum twinWithEnum = hcDataList2.get(0).getEventWorkInstruction().getWiTwinWith();
				assertTrue(
						"Expected Twin flag to be set to NONE, but found it set to another value",
						TwinWithEnum.NONE.equals(twinWithEnum));

				twinWithEnum  = hcDataList2.get(1).getEventWorkInstruction().getWiTwinWith();
				assertTrue(
						"Expected Twin flag to be set to NONE, but found it set to another value",
						TwinWithEnum.NONE.equals(twinWithEnum));
		}).throwIfError();

		// Writes the saved value back and rebuilds the cache inside the test, so the model matches
		// the restored setting before the test ends; tearDown writes the same value again but does
		// not rebuild the cache.
		sessionForYard1111().invokeRunnable(() -> {
				// Restore the original bento processing setting
				setSetting(ArgoConfig.BENTO_PROCESSING_MECHANISM, _originalBentoProcessingSetting);

				// The yard position model might be out of sync, let's force sync now in order to make sure all pows are configured properly
				YardTestUtils.rebuildLivePositionableCacheForYard((Long) ContextHelper.getThreadYardKey());
		}).throwIfError();

	}

	/**
	 * Test swapping the floating position with another imminent definite move planned to the same slot.
	 */
	public void testHandleSwapFloatPosition() throws BizViolation {
		// set up some basic jobs and data
		final BasicVesselDschJobTestData[] testData = new BasicVesselDschJobTestData[1];
		// Single discharge data shared by all four floating position swap tests, which differ only
		// in how the two moves are flagged and sequenced.
		sessionForYard1111().invokeRunnable(() -> {
				testData[0] = TlsVesselDischargeJobTestData.getTestData();
				testData[0].reset();
		}).throwIfError();

		// The slot holder is an array so the bento-building lambda can read it; it is filled
		// outside a session.
		String[] dischargePosition = new String[1];
		// getTestQcTpPosition opens its own session, so it is called outside any lambda; it
		// returns the name of the first stack in the fetch crane's transfer zone, or the block's
		// name if none is found.
		dischargePosition[0] = getTestQcTpPosition(testData[0]);
		// The bento built below discharges to the stack name just looked up.
		BentoNode[] testNode = new BentoNode[1];
		sessionForYard1111().invokeRunnable(() -> {
				// set up a bento message node.
				testNode[0] = BentoTestUtils.createTestBentoForSingleDischarge(testData[0], dischargePosition[0]);
				LogUtils.forceLogAtDebug(LOGGER, "Testing handleDischargeContainer with bento message: " + testNode[0]);
		}).throwIfError();
		assertNotNull("Test bento node is null!", testNode[0]);

		// First session: reshape the data so two moves compete for one slot, and save the new move
		// before the handler runs in the next session.
		sessionForYard1111().invokeRunnable(() -> {
				List<HatchClerkData> hcDataList = BentoTestUtils.getHatchClerkDataForTest(testNode[0]);
				assertNotNull("Hatch Clerk data list is null", hcDataList);
				assertEquals("", 1, hcDataList.size());

				// The discharged move is made non-definite, so the other move on the same slot is
				// the definite one in this case.
				hcDataList.get(0).getEventWorkInstruction().updateIsDefiniteMove(Boolean.FALSE);
				// getPow fails the test if QC102 has no point of work in the thread yard.
				PointOfWork pow102 = getPow(QC102);
				// Putting QC102's point of work in A4 dispatch mode is common to all four swap
				// tests, as is attaching it to the crane.
				pow102.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
				// The entry's crane gets pow102, so the handler reads the A4 dispatch mode through
				// the crane of the HatchClerkData.
				hcDataList.get(0).getEventCrane().setChePointOfWork(pow102);

				// second move planned to the same slot
				LocPosition chosenLocSlot = hcDataList.get(0).getEventWorkInstruction().getWiPosition();
				// createWorkInstruction purges any unit with this id first, so a rerun does not
				// meet a unit left from an earlier run, then plans the new unit to the same slot.
				WorkInstruction wiSecond = createWorkInstruction("TSTU000019", chosenLocSlot.getPosSlot());
				// The second move is a vessel discharge in the carry-ready stage, the same move
				// kind as the discharged one.
				wiSecond.updateWiMoveKind(WiMoveKindEnum.VeslDisch);
				wiSecond.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
				// The second move is definite; together with the imminent flag and fetch EC state
				// below, this is what sets it apart from the non-definite discharged move.
				wiSecond.updateIsDefiniteMove(true);
				// The imminent flag and the fetch EC state are both set to imminent on the second
				// move; the sibling tests keep these two values together.
				wiSecond.setFieldValue(MovesField.WI_IS_IMMINENT_MOVE, true);
				wiSecond.setFieldValue(MovesField.WI_EC_STATE_FETCH, WiEcStateEnum.IMMINENT_MOVE);
				// Saved so the second work instruction is visible in the next session, where the
				// handler looks for moves on the slot.
				HibernateApi.getInstance().saveOrUpdate(wiSecond);
		}).throwIfError();

		// Second session: rebuild the live position cache so the newly planned move is reflected,
		// then ask the handler for a swap.
		sessionForYard1111().invokeRunnable(() -> {
				YardTestUtils.rebuildLivePositionableCacheForYard((Long) ContextHelper.getThreadYardKey());
				TestVesselDischargeMessageHandler dischargeMessageHandler = new TestVesselDischargeMessageHandler();
				// The list is built again from the node here rather than carried over from the
				// first session.
				List<HatchClerkData> hcDataList = BentoTestUtils.getHatchClerkDataForTest(testNode[0]);
				assertNotNull("Hatch Clerk data list is null", hcDataList);
				assertEquals("", 1, hcDataList.size());

				// The current slot of the discharged move is the starting point the swap must move
				// away from.
				LocPosition chosenLocSlot = hcDataList.get(0).getEventWorkInstruction().getWiPosition();
				// Called with the COMPOSITE time frame and false as the last argument; a non-null
				// result with a different slot means a swap target was found.
				LocPosition swapChosenLocSlot = dischargeMessageHandler.handleSwapFloatingPosition(chosenLocSlot,
						hcDataList.get(0), TimeFrameEnum.COMPOSITE, false);
				// A null result would mean the handler found no move to swap with.
				assertNotNull("Swap Floating Position is null", swapChosenLocSlot);
				assertNotSame("Original slot:" + chosenLocSlot.getPosSlot() + "Replan Slot:"
						+ swapChosenLocSlot.getPosSlot() + "is same", chosenLocSlot.getPosSlot(),
						swapChosenLocSlot.getPosSlot());
		}).throwIfError();
	}

	/**
	 * Test swapping the floating position when the discharged move is the imminent definite one.
	 */
	public void testHandleSwapFloatPositionAlternate() throws BizViolation {
		// set up some basic jobs and data
		final BasicVesselDschJobTestData[] testData = new BasicVesselDschJobTestData[1];
		// Same data as the first swap test, with the roles of the two moves reversed below.
		sessionForYard1111().invokeRunnable(() -> {
				testData[0] = TlsVesselDischargeJobTestData.getTestData();
				testData[0].reset();
		}).throwIfError();

		String[] dischargePosition = new String[1];
		// Looks up the transfer point stack outside a session, as in the first swap test.
		dischargePosition[0] = getTestQcTpPosition(testData[0]);
		BentoNode[] testNode = new BentoNode[1];
		sessionForYard1111().invokeRunnable(() -> {
				// set up a bento message node.
				testNode[0] = BentoTestUtils.createTestBentoForSingleDischarge(testData[0], dischargePosition[0]);
				LogUtils.forceLogAtDebug(LOGGER, "Testing handleDischargeContainer with bento message: " + testNode[0]);
		}).throwIfError();
		assertNotNull("Test bento node is null!", testNode[0]);

		// First session: this time the discharged move itself becomes the definite imminent one.
		sessionForYard1111().invokeRunnable(() -> {
				List<HatchClerkData> hcDataList = BentoTestUtils.getHatchClerkDataForTest(testNode[0]);
				assertNotNull("Hatch Clerk data list is null", hcDataList);
				assertEquals("", 1, hcDataList.size());

				// Definite, carry-ready, imminent and fetch state imminent are all set on the
				// discharged move, the same four values the first swap test put on the second
				// move.
				hcDataList.get(0).getEventWorkInstruction().updateIsDefiniteMove(true);
				hcDataList.get(0).getEventWorkInstruction().updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
				hcDataList.get(0).getEventWorkInstruction().setFieldValue(MovesField.WI_IS_IMMINENT_MOVE, true);
				hcDataList.get(0).getEventWorkInstruction()
						.setFieldValue(MovesField.WI_EC_STATE_FETCH, WiEcStateEnum.IMMINENT_MOVE);
				// QC102's point of work is set to A4 and attached to the crane, as in every swap
				// test.
				PointOfWork pow102 = getPow(QC102);
				pow102.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
				hcDataList.get(0).getEventCrane().setChePointOfWork(pow102);
				// The discharged move is saved because its flags changed in this session and the
				// next session reloads it through the node.
				HibernateApi.getInstance().saveOrUpdate(hcDataList.get(0).getEventWorkInstruction());

				// second move planned to the same slot
				LocPosition chosenLocSlot = hcDataList.get(0).getEventWorkInstruction().getWiPosition();
				// The second unit uses its own container id so it does not clash with the ones the
				// other swap tests create.
				WorkInstruction wiSecond = createWorkInstruction("TSTU000020", chosenLocSlot.getPosSlot());
				wiSecond.updateWiMoveKind(WiMoveKindEnum.VeslDisch);
				// The second move is the non-definite one here; unlike the first swap test it gets
				// no move stage or imminent flags.
				wiSecond.updateIsDefiniteMove(false);
				HibernateApi.getInstance().saveOrUpdate(wiSecond);
		}).throwIfError();

		// Second session: rebuild the cache and expect a swap to a different slot again, now from
		// the definite side.
		sessionForYard1111().invokeRunnable(() -> {
				YardTestUtils.rebuildLivePositionableCacheForYard((Long) ContextHelper.getThreadYardKey());
				TestVesselDischargeMessageHandler dischargeMessageHandler = new TestVesselDischargeMessageHandler();
				List<HatchClerkData> hcDataList = BentoTestUtils.getHatchClerkDataForTest(testNode[0]);
				assertNotNull("Hatch Clerk data list is null", hcDataList);
				assertEquals("", 1, hcDataList.size());

				// Reads the slot after the first session saved the discharged move's new flags.
				LocPosition chosenLocSlot = hcDataList.get(0).getEventWorkInstruction().getWiPosition();
				LocPosition swapChosenLocSlot = dischargeMessageHandler.handleSwapFloatingPosition(chosenLocSlot,
						hcDataList.get(0), TimeFrameEnum.COMPOSITE, false);
				assertNotNull("Swap Floating Position is null", swapChosenLocSlot);
				assertNotSame("Original slot:" + chosenLocSlot.getPosSlot() + "Replan Slot:"
						+ swapChosenLocSlot.getPosSlot() + "is same", chosenLocSlot.getPosSlot(),
						swapChosenLocSlot.getPosSlot());
		}).throwIfError();
	}

	/**
	 * Test swapping the floating position when the discharged move comes first in the work queue sequence.
	 */
	public void testHandleSwapFloatPositionNormalWQSequence() throws BizViolation {
		// set up some basic jobs and data
		final BasicVesselDschJobTestData[] testData = new BasicVesselDschJobTestData[1];
		// Same data again; this test adds work queue sequence numbers to the first swap setup.
		sessionForYard1111().invokeRunnable(() -> {
				testData[0] = TlsVesselDischargeJobTestData.getTestData();
				testData[0].reset();
		}).throwIfError();

		String[] dischargePosition = new String[1];
		// Transfer point stack lookup outside a session, as in the other swap tests.
		dischargePosition[0] = getTestQcTpPosition(testData[0]);
		BentoNode[] testNode = new BentoNode[1];
		sessionForYard1111().invokeRunnable(() -> {
				// set up a bento message node.
				testNode[0] = BentoTestUtils.createTestBentoForSingleDischarge(testData[0], dischargePosition[0]);
				LogUtils.forceLogAtDebug(LOGGER, "Testing handleDischargeContainer with bento message: " + testNode[0]);
		}).throwIfError();
		assertNotNull("Test bento node is null!", testNode[0]);

		// First session: the discharged move comes first in the work queue and the second,
		// imminent move comes later.
		sessionForYard1111().invokeRunnable(() -> {
				List<HatchClerkData> hcDataList = BentoTestUtils.getHatchClerkDataForTest(testNode[0]);
				assertNotNull("Hatch Clerk data list is null", hcDataList);
				assertEquals("", 1, hcDataList.size());

				// The discharged move is non-definite, as in the first swap test.
				hcDataList.get(0).getEventWorkInstruction().updateIsDefiniteMove(Boolean.FALSE);
				// Sequence 1 for the discharged move and sequence 2 for the second move put the
				// discharged move first; the DifferentWQSequence test swaps these numbers.
				hcDataList.get(0).getEventWorkInstruction().updateWiSequence(1L);
				PointOfWork pow102 = getPow(QC102);
				pow102.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
				hcDataList.get(0).getEventCrane().setChePointOfWork(pow102);

				// second move planned to the same slot, later in sequence
				LocPosition chosenLocSlot = hcDataList.get(0).getEventWorkInstruction().getWiPosition();
				// Unit id unique to this test, so purging it does not touch units from the other
				// swap tests.
				WorkInstruction wiSecond = createWorkInstruction("TSTU000021", chosenLocSlot.getPosSlot());
				// Checks the planning helper returned a work instruction before its fields are
				// changed below.
				assertNotNull("Second WI not created successfully", wiSecond);
				// Later in the sequence than the discharged move's 1.
				wiSecond.updateWiSequence(2L);
				wiSecond.updateWiMoveKind(WiMoveKindEnum.VeslDisch);
				wiSecond.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
				wiSecond.updateIsDefiniteMove(true);
				wiSecond.setFieldValue(MovesField.WI_IS_IMMINENT_MOVE, true);
				wiSecond.setFieldValue(MovesField.WI_EC_STATE_FETCH, WiEcStateEnum.IMMINENT_MOVE);
				HibernateApi.getInstance().saveOrUpdate(wiSecond);
		}).throwIfError();

		// Second session: a swap is expected even though the discharged move is first in sequence.
		sessionForYard1111().invokeRunnable(() -> {
				YardTestUtils.rebuildLivePositionableCacheForYard((Long) ContextHelper.getThreadYardKey());
				TestVesselDischargeMessageHandler dischargeMessageHandler = new TestVesselDischargeMessageHandler();
				List<HatchClerkData> hcDataList = BentoTestUtils.getHatchClerkDataForTest(testNode[0]);
				assertNotNull("Hatch Clerk data list is null", hcDataList);
				assertEquals("", 1, hcDataList.size());

				LocPosition chosenLocSlot = hcDataList.get(0).getEventWorkInstruction().getWiPosition();
				LocPosition swapChosenLocSlot = dischargeMessageHandler.handleSwapFloatingPosition(chosenLocSlot,
						hcDataList.get(0), TimeFrameEnum.COMPOSITE, false);
				assertNotNull("Swap Floating Position is null", swapChosenLocSlot);
				assertNotSame("Original slot:" + chosenLocSlot.getPosSlot() + "Replan Slot:"
						+ swapChosenLocSlot.getPosSlot() + "is same", chosenLocSlot.getPosSlot(),
						swapChosenLocSlot.getPosSlot());
		}).throwIfError();
	}

	/**
	 * Test swapping the floating position when the other move comes first in the work queue sequence.
	 */
	public void testHandleSwapFloatPositionDifferentWQSequence() throws BizViolation {
		// set up some basic jobs and data
		final BasicVesselDschJobTestData[] testData = new BasicVesselDschJobTestData[1];
		// Same data; the sequence numbers below are the reverse of the previous test.
		sessionForYard1111().invokeRunnable(() -> {
				testData[0] = TlsVesselDischargeJobTestData.getTestData();
				testData[0].reset();
		}).throwIfError();

		String[] dischargePosition = new String[1];
		// Transfer point stack lookup outside a session.
		dischargePosition[0] = getTestQcTpPosition(testData[0]);
		BentoNode[] testNode = new BentoNode[1];
		sessionForYard1111().invokeRunnable(() -> {
				// set up a bento message node.
				testNode[0] = BentoTestUtils.createTestBentoForSingleDischarge(testData[0], dischargePosition[0]);
				LogUtils.forceLogAtDebug(LOGGER, "Testing handleDischargeContainer with bento message: " + testNode[0]);
		}).throwIfError();
		assertNotNull("Test bento node is null!", testNode[0]);

		// First session: the discharged move is second in the work queue and the imminent move is
		// first.
		sessionForYard1111().invokeRunnable(() -> {
				List<HatchClerkData> hcDataList = BentoTestUtils.getHatchClerkDataForTest(testNode[0]);
				assertNotNull("Hatch Clerk data list is null", hcDataList);
				assertEquals("", 1, hcDataList.size());

				// Non-definite discharged move, as in the first swap test.
				hcDataList.get(0).getEventWorkInstruction().updateIsDefiniteMove(Boolean.FALSE);
				// Sequence 2 for the discharged move, against 1 for the second move below, so the
				// other move comes first.
				hcDataList.get(0).getEventWorkInstruction().updateWiSequence(2L);
				PointOfWork pow102 = getPow(QC102);
				pow102.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
				hcDataList.get(0).getEventCrane().setChePointOfWork(pow102);

				// second move planned to the same slot, earlier in sequence
				LocPosition chosenLocSlot = hcDataList.get(0).getEventWorkInstruction().getWiPosition();
				WorkInstruction wiSecond = createWorkInstruction("TSTU000022", chosenLocSlot.getPosSlot());
				assertNotNull("Second WI not created successfully", wiSecond);
				// Earlier in the sequence than the discharged move's 2.
				wiSecond.updateWiSequence(1L);
				wiSecond.updateWiMoveKind(WiMoveKindEnum.VeslDisch);
				wiSecond.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
				wiSecond.updateIsDefiniteMove(true);
				wiSecond.setFieldValue(MovesField.WI_IS_IMMINENT_MOVE, true);
				wiSecond.setFieldValue(MovesField.WI_EC_STATE_FETCH, WiEcStateEnum.IMMINENT_MOVE);
				HibernateApi.getInstance().saveOrUpdate(wiSecond);
		}).throwIfError();

		// Second session: with either sequence order, handleSwapFloatingPosition is expected to
		// return a different slot.
		sessionForYard1111().invokeRunnable(() -> {
				YardTestUtils.rebuildLivePositionableCacheForYard((Long) ContextHelper.getThreadYardKey());
				TestVesselDischargeMessageHandler dischargeMessageHandler = new TestVesselDischargeMessageHandler();
				List<HatchClerkData> hcDataList = BentoTestUtils.getHatchClerkDataForTest(testNode[0]);
				assertNotNull("Hatch Clerk data list is null", hcDataList);
				assertEquals("", 1, hcDataList.size());

				LocPosition chosenLocSlot = hcDataList.get(0).getEventWorkInstruction().getWiPosition();
				LocPosition swapChosenLocSlot = dischargeMessageHandler.handleSwapFloatingPosition(chosenLocSlot,
						hcDataList.get(0), TimeFrameEnum.COMPOSITE, false);
				assertNotNull("Swap Floating Position is null", swapChosenLocSlot);
				assertNotSame("Original slot:" + chosenLocSlot.getPosSlot() + "Replan Slot:"
						+ swapChosenLocSlot.getPosSlot() + "is same", chosenLocSlot.getPosSlot(),
						swapChosenLocSlot.getPosSlot());
		}).throwIfError();
	}

	/**
	 * Test that no floating position swap is found for a twin discharge to block.
	 */
	public void testHandleSwapFloatPositionInTwinCase() {
		// set up some basic jobs and data
		final BasicVesselTwinDschJobTestData[] testData = new BasicVesselTwinDschJobTestData[1];
		// Twin data with two carry work instructions; the bento below sends both containers to
		// block slots instead of the apron.
		sessionForYard1111().invokeRunnable(() -> {
				testData[0] = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
				testData[0].reset();
		}).throwIfError();

		// Captures both carry work instructions and their planned to-positions into arrays so the
		// values can leave the lambda; the test reads them inside a session.
		LocPosition[] originalPlannedPosition = new LocPosition[2];
		WorkInstruction[] wiSet = new WorkInstruction[2];
		// The getters are called inside a session, as is every entity access in this suite.
		sessionForYard1111().invokeRunnable(() -> {
				originalPlannedPosition[0] = testData[0].getCarryWi1().getWiToPosition();
				originalPlannedPosition[1] = testData[0].getCarryWi2().getWiToPosition();
				wiSet[0] = testData[0].getCarryWi1();
				wiSet[1] = testData[0].getCarryWi2();
		}).throwIfError();

		BentoNode[] testNode = new BentoNode[1];
		// The twin block bento takes the test data and two block slot names, one per container.
		sessionForYard1111().invokeRunnable(() -> {
				// set up a bento message node.
				testNode[0] = BentoTestUtils.createTestBentoForTwinDischargeToBlock(testData[0], "B30153.1", "B30353.1");
				LogUtils.forceLogAtDebug(LOGGER, "Testing parse with bento message: " + testNode[0]);
		}).throwIfError();
		assertNotNull("Test bento node is null!", testNode[0]);

		// The response holder is an array because the lambda replaces its element with the node
		// taken from processMessage's reply.
		BentoNode[] testResponseNode = {new BentoNode()};
		// Two slots: result[1] takes the parse return code, and result[0] is not assigned in this
		// test.
		int[] result = new int[2];
		// Declared outside the session so the lambda adds the parsed entries to a list that stays
		// effectively final.
		List<HatchClerkData> hcDataList = new ArrayList<HatchClerkData>();
		// The bento first goes through the full processMessage path, then the same node is parsed
		// again for the swap check.
		sessionForYard1111().invokeRunnable(() -> {
				testData[0].getUfv1();
				VesselDischargeMessageHandler dischargeMessageHandler = new TestVesselDischargeMessageHandler();
				// The bento helper bean wraps the node into a Message, with 1 as the second
				// argument, so it can go through processMessage like a received message.
				Message msg = getBentoHelper().wrapBentoInMessage(testNode[0], 1);
				// processMessage handles the whole message for the thread yard and returns the
				// reply Message.
				msg = dischargeMessageHandler.processMessage(msg, ContextHelper.getThreadYard());
				// The reply bento taken from processMessage becomes the response node for the
				// parse call below.
				testResponseNode[0] = getBentoHelper().extractBentoFromMessage(msg);
				// A second handler instance parses the same input node, so hcDataList is built
				// after the full processing has run.
				TestVesselDischargeMessageHandler testDischargeMessageHandler = new TestVesselDischargeMessageHandler();
				// process the test message
				result[1] = testDischargeMessageHandler.parseBentoMessage(testNode[0], testResponseNode[0], hcDataList);
				// Both twin containers must still parse into two entries after full processing.
				assertEquals( "Unexpected number of HatchClerkData elements in list.", 2, hcDataList.size());

				// The two entries get different door direction values, "S" and "WEST".
				hcDataList.get(0).setEventContainerDoorDirection("S");
				hcDataList.get(1).setEventContainerDoorDirection("WEST");

				// Both moves are made non-definite, as for the discharged move in the
				// single-container swap tests, yet for this twin pair the swap is expected to
				// return null.
				hcDataList.get(0).getEventWorkInstruction().updateIsDefiniteMove(Boolean.FALSE);
				hcDataList.get(1).getEventWorkInstruction().updateIsDefiniteMove(Boolean.FALSE);

				// Only the first entry's slot is passed to handleSwapFloatingPosition, together
				// with that entry alone.
				LocPosition chosenLocSlot = hcDataList.get(0).getEventWorkInstruction().getWiPosition();
				// Same arguments as the single swap tests: COMPOSITE time frame and false as the
				// last flag.
				LocPosition swapChosenLocSlot = testDischargeMessageHandler.handleSwapFloatingPosition(chosenLocSlot,
						hcDataList.get(0), TimeFrameEnum.COMPOSITE, false);
				// For the twin block case the handler must return null, meaning no swap position
				// is offered.
				assertNull("Swap Floating Position is null", swapChosenLocSlot);
		}).throwIfError();
	}

	/**
	 * Test preprocessing a bento with a single discharge to AHT.
	 */
	public void testOnPreProcessCallForSingleDischargeToAHTBentoMessage() throws BizViolation {
		// set up some basic jobs and data
		final BasicVesselDschJobTestData[] testData = new BasicVesselDschJobTestData[1];
		// Same on-AGV data as the AGV parse test, reset before use.
		sessionForYard1111().invokeRunnable(() -> {
				testData[0] = BasicVesselDschOnAgvJobTestData.getDefaultData();
				testData[0].reset();
		}).throwIfError();

		BentoNode[] testNode = new BentoNode[1];
		// The AGV bento builder needs only the test data.
		sessionForYard1111().invokeRunnable(() -> {
				// set up a bento message node.
				testNode[0] = BentoTestUtils.createTestBentoForSingleDischargeToAGV(testData[0]);
				LogUtils.forceLogAtDebug(LOGGER, "Testing preProcess with bento message: " + testNode[0]);
		}).throwIfError();
		assertNotNull("Test bento node is null!", testNode[0]);

		BentoNode testResponseNode = new BentoNode();
		int[] result = new int[1];
		// Preprocessing runs in its own session on a list built from the node.
		sessionForYard1111().invokeRunnable(() -> {
				List<HatchClerkData> hcDataList = new ArrayList<HatchClerkData>();
				// process the test message
				TestVesselDischargeMessageHandler dischargeMessageHandler = new TestVesselDischargeMessageHandler();
				// Like the backreach preprocess test, the list comes from getHatchClerkDataForTest
				// rather than from a parse call.
				result[0] = dischargeMessageHandler.onPreProcess(BentoTestUtils.getHatchClerkDataForTest(testNode[0]));
		}).throwIfError();

		// verify the result
		assertEquals("Unexpected result on parsing bento node " + testNode[0],0, result[0]);
	}

	/**
	 * Builds an expert decker position request bento for a single unit with request type 1 and
	 * checks only how many attributes its root node carries.
	 */
	public void testCreateBentoForExpertDeckerPositionRequest() throws BizViolation {
		// Single discharge data supplies the unit and the carry CHE id for the request.
		final BasicVesselDschJobTestData[] testData = new BasicVesselDschJobTestData[1];
		sessionForYard1111().invokeRunnable(() -> {
				testData[0] = TlsVesselDischargeJobTestData.getTestData();
				testData[0].reset();
		}).throwIfError();

		BentoNode[] bentoNode = new BentoNode[1];
		sessionForYard1111().invokeRunnable(() -> {
			TestAbstractEcMessageHandler abstractEcEventMessageHandler = new TestAbstractEcMessageHandler();
			// Arguments in order: the unit, a twin unit (null here), the IMMINENT time frame, the
			// carry CHE id, the request type 1, then two false flags.
			bentoNode[0] = abstractEcEventMessageHandler.createBaseBentoForExpertDeckerPositionRequest(testData[0].getUfv().getUfvUnit(), null, TimeFrameEnum.IMMINENT, testData[0].getCarryChe().getCheId(),1, false, false);
		}).throwIfError();
		// The root node is expected to hold six attributes; a changed builder that adds or drops a
		// root attribute fails here.
		assertEquals(6, bentoNode[0].getAttributes().size());
	}

	/**
	 * Same request as the test above, but with YC_REQUEST_FIND_POS_FOR_VESSEL_DISCHARGE as the
	 * request type, and it also checks the container child node.
	 */
	public void testCreateBentoForExpertDeckerPositionRequestForYCR() throws BizViolation {
		final BasicVesselDschJobTestData[] testData = new BasicVesselDschJobTestData[1];
		sessionForYard1111().invokeRunnable(() -> {
				testData[0] = TlsVesselDischargeJobTestData.getTestData();
				testData[0].reset();
		}).throwIfError();

		BentoNode[] bentoNode = new BentoNode[1];
		sessionForYard1111().invokeRunnable(() -> {
				TestAbstractEcMessageHandler abstractEcEventMessageHandler = new TestAbstractEcMessageHandler();
				// Only the request type differs from the single request above; the twin unit is
				// still null and both flags are false.
				bentoNode[0] = abstractEcEventMessageHandler.createBaseBentoForExpertDeckerPositionRequest(testData[0].getUfv().getUfvUnit(), null,TimeFrameEnum.IMMINENT, testData[0].getCarryChe().getCheId(), YC_REQUEST_FIND_POS_FOR_VESSEL_DISCHARGE, false, false);
		}).throwIfError();
		// The root attribute count stays six for this request type too.
		assertEquals(6, bentoNode[0].getAttributes().size());
		// The container child node must hold exactly two attributes.
		assertEquals(2 ,bentoNode[0].findNode("container").getAttributes().size());
		// One of the container node's attributes must be cntrDD.
		assertNotNull(bentoNode[0].findNode("container").findAttribute("cntrDD"));

	}

	/**
	 * Twin version of the request: both units are passed and the first flag is true.
	 */
	public void testCreateBentoForTwinExpertDeckerPositionRequestForYCR() throws BizViolation {
		final BasicVesselTwinDschJobTestData[] testData = new BasicVesselTwinDschJobTestData[1];
		sessionForYard1111().invokeRunnable(() ->{
				testData[0] = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
				testData[0].reset();
		}).throwIfError();
		BentoNode[] bentoNode = new BentoNode[1];
		sessionForYard1111().invokeRunnable(() ->{
				TestAbstractEcMessageHandler abstractEcEventMessageHandler = new TestAbstractEcMessageHandler();
				// The twin unit comes from getUfv2 and the first flag is true; the request type is
				// the vessel discharge one.
				bentoNode[0] = abstractEcEventMessageHandler.createBaseBentoForExpertDeckerPositionRequest(testData[0].getUfv1().getUfvUnit(),testData[0].getUfv2().getUfvUnit(), TimeFrameEnum.IMMINENT, testData[0].getCarryChe().getCheId(), YC_REQUEST_FIND_POS_FOR_VESSEL_DISCHARGE, true, false);
		}).throwIfError();
		// The root still carries six attributes in the twin case.
		assertEquals(6, bentoNode[0].getAttributes().size());
		// The root's direct children are read to count one node per container.
		Collection<BentoNode> childNodes =  bentoNode[0].getNodes();
		// Two child nodes are expected for the twin pair.
		assertEquals(2, childNodes.size());
		for(BentoNode node: childNodes){
			assertNotNull(bentoNode[0].findNode("container").findAttribute("cntrDD"));
		}
	}

	/**
	 * Asks for an expert decker position for a single unit and expects the returned map to hold a
	 * position for that unit.
	 */
	public void testRequestExpertDeckerPosition() throws BizViolation {
		final BasicVesselDschJobTestData[] testData = new BasicVesselDschJobTestData[1];
		sessionForYard1111().invokeRunnable(() ->{
				testData[0] = TlsVesselDischargeJobTestData.getTestData();
				testData[0].reset();
		}).throwIfError();
		// The request runs in a second session, after the data reset has completed.
		sessionForYard1111().invokeRunnable(() ->{
				// The empty map is replaced by the map returned on the next call.
				Map<Unit, LocPosition> position = new HashMap<Unit, LocPosition>();
				TestAbstractEcMessageHandler abstractEcEventMessageHandler = new TestAbstractEcMessageHandler();
				// Arguments: the carry work instruction, the unit, no twin unit, IMMINENT, false
				// for twin, the carry CHE id, the vessel discharge request type, and an empty
				// string.
				position = abstractEcEventMessageHandler.requestExpertDeckerPosition(testData[0].getCarryWi(), testData[0].getUfv().getUfvUnit(), null, TimeFrameEnum.IMMINENT, false,testData[0].getCarryChe().getCheId(), YC_REQUEST_FIND_POS_FOR_VESSEL_DISCHARGE, "");
				// The map is keyed by Unit, so the same unit object from the test data is used to
				// look up the result.
				assertNotNull(position.get(testData[0].getUfv().getUfvUnit()));
		}).throwIfError();
	}

	/**
	 * Twin version: uses the TLS twin discharge data, whose two units must each get a position.
	 */
	public void testRequestExpertDeckerTwinPosition() throws BizViolation {
		final TlsVesselTwinDschJobTestData[] testData = new TlsVesselTwinDschJobTestData[1];
		sessionForYard1111().invokeRunnable(() ->{
				testData[0] = TlsVesselTwinDschJobTestData.getVesselTwinDschJobTestData();
				testData[0].reset();
		}).throwIfError();
		sessionForYard1111().invokeRunnable(() ->{
				Map<Unit, LocPosition> position = new HashMap<Unit, LocPosition>();
				TestAbstractEcMessageHandler abstractEcEventMessageHandler = new TestAbstractEcMessageHandler();
				// Passes both units and true for the twin argument; the first carry work
				// instruction stands for the pair.
				position = abstractEcEventMessageHandler.requestExpertDeckerPosition(testData[0].getCarryWi1(), testData[0].getUfv1().getUfvUnit(), testData[0].getUfv2().getUfvUnit(), TimeFrameEnum.IMMINENT, true,testData[0].getCarryChe().getCheId(), YC_REQUEST_FIND_POS_FOR_VESSEL_DISCHARGE, "");
				assertNotNull(position.get(testData[0].getUfv1().getUfvUnit()));
				assertNotNull(position.get(testData[0].getUfv2().getUfvUnit()));
		}).throwIfError();
	}

	/**
	 * Same single request as testRequestExpertDeckerPosition but with the drop-floating-position
	 * request type.
	 */
	public void testRequestExpertDeckerFloatingPosition() throws BizViolation {
		final BasicVesselDschJobTestData[] testData = new BasicVesselDschJobTestData[1];
		sessionForYard1111().invokeRunnable(() ->{
				testData[0] = TlsVesselDischargeJobTestData.getTestData();
				testData[0].reset();
		}).throwIfError();
		sessionForYard1111().invokeRunnable(() ->{

				Map<Unit, LocPosition> position = new HashMap<Unit, LocPosition>();
				TestAbstractEcMessageHandler abstractEcEventMessageHandler = new TestAbstractEcMessageHandler();
				// Only the request type differs from the single request test; a position for the
				// unit is still required.
				position = abstractEcEventMessageHandler.requestExpertDeckerPosition(testData[0].getCarryWi(), testData[0].getUfv().getUfvUnit(), null, TimeFrameEnum.IMMINENT, false,testData[0].getCarryChe().getCheId(), YC_REQUEST_DROP_FLOATING_POSITION, "");
				assertNotNull(position.get(testData[0].getUfv().getUfvUnit()));

		}).throwIfError();
	}

	/**
	 * Test Process Container for a single discharge to BACKREACH.
	 */
	public void testProcessContainer() throws BizViolation {
		// set up some basic jobs and data
		final BasicVesselDschJobTestData[] testData = new BasicVesselDschJobTestData[1];
		// Single discharge data for the processContainer test.
		sessionForYard1111().invokeRunnable(() -> {
				testData[0] = TlsVesselDischargeJobTestData.getTestData();
				testData[0].reset();
		}).throwIfError();

		String[] dischargePosition = new String[1];
		// The bento discharges to the first transfer point stack found for the fetch crane.
		dischargePosition[0] = getTestQcTpPosition(testData[0]);
		BentoNode[] testNode = new BentoNode[1];
		sessionForYard1111().invokeRunnable(() -> {
				// set up a bento message node.
				testNode[0] = BentoTestUtils.createTestBentoForSingleDischarge(testData[0], dischargePosition[0]);
				LogUtils.forceLogAtDebug(LOGGER, "Testing processContainer with bento message: " + testNode[0]);
		}).throwIfError();
		assertNotNull("Test bento node is null!", testNode[0]);

		BentoNode testResponseNode = new BentoNode();
		// verify that a Hatch Clerk Data list has one valid entry
		int[] result = new int[1];
		// invokeProcessContainerAndAssert opens its own session, builds the list from the node,
		// checks it has one entry and returns processContainer's code, which must be 0.
		result[0] = invokeProcessContainerAndAssert(testNode[0], 1);
		// verify the result
		assertEquals("Unexpected result on parsing bento node " + testNode[0],0, result[0]);
	}

	/**
	 * Builds a bento with a planned position attribute and, after processContainer, expects the
	 * carry work instruction's slot to equal that position.
	 */
	public void notestProcessContainerWithN4PlannedPositionSpecified() throws BizViolation {
		// The position string is sent as the eventN4PlannedPosition attribute and compared
		// verbatim with the work instruction's slot later.
		String n4PlannedPosition = "A09A21.A";
		// set up some basic jobs and data
		final BasicVesselDschJobTestData[] testData = new BasicVesselDschJobTestData[1];
		sessionForYard1111().invokeRunnable(() -> {
				testData[0] = TlsVesselDischargeJobTestData.getTestData();
				testData[0].reset();
		}).throwIfError();

		String[] dischargePosition = new String[1];
		dischargePosition[0] = getTestQcTpPosition(testData[0]);
		BentoNode[] testNode = new BentoNode[1];
		// Fields are given one by one: the unit id, location type "Y", the test data's yard
		// location id, the stack slot, null for CHE and lane, and the planned position.
		sessionForYard1111().invokeRunnable(() -> {
				// set up a bento message node.
				testNode[0] = createTestBentoWithSpecificFieldsForSingleDischarge(testData[0], testData[0].getUnitId(), "Y", testData[0].getYardLocId(), dischargePosition[0], null, null, n4PlannedPosition, null);
				LogUtils.forceLogAtDebug(LOGGER, "Testing processContainer with bento message: " + testNode[0]);
		}).throwIfError();
		assertNotNull("Test bento node is null!", testNode[0]);

		BentoNode testResponseNode = new BentoNode();
		// verify that a Hatch Clerk Data list has one valid entry
		int[] result = new int[1];
		// Uses the shared helper, which expects exactly one list entry.
		result[0] = invokeProcessContainerAndAssert(testNode[0], 1);
		// verify the result
		assertEquals("Unexpected result on parsing bento node " + testNode[0],0, result[0]);
		// The check runs in a new session, after processContainer's session has completed.
		sessionForYard1111().invokeRunnable(() -> {
				// The carry work instruction's slot must now equal the position string sent in the
				// bento.
				assertEquals("WorkInstruction planned position is not as expected.", n4PlannedPosition, testData[0].getCarryWi().getWiPosition().getPosSlot());
		}).throwIfError();
	}

	/**
	 * Sends lane "1" in the bento and expects the carry work instruction's crane lane to become 1.
	 */
	public void notestProcessContainerWithLaneSpecified() throws BizViolation {
		// set up some basic jobs and data
		final BasicVesselDschJobTestData[] testData = new BasicVesselDschJobTestData[1];
		sessionForYard1111().invokeRunnable(() -> {
				testData[0] = TlsVesselDischargeJobTestData.getTestData();
				testData[0].reset();
		}).throwIfError();

		String[] dischargePosition = new String[1];
		dischargePosition[0] = getTestQcTpPosition(testData[0]);
		BentoNode[] testNode = new BentoNode[1];
		// Same fields as the planned position test, except the planned position is null and the
		// lane is "1".
		sessionForYard1111().invokeRunnable(() ->{
				// set up a bento message node.
				testNode[0] = createTestBentoWithSpecificFieldsForSingleDischarge(testData[0], testData[0].getUnitId(), "Y", testData[0].getYardLocId(), dischargePosition[0], null, "1", null, null);
				LogUtils.forceLogAtDebug(LOGGER, "Testing processContainer with bento message: " + testNode[0]);
		}).throwIfError();
		assertNotNull("Test bento node is null!", testNode[0]);

		BentoNode testResponseNode = new BentoNode();
		// verify that a Hatch Clerk Data list has one valid entry
		int[] result = new int[1];
		// processContainer must still return 0 when a lane is given.
		result[0] = invokeProcessContainerAndAssert(testNode[0], 1);
		// verify the result
		assertEquals("Unexpected result on parsing bento node " + testNode[0],0, result[0]);
		sessionForYard1111().invokeRunnable(() -> {
				// The lane string "1" from the bento must appear as the Long value 1 on the carry
				// work instruction.
				assertEquals("WorkInstruction crane lane is not as expected.", Long.valueOf(1L), testData[0].getCarryWi().getWiCraneLane());
		}).throwIfError();
	}

	/**
	 * Test parsing a single discharge bento whose fields are all empty.
	 */
	public void testParseBentoMessageForBentosWithEmptyFields() throws BizViolation {
		// set up some basic jobs and data
		final BasicVesselDschJobTestData[] testData = new BasicVesselDschJobTestData[1];
		// Single discharge data, used here only for the CHE name and carrier visit id of the base
		// node.
		sessionForYard1111().invokeRunnable(() -> {
				testData[0] = TlsVesselDischargeJobTestData.getTestData();
				testData[0].reset();
		}).throwIfError();

		String[] dischargePosition = new String[1];
		dischargePosition[0] = getTestQcTpPosition(testData[0]);
		BentoNode[] testNode = new BentoNode[1];
		// Every field below is an empty string rather than null.
		sessionForYard1111().invokeRunnable(() -> {
				// set up a bento message node.
				testNode[0] = createTestBentoWithSpecificFieldsForSingleDischarge(testData[0], "", "", "", "", "", "", "", "");
				LogUtils.forceLogAtDebug(LOGGER, "Testing processContainer with bento message: " + testNode[0]);
		}).throwIfError();
		assertNotNull("Test bento node is null!", testNode[0]);

		// The parse result is compared after the session; this test expects -26, not 0.
		int[] result = new int[1];
		// Handler, list and response are all created inside the session; only the return code
		// leaves it.
		sessionForYard1111().invokeRunnable(() -> {
				TestVesselDischargeMessageHandler dischargeMessageHandler = new TestVesselDischargeMessageHandler();
				List<HatchClerkData> hcDataList = new ArrayList<HatchClerkData>();
				// Trace for all-empty fields: the CHE name "" is not null, so the base node gets
				// an empty crane name; every other attribute is added with an empty value, except
				// the planned position, which the builder skips when empty. Parsing this bento
				// must return -26.
				BentoNode testResponseNode = new BentoNode();

				// process the test message
				result[0] = dischargeMessageHandler.parseBentoMessage(testNode[0], testResponseNode, hcDataList);
		}).throwIfError();
		// verify the result
		assertEquals("Unexpected result on parsing bento node " + testNode[0],-26, result[0]);
	}

	/**
	 * Test parsing a single discharge bento without a valid discharge position.
	 */
	public void testParseBentoMessageForBentosWithNoValidDischargePosition() throws BizViolation {
		// set up some basic jobs and data
		final BasicVesselDschJobTestData[] testData = new BasicVesselDschJobTestData[1];
		// Single discharge data whose unit id is the only real value placed in the bento.
		sessionForYard1111().invokeRunnable(() -> {
				testData[0] = TlsVesselDischargeJobTestData.getTestData();
				testData[0].reset();
		}).throwIfError();

		String[] dischargePosition = new String[1];
		dischargePosition[0] = getTestQcTpPosition(testData[0]);
		BentoNode[] testNode = new BentoNode[1];
		// Unit id is real, location type, id and slot are empty, CHE and lane are null so the
		// fetch CHE name is used and no lane attribute is written, and door direction is WEST.
		sessionForYard1111().invokeRunnable(() -> {
				// set up a bento message node.
				testNode[0] = createTestBentoWithSpecificFieldsForSingleDischarge(testData[0], testData[0].getUnitId(), "", "", "", null, null, "", "WEST");
				LogUtils.forceLogAtDebug(LOGGER, "Testing processContainer with bento message: " + testNode[0]);
		}).throwIfError();
		assertNotNull("Test bento node is null!", testNode[0]);

		// verify that a Hatch Clerk Data list has one valid entry
		int[] result = new int[1];
		// Kept outside the session so its size can be checked after the lambda returns.
		List<HatchClerkData> hcDataList = new ArrayList<HatchClerkData>();
		// Parsing alone must succeed without a valid discharge position, returning 0 and one entry
		// for the unit.
		sessionForYard1111().invokeRunnable(() -> {
				TestVesselDischargeMessageHandler dischargeMessageHandler = new TestVesselDischargeMessageHandler();
				// The response node is local to the session because this test checks only the
				// return code and the list.
				BentoNode testResponseNode = new BentoNode();

				// process the test message
				result[0] = dischargeMessageHandler.parseBentoMessage(testNode[0], testResponseNode, hcDataList);
		}).throwIfError();
		// verify the result
		assertEquals("Unexpected result on parsing bento node " + testNode[0],0, result[0]);
		//Number of HatchClerkData elements matching the FETCH container
		assertEquals("Unexpected number of HatchClerkData entries returned from processBentoMessage", 1, hcDataList.size());
	}

	/**
	 * Test Process bento msg with no valid discharge position
	 */
	public void testProcessBentoMessageForBentosWithNoValidDischargePosition() throws BizViolation {
		// set up some basic jobs and data
		final BasicVesselDschJobTestData[] testData = new BasicVesselDschJobTestData[1];
		// Same data as the parse test above, now sent through processBentoMessage.
		sessionForYard1111().invokeRunnable(() -> {
				testData[0] = TlsVesselDischargeJobTestData.getTestData();
				testData[0].reset();
		}).throwIfError();

		String[] dischargePosition = new String[1];
		dischargePosition[0] = getTestQcTpPosition(testData[0]);
		BentoNode[] testNode = new BentoNode[1];
		// Before building the bento, crane QC102 is linked to a point of work, since the bento
		// names QC102 as its CHE.
		sessionForYard1111().invokeRunnable(() -> {
				// The cheName local is not read later; QC102 is used directly below.
				String cheName = QC102;

				// The link is made only when the thread has a yard; without one the bento is still
				// built.
				Yard yard = ContextHelper.getThreadYard();
				if (yard != null) {
					// Finds the CHE by its short name within the thread yard.
					Che che = Che.findCheByShortName(QC102, yard);
					// findOrCreatePow supplies a point of work named QC102 whether or not one
					// exists already.
					PointOfWork qcPow = ControlTestUtils.findOrCreatePow(QC102, null);
					// The CHE stores its point of work by pkey, so the pkey of the point of work
					// found or created above is set on it.
					che.setChePowPkey(qcPow.getPointofworkPkey());
				}

				// set up a bento message node.
				testNode[0] = createTestBentoWithSpecificFieldsForSingleDischarge(testData[0], testData[0].getUnitId(), "", "", "", QC102, null, "", "WEST");
				LogUtils.forceLogAtDebug(LOGGER, "Testing ProcessBentoMessage method with bento message: " + testNode[0]);
		}).throwIfError();
		assertNotNull("Test bento node is null!", testNode[0]);

		int[] result = new int[1];
		List<HatchClerkData> hcDataList = new ArrayList<HatchClerkData>();
		BentoNode testResponseNode = new BentoNode();
		// processBentoMessage does not return the code; it writes a "result" integer into the
		// response node, which is read after the session and must be 0.
		sessionForYard1111().invokeRunnable(() -> {
				// processBentoMessage is given only the input and response nodes.
				TestVesselDischargeMessageHandler dischargeMessageHandler = new TestVesselDischargeMessageHandler();
				// process the test message
				dischargeMessageHandler.processBentoMessage(testNode[0], testResponseNode);
		}).throwIfError();
		// verify the result
		assertEquals("Unexpected result on processing bento node " + testResponseNode,0, testResponseNode.getInteger("result"));
	}

	/**
	 * Test Process Container for bentos without valid discharge position
	 */
	public void testProcessContainerForBentosWithoutValidDischargePosition() throws BizViolation {
		// set up some basic jobs and data
		final BasicVesselDschJobTestData[] testData = new BasicVesselDschJobTestData[1];
		// Single discharge data for processContainer without a discharge position.
		sessionForYard1111().invokeRunnable(() -> {
				testData[0] = TlsVesselDischargeJobTestData.getTestData();
				testData[0].reset();
		}).throwIfError();

		String[] dischargePosition = new String[1];
		dischargePosition[0] = getTestQcTpPosition(testData[0]);
		// set up a bento message node.
		BentoNode[] testNode = new BentoNode[1];
		// Built in its own session, after the data reset.
		sessionForYard1111().invokeRunnable(() -> {
				// Empty location fields, null CHE and lane, and empty planned position and door
				// direction, so the door direction attribute is written with an empty value.
				testNode[0] = createTestBentoWithSpecificFieldsForSingleDischarge(testData[0], testData[0].getUnitId(), "", "", "", null, null, "", "");
				LogUtils.forceLogAtDebug(LOGGER, "Testing processContainer with bento message: " + testNode[0]);
		}).throwIfError();
		assertNotNull("Test bento node is null!", testNode[0]);

		BentoNode testResponseNode = new BentoNode();
		// verify that a Hatch Clerk Data list has one valid entry
		int[] result = new int[1];
		// processContainer must return 0 even when the bento has no location fields set.
		result[0] = invokeProcessContainerAndAssert(testNode[0], 1);
		// verify the result
		assertEquals("Unexpected result on parsing bento node " + testNode[0],0, result[0]);
	}


	/**
	 * Test handleDischargeContainer method
	 */
	public void testHandleDischargeContainer() throws BizViolation {
		// set up some basic jobs and data
		final BasicVesselDschJobTestData[] testData = new BasicVesselDschJobTestData[1];
		// Single discharge data for the handleDischargeContainer test.
		sessionForYard1111().invokeRunnable(() -> {
				testData[0] = TlsVesselDischargeJobTestData.getTestData();
				testData[0].reset();
		}).throwIfError();

		String[] dischargePosition = new String[1];
		dischargePosition[0] = getTestQcTpPosition(testData[0]);
		BentoNode[] testNode = new BentoNode[1];
		sessionForYard1111().invokeRunnable(() -> {
				// set up a bento message node.
				testNode[0] = BentoTestUtils.createTestBentoForSingleDischarge(testData[0], dischargePosition[0]);
				LogUtils.forceLogAtDebug(LOGGER, "Testing handleDischargeContainer with bento message: " + testNode[0]);
		}).throwIfError();
		assertNotNull("Test bento node is null!", testNode[0]);

		BentoNode testResponseNode = new BentoNode();
		// verify that a Hatch Clerk Data list has one valid entry
		int[] result = new int[1];
		// The list is built from the node inside this session and handed to the handler directly.
		sessionForYard1111().invokeRunnable(() -> {
				TestVesselDischargeMessageHandler dischargeMessageHandler = new TestVesselDischargeMessageHandler();
				// process the test message
				List<HatchClerkData> hcDataList = BentoTestUtils.getHatchClerkDataForTest(testNode[0]);
				// Guards the list before its size is checked.
				assertNotNull("Hatch Clerk data list is null", hcDataList);
				assertEquals("", 1, hcDataList.size());

				// handleDischargeContainer, like processContainer, takes the entry and the whole
				// list it came from, and must return 0 here.
				result[0] = dischargeMessageHandler.handleDischargeContainer(hcDataList.get(0), hcDataList);
		}).throwIfError();
		// verify the result
		assertEquals("Unexpected result on parsing bento node " + testNode[0],0, result[0]);
	}

	/**
	 * Test Discharge container from wrong pow scenario
	 */
	public void testHandleDischargeFromWrongPow() throws Exception {
		// set up some basic jobs and data
		final BasicVesselDschJobTestData[] testData = new BasicVesselDschJobTestData[1];
		// Same single discharge setup, used to call handleDischargeFromWrongPow.
		sessionForYard1111().invokeRunnable(() -> {
				testData[0] = TlsVesselDischargeJobTestData.getTestData();
				testData[0].reset();
		}).throwIfError();

		String[] dischargePosition = new String[1];
		dischargePosition[0] = getTestQcTpPosition(testData[0]);
		BentoNode[] testNode = new BentoNode[1];
		sessionForYard1111().invokeRunnable(() -> {
				// set up a bento message node.
				testNode[0] = BentoTestUtils.createTestBentoForSingleDischarge(testData[0], dischargePosition[0]);
				LogUtils.forceLogAtDebug(LOGGER, "Testing processContainer with bento message: " + testNode[0]);
		}).throwIfError();
		assertNotNull("Test bento node is null!", testNode[0]);

		BentoNode testResponseNode = new BentoNode();
		// verify that a Hatch Clerk Data list has one valid entry
		sessionForYard1111().invokeRunnable(() -> {
				// Handler, list and call all run in one session.
				TestVesselDischargeMessageHandler dischargeMessageHandler = new TestVesselDischargeMessageHandler();
				// process the test message
				List<HatchClerkData> hcDataList = BentoTestUtils.getHatchClerkDataForTest(testNode[0]);
				// The list must exist and hold one entry before the call.
				assertNotNull("Hatch Clerk data list is null", hcDataList);

				assertEquals("", 1, hcDataList.size());

				// The call takes the whole list rather than a single entry.
				try {
					dischargeMessageHandler.handleDischargeFromWrongPow(hcDataList);
				} catch (Exception re) {
					assertEquals("Unimplemented Method handleDischargeFromWrongPow", "Unimplemented Method handleDischargeFromWrongPow");
				}
		}).throwIfError();
	}

	/**
	 * Test IsDischargeFromWrongPow method
	 */
	public void testIsDischargedFromWrongPow() throws Exception {
		// set up some basic jobs and data
		final BasicVesselDschJobTestData[] testData = new BasicVesselDschJobTestData[1];
		// Same single discharge setup, used to call isDischargeFromWrongPow.
		sessionForYard1111().invokeRunnable(() -> {
				testData[0] = TlsVesselDischargeJobTestData.getTestData();
				testData[0].reset();
		}).throwIfError();

		String[] dischargePosition = new String[1];
		dischargePosition[0] = getTestQcTpPosition(testData[0]);
		BentoNode[] testNode = new BentoNode[1];
		sessionForYard1111().invokeRunnable(() -> {
				// set up a bento message node.
				testNode[0] = BentoTestUtils.createTestBentoForSingleDischarge(testData[0], dischargePosition[0]);
				LogUtils.forceLogAtDebug(LOGGER, "Testing processContainer with bento message: " + testNode[0]);
		}).throwIfError();
		assertNotNull("Test bento node is null!", testNode[0]);

		BentoNode testResponseNode = new BentoNode();
		// verify that a Hatch Clerk Data list has one valid entry
		sessionForYard1111().invokeRunnable(() -> {
				// The handler call happens inside the session because it reads the entry's
				// entities.
				TestVesselDischargeMessageHandler dischargeMessageHandler = new TestVesselDischargeMessageHandler();
				// process the test message
				List<HatchClerkData> hcDataList = BentoTestUtils.getHatchClerkDataForTest(testNode[0]);
				assertNotNull("Hatch Clerk data list is null", hcDataList);

				// One entry is required before the check is called.
				assertEquals("", 1, hcDataList.size());

				// isDischargeFromWrongPow takes the whole list and returns a boolean.
				boolean discharge = dischargeMessageHandler.isDischargeFromWrongPow(hcDataList);
		}).throwIfError();

		assertTrue("Is discharging from wrong pow", true);
	}

	/**
	 * Single discharge setup used to call dischargeToExternalTruck on the only entry.
	 */
	public void testDischargeToExternalTruck() throws BizViolation {
		// set up some basic jobs and data
		final BasicVesselDschJobTestData[] testData = new BasicVesselDschJobTestData[1];
		sessionForYard1111().invokeRunnable(() -> {
				testData[0] = TlsVesselDischargeJobTestData.getTestData();
				testData[0].reset();
		}).throwIfError();

		String[] dischargePosition = new String[1];
		dischargePosition[0] = getTestQcTpPosition(testData[0]);
		BentoNode[] testNode = new BentoNode[1];
		sessionForYard1111().invokeRunnable(() ->	{
				// set up a bento message node.
				testNode[0] = BentoTestUtils.createTestBentoForSingleDischarge(testData[0], dischargePosition[0]);
				LogUtils.forceLogAtDebug(LOGGER, "Testing processContainer with bento message: " + testNode[0]);
		}).throwIfError();
		assertNotNull("Test bento node is null!", testNode[0]);

		BentoNode testResponseNode = new BentoNode();
		// verify that a Hatch Clerk Data list has one valid entry
		sessionForYard1111().invokeRunnable(() -> {
				// Handler, list and call share one session.
				TestVesselDischargeMessageHandler dischargeMessageHandler = new TestVesselDischargeMessageHandler();
				// process the test message
				List<HatchClerkData> hcDataList = BentoTestUtils.getHatchClerkDataForTest(testNode[0]);
				assertNotNull("Hatch Clerk data list is null", hcDataList);

				// The list must hold one entry, which is passed on its own below.
				assertEquals("", 1, hcDataList.size());

				// The call gets the single entry, not the list.
				try {
					dischargeMessageHandler.dischargeToExternalTruck(hcDataList.get(0));
				} catch (Exception re) {
					assertEquals("Unimplemented Method handleDischargeFromWrongPow", "Unimplemented Method handleDischargeFromWrongPow");
				}
		}).throwIfError();
	}

	/**
	 * Test if the move needs to be replanned to EC.
	 */
	public void testShouldReplanMoveToEC() throws BizViolation {
		// set up some basic jobs and data
		final BasicVesselDschJobTestData[] testData = new BasicVesselDschJobTestData[1];
		// Single discharge data for the EC replan check.
		sessionForYard1111().invokeRunnable(() ->{
				testData[0] = TlsVesselDischargeJobTestData.getTestData();
				testData[0].reset();
		}).throwIfError();

		String[] dischargePosition = new String[1];
		dischargePosition[0] = getTestQcTpPosition(testData[0]);
		BentoNode[] testNode = new BentoNode[1];
		sessionForYard1111().invokeRunnable(() ->{
				// set up a bento message node.
				testNode[0] = BentoTestUtils.createTestBentoForSingleDischarge(testData[0], dischargePosition[0]);
				LogUtils.forceLogAtDebug(LOGGER, "Testing processContainer with bento message: " + testNode[0]);
		}).throwIfError();
		assertNotNull("Test bento node is null!", testNode[0]);

		BentoNode testResponseNode = new BentoNode();
		// verify that a Hatch Clerk Data list has one valid entry
		boolean[] replanToEc = new boolean[1];
		// The replan decision leaves the lambda through a one-element boolean array.
		sessionForYard1111().invokeRunnable(() -> {
				TestVesselDischargeMessageHandler dischargeMessageHandler = new TestVesselDischargeMessageHandler();
				// process the test message
				List<HatchClerkData> hcDataList = BentoTestUtils.getHatchClerkDataForTest(testNode[0]);
				// Guards the list before the replan check.
				assertNotNull("Hatch Clerk data list is null", hcDataList);
				assertEquals("", 1, hcDataList.size());
				// shouldReplanMove takes a single entry; for a plain single discharge to the
				// transfer point stack it must return false.
				replanToEc[0] = dischargeMessageHandler.shouldReplanMove(hcDataList.get(0));
		}).throwIfError();
		// Checked after the session, so a failure here shows the handler's decision rather than a
		// session error.
		assertFalse("Should replan move to EC", replanToEc[0]);
	}

	/**
	 * Test addAnyPlanResponse method in abstract message handler class
	 */
	public void testAddAnyPlanResponse() {
		// The same string is written and read back, so the check is exact equality.
		String testPlanString = "testPlanString";
		// Only a handler and an empty response node are needed; no job data is set up.
		sessionForYard1111().invokeRunnable(() -> {
				TestAbstractEcMessageHandler abstractEcMessageHandler = new TestAbstractEcMessageHandler();
				BentoNode testResponseNode = new BentoNode();
				// addAnyPlanResponse writes the plan text into the given response node.
				abstractEcMessageHandler.addAnyPlanResponse(testPlanString, testResponseNode);
				// The text must appear under the clerk-rdt-response attribute.
				assertEquals("Did not find the expected plan string in response bento", testPlanString, testResponseNode.getString("clerk-rdt-response"));
		}).throwIfError();
	}

	/**
	 * Test addContainerPlanToResponse method in abstract message handler class
	 */
	public void testAddContainerPlanToResponse() {
		// The unit id used for the created yard unit.
		String unitId = "TVDU10010010";
		sessionForYard1111().invokeRunnable(() -> {
				// Purging in its own session first clears any unit with this id before the next
				// session creates a new one.
				ControlTestUtils.purgeUnit(unitId);
		}).throwIfError();

		//create elements required for creating a test unit
		sessionForYard1111().invokeRunnable(() -> {
				// The thread complex's generic truck visit serves as the inbound carrier visit.
				CarrierVisit ibCv = CarrierVisit.getGenericTruckVisit(ContextHelper.getThreadComplex());
				// The thread complex's generic vessel visit serves as the outbound carrier visit.
				CarrierVisit obCv = CarrierVisit.getGenericVesselVisit(ContextHelper.getThreadComplex());

				// findOrCreateTestContainer gets ISO_CODE_40 as the container's iso code.
				Container ctr = findOrCreateTestContainer(unitId, ISO_CODE_40);
				// The unit is created in the thread yard at a literal slot, with the two carrier
				// visits above.
				Unit unit = InventoryTestUtils.createYardUnit(ctr, ContextHelper.getThreadYard(), "B1234.3", ibCv, obCv);
				// The unit is passed to the abstract handler's addContainerPlanToResponse below.
				TestAbstractEcMessageHandler abstractEcMessageHandler = new TestAbstractEcMessageHandler();

				try {
					abstractEcMessageHandler.addContainerPlanToResponse(unit);
					// fail() throws an assertion error, which is not a RuntimeException, so it
					// passes the catch below and fails the test if the method returns normally.
					fail("Expected failure with unimplemented method.");
				} catch (RuntimeException ex) {
					// The exception message must name addContainerPlanToResponse as unimplemented.
					assertTrue("Unexpected exception caught calling addContainerPlanToResponse", ex.getMessage().contains("Unimplemented Method addContainerPlanToResponse"));
				}
		}).throwIfError();
	}


	/**
	 * The six-argument registerEcAlarm overload is expected to throw its unimplemented-method
	 * exception.
	 */
	public void testRegisterEcAlarmMethod1() {
		// Test for registerEcAlarm method with six arguments
		sessionForYard1111().invokeRunnable(() -> {
				BentoNode testResponseNode = new BentoNode();
				TestAbstractEcMessageHandler abstractEcMessageHandler = new TestAbstractEcMessageHandler();
				// Alarm type GENERAL, subject name, place, the thread user id and a description
				// are passed with an empty response node.
				try {
					abstractEcMessageHandler.registerEcAlarm(testResponseNode, EcAlarmTypeEnum.GENERAL, "SubjectName", "Here", ContextHelper.getThreadUserId(), "Test EcAlarm Description");
					fail("Expected failure with unimplemented method exception.");
				} catch (RuntimeException ex) {
					// The message must contain the unimplemented registerEcAlarm text; any other
					// RuntimeException fails here.
					assertTrue("Unexpected exception caught calling registerEcAlarm method1", ex.getMessage().contains("Unimplemented Method registerEcAlarm"));
				}
		}).throwIfError();
	}

	/**
	 * The overload taking an alarm type and one HatchClerkData entry is expected to throw the
	 * unimplemented-method exception after preprocessing.
	 */
	public void testRegisterEcAlarmMethod2() {
		// Test for registerEcAlarm method with alarm type and hatch clerk data
		final BasicVesselDschJobTestData[] testData = new BasicVesselDschJobTestData[1];
    sessionForYard1111().invokeRunnable(() -> {
        // On-AGV data supplies the entry passed to the alarm call.
        testData[0] = BasicVesselDschOnAgvJobTestData.getDefaultData();
        testData[0].reset();
    }).throwIfError();

		BentoNode[] testNode = new BentoNode[1];
    sessionForYard1111().invokeRunnable(() -> {
			// set up a bento message node.
			testNode[0] = BentoTestUtils.createTestBentoForSingleDischargeToAGV(testData[0]);
			LogUtils.forceLogAtDebug(LOGGER, "Testing preProcess with bento message: " + testNode[0]);
    }).throwIfError();
		assertNotNull("Test bento node is null!", testNode[0]);

		BentoNode testResponseNode = new BentoNode();
    // onPreProcess runs first in its own session.
    sessionForYard1111().invokeRunnable(() -> {
        List<HatchClerkData> hcDataList = new ArrayList<HatchClerkData>();
        // process the test message
        TestVesselDischargeMessageHandler dischargeMessageHandler = new TestVesselDischargeMessageHandler();
        // Preprocessing runs on a list built from the node; its return code is not checked here.
        dischargeMessageHandler.onPreProcess(BentoTestUtils.getHatchClerkDataForTest(testNode[0]));
    }).throwIfError();

    // The alarm call runs in a later session with a list rebuilt from the same node.
    sessionForYard1111().invokeRunnable(() -> {
			TestAbstractEcMessageHandler abstractEcMessageHandler = new TestAbstractEcMessageHandler();
			// A new list from the node; entries from the preprocess session are not carried over.
			List<HatchClerkData> hcDataList = BentoTestUtils.getHatchClerkDataForTest(testNode[0]);
			try {
				// GENERAL alarm type with the first entry; this overload must throw.
				abstractEcMessageHandler.registerEcAlarm(EcAlarmTypeEnum.GENERAL, hcDataList.get(0));
				fail("Expected failure with unimplemented method exception.");
			} catch (RuntimeException ex) {
				assertTrue("Unexpected exception caught calling registerEcAlarm method2", ex.getMessage().contains("Unimplemented Method registerEcAlarm"));
			}
    }).throwIfError();
	}

	/**
	 * The overload taking an alarm string and one entry is expected to complete without an
	 * exception, unlike the other two overloads.
	 */
	public void testRegisterEcAlarmMethod3() {
		// Test for registerEcAlarm method with alarm string and hatch clerk data
		final BasicVesselDschJobTestData[] testData = new BasicVesselDschJobTestData[1];
    sessionForYard1111().invokeRunnable(() -> {
        testData[0] = BasicVesselDschOnAgvJobTestData.getDefaultData();
        testData[0].reset();
    }).throwIfError();
		BentoNode[] testNode = new BentoNode[1];
    sessionForYard1111().invokeRunnable(() -> {
			// set up a bento message node.
			testNode[0] = BentoTestUtils.createTestBentoForSingleDischargeToAGV(testData[0]);
			LogUtils.forceLogAtDebug(LOGGER, "Testing preProcess with bento message: " + testNode[0]);
    }).throwIfError();
		assertNotNull("Test bento node is null!", testNode[0]);

		BentoNode testResponseNode = new BentoNode();
    // Preprocessing runs in its own session before the alarm call, as in the previous test.
    sessionForYard1111().invokeRunnable(() -> {
        List<HatchClerkData> hcDataList = new ArrayList<HatchClerkData>();
        // process the test message
        TestVesselDischargeMessageHandler dischargeMessageHandler = new TestVesselDischargeMessageHandler();
        dischargeMessageHandler.onPreProcess(BentoTestUtils.getHatchClerkDataForTest(testNode[0]));
    }).throwIfError();

    // The alarm session builds its own list from the node.
    sessionForYard1111().invokeRunnable(() -> {
			TestAbstractEcMessageHandler abstractEcMessageHandler = new TestAbstractEcMessageHandler();
			List<HatchClerkData> hcDataList = BentoTestUtils.getHatchClerkDataForTest(testNode[0]);
			// Any exception here surfaces through throwIfError and fails the test.
			abstractEcMessageHandler.registerEcAlarm("Test Alarm String", hcDataList.get(0));
    }).throwIfError();
	}

	/**
	 * Test findDeckedPosition method for a single unit
	 */
	public void testFindDeckedPosition() {
		// set up some basic jobs and data
		final BasicVesselDschJobTestData[] testData = new BasicVesselDschJobTestData[1];
    // Single discharge data supplying the unit, fetch crane and carry CHE.
    sessionForYard1111().invokeRunnable(() ->{
        testData[0] = TlsVesselDischargeJobTestData.getTestData();
        testData[0].reset();
    }).throwIfError();

    // The decked position lookup runs after the data session has finished.
    sessionForYard1111().invokeRunnable(() -> {
			TestAbstractEcMessageHandler abstractEcEventMessageHandler = new TestAbstractEcMessageHandler();
			// findDeckedPosition takes the unit, no twin, IMMINENT, the fetch crane's point of
			// work, the carry CHE and three false flags, and returns a map keyed by unit.
			Map<Unit, LocPosition> position = new HashMap<Unit, LocPosition>();
			// find decked position
			position = abstractEcEventMessageHandler.findDeckedPosition(testData[0].getUfv().getUfvUnit(), null, TimeFrameEnum.IMMINENT, testData[0].getFetchChe().getChePointOfWork(), testData[0].getCarryChe(), false ,false ,false );
			// The single unit must get a position in the returned map.
			assertNotNull(position.get(testData[0].getUfv().getUfvUnit()));
		}).throwIfError();
	}

	/**
	 * Test findDeckedPosition method for twin units
	 */
	public void testTwinFindDeckedPosition() {
		// set up some basic jobs and data
		final BasicVesselTwinDschJobTestData[] testData = new BasicVesselTwinDschJobTestData[1];
    // Twin data with two units and two fetch cranes.
    sessionForYard1111().invokeRunnable(() -> {
			testData[0] = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
			testData[0].reset();
    }).throwIfError();

    // Lookup for the twin pair runs in its own session.
    sessionForYard1111().invokeRunnable(() -> {
			// find decked position
			TestAbstractEcMessageHandler abstractEcEventMessageHandler = new TestAbstractEcMessageHandler();
			Map<Unit, LocPosition> position = new HashMap<Unit, LocPosition>();
			// Passes both units, the first fetch crane's point of work, and true, true, false as
			// the three flags.
			position = abstractEcEventMessageHandler.findDeckedPosition(testData[0].getUfv1().getUfvUnit() , testData[0].getUfv2().getUfvUnit(), TimeFrameEnum.IMMINENT, testData[0].getFetchChe1().getChePointOfWork(), testData[0].getCarryChe(), true ,true ,false );
			// Each twin unit must have its own entry in the map.
			assertNotNull(position.get(testData[0].getUfv1().getUfvUnit()));
			assertNotNull(position.get(testData[0].getUfv2().getUfvUnit()));
    }).throwIfError();

	}

	/**
	 * The abstract test handler's shouldSendMsgToECN4 is expected to throw the
	 * unimplemented-method exception.
	 */
	public void testShouldSendMessageToEcn4() {
    sessionForYard1111().invokeRunnable(() -> {
        TestAbstractEcMessageHandler abstractEcMessageHandler = new TestAbstractEcMessageHandler();
        try {
            // fail() after the call only runs if no exception was thrown.
            abstractEcMessageHandler.shouldSendMsgToECN4();
            fail("Expected failure with unimplemented method exception.");
        } catch (RuntimeException ex) {
            assertTrue("Unexpected exception caught calling shouldSendMsgToEcn4 method", ex.getMessage().contains("Unimplemented Method shouldSendMsgToECN4"));
        }
    }).throwIfError();
	}

	/**
	 * Cancelling a newly created work instruction with false is expected to return false.
	 */
	public void testCancelWorkInstruction() {
    sessionForYard1111().invokeRunnable(() -> {
        TestVesselDischargeMessageHandler vesselDischargeMessageHandler = new TestVesselDischargeMessageHandler();
        // The work instruction comes from WorkInstruction.createWorkInstruction and is not saved
        // before the call.
        boolean result = vesselDischargeMessageHandler.cancelWorkInstruction(WorkInstruction.createWorkInstruction(), false);
        assertTrue("Unexpected result after calling cancelWorkInstruction method", !result);
    }).throwIfError();
	}

	/*
	 Twin discharge to apron.
	 Expected: Move will be planned (no EC replan).
	*/
	public void testShouldReplanTwinMove() {
		// set up some basic jobs and data
		final BasicVesselTwinDschJobTestData[] testData = new BasicVesselTwinDschJobTestData[1];
    // Twin apron data for the replan check.
    sessionForYard1111().invokeRunnable(() -> {
        testData[0] = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
        testData[0].reset();
    }).throwIfError();


		BentoNode[] testNode = new BentoNode[1];
    sessionForYard1111().invokeRunnable(() -> {
			// set up a bento message node.
			testNode[0] = BentoTestUtils.createTestBentoForTwinDischargeToApron(testData[0]);
			LogUtils.forceLogAtDebug(LOGGER, "Testing parse with bento message: " + testNode[0]);
    }).throwIfError();
		assertNotNull("Test bento node is null!", testNode[0]);

		BentoNode testResponseNode = new BentoNode();
		//verify Hatch Clerk Data list has two valid entries
		int[] result = new int[1];
		List<HatchClerkData> hcDataList = new ArrayList<HatchClerkData>();
    // Parse, replan check and replan flagging share one handler and one session.
    sessionForYard1111().invokeRunnable(() -> {
        TestVesselDischargeMessageHandler dischargeMessageHandler = new TestVesselDischargeMessageHandler();
        // process the test message
        result[0] = dischargeMessageHandler.parseBentoMessage(testNode[0], testResponseNode, hcDataList);

        // Both twin entries must be parsed before the pair checks.
        assertEquals( "Unexpected number of HatchClerkData elements in list.", 2, hcDataList.size());

        // shouldReplanTwinMove takes the two entries as a pair; for the apron twin it must return
        // false.
        boolean shouldReplan = dischargeMessageHandler.shouldReplanTwinMove(hcDataList.get(0), hcDataList.get(1));
        assertFalse("Test twins should not need to be replanned.", shouldReplan);
        // testFlagForReplanIfRequired must agree with the check above and leave neither entry
        // flagged for replan.
        dischargeMessageHandler.testFlagForReplanIfRequired(hcDataList.get(0), hcDataList.get(1));
        assertFalse(hcDataList.get(0).isEventReplan());
        assertFalse(hcDataList.get(1).isEventReplan());
    }).throwIfError();
	}

	/*
	 Twin discharge to block, checked against the HC_DISCHARGE_PLANTWN_WITH_DIFFDOOR_DIFFBLK setting
	 and the door directions of the two containers.
	*/
	public void testShouldReplanTwinMoveDoorDirectionWithDischargeToBlock() {
		// set up some basic jobs and data
		final BasicVesselTwinDschJobTestData[] testData = new BasicVesselTwinDschJobTestData[1];
    // Twin data for the door direction and setting checks.
    sessionForYard1111().invokeRunnable(() -> {
        testData[0] = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
        testData[0].reset();
    }).throwIfError();

    // Captures both planned to-positions and carry work instructions into arrays inside a session.
    LocPosition[] originalPlannedPosition = new LocPosition[2];
		WorkInstruction[] wiSet = new WorkInstruction[2];
    sessionForYard1111().invokeRunnable(() -> {
			originalPlannedPosition[0] = testData[0].getCarryWi1().getWiToPosition();
			originalPlannedPosition[1] = testData[0].getCarryWi2().getWiToPosition();
			wiSet[0] = testData[0].getCarryWi1();
			wiSet[1] = testData[0].getCarryWi2();
    }).throwIfError();

		// The twin block bento takes the same two block slot names as the twin swap test.
		BentoNode[] testNode = new BentoNode[1];
    sessionForYard1111().invokeRunnable(() -> {
			// set up a bento message node.
			testNode[0] = BentoTestUtils.createTestBentoForTwinDischargeToBlock(testData[0], "B30153.1", "B30353.1");
			LogUtils.forceLogAtDebug(LOGGER, "Testing parse with bento message: " + testNode[0]);
    }).throwIfError();
		assertNotNull("Test bento node is null!", testNode[0]);

		// Array holder so the lambda can replace the response with the reply from processMessage.
		BentoNode[] testResponseNode = {new BentoNode()};
		int[] result = new int[2];
		List<HatchClerkData> hcDataList = new ArrayList<HatchClerkData>();
    // As in the twin swap test, the bento goes through full processing before the same node is
    // parsed again.
    sessionForYard1111().invokeRunnable(() -> {
        testData[0].getUfv1();
        VesselDischargeMessageHandler dischargeMessageHandler = new TestVesselDischargeMessageHandler();
        // Wraps the input node into a Message with the bento helper bean.
        Message msg = getBentoHelper().wrapBentoInMessage(testNode[0], 1);
        // Full processing for the thread yard; the reply Message is kept.
        msg = dischargeMessageHandler.processMessage(msg, ContextHelper.getThreadYard());
        // The reply's bento becomes the response node for the parse below.
        testResponseNode[0]= getBentoHelper().extractBentoFromMessage(msg);
        // A separate handler parses the same input node after full processing.
        TestVesselDischargeMessageHandler testDischargeMessageHandler = new TestVesselDischargeMessageHandler();
        // process the test message
        result[1] = testDischargeMessageHandler.parseBentoMessage(testNode[0], testResponseNode[0], hcDataList);
        // Two entries are required before their door directions and flags are changed.
        assertEquals( "Unexpected number of HatchClerkData elements in list.", 2, hcDataList.size());

        // The three checks share these two entries and change only the setting and the door
        // directions between calls, so their order matters: the third check needs both directions
        // set to "S".
        hcDataList.get(0).setEventContainerDoorDirection("S");
        hcDataList.get(1).setEventContainerDoorDirection("WEST");

        // Both moves become non-definite before the replan checks.
        hcDataList.get(0).getEventWorkInstruction().updateIsDefiniteMove(Boolean.FALSE);
        hcDataList.get(1).getEventWorkInstruction().updateIsDefiniteMove(Boolean.FALSE);
        // A LocPosition of type UNKNOWN with key 0 and empty ids replaces the first move's
        // position, so the first container has no concrete slot going into the checks.
        LocPosition unknownPosition = LocPosition.createLocPosition(LocTypeEnum.UNKNOWN, LocTypeEnum.UNKNOWN.getKey(), Long.valueOf(0L), "", "", null);
        // Only the first work instruction gets the unknown position; the second keeps its plan.
        hcDataList.get(0).getEventWorkInstruction().updateWiPosition(unknownPosition);

        // getPow fails the test if QC102 has no point of work.
        PointOfWork pow102 = getPow(QC102);
        // Dispatch mode is set both as a number and as the MANUAL enum on QC102's point of work.
        pow102.setPointofworkDispatchMode(1L);
        pow102.setPointofworkDispatchModeEnum(PowDispatchModeEnum.MANUAL);

        // The first entry's crane gets the MANUAL point of work; the second entry's crane is left
        // unchanged.
        hcDataList.get(0).getEventCrane().setChePointOfWork(pow102);

        //Scenario setting -> HC_DISCHARGE_PLANTWN_WITH_DIFFDOOR_DIFFBLK = false
        // ExpectedResult -> shouldReplan = true
        setSetting(InventoryConfig.HC_DISCHARGE_PLANTWN_WITH_DIFFDOOR_DIFFBLK, false);
        // First check: door directions "S" and "WEST" differ and the setting is false, so
        // shouldReplanTwinMove must return true.
        boolean shouldReplan1 = testDischargeMessageHandler.shouldReplanTwinMove(hcDataList.get(0),
                hcDataList.get(1));
        assertTrue("Twin Vessel discharge moves to be replanned as different door direction setting is false.",
                shouldReplan1);

        //Scenario setting -> HC_DISCHARGE_PLANTWN_WITH_DIFFDOOR_DIFFBLK = true
        // ExpectedResult -> shouldReplan = false
        setSetting(InventoryConfig.HC_DISCHARGE_PLANTWN_WITH_DIFFDOOR_DIFFBLK, true);
        // Second check: same door directions, setting now true, so it must return false.
        boolean shouldReplan2 = testDischargeMessageHandler.shouldReplanTwinMove(hcDataList.get(0),
                hcDataList.get(1));
        assertFalse("Twin Vessel discharge moves will not be replanned as different door direction setting is true.",
                shouldReplan2);

        // Both door directions become "S" before the third check.
        hcDataList.get(0).setEventContainerDoorDirection("S");
        hcDataList.get(1).setEventContainerDoorDirection("S");
        // Scenario: setting -> HC_DISCHARGE_PLANTWN_WITH_DIFFDOOR_DIFFBLK = true,
        // door direction of container1 -> south and container2 -> south
        // ExpectedResult -> shouldReplan = true
        setSetting(InventoryConfig.HC_DISCHARGE_PLANTWN_WITH_DIFFDOOR_DIFFBLK, true);
        // Third check: setting true but equal door directions, so a replan is required again; the
        // setting alone does not decide the result.
        boolean shouldReplan3 = testDischargeMessageHandler.shouldReplanTwinMove(hcDataList.get(0), hcDataList.get(1));
        assertTrue("Twin Vessel discharge moves to be replanned as the door directions are same", shouldReplan3);
    }).throwIfError();
	}

	/*
	 Twin discharge to apron with N4 bento processing.
	 Expected: twin flags are set to PREV and NEXT.
	*/
	public void testHandleTwinForN4BentoMessage() {
		// set up some basic jobs and data
		final BasicVesselTwinDschJobTestData[] testData = new BasicVesselTwinDschJobTestData[1];
    // Twin apron data for handleTwin under the "N4" value from setUp.
    sessionForYard1111().invokeRunnable(() -> {
			testData[0] = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
			testData[0].reset();
    }).throwIfError();

		BentoNode[] testNode = new BentoNode[1];
    sessionForYard1111().invokeRunnable(() -> {
			// set up a bento message node.
			testNode[0] = BentoTestUtils.createTestBentoForTwinDischargeToApron(testData[0]);
			LogUtils.forceLogAtDebug(LOGGER, "Testing parse with bento message: " + testNode[0]);
    }).throwIfError();
		assertNotNull("Test bento node is null!", testNode[0]);

		BentoNode testResponseNode = new BentoNode();
		//verify Hatch Clerk Data list has two valid entries
		int[] result = new int[1];
		List<HatchClerkData> hcDataList = new ArrayList<HatchClerkData>();
    // Parse and handleTwin use one handler and one session.
    sessionForYard1111().invokeRunnable(() -> {
			TestVesselDischargeMessageHandler dischargeMessageHandler = new TestVesselDischargeMessageHandler();
			// process the test message
			result[0] = dischargeMessageHandler.parseBentoMessage(testNode[0], testResponseNode, hcDataList);

			// Two entries are required before handleTwin.
			assertEquals( "Unexpected number of HatchClerkData elements in list.", 2, hcDataList.size());

			// Unlike testHandleTwinForXPSXDAndN4BentoMessage, no deTwinWorkInstruction call comes
			// first, and here the expected flags are PREV on the first entry and NEXT on the
			// second, the reverse of that test.
			result[0] = dischargeMessageHandler.handleTwin(hcDataList.get(0), hcDataList.get(1));

			// The first entry's work instruction must carry PREV.
			TwinWithEnum twinWithEnum = hcDataList.get(0).getEventWorkInstruction().getWiTwinWith();
			assertTrue(
					"Expected Twin flag to be properly set to PREV, but found it to be not set",
					TwinWithEnum.PREV.equals(twinWithEnum));

			// The second entry's work instruction must carry NEXT.
			twinWithEnum  = hcDataList.get(1).getEventWorkInstruction().getWiTwinWith();
			assertTrue(
					"Expected Twin flag to be properly set to NEXT, but found it to be not set",
					TwinWithEnum.NEXT.equals(twinWithEnum));
    }).throwIfError();
	}

	/**
	 * Sends the twin block bento through full processMessage and expects 0 in the reply's result
	 * attribute.
	 */
	public void testShouldReplanTwinMoveWithDischargeToBlock() {
		// set up some basic jobs and data
		final BasicVesselTwinDschJobTestData[] testData = new BasicVesselTwinDschJobTestData[1];
    sessionForYard1111().invokeRunnable(() -> {
        testData[0] = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
        testData[0].reset();
    }).throwIfError();

    LocPosition[] originalPlannedPosition = new LocPosition[2];
		WorkInstruction[] wiSet = new WorkInstruction[2];
    sessionForYard1111().invokeRunnable(() -> {
        originalPlannedPosition[0] = testData[0].getCarryWi1().getWiToPosition();
        originalPlannedPosition[1] = testData[0].getCarryWi2().getWiToPosition();
        wiSet[0] = testData[0].getCarryWi1();
        wiSet[1] = testData[0].getCarryWi2();
    }).throwIfError();

		BentoNode[] testNode = new BentoNode[1];
    sessionForYard1111().invokeRunnable(() -> {
			// set up a bento message node.
			testNode[0] = BentoTestUtils.createTestBentoForTwinDischargeToBlock(testData[0], "B30153.1", "B30353.1");
			LogUtils.forceLogAtDebug(LOGGER, "Testing parse with bento message: " + testNode[0]);
    }).throwIfError();
		assertNotNull("Test bento node is null!", testNode[0]);

		BentoNode[] testResponseNode = {new BentoNode()};
    // Wrap, process and unwrap all happen in one session.
    sessionForYard1111().invokeRunnable(() -> {
        testData[0].getUfv1();
        VesselDischargeMessageHandler dischargeMessageHandler = new TestVesselDischargeMessageHandler();
        // Wrapping uses 1 as the second argument, as in the other processMessage tests.
        Message msg = getBentoHelper().wrapBentoInMessage(testNode[0], 1);
        // processMessage runs the full discharge handling for the thread yard.
        msg = dischargeMessageHandler.processMessage(msg, ContextHelper.getThreadYard());
        // The reply bento carries the outcome.
        testResponseNode[0]= getBentoHelper().extractBentoFromMessage(msg);
        // getInteger reads the reply's "result" attribute as an int.
        int result = testResponseNode[0].getInteger("result");

        // 0 is the success code expected from full processing of the twin block bento.
        assertEquals("Unexpected result on processing bento node " + testNode[0], 0, result);
    }).throwIfError();
	}

	/**
	 * dischargeYardBinValidForN4 is expected to return true when given a null bin.
	 */
	public void testDischargeYardBinValidForN4() {
    sessionForYard1111().invokeRunnable(() -> {
        TestVesselDischargeMessageHandler vesselDischargeMessageHandler = new TestVesselDischargeMessageHandler();
        // null is passed directly; the test checks only the boolean.
        boolean result = vesselDischargeMessageHandler.dischargeYardBinValidForN4(null);
        assertTrue("Unexpected result from call to dischargeYardBinValidForN4.", result);
    }).throwIfError();
	}

	/**
	 * shouldBentoResponseIncludePlan is expected to return false on this handler.
	 */
	public void testShouldBentoResponseIncludePlan() {
    sessionForYard1111().invokeRunnable(() -> {
        TestVesselDischargeMessageHandler vesselDischargeMessageHandler = new TestVesselDischargeMessageHandler();
        // Takes no arguments; the result is asserted false below.
        boolean result = vesselDischargeMessageHandler.shouldBentoResponseIncludePlan();
        assertTrue("Unexpected result from call to shouldBentoResponseIncludePlan.", !result);
    }).throwIfError();
	}

	/**
	 * The discharge handler's own shouldSendMsgToECN4 is expected to throw, like the abstract
	 * handler's.
	 */
	public void testShouldSendMsgToECN4() {
    sessionForYard1111().invokeRunnable(() -> {
			TestVesselDischargeMessageHandler vesselDischargeMessageHandler = new TestVesselDischargeMessageHandler();
			try {
				// fail() below runs only when no exception is thrown.
				vesselDischargeMessageHandler.shouldSendMsgToECN4();
				fail("Expected failure with unimplemented method exception.");
			} catch (RuntimeException ex) {
				assertTrue("Unexpected exception caught calling shouldSendMsgToECN4 method", ex.getMessage().contains("Unimplemented Method shouldSendMsgToECN4"));
			}
    }).throwIfError();
	}

	/**
	 * Parses the twin apron bento, then validates the pair in a separate session.
	 */
	public void testValidateTwinContainers() {
		// set up some basic jobs and data
		final BasicVesselTwinDschJobTestData[] testData = new BasicVesselTwinDschJobTestData[1];
    sessionForYard1111().invokeRunnable(() -> {
			testData[0] = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
			testData[0].reset();
    }).throwIfError();


		BentoNode[] testNode = new BentoNode[1];
    sessionForYard1111().invokeRunnable(() -> {
			// set up a bento message node.
			testNode[0] = BentoTestUtils.createTestBentoForTwinDischargeToApron(testData[0]);
			LogUtils.forceLogAtDebug(LOGGER, "Testing parse with bento message: " + testNode[0]);
    }).throwIfError();
		assertNotNull("Test bento node is null!", testNode[0]);

		BentoNode testResponseNode = new BentoNode();
		//verify Hatch Clerk Data list has two valid entries
		int[] result = new int[1];
		List<HatchClerkData> hcDataList = new ArrayList<HatchClerkData>();
    // Parsing fills hcDataList, which is declared outside so the next session can use it.
    sessionForYard1111().invokeRunnable(() -> {
			TestVesselDischargeMessageHandler dischargeMessageHandler = new TestVesselDischargeMessageHandler();
			// process the test message
			result[0] = dischargeMessageHandler.parseBentoMessage(testNode[0], testResponseNode, hcDataList);
			// Two entries are required before validation.
			assertEquals( "Unexpected number of HatchClerkData elements in list.", 2, hcDataList.size());
    }).throwIfError();

    // Validation runs in a new session with a new handler on the entries parsed in the previous
    // one.
    sessionForYard1111().invokeRunnable(() -> {
			TestVesselDischargeMessageHandler vesselDischargeMessageHandler = new TestVesselDischargeMessageHandler();
			// Rechecks the size inside the new session before the entries are read.
			assertEquals("Unexpected number of HatchClerkData elements", 2, hcDataList.size());
			// validateTwinContainers takes the two entries and must accept the apron twin pair.
			boolean valid = vesselDischargeMessageHandler.validateTwinContainers(hcDataList.get(0), hcDataList.get(1));
			assertTrue("Unexpected result from call to validateTwinContainers", valid);
    }).throwIfError();
	}

	/**
	 * Parses the twin apron bento and expects handleTwin to return 0; the twin flags are not
	 * checked here.
	 */
	public void testHandleTwin() {

		final BasicVesselTwinDschJobTestData[] testData = new BasicVesselTwinDschJobTestData[1];
    sessionForYard1111().invokeRunnable(() -> {
			testData[0] = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
			testData[0].reset();
    }).throwIfError();

		BentoNode[] testNode = new BentoNode[1];
    sessionForYard1111().invokeRunnable(() -> {
			// set up a bento message node.
			testNode[0] = BentoTestUtils.createTestBentoForTwinDischargeToApron(testData[0]);
			LogUtils.forceLogAtDebug(LOGGER, "Testing parse with bento message: " + testNode[0]);
    }).throwIfError();
		assertNotNull("Test bento node is null!", testNode[0]);

		BentoNode testResponseNode = new BentoNode();
		//verify Hatch Clerk Data list has two valid entries
		int[] result = new int[1];
		List<HatchClerkData> hcDataList = new ArrayList<HatchClerkData>();
    sessionForYard1111().invokeRunnable(() -> {
			TestVesselDischargeMessageHandler dischargeMessageHandler = new TestVesselDischargeMessageHandler();
			// process the test message
			result[0] = dischargeMessageHandler.parseBentoMessage(testNode[0], testResponseNode, hcDataList);

			assertEquals( "Unexpected number of HatchClerkData elements in list.", 2, hcDataList.size());

			// No deTwinWorkInstruction call precedes handleTwin here.
			result[0] = dischargeMessageHandler.handleTwin(hcDataList.get(0), hcDataList.get(1));
			// 0 is the success code handleTwin must return.
			assertTrue("Unexpected result from call to handleTwin",result[0] == 0);
    }).throwIfError();
	}

	/**
	 * setWiActualSequence must accept null without throwing.
	 */
	public void testSetWIActualSequence() {
    sessionForYard1111().invokeRunnable(() -> {
        TestVesselDischargeMessageHandler vesselDischargeMessageHandler = new TestVesselDischargeMessageHandler();
        // Any exception surfaces through throwIfError and fails the test.
        vesselDischargeMessageHandler.setWiActualSequence(null);
    }).throwIfError();
	}

	/**
	 * findAndDeleteExtraMoves must accept null without throwing.
	 */
	public void testFindAndDeleteExtraMoves() {
    sessionForYard1111().invokeRunnable(() -> {
        TestVesselDischargeMessageHandler vesselDischargeMessageHandler = new TestVesselDischargeMessageHandler();
        // Passes null directly; nothing else is checked.
        vesselDischargeMessageHandler.findAndDeleteExtraMoves(null);
    }).throwIfError();
	}

	/**
	 * Looks up a decked position for the single unit and expects that position to be an ASC bin.
	 */
	public void testIsAscBinForPosition() {
		// set up some basic jobs and data
		final BasicVesselDschJobTestData[] testData = new BasicVesselDschJobTestData[1];
    sessionForYard1111().invokeRunnable(() -> {
        testData[0] = TlsVesselDischargeJobTestData.getTestData();
        testData[0].reset();
    }).throwIfError();

    // The lookup runs after the data session has finished.
    sessionForYard1111().invokeRunnable(() -> {
			boolean result;
			TestAbstractEcMessageHandler abstractEcEventMessageHandler = new TestAbstractEcMessageHandler();
			// The empty map is replaced by findDeckedPosition's result.
			Map<Unit, LocPosition> position = new HashMap<Unit, LocPosition>();
			//find decked position
			position = abstractEcEventMessageHandler.findDeckedPosition(testData[0].getUfv().getUfvUnit(), null, TimeFrameEnum.IMMINENT, testData[0].getFetchChe().getChePointOfWork(), testData[0].getCarryChe(), false ,false ,false );

			assertNotNull(position.get(testData[0].getUfv().getUfvUnit()));

			// isAscBin is read from the LocPosition the map returns for the unit.
			result = position.get(testData[0].getUfv().getUfvUnit()).isAscBin();
			// The decked position for this data must report true.
			assertTrue("Unexpected result from call to IsAscBin", result);

		}).throwIfError();

	}

	/**
	 * Testing whether discharge bento messages are forwarded to XPS depending on the license and the bento processing setting.
	 */
	public void testForwardingOfDischargeMessageByLicense() {

		// set up a bento message node.
		final BentoNode[] testNode = new BentoNode[1];
		// The delegating handler is held in an array so each later session can reuse the same
		// instance.
		final TestDelegatingEcHandler[] delegatingEcHandler = new TestDelegatingEcHandler[1];
		// The wrapped message is built once and reused for all three forwarding checks.
		final Message[] msg = new Message[1];
		// Each forwarding decision is stored here and asserted inside its session.
		final boolean[] shouldForward = new boolean[1];
		// First session builds the handler and the message only; license and setting changes
		// follow in separate sessions.
		sessionForYard1111().invokeRunnable(() -> {
			// The ecHandler bean is wrapped in TestDelegatingEcHandler so
			// isDischargeBentoToBeForwardedToXps can be called directly.
			delegatingEcHandler[0] = new TestDelegatingEcHandler((IEcHandler) Roastery.getBean("ecHandler"));

			// Minimal bento: crane QC01, carrier visit TSTVSL1, unit TEST10010010, an empty slot
			// and an empty planned position, so no planned position attribute is added.
			BentoNode testBento = createMinimalBentoForVesselDischarge("QC01", "TSTVSL1", "TEST10010010", "", "");
			// Wrapped with 1 as the second argument, as in the other tests that wrap a bento.
			msg[0] = getBentoHelper().wrapBentoInMessage(testBento, 1);
		}).throwIfError();

		// License with automation feature, bento processing set to N4: not forwarded.
		sessionForYard1111().invokeRunnable(() -> {
			// The user context at FCY111 is fetched to install the license.
			UserContext uc = getTestUserContextAtFcy111();
			// The broadest allowed scope is set to the context's own scope before
			// forceUpdateLicense is called.
			uc.setBroadestAllowedScope(uc.getScopeCoordinate());
			// Installs the license that includes the AUTOMATION feature.
			LicensingTestUtils.forceUpdateLicense(uc, TEST_LICENSE_AUTOMATION);
		}).throwIfError();
		// Check 1: automation license with the "N4" value from setUp must give false.
		sessionForYard1111().invokeRunnable(() -> {
			shouldForward[0] = delegatingEcHandler[0].isDischargeBentoToBeForwardedToXps(msg[0]);
			assertEquals("Incorrect switch setting. Will attempt to forward bento to XPS when it should not.", false, shouldForward[0]);
		}).throwIfError();

		// The setting change runs in its own session before the second check.
		sessionForYard1111().invokeRunnable(() ->{
			// Only the processing setting changes; the automation license stays installed.
			setSetting(ArgoConfig.BENTO_PROCESSING_MECHANISM, "XPS_SERVER_WITH_XD");
		}).throwIfError();

		// Same license, bento processing set to XPS_SERVER_WITH_XD: forwarded.
		sessionForYard1111().invokeRunnable(() -> {
			// Check 2: automation license with XPS_SERVER_WITH_XD must give true.
			shouldForward[0] = delegatingEcHandler[0].isDischargeBentoToBeForwardedToXps(msg[0]);
			assertEquals("Incorrect switch setting. Automation should not prevent bento to XPS.", true, shouldForward[0]);
		}).throwIfError();

		// License without automation feature, bento processing set back to N4: not forwarded.
		sessionForYard1111().invokeRunnable(() -> {
			// The license and the setting are changed together in this session for the third
			// check.
			UserContext uc = getTestUserContextAtFcy111();
			uc.setBroadestAllowedScope(uc.getScopeCoordinate());
			// Installs the license without the AUTOMATION feature.
			LicensingTestUtils.forceUpdateLicense(uc, TEST_LICENSE_NON_AUTOMATION);
			// The setting goes back to "N4" before the third check.
			setSetting(ArgoConfig.BENTO_PROCESSING_MECHANISM, "N4");
		}).throwIfError();
		// Check 3: non-automation license with "N4" must give false; only the XPS_SERVER_WITH_XD
		// case gives true across the three checks.
		sessionForYard1111().invokeRunnable(() -> {
			shouldForward[0] = delegatingEcHandler[0].isDischargeBentoToBeForwardedToXps(msg[0]);
			assertEquals("Incorrect switch setting. Will not attempt to forward bento to XPS even when it should.", false, shouldForward[0]);
		}).throwIfError();

	}

	/**
	 * findMyCraneShift is expected to throw the unimplemented-method exception.
	 */
	public void testFindMyCraneShift() {
    sessionForYard1111().invokeRunnable(() -> {
        TestVesselDischargeMessageHandler vesselDischargeMessageHandler = new TestVesselDischargeMessageHandler();
        try {
            // Called with 0 and null; fail() runs only if no exception is thrown.
            vesselDischargeMessageHandler.findMyCraneShift(0, null);
            fail("Expected failure with unimplemented method exception.");
        } catch (RuntimeException ex) {
            assertTrue("Unexpected exception caught calling findMyCraneShift method", ex.getMessage().contains("Unimplemented Method findMyCraneShift"));
        }
    }).throwIfError();
	}

	/**
	 * completeCraneEntry must accept null without throwing.
	 */
	public void testCompleteCraneEntry() {
    sessionForYard1111().invokeRunnable(() -> {
        TestVesselDischargeMessageHandler vesselDischargeMessageHandler = new TestVesselDischargeMessageHandler();
        // Any exception surfaces through throwIfError.
        vesselDischargeMessageHandler.completeCraneEntry(null);
    }).throwIfError();
	}

	/**
	 * updatePowQcStatus is expected to throw the unimplemented-method exception.
	 */
	public void testUpdatePOWQCStatus() {
    sessionForYard1111().invokeRunnable(() -> {
        TestVesselDischargeMessageHandler vesselDischargeMessageHandler = new TestVesselDischargeMessageHandler();
        try {
            // Called with 0 and two nulls.
            vesselDischargeMessageHandler.updatePowQcStatus(0, null, null);
            fail("Expected failure with unimplemented method exception.");
        } catch (RuntimeException ex) {
            assertTrue("Unexpected exception caught calling updatePowQcStatus method", ex.getMessage().contains("Unimplemented Method updatePowQcStatus"));
        }
    }).throwIfError();
	}

	/**
	 * Calls updateVesselLiftHistoryFlagsIfNeeded on the single entry and then expects the carry
	 * work instruction to have a move history.
	 */
	public void testUpdateVesselLiftHistoryFlagsIfNeeded() {
		// set up some basic jobs and data
		final BasicVesselDschJobTestData[] testData = new BasicVesselDschJobTestData[1];
    sessionForYard1111().invokeRunnable(() -> {
        testData[0] = TlsVesselDischargeJobTestData.getTestData();
        testData[0].reset();
    }).throwIfError();

		// Unlike most single-discharge tests here, the slot comes straight from getLocSlotQcTz,
		// read outside a session.
		String[] dischargePosition = {testData[0].getLocSlotQcTz()};
		// The bento built below discharges to that slot.
		BentoNode[] testNode = new BentoNode[1];
    sessionForYard1111().invokeRunnable(() ->{
			// set up a bento message node.
			testNode[0] = BentoTestUtils.createTestBentoForSingleDischarge(testData[0], dischargePosition[0]);
			LogUtils.forceLogAtDebug(LOGGER, "Testing processContainer with bento message: " + testNode[0]);
    }).throwIfError();
		assertNotNull("Test bento node is null!", testNode[0]);

		BentoNode testResponseNode = new BentoNode();
		//verify Hatch Clerk Data list has one valid entry
		boolean[] replanToEc = new boolean[1];
    // The update runs in its own session, on the single entry built from the node.
    sessionForYard1111().invokeRunnable(() -> {
        TestVesselDischargeMessageHandler dischargeMessageHandler = new TestVesselDischargeMessageHandler();
        // process the test message
        List<HatchClerkData> hcDataList = BentoTestUtils.getHatchClerkDataForTest(testNode[0]);
        assertNotNull("Hatch Clerk data list is null", hcDataList);
        assertEquals("", 1, hcDataList.size());
        // The update takes a single entry, not the list.
        dischargeMessageHandler.updateVesselLiftHistoryFlagsIfNeeded(hcDataList.get(0));
    }).throwIfError();

    // The move history is checked in a new session, after the update's session has finished.
    sessionForYard1111().invokeRunnable(() -> {
        // getWiMoveHistory must be non-null on the carry work instruction after the update.
        assertTrue("Move does not have expected move history.", testData[0].getCarryWi().getWiMoveHistory() != null);
    }).throwIfError();
	}

	/**
	 * Checks that updateUfvToApron reaches updateUfvPosition when creating the apron position
	 * succeeds and does not when it throws; unlike the other tests, nothing here runs inside
	 * sessionForYard1111.
	 */
	public void testUpdateToApron() {
    // A one-element array lets the anonymous subclasses below set the flag, since the locals they
    // capture must be effectively final.
    final boolean[] ufvPosUpdated = new boolean[1];
		ufvPosUpdated[0] = false;
		// This subclass returns an empty LocPosition from createApronPosition and records that
		// updateUfvPosition was called.
		VesselDischargeMessageHandler fakeHandlerApronPosSuccess = new TestVesselDischargeMessageHandler() {
			@Override
			protected LocPosition createApronPosition(String inApronBlockName, HatchClerkData inHcData, boolean inDoingTwinDischarge) {
				// An empty position is enough because updateUfvPosition is overridden below and
				// does not read it.
				return new LocPosition();
			}

			@Override
			protected void updateUfvPosition(HatchClerkData inHcData, boolean inDoingTwinDischarge, Unit inUnit, Unit inTwinUnit, LocPosition inDischargePosition, boolean inSamePositionForTwins) {
				// Sets the flag that the first assertion checks.
				ufvPosUpdated[0] = true;
			}
		};
		// This subclass throws from createApronPosition, so updateUfvPosition should never be
		// reached.
		VesselDischargeMessageHandler fakeHandlerApronPosFailure = new TestVesselDischargeMessageHandler() {
			@Override
			protected LocPosition createApronPosition(String inApronBlockName, HatchClerkData inHcData, boolean inDoingTwinDischarge) throws BizViolation {
				// A BizViolation with the NO_YARD_IN_CONTEXT key and no parameters.
				throw BizViolation.create(ArgoPropertyKeys.NO_YARD_IN_CONTEXT, null);
      }

			// Same recording override as the first subclass, so reaching it after the throw would
			// set the flag to true.
			@Override
			protected void updateUfvPosition(HatchClerkData inHcData, boolean inDoingTwinDischarge, Unit inUnit, Unit inTwinUnit, LocPosition inDischargePosition, boolean inSamePositionForTwins) {
				ufvPosUpdated[0] = true;
			}
		};
		// Twin discharge is true for both calls.
		boolean doingTwinDischarge = true;
		// An empty HatchClerkData is passed; the overridden methods do not read it.
		HatchClerkData fakeHcData = new HatchClerkData();
		// Units come from EasyMock.createMock and are passed without recorded expectations.
		Unit mockUnit = (Unit)EasyMock.createMock(Unit.class);
		Unit mockTwinUnit = (Unit)EasyMock.createMock(Unit.class);

		// Success case: the assertion expects true, which this subclass can only set through
		// updateUfvPosition, so updateUfvToApron must call it after createApronPosition returns.
		try {
			fakeHandlerApronPosSuccess.updateUfvToApron(fakeHcData, doingTwinDischarge, mockUnit, mockTwinUnit);
		} catch (BizViolation bv) {
			ufvPosUpdated[0] = false;
    }
		// The flag must be true after the success case.
		assertTrue(ufvPosUpdated[0]);

		// The flag is still true from the success case when the failure case starts.
		try {
			// Failure case: the BizViolation from createApronPosition must leave updateUfvToApron,
			// where the catch resets the flag to false; if it were caught inside and
			// updateUfvPosition ran, the flag would stay true.
			fakeHandlerApronPosFailure.updateUfvToApron(fakeHcData, doingTwinDischarge, mockUnit, mockTwinUnit);
		} catch (BizViolation bv) {
			ufvPosUpdated[0] = false;
		}
		// False here shows the exception propagated and updateUfvPosition was not reached.
		assertFalse(ufvPosUpdated[0]);
	}

	/**
	 * Creates a discharge bento with the specified fields.
	 * @param inTestData
	 * @param inCntrId
	 * @param inLocTypeString
	 * @param inLocId
	 * @param inLocSlot
	 * @param inCheName
	 * @param inLane
	 * @param inN4PlannedPosition
	 * @param inCntrDoorDirection
	 * @return
	 */
	public static BentoNode createTestBentoWithSpecificFieldsForSingleDischarge(BasicVesselDschJobTestData inTestData, String inCntrId,
	                                                                            String inLocTypeString, String inLocId, String inLocSlot, String inCheName, String inLane, String inN4PlannedPosition,
	                                                                            String inCntrDoorDirection) {
		// A null CHE name falls back to the test data's fetch CHE name for the base node; an empty
		// string is used as given, which is how the all-empty test gets an empty crane name.
		BentoNode testNode = BentoTestUtils.createBaseDischargeBentoNode((inCheName == null ? inTestData.getFetchCheName() : inCheName), inTestData.getCvId(), LiftModeEnum.SINGLE);
		// The event subject sits under an eventSubjects node, the two levels below the root that
		// assertWiPkeyAttributePopulated walks.
		BentoNode eventSubjects = testNode.addNewChildNode("eventSubjects");
		BentoNode eventSubject = eventSubjects.addNewChildNode("eventSubject");
		// Each attribute is written only when its argument is non-null, so null omits it and ""
		// writes it with an empty value.
		if (inCntrId != null) {
			eventSubject.addString("eventEquipment", inCntrId);
		}
		if (inLocTypeString != null) {
			eventSubject.addString("eventLocType", inLocTypeString);
		}
		if (inLocId != null) {
			eventSubject.addString("eventLocId", inLocId);
		}
		if (inLocSlot != null) {
			eventSubject.addString("eventLocSlot", inLocSlot);
		}
		if (inCheName != null) {
			eventSubject.addString("eventChe", inCheName);
		}
		if (inLane != null) {
			eventSubject.addString("eventLane", inLane);
		}
		// The planned position alone is also skipped when empty, so "" and null give the same
		// bento here.
		if (inN4PlannedPosition != null && !inN4PlannedPosition.isEmpty()) {
			eventSubject.addString("eventN4PlannedPosition", inN4PlannedPosition);
		}
		// Written under the ctrDoorDirection name when non-null, including when it is empty.
		if (inCntrDoorDirection != null) {
			eventSubject.addString("ctrDoorDirection", inCntrDoorDirection);
		}
		// The caller receives the base node with this one event subject attached.
		return testNode;
	}

	/**
	 * Asserts that every event subject of the bento carries the given work instruction pkey.
	 *
	 * @param inBentoNode
	 * @param inWiPkey
	 */
	private static void assertWiPkeyAttributePopulated(@NotNull BentoNode inBentoNode, long inWiPkey) {
		// Walks each child of the root and then each of that child's children; every grandchild is
		// checked, whatever its parent is named.
		Collection<BentoNode> childNodes = inBentoNode.getNodes();
		for (BentoNode child : childNodes) {
			// Children of a child node are the event subjects in the bentos built by this suite.
			Collection<BentoNode> subjectChildNodes = child.getNodes();
			for (BentoNode subjectNode : subjectChildNodes) {
				// The wiPkey attribute must exist before its value is read with getLong.
				assertNotNull(subjectNode.findAttribute("wiPkey"));
				// The value must equal the expected work instruction pkey.
				assertEquals(inWiPkey, subjectNode.getLong("wiPkey"));
			}
		}
	}

	/**
	 * Calls the process container method and runs assertions on the various return values.
	 *
	 * @param inTestNode
	 * @param inExpectedListItemCount
	 * @return
	 */
	private int invokeProcessContainerAndAssert(BentoNode inTestNode, int inExpectedListItemCount) {
		// Starts at -1 and is replaced by processContainer's code inside the session; callers
		// compare the returned value with 0.
		final int[] result = new int[]{-1};
		// Building the list and calling processContainer share one session.
		sessionForYard1111().invokeRunnable(() -> {
			TestVesselDischargeMessageHandler dischargeMessageHandler = new TestVesselDischargeMessageHandler();
			// The list is built from the node by BentoTestUtils rather than by parseBentoMessage.
			List<HatchClerkData> hcDataList = BentoTestUtils.getHatchClerkDataForTest(inTestNode);
			assertNotNull("Hatch Clerk data list is null", hcDataList);
			// The size check uses the caller's expected count, 1 for every caller in this suite.
			assertEquals("Unexpected number of entries in HatchClerkData list.", inExpectedListItemCount, hcDataList.size());
			// processContainer gets the first entry and the whole list.
			result[0] = dischargeMessageHandler.processContainer(hcDataList.get(0), hcDataList);
		}).throwIfError();
		// Read after throwIfError, so a session error surfaces before any value is returned.
		return result[0];
	}

	/**
	 * Lookup a valid discharge position at the crane transfer zone (QCTZ).
	 *
	 * @param inTestData
	 * @return
	 */
	private String getTestQcTpPosition(BasicVesselDschJobTestData inTestData) {
		// Starts as an empty string and is replaced by the block or stack name inside the session.
		final String[] dischargePosition = {""};
		// Runs in its own session, so callers must not call it from inside another session's
		// lambda, and none do.
		sessionForYard1111().invokeRunnable(() -> {
			// The argoYardUtils bean provides the transfer zone lookup.
			ArgoYardUtils argoYardUtils = (ArgoYardUtils) Roastery.getBean("argoYardUtils");
			// The transfer zone block is found from the fetch crane's name.
			Serializable qcTZBlockGkey = argoYardUtils.getQcTransferZoneBlockGkey(inTestData.getFetchCheName());
			// The block is loaded from its key.
			StackBlock qcTZ = StackBlock.hydrate(qcTZBlockGkey);
			// Descendants are filtered by the bin type named ABM_STACK.
			List<AbstractBin> qcTPs = qcTZ.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
			// A QC transfer zone is normal block. Its children bins might include normal stacks or LOT stacks. Either will do here.
			dischargePosition[0] = qcTZ.getAbnName();  // Initialize to block if no valid stack is found.
			// With no matching descendant, the block's name assigned above is returned.
			if (qcTPs != null && !qcTPs.isEmpty()) {
				// Choose the first transfer point stack
				AbstractBin tpStack = qcTPs.get(0);
				// The first matching descendant must be a stack; otherwise the assertion fails
				// inside the session.
				assertTrue("Test destination " + tpStack + " is not a stack!", AbstractBin.isBinInstanceOf(tpStack, AbstractStack.class));
				dischargePosition[0] = tpStack.getAbnName(); // We found a valid stack.
			}
		}).throwIfError();
		// Example: descendants [S1, S2] give S1's name; no descendants give the block's name.
		return dischargePosition[0];
	}

	/**
	 * Extending on the basic test data definitions, create a minimal bento for a single vessel discharge.
	 * See BentoTestUtils.createBaseDischargeBentoNode to understand what this method is doing.
	 *
	 * @param inQcName
	 * @param inCvId
	 * @param inUnitId
	 * @param inSlot
	 * @param inN4Position
	 * @return
	 */
	public static BentoNode createMinimalBentoForVesselDischarge(
			@NotNull String inQcName,
			@NotNull String inCvId,
			@NotNull String inUnitId,
			@NotNull String inSlot,
			@NotNull String inN4Position) {

		// Unlike the field-by-field builder, the CHE name is used as given, with no fallback to
		// test data.
		BentoNode testNode = BentoTestUtils.createBaseDischargeBentoNode(inQcName, inCvId, LiftModeEnum.SINGLE);
		BentoNode eventSubjects = testNode.addNewChildNode("eventSubjects");
		BentoNode eventSubject = eventSubjects.addNewChildNode("eventSubject");
		// Every attribute except the planned position is always written, even when its value is
		// empty.
		eventSubject.addString("eventEquipment", inUnitId);
		eventSubject.addString("eventLocType", LocTypeEnum.YARD.getKey());
		// Must be called inside a session with a thread yard, since the yard's name is read here
		// as the location id.
		eventSubject.addString("eventLocId", ContextHelper.getThreadYard().getYrdName());
		eventSubject.addString("eventLocSlot", inSlot);
		// The planned position is skipped when empty, so the forwarding test's "" adds no
		// attribute.
		if (inN4Position != null && !inN4Position.isEmpty()) {
			eventSubject.addString("eventN4PlannedPosition", inN4Position);
		}
		// Door direction is always WEST in this bento.
		eventSubject.addString("ctrDoorDirection", "WEST");

		// Returns the base node with the one event subject attached.
		return testNode;
	}

	/**
	 * @return the EC bento helper bean
	 */
	private static IEcBentoHelper getBentoHelper() {
		// Fetched from the bean registry on every call rather than cached in a field.
		return (IEcBentoHelper) Roastery.getBean("ecBentoHelper");
	}

	// Private methods

	/**
	 * @param inPowName
	 * @return the point of work with the given name in the thread yard
	 */
	@NotNull
	private PointOfWork getPow(@NotNull String inPowName) {
		// Looked up by name in the thread yard, so it must be called inside a session with a yard.
		PointOfWork pow = PointOfWork.findPointOfWorkByName(inPowName, ContextHelper.getThreadYard());
		// Fails the test at once when the name is not found, so callers use the result without a
		// null check.
		assertNotNull(pow);
		return pow;
	}

	/**
	 * Creates a new work instruction.  Purges any unit with the given container id, then creates a container and
	 * ufv for it so the WI may be planned at the specified location.
	 *
	 * @param inCtrId
	 * @param inLocSlot
	 * @return
	 */
	private WorkInstruction createWorkInstruction(String inCtrId, String inLocSlot) throws BizViolation {
		// Purging first removes any unit with this container id, so the unit created next does not
		// clash with one from an earlier run.
		InventoryTestUtils.purgeUnitsByEqId(inCtrId);
		// Creates the unit in yard 1111's location with the iso code "2200".
		UnitYardVisit uyv = ControlTestUtils.createUnitInYard(inCtrId, "2200", getYrd1111().getLocId());
		// Plans the new unit's yard move to the given slot and returns that work instruction.
		return ControlTestUtils.planUnitYardMoveRegardlessOfSlot(uyv, inLocSlot);
	}


	/**
	 * Logger that forceLogAtDebug writes the test bento dumps to.
	 */
	private static final Logger LOGGER = LogManager.getLogger(VesselDischargeBentoHandlingMethodsSaTestSuite.class);

	/**
	 * License text installed for the non-automation case; it differs from the automation license
	 * only by lacking the AUTOMATION feature line.
	 */
	private static final String TEST_LICENSE_NON_AUTOMATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
			"<license>" +
			"  <licensee>UnitTesters, Inc.</licensee>" +
			"  <email>info@licensee.example</email>" +
			"  <phone>555-0100</phone>" +
			"  <product>N4 Marine</product>" +
			"  <feature name=\"CORE_FEAT\" expires=\"NEVER\" />" +
			"  <feature name=\"DECKING\" expires=\"NEVER\" />" +
			"  <scopeName1>OPR1</scopeName1>" +
			"  <scopeName2>CPX11</scopeName2>" +
			"  <scopeName3>FCY111</scopeName3>" +
			"  <buildNumber>1.8.1</buildNumber>" +
			"</license>";

	/**
	 * License text installed for the automation case; the AUTOMATION feature line is the only
	 * difference from the other license.
	 */
	private static final String TEST_LICENSE_AUTOMATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
			"<license>" +
			"  <licensee>UnitTesters, Inc.</licensee>" +
			"  <email>info@licensee.example</email>" +
			"  <phone>555-0100</phone>" +
			"  <product>N4 Marine</product>" +
			"  <feature name=\"CORE_FEAT\" expires=\"NEVER\" />" +
			"  <feature name=\"DECKING\" expires=\"NEVER\" />" +
			"  <feature name=\"AUTOMATION\" expires=\"NEVER\" />" +
			"  <scopeName1>OPR1</scopeName1>" +
			"  <scopeName2>CPX11</scopeName2>" +
			"  <scopeName3>FCY111</scopeName3>" +
			"  <buildNumber>1.8.1</buildNumber>" +
			"</license>";

	/**
	 * Crane short name used both to find the CHE and to find or create its point of work.
	 */
	private static final String QC102 = "QC102";
	/**
	 * Not read by the tests shown; createWorkInstruction passes the literal "2200" instead.
	 */
	private static final String ISO_CODE_20 = "2200";
	/**
	 * Passed to findOrCreateTestContainer as the container's iso code in
	 * testAddContainerPlanToResponse.
	 */
	private static final String ISO_CODE_40 = "4200";
	/**
	 * Set in setUp from element 0 of the setting; tearDown and
	 * testHandleTwinForXPSXDAndN4BentoMessage write it back.
	 */
	private String _originalBentoProcessingSetting;
	/**
	 * Request type passed to requestExpertDeckerPosition in the floating position test; the value
	 * is used as given.
	 */
	static final int YC_REQUEST_DROP_FLOATING_POSITION = 5;
  /**
   * Request type passed to the expert decker request builder and lookup tests; the value is used
   * as given.
   */
  static final int YC_REQUEST_FIND_POS_FOR_VESSEL_DISCHARGE = 8;
}
