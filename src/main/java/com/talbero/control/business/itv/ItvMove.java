/*
 * Persistent record of one CHE move, whose fields live in the ItvMoveHbr superclass and are set
 * through its setters. Records are loaded by gkey through HibernateApi. Twin moves are linked both
 * ways, with each storing the other's gkey and both sharing one carry type. Error details are
 * trimmed before they are stored.
 */
package com.talbero.control.business.itv;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.Yard;
import com.talbero.control.business.atoms.ControlItvMoveStatusEnum;
import com.talbero.control.business.atoms.ControlItvMoveTwinCarryTypeEnum;
import com.talbero.control.business.itv.hbr.ItvMoveHbr;
import com.talbero.framework.persistence.AuditEvent;
import com.talbero.framework.persistence.Auditable;
import com.talbero.framework.persistence.HibernateApi;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/*
 * A single Itv move
 */
public class ItvMove extends ItvMoveHbr implements Auditable {

	@SuppressWarnings("UnusedDeclaration")
	public ItvMove() {
	}

	/**
	 * Copies each argument into its field; only the WI gkey may be null, and neither the move's
	 * own gkey nor its snapshot time is set here.
	 */
	public ItvMove(@Nullable Long inWiGkey,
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
		setItvmoveWiGkey(inWiGkey);
		setItvmoveCheGkey(inCheGkey);
		setItvmoveCheShortName(inCheShortName);
		setItvmoveChePoolGkey(inChePoolGkey);
		setItvmoveStartTime(inMoveStartTime);
		setItvmoveYard(inYard);
		setItvmovePurpose(inMovePurposeEnum);
		setItvmoveStatus(inMoveStatusEnum);
		setItvmoveDestPosName(inDestinationPosName);
		setItvmoveTwinCarryType(inTwinCarryEnum);
		setItvmoveDispatchOrder(inDispatchOrder);
	}

	/**
	 * Updates both moves symmetrically; each gkey is read at call time, so if either move's gkey
	 * is still null, its partner stores a null link.
	 */
	public void updateTwinMove(@NotNull ItvMove inTwinMove, @NotNull ControlItvMoveTwinCarryTypeEnum inTwinCarryType) {
		setItvmoveTwinCarryType(inTwinCarryType);
		setItvmoveTwinItvMoveGkey(inTwinMove.getItvmoveGkey());

		inTwinMove.setItvmoveTwinItvMoveGkey(getItvmoveGkey());
		inTwinMove.setItvmoveTwinCarryType(inTwinCarryType);
	}

	public static ItvMove hydrate(Serializable inGkey) {
		return (ItvMove)HibernateApi.getInstance().load(ItvMove.class, inGkey);
	}

	/**
	 * Nullable, unlike hydrate, so callers must handle an absent row.
	 */
	@Nullable
	public static ItvMove get(Serializable inGkey) {
		return (ItvMove)HibernateApi.getInstance().get(ItvMove.class, inGkey);
	}

	/**
	 * Passes every audit event through unchanged.
	 */
	@Override
	public AuditEvent vetAuditEvent(AuditEvent inAuditEvent) {
		return inAuditEvent;
	}

	/**
	 * StringUtils.left keeps at most the first 255 characters and leaves null as null; for
	 * example, a 300-character message is stored as its first 255.
	 */
	public void updateItvmoveErrorDetails(String inErrorDetails) {
		setItvmoveErrorDetails(StringUtils.left(inErrorDetails, 255));
	}
}
