/*
 * Static helpers for RTG sequencing: reading the ASCDRT and PTTDTR ec-parameters with fallbacks,
 * checking a control setting for transfer-zone arrival, ordering moves by truck readiness, and
 * deciding from gate stages whether a truck is in the yard. The methods share no state and can be
 * called in any order.
 */
package com.talbero.control.business.rtg;

import com.talbero.argo.business.api.ArgoXpsUtils;
import com.talbero.control.ControlConfig;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.model.truck.ITruckProperties;
import com.talbero.framework.portal.UserContext;
import com.talbero.road.business.model.TruckTransaction;
import com.talbero.road.business.model.TruckVisitDetails;
import com.talbero.road.portal.configuration.CachedGateConfiguration;

import java.util.Comparator;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class RtgUtils {
	private static final Logger LOGGER = Logger.getLogger(RtgUtils.class);

	/**
	 * The private constructor means the class holds only static methods and is not instantiated.
	 */
	private RtgUtils() {
	}

    /**
     * Reads ASCDRT as an int. A missing or empty value gives 0.
     */
    public static int getAscdrtParameter() {
        String deckingTolerance = ArgoXpsUtils.getEcParameterValue("ASCDRT");
        if(StringUtils.isEmpty(deckingTolerance)){
            return 0;
        }
        try{
            return Integer.parseInt(deckingTolerance);
        }catch(NumberFormatException e){
            LOGGER.error(e + " for ASCDRT: " + deckingTolerance);
            return 0;
        }
    }

    /**
     * Reads PTTDTR as a flag. Only "1" yields true; empty, "0" and anything else yield false, with
     * unknown values also logged.
     */
    public static boolean getPttdtrParameter() {
        String driveToRow = ArgoXpsUtils.getEcParameterValue("PTTDTR");
        if(StringUtils.isEmpty(driveToRow)){
            return false;
        }
        switch(driveToRow){
            case "0":
                return false;
            case "1":
                return true;
            default:
                LOGGER.error("Found unknown value for PTTDTR: " + driveToRow);
                return false;
        }
    }

	/**
	 * True only when the control setting for RTG sequencer transfer-zone arrival is set to
	 * "TRANSFER_ZONE" in the given user context.
	 */
	public static boolean isTruckInTzDispatchReady(@NotNull UserContext inUserContext) {
		return ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL.isSetTo("TRANSFER_ZONE", inUserContext);
	}

    /**
     * Orders moves by four keys: dispatched trucks first, then trucks ready for transfer, then
     * earlier TP arrival, then earlier TZ arrival. Null times sort last. For example, a dispatched
     * move with no TP time still precedes an undispatched move with any time, because the first
     * key decides.
     */
    public static Comparator<IRtgMove> sortByTruckArrival() {
        return Comparator.comparingInt((IRtgMove move) -> move.isTruckDispatched() ? 0 : 1)
                .thenComparingInt((move) -> move.isTruckReadyForTransfer() ? 0 : 1)
                .thenComparing(ITruckProperties::getTruckTpArrivalTime, Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparing(ITruckProperties::getTruckTzArrivalTime, Comparator.nullsLast(Comparator.naturalOrder()));
    }

	/**
	 * Determines whether this truck is in the yard, using gate configuration
	 *
	 * @param inTruckTransaction {@link TruckTransaction}
	 * @param inTruckVisitDetails {@link TruckVisitDetails}
	 *
	 * @return true if the truck is considered in the yard, otherwise false
	 */
	public static boolean isTruckConsideredInYard(TruckTransaction inTruckTransaction, TruckVisitDetails inTruckVisitDetails) {
		// Both inputs are needed; if either is null the truck is logged as unknown and reported as
		// not in the yard.
		if (inTruckTransaction == null || inTruckVisitDetails == null) {
			LOGGER.error("Truck visit or truck transaction is null.");
			return false;
		}

		CachedGateConfiguration gateConfiguration = inTruckTransaction.getGateConfiguration();
		// The reference stage is the last stage before the yard for this transaction's sub type. A
		// truck counts as in the yard once its next stage lies after it.
		String lastIngateStage = gateConfiguration.findLastStageBeforeYardForSubType(inTruckTransaction.getTranSubType()).getId();
		// A null next stage id makes the transaction count as not in the yard.
		boolean truckTransactionInYard = inTruckTransaction.getTranNextStageId() != null
				&& gateConfiguration.isStageAfter(inTruckTransaction.getTranNextStageId(), lastIngateStage);

		// The visit is tested against the same reference stage, using its own next stage id.
		boolean truckVisitInYard = inTruckVisitDetails.getTvdtlsNextStageId() != null
				&& gateConfiguration.isStageAfter(inTruckVisitDetails.getTvdtlsNextStageId(), lastIngateStage);

		LOGGER.debug("Is truck transaction in the yard? " + truckTransactionInYard + ". Is truck visit in the yard? " + truckVisitInYard);

		// Both the transaction and the visit must be past the stage for the truck to count as in
		// the yard.
		return truckTransactionInYard && truckVisitInYard;
	}
}
