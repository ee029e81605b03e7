package com.talbero.control.business.model;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.control.ArgoControlManagerPea;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.business.atoms.TransferTimeHistoryTypeEnum;
import com.talbero.framework.business.Roastery;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.portal.queueing.QueueingModel;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.vessel.business.atoms.BerthSideTypeEnum;
import com.talbero.vessel.business.schedule.VesselVisitBerthing;
import com.talbero.yard.business.decking.TransferZoneDeckerUtils;
import com.talbero.yard.business.model.Berth;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Control-side transfer-point bookkeeping, TZ traffic-regime queries, berth and vessel compass
 * directions and TZ Decking dispatch checks. Transfer-point occupancy is kept as
 * TransferTimeHistory records per bin: OCCUPANCY windows plus ARRIVAL and DEPARTURE records.
 */
public class ControlManagerPea extends ArgoControlManagerPea implements IControlManager {

    private static final Logger LOGGER	= Logger.getLogger(ControlManagerPea.class);

    /**
     * TransferPoint Report - begin/end
	 * Register a given TP occupancy "period", i.e., a period of busy/occupied TP.
     * For each TP occupancy, we should get "begin" notification followed by "end" one.
     * Within the 'exclusive' world of the EC, we can safely ignore timestamps,
     * and thus -- process incoming "tp occupancy begin/end" based on the sequence
     */
	@Override
	public void registerTpOccupancyBegin(@NotNull final LocPosition inPosition, @NotNull final Che inChe, boolean inIsPut, String inEcEvent) {
        AbstractBin theBin = inPosition.getPosBin();
        if (theBin != null && inPosition.isTransferZone()) {
            final ControlHorizTransferTypeEnum trType = ControlUtils.getHorizTransferTypeForTpOcc(inPosition.isAsynchronousTp(), inIsPut);
            // Only the latest OCCUPANCY record for the bin decides the outcome. It can be absent,
            // closed (open a new window) or still open (ignore this begin).
            TransferTimeHistory tthistoryRec = TransferTimeHistory.findLatestRecord(theBin, TransferTimeHistoryTypeEnum.OCCUPANCY);

            //if tthistory rec does not exist, create new occupancy and new arrival rec
            if (tthistoryRec == null) {
                //we don't have info about tp occupancy, so set begin time = now;
                // END_TIME - is set by TP END event handler.
                final Date now = new Date();
                // OCCUPANCY and ARRIVAL get the same begin timestamp. The end handler removes
                // duplicate OCCUPANCY and ARRIVAL records by that shared begin time.
                TransferTimeHistory.create(theBin, inChe, now, null, trType, TransferTimeHistoryTypeEnum.OCCUPANCY); // OCCUPANCY
                LOGGER.debug(inEcEvent + " " + inChe + " TP " + theBin.getAbnName() + " Register TP occupancy TTHISTORY_BEGIN_TIME " + now);

                TransferTimeHistory.create(theBin, inChe, now, null, trType, TransferTimeHistoryTypeEnum.ARRIVAL); // ARRIVAL
                LOGGER.debug(inEcEvent + " " + inChe + " TP " + theBin.getAbnName() + " Register TP TTHISTORY arrival time " + now);

            } else {
                //TP occupancy record already exist. Make sure time window is closed (END_TIME exists), and then start the new window.
                if (tthistoryRec.getTthistoryEndTime() != null) {
                    final Date now = new Date();
                    // The horizon is in milliseconds, so 60000 is 60 s. If an ASC closed the
                    // window at t and "AYDR" arrives at t+45 s, the gap is 45000 <= 60000 and no
                    // window opens. At t+65 s the gap is 65000 and a new window opens.
                    final long agvEventDelayHorizon = 60000;
                    // Do not create new records if the last inbound or synchronous record was ended by an ASC within the delay horizon
                    if ("AYDR".equals(inEcEvent)
                        && isInboundOrSyncTransfer(tthistoryRec.getTthistoryTransferType())
                        && now.getTime() - tthistoryRec.getTthistoryEndTime().getTime() <= agvEventDelayHorizon) {
                        // Only an automated yard crane as the closing CHE suppresses the new
                        // window. A null CHE or any other kind falls through and opens one. The
                        // end handler stores the closing CHE, so this is the CHE that ended the
                        // window.
                        Che prevChe = tthistoryRec.getTthistoryChe();
                        if (prevChe != null && prevChe.isAutomatedYardCrane()) {
                            LOGGER.debug(inEcEvent + "  TP " + theBin.getAbnName() + " TP occupancy TTHISTORY_BEGIN_TIME not registered: there was a recent ASC event ended at " + tthistoryRec.getTthistoryEndTime());
                            return;
                        }
                    }


                    TransferTimeHistory.create(theBin, inChe, now, null, trType, TransferTimeHistoryTypeEnum.OCCUPANCY);
                    LOGGER.debug(inEcEvent + " " + inChe + " TP " + theBin.getAbnName() + " Register TP occupancy TTHISTORY_BEGIN_TIME " + now);

                    TransferTimeHistory.create(theBin, inChe, now, null, trType, TransferTimeHistoryTypeEnum.ARRIVAL);
                    LOGGER.debug(inEcEvent + " " + inChe + " TP " + theBin.getAbnName() + " Register TP TTHISTORY arrival time " + now);
                } else {
                    //no action, TP occupancy period already recorded (BEGIN_TIME exists but doe snot yet have END_TIME)
                    LOGGER.debug(inEcEvent + " " + inChe + " TP " + theBin.getAbnName() + " TP occupancy TTHISTORY_BEGIN_TIME not registered: time window exists  started at " + tthistoryRec.getTthistoryBeginTime());
                }
            }
        }
    }


	/*
		Closes the latest TP occupancy time window (setting END_TIME and the given CHE) and
		updates or creates the matching departure record.
	 */
	@Override
	public void registerTpOccupancyEnd(@NotNull final LocPosition inPosition, @NotNull final Che inChe, String inEcEvent) {
		AbstractBin theBin = inPosition.getPosBin();
        TransferTimeHistory updatedOccupancyRec = null;
        if (theBin != null && inPosition.isTransferZone()) {
            final TransferTimeHistory tthOccupancyRec = TransferTimeHistory.findLatestRecord(theBin, TransferTimeHistoryTypeEnum.OCCUPANCY);
            final Date now = new Date();
            if (tthOccupancyRec != null) {
                tthOccupancyRec.updateEndTime();
                // The CHE that ends the window replaces the one that opened it.
                // registerTpOccupancyBegin relies on this for its recent-ASC check.
                tthOccupancyRec.setTthistoryChe(inChe);
				updatedOccupancyRec = tthOccupancyRec;
                LOGGER.debug(inEcEvent + " " + inChe + " TP " + theBin.getAbnName() + " Register TP occupancy TTHISTORY_END_TIME " + now);

                TransferTimeHistory departureHistoryRec = TransferTimeHistory.findLatestRecord(theBin, TransferTimeHistoryTypeEnum.DEPARTURE);
                if (departureHistoryRec != null) {
                    departureHistoryRec.updateStartTimeAndChe(inChe); // Always sets che and begin time
                    LOGGER.debug(inEcEvent + " " + inChe + " TP " + theBin.getAbnName() + " Updating TP TTHISTORY departure time " + now);
                } else {
                    // A departure is always typed as a non-put transfer, whatever the begin event
                    // used.
                    final ControlHorizTransferTypeEnum trType = ControlUtils.getHorizTransferTypeForTpOcc(inPosition.isAsynchronousTp(), false);
                    TransferTimeHistory.create(theBin, inChe, now, null, trType, TransferTimeHistoryTypeEnum.DEPARTURE); // end time = null
                    LOGGER.error("Could not find TransferTimeHistory departure event when occupancy time window already exists");
                    LOGGER.debug(inEcEvent + " " + inChe + " TP " + theBin.getAbnName() + " Register TP TTHISTORY departure time " + now);
                }
            } else {
                //couldn't find TTH OCCUPANCY record. Create a new one, with identical begin/end times
                final ControlHorizTransferTypeEnum trType = ControlUtils.getHorizTransferTypeForTpOcc(inPosition.isAsynchronousTp(), false);
                // No begin was seen, so the window has BEGIN = END = now. A later begin event then
                // finds a closed window and opens a fresh one.
                TransferTimeHistory newTthOccRec = TransferTimeHistory.create(theBin, inChe, now, now, trType, TransferTimeHistoryTypeEnum.OCCUPANCY);
                updatedOccupancyRec = newTthOccRec;
                LOGGER.error(inEcEvent + " " + inChe + " TP " + theBin.getAbnName() + " About to register TTHISTORY_END_TIME. Time window not found; creating new one with BEGIN=END");
                TransferTimeHistory.create(theBin, inChe, now, null, trType, TransferTimeHistoryTypeEnum.DEPARTURE); // end time = null
                LOGGER.debug(inEcEvent + " " + inChe + " TP " + theBin.getAbnName() + " Register TP TTHISTORY departure time " + now);
            }

			if (updatedOccupancyRec != null) {
				// This runs on the record just closed or created, after the departure record is in
				// place.
				boolean duplicatesDeleted = TransferTimeHistory.deleteDuplicateOccupancyAndArrivalRecords(updatedOccupancyRec);
				if (duplicatesDeleted) {
					LOGGER.debug("Deleted duplicate TTH OCCUPANCY and ARRIVAL records with same BEGIN_TIME as occupancy for TP " + theBin.getAbnName() + " started at " + updatedOccupancyRec.getTthistoryBeginTime());
				}
			}

        }

    }

	@Override
	public QueueingModel.TrafficRegime getTzTrafficRegime(@NotNull final Serializable inTzBlockKey,
											@Nullable final List<QueueJob> inFutureJobs,
											@NotNull final QueueServerClass inQueueServerClass,
											@NotNull final List<Serializable> inUnusableTpKeys) {
		// The calculator must be populated before preCalculateStatData and queried only after it.
		// The single-class variant always pre-calculates with transfer types.
		StackBlock tzBlock = (StackBlock) _hibernateApi.get(StackBlock.class, inTzBlockKey);
		ITzStatisticCalculator tzsCalculator = (ITzStatisticCalculator) Roastery.getBean("tzStatisticCalculator");
		tzsCalculator.populateTzBlockAndFetchStatData(tzBlock, inFutureJobs, inUnusableTpKeys);
		tzsCalculator.preCalculateStatData(true);
		return tzsCalculator.getStatTzTrafficRegime(inQueueServerClass);
	}

	@Override
	public Map<String, QueueingModel.TrafficRegime> getAllTzTrafficRegimes(@NotNull final Serializable inTzBlockKey,
															 @Nullable final List<QueueJob> inFutureJobs,
															 @NotNull final List<Serializable> inUnusableTpKeys,
															 boolean inTransferTypesRequired) {
		// The undefined-transfer-type entry is always present. Asynchronous and synchronous
		// entries are added only when inTransferTypesRequired is true, matching what was
		// pre-calculated.
		Map<String, QueueingModel.TrafficRegime> resultMap = new HashMap<String, QueueingModel.TrafficRegime>();
		StackBlock tzBlock = (StackBlock) _hibernateApi.get(StackBlock.class, inTzBlockKey);
		ITzStatisticCalculator tzsCalculator = (ITzStatisticCalculator) Roastery.getBean("tzStatisticCalculator");
		tzsCalculator.populateTzBlockAndFetchStatData(tzBlock, inFutureJobs, inUnusableTpKeys);
		tzsCalculator.preCalculateStatData(inTransferTypesRequired);
		QueueServerClass serverClass = QueueServerClass.getUndefinedTransferTypeRequest();
		resultMap.put(serverClass.getPreferrableTransferTypeAsString(), tzsCalculator.getStatTzTrafficRegime(serverClass));
		if (inTransferTypesRequired) {
			serverClass = QueueServerClass.getAsynchronousTransferType();
			resultMap.put(serverClass.getPreferrableTransferTypeAsString(), tzsCalculator.getStatTzTrafficRegime(serverClass));
			serverClass = QueueServerClass.getSynchronousTransferType();
			resultMap.put(serverClass.getPreferrableTransferTypeAsString(), tzsCalculator.getStatTzTrafficRegime(serverClass));
		}
		return resultMap;
	}

    /**
     * Returns UNKNOWN when the berthing has no position or no ship side, when the bin is not a
     * Berth, or when the berth has no facing degree. The ship side is checked here even though
     * only the berth's facing is used.
     */
    @Override
	@NotNull
	public CompassDirectionEnum getBerthCompassDirection(@NotNull VesselVisitBerthing inVvb) {
		LocPosition berthPosition = inVvb.getBrthgPosition();
		if (berthPosition == null) {
			LOGGER.debug("Can't find berth position for vessel visit berthing: " + inVvb);
			return CompassDirectionEnum.UNKNOWN;
		}
		BerthSideTypeEnum berthSideTypeEnum = inVvb.getBrthgShipSideTo();
		if (berthSideTypeEnum == null) {
			LOGGER.debug("Can't find shipSideTo for vessel visit berthing: " + inVvb);
			return CompassDirectionEnum.UNKNOWN;
		}
		AbstractBin posBin = berthPosition.getPosBin();
		if (!AbstractBin.isBinInstanceOf(posBin, Berth.class)) {
			LOGGER.debug("Vessel visit berthing position bin is not a Berth: " + inVvb + " bin=" + (posBin != null ? posBin.toString() : "null"));
			return CompassDirectionEnum.UNKNOWN;
		}
		Berth vesselBerth = Berth.downcast(posBin);
		Double facingDirection = vesselBerth.getBthFacingDirectionDeg();//degree equivalent of compass direction

		CompassDirectionEnum facingDirectionEnum = CompassDirectionEnum.UNKNOWN;
		// Bands: [0,45] NORTH, (45,135] EAST, (135,225] SOUTH, (225,315] WEST, above 315 NORTH. So
		// 45 is NORTH, 45.1 EAST, 315 WEST and 400 NORTH. A negative value matches no band and
		// returns UNKNOWN without a log line.
		if (facingDirection != null) {//[0-360]
			// NumberUtils.compare returns 1 only when the first value is greater, so "==1" is a
			// strict greater-than.
			if (	(NumberUtils.compare(facingDirection,0d)>=0 && NumberUtils.compare(facingDirection,45d)<=0)
					||(NumberUtils.compare(facingDirection,315d)==1)
			){
				facingDirectionEnum = CompassDirectionEnum.NORTH;
			}else if (NumberUtils.compare(facingDirection,45d)==1 && NumberUtils.compare(facingDirection,135d)<=0){
				facingDirectionEnum = CompassDirectionEnum.EAST;
			}else if (NumberUtils.compare(facingDirection,135d)==1 && NumberUtils.compare(facingDirection,225d)<=0 ){
				facingDirectionEnum =CompassDirectionEnum.SOUTH;
			}else if (NumberUtils.compare(facingDirection,225d)==1 && NumberUtils.compare(facingDirection,315d)<=0 ){
				facingDirectionEnum =CompassDirectionEnum.WEST;
			}
			return facingDirectionEnum;
		}else{
			LOGGER.debug("Can't resolve facing direction for berth bin: " + vesselBerth);
			return CompassDirectionEnum.UNKNOWN;
		}
	}

	@Override
	@NotNull
	public CompassDirectionEnum getVesselCompassDirection(@NotNull VesselVisitBerthing inVvb) {
		BerthSideTypeEnum berthSideTypeEnum = inVvb.getBrthgShipSideTo();
		if (berthSideTypeEnum == null) {
			LOGGER.debug("Can't find shipSideTo for vessel visit berthing: " + inVvb);
			return CompassDirectionEnum.UNKNOWN;
		}
		return this.getVesselCompassDirection(getBerthCompassDirection(inVvb), berthSideTypeEnum);
	}

	/**
	 * Starboard-to turns the berth facing 90 degrees clockwise (NORTH gives EAST). Portside-to
	 * turns it counter-clockwise (NORTH gives WEST). Stern-side-to keeps it. Any other side, or an
	 * UNKNOWN facing, yields UNKNOWN and a warning.
	 */
	private CompassDirectionEnum getVesselCompassDirection(@NotNull CompassDirectionEnum inFacingDirection, @NotNull BerthSideTypeEnum inBerthSideTypeEnum) {
		CompassDirectionEnum compassDirection = CompassDirectionEnum.UNKNOWN;
		if (BerthSideTypeEnum.STARBOARD.equals(inBerthSideTypeEnum)) {
			if (CompassDirectionEnum.NORTH.equals(inFacingDirection)) {
				compassDirection = CompassDirectionEnum.EAST;
			} else if (CompassDirectionEnum.EAST.equals(inFacingDirection)) {
				compassDirection = CompassDirectionEnum.SOUTH;
			} else if (CompassDirectionEnum.SOUTH.equals(inFacingDirection)) {
				compassDirection = CompassDirectionEnum.WEST;
			} else if (CompassDirectionEnum.WEST.equals(inFacingDirection)) {
				compassDirection = CompassDirectionEnum.NORTH;
			}
		} else if (BerthSideTypeEnum.PORTSIDE.equals(inBerthSideTypeEnum)) {
			if (CompassDirectionEnum.NORTH.equals(inFacingDirection)) {
				compassDirection = CompassDirectionEnum.WEST;
			} else if (CompassDirectionEnum.WEST.equals(inFacingDirection)) {
				compassDirection = CompassDirectionEnum.SOUTH;
			} else if (CompassDirectionEnum.SOUTH.equals(inFacingDirection)) {
				compassDirection = CompassDirectionEnum.EAST;
			} else if (CompassDirectionEnum.EAST.equals(inFacingDirection)) {
				compassDirection = CompassDirectionEnum.NORTH;
			}
		} else if (BerthSideTypeEnum.STERNSIDETO.equals(inBerthSideTypeEnum)) {
			compassDirection = inFacingDirection;
		}

		if (CompassDirectionEnum.UNKNOWN.equals(compassDirection)) {
			LOGGER.warn("Could not determine vessel compass direction[facingDirection=" + inFacingDirection + " berthSideTo=" + inBerthSideTypeEnum + "]");
		}

		return compassDirection;
	}


	private static boolean isInboundOrSyncTransfer(ControlHorizTransferTypeEnum inHTrType) {
        return ControlUtils.isInboundTransfer(inHTrType) || ControlUtils.isSyncTransfer(inHTrType);
    }


	/**
	 *	For ASC, only moves to a TZ position or moves crossing block borders require TZDecking ranges; gate moves never do
	 *	For ITV we always have to check if ASC is working the WI to TZ q position
	 *	Other CHEs do not require TZ access
	 */
	private boolean dispatchRequiresTzAccess(@NotNull Che inChe, @NotNull WorkInstruction inWorkInstruction) {
		// An ITV always needs TZ access, whatever its WI's positions are.
		if (inChe.isItv()) {
			return true;//even if wi from or to is not TZ, ASC sharing TZ Decking range might be using this q, so we have to consider this
		} else if (inChe.isAutomatedYardCrane()) {

			// Gate moves are excluded before the To-position check, so a gate move to a TZ
			// position still returns false.
			if (inWorkInstruction.isGateDelivery() || inWorkInstruction.isGateReceive()) {
				return false;
			}

			/*
			For ASC we have to check if 'To' position is TZ-related, or if the move crosses block borders.
			 */
			if (inWorkInstruction.getWiToPosition().isTransferZone()) {
				return true;
			}
			// A move whose From and To lie in different ASC blocks needs TZ Decking access even if
			// neither end is a TZ.
			if (!ControlUtils.doPositionsBelongToSameAscBlock(inWorkInstruction.getWiToPosition(), inWorkInstruction.getWiFromPosition())) {//we are crossing block borders
				return true;//need TZ Decking access
			}

		}

		return false;
	}

	/**
	 * Same as the three-argument variant, with the paired WI looked up when needed.
	 * @param inChe
	 * @param inWorkInstruction
	 * @return
	 */
	static boolean dispatchToOtherCheIncompatibleWithTzDecking(@NotNull Che inChe, @NotNull WorkInstruction inWorkInstruction) {

        // With a null paired WI, the paired WI is looked up only when this WI is not dispatched.
        return dispatchToOtherCheIncompatibleWithTzDecking(inChe, inWorkInstruction, null);
    }


    /**
	 * Attempt to dispatch a job to a requesting resource incompatible with the TZ Decking mechanism
	 * Step 1: If other CHE is not an automated yard crane, it is incompatible only when the ASC working the WI or its paired WI is laden at row.
	 * Step 2: If other CHE is an RTG or RMG, incompatible with TZ Decking mechanism. Return true.
	 * Step 3: Otherwise:
	 *	3.1 Determine master WI; if none, return false.
	 *	3.2 If master WI is dispatched to a chassis or yard truck, it is NOT compatible with the TZ Decking mechanism. Return true.
	 *	3.3 If master WI is not dispatched to an ITV, return false.
	 * 	3.4 Otherwise return true.
	 *
	 * @param inChe
	 * @param inWorkInstruction
	 * @param inPairedWorkInstruction
     * @return
     */
    static boolean dispatchToOtherCheIncompatibleWithTzDecking(@NotNull Che inChe, @NotNull WorkInstruction inWorkInstruction, @Nullable  WorkInstruction inPairedWorkInstruction) {

		// For yard cranes, RTG and RMG are rejected before any master WI lookup.
		if (inChe.isAutomatedYardCrane()) {
		    if (inChe.getCheKindEnum()==CheKindEnum.RTG || inChe.getCheKindEnum()==CheKindEnum.RMG){
                return true;
            }

			UnitYardVisit uyv = inWorkInstruction.getWiUyv();
			WorkInstruction masterWi = TransferZoneDeckerUtils.getMasterWorkInstruction(uyv);
			if (masterWi == null) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("dispatchToOtherCheIncompatibleWithTzDecking (false): no master wi could be determined " + inWorkInstruction.describeWi());
				}
				return false;
			}
			if (ControlUtils.isUtrWorkInstruction(masterWi)) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("dispatchToOtherCheIncompatibleWithTzDecking (true): master wi is dispatched to a chassis or tt " + masterWi.describeWi());
				}
				return true;
			}
			// A master WI that is not flagged for ITV dispatch is compatible. One that is flagged
			// falls through to the final true.
			if (!masterWi.getWiEcStateItvDispatch()) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("dispatchToOtherCheIncompatibleWithTzDecking (false): master wi EcStateItvDispatch flag = false" + masterWi.describeWi());
				}
				return false;
			}

		} else {
			// For any CHE other than a yard crane, the only incompatibility is the ASC holding
			// this WI or its pair being laden at row. No ASC found means compatible.
			Che theAsc = getAscForWiOrItsTwin(inWorkInstruction, inPairedWorkInstruction);
			return theAsc != null && CheJobStepStateEnum.LADENATROW.equals(theAsc.getCheJobStepStateEnum());
		}

		return  true;
	}


	private static Che getAscForWiOrItsTwin(@NotNull WorkInstruction inWiForDecking, @Nullable WorkInstruction inPairedWorkInstruction) {
		Che ascChe = null;
		// The paired WI is consulted only when this WI is not dispatched. Null is returned when
		// neither WI is dispatched.
		if (inWiForDecking.getWiEcStateDispatch()) {
			ascChe = inWiForDecking.getWiChe();
		} else {
			WorkInstruction pairedWi = inPairedWorkInstruction != null ? inPairedWorkInstruction : ControlUtils.getPairedWIConsiderCompleted(inWiForDecking, false);
			if (pairedWi != null) {
				if (pairedWi.getWiEcStateDispatch()) {
					ascChe = pairedWi.getWiChe();
				}
			}
		}
		return ascChe;
	}

	boolean isWiReadyForTzDecking(@NotNull WorkInstruction inWI) {
		if (inWI.getWiFromPosition().isYardPosition()) {
			if (!inWI.getWiFromPosition().isQcPlatformPosition()) {
				return true;    //otherwise block PU
			} else {
				// A QC platform position that is not a QC transfer zone falls through to the rail
				// and move-stage checks below.
				if (inWI.getWiFromPosition().isQcTransferZonePosition()) {//otherwise block PU
					return WiMoveStageEnum.CARRY_UNDERWAY.equals(inWI.getWiMoveStage()); //otherwise block regular PU
				}
			}
		}

		if (inWI.getWiFromPosition().isRailPosition()) {
			return true;
		}

		// Any From position not handled above is ready only in CARRY_READY or CARRY_UNDERWAY.
		if (WiMoveStageEnum.CARRY_READY.equals(inWI.getWiMoveStage())) {
			return true;
		}

		if (WiMoveStageEnum.CARRY_UNDERWAY.equals(inWI.getWiMoveStage())) {
			return true;
		}

		LOGGER.debug("WI NOT ready for TZ Decking; probably wrong move stage:" + inWI.describeWi());
		return false;
	}


}
