/*
 * Integration tests for the yard-crane balancer's travel-cost component: each test writes a yard
 * layout and a crane path graph into the database, sometimes changes the graph or the
 * bin-to-vertex links, then runs the balancer data provider and checks what the model's
 * getTravelCosts returns. A healthy graph should produce GraphPathTransitionCosts whose
 * block-to-block costs match hand-built path lengths. A disconnected or isolated vertex should
 * produce -1 costs. A block without a YardBinPath should cause a fallback to
 * EucDistanceTransitionCost. Every test relies on the @Before hook having reset the
 * reservationless decking cache first.
 */
package com.talbero.control.business.ycbalancer.reader;

import com.talbero.argo.models.N4SetupModel;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.control.business.ycbalancer.YcBalancerMixin;
import com.talbero.control.business.ycbalancer.reservationlessdecking.ReservationlessDeckingCacheAdapter;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerBlock;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerModel;
import com.talbero.control.portal.optimization.ycbalancer.model.transitions.EucDistanceTransitionCost;
import com.talbero.control.portal.optimization.ycbalancer.model.transitions.GraphPathTransitionCosts;
import com.talbero.control.portal.optimization.ycbalancer.model.transitions.IYcTransitionCosts;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.spatial.GraphField;
import com.talbero.spatial.business.model.graph.GraphVertex;
import com.talbero.yard.YardField;
import com.talbero.yard.business.atoms.YardBinAccessEnum;
import com.talbero.yard.business.model.YardBinPath;
import com.talbero.yard.testharness.YardModel;
import com.talbero.yard.testharness.YardModelFactory;
import com.talbero.yard.testharness.paths.PathFixture;
import com.talbero.yard.testharness.paths.PathModel;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;

import java.util.Collection;
import java.util.Collections;

import org.apache.log4j.Level;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs with PathFixture as its only fixture and reaches the balancer data provider through the
 * YcBalancerMixin methods.
 */
public class TransitionCostsComponentSaTestSuite extends BaseN4Test implements YcBalancerMixin {
	protected Collection<TestFixture> getFixtures() {
		return Collections.singletonList(PathFixture.INSTANCE);
	}
	
	/**
	 * Runs before each test and writes an empty result map through
	 * ReservationlessDeckingCacheAdapter in its own session, so every data provider run starts
	 * from an empty decking cache.
	 */
	@Before
	public void writeReservationlessDeckingJsonResource() {
		session().openAndRun(() ->
			new ReservationlessDeckingCacheAdapter().writeResultsToCache(Collections.emptyMap())
		);
	}
	
	@Test
	public void testGraphPathTransitionCosts() {
		YardModel yardModel = YardModelFactory.twoRtgLanesWithoutTzs();
		PathModel pathModel = PathModel.createDefaultYardCranePaths();
		harness().writeModels(yardModel, pathModel);
		
		// Models must be written before this call, because the provider reads blocks and graph
		// paths from the database.
		IYcBalancerModel ycBalancerModel = runYcBalancerDataProvider();
		IYcTransitionCosts travelCosts = ycBalancerModel.getTravelCosts();
		Assert.assertTrue(travelCosts instanceof GraphPathTransitionCosts);
		
		// check everything is connected
		for (IYcBalancerBlock fromBlock : ycBalancerModel.getBalancerBlocks().values()) {
			for (IYcBalancerBlock toBlock : ycBalancerModel.getBalancerBlocks().values()) {
				// Checks every ordered pair, including a block paired with itself. A cost of -1
				// means no path was found, as testDisconnectedBlocks shows, and the same block
				// must cost exactly 0.
				int cost = travelCosts.getTransitionCost(null, fromBlock, toBlock);
				Assert.assertNotEquals(-1L, cost);
				if (fromBlock == toBlock) {
					Assert.assertEquals(0L, cost);
				}
			}
		}
		
		IYcBalancerBlock blockA1 = ycBalancerModel.getBalancerBlocks().get("A1");
		IYcBalancerBlock blockA2 = ycBalancerModel.getBalancerBlocks().get("A2");
		IYcBalancerBlock blockB1 = ycBalancerModel.getBalancerBlocks().get("B1");
		IYcBalancerBlock blockB2 = ycBalancerModel.getBalancerBlocks().get("B2");
		
		// check distances across block
		PathModel.Vertex v1 = pathModel.vertex(yardModel.block("A1"));
		PathModel.Vertex v2 = pathModel.vertex(yardModel.block("A1").lastRow());
		PathModel.Vertex v3 = pathModel.vertex(yardModel.block("B2").firstRow());
		PathModel.Vertex v4 = pathModel.vertex(yardModel.block("B2"));
		Coordinate[] path = {v1.getCoordinate(), v2.getCoordinate(), v3.getCoordinate(), v4.getCoordinate()};
		// The polyline length is divided by 100 to match the scale of getTransitionCost. The 1.0
		// tolerance allows for the cost being returned as an int.
		double expectedLengthMeters = new GeometryFactory().createLineString(path).getLength() / 100.0;
		Assert.assertEquals(expectedLengthMeters, travelCosts.getTransitionCost(null, blockA1, blockB2), 1.0);
		// Checking both directions shows that the default paths are symmetric. testAsymmetricPath
		// breaks that on purpose.
		Assert.assertEquals(expectedLengthMeters, travelCosts.getTransitionCost(null, blockB2, blockA1), 1.0);
		
		// For adjacent blocks A1 and A2 the expected cost is simply the block-to-block distance
		// from the yard model, with the same scaling.
		expectedLengthMeters = yardModel.block("A1").distanceTo(yardModel.block("A2")) / 100.0;
		Assert.assertEquals(expectedLengthMeters, travelCosts.getTransitionCost(null, blockA1, blockA2), 1.0);
		Assert.assertEquals(expectedLengthMeters, travelCosts.getTransitionCost(null, blockA2, blockA1), 1.0);

		// across block also
		v1 = pathModel.vertex(yardModel.block("A1"));
		v2 = pathModel.vertex(yardModel.block("A1").lastRow());
		// Unlike B2, the route to B1 enters through B1's last row rather than its first.
		v3 = pathModel.vertex(yardModel.block("B1").lastRow());
		v4 = pathModel.vertex(yardModel.block("B1"));
		path = new Coordinate[] {v1.getCoordinate(), v2.getCoordinate(), v3.getCoordinate(), v4.getCoordinate()};
		expectedLengthMeters = new GeometryFactory().createLineString(path).getLength() / 100.0;
		Assert.assertEquals(expectedLengthMeters, travelCosts.getTransitionCost(null, blockA1, blockB1), 1.0);
		Assert.assertEquals(expectedLengthMeters, travelCosts.getTransitionCost(null, blockB1, blockA1), 1.0);
	}
	
	@Test
	public void testAsymmetricPath() {
		YardModel yardModel = YardModelFactory.twoTranstainerBlocksWithoutTzs();
		PathModel pathModel = PathModel.createDefaultYardCranePaths();
		
		// allow one direction and nudge it out of the way
		PathModel.Vertex v1 = pathModel.vertex(yardModel.block("A1").lastRow());
		PathModel.Vertex v2 = pathModel.vertex(yardModel.block("A2").firstRow());
		// Adds an extra vertex away from the direct line between the blocks to serve as a detour
		// point.
		PathModel.Vertex v3 = pathModel.vertex(0.0, -(100.0 * 40));
		// Forbids only the A2 to A1 direction of the direct edge. The required edges force that
		// direction through v3, while A1 to A2 stays direct.
		pathModel.addIllegalEdgeDirected(v2, v1);
		pathModel.addRequiredEdgeDirected(v2, v3);
		pathModel.addRequiredEdgeDirected(v3, v1);
		
		harness().writeModels(yardModel, pathModel);
		
		IYcBalancerModel ycBalancerModel = runYcBalancerDataProvider();
		IYcTransitionCosts travelCosts = ycBalancerModel.getTravelCosts();
		Assert.assertTrue(travelCosts instanceof GraphPathTransitionCosts);
		
		IYcBalancerBlock blockA1 = ycBalancerModel.getBalancerBlocks().get("A1");
		IYcBalancerBlock blockA2 = ycBalancerModel.getBalancerBlocks().get("A2");
		
		double expectedLengthMeters = yardModel.block("A1").distanceTo(yardModel.block("A2")) / 100.0;
		// A1 to A2 still uses the direct edge, so it costs the plain block distance.
		Assert.assertEquals(expectedLengthMeters, travelCosts.getTransitionCost(null, blockA1, blockA2), 1.0);
		
		PathModel.Vertex a1 = pathModel.vertex(yardModel.block("A1"));
		PathModel.Vertex a2 = pathModel.vertex(yardModel.block("A2"));
		// A2 to A1 must follow a2, v2, v3, v1, a1. Its cost is that longer polyline, which shows
		// that costs are computed per direction.
		Coordinate[] path = new Coordinate[] {a2.getCoordinate(), v2.getCoordinate(), v3.getCoordinate(),
											  v1.getCoordinate(), a1.getCoordinate()};
		expectedLengthMeters = new GeometryFactory().createLineString(path).getLength() / 100.0;
		Assert.assertEquals(expectedLengthMeters, travelCosts.getTransitionCost(null, blockA2, blockA1), 1.0);
	}
	
	@Test
	public void testDisconnectedBlocks() {
		YardModel yardModel = YardModelFactory.twoTranstainerBlocksWithoutTzs();
		PathModel pathModel = PathModel.createDefaultYardCranePaths();
		
		// disconnect them
		PathModel.Vertex v1 = pathModel.vertex(yardModel.block("A1").lastRow());
		PathModel.Vertex v2 = pathModel.vertex(yardModel.block("A2").firstRow());
		// An illegal edge between A1's last row and A2's first row removes the only link between
		// the two blocks.
		pathModel.addIllegalEdge(v1, v2);
		
		harness().writeModels(yardModel, pathModel);
		
		IYcBalancerModel ycBalancerModel = runYcBalancerDataProvider();
		IYcTransitionCosts travelCosts = ycBalancerModel.getTravelCosts();
		Assert.assertTrue(travelCosts instanceof GraphPathTransitionCosts);
		
		IYcBalancerBlock blockA1 = ycBalancerModel.getBalancerBlocks().get("A1");
		IYcBalancerBlock blockA2 = ycBalancerModel.getBalancerBlocks().get("A2");
		
		// Unreachable pairs give -1 rather than an exception or a fallback, and the cost type
		// stays graph-based.
		Assert.assertEquals(-1, travelCosts.getTransitionCost(null, blockA1, blockA2));
	}
	
	@Test
	public void testMissingYardBinPath() {
		YardModel yardModel = YardModelFactory.twoTranstainerBlocksWithoutTzs();
		PathModel pathModel = PathModel.createDefaultYardCranePaths();
		harness().writeModels(yardModel, pathModel);
		
		// delete a YardBinPath
		session().openAndRun(() -> {
			DomainQuery dq = QueryUtils.createDomainQuery("YardBinPath");
			dq.addDqPredicate(PredicateFactory.eq(YardField.BPH_ACCESS_LOCATION, YardBinAccessEnum.NONE));
			dq.addDqPredicate(PredicateFactory.eq(YardField.BPH_OWNER_BIN, yardModel.block("A1").getBinGkey()));
			getHibernateApi().deleteByDomainQuery(dq);
		});
		
		// The expectation must be registered before the provider runs, because the warning is
		// logged while getTravelCosts is being built.
		_loggers.expect(TransitionCostsComponent.class)
			.withMessage("could not find vertices for some blocks", Level.WARN);
		
		IYcBalancerModel ycBalancerModel = runYcBalancerDataProvider();
		IYcTransitionCosts travelCosts = ycBalancerModel.getTravelCosts();
		// A block with no vertex makes the component give up on the graph and fall back to
		// straight-line distance costs.
		Assert.assertTrue(travelCosts instanceof EucDistanceTransitionCost);
	}
	
	@Test
	public void testIsolatedVertex() {
		YardModel yardModel = YardModelFactory.twoTranstainerBlocksWithoutTzs();
		PathModel pathModel = PathModel.createDefaultYardCranePaths();
		harness().writeModels(yardModel, pathModel);
		
		// delete paths
		Long a1Gkey = pathModel.vertex(yardModel.block("A1")).getGkey();
		session().openAndRun(() -> {
			// Deletes every GraphPath that has A1's vertex at either end, leaving the vertex
			// present but with no edges.
			DomainQuery dq = QueryUtils.createDomainQuery("GraphPath")
									   .addDqPredicate(PredicateFactory.disjunction()
									   							   .add(PredicateFactory.eq(GraphField.GRE_FROM_VERTEX, a1Gkey))
									   							   .add(PredicateFactory.eq(GraphField.GRE_TO_VERTEX, a1Gkey)));
			getHibernateApi().deleteByDomainQuery(dq);
		});
		
		IYcBalancerModel ycBalancerModel = runYcBalancerDataProvider();
		IYcTransitionCosts travelCosts = ycBalancerModel.getTravelCosts();
		// Unlike a missing YardBinPath, an isolated vertex keeps graph costs. It only makes A1
		// unreachable in both directions.
		Assert.assertTrue(travelCosts instanceof GraphPathTransitionCosts);
		
		IYcBalancerBlock blockA1 = ycBalancerModel.getBalancerBlocks().get("A1");
		IYcBalancerBlock blockA2 = ycBalancerModel.getBalancerBlocks().get("A2");
		
		Assert.assertEquals(-1, travelCosts.getTransitionCost(null, blockA1, blockA2));
		Assert.assertEquals(-1, travelCosts.getTransitionCost(null, blockA2, blockA1));
	}
	
	@Test
	public void testDuplicateYardBinPath() {
		YardModel yardModel = YardModelFactory.twoTranstainerBlocksWithoutTzs();
		PathModel pathModel = PathModel.createDefaultYardCranePaths();
		harness().writeModels(yardModel, pathModel);
		
		// create a duplicate YardBinPath (pointing to the same vertex gkey)
		session().openAndRun(() -> {
			Long binGkey = yardModel.getBlockGkey("A1");
			Long vertexGkey = pathModel.vertex(yardModel.block("A1")).getGkey();
			GraphVertex vertex = getEntity(GraphVertex.class, vertexGkey);
			
			YardBinPath yardBinPathEntity = new YardBinPath();
			FieldChanges fc = new FieldChanges();
			fc.setFieldChange(YardField.BPH_EGRESS_VERTEX, vertexGkey);
			fc.setFieldChange(YardField.BPH_INGRESS_VERTEX, vertexGkey);
			fc.setFieldChange(YardField.BPH_PATH_INDEX, Integer.valueOf(10001));
			fc.setFieldChange(YardField.BPH_ACCESS_LOCATION, YardBinAccessEnum.NONE);
			fc.setFieldChange(YardField.BPH_OWNER_BIN, binGkey);
			yardBinPathEntity.applyFieldChanges(fc);
			getHibernateApi().save(yardBinPathEntity);
		});

		IYcBalancerModel ycBalancerModel = runYcBalancerDataProvider();
		IYcTransitionCosts travelCosts = ycBalancerModel.getTravelCosts();
		Assert.assertTrue(travelCosts instanceof GraphPathTransitionCosts);
	}
	
	@Test
	public void testExtraneousYardBinPath() {
		YardModel yardModel = YardModelFactory.twoTranstainerBlocksWithoutTzs();
		PathModel pathModel = PathModel.createDefaultYardCranePaths();
		harness().writeModels(yardModel, pathModel);
		
		// create a YardBinPath from a stack bin to a known vertex
		session().openAndRun(() -> {
			Long binGkey = yardModel.getStackGkey("A1", 1, 1);
			Long vertexGkey = pathModel.vertex(yardModel.block("A1")).getGkey();
			GraphVertex vertex = getEntity(GraphVertex.class, vertexGkey);
			
			YardBinPath yardBinPathEntity = new YardBinPath();
			FieldChanges fc = new FieldChanges();
			fc.setFieldChange(YardField.BPH_EGRESS_VERTEX, vertexGkey);
			fc.setFieldChange(YardField.BPH_INGRESS_VERTEX, vertexGkey);
			fc.setFieldChange(YardField.BPH_PATH_INDEX, Integer.valueOf(10001));
			fc.setFieldChange(YardField.BPH_ACCESS_LOCATION, YardBinAccessEnum.NONE);
			fc.setFieldChange(YardField.BPH_OWNER_BIN, binGkey);
			yardBinPathEntity.applyFieldChanges(fc);
			getHibernateApi().save(yardBinPathEntity);
		});
		
		IYcBalancerModel ycBalancerModel = runYcBalancerDataProvider();
		IYcTransitionCosts travelCosts = ycBalancerModel.getTravelCosts();
		Assert.assertTrue(travelCosts instanceof GraphPathTransitionCosts);
	}
}
