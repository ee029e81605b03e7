/*
 * Builds steady-state test data for intra-block moves, where a single CHE moves a unit from one
 * yard position to another inside one ASC block. getTestData parses the XML with its own parser
 * into one test suite per unit. The overrides then walk the stored moves: they fill the inherited
 * block and unit collections, give each move its CHE key, register each move for events, and run
 * all moves on a five-thread pool under one time limit.
 */
package com.talbero.control.steadystate.autodb;

import com.talbero.argo.util.XmlUtil;
import com.talbero.control.data.AbstractSteadyStateTestData;
import com.talbero.control.data.BasicIntraBlockJobTestData;
import com.talbero.control.data.util.AscBlockData;
import com.talbero.control.integration.autodb.AutoDbIntraBlockJobExecutionSaTestSuite;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.util.BizViolation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;

public class SteadyStateIntraBlockJobTestData extends AbstractSteadyStateTestData {
	private static final Logger LOGGER = Logger.getLogger(SteadyStateIntraBlockJobTestData.class);

	@Override
	protected void synthesizeSteadyStateTestData() {
		// Each move adds one block entry, paired with its carry CHE, and one unit. No AGV CHE is
		// recorded.
		for (AutoDbIntraBlockJobExecutionSaTestSuite testMove : _testMoves) {
			BasicIntraBlockJobTestData testData = testMove.getTestData();
			AscBlockData ascBlockData = new AscBlockData(testData.getAscBlock(), testData.getWsBlockTz(), null, testData.getCarryCheName());

			getAscBlocks().add(ascBlockData);
			getUnits().add(testData.getUnitId());
		}
	}

	void setIntraBlockMoves(List<AutoDbIntraBlockJobExecutionSaTestSuite> inMoves) {
		// Appends, so moves from repeated calls accumulate.
		_testMoves.addAll(inMoves);
	}

	@Override
	public void initUnits() throws BizViolation {
		for (AutoDbIntraBlockJobExecutionSaTestSuite testMove : _testMoves) {
			BasicIntraBlockJobTestData testData = testMove.getTestData();
			// The carry CHE's key fills all three CHE slots, matching
			// synthesizeSteadyStateTestData, where it is the only CHE recorded for the block.
			testData.initUnits(getCheNameGkeyMap().get(testData.getCarryCheName()),
					getCheNameGkeyMap().get(testData.getCarryCheName()),
					getCheNameGkeyMap().get(testData.getCarryCheName()));

		}
	}

	@Override
	public void initEventCallBack() {
		MuleTestComponent testComponent = EventBusTestUtils.getTestComponent();
		for (AutoDbIntraBlockJobExecutionSaTestSuite move : _testMoves) {
			testComponent.addEventCallback(move);
		}
	}

	@Override
	public void performScenario(long inMaxTestCompletionTimeSecs) throws Exception {
		ExecutorService executorService = Executors.newFixedThreadPool(5);
		// At most five moves run at once. Moves still running when the limit expires are
		// cancelled, and the get loop below then throws for them or rethrows a move's own failure.
		List<Future<Object>> results = executorService.invokeAll(_testMoves, inMaxTestCompletionTimeSecs, TimeUnit.SECONDS);
		executorService.shutdown();
		for (Future<Object> obj : results) {
			obj.get(inMaxTestCompletionTimeSecs, TimeUnit.SECONDS);
		}
	}

	public static SteadyStateIntraBlockJobTestData getTestData(String inTestDataXml) {
		Document doc = XmlUtil.load(inTestDataXml);
		// The assert only runs when assertions are enabled; otherwise a failed load surfaces as a
		// NullPointerException on the next line.
		assert (doc != null);
		Element root = doc.getRootElement();
		return parse(root);
	}

	private static SteadyStateIntraBlockJobTestData parse(Element inElement) {
		// Expected layout: the root holds testData elements. Each has a che element with a
		// carryChe child, and an originBlock element whose text is the block and whose tz
		// attribute is its tz. It also has a units element holding unit entries, each with id,
		// origin/yard/pos and destination/yard/pos.
		List<Element> testData = inElement.getChildren("testData");
		assert (testData != null);
		List<AutoDbIntraBlockJobExecutionSaTestSuite> moves = new ArrayList<>();

		for (Element element : testData) {
			Element units = element.getChild("units");
			List<Element> unitList = units.getChildren("unit");

			// The che and originBlock elements come from the enclosing testData element, so every
			// unit in one element shares the same carry CHE and block. A missing child element at
			// any step throws NullPointerException.
			for (Element unit : unitList) {
				BasicIntraBlockJobTestData intraBlockTestData = new BasicIntraBlockJobTestData();

				intraBlockTestData.setUnitId(unit.getChildText("id"));

				Element che = element.getChild("che");
				intraBlockTestData.setCarryCheName(che.getChildText("carryChe"));

				Element block = element.getChild("originBlock");
				intraBlockTestData.setAscBlock(block.getValue());
				intraBlockTestData.setWsBlockTz(block.getAttributeValue("tz"));

				Element pos = unit.getChild("origin").getChild("yard").getChild("pos");
				// The pos text is stored as the yard position and its autodbPos attribute as the
				// ECS-format position, separately for origin and destination.
				intraBlockTestData.setOrigin(pos.getValue());
				intraBlockTestData.setOriginPositionEcsFormat(pos.getAttributeValue("autodbPos"));

				pos = unit.getChild("destination").getChild("yard").getChild("pos");
				intraBlockTestData.setDestination(pos.getValue());
				intraBlockTestData.setDestinationPositionEcsFormat(pos.getAttributeValue("autodbPos"));

				AutoDbIntraBlockJobExecutionSaTestSuite testMove = new AutoDbIntraBlockJobExecutionSaTestSuite(intraBlockTestData.getUnitId());
				testMove.setTestData(intraBlockTestData);
				moves.add(testMove);
			}
		}

		SteadyStateIntraBlockJobTestData data = new SteadyStateIntraBlockJobTestData();
		data.setIntraBlockMoves(moves);
		return data;
	}

	private List<AutoDbIntraBlockJobExecutionSaTestSuite> _testMoves = new ArrayList<>();

}
