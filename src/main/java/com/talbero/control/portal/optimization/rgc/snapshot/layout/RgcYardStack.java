/*
 * Holds one yard stack's block name, gkey and footprint polygon, plus a status that starts null
 * and is set through the mutator view, which is this same object.
 */
package com.talbero.control.portal.optimization.rgc.snapshot.layout;

import com.vividsolutions.jts.geom.Geometry;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class RgcYardStack implements IRgcYardStackMutator, Serializable {

  public RgcYardStack(@NotNull String inBlockName, Long inStackGkey, Geometry inStackPolygon) {
    _blockName = inBlockName;
    _stackGkey = inStackGkey;
    _stackPolygon = inStackPolygon;
    _stackStatus = null;
  }
  @NotNull
  @Override
  public String getBlockName() {
    return _blockName;
  }

  @Override
  public Long getStackGkey() {
    return _stackGkey;
  }

  @Override
  public String getStackStatus() {
    return _stackStatus;
  }

  @Override
  public Geometry getStackPolygon() {
    return _stackPolygon;
  }

  @Override
  public void setStackStatus(String inStackStatus) {
    // Only the status has a setter here; the block name and gkey are final.
    _stackStatus = inStackStatus;
  }

  @Override
  public IRgcYardStackMutator getMutator() {
    return this;
  }

  @Override
  public String toString() {
    return "RgcYardStack {" +
        ", _blockName=" + _blockName +
        ", _stackGkey=" + _stackGkey +
        '}';
  }

  protected final String _blockName;
  protected final Long _stackGkey;
  protected Geometry _stackPolygon;
  protected String _stackStatus;

  protected static final Logger LOGGER = Logger.getLogger(RgcYardStack.class);

}
