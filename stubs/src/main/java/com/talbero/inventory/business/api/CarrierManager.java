package com.talbero.inventory.business.api;

import com.talbero.argo.business.atoms.CarrierVisitPhaseEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.framework.util.BizViolation;

import java.util.Date;

/** Stand-in for the host platform's carrier manager service: only what this module calls. */
public interface CarrierManager {

    /** Moves the carrier visit to the phase at the time, and its units on board. */
    void transitionCarrierAndUnitsOnboard(CarrierVisitPhaseEnum inPhase, CarrierVisit inCv, Date inTime, boolean inRecordEvents) throws BizViolation;
}
