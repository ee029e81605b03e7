/*
 * Drives the Groovy script UpdateYardWIEstimatedMoveTime through InvokerHelper, using EasyMock
 * nice mocks in place of database entities. setUp loads a fresh script instance for each test.
 * Each test builds mocked moves, unit facility visits, blocks and work instructions. The
 * crane-update tests first hand the script _cheFactoryFunction through setCheHydrateMethod, then
 * call setCraneOnProcessedWorkinstructions. Captures on updateWiNominatedChe record whether the
 * script set a nominated crane on a work instruction and which one. A last test calls
 * getAscMovesByUfv directly and checks how it groups moves.
 */
package com.talbero.control.business.emt;

import com.google.common.base.Function;
import com.talbero.argo.business.event.groovy.GroovyClassCache;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.business.asc.AscMove;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.spatial.business.model.AbstractBin;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.codehaus.groovy.runtime.InvokerHelper;
import org.easymock.Capture;
import org.jetbrains.annotations.NotNull;

import static com.google.common.collect.Lists.newArrayList;
import static java.util.Collections.singleton;
import static java.util.Collections.singletonMap;
import static org.easymock.EasyMock.capture;
import static org.easymock.EasyMock.createNiceMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;

/**
 * Tests for UpdateYardWIEstimatedMoveTime.groovy using mocks.
 */
public class UpdateYardWIEstimatedMoveTimeMockSaTestSuite extends TestCase {
  public UpdateYardWIEstimatedMoveTimeMockSaTestSuite(final String inName) {
    super(inName);
  }

  /**
   * Method setUp
   * <p/>
   * Does setup for the test case.
   */
  @Override
  protected void setUp() throws Exception {
    super.setUp();

    // A new instance per test means a crane factory set through setCheHydrateMethod in one test
    // does not carry into the next.
    _groovyInstance = getGroovyClassInstance();
    assertNotNull(_groovyInstance);
  }

  /**
   * Both work instructions share the unit facility visit 7000. Only the block differs: 15 for one
   * and 25 for the other. The AscMove names block 25, so only the instruction filed under block 25
   * counts as processed and should receive crane 1.
   */
  public void testNominatedCheIsUpdatedCoForUnprocessedWis() throws Exception {
    //Ensure that the nominated che is updated only on processed wis

    Long craneKeyForAscMove = 1l;
    Long blockKeyForAscMove = 25l;
    boolean isIntrastack = false;
    AscMove mainToTZ = createMockAscMove(craneKeyForAscMove, blockKeyForAscMove, false);
    Long ufvGkey = 7000l;
    // The map key 7000 equals the gkey returned by the mocked visit. This is what lets the script
    // link each work instruction, through getWiUfv().getUfvGkey(), to this move.
    Map<Serializable, Collection<AscMove>> movesByUfv = singletonMap(ufvGkey, singleton(mainToTZ));

    UnitFacilityVisit ufv = createMockUnitFacilityVisit(ufvGkey);

    //Unprocessed Wi
    Map<AbstractBin, Collection<WorkInstruction>> wisByBlock = new HashMap<>();
    Capture<Che> cheCaptureForUnprocessedWi = new Capture();
    WorkInstruction unprocessedWi = createMockWorkInstruction(ufv, cheCaptureForUnprocessedWi);
    Long blockKeyForUnprocessedWi = 15l;
    AbstractBin blockForUnprocessedWi = createMockAbstractBin(blockKeyForUnprocessedWi);
    wisByBlock.put(blockForUnprocessedWi, singleton(unprocessedWi));

    //Processed wi
    Capture<Che> cheCaptureForProcessedWi = new Capture();
    WorkInstruction processedWi = createMockWorkInstruction(ufv, cheCaptureForProcessedWi);
    // Uses the move's block gkey 25, so this block matches the AscMove.
    AbstractBin blockForProcessedWi = createMockAbstractBin(blockKeyForAscMove);
    wisByBlock.put(blockForProcessedWi, singleton(processedWi));

    // The factory must be installed before the update call, so that crane gkeys in moves become
    // Che objects without hydrating them from a database.
    InvokerHelper.invokeMethod(_groovyInstance, "setCheHydrateMethod", new Object[]{_cheFactoryFunction});
    InvokerHelper.invokeMethod(_groovyInstance, "setCraneOnProcessedWorkinstructions", new Object[]{movesByUfv, wisByBlock});

    assertFalse("unprocessed wis should be ignored", cheCaptureForUnprocessedWi.hasCaptured());
    assertTrue("che should be updated on processed wis", cheCaptureForProcessedWi.hasCaptured());

    // The captured Che came from _cheFactoryFunction, so its gkey is the move's crane gkey passed
    // through. Here that is 1.
    Che nominatedCheForProcessedWi = cheCaptureForProcessedWi.getValue();
    assertEquals("che gkey on processed wi should match the corresponding asc move",
            craneKeyForAscMove, nominatedCheForProcessedWi.getCheGkey());
  }

  /**
   * Same data as the processed case above, except that the move's intrastack flag is true. A
   * missing capture therefore comes from that flag alone.
   */
  public void testIntrastackMovesIgnored() throws Exception {
    //Ensure that for intrastack moves, processed WI = update nominated CHE will not happen
    Long craneKeyForAscMove = 1l;
    Long blockKeyForAscMove = 25l;
    boolean isIntrastack = true;
    AscMove mainToTZ = createMockAscMove(craneKeyForAscMove, blockKeyForAscMove, true);
    Long ufvGkey = 7000l;
    Map<Serializable, Collection<AscMove>> movesByUfv = singletonMap(ufvGkey, singleton(mainToTZ));

    UnitFacilityVisit ufv = createMockUnitFacilityVisit(ufvGkey);

    //Processed wi.
    Map<AbstractBin, Collection<WorkInstruction>> wisByBlock = new HashMap<>();
    Capture<Che> cheCaptureForProcessedWi = new Capture();
    WorkInstruction processedWi = createMockWorkInstruction(ufv, cheCaptureForProcessedWi);
    AbstractBin blockForProcessedWi = createMockAbstractBin(blockKeyForAscMove);
    wisByBlock.put(blockForProcessedWi, singleton(processedWi));

    InvokerHelper.invokeMethod(_groovyInstance, "setCheHydrateMethod", new Object[]{_cheFactoryFunction});
    InvokerHelper.invokeMethod(_groovyInstance, "setCraneOnProcessedWorkinstructions", new Object[]{movesByUfv, wisByBlock});

    assertFalse("wis for intrastack moves are ignored", cheCaptureForProcessedWi.hasCaptured());
  }

  public void testBehaviorForEdgeCases() throws Exception {
    //Ensure that null or empty inputs do not update the nominated che

    Long craneKeyForAscMove = 1l;
    Long blockKeyForAscMove = 25l;
    boolean isIntrastack = true;
    AscMove mainToTZ = createMockAscMove(craneKeyForAscMove, blockKeyForAscMove, true);
    Long ufvGkey = 7000l;
    // The move is filed under ufv gkey 10, not the visit's 7000, so even the non-null calls below
    // have no matching visit.
    Map<Serializable, Collection<AscMove>> movesByUfv = singletonMap(10l, singleton(mainToTZ));
    UnitFacilityVisit ufv = createMockUnitFacilityVisit(ufvGkey);

    //Processed wi.
    Map<AbstractBin, Collection<WorkInstruction>> wisByBlock = new HashMap<>();
    Capture<Che> cheCaptureForProcessedWi = new Capture();
    WorkInstruction processedWi = createMockWorkInstruction(ufv, cheCaptureForProcessedWi);
    AbstractBin blockForProcessedWi = createMockAbstractBin(blockKeyForAscMove);
    wisByBlock.put(blockForProcessedWi, singleton(processedWi));

    InvokerHelper.invokeMethod(_groovyInstance, "setCheHydrateMethod", new Object[]{_cheFactoryFunction});
    // One capture is shared by all four calls. Each assertFalse therefore also shows that no
    // earlier call updated the instruction.
    InvokerHelper.invokeMethod(_groovyInstance, "setCraneOnProcessedWorkinstructions", new Object[]{null, wisByBlock});

    assertFalse("inAscMovesByUfv is passed as null", cheCaptureForProcessedWi.hasCaptured());

    InvokerHelper.invokeMethod(_groovyInstance, "setCraneOnProcessedWorkinstructions", new Object[]{Collections.emptyMap(), wisByBlock});
    assertFalse("inAscMovesByUfv is passed as null", cheCaptureForProcessedWi.hasCaptured());

    InvokerHelper.invokeMethod(_groovyInstance, "setCraneOnProcessedWorkinstructions", new Object[]{movesByUfv, null});
    assertFalse("inWisByBlock is passed as null", cheCaptureForProcessedWi.hasCaptured());

    InvokerHelper.invokeMethod(_groovyInstance, "setCraneOnProcessedWorkinstructions", new Object[]{movesByUfv, Collections.emptyMap()});
    assertFalse("inWisByBlock is passed as null", cheCaptureForProcessedWi.hasCaptured());
  }

  /**
   * getAscMovesByUfv should return a map keyed by ufv gkey that leaves out moves with a null gkey.
   * With three moves and one null gkey, the expected size is 2.
   */
  public void testGetAscMovesByUfv() {
    AscMove moveA = createNiceMock(AscMove.class);
    // anyTimes is needed here because the assertions at the end call getUfvGkey on moveA and moveB
    // again, after verify.
    expect(moveA.getUfvGkey()).andReturn(1l).anyTimes();

    AscMove moveB = createNiceMock(AscMove.class);
    expect(moveB.getUfvGkey()).andReturn(2l).anyTimes();

    //Ensure that ufv gkey is extracted exactly once
    AscMove moveC = createNiceMock(AscMove.class);
    expect(moveC.getUfvGkey()).andReturn(null).once();

    replay(moveA, moveB, moveC);

    Collection<AscMove> moveCollection = newArrayList(moveA, moveB, moveC);

    final Map<Serializable, Collection<AscMove>> movesByUfv =
            (Map<Serializable, Collection<AscMove>>) InvokerHelper.invokeMethod(_groovyInstance, "getAscMovesByUfv", new Object[]{moveCollection});

    // Checks the recorded expectations, including the single call expected on moveC.
    verify(moveA, moveB, moveC);

    assertNotNull("map should not be null", movesByUfv);
    assertEquals("only two moves have non null ufv gkeys", 2, movesByUfv.size());
    assertTrue("moveA should be in the map, because its ufv gkey is not null",
            movesByUfv.containsKey(moveA.getUfvGkey()));
    assertTrue("moveB should be in the map, because its ufv gkey is not null",
            movesByUfv.containsKey(moveB.getUfvGkey()));
  }

  @NotNull
  private AbstractBin createMockAbstractBin(Long inBlockGKey) {
    // A nice mock returns null, 0 or false for calls that are not stubbed, so the script can call
    // other block methods without the test failing.
    AbstractBin block = createNiceMock(AbstractBin.class);
    expect(block.getAbnGkey()).andReturn(inBlockGKey).atLeastOnce();
    replay(block);
    return block;
  }

  @NotNull
  private WorkInstruction createMockWorkInstruction(UnitFacilityVisit inUfv, Capture<Che> inCapturedNominatedChe) {
    WorkInstruction wi = createNiceMock(WorkInstruction.class);
    // The visit is stubbed with anyTimes because the script may read it any number of times.
    expect(wi.getWiUfv()).andReturn(inUfv).anyTimes();

    //Lastly,store the captured objects.
    wi.updateWiNominatedChe(capture(inCapturedNominatedChe));

    replay(wi);
    return wi;
  }

  @NotNull
  private UnitFacilityVisit createMockUnitFacilityVisit(Long inUfvGkey) {
    UnitFacilityVisit ufv = createNiceMock(UnitFacilityVisit.class);
    expect(ufv.getUfvGkey()).andReturn(inUfvGkey).atLeastOnce();
    replay(ufv);
    return ufv;
  }

  @NotNull
  private AscMove createMockAscMove(Long inWsCraneKey, Long inBlockGKey, boolean inIsIntrastack) {
    AscMove mainToTZ = createNiceMock(AscMove.class);
    // These three values are what the crane-update tests vary. The crane gkey is checked on the
    // captured Che, the block gkey decides which work instructions match, and the intrastack flag
    // decides whether the move is used.
    expect(mainToTZ.getAscmoveCraneGkey()).andReturn(inWsCraneKey).atLeastOnce();
    expect(mainToTZ.getAscmoveBlockGkey()).andReturn(inBlockGKey).atLeastOnce();
    expect(mainToTZ.isIntrastack()).andReturn(inIsIntrastack).atLeastOnce();
    replay(mainToTZ);
    return mainToTZ;
  }

  /**
   * Gets groovy class instance
   *
   * @return the groovy class instance
   */
  private Object getGroovyClassInstance() {
    Object classInstance = null;
    try {
      classInstance = ArgoTestUtil.createGroovyClassInstance(new GroovyClassCache(), GROOVY_PATH);
    } catch (Exception inException) {
      fail("Cannot get class instance " + GROOVY_PATH + ", received " + inException);
    }

    assertNotNull(classInstance);
    return classInstance;
  }


  /**
   * Builds a Che that has only its gkey set, with no persistence involved. A test can then compare
   * the captured crane's gkey with the crane gkey of the move.
   */
  private final Function<Long, Che> _cheFactoryFunction = new Function<Long, Che>() {
    @Override
    public Che apply(Long inCheGkey) {
      Che che = new Che();
      che.setCheGkey(inCheGkey);
      return che;
    }
  };

  /**
   * Assigned in setUp and used by every test for all calls into the script.
   */
  private Object _groovyInstance;
  private static final String GROOVY_PATH = "extension/system/emt/UpdateYardWIEstimatedMoveTime.groovy";
  private static final Logger LOGGER = Logger.getLogger(UpdateYardWIEstimatedMoveTimeMockSaTestSuite.class);
}
