package com.talbero.control.portal.optimization.ycbalancer.model;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.framework.util.typedkey.TypedKeyGetter;
import com.talbero.framework.util.typedkey.TypedKeyPutter;

/**
 * An individual container that may first represent a wiBacklog object on its way to becoming a transaction,
 * and then may represent that transaction for purposes of considering the effect on crane assignments.
 */
public interface IDemandSource extends TypedKeyGetter, TypedKeyPutter {

  /**
   * Keys under which Long gkeys are stored on a source through the typed-key getter and putter
   * this interface extends. Each key name matches its field name. The LIFT and CARRY keys pair
   * with the two move kinds that getMoveKind reports.
   */
  TypedKey<Long> LIFT_WI_GKEY = TypedKey.create("LIFT_WI_GKEY", Long.class).avoidKeyCollisions();
  TypedKey<Long> CARRY_WI_GKEY = TypedKey.create("CARRY_WI_GKEY", Long.class).avoidKeyCollisions();
  /**
   * Separate from LIFT_WI_GKEY and CARRY_WI_GKEY, so a source can hold all three values at once,
   * each read back by its own key.
   */
  TypedKey<Long> RTG_MOVE_GKEY = TypedKey.create("RTG_MOVE_GKEY", Long.class).avoidKeyCollisions();

  /**
   * Returns a descriptive name for the {@link DemandSource}.
   * @return a descriptive name for the {@link DemandSource}.
   */
  String getDescription();

  /**
   * Returns the Demand associated with this object. This value is
   * always relative to a block.
   * @return the Demand associated with this object
   */
  double getDemand();

  /**
   * Returns the time frame in which this {@link DemandSource} is relevant. When
   * used in conjunction with a {@link DemandProfile}, this is the time frame in which the {@link DemandSource}
   * occurs.
   * @return the time frame in which this demand is relevant
   */
  DemandTimeFrame getTimeFrame();

  /**
   * Defines the time frame in which this {@link DemandSource} is relevant
   * @param inTimeFrame the time frame in which this {@link DemandSource} is relevant
   */
  void setTimeFrame(DemandTimeFrame inTimeFrame);

  /**
   * Returns a number representing the confidence that this demand actually represents
   * an integer of physical demand in this time frame.
   * @return the Demand confidence
   */
  DemandConfidence getConfidence();

  /**
   * Defines the Demand confidence
   * @param inConfidence the Demand confidence
   */
  void setConfidence(DemandConfidence inConfidence);

  /**
   * Returns the move kind (LIFT/CARRY) for the move associated with this object.
   * @return the move kind
   */
  WiMoveKindEnum getMoveKind();

  /**
   * Sets the move kind (LIFT/CARRY) for the move associated with this object.
   * @param inMoveKind the move kind
   */
  void setMoveKind(WiMoveKindEnum inMoveKind);

  /**
   * Defines the priority multiplier for this object. This needs to be set before the {@link DemandSource} is distributed to blocks using a
   * {@link DemandProfile}.
   *
   * @param inMultiplier the priority multiplier
   */
  void setPriorityMultiplier(double inMultiplier);

  /**
   * Returns the priority multiplier with respect to a block. This multiplier affects the influence of the
   * {@link DemandSource} relative to other {@link DemandSource}s.
   * @return the priority multiplier this demand with respect to the yard crane scheduler
   */
  double getPriorityMultiplier();
}
