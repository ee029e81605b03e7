/*
 * Turns an inbound TLS event message into bus events. generateEciEvents reads the adapter id and
 * the TLS Event from the message accessor, runs the event through that adapter's ECI-to-N4
 * transformation, hands the result to the subclass's handleTlsEvent, then logs every bus event in
 * the collection. The static helpers turn a TLS stack description (fixed stack, dynamic stack or
 * fixed lane) plus tier, orientation and container id into a yard LocPosition. Each lookup runs
 * inside a PersistenceTemplate callback whose result is read once invoke returns. Dynamic stacks
 * resolve through a QC POW found from the lane offset; the other stack types go through yard
 * block, section and stack lookups.
 */
package com.talbero.control.esb.tls.transformers.inbound;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.reference.Container;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.beans.tls.CardinalDirectionEnum;
import com.talbero.control.beans.tls.DynamicStack;
import com.talbero.control.beans.tls.Event;
import com.talbero.control.beans.tls.FixedLane;
import com.talbero.control.beans.tls.FixedStack;
import com.talbero.control.beans.tls.StackBase;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.eci.AbstractEciEventGenerator;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.extension.util.EciExtensionUtils;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.esb.basetls.transformers.BaseTlsTransformerUtils;
import com.talbero.control.esb.basetls.transformers.inbound.BaseTlsEventGeneratorUtils;
import com.talbero.control.esb.tls.transformers.TlsTransformerUtils;
import com.talbero.control.portal.SpreaderOrientation;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.Tuple;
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
 * Subclasses supply only handleTlsEvent; message reading, conversion and logging stay in this
 * class.
 */
public abstract class AbstractTlsEventGenerator extends AbstractEciEventGenerator {

    @Override
    public void generateEciEvents(@NotNull Collection<IBusEvent> inOutEvents, @NotNull EciMessageAccessor inEciMessageAccessor) throws BizFailure {
        // The adapter id chooses which adapter's transformation convertEvent applies and is also
        // passed on to the handler.
        String eciAdapterId = inEciMessageAccessor.getRequiredNonNullEciMessageFieldValue(String.class, "eciAdapterId");
        // The event is read under the "tls_request_message" key, the same key the response
        // generator uses for its Response.
        Event eventIn = inEciMessageAccessor.getRequiredNonNullEciMessageFieldValue(Event.class, "tls_request_message");
        // Conversion runs before dispatch, so the handler sees the transformed event, or the
        // original one when the transformation yields null.
        handleTlsEvent(convertEvent(eventIn, eciAdapterId), eciAdapterId, inOutEvents);
        // The loop covers the whole collection, so entries the caller placed in it before this
        // call are logged as well. The logged class name is that of the event before conversion.
        for (IBusEvent busEvent : inOutEvents) {
            LogUtils.forceLogAtInfo(LOGGER, String.format("Generated->>(TLS-event %s) into %s", eventIn.getClass().getSimpleName(), busEvent));
        }
    }


    /**
     * Implementations add the bus events they generate to inOutEvents; the adapter id is the one
     * used for conversion.
     */
    protected abstract void handleTlsEvent(@NotNull Event inEvent, @NotNull String inAdapterId, @NotNull Collection<IBusEvent> inOutEvents);

    /**
     * Picks area, lane, bay and offset by the concrete StackBase type: a fixed stack gives area,
     * lane and bay; a dynamic stack gives area, lane and offset; a fixed lane gives area and lane
     * only. Any other type leaves all four null, so the area check below receives null. The result
     * is null when the downstream lookup sets no position.
     */
    @Nullable
    static LocPosition convertEcs2EciPosition(@NotNull final UserContext inUserContext,
                                              @NotNull final StackBase inStackBase,
                                              @Nullable final String inTierId,
                                              @Nullable final CardinalDirectionEnum inOrientation,
                                              @Nullable final String inContId) {
        String areaId;
        String laneId;
        String bayId;
        final Long offset;
        if (inStackBase instanceof FixedStack) {
            areaId = ((FixedStack) inStackBase).getAreaID();
            laneId = ((FixedStack) inStackBase).getLaneID();
            bayId = ((FixedStack) inStackBase).getBayID();
            offset = null;
        } else if (inStackBase instanceof DynamicStack) {
            areaId = ((DynamicStack) inStackBase).getAreaID();
            laneId = ((DynamicStack) inStackBase).getLaneID();
            bayId = null;
            offset = ((DynamicStack) inStackBase).getOffset();
        } else if (inStackBase instanceof FixedLane) {
            areaId = ((FixedLane) inStackBase).getAreaID();
            laneId = ((FixedLane) inStackBase).getLaneID();
            bayId = null;
            offset = null;
        } else {
            areaId = null;
            laneId = null;
            bayId = null;
            offset = null;
        }

        // Area and lane are checked here, before any lookup, because every later path needs both.
        TlsEventGeneratorUtils.failOnNull(areaId, "no inAreaId in TLS Position");
        TlsEventGeneratorUtils.failOnNull(laneId, "no inLaneId in TLS Position");

        // Only dynamic stacks carry an offset, and that offset is what locates the quay crane's
        // POW.
        if (inStackBase instanceof DynamicStack) {
            TlsEventGeneratorUtils.failOnNull(offset, "no offset in TLS Position");

            String qcPowName = resolvePowNameFromOffset(inUserContext, offset);
            TlsEventGeneratorUtils.failOnNull(qcPowName, " POW not found");
            // The position is built for an assumed 20-foot basic length. The orientation is passed
            // as its string value, or null when absent, unlike the yard path, which uses an empty
            // string.
            EciPosition eciPosition = BaseTlsEventGeneratorUtils.getEciPosForDynamicStack(inUserContext,
                    inContId,
                    qcPowName,
                    areaId,
                    laneId,
                    offset,
                    inTierId,
                    EquipBasicLengthEnum.BASIC20,
                    inOrientation != null ? inOrientation.value() : null);

            BaseTlsTransformerUtils.logAtInfo(LOGGER, "Resolving dynamic stack pos to :" + eciPosition.getLocPosition());
            return eciPosition.getLocPosition();
        } else {
            return convertEcsPositionParts2LocPosition(inUserContext, areaId, laneId, bayId, inTierId, inOrientation, inContId);
        }
    }

    /**
     * Runs the control-manager lookup inside a persistence transaction. A transaction error is
     * only logged, not raised, so callers must handle a missing name.
     */
    @Nullable
    private static String resolvePowNameFromOffset(@NotNull UserContext inUserContext, @NotNull
    final Long inOffset) {

        CarinaPersistenceCallback persistenceCallback = new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                Tuple<String, SpreaderOrientation.SpreaderPositionEnum> powNameAndSpreader;
                // Only the POW name, the first element of the tuple, is kept; the spreader
                // position is discarded.
                powNameAndSpreader = getControlManager().findPowNameAndSpreaderPositionFromLaneOffset(inOffset);
                // setResult is skipped when no POW matches the offset.
                if (powNameAndSpreader != null) {
                    setResult(powNameAndSpreader.getFirst());
                }
            }
        };

        PersistenceTemplate persistenceTemplate = new PersistenceTemplate(inUserContext);
        // invoke reports failures through the collector rather than by throwing.
        MessageCollector messageCollector = persistenceTemplate.invoke(persistenceCallback);
        if (messageCollector.hasError()) {
            LOGGER.error(messageCollector.toLoggableString(inUserContext));
        }

        // The callback stores its result untyped, so it is cast back here.
        return (String) persistenceCallback.getResult();
    }

    /**
     * Resolves area, lane, bay and tier in the thread's yard. Every failed lookup inside the
     * callback logs and returns before setResult, which is how a null position reaches the caller.
     */
    @Nullable
    static LocPosition convertEcsPositionParts2LocPosition(@NotNull final UserContext inUserContext,
                                                           @NotNull final String inAreaId,
                                                           @NotNull final String inLaneId,
                                                           @Nullable final String inBayId,
                                                           @Nullable final String inTierId,
                                                           @Nullable final CardinalDirectionEnum inOrientation,
                                                           @Nullable final String inContId) {

        CarinaPersistenceCallback persistenceCallback = new
                CarinaPersistenceCallback() {

                    protected void doInTransaction() {
                        EquipBasicLengthEnum basicLength;
                        // With a container id, the length comes from the active visit of the
                        // container's active unit; live positions may omit the container, and 20
                        // feet is then assumed.
                        if (inContId != null) {
                            UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");
                            Unit unit = unitFinder.findActiveUnit(ContextHelper.getThreadComplex(), Container.findContainer(inContId));
                            UnitFacilityVisit ufv = unit.getUnitActiveUfvNowActive();
                            basicLength = ufv.getBasicLength();
                        } else {
                            //Container number is optional for live-position. So assume the length
                            basicLength = EquipBasicLengthEnum.BASIC20;
                        }

                        final String orientation;
                        if (inOrientation != null) {
                            orientation = inOrientation.value();
                        } else {
                            orientation = "";
                        }

                        // The area id names a block in the yard's bin model.
                        final Yard yard = ContextHelper.getThreadYard();
                        final AbstractYardBlock yardBlock = AbstractYardBlock.findAbstractYardBlock(YardBinModel.downcast(yard.getYrdBinModel()), inAreaId);
                        if (yardBlock == null) {
                            TlsTransformerUtils.logAtError(LOGGER, "No Yardblock available for inAreaId=(%s)", inAreaId);
                            return;
                        }

                        final AbstractBin yardStack;
                        final Long tierIdx;

                        // The role of lane and bay depends on the block. With no bay, or for
                        // straddle and transfer-zone-straddle blocks, the lane names the section
                        // row and the bay names the stack column; otherwise they swap. Example:
                        // area "A", lane "03", bay "12" on a straddle block gives row "03", column
                        // "12"; on another block type it gives row "12", column "03".
                        if (inBayId == null || YardBlockTypeEnum.STRADDLE.equals(yardBlock.getAyblkBlockType()) ||
                                YardBlockTypeEnum.TRANSFER_ZONE_STRADDLE.equals(yardBlock.getAyblkBlockType())) {
                            YardSection blockSection = YardSection.findYardSectionFromBlockAndRowName(yardBlock, inLaneId);
                            // A buffer-parallel block with no section named by the lane falls back
                            // to its section at the minimum row index.
                            if ((blockSection == null) && YardBlockTypeEnum.BUFFER_PARALLEL.equals(yardBlock.getAyblkBlockType())) {
                                blockSection = YardSection.findYardSectionFromBlockAndRowIndex(yardBlock, yardBlock.getMinRow());
                            }
                            if (blockSection == null) {
                                TlsTransformerUtils.logAtError(LOGGER, "convertEcsPositionParts2LocPosition() - blockSection null for inAreaId=%s, inBayId=%s", inAreaId, inBayId);
                                return;
                            }
                            // With a bay, the position resolves down to a stack and a tier.
                            // Without one, the whole section becomes the bin and any tier is
                            // dropped.
                            if (inBayId != null) {
                                yardStack = blockSection.findYardStackFromColumnString(inBayId);
                                if (yardStack == null) {
                                    TlsTransformerUtils.logAtError(LOGGER, "No Yardstack available for inAreaId=(%s), inBayId=(%s)", inAreaId, inBayId);
                                    return;
                                }
                                // The stack is treated as a YardStack to turn the tier name into
                                // an index; with no tier name the index stays null.
                                tierIdx = inTierId != null ? ((YardStack) yardStack).getTierIndexFromName(inTierId) : null;
                            } else {
                                yardStack = blockSection;
                                tierIdx = null;
                            }
                        } else {
                            final YardSection blockSection = YardSection.findYardSectionFromBlockAndRowName(yardBlock, inBayId);
                            if (blockSection == null) {
                                TlsTransformerUtils.logAtError(LOGGER, "No Blocksection available for inAreaId=(%s), inBayId=(%s)", inAreaId, inBayId);
                                return;
                            }
                            yardStack = blockSection.findYardStackFromColumnString(inLaneId);
                            if (yardStack == null) {
                                TlsTransformerUtils.logAtError(LOGGER, "No Yardstack available for inAreaId=(%s), inBayId=(%s), inLaneId=(%s)", inAreaId, inBayId, inLaneId);
                                return;
                            }
                            tierIdx = inTierId != null ? ((YardStack) yardStack).getTierIndexFromName(inTierId) : null;
                        }
                        // For a section-level bin, tierIdx is null, so the position carries no
                        // tier.
                        final LocPosition locPos = LocPosition.createYardPosition(yard,
                                yardStack, orientation, basicLength, tierIdx);
                        setResult(locPos);
                    }
                };

        PersistenceTemplate persistenceTemplate = new PersistenceTemplate(inUserContext);
        // Errors are logged here at info level, and whatever result the callback set is still
        // returned.
        MessageCollector messageCollector = persistenceTemplate.invoke(persistenceCallback);
        if (messageCollector.hasError()) {
            LOGGER.info(messageCollector.toLoggableString(inUserContext));
        }
        return (LocPosition) persistenceCallback.getResult();
    }

    /**
     * Applies the adapter's ECI_EVENT transformation. A null result is warned about and the input
     * is returned unchanged, so the method never returns null.
     */
    @NotNull
    protected static Event convertEvent(@NotNull final Event inEvent, @NotNull final String inAdapterId) {
        Event eventOut = (Event) EciExtensionUtils.transformEciToN4(inAdapterId, EciBizMetafield.ECI_EVENT, inEvent);
        if (eventOut != null) {
            return eventOut;
        }
        TlsTransformerUtils.logAtWarn(LOGGER,
                "transformation of TLS-Event resulted in a null value, " +
                        "check transformEciToN4 for entry %s",
                EciBizMetafield.ECI_EVENT.getFieldId());
        return inEvent;
    }

    /**
     * The bean is fetched from Roastery on every call; resolvePowNameFromOffset calls this inside
     * its transaction.
     */
    @NotNull
    public static IControlManager getControlManager() {
        return (IControlManager) Roastery.getBean("controlManager");
    }

    private static final Logger LOGGER = Logger.getLogger(AbstractTlsEventGenerator.class);
}
