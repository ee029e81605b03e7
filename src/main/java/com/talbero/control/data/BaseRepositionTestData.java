/*
 * Abstract test data for dispatching a drive instruction to a CHE and asserting the resulting work
 * assignment, drive instruction and CHE states. A caller first sets the CHE name and kind,
 * destination block, TZ, position, TZA group and drive instruction type through the setters. It
 * then calls reset() or initYardAndChes() to create the CHE and yard, and dispatchDi() to create
 * the work. Only primary keys are kept between calls: getChe() and getDi() reload the entities
 * through HibernateApi on each call, so assertions see the current session state. Keys from
 * dispatchDi() feed the assertion methods.
 */
package com.talbero.control.data;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.atoms.DriveInstructionStatusEnum;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;

import junit.framework.Assert;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * This base class provides several fields with setters and getters and methods for dispatching reposition DriveInstruction and assert several states.
 */
public abstract class BaseRepositionTestData {

    /**
     * CL_TZ names the CL TZ created in initYardAndChes; CL_TP is the yard slot used as the CHE's
     * starting position there.
     */
    public static final String CL_TZ = "CLTZ01";
    public static final String CL_TP = "C0011";

    /**
     * Dispatches through ControlTestUtils with the CHE name, getDestinationPosition() and the
     * configured type. A freshly dispatched work assignment is expected in status UNKNOWN. The
     * work assignment and drive instruction keys are stored so that getDi() and
     * assertWaDiCheStates can reload them later.
     */
    public DriveInstruction dispatchDi() throws BizViolation {
        WorkAssignment wa = ControlTestUtils.dispatchDriveInstruction(getCheName(), getDestinationPosition(), getDriveInstructionTypeEnum());
        Assert.assertNotNull(wa);
        Assert.assertEquals(WaStatusEnum.UNKNOWN, wa.getWorkassignmentStatusEnum());
        setWaGkey(wa.getWorkassignmentGkey());
        DriveInstruction di = DriveInstruction.findBy(wa);
        Assert.assertNotNull(di);
        // Set directly because the drive instruction key has no setter.
        _diGkey = di.getDiGkey();

        // Checks the link both ways: the drive instruction found for the work assignment must
        // point back to that same work assignment.
        Assert.assertNotNull(di.getDiWorkAssignment());
        Assert.assertEquals(di.getDiWorkAssignment(), wa);
        return di;
    }

    /**
     * Reloads the drive instruction from _diGkey, so dispatchDi or a subclass pre-dispatch must
     * have stored it first. The work assignment is reached through the drive instruction rather
     * than _waGkey, then the WA and CHE checks are delegated to assertWaCheStates.
     */
    public void assertWaDiCheStates(WaStatusEnum inExpectedWaStatus, DriveInstructionStatusEnum inExpectedDriveInstructionStatua, CheJobStepStateEnum inExpectedCheJobStepState) {
        DriveInstruction di = getDi();
        WorkAssignment wa = di.getDiWorkAssignment();
        Assert.assertNotNull(wa);

        // Logs the actual state before asserting, so a failing run still shows what the state was.
        LOGGER.info("DI " + di.getPrimaryKey() + ", state "+ di.getDiStatus().getName());
        Assert.assertEquals(inExpectedDriveInstructionStatua, di.getDiStatus());

        assertWaCheStates(wa, inExpectedWaStatus, inExpectedCheJobStepState);
    }

    /**
     * The CHE state is read through getChe(), which needs _cheGkey set by initYardAndChes.
     */
    public void assertWaCheStates(WorkAssignment inWorkAssignment, WaStatusEnum inExpectedWaStatus, CheJobStepStateEnum inCheJobStepStateEnum) {
        LOGGER.info("WA " + inWorkAssignment.getPrimaryKey() + ", status "+ inWorkAssignment.getWorkassignmentStatusEnum().getName());
        LOGGER.info("CHE " + getChe().getCheShortName() + ", job step state "+ getChe().getCheJobStepStateEnum().getName());

        Assert.assertEquals(inExpectedWaStatus, inWorkAssignment.getWorkassignmentStatusEnum());
        Assert.assertEquals(inCheJobStepStateEnum, getChe().getCheJobStepStateEnum());
    }

    /**
     * Asserts no CHE key is held, so the CHE is created only once per reset. It then creates the
     * CHE and the destination block. Next comes a WS TZ serving VeslDisch and VeslLoad moves, with
     * the optional TZA group name, and finally the CL_TZ transfer zone.
     */
    public void initYardAndChes() throws BizViolation {
        Assert.assertNull(getCheGkey());
        setCheGkey(ControlTestUtils.initAhtChe(getCheName(), getCheKind()).getCheGkey());

        StackBlock ascBlock = ControlTestUtils.initAscBlock(getDestinationAscBlockName());
        ControlTestUtils.initWsTz(ascBlock, getDestinationAscBlockTzName(), _destinationTzaGroupName, WiMoveKindEnum.VeslDisch, WiMoveKindEnum.VeslLoad);
        ControlTestUtils.initClTz(ascBlock, CL_TZ, null);

        // Writes the created CHE, block and zones before the CHE's last known position is set on a
        // reloaded instance.
        HibernateApi.getInstance().flush();

        //Init CL position
        getChe().setCheLastKnownLocPos(LocPosition.createYardPosition(ContextHelper.getThreadYard(), CL_TP, "", EquipBasicLengthEnum.BASIC20, true));
    }

    public Serializable getWaGkey() {
        return _waGkey;
    }

    public void setWaGkey(Serializable inWaGkey) {
        _waGkey = inWaGkey;
    }

    /**
     * Not cached: each call loads by _diGkey, so a status changed elsewhere in the session is
     * seen.
     */
    public DriveInstruction getDi() {
        return (DriveInstruction) HibernateApi.getInstance().load(DriveInstruction.class, _diGkey);
    }

    public Serializable getCheGkey() {
        return _cheGkey;
    }

    public void setCheGkey(Serializable inCheGkey) {
        _cheGkey = inCheGkey;
    }

    public Serializable getDiGkey() {
        return _diGkey;
    }

    /**
     * Defaults to purging moves and history as well as the CHE.
     */
    public void reset() throws BizViolation {
        reset(true);
    }

    /**
     * The order is needed: the CHE is purged by name and its key cleared before initYardAndChes,
     * whose first assertion requires a null key. With false, existing moves and history survive
     * and only the CHE and yard setup are redone.
     */
    public void reset(boolean inPurgeDisAndHistory) throws BizViolation {
        if(inPurgeDisAndHistory) {
            ControlTestUtils.purgeMovesAndHistory();
        }
        ControlTestUtils.purgeChe(getCheName());
        setCheGkey(null);
        initYardAndChes();
    }

    /**
     * Builds a 20-foot yard position from the destination TZ position string, for example
     * "020421.1" in the AGV test data.
     */
    protected LocPosition getDestinationPosition() throws BizViolation {
        return LocPosition.createYardPosition(ContextHelper.getThreadYard(), getDestinationTzPosition(), null, EquipBasicLengthEnum.BASIC20, true);
    }

    public String getCheName() {
        return _cheName;
    }

    public void setCheName(String inCheName) {
        _cheName = inCheName;
    }

    public void setDestinationAscBlockTzName(String inDestinationAscBlockTzName) {
        _destinationAscBlockTzName = inDestinationAscBlockTzName;
    }

    public void setDestinationTzPosition(String inDestinationTzPosition) {
        _destinationTzPosition = inDestinationTzPosition;
    }

    public void setAutodbPosDestAscTz(String inAutodbPosDestAscTz) {
        _autodbPosDestAscTz = inAutodbPosDestAscTz;
    }

    public String getDestinationAscBlockTzName() {
        return _destinationAscBlockTzName;
    }

    public String getDestinationAscBlockName() {
        return _destinationAscBlockName;
    }

    public void setDestinationTzaGroupName(@Nullable String inDestinationTzaGroupName) {
        _destinationTzaGroupName = inDestinationTzaGroupName;
    }

    public void setAutoDbPosDestinationAscTz(String inAutoDbPosDestAscTz) {
        _autodbPosDestAscTz = inAutoDbPosDestAscTz;
    }

    public String getDestinationTzPosition() {
        return _destinationTzPosition;
    }

    public String getAutoDbPosDestinationAscTz() {
        return _autodbPosDestAscTz;
    }

    /**
     * Loads by the stored key on each call, so it needs initYardAndChes to have set _cheGkey.
     */
    public Che getChe() {
        return (Che) HibernateApi.getInstance().load(Che.class, getCheGkey());
    }

    public DriveInstructionTypeEnum getDriveInstructionTypeEnum() {
        return _driveInstructionTypeEnum;
    }

    public void setDriveInstructionTypeEnum(DriveInstructionTypeEnum inDriveInstructionTypeEnum) {
        _driveInstructionTypeEnum = inDriveInstructionTypeEnum;
    }

    public void setDestinationAscBlockName(String inDestinationAscBlockName) {
        _destinationAscBlockName = inDestinationAscBlockName;
    }

    @Nullable
	public String getDestinationTzaGroupName() {
		return _destinationTzaGroupName;
	}

	public CheKindEnum getCheKind() {
        return _cheKind;
    }

    /**
     * Only keys are held; entities are reloaded through HibernateApi when needed.
     */
    protected Serializable _cheGkey;
    protected Serializable _diGkey;
    protected Serializable _waGkey;

    private String _cheName;
    private CheKindEnum _cheKind;

    private DriveInstructionTypeEnum _driveInstructionTypeEnum;
    private String _destinationAscBlockName;
    private String _destinationAscBlockTzName;
    private String _destinationTzPosition;
    private String _autodbPosDestAscTz;

    /**
     * May be null; passed as the TZA group when the WS TZ is created.
     */
    @Nullable
    private String _destinationTzaGroupName;

    private static final Logger LOGGER = Logger.getLogger(BaseRepositionTestData.class);

    public void setCheKind(CheKindEnum inCheKind) {
        _cheKind = inCheKind;
    }
}
