package com.talbero.control.data;

import com.google.common.base.Preconditions;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitYardVisit;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * Class responsible for creating single unit, single segment {@link com.talbero.inventory.business.moves.WorkInstruction}
 * setup with the right Che and {@link com.talbero.inventory.business.moves.Mvhs} data for ASC-UTR partnerships.
 *
 */
public final class AscUtrTestData {

	private AscUtrTestData() {
		// prevent instantiation
	}

	/**
	 * Creates and returns a single segment {@link com.talbero.inventory.business.moves.WorkInstruction} which is setup
	 * with the right Che and {@link com.talbero.inventory.business.moves.Mvhs} data for ASC-UTR partnerships. The
	 * {@link com.talbero.inventory.MovesField#WI_MOVE_KIND} is also updated with the {@code inSharedTruckAscWiMoveKindEnum}
	 *
	 * @param inSharedTruckAscWiMoveKindEnum The {@link WiMoveKindEnum} of the {@link com.talbero.inventory.business.moves.WorkInstruction}
	 * @param inUtrCheFlag                   If true, also configure the given {@link WorkInstruction} for UTR peer
	 * @return A single segment {@link com.talbero.inventory.business.moves.WorkInstruction} configured for an ASC-UTR
	 * partnership.
	 * @throws BizViolation The exception thrown if the creation is unsuccessful.
	 */
	@NotNull
	public static WorkInstruction getSharedTruckAscWi(@NotNull final WiMoveKindEnum inSharedTruckAscWiMoveKindEnum,
													  final boolean inUtrCheFlag) throws BizViolation {

		// Each call builds a new TestUtrUnit, which purges and recreates the container and finds
		// or creates the CHEs and the work queue.
		final TestUtrUnit testUtrUnit = new TestUtrUnit();
		final WorkInstruction sharedTruckAscWi = WorkInstruction.createWorkInstruction(testUtrUnit.getUtrUyv(), 1.0,
				testUtrUnit.getUtrWq(), 1);
		// The move kind must be set before configureAscWiForUtrPeer, because that method reads it
		// back to choose between the carry and fetch CHE.
		sharedTruckAscWi.setFieldValue(MovesField.WI_MOVE_KIND, inSharedTruckAscWiMoveKindEnum);
		sharedTruckAscWi.setCheFromCheId(testUtrUnit.getAscChe().getCheId());
		sharedTruckAscWi.updateWiPosition(testUtrUnit.getUtrUnitPos());
		if (inUtrCheFlag) {
			configureAscWiForUtrPeer(sharedTruckAscWi, testUtrUnit.getUtrChe().getCheShortName());
		}
		// The instruction is saved but not flushed, unlike in getOutboundUtrAscWi.
		HibernateApi.getInstance().save(sharedTruckAscWi);
		if (ControlTestUtils.LOGGER.isDebugEnabled()) {
			ControlTestUtils.LOGGER.debug(String.format("sharedTruckAscWi(%s) created", sharedTruckAscWi));
		}
		return sharedTruckAscWi;
	}

	/**
	 * Create, save and return the outbound {@code WorkInstruction} and save the next {@code WorkInstruction}
	 * carried by the UTR.
	 *
	 * @param inOutboundUtrAscWiMoveKindEnum Given {@code WiMoveKindEnum} of the next {@code WorkInstruction}
	 * @return The outbound {@code WorkInstruction}
	 * @throws BizViolation The exception thrown if the creation is unsuccessful.
	 */
	@NotNull
	public static WorkInstruction getOutboundUtrAscWi(@NotNull final WiMoveKindEnum inOutboundUtrAscWiMoveKindEnum)
			throws BizViolation {
		final TestUtrUnit testUtrUnit = new TestUtrUnit();
		final UnitYardVisit utrUyv = testUtrUnit.getUtrUyv();
		final WorkQueue utrWq = testUtrUnit.getUtrWq();

		final WorkInstruction outboundWi = WorkInstruction.createWorkInstruction(utrUyv, 1.0, utrWq, 1);
		outboundWi.setCheFromCheId(testUtrUnit.getAscChe().getCheId());

		final WorkInstruction nextOutboundWi = WorkInstruction.createWorkInstruction(utrUyv,
				outboundWi.calculateNewWiMoveNumberNext(), utrWq, 1);
		final LocPosition utrUnitPos = testUtrUnit.getUtrUnitPos();
		nextOutboundWi.updateWiPosition(utrUnitPos);
		nextOutboundWi.setFieldValue(MovesField.WI_MOVE_KIND, inOutboundUtrAscWiMoveKindEnum);
		nextOutboundWi.updateMvhsCarryCheId(testUtrUnit.getUtrChe().getCheShortName());
		nextOutboundWi.updateWiPosition(utrUnitPos);

		final HibernateApi hibernateApi = HibernateApi.getInstance();
		hibernateApi.save(outboundWi);
		hibernateApi.save(nextOutboundWi);
		// The flush writes both saved instructions before the outbound one is returned.
		hibernateApi.flush();
		if (ControlTestUtils.LOGGER.isDebugEnabled()) {
			ControlTestUtils.LOGGER.debug(String.format("outboundWi(%s) created", outboundWi));
		}
		return outboundWi;
	}

	/**
	 * Convenience class holding common objects required to create an ASC-UTR Move.
	 */
	private static class TestUtrUnit {

		private static final String UTR_01 = "UTR01";
		private static final String ASC_01 = "ASC01";
		private static final String TEST_CONTAINERID_ABCD1 = "ABCD0000001";
		private static final String LOST_SLOT = "LOST";
		private static final String UTR_WQ_NAME = "wqName";

		private final LocPosition _utrUnitPos;
		private final UnitYardVisit _utrUyv;
		private final Che _utrChe;
		private final Che _ascChe;
		private final WorkQueue _utrWq;

		private TestUtrUnit() throws BizViolation {
			// If no thread yard is set, this fails immediately with "can't get yard" instead of
			// failing later on a null.
			final Yard yard = Preconditions.checkNotNull(ContextHelper.getThreadYard(), "can't get yard");
			_utrUnitPos = LocPosition.createLocPosition(LocTypeEnum.YARD, yard.getLocId(), yard.getLocGkey(), LOST_SLOT,
					null);

			// The container is purged first so that creating the same id again does not clash with
			// one left by an earlier call.
			ControlTestUtils.purgeUnit(TEST_CONTAINERID_ABCD1);
			_utrUyv = ControlTestUtils.createUnitInYard(TEST_CONTAINERID_ABCD1, "4200", _utrUnitPos.getPosSlot());

			final Yard threadYard = ContextHelper.getThreadYard();
			assert threadYard != null; // Tell IntelliJ we've checked this
			// findOrCreateChe reuses UTR01 and ASC01 across calls, but the CHE kind is set again
			// each time.
			_utrChe = Che.findOrCreateChe(UTR_01, threadYard, true);
			_utrChe.updateCheKindEnum(CheKindEnum.ITV);

			_ascChe = Che.findOrCreateChe(ASC_01, threadYard, true);
			_ascChe.updateCheKindEnum(CheKindEnum.ASC);

			// The queue name is fixed, so every call shares the same work queue in the thread
			// yard.
			_utrWq = WorkQueue.findOrCreateWorkQueue(threadYard.getYrdGkey(), UTR_WQ_NAME);

			if (ControlTestUtils.LOGGER.isDebugEnabled()) {
				ControlTestUtils.LOGGER.debug(
						String.format("utrUnitPos(%s), utrUyv(%s), utrChe(%s), ascChe(%s), utrWq(%s)", _utrUnitPos,
								_utrUyv, _utrChe, _ascChe, _utrWq));
			}
		}

		public LocPosition getUtrUnitPos() {
			return _utrUnitPos;
		}

		public UnitYardVisit getUtrUyv() {
			return _utrUyv;
		}

		public Che getUtrChe() {
			return _utrChe;
		}

		public Che getAscChe() {
			return _ascChe;
		}

		public WorkQueue getUtrWq() {
			return _utrWq;
		}
	}

	/**
	 * Logic to condition {@code AscWi} {@code Mvhs} setup based on the given {@link WiMoveKindEnum}.
	 *
	 * @param inTruckWi             {@link WorkInstruction} that is being assigned to the ASC
	 * @param inTruckCheShortName   The {@link Che} short name of the truck to be used by the ASC
	 */
	private static void configureAscWiForUtrPeer(@NotNull final WorkInstruction inTruckWi,
	                                             @NotNull final String inTruckCheShortName) {
		final WiMoveKindEnum inSharedTruckAscWiMoveKindEnum = inTruckWi.getWiMoveKind();
		// Only the kinds in SUPPORTED_OUTBOUND_MOVE_TYPES get the truck as carry CHE. Every other
		// kind, including null, gets it as fetch CHE.
		if (Arrays.asList(SUPPORTED_OUTBOUND_MOVE_TYPES).contains(inSharedTruckAscWiMoveKindEnum)) {
			// RailDisch, VeslDisch, Delivery
			inTruckWi.updateMvhsCarryCheId(inTruckCheShortName);
		} else {
			// all other move kinds
			inTruckWi.updateMvhsFetchCheId(inTruckCheShortName);
		}
	}

	// The static final array of supported outbound  {@link com.talbero.inventory.business.moves.WorkInstruction} types that involve UTR
	private static final WiMoveKindEnum[] SUPPORTED_OUTBOUND_MOVE_TYPES = new WiMoveKindEnum[] {WiMoveKindEnum.Delivery, WiMoveKindEnum.RailDisch, WiMoveKindEnum.VeslDisch};
}
