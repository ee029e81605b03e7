/*
 * Builds the ASC layout and its waypoints from the yard's stack blocks, in a fixed order of steps.
 * beforeProcess takes the main stowage block, the yard and the model's waypoint set from the
 * context. doRun then creates the coordinate transform, the block cache, the layout and the stack
 * status provider, each step using objects made by earlier steps. The block cache, stack status
 * provider and waypoint factory are also stored on the context as optional properties. The last
 * steps use the waypoint factory to add transfer zone, bay and block-end waypoints.
 */
package com.talbero.control.business.asc.reader;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.Yard;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.snapshot.layout.BasicAscBlock;
import com.talbero.control.portal.optimization.asc.snapshot.layout.BasicAscBlockAxis;
import com.talbero.control.portal.optimization.asc.snapshot.layout.BasicAscLayout;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlock;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscLayout;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscTransferWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardStack;

import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class AscLayoutComponent extends AbstractAscModelReaderComponent {

	/**
	 * Reads the main stowage block and the yard from context properties and keeps the model's
	 * waypoint set; every step of doRun reads these fields.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void beforeProcess(IAscModelReaderContext inContext) {
		super.beforeProcess(inContext);
		_hapi = HibernateApi.getInstance();
		_mainStowageBlock = (StackBlock) inContext.getOptionalProperty("MAIN_STOWAGE_BLOCK");
		_yard = (Yard) inContext.getOptionalProperty("YARD_ENTITY");
		_waypoints = inContext.getModel().getWaypoints();
	}

	/**
	 * Order matters: the block cache feeds the layout; the transform and cache feed the status
	 * provider; the layout feeds the factory; and waypoint creation needs both the factory and the
	 * provider.
	 */
	@Override
	protected void doRun(IAscModelReaderContext inContext) {
		createCoordinateTransform();
		createBlockCache();
		createLayout();
		checkTzBlockAssociation();
		createStackStatusProvider();
		createWaypointFactory();
		createTransferZoneWaypoints();
		createStackBlockBayWaypoints();
		createWaypointsAtBothEndsOfBlock();
	}

	protected void createCoordinateTransform() {
		markTime();
		_coordinateTransform = AscSchedulerUtils.createCoordinateTransformForStackBlock(_mainStowageBlock);
		reportTime(Level.TRACE, "created coordinate transform: " + _coordinateTransform);
	}

	/**
	 * The cache is stored under "ASC_BLOCK_CACHE" so other code holding the context can reuse it.
	 */
	protected void createBlockCache() {
		markTime();
		_blockCache = new BasicAscBlockCache(_yard, _mainStowageBlock, _hapi).initAllStackBlocks();
		getContext().setOptionalProperty("ASC_BLOCK_CACHE", _blockCache);
		reportTime(Level.TRACE, "created asc block cache");
	}

	/**
	 * The layout is attached to the model before it is filled; each block takes its transfer zone
	 * association from the cache.
	 */
	protected void createLayout() {
		BasicAscLayout layout = new BasicAscLayout();
		getContext().getModel().setLayout(layout);
		_layout = layout;

		for (StackBlock b : _blockCache.getAllBlocks()) {
			layout.addBlock(convertBlock(b, _blockCache.getTzBlockAssociation(b)));
		}
	}

	/**
	 * The main stowage block is skipped by name; any other block whose association is NONE
	 * triggers fail.
	 */
	protected void checkTzBlockAssociation() {
		String mainStowageBlockName = _mainStowageBlock.getBlockName();
		for (IAscBlock b : _layout.getBlocks()) {
			if (b.getBlockName().equals(mainStowageBlockName)) {
				continue;
			}
			if (TZBlockAssociationEnum.NONE.equals(b.getTzAssociation())) {
				fail("transfer zone requires a valid TZBlockAssociation: " + b);
			}
		}
	}

	/**
	 * Generates a {@link IAscBlock} based on the dimensions of a {@link StackBlock}.
	 *
	 * @param inStackBlock     source block
	 * @param inTzAssociation  tz association
	 * @return block
	 */
	@NotNull
	public static IAscBlock convertBlock(@NotNull StackBlock inStackBlock, @NotNull TZBlockAssociationEnum inTzAssociation) {
		// Min and max values are cast to int, which drops any fractional part; each axis runs from
		// first to last inclusive.
		int firstRow = (int)inStackBlock.getMinRow();
		int lastRow = (int)inStackBlock.getMaxRow();
		int firstCol = (int)inStackBlock.getMinColumn();
		int lastCol = (int)inStackBlock.getMaxColumn();
		int firstTier = (int)inStackBlock.getMinTier();
		int lastTier = (int)inStackBlock.getMaxTier();
		String blockName = inStackBlock.getBlockName();
		boolean isWheeledBlock = inStackBlock.isWheeledBlock();
		BasicAscBlock convertedBlock = new BasicAscBlock(
				blockName,
				inTzAssociation,
				new BasicAscBlockAxis(firstRow, lastRow),
				new BasicAscBlockAxis(firstCol, lastCol),
				new BasicAscBlockAxis(firstTier, lastTier),
				isWheeledBlock
		);

		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("created block " + convertedBlock);
		}

		return convertedBlock;
	}

	/**
	 * For every stack of every transfer zone block, makes a waypoint, records its allowed move
	 * kinds and stack status, and attaches it to the matching layout block.
	 */
	protected void createTransferZoneWaypoints() {
		markTime();

		for (StackBlock tzStackBlock : _blockCache.getTransferZoneBlocks()) {
			// Lookup is by block name, so the block must already have been added by createLayout.
			IAscBlock convertedBlock = _layout.getBlock(tzStackBlock.getBlockName());
			for (YardStack myStack : _blockCache.getYardStacksInBlock(tzStackBlock)) {
				// The factory result is cast to IAscTransferWaypoint, so it must return a transfer
				// waypoint for a yard stack.
				IAscTransferWaypoint tzWaypoint = (IAscTransferWaypoint)_waypointFactory.createWaypointForBin(
						myStack,
						1
				);

				findMoveKindAllowed(myStack, tzWaypoint);

				findStackStatus(myStack, tzWaypoint);

				convertedBlock.addTransferZoneWaypoint(tzWaypoint);
			}
		}

		reportTime(Level.TRACE, "created transfer zone waypoints");
	}

	/**
	 * Each descendant bin of type "ABM_SECTION" under the main stowage block becomes a bay
	 * waypoint on the layout's stowage block.
	 */
	protected void createStackBlockBayWaypoints() {
		markTime();

		IAscBlock stowBlock = _layout.getStowageBlock();
		List<AbstractBin> descendantSections = _mainStowageBlock.findDescendantsOfBinType(
				BinType.findBinType("ABM_SECTION"));
		for (AbstractBin section : descendantSections) {
			IAscWaypoint newWaypoint = _waypointFactory.createWaypointForBin(section, 1);
			LOGGER.trace("Adding bay waypoint for bay " + newWaypoint.getCoordinates().getBayIndex() + " at " +
					newWaypoint.getCoordinates().getBayCoord());
			stowBlock.addBayWaypoint(newWaypoint);
		}

		reportTime(Level.TRACE, "created stack block bay waypoints");
	}

	protected void createStackStatusProvider() {
		markTime();
		_stackStatusProvider = new BasicStackStatusProvider(_blockCache, _coordinateTransform);
		getContext().setOptionalProperty("STACK_STATUS_PROVIDER", _stackStatusProvider);
		reportTime(Level.TRACE, "created stack status provider");
	}

	/**
	 * Tests every WiMoveKindEnum value against the status provider and adds only the allowed ones,
	 * so a bin that allows none gets no move kinds.
	 */
	protected void findMoveKindAllowed(AbstractBin inBin, IAscTransferWaypoint inWaypoint) {
		for (Object o : WiMoveKindEnum.getEnumList()) {
			WiMoveKindEnum e = (WiMoveKindEnum)o;
			if (_stackStatusProvider.isMoveKindAllowed(inBin, e)) {
				inWaypoint.addMoveKindAllowed(e);
			}
		}
	}

	/**
	 * The status is looked up by the bin's gkey, not by the bin object.
	 */
	protected void findStackStatus(final AbstractBin inBin, final IAscTransferWaypoint inWaypoint) {
		String status = _stackStatusProvider.getStackStatus(inBin.getAbnGkey());
		inWaypoint.setStackStatus(status);
	}

	protected void createWaypointFactory() {
		markTime();
		_waypointFactory = new AscBinModelWaypointFactory(_coordinateTransform, _waypoints, _layout);
		getContext().setOptionalProperty("WAYPOINT_FACTORY", _waypointFactory);
		reportTime(Level.TRACE, "created waypoint factory");
	}

	/**
	 * Finds a valid yard stack at the ROWLOW end and one at the ROWHIGH end of the stowage block
	 * and creates a waypoint for each.
	 */
	protected void createWaypointsAtBothEndsOfBlock() {
		IAscBlock mainStowageBlock = _layout.getStowageBlock();

		YardStack rowLowYardStack =
				findValidYardStack(mainStowageBlock, TZBlockAssociationEnum.ROWLOW);
		YardStack rowHighYardStack =
				findValidYardStack(mainStowageBlock, TZBlockAssociationEnum.ROWHIGH);

		// The returned waypoints are not kept here; the factory was built with the model's
		// waypoint set.
		_waypointFactory.createWaypointForBin(rowLowYardStack, 1);
		_waypointFactory.createWaypointForBin(rowHighYardStack, 1);
	}

	@NotNull
	@Override
	protected Logger getLogger() {
		return LOGGER;
	}

	private StackBlock _mainStowageBlock;
	/**
	 * The model's waypoint set, handed to the waypoint factory.
	 */
	private IndexSet<IAscWaypoint> _waypoints;
	private IAscLayout _layout;
	private Yard _yard;
	private IAscBlockCache _blockCache;
	private AscBinModelWaypointFactory _waypointFactory;
	private IStackStatusProvider _stackStatusProvider;
	private HibernateApi _hapi;
	private AscBinModelCoordinateTransform _coordinateTransform;
	private static final Logger LOGGER = Logger.getLogger(AscLayoutComponent.class);
}
