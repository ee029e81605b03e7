package com.talbero.control.portal.optimization.asc.reader.gm;

import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.ExchangeArea;
import com.talbero.argo.business.model.ExchangeLane;
import com.talbero.control.portal.optimization.asc.ICandidateMove;
import com.talbero.control.portal.optimization.asc.reader.IAscModelReaderContext;
import com.talbero.control.portal.optimization.asc.util.IAscBlockCache;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.road.business.atoms.TruckVisitStatusEnum;
import com.talbero.road.business.model.TruckVisitDetails;
import com.talbero.road.business.model.TruckVisitStage;
import com.talbero.road.business.model.TruckVisitStats;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardBinModel;

import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GrandModelRoadMovesComponent extends AbstractGrandModelWorkInstructionComponent {

  private YardBinModel _yardBinModel;

  private static final Logger LOGGER = Logger.getLogger(GrandModelRoadMovesComponent.class);
  private static final String COMPONENT_ID = "ROAD_MOVE_COMPONENT";

  private static final String YARD_STAGE = "yard";

  @Override
  protected String getComponentId() {
    return COMPONENT_ID;
  }

  @Override
  protected void beforeProcess(IAscModelReaderContext inContext) {
    super.beforeProcess(inContext);
    // The block cache must already be registered under ASC_BLOCK_CACHE, or the yard bin model
    // lookup fails here.
    IAscBlockCache blockCache = (IAscBlockCache) inContext.getOptionalProperty("ASC_BLOCK_CACHE");
    _yardBinModel = blockCache.getYardBinModel();
  }

  @Override
  protected void doRun(IAscModelReaderContext inContext) throws BizViolation {

    // Only moves that pass the Grand Model filter receive a tentative move time.
    for(ICandidateMove m : getCandidateMovesFromWiQuery()) {
      if(isCandidateMoveForGrandModel(m)) {
        setTentativeMoveTimeIfNeeded(m);
      }
    }

  }

  /**
   * Determine whether this candidate move is appropriate for the Grand Model.
   * Typically this entails a road move that involves an ASC block.
   */
  private boolean isCandidateMoveForGrandModel(ICandidateMove inCandidateMove) {
    WorkInstruction wi = inCandidateMove.getWorkInstruction();
    TruckVisitDetails truckVisitDetails = getTvDetails(wi);
    if (truckVisitDetails == null) {
      LOGGER.debug("isCandidateMoveForGrandModel: Skipping move for " + "WI [gkey=" + wi.getWiGkey() +
              "] , there is no truck visit assigned to WI.");
      return false;
    }

    // Lane and block checks apply only to OK trucks whose next stage is the yard, compared
    // case-insensitively; other non-TROUBLE statuses fall through and are accepted.
    if (TruckVisitStatusEnum.OK.equals(truckVisitDetails.getTvdtlsStatus()) &&
            truckVisitDetails.getTvdtlsNextStageId() != null &&
            YARD_STAGE.equals(truckVisitDetails.getTvdtlsNextStageId().toLowerCase())) {
      ExchangeLane wiExchangeLane = truckVisitDetails.getTvdtlsExchangeLane();
      if(wiExchangeLane != null) {
        String exchangeAreaId = wiExchangeLane.getXchlnXcharea() != null ?
                wiExchangeLane.getXchlnXcharea().getXchareaId() : null;
        boolean isTruckAssignedWithThisBlock=false;
        // A lane with no exchange area is treated as not assigned to an ASC block.
        if(exchangeAreaId != null) {
          isTruckAssignedWithThisBlock = isTruckAssignedWithThisBlock(exchangeAreaId);
        }

        if(!isTruckAssignedWithThisBlock) {
          LOGGER.debug("isCandidateMoveForGrandModel: Skipping move for " + " WI [gkey=" + wi.getWiGkey() +
                  "] , Truck is not assigned for this block ");
          return false;
        }

        Date laneInTime = wiExchangeLane.getLaneInLaneTime();
        // When this truck is the carrier in the lane, the lane must have cleared after the lane-in
        // time, since an earlier clear time belongs to the previous truck.
        if (laneInTime != null && wiExchangeLane.isCarrierInLane(truckVisitDetails.getCvdCv())) {
          Date laneClearedTime = wiExchangeLane.getLaneClearedTime();
          if(laneClearedTime == null) {
            LOGGER.debug("isCandidateMoveForGrandModel: Skipping move for " + "WI [gkey=" + wi.getWiGkey() +
                    "] , Truck is in lane, with no clear time");
            return false;
          }
          if (laneClearedTime.before(laneInTime)) {
            LOGGER.debug("isCandidateMoveForGrandModel: Skipping move for " + "WI [gkey=" + wi.getWiGkey() +
                    "] , Truck is in lane with last trucks clear time");
            return false;
          }
        }
      }
    } else if(TruckVisitStatusEnum.TROUBLE.equals(truckVisitDetails.getTvdtlsStatus())) {
      LOGGER.debug("isCandidateMoveForGrandModel: Skipping move for " + "WI [gkey=" + wi.getWiGkey() +
              "] , truck visit assigned to WI is in trouble state.");
      return false;
    }
    LOGGER.debug("isCandidateMoveForGrandModel: This is a possible candidate move. " + "WI [gkey=" + wi.getWiGkey() + "] ");
    return true;
  }

  /**
   * This is true only when a stack block exists for the exchange area id and is one of the ASC
   * blocks.
   */
  private Boolean isTruckAssignedWithThisBlock(@NotNull String inTruckExchangeAreaId) {
       StackBlock exchangeLaneBlock = StackBlock.findStackBlock(_yardBinModel, inTruckExchangeAreaId);
      if(exchangeLaneBlock !=null && _ascBlocks.contains(exchangeLaneBlock)) {
        return true;
      }
      return false;
  }

  /**
   * If truck visit can be found for WI, add the calculated tentative move time to
   * the optional property in ICandidateMove
   * @param inCandidateMove candidate move being processed
   */
  private void setTentativeMoveTimeIfNeeded(ICandidateMove inCandidateMove) {
    WorkInstruction wi = inCandidateMove.getWorkInstruction();
    // The truck visit gkey is checked first because the details lookup is keyed on it.
    if(wi.getWiTvGkey() == null) {
      LOGGER.debug("Skipping candidate move for " + "WI [gkey=" + wi.getWiGkey() +
              "] it has no truck visit gkey");
      return;
    }
    TruckVisitDetails truckVisitDetails = getTvDetails(wi);
    if(truckVisitDetails == null) {
      LOGGER.warn("Skipping candidate move for " + "WI [gkey=" + wi.getWiGkey() +
              "] has no truck visit gkey ");
      return;
    }
    if(truckVisitDetails.getTvdtlsNextStageId() == null) {
      LOGGER.debug("Skipping candidate move for " + "WI [gkey=" + wi.getWiGkey() +
              "] has a Truck Transaction, but the Next Stage Id is null");
      return;
    }

    if(TruckVisitStatusEnum.TROUBLE.equals(truckVisitDetails.getTvdtlsStatus())) {
      LOGGER.debug("Skipping candidate move for " + "WI [gkey=" + wi.getWiGkey() +
              "] has a Truck Transaction, but it has some trouble at ingate");
      return;
    } else if(!TruckVisitStatusEnum.OK.equals(truckVisitDetails.getTvdtlsStatus())) {
      LOGGER.debug("Skipping candidate move for " + "WI [gkey=" + wi.getWiGkey() +
              "] has a Truck Transaction is not an active truck");
      return;
    }

    ExchangeArea exchangeArea = truckVisitDetails.getTvdtlsNextExchangeArea();
    ExchangeLane wiExchangeLane = truckVisitDetails.getTvdtlsExchangeLane();
    Date lastTruckVisitTime = getLastTruckVisitTime(truckVisitDetails);
    Date truckTMTDate = null;
    boolean isTruckAssignedWithThisBlock =false;
    if(exchangeArea != null) {
       isTruckAssignedWithThisBlock = isTruckAssignedWithThisBlock(exchangeArea.getXchareaId());
    }

    // A time is set only when the next exchange area is an ASC block and at least one stage time
    // exists.
    if(exchangeArea != null && isTruckAssignedWithThisBlock && lastTruckVisitTime != null) {
       // The offset depends on the next stage and the lane. With a last activity at 10:00, the
       // result is 10:20 in yard with a lane, 10:25 in yard without one, 10:30 at ingate with a
       // lane, and 10:40 at ingate with only an area.
       if(YARD_STAGE.equals(truckVisitDetails.getTvdtlsNextStageId().toLowerCase())) {
        if(wiExchangeLane != null) {
          truckTMTDate = getTMTDate(lastTruckVisitTime, getTMTForMoveInYardHasExchangeLane());
        } else {
          truckTMTDate = getTMTDate(lastTruckVisitTime, getTMTForMoveInYardNoExchangeLane());
        }
      } else {
        if(wiExchangeLane != null) {
          truckTMTDate = getTMTDate(lastTruckVisitTime, getTMTForMoveAtIngateAssignedExchangeLane());
        } else {
          truckTMTDate = getTMTDate(lastTruckVisitTime, getTMTForMoveAtIngateAssignedExchangeArea());
        }
      }
      if(truckTMTDate !=null) {
        setTMTForMove(inCandidateMove, truckTMTDate);
      }
    }
    LOGGER.debug("Skipping candidate move for " + "WI [gkey=" + wi.getWiGkey() +
            "] because it does not have sufficied information to define TMT");
  }

  @Override
  protected void afterProcess(IAscModelReaderContext inContext) {
    super.afterProcess(inContext);
  }

  /**
   * The TMT for a truck visit whose next stage is the yard and which has an exchange lane.
   * @return The number of minutes after the last truck visit activity
   */
  protected int getTMTForMoveInYardHasExchangeLane() {
    // The offsets are protected methods so a subclass can supply other minute values.
    return 20;
  }

  /**
   * The TMT for a truck visit whose next stage is the yard and which has no exchange lane.
   * @return The number of minutes after the last truck visit activity
   */
  protected int getTMTForMoveInYardNoExchangeLane() {
    return 25;
  }

  /**
   * The TMT for a truck visit whose next stage is not the yard and which has an exchange lane.
   * @return The number of minutes after the last truck visit activity
   */
  protected int getTMTForMoveAtIngateAssignedExchangeLane() {
    return 30;
  }

  /**
   * The TMT for a truck visit whose next stage is not the yard and which has no exchange lane.
   * @return The number of minutes after the last truck visit activity
   */
  protected int getTMTForMoveAtIngateAssignedExchangeArea() {
    return 40;
  }

  protected void setTMTForMove(@NotNull ICandidateMove inCandidateMove, @NotNull Date inTMT) {
    // The time is stored as an optional property of the move under the key TENTATIVE_MOVE_TIME.
    inCandidateMove.setOptionalProperty("TENTATIVE_MOVE_TIME", inTMT);
  }

  /**
   * Get the last truck visit stage time from the truck visit details.
   * @param inTruckVisitDetails truck visit details
   * @return the last truck visit stage start or stage end time in date
   */
  @Nullable
  protected Date getLastTruckVisitTime(@NotNull TruckVisitDetails inTruckVisitDetails) {
    // This returns the latest time over all stages, or null when there are no stats or stages. A
    // stage's start is used only when its end is missing or is not later than the current latest.
    Date latestDate = null;
    TruckVisitStats stats = inTruckVisitDetails.getStats();
    if(stats != null && stats.getTvstatStages()!=null) {
      for(TruckVisitStage tvStage : stats.getTvstatStages()) {
        Date stageEndTime = tvStage.getTvstageEnd();
        Date stageStartTime = tvStage.getTvstageStart();
        if(stageEndTime!=null && (latestDate==null || latestDate.before(stageEndTime))) {
          latestDate = stageEndTime;
        } else if(stageStartTime!= null && (latestDate == null || latestDate.before(stageStartTime))) {
          latestDate = stageStartTime;
        }
      }
    }
    return latestDate;
  }

  /**
   * Get the truck visit details from the work instruction
   * @param inWi work instruction
   * @return truck visit details
   */
  @Nullable
  protected TruckVisitDetails getTvDetails(@NotNull WorkInstruction inWi) {
    // The visit is found by the work instruction's truck visit gkey, and the details are found
    // through that visit's details gkey.
    CarrierVisit truckVisit = (CarrierVisit) HibernateApi.getInstance().get(CarrierVisit.class, inWi.getWiTvGkey());
    if (truckVisit != null) {
      return (TruckVisitDetails) Roastery.getHibernateApi().get(TruckVisitDetails.class,
              truckVisit.getCvCvd().getCvdGkey());
    }
    return null;
  }

  /**
   * Get the TMT date time class given the actual date and the number of minutes
   * @param inLastTruckVisitTime the value of the time for last truck visit activity
   * @param inTMT The number of minutes to calculate the TMT from
   * @return the calculated TMT date time
   */
  protected Date getTMTDate(@NotNull Date inLastTruckVisitTime, @NotNull int inTMT) {
    // Adding minutes through Calendar carries over hours and days, so 23:50 plus 20 gives 00:10 on
    // the next day.
    Calendar truckTMTDate =  Calendar.getInstance();
    truckTMTDate.setTime(inLastTruckVisitTime);
    truckTMTDate.add(Calendar.MINUTE, inTMT);
    return truckTMTDate.getTime();
  }

  @Override
  protected Logger getLogger() {
    return LOGGER;
  }

}
