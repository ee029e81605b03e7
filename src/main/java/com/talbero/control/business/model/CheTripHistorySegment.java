package com.talbero.control.business.model;

import com.talbero.control.ControlField;
import com.talbero.control.business.atoms.CheTripSegmentTypeEnum;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One segment of a CheTripHistory; every segment has a parent and a type.
 */
public class CheTripHistorySegment extends CheTripHistorySegmentHbr {

  /**
   * Creates and saves a segment with the mandatory parent CheTripHistory and the mandatory type.
   */
  @NotNull
  public static CheTripHistorySegment create(@NotNull CheTripHistory inTripHistory,
                                             @NotNull CheTripSegmentTypeEnum inTripSegmentType) {
    // Only the parent and the type are set; every other field stays null until the caller sets it.
    CheTripHistorySegment newCths = new CheTripHistorySegment();
    // Only the child side of the link is set; the parent's segment set is not updated here.
    newCths.setCthsTripHistory(inTripHistory);
    newCths.setCthsType(inTripSegmentType);

    HibernateApi.getInstance().save(newCths);
    return newCths;
  }

  /**
   * Returns the Che Trip History Segment for the provided equipment event gkey
   * @param inEcEventGkey
   * @return
   */
  @Nullable
  public static CheTripHistorySegment findBy(@NotNull Serializable inEcEventGkey) {
    DomainQuery dq = QueryUtils.createDomainQuery("CheTripHistorySegment")
        .addDqPredicate(PredicateFactory.eq(ControlField.CTHS_EC_EVENT_GKEY, inEcEventGkey));
    return (CheTripHistorySegment) HibernateApi.getInstance().getUniqueEntityByDomainQuery(dq);
  }

  /**
   * Returns the Che Trip History Segment for the provided gkey and type
   * @param inCheTripHistoryGkey
   * @param inTripSegmentTypeEnum
   * @return
   */
  @Nullable
  public static CheTripHistorySegment findBy(@NotNull Serializable inCheTripHistoryGkey, @NotNull CheTripSegmentTypeEnum inTripSegmentTypeEnum) {
    // Filters by parent gkey and type as a unique lookup, which assumes at most one segment of
    // each type per trip.
    DomainQuery dq = QueryUtils.createDomainQuery("CheTripHistorySegment")
        .addDqPredicate(PredicateFactory.eq(ControlField.CTHS_TRIP_HISTORY, inCheTripHistoryGkey))
        .addDqPredicate(PredicateFactory.eq(ControlField.CTHS_TYPE, inTripSegmentTypeEnum));
    return (CheTripHistorySegment) HibernateApi.getInstance().getUniqueEntityByDomainQuery(dq);
  }

  /**
   * Returns all the segments sorted by actual time, projected time for a trip history
   * @param inCheTripHistoryGkey
   * @return
   */
  public static List<CheTripHistorySegment> findAll(@NotNull Serializable inCheTripHistoryGkey) {
    // Ordered by actual time first; projected time only breaks ties between equal actual times.
    DomainQuery dq = QueryUtils.createDomainQuery("CheTripHistorySegment")
        .addDqPredicate(PredicateFactory.eq(ControlField.CTHS_TRIP_HISTORY, inCheTripHistoryGkey))
        .addDqOrdering(Ordering.asc(ControlField.CTHS_ACTUAL_TIME))
        .addDqOrdering(Ordering.asc(ControlField.CTHS_PROJECTED_TIME));
   return HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
  }

  /**
   * Removes the segment from parent before purge.
   */
  @Override
  public void purge() {
    // The parent must be set, because it is read without a null check; the segment is taken out of
    // the parent's set first, so the parent no longer holds a purged segment.
    Set<CheTripHistorySegment> segments = getCthsTripHistory().getCheTripHistorySegements();
    if (segments != null) {
      segments.remove(this);
    }
    super.purge();
  }
}
