/*
 * Creates or finds a gate, trucking company, truck visit, delivery transaction, chassis profile,
 * container and an empty yard unit, then points a work instruction at the visit and transaction
 * and saves it. The public method drives everything; each private helper creates or looks up one
 * entity through Roastery beans or find-or-create factories. It needs a thread complex and yard in
 * ContextHelper. Any active unit for the fixed container is purged first, because createYardUnit
 * refuses to create a second active unit for the same equipment.
 */
package com.talbero.control.data;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ArgoRefField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.FreightKindEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.Complex;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.reference.Container;
import com.talbero.argo.business.reference.Equipment;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.LifeCycleStateEnum;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.api.UnitFinder;
import com.talbero.inventory.business.api.UnitManager;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.road.business.api.RoadManager;
import com.talbero.road.business.atoms.TranSubTypeEnum;
import com.talbero.road.business.model.ChassisProfile;
import com.talbero.road.business.model.Gate;
import com.talbero.road.business.model.TruckTransaction;
import com.talbero.road.business.model.TruckVisitDetails;
import com.talbero.road.business.model.TruckingCompany;
import com.talbero.road.business.util.RoadBizUtil;

import junit.framework.Assert;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class provides methods for setting valid truck transaction and work instruction for
 * truck transaction with relevant truck visit.
 */
public final class WiTruckTransUtil {

    /**
     *  set Truck Transaction to input Work Instruction.
     * @param inWi -  work instruction
     * @param inTvdtlsChassisLengthOverall - target TruckVisitDetails chassis length
     * @param inChassisProfileData - chassis profile teus and overall length
     * @throws com.talbero.framework.util.BizViolation when problem occurred
     */
    public static void setTruckTransactionForWi(
            @NotNull final WorkInstruction inWi,
            @Nullable final Double inTvdtlsChassisLengthOverall,
            @NotNull final IChassisProfileData inChassisProfileData) throws BizViolation {

        // The gate is found or created by its fixed id through the road manager, so repeated calls
        // reuse the same gate.
        final Gate gt = createGate(GATE_ID);
        final TruckVisitDetails firstTvdtls = createTv(createTruckingCompany(), gt, TRUCK_LIC_NBR1, TRUCK_ID1);
        // The transaction is created with subtype DM and carries the fixed container number.
        final TruckTransaction firstTran = TruckTransaction.create(firstTvdtls, TranSubTypeEnum.DM);
        firstTran.setTranCtrNbr(CTR_NBR_ASSIGNED);

        //noinspection ConstantConditions
        final Integer[] chassisTeus = inChassisProfileData.getTeus();
        // The first five teu entries fill the five profile slots and missing positions become
        // null; entries past the fifth are ignored. For teus {20, 20} the call gets 20, 20, null,
        // null, null. The name testProfile is fixed, so repeated calls may return the same profile
        // and overwrite its overall length.
        final ChassisProfile chassisProfile = ChassisProfile.findOrCreate("testProfile",
              chassisTeus.length <= 0 ? null : chassisTeus[0],
              chassisTeus.length <= 1 ? null : chassisTeus[1],
              chassisTeus.length <= 2 ? null : chassisTeus[2],
              chassisTeus.length <= 3 ? null : chassisTeus[3],
              chassisTeus.length <= 4 ? null : chassisTeus[4]);
        chassisProfile.setChproLengthOverall( //noinspection ConstantConditions
              inChassisProfileData.getOverallLength());
        Assert.assertNotNull(chassisProfile);

        // The visit's chassis length may be null, as the parameter allows.
        firstTvdtls.setTvdtlsChassisLengthOverall(inTvdtlsChassisLengthOverall);
        firstTvdtls.setTvdtlsChassisProfile(chassisProfile);

        final Container assignedCtr =
                Container.findOrCreateContainer(CTR_NBR_ASSIGNED, "4000", DataSourceEnum.TESTING);

        Assert.assertNotNull(assignedCtr);

        // The assigned number comes from the container's full equipment id rather than the raw
        // constant.
        firstTran.setTranCtrNbrAssigned(assignedCtr.getEqIdFull());

        final Complex threadComplex = ContextHelper.getThreadComplex();
        Assert.assertNotNull(threadComplex);

        UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");
        final Unit existingAssignedActiveUnit = unitFinder.findActiveUnit(threadComplex, assignedCtr);

        //delete existing unit first, then create new one
        final UnitManager unitMgr = (UnitManager) Roastery.getBean("unitManager");
        // Without this purge, createYardUnit below would throw IllegalArgumentException for the
        // already active unit.
        if (existingAssignedActiveUnit != null) {
            unitMgr.purgeUnit(existingAssignedActiveUnit);
        }

        // The generic truck visit serves as both the inbound and the outbound carrier of the new
        // unit.
        final CarrierVisit someTruck = CarrierVisit.getGenericTruckVisit(threadComplex);
        Assert.assertNotNull(someTruck);


        final Yard threadYard = ContextHelper.getThreadYard();
        Assert.assertNotNull(threadYard);

        // If A12.2 is not a valid slot name in the thread yard, the unit is created without a
        // slot.
        Unit unit = createYardUnit(assignedCtr, threadYard, "A12.2", someTruck, someTruck);
        unit.setFieldValue(UnitField.UNIT_FREIGHT_KIND, FreightKindEnum.MTY);

        firstTran.setTranUnit(unit);

        // The work instruction is linked by gkeys to the truck visit and transaction, then
        // persisted on the next line.
        inWi.setFieldValue(MovesField.WI_TV_GKEY, firstTvdtls.getCvdGkey());
        inWi.setFieldValue(MovesField.WI_TRAN_GKEY, firstTran.getTranGkey());

        HibernateApi.getInstance().save(inWi);

    }

    /**
     * Finds or creates the gate with the given id through the roadManager bean.
     */
    @NotNull
    private static Gate createGate(@NotNull final String inGateId) {
        LOGGER.info("Create Gate");
        final RoadManager roadManager = (RoadManager) Roastery.getBean("roadManager");
        return roadManager.findOrCreateGate(inGateId);
    }

    /**
     * Creates a truck visit at the gate for the company and licence number, sets the truck id,
     * stamps CV_A_T_A on its carrier visit with RoadBizUtil.getDate() and saves it.
     */
    @NotNull
    private static TruckVisitDetails createTv(@NotNull final TruckingCompany inTrkc, @NotNull final Gate inGate,
                                              @NotNull final String inTruckLicenseNbr, @NotNull final String inTruckId) {
        LOGGER.info("Create Truck Visit");
        final TruckVisitDetails tv = TruckVisitDetails.create(inGate, inTrkc, inTruckLicenseNbr);
        tv.setTvdtlsTruckId(inTruckId);
        tv.getCvdCv().setFieldValue(ArgoField.CV_A_T_A, RoadBizUtil.getDate());
        HibernateApi.getInstance().save(tv);
        return tv;
    }

    /**
     * Finds or creates the company and forces its life-cycle state to ACTIVE, so a reused company
     * that was not active becomes usable.
     */
    @NotNull
    private static TruckingCompany createTruckingCompany() {
        LOGGER.info("Create Trucking Company");
        TruckingCompany trkc = TruckingCompany.findOrCreateTruckingCompany(TRKC_ID);
        trkc.setFieldValue(ArgoRefField.BZU_LIFE_CYCLE_STATE, LifeCycleStateEnum.ACTIVE);
        return trkc;
    }

    /**
     * Requires that no active unit for the equipment exists in the yard facility's complex, else
     * throws IllegalArgumentException. It creates a yard-born unit, then sets its arrival position
     * on the inbound carrier visit and its outbound carrier visit.
     */
    @NotNull
    private static Unit createYardUnit(@NotNull final Equipment inPrimaryEq, @NotNull final Yard inYard,
                                       @NotNull final String inYardSlot, @NotNull final CarrierVisit inIbCv,
                                       @NotNull final CarrierVisit inObCv) throws BizViolation {
        Facility facility = inYard.getYrdFacility();
        Complex complex = facility.getFcyComplex();

        UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");
        Unit unit = unitFinder.findActiveUnit(complex, inPrimaryEq);
        if (unit != null) {
            throw new IllegalArgumentException("active Unit for " + inPrimaryEq + " already exists: " + unit);
        }

        // an invalid slot name places the unit without a slot
        String yardSlot = inYard.isValidSlotName(inYardSlot) ? inYardSlot : null;
        UnitManager unitMgr = (UnitManager) Roastery.getBean("unitManager");
        UnitFacilityVisit ufv = unitMgr.createYardBornUnit(facility, inPrimaryEq, yardSlot, "test");

        ufv.updateArrivePosition(LocPosition.createLocPosition(inIbCv, null, null));
        ufv.updateObCv(inObCv);

        return ufv.getUfvUnit();
    }

    /**
     * Private constructor: the class exposes only static methods.
     */
    private WiTruckTransUtil() {
        //nothing to do here
    }

    private static final String TRUCK_ID1    = "TRUCKX";
    private static final String TRUCK_LIC_NBR1    = "NBR45";

    private static final Logger LOGGER = Logger.getLogger(WiTruckTransUtil.class);

    private static final String TRKC_ID = "ACV";
    private static final String GATE_ID = "MG";
    /**
     * Used both as the transaction's container number and as the id of the container found or
     * created.
     */
    private static final String CTR_NBR_ASSIGNED = "MSKU05100110";


}
