package com.talbero.control.esb.dtls.transformers.outbound;

import com.google.common.base.Optional;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.api.IArgoYardUtils;
import com.talbero.argo.business.api.IImpediment;
import com.talbero.argo.business.api.ServicesManager;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.FlagStatusEnum;
import com.talbero.argo.business.atoms.LogicalEntityEnum;
import com.talbero.argo.business.atoms.RestowTypeEnum;
import com.talbero.argo.business.atoms.UnitCategoryEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.reference.EquipType;
import com.talbero.argo.business.reference.Equipment;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.beans.dtls.Container;
import com.talbero.control.beans.dtls.ContainerAddRequest;
import com.talbero.control.beans.dtls.ContainerAttributeEnum;
import com.talbero.control.beans.dtls.ContainerGUID;
import com.talbero.control.beans.dtls.ContainerID;
import com.talbero.control.beans.dtls.ContainerIdentification;
import com.talbero.control.beans.dtls.ContainerMove;
import com.talbero.control.beans.dtls.ContainerMovePriorityEnum;
import com.talbero.control.beans.dtls.ContainerMoveTypeEnum;
import com.talbero.control.beans.dtls.ContainerMoveUpdate;
import com.talbero.control.beans.dtls.ContainerRemoveRequest;
import com.talbero.control.beans.dtls.ContainerUpdateInformation;
import com.talbero.control.beans.dtls.CustomAttribute;
import com.talbero.control.beans.dtls.PlugStatusEnum;
import com.talbero.control.beans.dtls.PositionBase;
import com.talbero.control.beans.dtls.ProgressTruckVisitRequest;
import com.talbero.control.beans.dtls.RemoveSingleContainerInfo;
import com.talbero.control.beans.dtls.Request;
import com.talbero.control.beans.dtls.SingleContainerInfo;
import com.talbero.control.beans.dtls.TargetBase;
import com.talbero.control.beans.dtls.TruckVisitBase;
import com.talbero.control.beans.dtls.UpdateContainerMoveRequest;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.extension.util.EciExtensionUtils;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.esb.api.IBusEventToEciMessageGenerator;
import com.talbero.control.esb.basetls.transformers.BaseTlsTransformerUtils;
import com.talbero.control.esb.basetls.transformers.outbound.TlsTargetDoorInfo;
import com.talbero.control.esb.dtls.transformers.DtlsTransformerUtils;
import com.talbero.control.portal.ControlLicenseUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.ValueHolder;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.road.business.model.TruckTransaction;
import com.talbero.road.business.model.TruckVisitDetails;
import com.talbero.services.business.rules.Flag;
import com.talbero.services.business.rules.FlagType;
import com.talbero.services.business.rules.ServiceRule;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardBinModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An abstract base class to consolidate a few common method implementations to be used by subclasses responsible to
 * converting BusEvent messages into DTLS Request messages.
 */
public abstract class AbstractRequestTransformer implements IBusEventToEciMessageGenerator {
    /**
     * Looks up adapter id from user context, and if present, calls the (abstract) generateDtlsRequest method for
     * the subclass. A non-null Object result is added to the supplied list of messages.  Entry n4Util.bizmetafield value
     * EciBizMetafield.ECI_REQUEST provides the opportunity for the result of <code>generateDtlsRequest</code> to be
     * transformed before use as the actual message field value.
     *
     * @param inBusEvent       the bus event to convert, if possible
     * @param inOutEciMessages the collection of messages that would be output, this method/sub-methods may only add
     *                         messages.
     * @throws BizViolation if the subclass fails to generate the requests
     */
    @Override
    public void generateEciMessages(@NotNull final IBusEvent inBusEvent, @NotNull Collection<Map<String, Object>> inOutEciMessages) throws BizViolation {
        BaseTlsTransformerUtils.logAtDebug(LOGGER, "Received->%s", inBusEvent);
        final UserContext userContext = inBusEvent.getUserContext();
        if (userContext == null) {
            BaseTlsTransformerUtils.logAtError(LOGGER, "null user context associated with event bus message(%s)", inBusEvent);
            return;
        }

        // The license check comes before any adapter lookup, so without the feature no message is
        // ever produced, whatever the configuration.
        if (!ControlLicenseUtils.isKalmarEaiAutostradFeatureEnabled(userContext)) {
            LOGGER.warn("Not creating dtls message, KALMAR_EAI_AUTOSTRAD license is missing.");
            return;
        }

        // A null adapter id stops processing before the subclass builds any request. The adapter
        // ids are read again from the same scope below for the send loop.
        final String eciAdapterId = EciConfigurationHelper.getUniqueAdapterId(EciConfigurationHelper.getAdapterIds(userContext.getScopeCoordinate(), "dtls"));
        if (eciAdapterId == null) {
            BaseTlsTransformerUtils.logAtError(LOGGER, "null eciAdapterId associated with event bus message(%s)", inBusEvent);
            return;
        }
        final BusEventTypeEnum eventType = BusEventTypeEnum.getEnum(inBusEvent.getEventType());
        // The requests are built once, for the unique adapter id, and the same list is then sent
        // through every adapter id found below. A null or empty result means this event produces
        // no message.
        final List<Request> dtlsRequests = generateDtlsRequest(inBusEvent, userContext, eciAdapterId, eventType);
        if (dtlsRequests == null || dtlsRequests.isEmpty()) {
            LogUtils.forceLogAtInfo(LOGGER, String.format("received bus event %s/%s did not produce any outbound message", inBusEvent.getPrimaryEntityName(), eventType));
            return;
        }
        final ScopeCoordinates userScopeCoordinates = userContext.getScopeCoordinate();
        final String[] eciAdapterIds = EciConfigurationHelper.getAdapterIds(userScopeCoordinates, "dtls");
        // With no matching adapter the already built requests are dropped and nothing is added to
        // inOutEciMessages.
        if (eciAdapterIds.length == 0) {
            LogUtils.forceLogAtInfo(LOGGER, String.format("no adapter instance(s) were found matching(%s), check eci-properties.xml", userScopeCoordinates));
            return;
        }
        if (eciAdapterIds.length > 1) {
            BaseTlsTransformerUtils.logAtDebug(LOGGER, "multiple adapter instances(%s) were found matching(%s)", Arrays.asList(eciAdapterIds), userScopeCoordinates);
        }
        // Outer loop over adapters (in almost all cases there'd just be one, and this outer loop would happen once)
        for (final String dtlsAdapterId : eciAdapterIds) {
            // Inner loop so that we generate and add one ECI message for each Request.
            for (final Request dtlsRequest : dtlsRequests) {

                LogUtils.forceLogAtInfo(LOGGER, String.format("Transformed->>(busEvent %s/%s) into DTLS-Request %s/%s",
                        inBusEvent.getPrimaryEntityName(), eventType, dtlsRequest.getClass().getSimpleName(), dtlsRequest.getRequestID()));
                // One ECI message per adapter and request pair. For example, 2 matching adapters
                // and 3 requests add 6 messages. convertRequest runs per adapter, so each
                // adapter's transformN4ToEci entry can reshape the same request differently.
                final EciMessageMutator eciMessageMutator =
                        new EciMessageMutator("dtls_request")
                                .setEciMessageField("eciAdapterId", dtlsAdapterId)
                                .setEciMessageField("dtls_request_message", convertRequest(dtlsRequest, dtlsAdapterId));
                // Callers may only see messages appended here; existing entries in the collection
                // are never touched.
                inOutEciMessages.add(eciMessageMutator.getEciMessage());
            }
        }
    }

    /**
     * Handles situations where ufvEcsUnitReference is not set: either a GUID is generated or an error is thrown.
     *
     * @param inUfv                   UnitFacilityVisit for which we need ContainerIdentification
     * @param inGenerateGuidWhenNull  if true, generate a GUID when ufvEcsUnitReference is null
     * @return ContainerIdentification object containing GUID and N4 primary equipment id
     * @throws BizViolation if GUID is null and generateGuidWhenNull is false
     */
    protected ContainerIdentification createContainerIdentification(@NotNull final UnitFacilityVisit inUfv, boolean inGenerateGuidWhenNull) throws BizViolation {
        // A null reference either throws or is replaced by a generated GUID, depending on
        // inGenerateGuidWhenNull.
        String ufvGuid = inUfv.getUfvEcsUnitReference();
        if (ufvGuid == null) {
            if (!inGenerateGuidWhenNull) {
                throw BizViolation.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null,
                        String.format("No ufv.ecsUnitReference found for ufv %s, so no GUID created (will violate schema)!", inUfv));
            }
            ufvGuid = DtlsTransformerUtils.generateGuidForUfv(inUfv);
        }
        return createContainerIdentification(inUfv.getPrimaryEqId(), ufvGuid);
    }

    /**
     * Convenience method for creating a DTLS ContainerIdentification object.
     *
     * @param inCtrId   the unique container id
     * @param inCtrGuid the unique container global id
     * @return the DTLS ContainerIdentification if all inputs are valid
     * @throws BizViolation if container id or guid are invalid
     */
    protected ContainerIdentification createContainerIdentification(@NotNull final String inCtrId, @NotNull final String inCtrGuid) throws BizViolation {
        final ContainerGUID ctrGuid = DtlsTransformerUtils.createContainerGUID(inCtrGuid);
        final ContainerID ctrId = DtlsTransformerUtils.createContainerID(inCtrId);
        final ContainerIdentification ctrIdentification = new ContainerIdentification();
        ctrIdentification.setContainerGUID(ctrGuid);
        ctrIdentification.setContainerID(ctrId);
        return ctrIdentification;
    }

    /**
     * Creates a Container for a through (restow) container. This method doesn't do any validation of inputs, caller
     * must pass only well-formed and populated inputs. The metadata is marked with the RESTOW attribute.
     *
     * @param inCtrId       the unique container id
     * @param inCtrGuid     the unique container global id
     * @param inEqpType     EquipType of the primary eq; caller should have found this
     * @param inGrossWeight unit weight, if null uses container tare weight
     */
    protected Container createThroughContainer(@NotNull final String inCtrId, @NotNull final String inCtrGuid,
                                               @NotNull final EquipType inEqpType, @Nullable final Double inGrossWeight) {
        final Container container = new Container();
        container.setGUID(DtlsTransformerUtils.createContainerGUID(inCtrGuid));
        container.setID(DtlsTransformerUtils.createContainerID(inCtrId));
        container.setISOCode(inEqpType.getEqtypId());
        container.setLength(inEqpType.getEqtypLengthMm());
        container.setWidth(inEqpType.getEqtypWidthMm());
        container.setHeight(inEqpType.getEqtypHeightMm());
        // A null gross weight falls back to the type's tare weight; longValue drops the fraction,
        // so 2300.9 becomes 2300.
        container.setWeight(Optional.fromNullable(inGrossWeight).or(inEqpType.getTareWeightKg()).longValue());

        final Container.Metadata metadata = new Container.Metadata();
        container.setMetadata(metadata);
        // A through container is always marked RESTOW and carries no other metadata, not even the
        // ufv gkey.
        metadata.getAdditionalAttribute().add(ContainerAttributeEnum.RESTOW);
        return container;
    }

    /**
     * Creates a Container from a UnitFacilityVisit.  This requires the unit to have a defined primary equipment and
     * for the primary-equipment to have a defined eqEquipType (to obtain values for container iso-code, length etc).
     *
     * @param inUfv           UnitFacilityVisit to convert to Container
     * @param inGuidOptional  if false, caller really needs to have ensured ufvEcsUnitReference exists, so this method
     *                        will throw if the ufv is missing ecsUnitReference
     * @throws BizViolation if properly populated EquipType not found off primary equipment
     * @return Container representing the <code>unit</code>, with values obtain from its primary equipment
     */
    protected Container createContainer(@NotNull final UnitFacilityVisit inUfv, boolean inGuidOptional) throws BizViolation {
        final Container container = new Container();
        // The identification is built before the unit and equipment checks, so a missing
        // ecsUnitReference is reported first. A true inGuidOptional means a GUID is generated when
        // the reference is null.
        final ContainerIdentification ctrId = createContainerIdentification(inUfv, inGuidOptional);
        container.setGUID(ctrId.getContainerGUID());
        container.setID(ctrId.getContainerID());

        final Unit unit = inUfv.getUfvUnit();
        if (unit == null) throw BizViolation.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, String.format("getUfvUnit() == null for ufv(%s)", inUfv));

        final Equipment eqp = unit.getPrimaryEq();
        if (eqp == null) throw BizViolation.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, String.format("unit.getPrimaryEq() == null for unit(%s)", unit));

        final EquipType equipType = eqp.getEqEquipType();
        if (equipType == null) {
            throw BizViolation.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, String.format("Unknown equipType for unit %s, ISOcode and container dimensions not populated", unit));
        }
        container.setISOCode(equipType.getEqtypId());
        container.setLength(equipType.getEqtypLengthMm());
        container.setWidth(equipType.getEqtypWidthMm());
        container.setHeight(equipType.getEqtypHeightMm());
        // Tare falls back to 0 when the equipment has none.
        final Double tareWeight = Optional.fromNullable(eqp.getEqTareWeightKg()).or(0.0d);
        // Gross weight falls back to tare, then truncates to whole kilograms. For example, a null
        // goods weight with tare 3800.7 gives 3800; both null give 0.
        final long grossWeight = Optional.fromNullable(unit.getUnitGoodsAndCtrWtKg()).or(tareWeight).longValue();
        container.setWeight(grossWeight);

        container.setMetadata(createContainerMetaData(inUfv));
        return container;
    }

    /**
     * Creates Container.Metadata for a Container.
     *
     * @param inUfv UnitFacilityVisit containing data required for metadata
     * @return Container.Metadata for a Container
     */
    @NotNull
    protected Container.Metadata createContainerMetaData(@NotNull final UnitFacilityVisit inUfv) {
        final ContainerUpdateInformation.Metadata fromMeta = createContainerUpdateMetaData(inUfv);
        // Passing true means the plug status is only set for units that require power.
        // addReeferState reads the unit without a null check, so inUfv must have a unit here.
        addReeferState(fromMeta, inUfv, true);
        final Container.Metadata contMeta = new Container.Metadata();
        // Copy all fields and the Custom- and Additional- Attribute's from the update metadata.
        contMeta.setCurrentVolume(fromMeta.getCurrentVolume());
        contMeta.setDepartureCarrierID(fromMeta.getDepartureCarrierID());
        contMeta.setETD(fromMeta.getETD());
        contMeta.setHold(fromMeta.isHold());
        contMeta.setPlugStatus(fromMeta.getPlugStatus());
        contMeta.setTwistlockWidth(fromMeta.getTwistlockWidth());
        for (final ContainerAttributeEnum attr : fromMeta.getAdditionalAttribute()) {
            contMeta.getAdditionalAttribute().add(attr);
        }
        for (final CustomAttribute attr : fromMeta.getCustomAttribute()) {
            contMeta.getCustomAttribute().add(attr);
        }
        return contMeta;
    }

    /**
     * Creates ContainerUpdateInformation.Metadata for a ContainerUpdateInformation, marking the container with its
     * category (restow, export, import, transhipment), live reefer and automated handling attributes.
     *
     * @param inUfv UnitFacilityVisit containing data required for metadata
     * @return ContainerUpdateInformation.Metadata for a Container
     */
    @NotNull
    protected ContainerUpdateInformation.Metadata createContainerUpdateMetaData(@NotNull final UnitFacilityVisit inUfv) {
        final ContainerUpdateInformation.Metadata metadata = new ContainerUpdateInformation.Metadata();
        // Every metadata carries the ufv gkey as custom attribute N4UfvGkey, whatever the
        // category.
        metadata.getCustomAttribute().add(createCustomAttribute("N4UfvGkey", String.valueOf(inUfv.getUfvGkey())));

        UnitCategoryEnum unitCat = inUfv.getUfvUnit() != null ? inUfv.getUfvUnit().getUnitCategory() : null;
        // check restow first
        if (!RestowTypeEnum.NONE.equals(inUfv.getUfvRestowType())) {
            metadata.getAdditionalAttribute().add(ContainerAttributeEnum.RESTOW);
        } else if (UnitCategoryEnum.EXPORT.equals(unitCat)) {
            metadata.getAdditionalAttribute().add(ContainerAttributeEnum.EXPORT);
        } else if (UnitCategoryEnum.IMPORT.equals(unitCat)) {
            metadata.getAdditionalAttribute().add(ContainerAttributeEnum.IMPORT);
        } else if (UnitCategoryEnum.TRANSSHIP.equals(unitCat)) {
            metadata.getAdditionalAttribute().add(ContainerAttributeEnum.TRANSHIPMENT);
        } else if (UnitCategoryEnum.THROUGH.equals(unitCat)) {
            // THROUGH units share the RESTOW attribute with restows.
            metadata.getAdditionalAttribute().add(ContainerAttributeEnum.RESTOW);
        } else {
            // With no restow and no recognised category (including a ufv without a unit), no
            // category attribute is added and processing continues.
            LOGGER.warn(String.format("Cannot determine category (missing/wrong unitCategory(%s)/ufvRestowType(%s)) for ufv %s",
                    unitCat, inUfv.getUfvRestowType(), inUfv));
        }
        // Only an explicit TRUE counts; a null requires-power flag adds no LIVE_REEFER.
        if (inUfv.getUfvUnit() != null && Boolean.TRUE.equals(inUfv.getUfvUnit().getUnitRequiresPower())) {
            metadata.getAdditionalAttribute().add(ContainerAttributeEnum.LIVE_REEFER);
        }
        // Only an explicit FALSE adds NO_AUTOMATED_HANDLING; a null suitability leaves the
        // container eligible.
        if (Boolean.FALSE.equals(inUfv.getUfvIsAutoCheSuitable())) {
            metadata.getAdditionalAttribute().add(ContainerAttributeEnum.NO_AUTOMATED_HANDLING);
        }
        return metadata;
    }

    /**
     * Convenience method to a create and populate a DTLS CustomAttribute instance.
     *
     * @param inKey   the key
     * @param inValue the value
     * @return DTLS CustomAttribute
     */
    @NotNull
    protected CustomAttribute createCustomAttribute(@NotNull String inKey, @NotNull String inValue) {
        final CustomAttribute customAttribute = new CustomAttribute();
        customAttribute.setKey(inKey);
        customAttribute.setValue(inValue);
        return customAttribute;
    }

    /**
     * Puts PlugStatus into ContainerUpdateInformation.Metadata with respect to Unit::UnitWantPowered/UnitIsPowered
     * attributes.
     *
     * The displayed color represents {UnitWantPowered, UnitIsPowered}:
     * <pre>
     *  { F, F } color is WHITE
     *  { F, T } color is RED
     *  { T, T } color is GREEN
     *  { T, F } color is ORANGE
     * </pre>
     *
     * @param inMetadata Container.Metadata (updateInfo inherits) to which plug information should be added
     * @param inUfv      to obtain Unit plug information
     * @param inWhenRequiresPower if true add nothing unless unit requires power
     */
    protected void addReeferState(@NotNull ContainerUpdateInformation.Metadata inMetadata, @NotNull final UnitFacilityVisit inUfv,
                                  boolean inWhenRequiresPower) {
        final Unit unit = inUfv.getUfvUnit();
        // When the flag is false, exactly one of the four plug states is always set. Null
        // want/is-powered values are treated as false, so a unit with neither set is PLUGGED_OUT.
        if (inWhenRequiresPower && !Boolean.TRUE.equals(unit.getUnitRequiresPower())) {
            return;
        }
        if (Boolean.TRUE.equals(unit.getUnitWantPowered())) {
            if (Boolean.TRUE.equals(unit.getUnitIsPowered())) {
                // GREEN
                inMetadata.setPlugStatus(PlugStatusEnum.PLUGGED_IN);
            } else {
                // ORANGE
                inMetadata.setPlugStatus(PlugStatusEnum.PENDING_PLUGIN);
            }
        } else {
            if (Boolean.TRUE.equals(unit.getUnitIsPowered())) {
                // RED
                inMetadata.setPlugStatus(PlugStatusEnum.PENDING_UNPLUG);
            } else {
                // WHITE
                inMetadata.setPlugStatus(PlugStatusEnum.PLUGGED_OUT);
            }
        }
    }

    /**
     * Creates a SingleContainerInfo from the inputs, which are assumed to be
     * valid and non-null where indicated.
     *
     * @param inUfv         unit ufv occupying the position
     * @param inPos         PositionBase indicating where the unit is positioned
     * @return a SingleContainerInfo with populated Container and Position
     */
    protected SingleContainerInfo createSingleContainerInfo(@NotNull final UnitFacilityVisit inUfv, @NotNull final PositionBase inPos) throws BizViolation {
        final SingleContainerInfo scInfo = new SingleContainerInfo();
        // GUID generation is off, so the ufv must already have an ecsUnitReference or this throws
        // a BizViolation.
        scInfo.setContainer(createContainer(inUfv, false));
        scInfo.setPosition(inPos);
        return scInfo;
    }

    /**
     * Creates a RemoveSingleContainerInfo from the inputs, which are assumed to be
     * valid and non-null where indicated.
     *
     * @param inUfv         unit ufv occupying the position
     * @param inPos         PositionBase indicating where the unit is positioned
     * @return a RemoveSingleContainerInfo with populated ContainerID and Position
     */
    protected RemoveSingleContainerInfo createRemoveSingleContainerInfo(@NotNull final UnitFacilityVisit inUfv, @NotNull final PositionBase inPos) throws BizViolation {
        final RemoveSingleContainerInfo rscInfo = new RemoveSingleContainerInfo();
        // A remove carries only the container ID, so it needs no GUID and no ecsUnitReference.
        rscInfo.setContainerID(DtlsTransformerUtils.createContainerID(inUfv.getPrimaryEqId()));
        rscInfo.setPosition(inPos);
        return rscInfo;
    }

    /**
     * Creates a base UpdateContainerMoveRequest.  The update values are taken from the supplied work instruction.
     * Bypass, move sequence and move type are only set when the corresponding fields are present in the value holder.
     *
     * @param inAdapterId    the dtls adapter id
     * @param inWi           WorkInstruction that was just committed
     * @param inVh           the values that were updated by the work instruction
     * @param inTargetFields currently unused
     * @return populated UpdateContainerMoveRequest with container move containing the target
     * @throws BizViolation propagate up
     */
    @NotNull
    protected UpdateContainerMoveRequest createUpdateContainerMoveRequest(@NotNull final String inAdapterId,
                                                                          @NotNull final WorkInstruction inWi,
                                                                          @NotNull final ValueHolder inVh,
                                                                          @Nullable final MetafieldId[] inTargetFields) throws BizViolation {
        final UpdateContainerMoveRequest updReq = new UpdateContainerMoveRequest();
        // Request id is the gkey with a prefix, e.g. WI-12345, while the move id below is the bare
        // gkey, 12345.
        DtlsTransformerUtils.setBasicRequestAttributes(updReq, "WI-" + inWi.getWiGkey());
        final ContainerMoveUpdate move = new ContainerMoveUpdate();
        move.setContainerMoveID(String.valueOf(inWi.getWiGkey()));
        move.setHold(wiHasHoldOrPermissionImpediments(inWi));
        updReq.setContainerMove(move);

        final TargetBase target = getTargetFactory().createTargetSubclass(inWi, null, new TlsTargetDoorInfo(), true, null, null, inAdapterId);
        move.setTarget(target);

        // For vessel discharges the target position is marked tentative while the WI's actual
        // sequence is blank.
        if (WiMoveKindEnum.VeslDisch.equals(inWi.getWiMoveKind())) {
            getTargetFactory().setTargetPositionTentative(target, inWi.isActualSequenceBlank());
        }

        // Bypass, sequence and move type are only set when the matching field changed, so the
        // update leaves every other value unset.
        if (inVh.isFieldPresent(MovesField.WI_SUSPEND_STATE)) {
            move.setBypass(inWi.isBypassed());
        }

        if (inVh.isFieldPresent(MovesField.WI_MOVE_NUMBER)) {
            move.setMoveSequenceIdentifier(inWi.getWiMoveNumber());
        }

        // The move type depends on the from and to positions, so it is recomputed only when the
        // position changed.
        if (inVh.isFieldPresent(MovesField.WI_POSITION)) {
            move.setMoveType(determineMoveType(inWi));
        }
        return updReq;
    }

    /**
     * Creates a base ContainerAddRequest.
     *
     * @param inUfv the unit being added
     * @param inPos the destination position
     * @returns a valid, fully populated ContainerAddRequest
     */
    @NotNull
    protected Request createContainerAddRequest(@NotNull final UnitFacilityVisit inUfv, @NotNull final LocPosition inPos) throws BizViolation {
        final ContainerAddRequest req = new ContainerAddRequest();
        // Request ids for unit requests use the UFV- prefix with the ufv gkey, e.g. UFV-678.
        DtlsTransformerUtils.setBasicRequestAttributes(req, "UFV-" + inUfv.getUfvGkey());

        // Just in case this is the first outbound message that will include this ufv
        DtlsTransformerUtils.updateEcsUnitReference(inUfv, LOGGER);
        // Reobtain position as slot-only instance.
        req.setContainerInformation(createSingleContainerInfo(inUfv, getTargetFactory().createSlotPosForYardPos(inPos)));
        return req;
    }

    /**
     * Creates a base ContainerRemoveRequest.
     *
     * @param inUfv the unit being removed
     * @param inPos the position from which to remove
     * @returns a valid, fully populated ContainerRemoveRequest
     */
    @NotNull
    protected Request createContainerRemoveRequest(@NotNull final UnitFacilityVisit inUfv, @NotNull LocPosition inPos) throws BizViolation {
        final ContainerRemoveRequest req = new ContainerRemoveRequest();
        DtlsTransformerUtils.setBasicRequestAttributes(req, "UFV-" + inUfv.getUfvGkey());
        // Reobtain position as slot-only instance.
        req.setContainerInfo(createRemoveSingleContainerInfo(inUfv, getTargetFactory().createSlotPosForYardPos(inPos)));
        return req;
    }

    /**
     * Creates ContainerAddRequest and/or ContainerRemoveRequest objects if inNewYardPos and/or inPriorYardPos are
     * auto/manned exchange positions (checked via isAutoMannedStradExchangeYardPosition). The scenarios under
     * consideration and requests that should be created in response are:
     * <ul>
     * <li>new pos is AMEC pos and prior pos is{null,non-AMEC} -> add (non-AMEC includes stack pos)</li>
     * <li>prior pos is AMEC pos and new pos is{null,non-AMEC} -> remove</li>
     * <li>new pos is AMEC pos and prior pos is{AMEC}          -> log warning</li>
     * <li>NOP scenarios:
     *      <ul>
     *      <li>new pos is not AMEC and prior pos is not AMEC</li>
     *      <li>new pos is AMEC and prior pos is a protected autostrad pos</li>
     *      <li>prior pos is AMEC and new pos is a protected autostrad pos</li>
     *      </ul></li>
     * </ul>
     *
     * @param inRequests list to which any new requests are to be appended
     * @param inUfv unit under consideration
     * @param inPriorYardPos (nullable)
     * @param inNewYardPos (nullable)
     * @throws BizViolation propagate up
     */
    protected void createContainerAddRemoveRequestsOnUnitMove(@NotNull final List<Request> inRequests, @NotNull final UnitFacilityVisit inUfv,
                                                              @Nullable final LocPosition inPriorYardPos, @Nullable final LocPosition inNewYardPos)
                                                              throws BizViolation {
        // Guard against a move to the same position.
        if (inPriorYardPos != null && inPriorYardPos.isSamePosition(inNewYardPos)) {
            LOGGER.warn("Should never happen: " + inUfv + " moved to the same auto/manned exchange pos " +
                    inNewYardPos + "; ignoring event");
            return;
        }
        if (inNewYardPos != null && inNewYardPos.isAutoMannedStradExchangeYardPosition()) {
            // DIFF(prior,new) -- ADD
            if (inPriorYardPos != null && inPriorYardPos.isAutoMannedStradExchangeYardPosition()) {
                LOGGER.warn(inUfv.toString() + " moved from one auto/manned exchange pos " + inPriorYardPos +
                    " to another " + inNewYardPos + "; ignoring event");
                return;
            }
            // No add when coming from an autostrad position.
            if (inPriorYardPos != null && inPriorYardPos.isProtectedAutoStradYardPosition()) {
                LOGGER.debug(inUfv.toString() + " moved from autostrad pos " + inPriorYardPos +
                        " to auto/manned exchange " + inNewYardPos + "; ignoring event");
                return;
            }
            LOGGER.info(inUfv.toString() + " moved from non-autostrad pos " + inPriorYardPos +
                    " to auto/manned exchange " + inNewYardPos + ", ContainerAddRequest will be sent");
            // The add uses the new position; the remove below uses the prior one.
            inRequests.add(createContainerAddRequest(inUfv, inNewYardPos));
        } else if (inPriorYardPos != null && inPriorYardPos.isAutoMannedStradExchangeYardPosition()) {
            // We already know that new position is not an auto exchange position above so
            // DIFF(prior,new) -- REMOVE
            // moving the unit to an autostrad position is ignored.
            if (inNewYardPos != null && inNewYardPos.isProtectedAutoStradYardPosition()) {
                LOGGER.debug(inUfv.toString() + " moved from auto/manned exchange " + inPriorYardPos +
                    " to autostrad pos " + inNewYardPos + "; ignoring event");
                return;
            }
            LOGGER.info(inUfv.toString() + " moved from auto/manned exchange " + inPriorYardPos +
                    " to non-autostrad pos " + inNewYardPos + ", ContainerRemoveRequest will be sent");
            // Reached only when the prior position is an exchange position and the new one is
            // neither an exchange position nor a protected autostrad position; a null new position
            // also ends here.
            inRequests.add(createContainerRemoveRequest(inUfv, inPriorYardPos));
        } else {
            LOGGER.debug(inUfv.toString() + " move from " + inPriorYardPos + " to " + inNewYardPos +
                    " did not involve auto/manned exchange positions; ignoring event");
        }
    }

    /**
     * Creates a base ProgressTrucksVisitRequest for the truck visit.
     *
     * @param inTvGkey  the truck visit global key to asociate with
     * @param inTvImpl  must be non null, otherwise this method returns a null value
     * @returns a valid, populated ProgressTruckVisitRequest
     */
    @Nullable
    protected Request createProgressTruckVisitRequest(@NotNull final Long inTvGkey, @Nullable final TruckVisitBase inTvImpl) {
        // A null truck visit gives a null request, which addRequestToList skips, so no progress
        // message is sent.
        if (inTvImpl != null) {
            final ProgressTruckVisitRequest tvReq = new ProgressTruckVisitRequest();
            DtlsTransformerUtils.setBasicRequestAttributes(tvReq, "TV-" + inTvGkey);
            tvReq.setTruckVisit(inTvImpl);
            return tvReq;
        }
        return null;
    }

    protected boolean isAutoStradTruckExchangeArea(@Nullable final String inExchArea) {
        // A null exchange area is never an autostrad area.
        if (inExchArea != null) {
            final YardBinModel yardModel = getYardModel();
            final IArgoYardUtils argoYardUtils = (IArgoYardUtils) Roastery.getBean("argoYardUtils");
            // The block is found by the exchange area id in the thread yard's bin model.
            final StackBlock stackBlock = StackBlock.findStackBlock(yardModel, inExchArea);
            return argoYardUtils.isBlockAutoStradBlock(stackBlock);
        }
        return false;
    }

    /**
     * Returns true if the truck visit is ever handled in a yard area that is an AutoStrad exchange area.
     *
     * @param inTv
     */
    protected boolean isTruckVisitHandledAtAutoStradExchangeArea(@NotNull final TruckVisitDetails inTv) {
        final Set<TruckTransaction> tranSet = inTv.getTvdtlsTruckTrans();
        // The set keeps each exchange area once, so 4 transactions in 2 areas cause only 2 block
        // lookups. Transactions without an area are ignored.
        final Set<String> exchAreas = new HashSet<String>();
        for (final TruckTransaction tran : tranSet) {
            if (tran.getTranExchangeAreaId() != null) {
                exchAreas.add(tran.getTranExchangeAreaId());
            }
        }

        final YardBinModel yardModel = getYardModel();
        final IArgoYardUtils argoYardUtils = (IArgoYardUtils) Roastery.getBean("argoYardUtils");
        for (final String areaId : exchAreas) {
            // Stops at the first autostrad area; a visit with no transactions or no areas returns
            // false.
            if (isAutoStradTruckExchangeArea(areaId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Populates the <code>inTvImpl</code> using the truck visit data.
     *
     * @param inTvImpl  value passed to ProgressTrucksVisitReqeust
     * @param inTv  must be non-null for intended use
     * @returns the <code>inTvimpl</code> parameter
     */
    @NotNull
    protected TruckVisitBase populateTruckVisitBase(@NotNull final TruckVisitBase inTvImpl, @NotNull final TruckVisitDetails inTv) {
        // The truck visit id sent out is the visit's cvd gkey as a string.
        inTvImpl.setTruckVisitID(String.valueOf(inTv.getCvdGkey()));
        inTvImpl.setTruckIdentification(inTv.getTruckLicenseNbr());
        return inTvImpl;
    }

    /*
     * Populates TruckVisitBase values from the hydrated truck visit within a persistence template.
     *
     * @param inTvImpl  value passed to ProgressTrucksVisitReqeust
     * @param inUserContext to hydrated truck visit information
     * @param inTvGkey the gkey to use for truck visit hydration
     * @return <code>inTvImpl</code> parameter if truck visit is ever an autostrad exchange area; null otherwise
     */
    @Nullable
    protected TruckVisitBase populateTruckVisitBaseForAutoStrads(@NotNull final TruckVisitBase inTvImpl,
                                                                 @NotNull final UserContext inUserContext,
                                                                 @NotNull final Long inTvGkey) throws BizViolation {
        final PersistenceTemplate<TruckVisitBase> pt = new PersistenceTemplate<TruckVisitBase>(inUserContext);
        // The hydrate and the area checks run inside their own persistence template. The
        // callable's result is inTvImpl when the visit touches an autostrad exchange area and null
        // otherwise; any error is rethrown as a BizViolation.
        if (pt.invokeCallable(() -> {
            final TruckVisitDetails tv = TruckVisitDetails.hydrate(inTvGkey);
            if (isTruckVisitHandledAtAutoStradExchangeArea(tv)) {
                populateTruckVisitBase(inTvImpl, tv);
                return inTvImpl;
            }
            return null;
        }).hasError()) {
            throw CarinaUtils.convertToBizViolation(pt.getMessageCollector());
        }
        return pt.getResult();
    }

    @NotNull
    protected YardBinModel getYardModel() {
        final Yard thisYard = ContextHelper.getThreadYard();
        // The assert is only evaluated when assertions are enabled; otherwise a missing thread
        // yard fails at the dereference below.
        assert thisYard != null;
        return HibernateApi.getInstance().downcast(thisYard.getYrdBinModel(), YardBinModel.class);
    }

    /**
     * Builds a DTLS Request instance (of varying sub-class) from the supplied message, adapter id, and bus event.
     *
     * @param inBusEvent   the busEvent matching the producer event put
     * @param inUserContext the user context from the message itself
     * @param inAdapterId  id matching the adapter id used when configuring the adapter instance
     * @param inEventType  busEvent type enum matching value of busEvent.getEventType()
     * @return Request instances or null if message/bus-event does not warrant generation of a DTLS request object
     */
    @Nullable
    abstract protected List<Request> generateDtlsRequest(@NotNull final IBusEvent inBusEvent,
                                                         @NotNull final UserContext inUserContext,
                                                         @NotNull final String inAdapterId,
                                                         @NotNull final BusEventTypeEnum inEventType) throws BizViolation;

    /**
     * Applies the ECI transformN4ToEci method and returns its result if non-null; otherwise logs that the
     * transformation resulted in a null value and returns the given <code>inRequest</code>.
     *
     * @param inRequest       original request message generated by subclass
     * @param inAdapterId     the dtls adapter id whose eci-properties element to use to invoke transformN4ToEci
     * @return non-null Request, possibly transformed from inRequest
     */
    @NotNull
    protected static Request convertRequest(@NotNull final Request inRequest, @NotNull final String inAdapterId) {
        // A null transform result falls back to the untransformed request, so this never returns
        // null.
        final Request requestOut = (Request) EciExtensionUtils.transformN4ToEci(inAdapterId, EciBizMetafield.ECI_REQUEST, inRequest);
        if (requestOut != null) {
            return requestOut;
        }
        LogUtils.forceLogAtInfo(LOGGER, String.format("transformation of DTLS-Request resulted in a null value, check " +
                "transformN4ToEci for entry %s", EciBizMetafield.ECI_REQUEST.getFieldId()));
        return inRequest;
    }

    /**
     * Default impl just returns a value pseudo-suitable as a nonce (but not with total entropy).
     *
     * @return int nonce derived from the current time
     */
    protected static int getUpdateCounter() {
        // The modulo keeps a non-negative time below Integer.MAX_VALUE so the int cast cannot
        // wrap. For example, 5000000000 gives 705032706. Values repeat once the time passes each
        // multiple of Integer.MAX_VALUE.
        return (int) (ArgoUtils.timeNowMillis() % Integer.MAX_VALUE);
    }

    /**
     * Creates a container move from the supplied information.
     *
     * @param inAdapterId       the dtls adapter id
     * @param inWi              work instruction populating the move
     * @param inMeterMark       the meter mark passed to the target, if applicable
     * @param inPositionOverride   to override the WI position which is used to obtain a TargetBase implementation
     */
    @NotNull
    protected ContainerMove createContainerMove(@NotNull final String inAdapterId,
                                                @NotNull final WorkInstruction inWi,
                                                @Nullable final Long inMeterMark,
                                                @Nullable final PositionBase inPositionOverride) throws BizViolation {
        final ContainerMove move = new ContainerMove();
        move.setContainerMoveID(String.valueOf(inWi.getWiGkey()));
        // Unlike the update request, a new move always sets type, sequence, bypass and hold.
        move.setMoveType(determineMoveType(inWi));

        move.setMoveSequenceIdentifier(inWi.getWiMoveNumber());
        // Priority is always NORMAL; nothing in the WI changes it.
        move.setPriority(ContainerMovePriorityEnum.NORMAL);

        move.setBypass(inWi.isBypassed());

        move.setHold(wiHasHoldOrPermissionImpediments(inWi));

        final TargetBase target = getTargetFactory().createTargetSubclass(inWi, inMeterMark, new TlsTargetDoorInfo(), inPositionOverride, inAdapterId);

        // Same tentative rule for vessel discharges as in the update request.
        if (WiMoveKindEnum.VeslDisch.equals(inWi.getWiMoveKind())) {
            getTargetFactory().setTargetPositionTentative(target, inWi.isActualSequenceBlank());
        }
        move.setTarget(target);
        return move;
    }

    /**
     * Checks whether the unit of the work instruction has a required or active hold/permission impediment.
     *
     * @param inWorkInstruction  work instruction for which correspond hold/permission impediments are being searched
     * @return true if the ufv has active hold/permission matching any service rule applicable to the work instruction
     */
    protected boolean wiHasHoldOrPermissionImpediments(@NotNull final WorkInstruction inWorkInstruction) {
        final ServicesManager servicesMgr = (ServicesManager) Roastery.getBean("servicesManager");
        // The WI must have a ufv with a unit here; neither is checked for null.
        final Unit unit = inWorkInstruction.getWiUfv().getUfvUnit();
        final Collection<ServiceRule> serviceRules = findServiceRulesApplicableForWi(inWorkInstruction, unit);
        // With no applicable rule the impediments are not queried at all.
        if (serviceRules.isEmpty()) {
            return false;
        }
        final Collection<IImpediment> holdsPermissions = servicesMgr.getImpedimentsForEntity(unit, serviceRules, true);
        for (final IImpediment impediment : holdsPermissions) {
            // Only REQUIRED and ACTIVE impediments count as a hold; any other status does not.
            if (FlagStatusEnum.REQUIRED.equals(impediment.getStatus()) || FlagStatusEnum.ACTIVE.equals(impediment.getStatus())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the active service rules of the unit whose service type matches the event of the work instruction's move kind.
     *
     * @param inWorkInstruction the work instruction whose move kind is matched
     * @param inUnit only for impediments on the unit
     */
    protected Collection<ServiceRule> findServiceRulesApplicableForWi(@NotNull final WorkInstruction inWorkInstruction,
                                                                      @NotNull final Unit inUnit) {
        final Collection<ServiceRule> rules = ServiceRule.findActiveServiceRulesForEntity(inUnit);
        Collection<ServiceRule> satisfiedRules = new ArrayList<ServiceRule>();
        for (final ServiceRule rule : rules) {
            // Move kinds missing from MOVEKIND_TO_EVENT map to null, which matches no service
            // type, so such WIs never get applicable rules.
            if (rule.getSrvrulServiceType().getId().equals(MOVEKIND_TO_EVENT.get(inWorkInstruction.getWiMoveKind()))) {
                satisfiedRules.add(rule);
            }
        }
        return satisfiedRules;
    }

    /**
     * Determines whether some active flag on the unit has a flag type used by a service rule for the event of the
     * work instruction's move kind.
     *
     * @param inWorkInstruction the WI for which this method determines holds
     * @return true if some active flag type applies to the move kind of the work instruction
     */
    protected boolean isHoldApplicableForWi(@NotNull final WorkInstruction inWorkInstruction) {
        final Unit unit = inWorkInstruction.getWiUfv().getUfvUnit();
        final Collection<Flag> activeFlags = FlagType.findActiveFlagsForLogicalEntity(unit);
        if (activeFlags.isEmpty()) {
            return false;
        }
        // One entry per active flag, so two flags of the same type give the type's key twice.
        final Serializable[] flagTypeGkeys = new Serializable[activeFlags.size()];
        int count = 0;
        for (final Flag flag : activeFlags) {
            flagTypeGkeys[count++] = flag.getFlagFlagType().getPrimaryKey();
        }
        return isSomeFlagTypeApplicableToWiMoveKind(flagTypeGkeys, inWorkInstruction.getWiMoveKind());
    }

    // True if an active unit service rule for one of the flag types handles the event of the move kind
    protected boolean isSomeFlagTypeApplicableToWiMoveKind(Serializable[] inFlagTypeGkeys, @NotNull final WiMoveKindEnum inWiMoveKind) {
        final Collection<ServiceRule> rules = ServiceRule.findActiveServiceRuleForEntityTypeAndFlagTypes(LogicalEntityEnum.UNIT, inFlagTypeGkeys);
        for (final ServiceRule rule : rules) {
            // As above, a move kind without an event mapping never matches.
            if (rule.getSrvrulServiceType().getId().equals(MOVEKIND_TO_EVENT.get(inWiMoveKind))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Determines the move type: shifts on board are REHANDLE; if either the from- or to- position is a manual yard
     * position the move is VISUALIZATION; otherwise yard shifts are REHANDLE, yard moves HOUSEKEEPING and all
     * other moves PRODUCTIVE.
     *
     * @param inWi  work instruction for which we need the move type
     * @return the move type of the work instruction
     */
    @NotNull
    protected ContainerMoveTypeEnum determineMoveType(@NotNull final WorkInstruction inWi) {
        // Shifts on board are REHANDLE even when a manual yard position is involved.
        if (WiMoveKindEnum.ShiftOnBoard.equals(inWi.getWiMoveKind())) {
            return ContainerMoveTypeEnum.REHANDLE;
        }
        final boolean fromPosIsManual = isManualYardPosition("From", inWi.getWiFromPosition());
        final boolean toPosIsManual = isManualYardPosition("To", inWi.getWiToPosition());
        // Manual positions take precedence over the move kind, so a yard shift or yard move
        // touching a manual position is VISUALIZATION.
        if (fromPosIsManual || toPosIsManual) {
            return ContainerMoveTypeEnum.VISUALIZATION;
        }
        // neither position is manual
        if (WiMoveKindEnum.YardShift.equals(inWi.getWiMoveKind())) {
            return ContainerMoveTypeEnum.REHANDLE;
        }
        if (WiMoveKindEnum.YardMove.equals(inWi.getWiMoveKind())) {
            return ContainerMoveTypeEnum.HOUSEKEEPING;
        }
        // Any other move kind between non-manual positions, including unmapped kinds, is
        // PRODUCTIVE.
        return ContainerMoveTypeEnum.PRODUCTIVE;
    }

    /**
     * EQPC, fail-to-deck and protected autostrad yard positions are not considered manual; non-yard positions
     * and null are not manual either.
     *
     * @param inEndpointName the name of the position, already determined, to log
     * @param inLocPos       the position to check
     * @return true if inLocPos represents a manual block operator position
     */
    protected boolean isManualYardPosition(@NotNull final String inEndpointName, @Nullable final LocPosition inLocPos) {
        // Null and non-yard positions are never manual; EQPC, fail-to-deck and protected autostrad
        // yard positions are excluded too.
        final boolean isManualYardPos = (inLocPos != null && inLocPos.isYardPosition() && !inLocPos.isEQPC() &&
                !inLocPos.isFailToDeck() && !inLocPos.isProtectedAutoStradYardPosition());
        if (isManualYardPos && LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("%s position %s is manual operated!", inEndpointName, inLocPos));
        }
        return isManualYardPos;
    }

    /**
     * Finds the point of work of the work instruction's active work queue.
     *
     * @param inWi NOT NULL; might not satisfy validation checks below.
     * @return non-null POW if there is a WI Queue and it is active and has a valid POW for DTLS
     */
    @Nullable
    protected PointOfWork getValidPowForDtls(@NotNull WorkInstruction inWi) {
        final WorkQueue wq = inWi.getWiWorkQueue();
        if (wq == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Found no WQ for " + inWi.describeWi() + ", ignoring event");
            }
            return null;
        }
        // A null active flag is treated as inactive.
        if (!Boolean.TRUE.equals(wq.getActive())) {
            LOGGER.debug(wq.toString() + " is inactive, ignoring event");
            return null;
        }
        return DtlsTransformerUtils.getValidPowForDtls(wq);
    }

    /**
     * A BusEvent will be produced for all WI updates, not just updates to the interesting fields, so this method is
     * needed to check for actual changes that involve the relevant WI fields.
     *
     * @param inRelevantFields can be any valid WI Metafield for which the bus event isFieldPresent call is applicable
     * @param inBusEvent       the bus event to look through
     * @return true if any MetafieldId (for which we care) in <code>inRelevantFields</code> is present and changed
     */
    protected boolean containsRelevantFieldChanges(@NotNull final MetafieldId[] inRelevantFields, @NotNull IBusEvent inBusEvent) {
        for (final MetafieldId mf : inRelevantFields) {
            if (inBusEvent.isFieldPresent(mf)) {
                // A position change from a prior position without a slot is not relevant
                if (mf.equals(MovesField.WI_POSITION) && inBusEvent.getFieldPriorValue(MovesField.WI_POSITION) != null) {
                    final Map<MetafieldId, Object> priorPos = (Map<MetafieldId, Object>) inBusEvent.getFieldPriorValue(MovesField.WI_POSITION);
                    if (priorPos.get(MovesField.POS_SLOT) == null) {
                        LOGGER.debug("ignoring WI position change from a null posSlot");
                        continue;
                    }
                }
                // A WI becoming system-bypassed is not relevant
                if (mf.equals(MovesField.WI_SUSPEND_STATE) && inBusEvent.getFieldValue(mf) == WiSuspendStateEnum.SYSTEM_BYPASS) {
                    LOGGER.debug("ignoring WI becoming system-bypassed");
                    continue;
                }
                LOGGER.debug("the bus event contains the relevant change of " + mf +
                        " from " + inBusEvent.getFieldPriorValue(mf) + " to " + inBusEvent.getFieldValue(mf));
                // The first relevant field decides; later fields are not examined.
                return true;
            }
        }
        return false;
    }

    /**
     * Callers must keep the returned list. A null request returns the input list unchanged, which
     * may be null; a null list is replaced by a new list holding the request.
     */
    protected List<Request> addRequestToList(@Nullable final List<Request> inRequestList, @Nullable final Request inRequest) {
        if (inRequest == null) {
            return inRequestList;
        }
        if (inRequestList == null) {
            return addRequestToList(new ArrayList<Request>(), inRequest);
        }
        inRequestList.add(inRequest);
        return inRequestList;
    }

    @NotNull
    public IControlManager getControlManager() {
        return _controlManager;
    }

    public void setControlManager(@NotNull final IControlManager inManager) {
        _controlManager = inManager;
    }

    @NotNull
    public IControlFinder getControlFinder() {
        return _controlFinder;
    }

    public void setControlFinder(@NotNull final IControlFinder inFinder) {
        _controlFinder = inFinder;
    }

    /**
     * Factory is decoupled, but we provide it to subclasses via method so that the current instance is obtained
     * on each call.
     *
     * @return DtlsPositionFactory instance
     */
    @NotNull
    public DtlsPositionFactory getPositionFactory() {
        // The factory is looked up on each call with the current manager and finder, so setter
        // changes take effect on the next call.
        return DtlsPositionFactory.getInstance(getControlManager(), getControlFinder());
    }

    /**
     * Factory is decoupled, but we provide it to subclasses via method so that the current instance is obtained
     * on each call.
     *
     * @return DtlsTargetFactory instance
     */
    @NotNull
    public DtlsTargetFactory getTargetFactory() {
        // As for the position factory, the current manager and finder are passed on every call.
        return DtlsTargetFactory.getInstance(getControlManager(), getControlFinder());
    }

    /**
     * Move kinds that are not put below have no entry, so lookups return null.
     */
    protected static final Map MOVEKIND_TO_EVENT = new HashMap();

    static {
        MOVEKIND_TO_EVENT.put(WiMoveKindEnum.VeslLoad, EventEnum.UNIT_LOAD.getKey());
        MOVEKIND_TO_EVENT.put(WiMoveKindEnum.VeslDisch, EventEnum.UNIT_DISCH.getKey());
        MOVEKIND_TO_EVENT.put(WiMoveKindEnum.RailLoad, EventEnum.UNIT_RAMP.getKey());
        MOVEKIND_TO_EVENT.put(WiMoveKindEnum.RailDisch, EventEnum.UNIT_DERAMP.getKey());
        MOVEKIND_TO_EVENT.put(WiMoveKindEnum.Delivery, EventEnum.UNIT_DELIVER.getKey());
        MOVEKIND_TO_EVENT.put(WiMoveKindEnum.Receival, EventEnum.UNIT_RECEIVE.getKey());
    }


    private static final Logger LOGGER = Logger.getLogger(AbstractRequestTransformer.class);

    private IControlManager _controlManager;
    private IControlFinder _controlFinder;
}
