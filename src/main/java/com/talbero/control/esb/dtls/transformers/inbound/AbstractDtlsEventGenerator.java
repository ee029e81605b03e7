package com.talbero.control.esb.dtls.transformers.inbound;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.reference.Container;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.beans.dtls.CardinalDirectionEnum;
import com.talbero.control.beans.dtls.DynamicStack;
import com.talbero.control.beans.dtls.Event;
import com.talbero.control.beans.dtls.FixedLane;
import com.talbero.control.beans.dtls.FixedStack;
import com.talbero.control.beans.dtls.StackBase;
import com.talbero.control.eci.AbstractEciEventGenerator;
import com.talbero.control.eci.extension.util.EciExtensionUtils;
import com.talbero.control.eci.util.EciEventHelper;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.esb.basetls.transformers.BaseTlsTransformerUtils;
import com.talbero.control.portal.ControlLicenseUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.business.api.UnitFinder;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.atoms.YardBlockTypeEnum;
import com.talbero.yard.business.model.AbstractYardBlock;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base event-generator for TLS events and the other way round. Generates bus event (infra 'N4EventWrapperC'
 * with our business ECI specific bus event as payload, c.f. the respective 'xxxAdd4N4C') based on events passed in
 * and invokes the ECI-N4 entity-field based mapping.
 * <p>
 * The base event-generator does some related bread and butter work.
 * </p>
 */
public abstract class AbstractDtlsEventGenerator extends AbstractEciEventGenerator {

  /**
   * Order matters: resolve the adapter and its user context, check the license, then read, convert
   * and hand the event to the subclass. Events are added to inOutEvents only by handleTlsEvent.
   */
  @Override
  public void generateEciEvents(@NotNull Collection<IBusEvent> inOutEvents, @NotNull EciMessageAccessor inEciMessageAccessor) throws BizFailure {
    final String eciAdapterId = inEciMessageAccessor.getRequiredNonNullEciMessageFieldValue(String.class, "eciAdapterId");
    final EciEventHelper eciEventHelper = getEciEventHelper(eciAdapterId);
    // The license check below needs this user context, so it is resolved before anything in the
    // message is read.
    UserContext tlsUserContext = DtlsEventGeneratorUtils.failOnNull(eciEventHelper.getUserContext(), "no userContext available for (%s)", eciAdapterId);

    // Without the license feature the method returns before the message is read, so inOutEvents is
    // left exactly as passed in.
    if (!ControlLicenseUtils.isKalmarEaiAutostradFeatureEnabled(tlsUserContext)) {
      LOGGER.warn("Ignoring the bus event, KALMAR_EAI_AUTOSTRAD license is missing.");
      return;
    }

    final Event eventIn = inEciMessageAccessor.getRequiredNonNullEciMessageFieldValue(Event.class, "dtls_request_message");

    // do the mapping (ECI -> N4) here.
    handleTlsEvent(convertEvent(eventIn, eciAdapterId), eciAdapterId, inOutEvents);

    // Logs every event in the collection, including any that were already in it before this call.
    for (IBusEvent busEvent : inOutEvents) {
      LogUtils.forceLogAtInfo(LOGGER, String.format("Generated->>(TLS-event %s) into %s", eventIn.getClass().getSimpleName(), busEvent));
    }
  }


  /**
   * For the given event (translated into N4 via ECI-N4 transformer of the corresponding event of the inEciMessageAccessor) - invoke business logic
   * and amend the given 'inOutEvents' accordingly.
   *
   * @param inEvent        corresponding ECI message
   * @param inAdapterId    ECI-adapter attach to the given TLS (cranes)
   * @param inOutEvents
   */
  protected abstract void handleTlsEvent(@NotNull Event inEvent, @NotNull String inAdapterId, @NotNull Collection<IBusEvent> inOutEvents);

  /**
   * Helper to figure out what to provide N4 with, w.r.t. the given position of the event issued (e.g. Moved-to or generating original position).
   *
   * @param inUserContext
   * @param inStackBase  As passed in by the TLS adapter.
   * @param inTierId
   * @param inOrientation
   * @param inContId
   * @return  resulting { +LocPosition }
   */
  @Nullable
  static LocPosition convertEcs2EciPosition(@NotNull UserContext inUserContext, @NotNull StackBase inStackBase, @Nullable String inTierId, @Nullable CardinalDirectionEnum inOrientation, @Nullable String inContId) {
    // Only area, lane and bay are passed on to the conversion below; the dynamic-stack offset is
    // read but not used further.
    final String inAreaId;
    final String inLaneId;
    final Long inOffset;
    final String inBayId;

    // FixedStack carries area, lane and bay; DynamicStack carries an offset instead of a bay;
    // FixedLane carries only area and lane.
    if (inStackBase instanceof FixedStack) {
      inAreaId = ((FixedStack)inStackBase).getAreaID();
      inLaneId = ((FixedStack)inStackBase).getLaneID();
      inBayId  = ((FixedStack)inStackBase).getBayID();
      inOffset = null;
    } else if (inStackBase instanceof DynamicStack) {
      inAreaId = ((DynamicStack)inStackBase).getAreaID();
      inLaneId = ((DynamicStack)inStackBase).getLaneID();
      inBayId = null;
      inOffset = Long.valueOf(((DynamicStack)inStackBase).getOffset());
    } else if (inStackBase instanceof FixedLane) {
      inAreaId = ((FixedLane)inStackBase).getAreaID();
      inLaneId = ((FixedLane)inStackBase).getLaneID();
      inBayId = null;
      inOffset = null;
    } else {
      // a rare case that we got down to .. just dead end a couple of context dependent parameters
      inAreaId = inLaneId = inBayId = null;
      inOffset = null;
    }

    // Area and lane are @NotNull in convertEcsPositionParts2LocPosition, so both must be present
    // before calling it.
    DtlsEventGeneratorUtils.failOnNull(inAreaId, "no inAreaId in DTLS Position");
    DtlsEventGeneratorUtils.failOnNull(inLaneId, "no inLaneId in DTLS Position");

    return convertEcsPositionParts2LocPosition(inUserContext, inAreaId, inLaneId, inBayId, inTierId, inOrientation, inContId);
  }

  /**
   * Same functionality as 'convertEcs2EciPosition' moreover accepting a 'breakdown' of the ECS-position's inBayId field, to be easily applicable for
   * N4 while sending messages to ECS.<br>
   * (c.f. distinction IS-STACK or IS-LANE ..)
   */
  @Nullable
  static LocPosition convertEcsPositionParts2LocPosition(@NotNull UserContext inUserContext, @NotNull String inAreaId,  @NotNull String inLaneId, @Nullable String inBayId, @Nullable final String inTierId, @Nullable  CardinalDirectionEnum inOrientation, @Nullable  String inContId) {
    // The yard lookups run inside a persistence transaction. The position leaves it only through
    // setResult and is read back after invoke.
    final CarinaPersistenceCallback persistenceCallback = new CarinaPersistenceCallback() {
       @Override
      protected void doInTransaction() {

        final EquipBasicLengthEnum basicLength;
        // With a container id, the basic length comes from the unit's active facility visit.
        // Without one, BASIC20 is used.
        if (inContId != null) {
          final UnitFinder unitFinder = (UnitFinder)Roastery.getBean("unitFinder");
          final Unit unit = unitFinder.findActiveUnit(ContextHelper.getThreadComplex(), Container.findContainer(inContId));
          final UnitFacilityVisit ufv = unit.getUnitActiveUfvNowActive();
          basicLength = ufv.getBasicLength();
        } else {  // we provide the UI at least with the BASIC20, otherwise values are overloaded with the actual cont's basic
          basicLength = EquipBasicLengthEnum.BASIC20;
        }

        String orientation = inOrientation != null ? "" : "";   // REVIEW: put stuff to the extension and eventually back-convert

        final Yard yard = ContextHelper.getThreadYard();
        final AbstractYardBlock yardBlock = AbstractYardBlock.findAbstractYardBlock(YardBinModel.downcast(yard.getYrdBinModel()), inAreaId);
        // Every lookup failure from here on logs and returns without calling setResult, which the
        // caller sees as the @Nullable return.
        if (yardBlock == null) { // custom / or whatever ..
          BaseTlsTransformerUtils.logAtError(LOGGER, "No Yardblock available for inAreaId=(%s)", inAreaId);
          return;
        }

        // try some heuristic to detect straddles
        AbstractBin yardStackOrSection;
        Long tierIdx;
        // For a block that is not a straddle and has a bay, the bay names the section (row) and
        // the lane names the stack (column). For example, bay "05" and lane "3" give section "05",
        // stack "3".
        if (inBayId != null && !YardBlockTypeEnum.STRADDLE.equals(yardBlock.getAyblkBlockType()) && ! YardBlockTypeEnum.TRANSFER_ZONE_STRADDLE.equals(yardBlock.getAyblkBlockType())) {
          final YardSection blockSection = YardSection.findYardSectionFromBlockAndRowName(yardBlock, inBayId);
          if (blockSection == null) {
            BaseTlsTransformerUtils.logAtError(LOGGER, "No Blocksection available for inAreaId=(%s), inBayId=(%s)", inAreaId, inBayId);
            return;
          }

          final YardStack yardStack = blockSection.findYardStackFromColumnString(inLaneId);
          if (yardStack == null) {
            BaseTlsTransformerUtils.logAtError(LOGGER, "No Yardstack available for inAreaId=(%s), inBayId=(%s), inLaneId=(%s)", inAreaId, inBayId, inLaneId);
            return;
          }
          // if undefined, let it fail for itself in the ECI ..
          tierIdx = inTierId != null ? yardStack.getTierIndexFromName(inTierId) : null;

          yardStackOrSection = yardStack;
        } else {  // consider no indication or a straddle
          // For straddle blocks, or when no bay is given, the roles swap: the lane names the
          // section, and the bay, if present, names the stack.
          YardSection blockSection = YardSection.findYardSectionFromBlockAndRowName(yardBlock, inLaneId);
          // A BUFFER_PARALLEL block whose lane matches no row falls back to the block's minimum
          // row.
          if (blockSection == null && YardBlockTypeEnum.BUFFER_PARALLEL.equals(yardBlock.getAyblkBlockType())) {
            blockSection = YardSection.findYardSectionFromBlockAndRowIndex(yardBlock, yardBlock.getMinRow());
          }
          if (blockSection == null) {
            BaseTlsTransformerUtils.logAtError(LOGGER, "convertEcsPositionParts2LocPosition() - blockSection null for inAreaId=%s, inBayId=%s", inAreaId, inBayId);
            return;
          }

          if (inBayId != null) {    // also valid for STRADDLE
            final YardStack yardStack = blockSection.findYardStackFromColumnString(inBayId);
            if (yardStack == null) {
              BaseTlsTransformerUtils.logAtError(LOGGER, "No Yardstack available for inAreaId=(%s), inBayId=(%s)", inAreaId, inBayId);
              return;
            }
            tierIdx = inTierId != null ? yardStack.getTierIndexFromName(inTierId) : null;
            yardStackOrSection = yardStack;
          } else {  // regarding only the section/row
            tierIdx = null;
            yardStackOrSection = blockSection;
          }
        }

        // If no container id was given, the position uses BASIC20 as its basic length.
        final LocPosition locPos = LocPosition.createYardPosition(yard, yardStackOrSection, orientation, basicLength, tierIdx);

        setResult(locPos);
      }
    };
    final PersistenceTemplate persistenceTemplate = new PersistenceTemplate(inUserContext);
    // Errors collected during the transaction are only logged. The caller still gets whatever
    // result was set, possibly null.
    final MessageCollector messageCollector = persistenceTemplate.invoke(persistenceCallback);
    if (messageCollector.hasError()) {
      // just report the messages and go on
      LOGGER.info(messageCollector.toLoggableString(inUserContext));
    }

    return (LocPosition) persistenceCallback.getResult();
  }




  /**
   * If the ECI-to-N4 transformation yields null, the untransformed input is returned, so
   * handleTlsEvent always receives a non-null event.
   */
  @NotNull
  protected static Event convertEvent(@NotNull Event inEvent, @NotNull String inAdapterId){
    Event  eventOut = (Event)EciExtensionUtils.transformEciToN4(inAdapterId, EciBizMetafield.ECI_EVENT, inEvent);
    if (eventOut != null) {
      return eventOut;
    }
    BaseTlsTransformerUtils.logAtWarn(LOGGER, "transformation of DTLS-Event resulted in a null value, check transformEciToN4 for entry %s", EciBizMetafield.ECI_EVENT.getFieldId());
    return inEvent;
  }

  private static final Logger LOGGER = Logger.getLogger(AbstractDtlsEventGenerator.class);
}
