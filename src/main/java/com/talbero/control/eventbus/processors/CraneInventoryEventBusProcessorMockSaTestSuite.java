/*
 * Checks CraneInventoryEventBusProcessor.filter against EasyMock bus events, without calling
 * process. Each test builds a fresh processor and mock, records the calls filter is allowed to
 * make, replays, asserts the result and verifies that every recorded call was made. Because
 * unrecorded calls on a default EasyMock mock fail, these tests also pin down which fields each
 * branch reads and where evaluation stops. For example, a matching EcEvent type must not go on to
 * read the type description.
 */
package com.talbero.control.eventbus.processors;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.api.EcEventTypeConsts;
import com.talbero.argo.business.atoms.LogicalEntityEnum;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.services.ServicesField;

import junit.framework.TestCase;

import static org.easymock.EasyMock.anyObject;
import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;

/**
 * The facade beans and the update methods are not used here, so the tests need no application
 * context.
 */
public class CraneInventoryEventBusProcessorMockSaTestSuite extends TestCase {


    /**
     * The type description is not recorded, so the test fails if filter reads it after the type
     * already matched.
     */
    public void testFilterAllowsEcEventCheJobComplete() throws Exception {
        CraneInventoryEventBusProcessor eventBusProcessor = new CraneInventoryEventBusProcessor();
        IBusEvent mockBusEvent = (IBusEvent) createMock(IBusEvent.class);
        // anyTimes lets filter read the entity name any number of times without breaking verify.
        expect(mockBusEvent.getPrimaryEntityName()).andReturn("EcEvent").anyTimes();
        expect(mockBusEvent.getFieldValue(ArgoField.ECEVENT_SUB_TYPE)).andReturn(null);
        expect(mockBusEvent.getFieldValue(ArgoField.ECEVENT_TYPE)).andReturn(EcEventTypeConsts.ECEVENT_TYPE_CHE_JOB_COMPLETE);
        replay(mockBusEvent);
        assertTrue("CHE_JOB_COMPLETE events should be processed", eventBusProcessor.filter(mockBusEvent, null));
        verify(mockBusEvent);
    }

    /**
     * With both sub type and type null, the decision falls to the third check, where "LTRW" is in
     * the straddle set.
     */
    public void testFilterAllowsEcEventLadenToRow() throws Exception {
        CraneInventoryEventBusProcessor eventBusProcessor = new CraneInventoryEventBusProcessor();
        IBusEvent mockBusEvent = (IBusEvent) createMock(IBusEvent.class);
        expect(mockBusEvent.getPrimaryEntityName()).andReturn("EcEvent").anyTimes();
        expect(mockBusEvent.getFieldValue(ArgoField.ECEVENT_SUB_TYPE)).andReturn(null);
        expect(mockBusEvent.getFieldValue(ArgoField.ECEVENT_TYPE)).andReturn(null);
        expect(mockBusEvent.getFieldValue(ArgoField.ECEVENT_TYPE_DESCRIPTION)).andReturn("LTRW");
        replay(mockBusEvent);
        assertTrue("LADEN_TO_ROW events should be processed", eventBusProcessor.filter(mockBusEvent, null));
        verify(mockBusEvent);
    }

    /**
     * Same path as the "LTRW" case, reaching the second straddle description, "LTTR".
     */
    public void testFilterAllowsEcEventLadenTwinToRow() throws Exception {
        CraneInventoryEventBusProcessor eventBusProcessor = new CraneInventoryEventBusProcessor();
        IBusEvent mockBusEvent = (IBusEvent) createMock(IBusEvent.class);
        expect(mockBusEvent.getPrimaryEntityName()).andReturn("EcEvent").anyTimes();
        expect(mockBusEvent.getFieldValue(ArgoField.ECEVENT_SUB_TYPE)).andReturn(null);
        expect(mockBusEvent.getFieldValue(ArgoField.ECEVENT_TYPE)).andReturn(null);
        expect(mockBusEvent.getFieldValue(ArgoField.ECEVENT_TYPE_DESCRIPTION)).andReturn("LTTR");
        replay(mockBusEvent);
        assertTrue("LADEN_TO_ROW events should be processed", eventBusProcessor.filter(mockBusEvent, null));
        verify(mockBusEvent);
    }

    /**
     * Every expectation is once(), so verify also proves that the entity name, applied-by and
     * applied-to-class are each read exactly one time. "xps:Admin:CHECKTOOL" passes because filter
     * uses a substring match.
     */
    public void testFilterAllowsChecktoolEvent() throws Exception {
        CraneInventoryEventBusProcessor eventBusProcessor = new CraneInventoryEventBusProcessor();
        IBusEvent mockBusEvent = (IBusEvent) createMock(IBusEvent.class);
        expect(mockBusEvent.getPrimaryEntityName()).andReturn("Event").once();
        expect(mockBusEvent.getFieldValue(ServicesField.EVNT_APPLIED_BY)).andReturn("xps:Admin:CHECKTOOL").once();
        expect(mockBusEvent.getFieldValue(ServicesField.EVNT_APPLIED_TO_CLASS)).andReturn(LogicalEntityEnum.UNIT).once();
        replay(mockBusEvent);
        assertTrue("Checktool Event applied to Unit should be processed", eventBusProcessor.filter(mockBusEvent, null));
        verify(mockBusEvent);
    }

    /**
     * Only the sub type is recorded. Returning 44 must end evaluation before the type field is
     * read, or the mock rejects the call.
     */
    public void testFilterRejectsEcEventQcReconciled() throws Exception {
        CraneInventoryEventBusProcessor eventBusProcessor = new CraneInventoryEventBusProcessor();
        IBusEvent mockBusEvent = (IBusEvent) createMock(IBusEvent.class);
        expect(mockBusEvent.getPrimaryEntityName()).andReturn("EcEvent").anyTimes();
        expect(mockBusEvent.getFieldValue(ArgoField.ECEVENT_SUB_TYPE)).andReturn(44L);
        replay(mockBusEvent);
        assertFalse("QC_RECONCICLED events should not be processed", eventBusProcessor.filter(mockBusEvent, null));
        verify(mockBusEvent);
    }

    /**
     * 43 is in the type set, so filter returns true without reading the description.
     */
    public void testFilterAllowsEcEventQcPut() throws Exception {
        CraneInventoryEventBusProcessor eventBusProcessor = new CraneInventoryEventBusProcessor();
        IBusEvent mockBusEvent = (IBusEvent) createMock(IBusEvent.class);
        expect(mockBusEvent.getPrimaryEntityName()).andReturn("EcEvent").anyTimes();
        expect(mockBusEvent.getFieldValue(ArgoField.ECEVENT_SUB_TYPE)).andReturn(null);
        expect(mockBusEvent.getFieldValue(ArgoField.ECEVENT_TYPE)).andReturn(43L);
        replay(mockBusEvent);
        assertTrue("QC PUT should be processed", eventBusProcessor.filter(mockBusEvent, null));
        verify(mockBusEvent);
    }

    /**
     * 42 takes the same set-membership path as the previous test.
     */
    public void testFilterAllowsEcEventQcFetch() throws Exception {
        CraneInventoryEventBusProcessor eventBusProcessor = new CraneInventoryEventBusProcessor();
        IBusEvent mockBusEvent = (IBusEvent) createMock(IBusEvent.class);
        expect(mockBusEvent.getPrimaryEntityName()).andReturn("EcEvent").anyTimes();
        expect(mockBusEvent.getFieldValue(ArgoField.ECEVENT_SUB_TYPE)).andReturn(null);
        expect(mockBusEvent.getFieldValue(ArgoField.ECEVENT_TYPE)).andReturn(42L);
        replay(mockBusEvent);
        assertTrue("QC FETCH should be processed", eventBusProcessor.filter(mockBusEvent, null));
        verify(mockBusEvent);
    }

    /**
     * 45 is accepted through the type set; it sits next to 44, the sub type value that is
     * rejected.
     */
    public void testFilterAllowsEcEventUnitCaptureIdentify() throws Exception {
        CraneInventoryEventBusProcessor eventBusProcessor = new CraneInventoryEventBusProcessor();
        IBusEvent mockBusEvent = (IBusEvent) createMock(IBusEvent.class);
        expect(mockBusEvent.getPrimaryEntityName()).andReturn("EcEvent").anyTimes();
        expect(mockBusEvent.getFieldValue(ArgoField.ECEVENT_SUB_TYPE)).andReturn(null);
        expect(mockBusEvent.getFieldValue(ArgoField.ECEVENT_TYPE)).andReturn(45L);
        replay(mockBusEvent);
        assertTrue("UNIT CAPTURE IDENTIFY should be processed", eventBusProcessor.filter(mockBusEvent, null));
        verify(mockBusEvent);
    }

    /**
     * 52 is accepted through the type set with a null sub type.
     */
    public void testFilterAllowsEcEventAshQuaysidePick() throws Exception {
        CraneInventoryEventBusProcessor eventBusProcessor = new CraneInventoryEventBusProcessor();
        IBusEvent mockBusEvent = (IBusEvent) createMock(IBusEvent.class);
        expect(mockBusEvent.getPrimaryEntityName()).andReturn("EcEvent").anyTimes();
        expect(mockBusEvent.getFieldValue(ArgoField.ECEVENT_SUB_TYPE)).andReturn(null);
        expect(mockBusEvent.getFieldValue(ArgoField.ECEVENT_TYPE)).andReturn(52L);
        replay(mockBusEvent);
        assertTrue("ASH QUAYSIDE PICK should be processed", eventBusProcessor.filter(mockBusEvent, null));
        verify(mockBusEvent);
    }

    /**
     * 53, the last numeric entry in the type set, is accepted the same way.
     */
    public void testFilterAllowsEcEventAshQuaysideGround() throws Exception {
        CraneInventoryEventBusProcessor eventBusProcessor = new CraneInventoryEventBusProcessor();
        IBusEvent mockBusEvent = (IBusEvent) createMock(IBusEvent.class);
        expect(mockBusEvent.getPrimaryEntityName()).andReturn("EcEvent").anyTimes();
        expect(mockBusEvent.getFieldValue(ArgoField.ECEVENT_SUB_TYPE)).andReturn(null);
        expect(mockBusEvent.getFieldValue(ArgoField.ECEVENT_TYPE)).andReturn(53L);
        replay(mockBusEvent);
        assertTrue("ASH QUAYSIDE GROUND should be processed", eventBusProcessor.filter(mockBusEvent, null));
        verify(mockBusEvent);
    }

    /**
     * getFieldValue is allowed for any field any number of times, so this test constrains only the
     * changed-field lookup. A field list whose contains returns false must make filter return
     * false.
     */
    public void testFilterRejectsUfvWithoutLastKnownPosUpdate() throws Exception {
        CraneInventoryEventBusProcessor eventBusProcessor = new CraneInventoryEventBusProcessor();
        IBusEvent mockBusEvent = (IBusEvent) createMock(IBusEvent.class);
        MetafieldIdList mockMetafieldIdList = (MetafieldIdList) createMock(MetafieldIdList.class);
        expect(mockBusEvent.getPrimaryEntityName()).andReturn("UnitFacilityVisit").anyTimes();
        expect(mockBusEvent.getFieldValue((MetafieldId) anyObject())).andReturn(null).anyTimes();
        expect(mockBusEvent.getFields()).andReturn(mockMetafieldIdList);
        expect(mockMetafieldIdList.contains(UnitField.UFV_LAST_KNOWN_POSITION)).andReturn(false);
        // Both mocks are replayed and verified, so getFields and contains must each be called
        // once.
        replay(mockBusEvent, mockMetafieldIdList);
        assertFalse("Ufv event without last known pos update should not be processed", eventBusProcessor.filter(mockBusEvent, null));
        verify(mockBusEvent, mockMetafieldIdList);
    }

    /**
     * Same setup as the rejection case, except that contains returns true, which alone makes
     * filter accept.
     */
    public void testFilterAllowsUfvLastKnownPosUpdate() throws Exception {
        CraneInventoryEventBusProcessor eventBusProcessor = new CraneInventoryEventBusProcessor();
        IBusEvent mockBusEvent = (IBusEvent) createMock(IBusEvent.class);
        MetafieldIdList mockMetafieldIdList = (MetafieldIdList) createMock(MetafieldIdList.class);
        expect(mockBusEvent.getPrimaryEntityName()).andReturn("UnitFacilityVisit").anyTimes();
        expect(mockBusEvent.getFieldValue((MetafieldId) anyObject())).andReturn(null).anyTimes();
        expect(mockBusEvent.getFields()).andReturn(mockMetafieldIdList);
        expect(mockMetafieldIdList.contains(UnitField.UFV_LAST_KNOWN_POSITION)).andReturn(true);
        replay(mockBusEvent, mockMetafieldIdList);
        assertTrue("Ufv DB_ENTITY_CREATED event should be allowed through the filter", eventBusProcessor.filter(mockBusEvent, null));
        verify(mockBusEvent, mockMetafieldIdList);
    }

    /**
     * No field reads are recorded, so filter must accept a StackStatus event from its entity name
     * alone.
     */
    public void testFilterAllowsStackStatusEvent() throws Exception {
        CraneInventoryEventBusProcessor eventBusProcessor = new CraneInventoryEventBusProcessor();
        IBusEvent mockBusEvent = (IBusEvent) createMock(IBusEvent.class);
        expect(mockBusEvent.getPrimaryEntityName()).andReturn("StackStatus").anyTimes();
        replay(mockBusEvent);
        assertTrue("StackStatus created event should be allowed through the filter", eventBusProcessor.filter(mockBusEvent, null));
        verify(mockBusEvent);
    }
}
