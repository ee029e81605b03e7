/*
 * Tests the "controlManager" bean through IArgoControlManager. It covers three areas: the passive
 * RFID check for a stack block under different CHE and configuration setups, creating, updating
 * and deleting CHE zones along with the message key each failure reports, and an upgrade action
 * that fills in zone CHE names. Each test builds yard, CHE and config models, writes them through
 * the harness, and then runs calls and assertions inside a session. Failure-path tests open the
 * session with throwIfError(false) and keep the PersistenceTemplate, so errors land in its
 * MessageCollector instead of being thrown and can be checked afterwards. findCheZone is the
 * shared lookup of a zone by its CHE id.
 */
package com.talbero.control.business.model;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ArgoPropertyKeys;
import com.talbero.argo.business.api.IArgoControlManager;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.control.ArgoControlManagerPea;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.CheZone;
import com.talbero.argo.models.N4SetupModel;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.argo.testharness.config.ConfigModel;
import com.talbero.argo.upgrade.actions.ArgoUpgradeAction380029;
import com.talbero.control.ControlConfig;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.yard.business.atoms.YardBlockTypeEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.testharness.YardFixture;
import com.talbero.yard.testharness.YardModel;
import com.talbero.yard.testharness.YardModelFactory;
import com.talbero.yard.testharness.che.CheBuilder;
import com.talbero.yard.testharness.che.CheFixture;
import com.talbero.yard.testharness.che.CheModel;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Integration suite run by BaseN4Test; every test starts from the yard and CHE fixtures and adds
 * its own models on top.
 */
public class ArgoControlManagerPeaSaTestSuite extends BaseN4Test {
  /**
   * Gives the base test the fixtures for this suite: the yard fixture first, then the CHE fixture.
   */
  protected Collection<TestFixture> getFixtures() {
    return Arrays.asList(YardFixture.INSTANCE, CheFixture.INSTANCE);
  }

  /**
   * Runs before each test so that debug output from ArgoControlManagerPea appears in the logs of
   * every test in the suite.
   */
  @Before
  public void configureLogger() {
    _loggers.setLevel(ArgoControlManagerPea.class, Level.DEBUG);
  }

  /**
   * A null block must give false rather than an exception; no models are written because the call
   * never needs a block.
   */
  @Test
  public void testIsStackBlockUsingPassiveRfidWithNoStackBlock() {
    session().openAndRun(() -> {
          IArgoControlManager controlManager = (IArgoControlManager) getRoasteryBean("controlManager");
          assertFalse(controlManager.isStackBlockUsingPassiveRfid(null));
        }
    );
  }

  /**
   * The config already selects TRANSFER_ZONE, so the only missing condition is a CHE, which keeps
   * the result false.
   */
  @Test
  public void testIsStackBlockUsingPassiveRfidWithNoChe() {
    YardModel yardModel = YardModelFactory.twoTranstainerBlocks();
    ConfigModel configModel = new ConfigModel()
        .withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");

    harness().writeModels(configModel, yardModel);

    session().openAndRun(() -> {
          // requireNonNull fails at once if block A1 was not written, instead of passing null and
          // getting false from the null case for the wrong reason.
          StackBlock stackBlock = Objects.requireNonNull(StackBlock.findStackBlock("A1"));
          IArgoControlManager controlManager = (IArgoControlManager) getRoasteryBean("controlManager");
          assertFalse(controlManager.isStackBlockUsingPassiveRfid(stackBlock));
        }
    );
  }

  /**
   * The RTG covers every block and the TRANSFER_ZONE config is set; only the automated flag is
   * false, which must be enough for a false result.
   */
  @Test
  public void testIsStackBlockUsingPassiveRfidWithNotAutomatedChe() {
    YardModel yardModel = YardModelFactory.twoTranstainerBlocks();
    CheModel cheModel = new CheModel(yardModel);
    // The builder chain sets the automated property to false before coveringEveryBlock, so all
    // blocks, A1 included, are covered by a non-automated RTG.
    cheModel.createChe(CheKindEnum.RTG)
        .withProperty(CheBuilder.CHE_IS_AUTOMATED, false)
        .coveringEveryBlock();

    ConfigModel configModel = new ConfigModel()
        .withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");

    harness().writeModels(configModel, cheModel, yardModel);

    session().openAndRun(() -> {
          StackBlock stackBlock = Objects.requireNonNull(StackBlock.findStackBlock("A1"));
          IArgoControlManager controlManager = (IArgoControlManager) getRoasteryBean("controlManager");
          assertFalse(controlManager.isStackBlockUsingPassiveRfid(stackBlock));
        }
    );
  }

  /**
   * An ASC must not count, even with the TRANSFER_ZONE config present.
   */
  @Test
  public void testIsStackBlockUsingPassiveRfidWithAscCheKind() {
    YardModel yardModel = YardModelFactory.smallTranstainerBlock();
    CheModel cheModel = new CheModel(yardModel);
    cheModel.createChe(CheKindEnum.ASC);

    ConfigModel configModel = new ConfigModel()
        .withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");

    harness().writeModels(configModel, yardModel, cheModel);
    session().openAndRun(() -> {
          StackBlock stackBlock = StackBlock.findStackBlock("A");
          IArgoControlManager controlManager = (IArgoControlManager) Roastery.getBean("controlManager");
          assertFalse(controlManager.isStackBlockUsingPassiveRfid(stackBlock));
        }
    );
  }

  /**
   * Same RTG setup as the passing case, but the arrival config is TRANSFER_POINT, so the result
   * must be false.
   */
  @Test
  public void testIsStackBlockUsingPassiveRfidWithTzNotEnabled() {
    YardModel yardModel = YardModelFactory.smallTranstainerBlock();
    CheModel cheModel = new CheModel(yardModel);
    cheModel.createChe(CheKindEnum.RTG);

    ConfigModel configModel = new ConfigModel()
        .withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_POINT");

    harness().writeModels(configModel, yardModel, cheModel);

    session().openAndRun(() -> {
          StackBlock stackBlock = StackBlock.findStackBlock("A");
          IArgoControlManager controlManager = (IArgoControlManager) Roastery.getBean("controlManager");
          assertFalse(controlManager.isStackBlockUsingPassiveRfid(stackBlock));
        }
    );

  }

  /**
   * The only positive case: an RTG that covers block A, is marked automated, and has the
   * TRANSFER_ZONE config. The failing tests each drop one of these conditions.
   */
  @Test
  public void testIsStackBlockUsingPassiveRfidWithTzEnabled() {
    YardModel yardModel = YardModelFactory.smallTranstainerBlock();
    CheModel cheModel = new CheModel(yardModel);
    // The builder is kept so the CHE's gkey can be used inside the session to load the persisted
    // entity.
    CheBuilder cheBuilder = cheModel.createChe(CheKindEnum.RTG).coveringBlock("A");

    ConfigModel configModel = new ConfigModel()
        .withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");

    harness().writeModels(yardModel, cheModel, configModel);

    session().openAndRun(() -> {
          // The automated flag is set on the loaded entity in the same session, just before the
          // check, and the check must already see the change.
          Che.getChe(cheBuilder.getCheGkey()).setCheIsAutomated(true);

          StackBlock stackBlock = StackBlock.findStackBlock("A");
          IArgoControlManager controlManager = (IArgoControlManager) Roastery.getBean("controlManager");
          assertTrue(controlManager.isStackBlockUsingPassiveRfid(stackBlock));
        }
    );
  }

  /**
   * Creates a zone on block A and checks that each selection bound and its ordering counterpart
   * both receive the value that was passed in.
   */
  @Test
  public void testCreateCheZone() {
    YardModel yardModel = YardModelFactory.smallTranstainerBlock();
    CheModel cheModel = new CheModel(yardModel);
    CheBuilder craneBuilder = cheModel.createChe(CheKindEnum.RTG);

    harness().writeModels(yardModel, cheModel);

    session().openAndRun(() -> {
      IArgoControlManager argoControlManager = (IArgoControlManager) Roastery.getBean("controlManager");
      Che crane = Che.getChe(craneBuilder.getCheGkey());
      // Argument order is CHE gkey, block gkey, first row, last row, first column, last column, as
      // testUpdateCheZone shows by passing different values. Here rows 1..2 and columns 1..2.
      argoControlManager.createCheZone(crane.getCheGkey(), yardModel.findBlockByName("A").getBlockGkey(), 1l, 2l, 1l, 2l);

      // The zone is found by the CHE's id, so it only works while this CHE has exactly one zone.
      CheZone newZone = findCheZone(crane);
      assertEquals(crane.getCheId(), newZone.getChezoneCheId());
      assertEquals("A", newZone.getChezoneSelBlock());
      assertEquals(1, newZone.getChezoneSelFirstRow().longValue());
      assertEquals(1, newZone.getChezoneOrdFirstRow().longValue());
      assertEquals(2, newZone.getChezoneSelLastRow().longValue());
      assertEquals(2, newZone.getChezoneOrdLastRow().longValue());
      assertEquals(1, newZone.getChezoneSelFirstColumn().longValue());
      assertEquals(1, newZone.getChezoneOrdFirstColumn().longValue());
      assertEquals(2, newZone.getChezoneSelLastColumn().longValue());
      assertEquals(2, newZone.getChezoneOrdLastColumn().longValue());

    });
  }

  /**
   * Creates a zone on A1 with rows 1..2 and columns 3..4, then updates it to A2 with rows 3..4 and
   * columns 1..2. Swapping the values proves the update writes every bound.
   */
  @Test
  public void testUpdateCheZone() {
    YardModel yardModel = YardModelFactory.twoTranstainerBlocks();
    CheModel cheModel = new CheModel(yardModel);
    CheBuilder craneBuilder = cheModel.createChe(CheKindEnum.RTG);

    harness().writeModels(yardModel, cheModel);

    session().openAndRun(() -> {
      IArgoControlManager argoControlManager = (IArgoControlManager) Roastery.getBean("controlManager");
      Che crane = Che.getChe(craneBuilder.getCheGkey());
      argoControlManager.createCheZone(crane.getCheGkey(), yardModel.findBlockByName("A1").getBlockGkey(), 1l, 2l, 3l, 4l);
      CheZone newZone = findCheZone(crane);
      // The update takes the zone's gkey, not the CHE's, then the new block gkey and the four
      // bounds in the same order as create.
      argoControlManager.updateCheZone(newZone.getChezoneGkey(), yardModel.findBlockByName("A2").getBlockGkey(), 3l, 4l, 1l, 2l);

      // These assertions read the instance fetched before the update, so they rely on
      // updateCheZone changing that same entity within the session.
      assertEquals(crane.getCheId(), newZone.getChezoneCheId());
      assertEquals("A2", newZone.getChezoneSelBlock());
      assertEquals(3, newZone.getChezoneSelFirstRow().longValue());
      assertEquals(3, newZone.getChezoneOrdFirstRow().longValue());
      assertEquals(4, newZone.getChezoneSelLastRow().longValue());
      assertEquals(4, newZone.getChezoneOrdLastRow().longValue());
      assertEquals(1, newZone.getChezoneSelFirstColumn().longValue());
      assertEquals(1, newZone.getChezoneOrdFirstColumn().longValue());
      assertEquals(2, newZone.getChezoneSelLastColumn().longValue());
      assertEquals(2, newZone.getChezoneOrdLastColumn().longValue());

    });
  }

  /**
   * An ITV is not an allowed CHE kind for a zone, so create must report
   * DISALLOWED_CHE_TYPE_FOR_CHE_ZONE.
   */
  @Test
  public void testCreateCheZoneWrongType() {
    YardModel yardModel = YardModelFactory.smallTranstainerBlock();
    CheModel cheModel = new CheModel(yardModel);
    CheBuilder craneBuilder = cheModel.createChe(CheKindEnum.ITV);

    harness().writeModels(yardModel, cheModel);

    // throwIfError(false) makes errors raised in the runnable collect in the template's
    // MessageCollector, and pt is kept so the collector can be read after the run.
    PersistenceTemplate pt = session().throwIfError(false).open();
    pt.invokeRunnable(() -> {
        IArgoControlManager argoControlManager = (IArgoControlManager) Roastery.getBean("controlManager");
        argoControlManager.createCheZone(craneBuilder.getCheGkey(), yardModel.findBlockByName("A").getBlockGkey(), 1l, 2l, 1l, 2l);

        Che crane = Che.getChe(craneBuilder.getCheGkey());
        findCheZone(crane);
    });
    MessageCollector mc = pt.getMessageCollector();
    assertTrue(mc.hasError());
    assertTrue(mc.containsMessage(ArgoPropertyKeys.DISALLOWED_CHE_TYPE_FOR_CHE_ZONE));
  }

  /**
   * A first row of 9999 with a last row of 2 must be rejected as invalid dimensions.
   */
  @Test
  public void testCreateCheZoneBadDimensions() {
    YardModel yardModel = YardModelFactory.smallTranstainerBlock();
    CheModel cheModel = new CheModel(yardModel);
    CheBuilder craneBuilder = cheModel.createChe(CheKindEnum.RTG);

    harness().writeModels(yardModel, cheModel);

    PersistenceTemplate pt = session().throwIfError(false).open();
    pt.invokeRunnable(() -> {
      IArgoControlManager argoControlManager = (IArgoControlManager) Roastery.getBean("controlManager");
      // Only the first-row argument is out of line; the CHE, the block and the other bounds match
      // the successful create test.
      argoControlManager.createCheZone(craneBuilder.getCheGkey(), yardModel.findBlockByName("A").getBlockGkey(), 9999l, 2l, 1l, 2l);

    });
    MessageCollector mc = pt.getMessageCollector();
    assertTrue(mc.hasError());
    assertTrue(mc.containsMessage(ArgoPropertyKeys.CHE_ZONE_INVALID_DIMENSIONS));
  }

  /**
   * A real RTG exists, but create is given CHE gkey 9999, which the test expects not to match it,
   * giving CHE_ZONE_CHE_NOT_FOUND.
   */
  @Test
  public void testCreateCheZoneCheNotFound() {
    YardModel yardModel = YardModelFactory.smallTranstainerBlock();
    CheModel cheModel = new CheModel(yardModel);
    cheModel.createChe(CheKindEnum.RTG);

    harness().writeModels(yardModel, cheModel);

    PersistenceTemplate pt = session().throwIfError(false).open();
    pt.invokeRunnable(() -> {
      IArgoControlManager argoControlManager = (IArgoControlManager) Roastery.getBean("controlManager");
      argoControlManager.createCheZone(9999l, yardModel.findBlockByName("A").getBlockGkey(), 1l, 2l, 1l, 2l);

    });
    MessageCollector mc = pt.getMessageCollector();
    assertTrue(mc.hasError());
    assertTrue(mc.containsMessage(ArgoPropertyKeys.CHE_ZONE_CHE_NOT_FOUND));
  }

  /**
   * Update is given zone gkey 9999 while no zone has been created, so the zone lookup must fail
   * before the block or the bounds matter.
   */
  @Test
  public void testUpdateCheZoneNotFound() {
    YardModel yardModel = YardModelFactory.smallTranstainerBlock();
    CheModel cheModel = new CheModel(yardModel);
    cheModel.createChe(CheKindEnum.RTG);

    harness().writeModels(yardModel, cheModel);

    PersistenceTemplate pt = session().throwIfError(false).open();
    pt.invokeRunnable(() -> {
      IArgoControlManager argoControlManager = (IArgoControlManager) Roastery.getBean("controlManager");
      argoControlManager.updateCheZone(9999l, yardModel.findBlockByName("A").getBlockGkey(), 1l, 2l, 1l, 2l);
    });
    MessageCollector mc = pt.getMessageCollector();
    assertTrue(mc.hasError());
    assertTrue(mc.containsMessage(ArgoPropertyKeys.CHE_ZONE_ZONE_NOT_FOUND));
  }

  /**
   * The CHE is valid and the block gkey is 9999, so the failure must be the block lookup.
   */
  @Test
  public void testCreateCheZoneBlockNotFound() {
    YardModel yardModel = YardModelFactory.smallTranstainerBlock();
    CheModel cheModel = new CheModel(yardModel);
    CheBuilder craneBuilder = cheModel.createChe(CheKindEnum.RTG);

    harness().writeModels(yardModel, cheModel);

    PersistenceTemplate pt = session().throwIfError(false).open();
    pt.invokeRunnable(() -> {
      IArgoControlManager argoControlManager = (IArgoControlManager) Roastery.getBean("controlManager");
      argoControlManager.createCheZone(craneBuilder.getCheGkey(), 9999l, 1l, 2l, 1l, 2l);
    });
    MessageCollector mc = pt.getMessageCollector();
    assertTrue(mc.hasError());
    assertTrue(mc.containsMessage(ArgoPropertyKeys.CHE_ZONE_BLOCK_NOT_FOUND));
  }

  /**
   * The create must succeed first in the same runnable so that update has a real zone gkey; only
   * the block gkey of 9999 is wrong, giving CHE_ZONE_BLOCK_NOT_FOUND.
   */
  @Test
  public void testUpdateCheZoneBlockNotFound() {
    YardModel yardModel = YardModelFactory.smallTranstainerBlock();
    CheModel cheModel = new CheModel(yardModel);
    CheBuilder craneBuilder = cheModel.createChe(CheKindEnum.RTG);

    harness().writeModels(yardModel, cheModel);

    PersistenceTemplate pt = session().throwIfError(false).open();
    pt.invokeRunnable(() -> {
      IArgoControlManager argoControlManager = (IArgoControlManager) Roastery.getBean("controlManager");
      argoControlManager.createCheZone(craneBuilder.getCheGkey(), yardModel.findBlockByName("A").getBlockGkey(), 1l, 2l, 1l, 2l);
      Che crane = Che.getChe(craneBuilder.getCheGkey());
      CheZone newZone = findCheZone(crane);
      argoControlManager.updateCheZone(newZone.getChezoneGkey(), 9999l, 1l, 2l, 1l, 2l);
    });
    MessageCollector mc = pt.getMessageCollector();
    assertTrue(mc.hasError());
    assertTrue(mc.containsMessage(ArgoPropertyKeys.CHE_ZONE_BLOCK_NOT_FOUND));
  }

  /**
   * A zone may only be made on a grounded block, so the block is changed to BUFFER_HEAP before
   * create.
   */
  @Test
  public void testCreateCheZoneUngroundedBlock() {
    YardModel yardModel = YardModelFactory.smallTranstainerBlock().useUniqueBinCodeForThisTest();
    CheModel cheModel = new CheModel(yardModel);
    CheBuilder craneBuilder = cheModel.createChe(CheKindEnum.RTG);

    harness().writeModels(yardModel, cheModel);

    PersistenceTemplate pt = session().throwIfError(false).open();
    pt.invokeRunnable(() -> {
      IArgoControlManager argoControlManager = (IArgoControlManager) Roastery.getBean("controlManager");

      ((StackBlock) getEntity(StackBlock.class, yardModel.block("A").getBlockGkey())).updateAyblkBlockType(YardBlockTypeEnum.BUFFER_HEAP);
      // The block type was changed on the loaded entity earlier in this same session, so create
      // sees BUFFER_HEAP and must report CHE_ZONE_GROUNDED_BLOCK_ONLY.
      argoControlManager.createCheZone(craneBuilder.getCheGkey(), yardModel.block("A").getBlockGkey(), 1l, 2l, 3l, 4l);

    });
    MessageCollector mc = pt.getMessageCollector();
    assertTrue(mc.hasError());
    assertTrue(mc.containsMessage(ArgoPropertyKeys.CHE_ZONE_GROUNDED_BLOCK_ONLY));
  }

  /**
   * Creates and deletes a zone in one session, then checks in a second session that the deletion
   * persisted.
   */
  @Test
  public void testDeleteCheZone() {
    YardModel yardModel = YardModelFactory.smallTranstainerBlock();
    CheModel cheModel = new CheModel(yardModel);
    CheBuilder craneBuilder = cheModel.createChe(CheKindEnum.RTG);

    harness().writeModels(yardModel, cheModel);

    session().openAndRun(() -> {
      IArgoControlManager argoControlManager = (IArgoControlManager) getRoasteryBean("controlManager");
      Che crane = Che.getChe(craneBuilder.getCheGkey());
      argoControlManager.createCheZone(crane.getCheGkey(), yardModel.findBlockByName("A").getBlockGkey(), 1l, 2l, 1l, 2l);

      CheZone newZone = findCheZone(crane);

      // Guards the delete: without it, a failed create would make the later null check pass
      // trivially.
      assertNotNull(newZone);
      argoControlManager.deleteCheZone(newZone.getChezoneGkey());
    });

    // A new session reads the committed state, and findCheZone returns null once no zone matches
    // the CHE id.
    session().openAndRun(() -> {
      final Che crane = Che.getChe(craneBuilder.getCheGkey());
      assertNull(findCheZone(crane));
    });
  }

  /**
   * No models are written; zone gkey -1 cannot match, so delete must report
   * CHE_ZONE_ZONE_NOT_FOUND.
   */
  @Test
  public void testDeleteCheZoneNotFound() {
    PersistenceTemplate pt = session().throwIfError(false).open();
    pt.invokeRunnable(() -> {
        IArgoControlManager argoControlManager = (IArgoControlManager) Roastery.getBean("controlManager");
        argoControlManager.deleteCheZone(-1l);
    });
    MessageCollector mc = pt.getMessageCollector();
    assertTrue(mc.hasError());
    assertTrue(mc.containsMessage(ArgoPropertyKeys.CHE_ZONE_ZONE_NOT_FOUND));
  }

  /**
   * Two zones, on A1 and A2, are made for one CHE, so deleteAllZonesForChe has to remove more than
   * one.
   */
  @Test
  public void testDeleteZonesForChe() {
    YardModel yardModel = YardModelFactory.twoTranstainerBlocks();
    CheModel cheModel = new CheModel(yardModel);
    CheBuilder craneBuilder = cheModel.createChe(CheKindEnum.RTG);

    harness().writeModels(yardModel, cheModel);

    session().openAndRun(() -> {
      IArgoControlManager argoControlManager = (IArgoControlManager) getRoasteryBean("controlManager");
      Che crane = Che.getChe(craneBuilder.getCheGkey());
      argoControlManager.createCheZone(crane.getCheGkey(), yardModel.findBlockByName("A1").getBlockGkey(), 1l, 2l, 1l, 2l);
      argoControlManager.createCheZone(crane.getCheGkey(), yardModel.findBlockByName("A2").getBlockGkey(), 1l, 2l, 1l, 2l);
      // Checks that zones exist before the delete, so the empty result in the next session comes
      // from the delete.
      assertFalse(CheZone.queryAllCheZonesForChe(crane).isEmpty());

      argoControlManager.deleteAllZonesForChe(crane.getCheGkey());
    });

    session().openAndRun(() -> {
      Che crane = Che.getChe(craneBuilder.getCheGkey());
      assertTrue(CheZone.queryAllCheZonesForChe(crane).isEmpty());
    });
  }

  /**
   * CHE gkey -1 matches no CHE, so deleting all its zones must report CHE_ZONE_CHE_NOT_FOUND
   * rather than doing nothing.
   */
  @Test
  public void testDeleteZonesForCheNotFound() {
    PersistenceTemplate pt = session().throwIfError(false).open();
    pt.invokeRunnable(() -> {
      IArgoControlManager argoControlManager = (IArgoControlManager) Roastery.getBean("controlManager");
      argoControlManager.deleteAllZonesForChe(-1l);
    });
    MessageCollector mc = pt.getMessageCollector();
    assertTrue(mc.hasError());
    assertTrue(mc.containsMessage(ArgoPropertyKeys.CHE_ZONE_CHE_NOT_FOUND));
  }

  /**
   * The flow runs in order: session one creates a zone, session two clears its CHE name, the
   * upgrade action runs, and session three checks that the name now equals the CHE's short name.
   */
  @Test
  public void testArgoUpgradeAction380029() {
    // One-element arrays carry keys out of one lambda and into later ones, since a lambda cannot
    // assign a local variable.
    Serializable[] cheZoneGkey = new Serializable[1];
    Serializable[] cheGkey = new Serializable[1];

    YardModel yardModel = YardModelFactory.smallTranstainerBlock();
    CheModel cheModel = new CheModel(yardModel);
    CheBuilder craneBuilder = cheModel.createChe(CheKindEnum.RTG);

    harness().writeModels(yardModel, cheModel);

    // Setup errors are thrown here instead of collected, so a failed create stops the test before
    // the upgrade runs.
    PersistenceTemplate pt = session().throwIfError(true).open();
    pt.invokeRunnable(() -> {
      IArgoControlManager argoControlManager = (IArgoControlManager) Roastery.getBean("controlManager");
      argoControlManager.createCheZone(craneBuilder.getCheGkey(), yardModel.findBlockByName("A").getBlockGkey(), 1l, 2l, 1l, 2l);

      Che crane = Che.getChe(craneBuilder.getCheGkey());
      // The primary key is stored rather than the entity, because each later session must load its
      // own copy.
      cheGkey[0] =  (Serializable) crane.getPrimaryKey();
    });

    pt = session().throwIfError(true).open();
    pt.invokeRunnable(() -> {
      Che crane = Che.hydrate(cheGkey[0]);
      CheZone newZone = findCheZone(crane);
      // Only the CHE id is kept and the name is cleared, leaving a zone in the state the upgrade
      // action is expected to repair.
      newZone.setChezoneCheId(crane.getCheId());
      newZone.setChezoneCheName(null);
      cheZoneGkey[0] = (Serializable) newZone.getPrimaryKey();
    });

    // upgradeTask runs outside any test session and returns its own MessageCollector, which must
    // hold no errors.
    ArgoUpgradeAction380029 action = new ArgoUpgradeAction380029();
    MessageCollector mc = action.upgradeTask();
    assertFalse(mc.hasError());

    pt = session().throwIfError(true).open();
    pt.invokeRunnable(() -> {
      // The zone is reloaded by primary key in a new session, so the assertion sees what the
      // upgrade stored.
      CheZone cheZone = (CheZone)HibernateApi.getInstance().get(CheZone.class, cheZoneGkey[0]);
      Che che = Che.hydrate(cheGkey[0]);

      assertEquals(che.getCheShortName(), cheZone.getChezoneCheName());
    });
  }

  /**
   * Queries CheZone rows whose CHEZONE_CHE_ID equals the CHE's id and returns the unique match, or
   * null when there is none, as testDeleteCheZone relies on.
   */
  private CheZone findCheZone(Che inChe) {
    DomainQuery dq = QueryUtils.createDomainQuery("CheZone")
        .addDqPredicate(PredicateFactory.eq(ArgoField.CHEZONE_CHE_ID, inChe.getCheId()));
    return (CheZone) HibernateApi.getInstance().getUniqueEntityByDomainQuery(dq);
  }

  private static final Logger LOGGER = Logger.getLogger(ArgoControlManagerPeaSaTestSuite.class);
}
