/*
 * Typed keys under which the RTG dispatch stages store and read shared values on a dispatch
 * request, such as entities, gkeys, flags and names. Each key pairs a name with a value type, so
 * reads return that type. For example, the swap runnable takes RTG_SWAP_ITV_WI_GKEY as a Long
 * without a cast, and the message runnable loads its RtgMove by RTG_MOVE_GKEY.
 */
package com.talbero.control.business.dispatch2.rtg;

import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.yard.business.model.YardStack;

/**
 * Common resource names used for inter-workflow-stage communication during RTG dispatch.
 *
 */
public interface RtgKeys {

	/**
	 * These entity keys are built by TypedKey.create from a name and a class, and they do not call
	 * avoidKeyCollisions.
	 */
	TypedKey<WorkInstruction> RTG_WORK_INSTRUCTION = TypedKey.create("RTG_WORK_INSTRUCTION", WorkInstruction.class);
	TypedKey<UnitFacilityVisit> RTG_UFV = TypedKey.create("RTG_UFV", UnitFacilityVisit.class);
	TypedKey<LocPosition> RTG_ORIGIN_LOCPOS = TypedKey.create("RTG_ORIGIN_LOCPOS", LocPosition.class);
	TypedKey<LocPosition> RTG_DESTINATION_LOCPOS = TypedKey.create("RTG_DESTINATION_LOCPOS", LocPosition.class);
	TypedKey<WorkInstruction> RTG_CARRY_WI = TypedKey.create("RTG_CARRY_WI", WorkInstruction.class);
	TypedKey<Che> RTG_CARRY_CHE = TypedKey.create("RTG_CARRY_CHE", Che.class);
	TypedKey<YardStack> RTG_ORIGIN_YARDSTACK = TypedKey.create("RTG_ORIGIN_YARDSTACK", YardStack.class);
	TypedKey<YardStack> RTG_DESTINATION_YARDSTACK = TypedKey.create("RTG_DESTINATION_YARDSTACK", YardStack.class);
	TypedKey<WorkAssignment> RTG_CARRY_WA = TypedKey.create("RTG_CARRY_WA", WorkAssignment.class);
	/**
	 * This key is created from the provider interface's class rather than from a string name.
	 */
	TypedKey<IRtgDispatchConfigProvider> RTG_DISPATCH_CONFIG_PROVIDER = TypedKey.forClass(IRtgDispatchConfigProvider.class);
	/**
	 * From here on, the keys hold plain booleans, strings, Longs and Integers. All except
	 * RTG_SWAP_ITV_WI_GKEY are marked with avoidKeyCollisions.
	 */
	TypedKey<Boolean> IS_TRUCK_READY_FOR_TRANSFER = TypedKey.booleanKey("IS_TRUCK_READY_FOR_TRANSFER").avoidKeyCollisions();
	TypedKey<String> PRECEDING_MOVES = TypedKey.stringKey("PRECEDING_MOVES").avoidKeyCollisions();
	TypedKey<Long> RTG_MOVE_GKEY = TypedKey.create("RTG_MOVE_GKEY", Long.class).avoidKeyCollisions();
	TypedKey<Integer> RTG_MOVE_VERSION_NUMBER = TypedKey.create("RTG_MOVE_VERSION_NUMBER", Integer.class).avoidKeyCollisions();
	TypedKey<Long> PREVIOUS_ABORTED_WA = TypedKey.longKey("PREVIOUS_ABORTED_WA").avoidKeyCollisions();
	TypedKey<Long> PREVIOUS_REDIRECT_WA = TypedKey.longKey("PREVIOUS_REDIRECT_WA").avoidKeyCollisions();
	TypedKey<String> TRANSFER_LANE_NAME = TypedKey.stringKey("TRANSFER_LANE_NAME").avoidKeyCollisions();
	TypedKey<Long> REHANDLE_TARGET_WI = TypedKey.create("REHANDLE_TARGET_WI", Long.class).avoidKeyCollisions();
	/**
	 * The CHE swap runnable reads this gkey. When no value is set, that runnable finds no swap and
	 * leaves it alone.
	 */
	TypedKey<Long> RTG_SWAP_ITV_WI_GKEY = TypedKey.create("RTG_SWAP_ITV_WI_GKEY", Long.class);
	TypedKey<Boolean> SKIP_OUTBOUND_ITV_SWAP = TypedKey.booleanKey("SKIP_OUTBOUND_ITV_SWAP").avoidKeyCollisions();
}
