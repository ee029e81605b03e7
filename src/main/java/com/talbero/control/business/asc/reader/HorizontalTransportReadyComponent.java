/*
 * Sets the HORIZONTAL_TRANSPORT_READY optional property to TRUE on a candidate's snapshot move
 * when the move's transfer-zone waypoint and the AGV's last known position lie in the same
 * exchange lane. The class is its own Guava predicate: doRun passes itself to the candidate
 * collection's filter, so only accepted, not ongoing AGV moves reach the lane check. Moves that
 * fail any condition are left without the property.
 */
package com.talbero.control.business.asc.reader;

import com.google.common.base.Predicate;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.asc.candidate.ICandidateMoveCollection;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscLayout;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.spatial.business.model.AbstractBin;

import org.apache.log4j.Logger;

/**
 * This Component marks an accepted AGV move as HORIZONTAL_TRANSPORT_READY when the AGV's last known position
 * is in the same exchange lane as the move's transfer zone waypoint.
 */
public class HorizontalTransportReadyComponent extends AbstractAscModelReaderComponent implements Predicate<ICandidateMove>{

  protected IAscLayout _ascLayout;


  /**
   * @param inContext the AscModelReaderContext
   */
  @Override
  protected void beforeProcess(IAscModelReaderContext inContext) {
    super.beforeProcess(inContext);
  }


  @Override
  protected void doRun(IAscModelReaderContext inContext) throws BizViolation {
    ICandidateMoveCollection candidateMoves = inContext.getCandidateMoves();
    for (ICandidateMove candidateMove : candidateMoves.filter(this)) {
      setPropertyIfHorizontalTransportIsReady(candidateMove);
    }
  }

  protected void setPropertyIfHorizontalTransportIsReady(ICandidateMove inMove) {
    // Moves for which isItvNullForMove reports true are skipped, since the last known position
    // below is read from the related AGV work instruction's ITV.
    if (isItvNullForMove(inMove)) {
      return;
    }
    LocPosition cheLastKnownPos = inMove.getRelatedAgvWi().getWiItv().getCheLastKnownLocPos();
    IAscWaypoint tzWaypoint = inMove.getSnapshotMove().getTZWaypointForMove();

    // All four conditions are needed: the waypoint must exist and be in the transfer zone, and the
    // position must be known and be a waterside transfer point. Otherwise only a trace message is
    // written.
    if (tzWaypoint != null && tzWaypoint.isInTransferZone() && cheLastKnownPos != null && cheLastKnownPos.isWatersideTransferPoint()) {

      // The waypoint carries only a bin gkey, so the bin entity is loaded by that key to compare
      // its lane with the position's bin.
      AbstractBin moveTzBin = (AbstractBin) HibernateApi.getInstance().get(AbstractBin.class, tzWaypoint.getBinGkey());
      if (areAbstractBinsInTheSameExchangeLane(moveTzBin, cheLastKnownPos.getPosBin())) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("setting property " + "HORIZONTAL_TRANSPORT_READY" + " on move " + inMove);
        }
        inMove.getSnapshotMove().setOptionalProperty("HORIZONTAL_TRANSPORT_READY", Boolean.TRUE);
      }
      // Returns once both ends are in the transfer zone, whether or not the lanes matched, so the
      // trace below covers only the out-of-zone case.
      return;
    }

    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("either the end waypoint of the move " + tzWaypoint + " or the last known position of the che " + cheLastKnownPos + " are not in the TZ");
    }
  }

  @Override
  protected Logger getLogger() {
    return LOGGER;
  }

  private static final Logger LOGGER = Logger.getLogger(HorizontalTransportReadyComponent.class);

  @Override
  public boolean apply(ICandidateMove inCandidateMove) {
    // AGV only, accepted and not ongoing
    return inCandidateMove.isTransportTypeAgv() &&
            inCandidateMove.isAccepted() &&
            !inCandidateMove.isOngoingMove();
  }
}
