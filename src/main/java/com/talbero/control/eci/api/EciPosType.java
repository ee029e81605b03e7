/*
 * Classifies the position types an ECI position can carry by two fixed flags: whether the position
 * maps to a yard bin, and whether its owning yard block can be found. Every bin-backed type also
 * has a determinable owner block. QCLANE, QCTP and PBUFFER have an owner block without being bin
 * backed.
 */
package com.talbero.control.eci.api;

/**
 * Position types of an ECI position; the name is the prefix of the serialized position.
 */
public enum EciPosType {
  UNKNOWN(false, false),
  NOT_ON_TERMINAL(false, false),
  YARD(true, true),
  VESSEL(false, false),
  QCLANE(false, true),
  QCTP(false, true),
  QCSPREADER(false, false),
  QCPLATFORM(false, false),
  QCSTACK(false, false),
  AHT(false, false),
  AGV(false, false),
  ASCSPREADER(false, false),
  WSTP(true, true),
  LSTP(true, true),
  CLTP(true, true),
  RCTP(true, true),
  WSRACK(true, true),
  LSRACK(true, true),
  CLRACK(true, true),
  RCRACK(true, true),
  HIGHROW_TZ(true, true),
  LOWROW_TZ(true, true),
  HIGHCOL_TZ(true, true),
  LOWCOL_TZ(true, true),
  RECH(true, true),
  XRAY(true, true),
  MAINT(true, true),
  PBUFFER(false, true),
  RAILCAR(false, false),
  TRUCK(false, false);

  private final boolean _binBacked;
  private final boolean _ownerBlockDeterminable;

  /**
   * The first argument sets isBinBacked and the second sets canDetermineOwnerBlock; QCLANE(false,
   * true), for example, has an owner block but no bin.
   */
  EciPosType(final boolean inBinBacked, final boolean inOwnerBlockDeterminable) {
    _binBacked = inBinBacked;
    _ownerBlockDeterminable = inOwnerBlockDeterminable;
  }

  /**
   * @return whether a position of this type resolves to a stack (bin) of a yard block, such as a yard slot or
   * a transfer zone slot
   */
  public boolean isBinBacked() {
    return _binBacked;
  }

  /**
   * @return whether the yard block that owns a position of this type can be determined, such as for a bin
   * backed position or a quay crane lane
   */
  public boolean canDetermineOwnerBlock() {
    return _ownerBlockDeterminable;
  }
}
