/*
 * Timeline-level CHE kinds, each wrapping one CheKindEnum value; the three QC variants share
 * CheKindEnum.QC, so isQc is true for all of them and asXpsCheKind cannot tell them apart.
 */
package com.talbero.control.timelines.model.chekind;

import com.talbero.argo.business.atoms.CheKindEnum;

/**
 * CheKindEnum as a timelines metadata
 */
public enum CheKind {
  AGV(CheKindEnum.AGV),
  ASC(CheKindEnum.ASC),
  QC_SINGLE(CheKindEnum.QC),
  QC_MAIN(CheKindEnum.QC),
  QC_PORTAL(CheKindEnum.QC),
  STRAD(CheKindEnum.SC),
  RAIL_CRANE(CheKindEnum.RMG),
  UNKNOWN(CheKindEnum.UNKN);

  private final CheKindEnum _cheKindEnum;

  CheKind(CheKindEnum inCheKindEnum) {_cheKindEnum = inCheKindEnum;}

  public CheKindEnum asXpsCheKind() {
    return _cheKindEnum;
  }

  public boolean isQc() {
    return _cheKindEnum == CheKindEnum.QC;
  }

}
