package com.talbero.control.esb.yardcrane.transformers.outbound;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlCompoundField;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.client.api.IEciClientPropertyReader;
import com.talbero.control.eci.client.util.EciClientUtils;
import com.talbero.control.eci.gateway.api.IEciFacade;
import com.talbero.control.eci.yardcrane.util.YardCraneTransportOrderGenerator;
import com.talbero.control.esb.api.IBusEventToEciMessageGenerator;
import com.talbero.control.esb.yardcrane.util.YcHelper;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.client.IESBClient;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.scope.ScopeCoordinates;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Transformer which translates bus events related to work assignment into transport order(s) to be sent to the remote
 * system.
 */
public class WaEventToYardCraneTransportOrdersTransformer implements IBusEventToEciMessageGenerator {

    /**
     * Creates an instance.
     */
    public WaEventToYardCraneTransportOrdersTransformer() {
        LOGGER.debug("created");
    }

    /**
     * Applies the transformation against all values found in inEsbMessage and appends to inOutMessages if necessary.
     *
     * @param inEsbMessage    the bus event for which the transformation must be applied
     * @param inOutEciMessages the collection of results; existing content should be preserved, new objects appended to it.
     * @throws BizViolation if the event cannot be processed
     */
    @Override
    public void generateEciMessages(@NotNull final IBusEvent inEsbMessage, @NotNull final Collection<Map<String, Object>> inOutEciMessages) throws BizViolation {
        // The event must carry the WA gkey as a Long. The asserts below run only when assertions
        // are enabled.
        final Long workAssignmentGkey = (Long) inEsbMessage.getFieldValue(ArgoField.WORKASSIGNMENT_GKEY);
        assert null != workAssignmentGkey : "null work assignment gkey";
        assert "WorkAssignment".equals(inEsbMessage.getPrimaryEntityName()) : String.format("wrong primary key type(%s)", inEsbMessage.getPrimaryEntityName());
        final UserContext userContext = inEsbMessage.getUserContext();
        assert null != userContext : String.format("null user context associated with event bus message(%s)", inEsbMessage);
        final Collection<ValueSource> wiOrDiValuesCollection = new LinkedList<ValueSource>();
        // Only the listed fields are loaded. Every later lookup on waValues (status, che kind,
        // identifier) relies on this list.
        final ValueSource waValues = YardCraneTransportOrderGenerator.getWaValues(userContext, workAssignmentGkey,
                ArgoField.WORKASSIGNMENT_GKEY, ControlCompoundField.WA_CHE_KIND_ENUM,
                ArgoField.WORKASSIGNMENT_CHE, ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM,
                ArgoField.WORKASSIGNMENT_STATUS_ENUM, ArgoField.WORKASSIGNMENT_IDENTIFIER);
        final WaStatusEnum waStatus = (WaStatusEnum) waValues.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM);
        final CheKindEnum cheKindEnum = (CheKindEnum) waValues.getFieldValue(ControlCompoundField.WA_CHE_KIND_ENUM);
        assert null != cheKindEnum;
        // We build a Yard Crane transport orders for ASC, RTG or RMG WAs
        if (!(CheKindEnum.ASC.equals(cheKindEnum) || CheKindEnum.RTG.equals(cheKindEnum) || CheKindEnum.RMG.equals(cheKindEnum))) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("there is not any order created, because WA che kind is = " + cheKindEnum);
            }
            return;
        }
        // This handles the scenario when the Work Assignment goes to PENDING_REJECTION,
        // but the YardCraneTransportOrder does not exist for that work assignment.
        final Function<Void, Boolean> lazyDoesOrderExistFn = new Function<Void, Boolean>() {
            private Boolean _result;

            @Override
            public Boolean apply(@Nullable final Void inVoid) {
                if (_result == null) {
                    _result = doesYCTransportOrderExist(workAssignmentGkey, userContext);
                }
                return _result;
            }
        };

        // Because of the && short circuit, the lookup happens only for PENDING_REJECTION. Without
        // an existing order, a cancellation message is sent instead of a normal order, and
        // processing stops.
        if (WaStatusEnum.PENDING_REJECTION.equals(waStatus)
                && !lazyDoesOrderExistFn.apply(null)) {
            if (CheKindEnum.ASC.equals(cheKindEnum) || CheKindEnum.RTG.equals(cheKindEnum) || CheKindEnum.RMG.equals(cheKindEnum)) {
                inOutEciMessages.add(YardCraneTransportOrderGenerator.createCanceledAscOrdersMessageMap(
                        userContext, workAssignmentGkey));
                return;
            } else {
                LOGGER.error(String.format("Che type(%s) is not supported to cancel the order", cheKindEnum));
                return;
            }
        }

        // An order is unsolicited when the WA identifier starts with "unsolicited-eci".
        final boolean isUnsolicitedOrder = isUnsolicitedEciCommand(waValues, userContext);
        // This drops WAs that are in a non-active status, are not unsolicited and have no order
        // yet.
        if (!shouldWaBeProcessed(workAssignmentGkey, waStatus, isUnsolicitedOrder, userContext)) {
            return;
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Processing WA(%s) with status(%s), unsolicited(%s)", workAssignmentGkey, waStatus, isUnsolicitedOrder ? "Yes" : "No"));
        }
        // ACCEPTED and COMPLETED WAs get no order unless they are unsolicited.
        if (!isOrderNeededForAscWa(waValues) && !isUnsolicitedOrder) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("not generating ASC order; not needed(%s)", waValues));
            }
            return;
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Building ASC order map - WA status = " + waStatus + " : wa gkey = " + workAssignmentGkey);
            LOGGER.debug("Retrieving work instruction(s) for: " + inEsbMessage);
        }
        // Load the WI or DI values of the WA, which are needed to build the order.
        YardCraneTransportOrderGenerator.loadWiOrDiValuesForWa(userContext, wiOrDiValuesCollection, waValues);
        // This reads the same status field that was read into waStatus.
        final boolean isPendingRejectionOrRejected =
                WAUPDATESTOIGNORE_STATUSENUMS.contains(waValues.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM));
        // Unsolicited WAs in PENDING_REJECTION or REJECTED fall through to the regular order path
        // with the rejection flag set.
        if (isUnsolicitedOrder && !isPendingRejectionOrRejected) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("for WA(%d) generating unsolicited move(%s)", workAssignmentGkey, wiOrDiValuesCollection));
            }
            inOutEciMessages.add(YardCraneTransportOrderGenerator.createUnsolicitedAscOrderFromCQ(
                    waValues, wiOrDiValuesCollection, inEsbMessage.getUserContext()));
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("for WA(%d) retrieved wiValuesCollection(%s)", workAssignmentGkey, wiOrDiValuesCollection));
            }
            inOutEciMessages.add(YardCraneTransportOrderGenerator.createNewAscOrdersMessageMap(
                    userContext, waValues, wiOrDiValuesCollection, isPendingRejectionOrRejected));
        }
    }

    /**
     * Returns false only when the status is not active, the order is not unsolicited and no order
     * exists. The existence lookup runs only when the first two conditions already hold.
     */
    private static boolean shouldWaBeProcessed(final Long inWorkAssignmentGkey, final WaStatusEnum inWaStatus,
                                               final boolean inIsUnsolicitedOrder, final UserContext inUserContext) {
        if (!(WorkAssignment.hasSomeActiveStatus(inWaStatus) || inIsUnsolicitedOrder) && !(doesYCTransportOrderExist(inWorkAssignmentGkey, inUserContext))) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Ignoring WA(%s) which is in a terminal status(%s), for which there is no order created yet,  and which is not an unsolicited order",
                        inWorkAssignmentGkey, inWaStatus));
            }
            return false;
        }
        return true;
    }

    /**
     * Check if any order was previously created for this WA.
     * <p/>
     * If ECI service is enabled, the check is delegated to the ECI facade. If not, the ECI load
     * transport order flow is called synchronously.
     *
     * @param inWaGkey      the work assignment gkey
     * @param inUserContext the user context providing the scope
     * @return true if a yard crane transport order exists for the WA
     */
    private static boolean doesYCTransportOrderExist(@NotNull final Long inWaGkey, UserContext inUserContext) {
        /*
        First check if ECI service is enabled in this transformer. If so, delegate the check to ECI facade.
        Otherwise continue as usual.
         */
        IEciClientPropertyReader propertyReader = (IEciClientPropertyReader) PortalApplicationContext.getBean("eciClientPropertyReader");
        // With the ECI service enabled, the check goes through the facade using the scope string.
        // Otherwise a synchronous ESB flow is called.
        if (propertyReader.isEciServiceEnabled()) {
            IEciFacade eciFacade = (IEciFacade) PortalApplicationContext.getBean("eciFacade");
            String scope = EciClientUtils.getScope(inUserContext);
            return eciFacade.doesYardCraneTransportOrderExist(scope, inWaGkey);
        }

        //Finds the Eci adapter id (if available) to execute the command
        final IESBClient esbClient = (IESBClient) Roastery.getBean("esbClient");
        final ScopeCoordinates scopeCoordinate = inUserContext.getScopeCoordinate();
        final String adapterId = EciConfigurationHelper.getUniqueAdapterId(
                EciConfigurationHelper.getAdapterIds(scopeCoordinate, "yardcrane"));
        // When no single adapter id resolves for "yardcrane" in this scope, this throws
        // NullPointerException.
        Preconditions.checkNotNull(adapterId, "cannot get adapter ID for YardCrane coordinates(%s)", scopeCoordinate);

        // The call blocks until the flow replies. The WA gkey is passed as "YCTRO_WA_REF".
        final Object eciCommandResponse = esbClient.sendSynchronousNotification(EsbConfigurationTypeEnum.CONTROL,
                YC_LOAD_TRANSPORT_ORDER_FOR_WA_REF_FLOW_ENDPOINT,
                ImmutableMap.of("eciAdapterId", adapterId, "YCTRO_WA_REF", inWaGkey));
        // A non-null extracted map means an order exists. Null means none was found.
        @SuppressWarnings("unchecked") final Map<Object, Object> result = YcHelper.extractNonEmptyMapFromSingleEntryCollectionObject(eciCommandResponse);
        return null != result;
    }

    private static boolean isOrderNeededForAscWa(@NotNull final ValueSource inWaValues) {
        // A null status is not in the set, so an order is considered needed.
        final WaStatusEnum waStatusEnum = (WaStatusEnum) inWaValues.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM);
        // We need to filter out the WA statii for which we do not expect to be sending the order
        return !ASC_WASTATUSENUMS.contains(waStatusEnum);
    }

    private static boolean isUnsolicitedEciCommand(@NotNull final ValueSource inWaValues, @NotNull final UserContext inUserContext) {
        final String eciCommandIdentifierString = (String) inWaValues.getFieldValue(ArgoField.WORKASSIGNMENT_IDENTIFIER);
        // The prefix match is case-sensitive. A null identifier counts as solicited.
        if (null != eciCommandIdentifierString && !eciCommandIdentifierString.trim().isEmpty() && eciCommandIdentifierString.startsWith("unsolicited-eci"))
        {
            return true;
        }
        return false;
    }

    private static final Category LOGGER = Logger.getLogger(WaEventToYardCraneTransportOrdersTransformer.class);
    private static final Pattern COMMAND_IDENTIFIER_DELIMITER_PATTERN = Pattern.compile(":");

    private static final String YC_LOAD_TRANSPORT_ORDER_FOR_WA_REF_FLOW_ENDPOINT = "vm://yc-load-transport-order-for-wa-ref-flow-endpoint";
    public static final String BEAN_ID = "waEventToYcTransportOrderTransformer";
    /**
     * These are the rejection statuses. They turn an unsolicited order into a regular order built
     * with the rejection flag.
     */
    private static final Collection<WaStatusEnum> WAUPDATESTOIGNORE_STATUSENUMS = new ImmutableSet.Builder<WaStatusEnum>().add(
            WaStatusEnum.PENDING_REJECTION).add(WaStatusEnum.REJECTED).build();

    /**
     * These statuses need no order unless the WA is unsolicited.
     */
    private static final Collection<WaStatusEnum> ASC_WASTATUSENUMS = new ImmutableSet.Builder<WaStatusEnum>().add(
            WaStatusEnum.ACCEPTED).add(WaStatusEnum.COMPLETED).build();

}
