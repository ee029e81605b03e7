/*
 * Describes a named group of equipment of one CheKind. The name serves as the group's gkey, and
 * the isQc, isAgv and isAsc tests read the stored kind.
 */
package com.talbero.control.portal.optimization.zup.model.worker;

import com.google.common.base.Preconditions;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.control.portal.optimization.AbstractIndexableObject;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public class BasicZupResourceGroup extends AbstractIndexableObject implements IZupResourceGroup {
  public BasicZupResourceGroup(@NotNull String inName,
                               @NotNull CheKindEnum inCheKindEnum) {
    _name = inName;
    _cheKindEnum = Preconditions.checkNotNull(inCheKindEnum);
  }

  @NotNull
  public Serializable getGkey() {
    return _name;
  }

  @Override
  @NotNull
  public String getNameKey() {
    return _name;
  }

  @Override
  public CheKindEnum getCheKindEnum() {
    return _cheKindEnum;
  }

  /**
   * Compares with the constant first, so the test cannot fail on the kind. Because the constructor
   * rejects a null kind, exactly one of isQc, isAgv and isAsc holds for kinds QC, AGV and ASC, and
   * none for other kinds.
   */
  @Override
  public boolean isQc() {
    return CheKindEnum.QC.equals(getCheKindEnum());
  }

  @Override
  public boolean isAgv() {
    return CheKindEnum.AGV.equals(getCheKindEnum());
  }

  @Override
  public boolean isAsc() {
    return CheKindEnum.ASC.equals(getCheKindEnum());
  }

  /**
   * Prints the kind by its getName value; for example, name "QC" gives
   * BasicZupResourceGroup{_name='QC', _cheKindEnum=<kind name>}.
   */
  @Override
  public String toString() {
    return "BasicZupResourceGroup{" +
            "_name='" + _name + '\'' +
            ", _cheKindEnum=" + _cheKindEnum.getName() +
            '}';
  }

  private final String _name;
  private final CheKindEnum _cheKindEnum;
}
