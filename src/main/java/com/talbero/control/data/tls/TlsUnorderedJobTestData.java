/*
 * Builds test data for an inter-block job: ASC09W lifts a unit at transfer zone W09 of block A09,
 * shuttle SH01 carries it, and ASC10W puts it at W10 of block A10. populateWitDefaultValues sets
 * the names and positions. initYardAndChes creates the CHEs and both blocks and stores their gkeys
 * in inherited fields. initUnits places the unit and, when twin data is active, a second unit
 * facing north. The step methods then send ASC and ASH events through the AscTasks and AshTasks
 * instances held in fields, each with the current time.
 */
package com.talbero.control.data.tls;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.taskhandlers.asc.AscTasks;
import com.talbero.control.business.taskhandlers.ash.AshTasks;
import com.talbero.control.business.tls.TlsControlTestUtils;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.PositionParts;
import com.talbero.control.data.util.AscBlockBuilder;
import com.talbero.control.data.util.AscBlockData;
import com.talbero.control.eci.EciPosition;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.yard.YardField;
import com.talbero.yard.business.model.StackBlock;

import java.util.Date;
import java.util.Map;

import junit.framework.Assert;

import org.jetbrains.annotations.NotNull;

public class TlsUnorderedJobTestData extends BasicInterBlockJobTestData {

    @Override
    public void initYardAndChes() throws BizViolation {
        Assert.assertNull(_fetchCheGkey); Assert.assertNull(_carryCheGkey); Assert.assertNull(_putCheGkey);
        // Any CHE already using the carry name is removed before initAhtChe creates the shuttle
        // under that name.
        ControlTestUtils.purgeChe(getCarryCheName());
        Che carryChe = ControlTestUtils.initAhtChe(getCarryCheName(), getCarryCheKind());
        _carryCheGkey = carryChe.getCheGkey();
        // Each block gets a transfer-zone name in the second slot and null in the third, and the
        // builder receives only stowage and waterside transfer-zone properties.
        AscBlockData fetchBlockSet = new AscBlockData(getOriginAscBlockName(), getOriginTzName(), null, getFetchCheName());
        AscBlockData putBlockSet = new AscBlockData(getDestinationAscBlockName(), getDestinationTzName(), null, getPutCheName());

        AscBlockBuilder builder = new AscBlockBuilder()
                .addBlock(fetchBlockSet)
                .addBlock(putBlockSet)
                .setStowageBlockProperties(TlsControlTestUtils.getDefaultAscBlockProperties())
                .setWsTzBlockProperties(TlsControlTestUtils.getDefaultWsTzBlockProperties());
        Map<AscBlockData, AscBlockBuilder.AscBlockBuildDetail> detail = builder.build();
        // The build result is keyed by the AscBlockData objects, so these lookups must use the
        // same instances that were added to the builder.
        _fetchCheGkey = detail.get(fetchBlockSet).getAscCheGkey();
        _putCheGkey = detail.get(putBlockSet).getAscCheGkey();
        _originBlockGkey = detail.get(fetchBlockSet).getStowageBlockGkey();
        _destinationBlockGkey = detail.get(putBlockSet).getStowageBlockGkey();
        // Group names can only be assigned after the build, because they need the stowage block
        // gkeys read just above.
        TlsControlTestUtils.assignTzGroupName(_originBlockGkey);
        TlsControlTestUtils.assignTzGroupName(_destinationBlockGkey);
        StackBlock originTz = StackBlock.hydrate(detail.get(fetchBlockSet).getWsTzBlockGkey());
        // Both transfer-zone blocks get rack status true.
        ControlTestUtils.updateTzBlockRackStatus(originTz, true);
        StackBlock destTz = StackBlock.hydrate(detail.get(putBlockSet).getWsTzBlockGkey());
        ControlTestUtils.updateTzBlockRackStatus(destTz, true);
        // The shuttle starts with lift status FULL.
        carryChe.setCheLiftOperationalStatus(CheLiftOperationalStatusEnum.FULL);

        // Each transfer zone shares its code character with its stowage block: W on the origin
        // side and K on the destination side.
        originTz.setFieldValue(YardField.AYBLK_CODE_CHARS, "W");
        destTz.setFieldValue(YardField.AYBLK_CODE_CHARS, "K");
        StackBlock originAscBlock = StackBlock.hydrate(_originBlockGkey);
        StackBlock destAscBlock = StackBlock.hydrate(_destinationBlockGkey);
        originAscBlock.setFieldValue(YardField.AYBLK_CODE_CHARS, "W");
        destAscBlock.setFieldValue(YardField.AYBLK_CODE_CHARS, "K");

        ControlTestUtils.layoutYardWithBollards();
    }


    @Override
    public void initUnits() throws BizViolation {
        // The parent runs first, so the main unit exists before the twin handling and the
        // door-direction update.
        super.initUnits();
        // The twin is created only after activateTwinData(true). getTwinOrigin formats
        // _twinOriginParts, so setTwinOriginParts must be called first.
        if(_twin) {
            // Any unit with the twin id is purged and the purge is flushed, so createUnitInYard
            // can then create a unit under that id.
            ControlTestUtils.purgeUnit(_twinUnitId);
            HibernateApi.getInstance().flush();
            UnitYardVisit uyv = ControlTestUtils.createUnitInYard(_twinUnitId, "2200", getTwinOrigin());
            UnitFacilityVisit ufv = uyv.getUyvUfv();
            // The container length becomes the twin's nominal length and replaces the value held
            // before.
            setContainerLength(getUnitNominalLength(ufv));

            LocPosition ufvPosition = ufv.getUfvLastKnownPosition();
            // Rebuilds the last known position with the same type, id, gkey and slot but with
            // orientation NORTH. correctPosition applies it, the door direction is set to match,
            // and the visit is saved and flushed.
            LocPosition ufvPositionWithPosOrientation = LocPosition.createLocPosition(ufvPosition.getPosLocType(),
                    ufvPosition.getPosLocId(), ufvPosition.getPosLocGkey(),
                    ufvPosition.getPosSlot(), DoorDirectionEnum.NORTH.getKey());
            ufv.correctPosition(ufvPositionWithPosOrientation, true);
            ufv.updateCurrentDoorDir(DoorDirectionEnum.NORTH);
            HibernateApi.getInstance().saveOrUpdate(ufv);
            HibernateApi.getInstance().flush();
        }
        // Runs whether or not twin data is active and sets both door directions to NORTH.
        updateDoorDirections(DoorDirectionEnum.NORTH, DoorDirectionEnum.NORTH);
    }

    /**
     * Returns an instance already filled by populateWitDefaultValues, ready for initYardAndChes
     * and initUnits.
     */
    public static TlsUnorderedJobTestData getTestData() {
        TlsUnorderedJobTestData testData = new TlsUnorderedJobTestData();
        testData.populateWitDefaultValues();
        return testData;
    }


    @Override
    @NotNull
    public WorkInstruction getMoveTo1stTz() throws BizViolation {
        // The fetch CHE is set to IDLE before the work-assignment lookup.
        getFetchChe().setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
        WorkAssignment waTo1stTz = getControlFinder().findActiveWorkAssignmentForChe(getFetchChe());
        // An active work assignment of the fetch CHE is reused. Only when there is none is a
        // TRANSFER_OUT assignment created for the carry work instruction.
        if(waTo1stTz == null) {
            waTo1stTz = ControlTestUtils.findOrCreateWorkAssignment(getFetchChe(), getCarryWi(),
                    WaMovePurposeEnum.TRANSFER_OUT);
        }
        Assert.assertNotNull(waTo1stTz);
        // The returned work instruction is the unit's next one, taken from the yard visit and not
        // from the work assignment.
        WorkInstruction moveTo1stTz = getUyv().getNextWorkInstruction();
        Assert.assertNotNull(moveTo1stTz);
        // The ASC moving-to-lift event is sent for the assignment, and the work instruction is
        // returned for the caller to check.
        _ascTasks.processAscMovingToLiftContainer(waTo1stTz, new Date());
        return moveTo1stTz;
    }

    /**
     * Sends the shuttle's load events in order: travel to the ASC, exit from origin, arrival at
     * the position, loaded. arriveAshToLoadAtAsc sends the same events but leaves out the loaded
     * step.
     */
    public void completeAshLoadAtAsc(WorkAssignment inUnladenCarryWa, EciPosition inEciPosition) throws BizViolation {
        Assert.assertNotNull(inUnladenCarryWa);
        _ashTasks.processAhtTravelToAscToLoad(inUnladenCarryWa, new Date());
        _ashTasks.processAhtExitedOrigin(inUnladenCarryWa, new Date());

        // A null position means the origin transfer-zone slot, which is W09A01.A with the default
        // values.
        EciPosition actualPos = inEciPosition == null?getEciPositionFor(getOriginTzPosition()):inEciPosition;
        _ashTasks.processAhtAtAscToLoad(inUnladenCarryWa, actualPos, new Date());
        _ashTasks.processAhtLoadedAtAsc(inUnladenCarryWa, new Date());
    }

    /**
     * Stops after the arrival event, so the shuttle is left at the ASC without a load.
     */
    public void arriveAshToLoadAtAsc(WorkAssignment inUnladenCarryWa, EciPosition inEciPosition) throws BizViolation {
        Assert.assertNotNull(inUnladenCarryWa);
        _ashTasks.processAhtTravelToAscToLoad(inUnladenCarryWa, new Date());
        _ashTasks.processAhtExitedOrigin(inUnladenCarryWa, new Date());

        EciPosition actualPos = inEciPosition == null?getEciPositionFor(getOriginTzPosition()):inEciPosition;
        _ashTasks.processAhtAtAscToLoad(inUnladenCarryWa, actualPos, new Date());
    }
    public void completeAshUnloadAtAsc(WorkAssignment inLadenCarryWa, LocPosition inPosition) throws BizViolation {
        Assert.assertNotNull(inLadenCarryWa);
        // Only an ITV_DELIVER assignment passes; any other purpose fails with "Not a delivery WA".
        Assert.assertEquals("Not a delivery WA", WaMovePurposeEnum.ITV_DELIVER, inLadenCarryWa.getWorkassignmentMovePurposeEnum());
        _ashTasks.processAhtTravelToAscToUnload(inLadenCarryWa, new Date());

        // A null position falls back to the carry work instruction's to-position.
        LocPosition ctrPos = inPosition != null ? inPosition : getCarryWi().getWiToPosition();

        // One EciPosition, built with the current thread's user context, is used for the arrival,
        // grounded and unloaded events.
        EciPosition actualPos = new EciPosition(ContextHelper.getThreadUserContext(), ctrPos);
        _ashTasks.processAhtAtAscToUnload(inLadenCarryWa, actualPos, new Date());
        // The grounded event is sent before the unloaded event.
        _ashTasks.processAshContainerGrounded(inLadenCarryWa, getUnitId() , new Date(), actualPos, null);
        _ashTasks.processAhtUnloadedAtAsc(inLadenCarryWa, new Date(), actualPos, getUnitId(), actualPos);
    }

    @Override
    public void populateWitDefaultValues() {
        // The parent's defaults are set first, so the values below override them.
        super.populateWitDefaultValues();
        setUnitId("TEST4000011");
        setFetchCheName("ASC09W");
        setCarryCheName("SH01");
        setPutCheName("ASC10W");
        setCarryCheKind(CheKindEnum.ASH);
        // The origin is the transfer-zone slot W09A01.A itself, so the origin parts and the
        // transfer-zone parts are both W09 A 01 A.
        setOrigin("W09A01.A");
        setOriginAscBlockName("A09");
        setOriginAscBlockTzName("W09");
        setOriginParts(new PositionParts(new String[] {getOriginAscBlockTzName(), "A", "01", "A"}));
        setOriginTzPosParts(new PositionParts(new String[] {getOriginAscBlockTzName(), "A", "01", "A"}));
        setOriginTzPosition("W09A01.A");
        setDestination("W10A01.A");
        setDestinationAscBlockName("A10");
        setDestinationAscBlockTzName("W10");
        setDestinationParts(new PositionParts(new String[] {getDestinationAscBlockTzName(), "A", "01", "A"}));
        setDestinationTzPosParts(new PositionParts(new String[] {getDestinationAscBlockTzName(), "A", "01", "A"}));
        setDestinationTzPosition("W10A01.A");

        // ECS forms write the same slots with dots: origin W09A01.A becomes YARD.W09.A.01.A.
        setOriginPositionEcsFormat("YARD.W09.A.01.A");
        setItvPositionAtOriginTzEcsFormat("WSTP.W09.01");
        setAscPositionAtOriginTzEcsFormat("WSTP.W09.A.01.A");
        setDestinationPositionEcsFormat("YARD.W10.A.01.A");
        setItvPositionAtDestTzEcsFormat("WSTP.W10.A.01.A");
        setAscPositionAtDestinationTzEcsFormat("WSTP.W10.A.01.A");


    }


    public String getTwinUnitId() {
        return _twinUnitId;
    }

    public String getTwinOrigin() {
        return _twinOriginParts.format();
    }

    public String getTwinDestination() {
        return _twinDestinationParts.format();
    }

    public void activateTwinData(boolean inActivate) {
        _twin = inActivate;
    }

    public PositionParts getTwinOriginTzPosParts() {
        return _twinOriginTzPosParts;
    }

    public PositionParts getTwinDestinationTzPosParts() {
        return _twinDestinationTzPosParts;
    }

    public void setTwinOriginParts(PositionParts inPositionParts) {
        _twinOriginParts = inPositionParts;
    }

    public void setTwinOriginTzPosParts(PositionParts inPositionParts) {
        _twinOriginTzPosParts = inPositionParts;
    }

    public void setTwinDestinationParts(PositionParts inPositionParts) {
        _twinDestinationParts = inPositionParts;
    }

    public void setTwinDestinationTzPosParts(PositionParts inPositionParts) {
        _twinDestinationTzPosParts = inPositionParts;
    }

    public void setTwinUnitId(String inUnitId) {
        _twinUnitId = inUnitId;
    }

    /**
     * A one-way switch: nothing in this class sets _addPlannedWi back to true.
     */
    public void doNotAddPlannedWi() {
        _addPlannedWi = false;
    }

    public boolean addPlannedWi() {
        return _addPlannedWi;
    }

    /**
     * False until activateTwinData(true), and read only by initUnits.
     */
    private boolean _twin = false;
    private String _twinUnitId;
    /**
     * True by default, and cleared only by doNotAddPlannedWi.
     */
    private boolean _addPlannedWi = true;
    private PositionParts _twinOriginParts;
    private PositionParts _twinOriginTzPosParts;
    private PositionParts _twinDestinationParts;
    private PositionParts _twinDestinationTzPosParts;

    /**
     * One AshTasks and one AscTasks are created per instance and shared by all of its step
     * methods.
     */
    private final AshTasks _ashTasks = new AshTasks();
    private final AscTasks _ascTasks = new AscTasks();

}
