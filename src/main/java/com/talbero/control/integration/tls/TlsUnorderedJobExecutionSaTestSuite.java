/*
 * Integration tests that send unordered container pick and ground events from a crane or shuttle
 * into the TLS emulation send flow, then check that the matching work assignments complete and the
 * unit reaches its destination. Each test method sets the instance fields (twin mode, serial mode,
 * job ids, CHE name, ground stack), prepares the test data, activates the Mule test component with
 * this class as callback, publishes a PICKED event and hands over to the inherited scenario
 * runner. The overrides are the hooks for that runner: performTestScenario publishes the GROUNDED
 * event and waits on the checklist, evaluateEventChecklist marks checklist items from incoming bus
 * events, and verifyTestOutcome checks the database afterwards. All of them read the same instance
 * fields, so the fields must be set before the runner is called.
 */
package com.talbero.control.integration.tls;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.beans.tls.CardinalDirectionEnum;
import com.talbero.control.beans.tls.Container;
import com.talbero.control.beans.tls.ContainerActionEnum;
import com.talbero.control.beans.tls.ContainerEvent;
import com.talbero.control.beans.tls.ContainerID;
import com.talbero.control.beans.tls.ContainerName;
import com.talbero.control.beans.tls.DynamicStack;
import com.talbero.control.beans.tls.FixedStack;
import com.talbero.control.beans.tls.JobIdentification;
import com.talbero.control.beans.tls.PositionBase;
import com.talbero.control.beans.tls.SingleContainer;
import com.talbero.control.beans.tls.SlotPosition;
import com.talbero.control.beans.tls.StackBase;
import com.talbero.control.beans.tls.TwinComposition;
import com.talbero.control.business.tls.TlsControlTestUtils;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.PositionParts;
import com.talbero.control.data.tls.TlsUnorderedJobTestData;
import com.talbero.control.esb.basetls.transformers.BaseTlsTransformerUtils;
import com.talbero.control.esb.tls.transformers.TlsCompassDirectionUtil;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.business.api.SearchResults;
import com.talbero.inventory.business.api.UnitFinder;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.spatial.business.model.BinType;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.Arrays;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleMessage;
import org.mule.tck.functional.EventCallback;

/**
 * Every test follows the same order: set the fields, prepare the data, activate the Mule
 * component, publish the pick, then run the scenario. The overrides depend on that order because
 * they read the fields.
 */
public class TlsUnorderedJobExecutionSaTestSuite extends TlsBaseUnorderedEventExecutionTestCase {

    //--------- primary test method types -----------//

    public TlsUnorderedJobExecutionSaTestSuite(@NotNull final String inTestName) {
        super(inTestName);
        // Sets the package logger to DEBUG. LOGGER belongs to this package, so the per-event trace
        // that evaluateEventChecklist writes through it is emitted.
        Logger.getLogger(this.getClass().getPackage().getName()).setLevel(Level.DEBUG);
    }

    /**
     * Baseline case: a single unit, serial pick-then-ground, the fetch CHE, and the two different
     * job ids JOB01 and JOB02 sent explicitly.
     */
    public void testUnorderedEventExecution() throws BizViolation {
        failIfNoTlsEci();
        _twin = false;
        _serial = true;
        // _twin is assigned before the data is reset because getLocalTestData reads it to decide
        // whether twin data is activated.
        resetTestData();
        useMuleTestComponent(this, true);
        _pickJobId = PICK_JOBID;
        _groundJobId = GROUND_JOBID;
        // A null ground stack makes generateUnorderedContainerEvent build a FixedStack from the
        // destination parts when the ground event is published.
        _groundDynamicStack = null;
        // The fetch CHE selects the ASC origin block name for the stack area. In checkUfv it also
        // makes the expected door direction NORTH.
        _cheName = getTestData().getFetchCheName();
        // With null twin parts, createFixedStack and createSlotPosition both return null, so the
        // twin location sent is null.
        generateUnorderedContainerEvent(_pickJobId, ContainerActionEnum.PICKED, null,
                                        getTestData().getOriginTzPosParts(), null);
        assertScenarioWithMuleAndSchedulingAndDispatching();
    }

    /**
     * No job ids are sent, so createContainerEvent leaves JobID unset. evaluateEventChecklist then
     * adopts the ids from the first two completed UNORDERED_ENTERED events: the first, before the
     * pick item is marked, becomes the pick id, and the next one becomes the ground id.
     */
    public void testUnorderedEventWithoutJobId() throws BizViolation {
        failIfNoTlsEci();
        _twin = false;
        _serial = true;
        resetTestData();
        useMuleTestComponent(this, true);
        _pickJobId = null;
        _groundJobId = null;
        _groundDynamicStack = null;
        _cheName = getTestData().getFetchCheName();
        generateUnorderedContainerEvent(_pickJobId, ContainerActionEnum.PICKED, null,
                                        getTestData().getOriginTzPosParts(), null);
        assertScenarioWithMuleAndSchedulingAndDispatching();
    }

    /**
     * Both phases use JOB01, so every event matches the pick id. The pick branches only mark an
     * item while it is still unmarked, so a second matching event of the same kind falls through
     * to the ground branch.
     */
    public void testUnorderedEventWithSameJobId() throws BizViolation {
        failIfNoTlsEci();
        _twin = false;
        _serial = true;
        resetTestData();
        useMuleTestComponent(this, true);
        _pickJobId = PICK_JOBID;
        _groundJobId = PICK_JOBID;
        _groundDynamicStack = null;
        _cheName = getTestData().getFetchCheName();
        generateUnorderedContainerEvent(_pickJobId, ContainerActionEnum.PICKED, null,
                                        getTestData().getOriginTzPosParts(), null);
        assertScenarioWithMuleAndSchedulingAndDispatching();
    }

    /**
     * Same as the baseline but with the carry (shuttle) CHE. The stack area becomes the
     * transfer-zone block name, and checkUfv expects the door direction derived from DOOR_DIR.
     */
    public void testAshUnorderedEventExecution() throws BizViolation {
        failIfNoTlsEci();
        _twin = false;
        _serial = true;
        resetTestData();
        useMuleTestComponent(this, true);
        _pickJobId = PICK_JOBID;
        _groundJobId = GROUND_JOBID;
        _groundDynamicStack = null;
        _cheName = getTestData().getCarryCheName();
        generateUnorderedContainerEvent(_pickJobId, ContainerActionEnum.PICKED, null,
                                        getTestData().getOriginTzPosParts(), null);
        assertScenarioWithMuleAndSchedulingAndDispatching();
    }

    public void testAshUnorderedEventPickFromBackReachExecution() throws BizViolation {
        failIfNoTlsEci();
        _twin = false;
        _serial = true;

        // Yard setup needs a Hibernate session under the ECI user and the AUTOMATION thread data
        // source.
        startHibernateWithEciUser();

        ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);

        // The data is built directly instead of through resetTestData, because its origin is
        // redirected to the back-reach block before reset is called.
        TlsUnorderedJobTestData data = getLocalTestData();

        StackBlock qcTz = YardTestUtils.findOrCreateStackBlock("QCA", YardTestUtils.getDefaultQcTzBlockFieldChanges());
        assertNotNull(qcTz);
        // Units still referencing the block from earlier runs are purged so that only the units
        // placed below occupy it.
        YardTestUtils.purgeUnitsReferencingBins(Arrays.asList(new Serializable[]{qcTz.getAbnGkey()}));
        YardTestUtils.createOrUpdateSectionsAndStacks(qcTz, 1, 1, 1, 2, YardTestUtils.getDefaultWheeledTZSectionFieldChanges(), true);
        // Confirms that section bins now exist under the block before any unit is placed there.
        assertTrue(qcTz.descendantsOfBinTypeExist(BinType.findBinType("ABM_SECTION")));
        data.setOrigin("QCA.1");
        // A format-style PositionParts with the single part "QCA.1" stands in for the four-part
        // W09 origin.
        data.setOriginParts(new PositionParts("%s", new String[]{data.getOrigin()}));
        data.setOriginTzPosition(data.getOrigin());
        data.setOriginTzPosParts(data.getOriginParts());
        // This is called before reset so that the rebuilt data is created without a planned work
        // instruction.
        data.doNotAddPlannedWi();
        data.reset();

        UnitFacilityVisit ufv = data.getUfv();
        LocPosition ufvPos = ufv.getUfvLastKnownPosition();
        Yard yard = ContextHelper.getThreadYard();
        assertNotNull("Could not find yard for context.", yard);
        // The back-reach yard position reuses the unit's current orientation and basic length.
        LocPosition brPos = LocPosition.createYardPosition(yard, "QCA", ufvPos.getPosOrientation(), ufv.getBasicLength(), true);
        ufv.correctPosition(brPos, false);
        // A second unit, TEST8000088, is created and moved onto the same back-reach position, so
        // two units occupy it.
        String prevUnitId = data.getUnitId();
        Long ufvGkey = (Long) data.getUfvGkey();
        data.setUnitId("TEST8000088");
        data.initUnits();
        data.getUfv().correctPosition(brPos, false);
        data.setUnitId(prevUnitId);
        data.setUfvGkey(ufvGkey); // make sure that unit positioned at back-reach is the primary unit

        setTestData(data);
        // The session is closed before the Mule component is activated and events start arriving.
        endHibernate();

        useMuleTestComponent(this, true);
        _pickJobId = PICK_JOBID;
        // The ground job id is left null, so it is adopted from the first completed ground
        // UNORDERED_ENTERED event.
        _groundJobId = null;
        _cheName = getTestData().getCarryCheName();
        // Parts are QCA, 01, 01, A. The dynamic stack takes lane "01" from part 1 with offset
        // 123456, and the slot takes tier "A" from part 3.
        PositionParts pickParts = new PositionParts(new String[]{"QCA", "01", "01", "A"});
        DynamicStack pickDynStack = createDynamicStack("QCA", pickParts, 123456L);
        generateUnorderedContainerEvent(_pickJobId, ContainerActionEnum.PICKED, pickDynStack, pickParts, null);
        assertScenarioWithMuleAndSchedulingAndDispatching();
    }

    /**
     * Grounds at the back-reach: the destination is set to QCA after the reset, so checkUfv
     * expects the last known slot to be "QCA".
     */
    public void testAshUnorderedEventGroundAtBackReachExecution() throws BizViolation {
        failIfNoTlsEci();
        _twin = false;
        _serial = true;
        resetTestData();

        getTestData().setDestination("QCA");
        startHibernateWithEciUser();
        StackBlock qcTz = YardTestUtils.findOrCreateStackBlock(getTestData().getDestination(), YardTestUtils.getDefaultQcTzBlockFieldChanges());
        assertNotNull(qcTz);
        YardTestUtils.purgeUnitsReferencingBins(Arrays.asList(new Serializable[]{qcTz.getAbnGkey()}));
        // The block is prepared the same way as in the back-reach pick test, so the ground event
        // has a section to land in.
        YardTestUtils.createOrUpdateSectionsAndStacks(qcTz, 1, 1, 1, 2, YardTestUtils.getDefaultWheeledTZSectionFieldChanges(), true);
        assertTrue(qcTz.descendantsOfBinTypeExist(BinType.findBinType("ABM_SECTION")));
        endHibernate();
        useMuleTestComponent(this, true);
        _pickJobId = PICK_JOBID;
        _groundJobId = null;
        // The ground event uses a DynamicStack in QCA, lane from part 1 of the "%s%s" parts,
        // offset 123456, instead of a fixed destination stack.
        _groundDynamicStack = createDynamicStack(getTestData().getDestination(),
                                                 new PositionParts("%s%s",
                                                                   new String[]{getTestData().getDestination(), "01"}),
                                                 123456L);

        _cheName = getTestData().getCarryCheName();
        generateUnorderedContainerEvent(_pickJobId, ContainerActionEnum.PICKED, null,
                                        getTestData().getOriginTzPosParts(), null);
        assertScenarioWithMuleAndSchedulingAndDispatching();
    }

    /**
     * Twin mode: _twin is true before the reset, so the twin unit and its B04/C03 positions exist,
     * and both events carry a TwinComposition.
     */
    public void testAshTwinUnorderedEventExecution() throws BizViolation {
        failIfNoTlsEci();
        _twin = true;
        _serial = true;
        resetTestData();
        useMuleTestComponent(this, true);
        _pickJobId = PICK_JOBID;
        _groundJobId = GROUND_JOBID;
        _groundDynamicStack = null;
        _cheName = getTestData().getCarryCheName();
        generateUnorderedContainerEvent(_pickJobId, ContainerActionEnum.PICKED, null,
                                        getTestData().getOriginTzPosParts(), getTestData().getTwinOriginTzPosParts());
        assertScenarioWithMuleAndSchedulingAndDispatching();
    }

    public void testAshUnorderedPickFollowedImmediatelyByGroundExecution() throws BizViolation {
        failIfNoTlsEci();
        _twin = false;
        // Non-serial: performTestScenario does not wait for the pick acknowledgement, so the
        // ground event is published while the pick may still be in progress.
        _serial = false;
        resetTestData();
        useMuleTestComponent(this, true);
        _pickJobId = PICK_JOBID;
        _groundJobId = GROUND_JOBID;
        _groundDynamicStack = null;
        _cheName = getTestData().getCarryCheName();
        generateUnorderedContainerEvent(_pickJobId, ContainerActionEnum.PICKED, null,
                                        getTestData().getOriginTzPosParts(), null);
        assertScenarioWithMuleAndSchedulingAndDispatching();
    }

    //--------- overrides to customise test execution (test data setup etc) -----------//

    @Override
    protected String getUniqueYardModelCode() {
        return "15102";
    }

    @Override
    protected TlsUnorderedJobTestData getLocalTestData() {
        // Builds the W09 block data. Parts are ordered block, lane, bay, tier, as read by
        // createFixedStack and createSlotPosition. For example, W09, B, 02, A gives lane B, bay
        // 02, tier A, which matches "W09B02.A".
        TlsUnorderedJobTestData data = super.getLocalTestData();
        // Must run before the twin fields below are set, and it follows the current value of
        // _twin.
        data.activateTwinData(_twin);
        data.setUnitId("TEST4000011");
        data.setPutCheName("ASC09W");
        data.setOrigin("W09B02.A");
        data.setOriginAscBlockName("W09");
        data.setOriginAscBlockTzName("W09");
        data.setOriginParts(new PositionParts(new String[]{data.getOriginAscBlockName(), "B", "02", "A"}));
        data.setOriginTzPosParts(new PositionParts(new String[]{data.getOriginAscBlockTzName(), "B", "02", "A"}));
        data.setOriginTzPosition("W09B02.A");

        data.setDestination("W09C01.A");
        data.setDestinationAscBlockName("W09");
        data.setDestinationAscBlockTzName("W09");
        data.setDestinationParts(new PositionParts(new String[]{data.getDestinationAscBlockName(), "C", "01", "A"}));
        data.setDestinationTzPosParts(new PositionParts(new String[]{data.getDestinationAscBlockTzName(), "C", "01", "A"}));

        // Twin positions are two bays past the primary ones: B04 against B02 at the origin, C03
        // against C01 at the destination.
        if (_twin) {
            data.setTwinUnitId("TEST4000022");
            data.setTwinOriginParts(new PositionParts(new String[]{data.getOriginAscBlockTzName(), "B", "04", "A"}));
            data.setTwinOriginTzPosParts(new PositionParts(new String[]{data.getOriginAscBlockTzName(), "B", "04", "A"}));

            data.setTwinDestinationParts(new PositionParts(new String[]{data.getDestinationAscBlockTzName(), "C", "03", "A"}));
            data.setTwinDestinationTzPosParts(new PositionParts(new String[]{data.getDestinationAscBlockTzName(), "C", "03", "A"}));
        }

        return data;
    }

    /**
     * Four stages for each of the two jobs: unordered entered, lifted, order completed, and the
     * WorkAssignment completion update used as acknowledgement. All eight values are returned by
     * getCheckListItemValues.
     */
    protected enum CheckListItem implements ICheckListItem {
        PICK_UNORDERED_ENTERED,
        PICK_CONTAINER_LIFTED,
        PICK_ORDER_COMPLETED,
        PICK_ORDER_COMPLETED_ACK,
        GROUND_UNORDERED_ENTERED,
        GROUND_CONTAINER_LIFTED,
        GROUND_ORDER_COMPLETED,
        GROUND_ORDER_COMPLETED_ACK
    }

    //--------- overrides to customise test outcome validation/assertions -----------//
    @Override
    protected void useMuleTestComponent(@NotNull EventCallback inCallback, boolean inActivate) {
        super.useMuleTestComponent(inCallback, inActivate);

        // Runs after the base registration on every call, whatever the value of inActivate.
        TlsAssertRequests.getNewInstance();
    }

    @Override
    protected boolean shouldStartAscScheduler() {
        return false;
    }

    @Override
    protected void performTestScenario() throws Exception {
        // In serial mode the ground event waits, with limit 30, until the pick work assignment has
        // been written as completed.
        if (_serial) {
            waitForCheckListItem(CheckListItem.PICK_ORDER_COMPLETED_ACK, 30L);
        }

        // _groundJobId may be null, in which case no JobID is sent. The ground stack is either the
        // preset dynamic stack or a fixed stack built from the destination parts.
        generateUnorderedContainerEvent(_groundJobId, ContainerActionEnum.GROUNDED, _groundDynamicStack,
                                        getTestData().getDestinationTzPosParts(), getTestData().getTwinDestinationTzPosParts());

        // The ground acknowledgement is the last expected event. Its wait limit of 60 is double
        // the pick wait.
        waitForCheckListItem(CheckListItem.GROUND_ORDER_COMPLETED_ACK, 60L);
        LogUtils.forceLogAtInfo(LOGGER, "Last event detected, finalising test...");
        _timer.reportTotalInterval("End Execution Timer");
        // The checklist report is keyed by the primary unit id only.
        reportAndAssertCheckList(getTestData().getUnitId());
    }

    @Override
    protected void evaluateEventChecklist(final MuleMessage inMessage) throws BizViolation {
        // Every message delivered to this callback must carry a BaseBusEvent payload, or the cast
        // fails.
        BaseBusEvent inEvent = (BaseBusEvent) inMessage.getPayload();
        LOGGER.debug("Evaluate->" + inEvent);
        // ASC and AHT unordered-entered events count only when the work assignment status is
        // COMPLETED. Job ids that are still null are adopted here before matching.
        if (BusEventTypeEnum.ECI_ASC_UNORDERED_ENTERED.getName().equals(inEvent.getEventType()) ||
            BusEventTypeEnum.ECI_AHT_UNORDERED_ENTERED.getName().equals(inEvent.getEventType())) {
            WaStatusEnum waStatus = (WaStatusEnum) inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM);
            if (WaStatusEnum.COMPLETED.equals(waStatus)) {
                String eciId = (String) inEvent.getFieldValue(EciBizMetafield.ECI_COMMAND_IDENTIFIER);
                if (_pickJobId == null && !isCheckListItemMarked(CheckListItem.PICK_UNORDERED_ENTERED)) {
                    _pickJobId = eciId;
                } else if (_groundJobId == null && isCheckListItemMarked(CheckListItem.PICK_UNORDERED_ENTERED)) {
                    _groundJobId = eciId;
                }

                // The match is a substring test on the ECI command identifier, so any identifier
                // containing "JOB01" matches the pick.
                if (eciId.contains(_pickJobId) && !isCheckListItemMarked(CheckListItem.PICK_UNORDERED_ENTERED)) {
                    markCheckListItem(CheckListItem.PICK_UNORDERED_ENTERED);
                } else if (eciId.contains(_groundJobId)) {
                    markCheckListItem(CheckListItem.GROUND_UNORDERED_ENTERED);
                }
            }
        } else if (BusEventTypeEnum.ECI_ASC_CONTAINER_LIFTED.getName().equals(inEvent.getEventType()) ||
                   BusEventTypeEnum.ECI_ASH_CONTAINER_LIFTED.getName().equals(inEvent.getEventType())) {
            // Lifted events carry no job id, so the work assignment gkey is resolved to its
            // identifier through getWaJobId.
            String eciId = getWaJobId((Long) inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_GKEY));
            if (eciId.contains(_pickJobId) && !isCheckListItemMarked(CheckListItem.PICK_CONTAINER_LIFTED)) {
                markCheckListItem(CheckListItem.PICK_CONTAINER_LIFTED);
            } else if (eciId.contains(_groundJobId)) {
                markCheckListItem(CheckListItem.GROUND_CONTAINER_LIFTED);
            }
            // The gkey is overwritten on every lifted event, so checkWorkAssignment later checks
            // the work assignment of the last lift received.
            getTestData().setCarryWaGkey(inEvent.getEntityPrimaryKey());
        } else if (BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED.getName().equals(inEvent.getEventType()) ||
                   BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED.getName().equals(inEvent.getEventType())) {
            // ASC and AGV order-completed events are matched through the same gkey lookup.
            String eciId = getWaJobId((Long) inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_GKEY));
            if (eciId.contains(_pickJobId) && !isCheckListItemMarked(CheckListItem.PICK_ORDER_COMPLETED)) {
                markCheckListItem(CheckListItem.PICK_ORDER_COMPLETED);
            } else if (eciId.contains(_groundJobId)) {
                markCheckListItem(CheckListItem.GROUND_ORDER_COMPLETED);
            }
        } else if (BusEventTypeEnum.DB_ENTITY_UPDATED.getName().equals(inEvent.getEventType())) {
            // Database updates of a WorkAssignment to COMPLETED serve as acknowledgements. They
            // are the items performTestScenario waits for.
            if ("WorkAssignment".equals(inEvent.getPrimaryEntityName())) {
                WaStatusEnum waStatus = (WaStatusEnum) inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM);
                if (WaStatusEnum.COMPLETED.equals(waStatus)) {
                    String eciId = getWaJobId((Long) inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_GKEY));
                    if (eciId.contains(_pickJobId) && !isCheckListItemMarked(CheckListItem.PICK_ORDER_COMPLETED_ACK)) {
                        markCheckListItem(CheckListItem.PICK_ORDER_COMPLETED_ACK);
                    } else if (eciId.contains(_groundJobId)) {
                        markCheckListItem(CheckListItem.GROUND_ORDER_COMPLETED_ACK);
                    }
                }
            }
        }
    }

    @Override
    protected ICheckListItem[] getCheckListItemValues() {
        return CheckListItem.values();
    }

    @Override
    protected void verifyTestOutcome() throws BizViolation {
        // Checks that the carry work assignment completed, then that the unit moved.
        checkWorkAssignment();
        checkUfv();
    }

    //--------- UTILITIES -----------//
    private void generateUnorderedContainerEvent(@Nullable final String inJobId,
                                                 @NotNull final ContainerActionEnum inAction,
                                                 @Nullable final StackBase inStack,
                                                 @NotNull final PositionParts inPositionParts,
                                                 @NotNull final PositionParts inTwinPositionParts) {
        final TlsUnorderedJobTestData data = getTestData();
        // The carry CHE uses the transfer-zone block name. The area always comes from the origin
        // names, also for ground events; in getLocalTestData the origin and destination blocks are
        // both W09.
        final String originPos = _cheName.equals(data.getFetchCheName()) ?
                                 data.getOriginAscBlockName() : data.getOriginAscBlockTzName();
        StackBase stack = inStack != null ? inStack : createFixedStack(originPos, inPositionParts);
        // The twin slot is built from a fixed stack of the twin parts in the same area. The
        // publish call returning false fails the test.
        assertTrue("ContainerEvent was not published",
                   TlsControlTestUtils.publishPayloadToTlsEmulationSendFlow(
                           createContainerEvent(inAction,
                                                inJobId,
                                                _cheName,
                                                data.getUnitId(),
                                                createSlotPosition(stack, inPositionParts),
                                                data.getTwinUnitId(),
                                                createSlotPosition(createFixedStack(originPos, inTwinPositionParts), inTwinPositionParts))));
    }

    @NotNull
    public static ContainerEvent createContainerEvent(@Nullable final ContainerActionEnum inAction,
                                                      @Nullable final String inJobId,
                                                      @Nullable final String inCheId,
                                                      @Nullable final String inUnitId,
                                                      @Nullable final PositionBase inPosBase,
                                                      @Nullable final String inTwinUnitId,
                                                      @Nullable final PositionBase inTwinPosBase) {
        // The unit id fills both the container ID and the Name. Whether the event is single or
        // twin depends only on inTwinUnitId.
        ContainerEvent ctrEvent = new ContainerEvent();

        ctrEvent.setTimestamp(BaseTlsTransformerUtils.getTimestamp());
        // A null job id leaves JobID unset; the unordered tests rely on this to send anonymous
        // jobs.
        if (inJobId != null) {
            JobIdentification jobId = new JobIdentification();
            jobId.setValue(inJobId);
            ctrEvent.setJobID(jobId);
        }
        ctrEvent.setCHEID(inCheId);
        ctrEvent.setAction(inAction);

        Container ctr = new Container();
        ContainerID ctrID = new ContainerID();
        ctrID.setID(inUnitId);
        ctr.setID(ctrID);
        ContainerName ctrName = new ContainerName();
        ctrName.setName(inUnitId);
        ctr.setName(ctrName);

        Container twinCtr = null;
        if (inTwinUnitId != null) {
            twinCtr = new Container();
            ContainerID twinCtrID = new ContainerID();
            twinCtrID.setID(inTwinUnitId);
            twinCtr.setID(twinCtrID);
            ContainerName twinCtrName = new ContainerName();
            twinCtrName.setName(inTwinUnitId);
            twinCtr.setName(twinCtrName);
        }

        // When there is no twin unit, inTwinPosBase is ignored and a SingleContainer is sent.
        if (twinCtr == null) {
            SingleContainer single = new SingleContainer();
            single.setContainer(ctr);
            single.setLocation(inPosBase);
            ctrEvent.setContainerInformation(single);
        } else {
            TwinComposition twin = new TwinComposition();
            twin.setContainer1(ctr);
            twin.setContainer1Location(inPosBase);
            twin.setContainer2(twinCtr);
            twin.setContainer2Location(inTwinPosBase);
            ctrEvent.setContainerInformation(twin);
        }

        return ctrEvent;
    }

    @Nullable
    public static PositionBase createSlotPosition(@NotNull StackBase inStack,
                                                  @Nullable PositionParts inPosParts) {
        // Null parts give a null position. Only part 3, the tier, goes into the slot, and the door
        // orientation is always DOOR_DIR.
        if (inPosParts == null) {
            return null;
        }
        final SlotPosition slotPos = new SlotPosition();
        slotPos.setStack(inStack);
        slotPos.setTier(inPosParts.getPart(3));
        slotPos.setDoorOrientation(DOOR_DIR);
        return slotPos;
    }

    @Nullable
    public static FixedStack createFixedStack(@Nullable String inAscBlock, @Nullable PositionParts inPosParts) {
        // Null parts give a null stack, and a null block leaves the area unset. For example, W09,
        // C, 01, A gives lane C and bay 01.
        if (inPosParts == null) {
            return null;
        }

        FixedStack stack = new FixedStack();
        if (inAscBlock != null) {
            stack.setAreaID(inAscBlock);
        }
        stack.setBayID(inPosParts.getPart(2));
        stack.setLaneID(inPosParts.getPart(1));

        return stack;
    }

    @Nullable
    public static DynamicStack createDynamicStack(@Nullable String inBlock,
                                                  @Nullable PositionParts inPosParts,
                                                  @Nullable long inOffset) {
        // Unlike a fixed stack, no bay is set here: the position within the lane comes from the
        // offset, and the area is set even when null.
        if (inPosParts == null) {
            return null;
        }

        DynamicStack stack = new DynamicStack();
        stack.setAreaID(inBlock);
        stack.setLaneID(inPosParts.getPart(1));
        stack.setOffset(inOffset);

        return stack;
    }

    private String getWaJobId(final long inWaGkey) {
        // throwIfError makes errors inside the callable propagate. The gkey parameter is a
        // primitive long, so the Long read from the event is unboxed and must be present.
        return (String) new PersistenceTemplate(getEciUserContext()).throwIfError().invokeCallable(() -> {
            WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
            assertNotNull("WorkAssignment not found", wa);
            return wa.getWorkassignmentIdentifier();
        }).getResult();
    }

    /**
     * Opens its own ECI session. It reads the gkey recorded at the last lifted event and requires
     * status COMPLETED.
     */
    private void checkWorkAssignment() {
        BasicInterBlockJobTestData data = getTestData();
        startHibernateWithEciUser();
        Long waGkey = (Long) data.getCarryWaGkey();
        WorkAssignment wa = WorkAssignment.hydrate(waGkey);
        assertNotNull("WorkAssignment not found", wa);
        assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());
        endHibernate();
    }

    private void checkUfv() throws BizViolation {
        TlsUnorderedJobTestData data = getTestData();

        startHibernateWithEciUser();
        UnitFinder uf = (UnitFinder) Roastery.getBean("unitFinder");
        // The unit visit is looked up by unit id digits through the unitFinder bean, and the
        // primary key is hydrated only when found.
        SearchResults result = uf.findUfvByDigits(data.getUnitId(), true, true);
        Serializable ufvGkey = result.getFoundPrimaryKey();
        UnitFacilityVisit ufv = null;
        if (ufvGkey != null) {
            ufv = UnitFacilityVisit.hydrate(ufvGkey);
        }
        assertNotNull("UnitFacilityVisit not found", ufv);
        // Compares only the slot part, for example "W09C01.A" in the default data or "QCA" in the
        // back-reach ground test.
        assertEquals("last position updated to destination", data.getDestination(), ufv.getUfvLastKnownPosition().getPosSlot());
        if (_cheName.equals(getTestData().getCarryCheName())) {
            // For the shuttle, the expected door direction is DOOR_DIR (WEST) converted to a
            // compass value and back to a door direction.
            assertEquals("door direction for shuttle should change",
                         TlsCompassDirectionUtil.convertCompass2DoorDirection(TlsCompassDirectionUtil.convertOrientation2Compass(DOOR_DIR)),
                         ufv.getUfvDoorDirection());
        } else {
            assertEquals("door direction for ASC unchanged", DoorDirectionEnum.NORTH, ufv.getUfvDoorDirection());
        }

        // In twin mode the second unit is looked up separately and must end at the twin
        // destination slot.
        if (_twin) {
            UnitFinder twinUnitFinder = (UnitFinder) Roastery.getBean("unitFinder");
            SearchResults twinResult = twinUnitFinder.findUfvByDigits(data.getTwinUnitId(), true, true);
            Serializable twinUfvGkey = twinResult.getFoundPrimaryKey();
            UnitFacilityVisit twinUfv = null;
            if (twinUfvGkey != null) {
                twinUfv = UnitFacilityVisit.hydrate(twinUfvGkey);
            }
            assertNotNull("Twin-UnitFacilityVisit not found", twinUfv);
            assertEquals("Twin last position updated to destination", data.getTwinDestination(), twinUfv.getUfvLastKnownPosition().getPosSlot());
        }

        endHibernate();
    }

    //--------- test member variables -----------//
    private boolean _twin = false;
    /**
     * True makes performTestScenario wait for the pick acknowledgement before grounding.
     */
    private boolean _serial = true;
    /**
     * Null means the id is adopted from the first completed unordered-entered event.
     */
    private String _pickJobId = null;
    private String _groundJobId = null;
    private String _cheName = null;
    /**
     * Null means the ground event uses a fixed stack built from the destination parts.
     */
    private StackBase _groundDynamicStack = null;

    //--------- constants -----------//
    private static final String BACKREACH = "QCA";
    private static final String PICK_JOBID = "JOB01";
    private static final String GROUND_JOBID = "JOB02";
    /**
     * The door orientation of every generated slot, and the base of the shuttle door-direction
     * assertion in checkUfv.
     */
    private static final CardinalDirectionEnum DOOR_DIR = CardinalDirectionEnum.WEST;

    //--------- logger -----------//
    private static final Logger LOGGER = Logger.getLogger(TlsUnorderedJobExecutionSaTestSuite.class);

}
