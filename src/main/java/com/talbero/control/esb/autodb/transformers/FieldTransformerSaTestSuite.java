/*
 * Acceptance tests that push hand-built field maps through both transform directions of
 * EciExtensionUtils against the mock ECI adapter and check every converted value. The ECI-to-N4
 * tests feed raw position and status strings and expect typed results: enums, or ValueSource
 * objects that carry a parsed EciPosition plus derived fields. The N4-to-ECI tests feed enums and
 * value objects and build each expected value by calling a shared
 * AbstractN4ToAutoDbFieldTransformer on the same input. This means those tests check that each
 * field reaches its converter, not which literal the converter returns. Before each test, setUp
 * switches the yard model and opens a Hibernate session that creates the QC CHE only on the first
 * run.
 */
package com.talbero.control.esb.autodb.transformers;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BatteryStateEnum;
import com.talbero.argo.business.atoms.CarrierVisitPhaseEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.EciCraneTrolleyType;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.BaseMockEciControlTestCase;
import com.talbero.control.ControlField;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.control.eci.api.EciPosType;
import com.talbero.control.eci.autodb.AbstractN4ToAutoDbFieldTransformer;
import com.talbero.control.eci.extension.util.EciExtensionUtils;
import com.talbero.control.esb.autodb.util.TransformersHelper;
import com.talbero.control.portal.SpreaderOrientation;
import com.talbero.control.util.MapBuilder;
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

/**
 * This is an acceptance test suite for the field transformer logic between ECI and N4
 */
public class FieldTransformerSaTestSuite extends BaseMockEciControlTestCase {

    public FieldTransformerSaTestSuite(@NotNull final String inTestName) {
        super(inTestName);

    }

    /**
     * One raw spreader position string goes to several keys, and the expected results differ by
     * key: CHE position keys expect the same string back, unit position keys expect a ValueSource
     * that wraps an EciPosition, and the lift-mode key expects an EciCraneLiftMode.
     */
    public void testTransformFieldsFromEciToN4() {

        final String rawPosition = "QCSPREADER.QC101.M.C.C";
        // The last known position is given as a value object holding a location string rather than
        // as a bare string, and it is read back through the same key at the end of this test.
        final ValueObject fieldVao = new ValueObject("");
        fieldVao.setFieldValue(ArgoField.CHE_LAST_KNOWN_LOC_POS, "OUT.NOT_ON_TERMINAL");

        // The builder is sized at 24, which is above the 15 entries put here, and getMap returns
        // the filled map that is used both as input and as the source of the expected pass-through
        // values.
        final Map<MetafieldId, Object> fromTransform = new MapBuilder<MetafieldId, Object>(24)
                .put(EciBizMetafield.ECI_CHE_ORIGIN_ECI_POSITION, rawPosition)
                .put(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION, rawPosition)
                .put(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, "Problem code")
                .put(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, "Problem detail")
                .put(EciBizMetafield.ECI_CRANE_ABORT_CODE, "Abort code")
                .put(EciBizMetafield.ECI_CONTAINER_LIFT_MODE, rawPosition)
                .put(EciBizMetafield.ECI_UNIT_ORIGIN_POSITION, rawPosition)
                .put(EciBizMetafield.ECI_UNIT_CURRENT_POSITION, rawPosition)
                .put(EciBizMetafield.ECI_UNIT_PREV_POSITION, rawPosition)
                .put(EciBizMetafield.ECI_UNIT_PREV_OPS_POS_ID, rawPosition)
                .put(ArgoField.CHE_STATUS_ENUM, getCheStatusVao())
                .put(ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS, "GREEN")
                .put(ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS, "AUTOMATIC")
                .put(ArgoField.CHE_LAST_KNOWN_LOC_POS, fieldVao)
                .put(ArgoField.CHE_ENERGY_STATE_ENUM, "YELLOW").getMap();

        Map<MetafieldId, Object> toTransform = EciExtensionUtils.transformEciToN4(getMockEciAdapterId(), fromTransform);
        assertNotNull(toTransform);

        // Both CHE position keys are expected to come back as the unchanged raw string, with no
        // parsing into EciPosition.
        String value1 = (String) toTransform.get(EciBizMetafield.ECI_CHE_ORIGIN_ECI_POSITION);
        assertEquals("Values do not match", rawPosition, value1);

        String value2 = (String) toTransform.get(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION);
        assertEquals("Values do not match", rawPosition, value2);

        // Problem code, problem detail and abort code are plain text that must pass through the
        // transform unchanged.
        assertEquals("Values do not match", fromTransform.get(EciBizMetafield.ECI_ORDER_PROBLEM_CODE), toTransform.get(EciBizMetafield.ECI_ORDER_PROBLEM_CODE));

        assertEquals("Values do not match", fromTransform.get(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL), toTransform.get(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL));

        assertEquals("Values do not match", fromTransform.get(EciBizMetafield.ECI_CRANE_ABORT_CODE), toTransform.get(EciBizMetafield.ECI_CRANE_ABORT_CODE));
        // The lift-mode key is given the spreader position string, and the transform is expected
        // to derive SINGLE from it.
        assertEquals("Values do not match", EciCraneLiftMode.SINGLE, toTransform.get(EciBizMetafield.ECI_CONTAINER_LIFT_MODE));
        // The origin position result is a ValueSource that holds the parsed position under the
        // same key, plus the derived position type QCSPREADER and trolley type MAIN under separate
        // keys.
        ValueSource valueOrigin = (ValueSource) toTransform.get(EciBizMetafield.ECI_UNIT_ORIGIN_POSITION);
        assertEquals("Values do not match", rawPosition, ((EciPosition) valueOrigin.getFieldValue(EciBizMetafield.ECI_UNIT_ORIGIN_POSITION)).getFormattedPosition());
        assertEquals("Values do not match", EciPosType.QCSPREADER, valueOrigin.getFieldValue(EciBizMetafield.ECI_UNIT_ORIGIN_POS_TYPE));
        assertEquals("Values do not match", EciCraneTrolleyType.MAIN, valueOrigin.getFieldValue(EciBizMetafield.ECI_UNIT_ORIGIN_CRANE_TROLLEY_TYPE));
        ValueSource value3 = (ValueSource) toTransform.get(EciBizMetafield.ECI_UNIT_CURRENT_POSITION);
        assertEquals("Values do not match", rawPosition, ((EciPosition) value3.getFieldValue(EciBizMetafield.ECI_UNIT_CURRENT_POSITION)).getFormattedPosition());

        ValueSource value4 = (ValueSource) toTransform.get(EciBizMetafield.ECI_UNIT_PREV_POSITION);
        assertEquals("Values do not match", rawPosition, ((EciPosition) value4.getFieldValue(EciBizMetafield.ECI_UNIT_PREV_POSITION)).getFormattedPosition());

        // The status key receives the value object from getCheStatusVao (ASC kind, GREEN,
        // AUTOMATIC), not a single string, and WORKING is expected from that combination.
        assertEquals("Values do not match", CheStatusEnum.WORKING, toTransform.get(ArgoField.CHE_STATUS_ENUM));

        assertEquals("Values do not match", fromTransform.get(ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS), toTransform.get(ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS));

        assertEquals("Values do not match", fromTransform.get(ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS), toTransform.get(ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS));

        // Although it holds a position string, the previous-ops position id is expected to pass
        // through unchanged, unlike the three unit position keys above.
        assertEquals("Values do not match", fromTransform.get(EciBizMetafield.ECI_UNIT_PREV_OPS_POS_ID), toTransform.get(EciBizMetafield.ECI_UNIT_PREV_OPS_POS_ID));

        ValueSource value5 = (ValueSource) toTransform.get(ArgoField.CHE_LAST_KNOWN_LOC_POS);
        // The formatted position of the parsed location must equal the string form of
        // EciPosType.NOT_ON_TERMINAL.
        assertEquals("Values do not match", EciPosType.NOT_ON_TERMINAL.toString(), ((EciPosition) value5.getFieldValue(ArgoField.CHE_LAST_KNOWN_LOC_POS)).getFormattedPosition());

        // The energy state is given as the string YELLOW and must come back as
        // BatteryStateEnum.YELLOW.
        assertEquals("Values do not match", BatteryStateEnum.YELLOW, toTransform.get(ArgoField.CHE_ENERGY_STATE_ENUM));

    }


    /**
     * Each expected value is computed by AUTO_DB_FIELD_TRANSFORMER from the same input, so this
     * test stays valid if converter mappings change, as long as the transform routes each key to
     * its converter.
     */
    public void testTransformFieldsFromN4ToEci() {

        final Map<MetafieldId, Object> fromTransform = new HashMap<MetafieldId, Object>();

        // Both slot keys receive the same value object, which stores one LocPosition under both
        // keys, and each is expected to become the location string "OUT.NOT_ON_TERMINAL".
        fromTransform.put(InventoryBizMetafield.WI_FROM_POS_SLOT, getPositionVao());
        fromTransform.put(InventoryBizMetafield.WI_TO_POS_SLOT, getPositionVao());
        fromTransform.put(MovesField.WI_MOVE_KIND, WiMoveKindEnum.VeslLoad);
        fromTransform.put(MovesField.WQ_TYPE, WqTypeEnum.LOAD);
        fromTransform.put(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.COMPLETE);
        fromTransform.put(MovesField.WI_SUSPEND_STATE, WiSuspendStateEnum.BYPASS);
        fromTransform.put(ArgoField.CV_VISIT_PHASE, CarrierVisitPhaseEnum.ARRIVED);
        fromTransform.put(VesselField.VVD_CLASSIFICATION, VesselClassificationEnum.DEEPSEA);
        // The event type is a Long, and it is compared only against convertEcEventTypeToAutoDb
        // applied to that same Long.
        fromTransform.put(ArgoField.ECEVENT_TYPE, 46L);


        final Map<MetafieldId, Object> toTransform = EciExtensionUtils.transformN4ToEci(getMockEciAdapterId(), fromTransform);
        assertNotNull(toTransform);

        assertEquals("Values do not match", "OUT.NOT_ON_TERMINAL", toTransform.get(InventoryBizMetafield.WI_FROM_POS_SLOT));

        assertEquals("Values do not match", "OUT.NOT_ON_TERMINAL", toTransform.get(InventoryBizMetafield.WI_TO_POS_SLOT));

        assertEquals("Values do not match", AUTO_DB_FIELD_TRANSFORMER.convertN4WiMoveKindToAutoDb(WiMoveKindEnum.VeslLoad), toTransform.get(MovesField.WI_MOVE_KIND));

        assertEquals("Values do not match", AUTO_DB_FIELD_TRANSFORMER.convertN4WqTypeToAutoDb(WqTypeEnum.LOAD), toTransform.get(MovesField.WQ_TYPE));

        assertEquals("Values do not match", AUTO_DB_FIELD_TRANSFORMER.convertWiMoveStageToAutoDb(WiMoveStageEnum.COMPLETE), toTransform.get(MovesField.WI_MOVE_STAGE));

        assertEquals("Values do not match", AUTO_DB_FIELD_TRANSFORMER.convertWiSuspendStateToAutoDb(WiSuspendStateEnum.BYPASS), toTransform.get(MovesField.WI_SUSPEND_STATE));

        assertEquals("Values do not match", AUTO_DB_FIELD_TRANSFORMER.convertCarrierVisitPhaseToAutoDb(CarrierVisitPhaseEnum.ARRIVED), toTransform.get(ArgoField.CV_VISIT_PHASE));

        assertEquals("Values do not match", AUTO_DB_FIELD_TRANSFORMER.convertVesselClassificationToAutoDb(VesselClassificationEnum.DEEPSEA), toTransform.get(VesselField.VVD_CLASSIFICATION));

        assertEquals("Values do not match", AUTO_DB_FIELD_TRANSFORMER.convertEcEventTypeToAutoDb(46L), toTransform.get(ArgoField.ECEVENT_TYPE));
    }

    /**
     * The origin and current positions use a spreader string, while the previous position uses a
     * platform string, so hoist and spreader positions are checked for two kinds of raw position
     * in one transform.
     */
    public void testTransformSpreaderHoistPosEciToN4() {

        final Map<MetafieldId, Object> fromTransform = new HashMap<MetafieldId, Object>();

        final String rawSpreaderPosition = "QCSPREADER.QC101.M.C.C";
        final String rawPlatformPosition = "QCPLATFORM.QC101.WS.H";
        fromTransform.put(EciBizMetafield.ECI_UNIT_ORIGIN_POSITION, rawSpreaderPosition);
        fromTransform.put(EciBizMetafield.ECI_UNIT_CURRENT_POSITION, rawSpreaderPosition);
        fromTransform.put(EciBizMetafield.ECI_UNIT_PREV_POSITION, rawPlatformPosition);

        Map<MetafieldId, Object> toTransform = EciExtensionUtils.transformEciToN4(getMockEciAdapterId(), fromTransform);
        assertNotNull(toTransform);

        ValueSource origEciPos = (ValueSource) toTransform.get(EciBizMetafield.ECI_UNIT_ORIGIN_POSITION);
        assertEquals("Values do not match", SpreaderOrientation.HoistPositionEnum.CENTER, origEciPos.getFieldValue(EciBizMetafield.ECI_HOIST_POSITION));
        assertEquals("Values do not match", SpreaderOrientation.SpreaderPositionEnum.CENTER, origEciPos.getFieldValue(EciBizMetafield.ECI_SPREADER_POSITION));

        ValueSource currentEciPos = (ValueSource) toTransform.get(EciBizMetafield.ECI_UNIT_CURRENT_POSITION);
        assertEquals("Values do not match", SpreaderOrientation.HoistPositionEnum.CENTER, currentEciPos.getFieldValue(EciBizMetafield.ECI_HOIST_POSITION));
        assertEquals("Values do not match", SpreaderOrientation.SpreaderPositionEnum.CENTER, currentEciPos.getFieldValue(EciBizMetafield.ECI_SPREADER_POSITION));

        ValueSource prevEciPos = (ValueSource) toTransform.get(EciBizMetafield.ECI_UNIT_PREV_POSITION);
        // For the platform string, the transform is expected to give WATERSIDE for the hoist and
        // HIGHBOLLARD for the spreader, unlike the CENTER pair expected for the spreader string.
        assertEquals("Values do not match", SpreaderOrientation.HoistPositionEnum.WATERSIDE, prevEciPos.getFieldValue(EciBizMetafield.ECI_HOIST_POSITION));
        assertEquals("Values do not match", SpreaderOrientation.SpreaderPositionEnum.HIGHBOLLARD, prevEciPos.getFieldValue(EciBizMetafield.ECI_SPREADER_POSITION));
    }

    /**
     * The spreader orientation goes in as one value object holding both enums and is expected back
     * as a ValueSource under the same key, with each enum replaced by its converted value.
     */
    public void testTransformSpreaderHoistPosN4ToEci() {

        final Map<MetafieldId, Object> fromTransform = new HashMap<MetafieldId, Object>();
        ValueObject spreaderOrientation = new ValueObject(null);
        spreaderOrientation.setFieldValue(EciBizMetafield.ECI_SPREADER_POSITION, SpreaderOrientation.SpreaderPositionEnum.LOWBOLLARD);
        spreaderOrientation.setFieldValue(EciBizMetafield.ECI_HOIST_POSITION, SpreaderOrientation.HoistPositionEnum.WATERSIDE);
        fromTransform.put(EciBizMetafield.ECI_QC_SPREADER_ORIENTATION, spreaderOrientation);

        final Map<MetafieldId, Object> toTransform = EciExtensionUtils.transformN4ToEci(getMockEciAdapterId(), fromTransform);
        assertNotNull(toTransform);

        ValueSource convertedSpreaderOrientation = (ValueSource) toTransform.get(EciBizMetafield.ECI_QC_SPREADER_ORIENTATION);
        assertEquals("Values do not match", AUTO_DB_FIELD_TRANSFORMER.convertSpreaderPosToAutoDb(SpreaderOrientation.SpreaderPositionEnum.LOWBOLLARD), convertedSpreaderOrientation.getFieldValue(EciBizMetafield.ECI_SPREADER_POSITION));
        assertEquals("Values do not match", AUTO_DB_FIELD_TRANSFORMER.convertHoistPosToAutoDb(SpreaderOrientation.HoistPositionEnum.WATERSIDE), convertedSpreaderOrientation.getFieldValue(EciBizMetafield.ECI_HOIST_POSITION));
    }

    /**
     * The expected mapping is "1" to F, "2" to C and "3" to R, while both "0" and null give U.
     */
    public void testSlotOnCarriageN4ToEci() {
        final Map<MetafieldId, Object> transformMapFor0SlotOnCarriage = transformSlotOnCarriage("0");
        final Map<MetafieldId, Object> transformMapFor1SlotOnCarriage = transformSlotOnCarriage("1");
        final Map<MetafieldId, Object> transformMapFor2SlotOnCarriage = transformSlotOnCarriage("2");
        final Map<MetafieldId, Object> transformMapFor3SlotOnCarriage = transformSlotOnCarriage("3");
        final Map<MetafieldId, Object> transformMapForUnknown = transformSlotOnCarriage(null);
        assertNotNull(transformMapFor0SlotOnCarriage);
        assertNotNull(transformMapFor1SlotOnCarriage);
        assertNotNull(transformMapFor2SlotOnCarriage);
        assertNotNull(transformMapFor3SlotOnCarriage);
        assertNotNull(transformMapForUnknown);
        assertEquals("The position on AGV is incorrect", "U", transformMapFor0SlotOnCarriage.get(EciBizMetafield.ECI_POS_ON_AGV));
        assertEquals("The position on AGV is incorrect", "F", transformMapFor1SlotOnCarriage.get(EciBizMetafield.ECI_POS_ON_AGV));
        assertEquals("The position on AGV is incorrect", "C", transformMapFor2SlotOnCarriage.get(EciBizMetafield.ECI_POS_ON_AGV));
        assertEquals("The position on AGV is incorrect", "R", transformMapFor3SlotOnCarriage.get(EciBizMetafield.ECI_POS_ON_AGV));
        assertEquals("The position on AGV is incorrect", "U", transformMapForUnknown.get(EciBizMetafield.ECI_POS_ON_AGV));
    }

    /**
     * Each call builds a fresh value object and map, so the five cases in
     * testSlotOnCarriageN4ToEci share no state. The slot value sits under POS_SLOT_ON_CARRIAGE,
     * but the map key is ECI_POS_ON_AGV, and the caller reads the result back under that key.
     */
    private Map<MetafieldId, Object> transformSlotOnCarriage(String inSlotOnCarriage) {

        final ValueObject valueObject = new ValueObject(null);
        valueObject.setFieldValue(ControlField.POS_SLOT_ON_CARRIAGE, inSlotOnCarriage);

        final Map<MetafieldId, Object> transformMap = new HashMap<MetafieldId, Object>();
        transformMap.put(EciBizMetafield.ECI_POS_ON_AGV, valueObject);
        return EciExtensionUtils.transformN4ToEci(getMockEciAdapterId(), transformMap);
    }

    @Override
    protected void setUp() throws Exception {
        // The base setup runs first, then the yard model is changed, then the test data is reset,
        // which works inside its own Hibernate session.
        super.setUp();
        changeModelForYard1111(YARD_MODEL_CODE);
        resetTestData();
    }

    /**
     * Supplies the compound input that the ECI-to-N4 status conversion is expected to turn into
     * CheStatusEnum.WORKING, mirroring the top-level technical and operational status strings in
     * that test.
     */
    @NotNull
    private static ValueSource getCheStatusVao() {
        final ValueObject valueObject = new ValueObject(null);
        valueObject.setFieldValue(ArgoField.CHE_KIND_ENUM, CheKindEnum.ASC);
        valueObject.setFieldValue(ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS, "GREEN");
        valueObject.setFieldValue(ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS, "AUTOMATIC");

        return valueObject;
    }

    /**
     * Parses the location string once and stores the same LocPosition under both the from-slot and
     * to-slot keys, so either key can be read from one value object.
     */
    @NotNull
    private static ValueSource getPositionVao() {
        final LocPosition locPosition = TransformersHelper.createLocPositionFromLocString("OUT.NOT_ON_TERMINAL");
        final ValueObject valueObject = new ValueObject(null);
        valueObject.setFieldValue(InventoryBizMetafield.WI_FROM_POS_SLOT, locPosition);
        valueObject.setFieldValue(InventoryBizMetafield.WI_TO_POS_SLOT, locPosition);
        return valueObject;
    }

    /**
     * Opens a Hibernate session at the test yard, replaces the QC CHE on the first call only, and
     * ends the session.
     */
    private void resetTestData() {
        startHibernateAtYard1111();
        // The flag is static, so later setUp calls in the same class load skip the purge and
        // re-creation but still open and end the Hibernate session.
        if (!_testYardInitialized) {
            _testYardInitialized = true;
            // Purging before init means a CHE left over from an earlier run is removed before it
            // is recreated with the terminal block.
            ControlTestUtils.purgeChe(QC_CHE_NAME);
            ControlTestUtils.initQcChe(QC_CHE_NAME, QC_TZ_BLOCK_NAME).getCheGkey();
        }
        endHibernate();
    }


    /**
     * Passed to changeModelForYard1111 in setUp before any test data is built.
     */
    private static final String YARD_MODEL_CODE = "42927";

    /**
     * The same crane name appears in the raw position strings used by the ECI-to-N4 tests.
     */
    private static final String QC_CHE_NAME = "QC101";


    private static final Logger LOGGER = Logger.getLogger(FieldTransformerSaTestSuite.class);
    /**
     * Set on the first resetTestData call and never cleared, so it limits CHE setup to one run per
     * class load.
     */
    private static boolean _testYardInitialized = false;
    /**
     * Passed with the CHE name to initQcChe when the QC CHE is created.
     */
    private static final String QC_TZ_BLOCK_NAME = "QC101T";

    /**
     * One shared instance, used only to compute the expected values in the N4-to-ECI tests.
     */
    private static final AbstractN4ToAutoDbFieldTransformer AUTO_DB_FIELD_TRANSFORMER = new AbstractN4ToAutoDbFieldTransformer();
}
