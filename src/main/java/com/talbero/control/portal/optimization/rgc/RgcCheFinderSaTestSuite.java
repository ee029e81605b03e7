/*
 * Checks which RGC machines the scheduler finds as workers when it builds its original model from
 * a loaded track-plan layout, and the accessible range each found worker gets. The test data
 * object is built in the constructor; setUp purges TRPL1 and reloads the layout before every test,
 * so each test works on a fresh plan. The first test expects RGC1 and RGC3 with fixed
 * transfer-zone bay ranges and no RGC2. The second test first creates an ASC block and CHE and
 * sets RGC1's last known position. It then also requires RGC1's last known waypoint to sit exactly
 * on the first stack of its range.
 */
package com.talbero.control.portal.optimization.rgc;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.rgc.RgcSchedulerTestData;
import com.talbero.control.business.rgc.RgcTestUtils;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.control.portal.optimization.rgc.snapshot.layout.IRgcRange;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.IRgcWorker;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.model.YardStack;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class RgcCheFinderSaTestSuite extends BaseRgcSchedulerTestCase {
  private static final String TRACK_PLAN_NAME = "TRPL1";
  private static final String BASIC_RGC_LAYOUT_DATA_XML = "testdata/rgcdata/BasicRgcLayoutData.xml";
  private RgcSchedulerTestData _data;

  public RgcCheFinderSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
    // The track plan gkey read from this object by the tests is only usable after setUp has run
    // initLayoutData.
    this._data = new RgcSchedulerTestData(BASIC_RGC_LAYOUT_DATA_XML,null);
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();
    startHibernateAtYard1111();
    RgcTestUtils.purgeTrackPlan(TRACK_PLAN_NAME);
    endHibernate();

    startHibernateAtYard1111();
    _data.initLayoutData();
    endHibernate();
  }

  public void testCheFinderComponentFindsWorkingChes() throws Exception
  {
    // This overload takes no configuration provider. Only layout data is loaded in this suite, so
    // the checks cover workers and ranges in the original model, not scheduled moves.
    ISolveStatusEvent solveStatusEvent = runRgcScheduler(_data.getTrackPlanGkey());

    RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent)solveStatusEvent.getCompletionEvent();
    IRgcModel originalModel = completionEvent.getOriginalModel();

    assertNotNull("Scheduler could not build original model.",originalModel);

    IndexSet<IRgcWorker> workers = originalModel.getWorkers();
    assertNotNull("Scheduler could not find RGCs.", workers);
    assertTrue("Scheduler could not find RGCs." , !workers.isEmpty());

    boolean hasRgc1 = false;
    boolean hasRgc2 = false;
    boolean hasRgc3 = false;

    // Each expected worker is checked through the first element of its accessible ranges only, so
    // these asserts depend on that range coming first. RGC1 must be in TRZ1 on bays 1 to 10, and
    // RGC3 in TRZ2 on bays 2 to 20. RGC2 is only flagged here and asserted absent after the loop.
    for(IRgcWorker worker : workers.getCollection())
    {
      if("RGC1".equals(worker.getNameKey()))
      {
        hasRgc1 = true;
        assertNotNull("Scheduer should find Che Ranges for RGC1", worker.getAccessibleRanges());
        assertEquals("RGC1 should have che range in transfer zone [TRZ1]", "TRZ1",
                     worker.getAccessibleRanges().iterator().next().getBlockName());
        assertEquals("RGC1 che range first bay index should be [1]",1,
                     worker.getAccessibleRanges().iterator().next().getFirstBayIndex());
        assertEquals("RGC1 che range last bay index should be [1]",10,
                     worker.getAccessibleRanges().iterator().next().getLastBayIndex());
      }
      else if("RGC2".equals(worker.getNameKey()))
      {
        hasRgc2 = true;
      }
      else if("RGC3".equals(worker.getNameKey()))
      {
        hasRgc3 = true;
        assertNotNull("Scheduer should find Che Ranges for RGC3", worker.getAccessibleRanges());
        assertEquals("RGC3 should have che range in transfer zone [TRZ2]", "TRZ2",
                     worker.getAccessibleRanges().iterator().next().getBlockName());
        assertEquals("RGC3 che range first bay index should be [1]",2,
                     worker.getAccessibleRanges().iterator().next().getFirstBayIndex());
        assertEquals("RGC3 che range last bay index should be [1]",20,
                     worker.getAccessibleRanges().iterator().next().getLastBayIndex());
      }
    }

    assertTrue("Scheduler could not find RGC1.", hasRgc1);
    assertFalse("Scheduler should not find RGC2.", hasRgc2);
    assertTrue("Scheduler could not find RGC3.", hasRgc3);
  }

  public void testCheFinderComponentFindsWorkingChesAndSetLastKnownPositionInAscBlock() throws Exception
  {
    startHibernateAtYard1111();

    // Creates an ASC block and CHE with the given names in the same session that later updates
    // RGC1.
    ControlTestUtils.initAscBlockAndChe("01ASC","01WS","01LS","ASC01");
    // flush the new block and che before querying
    HibernateApi.getInstance().flush();

    //set last known position of RGC to be at the first stack
    DomainQuery dq = QueryUtils.createDomainQuery("Che");
    dq.addDqPredicate(PredicateFactory.eq(ArgoField.CHE_SHORT_NAME, "RGC1"));
    // Takes the first CHE with short name RGC1, so the layout data must contain it or get(0)
    // throws.
    List<Che> rgcs = _hibernateApi.findEntitiesByDomainQuery(dq);
    Che rgc = rgcs.get(0);
    // The slot string is passed as it stands. The assertion below expects the resulting position
    // to match the first stack of RGC1's accessible range.
    rgc.setCheLastKnownLocPos(LocPosition.createYardPosition(ContextHelper.getThreadYard(), "010141.1", "",
                                                             EquipBasicLengthEnum.BASIC20, true));

    // The session is closed before the scheduler runs so that the new block, the new CHE and
    // RGC1's position are in place when the model is built.
    endHibernate();
    
    ISolveStatusEvent solveStatusEvent = runRgcScheduler(_data.getTrackPlanGkey());

    RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent)solveStatusEvent.getCompletionEvent();
    IRgcModel originalModel = completionEvent.getOriginalModel();

    assertNotNull("Scheduler could not build original model.",originalModel);

    IndexSet<IRgcWorker> workers = originalModel.getWorkers();
    assertNotNull("Scheduler could not find RGCs.", workers);
    assertTrue("Scheduler could not find RGCs." , !workers.isEmpty());

    boolean hasRgc1 = false;
    boolean hasRgc2 = false;
    boolean hasRgc3 = false;

    for(IRgcWorker worker : workers.getCollection())
    {
      if("RGC1".equals(worker.getNameKey()))
      {
        hasRgc1 = true;
        assertNotNull("Scheduler should find Che Ranges for RGC1", worker.getAccessibleRanges());
        assertEquals("RGC1 should have che range in transfer zone [TRZ1]", "TRZ1",
                     worker.getAccessibleRanges().iterator().next().getBlockName());
        assertEquals("RGC1 che range first bay index should be [1]",1,
                     worker.getAccessibleRanges().iterator().next().getFirstBayIndex());
        assertEquals("RGC1 che range last bay index should be [1]",10,
                     worker.getAccessibleRanges().iterator().next().getLastBayIndex());

        // The first stack is loaded by gkey in its own short session. Its XY point must equal
        // exactly the centroid of RGC1's last known waypoint, so any offset in the position fails
        // the test.
        Long firstStackGkey = worker.getAccessibleRanges().iterator().next().getFirstStackGkey();
        startHibernateAtYard1111();
        YardStack firstStack = firstStackGkey != null? (YardStack)HibernateApi.getInstance().get(YardStack.class, firstStackGkey): null;
        endHibernate();
        assertTrue("RGC1's last known position should be at the first stack", firstStack.getXYPoint().equalsExact(worker.getLastKnownWaypoint().getCentroid()));
      }
      else if("RGC2".equals(worker.getNameKey()))
      {
        hasRgc2 = true;
      }
      else if("RGC3".equals(worker.getNameKey()))
      {
        // RGC3 is checked only for its range here; this test asserts a last-known-position match
        // for RGC1 alone.
        hasRgc3 = true;
        assertNotNull("Scheduler should find Che Ranges for RGC3", worker.getAccessibleRanges());
        assertEquals("RGC3 should have che range in transfer zone [TRZ2]", "TRZ2",
                     worker.getAccessibleRanges().iterator().next().getBlockName());
        assertEquals("RGC3 che range first bay index should be [1]",2,
                     worker.getAccessibleRanges().iterator().next().getFirstBayIndex());
        assertEquals("RGC3 che range last bay index should be [1]",20,
                     worker.getAccessibleRanges().iterator().next().getLastBayIndex());
      }
    }

    assertTrue("Scheduler could not find RGC1.", hasRgc1);
    assertFalse("Scheduler should not find RGC2.", hasRgc2);
    assertTrue("Scheduler could not find RGC3.", hasRgc3);
  }

  private static final Logger LOGGER = Logger.getLogger(RgcCheFinderSaTestSuite.class);
}
