/*
 * Builds and runs a steady-state scenario of intra-block moves, each one using a single carry CHE
 * within one ASC block. getTestData parses an XML document into one move per unit. The setup
 * methods then list the blocks and units, give each move its CHE gkey and register it for bus
 * events, and performScenario runs the moves in parallel within a time limit.
 */
package com.talbero.control.data;

import com.talbero.argo.util.XmlUtil;
import com.talbero.control.data.util.AscBlockData;
import com.talbero.control.integration.BasicIntraBlockJobExecutionSaTestSuite;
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
    @Override
    protected void synthesizeSteadyStateTestData() {

        for(BasicIntraBlockJobExecutionSaTestSuite testMove : _testMoves) {

            BasicIntraBlockJobTestData testData = testMove.getTestData();

            // Only the block with its carry CHE and the unit are recorded; no AGV entry is added
            // here.
            AscBlockData ascBlockData = new AscBlockData(testData.getAscBlock(),testData.getAscBlockTz(),null, testData.getCarryCheName());
            getAscBlocks().add(ascBlockData);
            getUnits().add(testData.getUnitId());
        }

    }

    void setIntraBlockMoves(List<BasicIntraBlockJobExecutionSaTestSuite> inMoves) {

        _testMoves.addAll(inMoves);
    }

    @Override
    public void initUnits() throws BizViolation {
        for (BasicIntraBlockJobExecutionSaTestSuite testMove : _testMoves) {
             BasicIntraBlockJobTestData testData = testMove.getTestData();
            // The carry CHE's gkey is passed for all three CHE parameters; it is null if the name
            // is not in the map.
            testData.initUnits(getCheNameGkeyMap().get(testData.getCarryCheName()), getCheNameGkeyMap().get(testData.getCarryCheName()),
            getCheNameGkeyMap().get(testData.getCarryCheName()));

        }
    }

    @Override
    public void initEventCallBack() {
        MuleTestComponent testComponent = EventBusTestUtils.getTestComponent();
        for(BasicIntraBlockJobExecutionSaTestSuite move : _testMoves) {
            testComponent.addEventCallback(move);
        }
    }

    @Override
    public void performScenario(long inMaxTestCompletionTimeSecs) throws Exception {
        // Runs at most 5 moves at a time. invokeAll returns once all have finished or the time is
        // up, cancelling the rest, so get serves only to rethrow a move's failure or cancellation.
        ExecutorService executorService = Executors.newFixedThreadPool(5);
        List<Future<Object>> results = executorService.invokeAll(_testMoves, inMaxTestCompletionTimeSecs, TimeUnit.SECONDS);
        // shutdown only stops the pool from taking new tasks; the returned futures can still be
        // read below.
        executorService.shutdown();
        for(Future<Object> obj : results) {
            obj.get(inMaxTestCompletionTimeSecs, TimeUnit.SECONDS);
        }
    }

    public static SteadyStateIntraBlockJobTestData getTestData(String inTestDataXml) {

        final Document doc = XmlUtil.load(inTestDataXml);
        // Checked only when JVM assertions are enabled.
        assert doc != null;
        Element root = doc.getRootElement();
        return parse(root);
    }

   private static SteadyStateIntraBlockJobTestData parse(Element inElement) {

       // Expects a root that holds testData elements, each with a units list of unit elements plus
       // che and originBlock children.
       final List<Element> testData = inElement.getChildren("testData");

       assert testData != null;
       List<BasicIntraBlockJobExecutionSaTestSuite> moves = new ArrayList<BasicIntraBlockJobExecutionSaTestSuite>();
       for (Element element : testData) {
           Element units = element.getChild("units");
           List<Element> unitList = units.getChildren("unit");
           // One move is built per unit, so a testData element with three units gives three moves
           // that share its carry CHE and block.
           for (Element unit : unitList) {

               BasicIntraBlockJobTestData intraBlockTestData = new BasicIntraBlockJobTestData();
               intraBlockTestData.setUnitId(unit.getChildText("id"));

               // The che and originBlock elements are read from the enclosing testData element,
               // not from the unit, so they are the same for all of its units.
               Element che = element.getChild("che");
               intraBlockTestData.setCarryCheName(che.getChildText("carryChe"));

               Element block = element.getChild("originBlock");
               // The block element's text is the block name and its tz attribute is the TZ name.
               intraBlockTestData.setAscBlock(block.getValue());
               intraBlockTestData.setAscBlockTz(block.getAttributeValue("tz"));

               // Origin and destination both follow the path to the yard, then pos; the element's
               // text is the position and its teamsPos attribute is the TEAMS position.
               Element pos = unit.getChild("origin").getChild("yard").getChild("pos");
               intraBlockTestData.setOrigin(pos.getValue());
               intraBlockTestData.setTeamsPosOrigin(pos.getAttributeValue("teamsPos"));

               pos = unit.getChild("destination").getChild("yard").getChild("pos");
               intraBlockTestData.setDestination(pos.getValue());
               intraBlockTestData.setTeamsPosDestination(pos.getAttributeValue("teamsPos"));

               BasicIntraBlockJobExecutionSaTestSuite testMove = new BasicIntraBlockJobExecutionSaTestSuite(intraBlockTestData.getUnitId());
               testMove.setTestData(intraBlockTestData);
               moves.add(testMove);

           }
       }

       // An empty testData list yields a scenario with no moves.
       SteadyStateIntraBlockJobTestData data = new SteadyStateIntraBlockJobTestData();
       data.setIntraBlockMoves(moves);
       return data;
   }


    private static final Logger     LOGGER = Logger.getLogger(SteadyStateIntraBlockJobTestData.class);
    private List<BasicIntraBlockJobExecutionSaTestSuite> _testMoves = new ArrayList<BasicIntraBlockJobExecutionSaTestSuite>();

}
