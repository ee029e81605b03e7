/*
 * Sets up and drives a single-container test scenario where an ASC-served yard block is the
 * origin, an AGV carries the unit, and an X-ray slot is the destination. Callers get an instance
 * from getTestData, which fills fixed names and positions. resetImpl then creates the yard, the
 * fetch and carry CHEs and the X-ray block before it creates the unit and plans its move. The
 * fetch and carry CHE keys are shared state that is set once per setup: both initYardAndChes and
 * the three-key initUnits assert that these keys are still null before setting them.
 * performMoveToXray then runs the AGV task steps in order against the planned work instruction.
 */
package com.talbero.control.data;

import com.talbero.argo.OverridesField;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.SectionDoorDirectionEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.Date;

import junit.framework.Assert;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A TTB job that paths through Inbound X-Ray between two ASC.
 */
public class BasicXrayJobTestData extends BaseSingleCntrMoveTestData {


    private String _destinationTzaGroupName;
    private String _originAscBlockName;
    private String _originAscBlockTzName;
    private String _originTzPosition;
    /**
     * Returned by getItvPositionAtOriginTzEcsFormat; by default the ASC transfer-zone position in
     * ECS format.
     */
    private String _autodbPosOriginAscTz;
    /**
     * Returned by getItvPositionAtDestTzEcsFormat; by default AUTODB_XRAY_DESTINATION.
     */
    private String _autodbPosDestTz;

    /**
     * Equipment type passed to createUnitInYard when the test unit is built.
     */
    private static final String EQUIP_UNIT_TYPE = "4200";
    /**
     * Used as both the destination slot and its ECS-format position.
     */
    private static final String XRAY_SLOT = "XR0022.1";
    private static final String AUTODB_XRAY_DESTINATION = "X-RAY.XRY.2";

    // -----------------------------------------------------------------------

    @Override
    protected void resetImpl() throws BizViolation {
        // The CHEs must exist first, because initUnits reads getCarryChe() to set the intended CHE
        // and the point-of-work pool.
        initYardAndChes();
        initUnits();
    }

    // -----------------------------------------------------------------------

    /**
     * Creates the test unit at the origin and plans its yard move to the destination.
     */
    @Override
    public void initUnits() throws BizViolation {

        // Purging by id first lets repeated resets recreate a unit with the same id.
        ControlTestUtils.purgeUnit(getUnitId());

        UnitYardVisit uyv = ControlTestUtils.createUnitInYard(getUnitId(), EQUIP_UNIT_TYPE, getOrigin());
        _uyvGkey = uyv.getUyvGkey();
        UnitFacilityVisit ufv = uyv.getUyvUfv();
        // Container length comes from the nominal length of the new facility visit.
        setContainerLength(getUnitNominalLength(ufv));

        // Sets the unit's door direction to AFT and the default door direction of its bin's parent
        // to OPPOSITE.
        ufv.updateCurrentDoorDir(DoorDirectionEnum.AFT);
        ufv.getUfvLastKnownPosition()
                .getPosBin()
                .getAbnParentBin()
                .setFieldValue(OverridesField.ACNSN_DEFAULT_DOOR_DIRECTIONS,
                        SectionDoorDirectionEnum.OPPOSITE);
        _ufvGkey = ufv.getUfvGkey();

        // Only the planned work instruction's key is kept; the carry work assignment key is
        // cleared and later found through the instruction by getCarryWaFromWi.
        _carryWiGkey = ControlTestUtils.planUnitYardMove(uyv, getDestination()).getWiGkey();
        _carryWaGkey = null;
        getCarryWi().setFieldValue(MovesField.WI_INTENDED_CHE, getCarryChe());

        // Gives the work shift's point of work to the carry CHE's pool, and sets dispatch mode A4
        // when the pool name contains "AGV".
        getCarryWi().getWiWorkQueue().getWqPowViaWorkShift().setPointofworkOwnerPool(getCarryChe().getChePool());
        if (getCarryChe().getChePool().getPoolName().contains("AGV")) {
            getCarryWi().getWiWorkQueue().getWqPowViaWorkShift().setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
        }

        ControlTestUtils.findOrCreateTransferQueue();
    }

	@Override
	public void initUnits(Serializable inFetchCheGkey, Serializable inCarryCheGkey, Serializable inPutCheGkey)
			throws BizViolation {
		// This overload must run before any other setup has stored CHE keys. It stores only the
		// fetch and carry keys, then builds the unit.
		Assert.assertNull(_fetchCheGkey);
		Assert.assertNull(_carryCheGkey);
		_fetchCheGkey = inFetchCheGkey;
		_carryCheGkey = inCarryCheGkey;

		initUnits();		
	}

	// -----------------------------------------------------------------------

    @Override
    public void initYardAndChes() throws BizViolation {

        super.initYardAndChes();

        // These checks come after the base setup, so the base class must leave both keys unset.
        Assert.assertNull(_fetchCheGkey);
        Assert.assertNull(_carryCheGkey);

        ControlTestUtils.purgeChe(getFetchCheName());
        ControlTestUtils.purgeChe(getCarryCheName());

        // Creates the ASC block, its transfer zone and the fetch CHE in one call and keeps the CHE
        // key.
        _fetchCheGkey = ControlTestUtils.initAscBlockAndChe(getOriginAscBlockName(),
                getOriginAscBlockTzName(), null, getFetchCheName()).getCheGkey();
        _carryCheGkey = ControlTestUtils.initAhtChe(getCarryCheName(), CheKindEnum.AGV).getCheGkey();
        StackBlock xray = ControlTestUtils.initXrayBlock();
        Assert.assertNotNull(xray);
        // Lays out the yard only after the CHEs and the X-ray block exist.
        prepareYardLayout(true);
    }


    /**
     * Used for setting the ASC/AHT states back to an "init" setting.
     * @throws BizViolation
     */
    @Override
    public void resetCheStates() throws BizViolation {
        // Re-initialises the existing CHEs by name without purging them, unlike initYardAndChes.
        ControlTestUtils.initAscChe(getFetchCheName());
        ControlTestUtils.initAhtChe(getCarryCheName(), CheKindEnum.AGV);
    }

    // -----------------------------------------------------------------------

    public static BasicXrayJobTestData getTestData() {
        BasicXrayJobTestData testData = new BasicXrayJobTestData();
        // Fills the defaults only; yard, CHEs and unit are built later by reset.
        testData.populateWitDefaultValues();
        return testData;
    }

    @Override
    public void populateWitDefaultValues() {
        super.populateWitDefaultValues();
        setUnitId("TEST0000001");
        setFetchCheName("ASC01");
        setCarryCheName("AGV01");
        setOriginAscBlockName("01ASC");
        setOriginAscBlockTzName("01WS");
        setOrigin("010261.1");
        setOriginPositionEcsFormat("YARD.01ASC.1.026.1");
        setOriginTzPosition("010421.1");
        setAutoDbPosOriginAscTz("WSTP.01WS.1");
        setAutoDbPosDestinationTz(AUTODB_XRAY_DESTINATION);
        setDestinationTzaGroupName("XRAY");
        setDestination(XRAY_SLOT);
        setDestinationPositionEcsFormat(XRAY_SLOT);
    }

    // -----------------------------------------------------------------------

    /**
     * Perform the AHT moves to get the container through X-ray.
     */
    @NotNull
    public WorkAssignment performMoveToXray() throws BizViolation {

        // Precondition: the carry CHE must be at ATROWTOCOLLECTCNTR, and its assignment for the
        // carry instruction must have the purpose ITV_DELIVER.
        Assert.assertEquals(CheJobStepStateEnum.ATROWTOCOLLECTCNTR, getCarryChe().getCheJobStepStateEnum());
        WorkAssignment wa = ControlTestUtils.findOrCreateWorkAssignment(getCarryChe(), getCarryWi());
        Assert.assertNotNull(wa);
        Assert.assertEquals(WaMovePurposeEnum.ITV_DELIVER, wa.getWorkassignmentMovePurposeEnum());

        // The steps run in a fixed order: travel to X-ray, exit origin (on the assignment looked
        // up from the instruction), arrive at X-ray, X-ray complete. Each step is stamped with the
        // current time.
        _agvTasks.processAhtTravelToXray(wa, new Date());
        _agvTasks.processAhtExitedOrigin(getCarryWaFromWi(), new Date());
        _agvTasks.processAhtAtXray(wa, null, new Date());
        _agvTasks.processAhtXrayComplete(wa, new Date());

        return wa;
    }

	public void arriveAgvAtAscToLoad() throws BizViolation{
		// Uses the carry work assignment found through the carry work instruction rather than a
		// stored key.
		WorkAssignment carryWa = getCarryWaFromWi(); 
		arriveAgvAtAscToLoad(carryWa);
	}
	
	public WorkInstruction completeAscLoadContainerOnAgv() throws BizViolation {
		return completeAscLoadContainerOnAgv(getCarryWaFromWi());
	}
	
    /**
     * Initialised when the object is constructed, so it is ready before any test step runs.
     */
    private final AgvTasks _agvTasks = new AgvTasks();

    // -----------------------------------------------------------------------
    // Getters and setters


    @Nullable
    public String getDestinationTzaGroupName() {
        return _destinationTzaGroupName;
    }

    public void setDestinationTzaGroupName(@Nullable String inDestinationTzaGroupName) {
        _destinationTzaGroupName = inDestinationTzaGroupName;
    }

    public String getOriginAscBlockName() {
        return _originAscBlockName;
    }

    public void setOriginAscBlockName(String inOriginAscBlockName) {
        _originAscBlockName = inOriginAscBlockName;
    }

    public String getOriginAscBlockTzName() {
        return _originAscBlockTzName;
    }

    public void setOriginAscBlockTzName(String inOriginAscBlockTzName) {
        _originAscBlockTzName = inOriginAscBlockTzName;
    }

    @Override
    public String getOriginTzPosition() {
        return _originTzPosition;
    }

    public void setOriginTzPosition(String inOriginTzPosition) {
        _originTzPosition = inOriginTzPosition;
    }

    @Override
    public String getOriginTzName() {
        // The origin transfer zone is the ASC block's transfer zone.
        return getOriginAscBlockTzName();
    }

    @Override
    public String getItvPositionAtOriginTzEcsFormat() {
        return _autodbPosOriginAscTz;
    }

    public void setAutoDbPosOriginAscTz(String inAutoDbPosOriginAscTz) {
        _autodbPosOriginAscTz = inAutoDbPosOriginAscTz;
    }

    @Override
    public String getItvPositionAtDestTzEcsFormat() {
        return _autodbPosDestTz;
    }

    public void setAutoDbPosDestinationTz(String inAutoDbPosDestinationTz) {
        _autodbPosDestTz = inAutoDbPosDestinationTz;
    }
}
