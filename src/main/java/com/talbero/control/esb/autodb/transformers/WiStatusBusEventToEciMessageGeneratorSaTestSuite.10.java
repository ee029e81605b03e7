package com.talbero.control.esb.autodb.transformers;

import com.google.common.base.Preconditions;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CarrierVisitPhaseEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.reference.Container;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BasicInterBlockJobAltTestData;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.control.data.vessel.VesselDataLayoutFor3C;
import com.talbero.control.eci.autodb.AutoDbWqId;
import com.talbero.control.esb.util.EsbTestUtils;
import com.talbero.control.eventbus.processors.AutoDbTestCase;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.vessel.VesselField;
import com.talbero.vessel.business.atoms.BerthSideTypeEnum;
import com.talbero.vessel.business.atoms.VesselTypeEnum;
import com.talbero.vessel.business.operation.Vessel;
import com.talbero.vessel.business.operation.VesselClass;
import com.talbero.vessel.business.schedule.VesselVisitDetails;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleEventContext;
import org.mule.tck.functional.EventCallback;

/**
 * Test suite for WiStatusBusEventToEciMessageGenerator, built on AutoDbTestCase. The setup helpers
 * store what they create in the instance fields below so later steps can use it.
 */
public class WiStatusBusEventToEciMessageGeneratorSaTestSuite extends AutoDbTestCase {

    /**
     * Builds a vessel visit in WORKING phase with a starboard berthing, a QC and its work queue,
     * and one inbound unit. When inIsDisch is true the unit leaves on the generic truck visit;
     * otherwise it arrives and leaves on the same vessel visit. The purges run and commit in their
     * own session before any new data is created.
     */
    private void createBasicTestDataForVesselDischOrShobMove(boolean inIsDisch) throws BizViolation {
        startHibernateAtYard1111();
        final String unitId = TESTDATA_UNITID_KIRU1000001;

        ControlTestUtils.purgeUnit(unitId);
        ControlTestUtils.purgeAllEcEvents();
        ControlTestUtils.purgeAllWorkInstructions();
        ControlTestUtils.purgeAllWorkAssignments();

        endHibernate();

        startHibernateAtYard1111();

        VesselDataLayoutFor3C.create3cBerthsWithBollards();

        CarrierVisit cv = createTestVesselVisit(CV_ID, LINE_ID);
        assertNotNull("CarrierVisit not found", cv);
        cv.setCvVisitPhase(CarrierVisitPhaseEnum.WORKING);
        _hibernateApi.save(cv);
        _hibernateApi.refresh(cv);

        _vvd = VesselVisitDetails.resolveVvdFromCv(cv);
        assertNotNull("VesselVisitDetails not found", _vvd);

        Vessel vessel = _vvd.getVvdVessel();
        VesselClass vesselClass = VesselClass.findOrCreateVesselClass(VESSEL_CLASS_ID, VESSEL_CLASS_ID, VesselTypeEnum.CELL);
        assertNotNull("VesselClass not found", vesselClass);
        vessel.setFieldValue(VesselField.VES_VESSEL_CLASS, vesselClass);

        // Re-reads the class by id and checks for a bin model, because the vessel positions
        // created below depend on it.
        vesselClass = VesselClass.findVesselClassById(VESSEL_CLASS_ID);
        assertNotNull("VesselClass not found", vesselClass);
        assertNotNull("vesselClass.getVesclassBinModel() is null", vesselClass.getVesclassBinModel());

        // Resolved again after the vessel class change, so the berthing is created on the current
        // details.
        _vvd = VesselVisitDetails.resolveVvdFromCv(cv);
        assertNotNull("VesselVisitDetails is Null", _vvd);
        // Starboard berthing uses the portside bollards mirrored: fore is BM017 at offset 53 and
        // aft is BM002 at offset -25.
        ControlTestUtils.createVesselVisitBerthing(_vvd, "DS2",
                FORE_BOLLARD_NAME_STARBOARD, FORE_BOLLARD_OFFSET_STARBOARD, AFT_BOLLARD_NAME_STARBOARD, AFT_BOLLARD_OFFSET_STARBOARD, BerthSideTypeEnum.STARBOARD);
        // Create qc
        Che qcChe = ControlTestUtils.initQcChe(QC_ID, QC_TP);
        assertNotNull("Che not found", qcChe);
        Long cheId = qcChe.getCheId();

        // Preconditions.checkNotNull throws NullPointerException if no yard is bound to the
        // thread, so a missing context fails here rather than inside the lookup.
        PointOfWork pow = PointOfWork.findPointOfWorkByQCCheId(cheId, Preconditions.checkNotNull(ContextHelper.getThreadYard()));
        _vesselPosition = LocPosition.createVesselPosition(cv, TESTDATA_ORGPOS_STRING, DoorDirectionEnum.AFT.getKey(), true);
        // The work queue is anchored at the origin slot; _vesselPosition is overwritten with the
        // destination slot further down.
        _dischWq = ControlTestUtils.createWorkQueueForVesselVisit(cv, _vesselPosition, pow, false, 0L, false);
        endHibernate();

        startHibernateAtYard1111();

        UnitFacilityVisit ufv;

        if (inIsDisch) {
            // Fails with NullPointerException if the thread has no complex.
            CarrierVisit ovCv = CarrierVisit.getGenericTruckVisit(Preconditions.checkNotNull(ContextHelper.getThreadComplex()));
            assertNotNull("ovCv is null", ovCv);
            ovCv.setCvVisitPhase(CarrierVisitPhaseEnum.WORKING);
            _hibernateApi.save(ovCv);
            _hibernateApi.refresh(ovCv);
            ufv = InventoryTestUtils.makeUfv(unitId,
                    UfvTransitStateEnum.S20_INBOUND,
                    cv,
                    ovCv,
                    TESTDATA_ORGPOS_STRING);
            // Both branches leave _vesselPosition at the destination slot, 210402; the origin slot
            // is 210404.
            _vesselPosition = LocPosition.createVesselPosition(cv, TESTDATA_DESTPOS_STRING, DoorDirectionEnum.AFT.getKey(), true);
        } else {
            ufv = InventoryTestUtils.makeUfv(unitId,
                    UfvTransitStateEnum.S20_INBOUND,
                    cv,
                    cv,
                    TESTDATA_ORGPOS_STRING);
            _vesselPosition = LocPosition.createVesselPosition(cv, TESTDATA_DESTPOS_STRING, DoorDirectionEnum.AFT.getKey(), true);
        }

        assertNotNull("ufv is null", ufv);
        Yard threadYard = ContextHelper.getThreadYard();
        assertNotNull("threadYard is null", threadYard);
        // The yard visit is taken for the thread yard, so a unit with no visit in that yard fails
        // the next assertion.
        _uyv = ufv.getUyvForYard(threadYard);
        assertNotNull("_uyv is null", _uyv);

        endHibernate();
    }

    /**
     * Hooks a callback into the named ESB test component. On an event it first deactivates the
     * component, then sets MOVE_STAGE to COMPLETE on the WORK_INSTRUCTION_STATUS rows whose
     * CONTAINER_WI_REF is the gkey of _dataVslLoad's carry WI 1. _dataVslLoad must therefore be
     * set before any event arrives.
     */
    private void registerWiCompletionCallback(@NotNull String inTestComponent) {
        final MuleTestComponent testComponent = EsbTestUtils.getTestComponent(EsbConfigurationTypeEnum.CONTROL, inTestComponent);

        EventCallback eventCallback = new EventCallback() {

            public void eventReceived(MuleEventContext inContext, Object inComponent) {
                testComponent.setActive(false);

                // Completing the WIs
                String sqlWisForTwoRefIds = String.format("UPDATE WORK_INSTRUCTION_STATUS SET MOVE_STAGE='%s' WHERE CONTAINER_WI_REF =%s", "COMPLETE", _dataVslLoad.getCarryWi1Gkey());
                String triggeredMessage = String.format("WiCompletionCallback(%s)", inTestComponent);

                LogUtils.forceLogAtInfo(LOGGER, "begin " + triggeredMessage);
                getAutoDbEciTestMethods().getDatabaseHelper().execute(sqlWisForTwoRefIds);
                LogUtils.forceLogAtInfo(LOGGER, "end " + triggeredMessage);
            }
        };

        _testComponents.add(testComponent);
        // The callback is attached before the component is activated, so an event received right
        // after activation already reaches it.
        testComponent.setEventCallback(eventCallback);

        // Activate Test Component To Register EventCallback
        testComponent.setActive(true);
    }

    /**
     * Creates five 20-foot yard-born units in four blocks, with CNTR5 sharing CNTR4's cell and
     * getting no work instruction. It then creates an active vessel discharge queue marked WORKING
     * in the AutoDb status table and one VeslDisch instruction for each of the first four units.
     * The list is returned in wi1..wi4 order after the session has ended.
     */
    private List<WorkInstruction> setupVeselTestData() throws BizViolation {
        purgeUnitAndWI();
        deleteN4Tables();

        List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();

        startHibernateAtYard1111();

        Container ctr1 = Container.findOrCreateContainer(CNTR1, EQ_TYPE_ID_20, DataSourceEnum.TESTING);
        Container ctr2 = Container.findOrCreateContainer(CNTR2, EQ_TYPE_ID_20, DataSourceEnum.TESTING);
        Container ctr3 = Container.findOrCreateContainer(CNTR3, EQ_TYPE_ID_20, DataSourceEnum.TESTING);
        Container ctr4 = Container.findOrCreateContainer(CNTR4, EQ_TYPE_ID_20, DataSourceEnum.TESTING);
        Container ctr5 = Container.findOrCreateContainer(CNTR5, EQ_TYPE_ID_20, DataSourceEnum.TESTING);

        Facility facility = Preconditions.checkNotNull(ContextHelper.getThreadFacility());
        // Set before the units are created, matching the TESTING source used for the containers.
        ContextHelper.setThreadDataSource(DataSourceEnum.TESTING);
        UnitFacilityVisit ufv1 = getUnitManager().createYardBornUnit(facility, ctr1, CAN_BLOCK_1_CELL_POS, null);
        UnitFacilityVisit ufv2 = getUnitManager().createYardBornUnit(facility, ctr2, CAN_BLOCK_2_CELL_POS, null);
        UnitFacilityVisit ufv3 = getUnitManager().createYardBornUnit(facility, ctr3, CAN_BLOCK_3_CELL_POS, null);
        UnitFacilityVisit ufv4 = getUnitManager().createYardBornUnit(facility, ctr4, CAN_BLOCK_4_CELL_POS, null);
        getUnitManager().createYardBornUnit(facility, ctr5, CAN_BLOCK_4_CELL_POS, null);

        String wqName = "wq";
        WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue(wqName, WqTypeEnum.DISCH);
        wq.setActive(true);
        wq.updateWqPosLocType(LocTypeEnum.VESSEL);
        // The AutoDb status row is keyed by AutoDbWqId.of(wq), so queries on QC_WORK_QUEUE_STATUS
        // must use the same form of the id.
        insertIntoQcWqStatusAutoDb(AutoDbWqId.of(wq).toString(), "WORKING");

        CarrierVisit cv = createTestVesselVisit(CV_ID, LINE_ID);
        LocPosition locPosition1 = LocPosition.createLocPosition(cv, "010284", null);
        LocPosition locPosition2 = LocPosition.createLocPosition(cv, "010286", null);
        LocPosition locPosition3 = LocPosition.createLocPosition(cv, "010484", null);
        // Same slot as locPosition3, so units 3 and 4 both arrive at 010484.
        LocPosition locPosition4 = LocPosition.createLocPosition(cv, "010484", null);

        ufv1.updateArrivePosition(locPosition1);
        ufv2.updateArrivePosition(locPosition2);
        ufv3.updateArrivePosition(locPosition3);
        ufv4.updateArrivePosition(locPosition4);

        WorkInstruction wi1 = createTestWorkInstruction(wq, ufv1, WiMoveKindEnum.VeslDisch, true);
        WorkInstruction wi2 = createTestWorkInstruction(wq, ufv2, WiMoveKindEnum.VeslDisch, true);
        WorkInstruction wi3 = createTestWorkInstruction(wq, ufv3, WiMoveKindEnum.VeslDisch, true);
        WorkInstruction wi4 = createTestWorkInstruction(wq, ufv4, WiMoveKindEnum.VeslDisch, true);
        wiList.add(wi1);
        wiList.add(wi2);
        wiList.add(wi3);
        wiList.add(wi4);

        endHibernate();
        return wiList;
    }

    private static final Logger LOGGER = Logger.getLogger(WiStatusBusEventToEciMessageGeneratorSaTestSuite.class);

    private static final String YARD_MODEL_CODE = "40286";
    private static final String EQ_TYPE_ID_20 = "2200";
    private static final String EQ_TYPE_ID_40 = "4200";
    private static final String CNTR1 = "06UH000001";
    private static final String CNTR2 = "06UH000002";
    private static final String CNTR3 = "06UH000004";
    private static final String CNTR4 = "06UH000005";
    private static final String CNTR5 = "06UH000007";
    private static final String CAN_BLOCK_1_CELL_POS = "M60363.1";
    private static final String CAN_BLOCK_2_CELL_POS = "M70251.1";
    private static final String CAN_BLOCK_3_CELL_POS = "M80242.1";
    private static final String CAN_BLOCK_4_CELL_POS = "M90242.1";

    private static final String CV_ID = "SPRVV01";
    private static final String VESSEL_CLASS_ID = "HNKO";
    private static final String LINE_ID = "HANJIN";
    private static final String SHIP_FILE_LOCATION = "testdata/HAN.HNKO.HANJIN KOBE.nsd";
    private static final String FORE_BOLLARD_NAME_PORTSIDE = "BM002";
    /**
     * Portside and starboard use the same two bollards and offsets with fore and aft swapped.
     */
    private static final Long FORE_BOLLARD_OFFSET_PORTSIDE = -25L;
    private static final String AFT_BOLLARD_NAME_PORTSIDE = "BM017";
    private static final Long AFT_BOLLARD_OFFSET_PORTSIDE = 53L;
    private static final String FORE_BOLLARD_NAME_STARBOARD = "BM017";
    private static final Long FORE_BOLLARD_OFFSET_STARBOARD = 53L;
    private static final String AFT_BOLLARD_NAME_STARBOARD = "BM002";
    private static final Long AFT_BOLLARD_OFFSET_STARBOARD = -25L;

    private static final String QC_ID = "QC102";
    private static final String QC_TP = "QC102T";

    private static final String ORDERSEQ_1 = "1";
    private static final String ORDERSEQ_2 = "2";

    private static final String TESTDATA_UNITID_UNIT0012012 = "UNIT0012012";
    private static final String TESTDATA_UNITID_UNIT0012014 = "UNIT0012014";
    private static final String TESTDATA_UNITID_KIRU1000001 = "KIRU1000001";
    private static final String TESTDATA_UNITID_TEST0000011 = "TEST0000011";

    private static final String TESTDATA_DESTPOS_STRING = "210402";

    /**
     * Used as a stow factor value. It is exactly 60 characters long, more than 25.
     */
    private static final String CONTAINER_STOW_FACTOR = "CONTAINER_STOW_FACTOR field updated to 60 characters from 25";
    private static final String TESTDATA_ORGPOS_STRING = "210404";
    /**
     * SQL templates filled by String.format. A quoted '%s' takes a bare value, and in(%s) takes an
     * already joined list such as 101,102.
     */
    private static final String SQL_WIS_CTR_S_DDONCARRIER_S = "select * from WORK_INSTRUCTION_STATUS where CONTAINER_ID = '%s' and DOOR_DIRECTION_ON_CARRIER = '%s'";
    private static final String SQL_WIS_REF_S = "select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s)";
    private static final String SQL_WIS_REF_S_CTRSTOWFACTOR_S = "select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and CONTAINER_STOW_FACTOR = '%s'";
    /**
     * These fragments start with a space so they can be appended to a WHERE clause that is already
     * complete.
     */
    private static final String SQL_AND_MOVE_STAGE_S = " and MOVE_STAGE = '%s'";
    private static final String SQL_AND_MOVE_KIND_S = " and MOVE_KIND = '%s'";
    private static final String SQL_AND_CTR_NEXTQCLOCTYPE_S = " and CONTAINER_NEXT_QC_LOC_TYPE = '%s'";
    private static final String SQL_WIS_REF_S_MOVESTAGE_S = "select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and MOVE_STAGE = '%s'";
    private static final String SQL_WIS_REF_S_MOVEKIND_S = "select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and MOVE_KIND = '%s'";
    private static final String SQL_WIS_REF_S_OCSLOT_S = "select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and ORIGIN_CARRIER_SLOT = '%s'";
    private static final String SQL_WIS_REF_S_OCSLOT_S_AND_MOVESTAGE_S = "select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and ORIGIN_CARRIER_SLOT = '%s' and MOVE_STAGE = '%s'";
    private static final String SQL_WIS_REF_S_MOVESTAGE_S_NEXTQCLOCTYPE_S = "select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and MOVE_STAGE = '%s' and CONTAINER_NEXT_QC_LOC_TYPE = '%s'";
    private static final String SQL_WIS_REF_S_MOVEKIND_S_NEXTQCLOCTYPE_S = "select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and MOVE_KIND = '%s' and CONTAINER_NEXT_QC_LOC_TYPE = '%s'";
    private static final String SQL_QCWQS_WHERE_WQ_S = "select * from QC_WORK_QUEUE_STATUS where WORK_QUEUE = '%s'";
    private static final String SQL_QCWQS_WHERE_WQ_S_AND_WQS_S = "select * from QC_WORK_QUEUE_STATUS where WORK_QUEUE = '%s' and WQ_STATUS = '%s'";
    private static final String SQL_WIS_C_S_S_S_OR_C_S_S_S = "select * from WORK_INSTRUCTION_STATUS where (CONTAINER_ID = '%s' and ORDER_SEQ = '%s') or (CONTAINER_ID = '%s' and ORDER_SEQ = '%s')";
    private static final String SQL_WIS_MS_S_NQLT_S = "select CONTAINER_NEXT_QC_LOC_TYPE from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF = '%s' and MOVE_STAGE = '%s' and CONTAINER_NEXT_QC_LOC_TYPE = '%s'";
    private static final String VESSEL_CLAD01_01_02_84 = "VESSEL.CLAD01.01.02.84";
    private static final String VESSEL_CLAD01_05_02_82 = "VESSEL.CLAD01.05.02.82";
    private static final String UPDATE_WI_STATUS_FLOW_ENTRY_TEST_COMPONENT = "eciAutoDbUpdateWiStatusFlowJustAfterGetWisEntries";
    private static final String FLOW_FILTER_NAME = "updateQcWqStatusTableSchedulerFlowFilter";
    private static final String ESBENDPOINT_INVOKE_BCKGROUND_JOB = "vm://processQcWqStatusRefreshFlowEndPoint";
    private static final String UNIT_ECALARM_RECORDER_GROOVY_PATH = "extension/system/UnitEcAlarmRecorder.groovy";
    private static final String UNIT_ECALARM_GROOVY = "UnitEcAlarmRecorder";
    private static final String JDBC_UPDATE_WI_STATUS_RECORD_STMT_KEY = "jdbc://updateWiStatusRecordStmtKey";
    /**
     * 2 * 60 * 1000 = 120000 ms, which is two minutes.
     */
    private static final long BASIC_WAIT_ECI_RESULT_MILLIS = 2 * 60 * 1000L;
    private static final String EXPECTED_2_RECORDS_BUT_RECEIVED_S_FROM_S = "expected 2 records but received(%s) from(%s)";
    private static final String PROCESS_ECI_MESSAGES_TEST_COMPONENT = "processEciMessagesTestComponent";
    private static final String SQL_SELECT_UPDATED_WIS_BYGKEY_S = "select UPDATED from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF = '%s'";

    private WorkQueue _dischWq;
    private LocPosition _vesselPosition;
    private UnitYardVisit _uyv;
    private VesselVisitDetails _vvd;
    private final CodeTimer _codeTimer = new CodeTimer(LOGGER);

    private BasicVesselTwinDschJobTestData _dataVslDsch;
    private BasicVesselTwinLoadJobTestData _dataVslLoad;
    private BasicInterBlockJobAltTestData _dataInterBlockTestData;
    private Serializable _wiGkey;
    private Serializable _wiPhysicalPredecessorGkey;
    private boolean _isInitialized;
    private MuleTestComponent _eventBusTestComponent;
    private final Collection<MuleTestComponent> _testComponents = new LinkedList<MuleTestComponent>();
    private final Collection<String> _flowFilters = new LinkedList<String>();

    static {
        // Forces DEBUG for this suite and for the generator under test, whatever the log
        // configuration says.
        LOGGER.setLevel(Level.DEBUG);
        Logger.getLogger(WiStatusBusEventToEciMessageGenerator.class.getName()).setLevel(Level.DEBUG);
    }

}
