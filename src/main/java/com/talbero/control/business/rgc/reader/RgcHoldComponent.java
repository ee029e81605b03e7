/*
 * Marks RGC moves as EXCLUDED when their unit has a hold for the move kind of the move's work
 * instruction. doRun takes the model's included moves, returns at once when there are none, and
 * hands them to excludeHeldMoves. Any exception is logged and swallowed rather than rethrown. For
 * each move, the work instruction's move kind is queried and the unit facility visit is loaded,
 * and the inherited isHoldForUnit decides whether the move is excluded.
 */
package com.talbero.control.business.rgc.reader;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.unit.IRgcUnit;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.util.Collection;

import org.apache.log4j.Logger;

public class RgcHoldComponent extends AbstractRgcModelReaderComponent {
  @Override
  protected void doRun(final IRgcModelReaderContext inContext) throws BizViolation {

    try {

      Collection<IRgcMove> includedMoves = inContext.getModel().getIncludedRgcMoves();
      if (includedMoves == null || includedMoves.isEmpty()) {
        // No moves to check for hold.. skip this component.
        return;
      } else {
        excludeHeldMoves(includedMoves);
      }

    } catch (Exception e) {
      LOGGER.error(prependClassName("while excluding held moves"), e);
    }


  }

  protected void excludeHeldMoves(Collection<IRgcMove> inIncludedMoves) {
    for (IRgcMove move : inIncludedMoves) {

      Long wiGkey = move.getWiGkey();
      IRgcUnit rgcUnit = move.getUnit();
      // Moves missing a work instruction gkey, a unit, or a unit facility visit gkey cannot be
      // checked, so they keep their current state.
      if (wiGkey == null || rgcUnit == null) {
        LOGGER.warn("WI Gkey or Unit details are null for RgcMove [" + move.getNameKey() + "].. will skip it for hold check.");
        continue;
      }
      Long ufvGkey = rgcUnit.getUfvGkey();
      if (ufvGkey == null) {
        LOGGER.warn("UFV Gkey is null for RgcMove [" + move.getNameKey() + "].. will skip it for hold check.");
        continue;
      }

      // Only the move kind is fetched, filtered by the work instruction gkey, so at most row 0 is
      // read below.
      DomainQuery dq = QueryUtils.createDomainQuery("WorkInstruction")
          .addDqField(MovesField.WI_MOVE_KIND)
          .addDqPredicate(PredicateFactory.eq(MovesField.WI_GKEY, wiGkey));

      QueryResult qr = HibernateApi.getInstance().findValuesByDomainQuery(dq);
      // If the work instruction is not found the move is left as it is; the unit facility visit is
      // loaded only when there is a row.
      if (qr.getTotalResultCount() > 0) {
        UnitFacilityVisit ufv = (UnitFacilityVisit) HibernateApi.getInstance().get(UnitFacilityVisit.class, ufvGkey);
        WiMoveKindEnum moveKind = (WiMoveKindEnum) qr.getValue(0, MovesField.WI_MOVE_KIND);
        if (isHoldForUnit(ufv, moveKind)) {
          // exclude the move
          LOGGER.warn("There is a hold on "+ move.getLogLabelForMoveExcluded());
          // The state is changed on the move itself; the included-moves collection being looped
          // over is not modified here.
          move.getMutator().setMoveState("EXCLUDED");
        }

      }


    }

  }

  @Override
  protected Logger getLogger() {
    return LOGGER;
  }


  private static final Logger LOGGER = Logger.getLogger(RgcHoldComponent.class);
}
