/*
 * Loads one spreadsheet-based ASC model into the database and checks the decking data accessors'
 * stack lookups against the blocks it creates. Each lookup runs twice, once through
 * YardCacheDeckingDataAccessor over the yard store and once through YardDbDeckingDataAccessor, and
 * the results are asserted to match the same expectations. The tests cover the closest
 * stowage-block stack for a stack in the COLLOW transfer-zone block, a container's stack in the TZ
 * with and without a planned stack, and whether a stack belongs to a block or its associated TZ.
 * The model must be written to the database before the transactions that find blocks by name. The
 * two inner fake accessors replace getNextPlanStackKey with a fixed value so the planned-stack
 * case can be driven without real plans.
 */
package com.talbero.control.business.model.decking;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.portal.cache.IVesselVisitCache;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlock;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.spatial.business.api.BlockCompoundField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardStack;
import com.talbero.yard.cache.IAllocationGroupCache;
import com.talbero.yard.cache.IAllocationRangeCache;
import com.talbero.yard.cache.IUfvAllocationGroupCache;
import com.talbero.yard.data.access.IYardDeckingDataAccessor;
import com.talbero.yard.data.access.YardCacheDeckingDataAccessor;
import com.talbero.yard.data.access.YardDbDeckingDataAccessor;
import com.talbero.yard.deckingengine.model.DeckingContainer;
import com.talbero.yard.portal.ILivePositionableCache;
import com.talbero.yard.portal.cache.IYardCacheProvider;
import com.talbero.yard.portal.yardbinstore.response.IYardStore;

import org.apache.log4j.Logger;
import org.easymock.EasyMock;

public class DeckingXlsBasedTestSuite extends BaseAscDataTestCase {

  /**
   * Instantiates a new Decking test suite.
   *
   * @param inS the in s
   */
  public DeckingXlsBasedTestSuite(String inS) {
    super(inS);
  }

  /**
   * Tests the closest stack in stowage block from the stack in side TZ
   *
   * @throws BizViolation the biz violation
   */
  public void testClosestStackFromSideTz() throws BizViolation {

    // All three tests load this same workbook, so the row numbers asserted below all refer to one
    // block layout.
    String filePath = "testdata/ascdata/id/singleTestCases/AscidMoveRefinementSaTestSuite.testRefinementFromCantileverTz.xlsx";

    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
    // Persisting the model first is required: the transaction below finds the stowage and TZ
    // blocks by name, and they only exist once this write has run.
    writeModelToDatabase(excelModel);

    // Assert stack in ASC block to stack in Cantilever TZ
    final IAscBlock ascBlock = excelModel.getASCLayout().getStowageBlock();
    // The TZ block is the one associated as COLLOW; its stacks are the starting points whose
    // closest stowage stacks are checked.
    final IAscBlock tzBlock = excelModel.getASCLayout().getBlockByTzAssociation(TZBlockAssociationEnum.COLLOW);

    PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
    // The lookups run in a persistence transaction for the yard 1111 test user context, and msg
    // gathers the messages it reports, which must be empty at the end.
    MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
      protected void doInTransaction() {
        StackBlock ascStackBlock = StackBlock.findStackBlock(ascBlock.getBlockName());//testRefinementFromCantileverTz
        StackBlock tzStackBlock = StackBlock.findStackBlock(tzBlock.getBlockName()); //testRefinementFromCantileverTz

        // Each step takes the TZ stack at a given row in column 1 and asserts the closest stowage
        // stack's row index, first through the cache accessor (true) and then through the database
        // accessor (false).
        Long tpKey = (Long) YardStack.getStackGkeyByRowAndColumn(tzStackBlock.getAbnGkey(), 1l, 1l);
        assertClosestStackRowIndex(tpKey, 1l, true);
        assertClosestStackRowIndex(tpKey, 1l, false);

        tpKey = (Long) YardStack.getStackGkeyByRowAndColumn(tzStackBlock.getAbnGkey(), 10l, 1l);
        // For TZ rows 10, 20 and 25 the expected stowage row is one lower (9, 19, 24), while row 1
        // maps to row 1.
        assertClosestStackRowIndex(tpKey, 9l, true);
        assertClosestStackRowIndex(tpKey, 9l, false);

        tpKey = (Long) YardStack.getStackGkeyByRowAndColumn(tzStackBlock.getAbnGkey(), 20l, 1l);
        assertClosestStackRowIndex(tpKey, 19l, true);
        assertClosestStackRowIndex(tpKey, 19l, false);

        tpKey = (Long) YardStack.getStackGkeyByRowAndColumn(tzStackBlock.getAbnGkey(), 25l, 1l);
        assertClosestStackRowIndex(tpKey, 24l, true);
        assertClosestStackRowIndex(tpKey, 24l, false);

        tpKey = (Long) YardStack.getStackGkeyByRowAndColumn(tzStackBlock.getAbnGkey(), 26l, 1l);
        // From TZ row 26 onward (26, 27, 28, 30, 40) the expected stowage row equals the TZ row.
        assertClosestStackRowIndex(tpKey, 26l, true);
        assertClosestStackRowIndex(tpKey, 26l, false);

        tpKey = (Long) YardStack.getStackGkeyByRowAndColumn(tzStackBlock.getAbnGkey(), 27l, 1l);
        assertClosestStackRowIndex(tpKey, 27l, true);
        assertClosestStackRowIndex(tpKey, 27l, false);

        tpKey = (Long) YardStack.getStackGkeyByRowAndColumn(tzStackBlock.getAbnGkey(), 28l, 1l);
        assertClosestStackRowIndex(tpKey, 28l, true);
        assertClosestStackRowIndex(tpKey, 28l, false);

        tpKey = (Long) YardStack.getStackGkeyByRowAndColumn(tzStackBlock.getAbnGkey(), 30l, 1l);
        assertClosestStackRowIndex(tpKey, 30l, true);
        assertClosestStackRowIndex(tpKey, 30l, false);

        tpKey = (Long) YardStack.getStackGkeyByRowAndColumn(tzStackBlock.getAbnGkey(), 40l, 1l);
        assertClosestStackRowIndex(tpKey, 40l, true);
        assertClosestStackRowIndex(tpKey, 40l, false);
      }
    });
    assertFalse("testClosestStackFromSedeTz(): 1", msg.containsMessage());
  }



  /**
   * Checks getContainerStackKeyInTz in two cases: a container already standing in a TZ stack with
   * no planned stack, and a container in the stowage block whose planned stack is a TZ stack.
   */
  public void testStackInTzForContainerMovingToSideTz() throws BizViolation {

    // Arbitrary keys that only feed the mocks; the fake accessors ignore the key passed to
    // getNextPlanStackKey.
    final Long ufvGkey1 = 1L;
    final Long ufvGkey2 = 2L;
    String filePath = "testdata/ascdata/id/singleTestCases/AscidMoveRefinementSaTestSuite.testRefinementFromCantileverTz.xlsx";

    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
    writeModelToDatabase(excelModel);

    // Assert stack in ASC block to stack in Cantilever TZ
    final IAscBlock ascBlock = excelModel.getASCLayout().getStowageBlock();
    final IAscBlock tzBlock = excelModel.getASCLayout().getBlockByTzAssociation(TZBlockAssociationEnum.COLLOW);

    PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
    MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
      protected void doInTransaction() {
        StackBlock stwStackBlock = StackBlock.findStackBlock(ascBlock.getBlockName());
        StackBlock tzStackBlock = StackBlock.findStackBlock(tzBlock.getBlockName());
        // The TZ stack at row 10, column 1 is the container's current stack in the first case and
        // the planned stack in the second.
        Long tpKey = (Long) YardStack.getStackGkeyByRowAndColumn(tzStackBlock.getAbnGkey(), 10l, 1l);

        IYardCacheProvider yardCacheProvider = (IYardCacheProvider) PortalApplicationContext.getBean("yardCacheProvider");
        Long yardKey = (Long) ContextHelper.getYardKey(ContextHelper.getThreadUserContext());
        IYardStore yardStore = yardCacheProvider.getYardStore(yardKey);
        // Only the yard store is supplied, and the planned stack is null, so getNextPlanStackKey
        // returns null here, giving the no-planned-stack case.
        IYardDeckingDataAccessor cacheDataAccessor = new FakeYardCacheDeckingDataAccessor(null, null, null, null, null, yardStore, null);
        IYardDeckingDataAccessor dbDataAccessor = new FakeYardDbDeckingDataAccessor(null);

        //No planned stack, container already in TZ stack
        DeckingContainer mockDCntr1 = (DeckingContainer) EasyMock.createMock(DeckingContainer.class);
        EasyMock.expect(mockDCntr1.getUfvGkey()).andStubReturn(ufvGkey1);
        EasyMock.expect(mockDCntr1.getCurStackKey()).andStubReturn(tpKey);
        EasyMock.replay(mockDCntr1);
        Long stackInTzKey1 = cacheDataAccessor.getContainerStackKeyInTz(mockDCntr1);
        assertNotNull(stackInTzKey1);

        // A new mock with the same stubs is built for the database accessor run.
        mockDCntr1 = (DeckingContainer) EasyMock.createMock(DeckingContainer.class);
        EasyMock.expect(mockDCntr1.getUfvGkey()).andStubReturn(ufvGkey1);
        EasyMock.expect(mockDCntr1.getCurStackKey()).andStubReturn(tpKey);
        EasyMock.replay(mockDCntr1);
        stackInTzKey1 = dbDataAccessor.getContainerStackKeyInTz(mockDCntr1);   //to just cover nominal scenario
        assertNotNull(stackInTzKey1);



        //Have planned stack in TZ
        Long ascStackKey = (Long) YardStack.getStackGkeyByRowAndColumn(stwStackBlock.getAbnGkey(), 10l, 1l);
        cacheDataAccessor = new FakeYardCacheDeckingDataAccessor(null, null, null, null, null, yardStore, tpKey);
        dbDataAccessor = new FakeYardDbDeckingDataAccessor(tpKey);

        DeckingContainer mockDCntr2 = (DeckingContainer) EasyMock.createMock(DeckingContainer.class);
        EasyMock.expect(mockDCntr2.getUfvGkey()).andStubReturn(ufvGkey2);
        EasyMock.expect(mockDCntr2.getCurStackKey()).andStubReturn(ascStackKey);
        EasyMock.replay(mockDCntr2);
        Long stackInTzKey2 = cacheDataAccessor.getContainerStackKeyInTz(mockDCntr2);
        // Only a non-null result is asserted, not which stack key was returned.
        assertNotNull(stackInTzKey2);

        mockDCntr2 = (DeckingContainer) EasyMock.createMock(DeckingContainer.class);
        EasyMock.expect(mockDCntr2.getUfvGkey()).andStubReturn(ufvGkey2);
        EasyMock.expect(mockDCntr2.getCurStackKey()).andStubReturn(ascStackKey);
        EasyMock.replay(mockDCntr2);
        stackInTzKey2 = dbDataAccessor.getContainerStackKeyInTz(mockDCntr2);   //to just cover nominal scenario
        assertNotNull(stackInTzKey2);
      }
    });
    assertFalse("testStackInTzForContainerMovingToSideTz(): 1", msg.containsMessage());
  }

  /**
   * Cache accessor whose getNextPlanStackKey returns the key given at construction; the last two
   * arguments of the parent constructor are passed as null.
   */
  class FakeYardCacheDeckingDataAccessor extends YardCacheDeckingDataAccessor {

    private Long _plannedStackGkey;

    FakeYardCacheDeckingDataAccessor(ILivePositionableCache inLivePosCache,
                                     IAllocationRangeCache inAllocationRangeCache,
                                     IAllocationGroupCache inAllocationGroupCache,
                                     IUfvAllocationGroupCache inUfvAgCache,
                                     IVesselVisitCache inVesselVisitCache,
                                     IYardStore inYardStore,
                                     Long inPlannedStackGkey) {
      super(inLivePosCache, inAllocationRangeCache, inAllocationGroupCache, inUfvAgCache,
                                            inVesselVisitCache, inYardStore, null, null);
      _plannedStackGkey = inPlannedStackGkey;
    }

    @Override
    public Long getNextPlanStackKey(Long inUfvGkey) {
      // Returns the same value for every ufv key, and null when the fake was built with null.
      return _plannedStackGkey;
    }
  }

  /**
   * Database accessor counterpart of the cache fake, with the same fixed planned-stack answer.
   */
  class FakeYardDbDeckingDataAccessor extends YardDbDeckingDataAccessor {

    private Long _plannedStackGkey;

    FakeYardDbDeckingDataAccessor(Long inPlannedStackGkey) {
      super();
      _plannedStackGkey = inPlannedStackGkey;
    }

    @Override
    public Long getNextPlanStackKey(Long inUfvGkey) {
      return _plannedStackGkey;
    }
  }

  /**
   * Asserts that closest stack from 'inStackInTzKey' in ASC block should have 'inRowIndexToAssert' position
   *
   * @param inStackInTzKey        the in stack in tz key
   * @param inRowIndexToAssert    the in row index to assert
   * @param inUseLDC              the in use ldc
   */
  private void assertClosestStackRowIndex(Long inStackInTzKey, Long inRowIndexToAssert, boolean inUseLDC) {
    // Builds the accessor chosen by the flag, asks it for the closest stowage stack, then hydrates
    // both stacks to check that they touch and that the row index is as expected.
    IYardDeckingDataAccessor dataAccessor = null;

    if (inUseLDC) {
      Long yardKey = (Long) ContextHelper.getYardKey(ContextHelper.getThreadUserContext());
      IYardCacheProvider yardCacheProvider = (IYardCacheProvider) PortalApplicationContext.getBean("yardCacheProvider");
      IYardStore yardStore = yardCacheProvider.getYardStore(yardKey);
      // Only the yard store is given, so the closest-stack lookup must work from the yard store
      // alone.
      dataAccessor = new YardCacheDeckingDataAccessor(null, null, null, null, null, yardStore, null, null);
      assertNotNull("Cannot create cache data accessor", dataAccessor);
    } else {
      dataAccessor = new YardDbDeckingDataAccessor();
    }

    Long closestStackKey = dataAccessor.getClosestStackInStowageBlock(inStackInTzKey);

    YardStack tpStack = YardStack.hydrate(inStackInTzKey);
    YardStack closestStack = YardStack.hydrate(closestStackKey);

    // The polygons of the TZ stack and the found stack are compared; a distance under 0.1 counts
    // as touching.
    double dist = tpStack.getAbnPolygon().distance(closestStack.getAbnPolygon());
    assertTrue("Distance between closest stacks should be zero, but was " + dist, dist < 0.1d);

    Object closestStackRowIndex = closestStack.getFieldValue(BlockCompoundField.AST_ROW_INDEX);
    // The row index is compared with equals against a Long, so a value of another boxed type would
    // fail even when the number is the same.
    assertTrue("Closest stack in ASC block to stack in TZ should have row " + inRowIndexToAssert + " but was " + closestStackRowIndex, inRowIndexToAssert.equals(closestStackRowIndex));
  }


  /**
   * The logger.
   */
  private static final Logger LOGGER = Logger.getLogger(DeckingXlsBasedTestSuite.class);

  /**
   * Checks stackInBlockOrAssociatedTz with both accessors: true for a stowage stack and a TZ stack
   * against the stowage block, false for another block's key and for that block's stack.
   */
  public void testStackInBlockOrAssociatedTz() throws BizViolation {
    // A one-element array lets the lambda hand the new block's key out to the later session.
    final Long[] anotherBlockKeys = new Long[1];
    sessionForYard1111().invokeRunnable(() -> {
      // A separate block named ANOTHR, unrelated to the spreadsheet layout, is created or reused
      // in its own session before the model is written.
      StackBlock anotherBlock = YardTestUtils.findOrCreateStackBlock("ANOTHR", YardTestUtils.getDefaultAscBlockFieldChanges());
      YardTestUtils.createOrUpdateSectionsAndStacks(anotherBlock, 1, 2, 1, 2, YardTestUtils.getDefaultAscSectionFieldChanges(), true);
      anotherBlockKeys[0] = (Long) anotherBlock.getPrimaryKey();
    }).throwIfError();

    String filePath = "testdata/ascdata/id/singleTestCases/AscidMoveRefinementSaTestSuite.testRefinementFromCantileverTz.xlsx";
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);

    writeModelToDatabase(excelModel);

    final IAscBlock ascBlock = excelModel.getASCLayout().getStowageBlock();
    final IAscBlock tzBlock = excelModel.getASCLayout().getBlockByTzAssociation(TZBlockAssociationEnum.COLLOW);

    sessionForYard1111().invokeRunnable(() -> {
      Long yardKey = (Long) ContextHelper.getYardKey(ContextHelper.getThreadUserContext());
      IYardCacheProvider yardCacheProvider = (IYardCacheProvider) PortalApplicationContext.getBean("yardCacheProvider");
      IYardStore yardStore = yardCacheProvider.getYardStore(yardKey);
      IYardDeckingDataAccessor cacheDatgaAccessor = new YardCacheDeckingDataAccessor(null, null, null, null, null, yardStore, null, null);
      YardDbDeckingDataAccessor dbDatgaAccessor = new YardDbDeckingDataAccessor();

      StackBlock stwStackBlock = StackBlock.findStackBlock(ascBlock.getBlockName());
      assertNotNull(stwStackBlock);
      Long stackGkey = (Long) YardStack.getStackGkeyByRowAndColumn(stwStackBlock.getAbnGkey(), 1L, 1L);
      assertNotNull(stackGkey);
      // A stack of the stowage block itself must count as in the block.
      assertTrue(cacheDatgaAccessor.stackInBlockOrAssociatedTz(stackGkey, stwStackBlock.getAbnGkey()));
      assertTrue(dbDatgaAccessor.stackInBlockOrAssociatedTz(stackGkey, stwStackBlock.getAbnGkey()));

      StackBlock tzStackBlock = StackBlock.findStackBlock(tzBlock.getBlockName());
      assertNotNull(tzStackBlock);
      Long tpKey = (Long) YardStack.getStackGkeyByRowAndColumn(tzStackBlock.getAbnGkey(), 1l, 1l);
      assertNotNull(tpKey);
      // The COLLOW TZ stack must count as in the stowage block's associated TZ.
      assertTrue(cacheDatgaAccessor.stackInBlockOrAssociatedTz(tpKey, stwStackBlock.getAbnGkey()));
      assertTrue(dbDatgaAccessor.stackInBlockOrAssociatedTz(tpKey, stwStackBlock.getAbnGkey()));

      // The other block's own primary key is passed where a stack key is expected, and both
      // accessors must answer false.
      assertFalse(cacheDatgaAccessor.stackInBlockOrAssociatedTz(anotherBlockKeys[0], stwStackBlock.getAbnGkey()));
      assertFalse(dbDatgaAccessor.stackInBlockOrAssociatedTz(anotherBlockKeys[0], stwStackBlock.getAbnGkey()));

      StackBlock.hydrate(anotherBlockKeys[0]);
      // A real stack at row 1, column 1 of the other block must also be rejected by both
      // accessors.
      Long anotherStackGkey = (Long) YardStack.getStackGkeyByRowAndColumn(anotherBlockKeys[0], 1L, 1L);
      assertNotNull(anotherStackGkey);
      assertFalse(cacheDatgaAccessor.stackInBlockOrAssociatedTz(anotherStackGkey, stwStackBlock.getAbnGkey()));
      assertFalse(dbDatgaAccessor.stackInBlockOrAssociatedTz(anotherStackGkey, stwStackBlock.getAbnGkey()));
    }).throwIfError();
  }
}
