package com.talbero.control.business.rtg.reader;

import com.talbero.argo.business.json.JsonResource;
import com.talbero.argo.business.json.JsonResourceManagerPea;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.harness.SingleWiRtgMixin;
import com.talbero.control.business.rtg.ordering.Extent;
import com.talbero.control.business.rtg.ordering.OrderedCrane;
import com.talbero.control.business.rtg.ordering.PersistentCraneOrdering;
import com.talbero.control.business.rtg.ordering.UncertainCrane;
import com.talbero.control.business.rtg.reader.context.BasicRtgDataProviderContext;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.control.portal.optimization.rtg.config.RtgSequencerTestConfigProvider;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.context.BeanFactoryKeyEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.layout.IBinCoordinateProvider;
import com.talbero.yard.business.layout.IBlock;
import com.talbero.yard.business.layout.ICoordinate;
import com.talbero.yard.testharness.YardModel;
import com.vividsolutions.jts.geom.util.AffineTransformation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static com.talbero.control.business.ControlTestUtils.findOrCreateWorkAssignment;
import static com.talbero.yard.testharness.YardModelFactory.smallTranstainerBlock;
import static org.easymock.EasyMock.anyObject;
import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.createMockBuilder;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.expectLastCall;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Tests that assume the persistent ordering is running.
 */
public class RtgPersistentCraneOrderingComponentSaTestSuite extends BaseN4Test implements SingleWiRtgMixin {


  /**
   * Tests that a single crane on the lane is stored in the persistent ordering
   */
  @Test
  public void testBuildPersistentOrderSingleCrane() {
    // The builder supplies the lane name that both the data-provider run and the later lookup of
    // the stored ordering use, so the same builder must serve for writing and reading.
    RtgModelBuilder modelBuilder = newBuilderForLaneA();

    // A single crane spans the whole lane and carries an available/unavailable time of now; that
    // Date is read back at the end to check the stored last-time-available value, so it must be
    // set before the model is written.
    IRtgCrane testCrane = modelBuilder.createCrane()
        .coveringEntireLane()
        .withProperty(RtgModelBuilder.CHE_TIME_AVAILABLE_UNAVAILABLE, new Date());
    // The model is written through the harness first; the run that follows is given only the lane
    // name, so it can reach this lane's cranes only through what was written.
    harness().writeModel(modelBuilder);
    runRtgSequencerDataProvider(modelBuilder.getLaneName());

    // Assertions run inside an opened session because the JSON resource manager is fetched as a
    // bean and the stored ordering is read through it.
    session().openAndRun(() -> {
      JsonResourceManagerPea resourceManager = (JsonResourceManagerPea) getBean(BeanFactoryKeyEnum.ROASTERY, "jsonResourceManager");
      // findByName returns an Optional, so get() throws and fails the test if the run stored no
      // ordering under the lane name; getPojoSafe().get() then yields the PersistentCraneOrdering
      // itself.
      PersistentCraneOrdering storedOrdering = resourceManager.findByName(PersistentCraneOrdering.class, modelBuilder.getLaneName()).get().getPojoSafe().get();

      // With one crane nothing can conflict, so it must land in the ordered list and the uncertain
      // list must stay empty.
      assertEquals(1L, storedOrdering.getOrderedCranes().size());
      assertTrue(storedOrdering.getUncertainCranes().isEmpty());

      OrderedCrane storedCrane = storedOrdering.getOrderedCranes().get(0);
      // The stored entry is tied back to the crane by its CHE gkey.
      assertEquals(testCrane.getCheGkey(), storedCrane.getCraneGkey());

      // The available time is compared as epoch milliseconds with a delta of 2, so a Date of 1000
      // ms passes for any stored value from 998 to 1002.
      assertEquals(((Date) testCrane.findResource(RtgModelBuilder.CHE_TIME_AVAILABLE_UNAVAILABLE)).getTime(),
          storedCrane.getLastTimeAvailable(), 2);
      // The time the crane entered the list must be recorded as well; its value is not checked.
      assertNotNull(storedCrane.getListInsertedTime());
    });
  }

  /**
   * Checks that createNewCraneOrdering sorts by position rather than by input order: the crane at
   * slot 10 is passed first but is expected second.
   */
  @Test
  public void testCreateNewLaneOrderingTwoCranes() {
    RtgModelBuilder modelBuilder = newBuilderForLaneA();

    IRtgCrane testCraneOne = modelBuilder.createCrane()
        .coveringEntireLane()
        .withProperty(RtgModelBuilder.CHE_TIME_AVAILABLE_UNAVAILABLE, new Date())
        .withLastKnownPosition(modelBuilder.coordinate("A1", 10, 1, 1));
    // Gkeys are set by hand so ordering entries can be matched to these cranes; 9000 goes to the
    // crane at slot 10 and 9001 to the crane at slot 1.
    testCraneOne.setCheGkey(9000L);

    IRtgCrane testCraneTwo = modelBuilder.createCrane()
        .coveringEntireLane()
        .withProperty(RtgModelBuilder.CHE_TIME_AVAILABLE_UNAVAILABLE, new Date())
        .withLastKnownPosition(modelBuilder.coordinate("A1", 1, 1, 1));
    testCraneTwo.setCheGkey(9001L);
    // Arrays.asList keeps the input order slot 10 then slot 1, the reverse of the expected result.
    List<IRtgCrane> testCranes = Arrays.asList(testCraneOne, testCraneTwo);

    // Fake X/Y values are applied only after every crane is created, so both last known positions
    // carry the coordinates that the ordering compares.
    modelBuilder.updateWithFakeXYCoordinates();

    // The context answers RTG_MODEL with the builder any number of times; once replayed, any other
    // call on it fails the test.
    IRtgDataProviderContext context = createMock(IRtgDataProviderContext.class);
    expect(context.getValue(IRtgDataProviderContext.RTG_MODEL)).andReturn(modelBuilder).anyTimes();
    replay(context);

    // Only the context is set on this plain instance, and createNewCraneOrdering completes with
    // that alone.
    RtgPersistentOrderingComponent component = new RtgPersistentOrderingComponent();
    component._context = context;
    // The returned ordering is a new object built from the given list; nothing is persisted by
    // this call in the test.
    PersistentCraneOrdering storedOrdering = component.createNewCraneOrdering(testCranes);

    assertEquals(2L, storedOrdering.getOrderedCranes().size());

    // Index 0 must hold 9001 (slot 1) and index 1 must hold 9000 (slot 10), so the list runs from
    // the lowest position upward.
    OrderedCrane storedCraneOne = storedOrdering.getOrderedCranes().get(0);
    assertEquals(testCraneTwo.getCheGkey(), storedCraneOne.getCraneGkey());

    OrderedCrane storedCraneTwo = storedOrdering.getOrderedCranes().get(1);
    assertEquals(testCraneOne.getCheGkey(), storedCraneTwo.getCraneGkey());

    verify(context);
  }


  /**
   * Tests that a single crane that is on the lane but is simply available will build the proper extent for it
   */
  @Test
  public void testBuildSimpleExtent() {
    // Builds an extent for one crane with no current move.
    RtgModelBuilder modelBuilder = newBuilderForLaneA();

    // The found-cranes map is keyed by gkey; buildExtents receives only its values.
    Map<Long, IRtgCrane> foundCranes = new HashMap<>();

    IRtgCrane testCraneOne = modelBuilder.createCrane()
        .coveringEntireLane()
        .withProperty(RtgModelBuilder.CHE_TIME_AVAILABLE_UNAVAILABLE, new Date())
        .withLastKnownPosition(modelBuilder.coordinate("A1", 1, 1, 1));
    testCraneOne.setCheGkey(9000L);
    foundCranes.put(testCraneOne.getCheGkey(), testCraneOne);

    modelBuilder.updateWithFakeXYCoordinates();

    RtgPersistentOrderingComponent component = new RtgPersistentOrderingComponent();
    // buildExtents runs on a plain instance with no context or coordinate provider, and leaves the
    // result on the crane itself under POSITION_EXTENT, which is where the assertions read it.
    component.buildExtents(foundCranes.values());

    Extent craneOneExtent = testCraneOne.getValue(IRtgCrane.POSITION_EXTENT);

    assertEquals(testCraneOne.getCheGkey(), craneOneExtent.getCheGkey());
    // Without a move the extent collapses to a point: low and high X both equal the last known X
    // exactly, as the delta of 0 demands.
    assertEquals(testCraneOne.getLastKnownPosition().getXCoord(), craneOneExtent.getLowXCoord(), 0);
    assertEquals(testCraneOne.getLastKnownPosition().getXCoord(), craneOneExtent.getHighXCoord(), 0);
    // Position and extent stay inside block A1, so the multiple-blocks flag must be false.
    assertFalse(craneOneExtent.getSpansMultipleBlocks());
  }


  /**
   * Tests that cranes, disconnected from their last known pos with a move, will build the move extent too.
   * <ul>
   *   <li>A move from slot 2 to 6</li>
   *   <li>A move from slot 7 to 9</li>
   *   <li>A move from slot 2 to 6 (on A2)</li>
   * </ul>
   */
  @Test
  public void testBuildMoveExtents() {
    // Three cranes each get a current move placed differently against their position, one case per
    // extent bound rule checked below.
    RtgModelBuilder modelBuilder = newBuilderForLaneA();

    Map<Long, IRtgCrane> foundCranes = new HashMap<>();

    IRtgCrane testCraneOne = modelBuilder.createCrane()
        .coveringEntireLane()
        .withProperty(RtgModelBuilder.CHE_TIME_AVAILABLE_UNAVAILABLE, new Date())
        .withLastKnownPosition(modelBuilder.coordinate("A1", 1, 1, 1));
    testCraneOne.setCheGkey(9000L);
    foundCranes.put(testCraneOne.getCheGkey(), testCraneOne);

    // Crane one stands at slot 1 and its move runs from slot 2 to 6, wholly above the crane; its
    // extent must stretch from the crane's own X up to the move's end X.
    IRtgMove testMoveOne = modelBuilder.createIntrastackMove()
        .from(modelBuilder.coordinate("A1", 2, 1, 1))
        .to(modelBuilder.coordinate("A1", 6, 1, 1))
        .asCurrentMoveForCrane(testCraneOne);

    // Crane two stands at slot 8, inside its own move from 7 to 9, so both bounds must come from
    // the move: low from its start, high from its end.
    IRtgCrane testCraneTwo = modelBuilder.createCrane()
        .coveringEntireLane()
        .withProperty(RtgModelBuilder.CHE_TIME_AVAILABLE_UNAVAILABLE, new Date())
        .withLastKnownPosition(modelBuilder.coordinate("A1", 8, 1, 1));
    testCraneTwo.setCheGkey(9001L);
    foundCranes.put(testCraneTwo.getCheGkey(), testCraneTwo);

    IRtgMove testMoveTwo = modelBuilder.createIntrastackMove()
        .from(modelBuilder.coordinate("A1", 7, 1, 1))
        .to(modelBuilder.coordinate("A1", 9, 1, 1))
        .asCurrentMoveForCrane(testCraneTwo);

    // Crane three shares A1 slot 1 with crane one, but its move runs on block A2, which is what
    // makes its extent cross blocks.
    IRtgCrane testCraneThree = modelBuilder.createCrane()
        .coveringEntireLane()
        .withProperty(RtgModelBuilder.CHE_TIME_AVAILABLE_UNAVAILABLE, new Date())
        .withLastKnownPosition(modelBuilder.coordinate("A1", 1, 1, 1));
    testCraneThree.setCheGkey(9002L);
    foundCranes.put(testCraneThree.getCheGkey(), testCraneThree);

    IRtgMove testMoveThree = modelBuilder.createIntrastackMove()
        .from(modelBuilder.coordinate("A2", 2, 1, 1))
        .to(modelBuilder.coordinate("A2", 6, 1, 1))
        .asCurrentMoveForCrane(testCraneThree);

    modelBuilder.updateWithFakeXYCoordinates();

    RtgPersistentOrderingComponent component = new RtgPersistentOrderingComponent();
    // All three cranes go through one call over HashMap values, whose iteration order is not
    // defined, so each extent must not depend on the order cranes are handled in.
    component.buildExtents(foundCranes.values());

    Extent craneOneExtent = testCraneOne.getValue(IRtgCrane.POSITION_EXTENT);
    assertEquals(testCraneOne.getCheGkey(), craneOneExtent.getCheGkey());
    assertEquals(testCraneOne.getLastKnownPosition().getXCoord(), craneOneExtent.getLowXCoord(), 0);
    // Low comes from the crane's position and high from its move's end, so the two bounds here
    // come from different sources.
    assertEquals(testMoveOne.getEndCoordinate().getXCoord(), craneOneExtent.getHighXCoord(), 0);

    Extent craneTwoExtent = testCraneTwo.getValue(IRtgCrane.POSITION_EXTENT);
    assertEquals(testCraneTwo.getCheGkey(), craneTwoExtent.getCheGkey());
    assertEquals(testMoveTwo.getStartCoordinate().getXCoord(), craneTwoExtent.getLowXCoord(), 0);
    assertEquals(testMoveTwo.getEndCoordinate().getXCoord(), craneTwoExtent.getHighXCoord(), 0);

    Extent craneThreeExtent = testCraneThree.getValue(IRtgCrane.POSITION_EXTENT);
    assertEquals(testCraneThree.getCheGkey(), craneThreeExtent.getCheGkey());
    assertEquals(testCraneThree.getLastKnownPosition().getXCoord(), craneThreeExtent.getLowXCoord(), 0);
    assertEquals(testMoveThree.getEndCoordinate().getXCoord(), craneThreeExtent.getHighXCoord(), 0);
    // The flag is set because the crane's position is on A1 while its move is on A2.
    assertTrue(craneThreeExtent.getSpansMultipleBlocks());
  }


  /**
   * Tests that a crane is properly added to a non-conflicting existing list.
   *
   * Start with two cranes, then add a third and place them in the correct order
   */
  @Test
  public void testInsertNewCraneWithoutConflict() {
    // Starts from an ordering of two cranes and inserts a third that conflicts with neither.
    RtgModelBuilder modelBuilder = newBuilderForLaneA();

    Map<Long, IRtgCrane> foundCranes = new HashMap<>();
    IRtgCrane testCraneOne = modelBuilder.createCrane()
        .coveringEntireLane()
        .withProperty(RtgModelBuilder.CHE_TIME_AVAILABLE_UNAVAILABLE, new Date())
        .withLastKnownPosition(modelBuilder.coordinate("A1", 1, 1, 1));
    testCraneOne.setCheGkey(9000L);
    foundCranes.put(testCraneOne.getCheGkey(), testCraneOne);

    IRtgCrane testCraneTwo = modelBuilder.createCrane()
        .coveringEntireLane()
        .withProperty(RtgModelBuilder.CHE_TIME_AVAILABLE_UNAVAILABLE, new Date())
        .withLastKnownPosition(modelBuilder.coordinate("A1", 10, 1, 1));
    testCraneTwo.setCheGkey(9001L);
    foundCranes.put(testCraneTwo.getCheGkey(), testCraneTwo);

    // Crane three at slot 5 is built now but kept out of the found map until the initial ordering
    // exists, so it can later be seen as a newcomer.
    IRtgCrane testCraneThree = modelBuilder.createCrane()
        .coveringEntireLane()
        .withProperty(RtgModelBuilder.CHE_TIME_AVAILABLE_UNAVAILABLE, new Date())
        .withLastKnownPosition(modelBuilder.coordinate("A1", 5, 1, 1));
    testCraneThree.setCheGkey(9002L);

    modelBuilder.updateWithFakeXYCoordinates();

    IRtgDataProviderContext context = createMock(IRtgDataProviderContext.class);
    expect(context.getValue(IRtgDataProviderContext.RTG_MODEL)).andReturn(modelBuilder).anyTimes();
    replay(context);

    RtgPersistentOrderingComponent component = new RtgPersistentOrderingComponent();
    component._context = context;
    // Only cranes one and two, at slots 1 and 10, go into the initial ordering; the map values are
    // copied into a new ArrayList for the call.
    PersistentCraneOrdering storedOrdering = component.createNewCraneOrdering(new ArrayList<>(foundCranes.values()));
    assertEquals(2L, storedOrdering.getOrderedCranes().size());


    // Crane three is added after the ordering is built, making it the one gkey the ordering lacks;
    // findAndInsertNewCranes takes no crane argument and reads the _foundCranes field, so that
    // field must be set before the call.
    foundCranes.put(testCraneThree.getCheGkey(), testCraneThree);
    component._foundCranes = foundCranes;
    component.findAndInsertNewCranes(storedOrdering);

    // The same storedOrdering object is changed in place and now holds three entries.
    assertEquals(3L, storedOrdering.getOrderedCranes().size());

    OrderedCrane storedOrderedCraneOne = storedOrdering.getOrderedCranes().get(0);
    assertEquals(testCraneOne.getCheGkey(), storedOrderedCraneOne.getCraneGkey());

    // Slot 5 falls between slots 1 and 10, so crane three lands at index 1 and the existing pair
    // keeps its relative order.
    OrderedCrane storedOrderedCraneThree = storedOrdering.getOrderedCranes().get(1);
    assertEquals(testCraneThree.getCheGkey(), storedOrderedCraneThree.getCraneGkey());

    OrderedCrane storedOrderedCraneTwo = storedOrdering.getOrderedCranes().get(2);
    assertEquals(testCraneTwo.getCheGkey(), storedOrderedCraneTwo.getCraneGkey());

    verify(context);
  }


  /**
   * Tests that adding new cranes to an existing ordering will place them properly.
   *
   * Start with an empty ordering, and add three cranes to determine if their order is corrected.
   */
  @Test
  public void testInsertMultipleCranesWithoutConflict() {
    // Inserts three newcomers at once into an ordering that starts empty.
    RtgModelBuilder modelBuilder = newBuilderForLaneA();

    IRtgCrane testCraneOne = modelBuilder.createCrane()
        .coveringEntireLane()
        .withProperty(RtgModelBuilder.CHE_TIME_AVAILABLE_UNAVAILABLE, new Date())
        .withLastKnownPosition(modelBuilder.coordinate("A1", 1, 1, 1));
    testCraneOne.setCheGkey(9000L);

    IRtgCrane testCraneTwo = modelBuilder.createCrane()
        .coveringEntireLane()
        .withProperty(RtgModelBuilder.CHE_TIME_AVAILABLE_UNAVAILABLE, new Date())
        .withLastKnownPosition(modelBuilder.coordinate("A1", 10, 1, 1));
    testCraneTwo.setCheGkey(9001L);

    IRtgCrane testCraneThree = modelBuilder.createCrane()
        .coveringEntireLane()
        .withProperty(RtgModelBuilder.CHE_TIME_AVAILABLE_UNAVAILABLE, new Date())
        .withLastKnownPosition(modelBuilder.coordinate("A1", 5, 1, 1));
    testCraneThree.setCheGkey(9002L);

    modelBuilder.updateWithFakeXYCoordinates();

    IRtgDataProviderContext context = createMock(IRtgDataProviderContext.class);
    expect(context.getValue(IRtgDataProviderContext.RTG_MODEL)).andReturn(modelBuilder).anyTimes();
    replay(context);

    RtgPersistentOrderingComponent component = new RtgPersistentOrderingComponent();
    component._context = context;
    Map<Long, IRtgCrane> foundCranes = new HashMap<>();

    // An empty input list yields an ordering with an empty ordered list, not null, so insertion
    // can start from nothing.
    PersistentCraneOrdering storedOrdering = component.createNewCraneOrdering(new ArrayList<>());
    assertTrue(storedOrdering.getOrderedCranes().isEmpty());

    // All three cranes are new to the empty ordering and sit in a HashMap with no defined order,
    // so the expected order by slot 1, 5, 10 must come from their positions.
    foundCranes.put(testCraneOne.getCheGkey(), testCraneOne);
    foundCranes.put(testCraneTwo.getCheGkey(), testCraneTwo);
    foundCranes.put(testCraneThree.getCheGkey(), testCraneThree);

    component._foundCranes = foundCranes;
    // Insertion reads all three cranes from _foundCranes, assigned just above.
    component.findAndInsertNewCranes(storedOrdering);

    assertEquals(3L, storedOrdering.getOrderedCranes().size());

    OrderedCrane storedOrderedCraneOne = storedOrdering.getOrderedCranes().get(0);
    assertEquals(testCraneOne.getCheGkey(), storedOrderedCraneOne.getCraneGkey());

    OrderedCrane storedOrderedCraneThree = storedOrdering.getOrderedCranes().get(1);
    assertEquals(testCraneThree.getCheGkey(), storedOrderedCraneThree.getCraneGkey());

    OrderedCrane storedOrderedCraneTwo = storedOrdering.getOrderedCranes().get(2);
    assertEquals(testCraneTwo.getCheGkey(), storedOrderedCraneTwo.getCraneGkey());

    verify(context);
  }


  /**
   * Tests that a conflict in an existing ordering will be handled properly
   *
   * Has three cranes, to test both sides of an inserted conflicting crane.
   *
   * @throws BizViolation
   */
  @Test
  public void testInsertNewCraneWithConflict() throws BizViolation {
    // Four cranes: three form the initial ordering and the fourth is inserted into a span covered
    // by another crane's move.
    RtgModelBuilder modelBuilder = newBuilderForLaneA();

    Map<Long, IRtgCrane> foundCranes = new HashMap<>();
    // Cranes one and two both stand at slot 2; only crane two is given a move, from slot 2 to 6.
    IRtgCrane testCraneOne = modelBuilder.createCrane()
        .coveringEntireLane()
        .withProperty(RtgModelBuilder.CHE_TIME_AVAILABLE_UNAVAILABLE, new Date())
        .withLastKnownPosition(modelBuilder.coordinate("A1", 2, 1, 1));
    testCraneOne.setCheGkey(9000L);
    foundCranes.put(testCraneOne.getCheGkey(), testCraneOne);

    IRtgCrane testCraneTwo = modelBuilder.createCrane()
        .coveringEntireLane()
        .withProperty(RtgModelBuilder.CHE_TIME_AVAILABLE_UNAVAILABLE, new Date())
        .withLastKnownPosition(modelBuilder.coordinate("A1", 2, 1, 1));
    testCraneTwo.setCheGkey(9001L);
    foundCranes.put(testCraneTwo.getCheGkey(), testCraneTwo);

    modelBuilder.createIntrastackMove()
        .from(modelBuilder.coordinate("A1", 2, 1, 1))
        .to(modelBuilder.coordinate("A1", 6, 1, 1))
        .asCurrentMoveForCrane(testCraneTwo);

    // Crane three at slot 10 sits beyond crane two's move span and serves as the known higher
    // neighbour.
    IRtgCrane testCraneThree = modelBuilder.createCrane()
        .coveringEntireLane()
        .withProperty(RtgModelBuilder.CHE_TIME_AVAILABLE_UNAVAILABLE, new Date())
        .withLastKnownPosition(modelBuilder.coordinate("A1", 10, 1, 1));
    testCraneThree.setCheGkey(9002L);
    foundCranes.put(testCraneThree.getCheGkey(), testCraneThree);

    // Crane four at slot 5 lies inside crane two's span of 2 to 6, which is what makes it conflict
    // when inserted.
    IRtgCrane testCraneFour = modelBuilder.createCrane()
        .coveringEntireLane()
        .withProperty(RtgModelBuilder.CHE_TIME_AVAILABLE_UNAVAILABLE, new Date())
        .withLastKnownPosition(modelBuilder.coordinate("A1", 5, 1, 1));
    testCraneFour.setCheGkey(9003L);

    modelBuilder.updateWithFakeXYCoordinates();

    IRtgDataProviderContext context = createMock(IRtgDataProviderContext.class);
    expect(context.getValue(IRtgDataProviderContext.RTG_MODEL)).andReturn(modelBuilder).anyTimes();

    // This control manager is what the stubbed getControlManager hands back, giving conflict
    // messaging a target; messageChe is expected with any gkey and any message.
    IControlManager mockManager = createMock("mockControlManager", IControlManager.class);
    mockManager.messageChe(anyObject(), anyObject());
    expectLastCall();

    IBinCoordinateProvider mockCoordProvider = createMock(IBinCoordinateProvider.class);
    // Block lookups for A1 answer with the builder's own block any number of times, so block-based
    // checks during insertion resolve against the test lane.
    expect(mockCoordProvider.findBlockByName("A1")).andReturn(modelBuilder.block("A1")).anyTimes();

    // A partial mock: every component method runs for real except getControlManager and
    // translateMessage, which are stubbed so messaging needs no running manager or message
    // resources.
    RtgPersistentOrderingComponent component = createMockBuilder(RtgPersistentOrderingComponent.class)
        .addMockedMethod("getControlManager")
        .addMockedMethod("translateMessage")
        .createMock();
    expect(component.getControlManager()).andReturn(mockManager).anyTimes();
    // translateMessage returns the crossing-entered-block key for any arguments, so the message
    // text plays no part in the assertions.
    expect(component.translateMessage(anyObject(), anyObject())).andReturn(ControlPropertyKeys.RTG_SEQUENCER_CHE_CROSSING_ENTERED_BLOCK.getKey()).anyTimes();

    // replay moves the coordinate provider, component and context from recording to playback;
    // calls made before it would have been taken as expectations, so the fields are set only
    // afterwards.
    replay(mockCoordProvider, component, context);

    component._context = context;
    component._coordProvider = mockCoordProvider;
    // An identity AffineTransformation leaves X unchanged, so comparisons use the fake X values as
    // they are.
    component._affineTransformation = new AffineTransformation();
    PersistentCraneOrdering storedOrdering = component.createNewCraneOrdering(new ArrayList<>(foundCranes.values()));
    assertEquals(3L, storedOrdering.getOrderedCranes().size());

    // Crane four joins the found map only after three cranes are ordered, making it the single
    // newcomer.
    foundCranes.put(testCraneFour.getCheGkey(), testCraneFour);

    component._foundCranes = foundCranes;
    component.findAndInsertNewCranes(storedOrdering);

    // The ordered list still has three entries: the conflicting newcomer is held back instead of
    // placed.
    assertEquals(3L, storedOrdering.getOrderedCranes().size());

    OrderedCrane storedOrderedCraneOne = storedOrdering.getOrderedCranes().get(0);
    assertEquals(testCraneOne.getCheGkey(), storedOrderedCraneOne.getCraneGkey());

    OrderedCrane storedCraneTwo = storedOrdering.getOrderedCranes().get(1);
    assertEquals(testCraneTwo.getCheGkey(), storedCraneTwo.getCraneGkey());

    OrderedCrane storedOrderedCraneThree = storedOrdering.getOrderedCranes().get(2);
    assertEquals(testCraneThree.getCheGkey(), storedOrderedCraneThree.getCraneGkey());

    // Exactly one uncertain entry must exist, and it must belong to crane four.
    assertEquals(1L, storedOrdering.getUncertainCranes().size());
    UncertainCrane uncertainCrane = storedOrdering.getUncertainCranes().get(0);
    assertEquals(testCraneFour.getCheGkey(), uncertainCrane.getCraneGkey());
    // Only crane two conflicts: crane one at slot 2 has no move reaching slot 5, and crane three
    // at slot 10 is beyond the span.
    assertEquals(1, uncertainCrane.getConflictingCranes().size());
    assertTrue(uncertainCrane.getConflictingCranes().containsKey(testCraneTwo.getCheGkey()));
    // The conflicting-cranes map is keyed by gkey with that crane's last known X as the value;
    // here crane two's X at slot 2.
    assertEquals(testCraneTwo.getLastKnownPosition().getXCoord(), uncertainCrane.getConflictingCranes().get(testCraneTwo.getCheGkey()), 0);

    // The uncertain entry also records its known neighbours: crane one at slot 2 as lower and
    // crane three at slot 10 as higher.
    assertEquals(1, uncertainCrane.getKnownLowerCranes().size());
    assertTrue(uncertainCrane.getKnownLowerCranes().contains(testCraneOne.getCheGkey()));

    assertEquals(1, uncertainCrane.getKnownHigherCranes().size());
    assertTrue(uncertainCrane.getKnownHigherCranes().contains(testCraneThree.getCheGkey()));

    verify(mockCoordProvider, component, context);
  }


  /**
   * Tests sharing the same slot with a conflicting crane in the first row of the block.
   * The entering crane should be placed below the conflicting crane.
   */
  @Test
  public void testInsertNewCraneWithConflictInFirstRow() throws BizViolation {
    // A newcomer shares the block's first slot with a crane whose move starts there.
    RtgModelBuilder modelBuilder = newBuilderForLaneA();

    Map<Long, IRtgCrane> foundCranes = new HashMap<>();
    IRtgCrane testCraneTwo = modelBuilder.createCrane()
        .coveringEntireLane()
        .withProperty(RtgModelBuilder.CHE_TIME_AVAILABLE_UNAVAILABLE, new Date())
        .withLastKnownPosition(modelBuilder.coordinate("A1", 1, 1, 1));
    testCraneTwo.setCheGkey(9001L);
    foundCranes.put(testCraneTwo.getCheGkey(), testCraneTwo);

    // The conflicting crane stands at slot 1, and its move starts there and runs to slot 6.
    modelBuilder.createIntrastackMove()
        .from(modelBuilder.coordinate("A1", 1, 1, 1))
        .to(modelBuilder.coordinate("A1", 6, 1, 1))
        .asCurrentMoveForCrane(testCraneTwo);

    // The entering crane stands on the same slot 1.
    IRtgCrane testCraneFour = modelBuilder.createCrane()
        .coveringEntireLane()
        .withProperty(RtgModelBuilder.CHE_TIME_AVAILABLE_UNAVAILABLE, new Date())
        .withLastKnownPosition(modelBuilder.coordinate("A1", 1, 1, 1));
    testCraneFour.setCheGkey(9003L);

    modelBuilder.updateWithFakeXYCoordinates();

    IRtgDataProviderContext context = createMock(IRtgDataProviderContext.class);
    expect(context.getValue(IRtgDataProviderContext.RTG_MODEL)).andReturn(modelBuilder).anyTimes();

    IControlManager mockManager = createMock("mockControlManager", IControlManager.class);
    mockManager.messageChe(anyObject(), anyObject());
    expectLastCall();

    IBinCoordinateProvider mockCoordProvider = createMock(IBinCoordinateProvider.class);
    expect(mockCoordProvider.findBlockByName("A1")).andReturn(modelBuilder.block("A1")).anyTimes();

    // isLowRowSmallerXCoord is stubbed too, so placement depends on the stubbed row direction and
    // not on the block's real geometry.
    RtgPersistentOrderingComponent component = createMockBuilder(RtgPersistentOrderingComponent.class)
        .addMockedMethod("getControlManager")
        .addMockedMethod("translateMessage")
        .addMockedMethod("isLowRowSmallerXCoord")
        .createMock();
    expect(component.getControlManager()).andReturn(mockManager).anyTimes();
    expect(component.translateMessage(anyObject(), anyObject())).andReturn(ControlPropertyKeys.RTG_SEQUENCER_CHE_CROSSING_ENTERED_BLOCK.getKey()).anyTimes();
    // true states that the block's low row has the smaller X.
    expect(component.isLowRowSmallerXCoord(anyObject())).andReturn(true).anyTimes();

    replay(mockCoordProvider, component, context);

    component._context = context;
    component._coordProvider = mockCoordProvider;
    component._affineTransformation = new AffineTransformation();
    PersistentCraneOrdering storedOrdering = component.createNewCraneOrdering(new ArrayList<>(foundCranes.values()));
    assertEquals(1L, storedOrdering.getOrderedCranes().size());

    foundCranes.put(testCraneFour.getCheGkey(), testCraneFour);

    component._foundCranes = foundCranes;
    component.findAndInsertNewCranes(storedOrdering);

    // The shared first-slot case is settled at once: two ordered entries and no uncertain one.
    assertEquals(2L, storedOrdering.getOrderedCranes().size());

    OrderedCrane storedOrderedCraneOne = storedOrdering.getOrderedCranes().get(0);
    // The entering crane goes to index 0, below the conflicting crane, which fits a low row with
    // the smaller X.
    assertEquals(testCraneFour.getCheGkey(), storedOrderedCraneOne.getCraneGkey());

    OrderedCrane storedCraneTwo = storedOrdering.getOrderedCranes().get(1);
    assertEquals(testCraneTwo.getCheGkey(), storedCraneTwo.getCraneGkey());

    assertEquals(0L, storedOrdering.getUncertainCranes().size());

    verify(mockCoordProvider, component, context);
  }


  /**
   * Tests sharing the same slot with a conflicting crane in the last row of the block.
   * The conflicting crane's move starts at slot 10, where the entering crane is, so the entering crane is placed above it.
   */
  @Test
  public void testInsertNewCraneWithConflictInLastRow() throws BizViolation {
    // The mirror case: the newcomer stands on the slot where the conflicting crane's move starts,
    // at the far end of the block.
    RtgModelBuilder modelBuilder = newBuilderForLaneA();

    Map<Long, IRtgCrane> foundCranes = new HashMap<>();
    IRtgCrane testCraneTwo = modelBuilder.createCrane()
        .coveringEntireLane()
        .withProperty(RtgModelBuilder.CHE_TIME_AVAILABLE_UNAVAILABLE, new Date())
        .withLastKnownPosition(modelBuilder.coordinate("A1", 2, 1, 1));
    testCraneTwo.setCheGkey(9001L);
    foundCranes.put(testCraneTwo.getCheGkey(), testCraneTwo);

    // The conflicting crane stands at slot 2 but its move starts at slot 10 and runs down to 6.
    modelBuilder.createIntrastackMove()
        .from(modelBuilder.coordinate("A1", 10, 1, 1))
        .to(modelBuilder.coordinate("A1", 6, 1, 1))
        .asCurrentMoveForCrane(testCraneTwo);

    // The entering crane stands at slot 10, the start of that move.
    IRtgCrane testCraneFour = modelBuilder.createCrane()
        .coveringEntireLane()
        .withProperty(RtgModelBuilder.CHE_TIME_AVAILABLE_UNAVAILABLE, new Date())
        .withLastKnownPosition(modelBuilder.coordinate("A1", 10, 1, 1));
    testCraneFour.setCheGkey(9003L);

    modelBuilder.updateWithFakeXYCoordinates();

    IRtgDataProviderContext context = createMock(IRtgDataProviderContext.class);
    expect(context.getValue(IRtgDataProviderContext.RTG_MODEL)).andReturn(modelBuilder).anyTimes();

    IControlManager mockManager = createMock("mockControlManager", IControlManager.class);
    mockManager.messageChe(anyObject(), anyObject());
    expectLastCall();

    IBinCoordinateProvider mockCoordProvider = createMock(IBinCoordinateProvider.class);
    expect(mockCoordProvider.findBlockByName("A1")).andReturn(modelBuilder.block("A1")).anyTimes();

    RtgPersistentOrderingComponent component = createMockBuilder(RtgPersistentOrderingComponent.class)
        .addMockedMethod("getControlManager")
        .addMockedMethod("translateMessage")
        .addMockedMethod("isLowRowSmallerXCoord")
        .createMock();
    expect(component.getControlManager()).andReturn(mockManager).anyTimes();
    expect(component.translateMessage(anyObject(), anyObject())).andReturn(ControlPropertyKeys.RTG_SEQUENCER_CHE_CROSSING_ENTERED_BLOCK.getKey()).anyTimes();
    expect(component.isLowRowSmallerXCoord(anyObject())).andReturn(true).anyTimes();

    replay(mockCoordProvider, component, context);

    component._context = context;
    component._coordProvider = mockCoordProvider;
    component._affineTransformation = new AffineTransformation();
    PersistentCraneOrdering storedOrdering = component.createNewCraneOrdering(new ArrayList<>(foundCranes.values()));
    assertEquals(1L, storedOrdering.getOrderedCranes().size());

    foundCranes.put(testCraneFour.getCheGkey(), testCraneFour);

    component._foundCranes = foundCranes;
    component.findAndInsertNewCranes(storedOrdering);

    assertEquals(2L, storedOrdering.getOrderedCranes().size());

    OrderedCrane storedOrderedCraneOne = storedOrdering.getOrderedCranes().get(0);
    // With the low row on the smaller X, the entering crane at slot 10 goes above: the conflicting
    // crane takes index 0 and the entering crane index 1.
    assertEquals(testCraneTwo.getCheGkey(), storedOrderedCraneOne.getCraneGkey());

    OrderedCrane storedCraneTwo = storedOrdering.getOrderedCranes().get(1);
    assertEquals(testCraneFour.getCheGkey(), storedCraneTwo.getCraneGkey());

    // As in the first-row case, nothing is left uncertain.
    assertEquals(0L, storedOrdering.getUncertainCranes().size());

    verify(mockCoordProvider, component, context);
  }


  /**
   * Tests sharing the first row with a conflicting crane, except the low row of the block has the higher coordinate.
   */
  @Test
  public void testInsertNewCraneWithConflictInFirstRowAndHighCoord() throws BizViolation {
    // Repeats the first-slot case with the row direction reversed.
    RtgModelBuilder modelBuilder = newBuilderForLaneA();

    Map<Long, IRtgCrane> foundCranes = new HashMap<>();
    IRtgCrane testCraneConflicting = modelBuilder.createCrane()
        .coveringEntireLane()
        .withProperty(RtgModelBuilder.CHE_TIME_AVAILABLE_UNAVAILABLE, new Date())
        .withLastKnownPosition(modelBuilder.coordinate("A1", 2, 1, 1));
    testCraneConflicting.setCheGkey(9001L);
    foundCranes.put(testCraneConflicting.getCheGkey(), testCraneConflicting);

    // The conflicting crane stands at slot 2 with a move from slot 1 to 6; the entering crane is
    // placed at slot 1, where the move starts.
    modelBuilder.createIntrastackMove()
        .from(modelBuilder.coordinate("A1", 1, 1, 1))
        .to(modelBuilder.coordinate("A1", 6, 1, 1))
        .asCurrentMoveForCrane(testCraneConflicting);

    IRtgCrane testCraneEntering = modelBuilder.createCrane()
        .coveringEntireLane()
        .withProperty(RtgModelBuilder.CHE_TIME_AVAILABLE_UNAVAILABLE, new Date())
        .withLastKnownPosition(modelBuilder.coordinate("A1", 1, 1, 1));
    testCraneEntering.setCheGkey(9003L);

    modelBuilder.updateWithFakeXYCoordinates();

    IRtgDataProviderContext context = createMock(IRtgDataProviderContext.class);
    expect(context.getValue(IRtgDataProviderContext.RTG_MODEL)).andReturn(modelBuilder).anyTimes();

    IControlManager mockManager = createMock("mockControlManager", IControlManager.class);
    mockManager.messageChe(anyObject(), anyObject());
    expectLastCall();

    IBinCoordinateProvider mockCoordProvider = createMock(IBinCoordinateProvider.class);
    expect(mockCoordProvider.findBlockByName("A1")).andReturn(modelBuilder.block("A1")).anyTimes();

    RtgPersistentOrderingComponent component = createMockBuilder(RtgPersistentOrderingComponent.class)
        .addMockedMethod("getControlManager")
        .addMockedMethod("translateMessage")
        .addMockedMethod("isLowRowSmallerXCoord")
        .createMock();
    expect(component.getControlManager()).andReturn(mockManager).anyTimes();
    expect(component.translateMessage(anyObject(), anyObject())).andReturn(ControlPropertyKeys.RTG_SEQUENCER_CHE_CROSSING_ENTERED_BLOCK.getKey()).anyTimes();
    // false states that the block's low row has the higher X, reversing the direction stubbed in
    // the first-row test.
    expect(component.isLowRowSmallerXCoord(anyObject())).andReturn(false).anyTimes();

    replay(mockCoordProvider, component, context);

    component._context = context;
    component._coordProvider = mockCoordProvider;
    component._affineTransformation = new AffineTransformation();
    PersistentCraneOrdering storedOrdering = component.createNewCraneOrdering(new ArrayList<>(foundCranes.values()));
    assertEquals(1L, storedOrdering.getOrderedCranes().size());

    foundCranes.put(testCraneEntering.getCheGkey(), testCraneEntering);

    component._foundCranes = foundCranes;
    component.findAndInsertNewCranes(storedOrdering);

    assertEquals(2L, storedOrdering.getOrderedCranes().size());

    OrderedCrane storedOrderedCraneHigher = storedOrdering.getOrderedCranes().get(0);
    // The result is mirrored against the first-row test: the conflicting crane takes index 0 and
    // the entering crane index 1.
    assertEquals(testCraneConflicting.getCheGkey(), storedOrderedCraneHigher.getCraneGkey());

    OrderedCrane storedCraneLower = storedOrdering.getOrderedCranes().get(1);
    assertEquals(testCraneEntering.getCheGkey(), storedCraneLower.getCraneGkey());

    assertEquals(0L, storedOrdering.getUncertainCranes().size());

    verify(mockCoordProvider, component, context);
  }


  /**
   * Tests that an entering crane conflicting with two cranes in an existing ordering is handled properly
   *
   * Both conflicting cranes should be recorded on the uncertain crane.
   *
   * @throws BizViolation
   */
  @Test
  public void testInsertNewCraneWithTwoConflict() throws BizViolation {
    // A newcomer falls inside the move spans of two ordered cranes at once.
    RtgModelBuilder modelBuilder = newBuilderForLaneA();

    Map<Long, IRtgCrane> foundCranes = new HashMap<>();
    IRtgCrane testCraneConflictOne = modelBuilder.createCrane()
        .coveringEntireLane()
        .withProperty(RtgModelBuilder.CHE_TIME_AVAILABLE_UNAVAILABLE, new Date())
        .withLastKnownPosition(modelBuilder.coordinate("A1", 2, 1, 1));
    testCraneConflictOne.setCheGkey(9000L);
    foundCranes.put(testCraneConflictOne.getCheGkey(), testCraneConflictOne);

    // Conflict one stands at slot 2 and moves from 1 to 5.
    modelBuilder.createIntrastackMove()
        .from(modelBuilder.coordinate("A1", 1, 1, 1))
        .to(modelBuilder.coordinate("A1", 5, 1, 1))
        .asCurrentMoveForCrane(testCraneConflictOne);

    IRtgCrane testCraneConflictTwo = modelBuilder.createCrane()
        .coveringEntireLane()
        .withProperty(RtgModelBuilder.CHE_TIME_AVAILABLE_UNAVAILABLE, new Date())
        .withLastKnownPosition(modelBuilder.coordinate("A1", 2, 1, 1));
    testCraneConflictTwo.setCheGkey(9001L);
    foundCranes.put(testCraneConflictTwo.getCheGkey(), testCraneConflictTwo);

    modelBuilder.createIntrastackMove()
        .from(modelBuilder.coordinate("A1", 2, 1, 1))
        .to(modelBuilder.coordinate("A1", 6, 1, 1))
        .asCurrentMoveForCrane(testCraneConflictTwo);

    // The entering crane at slot 4 lies inside both spans, 1 to 5 and 2 to 6.
    IRtgCrane testCraneEnteringConflict = modelBuilder.createCrane()
        .coveringEntireLane()
        .withProperty(RtgModelBuilder.CHE_TIME_AVAILABLE_UNAVAILABLE, new Date())
        .withLastKnownPosition(modelBuilder.coordinate("A1", 4, 1, 1));
    testCraneEnteringConflict.setCheGkey(9002L);

    modelBuilder.updateWithFakeXYCoordinates();

    IRtgDataProviderContext context = createMock(IRtgDataProviderContext.class);
    expect(context.getValue(IRtgDataProviderContext.RTG_MODEL)).andReturn(modelBuilder).anyTimes();

    IControlManager mockManager = createMock("mockControlManager", IControlManager.class);
    mockManager.messageChe(anyObject(), anyObject());
    expectLastCall();

    IBinCoordinateProvider mockCoordProvider = createMock(IBinCoordinateProvider.class);
    expect(mockCoordProvider.findBlockByName("A1")).andReturn(modelBuilder.block("A1")).anyTimes();

    RtgPersistentOrderingComponent component = createMockBuilder(RtgPersistentOrderingComponent.class)
        .addMockedMethod("getControlManager")
        .addMockedMethod("translateMessage")
        .createMock();
    expect(component.getControlManager()).andReturn(mockManager).anyTimes();
    expect(component.translateMessage(anyObject(), anyObject())).andReturn(ControlPropertyKeys.RTG_SEQUENCER_CHE_CROSSING_ENTERED_BLOCK.getKey()).anyTimes();

    replay(mockCoordProvider, component, context);

    component._context = context;
    component._coordProvider = mockCoordProvider;
    component._affineTransformation = new AffineTransformation();
    PersistentCraneOrdering storedOrdering = component.createNewCraneOrdering(new ArrayList<>(foundCranes.values()));
    // Both cranes at slot 2 are placed in the initial ordering.
    assertEquals(2, storedOrdering.getOrderedCranes().size());

    foundCranes.put(testCraneEnteringConflict.getCheGkey(), testCraneEnteringConflict);

    component._foundCranes = foundCranes;
    component.findAndInsertNewCranes(storedOrdering);

    assertEquals(2L, storedOrdering.getOrderedCranes().size());

    OrderedCrane storedOrderedCraneOne = storedOrdering.getOrderedCranes().get(0);
    // Their relative order, conflict one before conflict two, must survive the insertion attempt.
    assertEquals(testCraneConflictOne.getCheGkey(), storedOrderedCraneOne.getCraneGkey());

    OrderedCrane storedOrderedCraneThree = storedOrdering.getOrderedCranes().get(1);
    assertEquals(testCraneConflictTwo.getCheGkey(), storedOrderedCraneThree.getCraneGkey());

    assertEquals(1L, storedOrdering.getUncertainCranes().size());
    UncertainCrane uncertainCrane = storedOrdering.getUncertainCranes().get(0);
    assertEquals(testCraneEnteringConflict.getCheGkey(), uncertainCrane.getCraneGkey());
    // Both conflicting cranes are recorded on the single uncertain entry, each with its own last
    // known X, here slot 2 for both.
    assertEquals(2, uncertainCrane.getConflictingCranes().size());
    assertTrue(uncertainCrane.getConflictingCranes().containsKey(testCraneConflictOne.getCheGkey()));
    assertEquals(testCraneConflictOne.getLastKnownPosition().getXCoord(),
        uncertainCrane.getConflictingCranes().get(testCraneConflictOne.getCheGkey()), 0);

    assertTrue(uncertainCrane.getConflictingCranes().containsKey(testCraneConflictTwo.getCheGkey()));
    assertEquals(testCraneConflictTwo.getLastKnownPosition().getXCoord(),
        uncertainCrane.getConflictingCranes().get(testCraneConflictTwo.getCheGkey()), 0);

    verify(mockCoordProvider, component, context);
  }


  /**
   * Tests messaging of conflicted cranes
   *
   * @throws BizViolation
   */
  @Test
  public void testMessageConflictedCranes() throws BizViolation {
    // Fixed gkeys let the expected messageChe calls name each crane exactly.
    Long conflicting_gkey = 1001L;
    Long conflicted_gkey = 1002L;

    // Both messageChe calls are concrete expectations, each expected once: the conflicting crane
    // (1001) gets the crossing-entered-block key and the conflicted crane (1002) the
    // crossing-in-block key; createMock does not check the order of calls.
    IControlManager mockManager = createMock("mockControlManager", IControlManager.class);
    mockManager.messageChe(conflicting_gkey, ControlPropertyKeys.RTG_SEQUENCER_CHE_CROSSING_ENTERED_BLOCK.getKey());
    expectLastCall();

    mockManager.messageChe(conflicted_gkey, ControlPropertyKeys.RTG_SEQUENCER_CHE_CROSSING_IN_BLOCK.getKey());
    expectLastCall();

    RtgPersistentOrderingComponent component = createMockBuilder(RtgPersistentOrderingComponent.class)
        .addMockedMethod("getControlManager")
        .addMockedMethod("translateMessage")
        .createMock();
    // translateMessage is expected once per key with a null second argument and returns that key,
    // so the text handed to messageChe is the key itself.
    expect(component.getControlManager()).andReturn(mockManager).anyTimes();
    expect(component.translateMessage(ControlPropertyKeys.RTG_SEQUENCER_CHE_CROSSING_ENTERED_BLOCK, null)).andReturn(ControlPropertyKeys.RTG_SEQUENCER_CHE_CROSSING_ENTERED_BLOCK.getKey());
    expect(component.translateMessage(ControlPropertyKeys.RTG_SEQUENCER_CHE_CROSSING_IN_BLOCK, null)).andReturn(ControlPropertyKeys.RTG_SEQUENCER_CHE_CROSSING_IN_BLOCK.getKey());

    // Manager and component are both replayed and verified, so a missing, extra or mismatched
    // message fails the test.
    replay(mockManager, component);

    RtgModelBuilder modelBuilder = newBuilderForLaneA();
    IRtgCrane conflicting = modelBuilder.createCrane().coveringEntireLane();
    IRtgCrane conflicted = modelBuilder.createCrane().coveringEntireLane();

    // The gkeys are set after creation to the values the expectations name.
    conflicting.setCheGkey(conflicting_gkey);
    conflicted.setCheGkey(conflicted_gkey);

    // The conflicting crane is the first argument and the conflicted cranes come as a list, here
    // holding one crane.
    component.messageConflictedCranes(conflicting, Collections.singletonList(conflicted));

    verify(mockManager, component);
  }


  /**
   * Tests that the given cranes are properly withheld from ECN4 assignments.
   */
  @Test
  public void testWithholdAssignmentsForCranesFromEcn4() {
    // A real BasicRtgDataProviderContext is used here instead of a mock.
    IRtgDataProviderContext context = new BasicRtgDataProviderContext();
    RtgPersistentOrderingComponent component = new RtgPersistentOrderingComponent();
    component._context = context;

    RtgModelBuilder modelBuilder = newBuilderForLaneA();
    IRtgCrane testCraneOne = modelBuilder.createCrane().coveringEntireLane();
    IRtgCrane testCraneTwo = modelBuilder.createCrane().coveringEntireLane();
    IRtgCrane testCraneThree = modelBuilder.createCrane().coveringEntireLane();

    // Only cranes one and two are passed; crane three serves as the crane that must stay
    // untouched.
    component.withholdAssignmentsForCranesFromEcn4(Arrays.asList(testCraneOne, testCraneTwo));

    // findResource with a null default yields true for each withheld crane.
    assertEquals("craneOne", true, testCraneOne.findResource(IRtgCrane.WITHHOLD_ASSIGNMENTS_FROM_ECN4, null));
    assertEquals("craneTwo", true, testCraneTwo.findResource(IRtgCrane.WITHHOLD_ASSIGNMENTS_FROM_ECN4, null));
    // Crane three never had the flag set, so the null default comes back.
    assertNull("craneThree", testCraneThree.findResource(IRtgCrane.WITHHOLD_ASSIGNMENTS_FROM_ECN4, null));
  }


  /**
   * Resolves a conflict by updating a crane's position
   *
   * @throws BizViolation
   */
  @Test
  public void testResolveConflictPosUpdate() throws BizViolation {
    // A conflict is created, then resolved by moving the conflicting crane.
    RtgModelBuilder modelBuilder = newBuilderForLaneA();

    Map<Long, IRtgCrane> foundCranes = new HashMap<>();
    IRtgCrane testCraneOne = modelBuilder.createCrane()
        .coveringEntireLane()
        .withProperty(RtgModelBuilder.CHE_TIME_AVAILABLE_UNAVAILABLE, new Date())
        .withLastKnownPosition(modelBuilder.coordinate("A1", 2, 1, 1));
    testCraneOne.setCheGkey(9000L);
    foundCranes.put(testCraneOne.getCheGkey(), testCraneOne);

    // Crane one stands at slot 2 with a move from 1 to 5.
    modelBuilder.createIntrastackMove()
        .from(modelBuilder.coordinate("A1", 1, 1, 1))
        .to(modelBuilder.coordinate("A1", 5, 1, 1))
        .asCurrentMoveForCrane(testCraneOne);

    // The entering crane at slot 4 lies inside that span and will become uncertain.
    IRtgCrane testCraneTwoEntering = modelBuilder.createCrane()
        .coveringEntireLane()
        .withProperty(RtgModelBuilder.CHE_TIME_AVAILABLE_UNAVAILABLE, new Date())
        .withLastKnownPosition(modelBuilder.coordinate("A1", 4, 1, 1));
    testCraneTwoEntering.setCheGkey(9001L);

    modelBuilder.updateWithFakeXYCoordinates();

    IRtgDataProviderContext context = createMock(IRtgDataProviderContext.class);
    expect(context.getValue(IRtgDataProviderContext.RTG_MODEL)).andReturn(modelBuilder).anyTimes();

    IControlManager mockManager = createMock("mockControlManager", IControlManager.class);
    mockManager.messageChe(anyObject(), anyObject());
    expectLastCall();

    IBinCoordinateProvider mockCoordProvider = createMock(IBinCoordinateProvider.class);
    expect(mockCoordProvider.findBlockByName("A1")).andReturn(modelBuilder.block("A1")).anyTimes();

    RtgPersistentOrderingComponent component = createMockBuilder(RtgPersistentOrderingComponent.class)
        .addMockedMethod("getControlManager")
        .addMockedMethod("translateMessage")
        .createMock();
    expect(component.getControlManager()).andReturn(mockManager).anyTimes();
    expect(component.translateMessage(anyObject(), anyObject())).andReturn(ControlPropertyKeys.RTG_SEQUENCER_CHE_CROSSING_ENTERED_BLOCK.getKey()).anyTimes();

    replay(mockCoordProvider, component, context);

    component._context = context;
    component._coordProvider = mockCoordProvider;
    component._affineTransformation = new AffineTransformation();
    PersistentCraneOrdering storedOrdering = component.createNewCraneOrdering(new ArrayList<>(foundCranes.values()));
    assertEquals(1, storedOrdering.getOrderedCranes().size());
    assertEquals(0, storedOrdering.getUncertainCranes().size());

    foundCranes.put(testCraneTwoEntering.getCheGkey(), testCraneTwoEntering);
    component._foundCranes = foundCranes;
    component.findAndInsertNewCranes(storedOrdering);

    // After insertion crane one is still the only ordered entry and the newcomer is held as
    // uncertain.
    assertEquals(1, storedOrdering.getOrderedCranes().size());
    assertEquals(1, storedOrdering.getUncertainCranes().size());

    // Change the position of the first crane
    testCraneOne.setLastKnownPosition(modelBuilder.transformFakeXYCoordinate(modelBuilder.coordinate("A1", 3, 1, 1)));
    // Crane one's new position at slot 3 is given in the builder's fake X/Y space; resolution must
    // now settle the entering crane, and since slot 3 is below slot 4, crane one keeps index 0
    // with the entering crane after it.
    component.resolveUncertainCranes(storedOrdering);

    assertTrue(storedOrdering.getUncertainCranes().isEmpty());
    assertEquals(2L, storedOrdering.getOrderedCranes().size());

    OrderedCrane storedOrderedCraneOne = storedOrdering.getOrderedCranes().get(0);
    assertEquals(testCraneOne.getCheGkey(), storedOrderedCraneOne.getCraneGkey());

    OrderedCrane storedOrderedCraneTwo = storedOrdering.getOrderedCranes().get(1);
    assertEquals(testCraneTwoEntering.getCheGkey(), storedOrderedCraneTwo.getCraneGkey());

    verify(mockCoordProvider, component, context);
  }


  /**
   * Resolves a conflict by clearing the current assignment of a crane
   *
   * @throws BizViolation
   */
  @Test
  public void testResolveConflictJobCompleted() throws BizViolation {
    // A conflict is created, then resolved by removing the conflicting crane's assignment.
    RtgModelBuilder modelBuilder = newBuilderForLaneA();

    Map<Long, IRtgCrane> foundCranes = new HashMap<>();
    IRtgCrane testCraneOneWithMove = modelBuilder.createCrane()
        .coveringEntireLane()
        .withProperty(RtgModelBuilder.CHE_TIME_AVAILABLE_UNAVAILABLE, new Date())
        .withLastKnownPosition(modelBuilder.coordinate("A1", 4, 1, 1));
    testCraneOneWithMove.setCheGkey(9000L);
    foundCranes.put(testCraneOneWithMove.getCheGkey(), testCraneOneWithMove);

    // Crane one stands at slot 4 with a move from 1 to 5; the entering crane at slot 2 is inside
    // that span.
    modelBuilder.createIntrastackMove()
        .from(modelBuilder.coordinate("A1", 1, 1, 1))
        .to(modelBuilder.coordinate("A1", 5, 1, 1))
        .asCurrentMoveForCrane(testCraneOneWithMove);

    // The entering crane is deliberately below crane one, so resolving must place it in front.
    IRtgCrane testCraneTwoEntering = modelBuilder.createCrane()
        .coveringEntireLane()
        .withProperty(RtgModelBuilder.CHE_TIME_AVAILABLE_UNAVAILABLE, new Date())
        .withLastKnownPosition(modelBuilder.coordinate("A1", 2, 1, 1));
    testCraneTwoEntering.setCheGkey(9001L);

    modelBuilder.updateWithFakeXYCoordinates();

    IRtgDataProviderContext context = createMock(IRtgDataProviderContext.class);
    expect(context.getValue(IRtgDataProviderContext.RTG_MODEL)).andReturn(modelBuilder).anyTimes();

    IControlManager mockManager = createMock("mockControlManager", IControlManager.class);
    mockManager.messageChe(anyObject(), anyObject());
    expectLastCall();

    IBinCoordinateProvider mockCoordProvider = createMock(IBinCoordinateProvider.class);
    expect(mockCoordProvider.findBlockByName("A1")).andReturn(modelBuilder.block("A1")).anyTimes();

    RtgPersistentOrderingComponent component = createMockBuilder(RtgPersistentOrderingComponent.class)
        .addMockedMethod("getControlManager")
        .addMockedMethod("translateMessage")
        .createMock();
    expect(component.getControlManager()).andReturn(mockManager).anyTimes();
    expect(component.translateMessage(anyObject(), anyObject())).andReturn(ControlPropertyKeys.RTG_SEQUENCER_CHE_CROSSING_ENTERED_BLOCK.getKey()).anyTimes();

    replay(mockCoordProvider, component, context);

    component._context = context;
    component._coordProvider = mockCoordProvider;
    component._affineTransformation = new AffineTransformation();
    PersistentCraneOrdering storedOrdering = component.createNewCraneOrdering(new ArrayList<>(foundCranes.values()));
    assertEquals(1, storedOrdering.getOrderedCranes().size());
    assertEquals(0, storedOrdering.getUncertainCranes().size());

    foundCranes.put(testCraneTwoEntering.getCheGkey(), testCraneTwoEntering);

    component._foundCranes = foundCranes;
    component.findAndInsertNewCranes(storedOrdering);
    assertEquals(1, storedOrdering.getOrderedCranes().size());
    assertEquals(1, storedOrdering.getUncertainCranes().size());

    // Remove active assignment from first crane
    testCraneOneWithMove.setCurrentAssignment(null);
    // With crane one's assignment cleared, resolution orders by position: the entering crane at
    // slot 2 goes before crane one at slot 4.
    component.resolveUncertainCranes(storedOrdering);

    assertTrue(storedOrdering.getUncertainCranes().isEmpty());
    assertEquals(2, storedOrdering.getOrderedCranes().size());

    // Index 0 changes hands from crane one to the newcomer, so resolution can place a crane ahead
    // of an existing entry.
    OrderedCrane storedOrderedCraneOne = storedOrdering.getOrderedCranes().get(0);
    assertEquals(testCraneTwoEntering.getCheGkey(), storedOrderedCraneOne.getCraneGkey());

    OrderedCrane storedOrderedCraneTwo = storedOrdering.getOrderedCranes().get(1);
    assertEquals(testCraneOneWithMove.getCheGkey(), storedOrderedCraneTwo.getCraneGkey());

    verify(mockCoordProvider, component, context);
  }


  /**
   * Tests that multiple conflicts are resolved once the positions of both conflicting cranes are updated
   *
   * @throws BizViolation
   */
  @Test
  public void testResolveMultipleConflicts() throws BizViolation {
    // A newcomer conflicts with two ordered cranes; both must move before it can be placed.
    RtgModelBuilder modelBuilder = newBuilderForLaneA();

    Map<Long, IRtgCrane> foundCranes = new HashMap<>();
    IRtgCrane testFirstConflictingCrane = modelBuilder.createCrane()
        .coveringEntireLane()
        .withProperty(RtgModelBuilder.CHE_TIME_AVAILABLE_UNAVAILABLE, new Date())
        .withLastKnownPosition(modelBuilder.coordinate("A1", 2, 1, 1));
    testFirstConflictingCrane.setCheGkey(9000L);
    foundCranes.put(testFirstConflictingCrane.getCheGkey(), testFirstConflictingCrane);

    // The first crane stands at slot 2 and moves from 1 to 5.
    modelBuilder.createIntrastackMove()
        .from(modelBuilder.coordinate("A1", 1, 1, 1))
        .to(modelBuilder.coordinate("A1", 5, 1, 1))
        .asCurrentMoveForCrane(testFirstConflictingCrane);

    IRtgCrane testSecondConflictingCrane = modelBuilder.createCrane()
        .coveringEntireLane()
        .withProperty(RtgModelBuilder.CHE_TIME_AVAILABLE_UNAVAILABLE, new Date())
        .withLastKnownPosition(modelBuilder.coordinate("A1", 3, 1, 1));
    testSecondConflictingCrane.setCheGkey(9001L);
    foundCranes.put(testSecondConflictingCrane.getCheGkey(), testSecondConflictingCrane);

    // The second crane stands at slot 3 and moves from 2 to 6.
    modelBuilder.createIntrastackMove()
        .from(modelBuilder.coordinate("A1", 2, 1, 1))
        .to(modelBuilder.coordinate("A1", 6, 1, 1))
        .asCurrentMoveForCrane(testSecondConflictingCrane);

    // The entering crane at slot 4 lies inside both spans.
    IRtgCrane testEnteringCrane = modelBuilder.createCrane()
        .coveringEntireLane()
        .withProperty(RtgModelBuilder.CHE_TIME_AVAILABLE_UNAVAILABLE, new Date())
        .withLastKnownPosition(modelBuilder.coordinate("A1", 4, 1, 1));
    testEnteringCrane.setCheGkey(9002L);

    modelBuilder.updateWithFakeXYCoordinates();

    IRtgDataProviderContext context = createMock(IRtgDataProviderContext.class);
    expect(context.getValue(IRtgDataProviderContext.RTG_MODEL)).andReturn(modelBuilder).anyTimes();

    IControlManager mockManager = createMock("mockControlManager", IControlManager.class);
    mockManager.messageChe(anyObject(), anyObject());
    expectLastCall();

    IBinCoordinateProvider mockCoordProvider = createMock(IBinCoordinateProvider.class);
    expect(mockCoordProvider.findBlockByName("A1")).andReturn(modelBuilder.block("A1")).anyTimes();

    RtgPersistentOrderingComponent component = createMockBuilder(RtgPersistentOrderingComponent.class)
        .addMockedMethod("getControlManager")
        .addMockedMethod("translateMessage")
        .createMock();
    expect(component.getControlManager()).andReturn(mockManager).anyTimes();
    expect(component.translateMessage(anyObject(), anyObject())).andReturn(ControlPropertyKeys.RTG_SEQUENCER_CHE_CROSSING_ENTERED_BLOCK.getKey()).anyTimes();

    replay(mockCoordProvider, component, context);

    // Only the context is set before the initial ordering; the coordinate provider and
    // transformation are assigned just before insertion, and createNewCraneOrdering completes
    // without them here.
    component._context = context;
    PersistentCraneOrdering storedOrdering = component.createNewCraneOrdering(new ArrayList<>(foundCranes.values()));
    assertEquals(2, storedOrdering.getOrderedCranes().size());

    foundCranes.put(testEnteringCrane.getCheGkey(), testEnteringCrane);

    component._foundCranes = foundCranes;
    component._coordProvider = mockCoordProvider;
    component._affineTransformation = new AffineTransformation();
    component.findAndInsertNewCranes(storedOrdering);

    assertEquals(2, storedOrdering.getOrderedCranes().size());

    OrderedCrane storedOrderedCraneOne = storedOrdering.getOrderedCranes().get(0);
    assertEquals(testFirstConflictingCrane.getCheGkey(), storedOrderedCraneOne.getCraneGkey());

    OrderedCrane storedOrderedCraneTwo = storedOrdering.getOrderedCranes().get(1);
    assertEquals(testSecondConflictingCrane.getCheGkey(), storedOrderedCraneTwo.getCraneGkey());

    // Both conflicting cranes are moved to the end slots of their moves, 5 and 6, in fake X/Y
    // space, and one resolveUncertainCranes call must clear both conflicts.
    testFirstConflictingCrane.setLastKnownPosition(modelBuilder.transformFakeXYCoordinate(modelBuilder.coordinate("A1", 5, 1, 1)));
    testSecondConflictingCrane.setLastKnownPosition(modelBuilder.transformFakeXYCoordinate(modelBuilder.coordinate("A1", 6, 1, 1)));
    component.resolveUncertainCranes(storedOrdering);

    assertTrue(storedOrdering.getUncertainCranes().isEmpty());
    assertEquals(3, storedOrdering.getOrderedCranes().size());

    // The final order follows the slots: entering crane at 4, first crane at 5, second crane at 6.
    OrderedCrane zeroOrderedCrane = storedOrdering.getOrderedCranes().get(0);
    assertEquals(testEnteringCrane.getCheGkey(), zeroOrderedCrane.getCraneGkey());

    OrderedCrane storedOrderedCraneOneB = storedOrdering.getOrderedCranes().get(1);
    assertEquals(testFirstConflictingCrane.getCheGkey(), storedOrderedCraneOneB.getCraneGkey());

    OrderedCrane storedOrderedCraneTwoB = storedOrdering.getOrderedCranes().get(2);
    assertEquals(testSecondConflictingCrane.getCheGkey(), storedOrderedCraneTwoB.getCraneGkey());

    verify(mockCoordProvider, component, context);
  }


  /**
   * Tests having multiple entering cranes that can be resolved later when the conflicting crane's job is done
   *
   * @throws BizViolation
   */
  @Test
  public void testResolveMultipleUncertainCranes() throws BizViolation {
    // Two newcomers conflict with the same crane, one on each side of its position.
    RtgModelBuilder modelBuilder = newBuilderForLaneA();

    Map<Long, IRtgCrane> foundCranes = new HashMap<>();
    IRtgCrane testConflictingCrane = modelBuilder.createCrane()
        .coveringEntireLane()
        .withProperty(RtgModelBuilder.CHE_TIME_AVAILABLE_UNAVAILABLE, new Date())
        .withLastKnownPosition(modelBuilder.coordinate("A1", 3, 1, 1));
    testConflictingCrane.setCheGkey(9000L);
    foundCranes.put(testConflictingCrane.getCheGkey(), testConflictingCrane);

    // The conflicting crane stands at slot 3 with a move from 1 to 5; the entering cranes at slots
    // 2 and 4 both fall in that span.
    modelBuilder.createIntrastackMove()
        .from(modelBuilder.coordinate("A1", 1, 1, 1))
        .to(modelBuilder.coordinate("A1", 5, 1, 1))
        .asCurrentMoveForCrane(testConflictingCrane);

    IRtgCrane testFirstEnteringCrane = modelBuilder.createCrane()
        .coveringEntireLane()
        .withProperty(RtgModelBuilder.CHE_TIME_AVAILABLE_UNAVAILABLE, new Date())
        .withLastKnownPosition(modelBuilder.coordinate("A1", 2, 1, 1));
    testFirstEnteringCrane.setCheGkey(9001L);

    IRtgCrane testSecondEnteringCrane = modelBuilder.createCrane()
        .coveringEntireLane()
        .withProperty(RtgModelBuilder.CHE_TIME_AVAILABLE_UNAVAILABLE, new Date())
        .withLastKnownPosition(modelBuilder.coordinate("A1", 4, 1, 1));
    testSecondEnteringCrane.setCheGkey(9002L);

    modelBuilder.updateWithFakeXYCoordinates();

    IRtgDataProviderContext context = createMock(IRtgDataProviderContext.class);
    expect(context.getValue(IRtgDataProviderContext.RTG_MODEL)).andReturn(modelBuilder).anyTimes();

    IControlManager mockManager = createMock("mockControlManager", IControlManager.class);
    mockManager.messageChe(anyObject(), anyObject());
    expectLastCall();

    IBinCoordinateProvider mockCoordProvider = createMock(IBinCoordinateProvider.class);
    expect(mockCoordProvider.findBlockByName("A1")).andReturn(modelBuilder.block("A1")).anyTimes();

    RtgPersistentOrderingComponent component = createMockBuilder(RtgPersistentOrderingComponent.class)
        .addMockedMethod("getControlManager")
        .addMockedMethod("translateMessage")
        .createMock();
    expect(component.getControlManager()).andReturn(mockManager).anyTimes();
    expect(component.translateMessage(anyObject(), anyObject())).andReturn(ControlPropertyKeys.RTG_SEQUENCER_CHE_CROSSING_ENTERED_BLOCK.getKey()).anyTimes();

    replay(mockCoordProvider, component, context);

    component._context = context;
    component._coordProvider = mockCoordProvider;
    component._affineTransformation = new AffineTransformation();
    PersistentCraneOrdering storedOrdering = component.createNewCraneOrdering(new ArrayList<>(foundCranes.values()));
    assertEquals(1, storedOrdering.getOrderedCranes().size());
    assertEquals(0, storedOrdering.getUncertainCranes().size());

    foundCranes.put(testFirstEnteringCrane.getCheGkey(), testFirstEnteringCrane);
    foundCranes.put(testSecondEnteringCrane.getCheGkey(), testSecondEnteringCrane);

    component._foundCranes = foundCranes;
    component.findAndInsertNewCranes(storedOrdering);

    assertEquals(1, storedOrdering.getOrderedCranes().size());
    // Both newcomers are uncertain and nothing new is ordered.
    assertEquals(2, storedOrdering.getUncertainCranes().size());

    // Clearing the single assignment must let both uncertain cranes resolve in one call.
    testConflictingCrane.setCurrentAssignment(null);
    component.resolveUncertainCranes(storedOrdering);

    assertTrue(storedOrdering.getUncertainCranes().isEmpty());

    assertEquals(3, storedOrdering.getOrderedCranes().size());
    // Slots 2, 3 and 4 give the expected order: first entering crane, conflicting crane, second
    // entering crane.
    OrderedCrane storedOrderedCraneOne = storedOrdering.getOrderedCranes().get(0);
    assertEquals(testFirstEnteringCrane.getCheGkey(), storedOrderedCraneOne.getCraneGkey());

    OrderedCrane storedOrderedCraneTwo = storedOrdering.getOrderedCranes().get(1);
    assertEquals(testConflictingCrane.getCheGkey(), storedOrderedCraneTwo.getCraneGkey());

    OrderedCrane storedOrderedCraneThree = storedOrdering.getOrderedCranes().get(2);
    assertEquals(testSecondEnteringCrane.getCheGkey(), storedOrderedCraneThree.getCraneGkey());

    verify(mockCoordProvider, component, context);
  }


  /**
   * Tests the disabling of the persistent ordering on a plan.
   */
  @Test
  public void testPersistentOrderingDisabled() {
    // Runs the data provider twice, with persistent ordering enabled and then disabled.
    RtgModelBuilder modelBuilder = newBuilderForLaneA();
    // The first run uses the default configuration and must store an ordering for the lane.
    harness().writeModel(modelBuilder);
    runRtgSequencerDataProvider(modelBuilder.getLaneName());

    session().openAndRun(() -> {
      JsonResourceManagerPea resourceManager = (JsonResourceManagerPea) getBean(BeanFactoryKeyEnum.ROASTERY, "jsonResourceManager");
      Optional<JsonResource<PersistentCraneOrdering>> storedOrdering = resourceManager.findByName(PersistentCraneOrdering.class, modelBuilder.getLaneName());
      assertTrue(storedOrdering.isPresent());
    });

    // A single-WI test configuration is taken and only persistent ordering is switched off for the
    // second run.
    RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerSingleWiConfigForTests();
    configProvider.setPersistentOrderingEnabled(false);

    // Run the data provider with a disabled persistent ordering plan
    runRtgSequencerDataProvider(modelBuilder.getLaneName(), configProvider);

    // After the disabled run the stored ordering is absent, so disabling removes an existing
    // ordering rather than leaving it in place.
    session().openAndRun(() -> {
      JsonResourceManagerPea resourceManager = (JsonResourceManagerPea) getBean(BeanFactoryKeyEnum.ROASTERY, "jsonResourceManager");
      Optional<JsonResource<PersistentCraneOrdering>> storedOrdering = resourceManager.findByName(PersistentCraneOrdering.class, modelBuilder.getLaneName());
      assertFalse(storedOrdering.isPresent());
    });
  }


  /**
   * Tests creating an ordered list from a basic crane order
   */
  @Test
  public void testCreateOrderedListNoConflicts() {
    // Converts a two-crane ordering back into a list of crane objects.
    RtgModelBuilder modelBuilder = newBuilderForLaneA();

    Map<Long, IRtgCrane> foundCranes = new HashMap<>();
    IRtgCrane firstTestCrane = modelBuilder.createCrane()
        .coveringEntireLane()
        .withProperty(RtgModelBuilder.CHE_TIME_AVAILABLE_UNAVAILABLE, new Date())
        .withLastKnownPosition(modelBuilder.coordinate("A1", 10, 1, 1));
    firstTestCrane.setCheGkey(9000L);
    foundCranes.put(firstTestCrane.getCheGkey(), firstTestCrane);

    IRtgCrane secondTestCrane = modelBuilder.createCrane()
        .coveringEntireLane()
        .withProperty(RtgModelBuilder.CHE_TIME_AVAILABLE_UNAVAILABLE, new Date())
        .withLastKnownPosition(modelBuilder.coordinate("A1", 1, 1, 1));
    secondTestCrane.setCheGkey(9001L);
    foundCranes.put(secondTestCrane.getCheGkey(), secondTestCrane);

    modelBuilder.updateWithFakeXYCoordinates();

    IRtgDataProviderContext context = createMock(IRtgDataProviderContext.class);
    expect(context.getValue(IRtgDataProviderContext.RTG_MODEL)).andReturn(modelBuilder).anyTimes();
    replay(context);

    RtgPersistentOrderingComponent component = new RtgPersistentOrderingComponent();
    component._context = context;
    // _foundCranes is set before createOrderedList, which must return IRtgCrane objects for the
    // ordering's entries.
    component._foundCranes = foundCranes;
    PersistentCraneOrdering storedOrdering = component.createNewCraneOrdering(foundCranes.values());

    // The returned list holds crane objects rather than ordering entries, so gkeys are read
    // through getCheGkey.
    List<IRtgCrane> orderedCraneList = component.createOrderedList(storedOrdering);
    assertEquals(2L, orderedCraneList.size());

    // The crane at slot 1 (9001) comes first and the one at slot 10 (9000) second, the same order
    // as the stored entries.
    assertEquals(secondTestCrane.getCheGkey(), orderedCraneList.get(0).getCheGkey());
    assertEquals(firstTestCrane.getCheGkey(), orderedCraneList.get(1).getCheGkey());

    verify(context);
  }


  /**
   * Creates an ordered list with an inserted crane and a conflicting crane in the ordering.
   * Has three cranes, to test both sides of an inserted conflicting crane.
   *
   * @throws BizViolation
   */
  @Test
  public void testCreateOrderedListWithConflict() throws BizViolation {
    // Uses the same cranes and move as the insert-with-conflict test: cranes one and two at slot
    // 2, crane two moving from 2 to 6, crane three at 10, and crane four at 5 as the newcomer.
    RtgModelBuilder modelBuilder = newBuilderForLaneA();

    Map<Long, IRtgCrane> foundCranes = new HashMap<>();
    IRtgCrane testCraneOne = modelBuilder.createCrane()
        .coveringEntireLane()
        .withProperty(RtgModelBuilder.CHE_TIME_AVAILABLE_UNAVAILABLE, new Date())
        .withLastKnownPosition(modelBuilder.coordinate("A1", 2, 1, 1));
    testCraneOne.setCheGkey(9000L);
    foundCranes.put(testCraneOne.getCheGkey(), testCraneOne);

    IRtgCrane testCraneTwo = modelBuilder.createCrane()
        .coveringEntireLane()
        .withProperty(RtgModelBuilder.CHE_TIME_AVAILABLE_UNAVAILABLE, new Date())
        .withLastKnownPosition(modelBuilder.coordinate("A1", 2, 1, 1));
    testCraneTwo.setCheGkey(9001L);
    foundCranes.put(testCraneTwo.getCheGkey(), testCraneTwo);

    modelBuilder.createIntrastackMove()
        .from(modelBuilder.coordinate("A1", 2, 1, 1))
        .to(modelBuilder.coordinate("A1", 6, 1, 1))
        .asCurrentMoveForCrane(testCraneTwo);

    IRtgCrane testCraneThree = modelBuilder.createCrane()
        .coveringEntireLane()
        .withProperty(RtgModelBuilder.CHE_TIME_AVAILABLE_UNAVAILABLE, new Date())
        .withLastKnownPosition(modelBuilder.coordinate("A1", 10, 1, 1));
    testCraneThree.setCheGkey(9002L);
    foundCranes.put(testCraneThree.getCheGkey(), testCraneThree);

    IRtgCrane testCraneFour = modelBuilder.createCrane()
        .coveringEntireLane()
        .withProperty(RtgModelBuilder.CHE_TIME_AVAILABLE_UNAVAILABLE, new Date())
        .withLastKnownPosition(modelBuilder.coordinate("A1", 5, 1, 1));
    testCraneFour.setCheGkey(9003L);

    modelBuilder.updateWithFakeXYCoordinates();

    IRtgDataProviderContext context = createMock(IRtgDataProviderContext.class);
    expect(context.getValue(IRtgDataProviderContext.RTG_MODEL)).andReturn(modelBuilder).anyTimes();

    IControlManager mockManager = createMock("mockControlManager", IControlManager.class);
    mockManager.messageChe(anyObject(), anyObject());
    expectLastCall();

    IBinCoordinateProvider mockCoordProvider = createMock(IBinCoordinateProvider.class);
    expect(mockCoordProvider.findBlockByName("A1")).andReturn(modelBuilder.block("A1")).anyTimes();

    RtgPersistentOrderingComponent component = createMockBuilder(RtgPersistentOrderingComponent.class)
        .addMockedMethod("getControlManager")
        .addMockedMethod("translateMessage")
        .createMock();
    expect(component.getControlManager()).andReturn(mockManager).anyTimes();
    expect(component.translateMessage(anyObject(), anyObject())).andReturn(ControlPropertyKeys.RTG_SEQUENCER_CHE_CROSSING_ENTERED_BLOCK.getKey()).anyTimes();

    replay(mockCoordProvider, component, context);

    component._context = context;
    component._coordProvider = mockCoordProvider;
    component._affineTransformation = new AffineTransformation();
    PersistentCraneOrdering storedOrdering = component.createNewCraneOrdering(new ArrayList<>(foundCranes.values()));
    assertEquals(3L, storedOrdering.getOrderedCranes().size());

    foundCranes.put(testCraneFour.getCheGkey(), testCraneFour);

    component._foundCranes = foundCranes;
    component.findAndInsertNewCranes(storedOrdering);

    // The list holds all four cranes, the uncertain one included, although the ordering keeps only
    // three ordered entries.
    List<IRtgCrane> orderedCraneList = component.createOrderedList(storedOrdering);
    assertEquals(4L, orderedCraneList.size());

    assertEquals(testCraneOne.getCheGkey(), orderedCraneList.get(0).getCheGkey());
    // Crane four is placed between crane one, its known lower crane, and crane two, the crane it
    // conflicts with, ahead of crane three.
    assertEquals(testCraneFour.getCheGkey(), orderedCraneList.get(1).getCheGkey());
    assertEquals(testCraneTwo.getCheGkey(), orderedCraneList.get(2).getCheGkey());
    assertEquals(testCraneThree.getCheGkey(), orderedCraneList.get(3).getCheGkey());

    verify(mockCoordProvider, component, context);
  }


  /**
   * Tests an entering crane sharing the start slot of a conflicting crane's move, while that crane is positioned on another block.
   */
  @Test
  public void testInsertNewCraneWithSpecialConflict() throws BizViolation {
    // The conflicting crane's position and its move are on different blocks.
    RtgModelBuilder modelBuilder = newBuilderForLaneA();

    Map<Long, IRtgCrane> foundCranes = new HashMap<>();

    // Crane one stands on block A2 at slot 2 while its move runs on A1 from slot 1 to 6.
    IRtgCrane testCraneOne = modelBuilder.createCrane()
        .coveringEntireLane()
        .withProperty(RtgModelBuilder.CHE_TIME_AVAILABLE_UNAVAILABLE, new Date())
        .withLastKnownPosition(modelBuilder.coordinate("A2", 2, 1, 1));
    testCraneOne.setCheGkey(9001L);
    foundCranes.put(testCraneOne.getCheGkey(), testCraneOne);

    // Note: the move is on a different block than the crane's position.
    modelBuilder.createIntrastackMove()
        .from(modelBuilder.coordinate("A1", 1, 1, 1))
        .to(modelBuilder.coordinate("A1", 6, 1, 1))
        .asCurrentMoveForCrane(testCraneOne);

    IRtgCrane testCraneFour = modelBuilder.createCrane()
        .coveringEntireLane()
        .withProperty(RtgModelBuilder.CHE_TIME_AVAILABLE_UNAVAILABLE, new Date())
        .withLastKnownPosition(modelBuilder.coordinate("A1", 1, 1, 1));
    // The entering crane stands on A1 slot 1, the start slot of crane one's move.
    testCraneFour.setCheGkey(9003L);
    modelBuilder.updateWithFakeXYCoordinates();

    IRtgDataProviderContext context = createMock(IRtgDataProviderContext.class);
    expect(context.getValue(IRtgDataProviderContext.RTG_MODEL)).andReturn(modelBuilder).anyTimes();

    IControlManager mockManager = createMock("mockControlManager", IControlManager.class);
    mockManager.messageChe(anyObject(), anyObject());
    expectLastCall();

    IBinCoordinateProvider mockCoordProvider = createMock(IBinCoordinateProvider.class);
    // Only block A1 is answered by the block lookup.
    expect(mockCoordProvider.findBlockByName("A1")).andReturn(modelBuilder.block("A1")).anyTimes();

    RtgPersistentOrderingComponent component = createMockBuilder(RtgPersistentOrderingComponent.class)
        .addMockedMethod("getControlManager")
        .addMockedMethod("translateMessage")
        .createMock();
    expect(component.getControlManager()).andReturn(mockManager).anyTimes();
    expect(component.translateMessage(anyObject(), anyObject())).andReturn(ControlPropertyKeys.RTG_SEQUENCER_CHE_CROSSING_ENTERED_BLOCK.getKey()).anyTimes();

    replay(mockCoordProvider, component, context);

    component._context = context;
    component._coordProvider = mockCoordProvider;
    component._affineTransformation = new AffineTransformation();
    PersistentCraneOrdering storedOrdering = component.createNewCraneOrdering(new ArrayList<>(foundCranes.values()));
    assertEquals(1L, storedOrdering.getOrderedCranes().size());

    foundCranes.put(testCraneFour.getCheGkey(), testCraneFour);

    component._foundCranes = foundCranes;
    component.findAndInsertNewCranes(storedOrdering);

    // Crane One should still be the sole determined crane, while Four should be uncertain
    assertEquals(1L, storedOrdering.getOrderedCranes().size());

    OrderedCrane storedOrderedCraneOne = storedOrdering.getOrderedCranes().get(0);
    assertEquals(testCraneOne.getCheGkey(), storedOrderedCraneOne.getCraneGkey());

    // Unlike the first-row test, sharing the move's start slot does not place the entering crane;
    // it is held as uncertain.
    assertEquals(1L, storedOrdering.getUncertainCranes().size());
    UncertainCrane uncertainCrane = storedOrdering.getUncertainCranes().get(0);
    assertEquals(testCraneFour.getCheGkey(), uncertainCrane.getCraneGkey());
  }


  /**
   * Checks filterReloggedCranes after one crane's available/unavailable time changes.
   */
  @Test
  public void testFilterReloggedCrane() {
    RtgModelBuilder modelBuilder = newBuilderForLaneA();

    Map<Long, IRtgCrane> foundCranes = new HashMap<>();
    // Both cranes take modelBuilder.now() as their time, the value compared later against the
    // updated one.
    IRtgCrane testCraneOne = modelBuilder.createCrane()
        .coveringEntireLane()
        .withProperty(RtgModelBuilder.CHE_TIME_AVAILABLE_UNAVAILABLE, modelBuilder.now())
        .withLastKnownPosition(modelBuilder.coordinate("A1", 10, 1, 1));
    testCraneOne.setCheGkey(9000L);
    foundCranes.put(testCraneOne.getCheGkey(), testCraneOne);

    IRtgCrane testCraneTwo = modelBuilder.createCrane()
        .coveringEntireLane()
        .withProperty(RtgModelBuilder.CHE_TIME_AVAILABLE_UNAVAILABLE, modelBuilder.now())
        .withLastKnownPosition(modelBuilder.coordinate("A1", 1, 1, 1));
    testCraneTwo.setCheGkey(9001L);
    foundCranes.put(testCraneTwo.getCheGkey(), testCraneTwo);

    modelBuilder.updateWithFakeXYCoordinates();

    IRtgDataProviderContext context = createMock(IRtgDataProviderContext.class);
    expect(context.getValue(IRtgDataProviderContext.RTG_MODEL)).andReturn(modelBuilder).anyTimes();
    replay(context);

    RtgPersistentOrderingComponent component = new RtgPersistentOrderingComponent();
    component._context = context;
    component._foundCranes = foundCranes;
    PersistentCraneOrdering storedOrdering = component.createNewCraneOrdering(foundCranes.values());
    assertEquals(2L, storedOrdering.getOrderedCranes().size());

    OrderedCrane storedOrderedCraneOne = storedOrdering.getOrderedCranes().get(0);
    assertEquals(testCraneTwo.getCheGkey(), storedOrderedCraneOne.getCraneGkey());

    OrderedCrane storedOrderedCraneTwo = storedOrdering.getOrderedCranes().get(1);
    assertEquals(testCraneOne.getCheGkey(), storedOrderedCraneTwo.getCraneGkey());

    // Update the time available/unavailable of crane one
    testCraneOne.putValue(RtgModelBuilder.CHE_TIME_AVAILABLE_UNAVAILABLE, modelBuilder.nowPlus(1, TimeUnit.SECONDS));
    // Crane one's time now lies one second after its earlier value; the returned set must hold
    // crane two, whose time is unchanged, and leave out crane one.
    Set<Long> resetCranes = component.filterReloggedCranes(storedOrdering);

    assertEquals(1, resetCranes.size());
    assertFalse(resetCranes.contains(testCraneOne.getCheGkey()));
    assertTrue(resetCranes.contains(testCraneTwo.getCheGkey()));

    verify(context);
  }

  /**
   * Verifies the ordering after cranes have been relogged (resetting their orders).
   */
  @Test
  public void testRelogOrderUpdate() {
    // End-to-end check that a relogged crane is reordered by its new position.
    RtgModelBuilder modelBuilder = newBuilderForLaneA();

    // Gkeys are not set by hand here; getCheGkey is used as returned after the model is written.
    IRtgCrane testCraneOne = modelBuilder.createCrane()
        .coveringEntireLane()
        .withProperty(RtgModelBuilder.CHE_TIME_AVAILABLE_UNAVAILABLE, modelBuilder.now())
        .withLastKnownPosition(modelBuilder.coordinate("A1", 1, 1, 1));

    IRtgCrane testCraneTwo = modelBuilder.createCrane()
        .coveringEntireLane()
        .withProperty(RtgModelBuilder.CHE_TIME_AVAILABLE_UNAVAILABLE, modelBuilder.now())
        .withLastKnownPosition(modelBuilder.coordinate("A1", 5, 1, 1));

    harness().writeModel(modelBuilder);
    // The first full run must give crane one (slot 1) then crane two (slot 5).
    IRtgModel model = runRtgSequencerDataProvider(modelBuilder.getLaneName());

    session().openAndRun(() -> {
      JsonResourceManagerPea resourceManager = (JsonResourceManagerPea) getBean(BeanFactoryKeyEnum.ROASTERY, "jsonResourceManager");
      PersistentCraneOrdering storedOrdering = resourceManager.findByName(PersistentCraneOrdering.class, modelBuilder.getLaneName()).get().getPojoSafe().get();

      assertEquals(2L, storedOrdering.getOrderedCranes().size());
      assertTrue(storedOrdering.getUncertainCranes().isEmpty());

      OrderedCrane storedOrderedCraneOne = storedOrdering.getOrderedCranes().get(0);
      assertEquals(testCraneOne.getCheGkey(), storedOrderedCraneOne.getCraneGkey());

      OrderedCrane storedOrderedCraneTwo = storedOrdering.getOrderedCranes().get(1);
      assertEquals(testCraneTwo.getCheGkey(), storedOrderedCraneTwo.getCraneGkey());
    });

    // Update the occupation window and position to represent a relog
    session().openAndRun(() -> {
      // A relog is simulated on the stored Che entity: its time moves one second later and its
      // position moves to A1 slot 10, converted to a yard position with
      // EquipBasicLengthEnum.BASIC20.
      LocPosition updatedPosition = RtgTestUtils.getYardPositionForCoordinate(modelBuilder.coordinate("A1", 10, 1, 1), EquipBasicLengthEnum.BASIC20);
      Che updateCrane = (Che) getEntity(Che.class, testCraneOne.getCheGkey());
      updateCrane.setCheTimeAvailableUnavailable(modelBuilder.nowPlus(1, TimeUnit.SECONDS));
      updateCrane.setCheLastKnownLocPos(updatedPosition);
    });

    // The second run works on the updated entities.
    model = runRtgSequencerDataProvider(modelBuilder.getLaneName());

    session().openAndRun(() -> {
      JsonResourceManagerPea resourceManager = (JsonResourceManagerPea) getBean(BeanFactoryKeyEnum.ROASTERY, "jsonResourceManager");
      PersistentCraneOrdering storedOrdering = resourceManager.findByName(PersistentCraneOrdering.class, modelBuilder.getLaneName()).get().getPojoSafe().get();

      // The ordering should have flipped cranes
      assertEquals(2L, storedOrdering.getOrderedCranes().size());
      assertTrue(storedOrdering.getUncertainCranes().isEmpty());

      // Crane one, now at slot 10, follows crane two at slot 5, so the order has flipped instead
      // of keeping the old entries.
      OrderedCrane storedOrderedCraneOne = storedOrdering.getOrderedCranes().get(0);
      assertEquals(testCraneTwo.getCheGkey(), storedOrderedCraneOne.getCraneGkey());

      OrderedCrane storedOrderedCraneTwo = storedOrdering.getOrderedCranes().get(1);
      assertEquals(testCraneOne.getCheGkey(), storedOrderedCraneTwo.getCraneGkey());
    });
  }


  /**
   * Tests resolving an uncertain crane after another uncertain crane leaves the list
   */
  @Test
  public void testResolveAfterUncertainCraneLeaves() throws Exception {
    // A departed uncertain crane must not block resolution of the one that remains.
    RtgModelBuilder modelBuilder = newBuilderForLaneA();

    Map<Long, IRtgCrane> foundCranes = new HashMap<>();
    IRtgCrane conflictingCrane = modelBuilder.createCrane()
        .coveringEntireLane()
        .withProperty(RtgModelBuilder.CHE_TIME_AVAILABLE_UNAVAILABLE, new Date())
        .withLastKnownPosition(modelBuilder.coordinate("A1", 3, 1, 1));
    conflictingCrane.setCheGkey(9000L);
    foundCranes.put(conflictingCrane.getCheGkey(), conflictingCrane);

    // The conflicting crane at slot 3 moves from 1 to 5; the entering cranes at 2 and 4 will both
    // be uncertain.
    modelBuilder.createIntrastackMove()
        .from(modelBuilder.coordinate("A1", 1, 1, 1))
        .to(modelBuilder.coordinate("A1", 5, 1, 1))
        .asCurrentMoveForCrane(conflictingCrane);

    IRtgCrane testFirstEnteringCrane = modelBuilder.createCrane()
        .coveringEntireLane()
        .withProperty(RtgModelBuilder.CHE_TIME_AVAILABLE_UNAVAILABLE, new Date())
        .withLastKnownPosition(modelBuilder.coordinate("A1", 2, 1, 1));
    testFirstEnteringCrane.setCheGkey(9001L);

    IRtgCrane testSecondEnteringCrane = modelBuilder.createCrane()
        .coveringEntireLane()
        .withProperty(RtgModelBuilder.CHE_TIME_AVAILABLE_UNAVAILABLE, new Date())
        .withLastKnownPosition(modelBuilder.coordinate("A1", 4, 1, 1));
    testSecondEnteringCrane.setCheGkey(9002L);

    modelBuilder.updateWithFakeXYCoordinates();

    IRtgDataProviderContext context = createMock(IRtgDataProviderContext.class);
    expect(context.getValue(IRtgDataProviderContext.RTG_MODEL)).andReturn(modelBuilder).anyTimes();

    IControlManager mockManager = createMock("mockControlManager", IControlManager.class);
    mockManager.messageChe(anyObject(), anyObject());
    expectLastCall();

    IBinCoordinateProvider mockCoordProvider = createMock(IBinCoordinateProvider.class);
    expect(mockCoordProvider.findBlockByName("A1")).andReturn(modelBuilder.block("A1")).anyTimes();

    RtgPersistentOrderingComponent component = createMockBuilder(RtgPersistentOrderingComponent.class)
        .addMockedMethod("getControlManager")
        .addMockedMethod("translateMessage")
        .createMock();
    expect(component.getControlManager()).andReturn(mockManager).anyTimes();
    expect(component.translateMessage(anyObject(), anyObject())).andReturn(ControlPropertyKeys.RTG_SEQUENCER_CHE_CROSSING_ENTERED_BLOCK.getKey()).anyTimes();

    replay(mockCoordProvider, component, context);

    component._context = context;
    component._coordProvider = mockCoordProvider;
    component._affineTransformation = new AffineTransformation();

    PersistentCraneOrdering storedOrdering = component.createNewCraneOrdering(new ArrayList<>(foundCranes.values()));
    assertEquals(1, storedOrdering.getOrderedCranes().size());
    assertEquals(0, storedOrdering.getUncertainCranes().size());

    foundCranes.put(testFirstEnteringCrane.getCheGkey(), testFirstEnteringCrane);
    foundCranes.put(testSecondEnteringCrane.getCheGkey(), testSecondEnteringCrane);

    component._foundCranes = foundCranes;
    component.findAndInsertNewCranes(storedOrdering);
    assertEquals(1, storedOrdering.getOrderedCranes().size());
    assertEquals(2, storedOrdering.getUncertainCranes().size());

    // Remove the second entering crane and the conflicting crane's active assignment
    foundCranes.remove(testSecondEnteringCrane.getCheGkey());
    // The second entering crane has already left the found map; now the conflicting crane's
    // assignment is cleared too.
    conflictingCrane.setCurrentAssignment(null);
    // removeMissingCranes prunes the ordering to the gkeys still found, dropping the departed
    // uncertain crane; it runs before resolution so only the first entering crane is left to
    // place.
    storedOrdering.removeMissingCranes(foundCranes.keySet());
    component.resolveUncertainCranes(storedOrdering);

    assertTrue(storedOrdering.getUncertainCranes().isEmpty());
    // Two ordered cranes remain, the first entering crane (slot 2) before the conflicting crane
    // (slot 3), and the departed crane is absent.
    assertEquals(2, storedOrdering.getOrderedCranes().size());

    OrderedCrane storedOrderedCraneOne = storedOrdering.getOrderedCranes().get(0);
    assertEquals(testFirstEnteringCrane.getCheGkey(), storedOrderedCraneOne.getCraneGkey());

    OrderedCrane storedOrderedCraneTwo = storedOrdering.getOrderedCranes().get(1);
    assertEquals(conflictingCrane.getCheGkey(), storedOrderedCraneTwo.getCraneGkey());

    verify(mockCoordProvider, component, context);
  }

  /**
   * Tests resolving an uncertain crane after another uncertain crane leaves the lane
   */
  @Test
  public void testResolveAfterUncertainLeavesL2() {
    // End-to-end sequence in which two cranes enter and leave a conflicting crane's move span
    // across several sequencer runs.
    RtgModelBuilder modelBuilderA = newBuilderForLaneA();
    // The conflicting crane is flagged with IS_AUTO and placed at A1 slot 2.
    IRtgCrane conflictingCrane = modelBuilderA.createCrane()
        .coveringEntireLane()
        .withProperty(RtgModelBuilder.CHE_TIME_AVAILABLE_UNAVAILABLE, modelBuilderA.now())
        .withProperty(RtgModelBuilder.IS_AUTO, true)
        .withLastKnownPosition(modelBuilderA.coordinate("A1", 2, 1, 1));

    // The move from 1 to 5 is dispatched to the conflicting crane; its work instruction is linked
    // to the crane's Che in the first session.
    IRtgMove intraMove = modelBuilderA.createIntrastackMove()
        .from(modelBuilderA.coordinate("A1", 1, 1, 1))
        .to(modelBuilderA.coordinate("A1", 5, 1, 1))
        .dispatchMoveToCrane(conflictingCrane);

    // Two more cranes are built without a last known position; the first session sets both to an
    // unknown position.
    IRtgCrane uncertainCraneA = modelBuilderA.createCrane().coveringEntireLane().withProperty(RtgModelBuilder.CHE_TIME_AVAILABLE_UNAVAILABLE, modelBuilderA.now());
    IRtgCrane uncertainCraneB = modelBuilderA.createCrane().coveringEntireLane().withProperty(RtgModelBuilder.CHE_TIME_AVAILABLE_UNAVAILABLE, modelBuilderA.now());

    // writeModels persists the lane before any entity is fetched by gkey.
    harness().writeModels(modelBuilderA);

    // First, assign the move and remove both other cranes' positions
    session().openAndRun(() -> {
      // The move's lift work instruction and the crane's Che are loaded so
      // findOrCreateWorkAssignment can tie them together, giving the crane an active job in stored
      // data.
      WorkInstruction wi = (WorkInstruction) getEntity(WorkInstruction.class, intraMove.getLiftWiGkey());
      Che che = (Che) getEntity(Che.class, conflictingCrane.getCheGkey());
      findOrCreateWorkAssignment(che, wi);

      Che craneA = (Che) getEntity(Che.class, uncertainCraneA.getCheGkey());
      // Cranes with an unknown position must stay out of both lists on the next run.
      craneA.setCheLastKnownLocPos(LocPosition.getUnknownPosition());

      Che craneB = (Che) getEntity(Che.class, uncertainCraneB.getCheGkey());
      craneB.setCheLastKnownLocPos(LocPosition.getUnknownPosition());
    });
    // These steps use runRtgSequencer rather than the data-provider run of the other end-to-end
    // tests.
    runRtgSequencer(modelBuilderA.getLaneName());

    session().openAndRun(() -> {
      JsonResourceManagerPea resourceManager = (JsonResourceManagerPea) getBean(BeanFactoryKeyEnum.ROASTERY, "jsonResourceManager");
      PersistentCraneOrdering storedOrdering = resourceManager.findByName(PersistentCraneOrdering.class, modelBuilderA.getLaneName()).get().getPojoSafe().get();
      // Only the conflicting crane is ordered and nothing is uncertain, so both cranes with
      // unknown positions were left out.
      assertEquals(1, storedOrdering.getOrderedCranes().size());
      assertTrue(storedOrdering.getUncertainCranes().isEmpty());

      OrderedCrane storedOrderedCraneOne = storedOrdering.getOrderedCranes().get(0);
      assertEquals(conflictingCrane.getCheGkey(), storedOrderedCraneOne.getCraneGkey());

      Che craneA = (Che) getEntity(Che.class, uncertainCraneA.getCheGkey());
      // Crane A gets slot 4, inside the 1 to 5 span, in the same session that made the check
      // above.
      LocPosition newPosition = RtgTestUtils.getYardPositionForCoordinate(modelBuilderA.coordinate("A1", 4, 1, 1), EquipBasicLengthEnum.BASIC20);
      craneA.setCheLastKnownLocPos(newPosition);
    });
    runRtgSequencer(modelBuilderA.getLaneName());

    session().openAndRun(() -> {
      JsonResourceManagerPea resourceManager = (JsonResourceManagerPea) getBean(BeanFactoryKeyEnum.ROASTERY, "jsonResourceManager");
      PersistentCraneOrdering storedOrdering = resourceManager.findByName(PersistentCraneOrdering.class, modelBuilderA.getLaneName()).get().getPojoSafe().get();

      assertEquals(1, storedOrdering.getOrderedCranes().size());
      OrderedCrane storedOrderedCraneOne = storedOrdering.getOrderedCranes().get(0);
      assertEquals(conflictingCrane.getCheGkey(), storedOrderedCraneOne.getCraneGkey());
      // Crane A is now uncertain while the conflicting crane stays the only ordered one.
      assertEquals(1, storedOrdering.getUncertainCranes().size());

      UncertainCrane uncertainCrane = storedOrdering.getUncertainCranes().get(0);
      assertEquals(uncertainCraneA.getCheGkey(), uncertainCrane.getCraneGkey());

      // Set uncertain crane back to unknown
      Che craneA = (Che) getEntity(Che.class, uncertainCraneA.getCheGkey());
      // Crane A goes back to an unknown position before the next run.
      craneA.setCheLastKnownLocPos(LocPosition.getUnknownPosition());

    });
    runRtgSequencer(modelBuilderA.getLaneName());

    session().openAndRun(() -> {
      JsonResourceManagerPea resourceManager = (JsonResourceManagerPea) getBean(BeanFactoryKeyEnum.ROASTERY, "jsonResourceManager");
      PersistentCraneOrdering storedOrdering = resourceManager.findByName(PersistentCraneOrdering.class, modelBuilderA.getLaneName()).get().getPojoSafe().get();

      assertEquals(1, storedOrdering.getOrderedCranes().size());
      // The uncertain list is empty again, so a crane whose position becomes unknown leaves the
      // uncertain list.
      assertTrue(storedOrdering.getUncertainCranes().isEmpty());
      OrderedCrane storedOrderedCraneOne = storedOrdering.getOrderedCranes().get(0);
      assertEquals(conflictingCrane.getCheGkey(), storedOrderedCraneOne.getCraneGkey());

      // Give the other crane a position inside the conflicting crane's move
      Che craneB = (Che) getEntity(Che.class, uncertainCraneB.getCheGkey());
      // Crane B now gets slot 4, the same spot crane A had.
      LocPosition newPosition = RtgTestUtils.getYardPositionForCoordinate(modelBuilderA.coordinate("A1", 4, 1, 1), EquipBasicLengthEnum.BASIC20);
      craneB.setCheLastKnownLocPos(newPosition);

    });
    runRtgSequencer(modelBuilderA.getLaneName());
    session().openAndRun(() -> {
      JsonResourceManagerPea resourceManager = (JsonResourceManagerPea) getBean(BeanFactoryKeyEnum.ROASTERY, "jsonResourceManager");
      PersistentCraneOrdering storedOrdering = resourceManager.findByName(PersistentCraneOrdering.class, modelBuilderA.getLaneName()).get().getPojoSafe().get();

      assertEquals(1, storedOrdering.getOrderedCranes().size());
      OrderedCrane storedOrderedCraneOne = storedOrdering.getOrderedCranes().get(0);
      assertEquals(conflictingCrane.getCheGkey(), storedOrderedCraneOne.getCraneGkey());
      assertEquals(1, storedOrdering.getUncertainCranes().size());

      UncertainCrane uncertainCrane = storedOrdering.getUncertainCranes().get(0);
      // Only crane B is uncertain; crane A's earlier entry has not come back.
      assertEquals(uncertainCraneB.getCheGkey(), uncertainCrane.getCraneGkey());


      // Move the crane with the active job to the end of its move
      Che active = (Che) getEntity(Che.class, conflictingCrane.getCheGkey());
      // The conflicting crane is moved to slot 5, the end of its move, while its assignment stays
      // in place.
      LocPosition newPosition = RtgTestUtils.getYardPositionForCoordinate(modelBuilderA.coordinate("A1", 5, 1, 1), EquipBasicLengthEnum.BASIC20);
      active.setCheLastKnownLocPos(newPosition);

    });
    runRtgSequencer(modelBuilderA.getLaneName());

    session().openAndRun(() -> {
      JsonResourceManagerPea resourceManager = (JsonResourceManagerPea) getBean(BeanFactoryKeyEnum.ROASTERY, "jsonResourceManager");
      PersistentCraneOrdering storedOrdering = resourceManager.findByName(PersistentCraneOrdering.class, modelBuilderA.getLaneName()).get().getPojoSafe().get();

      // Reaching the move's end resolves crane B: B at slot 4 is ordered before the conflicting
      // crane at slot 5 and no uncertain entry remains.
      assertEquals(2, storedOrdering.getOrderedCranes().size());
      OrderedCrane storedOrderedCraneOne = storedOrdering.getOrderedCranes().get(0);
      assertEquals(uncertainCraneB.getCheGkey(), storedOrderedCraneOne.getCraneGkey());


      OrderedCrane storedOrderedCraneTwo = storedOrdering.getOrderedCranes().get(1);
      assertEquals(conflictingCrane.getCheGkey(), storedOrderedCraneTwo.getCraneGkey());
      assertTrue(storedOrdering.getUncertainCranes().isEmpty());

    });

  }


  /**
   * Checks isLowRowSmallerXCoord by feeding it two row coordinates through the coordinate provider
   * and flipping the transformation between the two calls.
   */
  @Test
  public void testIsLowRowSmallerXCoord() {
    YardModel yard = smallTranstainerBlock();
    IBlock mockBlock = yard.block("A");
    yard.stack("A", 3, 1);

    // Row 1 is shifted 1 and row 5 shifted 5 along X; the identity check relies on row 1 ending up
    // with the smaller X.
    ICoordinate lowRow = yard.row("A", 1).transform(AffineTransformation.translationInstance(1, 0));
    ICoordinate highRow = yard.row("A", 5).transform(AffineTransformation.translationInstance(5, 0));

    IBinCoordinateProvider mockCoordProvider = createMock(IBinCoordinateProvider.class);
    // The method must look up rows 1 and 5 of the block by name at least once each over the two
    // calls, which verify enforces at the end.
    expect(mockCoordProvider.row("A", 1)).andReturn(lowRow).atLeastOnce();
    expect(mockCoordProvider.row("A", 5)).andReturn(highRow).atLeastOnce();
    replay(mockCoordProvider);

    RtgPersistentOrderingComponent component = new RtgPersistentOrderingComponent();
    component._coordProvider = mockCoordProvider;
    component._affineTransformation = new AffineTransformation();
    // Under the identity transformation the low row's X is smaller, so the result is true.
    assertTrue(component.isLowRowSmallerXCoord(mockBlock));

    // reflectionInstance(0, 1) reflects across the line through the origin and (0, 1), the Y axis,
    // negating every X; X values of 1 and 5, for example, become -1 and -5, so the low row now has
    // the larger X and the result is false.
    component._affineTransformation = AffineTransformation.reflectionInstance(0, 1);
    assertFalse(component.isLowRowSmallerXCoord(mockBlock));

    verify(mockCoordProvider);
  }


  /**
   * Tests that the x coordinate is taken after applying the transformation
   */
  @Test
  public void testGetTransformedX() {
    // The translation by the negatives of these values maps the coordinate exactly to the origin.
    double x1 = 3.22;
    double y1 = 0.33;

    ICoordinate coordinate = createMock(ICoordinate.class);
    // Each getter is expected once, so verify requires getTransformedX to read both X and Y, since
    // an affine transformation's X result can depend on Y.
    expect(coordinate.getXCoord()).andReturn(x1);
    expect(coordinate.getYCoord()).andReturn(y1);
    replay(coordinate);

    AffineTransformation transformation = AffineTransformation.translationInstance(-x1, -y1);
    RtgPersistentOrderingComponent component = new RtgPersistentOrderingComponent();
    component._affineTransformation = transformation;
    // (3.22, 0.33) translated by (-3.22, -0.33) gives (0, 0), so the transformed X must be exactly
    // 0.0.
    assertEquals(0.0, component.getTransformedX(coordinate), 0);

    verify(coordinate);
  }


}
