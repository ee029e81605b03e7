/*
 * Tests ContainerMoveEventGenerator by feeding it inbound container-move status and container-move
 * rejected messages built by DtlsInboundTestMessageFactory. Each case is checked through the base
 * class's assertEventGeneration or assertExceptionInEventGeneration. A case passes either an
 * expected MockBusEvent (event type, entity name string, ordered metafield pairs), no expected
 * event at all, or an expected exception class with property keys. The COMPLETED, CANCELLED and
 * rejected tests first install a TlsMockBizFacade through the static
 * EciConfigurationHelper.setEciBizFacadeOverride and load it with WI value maps. Within a method,
 * the facade keeps whatever list was last set on it, so each setWiValuesToReturn call governs only
 * the cases that follow it.
 */
package com.talbero.control.esb.dtls.transformers.inbound;

import com.google.common.collect.ImmutableMap;
import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.beans.dtls.ContainerMoveRejectedEnum;
import com.talbero.control.beans.dtls.ContainerMoveStatusEnum;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.EciFailure;
import com.talbero.control.esb.basetls.TlsMockBizFacade;
import com.talbero.control.esb.basetls.transformers.inbound.TlsDataException;
import com.talbero.control.esb.dtls.DtlsEventBusMessageGeneratorMockTestBase;
import com.talbero.control.esb.dtls.DtlsInboundTestMessageFactory;
import com.talbero.control.eventbus.MockBusEvent;
import com.talbero.control.util.MetafieldValuePair;
import com.talbero.framework.FrameworkPropertyKeys;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.MovesCompoundField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Test suite bound to one generator instance, which the constructor hands to
 * DtlsEventBusMessageGeneratorMockTestBase. The public no-argument methods prefixed "test" are the
 * cases; the private helpers only build WI value lists for the mock facade.
 */
public class ContainerMoveEventGeneratorMockSaTestSuite extends DtlsEventBusMessageGeneratorMockTestBase {

    /**
     * CHE short name sent as the message sender in nearly every case. PROCESSING expectations
     * carry it under ArgoField.CHE_SHORT_NAME, while the other statuses carry it under
     * EciBizMetafield.ECI_CHE_ID.
     */
    @SuppressWarnings("HardCodedStringLiteral")
    private static final String TEST_CHE_NAME = "ASTR001";
    /**
     * Sender name used where the CHE is unknown. For PROCESSING it is paired with an armed
     * che-not-found exception. For COMPLETED, CANCELLED and rejected messages it is expected to
     * appear unchanged as the ECI_CHE_ID value.
     */
    @SuppressWarnings("HardCodedStringLiteral")
    private static final String NO_SUCH_CHE = "NO_SUCH_CHE";

    /**
     * WI gkeys are kept as strings because the message factory takes text. Expected pairs convert
     * them with Long.valueOf, so "101" is expected as the Long 101.
     */
    private static final String TEST_WI_GKEY1 = "101";
    private static final String TEST_WI_GKEY2 = "102";
    private static final String TEST_WI_GKEY3 = "103";
    /**
     * Gkey that Long.valueOf could not parse. Every case that sends it passes no expected event.
     */
    @SuppressWarnings("HardCodedStringLiteral")
    private static final String TEST_WI_GKEY_NOT_A_NUMBER = "ABC";

    /**
     * ISO container IDs wrapped by createContainerIsoId. Where an expected event lists a unit, the
     * ECI_AHT_CTR1_ID or ECI_AHT_CTR2_ID value is the same plain string.
     */
    @SuppressWarnings("HardCodedStringLiteral")
    private static final String TEST_UNIT_ID1 = "TSTU1111111";
    @SuppressWarnings("HardCodedStringLiteral")
    private static final String TEST_UNIT_ID2 = "TSTU2222222";
    @SuppressWarnings("HardCodedStringLiteral")
    private static final String TEST_UNIT_ID3 = "TSTU3333333";

    /**
     * Container GUIDs wrapped by createContainerGuid. No expected event in this suite lists an
     * ECI_AHT_CTR pair for a GUID-identified container.
     */
    @SuppressWarnings("HardCodedStringLiteral")
    private static final String TEST_UNIT_GUID1 = "TSTU111GUID";
    @SuppressWarnings("HardCodedStringLiteral")
    private static final String TEST_UNIT_GUID2 = "TSTU222GUID";
    @SuppressWarnings("HardCodedStringLiteral")
    private static final String TEST_UNIT_GUID3 = "TSTU333GUID";

    /**
     * Work assignment gkey stored under WI_CHE_WORK_ASSIGNMENT in the mock WI maps. TEST_WA_GKEY2
     * works out to 112, giving a second WI a different work assignment from the first (111).
     */
    private static final long TEST_WA_GKEY = 111L;
    private static final long TEST_WA_GKEY2 = TEST_WA_GKEY + 1;

    /**
     * The generator under test is created once per suite instance and passed to the base class,
     * which runs every assert call in this class against it.
     */
    public ContainerMoveEventGeneratorMockSaTestSuite(@NotNull String inTestName) {
        super(inTestName, new ContainerMoveEventGenerator());
    }

    /**
     * A status message whose status is null is sent with no expected event.
     */
    public void testInvalidContainerMoveStatusEvent() {
        assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(TEST_CHE_NAME,
                null, TEST_WI_GKEY1, DtlsInboundTestMessageFactory.createContainerIsoId(TEST_UNIT_ID1)));
    }

    /**
     * ACTIVE status, sent once with one move and once with two moves. Both calls pass no expected
     * event.
     */
    public void testContainerMoveStatusEventActive() {
        @SuppressWarnings("HardCodedStringLiteral") MetafieldValuePair mfValuePair1 =
                new MetafieldValuePair(EciBizMetafield.ECI_COMMANDS_CREATED_TIME, "<<ignore-field-value>>");
        MetafieldValuePair mfValuePair2 = new MetafieldValuePair(ArgoField.CHE_SHORT_NAME, TEST_CHE_NAME);
        MetafieldValuePair mfValuePair3 = new MetafieldValuePair(EciBizMetafield.ECI_WI1_GKEY, TEST_WI_GKEY1);
        MetafieldValuePair mfValuePair4 = new MetafieldValuePair(EciBizMetafield.ECI_AHT_CTR1_ID, TEST_UNIT_ID1);
        MetafieldValuePair mfValuePair5 = new MetafieldValuePair(EciBizMetafield.ECI_WI2_GKEY, TEST_WI_GKEY2);
        MetafieldValuePair mfValuePair6 = new MetafieldValuePair(EciBizMetafield.ECI_AHT_CTR2_ID, TEST_UNIT_ID2);

        assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(TEST_CHE_NAME,
                ContainerMoveStatusEnum.ACTIVE, TEST_WI_GKEY1, DtlsInboundTestMessageFactory.createContainerIsoId(TEST_UNIT_ID1)));
        assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(TEST_CHE_NAME,
                ContainerMoveStatusEnum.ACTIVE, TEST_WI_GKEY1, DtlsInboundTestMessageFactory.createContainerIsoId(TEST_UNIT_ID1),
                TEST_WI_GKEY2, DtlsInboundTestMessageFactory.createContainerIsoId(TEST_UNIT_ID2)));
    }

    /**
     * PROCESSING maps to ECI_DISPATCH_BY_ECS with entity "Che". Unlike the other statuses, the
     * sender is expected under CHE_SHORT_NAME. The expected metafield order is CHE, then WI1 gkey,
     * unit1, WI2 gkey, unit2.
     */
    public void testContainerMoveStatusEventProcessing() {
        @SuppressWarnings("HardCodedStringLiteral") MetafieldValuePair mfValuePair1 =
                new MetafieldValuePair(EciBizMetafield.ECI_COMMANDS_CREATED_TIME, "<<ignore-field-value>>");
        MetafieldValuePair mfCheId = new MetafieldValuePair(ArgoField.CHE_SHORT_NAME, TEST_CHE_NAME);
        MetafieldValuePair mfValuePair3 = new MetafieldValuePair(EciBizMetafield.ECI_CHE_ID, NO_SUCH_CHE);
        MetafieldValuePair mfWiGkey1 = new MetafieldValuePair(EciBizMetafield.ECI_WI1_GKEY, Long.valueOf(TEST_WI_GKEY1));
        MetafieldValuePair mfUnitId1 = new MetafieldValuePair(EciBizMetafield.ECI_AHT_CTR1_ID, TEST_UNIT_ID1);
        MetafieldValuePair mfWiGkey2 = new MetafieldValuePair(EciBizMetafield.ECI_WI2_GKEY, Long.valueOf(TEST_WI_GKEY2));
        MetafieldValuePair mfUnitId2 = new MetafieldValuePair(EciBizMetafield.ECI_AHT_CTR2_ID, TEST_UNIT_ID2);

        // One move with an ISO container ID: the expected event carries the CHE, WI1 gkey 101 and
        // unit TSTU1111111.
        assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(TEST_CHE_NAME,
                ContainerMoveStatusEnum.PROCESSING, TEST_WI_GKEY1, DtlsInboundTestMessageFactory.createContainerIsoId(TEST_UNIT_ID1)),
                new MockBusEvent(BusEventTypeEnum.ECI_DISPATCH_BY_ECS, "Che", mfCheId, mfWiGkey1, mfUnitId1));
        // A move with no container still produces the event, just without an ECI_AHT_CTR1_ID pair.
        assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(TEST_CHE_NAME,
                ContainerMoveStatusEnum.PROCESSING, TEST_WI_GKEY1, null),
                new MockBusEvent(BusEventTypeEnum.ECI_DISPATCH_BY_ECS, "Che", mfCheId, mfWiGkey1));
        // Second move with a null gkey. The expected event drops that move and also drops
        // TEST_UNIT_ID1, even though the first move's ISO ID is valid.
        assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(TEST_CHE_NAME,
                ContainerMoveStatusEnum.PROCESSING, TEST_WI_GKEY1, DtlsInboundTestMessageFactory.createContainerIsoId(TEST_UNIT_ID1),
                null, DtlsInboundTestMessageFactory.createContainerIsoId(TEST_UNIT_ID2)),
                new MockBusEvent(BusEventTypeEnum.ECI_DISPATCH_BY_ECS, "Che", mfCheId, mfWiGkey1));
        assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(TEST_CHE_NAME,
                ContainerMoveStatusEnum.PROCESSING, TEST_WI_GKEY1, DtlsInboundTestMessageFactory.createContainerGuid(TEST_UNIT_GUID1)),
                new MockBusEvent(BusEventTypeEnum.ECI_DISPATCH_BY_ECS, "Che", mfCheId, mfWiGkey1));
        // Two complete moves with ISO IDs: all five pairs are expected, in the order che, 101,
        // TSTU1111111, 102, TSTU2222222.
        assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(TEST_CHE_NAME,
                ContainerMoveStatusEnum.PROCESSING, TEST_WI_GKEY1, DtlsInboundTestMessageFactory.createContainerIsoId(TEST_UNIT_ID1),
                TEST_WI_GKEY2, DtlsInboundTestMessageFactory.createContainerIsoId(TEST_UNIT_ID2)),
                new MockBusEvent(BusEventTypeEnum.ECI_DISPATCH_BY_ECS, "Che",
                mfCheId, mfWiGkey1, mfUnitId1, mfWiGkey2, mfUnitId2 ));
        // Both containers are null, so only the two WI gkeys follow the CHE.
        assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(TEST_CHE_NAME,
                ContainerMoveStatusEnum.PROCESSING, TEST_WI_GKEY1, null,
                TEST_WI_GKEY2, null),
                new MockBusEvent(BusEventTypeEnum.ECI_DISPATCH_BY_ECS, "Che",
                mfCheId, mfWiGkey1, mfWiGkey2 ));
        // Only the second move has an ISO ID, and the expected event still lists no unit. In these
        // PROCESSING expectations, unit IDs appear only when every listed move carries a gkey and
        // an ISO ID.
        assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(TEST_CHE_NAME,
                ContainerMoveStatusEnum.PROCESSING, TEST_WI_GKEY1, null,
                TEST_WI_GKEY2, DtlsInboundTestMessageFactory.createContainerIsoId(TEST_UNIT_ID2)),
                new MockBusEvent(BusEventTypeEnum.ECI_DISPATCH_BY_ECS, "Che",
                mfCheId, mfWiGkey1, mfWiGkey2 ));
        assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(TEST_CHE_NAME,
                ContainerMoveStatusEnum.PROCESSING, TEST_WI_GKEY1, DtlsInboundTestMessageFactory.createContainerIsoId(TEST_UNIT_ID1),
                TEST_WI_GKEY2, DtlsInboundTestMessageFactory.createContainerIsoId(TEST_UNIT_ID2),
                null, DtlsInboundTestMessageFactory.createContainerIsoId(TEST_UNIT_ID3)),
                new MockBusEvent(BusEventTypeEnum.ECI_DISPATCH_BY_ECS, "Che",
                mfCheId, mfWiGkey1, mfWiGkey2 ));
        // Two GUID-identified containers: only the gkeys are expected.
        assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(TEST_CHE_NAME,
                ContainerMoveStatusEnum.PROCESSING, TEST_WI_GKEY1, DtlsInboundTestMessageFactory.createContainerGuid(TEST_UNIT_GUID1),
                TEST_WI_GKEY2, DtlsInboundTestMessageFactory.createContainerGuid(TEST_UNIT_GUID2)),
                new MockBusEvent(BusEventTypeEnum.ECI_DISPATCH_BY_ECS, "Che",
                mfCheId, mfWiGkey1, mfWiGkey2 ));

        // A null WI1 gkey is sent with no expected event.
        assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(TEST_CHE_NAME,
                ContainerMoveStatusEnum.PROCESSING, null, null));
        // A non-numeric WI1 gkey is sent with no expected event.
        assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(TEST_CHE_NAME,
                ContainerMoveStatusEnum.PROCESSING, TEST_WI_GKEY_NOT_A_NUMBER, null));
        // A valid first move followed by a non-numeric second gkey is also sent with no expected
        // event.
        assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(TEST_CHE_NAME,
                ContainerMoveStatusEnum.PROCESSING, TEST_WI_GKEY1, DtlsInboundTestMessageFactory.createContainerIsoId(TEST_UNIT_ID1),
                TEST_WI_GKEY_NOT_A_NUMBER, null));
        // Three complete moves are sent with no expected event.
        assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(TEST_CHE_NAME,
                ContainerMoveStatusEnum.PROCESSING, TEST_WI_GKEY1, DtlsInboundTestMessageFactory.createContainerIsoId(TEST_UNIT_ID1),
                TEST_WI_GKEY2, DtlsInboundTestMessageFactory.createContainerIsoId(TEST_UNIT_ID2),
                TEST_WI_GKEY3, DtlsInboundTestMessageFactory.createContainerIsoId(TEST_UNIT_ID3)));

        // Arms the mock helper for its next call only, so it must come directly before this
        // message. The case expects EciFailure with key ECI_PROCESSING_ERROR, together with
        // BizViolation with key FRAMEWORK__NO_QUERY_RESULTS as the second class and key.
        getMockEciEventHelper().setThrowCheNotFoundExceptionOnNextCall();
        assertExceptionInEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(NO_SUCH_CHE,
                ContainerMoveStatusEnum.PROCESSING, TEST_WI_GKEY1, null),
                EciFailure.class, ControlPropertyKeys.ECI_PROCESSING_ERROR,
                BizViolation.class, FrameworkPropertyKeys.FRAMEWORK__NO_QUERY_RESULTS);
        
        // A null sender name expects TlsDataException, with no property key and no second
        // exception class.
        assertExceptionInEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(null,
                ContainerMoveStatusEnum.PROCESSING, TEST_WI_GKEY1, null),
                TlsDataException.class, null, null, null);
    }

    /**
     * COMPLETED maps to ECI_AGV_ORDER_COMPLETED with entity "WorkAssignment". The single WI map
     * describes WI 101 as dispatched, on WA 111, with TEST_CHE_NAME both on the WI and on its WA,
     * and WA status ACCEPTED. The mock returns this map for every case in the method.
     */
    public void testContainerMoveStatusEventCompleted() {
        final Map<MetafieldId, Object> waValues = new ImmutableMap.Builder<MetafieldId, Object>()
                .put(MovesField.WI_GKEY, Long.valueOf(TEST_WI_GKEY1))
                .put(MovesField.WI_EC_STATE_DISPATCH, true)
                .put(MovesField.WI_CHE_WORK_ASSIGNMENT, TEST_WA_GKEY)
                .put(MovesCompoundField.WI_CHE_SHORT_NAME, TEST_CHE_NAME)
                .put(MovesCompoundField.WI_CHE_WA_CHE_SHORT_NAME, TEST_CHE_NAME)
                .put(MovesCompoundField.WI_CHE_WA_MOVE_STATUS, WaStatusEnum.ACCEPTED)
                .build();

        // The facade must be loaded and installed before the first assertEventGeneration call,
        // since the override is set through a static helper rather than handed to the generator.
        final TlsMockBizFacade mockBiz = new TlsMockBizFacade();
        mockBiz.setWiValuesToReturn(Collections.singletonList(waValues));
        EciConfigurationHelper.setEciBizFacadeOverride(mockBiz);

        @SuppressWarnings("HardCodedStringLiteral") MetafieldValuePair mfValuePair1 =
                new MetafieldValuePair(EciBizMetafield.ECI_COMMANDS_CREATED_TIME, "<<ignore-field-value>>");
        MetafieldValuePair mfWaGkey = new MetafieldValuePair(ArgoField.WORKASSIGNMENT_GKEY, TEST_WA_GKEY);
        MetafieldValuePair mfCheId = new MetafieldValuePair(EciBizMetafield.ECI_CHE_ID, TEST_CHE_NAME);
        MetafieldValuePair mfNoSuchCheId = new MetafieldValuePair(EciBizMetafield.ECI_CHE_ID, NO_SUCH_CHE);
        MetafieldValuePair mfWiGkey1 = new MetafieldValuePair(EciBizMetafield.ECI_WI1_GKEY, Long.valueOf(TEST_WI_GKEY1));
        MetafieldValuePair mfUnitId1 = new MetafieldValuePair(EciBizMetafield.ECI_AHT_CTR1_ID, TEST_UNIT_ID1);
        MetafieldValuePair mfWiGkey2 = new MetafieldValuePair(EciBizMetafield.ECI_WI2_GKEY, Long.valueOf(TEST_WI_GKEY2));
        MetafieldValuePair mfUnitId2 = new MetafieldValuePair(EciBizMetafield.ECI_AHT_CTR2_ID, TEST_UNIT_ID2);

        // The sender is expected under ECI_CHE_ID. No WORKASSIGNMENT_GKEY pair is expected, even
        // though the mock map carries WA 111.
        assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(TEST_CHE_NAME,
                ContainerMoveStatusEnum.COMPLETED, TEST_WI_GKEY1, DtlsInboundTestMessageFactory.createContainerIsoId(TEST_UNIT_ID1)),
                new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, "WorkAssignment", mfCheId, mfWiGkey1, mfUnitId1));
        // A null container drops the unit pair but keeps the event.
        assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(TEST_CHE_NAME,
                ContainerMoveStatusEnum.COMPLETED, TEST_WI_GKEY1, null),
                new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, "WorkAssignment", mfCheId, mfWiGkey1));
        assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(TEST_CHE_NAME,
                ContainerMoveStatusEnum.COMPLETED, TEST_WI_GKEY1, DtlsInboundTestMessageFactory.createContainerIsoId(TEST_UNIT_ID1),
                null, DtlsInboundTestMessageFactory.createContainerIsoId(TEST_UNIT_ID2)),
                new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, "WorkAssignment", mfCheId, mfWiGkey1));
        // A GUID container contributes no unit pair.
        assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(TEST_CHE_NAME,
                ContainerMoveStatusEnum.COMPLETED, TEST_WI_GKEY1, DtlsInboundTestMessageFactory.createContainerGuid(TEST_UNIT_GUID1)),
                new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, "WorkAssignment", mfCheId, mfWiGkey1));
        // Two complete ISO moves give the full che, 101, TSTU1111111, 102, TSTU2222222 sequence.
        assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(TEST_CHE_NAME,
                ContainerMoveStatusEnum.COMPLETED, TEST_WI_GKEY1, DtlsInboundTestMessageFactory.createContainerIsoId(TEST_UNIT_ID1),
                TEST_WI_GKEY2, DtlsInboundTestMessageFactory.createContainerIsoId(TEST_UNIT_ID2)),
                new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, "WorkAssignment",
                        mfCheId, mfWiGkey1, mfUnitId1, mfWiGkey2, mfUnitId2 ));
        // Without containers, only both gkeys are expected.
        assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(TEST_CHE_NAME,
                ContainerMoveStatusEnum.COMPLETED, TEST_WI_GKEY1, null,
                TEST_WI_GKEY2, null),
                new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, "WorkAssignment",
                        mfCheId, mfWiGkey1, mfWiGkey2 ));
        // An ISO ID on the second move alone still yields no unit pairs.
        assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(TEST_CHE_NAME,
                ContainerMoveStatusEnum.COMPLETED, TEST_WI_GKEY1, null,
                TEST_WI_GKEY2, DtlsInboundTestMessageFactory.createContainerIsoId(TEST_UNIT_ID2)),
                new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, "WorkAssignment",
                        mfCheId, mfWiGkey1, mfWiGkey2 ));
        // An invalid third entry still leaves an event listing WI1 and WI2 without units.
        assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(TEST_CHE_NAME,
                ContainerMoveStatusEnum.COMPLETED, TEST_WI_GKEY1, DtlsInboundTestMessageFactory.createContainerIsoId(TEST_UNIT_ID1),
                TEST_WI_GKEY2, DtlsInboundTestMessageFactory.createContainerIsoId(TEST_UNIT_ID2),
                null, DtlsInboundTestMessageFactory.createContainerIsoId(TEST_UNIT_ID3)),
                new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, "WorkAssignment",
                        mfCheId, mfWiGkey1, mfWiGkey2 ));
        // GUID containers on both moves: only the gkeys are expected.
        assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(TEST_CHE_NAME,
                ContainerMoveStatusEnum.COMPLETED, TEST_WI_GKEY1, DtlsInboundTestMessageFactory.createContainerGuid(TEST_UNIT_GUID1),
                TEST_WI_GKEY2, DtlsInboundTestMessageFactory.createContainerGuid(TEST_UNIT_GUID2)),
                new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, "WorkAssignment", 
                        mfCheId, mfWiGkey1, mfWiGkey2 ));

        // These four shapes (null gkey, non-numeric gkey, non-numeric second gkey, three complete
        // moves) pass no expected event, mirroring the PROCESSING block.
        assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(TEST_CHE_NAME,
                ContainerMoveStatusEnum.COMPLETED, null, null));
        assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(TEST_CHE_NAME,
                ContainerMoveStatusEnum.COMPLETED, TEST_WI_GKEY_NOT_A_NUMBER, null));
        assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(TEST_CHE_NAME,
                ContainerMoveStatusEnum.COMPLETED, TEST_WI_GKEY1, DtlsInboundTestMessageFactory.createContainerIsoId(TEST_UNIT_ID1),
                TEST_WI_GKEY_NOT_A_NUMBER, null));
        assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(TEST_CHE_NAME,
                ContainerMoveStatusEnum.COMPLETED, TEST_WI_GKEY1, DtlsInboundTestMessageFactory.createContainerIsoId(TEST_UNIT_ID1),
                TEST_WI_GKEY2, DtlsInboundTestMessageFactory.createContainerIsoId(TEST_UNIT_ID2),
                TEST_WI_GKEY3, DtlsInboundTestMessageFactory.createContainerIsoId(TEST_UNIT_ID3)));

        // No exception is armed here, and the mock map names TEST_CHE_NAME. The event is still
        // expected, carrying NO_SUCH_CHE as the ECI_CHE_ID.
        assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(NO_SUCH_CHE,
                ContainerMoveStatusEnum.COMPLETED, TEST_WI_GKEY1, null),
                new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, "WorkAssignment", 
                        mfNoSuchCheId, mfWiGkey1));
        
        // A null sender name expects TlsDataException with no keys.
        assertExceptionInEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(null,
                ContainerMoveStatusEnum.COMPLETED, TEST_WI_GKEY1, null),
                TlsDataException.class, null, null, null);
    }

    public void testContainerMoveStatusEventCompletedExceptionalVariants() {
        final TlsMockBizFacade mockBiz = new TlsMockBizFacade();
        EciConfigurationHelper.setEciBizFacadeOverride(mockBiz);

        @SuppressWarnings("HardCodedStringLiteral") MetafieldValuePair mfValuePair1 =
                new MetafieldValuePair(EciBizMetafield.ECI_COMMANDS_CREATED_TIME, "<<ignore-field-value>>");
        MetafieldValuePair mfWaGkey = new MetafieldValuePair(ArgoField.WORKASSIGNMENT_GKEY, TEST_WA_GKEY);
        MetafieldValuePair mfCheId = new MetafieldValuePair(EciBizMetafield.ECI_CHE_ID, TEST_CHE_NAME);
        MetafieldValuePair mfNoSuchCheId = new MetafieldValuePair(EciBizMetafield.ECI_CHE_ID, NO_SUCH_CHE);
        MetafieldValuePair mfWiGkey1 = new MetafieldValuePair(EciBizMetafield.ECI_WI1_GKEY, Long.valueOf(TEST_WI_GKEY1));
        MetafieldValuePair mfUnitId1 = new MetafieldValuePair(EciBizMetafield.ECI_AHT_CTR1_ID, TEST_UNIT_ID1);
        MetafieldValuePair mfWiGkey2 = new MetafieldValuePair(EciBizMetafield.ECI_WI2_GKEY, Long.valueOf(TEST_WI_GKEY2));
        MetafieldValuePair mfUnitId2 = new MetafieldValuePair(EciBizMetafield.ECI_AHT_CTR2_ID, TEST_UNIT_ID2);

        // Baseline valid map for WI 101. The cases below derive variants from it with
        // cloneWithReplacement instead of editing it, because ImmutableMap rejects put.
        final Map<MetafieldId, Object> properWi1Values = new ImmutableMap.Builder<MetafieldId, Object>()
                .put(MovesField.WI_GKEY, Long.valueOf(TEST_WI_GKEY1))
                .put(MovesField.WI_EC_STATE_DISPATCH, true)
                .put(MovesField.WI_CHE_WORK_ASSIGNMENT, TEST_WA_GKEY)
                .put(MovesCompoundField.WI_CHE_SHORT_NAME, TEST_CHE_NAME)
                .put(MovesCompoundField.WI_CHE_WA_CHE_SHORT_NAME, TEST_CHE_NAME)
                .put(MovesCompoundField.WI_CHE_WA_MOVE_STATUS, WaStatusEnum.ACCEPTED)
                .build();

        // Same as properWi1Values except that WI_GKEY is 102, so the two maps differ only in which
        // WI they describe.
        final Map<MetafieldId, Object> properWi2Values = new ImmutableMap.Builder<MetafieldId, Object>()
                .put(MovesField.WI_GKEY, Long.valueOf(TEST_WI_GKEY2))
                .put(MovesField.WI_EC_STATE_DISPATCH, true)
                .put(MovesField.WI_CHE_WORK_ASSIGNMENT, TEST_WA_GKEY)
                .put(MovesCompoundField.WI_CHE_SHORT_NAME, TEST_CHE_NAME)
                .put(MovesCompoundField.WI_CHE_WA_CHE_SHORT_NAME, TEST_CHE_NAME)
                .put(MovesCompoundField.WI_CHE_WA_MOVE_STATUS, WaStatusEnum.ACCEPTED)
                .build();

        // An empty result list for a one-move message: no expected event.
        mockBiz.setWiValuesToReturn(Collections.<Map<MetafieldId, Object>>emptyList());
        assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(TEST_CHE_NAME,
                ContainerMoveStatusEnum.COMPLETED, TEST_WI_GKEY1, null));

        // WI map with a null work assignment: no expected event. A HashMap copy is needed here,
        // because ImmutableMap.Builder does not accept null values.
        mockBiz.setWiValuesToReturn(listOfMaps(
                cloneWithReplacement(properWi1Values, MovesField.WI_CHE_WORK_ASSIGNMENT, (Long)null)));
        assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(TEST_CHE_NAME,
                ContainerMoveStatusEnum.COMPLETED, TEST_WI_GKEY1, null));

        // The returned map describes WI 102 while the message names 101. The event is still
        // expected and carries 101 from the message.
        mockBiz.setWiValuesToReturn(listOfMaps(
                cloneWithReplacement(properWi1Values, MovesField.WI_GKEY, Long.valueOf(TEST_WI_GKEY2))));
        assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(TEST_CHE_NAME,
                ContainerMoveStatusEnum.COMPLETED, TEST_WI_GKEY1, null),
                new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, "WorkAssignment",
                        mfCheId, mfWiGkey1));

        // A different CHE name on the WA than the sender: the event is still expected with the
        // sender's name.
        mockBiz.setWiValuesToReturn(listOfMaps(
                cloneWithReplacement(properWi1Values, MovesCompoundField.WI_CHE_WA_CHE_SHORT_NAME, "CHE_ON_WA")));  //DEBATABLE!!! Or should throw error?
        assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(TEST_CHE_NAME,
                ContainerMoveStatusEnum.COMPLETED, TEST_WI_GKEY1, null),
                new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, "WorkAssignment",
                        mfCheId, mfWiGkey1));

        // A different CHE name on the WI itself: the event is still expected.
        mockBiz.setWiValuesToReturn(listOfMaps(
                cloneWithReplacement(properWi1Values, MovesCompoundField.WI_CHE_SHORT_NAME, "CHE_ON_WI")));  //DEBATABLE!!! Or should throw error?
        assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(TEST_CHE_NAME,
                ContainerMoveStatusEnum.COMPLETED, TEST_WI_GKEY1, null),
                new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, "WorkAssignment",
                        mfCheId, mfWiGkey1));

        // The dispatch flag is false: the event is still expected.
        mockBiz.setWiValuesToReturn(listOfMaps(
                cloneWithReplacement(properWi1Values, MovesField.WI_EC_STATE_DISPATCH, false)));
        assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(TEST_CHE_NAME,
                ContainerMoveStatusEnum.COMPLETED, TEST_WI_GKEY1, null),
                new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, "WorkAssignment",
                        mfCheId, mfWiGkey1));

        // WA status already COMPLETED: the event is still expected.
        mockBiz.setWiValuesToReturn(listOfMaps(
                cloneWithReplacement(properWi1Values,
                MovesCompoundField.WI_CHE_WA_MOVE_STATUS, WaStatusEnum.COMPLETED)));
        assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(TEST_CHE_NAME,
                ContainerMoveStatusEnum.COMPLETED, TEST_WI_GKEY1, null),
                new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, "WorkAssignment",
                        mfCheId, mfWiGkey1));

        // WA status REJECTED: the event is still expected.
        mockBiz.setWiValuesToReturn(listOfMaps(
                cloneWithReplacement(properWi1Values,
                MovesCompoundField.WI_CHE_WA_MOVE_STATUS, WaStatusEnum.REJECTED)));
        assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(TEST_CHE_NAME,
                ContainerMoveStatusEnum.COMPLETED, TEST_WI_GKEY1, null),
                new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, "WorkAssignment",
                        mfCheId, mfWiGkey1));

        // Two maps returned for a one-move message: a one-move event is expected.
        mockBiz.setWiValuesToReturn(listOfMaps(properWi1Values, properWi2Values));  //DEBATABLE! Or should throw error???
        assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(TEST_CHE_NAME,
                ContainerMoveStatusEnum.COMPLETED, TEST_WI_GKEY1, null),
                new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, "WorkAssignment",
                        mfCheId, mfWiGkey1));

        // Empty list for a two-move message: no expected event.
        mockBiz.setWiValuesToReturn(Collections.<Map<MetafieldId, Object>>emptyList());
        assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(TEST_CHE_NAME,
                ContainerMoveStatusEnum.COMPLETED, TEST_WI_GKEY1, null,
                TEST_WI_GKEY2, null));

        // Only WI1's map is returned for two moves, yet both gkeys are expected.
        mockBiz.setWiValuesToReturn(listOfMaps(properWi1Values));
        assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(TEST_CHE_NAME,
                ContainerMoveStatusEnum.COMPLETED, TEST_WI_GKEY1, null,
                TEST_WI_GKEY2, null),
                new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, "WorkAssignment",
                        mfCheId, mfWiGkey1, mfWiGkey2 ));

        // Only WI2's map is returned: both gkeys are still expected.
        mockBiz.setWiValuesToReturn(listOfMaps(properWi2Values));  //DEBATABLE! Or should throw error???
        assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(TEST_CHE_NAME,
                ContainerMoveStatusEnum.COMPLETED, TEST_WI_GKEY1, null,
                TEST_WI_GKEY2, null),
                new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, "WorkAssignment",
                        mfCheId, mfWiGkey1, mfWiGkey2 ));

        // The single map names WI 103, which matches neither move, and both gkeys are still
        // expected.
        mockBiz.setWiValuesToReturn(listOfMaps(
                cloneWithReplacement(properWi1Values, MovesField.WI_GKEY, Long.valueOf(TEST_WI_GKEY3))));
        assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(TEST_CHE_NAME,
                ContainerMoveStatusEnum.COMPLETED, TEST_WI_GKEY1, null,
                TEST_WI_GKEY2, null),   //DEBATABLE???
                new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, "WorkAssignment",
                        mfCheId, mfWiGkey1, mfWiGkey2));

        mockBiz.setWiValuesToReturn(listOfMaps(properWi1Values,
                cloneWithReplacement(properWi2Values,
                MovesField.WI_CHE_WORK_ASSIGNMENT, (Long)null)));
        assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(TEST_CHE_NAME,
                ContainerMoveStatusEnum.COMPLETED, TEST_WI_GKEY1, null),
                new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, "WorkAssignment",
                        mfCheId, mfWiGkey1));    //DEBATABLE????

        // The second WI sits on WA 112 rather than 111: the one-move event is still expected.
        mockBiz.setWiValuesToReturn(listOfMaps(properWi1Values,
                cloneWithReplacement(properWi2Values,
                MovesField.WI_CHE_WORK_ASSIGNMENT, TEST_WA_GKEY2)));
        assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(TEST_CHE_NAME,
                ContainerMoveStatusEnum.COMPLETED, TEST_WI_GKEY1, null),
                new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, "WorkAssignment",
                        mfCheId, mfWiGkey1));    //DEBATABLE????

        // The second map's WA names another CHE: the event is still expected.
        mockBiz.setWiValuesToReturn(listOfMaps(properWi1Values,
                cloneWithReplacement(properWi2Values, MovesCompoundField.
                WI_CHE_WA_CHE_SHORT_NAME, "CHE_ON_WA")));  //DEBATABLE!!! Or should throw error?
        assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(TEST_CHE_NAME,
                ContainerMoveStatusEnum.COMPLETED, TEST_WI_GKEY1, null),
                new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, "WorkAssignment",
                        mfCheId, mfWiGkey1));

        // The second map's WI names another CHE: the event is still expected.
        mockBiz.setWiValuesToReturn(listOfMaps(properWi1Values,
                cloneWithReplacement(properWi2Values, MovesCompoundField.WI_CHE_SHORT_NAME, "CHE_ON_WI")));  //DEBATABLE!!! Or should throw error?
        assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(TEST_CHE_NAME,
                ContainerMoveStatusEnum.COMPLETED, TEST_WI_GKEY1, null),
                new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, "WorkAssignment",
                        mfCheId, mfWiGkey1));

        // The second map is not dispatched: the event is still expected.
        mockBiz.setWiValuesToReturn(listOfMaps(properWi1Values,
                cloneWithReplacement(properWi2Values, MovesField.WI_EC_STATE_DISPATCH, false)));  //DEBATABLE!!! Or should throw error???
        assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(TEST_CHE_NAME,
                ContainerMoveStatusEnum.COMPLETED, TEST_WI_GKEY1, null),
                new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, "WorkAssignment",
                        mfCheId, mfWiGkey1));

        // Uses the two-field overload so the second WI is on WA 112 and that WA is COMPLETED. The
        // event is still expected.
        mockBiz.setWiValuesToReturn(listOfMaps(properWi1Values,
                cloneWithReplacement(properWi2Values, MovesField.WI_CHE_WORK_ASSIGNMENT, TEST_WA_GKEY2,
                MovesCompoundField.WI_CHE_WA_MOVE_STATUS, WaStatusEnum.COMPLETED)));
        assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(TEST_CHE_NAME,
                ContainerMoveStatusEnum.COMPLETED, TEST_WI_GKEY1, null),
                new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, "WorkAssignment",
                        mfCheId, mfWiGkey1));

        // listOfMaps keeps duplicates, so the mock returns WI2's map twice. Both gkeys are
        // expected once each.
        mockBiz.setWiValuesToReturn(listOfMaps(properWi1Values, properWi2Values, properWi2Values));
        assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(TEST_CHE_NAME,
                ContainerMoveStatusEnum.COMPLETED, TEST_WI_GKEY1, null,
                TEST_WI_GKEY2, null),
                new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, "WorkAssignment",
                        mfCheId, mfWiGkey1, mfWiGkey2 ));
    }

    /**
     * Copies the source map into a mutable HashMap, then puts one key. An existing key is
     * overwritten and a new key is added. A null value is accepted, which the null-WA cases need.
     * The source map is left untouched.
     */
    private Map<MetafieldId, Object> cloneWithReplacement(Map<MetafieldId, Object> inMap,
                                                          MetafieldId inMetafieldId, Object inNewValue) {
        final Map<MetafieldId, Object> result = new HashMap<MetafieldId, Object>(inMap);
        result.put(inMetafieldId, inNewValue);
        return result;
    }

    /**
     * Same as the single-field overload, applying two puts in order. If both ids are equal, the
     * second value is the one kept.
     */
    private Map<MetafieldId, Object> cloneWithReplacement(Map<MetafieldId, Object> inMap,
                                                          MetafieldId inMetafield1Id, Object inNewValue1,
                                                          MetafieldId inMetafield2Id, Object inNewValue2) {
        final Map<MetafieldId, Object> result = new HashMap<MetafieldId, Object>(inMap);
        result.put(inMetafield1Id, inNewValue1);
        result.put(inMetafield2Id, inNewValue2);
        return result;
    }

    /**
     * Collects the varargs maps into a new ArrayList sized to their count, keeping argument order
     * and duplicates. An empty call yields an empty list.
     */
    private List<Map<MetafieldId, Object>> listOfMaps(Map<MetafieldId, Object>... inMaps) {
        final List<Map<MetafieldId, Object>> list = new ArrayList<Map<MetafieldId, Object>>(inMaps.length);
        for (Map<MetafieldId, Object> map: inMaps) {
            list.add(map);
        }
        return list;
    }

    /**
     * CANCELLED maps to ECI_AGV_ORDER_ABORTED with entity "WorkAssignment".
     * ECI_ORDER_PROBLEM_DETAIL "Cancelled by ECS" is expected right after the CHE pair. The mock
     * facade is set up as in the COMPLETED test.
     */
    public void testContainerMoveStatusEventCancelled() {
        final Map<MetafieldId, Object> waValues = new ImmutableMap.Builder<MetafieldId, Object>()
                .put(MovesField.WI_GKEY, Long.valueOf(TEST_WI_GKEY1))
                .put(MovesField.WI_EC_STATE_DISPATCH, true)
                .put(MovesField.WI_CHE_WORK_ASSIGNMENT, TEST_WA_GKEY)
                .put(MovesCompoundField.WI_CHE_SHORT_NAME, TEST_CHE_NAME)
                .put(MovesCompoundField.WI_CHE_WA_CHE_SHORT_NAME, TEST_CHE_NAME)
                .put(MovesCompoundField.WI_CHE_WA_MOVE_STATUS, WaStatusEnum.ACCEPTED)
                .build();

        final TlsMockBizFacade mockBiz = new TlsMockBizFacade();
        mockBiz.setWiValuesToReturn(Collections.singletonList(waValues));
        EciConfigurationHelper.setEciBizFacadeOverride(mockBiz);

        @SuppressWarnings("HardCodedStringLiteral") MetafieldValuePair mfValuePair1 =
                new MetafieldValuePair(EciBizMetafield.ECI_COMMANDS_CREATED_TIME, "<<ignore-field-value>>");
        MetafieldValuePair mfWaGkey = new MetafieldValuePair(ArgoField.WORKASSIGNMENT_GKEY, TEST_WA_GKEY);
        MetafieldValuePair mfCheId = new MetafieldValuePair(EciBizMetafield.ECI_CHE_ID, TEST_CHE_NAME);
        MetafieldValuePair mfNoSuchCheId = new MetafieldValuePair(EciBizMetafield.ECI_CHE_ID, NO_SUCH_CHE);
        MetafieldValuePair mfWiGkey1 = new MetafieldValuePair(EciBizMetafield.ECI_WI1_GKEY, Long.valueOf(TEST_WI_GKEY1));
        MetafieldValuePair mfUnitId1 = new MetafieldValuePair(EciBizMetafield.ECI_AHT_CTR1_ID, TEST_UNIT_ID1);
        MetafieldValuePair mfWiGkey2 = new MetafieldValuePair(EciBizMetafield.ECI_WI2_GKEY, Long.valueOf(TEST_WI_GKEY2));
        MetafieldValuePair mfUnitId2 = new MetafieldValuePair(EciBizMetafield.ECI_AHT_CTR2_ID, TEST_UNIT_ID2);
        MetafieldValuePair mfProblemDetail =
                new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, "Cancelled by ECS");

        // Unlike PROCESSING and COMPLETED, a single move with an ISO container is expected without
        // any unit pair.
        assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(TEST_CHE_NAME,
                ContainerMoveStatusEnum.CANCELLED, TEST_WI_GKEY1, DtlsInboundTestMessageFactory.createContainerIsoId(TEST_UNIT_ID1)),
                new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_ABORTED, "WorkAssignment", mfCheId,
                mfProblemDetail, mfWiGkey1));
        // A null container: the expected event is the same as with an ISO ID.
        assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(TEST_CHE_NAME,
                ContainerMoveStatusEnum.CANCELLED, TEST_WI_GKEY1, null),
                new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_ABORTED, "WorkAssignment", mfCheId,
                mfProblemDetail, mfWiGkey1));
        // A null second gkey leaves only WI1 after the problem detail.
        assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(TEST_CHE_NAME,
                ContainerMoveStatusEnum.CANCELLED, TEST_WI_GKEY1, DtlsInboundTestMessageFactory.createContainerIsoId(TEST_UNIT_ID1),
                null, DtlsInboundTestMessageFactory.createContainerIsoId(TEST_UNIT_ID2)),
                new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_ABORTED, "WorkAssignment", mfCheId,
                mfProblemDetail, mfWiGkey1));
        // A GUID container: again no unit pair.
        assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(TEST_CHE_NAME,
                ContainerMoveStatusEnum.CANCELLED, TEST_WI_GKEY1, DtlsInboundTestMessageFactory.createContainerGuid(TEST_UNIT_GUID1)),
                new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_ABORTED, "WorkAssignment", mfCheId,
                mfProblemDetail, mfWiGkey1));
        // Two complete ISO moves: the expected event lists both gkeys and then only TSTU2222222,
        // with no pair for the first unit.
        assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(TEST_CHE_NAME,
                ContainerMoveStatusEnum.CANCELLED, TEST_WI_GKEY1, DtlsInboundTestMessageFactory.createContainerIsoId(TEST_UNIT_ID1),
                TEST_WI_GKEY2, DtlsInboundTestMessageFactory.createContainerIsoId(TEST_UNIT_ID2)),
                new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_ABORTED, "WorkAssignment",
                mfCheId, mfProblemDetail, mfWiGkey1, mfWiGkey2, mfUnitId2)); //Yes, it will do for a crude test
        // No containers: both gkeys are expected.
        assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(TEST_CHE_NAME,
                ContainerMoveStatusEnum.CANCELLED, TEST_WI_GKEY1, null, TEST_WI_GKEY2, null),
                new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_ABORTED, "WorkAssignment",
                mfCheId, mfProblemDetail, mfWiGkey1, mfWiGkey2 ));
        // An ISO ID on the second move only: no unit pair is expected.
        assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(TEST_CHE_NAME,
                ContainerMoveStatusEnum.CANCELLED, TEST_WI_GKEY1, null, TEST_WI_GKEY2, DtlsInboundTestMessageFactory.createContainerIsoId(TEST_UNIT_ID2)),
                new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_ABORTED, "WorkAssignment",
                mfCheId, mfProblemDetail, mfWiGkey1, mfWiGkey2 ));
        // A third entry with a null gkey: the first two gkeys are expected without units.
        assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(TEST_CHE_NAME,
                ContainerMoveStatusEnum.CANCELLED, TEST_WI_GKEY1, DtlsInboundTestMessageFactory.createContainerIsoId(TEST_UNIT_ID1), TEST_WI_GKEY2,
                DtlsInboundTestMessageFactory.createContainerIsoId(TEST_UNIT_ID2), null, DtlsInboundTestMessageFactory.createContainerIsoId(TEST_UNIT_ID3)),
                new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_ABORTED, "WorkAssignment",
                mfCheId, mfProblemDetail, mfWiGkey1, mfWiGkey2 ));
        // GUID containers on both moves: only the gkeys follow the problem detail.
        assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(TEST_CHE_NAME,
                ContainerMoveStatusEnum.CANCELLED, TEST_WI_GKEY1, DtlsInboundTestMessageFactory.createContainerGuid(TEST_UNIT_GUID1), TEST_WI_GKEY2,
                DtlsInboundTestMessageFactory.createContainerGuid(TEST_UNIT_GUID2)),
                new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_ABORTED, "WorkAssignment",
                mfCheId, mfProblemDetail, mfWiGkey1, mfWiGkey2 ));

        // The same four invalid shapes as the other statuses are sent with no expected event.
        assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(TEST_CHE_NAME,
                ContainerMoveStatusEnum.CANCELLED, null, null));
        assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(TEST_CHE_NAME,
                ContainerMoveStatusEnum.CANCELLED, TEST_WI_GKEY_NOT_A_NUMBER, null));
        assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(TEST_CHE_NAME,
                ContainerMoveStatusEnum.CANCELLED, TEST_WI_GKEY1, DtlsInboundTestMessageFactory.createContainerIsoId(TEST_UNIT_ID1),
                TEST_WI_GKEY_NOT_A_NUMBER, null));
        assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(TEST_CHE_NAME,
                ContainerMoveStatusEnum.CANCELLED, TEST_WI_GKEY1, DtlsInboundTestMessageFactory.createContainerIsoId(TEST_UNIT_ID1),
                TEST_WI_GKEY2, DtlsInboundTestMessageFactory.createContainerIsoId(TEST_UNIT_ID2),
                TEST_WI_GKEY3, DtlsInboundTestMessageFactory.createContainerIsoId(TEST_UNIT_ID3)));

        // An unknown CHE is carried through as ECI_CHE_ID, and the event is still expected.
        assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(NO_SUCH_CHE,
                ContainerMoveStatusEnum.CANCELLED, TEST_WI_GKEY1, null),
                new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_ABORTED, "WorkAssignment",
                mfNoSuchCheId, mfProblemDetail, mfWiGkey1)); //If no such che, don't check if it is known here
        
        // A null sender expects TlsDataException with no keys.
        assertExceptionInEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(null,
                ContainerMoveStatusEnum.CANCELLED, TEST_WI_GKEY1, null),
                TlsDataException.class, null, null, null);
    }

    /**
     * Rejected messages take a sender, a ContainerMoveRejectedEnum reason and up to three WI
     * gkeys, without container IDs. They map to ECI_AGV_ORDER_ABORTED with detail "Rejected by
     * ECS", and the reason's enum name() goes under ECI_ORDER_PROBLEM_CODE.
     */
    public void testContainerMoveRejected() {
        final Map<MetafieldId, Object> waValues = new ImmutableMap.Builder<MetafieldId, Object>()
                .put(MovesField.WI_GKEY, Long.valueOf(TEST_WI_GKEY1))
                .put(MovesField.WI_EC_STATE_DISPATCH, true)
                .put(MovesField.WI_CHE_WORK_ASSIGNMENT, TEST_WA_GKEY)
                .put(MovesCompoundField.WI_CHE_SHORT_NAME, TEST_CHE_NAME)
                .put(MovesCompoundField.WI_CHE_WA_CHE_SHORT_NAME, TEST_CHE_NAME)
                .put(MovesCompoundField.WI_CHE_WA_MOVE_STATUS, WaStatusEnum.ACCEPTED)
                .build();

        final TlsMockBizFacade mockBiz = new TlsMockBizFacade();
        mockBiz.setWiValuesToReturn(Collections.singletonList(waValues));
        EciConfigurationHelper.setEciBizFacadeOverride(mockBiz);

        @SuppressWarnings("HardCodedStringLiteral") MetafieldValuePair mfValuePair1 =
                new MetafieldValuePair(EciBizMetafield.ECI_COMMANDS_CREATED_TIME, "<<ignore-field-value>>");
        MetafieldValuePair mfWaGkey = new MetafieldValuePair(ArgoField.WORKASSIGNMENT_GKEY, TEST_WA_GKEY);
        MetafieldValuePair mfCheId = new MetafieldValuePair(EciBizMetafield.ECI_CHE_ID, TEST_CHE_NAME);
        MetafieldValuePair mfNoSuchCheId = new MetafieldValuePair(EciBizMetafield.ECI_CHE_ID, NO_SUCH_CHE);
        MetafieldValuePair mfWiGkey1 = new MetafieldValuePair(EciBizMetafield.ECI_WI1_GKEY, Long.valueOf(TEST_WI_GKEY1));
        MetafieldValuePair mfUnitId1 = new MetafieldValuePair(EciBizMetafield.ECI_AHT_CTR1_ID, TEST_UNIT_ID1);
        MetafieldValuePair mfWiGkey2 = new MetafieldValuePair(EciBizMetafield.ECI_WI2_GKEY, Long.valueOf(TEST_WI_GKEY2));
        MetafieldValuePair mfUnitId2 = new MetafieldValuePair(EciBizMetafield.ECI_AHT_CTR2_ID, TEST_UNIT_ID2);
        MetafieldValuePair mfProblemDetail =
                new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, "Rejected by ECS");
        // The problem code value is the enum constant's name() string, not the enum itself.
        MetafieldValuePair mfProblemCodeMoveNotInSeq =
                new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, ContainerMoveRejectedEnum.
                CONTAINER_MOVES_NOT_IN_SEQUENCE.name());
        MetafieldValuePair mfProblemCodeFailedGroundingAsTwin =
                new MetafieldValuePair(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, ContainerMoveRejectedEnum.
                FAILED_TO_GROUND_AS_TWIN.name());

                
        // One gkey: the expected order is che, detail, problem code, then WI1 gkey 101.
        assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveRejectedEvent(TEST_CHE_NAME,
                ContainerMoveRejectedEnum.CONTAINER_MOVES_NOT_IN_SEQUENCE, TEST_WI_GKEY1, null, null),
                new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_ABORTED, "WorkAssignment", mfCheId,
                mfProblemDetail, mfProblemCodeMoveNotInSeq, mfWiGkey1));
                // Two gkeys with the FAILED_TO_GROUND_AS_TWIN reason: both 101 and 102 are
                // expected after the code.
                assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveRejectedEvent(TEST_CHE_NAME,
                ContainerMoveRejectedEnum.FAILED_TO_GROUND_AS_TWIN, TEST_WI_GKEY1, TEST_WI_GKEY2, null),
                new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_ABORTED, "WorkAssignment", mfCheId,
                        mfProblemDetail, mfProblemCodeFailedGroundingAsTwin, mfWiGkey1, mfWiGkey2 ));

        // With UNKNOWN_REASON, a null gkey, a non-numeric gkey and three gkeys are each sent with
        // no expected event.
        assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveRejectedEvent(TEST_CHE_NAME,
                ContainerMoveRejectedEnum.UNKNOWN_REASON, null, null, null));
        assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveRejectedEvent(TEST_CHE_NAME,
                ContainerMoveRejectedEnum.UNKNOWN_REASON, TEST_WI_GKEY_NOT_A_NUMBER, null, null));
        assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveRejectedEvent(TEST_CHE_NAME,
                ContainerMoveRejectedEnum.UNKNOWN_REASON, TEST_WI_GKEY1,
                TEST_WI_GKEY2, TEST_WI_GKEY3));

        // An unknown CHE is passed through under ECI_CHE_ID with the reason code and WI1.
        assertEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveRejectedEvent(NO_SUCH_CHE,
                ContainerMoveRejectedEnum.CONTAINER_MOVES_NOT_IN_SEQUENCE, TEST_WI_GKEY1, null, null),
                new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_ABORTED, "WorkAssignment", mfNoSuchCheId, mfProblemDetail, mfProblemCodeMoveNotInSeq, mfWiGkey1));
        
        // A null sender expects TlsDataException with no keys, as for the status messages.
        assertExceptionInEventGeneration(DtlsInboundTestMessageFactory.createContainerMoveRejectedEvent(null,
                ContainerMoveRejectedEnum.UNKNOWN_REASON, TEST_WI_GKEY1, null, null),
                TlsDataException.class, null, null, null);
    }


}
