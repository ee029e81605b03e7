package com.talbero.control.business.qc.reader;

import com.google.common.collect.ListMultimap;
import com.talbero.argo.ArgoField;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.control.business.qc.QcModelHelper;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkQueue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements a crane type algorithm to detect whether a crane
 * is single trolley or dual trolley.
 * <p/>
 * For a single trolley crane, we find only one event related to trolley activity
 * in event data - the QCFL (Fetch Load). For a dual trolley crane, we find both,
 * the QCFL (Fetch Load) and the QCPL (Pickup Platform, basically driving the
 * gate trolley along the boom to pick up a container from the platform).
 * <p/>
 * Additionally, if the portal trolley shows no activity for longer than the configured
 * threshold while the main trolley is active, the crane reverts from dual trolley
 * back to single trolley.
 */
public class CraneTypeComponent extends AbstractQcModelReaderComponent {

  public CraneTypeComponent() {
    super();
  }

  /**
   * The crane is single trolley when it has no platform block. A dual trolley crane is also
   * treated as single trolley when its portal trolley has been idle past its threshold while the
   * main trolley was active within its own threshold.
   */
  @Override
  protected void doRun(@NotNull IQcModelReaderContext inContext) throws BizViolation {
    if (isSingleTrolleyCrane()) {
      LOGGER.info(_context.getPointOfWork().getPointofworkName() + " has no platform in use and will be considered as a single trolley crane");
      _model.setSingleTrolleyCrane();
    }

    // This also runs for single trolley cranes because it seeds the last main trolley activity
    // time. It returns the earliest start among active work queues, or null when there is no
    // provider or no active work queue.
    Date startTime = initLastActivityTimeAndReturnStartTime();
    // Once a crane is single trolley it is never switched back here. A null start means no active
    // work queue, so inactivity is not judged.
    if (_model.isSingleTrolleyCrane() || startTime == null) {
      return;
    }

    Date lastPortalActivity = _model.getLastTrolleyActivityTimeForCurrentWorkQueue(true);
    Date lastMainActivity = _model.getLastTrolleyActivityTimeForCurrentWorkQueue(false);

    // Example: with a reference time of 10:00:00 and a threshold of 300 s, the cutoff is 09:55:00.
    // Portal activity before that counts as inactive.
    Date portalCutoff = DateUtils.addSeconds(_model.getReferenceTime(), -1 * _context.getConfigProvider().getThresholdTimeForInactiveTrolley(true));
    Date mainCutoff = DateUtils.addSeconds(_model.getReferenceTime(), -1 * _context.getConfigProvider().getThresholdTimeForInactiveTrolley(false));

    if (lastMainActivity != null && lastMainActivity.after(mainCutoff)) {
      // If there is no portal event, the earliest work queue start stands in. So a crane reverts
      // only once that start is older than the portal cutoff.
      Date lastPortalActivityOrStartTime = lastPortalActivity != null ? lastPortalActivity : startTime;
      if (lastPortalActivityOrStartTime.before(portalCutoff)) {
        LOGGER.warn("Detected that portal trolley was inactive since " + lastPortalActivityOrStartTime + ": " +
            _context.getPointOfWork().getPointofworkName() + " will be considered as a single trolley crane");
        _model.setSingleTrolleyCrane();
      }
    }
  }

  @Nullable
  private Date initLastActivityTimeAndReturnStartTime() {
    IQcWorkInstructionEntityProvider provider = _context.getWiEntityProvider();
    Date cutOff = null;
    if (provider != null) {
      ListMultimap<String, WorkQueue> activeWqs = provider.findActiveWorkQueues();

      // Only the first work queue of each key is used. The earliest of those start times becomes
      // the cutoff.
      for (String vvId : activeWqs.keySet()) {
        List<WorkQueue> wqs = activeWqs.get(vvId);
        if (!wqs.isEmpty()) {
          WorkQueue wq = wqs.get(0);
          Date wqCutOff = QcModelHelper.getWorkQueueStartTime(wq);
          LOGGER.info("WQ[" + wq.getWqName() + "] assumed start time is: " + wqCutOff);

          if (cutOff == null || cutOff.after(wqCutOff)) {
            cutOff = wqCutOff;
          }
        }
      }

      if (cutOff != null) {
        List<EcEvent> ecEvents = findEvents(cutOff);

        // Events come newest first, so the first event of each trolley kind is its latest. The
        // null check keeps that time and skips older events.
        for (EcEvent event : ecEvents) {
          boolean isPortal = ECEVENT_SUBTYPE_QC_PORTAL_TROLLEY.equals(event.getEceventSubType());
          if (_model.getLastTrolleyActivityTimeForCurrentWorkQueue(isPortal) == null) {
            LOGGER.info("Set " + event.getEceventTimestamp() + " as last " + (isPortal ? "portal" : "main") + " trolley activity time");
            _model.setLastTrolleyActivityTimeForCurrentWorkQueue(event.getEceventTimestamp(), isPortal);
          }
          // Stop scanning once the needed times are known. A single trolley crane needs only the
          // main trolley time.
          if (isFullyInitialized()) {
            break;
          }
        }
      }
    }
    return cutOff;
  }

  /**
   * Returns QCFL and QCPL events of this crane at or after the cutoff, newest first. The gkey
   * orders events with equal timestamps.
   */
  private List<EcEvent> findEvents(Date inCutoff) {
    DomainQuery dq = QueryUtils.createDomainQuery("EcEvent")
        .addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_CHE_NAME, _context.getQc().getCheShortName()))
        .addDqPredicate(PredicateFactory.in(ArgoField.ECEVENT_TYPE_DESCRIPTION, QC_EVENTS_OF_INTEREST))
        .addDqPredicate(PredicateFactory.ne(ArgoField.ECEVENT_SUB_TYPE, 44L))  // excludes events of sub type 44
        .addDqPredicate(PredicateFactory.ge(ArgoField.ECEVENT_TIMESTAMP, inCutoff))
        .addDqOrdering(Ordering.desc(ArgoField.ECEVENT_TIMESTAMP))
        .addDqOrdering(Ordering.desc(ArgoField.ECEVENT_GKEY));

    return Roastery.getHibernateApi().findEntitiesByDomainQuery(dq);
  }

  private boolean isFullyInitialized() {
    if (_model.isSingleTrolleyCrane()) {
      return _model.getLastTrolleyActivityTimeForCurrentWorkQueue(false) != null;
    }
    return _model.getLastTrolleyActivityTimeForCurrentWorkQueue(false) != null && _model.getLastTrolleyActivityTimeForCurrentWorkQueue(true) != null;
  }

  protected boolean isSingleTrolleyCrane() {
    boolean isSingleTrolleyCrane;
    try {
      Serializable platformBlockGkey = getYardUtils().getQcPlatformBlockGkey(_context.getQc());
      isSingleTrolleyCrane = platformBlockGkey == null;
    } catch (BizViolation inBizViolation) {
      // A failed platform block lookup is treated the same as having no platform.
      isSingleTrolleyCrane = true;
    }
    return isSingleTrolleyCrane;
  }

  private static final Logger LOGGER = Logger.getLogger(CraneTypeComponent.class);

  private static final List<String> QC_EVENTS_OF_INTEREST = new ArrayList<String>();

  /**
   * Events with this subtype count as portal trolley activity. Every other subtype counts as main
   * trolley activity.
   */
  private static final Long ECEVENT_SUBTYPE_QC_PORTAL_TROLLEY = 2L;

  static {
    QC_EVENTS_OF_INTEREST.add("QCFL"); // QC Fetch Load. Picking up an exported container from yard/truck. Exists in single trolley cranes.
    QC_EVENTS_OF_INTEREST.add("QCPL"); // QC Pick up platform. Event exists only in dual trolley cranes.
  }
}
