/*
 * Stores one CHE trip taken for a work assignment. create copies the assignment's yard, job type
 * and gkey, plus the given from and to positions, into a new record and saves it. findBy fetches
 * that record again by the same work-assignment gkey.
 */
package com.talbero.control.business.model;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlField;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CheTripHistory extends CheTripHistoryHbr {

  /**
   * Constructor.
   */
  public CheTripHistory() {
    // Every new record, including those built by create, is stamped with the current time here.
    setCthCreatedTime(ArgoUtils.timeNow());
  }

  /**
   * Creates {@link CheTripHistory}.
   *
   * @param inWorkAssignment {@link WorkAssignment}
   * @param inFromPosition   {@link LocPosition}
   * @param inToPosition     {@link LocPosition}
   * @return {@link CheTripHistory}
   * @throws BizViolation
   */
  @NotNull
  public static CheTripHistory create(WorkAssignment inWorkAssignment, LocPosition inFromPosition,
                                      LocPosition inToPosition) throws BizViolation {
    CheTripHistory newCth = new CheTripHistory();
    newCth.setCthYard(inWorkAssignment.getWorkassignmentYard());
    CheInstructionTypeEnum instructionType = inWorkAssignment.getWorkassignmentJobType();
    // The yard is already set but nothing has been saved yet; a missing job type or either missing
    // position throws a BizViolation naming the assignment, so no partial record is stored.
    if (instructionType == null || inFromPosition == null || inToPosition == null) {
      throw BizViolation.create(ControlPropertyKeys.CHE_TRIP_HISTORY_TRACKING_UNAVAILABLE, null,
                                inWorkAssignment.describeWa());
    }
    newCth.setCthInstructionType(instructionType);
    newCth.setCthFromPosition(inFromPosition);
    newCth.setCthToPosition(inToPosition);
    newCth.setCthWorkAssignmentGkey(inWorkAssignment.getWorkassignmentGkey());

    // Saving comes last, after every field has been filled in.
    HibernateApi.getInstance().save(newCth);
    return newCth;
  }

  @Nullable
  public static CheTripHistory findBy(@NotNull Serializable inWorkAssignmentGkey) {
    DomainQuery dq = QueryUtils.createDomainQuery("CheTripHistory")
        .addDqPredicate(PredicateFactory.eq(ControlField.CTH_WORK_ASSIGNMENT_GKEY, inWorkAssignmentGkey));
    // Expects at most one record per work-assignment gkey and yields null when none matches.
    return (CheTripHistory) HibernateApi.getInstance().getUniqueEntityByDomainQuery(dq);
  }
}
