/*
 * Turns event-bus events into ECI message maps for the berth_status target and appends them to the
 * caller's collection. A CarrierVisit event gives a berth_status_phase message with only the visit
 * id and phase, and only when the visit is COMPLETE or DEPARTED. A VesselVisitBerthing event gives
 * a full berth_status message, only when the visit details phase is ARRIVED or WORKING and the
 * bollards and classification are all set. Each lookup runs in its own transaction under the
 * event's user context, and errors gathered there are rethrown as a BizViolation. Events for any
 * other entity add nothing.
 */
package com.talbero.control.eventbus.processors;

import com.talbero.argo.business.atoms.CarrierVisitPhaseEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.eci.extension.util.EciExtensionUtils;
import com.talbero.control.eci.teams.AbstractN4ToTeamsFieldTransformer;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.esb.api.IEciEsbMessageTransformer;
import com.talbero.control.esb.teams.util.TeamsWorkInstructionUtil;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.vessel.VesselField;
import com.talbero.vessel.business.atoms.VesselClassificationEnum;
import com.talbero.vessel.business.operation.Vessel;
import com.talbero.vessel.business.schedule.VesselVisitBerthing;
import com.talbero.vessel.business.schedule.VesselVisitDetails;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class BerthStatusToTeamsStatusTransformer implements IEciEsbMessageTransformer {

    private static final Logger LOGGER = Logger.getLogger(BerthStatusToTeamsStatusTransformer.class);

    /**
     * The two names are different strings, so at most one branch runs for an event.
     */
    @Override
    public void transformEsbMessage(@NotNull final IBusEvent inEsbMessage,
                                    @NotNull final Collection<Map<String, Object>> inOutEciMessages) throws BizViolation {

        if ("CarrierVisit".equals(inEsbMessage.getPrimaryEntityName())) {
            getCarrierVisitPhaseEnum(inEsbMessage, inOutEciMessages);
        }

        if ("VesselVisitBerthing".equals(inEsbMessage.getPrimaryEntityName())) {
            populateData(inEsbMessage, inOutEciMessages);
        }

        // Checks the whole collection, so nothing is logged when the caller passed a collection
        // that already held messages, even if this call added none.
        if (inOutEciMessages.isEmpty() && LOGGER.isDebugEnabled()) {
            LOGGER.debug("there is nothing to update for berth_status");
        }
    }

    private void getCarrierVisitPhaseEnum(@NotNull final IBusEvent inEvent,
                                          @NotNull final Collection<Map<String, Object>> inOutEciMessages) throws BizViolation {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("getting carrier visit phase for event: %s", inEvent));
        }

        // The visit is loaded by the event's primary key inside the callback; a missing visit adds
        // nothing and is not an error.
        PersistenceTemplate persistenceTemplate = new PersistenceTemplate(inEvent.getUserContext());
        MessageCollector mc = persistenceTemplate.invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                Serializable cvGkey = inEvent.getEntityPrimaryKey();
                CarrierVisit cv = (CarrierVisit) HibernateApi.getInstance().get(CarrierVisit.class, cvGkey);
                if (cv != null) {
                    final CarrierVisitPhaseEnum cvPhase = cv.getCvVisitPhase();
                    // Other phases, such as WORKING, add nothing here; active visits are sent
                    // through the berthing path instead.
                    if (CarrierVisitPhaseEnum.COMPLETE.equals(cvPhase) || CarrierVisitPhaseEnum.DEPARTED.equals(cvPhase)) {
                        inOutEciMessages.add(
                                new EciMessageMutator("berth_status_phase")
                                        .setEciMessageField("VESSELVISIT", cv.getCvId())
                                        .setEciMessageField("VESSELVISITPHASE", AbstractN4ToTeamsFieldTransformer.convertCarrierVisitPhaseToTeams(cvPhase))
                                        .getEciMessage());
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("updates only vessel_visit_phase");
                        }
                    }
                }
            }
        });

        // Failures inside the callback are reported through the collector rather than thrown. This
        // turns them into a BizViolation that carries the event key and the collector text.
        if (mc.hasError()) {
            LOGGER.error("could not get carrier visit phase" + mc);
            throw TeamsWorkInstructionUtil.newBizViolation(String.format("could not get carrier visit phase for cvGkey(%s) : %s",
                    inEvent.getEntityPrimaryKey(), mc.toString()));
        }
    }

    private void populateData(@NotNull final IBusEvent inEvent,
                              @NotNull final Collection<Map<String, Object>> inOutEciMessages) throws BizViolation {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("start to populate data for event %s", inEvent));
        }

        PersistenceTemplate persistenceTemplate = new PersistenceTemplate(inEvent.getUserContext());
        MessageCollector mc = persistenceTemplate.invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                Serializable vvbGkey = inEvent.getEntityPrimaryKey();
                VesselVisitBerthing vslVisitBerthing = (VesselVisitBerthing) HibernateApi.getInstance().get(VesselVisitBerthing.class, vvbGkey);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("vessel visit berthing gkey: %s", vvbGkey));
                }

                // Stays null when the berthing or its visit details are missing, and then no
                // message is added.
                CarrierVisitPhaseEnum carrierVisitPhaseEnum = null;
                if (vslVisitBerthing != null) {
                    VesselVisitDetails vvd = vslVisitBerthing.getBrthgVvd();
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("vessel visit detail : %s", vvd));
                    }
                    if (vvd != null) {
                        // The phase comes from the visit details, not from the carrier visit that
                        // the other path reads.
                        carrierVisitPhaseEnum = vvd.getVvdVisitPhase();
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("carrier visit phase enum: %s", carrierVisitPhaseEnum));
                        }
                    }
                }

                if (carrierVisitPhaseEnum != null &&
                        (carrierVisitPhaseEnum.equals(CarrierVisitPhaseEnum.ARRIVED) || carrierVisitPhaseEnum.equals(CarrierVisitPhaseEnum.WORKING))) {
                    try {
                        loadEciBerthStatusData(vslVisitBerthing, carrierVisitPhaseEnum, inOutEciMessages);
                    } catch (BizViolation inBizViolation) {
                        // doInTransaction declares no checked exceptions, so the BizViolation is
                        // wrapped. It then reaches the collector and comes back as a BizViolation
                        // below.
                        throw BizFailure.wrap(inBizViolation);
                    }
                }
            }
        });

        if (mc.hasError()) {
            LOGGER.error("could not populate berth_status data" + mc);
            throw TeamsWorkInstructionUtil.newBizViolation(String.format("could not populate berth_status data for cvGkey(%s) : %s",
                    inEvent.getEntityPrimaryKey(), mc.toString()));
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("finish to populate data for event %s", inEvent));
        }
    }

    /**
     * Missing visit details, carrier visit or vessel throw a BizViolation. A missing bollard value
     * or classification only logs a warning and returns, so a partly filled berthing adds no
     * message and raises no error.
     */
    private void loadEciBerthStatusData(@NotNull final VesselVisitBerthing inVslVstBerthing,
                                        @NotNull final CarrierVisitPhaseEnum inCarrierVisitPhaseEnum,
                                        @NotNull final Collection<Map<String, Object>> inOutEciMessages) throws BizViolation {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("start to load eci berth_status data for vvb: %s", inVslVstBerthing));
        }

        VesselVisitDetails vvd = inVslVstBerthing.getBrthgVvd();
        if (vvd == null) {
            throw BizViolation.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, "VesselVisitDetails is null.");
        }
        CarrierVisit cv = vvd.getCvdCv();
        if (cv == null) {
            throw BizViolation.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, "CarrierVisit is null.");
        }
        String cvId = cv.getCvId();
        if (cv == null) {
            throw BizViolation.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, "CarrierVisit's Id is null.");
        }
        Vessel vessel = vvd.getVvdVessel();
        if (vessel == null) {
            throw BizViolation.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, "Vessel is null for vvd");
        }
        // The radio call sign is not checked and may go into the message as null.
        String vesRadioCallSign = vessel.getVesRadioCallSign();

        // Checked in the order fore, fore offset, aft, aft offset; the first null stops the
        // method, and the warning names only that field.
        String bowBollard = inVslVstBerthing.getBrthgAbsBollardFore();
        if (bowBollard == null) {
            LOGGER.warn("Berth status not updated because Bollard Fore is null for the vvbGkey=" + inVslVstBerthing.getBrthgGkey());
            return;
        }
        String bowBollardOffsetCm = inVslVstBerthing.getBrthgAbsBollardForeOffset();
        if (bowBollardOffsetCm == null) {
            LOGGER.warn("Berth status not updated because Bollard Fore Offset is null for the vvbGkey=" + inVslVstBerthing.getBrthgGkey());
            return;
        }
        String sternBollard = inVslVstBerthing.getBrthgAbsBollardAft();
        if (sternBollard == null) {
            LOGGER.warn("Berth status not updated because Bollard Aft is null for the vvbGkey=" + inVslVstBerthing.getBrthgGkey());
            return;
        }
        String sternBollardOffsetCm = inVslVstBerthing.getBrthgAbsBollardAftOffset();
        if (sternBollardOffsetCm == null) {
            LOGGER.warn("Berth status not updated because Bollard Aft Offset is null for the vvbGkey=" + inVslVstBerthing.getBrthgGkey());
            return;
        }
        VesselClassificationEnum vesselClassificationEnum = vvd.getVvdClassification();
        if (vesselClassificationEnum == null) {
            LOGGER.warn("Berth status not updated because vessel classification is null for vvdGkey=" + vvd.getCvdGkey());
            return;
        }
        // The classification enum is mapped to its ECI value through the teams1 adapter's
        // transform and cast to String.
        String vesselClassification = (String) EciExtensionUtils.transformN4ToEci("teams1", VesselField.VVD_CLASSIFICATION, vesselClassificationEnum);
        // Fore bollard values fill the BOW fields and aft values fill the STERN fields, which land
        // in the stern_bollard column.
        inOutEciMessages.add(
                new EciMessageMutator("berth_status")
                        .setEciMessageField("VESSELVISIT", cvId)
                        .setEciMessageField("VESSELCALLSIGN", vesRadioCallSign)
                        .setEciMessageField("VESSELNAME", vessel.getVesName())
                        .setEciMessageField("BOWBOLLARD", bowBollard)
                        .setEciMessageField("BOWBOLLARDOFFSETCM", bowBollardOffsetCm)
                        .setEciMessageField("STERNBOLLARD", sternBollard)
                        .setEciMessageField("STERNBOLLARDOFFSETCM", sternBollardOffsetCm)
                        .setEciMessageField("VESSELCLASSIFICATION", vesselClassification)
                        .setEciMessageField("VESSELVISITPHASE", AbstractN4ToTeamsFieldTransformer.convertCarrierVisitPhaseToTeams(inCarrierVisitPhaseEnum))
                        .getEciMessage());
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("end to load eci berth_status data for vvb: %s", inVslVstBerthing));
        }
    }
}
