/*
 * Models a Hibernate-mapped lane change plan for one CHE. The public constructor looks up the CHE,
 * origin lane and blocks by gkey through HibernateApi, and starts the plan as NEW with an UNKNOWN
 * time frame in the thread's yard. The gkey getters and describeLcp null-check the lane and blocks
 * but not the CHE. Execution criteria are kept as a JSON string, which Gson parses afresh on each
 * call to getExecutionCriteria.
 */
package com.talbero.control.business.rtg;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.atoms.LaneChangePlanStatusEnum;
import com.talbero.control.business.atoms.LaneChangePlanTimeFrameEnum;
import com.talbero.control.business.rtg.hbr.LaneChangePlanHbr;
import com.talbero.framework.persistence.AuditEvent;
import com.talbero.framework.persistence.Auditable;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinGroup;

import java.util.Date;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class LaneChangePlan extends LaneChangePlanHbr implements Auditable {

  private LaneChangePlan() {}

  public LaneChangePlan(@NotNull Long inCheGkey, Long inOriginLaneGkey,  Long inOriginBlockGkey, Long inDestinationBlockGkey) {
    setLcpYard(ContextHelper.getThreadYard());
    setLcpCreated(new Date());
    Che che = (Che) HibernateApi.getInstance().get(Che.class,inCheGkey);
    setLcpChe(che);
    setLcpStatus(LaneChangePlanStatusEnum.NEW);
    final BinGroup originLane = (BinGroup) HibernateApi.getInstance().get(BinGroup.class, inOriginLaneGkey);
    setLcpOriginLane(originLane);
    AbstractBin originBlock = null;
    // The origin block is optional: a null gkey leaves it null and skips the lookup.
    if (inOriginBlockGkey != null) {
      originBlock = (AbstractBin) HibernateApi.getInstance().get(AbstractBin.class, inOriginBlockGkey);
    }
    setLcpOriginBlock(originBlock);
    final AbstractBin destinationBlock = (AbstractBin) HibernateApi.getInstance().get(AbstractBin.class, inDestinationBlockGkey);
    setLcpDestinationBlock(destinationBlock);
    setLcpTimeFrame(LaneChangePlanTimeFrameEnum.UNKNOWN);
  }

  public Long getLcpCheGkey() {
    // Unlike the other gkey getters, this one reads the CHE without a null check, so a plan with
    // no CHE throws NullPointerException.
    return getLcpChe().getCheGkey();
  }

  public Long getLcpOriginLaneGkey() {
    return getLcpOriginLane() != null ? getLcpOriginLane().getBgpGkey() : null;
  }

  public Long getLcpOriginBlockGkey() {
    return getLcpOriginBlock() != null ? getLcpOriginBlock().getAbnGkey() : null;
  }

  public Long getLcpDestinationBlockGkey() {
    return getLcpDestinationBlock() != null ? getLcpDestinationBlock().getAbnGkey() : null;
  }

  public Optional<LaneChangeExecutionCriteria> getExecutionCriteria() {
    String json = getLcpExecutionCriteria();
    // A null column gives an empty result without calling Gson.
    if (json == null) {
      return Optional.empty();
    }
    try {
      LaneChangeExecutionCriteria c = new Gson().fromJson(json, LaneChangeExecutionCriteria.class);
      // ofNullable covers Gson returning null, as it does for empty input, so that case is also
      // empty.
      return Optional.ofNullable(c);
    } catch (JsonSyntaxException j) {
      LOGGER.error("Error " + j.getLocalizedMessage() + " parsing criteria JSON " + json);
      return Optional.empty();
    }
  }

  @Override
  public AuditEvent vetAuditEvent(AuditEvent inAuditEvent) {
    // The event is returned unchanged, so every audit event passes through as given.
    return inAuditEvent;
  }

  @Override
  public String toString() {
    // Only the gkey and status appear here; describeLcp adds the names of the CHE, lane and
    // blocks.
    return "LaneChangePlan{" +
    		"Gkey=" + getLaneChangePlanGkey() +
    		", Status=" + getLcpStatus() +
    		'}';
  }

  public String describeLcp() {
    return "LaneChangePlan{" +
    		"Gkey=" + getLaneChangePlanGkey() +
        ", Che=" + getLcpChe().getCheShortName() +
    		", Status=" + getLcpStatus() +
    		", OriginLane=" + (getLcpOriginLane() != null ? getLcpOriginLane().getBgpName() : null) +
        ", OriginBlock=" + (getLcpOriginBlock() != null ? getLcpOriginBlock().getAbnName() : null) +
        ", DestinationBlock=" + (getLcpDestinationBlock() != null ? getLcpDestinationBlock().getAbnName() : null) +
        ", TimeFrame=" + getLcpTimeFrame() +
    		'}';
  }

  private static final Logger LOGGER = Logger.getLogger(LaneChangePlan.class);
}
