/*
 * Builds test data for a vessel discharge: quay crane QC102 lifts a unit from bay 03, row 01, tier
 * 82 of vessel CLAD01, shuttle SH01 carries it, and ASC09W puts it in block A09 through transfer
 * zone W09. populateWitDefaultValues sets these names and the ECS-format positions.
 * initYardAndChes creates the logical blocks, the CHEs and the destination block, and either
 * initUnits overload then places the unit. arriveAshAtQcLaneAndPick and driveAshLadenToAsc send
 * the shuttle's events in order, and a flag on each lets it stop early.
 */
package com.talbero.control.data.tls;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.taskhandlers.ash.AshTasks;
import com.talbero.control.business.taskhandlers.qc.QcTasks;
import com.talbero.control.business.tls.TlsControlTestUtils;
import com.talbero.control.data.BasicVesselDschToYardJobTestData;
import com.talbero.control.data.PositionParts;
import com.talbero.control.data.util.AscBlockBuilder;
import com.talbero.control.data.util.AscBlockData;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import junit.framework.Assert;

import org.apache.commons.lang.StringUtils;

public class TlsVesselDischargeJobTestData extends BasicVesselDschToYardJobTestData {
    public static final String LOC_SLOT_UNKNOWN = "UNKNOWN";
    private static final String BAY = "03";
    private static final String ROW = "01";
    private static final String TIER = "82";

    @Override
    public void initYardAndChes() throws BizViolation {
        // These are find-or-create calls, so the APRN, EQPC and FDEC logical blocks exist before
        // the CHEs are set up, and no duplicate is made if they already exist.
        YardTestUtils.findOrCreateLogicalBlock("APRN", YardBlockPurposeEnum.APRN);
        YardTestUtils.findOrCreateLogicalBlock("EQPC", YardBlockPurposeEnum.EQPC);
        YardTestUtils.findOrCreateLogicalBlock("FDEC", YardBlockPurposeEnum.FDEC);

        Assert.assertNull(_fetchCheGkey); Assert.assertNull(_carryCheGkey); Assert.assertNull(_putCheGkey);
        ControlTestUtils.purgeChe(getCarryCheName());
        Che carryChe = ControlTestUtils.initAhtChe(getCarryCheName(), getCarryCheKind());
        _carryCheGkey = carryChe.getCheGkey();
        // Only the destination block is built, because the origin is a vessel slot. The fetch CHE
        // is instead a QC, initialised below at loc slot QC102T.
        AscBlockData putBlockSet = new AscBlockData(getDestinationAscBlockName(),
                getDestinationTzName() , null, getPutCheName());

        AscBlockBuilder builder = new AscBlockBuilder()
                .addBlock(putBlockSet)
                .setStowageBlockProperties(TlsControlTestUtils.getDefaultAscBlockProperties())
                .setWsTzBlockProperties(TlsControlTestUtils.getDefaultWsTzBlockProperties());
        Map<AscBlockData, AscBlockBuilder.AscBlockBuildDetail> detail = builder.build();
        _putCheGkey = detail.get(putBlockSet).getAscCheGkey();

        Che qcChe = ControlTestUtils.initQcChe(getFetchCheName(), getLocSlotQcTz());
        _fetchCheGkey = qcChe.getCheGkey();

        // The stowage and waterside transfer-zone gkeys are stored here, ahead of the group-name
        // assignment and the rack status update.
        _destinationBlockGkey = detail.get(putBlockSet).getStowageBlockGkey();
        _destinationTzBlockGkey = detail.get(putBlockSet).getWsTzBlockGkey();
        TlsControlTestUtils.assignTzGroupName(_destinationBlockGkey);
        // The back-reach group is assigned by the QC's name rather than by a block gkey.
        TlsControlTestUtils.assignBackReachTzGroupName(getFetchCheName());
        ControlTestUtils.updateTzBlockRackStatus(getDestinationWsTzBlock(), true);
        carryChe.setCheLiftOperationalStatus(CheLiftOperationalStatusEnum.FULL);
        ControlTestUtils.layoutYardWithBollards();
    }

    @Override
    public void initUnits() throws BizViolation {
        super.initUnits();
        // The carry work instruction's estimated move time is set to now, and both door directions
        // are set to FWD.
        getCarryWi().setEstimatedMoveTime(new Date());
        updateDoorDirections(DoorDirectionEnum.FWD, DoorDirectionEnum.FWD);
    }


    @Override
    public void initUnits(Serializable inFetchCheGkey, Serializable inCarryCheGkey,
                          Serializable inPutCheGkey) throws BizViolation {
        // All gkeys must still be null, so this overload is used instead of initYardAndChes, not
        // after it. It stores the supplied gkeys and then runs the no-argument initUnits.
        Assert.assertNull(_fetchCheGkey); Assert.assertNull(_carryCheGkey); Assert.assertNull(_putCheGkey);
        _fetchCheGkey = inFetchCheGkey;_carryCheGkey = inCarryCheGkey;_putCheGkey = inPutCheGkey;

        initUnits();
    }

    public static TlsVesselDischargeJobTestData getTestData() {
        TlsVesselDischargeJobTestData testData = new TlsVesselDischargeJobTestData();
        testData.populateWitDefaultValues();
        return testData;
    }

    @Override
    public void populateWitDefaultValues() {
        super.populateWitDefaultValues();

        setUnitId(getDefaultUnitId());
        setFetchCheName("QC102");
        setCarryCheName("SH01");
        setPutCheName("ASC09W");
        setCarryCheKind(CheKindEnum.ASH);

        // BAY, ROW and TIER fill the three %s slots of the pattern. The ECS form below writes the
        // same slot as 03.01.82 on CLAD01.
        setOriginParts(new PositionParts("%s%s%s", new String[] {BAY, ROW, TIER}));
        setOriginPositionEcsFormat("VESSEL.CLAD01.03.01.82");

        setDestinationAscBlockName("A09");
        setDestinationAscBlockTzName("W09");
        // The destination is in stowage block A09 at A 02 A, while the transfer-zone slot is
        // W09A01.A.
        setDestinationParts(new PositionParts(new String[] {getDestinationAscBlockName(), "A", "02", "A"}));
        setDestinationTzPosition("W09A01.A");
        setDestinationTzPosParts(new PositionParts(new String[] {getDestinationAscBlockTzName(), "A", "01", "A"}));

        setCvId("CLAD01");
        setQcRefId("5fe2e715-8016-4a86-b71d-d06d0efe75fb");
        // QC_TRANS_ID is the default value, and getDefaultDataWithOverrides replaces it with its
        // own argument.
        setQcTransId(QC_TRANS_ID);
        setLocSlotQcTz("QC102T");
        setAutoDbPosQcTp("QCLANE.QC102.1");
        setLocSlotQcMainTrolley("QC102");
        setAutoDbPosQcMainTrolley("QCSPREADER.QC102.M.C.C");
        setPosOnItvEcsFormat("AHT.SH01.C.F");

    }

    /**
     * The defaults are filled first, then the five arguments override their fields; every other
     * value keeps its default.
     */
    public static TlsVesselDischargeJobTestData getDefaultDataWithOverrides(String inUnitId, String inOrigin,
                                                                            String inDestination, String inCarryCheName,
                                                                            Long inTranId) {
        TlsVesselDischargeJobTestData testData = new TlsVesselDischargeJobTestData();
        testData.populateWitDefaultValues();
        testData.setUnitId(inUnitId);
        testData.setOrigin(inOrigin);
        testData.setDestination(inDestination);
        testData.setCarryCheName(inCarryCheName);
        testData.setQcTransId(inTranId);
        return testData;
    }

    public void arriveAshAtQcLaneAndPick(WorkAssignment inQcWa, WorkAssignment inAshWa, EciPosition inEciPosition,
                                         boolean inDoTargetLocked) throws BizViolation {
        Assert.assertNotNull(inAshWa);
        // New task objects are created on each call.
        AshTasks ashTasks = new AshTasks();
        QcTasks qcTasks = new QcTasks();
        ashTasks.processAhtTravelToQcToLoad(inAshWa, new Date());
        ashTasks.processAhtExitedOrigin(inAshWa, new Date());
        // When false, only the travel and exit events are sent. When true, the QC target lock, the
        // arrival and a SINGLE-mode load follow, in that order.
        if(inDoTargetLocked) {
            // The QC reference id comes from a newly built default instance, so it is the value
            // set by populateWitDefaultValues.
            qcTasks.processQcTargetLockedByAht(inQcWa, TlsVesselDischargeJobTestData.getTestData().getQcRefId(),
                    inAshWa.getWorkassignmentGkey(), new Date());
            ashTasks.processAhtAtQcToLoad(inAshWa, inEciPosition, new Date());
            ashTasks.processAhtLoadedAtQc(inAshWa, new Date(), EciCraneLiftMode.SINGLE);
        }
    }

    public void driveAshLadenToAsc(WorkAssignment inAshWa, EciPosition inEciPosition, boolean inPerformGround) throws BizViolation {
        Assert.assertNotNull(inAshWa);
        AshTasks ashTasks = new AshTasks();
        ashTasks.processAhtTravelToAscToUnload(inAshWa, new Date());
        // When false, only the travel event is sent. When true, the arrival, grounded and unloaded
        // events follow, all with the same position.
        if(inPerformGround) {
            ashTasks.processAhtAtAscToUnload(inAshWa, inEciPosition, new Date());
            ashTasks.processAshContainerGrounded(inAshWa, getUnitId(), new Date(), inEciPosition, null);
            ashTasks.processAhtUnloadedAtAsc(inAshWa, new Date(), inEciPosition, getUnitId(), null);
        }
    }

    @Override
    public String getDestinationTzName() {
        // Returns the transfer-zone name, W09 by default, so initYardAndChes builds the
        // destination block with a transfer zone of that name.
        return getDestinationAscBlockTzName();
    }

    /**
     * @return the configured default unit id, or TEST4002411 when none is set
     */
    public static String getDefaultUnitId() {
        // Null, empty and whitespace-only values all count as unset, so any of them gives
        // TEST4002411.
        return StringUtils.isNotBlank(_defaultUnitId) ? _defaultUnitId : "TEST4002411";
    }


}
