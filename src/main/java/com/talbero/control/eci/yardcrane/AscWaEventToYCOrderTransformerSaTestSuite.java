/*
 * Tests that dispatch a carry work instruction from intra-block job test data and count the yard
 * crane order messages WaEventToYardCraneTransportOrdersTransformer produces for the resulting
 * work assignment. Data setup and dispatch run inside Hibernate sessions for yard 1111, while
 * message generation runs afterwards on a hand-built DB_ENTITY_UPDATED bus event that carries only
 * the work assignment gkey. The crane kind test expects no message for an FLT assignment and one
 * each for RMG, ASC and RTG.
 */
package com.talbero.control.eci.yardcrane;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseMockEciControlTestCase;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicIntraBlockJobTestData;
import com.talbero.control.esb.api.IBusEventToEciMessageGenerator;
import com.talbero.control.esb.yardcrane.transformers.outbound.WaEventToYardCraneTransportOrdersTransformer;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class AscWaEventToYCOrderTransformerSaTestSuite extends BaseMockEciControlTestCase {

    /**
     * One static instance is shared by all tests; each call appends its messages to the collection
     * the caller passes in.
     */
    private static final IBusEventToEciMessageGenerator ORDER_TRANSFORMER = new WaEventToYardCraneTransportOrdersTransformer();

    private static final Logger LOGGER = Logger.getLogger(AscWaEventToYCOrderTransformerSaTestSuite.class);

    public AscWaEventToYCOrderTransformerSaTestSuite(@NotNull String inTestName) {
        super(inTestName, "yardcrane", "yardcrane1");
    }

    public void testAscOrderCreationForWiOnSpreader() throws BizViolation {
        startHibernateAtYard1111();
        BaseSingleCntrMoveTestData data = BasicIntraBlockJobTestData.getTestData();
        data.reset();

        // The move stage is set in its own session before dispatch, so the dispatch in the next
        // session starts from a carry already underway.
        data.getCarryWi().updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
        endHibernate();

        startHibernateAtYard1111();
        final WorkAssignment wa = data.dispatchCarryWi();

        endHibernate();

        Collection<Map<String, Object>> eciMessages = generateEciOrderMessages(wa.getWorkassignmentGkey());

        assertEquals(1, eciMessages.size());

        final Map<String, Object> eciMessage = eciMessages.iterator().next();

        // Only logs the message; the test asserts the count, not the content.
        LogUtils.forceLogAtDebug(LOGGER, String.format("returned (%s)", eciMessage));

    }

    public void testOrderCreationForDifferentCheTypes() throws BizViolation {

        // Each call resets the test data and dispatches again, so the four kinds are checked one
        // after another on fresh assignments.
        assertEquals(0, dispatchAndGenMsgForCheKind(CheKindEnum.FLT).size());
        assertEquals(1, dispatchAndGenMsgForCheKind(CheKindEnum.RMG).size());
        assertEquals(1, dispatchAndGenMsgForCheKind(CheKindEnum.ASC).size());
        assertEquals(1, dispatchAndGenMsgForCheKind(CheKindEnum.RTG).size());

    }

    @NotNull
    private Collection<Map<String, Object>> dispatchAndGenMsgForCheKind(final CheKindEnum inCheKind) throws BizViolation {
        // Two separate callable sessions: the first resets the data, and the second dispatches and
        // changes the crane kind, so the kind change is made before messages are generated outside
        // any session.
        BaseSingleCntrMoveTestData data = (BaseSingleCntrMoveTestData) sessionForYard1111().throwIfError().
                invokeCallable(() -> {
                    BaseSingleCntrMoveTestData lData =  BasicIntraBlockJobTestData.getTestData();
                    lData.reset();
                    return lData;
                }).getResult();

        Long waGkey = (Long) sessionForYard1111().throwIfError().
                invokeCallable(() -> {
                    WorkAssignment wa = data.dispatchCarryWi();
                    Che che = wa.getWorkassignmentChe();
                    che.updateCheKindEnum(inCheKind);
                    return wa.getWorkassignmentGkey();
                }).getResult();

        return generateEciOrderMessages(waGkey);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // Event distribution is switched off; the tests call the transformer directly with events
        // they build themselves.
        EventBusTestUtils.setEventDistribution(false);
        setUpTestDataForMockAdapter();
    }

    @NotNull
    private Collection<Map<String, Object>> generateEciOrderMessages(@NotNull Serializable inWaGkey) throws BizViolation {
        Map<MetafieldId, Serializable> attributes = new HashMap<MetafieldId, Serializable>(1);
        attributes.put(ArgoField.WORKASSIGNMENT_GKEY, inWaGkey);

        // The event names the WorkAssignment entity and its gkey field and carries the gkey as its
        // only attribute, the shape of a database update notice for that assignment.
        IBusEvent busEvent = new BaseBusEvent(getTestUserContextAtYrd1111(),
                                                     BusEventTypeEnum.DB_ENTITY_UPDATED.getKey(),
                                                     "WorkAssignment", ArgoField.WORKASSIGNMENT_GKEY,
                                                     attributes);

        // The transformer fills this list rather than returning one, so its size is the number of
        // messages produced.
        Collection<Map<String, Object>> generatedEciMessages = new LinkedList<Map<String,Object>>();

        ORDER_TRANSFORMER.generateEciMessages(busEvent, generatedEciMessages);
        return generatedEciMessages;
    }
}
