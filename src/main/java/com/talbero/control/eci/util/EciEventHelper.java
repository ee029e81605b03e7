/*
 * Builds bus events for one ECI adapter. Each create method starts from a new attribute map
 * holding the adapter id, adds the entity key and the caller's attributes, and wraps them in a
 * BaseBusEvent under the adapter's user context, which is fetched once at construction from the
 * ECI facade. Some events first look up a key: the CHE gkey by a query on active CHEs by short
 * name, and the yard gkey from the thread yard inside a persistence transaction. A BizViolation
 * from either lookup is rewrapped as an EciFailure. Separately, a static accessor pulls required
 * message fields, and loadEciPositionAttributes turns an ECS position string into an EciPosition
 * through the adapter's transformer.
 */
package com.talbero.control.eci.util;

import com.talbero.control.eci.api.IEciAdapter;
import com.google.common.base.Preconditions;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.eci.EciFailure;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.extension.util.EciExtensionUtils;
import com.talbero.control.eci.gateway.api.IEciFacade;
import com.talbero.framework.FrameworkPropertyKeys;
import com.talbero.framework.business.atoms.LifeCycleStateEnum;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.BizResponse;
import com.talbero.framework.portal.CrudDelegate;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.framework.util.ValueMap;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageLevel;
import com.talbero.inventory.InvField;
import com.talbero.inventory.MovesField;
import com.talbero.spatial.BinField;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides simplified method calls for producing an ECI-specific DX event, leaving the
 * ECI metafield loads to the client.
 */
public class EciEventHelper {

    /**
     * Get non-null field value of known type.
     */
    @NotNull
    public static <T> T getNonNullFieldValue(@NotNull Class<T> inFieldValueClass,
                                             @NotNull EciMessageAccessor inEciMessageAccessor,
                                             @NotNull String inEciFieldFieldName) throws BizFailure {
        // The typed fetch is not trusted as is: the value is checked with isInstance, and a null
        // or wrong-class value is logged and thrown as an EciFailure.
        T fieldValue = inEciMessageAccessor.getEciMessageFieldValue(inFieldValueClass, inEciFieldFieldName);
        String complaint;
        if (fieldValue != null) {
            if (inFieldValueClass.isInstance(fieldValue)) {
                return fieldValue;
            } else {
                complaint = String.format("field(%s) value class(%s) not expected(%s)",
                        inEciFieldFieldName, fieldValue.getClass(), inFieldValueClass);
            }
        } else {
            // A null value is reported as "is null" when the field is present in the message and
            // as "not found" when it is absent, so the two cases can be told apart in the log.
            complaint = String.format("required non-null field(%s) %s in message",
                    inEciFieldFieldName,
                    inEciMessageAccessor.isEciMessageFieldSet(inEciFieldFieldName) ? "is null" : "not found");
        }
        LOGGER.error(complaint);
        throw EciFailure.createFailure(complaint);
    }

    /**
     * Takes the facade from the "eciFacade" bean in the portal application context and delegates
     * to the two-argument constructor.
     */
    public EciEventHelper(@NotNull String inEciAdapterId) throws BizFailure {
        this(inEciAdapterId,
             (IEciFacade)PortalApplicationContext.getBean("eciFacade"));
    }

    /**
     * Helper for the given adapter, known by its adapter id.
     */
    public EciEventHelper(@NotNull IEciAdapter inEciAdapter) throws BizFailure {
        // Only the adapter id is kept, so the facade again comes from the application context.
        this(inEciAdapter.getAdapterId());
    }

    /**
     * The user context is stored unchecked and may be null; the event and query methods check it
     * only when they use it, so a missing context surfaces there as a NullPointerException from
     * checkNotNull.
     */
    public EciEventHelper(@NotNull String inEciAdapterId, @NotNull IEciFacade inEciFacade) {
        _eciUserContext = inEciFacade.getEciUserContext(inEciAdapterId);
        _eciAdapterId = inEciAdapterId;
    }

    @NotNull
    public String getEciAdapterId() {
        return _eciAdapterId;
    }

    @Nullable
    public UserContext getUserContext() {
        return _eciUserContext;
    }

    @NotNull
    public BaseBusEvent createEciUfvEvent(@NotNull BusEventTypeEnum inEventType,
                                          @Nullable Serializable inUfvGkey,
                                          @Nullable Map<MetafieldId, Serializable> inAdditionalEventAttributes) {
        // The gkey goes in before the caller's attributes, so an InvField.UFV_GKEY entry in
        // inAdditionalEventAttributes replaces inUfvGkey.
        Map<MetafieldId, Serializable> createdEventAttributes = getEciEventAttributes();
        createdEventAttributes.put(InvField.UFV_GKEY, inUfvGkey);
        if (inAdditionalEventAttributes != null) {
            createdEventAttributes.putAll(inAdditionalEventAttributes);
        }
        // Keyed by InvField.UFV_GKEY on entity "UnitFacilityVisit"; checkNotNull throws if no user
        // context was found for the adapter.
        return new BaseBusEvent((UserContext)Preconditions.checkNotNull(_eciUserContext),
                inEventType.getKey(), "UnitFacilityVisit", InvField.UFV_GKEY, createdEventAttributes);
    }


    @Nullable
    public IBusEvent createEciWorkAssignmentEvent(@NotNull BusEventTypeEnum inEventType,
                                                  @Nullable Serializable inWorkAssignmentGkey,
                                                  @Nullable Map<MetafieldId, Serializable> inAdditionalEventAttributes) {
        // Same order as the UFV event: a caller-supplied WORKASSIGNMENT_GKEY overrides
        // inWorkAssignmentGkey.
        Map<MetafieldId, Serializable> createdEventAttributes = getEciEventAttributes();
        createdEventAttributes.put(ArgoField.WORKASSIGNMENT_GKEY, inWorkAssignmentGkey);
        if (inAdditionalEventAttributes != null) {
            createdEventAttributes.putAll(inAdditionalEventAttributes);
        }
        return new BaseBusEvent((UserContext)Preconditions.checkNotNull(_eciUserContext),
                                     inEventType.getKey(), "WorkAssignment", ArgoField.WORKASSIGNMENT_GKEY,
                                        createdEventAttributes);
    }


    @Nullable
    public IBusEvent createEciWorkInstructionEvent(@NotNull BusEventTypeEnum inEventType,
                                                  @Nullable Serializable inWorkInstructionGkey,
                                                  @Nullable Map<MetafieldId, Serializable> inAdditionalEventAttributes) {
        // Same order again: a WI_GKEY entry in the additional attributes overrides
        // inWorkInstructionGkey.
        Map<MetafieldId, Serializable> createdEventAttributes = getEciEventAttributes();
        createdEventAttributes.put(MovesField.WI_GKEY, inWorkInstructionGkey);
        if (inAdditionalEventAttributes != null) {
            createdEventAttributes.putAll(inAdditionalEventAttributes);
        }
        return new BaseBusEvent((UserContext)Preconditions.checkNotNull(_eciUserContext),
                                     inEventType.getKey(), "WorkInstruction", MovesField.WI_GKEY,
                                        createdEventAttributes);
    }

    @NotNull
    public IBusEvent createEciCheEvent(@NotNull BusEventTypeEnum inEventType,
                                        @NotNull String inCheShortName,
                                        @Nullable Map<MetafieldId, Serializable> inBaseAttributes) throws BizFailure {
        // A null gkey makes the four-argument form query the CHE key by short name.
        return createEciCheEvent(inEventType, inCheShortName, null, inBaseAttributes);
    }

    @NotNull
    public IBusEvent createEciCheEvent(@NotNull BusEventTypeEnum inEventType,
                                       @NotNull String inCheShortName,
                                       @Nullable Serializable inCheGkey,
                                       @Nullable Map<MetafieldId, Serializable> inBaseAttributes) throws BizFailure {

        Serializable cheGkey;
        // A given gkey is used as is and no query runs; otherwise the lookup's BizViolation is
        // wrapped as an EciFailure to fit this method's BizFailure signature.
        if (inCheGkey != null) {
            cheGkey = inCheGkey;
        } else {
            try {
                cheGkey = getChePrimaryKey(inCheShortName);
            } catch (BizViolation bizViolation) {
                throw EciFailure.wrap(bizViolation);
            }
        }

        Map<MetafieldId, Serializable> cheEventAttributes = getEciEventAttributes();
        // Base attributes go in before the CHE key and name, so those two always win over caller
        // entries for the same metafields. This is the reverse of the UFV, work assignment and
        // work instruction events.
        if (inBaseAttributes != null) {
            cheEventAttributes.putAll(inBaseAttributes);
        }
        // set both key and name as convenience to ensure subsequent reference resolution
        cheEventAttributes.put(ArgoField.CHE_GKEY, cheGkey);
        cheEventAttributes.put(ArgoField.CHE_SHORT_NAME, inCheShortName);

        return new BaseBusEvent((UserContext)Preconditions.checkNotNull(_eciUserContext),
                                     inEventType.getKey(), "Che", ArgoField.CHE_GKEY,
                                        cheEventAttributes);
    }

    @NotNull
    public Long getChePrimaryKey(@NotNull String inCheShortName) throws BizViolation {
        Long key;
        // Only CHEs in the ACTIVE life cycle state match, so a retired CHE with the same short
        // name is not returned.
        DomainQuery domainQuery = QueryUtils.createDomainQuery("Che")
                .addDqField(ArgoField.CHE_GKEY)
                .addDqPredicate(PredicateFactory.eq(ArgoField.CHE_SHORT_NAME, inCheShortName))
                .addDqPredicate(PredicateFactory.eq(ArgoField.XPE_CHE_LIFE_CYCLE_STATE, LifeCycleStateEnum.ACTIVE));
        // The query runs under the adapter's user context and fails with NullPointerException if
        // that context is null.
        BizResponse bizResponse = CrudDelegate.doDomainQuery((UserContext)Preconditions.checkNotNull(_eciUserContext), domainQuery);
        // A query error logs the SEVERE messages and converts the whole message collector into the
        // thrown BizViolation.
        if (bizResponse.hasError()) {
            String complaint = String.format("error(s) from ECI query(%s): %s",
                    domainQuery, bizResponse.getMessageCollector().getMessages(MessageLevel.SEVERE));
            LOGGER.error(complaint);
            throw CarinaUtils.convertToBizViolation(bizResponse.getMessageCollector());
        } else {
            QueryResult queryResult = bizResponse.getQueryResult();
            // A null result and a zero count are treated alike, both raising
            // FRAMEWORK__NO_QUERY_RESULTS.
            if ((queryResult == null) || ((queryResult.getTotalResultCount() == 0))) {
                String complaint = String.format("no results produced from ECI query(%s)", domainQuery);
                LOGGER.error(complaint);
                throw BizViolation.create(FrameworkPropertyKeys.FRAMEWORK__NO_QUERY_RESULTS, null, complaint);
            } else {
                // Only row 0 is read, so when several active CHEs share the short name, the row
                // the query returns first wins. The cast assumes the gkey column holds a Long.
                key = (Long)queryResult.getValue(0, ArgoField.CHE_GKEY);
                // A null gkey in row 0 is reported with the same property key as an empty result.
                if (key == null) {
                    String complaint = String.format("no GKEY returned by ECI query(%s)", domainQuery);
                    LOGGER.error(complaint);
                    throw BizViolation.create(FrameworkPropertyKeys.FRAMEWORK__NO_QUERY_RESULTS, null, complaint);
                }
            }
        }
        return key;
    }


    @NotNull
    public IBusEvent createEciStackStatusEvent(@NotNull BusEventTypeEnum inEventType,
                                               @NotNull Serializable inStackStatusBinName,
                                               @Nullable Map<MetafieldId, Serializable> inBaseAttributes) throws BizFailure {

        // Only the adapter id, the base attributes and the bin name are set. The event's key field
        // is STACKSTATUS_GKEY, so any gkey in the attributes comes from inBaseAttributes.
        Map<MetafieldId, Serializable> stackStatusEventAttributes = getEciEventAttributes();
        if (inBaseAttributes != null) {
            stackStatusEventAttributes.putAll(inBaseAttributes);
        }

        // set stack status bin name as convenience to ensure subsequent reference resolution
        stackStatusEventAttributes.put(ArgoField.STACKSTATUS_BIN_NAME, inStackStatusBinName);

        return new BaseBusEvent((UserContext)Preconditions.checkNotNull(_eciUserContext),
                                     inEventType.getKey(), "StackStatus", ArgoField.STACKSTATUS_GKEY,
                                        stackStatusEventAttributes);
    }

    @NotNull
    public IBusEvent createEciTruckStatusEvent(@NotNull BusEventTypeEnum inEventType,
                                               @Nullable Map<MetafieldId, Serializable> inBaseAttributes) throws BizFailure {

        // Nothing is resolved here: the event is keyed by ArgoField.CHE_ID, so the CHE id is in
        // the event only if inBaseAttributes carries it.
        Map<MetafieldId, Serializable> ecsTruckStatusEventAttributes = getEciEventAttributes();
        if (inBaseAttributes != null) {
            ecsTruckStatusEventAttributes.putAll(inBaseAttributes);
        }

        return new BaseBusEvent((UserContext)Preconditions.checkNotNull(_eciUserContext),
                                     inEventType.getKey(), "Che", ArgoField.CHE_ID,
                                        ecsTruckStatusEventAttributes);
    }

    @NotNull
    public IBusEvent createEciECSAppStatusEvent(@NotNull BusEventTypeEnum inEventType,
                                               @Nullable Map<MetafieldId, Serializable> inBaseAttributes) throws BizFailure {

        // As with the truck status event, the yard id behind key field ArgoField.YRD_ID is present
        // only if the caller supplies it.
        Map<MetafieldId, Serializable> ecsAppStatusEventAttributes = getEciEventAttributes();
        if (inBaseAttributes != null) {
            ecsAppStatusEventAttributes.putAll(inBaseAttributes);
        }

        return new BaseBusEvent((UserContext)Preconditions.checkNotNull(_eciUserContext),
                inEventType.getKey(), "Yard", ArgoField.YRD_ID,
                ecsAppStatusEventAttributes);
    }


    @NotNull
    public IBusEvent createEciTransferPointStatusEvent(@NotNull BusEventTypeEnum inEventType,
                                                       @NotNull ValueMap inAbstractBinGkeyAndName,
                                                       @NotNull Serializable inLaneType) throws BizFailure {

        Map<MetafieldId, Serializable> transferPointStatusEventAttributes = getEciEventAttributes();
        // Copies every field of the value map. A value that is not Serializable fails the cast
        // with ClassCastException.
        for (MetafieldId mfid : inAbstractBinGkeyAndName.getFields()) {
            // set abstract bin (transfer point) identification metafields as convenience
            transferPointStatusEventAttributes.put(mfid, (Serializable)inAbstractBinGkeyAndName.getFieldValue(mfid));
        }
        // Put after the copy, so it replaces any MOVEKINDALLOWED_MOVE_KINDS entry from the value
        // map.
        transferPointStatusEventAttributes.put(ArgoField.MOVEKINDALLOWED_MOVE_KINDS, inLaneType);

        return new BaseBusEvent((UserContext)Preconditions.checkNotNull(_eciUserContext),
                inEventType.getKey(), "AbstractBin", BinField.ABN_GKEY,
                transferPointStatusEventAttributes);
    }

    public long getEciYardGkey() throws BizViolation {
        // The thread yard is read inside a persistence callback run under the adapter's user
        // context; errors collected by the template become a BizViolation.
        PersistenceTemplate pt = new PersistenceTemplate((UserContext)Preconditions.checkNotNull(_eciUserContext));

        CarinaPersistenceCallback persistenceCallback = new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                // The thread yard must be set for this thread, or checkNotNull throws with the
                // message "null threadYard".
                Yard yard = (Yard)Preconditions.checkNotNull(ContextHelper.getThreadYard(), "null threadYard");
                setResult(yard.getYrdGkey());
            }
        };

        MessageCollector mc = pt.invoke(persistenceCallback);

        if (mc.hasError()) {
            throw CarinaUtils.convertToBizViolation(mc);
        } else {
            // The assert is checked only with assertions enabled; otherwise a null result would
            // fail on unboxing at the return as a NullPointerException.
            Long result = (Long)pt.getResult();
            assert (result != null); // result is set when no errors
            return result;
        }
    }

    @NotNull
    public IBusEvent createEciYardEvent(@NotNull BusEventTypeEnum inEventTypeEnum,
                                         @Nullable Map<MetafieldId, Serializable> inBaseAttributes) throws BizFailure {

        long yardGkey;
        try {
            // The yard key is looked up before any attributes are built, so a lookup failure
            // creates no event and is rethrown as an EciFailure.
            yardGkey = getEciYardGkey();
        } catch (BizViolation inBizViolation) {
            throw EciFailure.wrap(inBizViolation);
        }

        Map<MetafieldId, Serializable> yardEventAttributes = getEciEventAttributes();
        if (inBaseAttributes != null) {
            yardEventAttributes.putAll(inBaseAttributes);
        }
        // Put after the base attributes, so the thread yard's gkey (autoboxed to Long) overrides
        // any YRD_GKEY the caller supplied.
        yardEventAttributes.put(ArgoField.YRD_GKEY, yardGkey);

        return new BaseBusEvent((UserContext)Preconditions.checkNotNull(_eciUserContext),
                inEventTypeEnum.getKey(), "Yard", ArgoField.YRD_GKEY,
                yardEventAttributes);
    }


    /**
     * Creates a drive time status event with the given attributes (the from and to transfer point ids and the drive
     * time). It is a yard event, so it carries the ECI yard's gkey, which the event's processor reads.
     */
    @NotNull
    public IBusEvent createEciDriveTimeStatusEvent(@NotNull BusEventTypeEnum inEventType,
                                                   @Nullable Map<MetafieldId, Serializable> inBaseAttributes) throws BizFailure {
        // Adds nothing of its own; the result is exactly a yard event built from the given
        // attributes.
        return createEciYardEvent(inEventType, inBaseAttributes);
    }

    /**
     * Puts the CHE's origin, given as an ECS position, into the command attributes as an EciPosition.
     */
    public void addCheOriginPosCmdAttributes(@NotNull Map<MetafieldId, Serializable> inOutCommandAttributes,
                                             @NotNull String inEcsOriginPosition) {
        loadEciPositionAttributes(inOutCommandAttributes, EciBizMetafield.ECI_CHE_ORIGIN_ECI_POSITION, inEcsOriginPosition);
    }

    /**
     * Puts the CHE's actual position, given as an ECS position, into the command attributes as an EciPosition.
     */
    public void addCheActualPosCmdAttributes(@NotNull Map<MetafieldId, Serializable> inOutCommandAttributes,
                                             @NotNull String inEcsActualPosition) {
        loadEciPositionAttributes(inOutCommandAttributes, EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION, inEcsActualPosition);
    }

    public void loadEciPositionAttributes(@NotNull Map<MetafieldId, Serializable> inOutEciPositionAttributes,
                                          @NotNull MetafieldId inTargetEciPositionMetafieldId,
                                          @NotNull String inEcsPosition) {
        // With no slot position on carriage, ECI_ASC_POS_ON_TRUCK is set to null in the
        // transformer input.
        loadEciPositionAttributes(inOutEciPositionAttributes, inTargetEciPositionMetafieldId, inEcsPosition, null);
    }

    public void loadEciPositionAttributes(@NotNull Map<MetafieldId, Serializable> inOutEciPositionAttributes,
                                          @NotNull MetafieldId inTargetEciPositionMetafieldId, // where the EciPosition will be stored in the attributes
                                          @NotNull String inEcsPosition,
                                          @Nullable String inSlotPosOnCarriage) {
        // Transform the ECS position (with source metafield EciBizMetafield.ECI_ASC_POS_ON_TRUCK) into the target metafield inTargetEciPositionMetafieldId
        ValueObject valueSource = new ValueObject(null);
        // The ECS string is stored under the target metafield itself, so the transformer reads its
        // input from the same id it writes its EciPosition result to.
        valueSource.setFieldValue(inTargetEciPositionMetafieldId, inEcsPosition); // set value to serve as transformer source (only)
        valueSource.setFieldValue(EciBizMetafield.ECI_ASC_POS_ON_TRUCK, inSlotPosOnCarriage); // set value to serve as transformer source (only)
        // The transformer is chosen by adapter id and target metafield; its result counts as
        // success only if it is a ValueSource whose target value is an EciPosition with a known
        // location type.
        Object eciPositionValue = EciExtensionUtils.transformEciToN4(_eciAdapterId,
                                                                         inTargetEciPositionMetafieldId, valueSource);
        EciPosition eciPosition = null;
        boolean isTransformedOk = false;
        if (eciPositionValue instanceof ValueSource) {
            ValueSource eciPositionVao = (ValueSource)eciPositionValue;
            eciPosition = (EciPosition)eciPositionVao.getFieldValue(inTargetEciPositionMetafieldId);
            // note: a returned ValueSource is expected to hold the eciPosition
            assert eciPosition != null;
            LocPosition locPosition = eciPosition.getLocPosition();
            // A LocPosition of type UNKNOWN marks a failed transformation even though an
            // EciPosition was returned.
            isTransformedOk = !LocTypeEnum.UNKNOWN.equals(locPosition.getPosLocType()); // transformation failed if LocTypeEnum.UNKNOWN set
        }

        // A null or non-ValueSource result, or an UNKNOWN type, is logged with the raw result and
        // leads to null being stored.
        if (!isTransformedOk) {
            LOGGER.warn(String.format("transformation(%s) failed for(%s); result(%s)",
                    inTargetEciPositionMetafieldId, inEcsPosition, eciPositionValue));
        }
        // a failed transformation stores null for the target metafield
        inOutEciPositionAttributes.put(inTargetEciPositionMetafieldId, isTransformedOk ? eciPosition : null);
    }

    @NotNull
    private Map<MetafieldId, Serializable> getEciEventAttributes() {
        // Each event gets its own new map; caller maps are only read via putAll. Because the
        // adapter id is added first, a caller map holding ECI_ADAPTER_ID replaces the helper's
        // adapter id.
        Map<MetafieldId, Serializable> eventAttributes = new HashMap<MetafieldId, Serializable>(1);
        eventAttributes.put(EciBizMetafield.ECI_ADAPTER_ID, _eciAdapterId);
        return eventAttributes;
    }

    private static final Logger LOGGER = Logger.getLogger(EciEventHelper.class);

    @Nullable
    private final UserContext _eciUserContext;
    @NotNull
    private final String _eciAdapterId;

}
