package com.talbero.control.portal.optimization.asc.reader;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.Yard;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.snapshot.layout.BasicAscBlock;
import com.talbero.control.portal.optimization.asc.snapshot.layout.BasicAscBlockAxis;
import com.talbero.control.portal.optimization.asc.snapshot.layout.BasicAscLayout;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlock;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscLayout;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscTransferWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.control.business.asc.reader.AscBinModelCoordinateTransform;
import com.talbero.control.portal.optimization.asc.util.AscBinModelWaypointFactory;
import com.talbero.control.portal.optimization.asc.util.BasicAscBlockCache;
import com.talbero.control.portal.optimization.asc.util.BasicStackStatusProvider;
import com.talbero.control.portal.optimization.asc.util.IAscBlockCache;
import com.talbero.control.portal.optimization.asc.util.IStackStatusProvider;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardStack;

import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Builds the block cache, the layout, the stack status provider and the waypoint factory, then the
 * transfer zone and bay waypoints. The cache, provider and factory are also stored in the context
 * under "ASC_BLOCK_CACHE", "STACK_STATUS_PROVIDER" and "WAYPOINT_FACTORY".
 */
public class AscLayoutComponent extends AbstractAscModelReaderComponent {
  @Override
  protected void beforeProcess(final IAscModelReaderContext inContext) {
    super.beforeProcess(inContext);
    // Both properties are cast without a check, so a value of another type fails here with
    // ClassCastException. The bay waypoint step calls a method on the main stowage block, so that
    // property must be set before doRun.
    _mainStowageBlock = (StackBlock) inContext.getOptionalProperty(
        "MAIN_STOWAGE_BLOCK");
    _yard = (Yard) inContext.getOptionalProperty("YARD_ENTITY");
    _waypoints = inContext.getModel().getWaypoints();
  }

  @Override
  protected void doRun(final IAscModelReaderContext inContext) {
    // Order matters. The layout and status provider read the block cache, and the factory needs
    // the cache's transform and the layout. The transfer zone waypoints need the factory, layout
    // and status provider, and the bay waypoints need the factory and layout.
    createBlockCache();
    createLayout();
    createStackStatusProvider();
    createWaypointFactory();
    createTransferZoneWaypoints();
    createStackBlockBayWaypoints();
  }

  //
  // ------------------------------------------------------------ Logging
  //
  @Override
  protected Logger getLogger() { return LOGGER; }
  private static final Logger LOGGER = Logger.getLogger(AscLayoutComponent.class);

  //
  // ------------------------------------------------------------ Block Cache
  //
  /**
   * Create the block cache. A block cache makes it so we don't have to repeatedly find the yard stacks
   * in each block over and over. The cache is also stored in the context under "ASC_BLOCK_CACHE".
   */
  protected void createBlockCache() {
    markTime();
    _blockCache = new BasicAscBlockCache(_yard, _mainStowageBlock);
    getContext().setOptionalProperty("ASC_BLOCK_CACHE", _blockCache);
    reportTime(Level.DEBUG, "created asc block cache");
  }
  private IAscBlockCache _blockCache;

  //
  // ------------------------------------------------------------ Layout
  //
  /**
   * Create the layout in the model. This creates the ASC blocks of the layout, one for each block in the
   * block cache.
   */
  protected void createLayout() {
    BasicAscLayout layout = new BasicAscLayout();
    getContext().getModel().setLayout(layout);
    _layout = layout;

    for(StackBlock b : _blockCache.getAllBlocks()) {
      layout.addBlock(convertBlock(b, _blockCache.getTzBlockAssociation(b)));
    }
  }
  private IAscLayout _layout;

  /**
   * Converts a StackBlock to an IAscBlock.
   * Inputs cannot be null.
   *
   * @param inStackBlock Block to be converted
   * @param inTzAssociation TZ association of this block. Must be non-null.
   * @return Converted ASC block.
   */
  public static IAscBlock convertBlock(@NotNull StackBlock inStackBlock, @NotNull TZBlockAssociationEnum inTzAssociation) {
    // Each bound is narrowed to int by the cast. Rows, columns and tiers become the first, second
    // and third axes of the ASC block.
    int firstRow = (int) inStackBlock.getMinRow();
    int lastRow = (int) inStackBlock.getMaxRow();
    int firstCol = (int) inStackBlock.getMinColumn();
    int lastCol = (int) inStackBlock.getMaxColumn();
    int firstTier = (int) inStackBlock.getMinTier();
    int lastTier = (int) inStackBlock.getMaxTier();
    String blockName = inStackBlock.getBlockName();
    BasicAscBlock convertedBlock = new BasicAscBlock(blockName, inTzAssociation,
                                          new BasicAscBlockAxis(firstRow, lastRow),
                                          new BasicAscBlockAxis(firstCol, lastCol),
                                          new BasicAscBlockAxis(firstTier, lastTier));

    // The guard avoids building the message string when trace logging is off.
    if ( LOGGER.isTraceEnabled() ) {
      LOGGER.trace("created block " + convertedBlock);
    }

    return convertedBlock;
  }

  //
  // ------------------------------------------------------------ Transfer Zone Waypoints
  //
  /**
   * Create our transfer zone waypoints, one for each yard stack of each transfer zone block. They are
   * populated with the move kinds allowed and the stack status, and added to their converted block.
   */
  protected  void createTransferZoneWaypoints() {
    markTime();

    for(StackBlock tzStackBlock : _blockCache.getTransferZoneBlocks()) {
      // Blocks are looked up by name, so the name must match the one convertBlock gave the block
      // in createLayout.
      IAscBlock convertedBlock = _layout.getBlock(tzStackBlock.getBlockName());
      for (YardStack myStack : _blockCache.getYardStacksInBlock(tzStackBlock)) {
        // The cast requires the factory to return a transfer waypoint for a transfer zone stack.
        // Bay waypoints pass the same second argument, 1.
        IAscTransferWaypoint tzWaypoint = (IAscTransferWaypoint) _waypointFactory.createWaypointForBin(myStack, 1);

        // Both lookups use _stackStatusProvider, so createStackStatusProvider must have run first.
        findMoveKindAllowed(myStack, tzWaypoint);
        findStackStatus(myStack, tzWaypoint);

        convertedBlock.addTransferZoneWaypoint(tzWaypoint);
      }
    }

    reportTime(Level.DEBUG, "created transfer zone waypoints");
  }

  //
  // ------------------------------------------------------------ Stack Block Bay Waypoints
  //
  /**
   * Create our bay waypoints. The bay waypoints are created only for the main stowage block and not the tz
   * blocks, one for each of its ABM_SECTION descendant bins.
   */
  protected void createStackBlockBayWaypoints() {
    markTime();

    // Every bay waypoint goes to the layout's stowage block. Transfer zone blocks never get any.
    IAscBlock stowBlock = _layout.getStowageBlock();

    // Identify the bay bins (for ASC their type will be ABM_SECTION). This could be in the AscBlockCache
    // as well.
    final List<AbstractBin> descendantSections =
        _mainStowageBlock.findDescendantsOfBinType(BinType.findBinType("ABM_SECTION"));

    // We need each of the ABM sections, then convert them to waypoints
    for(AbstractBin section : descendantSections) {
      IAscWaypoint newWaypoint = _waypointFactory.createWaypointForBin(section, 1);
      LOGGER.trace("Adding bay waypoint for bay " + newWaypoint.getCoordinates().getBayIndex() + " at " + newWaypoint.getCoordinates().getBayCoord());
      stowBlock.addBayWaypoint(newWaypoint);
    }

    reportTime(Level.DEBUG, "created stack block bay waypoints");
  }

  //
  // ------------------------------------------------------------ Stack Status
  //
  /**
   * Create our StackStatusProvider. This will be used to see if moves are allowed into the TZ/blocks.
   */
  protected void createStackStatusProvider() {
    markTime();
    _stackStatusProvider = new BasicStackStatusProvider(_blockCache);
    getContext().setOptionalProperty("STACK_STATUS_PROVIDER", _stackStatusProvider);
    reportTime(Level.DEBUG, "created stack status provider");
  }
  private IStackStatusProvider _stackStatusProvider;

  /**
   * This method gets the move kinds that are allowed in the tz given and adds them to the waypoint passed in.
   */
  protected void findMoveKindAllowed(final AbstractBin inBin, final IAscTransferWaypoint inWaypoint) {
    // Every move kind is tested, and only those the provider allows are added. If none is allowed,
    // the waypoint gets no move kinds.
    for (final Object o : WiMoveKindEnum.getEnumList()) {
      final WiMoveKindEnum e = (WiMoveKindEnum) o;
      if (_stackStatusProvider.isMoveKindAllowed(inBin, e)) {
        inWaypoint.addMoveKindAllowed(e);
      }
    }
  }

  /**
   * This method gets the stack status for our given bin and adds it to the waypoint given.
   */
  protected void findStackStatus(final AbstractBin inBin, final IAscTransferWaypoint inWaypoint) {
    // Status is looked up by the bin's gkey, not by the bin itself.
    String status = _stackStatusProvider.getStackStatus(inBin.getAbnGkey());
    inWaypoint.setStackStatus(status);
  }

  //
  // ------------------------------------------------------------ Waypoint Creation
  //
  /**
   * Create our AscBinModelWaypointFactory. this will be used to create all of our ASC waypoints.
   */
  protected void createWaypointFactory() {
    markTime();
    final AscBinModelCoordinateTransform transform = _blockCache.getCoordinateTransform();
    // The factory receives the model's waypoint set and the layout, so createLayout must run
    // before this.
    _waypointFactory = new AscBinModelWaypointFactory(transform, _waypoints, _layout);
    getContext().setOptionalProperty("WAYPOINT_FACTORY", _waypointFactory);
    reportTime(Level.DEBUG, "created waypoint factory");
  }

  //
  // ------------------------------------------------------------ Internal Data
  //
  private StackBlock _mainStowageBlock;

  private IndexSet<IAscWaypoint> _waypoints;

  private Yard _yard;

  private AscBinModelWaypointFactory _waypointFactory;
}
