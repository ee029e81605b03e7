/*
 * Checks the field mapping between ECI/TEAMS metafield maps and N4 values in both directions by
 * calling the EciExtensionUtils transforms with the "teams1" key and asserting each output field.
 * Each test fills a HashMap of metafield to input value, runs one transform and compares fields of
 * the returned map against expected values. setUp loads the system code extensions, switches the
 * yard model and seeds a quay-crane CHE at most once per class loader. Tests run only if setUp
 * marked the instance as initialized; tearDown clears that mark again.
 */
package com.talbero.control.esb.teams.transformers;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.CarrierVisitPhaseEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.control.eci.extension.util.EciExtensionUtils;
import com.talbero.control.eci.teams.AbstractN4ToTeamsFieldTransformer;
import com.talbero.control.esb.teams.util.TransformersHelper;
import com.talbero.control.eventbus.processors.TeamsTestCase;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.util.ValueObject;
import com.talbero.inventory.InventoryBizMetafield;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.vessel.VesselField;
import com.talbero.vessel.business.atoms.VesselClassificationEnum;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class FieldTransformerSaTestSuite extends TeamsTestCase {

	/**
	 * Passed to changeModelForYard1111 in setUp before the test data is reset.
	 */
	private static final String YARD_MODEL_CODE = "42927";
	/**
	 * Purged and then recreated in resetTestData; the position strings in the ECI test name this
	 * same crane.
	 */
	private static final String QC_CHE_NAME = "QC101";
	private static final String QC_TZ_BLOCK_NAME = "QC101T";

	public FieldTransformerSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	/*
	 * Test for EciExtensionUtils.transformEciToN4(String, Map<MetafieldId, Object>)
	 */
	public void testTransformFieldsFromEciToN4() {

		// The flag is true only if setUp found ECI initialized, so without ECI the test logs and
		// passes without asserting anything.
		if(!_isInitialized) {
			LOGGER.info("skipping");
			return;
		}

		Map<MetafieldId, Object> fromTransform = new HashMap<MetafieldId, Object>();

		// Position fields go in as plain strings and come back as ValueSource objects, which the
		// assertions read back under the same metafield.
		fromTransform.put(EciBizMetafield.ECI_CHE_ORIGIN_ECI_POSITION, "QCSPREADER.QC101.M.C.C");
		fromTransform.put(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION, "QCSPREADER.QC101.M.C.C");
		fromTransform.put(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, "Problem code");
		fromTransform.put(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, "Problem detail");
		fromTransform.put(EciBizMetafield.ECI_CRANE_ABORT_CODE, "Abort code");
		fromTransform.put(EciBizMetafield.ECI_CRANE_ABORT_DETAIL, "Abort detail");
		// The lift-mode field gets a spreader position string rather than a mode name, and the
		// output is expected to be EciCraneLiftMode.SINGLE.
		fromTransform.put(EciBizMetafield.ECI_CONTAINER_LIFT_MODE, "QCSPREADER.QC101.M.C.C");
		fromTransform.put(EciBizMetafield.ECI_UNIT_CURRENT_ECI_POSITION, "QCSPREADER.QC101.M.C.C");
		fromTransform.put(EciBizMetafield.ECI_UNIT_PREV_ECI_POSITION, "QCSPREADER.QC101.M.C.C");
		// CHE status goes in as a ValueSource carrying kind ASC and the automation statuses, and
		// the output is expected to be CheStatusEnum.WORKING.
		fromTransform.put(ArgoField.CHE_STATUS_ENUM, getCheStatusVao());
		fromTransform.put(ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS, "GREEN");
		fromTransform.put(ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS, "AUTOMATIC");
		fromTransform.put(ArgoField.CHE_LAST_KNOWN_LOC_POS, "OUT.NOT_ON_TERMINAL");

		Map<MetafieldId, Object> toTransform = EciExtensionUtils.transformEciToN4("teams1", fromTransform);

		assertNotNull(toTransform);

		// The cast means a position field returned as any type other than ValueSource fails with
		// ClassCastException instead of an assertion message.
		ValueSource value1 = (ValueSource)toTransform.get(EciBizMetafield.ECI_CHE_ORIGIN_ECI_POSITION);
		assertEquals("Values do not match","QCSPREADER.QC101.M.C.C", value1.getFieldValue(EciBizMetafield.ECI_CHE_ORIGIN_ECI_POSITION));

		ValueSource value2 = (ValueSource)toTransform.get(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION);
		assertEquals("Values do not match","QCSPREADER.QC101.M.C.C", value2.getFieldValue(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION));

		// Problem and abort texts are expected to pass through unchanged, so the output is
		// compared by equals against the input map's own value.
		assertEquals("Values do not match", fromTransform.get(EciBizMetafield.ECI_ORDER_PROBLEM_CODE), toTransform.get(EciBizMetafield.ECI_ORDER_PROBLEM_CODE));
		assertEquals("Values do not match", fromTransform.get(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL), toTransform.get(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL));
		assertEquals("Values do not match", fromTransform.get(EciBizMetafield.ECI_CRANE_ABORT_CODE), toTransform.get(EciBizMetafield.ECI_CRANE_ABORT_CODE));
		assertEquals("Values do not match", fromTransform.get(EciBizMetafield.ECI_CRANE_ABORT_DETAIL), toTransform.get(EciBizMetafield.ECI_CRANE_ABORT_DETAIL));

		assertEquals("Values do not match", EciCraneLiftMode.SINGLE, toTransform.get(EciBizMetafield.ECI_CONTAINER_LIFT_MODE));

		ValueSource value3 = (ValueSource)toTransform.get(EciBizMetafield.ECI_UNIT_CURRENT_ECI_POSITION);
		assertEquals("Values do not match","QCSPREADER.QC101.M.C.C", value3.getFieldValue(EciBizMetafield.ECI_UNIT_CURRENT_ECI_POSITION));

		ValueSource value4 = (ValueSource)toTransform.get(EciBizMetafield.ECI_UNIT_PREV_ECI_POSITION);
		assertEquals("Values do not match","QCSPREADER.QC101.M.C.C", value4.getFieldValue(EciBizMetafield.ECI_UNIT_PREV_ECI_POSITION));

		assertEquals("Values do not match",CheStatusEnum.WORKING, toTransform.get(ArgoField.CHE_STATUS_ENUM));
		// Technical and operational statuses are also given at top level, apart from those inside
		// the status ValueSource, and must pass through as they are.
		assertEquals("Values do not match", fromTransform.get(ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS), toTransform.get(ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS));
		assertEquals("Values do not match", fromTransform.get(ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS), toTransform.get(ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS));

		ValueSource value5 = (ValueSource)toTransform.get(ArgoField.CHE_LAST_KNOWN_LOC_POS);
		assertEquals("Values do not match","OUT.NOT_ON_TERMINAL", value5.getFieldValue(ArgoField.CHE_LAST_KNOWN_LOC_POS));
	}

 	/*
	 * Test for EciExtensionUtils.transformN4ToEci(String, Map<MetafieldId, Object>)
	 */
	public void testTransformFieldsFromN4ToEci() {

		if(!_isInitialized) {
			LOGGER.info("skipping");
			return;
		}

		Map<MetafieldId, Object> fromTransform = new HashMap<MetafieldId, Object>();
		// Both slot fields get the same ValueObject, which holds one LocPosition under both keys;
		// each field is expected to come back as the location string it was built from.
		fromTransform.put(InventoryBizMetafield.WI_FROM_POS_SLOT, getPositionVao());
		fromTransform.put(InventoryBizMetafield.WI_TO_POS_SLOT, getPositionVao());
		fromTransform.put(MovesField.WI_MOVE_KIND, WiMoveKindEnum.VeslLoad);
		fromTransform.put(MovesField.WQ_TYPE, WqTypeEnum.LOAD);
		fromTransform.put(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.COMPLETE);
		fromTransform.put(MovesField.WI_SUSPEND_STATE, WiSuspendStateEnum.BYPASS);
		fromTransform.put(ArgoField.CV_VISIT_PHASE, CarrierVisitPhaseEnum.ARRIVED);
		fromTransform.put(VesselField.VVD_CLASSIFICATION, VesselClassificationEnum.DEEPSEA);
		// The event sub-type is passed as a Long so that its boxed type matches what the converter
		// is called with below.
		fromTransform.put(ArgoField.ECEVENT_SUB_TYPE, 46L);

		Map<MetafieldId, Object> toTransform = EciExtensionUtils.transformN4ToEci("teams1", fromTransform);

		assertNotNull(toTransform);

		assertEquals("Values do not match", "OUT.NOT_ON_TERMINAL", toTransform.get(InventoryBizMetafield.WI_FROM_POS_SLOT));
		assertEquals("Values do not match", "OUT.NOT_ON_TERMINAL", toTransform.get(InventoryBizMetafield.WI_TO_POS_SLOT));
		// Expected values come from the static converters of AbstractN4ToTeamsFieldTransformer, so
		// these assertions check that each field is routed to its matching converter, not the
		// converters' own mappings.
		assertEquals("Values do not match", AbstractN4ToTeamsFieldTransformer.convertN4WiMoveKindToTeams(WiMoveKindEnum.VeslLoad), toTransform.get(MovesField.WI_MOVE_KIND));
		assertEquals("Values do not match", AbstractN4ToTeamsFieldTransformer.convertN4WqTypeToTeams(WqTypeEnum.LOAD), toTransform.get(MovesField.WQ_TYPE));
		assertEquals("Values do not match", AbstractN4ToTeamsFieldTransformer.convertWiMoveStageToTeams(WiMoveStageEnum.COMPLETE), toTransform.get(MovesField.WI_MOVE_STAGE));
		assertEquals("Values do not match", AbstractN4ToTeamsFieldTransformer.convertWiSuspendStateToTeams(WiSuspendStateEnum.BYPASS), toTransform.get(MovesField.WI_SUSPEND_STATE));
		assertEquals("Values do not match", AbstractN4ToTeamsFieldTransformer.convertCarrierVisitPhaseToTeams(CarrierVisitPhaseEnum.ARRIVED), toTransform.get(ArgoField.CV_VISIT_PHASE));
		assertEquals("Values do not match", AbstractN4ToTeamsFieldTransformer.convertVesselClassificationToTeams(VesselClassificationEnum.DEEPSEA), toTransform.get(VesselField.VVD_CLASSIFICATION));
		assertEquals("Values do not match", AbstractN4ToTeamsFieldTransformer.convertEcEventSubTypeToTeams(46L), toTransform.get(ArgoField.ECEVENT_SUB_TYPE));
	}

	/**
	 * Initialization called before each test method.
	 */
	@Override
	protected void setUp() throws Exception {
		// The base class setup runs first, before the ECI state is checked.
		super.setUp();
		// If ECI is not initialized, nothing below runs and _isInitialized stays false, so every
		// test method returns early.
		if (isEciInitialized()) {
			//register code extensions
			ControlTestUtils.loadSystemProvidedCodeExtensions();

			_isInitialized = true;

			// The yard model is changed before resetTestData opens its session, so the seeding
			// runs under that model.
			changeModelForYard1111(YARD_MODEL_CODE);
			resetTestData();
		}
	}

	/**
	 * Clean up called after each test method
	 */
	@Override
	protected void tearDown() throws Exception {
		// Cleared so that the next test's setUp decides afresh whether ECI is available.
		_isInitialized = false;
		super.tearDown();
	}

	//------------------------------------
	//          UTILITY METHODS
	//------------------------------------

	@NotNull
	private static ValueSource getCheStatusVao() {
		// The returned object carries the kind ASC and the same status strings as the top-level
		// input map.
		ValueObject valueObject = new ValueObject(null);

		valueObject.setFieldValue(ArgoField.CHE_KIND_ENUM, CheKindEnum.ASC);
		valueObject.setFieldValue(ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS, "GREEN");
		valueObject.setFieldValue(ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS, "AUTOMATIC");

		return valueObject;
	}

	@NotNull
	private static ValueSource getPositionVao() {
		// One LocPosition is parsed from the location string and stored under both slot keys, so
		// both outputs come from the same instance.
		LocPosition locPosition = TransformersHelper.createLocPositionFromLocString("OUT.NOT_ON_TERMINAL");
		ValueObject valueObject = new ValueObject(null);

		valueObject.setFieldValue(InventoryBizMetafield.WI_FROM_POS_SLOT, locPosition);
		valueObject.setFieldValue(InventoryBizMetafield.WI_TO_POS_SLOT, locPosition);

		return valueObject;
	}


	/**
	 * Opens a session at the test yard, seeds the crane only on its first call in this class
	 * loader and always closes the session at the end.
	 */
	private void resetTestData() {

		startHibernateAtYard1111();

		if (!_testYardInitialized) {
			// The flag is set before seeding, so if purge or init throws, later tests skip the
			// seeding instead of retrying it.
			_testYardInitialized = true;

			// Purging first removes any leftover CHE of the same name before initQcChe creates a
			// new one; the returned gkey is not used.
			ControlTestUtils.purgeChe(QC_CHE_NAME);
			ControlTestUtils.initQcChe(QC_CHE_NAME, QC_TZ_BLOCK_NAME).getCheGkey();
		}

		endHibernate();
	}

	/**
	 * Used only to log skipped tests.
	 */
	private static final Logger LOGGER = Logger.getLogger(FieldTransformerSaTestSuite.class);

	/**
	 * Static, so it is shared by every instance of this suite and never reset; the crane is seeded
	 * only once per class loader.
	 */
	private static boolean _testYardInitialized = false;

	/**
	 * Set per test instance by setUp and cleared by tearDown.
	 */
	private boolean _isInitialized;
}
