/*
 * Turns vessel-visit-berthing and carrier-visit bus events into AutoDb berth status maps, appended
 * to a collection the caller supplies. generateEciMessages filters events by entity name, then
 * loadAutoDbEciBerthStatusData runs a persistence callback. That callback finds the berthing
 * (getVslVisitBerthing), reads its visit phase (getCarrierVisitPhase), checks the phase against a
 * set chosen by entity type, and passes the berthing to innerLoadAutoDbEciBerthStatusData. That
 * last step emits a short "berth_status_phase" map for INBOUND or CANCELED visits and a full
 * "berth_status" map otherwise. The class keeps no instance state; everything shared is in static
 * constants.
 */
package com.talbero.control.esb.autodb.transformers;

import com.google.common.collect.ImmutableSet;
import com.talbero.argo.business.atoms.CarrierVisitPhaseEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.VisitDetails;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.autodb.AbstractN4ToAutoDbFieldTransformer;
import com.talbero.control.eci.extension.util.EciExtensionUtils;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.esb.api.IBusEventToEciMessageGenerator;
import com.talbero.control.esb.autodb.util.AutoDbWorkInstructionUtil;
import com.talbero.framework.business.atoms.LengthUnitEnum;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.unit.UnitUtils;
import com.talbero.vessel.VesselField;
import com.talbero.vessel.business.atoms.VesselClassificationEnum;
import com.talbero.vessel.business.operation.Vessel;
import com.talbero.vessel.business.schedule.VesselVisitBerthing;
import com.talbero.vessel.business.schedule.VesselVisitDetails;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This transformer creates message(s) for the BERTH_STATUS AutoDb End Point.
 * <p/>
 * For each VVB, it adds:
 * <ul>
 *     <li>BERTH_STATUS (all CV states except INBOUND and CANCELED)</li>
 *     <li>BERTH_STATUS_PHASE (INBOUND and CANCELED)</li>
 * </ul>
 * <p/>
 */
public class BerthStatusToAutoDbStatusTransformer implements IBusEventToEciMessageGenerator {

    /**
     * Stateless constructor; all working data lives in static fields, so every instance behaves
     * the same.
     */
    public BerthStatusToAutoDbStatusTransformer() {
        LOGGER.debug("created");
    }


    /**
     * Implements <tt>IBusEventToEciMessageGenerator</tt> interface.
     *
     * @param inEsbMessage     some message
     * @param inOutEciMessages accumulate ESB messages
     * @throws BizViolation non-recoverable error
     * @see IBusEventToEciMessageGenerator#generateEciMessages
     */
    @Override
    public void generateEciMessages(@NotNull IBusEvent inEsbMessage,
                                    @NotNull Collection<Map<String, Object>> inOutEciMessages)
            throws BizViolation {
        // Only VesselVisitBerthing and CarrierVisit events are processed; any other entity name
        // adds nothing to the collection.
        String primaryEntityName = inEsbMessage.getPrimaryEntityName();
        if ("VesselVisitBerthing".equals(primaryEntityName)
                || "CarrierVisit".equals(primaryEntityName)) {
            loadAutoDbEciBerthStatusData(inEsbMessage, inOutEciMessages);
        }
        // This checks the whole in/out collection, not just what this call added, so the debug
        // line appears only when the collection is empty after the call.
        if (inOutEciMessages.isEmpty()) {
            LOGGER.debug("nothing to update for BERTH_STATUS");
        }
    }

    /**
     * Runs the lookup and message building inside a PersistenceTemplate transaction, then turns an
     * error reported by the returned MessageCollector into a BizViolation for the caller.
     */
    private static void loadAutoDbEciBerthStatusData(@NotNull final IBusEvent inEvent,
                                                     @NotNull final Collection<Map<String, Object>> inOutEciMessages)
            throws BizViolation {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("loading BERTH_STATUS data for(%s)", inEvent));
        }
        // The anonymous callback captures the event and the output collection; messages are added
        // to inOutEciMessages from inside the transaction.
        CarinaPersistenceCallback carinaPersistenceCallback = new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                String primaryEntityName = inEvent.getPrimaryEntityName();
                Serializable entityPrimaryKey = inEvent.getEntityPrimaryKey();
                // A plain assert is checked only when assertions are enabled; otherwise a null key
                // goes on to the Hibernate lookup.
                assert entityPrimaryKey != null;
                VesselVisitBerthing vslVisitBerthing =
                        getVslVisitBerthing(primaryEntityName, entityPrimaryKey);
                if (null == vslVisitBerthing) {
                    return;
                }
                CarrierVisitPhaseEnum carrierVisitPhaseEnum = getCarrierVisitPhase(vslVisitBerthing);
                if (null == carrierVisitPhaseEnum) {
                    return;
                }
                // VVB events pass only for WORKING or ARRIVED, while CarrierVisit events pass for
                // six phases, including INBOUND and CANCELED. For example, an INBOUND visit yields
                // a message from a CarrierVisit event but not from a VesselVisitBerthing event.
                if ("VesselVisitBerthing".equals(primaryEntityName)) {
                    if (!CARRIER_VISIT_PHASE_ENUM_FOR_VVB_SET.contains(carrierVisitPhaseEnum)) {
                        return;
                    }
                } else if ("CarrierVisit".equals(primaryEntityName)
                        && !CARRIER_VISIT_PHASE_ENUM_FOR_CV_SET.contains(carrierVisitPhaseEnum)) {
                    return;
                }

                // doInTransaction declares no checked exception, so a BizViolation from the inner
                // loader is rethrown wrapped in a BizFailure.
                try {
                    innerLoadAutoDbEciBerthStatusData(
                            inEvent.getUserContext(), vslVisitBerthing, carrierVisitPhaseEnum, inOutEciMessages);
                } catch (BizViolation inBizViolation) {
                    throw BizFailure.wrap(inBizViolation);
                }
            }
        };
        PersistenceTemplate persistenceTemplate = new PersistenceTemplate(inEvent.getUserContext());
        // The MessageCollector is examined after the callback returns; without this check an error
        // raised in the transaction would not reach the caller.
        MessageCollector mc = persistenceTemplate.invoke(carinaPersistenceCallback);
        if (mc.hasError()) {
            LOGGER.error("could not populate BERTH_STATUS data: " + mc);
            throw AutoDbWorkInstructionUtil.newBizViolation(
                    String.format("could not populate BERTH_STATUS data for cvGkey(%s): %s",
                            inEvent.getEntityPrimaryKey(), mc.toString()));
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("finished populating data for event(%s)", inEvent));
        }
    }

    /**
     * Resolves the berthing to report on. A berthing key is loaded directly. A carrier-visit key
     * goes through visit, visit details, vessel visit details and then the last berthing. Any null
     * link, or a non-vessel visit, returns null and the event is skipped.
     */
    @Nullable
    private static VesselVisitBerthing getVslVisitBerthing(@NotNull String inPrimaryEntityName,
                                                           @NotNull Serializable inEntityPrimaryKey) {
        if ("VesselVisitBerthing".equals(inPrimaryEntityName)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("vessel visit berthing GKEY: %s", inEntityPrimaryKey));
            }
            VesselVisitBerthing vslVisitBerthing =
                    (VesselVisitBerthing) HibernateApi.getInstance().get(VesselVisitBerthing.class, inEntityPrimaryKey);
            if (null == vslVisitBerthing) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("vslVisitBerthing is null for GKEY(%s)", inEntityPrimaryKey));
                }
                return null;
            }
            return vslVisitBerthing;
        } else if ("CarrierVisit".equals(inPrimaryEntityName)) {
            // For a CarrierVisit event the primary key is the visit's key, not a berthing key.
            CarrierVisit carrierVisit = (CarrierVisit) HibernateApi.getInstance().get(CarrierVisit.class, inEntityPrimaryKey);
            if (null == carrierVisit) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("carrierVisit is null for GKEY(%s)", inEntityPrimaryKey));
                }
                return null;
            }
            LocTypeEnum cvLocTypeEnum = carrierVisit.getLocType();
            // Only vessel-type carrier visits are followed further; a visit with any other
            // location type gives no berthing.
            if (!LocTypeEnum.VESSEL.equals(cvLocTypeEnum)) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(
                            String.format("CarrierVisit(%s)'s loc type enum is %s.", carrierVisit, cvLocTypeEnum.getKey()));
                }
                return null;
            }
            VisitDetails visitDetails = carrierVisit.getCvCvd();
            if (null == visitDetails) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("visitDetails is null for %s", carrierVisit));
                }
                return null;
            }
            // The generic visit details must resolve as vessel visit details; a null result ends
            // the lookup.
            VesselVisitDetails vvd = HibernateApi.getInstance().downcast(visitDetails, VesselVisitDetails.class);
            if (null == vvd) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("vvd is null for %s", carrierVisit));
                }
                return null;
            }
            // Only the last berthing of the visit is reported, so a CarrierVisit event describes
            // that berthing alone.
            VesselVisitBerthing vslVisitBerthing = vvd.getLastBerthing();
            if (null == vslVisitBerthing && LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("vslVisitBerthing is null for %s", vvd));
            }
            return vslVisitBerthing;
        }
        return null;
    }

    /**
     * Reads the phase from the berthing's own vessel visit details; returns null when those
     * details or the phase are missing, and the caller then emits nothing.
     */
    @Nullable
    private static CarrierVisitPhaseEnum getCarrierVisitPhase(@NotNull VesselVisitBerthing inVslVisitBerthing) {
        VesselVisitDetails vvd = inVslVisitBerthing.getBrthgVvd();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("vessel visit details: %s", vvd));
        }
        if (null != vvd) {
            CarrierVisitPhaseEnum carrierVisitPhaseEnum = vvd.getVvdVisitPhase();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("carrier visit phase enum: %s", carrierVisitPhaseEnum));
            }
            return carrierVisitPhaseEnum;
        }
        return null;
    }

    /**
     * Builds one message for the berthing. Missing visit details, carrier visit, visit id or
     * vessel throw a BizViolation. Missing bollards, offsets or classification only log an error
     * and return without adding a message.
     */
    private static void innerLoadAutoDbEciBerthStatusData(@NotNull UserContext inUserContext,
                                                          @NotNull VesselVisitBerthing inVslVstBerthing,
                                                          @NotNull CarrierVisitPhaseEnum inCarrierVisitPhaseEnum,
                                                          @NotNull Collection<Map<String, Object>> inOutEciMessages)
            throws BizViolation {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("starting to load BERTH_STATUS data for VVB(%s)", inVslVstBerthing));
        }
        VesselVisitDetails vvd = inVslVstBerthing.getBrthgVvd();
        if (null == vvd) {
            throw BizViolation.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, "VesselVisitDetails is null");
        }
        CarrierVisit cv = vvd.getCvdCv();
        if (null == cv) {
            throw BizViolation.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, "CarrierVisit is null");
        }
        String cvId = cv.getCvId();
        if (null == cvId) {
            throw BizViolation.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, "CarrierVisit's Id is null");

        }

        // INBOUND and CANCELED produce a message with just the visit id and converted phase; the
        // bollard and vessel checks further down are skipped for these phases.
        if (CarrierVisitPhaseEnum.INBOUND.equals(inCarrierVisitPhaseEnum) ||
                CarrierVisitPhaseEnum.CANCELED.equals(inCarrierVisitPhaseEnum)) {
            inOutEciMessages.add(new EciMessageMutator("berth_status_phase")
                    .setEciMessageField("VESSELVISIT", cv.getCvId())
                    .setEciMessageField("VESSELVISITPHASE",
                            AUTO_DB_FIELD_TRANSFORMER.convertCarrierVisitPhaseToAutoDb(inCarrierVisitPhaseEnum))
                    .getEciMessage());
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("don't need all fields of BERTH_STATUS; carrier visit phase is(%s)", inCarrierVisitPhaseEnum));
            }
            return;
        }

        Vessel vessel = vvd.getVvdVessel();
        if (null == vessel) {
            throw BizViolation.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, "Vessel is null for vvd");
        }
        String vesRadioCallSign = vessel.getVesRadioCallSign();

        Long brthgGkey = inVslVstBerthing.getBrthgGkey();

        // Fore and aft bollards may be empty strings, but null ones stop the full message; offsets
        // are rejected when null or empty, because they are parsed as integers below.
        String brthgAbsBollardFore = inVslVstBerthing.getBrthgAbsBollardFore();
        if (null == brthgAbsBollardFore) {
            LOGGER.error("BERTH_STATUS data not loaded because bollard fore is null for the vvbGkey=" + brthgGkey);
            return;
        }
        String brthgAbsBollardForeOffset = inVslVstBerthing.getBrthgAbsBollardForeOffset();
        if (brthgAbsBollardForeOffset == null || brthgAbsBollardForeOffset.isEmpty()) {
            LOGGER.error("BERTH_STATUS data not loaded because bollard fore offset is null for the vvbGkey=" +
                    brthgGkey);
            return;
        }
        String brthgAbsBollardAft = inVslVstBerthing.getBrthgAbsBollardAft();
        if (null == brthgAbsBollardAft) {
            LOGGER.error("BERTH_STATUS data not loaded because bollard aft is null for the vvbGkey=" + brthgGkey);
            return;
        }
        String brthgAbsBollardAftOffset = inVslVstBerthing.getBrthgAbsBollardAftOffset();
        if (brthgAbsBollardAftOffset == null || brthgAbsBollardAftOffset.isEmpty()) {
            LOGGER.error("BERTH_STATUS data not loaded because bollard aft offset is null for the vvbGkey=" +
                    brthgGkey);
            return;
        }

        VesselClassificationEnum vesselClassificationEnum = vvd.getVvdClassification();
        if (null == vesselClassificationEnum) {
            LOGGER.error("BERTH_STATUS data not loaded because vessel classification is null for vvdGkey=" + vvd.getCvdGkey());
            return;
        }
        // The adapter id picks the AutoDb mapping used to convert the classification enum into its
        // outbound value.
        String eciAdapterId = EciConfigurationHelper.getRequiredUniqueAdapterIdForType("autodb", "teams");
        String vesselClassification = (String) EciExtensionUtils.transformN4ToEci(
                eciAdapterId, VesselField.VVD_CLASSIFICATION, vesselClassificationEnum);

        // Offsets are stored as strings of whole meters and sent in centimeters. For example, "3"
        // parses to 3 and converts to 300, so BOWBOLLARDOFFSETCM is "300". A string that is not an
        // integer makes parseInt throw NumberFormatException.
        int brthgAbsBollardForeOffsetIntM = Integer.parseInt(brthgAbsBollardForeOffset);
        int brthgAbsBollardForeOffsetIntCm = (int) UnitUtils.convertTo(
                brthgAbsBollardForeOffsetIntM, LengthUnitEnum.METERS, LengthUnitEnum.CENTIMETERS);
        int brthgAbsBollardAftOffsetIntM = Integer.parseInt(brthgAbsBollardAftOffset);
        int brthgAbsBollardAftOffsetIntCm = (int) UnitUtils.convertTo(
                brthgAbsBollardAftOffsetIntM, LengthUnitEnum.METERS, LengthUnitEnum.CENTIMETERS);
        Long brthgDistanceFromDockCm = inVslVstBerthing.getBrthgDistanceFromDockCm();
        // A missing dock distance is passed as a null field value rather than stopping the
        // message.
        String brthgDistanceFromDockCmStr = brthgDistanceFromDockCm != null ?
                String.valueOf(brthgDistanceFromDockCm) : null;
        // The full message carries the visit id, call sign, name, bollards with centimeter
        // offsets, classification, phase and dock distance, in the field names that the
        // berth_status endpoint receives.
        inOutEciMessages.add(new EciMessageMutator("berth_status")
                .setEciMessageField("VESSELVISIT", cvId)
                .setEciMessageField("VESSELCALLSIGN", vesRadioCallSign)
                .setEciMessageField("VESSELNAME", vessel.getVesName())
                .setEciMessageField("BOWBOLLARD", brthgAbsBollardFore)
                .setEciMessageField("BOWBOLLARDOFFSETCM",
                        Integer.toString(brthgAbsBollardForeOffsetIntCm))
                .setEciMessageField("STERNBOLLARD", brthgAbsBollardAft)
                .setEciMessageField("STERNBOLLARDOFFSETCM",
                        Integer.toString(brthgAbsBollardAftOffsetIntCm))
                .setEciMessageField("VESSELCLASSIFICATION", vesselClassification)
                .setEciMessageField("VESSELVISITPHASE",
                        AUTO_DB_FIELD_TRANSFORMER.convertCarrierVisitPhaseToAutoDb(inCarrierVisitPhaseEnum))
                .setEciMessageField("DISTANCEFROMDOCKCM", brthgDistanceFromDockCmStr)
                .getEciMessage());
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("finished loading BERTH_STATUS data for VVB(%s)", inVslVstBerthing));
        }
    }

    private static final Logger LOGGER = Logger.getLogger(BerthStatusToAutoDbStatusTransformer.class);
    /**
     * Phases accepted for CarrierVisit events: the working states plus INBOUND and CANCELED, which
     * lead to the short phase-only message.
     */
    private static final Set<CarrierVisitPhaseEnum> CARRIER_VISIT_PHASE_ENUM_FOR_CV_SET = ImmutableSet.of(
            CarrierVisitPhaseEnum.WORKING,
            CarrierVisitPhaseEnum.ARRIVED,
            CarrierVisitPhaseEnum.CANCELED,
            CarrierVisitPhaseEnum.DEPARTED,
            CarrierVisitPhaseEnum.COMPLETE,
            CarrierVisitPhaseEnum.INBOUND
    );
    /**
     * Phases accepted for VesselVisitBerthing events; only these two reach the message builder
     * from a berthing change.
     */
    private static final Set<CarrierVisitPhaseEnum> CARRIER_VISIT_PHASE_ENUM_FOR_VVB_SET = ImmutableSet.of(
            CarrierVisitPhaseEnum.WORKING,
            CarrierVisitPhaseEnum.ARRIVED
    );
    /**
     * Shared converter used for the VESSELVISITPHASE field in both message kinds.
     */
    private static final AbstractN4ToAutoDbFieldTransformer AUTO_DB_FIELD_TRANSFORMER =
            new AbstractN4ToAutoDbFieldTransformer();
}
