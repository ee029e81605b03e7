/*
 * Drives ContainerEventGenerator with inbound ContainerEvent messages built by
 * DtlsInboundTestMessageFactory, then checks which bus events come out. Each test loads a test
 * data set and resets the yard, equipment, moves and units inside a yard session. It may then
 * dispatch work or link unit references before calling assertEventGeneration with a message and
 * zero or more expected MockBusEvents. The scenarios cover lifted and grounded events at fixed
 * stacks, QC slots and truck chassis, lifts of containers known only by reference, identification
 * requests for ADDED containers, and a license check. State carries from step to step within a
 * test: dispatched work assignments, linked references, the shared _data field and mutated
 * Container objects. So the steps of each test must run in the order written.
 */
package com.talbero.control.esb.dtls.transformers.inbound;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.beans.dtls.CardinalDirectionEnum;
import com.talbero.control.beans.dtls.Container;
import com.talbero.control.beans.dtls.ContainerActionEnum;
import com.talbero.control.beans.dtls.ContainerEvent;
import com.talbero.control.beans.dtls.NoPosition;
import com.talbero.control.beans.dtls.PositionBase;
import com.talbero.control.business.dtls.DtlsControlTestUtils;
import com.talbero.control.data.BaseTwinCntrMoveTestData;
import com.talbero.control.data.dtls.DtlsTruckDeliveryTestData;
import com.talbero.control.data.dtls.DtlsTruckReceivalTestData;
import com.talbero.control.data.dtls.DtlsTwinVesselDischargeTestData;
import com.talbero.control.data.dtls.DtlsTwinVesselLoadTestData;
import com.talbero.control.data.dtls.DtlsTwinYardMoveTestData;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.esb.dtls.DtlsEventBusMessageGeneratorTestBase;
import com.talbero.control.esb.dtls.DtlsInboundTestMessageFactory;
import com.talbero.control.esb.dtls.transformers.DtlsCompassDirectionUtil;
import com.talbero.control.eventbus.MockBusEvent;
import com.talbero.control.util.MetafieldValuePair;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.inventory.InvField;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.security.license.LicensingTestUtils;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Tests the ASH bus event generation logic that is executed on receipt of an inbound ContainerEvent message.
 */
public class ContainerEventGeneratorSaTestSuite extends DtlsEventBusMessageGeneratorTestBase {

    /**
     * Builds the suite for one named test case, handing the name to the base class.
     */
    public ContainerEventGeneratorSaTestSuite(@NotNull final String inTestName) {
        super(inTestName);
        Logger.getLogger(ContainerEventGenerator.class.getPackage().getClass()).setLevel(Level.DEBUG);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // Binds ContainerEvent messages to a new ContainerEventGenerator after the base setup has
        // run, so every assertEventGeneration call in these tests sends its message through that
        // generator; each test gets a fresh generator.
        registerEventGenerator(ContainerEvent.class, new ContainerEventGenerator());
    }

    /**
     * Tests event generation for a ContainerEvent message received at a fixed stack position.
     */
    public void testContainerEventAtFixedStack() {
        // Loads the twin yard move data set into the shared _data field, which the fixed-stack
        // helper reads for the CHE name, the unit ids and the carry work assignment key.
        _data = DtlsTwinYardMoveTestData.getTestData();
        // Setup runs inside a yard session before any message is sent; purging moves and history
        // ensures the helper's first step finds no dispatched work instruction.
        sessionForYard1111().invokeRunnable(() -> {
            _data.initYardAndChes();
            _data.purgeMovesAndHistory();
            _data.initUnits();
        }).throwIfError();

        // First pass sends PICKED messages at the origin stack slots and expects lifted events
        // with the lift time field; each ECI string is what the matching position parts should
        // resolve to.
        doTestPickedOrGroundedAtFixedStack(
                ContainerActionEnum.PICKED,
                BusEventTypeEnum.ECI_ASH_CONTAINER_LIFTED,
                EciBizMetafield.ECI_LIFT_TIME,
                "YARD.A.002.003.1",
                DtlsTwinYardMoveTestData.ORIGIN_FIXED_STACK_POS_1_PARTS,
                "YARD.A.002.005.1",
                DtlsTwinYardMoveTestData.ORIGIN_FIXED_STACK_POS_2_PARTS);

        // Only moves, history and units are reset before the second pass: the helper dispatches a
        // twinned carry work instruction, and its first step expects none to exist yet, so the
        // first pass's dispatch must be purged while the yard and equipment are kept.
        sessionForYard1111().invokeRunnable(() -> {
            _data.purgeMovesAndHistory();
            _data.initUnits();
        }).throwIfError();

        // Second pass repeats every case with GROUNDED messages at the destination stack slots and
        // expects grounded events carrying the set time field instead.
        doTestPickedOrGroundedAtFixedStack(
                ContainerActionEnum.GROUNDED,
                BusEventTypeEnum.ECI_ASH_CONTAINER_GROUNDED,
                EciBizMetafield.ECI_SET_TIME,
                "YARD.A.003.005.1",
                DtlsTwinYardMoveTestData.DEST_FIXED_STACK_POS_1_PARTS,
                "YARD.A.003.007.1",
                DtlsTwinYardMoveTestData.DEST_FIXED_STACK_POS_2_PARTS);
    }

    /**
     * Runs one fixed-stack scenario in a fixed order: a message before any dispatch, then a
     * twinned carry dispatch, then valid one-unit and two-unit messages, then malformed ones.
     * Where a call passes no MockBusEvent, the generator must emit nothing. Cases 2.4 to 7 each
     * break one input: unresolvable position parts, a lane instead of a stack slot, no position,
     * an unknown CHE, an unknown ISO id, or an unmatched reference. Requires _data loaded and
     * initialised with no work yet dispatched.
     */
    private void doTestPickedOrGroundedAtFixedStack(final ContainerActionEnum inContainerAction,
                                                    final BusEventTypeEnum inExpectedBusEventTypeEnum,
                                                    final MetafieldId inTimestampField,
                                                    final String inEciPos1,
                                                    final String[] inPos1Parts,
                                                    final String inEciPos2,
                                                    final String[] inPos2Parts) {

        // 1. container event with single unit encounters 1st stack position: no WI dispatched yet, so event dropped
        assertEventGeneration(
                DtlsInboundTestMessageFactory.createContainerEvent(
                        inContainerAction,
                        _data.getCarryCheName(),
                        DtlsInboundTestMessageFactory.createContainerWithIsoId(_data.getUnit1Id()),
                        DtlsInboundTestMessageFactory.createFixedStackSlotPosition(inPos1Parts, CardinalDirectionEnum.SOUTH)));

        // 2. dispatch a twinned carry WI for both units
        final AtomicLong waGkey = new AtomicLong();
        // Dispatching here makes the later messages find a work assignment, which step 1 lacked;
        // the key is read in the same session.
        sessionForYard1111().invokeRunnable(() -> {
            _data.dispatchTwinnedCarryWi();
            // The key is unboxed from a Long cast, so getCarryWaGkey must return non-null here or
            // set throws; AtomicLong is only a mutable holder, since the lambda may capture only
            // effectively final locals.
            waGkey.set((Long) _data.getCarryWaGkey());
        }).throwIfError();
        // The timestamp field must appear on every expected event, but it is paired with a marker
        // value because the test cannot know the time the generator records.
        final MetafieldValuePair mfLiftTimestamp = new MetafieldValuePair(inTimestampField, "<<ignore-field-value>>");
        // Every event in this helper names the single twinned carry work assignment, so both units
        // share this one key.
        final MetafieldValuePair mfWaGkey = new MetafieldValuePair(ArgoField.WORKASSIGNMENT_GKEY, waGkey.longValue());
        // The CHE is expected back under its short-name field, equal to the CHE name sent in the
        // message.
        final MetafieldValuePair mfCheId = new MetafieldValuePair(ArgoField.CHE_SHORT_NAME, _data.getCarryCheName());
        // Unit 1 always fills the first container fields; its position pair is built inline per
        // case because a direction letter is appended: inEciPos1 "YARD.A.002.003.1" sent with
        // SOUTH is expected as "YARD.A.002.003.1.S", and NORTH, EAST and WEST give .N, .E and .W.
        final MetafieldValuePair mfUnit1Id = new MetafieldValuePair(EciBizMetafield.ECI_AHT_CTR1_ID, _data.getUnit1Id());
        // Unit 2 fields appear only when the message carries a second container, with UNKNOWN
        // giving a .U suffix; case 2.3 expects a twin-composition message to yield the same
        // two-unit event as the plain message in 2.2.
        final MetafieldValuePair mfUnit2Id = new MetafieldValuePair(EciBizMetafield.ECI_AHT_CTR2_ID, _data.getUnit2Id());
        final MetafieldValuePair mfPos2 = new MetafieldValuePair(EciBizMetafield.ECI_AHT_CTR2_ECI_POSITION, inEciPos2);

        // 2.1 only unit 1 encountered at first stack position: bus event issued without 2nd unit or position
        assertEventGeneration(
                DtlsInboundTestMessageFactory.createContainerEvent(
                        inContainerAction,
                        _data.getCarryCheName(),
                        DtlsInboundTestMessageFactory.createContainerWithIsoId(_data.getUnit1Id()),
                        DtlsInboundTestMessageFactory.createFixedStackSlotPosition(inPos1Parts, CardinalDirectionEnum.SOUTH)),
                new MockBusEvent(
                        inExpectedBusEventTypeEnum,
                        "WorkAssignment",
                        mfWaGkey,
                        mfLiftTimestamp,
                        mfCheId,
                        mfUnit1Id,
                        new MetafieldValuePair(EciBizMetafield.ECI_AHT_CTR1_ECI_POSITION, inEciPos1 + ".S")));

        // 2.2 both units encountered at first stack position: bus event issued with 2nd unit included
        assertEventGeneration(
                DtlsInboundTestMessageFactory.createContainerEvent(
                        inContainerAction,
                        _data.getCarryCheName(),
                        DtlsInboundTestMessageFactory.createContainerWithIsoId(_data.getUnit1Id()),
                        DtlsInboundTestMessageFactory.createFixedStackSlotPosition(inPos1Parts, CardinalDirectionEnum.NORTH),
                        DtlsInboundTestMessageFactory.createContainerWithIsoId(_data.getUnit2Id()),
                        DtlsInboundTestMessageFactory.createFixedStackSlotPosition(inPos2Parts, CardinalDirectionEnum.UNKNOWN)),
                new MockBusEvent(
                        inExpectedBusEventTypeEnum,
                        "WorkAssignment",
                        mfWaGkey,
                        mfLiftTimestamp,
                        mfCheId,
                        mfUnit1Id,
                        mfUnit2Id,
                        new MetafieldValuePair(EciBizMetafield.ECI_AHT_CTR1_ECI_POSITION, inEciPos1 + ".N"),
                        new MetafieldValuePair(EciBizMetafield.ECI_AHT_CTR2_ECI_POSITION, inEciPos2 + ".U")));

        // 2.3 both units encountered at first stack position: bus event issued with 2nd unit included (event generated from twin composition, not this activity message...)
        assertEventGeneration(
                DtlsInboundTestMessageFactory.createTwinCompositionContainerEvent(
                        inContainerAction,
                        _data.getCarryCheName(),
                        DtlsInboundTestMessageFactory.createContainerWithIsoId(_data.getUnit1Id()),
                        DtlsInboundTestMessageFactory.createFixedStackSlotPosition(inPos1Parts, CardinalDirectionEnum.EAST),
                        DtlsInboundTestMessageFactory.createContainerWithIsoId(_data.getUnit2Id()),
                        DtlsInboundTestMessageFactory.createFixedStackSlotPosition(inPos2Parts, CardinalDirectionEnum.WEST)),
                new MockBusEvent(
                        inExpectedBusEventTypeEnum,
                        "WorkAssignment",
                        mfWaGkey,
                        mfLiftTimestamp,
                        mfCheId,
                        mfUnit1Id,
                        mfUnit2Id,
                        new MetafieldValuePair(EciBizMetafield.ECI_AHT_CTR1_ECI_POSITION, inEciPos1 + ".E"),
                        new MetafieldValuePair(EciBizMetafield.ECI_AHT_CTR2_ECI_POSITION, inEciPos2 + ".W")));

        // 2.4 TOS cannot determine ECI position #1 from fixed stack position #1: event dropped
        assertEventGeneration(
                DtlsInboundTestMessageFactory.createContainerEvent(
                        inContainerAction,
                        _data.getCarryCheName(),
                        DtlsInboundTestMessageFactory.createContainerWithIsoId(_data.getUnit1Id()),
                        DtlsInboundTestMessageFactory.createFixedStackSlotPosition(TEST_TLS_INVALID_POS_FIELDS, CardinalDirectionEnum.SOUTH)));

        // 3. first fixed stack position is a lane (invalid at this level): event dropped
        assertEventGeneration(
                DtlsInboundTestMessageFactory.createContainerEvent(
                        inContainerAction,
                        _data.getCarryCheName(),
                        DtlsInboundTestMessageFactory.createContainerWithIsoId(_data.getUnit1Id()),
                        DtlsInboundTestMessageFactory.createFixedLaneSlotPosition(inPos1Parts, CardinalDirectionEnum.SOUTH)));

        // 4. first fixed stack position is empty (no position): event dropped
        assertEventGeneration(
                DtlsInboundTestMessageFactory.createContainerEvent(
                        inContainerAction,
                        _data.getCarryCheName(),
                        DtlsInboundTestMessageFactory.createContainerWithIsoId(_data.getUnit1Id()),
                        new NoPosition()));

        // 5. bad che ID on container activity message: event dropped
        assertEventGeneration(
                DtlsInboundTestMessageFactory.createContainerEvent(
                        inContainerAction,
                        NO_SUCH_CHE,
                        DtlsInboundTestMessageFactory.createContainerWithIsoId(_data.getUnit1Id()),
                        DtlsInboundTestMessageFactory.createFixedStackSlotPosition(TEST_TLS_INVALID_POS_FIELDS, CardinalDirectionEnum.SOUTH)));

        // 6. bad container id on first unit (empty first slot): event dropped
        assertEventGeneration(
                DtlsInboundTestMessageFactory.createContainerEvent(
                        inContainerAction,
                        _data.getCarryCheName(),
                        DtlsInboundTestMessageFactory.createContainerWithIsoId(NO_SUCH_CNTR),
                        DtlsInboundTestMessageFactory.createFixedStackSlotPosition(inPos1Parts, CardinalDirectionEnum.SOUTH)));

        // 7. unknown container reference on first unit: event dropped
        assertEventGeneration(
                DtlsInboundTestMessageFactory.createContainerEvent(
                        inContainerAction,
                        _data.getCarryCheName(),
                        DtlsInboundTestMessageFactory.createContainerWithGuid(CNTR_REF_ID),
                        DtlsInboundTestMessageFactory.createFixedStackSlotPosition(inPos1Parts, CardinalDirectionEnum.SOUTH)));
    }

    /**
     * Tests event generation for a ContainerEvent message received at a QC slot position.
     */
    public void testContainerEventAtQCPos() {
        // Loads the twin vessel load data set, whose QC transfer point parts are passed to the QC
        // helper in both passes.
        _data = DtlsTwinVesselLoadTestData.getTestData();
        // Same reset as the fixed-stack test, so the QC helper starts with no dispatched work.
        sessionForYard1111().invokeRunnable(() -> {
            _data.initYardAndChes();
            _data.purgeMovesAndHistory();
            _data.initUnits();
        }).throwIfError();

        // Both expected ECI strings are the same lane string here, so unlike the fixed-stack test
        // the two units' expected positions are identical.
        doTestPickedOrGroundedAtQCSlotPos(
                ContainerActionEnum.PICKED,
                BusEventTypeEnum.ECI_ASH_CONTAINER_LIFTED,
                EciBizMetafield.ECI_LIFT_TIME,
                "QCLANE.QC101.1.A",
                DtlsTwinVesselLoadTestData.QC_TP_1_PARTS,
                "QCLANE.QC101.1.A",
                DtlsTwinVesselLoadTestData.QC_TP_2_PARTS);

        // The QC helper also dispatches a carry instruction and expects none in its first step, so
        // the first pass's work must be purged before the GROUNDED pass.
        sessionForYard1111().invokeRunnable(() -> {
            _data.purgeMovesAndHistory();
            _data.initUnits();
        }).throwIfError();

        // GROUNDED pass over the same QC transfer points, expecting grounded events with the set
        // time field.
        doTestPickedOrGroundedAtQCSlotPos(
                ContainerActionEnum.GROUNDED,
                BusEventTypeEnum.ECI_ASH_CONTAINER_GROUNDED,
                EciBizMetafield.ECI_SET_TIME,
                "QCLANE.QC101.1.A",
                DtlsTwinVesselLoadTestData.QC_TP_1_PARTS,
                "QCLANE.QC101.1.A",
                DtlsTwinVesselLoadTestData.QC_TP_2_PARTS);
    }

    /**
     * Same step order as the fixed-stack helper, but positions are QC slot positions. Invalid
     * cases are a plain QC position in place of a slot, no position, an unknown CHE and an unknown
     * ISO id, and each must produce no event.
     */
    private void doTestPickedOrGroundedAtQCSlotPos(final ContainerActionEnum inContainerAction,
                                                   final BusEventTypeEnum inExpectedBusEventTypeEnum,
                                                   final MetafieldId inTimestampField,
                                                   final String inEciPos1,
                                                   final String[] inPos1Parts,
                                                   final String inEciPos2,
                                                   final String[] inPos2Parts) {

        // 1. container event with single unit encounters 1st QC slot position: no WI dispatched yet, so event dropped
        assertEventGeneration(
                DtlsInboundTestMessageFactory.createContainerEvent(
                        inContainerAction,
                        _data.getCarryCheName(),
                        DtlsInboundTestMessageFactory.createContainerWithIsoId(_data.getUnit1Id()),
                        DtlsInboundTestMessageFactory.createQCSlotPosition(inPos1Parts, CardinalDirectionEnum.SOUTH)));

        // 2. dispatch a twinned carry WI for both units
        final AtomicLong waGkey = new AtomicLong();
        // The twinned carry dispatch makes the later valid messages match a work assignment.
        sessionForYard1111().invokeRunnable(() -> {
            _data.dispatchTwinnedCarryWi();
            // Unboxing the Long cast requires a non-null key; the AtomicLong carries it out of the
            // lambda.
            waGkey.set((Long) _data.getCarryWaGkey());
        }).throwIfError();
        // The marker value stands in the timestamp field because the generated time cannot be
        // known in advance.
        final MetafieldValuePair mfLiftTimestamp = new MetafieldValuePair(inTimestampField, "<<ignore-field-value>>");
        final MetafieldValuePair mfWaGkey = new MetafieldValuePair(ArgoField.WORKASSIGNMENT_GKEY, waGkey.longValue());
        final MetafieldValuePair mfCheId = new MetafieldValuePair(ArgoField.CHE_SHORT_NAME, _data.getCarryCheName());
        final MetafieldValuePair mfUnit1Id = new MetafieldValuePair(EciBizMetafield.ECI_AHT_CTR1_ID, _data.getUnit1Id());
        // Unlike the fixed-stack helper, the expected ECI position carries no direction letter,
        // even though SOUTH, UNKNOWN, EAST and WEST are sent; the expected value does not change
        // with the direction.
        final MetafieldValuePair mfPos1 = new MetafieldValuePair(EciBizMetafield.ECI_AHT_CTR1_ECI_POSITION, inEciPos1);
        final MetafieldValuePair mfUnit2Id = new MetafieldValuePair(EciBizMetafield.ECI_AHT_CTR2_ID, _data.getUnit2Id());
        // Unit 2 fields are expected only in the two-unit cases, where a twin-composition message
        // is expected to give the same event as the plain one.
        final MetafieldValuePair mfPos2 = new MetafieldValuePair(EciBizMetafield.ECI_AHT_CTR2_ECI_POSITION, inEciPos2);

        // 2.1 only unit 1 encountered at first QC slot position: bus event issued without 2nd unit or position
        assertEventGeneration(
                DtlsInboundTestMessageFactory.createContainerEvent(
                        inContainerAction,
                        _data.getCarryCheName(),
                        DtlsInboundTestMessageFactory.createContainerWithIsoId(_data.getUnit1Id()),
                        DtlsInboundTestMessageFactory.createQCSlotPosition(inPos1Parts, CardinalDirectionEnum.SOUTH)),
                new MockBusEvent(
                        inExpectedBusEventTypeEnum,
                        "WorkAssignment",
                        mfWaGkey,
                        mfLiftTimestamp,
                        mfCheId,
                        mfUnit1Id,
                        mfPos1));

        // 2.2 both units encountered: bus event issued with 2nd unit included
        assertEventGeneration(
                DtlsInboundTestMessageFactory.createContainerEvent(
                        inContainerAction,
                        _data.getCarryCheName(),
                        DtlsInboundTestMessageFactory.createContainerWithIsoId(_data.getUnit1Id()),
                        DtlsInboundTestMessageFactory.createQCSlotPosition(inPos1Parts, CardinalDirectionEnum.SOUTH),
                        DtlsInboundTestMessageFactory.createContainerWithIsoId(_data.getUnit2Id()),
                        DtlsInboundTestMessageFactory.createQCSlotPosition(inPos2Parts, CardinalDirectionEnum.UNKNOWN)),
                new MockBusEvent(
                        inExpectedBusEventTypeEnum,
                        "WorkAssignment",
                        mfWaGkey,
                        mfLiftTimestamp,
                        mfCheId,
                        mfUnit1Id,
                        mfPos1,
                        mfUnit2Id,
                        mfPos2));

        // 2.3 both units encountered: bus event issued with 2nd unit included (event generated from twin composition, not this activity message...)
        assertEventGeneration(
                DtlsInboundTestMessageFactory.createTwinCompositionContainerEvent(
                        inContainerAction,
                        _data.getCarryCheName(),
                        DtlsInboundTestMessageFactory.createContainerWithIsoId(_data.getUnit1Id()),
                        DtlsInboundTestMessageFactory.createQCSlotPosition(inPos1Parts, CardinalDirectionEnum.EAST),
                        DtlsInboundTestMessageFactory.createContainerWithIsoId(_data.getUnit2Id()),
                        DtlsInboundTestMessageFactory.createQCSlotPosition(inPos2Parts, CardinalDirectionEnum.WEST)),
                new MockBusEvent(
                        inExpectedBusEventTypeEnum,
                        "WorkAssignment",
                        mfWaGkey,
                        mfLiftTimestamp,
                        mfCheId,
                        mfUnit1Id,
                        mfPos1,
                        mfUnit2Id,
                        mfPos2));

        // 3. first position is a QC position rather than a QC slot position: event dropped
        assertEventGeneration(
                DtlsInboundTestMessageFactory.createContainerEvent(
                        inContainerAction,
                        _data.getCarryCheName(),
                        DtlsInboundTestMessageFactory.createContainerWithIsoId(_data.getUnit1Id()),
                        DtlsInboundTestMessageFactory.createQCPosition(inPos1Parts, CardinalDirectionEnum.SOUTH)));

        // 4. first position is empty (no position): event dropped
        assertEventGeneration(
                DtlsInboundTestMessageFactory.createContainerEvent(
                        inContainerAction,
                        _data.getCarryCheName(),
                        DtlsInboundTestMessageFactory.createContainerWithIsoId(_data.getUnit1Id()),
                        new NoPosition()));

        // 5. bad che ID on container activity message: event dropped
        assertEventGeneration(
                DtlsInboundTestMessageFactory.createContainerEvent(
                        inContainerAction,
                        NO_SUCH_CHE,
                        DtlsInboundTestMessageFactory.createContainerWithIsoId(_data.getUnit1Id()),
                        DtlsInboundTestMessageFactory.createQCSlotPosition(TEST_TLS_INVALID_POS_FIELDS, CardinalDirectionEnum.SOUTH)));

        // 6. bad container id on first unit (empty first slot): event dropped
        assertEventGeneration(
                DtlsInboundTestMessageFactory.createContainerEvent(
                        inContainerAction,
                        _data.getCarryCheName(),
                        DtlsInboundTestMessageFactory.createContainerWithIsoId(NO_SUCH_CNTR),
                        DtlsInboundTestMessageFactory.createQCSlotPosition(inPos1Parts, CardinalDirectionEnum.SOUTH)));
    }

    /**
     * Tests event generation for a ContainerEvent message when units are identified by Ref ID at a QC slot position.
     */
    public void testUnidentifiedContainerPickedEvent() {
        // Loads the twin vessel discharge data set; its units carry QC reference ids, which these
        // messages send through createContainerWithGuid in place of ISO ids.
        _data = DtlsTwinVesselDischargeTestData.getTestData();
        // One holder per dispatched QC assignment, filled inside the session lambda, which can't
        // assign captured locals directly.
        final AtomicLong wa1Gkey = new AtomicLong();
        final AtomicLong wa2Gkey = new AtomicLong();
        sessionForYard1111().invokeRunnable(() -> {
                _data.initYardAndChes();
                _data.purgeMovesAndHistory();
                _data.initUnits();
                // dispatchQcMove belongs to the discharge data set, so the shared field is cast;
                // the returned array must hold at least two assignments, read at index 0 and 1.
                final WorkAssignment[] qcWas = ((DtlsTwinVesselDischargeTestData) _data).dispatchQcMove();
                wa1Gkey.set(qcWas[0].getWorkassignmentGkey());
                wa2Gkey.set(qcWas[1].getWorkassignmentGkey());
            }).throwIfError();

        // 1. unknown container reference at 1st QC slot position: event dropped
        final ContainerActionEnum inContainerAction = ContainerActionEnum.PICKED;
        // Containers identified by reference yield the unidentified-lift event type, not the ASH
        // lifted type expected when containers arrive by ISO id.
        final BusEventTypeEnum inExpectedBusEventTypeEnum = BusEventTypeEnum.ECI_UNIDENTIFIED_LIFTED_BY_YARD_CHE;
        // The expected timestamp field is the set time here, even though the action is PICKED.
        final MetafieldId inTimestampField = EciBizMetafield.ECI_SET_TIME;
        final String inEciPos1 = "QCLANE.QC101.1.A";
        final String[] inPos1Parts = DtlsTwinVesselLoadTestData.QC_TP_1_PARTS;
        final String inEciPos2 = "QCLANE.QC101.1.A";
        final String[] inPos2Parts = DtlsTwinVesselLoadTestData.QC_TP_2_PARTS;

        // This step runs after the QC dispatch, so it is the unknown reference, not missing work,
        // that leaves no event.
        assertEventGeneration(
                DtlsInboundTestMessageFactory.createContainerEvent(
                        inContainerAction,
                        _data.getCarryCheName(),
                        DtlsInboundTestMessageFactory.createContainerWithGuid(NO_SUCH_CNTR),
                        DtlsInboundTestMessageFactory.createQCSlotPosition(inPos1Parts, CardinalDirectionEnum.SOUTH)));

        // 2. expected field values for the dispatched QC work assignments of unit 1 and unit 2
        final MetafieldValuePair mfLiftTimestamp = new MetafieldValuePair(inTimestampField, "<<ignore-field-value>>");
        // Which key the event names depends on which container arrives by reference, so both keys
        // are prepared.
        final MetafieldValuePair mfWa1Gkey = new MetafieldValuePair(ArgoField.WORKASSIGNMENT_GKEY, wa1Gkey.longValue());
        // In case 2.3 the event names wa2 with only reference 2, and in case 2.4 it names wa1 with
        // only reference 1; containers sent by ISO id add nothing to the reference or transaction
        // fields.
        final MetafieldValuePair mfWa2Gkey = new MetafieldValuePair(ArgoField.WORKASSIGNMENT_GKEY, wa2Gkey.longValue());
        // The CHE is expected under the ECI CHE id field here, not the CHE short-name field used
        // for ASH events.
        final MetafieldValuePair mfCheId = new MetafieldValuePair(EciBizMetafield.ECI_CHE_ID, _data.getCarryCheName());
        final MetafieldValuePair mfUnitRef1Id = new MetafieldValuePair(EciBizMetafield.ECI_UNIT_REFERENCES, _data.getOrigin1QcRefId());
        final MetafieldValuePair mfUnitRef2Id = new MetafieldValuePair(EciBizMetafield.ECI_UNIT_REFERENCES, _data.getOrigin2QcRefId());
        // When both containers arrive by reference, the references are joined with one space into
        // one value: references R1 and R2 give "R1 R2".
        final MetafieldValuePair mfUnitRef12Id = new MetafieldValuePair(EciBizMetafield.ECI_UNIT_REFERENCES, _data.getOrigin1QcRefId() + " " + _data.getOrigin2QcRefId());
        // The transaction id always carries the same value as the unit references field, including
        // the space-joined pair in case 2.2.
        final MetafieldValuePair mfTran1Id = new MetafieldValuePair(EciBizMetafield.ECI_TRANSACTION_ID, _data.getOrigin1QcRefId());
        final MetafieldValuePair mfTran2Id = new MetafieldValuePair(EciBizMetafield.ECI_TRANSACTION_ID, _data.getOrigin2QcRefId());
        final MetafieldValuePair mfTran12Id = new MetafieldValuePair(EciBizMetafield.ECI_TRANSACTION_ID, _data.getOrigin1QcRefId() + " " + _data.getOrigin2QcRefId());

        // 2.1 only unit 1 encountered at first QC slot position: bus event issued with unit 1 ref but not unit 2 ref
        assertEventGeneration(
                DtlsInboundTestMessageFactory.createContainerEvent(
                        inContainerAction,
                        _data.getCarryCheName(),
                        DtlsInboundTestMessageFactory.createContainerWithGuid(_data.getOrigin1QcRefId()),
                        DtlsInboundTestMessageFactory.createQCSlotPosition(inPos1Parts, CardinalDirectionEnum.SOUTH)),
                new MockBusEvent(
                        inExpectedBusEventTypeEnum,
                        "WorkAssignment",
                        mfWa1Gkey,
                        mfLiftTimestamp,
                        mfCheId,
                        mfUnitRef1Id,
                        mfTran1Id));

        // 2.2 both units encountered by reference: bus event issued with 2nd unit ref included
        assertEventGeneration(
                DtlsInboundTestMessageFactory.createContainerEvent(
                        inContainerAction,
                        _data.getCarryCheName(),
                        DtlsInboundTestMessageFactory.createContainerWithGuid(_data.getOrigin1QcRefId()),
                        DtlsInboundTestMessageFactory.createQCSlotPosition(inPos1Parts, CardinalDirectionEnum.SOUTH),
                        DtlsInboundTestMessageFactory.createContainerWithGuid(_data.getOrigin2QcRefId()),
                        DtlsInboundTestMessageFactory.createQCSlotPosition(inPos2Parts, CardinalDirectionEnum.SOUTH)),
                new MockBusEvent(
                        inExpectedBusEventTypeEnum,
                        "WorkAssignment",
                        mfWa1Gkey,
                        mfLiftTimestamp,
                        mfCheId,
                        mfUnitRef12Id,
                        mfTran12Id));

        // 2.3 first unit identified by id, second by reference: bus event issued with 2nd unit ref only
        assertEventGeneration(
                DtlsInboundTestMessageFactory.createContainerEvent(
                        inContainerAction,
                        _data.getCarryCheName(),
                        DtlsInboundTestMessageFactory.createContainerWithIsoId(_data.getUnit1Id()),
                        DtlsInboundTestMessageFactory.createQCSlotPosition(inPos1Parts, CardinalDirectionEnum.SOUTH),
                        DtlsInboundTestMessageFactory.createContainerWithGuid(_data.getOrigin2QcRefId()),
                        DtlsInboundTestMessageFactory.createQCSlotPosition(inPos2Parts, CardinalDirectionEnum.SOUTH)),
                new MockBusEvent(
                        inExpectedBusEventTypeEnum,
                        "WorkAssignment",
                        mfWa2Gkey,
                        mfLiftTimestamp,
                        mfCheId,
                        mfUnitRef2Id,
                        mfTran2Id));

        // 2.4 first unit identified by reference, second by id: bus event issued with 1st unit ref only
        assertEventGeneration(
                DtlsInboundTestMessageFactory.createContainerEvent(
                        inContainerAction,
                        _data.getCarryCheName(),
                        DtlsInboundTestMessageFactory.createContainerWithGuid(_data.getOrigin1QcRefId()),
                        DtlsInboundTestMessageFactory.createQCSlotPosition(inPos1Parts, CardinalDirectionEnum.SOUTH),
                        DtlsInboundTestMessageFactory.createContainerWithIsoId(_data.getUnit2Id()),
                        DtlsInboundTestMessageFactory.createQCSlotPosition(inPos2Parts, CardinalDirectionEnum.SOUTH)),
                new MockBusEvent(
                        inExpectedBusEventTypeEnum,
                        "WorkAssignment",
                        mfWa1Gkey,
                        mfLiftTimestamp,
                        mfCheId,
                        mfUnitRef1Id,
                        mfTran1Id));

        // 2.5 bus event still issued after the QC work assignment has been completed
        sessionForYard1111().invokeRunnable(() -> {
            // Loads the first QC assignment by key so that its status can be set to COMPLETED
            // within the session.
            final WorkAssignment qcWa = WorkAssignment.hydrate(wa1Gkey.get());
            qcWa.setWorkassignmentStatusEnum(WaStatusEnum.COMPLETED);
        }).throwIfError();

        // After completion the same message is still expected to produce the event naming wa1's
        // key, so completed assignments remain matchable.
        assertEventGeneration(
                DtlsInboundTestMessageFactory.createContainerEvent(
                        inContainerAction,
                        _data.getCarryCheName(),
                        DtlsInboundTestMessageFactory.createContainerWithGuid(_data.getOrigin1QcRefId()),
                        DtlsInboundTestMessageFactory.createQCSlotPosition(inPos1Parts, CardinalDirectionEnum.SOUTH)),
                new MockBusEvent(
                        inExpectedBusEventTypeEnum,
                        "WorkAssignment",
                        mfWa1Gkey,
                        mfLiftTimestamp,
                        mfCheId,
                        mfUnitRef1Id,
                        mfTran1Id));
    }

    /**
     * Tests event generation for a ContainerEvent message detected at a Chassis position
     */
    public void testContainerEventPickedFromTruck() {
        // Truck receival data is held in a local, not in _data, because no helper is used here.
        final DtlsTruckReceivalTestData data = DtlsTruckReceivalTestData.getTestData();
        sessionForYard1111().invokeRunnable(() -> {
                    data.purgeMovesAndHistory();
                    data.initYardAndChes();
                    data.initUnits();
                }).throwIfError();

        // A single carry instruction is dispatched for the one unit; its key is unboxed from the
        // Long cast, so it must be non-null.
        final AtomicLong waGkey = new AtomicLong();
        sessionForYard1111().invokeRunnable(() -> {
                    data.dispatchCarryWi();
                    waGkey.set((Long) data.getCarryWaGkey());
                }).throwIfError();
        // Pickup from the truck expects the lift time field, paired with the marker value because
        // the actual time is unknown.
        final MetafieldValuePair mfLiftTimestamp = new MetafieldValuePair(EciBizMetafield.ECI_LIFT_TIME, "<<ignore-field-value>>");
        final MetafieldValuePair mfWaGkey = new MetafieldValuePair(ArgoField.WORKASSIGNMENT_GKEY, waGkey.longValue());
        final MetafieldValuePair mfCheId = new MetafieldValuePair(ArgoField.CHE_SHORT_NAME, data.getCarryCheName());
        // The message holds one container, so only the first container id field is expected.
        final MetafieldValuePair mfUnitId = new MetafieldValuePair(EciBizMetafield.ECI_AHT_CTR1_ID, data.getUnitId());

        // Holds the events returned by assertEventGeneration so that a field not listed in the
        // expected MockBusEvent can be read back afterwards.
        List<IBusEvent> events;
        // The chassis position combines the truck id or license number, the destination transfer
        // zone name and its first lane part, the chassis id, the container length, the position on
        // the truck, and the exchange area compass direction converted to a cardinal one.
        events = assertEventGeneration(
                DtlsInboundTestMessageFactory.createContainerEvent(
                        ContainerActionEnum.PICKED,
                        data.getCarryCheName(),
                        DtlsInboundTestMessageFactory.createContainerWithIsoId(data.getUnitId()),
                        DtlsInboundTestMessageFactory.createChassisPosition(
                                data.getTruckIdOrLicenseNbr(),
                                data.getDestinationAscLsTzName(),
                                data.getDestinationLsTzPosPart(1),
                                data.getChassisId(),
                                data.getContainerLength(),
                                data.getPositionOnTruck(),
                                DtlsCompassDirectionUtil.convertCompass2Cardinal(DtlsControlTestUtils.EXCH_AREA_DIRECTION))),
                new MockBusEvent(
                        BusEventTypeEnum.ECI_ASH_CONTAINER_LIFTED,
                        "WorkAssignment",
                        mfWaGkey,
                        mfLiftTimestamp,
                        mfCheId,
                        mfUnitId));

        // Reads the first event's position field as an EciPosition and keeps only its slot; get(0)
        // requires at least one returned event, and the cast requires that type.
        final String posSlot = ((EciPosition)events.get(0).getFieldValue(EciBizMetafield.ECI_AHT_CTR1_ECI_POSITION)).getLocPosition().getPosSlot();
        // The slot must equal the destination transfer zone position from the data set.
        assertEquals("EciPosition contains TransferLane", data.getDestinationLsTzPos(), posSlot);

        // Lookup failure

        final MetafieldValuePair mfBadUnitId = new MetafieldValuePair(EciBizMetafield.ECI_AHT_CTR1_ID, "BADU1234567");

        // An ISO id that matches no unit still yields a lifted event for the same work assignment,
        // with that id copied into the first container field; the id is read back from the pair so
        // that message and expectation share one string.
        events = assertEventGeneration(
                DtlsInboundTestMessageFactory.createContainerEvent(
                        ContainerActionEnum.PICKED,
                        data.getCarryCheName(),
                        DtlsInboundTestMessageFactory.createContainerWithIsoId((String) mfBadUnitId.getMetafieldValue()),
                        DtlsInboundTestMessageFactory.createChassisPosition(
                                data.getTruckIdOrLicenseNbr(),
                                data.getDestinationAscLsTzName(),
                                data.getDestinationLsTzPosPart(1),
                                data.getChassisId(),
                                data.getContainerLength(),
                                data.getPositionOnTruck(),
                                DtlsCompassDirectionUtil.convertCompass2Cardinal(DtlsControlTestUtils.EXCH_AREA_DIRECTION))),
                new MockBusEvent(
                        BusEventTypeEnum.ECI_ASH_CONTAINER_LIFTED,
                        "WorkAssignment",
                        mfWaGkey,
                        mfLiftTimestamp,
                        mfCheId,
                        mfBadUnitId));

        // The slot is checked again with the unmatched unit; its expected value is the same, so
        // position resolution here does not hinge on the unit lookup.
        final String posSlot2 = ((EciPosition)events.get(0).getFieldValue(EciBizMetafield.ECI_AHT_CTR1_ECI_POSITION)).getLocPosition().getPosSlot();
        // The final case below changes only the lane part of the chassis position and expects no
        // event.
        assertEquals("EciPosition contains TransferLane", data.getDestinationLsTzPos(), posSlot2);

        // no transfer lane at this location, bad location, drop the event
        assertEventGeneration(
                DtlsInboundTestMessageFactory.createContainerEvent(
                        ContainerActionEnum.PICKED,
                        data.getCarryCheName(),
                        DtlsInboundTestMessageFactory.createContainerWithIsoId(data.getUnitId()),
                        DtlsInboundTestMessageFactory.createChassisPosition(
                                data.getTruckIdOrLicenseNbr(),
                                data.getDestinationAscLsTzName(),
                                "BAD_LANE",
                                data.getChassisId(),
                                data.getContainerLength(),
                                data.getPositionOnTruck(),
                                DtlsCompassDirectionUtil.convertCompass2Cardinal(DtlsControlTestUtils.EXCH_AREA_DIRECTION))));
    }

    /**
     * Tests event generation for a ContainerEvent message detected at a Chassis slot position.
     */
    public void testContainerEventGroundedOnTruck() {
        // Truck delivery data set; messages here use the origin transfer zone, where containers
        // are grounded onto the truck.
        final DtlsTruckDeliveryTestData data = DtlsTruckDeliveryTestData.getTestData();
        sessionForYard1111().invokeRunnable(() -> {
            data.purgeMovesAndHistory();
            data.initYardAndChes();
            data.initUnits();
        }).throwIfError();

        final AtomicLong waGkey = new AtomicLong();
        sessionForYard1111().invokeRunnable(() -> {
            data.dispatchCarryWi();
            waGkey.set((Long) data.getCarryWaGkey());
        }).throwIfError();

        // This test expects the lift time field on grounded events, where the fixed-stack GROUNDED
        // pass expects the set time.
        final MetafieldValuePair mfLiftTimestamp = new MetafieldValuePair(EciBizMetafield.ECI_LIFT_TIME, "<<ignore-field-value>>");
        final MetafieldValuePair mfWaGkey = new MetafieldValuePair(ArgoField.WORKASSIGNMENT_GKEY, waGkey.longValue());
        final MetafieldValuePair mfCheId = new MetafieldValuePair(ArgoField.CHE_SHORT_NAME, data.getCarryCheName());
        final MetafieldValuePair mfUnitId = new MetafieldValuePair(EciBizMetafield.ECI_AHT_CTR1_ID, data.getUnitId());
        // The expected ECI position is the origin transfer zone name and first lane part followed
        // by a fixed tail: for zone Z and lane part L it reads "YARD.Z.L.002.1".
        final MetafieldValuePair mfPos = new MetafieldValuePair(
                        EciBizMetafield.ECI_AHT_CTR1_ECI_POSITION,
                        "YARD." + data.getOriginAscLsTzName() + "." + data.getOriginLsTzPosPart(1) + ".002.1");

        // Same chassis position layout as the pickup test, but built from the origin side, with
        // the GROUNDED action.
        assertEventGeneration(
                DtlsInboundTestMessageFactory.createContainerEvent(
                        ContainerActionEnum.GROUNDED,
                        data.getCarryCheName(),
                        DtlsInboundTestMessageFactory.createContainerWithIsoId(data.getUnitId()),
                        DtlsInboundTestMessageFactory.createChassisPosition(
                                data.getTruckIdOrLicenseNbr(),
                                data.getOriginAscLsTzName(),
                                data.getOriginLsTzPosPart(1),
                                data.getChassisId(),
                                data.getContainerLength(),
                                data.getPositionOnTruck(),
                                DtlsCompassDirectionUtil.convertCompass2Cardinal(DtlsControlTestUtils.EXCH_AREA_DIRECTION))),
                new MockBusEvent(
                        BusEventTypeEnum.ECI_ASH_CONTAINER_GROUNDED,
                        "WorkAssignment",
                        mfWaGkey,
                        mfLiftTimestamp,
                        mfCheId,
                        mfUnitId,
                        mfPos));

        // An ISO id matching no unit, reused below both in the message and in the expected event.
        final MetafieldValuePair mfBadUnitId = new MetafieldValuePair(EciBizMetafield.ECI_AHT_CTR1_ID, "BADU1234567");
        // Only the unit id differs from the previous message, yet the expected tail changes from
        // .002.1 to .001.1, so the derived slot depends on whether the unit is found.
        final MetafieldValuePair mf20FtPos = new MetafieldValuePair(
                EciBizMetafield.ECI_AHT_CTR1_ECI_POSITION,
                "YARD." + data.getOriginAscLsTzName() + "." + data.getOriginLsTzPosPart(1) + ".001.1");

        // Even with the unmatched unit, a grounded event is expected for the same work assignment
        // and CHE, carrying the bad id and the .001.1 position.
        assertEventGeneration(
                DtlsInboundTestMessageFactory.createContainerEvent(
                        ContainerActionEnum.GROUNDED,
                        data.getCarryCheName(),
                        DtlsInboundTestMessageFactory.createContainerWithIsoId((String) mfBadUnitId.getMetafieldValue()),
                        DtlsInboundTestMessageFactory.createChassisPosition(
                                data.getTruckIdOrLicenseNbr(),
                                data.getOriginAscLsTzName(),
                                data.getOriginLsTzPosPart(1),
                                data.getChassisId(),
                                data.getContainerLength(),
                                data.getPositionOnTruck(),
                                DtlsCompassDirectionUtil.convertCompass2Cardinal(DtlsControlTestUtils.EXCH_AREA_DIRECTION))),
                new MockBusEvent(
                        BusEventTypeEnum.ECI_ASH_CONTAINER_GROUNDED,
                        "WorkAssignment",
                        mfWaGkey,
                        mfLiftTimestamp,
                        mfCheId,
                        mfBadUnitId,
                        mf20FtPos));
    }

    /**
     * Tests event generation for a ContainerEvent message with ADDED activity.
     */
    public void testContainerEventAdded() {
        // Loads discharge data; no work is dispatched because ADDED messages lead to
        // identification requests, not work-assignment events.
        _data = DtlsTwinVesselDischargeTestData.getTestData();
        sessionForYard1111().invokeRunnable(() -> {
                    _data.initYardAndChes();
                    _data.purgeMovesAndHistory();
                    _data.initUnits();
                }).throwIfError();

        // 1. unit reference not yet known to any unit: no event
        Container cont1 = DtlsInboundTestMessageFactory.createContainerWithGuid(_data.getOrigin1QcRefId());
        // Every ADDED message here has no position and a null CHE.
        PositionBase pos1 = new NoPosition();

        // No unit facility visit holds this reference yet, so no request is expected.
        assertEventGeneration(
                DtlsInboundTestMessageFactory.createContainerEvent(
                        ContainerActionEnum.ADDED,
                        null,
                        cont1,
                        pos1));

        // Identification requests are expected on UnitFacilityVisit entities, keyed by the visit
        // gkey and carrying its ECS unit reference.
        final MetafieldValuePair mfUfv1Gkey = new MetafieldValuePair(InvField.UFV_GKEY, _data.getUfv1Gkey());
        final MetafieldValuePair mfUfv1Ref = new MetafieldValuePair(InvField.UFV_ECS_UNIT_REFERENCE, _data.getOrigin1QcRefId());

        final MetafieldValuePair mfUfv2Gkey = new MetafieldValuePair(InvField.UFV_GKEY, _data.getUfv2Gkey());
        final MetafieldValuePair mfUfv2Ref = new MetafieldValuePair(InvField.UFV_ECS_UNIT_REFERENCE, _data.getOrigin2QcRefId());

        // 2. first containing an id: event dropped
        sessionForYard1111().invokeRunnable(() -> {
                // Links the first visit to its reference inside a session, so the following
                // messages can find the visit.
                final UnitFacilityVisit ufv = _data.getUfv1();
                ufv.updateEcsUnitReference(_data.getOrigin1QcRefId());
            }).throwIfError();

        // Copies the ID from a throwaway ISO-id container, so cont1 keeps its reference but gains
        // an id; that case expects no request.
        cont1.setID(DtlsInboundTestMessageFactory.createContainerWithIsoId(_data.getUnit1Id()).getID());

        // cont1 now has both a reference and an id, and no event is expected.
        assertEventGeneration(
                DtlsInboundTestMessageFactory.createContainerEvent(
                        ContainerActionEnum.ADDED,
                        null,
                        cont1,
                        pos1));

        // 3. first unit without identifier: request event issued
        cont1.setID(null);

        // With the id cleared, cont1 is known only by reference, and the linked first visit gets
        // one request event.
        assertEventGeneration(
                DtlsInboundTestMessageFactory.createContainerEvent(
                        ContainerActionEnum.ADDED,
                        null,
                        cont1,
                        pos1),
                new MockBusEvent(
                        BusEventTypeEnum.ECI_CONTAINER_IDENTIFICATION_REQUEST,
                        "UnitFacilityVisit",
                        mfUfv1Gkey,
                        mfUfv1Ref));

        // The second reference is not linked to any visit yet, so case 3.1 expects a request for
        // the first unit only.
        Container cont2 = DtlsInboundTestMessageFactory.createContainerWithGuid(_data.getOrigin2QcRefId());
        // The second container also has no position.
        PositionBase pos2 = new NoPosition();

        // 3.1 second unit reference not yet known: broadcast request event for first unit only
        assertEventGeneration(
                DtlsInboundTestMessageFactory.createContainerEvent(
                        ContainerActionEnum.ADDED,
                        null,
                        cont1,
                        pos1,
                        cont2,
                        pos2),
                new MockBusEvent(
                        BusEventTypeEnum.ECI_CONTAINER_IDENTIFICATION_REQUEST,
                        "UnitFacilityVisit",
                        mfUfv1Gkey,
                        mfUfv1Ref));

        // 3.2 units with no ID: broadcast request events for both units
        sessionForYard1111().invokeRunnable(() -> {
                // Linking the second visit makes both references resolvable for the next two
                // messages.
                final UnitFacilityVisit ufv = _data.getUfv2();
                ufv.updateEcsUnitReference(_data.getOrigin2QcRefId());
            }).throwIfError();

        // Both containers are reference-only, and one request per visit is expected in message
        // order; step 4 sends the same containers through a twin-composition message and expects
        // the same two requests.
        assertEventGeneration(
                DtlsInboundTestMessageFactory.createContainerEvent(
                        ContainerActionEnum.ADDED,
                        null,
                        cont1,
                        pos1,
                        cont2,
                        pos2),
                new MockBusEvent(
                        BusEventTypeEnum.ECI_CONTAINER_IDENTIFICATION_REQUEST,
                        "UnitFacilityVisit",
                        mfUfv1Gkey,
                        mfUfv1Ref),
                new MockBusEvent(
                        BusEventTypeEnum.ECI_CONTAINER_IDENTIFICATION_REQUEST,
                        "UnitFacilityVisit",
                        mfUfv2Gkey,
                        mfUfv2Ref));

        // 4. repeat #3.2 for container activity generated by container composition exec message: broadcast request events for both units
        assertEventGeneration(
                DtlsInboundTestMessageFactory.createTwinCompositionContainerEvent(
                        ContainerActionEnum.ADDED,
                        null,
                        cont1,
                        pos1,
                        cont2,
                        pos2),
                new MockBusEvent(
                        BusEventTypeEnum.ECI_CONTAINER_IDENTIFICATION_REQUEST,
                        "UnitFacilityVisit",
                        mfUfv1Gkey,
                        mfUfv1Ref),
                new MockBusEvent(
                        BusEventTypeEnum.ECI_CONTAINER_IDENTIFICATION_REQUEST,
                        "UnitFacilityVisit",
                        mfUfv2Gkey,
                        mfUfv2Ref));
    }


    /**
     * Checks that identification requests depend on the installed license: a restricted license
     * suppresses the request, and the development license allows it.
     */
    public void testAutoStradLicenseCheck() {

        // The finally block restores the development license even when an assertion fails, so
        // later tests never run under the restricted one.
        try {
            // Same data setup as testContainerEventAdded, kept inside the try so that the license
            // reset always runs.
            _data = DtlsTwinVesselDischargeTestData.getTestData();
            sessionForYard1111().invokeRunnable(() -> {
                _data.initYardAndChes();
                _data.purgeMovesAndHistory();
                _data.initUnits();
            }).throwIfError();

            // The container is sent by reference with no position, as in the ADDED test.
            Container cont1 = DtlsInboundTestMessageFactory.createContainerWithGuid(_data.getOrigin1QcRefId());
            PositionBase pos1 = new NoPosition();

            final MetafieldValuePair mfUfv1Gkey = new MetafieldValuePair(InvField.UFV_GKEY, _data.getUfv1Gkey());
            final MetafieldValuePair mfUfv1Ref = new MetafieldValuePair(InvField.UFV_ECS_UNIT_REFERENCE, _data.getOrigin1QcRefId());

            // Links the first visit to the reference; without this the message would yield no
            // request under any license.
            sessionForYard1111().invokeRunnable(() -> {
                final UnitFacilityVisit ufv = _data.getUfv1();
                ufv.updateEcsUnitReference(_data.getOrigin1QcRefId());
            }).throwIfError();

            // Clearing the id makes the container reference-only, the case that produced a request
            // in testContainerEventAdded.
            cont1.setID(null);

            // 1. license without the required feature: no event
            final String license = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                                   "<license>" +
                                   "  <licensee>UnitTesters, Inc.</licensee>" +
                                   "  <email>info@licensee.example</email>" +
                                   "  <phone>555-0100</phone>" +
                                   "  <product>N4 Marine</product>" +
                                   "  <feature name=\"AUTOMATION\" expires=\"NEVER\" />" +
                                   "  <feature name=\"WORKFLOW\" expires=\"NEVER\" />" +
                                   "  <scopeName1>OPR1</scopeName1>" +
                                   "  <scopeName2>CPX11</scopeName2>" +
                                   "  <scopeName3>FCY111</scopeName3>" +
                                   "  <buildNumber>1.8.1</buildNumber>" + "</license>";
            // Installs the license above for the system user context; it grants only the two
            // features it lists, and under it the message below must produce no event.
            LicensingTestUtils.forceUpdateLicense(UserContextUtils.getSystemUserContext(), license);

            // Identical to the request-producing message of the ADDED test, so the missing event
            // can only come from the license.
            assertEventGeneration(
                    DtlsInboundTestMessageFactory.createContainerEvent(
                            ContainerActionEnum.ADDED,
                            null,
                            cont1,
                            pos1));


            // 2. development license restored: request event issued
            LicensingTestUtils.revertSystemToDevLicense();

            // Back on the development license, the same message yields the request event, so the
            // license is the only thing changed between the two checks.
            assertEventGeneration(
                    DtlsInboundTestMessageFactory.createContainerEvent(
                            ContainerActionEnum.ADDED,
                            null,
                            cont1,
                            pos1),
                    new MockBusEvent(
                            BusEventTypeEnum.ECI_CONTAINER_IDENTIFICATION_REQUEST,
                            "UnitFacilityVisit",
                            mfUfv1Gkey,
                            mfUfv1Ref));


        } finally {
            // Repeats the restore for the case where the try block fails before reaching the
            // earlier revert.
            LicensingTestUtils.revertSystemToDevLicense();
        }

    }

    /**
     * CHE name used in case 5 of both helpers, where the message's CHE should not resolve and no
     * event is expected.
     */
    private static final String NO_SUCH_CHE = "NO_SUCH_CHE";
    /**
     * Container id for unknown-container cases: sent as an ISO id in case 6 of both helpers, and
     * as a reference in step 1 of the unidentified-lift test.
     */
    private static final String NO_SUCH_CNTR = "NO_SUCH_CNTR";
    /**
     * Four position parts meant not to resolve, used in fixed-stack case 2.4 and as the position
     * sent with the unknown CHE.
     */
    private static final String[] TEST_TLS_INVALID_POS_FIELDS = {"A", "999", "999", "1"};
    /**
     * Reference sent in fixed-stack case 7, where no unit should match and no event is expected.
     */
    private static final String CNTR_REF_ID = "SomeUnitRefId";

    /**
     * Shared data set, assigned at the start of each test that uses it and read by both helpers;
     * the helpers assume it is already loaded and initialised.
     */
    protected BaseTwinCntrMoveTestData _data;
}
