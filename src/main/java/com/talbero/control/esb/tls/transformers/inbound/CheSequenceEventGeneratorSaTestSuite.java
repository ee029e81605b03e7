/*
 * Drives CheSequenceEventGenerator through the shared event-generation test base, using mock ECI
 * messages and a mock biz facade. Each case builds a CHESequenceEvent and wraps it in a
 * tls_request message with an optional work-assignment gkey header. It then installs a
 * TlsMockBizFacade that returns a chosen CHE kind and checks the emitted bus events. The messages
 * never carry the CHE kind, so the generator always takes its loadWaValues path and reads the kind
 * from the mock. Test data is loaded once into a static field and reused by later tests.
 */
package com.talbero.control.esb.tls.transformers.inbound;

import com.google.common.collect.ImmutableMap;
import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.control.ControlCompoundField;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.beans.tls.CHESequenceEvent;
import com.talbero.control.beans.tls.CHESequenceStatusEnum;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.tls.TlsInterblockJobTestData;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.esb.basetls.TlsMockBizFacade;
import com.talbero.control.esb.basetls.transformers.BaseTlsTransformerUtils;
import com.talbero.control.esb.tls.TlsEventBusMessageGeneratorTestBase;
import com.talbero.control.eventbus.MockBusEvent;
import com.talbero.control.util.MetafieldValuePair;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CheSequenceEventGeneratorSaTestSuite extends TlsEventBusMessageGeneratorTestBase {
    public CheSequenceEventGeneratorSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // Registering in each setUp binds CHESequenceEvent messages to a fresh generator instance
        // for every test.
        registerEventGenerator(CHESequenceEvent.class, new CheSequenceEventGenerator());
        // Because _data is static it survives across test instances, so the Hibernate session,
        // data load and reset run only for the first test.
        if (_data == null) {
            startHibernateAtYard1111();
            _data = TlsInterblockJobTestData.getTestData();
            _data.reset();
            endHibernate();
        }
    }

    /**
     * A yard crane (ASC) must yield exactly one ASC progress event for both a mid-move status and
     * REACHED_DESTINATION, because arrival adds nothing for this kind.
     */
    public void testAscCHESequenceEventGenerations() {
        String ascId = _data.getFetchCheName();
        // TEST_JOB_ID "1" becomes gkey 1L, which matches the gkey set in the message header and in
        // the mock work-assignment values.
        MetafieldValuePair mfWaGkey = new MetafieldValuePair(ArgoField.WORKASSIGNMENT_GKEY, Long.valueOf(TEST_JOB_ID));
        CHESequenceStatusEnum seqStatus;

        seqStatus = CHESequenceStatusEnum.HOISTING_CONTAINER;
        assertCHESequenceEventGeneration(createCHESequenceEvent(ascId, seqStatus),
                true, CheKindEnum.ASC,
                new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_PROGRESS_UPDATED, "WorkAssignment", mfWaGkey
                        , new MetafieldValuePair(EciBizMetafield.ECI_COMMAND_PROGRESS, seqStatus.value())
                ));
        seqStatus = CHESequenceStatusEnum.REACHED_DESTINATION;
        assertCHESequenceEventGeneration(createCHESequenceEvent(ascId, seqStatus),
                true, CheKindEnum.ASC,
                new MockBusEvent(BusEventTypeEnum.ECI_ASC_ORDER_PROGRESS_UPDATED, "WorkAssignment", mfWaGkey
                        , new MetafieldValuePair(EciBizMetafield.ECI_COMMAND_PROGRESS, seqStatus.value())
                ));
    }

    /**
     * An ASH resolves to AGV events. REACHED_DESTINATION must produce the progress event and then
     * ECI_AGV_AT_DESTINATION, while HOISTING_CONTAINER produces only the progress event.
     */
    public void testAshCHESequenceEventGenerations() {
        String ashId = _data.getCarryCheName();
        MetafieldValuePair mfWaGkey = new MetafieldValuePair(ArgoField.WORKASSIGNMENT_GKEY, Long.valueOf(TEST_JOB_ID));
        CHESequenceStatusEnum seqStatus;

        seqStatus = CHESequenceStatusEnum.HOISTING_CONTAINER;
        assertCHESequenceEventGeneration(createCHESequenceEvent(ashId, seqStatus),
                true, CheKindEnum.ASH,
                new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_PROGRESS_UPDATED, "WorkAssignment", mfWaGkey
                        , new MetafieldValuePair(EciBizMetafield.ECI_COMMAND_PROGRESS, seqStatus.value())
                ));
        seqStatus = CHESequenceStatusEnum.REACHED_DESTINATION;
        assertCHESequenceEventGeneration(createCHESequenceEvent(ashId, seqStatus),
                true, CheKindEnum.ASH,
                new MockBusEvent(BusEventTypeEnum.ECI_AGV_ORDER_PROGRESS_UPDATED, "WorkAssignment", mfWaGkey
                        , new MetafieldValuePair(EciBizMetafield.ECI_COMMAND_PROGRESS, seqStatus.value())
                ), new MockBusEvent(BusEventTypeEnum.ECI_AGV_AT_DESTINATION, "WorkAssignment", mfWaGkey
                        , new MetafieldValuePair(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION, "<<ignore-field-value>>")
                ));
    }

    /**
     * Each call passes no expected events, so each rejection path is checked against an empty
     * expectation. FLT is neither crane nor shuttle, a null status fails the SequenceStatus check,
     * and omitting the header gkey hits the no-active-WA rejection.
     */
    public void testFailingCHESequenceEventGenerations() {
        String ascId = _data.getFetchCheName();
        CHESequenceStatusEnum seqStatus;

        seqStatus = CHESequenceStatusEnum.HOISTING_CONTAINER;
        //test wrong cheKind
        assertCHESequenceEventGeneration(createCHESequenceEvent(ascId, seqStatus),
                true, CheKindEnum.FLT);
        //test null status
        assertCHESequenceEventGeneration(createCHESequenceEvent(ascId, null),
                true, CheKindEnum.ASC);

        //test no WaGkey
        assertCHESequenceEventGeneration(createCHESequenceEvent(ascId, seqStatus),
                false, CheKindEnum.ASC);
    }


    /**
     * Builds the minimal event the generator reads: timestamp, CHE id and status, with the job id
     * left unset. Null arguments are accepted so failure cases can omit a field.
     */
    @NotNull
    private static CHESequenceEvent createCHESequenceEvent(@Nullable String inCheId,
                                                           @Nullable CHESequenceStatusEnum inSeqStatus) {
        CHESequenceEvent cheSequenceEvent = new CHESequenceEvent();
        cheSequenceEvent.setTimestamp(BaseTlsTransformerUtils.getTimestamp());
        cheSequenceEvent.setCHEID(inCheId);
        cheSequenceEvent.setSequenceStatus(inSeqStatus);
        return cheSequenceEvent;
    }
    

    /**
     * Installs a mock facade whose work-assignment values report inCheKind and builds the
     * tls_request message. It then leaves the comparison against inExpectedBusEvents to
     * assertEventGeneration.
     */
    private List<IBusEvent> assertCHESequenceEventGeneration(@NotNull CHESequenceEvent inCHESequenceEvent,
                                                             boolean inAddWaGkeyInHeader,
                                                             @Nullable CheKindEnum inCheKind,
                                                             @NotNull MockBusEvent... inExpectedBusEvents) {
        Map<MetafieldId, Object> waValues = new ImmutableMap.Builder<MetafieldId, Object>()
                .put(ArgoField.WORKASSIGNMENT_GKEY, Long.valueOf(TEST_JOB_ID))
                .put(ControlCompoundField.WA_CHE_KIND_ENUM, inCheKind).build();
        TlsMockBizFacade mockBiz = new TlsMockBizFacade();
        mockBiz.setWaValuesToReturn(waValues);
        // The override is global, so each call replaces the facade installed by the previous
        // assertion.
        EciConfigurationHelper.setEciBizFacadeOverride(mockBiz);

        EciMessageMutator eciMessage = new EciMessageMutator("tls_request")
                .setEciMessageField("eciAdapterId", getMockEciAdapterId())
                .setEciMessageField("tls_request_message", inCHESequenceEvent);
        if (inAddWaGkeyInHeader) {
            // the WaGkey is expected in the header, without it the event is rejected
            eciMessage.setEciMessageField(ArgoField.WORKASSIGNMENT_GKEY.getFieldId(), Long.valueOf(TEST_JOB_ID));
        }
        return assertEventGeneration(eciMessage, inExpectedBusEvents);
    }
    

    private static final String TEST_JOB_ID = "1";
    private static BasicInterBlockJobTestData _data;
}
