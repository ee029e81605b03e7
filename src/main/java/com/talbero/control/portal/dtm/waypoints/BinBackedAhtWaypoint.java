/*
 * Builds an AGV waypoint for a yard bin (a block, section or stack) or for an AhtTzStack. It sorts
 * that location into a waypoint type, a transfer location, a zone group type and a transfer type.
 * Each constructor first records the level-2 ancestor or owning block. It then uses the supplied
 * transfer zone association if that association matches the block; otherwise it looks one up from
 * the parent StackBlock, and it falls back to an undefined waypoint when nothing fits.
 * setFieldsFromTZA sets the base fields first; reviseWaypointType, reviseTransferType and
 * setTransferTypeFromStackStatus then adjust them, so their order decides the result. Vertex keys
 * are fetched lazily from the yard manager and cached, and the bin is reloaded by gkey on every
 * getBin call.
 */
package com.talbero.control.portal.dtm.waypoints;

import com.talbero.argo.business.api.IArgoControlManager;
import com.talbero.argo.business.api.IArgoYardUtils;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.business.agv.AhtTzStack;
import com.talbero.control.business.dtm.providers.BinBackedDriveDataProvider;
import com.talbero.control.portal.dtm.providers.ExcelBackedDriveDataProvider;
import com.talbero.control.portal.dtm.providers.IDriveDataProvider;
import com.talbero.control.portal.optimization.agv.model.IAhtQuarantineExceptionAware;
import com.talbero.control.portal.optimization.agv.snapshot.move.ZoneLocationGroupType;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.Entity;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.graph.GraphVertex;
import com.talbero.yard.business.ArgoYardUtils;
import com.talbero.yard.business.api.IYardManager;
import com.talbero.yard.business.atoms.YardBlockTypeEnum;
import com.talbero.yard.business.model.AbstractYardBlock;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TrackPlan;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BinBackedAhtWaypoint extends VertexWaypoint implements IAhtQuarantineExceptionAware {
	
	
	/**
	 * Leaves every classification field at its default. Being protected, only subclasses and this
	 * package can call it.
	 */
	protected BinBackedAhtWaypoint() {
		super();
	}

	/**
	 * Row index of a YardSection. It is set only for quay-buffer sections and for sections whose
	 * block has a TZA; otherwise it stays null.
	 */
	protected Long _sectionIndex;
	/**
	 * Key of the level-2 ancestor bin, or of the AhtTzStack's owning block.
	 * getRelatedEntityPrimaryKey returns it for TP waypoints.
	 */
	protected Serializable _blockKey;
	/**
	 * Block name, replaced by the stack's direct parent name for QUAY_TP waypoints.
	 * getNameForCoordSystem returns it for a BinBackedDriveDataProvider.
	 */
	protected String _parentName;
	/**
	 * Only assigned through setEciName; nothing else in this class reads it.
	 */
	private String _eciName = null;

	/**
	 * Create waypoint from delivery location
	 * @param inBin -- the location bin
	 */
	public BinBackedAhtWaypoint(@NotNull AbstractBin inBin){
		// Passing no TZA sends construction down the path that looks up TZAs from the parent
		// block.
		this(inBin, null,null);
	}

	/**
	 * Create waypoint from delivery location
	 * @param inBin -- the location bin
	 * @param inPrefServerClass -- preferred transfer type, if known
	 */
	public BinBackedAhtWaypoint(@NotNull AbstractBin inBin, @Nullable QueueServerClass inPrefServerClass) {
		this(inBin, null, inPrefServerClass);

	}

	/**
	 *  Create a waypoint from a specified TZA, a known bin in the TZA, and a preferred transfer type.
	 * @param inBin - a StackBlock, YardStack or YardSection
	 * @param inTZA - The associated TZA to use for some details
	 * @param inPrefServerClass - Preferred transfer type
	 */
	public BinBackedAhtWaypoint(@NotNull AbstractBin inBin,
	                                   @Nullable TransferZoneAssociation inTZA, @Nullable QueueServerClass inPrefServerClass) {
		// The bin gkey passed to super is the key getBin later uses to reload the bin.
		super(inBin.getAbnGkey(), inBin.getAbnName());
		//find the block gkey and name
		AbstractBin parent = inBin.findAncestorBinAtLevel(2L);
		// A level-2 ancestor is treated as the block. Without one, _blockKey and _parentName stay
		// null.
		if(parent != null) {
			_blockKey = parent.getPrimaryKey();
			_parentName = parent.getAbnName();
		}
		// The supplied TZA is used only when its transfer zone bin is that same block. Example: a
		// stack in block B paired with a TZA whose zone bin is block C ignores the TZA and takes
		// the lookup path.
		if (parent == null || inTZA == null || inTZA.getTzaTransferZoneBin() == null || !parent.getAbnGkey().equals(inTZA.getTzaTransferZoneBin().getAbnGkey())) {
			// A parent that is not a StackBlock gives an undefined waypoint, and the early return
			// skips all further classification.
			if (!AbstractBin.isBinInstanceOf(parent, StackBlock.class)) {
				setFieldsForUndefinedWaypoint(inBin.getAbnName());
				return;
			}
			StackBlock parentBlock = (StackBlock) HibernateApi.getInstance().downcast(parent, StackBlock.class);
			// Any bin under a BUFFER_PARALLEL block becomes a quay buffer waypoint, whatever its
			// own level.
			if (YardBlockTypeEnum.BUFFER_PARALLEL.equals(parentBlock.getAyblkBlockType())) {
				constructQuayBufferWaypoint(inBin);
			} else {
				if (AbstractBin.isBinInstanceOf(inBin, StackBlock.class)) {
					StackBlock block = (StackBlock) HibernateApi.getInstance().downcast(inBin, StackBlock.class);
					constructWaypointForBlock(block.getAbnGkey(), block.getAbnName(), inPrefServerClass, block.isTransferZoneBlock());
				} else if (AbstractBin.isBinInstanceOf(inBin, YardStack.class)) {
					YardStack stack = (YardStack) HibernateApi.getInstance().downcast(inBin, YardStack.class);
					constructWaypointForStack(stack, parentBlock, inPrefServerClass);
				} else if (AbstractBin.isBinInstanceOf(inBin, YardSection.class)) {
					YardSection section = YardSection.downcast(inBin);
					constructWaypointForSection(section, parentBlock, inPrefServerClass);
				} else {
					setFieldsForUndefinedWaypoint(inBin.getAbnName());
				}
			}
		}else{
			//there is a TZ for this guy so that can take precedence
			String binType = null;
			// Only sections supply a row index. The binType strings must match those tested in
			// constructWaypointForTzAssociation; another bin class leaves binType null, so only
			// the TZA fields and the preferred type apply.
			Long rowIdx = null;
			if (AbstractBin.isBinInstanceOf(inBin, StackBlock.class)) {
				binType = "ABM_BLOCK";
			} else if (AbstractBin.isBinInstanceOf(inBin, YardSection.class)) {
				binType = "ABM_SECTION";
				rowIdx = ((YardSection)HibernateApi.getInstance().downcast(inBin, YardSection.class)).getAsnRowIndex();
			} else if (AbstractBin.isBinInstanceOf(inBin, YardStack.class)) {
				binType = "ABM_STACK";
			}
			// The direct parent's name only replaces _parentName when the result is QUAY_TP.
			constructWaypointForTzAssociation(inTZA, binType, inBin.getAbnGkey(), rowIdx, inBin.getAbnParentBin().getAbnName(), inPrefServerClass);
		}
	}

	/**
	 *  Create a waypoint from a specified TZA, a known bin in the TZA, and a preferred transfer type.
	 *
	 * @param inAhtTzBin - the transfer zone bin
	 * @param inTZA - The associated TZA to use for some details
	 * @param inPrefServerClass - Preferred transfer type
	 */
	public BinBackedAhtWaypoint(@NotNull AhtTzStack inAhtTzBin,
									   @Nullable TransferZoneAssociation inTZA, @Nullable QueueServerClass inPrefServerClass) {
		// The stack's primary key becomes the waypoint gkey, so getBin loads the AbstractBin with
		// that key.
		super(inAhtTzBin.getPrimaryKey(), inAhtTzBin.getAbnName());
		if(inAhtTzBin.getOwningBlockGkey() != null) {
			_blockKey = inAhtTzBin.getOwningBlockGkey();
			_parentName = inAhtTzBin.getOwningBlockName();
		}
		// Same matching rule as the bin constructor, but keyed on the owning block gkey. There is
		// no lookup fallback here: a mismatch always yields an undefined waypoint.
		if (inAhtTzBin.getOwningBlockGkey() == null || inTZA == null || inTZA.getTzaTransferZoneBin() == null || !inAhtTzBin.getOwningBlockGkey().equals(inTZA.getTzaTransferZoneBin().getAbnGkey())){
			setFieldsForUndefinedWaypoint(inAhtTzBin.getAbnName());
			return;
		}
		LOGGER.debug("NewCreateAhtWaypoint for TZA");
		// The bin type string comes from the stack object, so it must read "ABM_STACK" or
		// "ABM_SECTION" to trigger stack or section handling.
		constructWaypointForTzAssociation(inTZA, inAhtTzBin.getBinType(), (Long)inAhtTzBin.getPrimaryKey(), inAhtTzBin.getRowIndex(), inAhtTzBin.getSectionName(), inPrefServerClass);
	}





	/**
	 * The preferred transfer type is applied before the stack-status type. For stacks,
	 * setTransferTypeFromStackStatus therefore runs last and overwrites it with sync or async.
	 */
	private void constructWaypointForTzAssociation(@NotNull TransferZoneAssociation inTza,  String inBinType,
	                                               Long inBinGkey, Long inRowIdx, String inParentBinName, QueueServerClass inPrefServerClass) {
		setFieldsFromTZA(inTza);
		reviseTransferType(inPrefServerClass);
		if("ABM_STACK".equals(inBinType)){
			reviseWaypointType();
			setTransferTypeFromStackStatus(inBinGkey);
		}
		if("ABM_SECTION".equals(inBinType)) {
			_sectionIndex = inRowIdx;
		}
		// QUAY_TP can only appear here after reviseWaypointType turned QUAY_TZ into it, which
		// means only for stacks.
		if(AhtWaypointTypeEnum.QUAY_TP.equals(_agvWaypointType)){
			_parentName = inParentBinName;
		}

	}

	
	private void constructWaypointForStack
		(@NotNull  YardStack inStack, @NotNull StackBlock inParentBlock, QueueServerClass inPreferredTransferType) {
		// Stacks get a typed waypoint only inside a transfer zone block that some TZA references.
		if (inParentBlock.isTransferZoneBlock()) {
			List<TransferZoneAssociation> tzas = TransferZoneAssociation.findAllTransferZoneAssociationsReferencingBin(inParentBlock);
			if (tzas.isEmpty()) {
				setFieldsForUndefinedWaypoint(inStack.getAbnName());
			} else {
				// When several TZAs reference the block, only the first one returned is used.
				setFieldsFromTZA(tzas.get(0));
				reviseWaypointType();
				setTransferTypeFromStackStatus(inStack.getAbnGkey());
				// Here the preferred type comes after the stack status, so it can only replace a
				// type that reviseTransferType reports as undefined.
				reviseTransferType(inPreferredTransferType);
				if (AhtWaypointTypeEnum.QUAY_TP.equals(_agvWaypointType)) {
					_parentName = inStack.getAbnParentBin().getAbnName();
				}
			}
		} else {
			setFieldsForUndefinedWaypoint(inStack.getAbnName());
		}
	}

	private void constructWaypointForSection
		(@NotNull YardSection inSection, @NotNull StackBlock inParentBlock, QueueServerClass inPrefServerClass ) {
		if (inParentBlock.isTransferZoneBlock() ) {
			List<TransferZoneAssociation> tzas = TransferZoneAssociation.findAllTransferZoneAssociationsReferencingBin(inParentBlock);
			if (tzas.isEmpty()) {
				setFieldsForUndefinedWaypoint(inSection.getAbnName());
			} else {
				setFieldsFromTZA(tzas.get(0));
				reviseTransferType(inPrefServerClass);
				// The section index is recorded only when a TZA was found.
				_sectionIndex = inSection.getAsnRowIndex();
			}
		} else {
			setFieldsForUndefinedWaypoint(inSection.getAbnName());
		}
	}

	private void constructWaypointForBlock(@NotNull Long inBlockGkey, String inBlockName, QueueServerClass inPrefServerClass, boolean inIsTransferZoneBlock) {
		if (inIsTransferZoneBlock) {
			// Blocks are matched by TZAs whose transfer zone bin is this gkey. Stacks and sections
			// instead use TZAs that reference the parent block.
			List<TransferZoneAssociation> tzas = TransferZoneAssociation.findAllTZAssociationsForTransferZoneBin(inBlockGkey);
			if (tzas.isEmpty()) {
				setFieldsForUndefinedWaypoint(inBlockName);
			} else {
				setFieldsFromTZA(tzas.get(0));
				reviseTransferType(inPrefServerClass);
			}
		} else {
			setFieldsForUndefinedWaypoint(inBlockName);
		}
	}

	/**
	 * Quay buffers skip any TZA lookup, and _transferType is not set here.
	 */
	private void constructQuayBufferWaypoint(@NotNull AbstractBin inBin) {
		if(AbstractBin.isBinInstanceOf(inBin, YardSection.class)){
			_sectionIndex = ((YardSection) HibernateApi.getInstance().downcast(inBin, YardSection.class)).getAsnRowIndex();
		}
		_agvWaypointType = AhtWaypointTypeEnum.QC_BUFFER;
		_transferLocationEnum = TransferLocationEnum.NONE;
		_zoneLocationGroupType = ZoneLocationGroupType.PARALLEL;
	}

	/**
	 * A quay waypoint with no preference is forced to undefined, even if the TZA gave a single
	 * type. Otherwise a preference only fills an undefined type. Example: a TZA supporting only
	 * sync keeps sync even when async is preferred.
	 */
	private void reviseTransferType(@Nullable QueueServerClass inPreferTransferType) {
		if(isQuayWaypoint() && inPreferTransferType == null){
			_transferType = QueueServerClass.getUndefinedTransferTypeRequest();   //a quay WP without a preferred transfer type stays undefined
		}else if(inPreferTransferType != null && !inPreferTransferType.isUndefined() && _transferType.isUndefined()){
			_transferType = inPreferTransferType;
		}
	}

	/**
	 * Maps each TZ type to its TP counterpart and leaves other types unchanged; only the stack
	 * paths call it.
	 */
	private void reviseWaypointType(){
		if(AhtWaypointTypeEnum.YARD_TZ.equals(_agvWaypointType)){
			_agvWaypointType = AhtWaypointTypeEnum.YARD_TP;
		} else if(AhtWaypointTypeEnum.RAIL_TZ.equals(_agvWaypointType)){
			_agvWaypointType = AhtWaypointTypeEnum.RAIL_TP;
		} else if(AhtWaypointTypeEnum.QUAY_TZ.equals(_agvWaypointType)){
			_agvWaypointType = AhtWaypointTypeEnum.QUAY_TP;
		}
	}

	private boolean isQuayWaypoint(){
		// QUAY_CRANE counts as a quay waypoint too, although none of the construction paths here
		// assign it.
		return AhtWaypointTypeEnum.QUAY_CRANE.equals(_agvWaypointType) || AhtWaypointTypeEnum.QUAY_TZ.equals(_agvWaypointType) || AhtWaypointTypeEnum.QUAY_TP.equals(_agvWaypointType);
	}

	public String getParentName(){
		return _parentName;
	}

	@Override
	public Class<? extends Entity> getRelatedEntityClass() {
		return AbstractBin.class;
	}

	@Nullable
	@Override
	public Serializable getRelatedEntityPrimaryKey() {
		// TZ waypoints point at their own bin and TP waypoints at their block. Any other type
		// returns null, which getEcAlarmCheKey then uses as the lookup key.
		if(isTZWaypoint()){
			return getGkey();
		} else if (isTPWaypoint()){
			return getBlockKey();
		} else {
			return null;
		}
	}

	@Nullable
	@Override
	public Serializable getEcAlarmCheKey() {
		// Any exception during the lookup is logged with the waypoint name and turned into a null
		// result.
		try {
			IArgoControlManager manager = (IArgoControlManager) Roastery.getBean("controlManager");
			AbstractBin bin = (AbstractBin) HibernateApi.getInstance().get(AbstractBin.class, getRelatedEntityPrimaryKey());
			// When several CHEs have zones in the block, the first one listed is taken.
			List<Che> ches = manager.getChesWithZonesInBlock(bin, null);
			if (ches.isEmpty()) {
				return null;
			}
			return ches.get(0).getPrimaryKey();
		} catch (Exception e) {
			LOGGER.error("Failed to find che key for AHT Scheduler quarantine of the TZ:  " + getNameKey());
		}
		return null;
	}

	@Override
	public String getQuarantineDescription() {
		return getNameKey();
	}

	/**
	 * Returns the graph vertex GKEY that the given waypoint corresponds to, or null if there isn't one
	 */
	@Override
	public Serializable getEgressVertexGkey() {
		// The key is cached in the inherited field. It first asks getVertexForBin with false and
		// falls back to true; if both return null, nothing is cached and the next call queries
		// again.
		if(_egressVertexGkey == null) {
			IYardManager yardManager = (IYardManager) Roastery.getBean("yardManager");
			GraphVertex vertex = yardManager.getVertexForBin(getBin(), false);
			if(vertex == null) {
				LOGGER.warn("Could not get egress vertex for AGV waypoint[" + getNameKey() + "], " +
						"trying to substitute with an ingress waypoint...");
				vertex = yardManager.getVertexForBin(getBin(), true);
				if(vertex == null) {
					LOGGER.error("Could not get neither ingress or egress vertex for AGV waypoint: " + getNameKey());
				}
			}
			if(vertex != null) {
				_egressVertexGkey = vertex.getPrimaryKey();
			}
		}
		return _egressVertexGkey;
	}

	@Override
	public Serializable getIngressVertexGkey() {
		// Mirrors getEgressVertexGkey: it asks with true first and falls back to false, caching
		// only a found vertex.
		if(_ingressVertexGkey == null) {
			IYardManager yardManager = (IYardManager) Roastery.getBean("yardManager");
			GraphVertex vertex = yardManager.getVertexForBin(getBin(), true);
			if(vertex == null) {
				LOGGER.warn("Could not get ingress vertex for AGV waypoint[" + getNameKey() + "], " +
						"trying to substitute with an egress waypoint...");
				vertex = yardManager.getVertexForBin(getBin(), false);
				if(vertex == null) {
					LOGGER.error("Could not get neither ingress or egress vertex for AGV waypoint: " + getNameKey());
				}
			}
			if(vertex != null) {
				_ingressVertexGkey = vertex.getPrimaryKey();
			}
		}
		return _ingressVertexGkey;
	}

	/**
	 * Unchecked cast: the caller's target type must accept an AbstractBin, or the assignment
	 * throws ClassCastException.
	 */
	public <T> T getEndpoint() {
		return (T) getBin();
	}

	public AbstractBin getBin() {
		// Nothing is cached, so each call goes back to HibernateApi for the bin.
		return (AbstractBin) HibernateApi.getInstance().get(AbstractBin.class, getGkey());
	}

	public String getEciName() {
		return _eciName;
	}

	public void setEciName(String inEciName) {
		this._eciName = inEciName;
	}

	public  boolean isTPWaypoint(){
		return AhtWaypointTypeEnum.YARD_TP.equals(_agvWaypointType) || AhtWaypointTypeEnum.RAIL_TP.equals(_agvWaypointType)
				|| AhtWaypointTypeEnum.QUAY_TP.equals(_agvWaypointType);
	}

	public boolean isTZWaypoint(){
		return AhtWaypointTypeEnum.YARD_TZ.equals(_agvWaypointType) || AhtWaypointTypeEnum.RAIL_TZ.equals(_agvWaypointType)
				|| AhtWaypointTypeEnum.QUAY_TZ.equals(_agvWaypointType);
	}

	private void setFieldsForUndefinedWaypoint(String inBinName) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Creating an AGV waypoint for the undefined location: " + inBinName);

		}
		// Overwrites all four classification fields, discarding whatever setFieldsFromTZA had
		// already set.
		_agvWaypointType = AhtWaypointTypeEnum.UNDEFINED;
		_transferLocationEnum = TransferLocationEnum.NONE;
		_zoneLocationGroupType = ZoneLocationGroupType.UNSPECIFIED;
		_transferType = QueueServerClass.getUndefinedTransferTypeRequest();
	}

	/**
	 * Changes only the zone group type to WATERSIDE; waypoint type, transfer location and transfer
	 * type stay as they were.
	 */
	public void setFieldsForUndefinedWatersideWaypoint(AbstractBin inBin) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Creating an AGV waypoint for the undefined location: " + inBin.getAbnName());
		}
		_zoneLocationGroupType = ZoneLocationGroupType.WATERSIDE;
	}
	
	private void setTransferTypeFromStackStatus(@NotNull Long inStackGkey) {
		boolean isAsync;
		String stackStatusString = AgvModelHelper.getStackStatusString(inStackGkey);
		//When the stack status string is not defined the transfer type is considered ASYNC
		isAsync = stackStatusString == null || StackStatusUtils.isTpTransferTypeAsync(stackStatusString);
		if (isAsync) {
			_transferType = QueueServerClass.getAsynchronousTransferType();
		} else {
			_transferType =  QueueServerClass.getSynchronousTransferType();
		}
	}

	private void setFieldsFromTZA(@NotNull TransferZoneAssociation inTZA) {
		try {
			// The stowage bin decides the waypoint type, while the transfer zone bin only supplies
			// the name for undefined cases.
			AbstractBin block = inTZA.getTzaStowageBin();
			_transferLocationEnum = ArgoYardUtils.convertToTransferLocationEnum(inTZA.getTzaLocation());
			_zoneLocationGroupType = AgvModelHelper.getTZPositionType(inTZA);
			Collection<QueueServerClass> supportedTTs = AgvModelHelper.getSupportedSpecifiedTransferTypes(inTZA);
			// More than one supported type gives undefined, and exactly one gives that type. An
			// empty collection makes next() throw NoSuchElementException, which the catch below
			// turns into an undefined waypoint.
			if (supportedTTs.size() > 1){
				_transferType = QueueServerClass.getUndefinedTransferTypeRequest();
			}
			else {
				_transferType = supportedTTs.iterator().next();
			}

			// A TrackPlan stowage bin always means a rail TZ with cantilever grouping, overriding
			// the zone type read above.
			if (AbstractBin.isBinInstanceOf(block, TrackPlan.class)) {
				_agvWaypointType = AhtWaypointTypeEnum.RAIL_TZ;
				_zoneLocationGroupType = ZoneLocationGroupType.CANTILEVER;
			} else if (AbstractBin.isBinInstanceOf(block, AbstractYardBlock.class)) {
				AbstractYardBlock stowageBlock = (AbstractYardBlock) HibernateApi.getInstance().downcast(block, AbstractYardBlock.class);
				// ASC, forklift and transtainer blocks are all yard transfer zones.
				if ( YardBlockTypeEnum.ASC.equals(stowageBlock.getAyblkBlockType()) ||
						YardBlockTypeEnum.FORKLIFT.equals(stowageBlock.getAyblkBlockType()) ||
						YardBlockTypeEnum.TRANSTAINER.equals(stowageBlock.getAyblkBlockType()) ){
					_agvWaypointType = AhtWaypointTypeEnum.YARD_TZ;
				}else if(YardBlockTypeEnum.RAIL.equals(stowageBlock.getAyblkBlockType())){
					_agvWaypointType = AhtWaypointTypeEnum.RAIL_TZ;
					_zoneLocationGroupType = ZoneLocationGroupType.CANTILEVER;
				}else if (inTZA.isAssociatedToXrayBlock() || inTZA.isAssociatedToMaintenanceBlock() || inTZA.isAssociatedToRechargeBlock()) {
					_agvWaypointType = AhtWaypointTypeEnum.YARD_TZ;
				}
				else if (getYardUtils().isBlockQuayCraneTransferZone(inTZA.getTzaTransferZoneBin())) {
					// The quay check comes last and forces the transfer type to undefined,
					// overriding the supported-type choice made above.
					_agvWaypointType = AhtWaypointTypeEnum.QUAY_TZ;
					_transferType = QueueServerClass.getUndefinedTransferTypeRequest();   //Need to do after translation from TransferLocationEnum and WaypointGpType.
				} else {
					// An unrecognised stowage block resets everything, including the transfer
					// location and zone type computed earlier in this method.
					setFieldsForUndefinedWaypoint(inTZA.getTzaTransferZoneBin().getAbnName());
				}
			} else {
				setFieldsForUndefinedWaypoint(inTZA.getTzaTransferZoneBin().getAbnName());
			}
		} catch (Exception e) {
			LOGGER.error("setFieldsFromTZA: An exception was thrown " + e.getMessage());
			// The catch logs only the exception message, then builds an undefined waypoint named
			// after the transfer zone bin.
			setFieldsForUndefinedWaypoint(inTZA.getTzaTransferZoneBin().getAbnName());
		}
	}

	/**
	 * Returns waypoint name to use for the given coordinate system.
	 */
	@Nullable
	@Override
	protected String getNameForCoordSystem(@NotNull IDriveDataProvider inProvider) {
		if (inProvider instanceof ExcelBackedDriveDataProvider) {
			// Only YARD_TZ and YARD_TP waypoints are renamed for an Excel provider; every other
			// type keeps _nameKey.
			boolean isASCWaypoint = AhtWaypointTypeEnum.YARD_TZ.equals(getAgvWaypointType()) || AhtWaypointTypeEnum.YARD_TP.equals(getAgvWaypointType());
			if (!isASCWaypoint) {
				return _nameKey;
			}

			// The first "WS" plus an optional single digit becomes "-WS". For example, "S2WS"
			// becomes "S2-WS" and "S1WS1" becomes "S1-WS".
			String newName = _nameKey.replaceFirst("WS([0-9])?", "-WS"); //"S1WS1" --> "S1-WS"
			return newName;
		} else if(inProvider instanceof BinBackedDriveDataProvider && (isTPWaypoint() || isTZWaypoint())){
			//Use the block name for transfer point and transfer zone waypoints.
			return _parentName;
		} else {
			// When no block ancestor was found, _parentName is null and the BinBacked branch above
			// returns null.
			return _nameKey;
		}
	}

	private static IArgoYardUtils getYardUtils() {
		// The bean is fetched from Roastery on every call, not held in a field.
		return (IArgoYardUtils) Roastery.getBean("argoYardUtils");
	}

	public Long getSectionIndex(){
		return _sectionIndex;
	}

	@Nullable
	public Serializable getBlockKey(){
		return _blockKey;
	}

	private static final Logger LOGGER = LogManager.getLogger(BinBackedAhtWaypoint.class);
}
