/*
 * Tests the survey weights calculator and the control manager's creation of an RTG sequencer
 * configuration from survey answers. All three tests use the same sample answers. The two
 * persistence tests share one resource name. Each of those first deletes any stored resource with
 * that name, then does its work inside a session.
 */
package com.talbero.control.business.rtg.survey;

import com.talbero.argo.business.api.IJsonResourceManager;
import com.talbero.argo.business.json.JsonResource;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.model.ControlManagerPea;
import com.talbero.control.portal.optimization.rtg.config.BasicRtgConfigStrategy;

import java.util.Map;
import java.util.Optional;

import org.apache.log4j.Level;
import org.junit.Assert;
import org.junit.Test;

public class RtgSurveyWeightsCalculatorSaTestSuite extends BaseN4Test {

  static final String NAME = "test1";
  /**
   * Most keys map to the text of one lettered answer option. rtg017 and rtg021 instead map item
   * labels to integer rankings.
   */
  static final String JSON_EXAMPLE = "{ \"rtg001\": \"a) I strongly prefer to prioritize C1 to maintain the existing WQ\", \"rtg002\": \"b) I prefer to handle C1 first based on the move kind ; prioritizing the urgent move should only happen for a few specific move kinds.\", \"rtg003\": \"d) Usually, the next move in the current preferred sequence (C2) should be handled first. The opposite would only happen for a few specific move kinds.\", \"rtg004\": \"d) I prefer to chose the closer crane (RTG2) to avoid inefficient crane movement (from RTG1)\", \"rtg005\": \"d) I prefer to prioritize an even work distribution between the cranes. This means that the cranes should handle 3 moves each: RTG1 will first handle C3 and then go grab C1 and C2. RTG2 will handle C4, C5 and C6.\", \"rtg006\": \"e) I strongly prefer to avoid a spreader change. Therefore, RTG2 should be chosen even if it means that the container will not be handle right away.\", \"rtg007\": \"d) I prefer to complete the move that is ready to be handled first (C2) to prevent the crane to be idle.\", \"rtg008\": \"d) I prefer to avoid a spreader change. Therefore, RTG1 should pick C1.\", \"rtg009\": \"a) I strongly prefer to prioritize C2 to avoid wasting time in the spreader change process.\", \"rtg010\": \"b) I prefer that the RTG goes to the left-hand side first (C4 and maybe C5/C6) to service internal moves in a First-Come-First Served basis.\", \"rtg011\": \"d) I prefer that the RTG goes to the left-hand side first (C1/C4) to handle road moves (C1 then C2) in a First Come-First Served order.\", \"rtg012\": \"b) I prefer that the RTG goes to the left-hand side first (C1/C4) to respect a First Come First Served logic with road trucks gate-in.\", \"rtg013\": \"e) I strongly prefer to prioritize the reefer move (C2) to plug it in as soon as possible\", \"rtg014\": \"c) I have no preference between C1 and C2\", \"rtg015\": \"d) I prefer to prioritize the urgent road move (C2) to serve road trucks in a timely manner\", \"rtg016\": \"a) I strongly prefer that the RTG goes left first (L5/D6) to perform load moves in work queue order.\", \"rtg017\": { \"Vessel Discharge\": 1, \"Vessel Load\": 2, \"Gate Receival\": 4, \"Yard Move (inbound)\": 3, \"Gate Delivery\": 4, \"Rail Load\": 4, \"Rail Discharge\": 5, \"Yard Move (intrastack)\": 5, \"Yard Move (outbound)\": 6 }, \"rtg018\": \"b) I prefer to prioritize C1 to avoid wasting time in repositioning RTG2.\", \"rtg019\": \"b) I prefer to prioritize RTG2 to avoid a long unladen drive from RTG1\", \"rtg020\": \"b) I prefer to prioritize C1 to avoid wasting time in repositioning RTG2.\", \"rtg021\": { \"Terminal Operations\": 1, \"Yard Crane Efficiency\": 3, \"Horizontal Transport Efficiency\": 4 } }";


  @Test
  public void testWeightsCalculator(){
    RtgSurveyWeightsCalculator calculator = new RtgSurveyWeightsCalculator();
    Map<String, Double> result = calculator.calculate(JSON_EXAMPLE);
    Assert.assertFalse(result.isEmpty());
  }

  public void cleanJsonResource(){
    session().openAndRun(()-> {
      IJsonResourceManager jsonResourceManager = (IJsonResourceManager) getRoasteryBean("jsonResourceManager");
      Optional<JsonResource<BasicRtgConfigStrategy>> optional = jsonResourceManager.findByName(BasicRtgConfigStrategy.class, NAME);
      if(optional.isPresent()){
        getHibernateApi().delete(optional.get());
      }
    });
  }

  @Test
  public void testCreateRtgSequencerConfigurationFromSurveyResult(){
    // Without this cleanup, a resource left by an earlier run would make creation return null and
    // the assertions fail.
    cleanJsonResource();

    session().openAndRun(()-> {
      IControlManager controlManager = (IControlManager) getRoasteryBean("controlManager");
      IJsonResourceManager jsonResourceManager = (IJsonResourceManager) getRoasteryBean("jsonResourceManager");
      Long gkey = controlManager.createRtgSequencerConfigurationFromSurveyResult(NAME, JSON_EXAMPLE);
      Assert.assertNotNull(gkey);
      JsonResource<BasicRtgConfigStrategy> jsonResource =
          (JsonResource<BasicRtgConfigStrategy>) jsonResourceManager.findByName(BasicRtgConfigStrategy.class, NAME).get();
      BasicRtgConfigStrategy strategy = jsonResource.getPojoSafe().get();
      RtgSurveyWeightsCalculator calculator = new RtgSurveyWeightsCalculator();
      // The expected weights are recomputed with the calculator from the same JSON. So the
      // assertion proves that the stored objective overrides equal the calculator's output
      // exactly.
      Map<String, Double> expectedWeights = calculator.calculate(JSON_EXAMPLE);
      Assert.assertEquals(expectedWeights, strategy.getObjectiveOverrides());
    });
  }

  @Test
  public void testStrategyAlreadyExisted(){
    cleanJsonResource();

    session().openAndRun(()-> {
      IControlManager controlManager = (IControlManager) getRoasteryBean("controlManager");
      IJsonResourceManager jsonResourceManager = (IJsonResourceManager) getRoasteryBean("jsonResourceManager");
      Long gkey1 = controlManager.createRtgSequencerConfigurationFromSurveyResult(NAME, JSON_EXAMPLE);

      Assert.assertNotNull(gkey1);
      // The expectation is registered before the second call, so the error message that call logs
      // is anticipated.
      _loggers.expect(ControlManagerPea.class)
              .withMessage(NAME + " already existed, can not create a new one", Level.ERROR);

      // Creating a second configuration with an existing name does not throw. It logs an error and
      // returns null.
      Long gkey2 = controlManager.createRtgSequencerConfigurationFromSurveyResult(NAME, JSON_EXAMPLE);
      Assert.assertNull(gkey2);
    });
  }
}
