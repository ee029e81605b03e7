/*
 * Builds a quay-side dispatch fixture: three quay cranes, each with a point of work, an eight-hour
 * work shift and three discharge work queues on one vessel visit, plus four AGVs in a vessel CHE
 * pool. setUp turns off event distribution and purges all moves and history in its own yard
 * session. oneTimeSetup then creates the shared fixture in a separate session. The static and
 * instance helpers create drive instructions, work instructions and work assignments and link
 * them. Apart from setUp and oneTimeSetup, no helper opens or ends a Hibernate session, so callers
 * must already have one open.
 */
package com.talbero.control.business.dispatch;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.ControlField;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.atoms.DriveInstructionStatusEnum;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.xpscache.util.XpsPkeyGenerator;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BaseDispatchAdditionalAhtTestCase extends BaseControlTestCase {

    /**
     * Vessel visit id that every work queue from createWorkQueue is positioned on. The visit is
     * found or created on each call and is arrived at the facility only the first time.
     */
    protected static final String CV_ID = "RAAHT";

    /**
     * Queue names are the crane number followed by a suffix. oneTimeSetup gives suffix n a
     * WQ_ORDER of n.0, so WQ101_2 is the second queue of QC101.
     */
    protected static final String WQ101_1 = "WQ101_1";
    protected static final String WQ101_2 = "WQ101_2";
    protected static final String WQ102_1 = "WQ102_1";
    protected static final String WQ103_1 = "WQ103_1";

    protected static final String WQ101_3 = "WQ101_3";
    protected static final String WQ102_2 = "WQ102_2";
    protected static final String WQ102_3 = "WQ102_3";
    protected static final String WQ103_2 = "WQ103_2";
    protected static final String WQ103_3 = "WQ103_3";

    /**
     * Short names of the four AGVs that oneTimeSetup puts in the AHT_VESSEL pool.
     */
    protected static final String AGV01 = "AGV01";
    protected static final String AGV02 = "AGV02";
    protected static final String AGV03 = "AGV03";
    protected static final String AGV04 = "AGV04";

    protected static final String QC101 = "QC101";
    protected static final String QC102 = "QC102";
    protected static final String QC103 = "QC103";

    /**
     * Transfer zone names paired with QC101 to QC103 in ControlTestUtils.initQcChe.
     */
    protected static final String QCTZ101 = "TZ101";
    protected static final String QCTZ102 = "TZ102";
    protected static final String QCTZ103 = "TZ103";

    /**
     * oneTimeSetup creates both pools, but only the vessel pool gets points of work and AGVs.
     */
    protected static final String POOL_AHT_VESSEL = "AHT_VESSEL";
    protected static final String POOL_AHT_RAIL = "AHT_RAIL";


    public BaseDispatchAdditionalAhtTestCase(@NotNull String inTestName) {
        super(inTestName);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // Event distribution is switched off before the purge, and the purge runs in its own
        // session, so each test starts without moves or history left by earlier tests.
        EventBusTestUtils.setEventDistribution(false);
        startHibernateAtYard1111();
        ControlTestUtils.purgeMovesAndHistory();
        endHibernate();
    }

    /**
     * Find-or-create, so calling it again with the same name reuses the existing point of work
     * instead of failing.
     */
    private static PointOfWork createPow(@NotNull String inPowName, @NotNull ChePool inChePool) {
        PointOfWork pow = InventoryTestUtils.findOrCreatePointOfWork(inPowName, inChePool);
        assertNotNull("PointOfWork should not be null", pow);
        return pow;
    }

    protected static ChePool createChePool(@NotNull String inPoolName) {
        ChePool chePool = ControlTestUtils.findOrCreateChePool(inPoolName);
        assertNotNull("ChePool should not be null", chePool);
        return chePool;
    }

    /**
     * The shift starts at the current time and lasts TimeUnit.HOURS.toMillis(8), which is
     * 28,800,000 ms.
     */
    private static WorkShift createWorkShift(@NotNull String inShiftName, @NotNull PointOfWork inPow) {
        WorkShift workShift = InventoryTestUtils.findOrCreateWorkShift(inShiftName, inPow, ArgoUtils.timeNow(),
                TimeUnit.HOURS.toMillis(8));
        assertNotNull("Workshift should not be null", workShift);
        return workShift;
    }

    /**
     * Turns the found or created queue into a DISCH queue positioned on vessel visit CV_ID.
     * inPowOrder is stored as WQ_ORDER, which sets the queue's order within its crane's shift.
     */
    private static WorkQueue createWorkQueue(@NotNull String inWqName, @NotNull WorkShift inRelatedFirstShift,
                                             Double inPowOrder) {
        WorkQueue wq = WorkQueue.findOrCreateWorkQueue(ContextHelper.getThreadYardKey(), inWqName);
        CarrierVisit cv = CarrierVisit.findOrCreateVesselVisit(ContextHelper.getThreadFacility(), CV_ID);
        assertNotNull("WorkQueue should not be null", wq);
        assertNotNull("Carrier visit should not be null", cv);
        // Only the first queue created arrives the visit. Later queues find it already at the
        // facility and skip the arrival.
        if (!cv.isAtFacility()) {
            cv.arriveToFacility(ArgoUtils.timeNow());
        }
        wq.updateWqFirstRelatedShift(inRelatedFirstShift);
        wq.updateWqType(WqTypeEnum.DISCH);
        wq.setFieldValue(MovesField.WQ_ORDER, inPowOrder);
        wq.setFieldValue(MovesField.WQ_POS_LOC_TYPE, LocTypeEnum.VESSEL);
        wq.setFieldValue(MovesField.WQ_POS_LOC_ID, cv.getCvId());
        return wq;
    }

    protected static WorkQueue findWorkQueue(@NotNull String inWqName) {
        return WorkQueue.findWorkQueue(inWqName);
    }

    /**
     * Looks up the point of work by name in the thread's yard and returns the crane CHE id that
     * oneTimeSetup assigned to it.
     */
    protected Long getPowCheId(@NotNull String inPowName) {
        PointOfWork pow = PointOfWork.findPointOfWorkByName(inPowName, ContextHelper.getThreadYard());
        return pow.getPointofworkCheId();
    }

    protected Long getPowGkey(@NotNull String inPowName) {
        PointOfWork pow = PointOfWork.findPointOfWorkByName(inPowName, ContextHelper.getThreadYard());
        return pow.getPointofworkGkey();
    }

    @Nullable
    protected static DriveInstruction createDriveInstruction(@NotNull DriveInstructionStatusEnum inStatusEnum) {
        // A null queue name selects the generic branch, which builds an ITV_RECEIVE drive
        // instruction that has no work queue.
        return createDriveInstruction(null, inStatusEnum);
    }

    @Nullable
    protected static DriveInstruction createDriveInstruction(@Nullable String inWqName,
                                                             @NotNull DriveInstructionStatusEnum inStatusEnum) {
        try {
            DriveInstruction di;

            // The generic branch places the drive instruction at a vessel position on the
            // complex's generic vessel visit, with both position arguments null, and saves it
            // directly.
            if (inWqName == null) {
                di = new DriveInstruction(
                        LocPosition.createVesselPosition(CarrierVisit.getGenericVesselVisit(ContextHelper.getThreadComplex()),
                                null, null),
                        DriveInstructionTypeEnum.ITV_RECEIVE);
                HibernateApi.getInstance().save(di);
            } else {
                WorkQueue workQueue = WorkQueue.findWorkQueue(inWqName);
                assertNotNull(workQueue);
                // The queue branch does not build the drive instruction itself. It asks the
                // control manager to request an additional AHT for the queue, flushes so the new
                // row can be queried, and then takes the newest drive instruction for that queue.
                getControlManager().requestAdditionalAhtForWorkQueue(workQueue);
                HibernateApi.getInstance().flush();
                DomainQuery dq = QueryUtils.createDomainQuery("DriveInstruction")
                        .addDqPredicate(PredicateFactory.eq(ControlField.DI_WORK_QUEUE_GKEY, workQueue.getWqGkey()))
                        .addDqOrdering(Ordering.desc(ControlField.DI_CREATED))
                        .addDqOrdering(Ordering.desc(ControlField.DI_GKEY));
                List<DriveInstruction> dis = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
                assertFalse(dis.isEmpty());
                di = dis.get(0);
            }

            assertNotNull("Drive instruction should not be null", di);
            // The status is overwritten on both branches, so the caller's status replaces whatever
            // the control manager set.
            di.setDiStatus(inStatusEnum);
            return di;
        } catch (BizViolation inBizViolation) {
            fail("Error creating DriveInstruction " + inBizViolation);
            return null;
        }
    }

    protected static WorkInstruction createWorkInstruction(@NotNull String inWqName) {
        return createWorkInstruction(inWqName, WiMoveStageEnum.PLANNED);
    }

    /**
     * The sequence is set after the WI has been saved with a PLANNED stage, so the WI is saved a
     * second time to store it.
     */
    protected static WorkInstruction createWorkInstruction(@NotNull String inWqName, @NotNull Long inSeq) {
        WorkInstruction wi = createWorkInstruction(inWqName, WiMoveStageEnum.PLANNED);
        wi.updateWiSequence(inSeq);
        HibernateApi.getInstance().save(wi);
        return wi;
    }

    protected static WorkInstruction createWorkInstruction(@NotNull String inWqName,
                                                           @NotNull WiMoveStageEnum inWiMoveStageEnum) {
        WorkQueue workQueue = WorkQueue.findWorkQueue(inWqName);
        assertNotNull(workQueue);
        WorkInstruction wi = WorkInstruction.createWorkInstruction();
        wi.updateWiWorkQueue(workQueue);
        wi.updateWiMoveStage(inWiMoveStageEnum);
        // The WI gets a yard position with null location ids, and a PKEY generated for the
        // thread's facility within the bounds given to XpsPkeyGenerator.
        wi.updateWiPosition(LocPosition.createLocPosition(ContextHelper.getThreadYard(), null, null));
        wi.setFieldValue(MovesField.WI_PKEY, XpsPkeyGenerator.generate(
                0, 1073741823, 32,
                "WorkInstruction", MovesField.WI_PKEY, MovesField.WI_FACILITY, ContextHelper.getThreadFacilityKey()));
        HibernateApi.getInstance().save(wi);

        return wi;
    }

    /**
     * Every call creates a new assignment with purpose ITV_RECEIVE, whatever status is passed. An
     * earlier assignment for the same CHE is not reused.
     */
    protected static WorkAssignment createWorkAssignment(@NotNull String inCheShortName,
                                                         @NotNull WaStatusEnum inWaStatusEnum) {
        Che che = Che.findCheByShortName(inCheShortName, ContextHelper.getThreadYard());
        WorkAssignment wa = WorkAssignment.create(che, inWaStatusEnum, WaMovePurposeEnum.ITV_RECEIVE);
        HibernateApi.getInstance().save(wa);
        return wa;
    }

    /**
     * The WI is linked to a new assignment with the caller's status. Whether it is also marked as
     * ITV-dispatched depends on that status; see linkWiToWa.
     */
    protected WorkAssignment dispatchWiToChe(@NotNull WorkInstruction inWi, @NotNull String inCheShortName,
                                             @NotNull WaStatusEnum inWaStatusEnum) {
        WorkAssignment wa = createWorkAssignment(inCheShortName, inWaStatusEnum);
        linkWiToWa(inWi, wa);
        return wa;
    }

    /**
     * Unlike linkWiToWa, this sets the drive instruction's assignment without a flush. A query run
     * in the same session may not see the link until a later flush.
     */
    protected WorkAssignment dispatchDiToChe(@NotNull DriveInstruction inDi, @NotNull String inCheShortName,
                                             @NotNull WaStatusEnum inWaStatusEnum) {
        WorkAssignment wa = createWorkAssignment(inCheShortName, inWaStatusEnum);
        inDi.setDiWorkAssignment(wa);
        return wa;
    }

    /**
     * PENDING_DISPATCH is used here, so whether the ITV-dispatch flag gets set depends on whether
     * hasSomeActiveStatus counts that status as active.
     */
    protected WorkAssignment preDispatchWi(@NotNull WorkInstruction inWi, @NotNull String inCheShortName) {
        WorkAssignment wa = createWorkAssignment(inCheShortName, WaStatusEnum.PENDING_DISPATCH);
        linkWiToWa(inWi, wa);
        return wa;
    }

    private static void linkWiToWa(@NotNull WorkInstruction inWorkInstruction,
                                   @NotNull WorkAssignment inWorkAssignment) {
        inWorkInstruction.updateWiItvWorkAssignment(inWorkAssignment);
        // The ITV-dispatch EC state is set only when the assignment has an active status. It is
        // never cleared here.
        if (inWorkAssignment.hasSomeActiveStatus()) {
            inWorkInstruction.updateWiEcStateItvDispatch(true);
        }
        // The flush makes the link visible to queries that dispatch code runs next in the same
        // session.
        HibernateApi.getInstance().flush();
    }

    /**
     * Creates the CHE pools, quay cranes, points of work, work shifts, work queues and AGVs shared by the test case.
     */
    protected void oneTimeSetup() {
        startHibernateAtYard1111();

        // The vessel pool must exist before the points of work, which are created in it. The rail
        // pool is created but nothing is attached to it.
        ChePool vesselPool = createChePool(POOL_AHT_VESSEL);
        createChePool(POOL_AHT_RAIL);
        Che qcChe01 = ControlTestUtils.initQcChe(QC101, QCTZ101);
        Che qcChe02 = ControlTestUtils.initQcChe(QC102, QCTZ102);
        Che qcChe03 = ControlTestUtils.initQcChe(QC103, QCTZ103);
        PointOfWork qc101 = createPow(QC101, vesselPool);
        PointOfWork qc102 = createPow(QC102, vesselPool);
        PointOfWork qc103 = createPow(QC103, vesselPool);
        // Links each point of work to its crane CHE id. getPowCheId reads this value back.
        qc101.setPointofworkCheId(qcChe01.getCheId());
        qc102.setPointofworkCheId(qcChe02.getCheId());
        qc103.setPointofworkCheId(qcChe03.getCheId());
        WorkShift qc101Ws = createWorkShift(QC101 + "WS", qc101);
        WorkShift qc102Ws = createWorkShift(QC102 + "WS", qc102);
        WorkShift qc103Ws = createWorkShift(QC103 + "WS", qc103);
        // Each crane's three queues share that crane's shift and are ordered 1.0, 2.0 and 3.0.
        createWorkQueue(WQ101_1, qc101Ws, 1.0);
        createWorkQueue(WQ101_2, qc101Ws, 2.0);
        createWorkQueue(WQ101_3, qc101Ws, 3.0);
        createWorkQueue(WQ102_1, qc102Ws, 1.0);
        createWorkQueue(WQ102_2, qc102Ws, 2.0);
        createWorkQueue(WQ102_3, qc102Ws, 3.0);
        createWorkQueue(WQ103_1, qc103Ws, 1.0);
        createWorkQueue(WQ103_2, qc103Ws, 2.0);
        createWorkQueue(WQ103_3, qc103Ws, 3.0);
        // All four AGVs join the vessel pool, the same pool the three points of work belong to.
        ControlTestUtils.initAhtChe(AGV01, CheKindEnum.AGV, POOL_AHT_VESSEL);
        ControlTestUtils.initAhtChe(AGV02, CheKindEnum.AGV, POOL_AHT_VESSEL);
        ControlTestUtils.initAhtChe(AGV03, CheKindEnum.AGV, POOL_AHT_VESSEL);
        ControlTestUtils.initAhtChe(AGV04, CheKindEnum.AGV, POOL_AHT_VESSEL);

        endHibernate();
    }
}
