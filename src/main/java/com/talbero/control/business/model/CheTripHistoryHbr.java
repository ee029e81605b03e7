package com.talbero.control.business.model;

import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.framework.persistence.HibernatingEntity;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

/**
 * Represents Che Trip and hold valuable information from trip solution
 *
 */
public abstract class CheTripHistoryHbr extends HibernatingEntity implements Serializable {

  /**
   * May be null before the record is persisted; equals and hashCode below handle that case.
   */
  private Long cthGkey;

  /**
   * Note: This attribute is not used for getting WorkAssignment table.
   */
  private Long cthWorkAssignmentGkey;

  /**
   * Trip created at.
   */
  private Date cthCreatedTime;

  /**
   * Trip Instruction type.
   */
  private CheInstructionTypeEnum cthInstructionType;

  /**
   * Reference completion code
   */
  private String cthCompletionCode;

  /**
   * Yard.
   */
  private Yard cthYard;

  /**
   * Trip segments.
   */
  private Set cheTripHistorySegements;

  /**
   * Trip start point.
   */
  private LocPosition cthFromPosition;

  /**
   * Trip end point.
   */
  private LocPosition cthToPosition;

  /**
   * Trip through point.
   */
  private LocPosition cthThroughPosition;

  /** {@inheritDoc} */
  public Serializable getPrimaryKey() {
    return getCthGkey();
  }

  /** {@inheritDoc} */
  public boolean equals(final Object other) {
    if (this == other) {
      return true;
    }
    // Without a gkey, only identity counts, so two unsaved records never compare equal.
    final Object id = getCthGkey();
    if (id == null) {
      return false;
    }
    // instanceof accepts any subclass, so a CheTripHistory and another subclass instance with the
    // same gkey compare equal.
    if (!(other instanceof CheTripHistoryHbr)) {
      return false;
    }
    final CheTripHistoryHbr that = (CheTripHistoryHbr) other;
    // The other side's key is read through its getter, so a lazy Hibernate proxy, whose own fields
    // stay empty, still yields its key.
    return id.equals(that.getCthGkey());
  }

  /** {@inheritDoc} */
  public int hashCode() {
    final Object id = getCthGkey();
    // Uses the identity hash until a gkey is set; the hash then changes, so an entity added to a
    // hash set before saving may not be found in it afterwards.
    return id == null ? System.identityHashCode(this) : id.hashCode();
  }


  /**
   * Gets the unique internal identifier for a CheTripHistory record
   *
   * @return primary key of this entity.
   * @see #setCthGkey
   */
  public Long getCthGkey() {
    return cthGkey;
  }

  /**
   * @see #getCthGkey
   */
  public void setCthGkey(Long cthGkey) {
    this.cthGkey = cthGkey;
  }


  /**
   * Gets the unique internal identifier for a WorkAssignment record
   *
   * @return primary key of this relationship.
   * @see #setCthWorkAssignmentGkey
   */
  public Long getCthWorkAssignmentGkey() {
    return cthWorkAssignmentGkey;
  }

  /**
   * @see #getCthWorkAssignmentGkey
   */
  public void setCthWorkAssignmentGkey(Long cthWorkAssignmentGkey) {
    this.cthWorkAssignmentGkey = cthWorkAssignmentGkey;
  }


  /**
   * Gets the Trip created at.
   *
   * @return the Trip created at.
   * @see #setCthCreatedTime
   */
  public Date getCthCreatedTime() {
    return cthCreatedTime;
  }

  /**
   * @see #getCthCreatedTime
   */
  public void setCthCreatedTime(Date cthCreatedTime) {
    this.cthCreatedTime = cthCreatedTime;
  }


  /**
   * Gets the Trip Instruction type.
   *
   * @return the Trip Instruction type.
   * @see #setCthInstructionType
   */
  public CheInstructionTypeEnum getCthInstructionType() {
    return cthInstructionType;
  }

  /**
   * @see #getCthInstructionType
   */
  public void setCthInstructionType(CheInstructionTypeEnum cthInstructionType) {
    this.cthInstructionType = cthInstructionType;
  }


  /**
   * Gets the Reference completion code
   *
   * @return the Reference completion code
   * @see #setCthCompletionCode
   */
  public String getCthCompletionCode() {
    return cthCompletionCode;
  }

  /**
   * @see #getCthCompletionCode
   */
  public void setCthCompletionCode(String cthCompletionCode) {
    this.cthCompletionCode = cthCompletionCode;
  }


  /**
   * Gets the Yard.
   *
   * @return the Yard.
   * @see #setCthYard
   */
  public Yard getCthYard() {
    return cthYard;
  }

  /**
   * @see #getCthYard
   */
  public void setCthYard(Yard cthYard) {
    this.cthYard = cthYard;
  }


  /**
   * Gets the Trip segments.
   *
   * @return the Trip segments.
   * @see #setCheTripHistorySegements
   */
  public Set getCheTripHistorySegements() {
    // A raw set that may be null; CheTripHistorySegment.purge checks for null before removing from
    // it.
    return cheTripHistorySegements;
  }

  /**
   * @see #getCheTripHistorySegements
   */
  public void setCheTripHistorySegements(Set cheTripHistorySegements) {
    this.cheTripHistorySegements = cheTripHistorySegements;
  }


  /**
   * Gets the Trip start point.
   *
   * @return the Trip start point.
   * @see #setCthFromPosition
   */
  public LocPosition getCthFromPosition() {
    return cthFromPosition;
  }

  /**
   * @see #getCthFromPosition
   */
  public void setCthFromPosition(LocPosition cthFromPosition) {
    this.cthFromPosition = cthFromPosition;
  }


  /**
   * Gets the Trip end point.
   *
   * @return the Trip end point.
   * @see #setCthToPosition
   */
  public LocPosition getCthToPosition() {
    return cthToPosition;
  }

  /**
   * @see #getCthToPosition
   */
  public void setCthToPosition(LocPosition cthToPosition) {
    this.cthToPosition = cthToPosition;
  }


  /**
   * Gets the Trip through point.
   *
   * @return the Trip through point.
   * @see #setCthThroughPosition
   */
  public LocPosition getCthThroughPosition() {
    return cthThroughPosition;
  }

  /**
   * @see #getCthThroughPosition
   */
  public void setCthThroughPosition(LocPosition cthThroughPosition) {
    this.cthThroughPosition = cthThroughPosition;
  }

}
