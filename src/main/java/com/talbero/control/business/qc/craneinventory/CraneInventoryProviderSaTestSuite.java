/*
 * Integration tests for the quay crane inventory provider: how it finds slot occupants by crane
 * and slot type, and how it counts backreach lanes, portal trolley and platform occupancy, and
 * free platform positions. Most tests write a single- or dual-trolley crane model through the
 * harness and change slot occupants inside a session. They then rebuild the live data cache and
 * query the provider in a later session, so each assertion reads the changed state. The two
 * lane-count tests instead use a partial EasyMock of CraneInventoryProvider, so canned occupant
 * lists reach the real counting code. The runner runs every test twice, with the live data cache
 * on and off.
 */
package com.talbero.control.business.qc.craneinventory;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilderFactory;
import com.talbero.control.business.qc.QuayCraneMixin;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.context.BeanFactoryKeyEnum;
import com.talbero.yard.business.CraneInventoryProvider;
import com.talbero.yard.business.api.CranePositionOccupant;
import com.talbero.yard.business.api.ICraneInventoryManager;
import com.talbero.yard.business.api.ICraneInventoryProvider;
import com.talbero.yard.business.api.ICranePositionOccupant;
import com.talbero.yard.business.atoms.CraneSlotTypeEnum;
import com.talbero.yard.business.model.CraneSlotOccupant;
import com.talbero.yard.testharness.LiveDataCacheMixin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

import static junit.framework.TestCase.assertEquals;
import static org.easymock.EasyMock.anyObject;
import static org.easymock.EasyMock.createMockBuilder;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.replay;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The Parameterized runner creates one instance per row from parameters() and injects the row into
 * _useLiveDataCache, so each test method runs once per cache setting.
 */
@RunWith(Parameterized.class)
public class CraneInventoryProviderSaTestSuite  extends  BaseCraneInventoryTest implements LiveDataCacheMixin, QuayCraneMixin {

  private static final Logger LOGGER = Logger.getLogger(CraneInventoryProviderSaTestSuite.class);
  /**
   * Hands this class's own logger to the base class, so its log lines are tagged with this suite's
   * name.
   */
  @Override
  protected Logger getLogger() {
    return LOGGER;
  }

  /**
   * Rebuilds the cache only when the current run has it enabled; with the cache off there is
   * nothing to refresh, so the next query goes straight to the data underneath.
   */
  private void rebuildLdc() {
    if (_useLiveDataCache) {
      invalidateLiveDataCache();
      rebuildLiveDataCache();
    }
  }

  @Parameterized.Parameter(0)
  public Boolean _useLiveDataCache;



  /**
   * Segments of operational position ids; getOpsPosId joins them with DELIMITER, e.g. QCLANE,
   * crane, "1", "1", LOWBOLLARD gives "QCLANE.<crane>.1.1.L".
   */
  private static final String QCLANE = "QCLANE";
  private static final String QCSPREADER = "QCSPREADER";
  private static final String WATERSIDE = "WS";
  private static final String LANDSIDE = "LS";
  private static final String PORTAL = "P";
  private static final String MAIN = "M";
  private static final String PLATFORM = "QCPLATFORM";
  private static final String CENTER = "C";
  private static final String HIGHBOLLARD = "H";
  private static final String LOWBOLLARD = "L";
  private static final String DELIMITER = ".";

  /*   Initializing the test collection data   */
  @Parameterized.Parameters(name = "useLiveDataCache={0}")
  public static Collection<Object[]> parameters() {
    // Two rows, {true} then {false}; the name pattern puts the value into each test's display name
    // so the two runs can be told apart.
    return Arrays.asList(
        new Object[][]{
            {true},
            {false}
        }
    );
  }

  /**
   * Runs before every test so the cache switch matches this instance's parameter before any model
   * is written or queried.
   */
  @Before
  public void configureLiveDataCache() {
    setLiveDataCacheEnabled(_useLiveDataCache);
  }

  /**
   * Writes a single-trolley crane, rebuilds the cache and checks that findOccupants returns a
   * non-empty map keyed by point-of-work gkey for that crane.
   */
  @Test
  public void testFindOccupantsByPow() throws InterruptedException {
    QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolley();
    harness().writeModel(builder);
    rebuildLiveDataCache();
    session().openAndRun(() -> {
      // Looks up the provider bean inline; getCraneInvProvider does the same lookup for the other
      // tests.
      ICraneInventoryProvider craneInventoryProvider = (ICraneInventoryProvider)PortalApplicationContext.getBean("craneInventoryProvider");
      Map<Long, List<ICranePositionOccupant>> occupantMap = craneInventoryProvider.findOccupants(ImmutableList.of(builder.getPowGkey()));
      Assert.assertTrue("No occupant found", !occupantMap.isEmpty());
    });
  }

  /**
   * Same setup as the previous test, but filtered to Backreach; every occupant returned for the
   * crane must then report isBackreach.
   */
  @Test
  public void testFindOccupantsByPowAndSlotType() throws InterruptedException {
    QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolley();
    harness().writeModel(builder);
    rebuildLiveDataCache();
    session().openAndRun(() -> {
      Map<Long, List<ICranePositionOccupant>> occupantMap = getCraneInvProvider().findOccupants(ImmutableList.of(builder.getPowGkey()), ImmutableList.of(CraneSlotTypeEnum.Backreach));
      Assert.assertTrue("No occupant found", !occupantMap.isEmpty());
      // get returns null if the crane's gkey is missing from a non-empty map, and forEach on it
      // would throw, so the map must be keyed by the requested gkey.
      occupantMap.get(builder.getPowGkey()).forEach(inICranePositionOccupant -> Assert.assertTrue("Not a backreach slot", inICranePositionOccupant.isBackreach()));
    });
  }

  /**
   * Dual-trolley version of the unfiltered lookup; it checks only that some occupant comes back.
   */
  @Test
  public void testFindOccupantsByPowForDualTrolleyCrane() {
    QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithDualTrolley();
    harness().writeModel(builder);
    rebuildLiveDataCache();
    session().openAndRun(() -> {
      Map<Long, List<ICranePositionOccupant>> occupantMap = getCraneInvProvider().findOccupants(ImmutableList.of(builder.getPowGkey()));
      Assert.assertTrue("No occupant found", !occupantMap.isEmpty());
    });
  }

  /**
   * With two slot types in the filter, each returned occupant must match at least one of them, so
   * a result that mixes both types still passes.
   */
  @Test
  public void testFindOccupantsByPowAndSlotTypeForDualTrolleyCrane() {
    QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithDualTrolley();
    harness().writeModel(builder);
    rebuildLiveDataCache();
    session().openAndRun(() -> {
      Map<Long, List<ICranePositionOccupant>> occupantMap = getCraneInvProvider().findOccupants(ImmutableList.of(builder.getPowGkey()), ImmutableList.of(CraneSlotTypeEnum.Backreach, CraneSlotTypeEnum.Platform));
      Assert.assertTrue("No occupant found", !occupantMap.isEmpty());
      occupantMap.get(builder.getPowGkey()).forEach(inICranePositionOccupant -> Assert.assertTrue("Slot is neither a Backreach nor platform", inICranePositionOccupant.isBackreach() || inICranePositionOccupant.isPlatform()));
    });
  }

  /**
   * Five backreach entries across lanes 1 and 2 of crane gkey 1. The lane 1 entries carry unit
   * values, while the lane 2 entries carry none and one of them has the eighth constructor
   * argument set to true. With the flag off, the counting code must report 2 occupied lanes and 1
   * available lane.
   */
  @Test
  public void testGetBackreachLaneCount() {
    CranePositionOccupant occupant = new CranePositionOccupant("QCLANE.QC-0002.1.1", 1l, CraneSlotTypeEnum.Backreach, 10l, "TEST10101", null, anyObject(), false, 57795l, 1l, 1l, new Date());
    CranePositionOccupant occupant1 = new CranePositionOccupant("QCLANE.QC-0002.1.1.L", 1l, CraneSlotTypeEnum.Backreach, 10l, "TEST10201", null, anyObject(), false, 57795l, 1l, 2l, new Date());
    CranePositionOccupant occupant2 = new CranePositionOccupant("QCLANE.QC-0002.2.1.L", 1l, CraneSlotTypeEnum.Backreach, null, null, null, null, true, 57796l, null, 3l, new Date());
    CranePositionOccupant occupant3 = new CranePositionOccupant("QCLANE.QC-0002.2.1.L", 1l, CraneSlotTypeEnum.Backreach, null, null, null, null, false, 57797l, null, 4l, new Date());
    CranePositionOccupant occupant4 = new CranePositionOccupant("QCLANE.QC-0002.2.1.H", 1l, CraneSlotTypeEnum.Backreach, null, null, null, null, false, 57797l, null, 5l, new Date());
    List<ICranePositionOccupant> cranePositionOccupants = new ArrayList<>();
    cranePositionOccupants.add(occupant);
    cranePositionOccupants.add(occupant1);
    cranePositionOccupants.add(occupant2);
    cranePositionOccupants.add(occupant3);
    cranePositionOccupants.add(occupant4);

    Map<Long, List<ICranePositionOccupant>> cranePositionMap = new HashMap<>(1);
    cranePositionMap.put(1l, cranePositionOccupants);
    // Partial mock: only findOccupants(List, List) is replaced, so getOccupiedBackreachLaneCount
    // and getAvailableBackreachLaneCount run their real code against the canned map.
    CraneInventoryProvider craneInventoryProvider = createMockBuilder(CraneInventoryProvider.class).addMockedMethod("findOccupants", new Class[]{List.class, List.class}).createMock();
    // The counting methods must call findOccupants with exactly [1] and [Backreach]; list equality
    // is by elements, so any List of those values matches. Any other arguments reach the mock with
    // no matching expectation and fail the test. anyTimes lets both count methods make the call.
    expect(craneInventoryProvider.findOccupants(ImmutableList.of(1l), ImmutableList.of(CraneSlotTypeEnum.Backreach))).andReturn(cranePositionMap).anyTimes();
    replay(craneInventoryProvider);

    // Occupied and available counts are checked on the same canned data, so the two methods must
    // agree on how the occupants are grouped into lanes.
    assertEquals("Occupied Lane Count must be ", Long.valueOf(2l), craneInventoryProvider.getOccupiedBackreachLaneCount(1l, false));

    assertEquals("Available Lane Count must be ", Long.valueOf(1l), craneInventoryProvider.getAvailableBackreachLaneCount(1l, false, false));
  }

  /**
   * Three lanes with a high and a low bollard slot each: lane 1 has both slots filled, lane 2 only
   * its low slot, and lane 3 neither. The flag decides how lane 2, the half-filled lane, is
   * counted.
   */
  @Test
  public void testGetBackreachLaneCountWithPartialOccupancy() {
    CranePositionOccupant occupant = new CranePositionOccupant("QCLANE.QC-0002.1.1.H", 1l, CraneSlotTypeEnum.Backreach, 10l, "TEST10101", null, anyObject(), false, 57795l, 1l, 1l, new Date());
    CranePositionOccupant occupant1 = new CranePositionOccupant("QCLANE.QC-0002.1.1.L", 1l, CraneSlotTypeEnum.Backreach, 10l, "TEST10201", null, anyObject(), false, 57795l, 1l, 2l, new Date());
    CranePositionOccupant occupant2 = new CranePositionOccupant("QCLANE.QC-0002.2.1.L", 1l, CraneSlotTypeEnum.Backreach, 20l, "TEST10301", null, null, false, 57796l, 1l, 3l, new Date());
    CranePositionOccupant occupant3 = new CranePositionOccupant("QCLANE.QC-0002.2.1.H", 1l, CraneSlotTypeEnum.Backreach, null, null, null, null, false, 57796l, null, 4l, new Date());
    CranePositionOccupant occupant4 = new CranePositionOccupant("QCLANE.QC-0002.3.1.L", 1l, CraneSlotTypeEnum.Backreach, null, null, null, null, false, 57797l, null, 5l, new Date());
    CranePositionOccupant occupant5 = new CranePositionOccupant("QCLANE.QC-0002.3.1.H", 1l, CraneSlotTypeEnum.Backreach, null, null, null, null, false, 57797l, null, 6l, new Date());
    List<ICranePositionOccupant> cranePositionOccupants = new ArrayList<>();
    cranePositionOccupants.add(occupant);
    cranePositionOccupants.add(occupant1);
    cranePositionOccupants.add(occupant2);
    cranePositionOccupants.add(occupant3);
    cranePositionOccupants.add(occupant4);
    cranePositionOccupants.add(occupant5);

    Map<Long, List<ICranePositionOccupant>> cranePositionMap = new HashMap<>(1);
    cranePositionMap.put(1l, cranePositionOccupants);
    CraneInventoryProvider craneInventoryProvider = createMockBuilder(CraneInventoryProvider.class).addMockedMethod("findOccupants", new Class[]{List.class, List.class}).createMock();
    expect(craneInventoryProvider.findOccupants(ImmutableList.of(1l), ImmutableList.of(CraneSlotTypeEnum.Backreach))).andReturn(cranePositionMap).anyTimes();
    replay(craneInventoryProvider);

    assertEquals("Occupied Lane Count must be ", Long.valueOf(2l), craneInventoryProvider.getOccupiedBackreachLaneCount(1l, false));
    // With the flag true, lane 2 drops out of the occupied count: 2 with the flag off, 1 with it
    // on.
    assertEquals("Occupied Lane Count must be ", Long.valueOf(1l), craneInventoryProvider.getOccupiedBackreachLaneCount(1l, true));

    assertEquals("Available Lane Count must be ", Long.valueOf(1l), craneInventoryProvider.getAvailableBackreachLaneCount(1l, false, false));
    // The available count mirrors the occupied one. Lane 3 alone gives 1 with the flag off; lanes
    // 2 and 3 give 2 with it on.
    assertEquals("Available Lane Count must be ", Long.valueOf(2l), craneInventoryProvider.getAvailableBackreachLaneCount(1l, true, false));
  }

  /**
   * Puts a unit id on a backreach slot and expects isContainerAtBackreach to find it. It then
   * moves the id to a main trolley slot and expects the lookup to fail.
   */
  @Test
  public void testIsContainerAtBackreach() {
    String ctrId = "KRKW195373";
    QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolley();
    harness().writeModel(builder);
    // The lambda cannot assign a captured local, so the AtomicLong carries the backreach slot's
    // gkey out of the first session for the second one to reload.
    AtomicLong csoGkey = new AtomicLong();
    session().openAndRun(() -> {
      ICraneInventoryManager ciManager = (ICraneInventoryManager)getBean(BeanFactoryKeyEnum.ROASTERY, "craneInventoryManager");
      List<CraneSlotOccupant> backreachSlots = ciManager.findByPowAndSlotType(builder.getPowGkey(), CraneSlotTypeEnum.Backreach);
      Assert.assertTrue(!backreachSlots.isEmpty());
      // The first backreach slot is taken, so the check is valid as long as the model has at least
      // one backreach slot, which the assertion above requires.
      csoGkey.set(backreachSlots.get(0).getCsoGkey());
      backreachSlots.get(0).updateUnitId(ctrId);

    });
    // Rebuilds the cache after the slot change so the provider's query in the next session sees
    // the unit id.
    rebuildLiveDataCache();
    session().openAndRun(() -> {
      assertTrue("API must find the container at backreach", getCraneInvProvider().isContainerAtBackreach(ctrId));
      // Clears the id from the backreach slot before writing it to the main trolley. Without this
      // the container would still be found at backreach, and the later assertFalse would fail.
      CraneSlotOccupant cso = getEntity(CraneSlotOccupant.class, csoGkey.get());
      cso.updateUnitId(null);
      ICraneInventoryManager ciManager = (ICraneInventoryManager)getBean(BeanFactoryKeyEnum.ROASTERY, "craneInventoryManager");
      List<CraneSlotOccupant> mainTrolleySlots = ciManager.findByPowAndSlotType(builder.getPowGkey(), CraneSlotTypeEnum.MainTrolley);
      Assert.assertTrue(!mainTrolleySlots.isEmpty());
      mainTrolleySlots.get(0).updateUnitId(ctrId);
    });
    // Invalidate and rebuild here, unlike the plain rebuild earlier, so the cache drops the
    // backreach occupancy read on the earlier rebuild.
    invalidateLiveDataCache();
    rebuildLiveDataCache();
    session().openAndRun(() -> {
      assertFalse("API should not find the container on Maintrolley", getCraneInvProvider().isContainerAtBackreach(ctrId));
    });
  }

  /**
   * Walks the lane-1 bin of the crane through four states and checks
   * hasUnIdentifiedContainerInLane after each: both bollards empty, low bollard with a reference
   * but no id, low bollard with an id, and high bollard with a second reference.
   */
  @Test
  public void testHasTwinsInLane() {
    QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolley();
    harness().writeModel(builder);
    AtomicLong laneBinGkey = new AtomicLong();
    session().openAndRun(() -> {
      // Passing null as the reference clears the low bollard, giving the empty starting state. Its
      // position bin gkey is kept as the lane key for every later check, including the one after
      // the high bollard changes.
      CraneSlotOccupant cso = setCraneSlotOccupant(getOpsPosId(Lists.newArrayList(QCLANE, builder.getCraneName(), "1", "1", LOWBOLLARD)), null);
      laneBinGkey.set(cso.getCsoPositionBin());
    });

    rebuildLiveDataCache();

    //When neither bollard has container, expecting the twins to be false.
    assertLaneHasUnIdentifiedContainer(laneBinGkey.get(), false);

    //When LOW bollard has container associated with a unit reference
    session().openAndRun(() -> {
      // A unit reference without a unit id makes the lane hold an unidentified container, so the
      // expected result turns true.
      setCraneSlotOccupant(getOpsPosId(Lists.newArrayList(QCLANE, builder.getCraneName(), "1", "1", LOWBOLLARD)),"ABC");
    });
    invalidateLiveDataCache();
    rebuildLiveDataCache();
    // Single occupancy, expecting twins to be true.
    assertLaneHasUnIdentifiedContainer(laneBinGkey.get(), true);

    // Setting the unit id of the LOW Bollard occupant
    session().openAndRun(() -> {
      // Only the unit id is added and the reference stays; the expected result turns back to
      // false, so a slot with a unit id no longer counts.
      CraneSlotOccupant cso = getCraneSlotOccupant(getOpsPosId(Lists.newArrayList(QCLANE, builder.getCraneName(), "1", "1", LOWBOLLARD)));
      cso.updateUnitId("ABC");
    });
    invalidateLiveDataCache();
    rebuildLiveDataCache();
    // The container is now identified, expecting twins to be false.
    assertLaneHasUnIdentifiedContainer(laneBinGkey.get(), false);

    // Populating a new unit reference in HIGH Bollard
    session().openAndRun(() -> {
      // The high bollard now holds a reference with no id while the low one is identified; one
      // unidentified slot is enough for true.
      setCraneSlotOccupant(getOpsPosId(Lists.newArrayList(QCLANE, builder.getCraneName(), "1", "1", HIGHBOLLARD)), "XYZ");
    });
    invalidateLiveDataCache();
    rebuildLiveDataCache();
    // Twin occupancy
    assertLaneHasUnIdentifiedContainer(laneBinGkey.get(), true);
  }

  /**
   * Fills the portal trolley centre and both platform centres one by one, expecting the occupancy
   * to rise from 0 to 3. A container on the main trolley must not add to the count.
   */
  @Test
  public void testPlatformAndPortalTrolleyOccupancyCount() {
    QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithDualTrolley();
    harness().writeModel(builder);

    // rebuildLdc rather than rebuildLiveDataCache, so the cache is refreshed only in the run that
    // uses it.
    rebuildLdc();

    // Checking if the CraneOccupancy is zero
    assertPlatformAndPortalOccupancyMatches(builder.getPowGkey(), 0);

    // Assigning container id to the Portal trolley
    session().openAndRun(() -> {
      setCraneSlotOccupant(getOpsPosId(Lists.newArrayList(QCSPREADER, builder.getCraneName(), PORTAL, CENTER, CENTER)), "X");
    });

    rebuildLdc();

    // Expecting the occupancy to rise to one.
    assertPlatformAndPortalOccupancyMatches(builder.getPowGkey(), 1);

    // Assigning container id to the waterside platform
    session().openAndRun(() -> {
      setCraneSlotOccupant(getOpsPosId(Lists.newArrayList(PLATFORM, builder.getCraneName(), WATERSIDE, CENTER)), "Y");
    });

    rebuildLdc();

    // Expecting the occupancy to rise to two.
    assertPlatformAndPortalOccupancyMatches(builder.getPowGkey(), 2);

    // Assigning container id to the landside platform
    session().openAndRun(() -> {
      setCraneSlotOccupant(getOpsPosId(Lists.newArrayList(PLATFORM, builder.getCraneName(), LANDSIDE, CENTER)), "Z");
    });

    // Adding a container to the main trolley. Expected occupancy count should still be 3.
    session().openAndRun(() -> {
      // No cache refresh between the landside platform session and this one; the single rebuild
      // below covers both changes.
      setCraneSlotOccupant(getOpsPosId(Lists.newArrayList(QCSPREADER, builder.getCraneName(), MAIN, CENTER, CENTER)), "ZZ");
    });

    // After this refresh the count must be 3, not 4, because main trolley slots are outside the
    // count.
    rebuildLdc();

    // Expecting the occupancy to rise to three.
    assertPlatformAndPortalOccupancyMatches(builder.getPowGkey(), 3);

  }

  /**
   * Fills five bollard slots (portal high and low, waterside high and low, landside centre) but
   * expects 3. Occupancy is therefore counted per position (portal, waterside, landside), not per
   * filled slot.
   */
  @Test
  public void testPlatformAndPortalTrolleyOccupancyCountTwins() {
    QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithDualTrolley();
    harness().writeModel(builder);

    rebuildLdc();

    // Checking if the CraneOccupancy is zero
    assertPlatformAndPortalOccupancyMatches(builder.getPowGkey(), 0);

    // Assigning container ids to the Portal trolley and the platforms
    session().openAndRun(() -> {
      setCraneSlotOccupant(getOpsPosId(Lists.newArrayList(QCSPREADER, builder.getCraneName(), PORTAL, CENTER, HIGHBOLLARD)), "A");
      setCraneSlotOccupant(getOpsPosId(Lists.newArrayList(QCSPREADER, builder.getCraneName(), PORTAL, CENTER, LOWBOLLARD)), "B");
      setCraneSlotOccupant(getOpsPosId(Lists.newArrayList(PLATFORM, builder.getCraneName(), WATERSIDE, HIGHBOLLARD)), "C");
      setCraneSlotOccupant(getOpsPosId(Lists.newArrayList(PLATFORM, builder.getCraneName(), WATERSIDE, LOWBOLLARD)), "D");
      setCraneSlotOccupant(getOpsPosId(Lists.newArrayList(PLATFORM, builder.getCraneName(), LANDSIDE, CENTER)), "E");
    });

    // Twins on the same trolley or platform side count once: 2 portal + 2 waterside + 1 landside
    // slots give 3.
    rebuildLdc();

    // Expecting the occupancy to be three
    assertPlatformAndPortalOccupancyMatches(builder.getPowGkey(), 3);

    // Empties every slot filled above with clearOccupant instead of a null reference, so the count
    // must drop back to 0.
    session().openAndRun(() -> {
      CraneSlotOccupant portalHighBollard = getCraneSlotOccupant(
          getOpsPosId(Lists.newArrayList(QCSPREADER, builder.getCraneName(), PORTAL, CENTER, HIGHBOLLARD)));
      portalHighBollard.clearOccupant();

      CraneSlotOccupant portalLowBollard = getCraneSlotOccupant(
          getOpsPosId(Lists.newArrayList(QCSPREADER, builder.getCraneName(), PORTAL, CENTER, LOWBOLLARD)));
      portalLowBollard.clearOccupant();

      CraneSlotOccupant platformWsHighBollard = getCraneSlotOccupant(
          getOpsPosId(Lists.newArrayList(PLATFORM, builder.getCraneName(), WATERSIDE, HIGHBOLLARD)));
      CraneSlotOccupant platformWsLowBollard = getCraneSlotOccupant(
          getOpsPosId(Lists.newArrayList(PLATFORM, builder.getCraneName(), WATERSIDE, LOWBOLLARD)));
      platformWsHighBollard.clearOccupant();
      platformWsLowBollard.clearOccupant();

      CraneSlotOccupant platformLsCenter = getCraneSlotOccupant(
          getOpsPosId(Lists.newArrayList(PLATFORM, builder.getCraneName(), LANDSIDE, CENTER)));
      platformLsCenter.clearOccupant();

    });

    rebuildLdc();

    // Expecting the occupancy to be zero as all are cleared
    assertPlatformAndPortalOccupancyMatches(builder.getPowGkey(), 0);
  }

  /**
   * Fills all four platform bollard slots, then clears and refills them in steps. A side counts as
   * an available position only when it holds nothing in any of its slots, so the count moves 0, 0,
   * 1, 1, 2, 1, 0.
   */
  @Test
  public void testPlatformAvailablePosCount() {
    QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithDualTrolley();
    harness().writeModel(builder);

    rebuildLdc();

    session().openAndRun(() -> {
      setCraneSlotOccupant(getOpsPosId(Lists.newArrayList(PLATFORM, builder.getCraneName(), WATERSIDE, HIGHBOLLARD)), "A");
      setCraneSlotOccupant(getOpsPosId(Lists.newArrayList(PLATFORM, builder.getCraneName(), WATERSIDE, LOWBOLLARD)), "B");
      setCraneSlotOccupant(getOpsPosId(Lists.newArrayList(PLATFORM, builder.getCraneName(), LANDSIDE, HIGHBOLLARD)), "C");
      setCraneSlotOccupant(getOpsPosId(Lists.newArrayList(PLATFORM, builder.getCraneName(), LANDSIDE, LOWBOLLARD)), "D");
    });

    // Each updatePlatformSlot call below refreshes the cache itself, so the assertions that follow
    // see the change straight away.
    rebuildLdc();

    // All bollard positions has occupants
    assertPlatformAvailablePosCountMatches(builder.getPowGkey(), 0);

    // Clearing the occupancy of water side high bollard
    updatePlatformSlot(builder.getCraneName(), WATERSIDE, HIGHBOLLARD, null);

    // Now the waterside part has one side available
    assertPlatformAvailablePosCountMatches(builder.getPowGkey(), 0);

    // Clearing the occupancy of water side low bollard
    updatePlatformSlot(builder.getCraneName(), WATERSIDE, LOWBOLLARD, null);

    // Now the whole water side is available
    assertPlatformAvailablePosCountMatches(builder.getPowGkey(), 1);

    // Clearing the occupancy of landside high bollard
    updatePlatformSlot(builder.getCraneName(), LANDSIDE, HIGHBOLLARD, null);

    // Still, waterside is empty but not the landside. Available count should be one.
    assertPlatformAvailablePosCountMatches(builder.getPowGkey(), 1);

    // Clearing the occupancy of landside low bollard
    updatePlatformSlot(builder.getCraneName(), LANDSIDE, LOWBOLLARD, null);

    // Now both waterside and landside are completely empty. Available count should be two.
    assertPlatformAvailablePosCountMatches(builder.getPowGkey(), 2);

    // A container is put back to the landside platform
    updatePlatformSlot(builder.getCraneName(), LANDSIDE, CENTER, "E");

    // Now landside is occupied. Available count should be one.
    assertPlatformAvailablePosCountMatches(builder.getPowGkey(), 1);

    // A container is put back to the waterside platform center
    updatePlatformSlot(builder.getCraneName(), WATERSIDE, CENTER, "F");

    // Now both sides are occupied. Available count should be zero.
    assertPlatformAvailablePosCountMatches(builder.getPowGkey(), 0);

  }

  /**
   * Updates the Occupant info of the slot identified by the crane
   * , platform side and spreader position
   */
  private void updatePlatformSlot(String inCraneName, String inPlatformSide, String inSpreaderPos, String inUnitRef) {
    // The write happens in its own session, and the cache refresh runs after that session has
    // returned.
    session().openAndRun(() -> {
      setCraneSlotOccupant(getOpsPosId(Lists.newArrayList(PLATFORM, inCraneName, inPlatformSide, inSpreaderPos)), inUnitRef);
    });

    // Conditional refresh, so callers can assert straight after this call in either cache mode.
    rebuildLdc();
  }

  /**
   * Updates the crane slot occupant entity with the provided unit reference
   */
  private CraneSlotOccupant setCraneSlotOccupant(@NotNull String inOpsPosId, String inUnitReference) {
    // Fails the test through getCraneSlotOccupant if no slot exists for the id. A null reference
    // empties the slot, as the tests use it to clear bollards.
    CraneSlotOccupant craneSlotOccupant = getCraneSlotOccupant(inOpsPosId);
    craneSlotOccupant.updateUnitReference(inUnitReference);
    return craneSlotOccupant;
  }

  /**
   * Asserts if provided lane has unIdentified containers
   */
  private void assertLaneHasUnIdentifiedContainer(@NotNull final Long inLaneBinGkey, boolean inTwinsExpected) {
    // Runs the query in a fresh session so it reads the state left by earlier sessions and the
    // last cache refresh.
    session().openAndRun(() -> {
      assertEquals("Expecting twin occupancy: ", inTwinsExpected, getCraneInvProvider().hasUnIdentifiedContainerInLane(inLaneBinGkey));
    });
  }

  /**
   * Asserts the expected count of containers in portal and platform slots of the related quay crane.
   */
  private void assertPlatformAndPortalOccupancyMatches(@NotNull final Long inPowGkey, int inExpectedCount) {
    // The message always says zero, but the value compared is inExpectedCount.
    session().openAndRun(() -> {
      int occupantCountOnPlatformAndPortalTrolley = getCraneInvProvider().getPlatformAndPortalTrolleyOccupancy(inPowGkey);
      assertEquals("Expecting the occupancy count to be zero", inExpectedCount, occupantCountOnPlatformAndPortalTrolley);
    });
  }

  /**
   * Asserts if the number of available bollard object positions in the platform model layer is same as the expected count.
   */
  private void assertPlatformAvailablePosCountMatches(@NotNull final Long inPowGkey, int inExpectedCount) {
    // Fetches all occupants of the crane first and passes that map to
    // getPowAvailablePlatformPosCountMap, so the count depends on both calls.
    session().openAndRun(() -> {
      Map<Long, List<ICranePositionOccupant>> occupants = getCraneInvProvider().findOccupants(Collections.singletonList(inPowGkey));
      Map<Long, Integer> platformAvailabilityMap = getCraneInvProvider().getPowAvailablePlatformPosCountMap(occupants);
      // Unboxing the map value throws NullPointerException if the crane's gkey is missing, so the
      // map must have an entry for every crane passed in.
      int availablePlatformPosCount = platformAvailabilityMap.get(inPowGkey);
      assertEquals("Number of available platform positions is incorrect", inExpectedCount, availablePlatformPosCount);
    });
  }

  /**
   * returns the crane slot occupant entity attributed to the corresponding operational position.
   * Fails the assertion if none is found.
   */
  private CraneSlotOccupant getCraneSlotOccupant(@NotNull final String inOpsPosId) {
    // Looks up the slot by its full dotted id, such as "QCLANE.QC-0002.1.1.L"; a wrong segment
    // order finds nothing and fails here.
    CraneSlotOccupant slot = getCraneInventoryManager().findByOpsPosId(inOpsPosId);
    assertNotNull("Crane slot occupant not found for " + inOpsPosId, slot);
    return slot;
  }

  /**
   * returns instance of ICraneInventoryManager
   */
  private ICraneInventoryManager getCraneInventoryManager() {
    // Same bean lookup as the inline ones in testIsContainerAtBackreach.
    return (ICraneInventoryManager)getBean(BeanFactoryKeyEnum.ROASTERY, "craneInventoryManager");
  }

  /**
   * Forms and returns the operational position id from the positional parts of the slot occupant.
   */
  private static String getOpsPosId(@NotNull final List<String> inPosComponents) {
    // Joins the parts in list order with no checks, e.g. PLATFORM, crane, WATERSIDE, CENTER gives
    // "QCPLATFORM.<crane>.WS.C".
    return String.join(DELIMITER, inPosComponents);
  }

  /**
   * Looks up the bean on every call instead of caching it, so each session gets whatever the
   * context returns at that moment.
   */
  private static ICraneInventoryProvider getCraneInvProvider() {
    return ((ICraneInventoryProvider)PortalApplicationContext.getBean("craneInventoryProvider"));
  }
}
