/*
 * Holds the names and keys for one AGV reposition scenario and runs it against the persistence
 * layer. A test gets an instance from a factory and calls reset, which purges old data and the CHE
 * and then rebuilds the AGV, the ASC block and its workstation TZ. It then calls dispatchDi to
 * send the CHE to a fixed yard position. The gkeys saved along the way are the shared state:
 * getChe and getDi reload entities by them, and the assert methods compare the work assignment,
 * drive instruction and CHE job step state with expected values.
 */
package com.talbero.control.data;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.atoms.DriveInstructionStatusEnum;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;

import junit.framework.Assert;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BasicRepositionTestData {

    public BasicRepositionTestData() {
    }

    @NotNull
    public static BasicRepositionTestData getTestData() {

        // Uses no TZA group and the class's default TEAMS position for the destination TZ.
        return getTestDataForTzaGroupName(null, TEAMS_POS_DESTINATION_ASC_TZ);
    }

    @NotNull
    public static BasicRepositionTestData getTestDataForTzaGroupName(@Nullable String inTzaGroupName,
                                                                     @NotNull String inTeamsPosDestinationAscTz) {

        // Only the TZA group and the TEAMS position come from the caller; the CHE, block, TZ and
        // position names are fixed.
        BasicRepositionTestData testData = new BasicRepositionTestData();
        testData.setCheName("AGV01");
        testData.setDestinationAscBlockName("02ASC");
        testData.setDestinationAscBlockTzName("02WS");
        testData.setDestinationTzPosition("020421.1");
        testData.setTeamsPosDestinationAscTz(inTeamsPosDestinationAscTz);
        testData.setDestinationTzaGroupName(inTzaGroupName);
        return testData;
    }

    public void reset() throws BizViolation {
        // Defaults to a full purge that includes moves and history.
        reset(true);
    }

    /**
     * Moves and history are purged only on request, but the CHE is always purged and recreated.
     */
    public void reset(final boolean inPurgeDisAndHistory) throws BizViolation {

        if(inPurgeDisAndHistory) {
            ControlTestUtils.purgeMovesAndHistory();
        }

        ControlTestUtils.purgeChe(getCheName());
        // Clearing the key is required because initYardAndChes asserts it is null before it
        // creates the CHE again.
        _cheGkey = null;

        initYardAndChes();
    }

    public DriveInstruction dispatchDi() throws BizViolation {

        LocPosition position = createDestinationPosition();

        // Dispatches a REPOSITION drive instruction for the named CHE to the destination position
        // and gets a work assignment back.
        WorkAssignment wa = ControlTestUtils.dispatchDriveInstruction(getCheName(), position, com.talbero.control.business.atoms.DriveInstructionTypeEnum.REPOSITION);
        Assert.assertNotNull(wa);
        // The WA and DI gkeys are kept so that getWaGkey and getDi can find these records later;
        // getDi and assertWaDiCheStates work only after this call has set _diGkey.
        _waGkey = wa.getWorkassignmentGkey();

        // Finds the DI from the WA, then checks that the DI links back to that same WA.
        DriveInstruction di = DriveInstruction.findBy(wa);
        Assert.assertNotNull(di);
        _diGkey = di.getDiGkey();
        Assert.assertNotNull(di.getDiWorkAssignment());
        Assert.assertEquals(di.getDiWorkAssignment(), wa);

        return di;
    }

    @Nullable
    public String getDestinationTzaGroupName() {

        return _destinationTzaGroupName;
    }

    public void setDestinationTzaGroupName(@Nullable final String inDestinationTzaGroupName) {

        _destinationTzaGroupName = inDestinationTzaGroupName;
    }

    public void initYardAndChes() throws BizViolation {
        // Fails if this instance already created a CHE with no reset in between, so the method
        // cannot be called twice on its own.
        Assert.assertNull(_cheGkey);
        _cheGkey = ControlTestUtils.initAgvChe(getCheName()).getCheGkey();

        StackBlock ascBlock = ControlTestUtils.initAscBlock(getDestinationAscBlockName());
        // The TZA group name may be null; the TZ is set up for both the vessel discharge and the
        // vessel load move kinds.
        ControlTestUtils.initWsTz(ascBlock, getDestinationAscBlockTzName(), _destinationTzaGroupName,
                WiMoveKindEnum.VeslDisch, WiMoveKindEnum.VeslLoad);

        // Flushes the Hibernate session so the new CHE, block and TZ rows are written to the
        // database before later steps run.
        HibernateApi.getInstance().flush();
    }

    // assert the wa, di and che step states
    public void assertWaDiCheStates(WaStatusEnum inExpectedWaStatus,
                           DriveInstructionStatusEnum inExpectedDriveInstructionStatua,
                           CheJobStepStateEnum inExpectedCheJobStepState) {
        // Loads the DI by the gkey saved in dispatchDi and checks its status before it checks the
        // WA and the CHE.
        final DriveInstruction di = getDi();
        WorkAssignment wa = di.getDiWorkAssignment();
        Assert.assertNotNull(wa);

        LOGGER.info("DI " + di.getPrimaryKey() + ", state " + di.getDiStatus().getName());
        Assert.assertEquals(inExpectedDriveInstructionStatua, di.getDiStatus());

        assertWaCheStates(wa, inExpectedWaStatus, inExpectedCheJobStepState);
    }

    public void assertWaCheStates(WorkAssignment inWorkAssignment,
                           WaStatusEnum inExpectedWaStatus,
                           CheJobStepStateEnum inCheJobStepStateEnum) {

        // Actual states are logged before the asserts, so a failure still leaves the real values
        // in the log.
        LOGGER.info("WA " + inWorkAssignment.getPrimaryKey() + ", status " + inWorkAssignment.getWorkassignmentStatusEnum().getName());
        LOGGER.info("CHE " + getChe().getCheShortName() + ", job step state " + getChe().getCheJobStepStateEnum().getName());
        Assert.assertEquals(inExpectedWaStatus, inWorkAssignment.getWorkassignmentStatusEnum());
        Assert.assertEquals(inCheJobStepStateEnum, getChe().getCheJobStepStateEnum());
    }

    public Che getChe() {
        // Needs _cheGkey, which is set by initYardAndChes or setCheGkey; after reset and before
        // init it is null.
        return (Che) HibernateApi.getInstance().load(Che.class, _cheGkey);
    }

    public String getDestinationAscBlockName() {
        return _destinationAscBlockName;
    }

    void setDestinationAscBlockTzName(String inDestinationAscBlockTzName) {
        _destinationAscBlockTzName = inDestinationAscBlockTzName;
    }

    void setDestinationAscBlockName(String inDestinationAscBlockName) {
        _destinationAscBlockName = inDestinationAscBlockName;
    }

    public String getDestinationAscBlockTzName() {
        return _destinationAscBlockTzName;
    }

    public String getTeamsPosDestinationAscTz() {
        return _teamsPosDestAscTz;
    }

    void setTeamsPosDestinationAscTz(final String inTeamsPosDestAscTz) {
        _teamsPosDestAscTz = inTeamsPosDestAscTz;
    }

    public String getDestinationTzPosition() {
        return _destinationTzPosition;
    }

    public void setDestinationTzPosition(String inDestinationTzPosition) {
        _destinationTzPosition = inDestinationTzPosition;
    }

    public String getCheName() {
        return _cheName;
    }

    public void setCheName(String inCheName) {
        _cheName = inCheName;
    }

    public Serializable getWaGkey() {
        return _waGkey;
    }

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

    private LocPosition createDestinationPosition() throws BizViolation {

        // Builds a position in the thread's current yard from the destination TZ position string,
        // with BASIC20 equipment length.
        return LocPosition.createYardPosition(ContextHelper.getThreadYard(),
                getDestinationTzPosition(),
                null, EquipBasicLengthEnum.BASIC20, false);
    }

    private String _destinationAscBlockName;
    private String _destinationAscBlockTzName;
    private String _destinationTzPosition;
    private String _teamsPosDestAscTz;
    private String _cheName;
    @Nullable
    private String _destinationTzaGroupName;
    /**
     * Set by initYardAndChes and cleared by reset; together with the DI and WA keys, these gkeys
     * are this object's only link to the stored entities.
     */
    private Serializable _cheGkey;
    private Serializable _diGkey;
    private Serializable _waGkey;

    private static final Logger LOGGER = Logger.getLogger(BasicRepositionTestData.class);

    /**
     * Default TEAMS position for the destination TZ, used by getTestData.
     */
    private static final String TEAMS_POS_DESTINATION_ASC_TZ          = "WSTP.02WS.1";
}
