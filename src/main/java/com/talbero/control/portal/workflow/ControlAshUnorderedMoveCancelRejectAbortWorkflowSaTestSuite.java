/*
 * Tests the AshUnorderedMove workflow ending through an order rejection, a CHE hard reset or an
 * order abort. createUnorderedWa resets the interblock test data, dispatches an unordered move and
 * stamps the given move purpose on it, all within one session. Each test launches the workflow for
 * the carry assignment and expects ACCEPTED with EMPTYTOROW without any entered or accepted event.
 * A container-lifted event moves the CHE to LADENTOROW, and the ending event then completes the
 * workflow and returns the CHE to IDLE. eventFieldMapForAshCompleted builds an event field map
 * with origin and actual ECI positions for the carry assignment.
 */
package com.talbero.control.portal.workflow;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.tls.TlsInterblockJobTestData;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.api.EciPosType;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Test control workflow scenarios for cancel, reject, abort corresponding to unordered move
 */
public class ControlAshUnorderedMoveCancelRejectAbortWorkflowSaTestSuite extends BaseControlWorkflowTestCaseForSingles {
    private static final Logger LOGGER = Logger.getLogger(ControlAshUnorderedMoveCancelRejectAbortWorkflowSaTestSuite.class);
    public ControlAshUnorderedMoveCancelRejectAbortWorkflowSaTestSuite(String inS) {
        // Unlike the other suites, no mock ECI adapter id, adapter type or log level is set here,
        // so only the base-class setup applies.
        super(inS);
    }

    public void testAshUnorderedRejectMove() throws Exception {
        createUnorderedWa(WaMovePurposeEnum.AHT_UNORDERED);
        // Before launch, only the assignment status and CHE step are checked, because an unordered
        // move has no work instruction stage asserted.
        assertCarryWaCheStates(WaStatusEnum.UNKNOWN, CheJobStepStateEnum.IDLE);

        Map<MetafieldId, Serializable> eventMap = handlerInputMap(_data.getCarryWaGkey());
        assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AshUnorderedMove");

        // ECI publishes ECI_ASH_CONTAINER_LIFTED.
        assertCarryWaCheStates(WaStatusEnum.ACCEPTED, CheJobStepStateEnum.EMPTYTOROW);
        // The ACCEPTED/EMPTYTOROW check just above shows that the launch alone accepts an
        // unordered move. Lifting the container is what moves the CHE to LADENTOROW.
        publishEvent(BusEventTypeEnum.ECI_ASH_CONTAINER_LIFTED, eventMap);

        // ECI publishes ECI_AGV_ORDER_REJECTED.
        assertCarryWaCheStates(WaStatusEnum.ACCEPTED, CheJobStepStateEnum.LADENTOROW);
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_REJECTED, eventMap);
        assertWorkflowIsComplete();
        assertCarryWaCheStates(WaStatusEnum.REJECTED, CheJobStepStateEnum.IDLE);
    }
    public void testAshUnorderedHardCancelMove() throws Exception {
        createUnorderedWa(WaMovePurposeEnum.AHT_UNORDERED);
        assertCarryWaCheStates(WaStatusEnum.UNKNOWN, CheJobStepStateEnum.IDLE);

        Map<MetafieldId, Serializable> eventMap = handlerInputMap(_data.getCarryWaGkey());
        assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AshUnorderedMove");

        // ECI publishes ECI_ASH_CONTAINER_LIFTED.
        assertCarryWaCheStates(WaStatusEnum.ACCEPTED, CheJobStepStateEnum.EMPTYTOROW);
        publishEvent(BusEventTypeEnum.ECI_ASH_CONTAINER_LIFTED, eventMap);

        // ECI publishes ECI_CHE_HARD_RESET.
        assertCarryWaCheStates(WaStatusEnum.ACCEPTED, CheJobStepStateEnum.LADENTOROW);
        // A hard reset gives REJECTED, the same result as the explicit rejection in the test
        // above.
        publishEvent(BusEventTypeEnum.ECI_CHE_HARD_RESET, eventMap);
        assertWorkflowIsComplete();
        assertCarryWaCheStates(WaStatusEnum.REJECTED, CheJobStepStateEnum.IDLE);
    }
    public void testAshUnorderedAbortMove() throws Exception {
        createUnorderedWa(WaMovePurposeEnum.AHT_UNORDERED);
        assertCarryWaCheStates(WaStatusEnum.UNKNOWN, CheJobStepStateEnum.IDLE);

        Map<MetafieldId, Serializable> eventMap = handlerInputMap(_data.getCarryWaGkey());
        assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AshUnorderedMove");

        // ECI publishes ECI_ASH_CONTAINER_LIFTED.
        assertCarryWaCheStates(WaStatusEnum.ACCEPTED, CheJobStepStateEnum.EMPTYTOROW);
        publishEvent(BusEventTypeEnum.ECI_ASH_CONTAINER_LIFTED, eventMap);

        // ECI publishes ECI_AGV_ORDER_ABORTED.
        assertCarryWaCheStates(WaStatusEnum.ACCEPTED, CheJobStepStateEnum.LADENTOROW);
        // An abort sent while the CHE is laden ends with ABORTED, not REJECTED.
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ABORTED, eventMap);
        assertWorkflowIsComplete();
        assertCarryWaCheStates(WaStatusEnum.ABORTED, CheJobStepStateEnum.IDLE);
    }


    protected Map<MetafieldId, Serializable> eventFieldMapForAshCompleted(Serializable inWaGkey) {
        UserContext userContext = getTestUserContextAtYrd1111();
        Map<MetafieldId, Serializable> eventFieldMap = new HashMap<MetafieldId, Serializable>();
        eventFieldMap.put(ArgoField.WORKASSIGNMENT_GKEY, inWaGkey);
        // The UFV gkey list is empty, with a capacity of 0, so the event names no containers.
        eventFieldMap.put(EciBizMetafield.ECI_UFV_GKEYS, new ArrayList<Serializable>(0));

        // Provide the origin transfer zone as the origin position.
        ArrayList<EciPosition> orgPosList = new ArrayList<EciPosition>(1);
        // The origin position comes from getOriginTzName, turned into an ECI position in the
        // yard-1111 user context.
        orgPosList.add(ControlTestUtils.getEciPositionFromPos(userContext, _data.getOriginTzName()));
        eventFieldMap.put(EciBizMetafield.ECI_CHE_ORIGIN_ECI_POSITIONS, orgPosList);

        // Provide AHT only as the actual position
        ArrayList<EciPosition> actPosList = new ArrayList<EciPosition>(1);
        // The actual position string joins EciPosType.AHT and the carry CHE name with a dot, so
        // the reported position is the CHE itself rather than a yard slot.
        actPosList.add(ControlTestUtils.getEciPositionFromPos(userContext, EciPosType.AHT + "." + _data.getCarryCheName()));
        eventFieldMap.put(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITIONS, actPosList);

        return eventFieldMap;
    }

    private void createUnorderedWa(WaMovePurposeEnum inMovePurposeEnum) throws BizViolation {
        startHibernateAtYard1111();
        _data = TlsInterblockJobTestData.getTestData();
        _data.reset();
        // The move purpose is set before endHibernate, in the same session as the dispatch, so the
        // workflow launched later sees the dispatched assignment with that purpose.
        WorkAssignment wa = _data.dispatchForUnorderedMove();
        // Mark the dispatched work assignment with the given move purpose.
        wa.setWorkassignmentMovePurposeEnum(inMovePurposeEnum);
        endHibernate();
    }
}
