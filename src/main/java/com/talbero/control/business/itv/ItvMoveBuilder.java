/*
 * Creates ITV move records and saves each one immediately, stamping its snapshot time with the
 * current time. The scheduled creators take the WI gkey, the CHE gkey, short name and pool, and
 * the name of the WI's from-position as the destination, and they use UNKNOWN purpose and
 * SCHEDULED status. A twin request creates two such moves with dispatch orders 1 and 2 and the
 * same twin carry type, then cross-links their gkeys. The yard comes from ContextHelper's thread
 * yard, so callers need that context set.
 */
package com.talbero.control.business.itv;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.atoms.ControlItvMoveStatusEnum;
import com.talbero.control.business.atoms.ControlItvMoveTwinCarryTypeEnum;
import com.talbero.framework.business.Roastery;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/*
 * An Itv Move Builder
 */
public class ItvMoveBuilder {

	/**
	 * Returns the saved instance so callers can read its gkey straight after creation.
	 */
	public static ItvMove createItvMove(@Nullable Long inWiGkey,
	                                    @NotNull Long inCheGkey,
	                                    @NotNull String inCheShortName,
	                                    @NotNull Long inChePoolGkey,
	                                    @NotNull Date inMoveStartTime,
	                                    @NotNull Yard inYard,
	                                    @NotNull WaMovePurposeEnum inMovePurposeEnum,
	                                    @NotNull ControlItvMoveStatusEnum inMoveStatusEnum,
	                                    @NotNull String inDestinationPosName,
	                                    @NotNull ControlItvMoveTwinCarryTypeEnum inTwinCarryEnum,
	                                    @NotNull Integer inDispatchOrder) {
		ItvMove move = new ItvMove(inWiGkey, inCheGkey, inCheShortName, inChePoolGkey, inMoveStartTime, inYard,
				inMovePurposeEnum, inMoveStatusEnum, inDestinationPosName, inTwinCarryEnum, inDispatchOrder);
		move.setItvmoveSnapshotTime(ArgoUtils.timeNow());

		Roastery.getHibernateApi().save(move);
		return move;
	}

	/**
	 * Dispatch order is 1 and the carry type is NONE, so no twin link is set.
	 */
	public static Long createScheduledItvMove(@NotNull WorkInstruction inWi, @NotNull Che inChe) {
		ItvMove move = createItvMove(inWi.getWiGkey(),
				inChe.getCheGkey(),
				inChe.getCheShortName(),
				inChe.getChePool().getPoolGkey(),
				ArgoUtils.timeNow(),
				ContextHelper.getThreadYard(),
				WaMovePurposeEnum.UNKNOWN,
				ControlItvMoveStatusEnum.SCHEDULED,
				inWi.getWiFromPosition().getPosName(),
				ControlItvMoveTwinCarryTypeEnum.NONE,
				1);

		return move.getItvmoveGkey();
	}

	/**
	 * The first WI gets dispatch order 1 and the twin WI order 2, and both are created with the
	 * same carry type.
	 */
	public static Long createScheduledTwinItvMove(@NotNull WorkInstruction inWi, @NotNull WorkInstruction inTwinWi, @NotNull Che inChe) {
		ItvMove move = createItvMove(inWi.getWiGkey(),
				inChe.getCheGkey(),
				inChe.getCheShortName(),
				inChe.getChePool().getPoolGkey(),
				ArgoUtils.timeNow(),
				ContextHelper.getThreadYard(),
				WaMovePurposeEnum.UNKNOWN,
				ControlItvMoveStatusEnum.SCHEDULED,
				inWi.getWiFromPosition().getPosName(),
				ControlItvMoveTwinCarryTypeEnum.TWIN_COLLECT_TWIN_CARRY,
				1);

		ItvMove twinMove =	createItvMove(inTwinWi.getWiGkey(),
				inChe.getCheGkey(),
				inChe.getCheShortName(),
				inChe.getChePool().getPoolGkey(),
				ArgoUtils.timeNow(),
				ContextHelper.getThreadYard(),
				WaMovePurposeEnum.UNKNOWN,
				ControlItvMoveStatusEnum.SCHEDULED,
				inTwinWi.getWiFromPosition().getPosName(),
				ControlItvMoveTwinCarryTypeEnum.TWIN_COLLECT_TWIN_CARRY, 2);

		// The links are set directly rather than through updateTwinMove because the carry type was
		// already set at creation; both moves are saved before this point, so each gkey is read
		// after its save.
		move.setItvmoveTwinItvMoveGkey(twinMove.getItvmoveGkey());
		twinMove.setItvmoveTwinItvMoveGkey(move.getItvmoveGkey());

		// Returns only the first move's gkey; the twin can be reached through its link.
		return move.getItvmoveGkey();
	}
}
