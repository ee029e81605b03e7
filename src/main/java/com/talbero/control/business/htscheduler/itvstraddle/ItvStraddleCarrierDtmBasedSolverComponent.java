/*
 * Orders job assignments so that those whose move is shared by the fewest assignments in the list
 * come first, falling back to the assignments' natural order on ties. The sort override builds its
 * comparator from the same list it sorts, grouping the assignments by move to count them.
 */
package com.talbero.control.business.htscheduler.itvstraddle;

import com.talbero.control.business.ash.brpriority.DtmBasedSolverComponent;
import com.talbero.control.business.ash.brpriority.IDtmBasedAssignmentProviderComponent;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.autoshuttle.brpriority.IWorkerJobAssignment;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * The component responsible for assignments sort comparator definition.
 */
public class ItvStraddleCarrierDtmBasedSolverComponent extends DtmBasedSolverComponent {

  public ItvStraddleCarrierDtmBasedSolverComponent(IDtmBasedAssignmentProviderComponent inDtmBasedAssignmentProviderComponent) {

    super(inDtmBasedAssignmentProviderComponent);
  }


  @Override
  protected void sortWorkerJobAssignments(@NotNull List<IWorkerJobAssignment> inAssignments) {

    inAssignments.sort(getItvStraddleCarrierAssignmentComparator(inAssignments));
  }


  protected Comparator<IWorkerJobAssignment> getItvStraddleCarrierAssignmentComparator(@NotNull List<IWorkerJobAssignment> inAssignments) {

    // groupingBy throws a NullPointerException for any assignment whose getMove returns null.
    Map<IAhtMove, List<IWorkerJobAssignment>> moveToAssignmentsMap
        = inAssignments.stream().collect(Collectors.groupingBy(IWorkerJobAssignment::getMove));
    // Example: if move A appears in three assignments and move B in one, B's assignment sorts
    // first. The count is looked up in a map built from this list, so the comparator only works on
    // the elements of the list it was built from.
    return Comparator.comparingLong((IWorkerJobAssignment t) -> moveToAssignmentsMap.get(t.getMove()).size())
        .thenComparing(Comparator.naturalOrder());
  }


  private static final Logger LOGGER = Logger.getLogger(ItvStraddleCarrierDtmBasedSolverComponent.class);
}
