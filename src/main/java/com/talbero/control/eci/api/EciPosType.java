package com.talbero.control.eci.api;

/**
 * Position types of an ECI position; the name is the prefix of the serialized position.
 */
public enum EciPosType {
  UNKNOWN(false, false),
  NOT_ON_TERMINAL(false, false),
  YARD(true, true),
  VESSEL(false, false),
  QCLANE(false, false),
  QCTP(false, false),
  QCSPREADER(false, false),
  QCPLATFORM(false, false),
  QCSTACK(false, false),
  AHT(false, false),
  AGV(false, false),
  ASCSPREADER(false, false),
  WSTP(false, true),
  LSTP(false, true),
  CLTP(false, true),
  RCTP(false, true),
  WSRACK(false, true),
  LSRACK(false, true),
  CLRACK(false, true),
  RCRACK(false, true),
  HIGHROW_TZ(false, true),
  LOWROW_TZ(false, true),
  HIGHCOL_TZ(false, true),
  LOWCOL_TZ(false, true),
  RECH(false, true),
  XRAY(false, true),
  MAINT(false, true),
  PBUFFER(false, false),
  RAILCAR(false, false),
  TRUCK(false, false);

  private final boolean _binBacked;
  private final boolean _ownerBlockDeterminable;

  EciPosType(final boolean inBinBacked, final boolean inOwnerBlockDeterminable) {
    _binBacked = inBinBacked;
    _ownerBlockDeterminable = inOwnerBlockDeterminable;
  }

  /**
   * @return whether a position of this type resolves to a yard bin
   */
  public boolean isBinBacked() {
    return _binBacked;
  }

  /**
   * @return whether the yard block that owns a position of this type can be determined
   */
  public boolean canDetermineOwnerBlock() {
    return _ownerBlockDeterminable;
  }
}
