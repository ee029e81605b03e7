/*
 * Checks, against the yard 1111 test data, that collectCheNames and collectCheListForTls agree for
 * adapter tls1 and kinds ASC and ASH. Both results must be non-empty and the same size, must leave
 * out a deleted CHE, and must give each name its own payload copy that carries the adapter id.
 */
package com.talbero.control.eci.tls;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BasicIntraBlockJobTestData;
import com.talbero.control.esb.tls.TlsEventBusMessageGeneratorTestBase;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class CheStatusRequestComponentSaTestSuite extends TlsEventBusMessageGeneratorTestBase {

  public CheStatusRequestComponentSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
  }


  public void testCollectTlsCheNames() throws BizViolation {
    startHibernateAtYard1111();
    BasicIntraBlockJobTestData data = BasicIntraBlockJobTestData.getTestData();
    data.reset();

    String obsoleteCheName = "OBS1";
    // Creates a CHE named OBS1 and deletes it, so the test can check that this name is left out.
    Che obsoleteChe = ControlTestUtils.initAhtChe("OBS1", CheKindEnum.ASH);
    HibernateApi.getInstance().delete(obsoleteChe);

    // The session ends before the component runs, and collectCheNames then runs its own
    // transaction through PersistenceTemplate.
    endHibernate();

    CheStatusRequestComponent component = new CheStatusRequestComponent();
    String[] cheKindList = {"ASC", "ASH"};
    List<String> ches = CheStatusRequestComponent.collectCheNames("tls1", cheKindList);
    Map<String, Object> map = new HashMap<String, Object>();
    map.put("eciAdapterId", "tls1");
    // Passing the kinds as a String[] takes the array branch rather than the comma split.
    map.put("cheKinds", cheKindList);
    List<Map> list = component.collectCheListForTls(map);

    assertNotNull("Expecting ches not null", ches);
    assertFalse("Expecting ches not empty", ches.isEmpty());
    assertNotNull("Expecting list not null", list);
    assertFalse("Expecting list not empty", list.isEmpty());
    // Equal sizes show one payload copy per name.
    assertEquals("Expecting n entries", ches.size(), list.size());
    assertTrue("Not expecting che to be present", !ches.contains("OBS1"));
    for (String cheName : ches) {
      boolean found = false;
      for (Map entry : list) {
        // Every entry scanned up to the match must carry the adapter id from the input payload.
        assertEquals("Expecting eci adapter", "tls1", entry.get("eciAdapterId"));
        if (entry.get("cheName").equals(cheName)) {
          found = true;
          break;
        }
      }
      assertTrue("Didn't find matching cheName in resulting message output", found);
    }
    LOGGER.info("Test produced cheNames, map in list = " + list);

  }

  private static final Logger LOGGER = Logger.getLogger(CheStatusRequestComponentSaTestSuite.class);
}
