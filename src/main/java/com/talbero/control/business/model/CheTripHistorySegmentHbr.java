package com.talbero.control.business.model;

import com.talbero.control.business.atoms.CheTripSegmentTypeEnum;
import com.talbero.framework.persistence.HibernatingEntity;

import java.io.Serializable;
import java.util.Date;

/**
 * Represents a segment of a Che Trip
 *
 */
public abstract class CheTripHistorySegmentHbr extends HibernatingEntity implements Serializable {

  /**
   * May be null before the segment is persisted; equals and hashCode below handle that case.
   */
  private Long cthsGkey;

  /**
   * Trip segment type.
   */
  private CheTripSegmentTypeEnum cthsType;

  /**
   * Equipment Events  gkey.
   */
  private Long cthsEcEventGkey;

  /**
   * Trip category
   */
  private String cthsCategory;

  /**
   * Segment projected time
   */
  private Date cthsProjectedTime;

  /**
   * Segment actual time
   */
  private Date cthsActualTime;

  /**
   * Principal factor values
   */
  private String cthsPrincipalFactorValues;

  /**
   * Route log of the segment
   */
  private String cthsRouteLog;

  /**
   * Parent CheTripHistory
   */
  private CheTripHistory cthsTripHistory;

  /** {@inheritDoc} */
  public Serializable getPrimaryKey() {
    return getCthsGkey();
  }

  /** {@inheritDoc} */
  public boolean equals(final Object other) {
    if (this == other) {
      return true;
    }
    // Without a gkey, only identity counts, so two unsaved segments never compare equal.
    final Object id = getCthsGkey();
    if (id == null) {
      return false;
    }
    // instanceof accepts any subclass, so subclass instances and proxies with the same gkey
    // compare equal.
    if (!(other instanceof CheTripHistorySegmentHbr)) {
      return false;
    }
    final CheTripHistorySegmentHbr that = (CheTripHistorySegmentHbr) other;
    // The other side's key is read through its getter, so a lazy proxy still yields its key.
    return id.equals(that.getCthsGkey());
  }

  /** {@inheritDoc} */
  public int hashCode() {
    final Object id = getCthsGkey();
    // Uses the identity hash until a gkey is set; the hash then changes, so a segment added to a
    // hash set before saving may not be found in it afterwards.
    return id == null ? System.identityHashCode(this) : id.hashCode();
  }


  /**
   * Gets the unique internal identifier for a CheTripHistorySegment record
   *
   * @return primary key of this entity.
   * @see #setCthsGkey
   */
  public Long getCthsGkey() {
    return cthsGkey;
  }

  /**
   * @see #getCthsGkey
   */
  public void setCthsGkey(Long cthsGkey) {
    this.cthsGkey = cthsGkey;
  }


  /**
   * Gets the Trip segment type.
   *
   * @return the Trip segment type.
   * @see #setCthsType
   */
  public CheTripSegmentTypeEnum getCthsType() {
    return cthsType;
  }

  /**
   * @see #getCthsType
   */
  public void setCthsType(CheTripSegmentTypeEnum cthsType) {
    this.cthsType = cthsType;
  }


  /**
   * Gets the Equipment Events  gkey.
   *
   * @return the Equipment Events  gkey.
   * @see #setCthsEcEventGkey
   */
  public Long getCthsEcEventGkey() {
    // A plain Long rather than an entity reference; CheTripHistorySegment.findBy(Serializable)
    // matches on it.
    return cthsEcEventGkey;
  }

  /**
   * @see #getCthsEcEventGkey
   */
  public void setCthsEcEventGkey(Long cthsEcEventGkey) {
    this.cthsEcEventGkey = cthsEcEventGkey;
  }


  /**
   * Gets the Trip category
   *
   * @return the Trip category
   * @see #setCthsCategory
   */
  public String getCthsCategory() {
    return cthsCategory;
  }

  /**
   * @see #getCthsCategory
   */
  public void setCthsCategory(String cthsCategory) {
    this.cthsCategory = cthsCategory;
  }


  /**
   * Gets the Segment projected time
   *
   * @return the Segment projected time
   * @see #setCthsProjectedTime
   */
  public Date getCthsProjectedTime() {
    return cthsProjectedTime;
  }

  /**
   * @see #getCthsProjectedTime
   */
  public void setCthsProjectedTime(Date cthsProjectedTime) {
    this.cthsProjectedTime = cthsProjectedTime;
  }


  /**
   * Gets the Segment actual time
   *
   * @return the Segment actual time
   * @see #setCthsActualTime
   */
  public Date getCthsActualTime() {
    // findAll sorts on this value first, then on the projected time.
    return cthsActualTime;
  }

  /**
   * @see #getCthsActualTime
   */
  public void setCthsActualTime(Date cthsActualTime) {
    this.cthsActualTime = cthsActualTime;
  }


  /**
   * Gets the Principal factor values
   *
   * @return the Principal factor values
   * @see #setCthsPrincipalFactorValues
   */
  public String getCthsPrincipalFactorValues() {
    return cthsPrincipalFactorValues;
  }

  /**
   * @see #getCthsPrincipalFactorValues
   */
  public void setCthsPrincipalFactorValues(String cthsPrincipalFactorValues) {
    this.cthsPrincipalFactorValues = cthsPrincipalFactorValues;
  }


  /**
   * Gets the Route log of the segment
   *
   * @return the Route log of the segment
   * @see #setCthsRouteLog
   */
  public String getCthsRouteLog() {
    return cthsRouteLog;
  }

  /**
   * @see #getCthsRouteLog
   */
  public void setCthsRouteLog(String cthsRouteLog) {
    this.cthsRouteLog = cthsRouteLog;
  }


  /**
   * Gets the parent CheTripHistory
   *
   * @return the parent CheTripHistory
   * @see #setCthsTripHistory
   */
  public CheTripHistory getCthsTripHistory() {
    // Must not be null when purge runs, since purge reads the parent's segment set through it.
    return cthsTripHistory;
  }

  /**
   * @see #getCthsTripHistory
   */
  public void setCthsTripHistory(CheTripHistory cthsTripHistory) {
    // Setting the parent does not add this segment to the parent's segment set.
    this.cthsTripHistory = cthsTripHistory;
  }

}
