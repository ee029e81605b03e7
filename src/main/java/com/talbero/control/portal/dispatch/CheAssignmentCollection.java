/*
 * Mutable list of CheAssignment objects, filled through the constructor or the add methods.
 */
package com.talbero.control.portal.dispatch;

import java.util.ArrayList;
import java.util.List;

public class CheAssignmentCollection
{

  public CheAssignmentCollection()
  {
  }

  public CheAssignmentCollection(List<CheAssignment> inCheAssignmentList)
  {
    addCheAssignmentList(inCheAssignmentList);
  }

  /**
   * Returns the internal list, not a copy.
   */
  public List<CheAssignment> getCheAssignmentList()
  {
    return _cheAssignmentList;
  }

  public void addCheAssignment(CheAssignment inCheAssignment)
  {
    _cheAssignmentList.add(inCheAssignment);
  }
  
  /**
   * Appends in order; a null list makes addAll throw NullPointerException.
   */
  public void addCheAssignmentList(List<CheAssignment> inCheAssignmentList)
  {
    _cheAssignmentList.addAll(inCheAssignmentList);
  }

  private List<CheAssignment> _cheAssignmentList = new ArrayList<CheAssignment>();
}
