/*
 * Checks that the cache-backed decking data accessor, fetched from the
 * "yardDeckingDataAccessorProvider" bean, answers the same as a freshly built
 * YardDbDeckingDataAccessor. The checks cover block geometry and transfer-zone layout, stacks and
 * their positionables, allocation groups, next plans and carrier visit times. Each test runs a
 * chain of PersistenceTemplate invocations, each with its own transaction callback: clear leftover
 * containers, build the block through createBlockAndContainers, rebuild the live positionable
 * cache, then query both accessors side by side and assert they match. Block, transfer-zone, yard
 * and UFV keys are kept in instance fields between those transactions, so createBlockAndContainers
 * must run before any step that reads them. After every invocation the test asserts that the
 * returned MessageCollector holds no messages.
 */
package com.talbero.control.business.model.decking;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.framework.FrameworkConfig;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.FrameworkTestUtils;
import com.talbero.framework.portal.Tuple;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.InvField;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.TimeFrame;
import com.talbero.inventory.business.api.MovesCompoundField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.inventory.util.position.IPositionable;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.block.BlockRange;
import com.talbero.yard.YardConfig;
import com.talbero.yard.business.IYardDeckingDataAccessorProvider;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.atoms.YardBlockTypeEnum;
import com.talbero.yard.business.decking.ContainerMoveTimeData;
import com.talbero.yard.business.decking.RowColumnRange;
import com.talbero.yard.business.decking.StackInfo;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;
import com.talbero.yard.data.DeckingBlockTzLocation;
import com.talbero.yard.data.DeckingPositionablesData;
import com.talbero.yard.data.DeckingStacksAndSectionData;
import com.talbero.yard.data.access.IYardDeckingDataAccessor;
import com.talbero.yard.data.access.YardCacheDeckingDataAccessor;
import com.talbero.yard.data.access.YardDbDeckingDataAccessor;
import com.talbero.yard.deckingengine.model.DeckingAllocationGroup;
import com.talbero.yard.deckingengine.model.DeckingAllocationRange;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.testng.annotations.BeforeTest;

/**
 * Each test method makes its own data, but they share the block named "01CMP" and the two
 * transfer-zone blocks, which are found or created again whenever they are needed.
 */
public class DeckingDataAccessorSaTestSuite extends BaseGeneralDeckingTestCase {

  /**
   * Passes the test name straight to the base test case.
   */
  public DeckingDataAccessorSaTestSuite(String inS) {
    super(inS);
  }

  /**
   * Runs the base setup first, then switches yard 1111 to this suite's yard model, before any
   * block is created.
   */
  @BeforeTest
  @Override
  protected void setUp() throws Exception {
    super.setUp();

    changeModelForYard1111(getYardModelCode());

    // Guarded by _setupInvoked, so the one-time block creation runs once per instance; later calls
    // only reset the cache and the global settings below.
    if (!_setupInvoked) {
      // Create the yard blocks directly rather than via createBlockAndContainers
      PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
      MessageCollector mc = pt.invoke(new CarinaPersistenceCallback() {
        protected void doInTransaction() {
          // The flag is set at the start of the transaction body, before the blocks are built.
          _setupInvoked = true;
          // Finds or creates the "01CMP" stacking block together with the TZ_WS_NAME1 wheeled
          // transfer zone, linked at ROWHIGH; the numeric arguments are handed to the utility as
          // given.
          DeckingTestUtils.BlockTZPair blockTZPair = DeckingTestUtils.findOrCreateAscBlocks("01CMP", TZ_WS_NAME1, 41, 9, 1, 5, 21, true, TZBlockAssociationEnum.ROWHIGH, false);
          // Clears any stack status stored for the freshly found block, so earlier runs do not
          // leave status behind.
          YardTestUtils.purgeStackStatusForBlock(blockTZPair._ascBlock);
          // _yardKey is only assigned here, and every later cache clear or rebuild outside a
          // transaction reads it.
          _yardKey = (Long) ContextHelper.getYardKey(ContextHelper.getThreadUserContext());

          setSetting(YardConfig.ADDITIONAL_DECKING_DIAGNOSTICS, true);
        }
      });

      // A non-empty collector means the transaction reported a problem while creating the blocks.
      assertFalse("setUp(): Blocks creation.", mc.containsMessage());
    }

    // Empties the live positionable cache for the yard before each test, so no positionables from
    // a previous test survive into the next one.
    YardTestUtils.clearLivePositionableCacheForYard(_yardKey);

    // Live data caching is switched on globally; every test then asserts that the provider bean
    // returns a YardCacheDeckingDataAccessor.
    FrameworkTestUtils.updateGlobalConfigSetting(FrameworkConfig.ENABLE_LIVE_DATA_CACHING, Boolean.TRUE);
    // Turns event distribution off on the event bus for the rest of the test.
    EventBusTestUtils.setEventDistribution(false);
  }

  /**
   * Adds nothing beyond the base class teardown.
   */
  @Override
  public void tearDown() throws Exception {
    super.tearDown();
  }

  /**
   * Runs three transactions: build the block without containers, compare geometry and TZ data,
   * then delete the COLLOW (side) association. After a cache rebuild it compares again, expecting
   * the side TZ to be gone and the other lookups to agree.
   */
  public void testBlockParameters() {


    _numStowedContainers = 21;
    PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
    MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
      protected void doInTransaction() {

        // Passing false builds the block, both transfer zones and their associations, but creates
        // no containers.
        createBlockAndContainers(false);
      }

    });

    assertFalse("testBlockRowColumnRange(): block creation", msg.containsMessage());



    // Rebuilt after the creating transaction has finished, so the cache accessor sees the new
    // block and associations.
    YardTestUtils.rebuildLivePositionableCacheForYard(_yardKey);



    msg = pt.invoke(new CarinaPersistenceCallback() {
      protected void doInTransaction() {

        // The cache accessor comes from the application context, while the DB accessor is built
        // directly, so each check compares the two paths over the same block key.
        IYardDeckingDataAccessorProvider dataAccessorProvider = (IYardDeckingDataAccessorProvider) PortalApplicationContext.getBean("yardDeckingDataAccessorProvider");
        IYardDeckingDataAccessor dataAccessorCache = dataAccessorProvider.getYardDeckingDataAccessor();
        assertTrue(dataAccessorCache instanceof YardCacheDeckingDataAccessor);
        RowColumnRange rowColumnRangeCache = dataAccessorCache.getBlockRowColumnRange(_ascBlockKey);

        YardDbDeckingDataAccessor dataAccessorDb = new YardDbDeckingDataAccessor();
        RowColumnRange rowColumnRangeDb = dataAccessorDb.getBlockRowColumnRange(_ascBlockKey);

        // Row and column bounds must match in both directions, minimum and maximum, not just in
        // overall size.
        assertEquals(rowColumnRangeCache.getMinRow(), rowColumnRangeDb.getMinRow());
        assertEquals(rowColumnRangeCache.getMaxRow(), rowColumnRangeDb.getMaxRow());

        assertEquals(rowColumnRangeCache.getMinColumn(), rowColumnRangeDb.getMinColumn());
        assertEquals(rowColumnRangeCache.getMaxColumn(), rowColumnRangeDb.getMaxColumn());

        // The tuple holds the block's minimum tier first and its maximum tier second.
        Tuple<Long, Long> minMaxTierCache = dataAccessorCache.getMinMaxTierForBlock(_ascBlockKey);
        Tuple<Long, Long> minMaxTierDb = dataAccessorDb.getMinMaxTierForBlock(_ascBlockKey);
        assertEquals(minMaxTierCache.getFirst(), minMaxTierDb.getFirst());
        assertEquals(minMaxTierCache.getSecond(), minMaxTierDb.getSecond());

        DeckingBlockTzLocation dblTzLocCache = dataAccessorCache.getDeckingBlockTzLocation(_ascBlockKey);
        DeckingBlockTzLocation dblTzLocDb = dataAccessorDb.getDeckingBlockTzLocation(_ascBlockKey);

        // createBlockAndContainers linked the side TZ at COLLOW, so at this point both accessors
        // must report a side TZ.
        assertTrue(dblTzLocCache.doesHaveSideTz());
        assertTrue(dblTzLocDb.doesHaveSideTz());

        // The wheeled TZ is linked at ROWHIGH, and both accessors are expected to report that the
        // low row is not at the WS side.
        assertFalse(dblTzLocCache.isLowRowAtWs());
        assertFalse(dblTzLocDb.isLowRowAtWs());

        // disassociate side tz from asc block
        List<TransferZoneAssociation> tzAssociations = TransferZoneAssociation.findAllTZAssociationsForStowageBin(_ascBlockKey);
        // Only COLLOW associations are deleted; the ROWHIGH link to the wheeled TZ stays, and it
        // is still checked in the next transaction.
        for (TransferZoneAssociation association : tzAssociations) {
          if (TZBlockAssociationEnum.COLLOW.equals(association.getTzaLocation())) {
            _hibernateApi.delete(association);
          }
        }

        // The stack at row 21, column 2 of the wheeled TZ block must count as a TZ stack for both
        // accessors.
        StackBlock wsTzBlock = StackBlock.hydrate(_wstzKey);
        YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(wsTzBlock, 21l);
        YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section, 2l);
        assertTrue(dataAccessorCache.isStackInTz(stack.getAbnGkey()));
        assertTrue(dataAccessorDb.isStackInTz(stack.getAbnGkey()));


        // Stack at row 5, column 1 of the side TZ block, checked in the same transaction as the
        // association delete and before the cache is rebuilt.
        StackBlock sdTzBlock = StackBlock.hydrate(_sdtzKey);
        section = YardSection.findYardSectionFromBlockAndRowIndex(sdTzBlock, 5l);
        stack = YardStack.findYardStackFromSectionAndColumnIndex(section, 1l);
        assertTrue(dataAccessorCache.isStackInTz(stack.getAbnGkey()));
        assertTrue(dataAccessorDb.isStackInTz(stack.getAbnGkey()));


      }
    });

    // The label names the old test method, but it covers the first comparison transaction of this
    // one.
    assertFalse("testBlockRowColumnRange(): 1", msg.containsMessage());

    // The rebuild lets the cache pick up the deleted COLLOW association before the second
    // comparison.
    YardTestUtils.rebuildLivePositionableCacheForYard(_yardKey);

    msg = pt.invoke(new CarinaPersistenceCallback() {
      protected void doInTransaction() {

        IYardDeckingDataAccessorProvider dataAccessorProvider = (IYardDeckingDataAccessorProvider) PortalApplicationContext.getBean("yardDeckingDataAccessorProvider");
        IYardDeckingDataAccessor dataAccessorCache = dataAccessorProvider.getYardDeckingDataAccessor();
        assertTrue(dataAccessorCache instanceof YardCacheDeckingDataAccessor);

        YardDbDeckingDataAccessor dataAccessorDb = new YardDbDeckingDataAccessor();

        DeckingBlockTzLocation dblTzLocCache = dataAccessorCache.getDeckingBlockTzLocation(_ascBlockKey);
        DeckingBlockTzLocation dblTzLocDb = dataAccessorDb.getDeckingBlockTzLocation(_ascBlockKey);

        // Once the association is gone and the cache is rebuilt, neither accessor may still report
        // a side TZ.
        assertFalse(dblTzLocCache.doesHaveSideTz());
        assertFalse(dblTzLocDb.doesHaveSideTz());

        assertFalse(dblTzLocCache.isLowRowAtWs());
        assertFalse(dblTzLocDb.isLowRowAtWs());

        // Row 10, column 3 of the ASC block is an ordinary block stack, and the lookups below go
        // from it up to its section and block.
        StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
        YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(ascBlock, 10L);
        YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section, 3L);

        Serializable sectionGkeyCache = dataAccessorCache.getSectionGkeyFromStackGkey(stack.getAbnGkey());
        Serializable sectionGkeyDb = dataAccessorDb.getSectionGkeyFromStackGkey(stack.getAbnGkey());

        // Both accessors must map the stack's gkey back to the very section the stack was found
        // through.
        assertEquals(section.getAbnGkey(), sectionGkeyCache);
        assertEquals(section.getAbnGkey(), sectionGkeyDb);

        Serializable blockGkeyCache = dataAccessorCache.getBlockGkeyFromStackGkey(stack.getAbnGkey());
        Serializable blockGkeyDb = dataAccessorDb.getBlockGkeyFromStackGkey(stack.getAbnGkey());

        assertEquals(_ascBlockKey, blockGkeyCache);
        assertEquals(_ascBlockKey, blockGkeyDb);

        // Only agreement between the two accessors is asserted for the stack name, not any fixed
        // value.
        String stackNameCache = dataAccessorCache.getStackName(stack.getAbnGkey());
        String stackNameDb = dataAccessorDb.getStackName(stack.getAbnGkey());
        assertEquals(stackNameCache, stackNameDb);

        // The tuple holds the row first and the column second, and both are compared one by one.
        Tuple<Long, Long> stackRowColumnCache = dataAccessorCache.getStackRowColumn(stack.getAbnGkey());
        Tuple<Long, Long> stackRowColumnDb = dataAccessorDb.getStackRowColumn(stack.getAbnGkey());
        assertEquals(stackRowColumnCache.getFirst(), stackRowColumnDb.getFirst());
        assertEquals(stackRowColumnCache.getSecond(), stackRowColumnDb.getSecond());

        long maxTierCache = dataAccessorCache.getMaxTierForBlock(_ascBlockKey);
        long maxTierDb = dataAccessorDb.getMaxTierForBlock(_ascBlockKey);
        assertEquals(maxTierCache, maxTierDb);

        String blockNameCache = dataAccessorCache.getBlockName(_ascBlockKey);
        String blockNameDb = dataAccessorDb.getBlockName(_ascBlockKey);
        assertEquals(blockNameCache, blockNameDb);

        YardBlockTypeEnum blockTypeCache = dataAccessorCache.getBlockType(_ascBlockKey);
        YardBlockTypeEnum blockTypeCacheDb = dataAccessorDb.getBlockType(_ascBlockKey);
        assertEquals(blockTypeCache, blockTypeCacheDb);

        CompassDirectionEnum doorDirCache = dataAccessorCache.getBlockDoorDirection(_ascBlockKey);
        CompassDirectionEnum doorDirDb = dataAccessorDb.getBlockDoorDirection(_ascBlockKey);
        assertEquals(doorDirCache, doorDirDb);

        // Maps are compared by size, then value by value for each cache key; because the sizes are
        // equal, a key missing from the DB map gives a null and fails.
        Map tierNameMapCache = dataAccessorCache.createTierNameMap(_ascBlockKey);
        Map tierNameMapDb = dataAccessorDb.createTierNameMap(_ascBlockKey);
        assertEquals(tierNameMapCache.size(), tierNameMapDb.size());
        for(Object key : tierNameMapCache.keySet()) {
          assertEquals(tierNameMapCache.get(key), tierNameMapDb.get(key));
        }

        // The plain ASC stack must not count as a transfer-zone stack, in contrast to the two TZ
        // stacks checked earlier.
        assertFalse(dataAccessorCache.isStackInTz(stack.getAbnGkey()));
        assertFalse(dataAccessorDb.isStackInTz(stack.getAbnGkey()));

      }
    });
    assertFalse("testBlockRowColumnRange(): 2", msg.containsMessage());

  }

  /**
   * Compares stacks, positionables and WI data between the two accessors. The block is rebuilt
   * several times with containers, and everything the cache reports is purged, so the final
   * comparison starts from a known set of units.
   */
  public void testStacksAndPositionables() {


    _numStowedContainers = 21;

    PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
    MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
      @Override
      protected void doInTransaction() {
        try {
          // A BizViolation from the purge is only logged; it does not reach the collector, so the
          // assertion below does not catch it.
          purgeCreatedContainers(_numStowedContainers);
        } catch (BizViolation inBizViolation) {
          LOGGER.error(inBizViolation.getMessage());
        }
      }
    });
    assertFalse("testStacksAndPositionables(): purge containers", msg.containsMessage());

    YardTestUtils.rebuildLivePositionableCacheForYard(_yardKey);

    try {
      msg = pt.invoke(new CarinaPersistenceCallback() {
        protected void doInTransaction() {

          // Passing true also creates _numStowedContainers containers in the block and stores
          // their UFV keys in _ufvKeyList.
          createBlockAndContainers(true);
        }
      });

      assertFalse("testPopulatePositionablesWiData(): block creation", msg.containsMessage());

      YardTestUtils.rebuildLivePositionableCacheForYard(_yardKey);


      // purge every container the cache currently reports in the block's stacks
      msg = pt.invoke(new CarinaPersistenceCallback() {
        protected void doInTransaction() {


          List<Serializable> stackGkeysCache = new ArrayList<>();
          Map<String, StackInfo> stacksCache = new HashMap<>();

          StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);

          IYardDeckingDataAccessorProvider dataAccessorProvider = (IYardDeckingDataAccessorProvider) PortalApplicationContext.getBean("yardDeckingDataAccessorProvider");
          IYardDeckingDataAccessor dataAccessorCache = dataAccessorProvider.getYardDeckingDataAccessor();
          assertTrue(dataAccessorCache instanceof YardCacheDeckingDataAccessor);


          // Fills stackGkeysCache and stacksCache for every row from the block's minimum to its
          // maximum, then hangs each positionable on its StackInfo.
          populateStackInfos(_ascBlockKey, ascBlock.getMinRow(), ascBlock.getMaxRow(), stackGkeysCache, stacksCache, dataAccessorCache);
          populateStacksPositionables(stacksCache, stackGkeysCache, dataAccessorCache, TimeFrame.COMPOSITE);

          Collection<IPositionable> positionablesCache = dataAccessorCache.getPositionables(stackGkeysCache, TimeFrame.COMPOSITE);
          for (IPositionable pos : positionablesCache) {
            // A positionable is either a UFV or a work instruction, so the unit ID is read from
            // the field that fits its kind.
            Object cntrId = pos.isUfv() ? pos.getValueObject().getFieldValue(UnitField.UFV_UNIT_ID) : pos.getValueObject().getFieldValue(MovesCompoundField.WI_UYV_UFV_UNIT_ID);
            LOGGER.warn("Purging container with ID " + cntrId);
            try {
              // A HibernateException on one unit is logged and the loop goes on with the rest of
              // the positionables.
              InventoryTestUtils.purgeUnitsByEqId((String) cntrId);
            } catch (HibernateException inE) {
              LOGGER.error(inE.getMessage());
            }
          }

        }
      });

      msg = pt.invoke(new CarinaPersistenceCallback() {
        @Override
        protected void doInTransaction() {
          try {
            // A second purge by generated container ID catches any unit the cache pass did not
            // reach.
            purgeCreatedContainers(_numStowedContainers);
          } catch (BizViolation inBizViolation) {
            LOGGER.error(inBizViolation.getMessage());
          }
        }
      });

      assertFalse("testPopulatePositionablesWiData(): extra delete redundant containers", msg.containsMessage());

      YardTestUtils.rebuildLivePositionableCacheForYard(_yardKey);

      msg = pt.invoke(new CarinaPersistenceCallback() {
        protected void doInTransaction() {

          StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);

          try {
            // Containers are recreated with the no-argument vessel visit, unlike
            // createBlockAndContainers, which names its visit explicitly.
            _ufvKeyList = createContainersInBlockForDecking(ascBlock, _numStowedContainers, true, DeckingTestUtils.getVesselVisitForDeckingTest());
          } catch (BizViolation inBizViolation) {
            LOGGER.error(inBizViolation.getMessage());
          }
        }
      });
      assertFalse("testPopulatePositionablesWiData(): block creation", msg.containsMessage());

      // The rebuild must follow the committed container creation, or the cache accessor would
      // report the block empty.
      YardTestUtils.rebuildLivePositionableCacheForYard(_yardKey);

      msg = pt.invoke(new CarinaPersistenceCallback() {
        protected void doInTransaction() {

          StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);

          IYardDeckingDataAccessorProvider dataAccessorProvider = (IYardDeckingDataAccessorProvider) PortalApplicationContext.getBean("yardDeckingDataAccessorProvider");
          IYardDeckingDataAccessor dataAccessorCache = dataAccessorProvider.getYardDeckingDataAccessor();
          assertTrue(dataAccessorCache instanceof YardCacheDeckingDataAccessor);

          List<Serializable> stackGkeysCache = new ArrayList<>();
          Map<String, StackInfo> stacksCache = new HashMap<>();
          // The same helper fills separate lists and maps for each accessor, so the two results
          // can be compared side by side.
          DeckingStacksAndSectionData stacksAndSectionsCache = populateStackInfos(_ascBlockKey, ascBlock.getMinRow(), ascBlock.getMaxRow(), stackGkeysCache, stacksCache, dataAccessorCache);
          populateStacksPositionables(stacksCache, stackGkeysCache, dataAccessorCache, TimeFrame.COMPOSITE);

          List<Serializable> stackGkeysDb = new ArrayList<>();
          Map<String, StackInfo> stacksDb = new HashMap<>();
          YardDbDeckingDataAccessor dataAccessorDb = new YardDbDeckingDataAccessor();
          DeckingStacksAndSectionData stacksAndSectionsDb = populateStackInfos(_ascBlockKey, ascBlock.getMinRow(), ascBlock.getMaxRow(), stackGkeysDb, stacksDb, dataAccessorDb);
          populateStacksPositionables(stacksDb, stackGkeysDb, dataAccessorDb, TimeFrame.COMPOSITE);

          Collection<IPositionable> positionablesCache = dataAccessorCache.getPositionables(stackGkeysCache, TimeFrame.COMPOSITE);
          Collection<IPositionable> positionablesDb = dataAccessorDb.getPositionables(stackGkeysDb, TimeFrame.COMPOSITE);

          // The cache may hold extra positionables, so it only has to hold at least as many.
          // Filtering it down to keys also found in the DB must leave exactly the DB count; for
          // example, 23 cached against 21 DB positionables passes only if 21 cached keys match.
          assertTrue(positionablesCache.size() >= positionablesDb.size());
          Collection<IPositionable> positionablesCacheCleaned = cleanPositionablesCacheCollection(positionablesCache, positionablesDb);
          assertEquals(positionablesCacheCleaned.size(), positionablesDb.size());

          assertEquals(stackGkeysCache.size(), stackGkeysDb.size());

          assertEquals(stacksCache.size(), stacksDb.size());

          // get same stack from cache and db - assert it has same positionables
          YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(ascBlock, 20L);
          YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section, 2L);

          String binName = stack.getAbnName();
          String binAltName = stack.getAbnNameAlt();

          // The stacks map is keyed by both the stack name and its alternate name, and both keys
          // must lead to the same StackInfo.
          StackInfo si11 = stacksCache.get(binName);
          StackInfo si12 = stacksCache.get(binAltName);
          assertEquals(si11, si12);

          StackInfo si21 = stacksDb.get(binName);
          StackInfo si22 = stacksDb.get(binAltName);
          assertEquals(si21, si22);

          // The same physical stack must carry the same gkey and the same number of positionables
          // in both maps.
          assertEquals(si11.getGKey(), si21.getGKey());
          assertEquals(si11.getPositionables().size(), si21.getPositionables().size());

          // compare stacksAndSectionsData

          StackInfo[] stackInfosCache = stacksAndSectionsCache.getStackInfos();
          StackInfo[] stackInfosDb = stacksAndSectionsDb.getStackInfos();
          assertEquals(stackInfosCache.length, stackInfosDb.length);

          // Flattens the positionables of every StackInfo in stack order, so they can be compared
          // as one list.
          List<IPositionable> positionableListCache = Arrays.asList(stackInfosCache).stream().flatMap(s -> s.getPositionables().stream()).collect(Collectors.toList());
          List<IPositionable> positionableListDb = Arrays.asList(stackInfosDb).stream().flatMap(s -> s.getPositionables().stream()).collect(Collectors.toList());
          assertTrue(positionableListCache.size() >= positionableListDb.size());

          List<IPositionable> positionableListCacheCleaned = cleanPositionablesCacheCollection(positionableListCache, positionableListDb);
          assertEquals(positionableListCacheCleaned.size(), positionableListDb.size());

          // The cache accessor gets the filtered list, so both accessors build WI data from the
          // same set of positionable keys.
          DeckingPositionablesData posDataCache = dataAccessorCache.populatePositionablesWiData(stackGkeysCache, positionableListCacheCleaned);
          DeckingPositionablesData posDataDb = dataAccessorDb.populatePositionablesWiData(stackGkeysDb, positionableListDb);

          // Sizes are equal and the cache side holds every DB entry, so the two collections match
          // up to order. Move times are compared only by their values.
          assertEquals(posDataCache.getPositionablesForFetchWIs().size(), posDataDb.getPositionablesForFetchWIs().size());
          assertEquals(posDataCache.getPositionablesForFetchYardTrafficWIs().size(), posDataDb.getPositionablesForFetchYardTrafficWIs().size());
          assertEquals(posDataCache.getPositionablesFetchWiMoveTimes().size(), posDataDb.getPositionablesFetchWiMoveTimes().size());

          assertTrue(posDataCache.getPositionablesForFetchYardTrafficWIs().containsAll(posDataDb.getPositionablesForFetchYardTrafficWIs()));
          assertTrue(posDataCache.getPositionablesForFetchWIs().containsAll(posDataDb.getPositionablesForFetchWIs()));

          assertTrue(posDataCache.getPositionablesFetchWiMoveTimes().values().containsAll(posDataDb.getPositionablesFetchWiMoveTimes().values()));

          // getUfvLastKnownRow
          // getUfvPositionable
          // both of them are dependent on ufvInYardStackKey - so use one of the created ufvs

          Long ufvInYardStackKey =  _ufvKeyList.stream().filter(s -> AbstractBin.isBinInstanceOf(UnitFacilityVisit.hydrate(s).getUfvLastKnownPosition().getPosBin(), YardStack.class)).findFirst().orElse(null);
          Long rowCache = dataAccessorCache.getUfvLastKnownRow(ufvInYardStackKey);
          Long rowDb = dataAccessorDb.getUfvLastKnownRow(ufvInYardStackKey);
          assertEquals(rowCache, rowDb);

          IPositionable posCache = dataAccessorCache.getUfvPositionable(ufvInYardStackKey);
          IPositionable posDb = dataAccessorDb.getUfvPositionable(ufvInYardStackKey);

          // Slot, type and key are compared field by field rather than comparing the positionable
          // objects whole.
          assertTrue(posCache.getPosSlot().equals(posDb.getPosSlot()));
          assertTrue(posCache.getType().equals(posDb.getType()));
          assertTrue(posCache.getKey().equals(posDb.getKey()));
        }


      });
      assertFalse("testStacksAndPositionables(): 1", msg.containsMessage());

    } finally {
      // A fresh template is built for the cleanup, so it runs even if the try block failed part
      // way through.
      pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
      msg = pt.invoke(new CarinaPersistenceCallback() {
        @Override
        protected void doInTransaction() {
          try {
            purgeCreatedContainers(_numStowedContainers);
          } catch (BizViolation inBizViolation) {
            LOGGER.error(inBizViolation.getMessage());
          }
        }
      });
      assertFalse("finally", msg.containsMessage());
    }

  }

  /**
   * Creates one allocation group over a range of the ASC block for the first UFV. It then checks
   * that both accessors agree on whether several stacks fit it, and on the group and range they
   * return.
   */
  public void testAllocations() {


    _numStowedContainers = 21;
    PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
    MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
      @Override
      protected void doInTransaction() {
        try {
          purgeCreatedContainers(_numStowedContainers);
        } catch (BizViolation inBizViolation) {
          LOGGER.error(inBizViolation.getMessage());
        }
      }
    });
    assertFalse("testAllocations(): purge containers", msg.containsMessage());


    try {
      msg = pt.invoke(new CarinaPersistenceCallback() {
        protected void doInTransaction() {

          createBlockAndContainers(true);

          // Existing allocation ranges for the block and all allocation groups are removed, so the
          // single-group assertions below see only the group made in the next step.
          YardTestUtils.removeAllAllocationRangesForBlock(_ascBlockKey);
          YardTestUtils.removeAllAllocationGroups();
        }
      });


      assertFalse("testAllocations(): block creation", msg.containsMessage());




      msg = pt.invoke(new CarinaPersistenceCallback() {
        protected void doInTransaction() {
          // allocate first ufv
          UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(_ufvKeyList.get(0));

          StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);

          // The assertions below show how this range is read: rows 17–19 and columns 1–2 are
          // inside it. For row 18, column 1, a second argument of 1 fits and 4 does not.
          BlockRange br1 = new BlockRange(ascBlock, 17, 19, 1, 2, 1, 2);
          YardTestUtils.createTestAllocationGroupForUfv(ufv, Collections.singletonList(br1));
        }

      });

      assertFalse("testAllocations(): block creation", msg.containsMessage());

      // The cache is rebuilt only after the allocation group's transaction is done, so it can see
      // the group.
      YardTestUtils.rebuildLivePositionableCacheForYard(_yardKey);

      msg = pt.invoke(new CarinaPersistenceCallback() {
        protected void doInTransaction() {

          IYardDeckingDataAccessorProvider dataAccessorProvider = (IYardDeckingDataAccessorProvider) PortalApplicationContext.getBean("yardDeckingDataAccessorProvider");
          IYardDeckingDataAccessor dataAccessorCache = dataAccessorProvider.getYardDeckingDataAccessor();
          assertTrue(dataAccessorCache instanceof YardCacheDeckingDataAccessor);


          YardDbDeckingDataAccessor dataAccessorDb = new YardDbDeckingDataAccessor();

          StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);

          // stack outside the allocated rows
          YardSection section1 = YardSection.findYardSectionFromBlockAndRowIndex(ascBlock, 15L);
          YardStack stack1 = YardStack.findYardStackFromSectionAndColumnIndex(section1, 5L);
          // row inside the allocated range
          YardSection section2 = YardSection.findYardSectionFromBlockAndRowIndex(ascBlock, 18L);
          YardStack stack2 = YardStack.findYardStackFromSectionAndColumnIndex(section2, 1L);
          YardStack stack3 = YardStack.findYardStackFromSectionAndColumnIndex(section2, 4L); // column outside the allocated range

          Long ufv1Key = _ufvKeyList.get(0);

          // Row 15 lies outside rows 17–19, so the check must fail even in column 5 with a second
          // argument of 1.
          assertFalse(dataAccessorCache.doesSlotFitAllocations(stack1.getAbnGkey(), 1L, ufv1Key));
          assertFalse(dataAccessorDb.doesSlotFitAllocations(stack1.getAbnGkey(), 1L, ufv1Key));


          assertTrue(dataAccessorCache.doesSlotFitAllocations(stack2.getAbnGkey(), 1L, ufv1Key));
          assertFalse(dataAccessorCache.doesSlotFitAllocations(stack2.getAbnGkey(), 4L, ufv1Key));

          assertTrue(dataAccessorDb.doesSlotFitAllocations(stack2.getAbnGkey(), 1L, ufv1Key));
          assertFalse(dataAccessorDb.doesSlotFitAllocations(stack2.getAbnGkey(), 4L, ufv1Key));

          // Row 18 is inside the range, but column 4 lies outside columns 1–2, so the check fails.
          assertFalse(dataAccessorCache.doesSlotFitAllocations(stack3.getAbnGkey(), 1L, ufv1Key));
          assertFalse(dataAccessorDb.doesSlotFitAllocations(stack3.getAbnGkey(), 1L, ufv1Key));


          List<Serializable> stackGkeysCache = new ArrayList<>();
          Map<String, StackInfo> stacksCache = new HashMap<>();

          DeckingStacksAndSectionData stacksAndSectionsCache = populateStackInfos(_ascBlockKey, ascBlock.getMinRow(), ascBlock.getMaxRow(), stackGkeysCache, stacksCache, dataAccessorCache);
          StackInfo[] stackInfos = stacksAndSectionsCache.getStackInfos();

          // Both accessors get the StackInfos built from the cache, so only the group lookup
          // itself differs between them.
          List<DeckingAllocationGroup> dagsCache = dataAccessorCache.getDeckingAllocationGroupsFor(ufv1Key, Arrays.asList(stackInfos));

          List<DeckingAllocationGroup> dagsDb = dataAccessorDb.getDeckingAllocationGroupsFor(ufv1Key, Arrays.asList(stackInfos));

          assertEquals(1, dagsCache.size());
          assertEquals(1, dagsDb.size());

          DeckingAllocationGroup dagCache = dagsCache.get(0);
          DeckingAllocationGroup dagDb = dagsDb.get(0);
          assertEquals(dagCache.getDagKey(), dagDb.getDagKey());
          assertEquals(dagCache.getDarList().size(), dagDb.getDarList().size());

          // Only the first range of each group is compared, by its key and by how many stack keys
          // it holds.
          DeckingAllocationRange darCache = (DeckingAllocationRange) dagCache.getDarList().get(0);
          DeckingAllocationRange darDb = (DeckingAllocationRange) dagDb.getDarList().get(0);
          assertEquals(darCache.getDarKey(), darDb.getDarKey());
          assertEquals(darCache.getStackKeys().size(), darDb.getStackKeys().size());



        }
      });
      assertFalse("testAllocations(): 1", msg.containsMessage());

    } finally {
      pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
      msg = pt.invoke(new CarinaPersistenceCallback() {
        @Override
        protected void doInTransaction() {
          try {
            purgeCreatedContainers(_numStowedContainers);
          } catch (BizViolation inBizViolation) {
            LOGGER.error(inBizViolation.getMessage());
          }
        }
      });
      assertFalse("finally", msg.containsMessage());
    }




  }

  /**
   * Checks that, for a UFV that has a next work instruction, both accessors return the same next
   * plan position name and plan stack key.
   */
  public void testPlans() {


    _numStowedContainers = 21;
    PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
    MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
      @Override
      protected void doInTransaction() {
        try {
          purgeCreatedContainers(_numStowedContainers);
        } catch (BizViolation inBizViolation) {
          LOGGER.error(inBizViolation.getMessage());
        }
      }
    });
    assertFalse("testPlans(): purge containers", msg.containsMessage());

    try {
      msg = pt.invoke(new CarinaPersistenceCallback() {
        protected void doInTransaction() {

          createBlockAndContainers(true);
        }
      });


      assertFalse("testPlans(): block creation", msg.containsMessage());

      // compare next plan position name and stack key for a ufv with plans - cache vs db

      YardTestUtils.rebuildLivePositionableCacheForYard(_yardKey);


      msg = pt.invoke(new CarinaPersistenceCallback() {
        protected void doInTransaction() {

          // Takes the first created UFV whose next work instruction is not null; the test needs at
          // least one such UFV.
          Long ufvWithPlansKey = _ufvKeyList.stream().filter(s -> UnitFacilityVisit.hydrate(s).getNextWorkInstruction() != null).findFirst().orElse(null);
          assertNotNull(ufvWithPlansKey);


          // cache backed accessor
          IYardDeckingDataAccessorProvider dataAccessorProvider = (IYardDeckingDataAccessorProvider) PortalApplicationContext.getBean("yardDeckingDataAccessorProvider");
          IYardDeckingDataAccessor dataAccessorCache = dataAccessorProvider.getYardDeckingDataAccessor();
          assertTrue(dataAccessorCache instanceof YardCacheDeckingDataAccessor);


          // db backed accessor
          YardDbDeckingDataAccessor dataAccessorDb = new YardDbDeckingDataAccessor();

          assertEquals(dataAccessorCache.getNextPlanPosName(ufvWithPlansKey), dataAccessorDb.getNextPlanPosName(ufvWithPlansKey));
          assertEquals(dataAccessorCache.getNextPlanStackKey(ufvWithPlansKey), dataAccessorDb.getNextPlanStackKey(ufvWithPlansKey));

        }
      });
      assertFalse("testPlans(): 1", msg.containsMessage());

    } finally {
      pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
      msg = pt.invoke(new CarinaPersistenceCallback() {
        @Override
        protected void doInTransaction() {
          try {
            purgeCreatedContainers(_numStowedContainers);
          } catch (BizViolation inBizViolation) {
            LOGGER.error(inBizViolation.getMessage());
          }
        }
      });
      assertFalse("finally", msg.containsMessage());
    }

  }



  /**
   * Gives the first container a vessel-load WI. It then checks that both accessors agree on its
   * move-time data and on the start-work time, ETA and ETD of its outbound visit details.
   */
  public void testCarrierProperties() {


    // Unlike the other tests, this one rebuilds the cache before purging, and it purges through
    // purgeContainersForDecking rather than purgeCreatedContainers.
    YardTestUtils.rebuildLivePositionableCacheForYard(_yardKey);

    _numStowedContainers = 21;
    PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
    MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
      @Override
      protected void doInTransaction() {
        try {
          purgeContainersForDecking(_numStowedContainers);
        } catch (BizViolation inBizViolation) {
          LOGGER.error(inBizViolation.getMessage());
        }
      }
    });
    assertFalse("testCarrierProperties(): purge containers", msg.containsMessage());

    try {
      msg = pt.invoke(new CarinaPersistenceCallback() {
        protected void doInTransaction() {

          createBlockAndContainers(true);
        }
      });


      assertFalse("testCarrierProperties(): block creation", msg.containsMessage());


      pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
      msg = pt.invoke(new CarinaPersistenceCallback() {
        @Override
        protected void doInTransaction() {
          // create load wi for the first container
          WorkInstruction wi = createLoadWiForUfv(_ufvKeyList.get(0));
          assertNotNull(wi);
          assertTrue(WiMoveKindEnum.VeslLoad.equals(wi.getWiMoveKind()));
        }
      });
      assertFalse("testCarrierProperties(): purge containers", msg.containsMessage());

      // call getCntrVesselMoveTimeData  - for ufv - from the backing list - for the one that has ob carrier gkey

      YardTestUtils.rebuildLivePositionableCacheForYard(_yardKey);


      msg = pt.invoke(new CarinaPersistenceCallback() {
        protected void doInTransaction() {

          // Takes the first UFV that has an intended outbound carrier and whose last WI in this
          // yard is a vessel load; getUfvLastWi hydrates the UFV again on each call.
          Long ufvWithObCarrierGkey = _ufvKeyList.stream().filter(s -> UnitFacilityVisit.hydrate(s).getFieldValue(UnitField.UFV_INTENDED_OB_CV) != null && getUfvLastWi(s) != null && WiMoveKindEnum.VeslLoad.equals(getUfvLastWi(s).getWiMoveKind())).findFirst().orElse(null);

          // cache backed accessor
          IYardDeckingDataAccessorProvider dataAccessorProvider = (IYardDeckingDataAccessorProvider) PortalApplicationContext.getBean("yardDeckingDataAccessorProvider");
          IYardDeckingDataAccessor dataAccessorCache = dataAccessorProvider.getYardDeckingDataAccessor();
          assertTrue(dataAccessorCache instanceof YardCacheDeckingDataAccessor);


          // db backed accessor
          YardDbDeckingDataAccessor dataAccessorDb = new YardDbDeckingDataAccessor();

          // The yard key here comes from the thread context inside the transaction, not from
          // _yardKey.
          Long yardKey = (Long) ContextHelper.getThreadYardKey();

          IPositionable posCache = dataAccessorCache.getUfvPositionable(ufvWithObCarrierGkey);
          // Each accessor gets the visit-details key from its own source: the cache positionable's
          // value object on one side, the hydrated UFV on the other.
          Long visitDetailsKeyCache = (Long) posCache.getValueObject().getFieldValue(UnitField.UFV_INTENDED_OB_CVD);

          Long visitDetailsKeyDb = (Long) UnitFacilityVisit.hydrate(ufvWithObCarrierGkey).getFieldValue(UnitField.UFV_INTENDED_OB_CVD);

          ContainerMoveTimeData moveTimeDataCache = dataAccessorCache.getCntrVesselMoveTimeData(ufvWithObCarrierGkey, yardKey, visitDetailsKeyCache);
          ContainerMoveTimeData moveTimeDataDb = dataAccessorDb.getCntrVesselMoveTimeData(ufvWithObCarrierGkey, yardKey, visitDetailsKeyDb);

          assertNotNull(moveTimeDataCache);
          assertNotNull(moveTimeDataDb);
          // Move time, outbound ETD and the vessel-time flag must all match exactly.
          assertEquals(moveTimeDataCache.getMoveTime(), moveTimeDataDb.getMoveTime());
          assertEquals(moveTimeDataCache.getObCvETD(), moveTimeDataDb.getObCvETD());
          assertEquals(moveTimeDataCache.isMoveTimeBasedOnVesselTime(), moveTimeDataDb.isMoveTimeBasedOnVesselTime());

          Date startWorkTimeCache = dataAccessorCache.getCarrierVisitStartWorkTime(visitDetailsKeyCache);
          Date startWorkTimeDb = dataAccessorDb.getCarrierVisitStartWorkTime(visitDetailsKeyDb);
          assertEquals(startWorkTimeCache, startWorkTimeDb);

          Date etaCache = dataAccessorCache.getCarrierVisitETA(visitDetailsKeyCache);
          Date etaDb = dataAccessorDb.getCarrierVisitETA(visitDetailsKeyDb);
          assertEquals(etaCache, etaDb);

          Date etdCache = dataAccessorCache.getCarrierVisitETD(visitDetailsKeyCache);
          Date etdDb = dataAccessorDb.getCarrierVisitETD(visitDetailsKeyDb);
          assertEquals(etdCache, etdDb);

        }
      });
      assertFalse("testCarrierProperties(): 1", msg.containsMessage());

    } finally {
      pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
      msg = pt.invoke(new CarinaPersistenceCallback() {
        @Override
        protected void doInTransaction() {
          try {
            purgeCreatedContainers(_numStowedContainers);
          } catch (BizViolation inBizViolation) {
            LOGGER.error(inBizViolation.getMessage());
          }
        }
      });
      assertFalse("finally", msg.containsMessage());
    }



  }

  /**
   * Builds the fixture every test relies on: the "01CMP" ASC block facing east, a wheeled TZ
   * linked at ROWHIGH, and a side TZ with its own sections and stacks linked at COLLOW. It can
   * also create containers, and it stores the block keys in fields. A BizViolation is only logged,
   * so any key not yet set keeps its earlier value.
   */
  private void createBlockAndContainers(boolean inPopulateContainers) {

    try {
      StackBlock ascBlock = YardTestUtils.findOrCreateStackBlock("01CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
      // The block direction is set both before and after the associations are made.
      ascBlock.updateStkblkDirection(CompassDirectionEnum.EAST);
      // _ascBlockKey is assigned right after the block is found, before any step that could throw
      // a BizViolation.
      _ascBlockKey = ascBlock.getAbnGkey();
      StackBlock wsTZ = YardTestUtils.findOrCreateStackBlock(TZ_WS_NAME1, YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
      TransferZoneAssociation association = YardTestUtils.findOrCreateTransferZoneAssociation(ascBlock, wsTZ, TZBlockAssociationEnum.ROWHIGH);
      assertNotNull(association);
      FieldChanges fieldChanges = YardTestUtils.getDefaultWheeledTZBlockFieldChanges();
      StackBlock sideTZ = YardTestUtils.findOrCreateStackBlock(TZ_SD_NAME1, fieldChanges);
      fieldChanges = YardTestUtils.getDefaultTranstainerTZSectionFieldChanges();
      YardTestUtils.createOrUpdateSectionsAndStacks(sideTZ, 1, 20, 1, 1, fieldChanges, true);
      association = YardTestUtils.findOrCreateTransferZoneAssociation(ascBlock, sideTZ, TZBlockAssociationEnum.COLLOW);
      assertNotNull(association);
      ascBlock.updateStkblkDirection(CompassDirectionEnum.EAST);

      fieldChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
      if (inPopulateContainers) {
        // The UFV keys are stored in creation order; tests use the first key as "the" container,
        // for the allocation group and the load WI.
        _ufvKeyList = createContainersInBlockForDecking(ascBlock, _numStowedContainers, true, DeckingTestUtils.getVesselVisitForDeckingTest("OBV414", "LYD2414"));
      }

      // The TZ keys are set only after container creation, so a BizViolation raised there leaves
      // them at their earlier values.
      _wstzKey = (Long) wsTZ.getAbnGkey();
      _sdtzKey = (Long) sideTZ.getAbnGkey();

      // Clears any stack status stored for the block after the containers are in place.
      YardTestUtils.purgeStackStatusForBlock(ascBlock);

    } catch (BizViolation inBizViolation) {
      LOGGER.error(inBizViolation.getMessage());
    }

  }

  /**
   * Thin wrapper that fills inStackGKeys and inStacksMap with the block's stacks between the given
   * rows, and returns the accessor's stacks-and-sections data.
   */
  private static DeckingStacksAndSectionData populateStackInfos(Long inBlockKey, long inStartRow, long inEndRow, List<Serializable> inStackGKeys, Map<String, StackInfo> inStacksMap, IYardDeckingDataAccessor inDataAccessor) {

    return inDataAccessor.populateStacksAndSectionsData(inBlockKey, inStartRow, inEndRow, inStackGKeys, inStacksMap, false);
  }

  /**
   * Fetches the positionables for the given stacks and attaches each one to the StackInfo whose
   * name matches its bin name; a positionable whose bin has no entry in the map is skipped.
   */
  private static void populateStacksPositionables(Map<String, StackInfo> inStacksMap, List<Serializable> inStackGkeys, IYardDeckingDataAccessor inDataAccessor, TimeFrame inTimeFrame) {
    Collection<IPositionable> allPositionables = inDataAccessor.getPositionables(inStackGkeys, inTimeFrame);
    for (IPositionable pos : allPositionables) {
      StackInfo stackInfo = inStacksMap.get(pos.getPosBinName());
      if (stackInfo != null) {
        stackInfo.addPositionable(pos);
      }
    }
  }

  /**
   * Returns the last work instruction of the UFV's yard visit for the thread's yard, or null if
   * the UFV has no visit in that yard.
   */
  private static WorkInstruction getUfvLastWi(Long inUfvKey) {

    UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(inUfvKey);
    UnitYardVisit uyv = ufv.getUyvForYard(ContextHelper.getThreadYard());
    return uyv != null ? uyv.getLastWorkInstruction() : null;
  }


  /**
   * Builds or reuses a "TestWQ" load work queue positioned on the generic vessel visit. It then
   * finds or creates a vessel-load WI for the UFV's yard visit on that queue and takes its
   * estimated move time from the UFV's intended outbound visit.
   */
  private static WorkInstruction createLoadWiForUfv(Long inUfvKey) {

    UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(inUfvKey);

    CarrierVisit cVisit = CarrierVisit.getGenericVesselVisit(ContextHelper.getThreadComplex());

    WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue("TestWQ", WqTypeEnum.LOAD);
    wq.setFieldValue(MovesField.WQ_POS_LOC_ID, cVisit.getCvId());
    wq.setFieldValue(MovesField.WQ_POS_LOC_TYPE, LocTypeEnum.VESSEL);

    WorkInstruction wi = WorkInstruction.findOrCreateWorkInstruction(ufv.getUyvForYard(ContextHelper.getThreadYard()), 1d, wq, 1);
    wi.setFieldValue(MovesField.WI_CARRIER_LOC_TYPE, LocTypeEnum.VESSEL);
    wi.setFieldValue(MovesField.WI_CARRIER_LOC_ID, cVisit.getCvId());
    wi.setFieldValue(MovesField.WI_MOVE_KIND, WiMoveKindEnum.VeslLoad);

    CarrierVisit cv = ufv.getUfvIntendedObCv();
    // The estimated move time is the intended outbound visit's start-work time, which the
    // carrier-time comparison later reads through both accessors.
    wi.setFieldValue(MovesField.WI_ESTIMATED_MOVE_TIME, cv.getCarrierStartWorkTime());

    return wi;
  }

  /**
   * Supplies the yard model code that setUp passes to changeModelForYard1111.
   */
  protected String getYardModelCode() {
    return YARD_MODEL_CODE;
  }

  /**
   * Purges every generated decking container ID, inNumCntrs of them, and then three fixed test
   * container IDs. A BizViolation from a purge stops the method and is passed to the caller.
   */
  private void purgeCreatedContainers(int inNumCntrs) throws BizViolation {
    int numStowedContainers = inNumCntrs;
    int numPlannedIntoBlock = 1;
    final String[] cntrIds = new String[numStowedContainers];

    // The array must already have its final length, because the helper fills it in place.
    populateContainerIDsForDecking(cntrIds, true);

    for (String id : cntrIds) {
      InventoryTestUtils.purgeUnitsByEqId(id);
    }

    // clean up leftover test containers
    String ctrIdTEST1 = "TEST0000100";
    String ctrIdTEST2 = "TEST0000101";
    String ctrIdTEST3 = "TEST0000102";

    InventoryTestUtils.purgeUnitsByEqId(ctrIdTEST1);
    InventoryTestUtils.purgeUnitsByEqId(ctrIdTEST2);
    InventoryTestUtils.purgeUnitsByEqId(ctrIdTEST3);

  }

  /**
   * Keeps, in their original order, the cache positionables whose Long key equals some DB
   * positionable's key; a null DB key never matches. For example, cache keys {5, 7, 9} against DB
   * keys {7, 9} give [7, 9]. Each cache item is checked against the whole DB collection, so
   * duplicate cache entries are all kept.
   */
  private List<IPositionable> cleanPositionablesCacheCollection(Collection<IPositionable> inPosListCache, Collection<IPositionable> inPosListDb) {

    // keep only the cache positionables that also exist in the db collection

    List<IPositionable> positionablesCacheCleaned = new ArrayList<>();
    for (IPositionable posCache : inPosListCache) {
      Long posCacheKey = (Long) posCache.getKey();
      boolean foundSameInDb = false;
      for (IPositionable posDb : inPosListDb) {
        Long posDbKey = (Long) posDb.getKey();
        if (posDbKey != null && posDbKey.equals(posCacheKey)) {
          foundSameInDb = true;
          break;
        }

      }
      if (foundSameInDb) {
        positionablesCacheCleaned.add(posCache);
      }
    }

    return positionablesCacheCleaned;
  }

  /**
   * Set the first time setUp runs its one-time block creation, so later setUp calls on the same
   * instance skip it.
   */
  protected boolean _setupInvoked = false;
  /**
   * UFV keys of the containers most recently created in the block, in creation order; tests read
   * them both by index and by filtering.
   */
  protected List<Long> _ufvKeyList;


  private Long _afGkey, _blockKey, _afPkey, _afPredicateGkey;

  private static final MetafieldIdList FILTER_ITEM_METAFIELDS = new MetafieldIdList(new MetafieldId[]{InvField.AFITEM_GKEY, InvField.AF_ITEM_AF, InvField.AF_ITEM_FIELD, InvField.AF_ITEM_XPS_TYPE, InvField.AF_ITEM_VALUE, InvField.AF_ITEM_PREDICATE, InvField.AF_ITEM_METAFIELD_ID});

  /**
   * The yard model code returned by getYardModelCode.
   */
  private static final String YARD_MODEL_CODE = "171414";

  private static final Logger LOGGER = Logger.getLogger(DeckingDataAccessorSaTestSuite.class);


  private static final String BLOCK_PREFIX1 = "01";
  /**
   * Block names of the wheeled and side transfer zones, passed to the block find-or-create calls.
   */
  private static final String TZ_WS_NAME1 = "W1";
  private static final String TZ_SD_NAME1 = "S1";

  /**
   * Gkeys of the wheeled and side TZ blocks, set in createBlockAndContainers and used to find TZ
   * stacks.
   */
  private Long _wstzKey, _sdtzKey;
  /**
   * How many containers the create and purge helpers make or remove; each test sets it before use.
   */
  private int _numStowedContainers;
  /**
   * Yard key, set once in setUp and used for cache clears and rebuilds, and the ASC block key, set
   * in createBlockAndContainers.
   */
  private Long _yardKey, _ascBlockKey;
}
