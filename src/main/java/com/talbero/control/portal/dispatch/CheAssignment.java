/*
 * Serializable holder that pairs one machine key with its list of unit assignments and a move
 * purpose.
 */
package com.talbero.control.portal.dispatch;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CheAssignment implements Serializable
{

  /**
   * Leaves the key and the move purpose null; only the key can be set afterwards.
   */
  public CheAssignment()
  {
  }

  public CheAssignment(Serializable inCheGKey, List<CheUnitAssignment> inCheUnitAssignmentList)
  {
    // When no purpose is given, UNKNOWN is used.
    this(inCheGKey, inCheUnitAssignmentList, WaMovePurposeEnum.UNKNOWN);
  }
  
  public CheAssignment(Serializable inCheGKey, List<CheUnitAssignment> inCheUnitAssignmentList,
      WaMovePurposeEnum inWaMovePurpose)
  {
    setCheGKey(inCheGKey);
    // Appends to the list created at field initialization; a null list makes addAll throw
    // NullPointerException.
    addCheUnitAssignmentList(inCheUnitAssignmentList);
    _waMovePurpose = inWaMovePurpose;
  }

  public Serializable getCheGKey()
  {
    return _cheGKey;
  }

  public void setCheGKey(Serializable inCheGKey)
  {
    _cheGKey = inCheGKey;
  }

  /**
   * Returns the internal list itself, so changes made by the caller change this assignment.
   */
  public List<CheUnitAssignment> getCheUnitAssignmentList()
  {
    return _cheUnitAssignmentList;
  }

  public void addCheUnitAssignment(CheUnitAssignment inCheUnitAssignment)
  {
    _cheUnitAssignmentList.add(inCheUnitAssignment);
  }
  
  public void addCheUnitAssignmentList(List<CheUnitAssignment> inCheUnitAssignmentList)
  {
    _cheUnitAssignmentList.addAll(inCheUnitAssignmentList);
  }

  public WaMovePurposeEnum getWaMovePurpose()
  {
    return _waMovePurpose;
  }
  
  private Serializable _cheGKey;
  private List<CheUnitAssignment> _cheUnitAssignmentList = new ArrayList<CheUnitAssignment>();
  private WaMovePurposeEnum _waMovePurpose;

}
