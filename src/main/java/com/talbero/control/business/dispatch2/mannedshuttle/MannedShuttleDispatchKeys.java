/*
 * Declares the typed keys that manned shuttle dispatch handlers use to store and read shared
 * values. The type parameter of a key fixes the type of its value: IDispatchContext.putValue takes
 * a TypedKey<T> with a T, so storing a String under a Long key does not compile. All REQUEST_ keys
 * are built with avoidKeyCollisions, while the CONTEXT_ keys and the config provider key are not.
 */
package com.talbero.control.business.dispatch2.mannedshuttle;

import com.talbero.argo.business.model.LocPosition;
import com.talbero.community.bento.BentoNode;
import com.talbero.control.business.itv.ItvMove;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;

/**
 * Common resource names used for inter-workflow-stage communication during manned shuttle dispatch. Keys named
 * REQUEST_ are values of the dispatch request; keys named CONTEXT_ are values of the dispatch context.
 */
public interface MannedShuttleDispatchKeys {

	/**
	 * The ITV move is named here only by its gkey, so it can be looked up later. The object itself
	 * is held under CONTEXT_TWIN_ITV_MOVE for the twin.
	 */
	TypedKey<Long> REQUEST_ITV_MOVE_GKEY = TypedKey.longKey("REQUEST_ITV_MOVE_GKEY").avoidKeyCollisions();
	TypedKey<Long> REQUEST_TWIN_ITV_MOVE_GKEY = TypedKey.longKey("REQUEST_TWIN_ITV_MOVE_GKEY").avoidKeyCollisions();
	TypedKey<Long> REQUEST_CHE_ID = TypedKey.longKey("REQUEST_CHE_ID").avoidKeyCollisions();
	/**
	 * The CHE is held twice, as a Long under REQUEST_CHE_ID and as a String name here.
	 */
	TypedKey<String> REQUEST_CHE_SHORT_NAME = TypedKey.stringKey("REQUEST_CHE_SHORT_NAME").avoidKeyCollisions();
	TypedKey<Long> REQUEST_WA_GKEY = TypedKey.longKey("REQUEST_WA_GKEY").avoidKeyCollisions();
	TypedKey<String> REQUEST_DEST_BLOCK_NAME = TypedKey.stringKey("REQUEST_DEST_BLOCK_NAME").avoidKeyCollisions();
	/**
	 * The destination bin is kept both as a gkey and as a name, for the single move and for the
	 * twin alike.
	 */
	TypedKey<Long> REQUEST_DEST_POS_BIN_GKEY = TypedKey.longKey("REQUEST_DEST_POS_BIN_GKEY").avoidKeyCollisions();
	TypedKey<String> REQUEST_DEST_POS_BIN_NAME = TypedKey.stringKey("REQUEST_DEST_POS_BIN_NAME").avoidKeyCollisions();
	TypedKey<Long> REQUEST_TWIN_DEST_POS_BIN_GKEY = TypedKey.longKey("REQUEST_TWIN_DEST_POS_BIN_GKEY").avoidKeyCollisions();
	TypedKey<String> REQUEST_TWIN_DEST_POS_BIN_NAME = TypedKey.stringKey("REQUEST_TWIN_DEST_POS_BIN_NAME").avoidKeyCollisions();
	/**
	 * Each container has its own flag, and the TWIN_ flag is separate, so one container can be
	 * ready while its twin is not.
	 */
	TypedKey<Boolean> REQUEST_CONTAINER_NOT_READY_AT_TZ = TypedKey.booleanKey("REQUEST_CONTAINER_NOT_READY_AT_TZ").avoidKeyCollisions();
	TypedKey<Boolean> REQUEST_TWIN_CONTAINER_NOT_READY_AT_TZ =
			TypedKey.booleanKey("REQUEST_TWIN_CONTAINER_NOT_READY_AT_TZ").avoidKeyCollisions();
	TypedKey<Boolean> REQUEST_WI_PLANNED_TO_FDEC = TypedKey.booleanKey("REQUEST_WI_PLANNED_TO_FDEC").avoidKeyCollisions();
	/**
	 * This is the only REQUEST_ key whose value is not a Long, String or Boolean, so it is built
	 * with TypedKey.create and the class rather than a typed factory.
	 */
	TypedKey<BentoNode> REQUEST_ECN4_DISPATCH_BENTO = TypedKey.create("REQUEST_ECN4_DISPATCH_BENTO", BentoNode.class).avoidKeyCollisions();

	/**
	 * CONTEXT_ keys hold loaded domain objects such as WorkInstruction, UnitFacilityVisit and
	 * LocPosition, not gkeys or names.
	 */
	TypedKey<WorkInstruction> CONTEXT_WORK_INSTRUCTION = TypedKey.create("CONTEXT_WORK_INSTRUCTION", WorkInstruction.class);
	TypedKey<UnitFacilityVisit> CONTEXT_WI_UFV = TypedKey.create("CONTEXT_WI_UFV", UnitFacilityVisit.class);
	TypedKey<LocPosition> CONTEXT_WI_FROM_POS = TypedKey.create("CONTEXT_WI_FROM_POS", LocPosition.class);
	TypedKey<LocPosition> CONTEXT_WI_TO_POS = TypedKey.create("CONTEXT_WI_TO_POS", LocPosition.class);
	TypedKey<WorkInstruction> CONTEXT_TWIN_WORK_INSTRUCTION = TypedKey.create("CONTEXT_TWIN_WORK_INSTRUCTION", WorkInstruction.class);
	TypedKey<LocPosition> CONTEXT_TWIN_WI_FROM_POS = TypedKey.create("CONTEXT_TWIN_WI_FROM_POS", LocPosition.class);
	TypedKey<LocPosition> CONTEXT_TWIN_WI_TO_POS = TypedKey.create("CONTEXT_TWIN_WI_TO_POS", LocPosition.class);
	/**
	 * This holds the twin's ItvMove object, while REQUEST_TWIN_ITV_MOVE_GKEY holds only its gkey.
	 */
	TypedKey<ItvMove> CONTEXT_TWIN_ITV_MOVE = TypedKey.create("CONTEXT_TWIN_ITV_MOVE", ItvMove.class);

	/**
	 * This key is derived from the provider interface class, not from a string name.
	 */
	TypedKey<IMannedShuttleDispatchConfigProvider> MANNED_SHUTTLE_DISPATCH_CONFIG_PROVIDER =
			TypedKey.forClass(IMannedShuttleDispatchConfigProvider.class);
}
