/*
 * Builds and saves a work instruction for an ASC on a given unit yard visit and work queue, and
 * can add a second truck work instruction after it. Callers set the three keys and a configuration
 * map with the fluent `with...` methods, then call `build`, which checks that all four are set,
 * loads the entities through `HibernateApi` and reads every option from the map. The truck
 * settings (yard position, ITV assignment, chassis, truck transaction) go on the second
 * instruction when one is made, and otherwise on the ASC instruction itself. `build` returns the
 * ASC instruction.
 */
package com.talbero.control.data;

import com.google.common.base.Preconditions;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.reference.Chassis;
import com.talbero.argo.business.reference.Equipment;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.EqUnitRoleEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisitHbr;
import com.talbero.inventory.business.units.UnitYardVisit;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DispatchedAscTruckWiBuilder {

    /**
     * Keys into the configuration map. The move-kind key must map to a `WiMoveKindEnum` and each
     * option key to a `Boolean`. Every build reads all six keys, so each one must be present or
     * the build fails with a `NullPointerException`.
     */
    public static final String CONFIG_VALUE_MOVE_KIND = "move kind";
    public static final String CONFIG_OPTION_TRUCK_WI_IS_NEXT = "truck WI is next";
    public static final String CONFIG_OPTION_UTR_ITV_WA_CHE = "UTR ITV WA CHE";
    public static final String CONFIG_OPTION_WI_ASSIGNED_CHASSIS = "WI assigned chassis";
    public static final String CONFIG_OPTION_UFV_CURRENTLY_ATTACHED_CHASSIS = "UFV currently attached chassis";

    public static final String CONFIG_OPTION_TRUCK_TRANSACTION = "truck transaction";

    /**
     * Chassis id used both for the test chassis attached to the unit and for the instruction's
     * assigned chassis id.
     */
    private static final String TESTCHS_1 = "TESTCHS1";

    /**
     * CHE id of the vehicle that receives the ITV work assignment when that option is set.
     */
    private static final String UTR_01 = "UTR01";
    private static final String UNKNOWN_SLOT = "UNKNOWN";

    private static final String CAN_T_LOAD_UNIT_YARD_VISIT_S = "can't load UnitYardVisit(%s)";
    private static final String CAN_T_LOAD_ASC_S = "can't load ASC(%s)";
    private static final String CAN_T_LOAD_WORK_QUEUE_S = "can't load WorkQueue(%s)";


    private static final String NO_UNIT_YARD_VISIT_GKEY_WAS_SET = "no unit yard visit GKEY was set";
    private static final String NO_ASC_GKEY_WAS_SET = "no asc GKEY was set";
    private static final String NO_CONFIGURATION_MAP_WAS_SET = "no configuration map was set";

    /**
     * Entity keys, each null until its setter runs. `assertConfigurationComplete` refuses to build
     * while any of them, or the map, is still null.
     */
    private Serializable _unitYardVisitGkey;
    private Serializable _ascGkey;
    private Serializable _workQueueGkey;
    private Map<String, Object> _wiConfigurationMap;

    /**
     * Throws `IllegalStateException` if a key or the map is unset. Each call creates and saves new
     * instructions, so two calls produce two independent sets.
     */
    @NotNull
    public WorkInstruction build() throws BizViolation {
        assertConfigurationComplete();
        return createEciAscWi();
    }

    @NotNull
    public DispatchedAscTruckWiBuilder withConfiguration(@Nullable Map<String, Object> inWiConfigurationMap) {
        // Wraps the map in an unmodifiable view, which stops the builder from changing it. Changes
        // the caller makes to the original map before `build` are still seen.
        _wiConfigurationMap = inWiConfigurationMap == null ? null : Collections.unmodifiableMap(inWiConfigurationMap);
        return this;
    }

    @NotNull
    public DispatchedAscTruckWiBuilder withUnitYardVisitGkey(@Nullable Serializable inUnitYardVisitGkey) {
        _unitYardVisitGkey = inUnitYardVisitGkey;
        return this;
    }

    @NotNull
    public DispatchedAscTruckWiBuilder withAscGkey(@Nullable Serializable inAscGkey) {
        _ascGkey = inAscGkey;
        return this;
    }

    public DispatchedAscTruckWiBuilder withWorkQueueGkey(@Nullable Serializable inWorkQueueGkey) {
        _workQueueGkey = inWorkQueueGkey;
        return this;
    }

    /**
     * Finds or creates the `UTR01` CHE in the thread's yard and marks it as an ITV. It then makes
     * a work assignment for it with unknown status and purpose and sets that as the instruction's
     * ITV assignment. Fails with a `NullPointerException` when no thread yard is set.
     */
    private static void setUtrItvWaChe(@NotNull WorkInstruction inUtrWi) {
        Che utrChe = Che.findOrCreateChe(UTR_01, (Yard) Preconditions.checkNotNull(ContextHelper.getThreadYard(),
                "getThreadYard() returned null"), true);
        utrChe.updateCheKindEnum(CheKindEnum.ITV);
        WorkAssignment workAssignment = WorkAssignment.create(utrChe, WaStatusEnum.UNKNOWN, WaMovePurposeEnum.UNKNOWN);
        inUtrWi.updateWiItvWorkAssignment(workAssignment);
    }

    /**
     * Reaches the unit through the instruction's facility visit. When the flag is true it attaches
     * the `TESTCHS1` chassis, found or created, as carriage. Otherwise it detaches any carriage,
     * so the unit's chassis state is set explicitly either way.
     */
    private static void setCurrentlyAttachedChassis(@NotNull WorkInstruction inUtrWi, boolean inAttachedFlag) throws BizViolation {
        UnitFacilityVisitHbr wiUfv = Preconditions.checkNotNull(inUtrWi.getWiUfv(), "no UFV found for WI(%s)", inUtrWi);
        Unit ufvUnit = Preconditions.checkNotNull(wiUfv.getUfvUnit(), "no Unit found for UFV(%s)", wiUfv);
        if (inAttachedFlag) {
            Chassis testChassisMaybeNull = ControlTestUtils.findOrCreateTestChs(TESTCHS_1);
            Equipment testChassis = Preconditions.checkNotNull(testChassisMaybeNull,
                    "could not create testChassis(%s)", TESTCHS_1);
            ufvUnit.attachEquipment(testChassis, EqUnitRoleEnum.CARRIAGE, true);
        } else {
            ufvUnit.detachCarriage("");
        }
    }

    private void assertConfigurationComplete() {
        Preconditions.checkState(_unitYardVisitGkey != null, NO_UNIT_YARD_VISIT_GKEY_WAS_SET);
        Preconditions.checkState(_ascGkey != null, NO_ASC_GKEY_WAS_SET);
        Preconditions.checkState(_workQueueGkey != null, NO_CONFIGURATION_MAP_WAS_SET);
        Preconditions.checkState(_wiConfigurationMap != null, NO_CONFIGURATION_MAP_WAS_SET);
    }

    /**
     * Unboxes the stored value. A non-`Boolean` value throws `ClassCastException`, and a missing
     * key throws `NullPointerException` from `getOptionValue`.
     */
    private boolean isOptionSet(@NotNull String inOptionName) {
        return (Boolean) getOptionValue(inOptionName);
    }

    @NotNull
    private <T> T getOptionValue(@NotNull String inOptionName) {
        return (T) Preconditions.checkNotNull(_wiConfigurationMap.get(inOptionName),
                "option(%s) value was not specified", inOptionName);
    }

    @NotNull
    private WorkInstruction createEciAscWi() throws BizViolation {
        HibernateApi hibernateApi = HibernateApi.getInstance();
        // Each entity is loaded by its key, and a key with no row stops the build with a message
        // naming that key.
        UnitYardVisit unitYardVisit = (UnitYardVisit) Preconditions.checkNotNull(
                hibernateApi.get(UnitYardVisit.class, _unitYardVisitGkey),
                String.format(CAN_T_LOAD_UNIT_YARD_VISIT_S, _unitYardVisitGkey)
        );
        Che asc = (Che) Preconditions.checkNotNull(hibernateApi.get(Che.class, _ascGkey),
                String.format(CAN_T_LOAD_ASC_S, _ascGkey));
        WorkQueue workQueue = (WorkQueue) Preconditions.checkNotNull(hibernateApi.get(WorkQueue.class, _workQueueGkey),
                String.format(CAN_T_LOAD_WORK_QUEUE_S, _workQueueGkey));
        // The ASC instruction gets move number 1 and takes the queue's next sequence number.
        WorkInstruction ascWi = WorkInstruction.createWorkInstruction(unitYardVisit, 1d, workQueue,
                workQueue.getNextSequenceNbrForNewWi());
        ascWi.setCheFromCheId(asc.getCheId());
        WiMoveKindEnum moveKind = getOptionValue(CONFIG_VALUE_MOVE_KIND);
        WorkInstruction truckWi;
        // When the truck instruction comes next, it shares the unit yard visit and the queue. It
        // gets the move number that follows the ASC instruction's and the queue's following
        // sequence number, and its own copy of the move kind.
        if (isOptionSet(CONFIG_OPTION_TRUCK_WI_IS_NEXT)) {
            truckWi = WorkInstruction.createWorkInstruction(unitYardVisit,
                    ascWi.calculateNewWiMoveNumberNext(), workQueue, workQueue.getNextSequenceNbrForNewWi());
            truckWi.setFieldValue(MovesField.WI_MOVE_KIND, moveKind);
        } else {
            // Otherwise one instruction plays both roles, so every truck setting below lands on
            // the ASC instruction.
            truckWi = ascWi;
        }
        ascWi.setFieldValue(MovesField.WI_MOVE_KIND, moveKind);
        // Places the truck instruction at a yard position whose slot is `UNKNOWN`.
        truckWi.updateWiPosition(LocPosition.createLocPosition(LocTypeEnum.YARD, "", null, UNKNOWN_SLOT, null));
        if (isOptionSet(CONFIG_OPTION_UTR_ITV_WA_CHE)) {
            setUtrItvWaChe(truckWi);
        }
        if (isOptionSet(CONFIG_OPTION_WI_ASSIGNED_CHASSIS)) {
            truckWi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, TESTCHS_1);
        }
        // Always called, so leaving the option false actively detaches the unit's carriage rather
        // than leaving it unchanged.
        setCurrentlyAttachedChassis(truckWi, isOptionSet(CONFIG_OPTION_UFV_CURRENTLY_ATTACHED_CHASSIS));
        // The ASC instruction is saved first. The truck instruction is saved only when it is a
        // separate object, so a single instruction is saved once.
        hibernateApi.save(ascWi);
        if (truckWi != ascWi) {
            hibernateApi.save(truckWi);
        }
        // Runs after both saves. The transaction gets a chassis profile of one TEU with no overall
        // length.
        if (isOptionSet(CONFIG_OPTION_TRUCK_TRANSACTION)) {
            WiTruckTransUtil.setTruckTransactionForWi(truckWi, null,
                    ImmutableChassisProfileData.builder()
                            .withTeus(1)
                            .build());
        }
        return ascWi;
    }

}
