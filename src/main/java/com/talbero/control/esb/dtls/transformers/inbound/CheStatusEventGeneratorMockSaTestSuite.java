/*
 * Checks that the CHE status event generator turns a DTLS CHE status event into the expected bus
 * event, using mocked business data in place of stored CHE records. Each assertion first builds an
 * ECI request accessor, which also installs a global mock business facade answering with the given
 * CHE short name and kind. It then hands that accessor to the base class's generation checks. One
 * event object is reused and mutated between assertions, so each expectation depends on the
 * changes made before it. The failure test expects a data exception when the CHE name or kind does
 * not fit.
 */
package com.talbero.control.esb.dtls.transformers.inbound;

import com.google.common.collect.ImmutableMap;
import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.control.ControlCompoundField;
import com.talbero.control.beans.dtls.CHELimpModeEnum;
import com.talbero.control.beans.dtls.CHEModeEnum;
import com.talbero.control.beans.dtls.CHEOperationalStatusEnum;
import com.talbero.control.beans.dtls.CHEStatus;
import com.talbero.control.beans.dtls.CHEStatusEvent;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.esb.basetls.TlsMockBizFacade;
import com.talbero.control.esb.basetls.transformers.inbound.TlsDataException;
import com.talbero.control.esb.dtls.DtlsEventBusMessageGeneratorMockTestBase;
import com.talbero.control.esb.dtls.DtlsInboundTestMessageFactory;
import com.talbero.control.eventbus.MockBusEvent;
import com.talbero.control.util.MetafieldValuePair;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.internationalization.PropertyKey;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Unit test class for the {@link CheStatusEventGenerator} using mock classes only.
 */
@SuppressWarnings("serial")
public class CheStatusEventGeneratorMockSaTestSuite extends DtlsEventBusMessageGeneratorMockTestBase {
    /**
     * Short name placed in the generated event and also returned by the mock facade as the CHE's
     * short name, so the generator can match the two.
     */
    private static final String TEST_CHE_ID = "ASTR001";

    /**
     * Passes the generator under test to the base class, which runs it for every assertion in this
     * suite.
     */
    public CheStatusEventGeneratorMockSaTestSuite(@NotNull final String inTestName) {
        super(inTestName, new CheStatusEventGenerator());
    }

    /**
     * Walks one straddle-carrier (SC) event through several operational states and expects an AGV
     * status update each time: NON_OPERATIONAL gives UNAVAIL, HIBERNATING and OPERATIONAL give
     * WORKING, and any limp mode gives ONLINEREPAIR with lift status OUTOFSERVICE.
     */
    public void testAutoStradCHEStatusEventGenerations() {
        CHEStatusEvent cheEvent = DtlsInboundTestMessageFactory.createCHEStatusEvent(TEST_CHE_ID, CHEOperationalStatusEnum.NON_OPERATIONAL, CHEModeEnum.AUTOMATIC);
        cheEvent.getTimestamp().toGregorianCalendar().getTime();
        CHEStatus cheStatusInfo = cheEvent.getCHEStatus();
        MetafieldValuePair mfCheId = new MetafieldValuePair(ArgoField.CHE_SHORT_NAME, TEST_CHE_ID);
        // The expected auto-CHE status is the mode's string form, so it tracks whatever mode the
        // factory set.
        MetafieldValuePair mfCheMode = new MetafieldValuePair(ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS, cheStatusInfo.getMode().toString());
        MetafieldValuePair mfLiftStatus = new MetafieldValuePair(ArgoField.CHE_LIFT_OPERATIONAL_STATUS, CheLiftOperationalStatusEnum.FULL);

        assertCHEStatusEventGeneration(cheEvent, TEST_CHE_ID, CheKindEnum.SC,
                        new MockBusEvent(BusEventTypeEnum.ECI_AGV_STATUS_UPDATED, "Che", mfCheId, mfCheMode, mfLiftStatus, new MetafieldValuePair(ArgoField.CHE_STATUS_ENUM, CheStatusEnum.UNAVAIL)));

        // Mutates the shared status in place, and the next assertion reads it through the same
        // event object.
        cheStatusInfo.setOperational(CHEOperationalStatusEnum.HIBERNATING);
        assertCHEStatusEventGeneration(cheEvent, TEST_CHE_ID, CheKindEnum.SC,
                        new MockBusEvent(BusEventTypeEnum.ECI_AGV_STATUS_UPDATED, "Che", mfCheId, mfCheMode, mfLiftStatus, new MetafieldValuePair(ArgoField.CHE_STATUS_ENUM, CheStatusEnum.WORKING)));

        cheStatusInfo.setOperational(CHEOperationalStatusEnum.OPERATIONAL);
        assertCHEStatusEventGeneration(cheEvent, TEST_CHE_ID, CheKindEnum.SC,
                        new MockBusEvent(BusEventTypeEnum.ECI_AGV_STATUS_UPDATED, "Che", mfCheId, mfCheMode, mfLiftStatus, new MetafieldValuePair(ArgoField.CHE_STATUS_ENUM, CheStatusEnum.WORKING)));

        // Adding any limp mode moves the expected lift status from FULL to OUTOFSERVICE, and the
        // CHE status to ONLINEREPAIR. The operational value is still OPERATIONAL here.
        cheStatusInfo.getLimpMode().add(CHELimpModeEnum.AUTOMATIC_MOVEMENT_NOT_POSSIBLE);
        cheStatusInfo.setOperational(CHEOperationalStatusEnum.OPERATIONAL);
        assertCHEStatusEventGeneration(cheEvent, TEST_CHE_ID, CheKindEnum.SC,
                        new MockBusEvent(BusEventTypeEnum.ECI_AGV_STATUS_UPDATED, "Che", mfCheId,
                            new MetafieldValuePair(ArgoField.CHE_LIFT_OPERATIONAL_STATUS, CheLiftOperationalStatusEnum.OUTOFSERVICE),
                            new MetafieldValuePair(ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS, cheStatusInfo.getMode().toString()),
                            new MetafieldValuePair(ArgoField.CHE_STATUS_ENUM, CheStatusEnum.ONLINEREPAIR)));
    }

    /**
     * Expects a TlsDataException in two cases: a short name ("XXX") that differs from the one in
     * the event, and a CHE kind (FLT) other than SC.
     */
    public void testFailingCHEStatusEventGenerations() {
        CHEStatusEvent cheEvent = DtlsInboundTestMessageFactory.createCHEStatusEvent(TEST_CHE_ID, CHEOperationalStatusEnum.NON_OPERATIONAL, CHEModeEnum.AUTOMATIC);
        cheEvent.getTimestamp().toGregorianCalendar().getTime();
        cheEvent.getCHEStatus();

        // A null expected key is passed, so these checks rely on the exception class.
        assertExceptionInCHEStatusEventGeneration(cheEvent, "XXX", CheKindEnum.SC, TlsDataException.class, null);
        assertExceptionInCHEStatusEventGeneration(cheEvent, TEST_CHE_ID, CheKindEnum.FLT, TlsDataException.class, null);
    }

    /**
     * Builds the request accessor and installs a mock facade whose work-assignment and CHE lookups
     * return the given kind and short name.
     */
    private EciMessageAccessor createAccessorForEvent(@NotNull CHEStatusEvent inCHEStatusEvent, @NotNull String inCheShortName, @Nullable CheKindEnum inCheKind) {
        // Guava's ImmutableMap rejects null values, so this call needs a non-null kind despite the
        // annotation.
        Map<MetafieldId, Object> waValues = new ImmutableMap.Builder<MetafieldId, Object>().
                put(ControlCompoundField.WA_CHE_KIND_ENUM, inCheKind).
                build();
        Map<MetafieldId, Object> cheValues = new ImmutableMap.Builder<MetafieldId, Object>().
                put(ArgoField.CHE_SHORT_NAME, inCheShortName).
                put(ArgoField.CHE_KIND_ENUM, inCheKind).
                build();

        TlsMockBizFacade mockBiz = new TlsMockBizFacade();
        mockBiz.setWaValuesToReturn(waValues);
        mockBiz.setCheValuesToReturn(cheValues);

        // Replaces a process-wide override. Each assertion therefore has to build its accessor
        // right before generation, or it would see the previous call's mock values.
        EciConfigurationHelper.setEciBizFacadeOverride(mockBiz);
        // Wraps the event as a "dtls_request" message carrying the mock adapter ID and the event
        // itself as the request payload.
        return new EciMessageMutator("dtls_request").setEciMessageField("eciAdapterId", getMockEciAdapterId()).setEciMessageField("dtls_request_message", inCHEStatusEvent);
    }


    /**
     * Assert in CHE Status event generation through generator using stubs.
     *
     * @param inCHEStatusEvent    incoming CHEStatusEvent object.
     * @param inCheShortName      expected CHE short name
     * @param inCheKind           expected CHE kind enum
     * @param inExpectedBusEvents expected bus events
     * @return list of generated notification (should contain one element in most cases).
     */
    private List<IBusEvent> assertCHEStatusEventGeneration(@NotNull CHEStatusEvent inCHEStatusEvent, @NotNull String inCheShortName, @Nullable CheKindEnum inCheKind, @NotNull MockBusEvent... inExpectedBusEvents) {
        // A fresh accessor per call keeps the mock facade in line with this call's short name and
        // kind.
        return assertEventGeneration(createAccessorForEvent(inCHEStatusEvent, inCheShortName, inCheKind), inExpectedBusEvents);
    }

    /**
     * Assert CHE Status event generation exception through generator using stubs.
     *
     * @param inCHEStatusEvent          incoming CHEStatusEvent object.
     * @param inCheShortName            expected CHE short name
     * @param inCheKind                 expected CHE kind enum
     * @param inExpectedExceptionClass  expected exception class
     * @param inExpectedExceptionKey    expected localization property key from exception.
     */
    private void assertExceptionInCHEStatusEventGeneration(@NotNull CHEStatusEvent inCHEStatusEvent, @NotNull String inCheShortName, @Nullable CheKindEnum inCheKind, @NotNull Class inExpectedExceptionClass, @Nullable PropertyKey inExpectedExceptionKey) {
        // Uses the same accessor setup as the success path, so success and failure cases differ
        // only in the name, kind and expected exception.
        assertExceptionInEventGeneration(createAccessorForEvent(inCHEStatusEvent, inCheShortName, inCheKind), inExpectedExceptionClass, inExpectedExceptionKey, null, null);
    }
}
