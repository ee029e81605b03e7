package com.talbero.control.business.qc.craneinventory;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.XpsField;
import com.talbero.argo.business.api.EcEventTypeConsts;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.model.XpeUser;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilderFactory;
import com.talbero.control.business.qc.CsoPosition;
import com.talbero.control.business.qc.QuayCraneMixin;
import com.talbero.control.eci.EciPosition;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.Tuple;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.block.AbstractBlock;
import com.talbero.spatial.business.model.block.BinModelHelper;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.api.ICraneInventoryManager;
import com.talbero.yard.business.atoms.CraneSlotTypeEnum;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;
import com.talbero.yard.business.model.CraneSlotOccupant;
import com.talbero.yard.business.model.CraneSlotOccupantHbr;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.testharness.che.CheBuilder;

import java.time.Instant;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * This class contains integration tests for {@link ICraneInventoryManager} that depend on business services running
 * in the Roastery.
 */
public class CraneInventoryManagerSaTestSuite extends BaseCraneInventoryTest implements QuayCraneMixin {

  /**
   * Runs before every test and saves an XpeUser in its own session, so the row exists before any
   * test passes _xpeUserName to updateForUfvPos.
   */
  @Before
  public void createXpeUser() {
    harness().session().openAndRun(() -> {
      XpeUser xpeUser = new XpeUser();
      xpeUser.setUserPkey(_xpeUserPkey);
      xpeUser.setUserName(_xpeUserName);
      xpeUser.setUserYard(ContextHelper.getThreadYard());
      HibernateApi.getInstance().save(xpeUser);
    });
  }

  @After
  public void deleteXpeUser() {
    harness().session().openAndRun(() -> {
      DomainQuery domainQuery = QueryUtils.createDomainQuery("XpeUser")
          .addDqPredicate(PredicateFactory.eq(XpsField.USER_PKEY, _xpeUserPkey));
      HibernateApi.getInstance().deleteByDomainQuery(domainQuery);
    });
  }

  /**
   * Test CraneInventoryManager.updateForEcEvent() on a CMPL event for a straddle's chejob_complete that has a
   * unit to QCLANE
   *
   * @throws Exception
   */
  @Test
  public void testUpdateForEcEventCheJobCompleteSingleToQclane() throws Exception {
    QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolley();

    // create a straddle and a load move
    CheBuilder straddleBuilder = builder.getCheModel().createStraddle();
    QuayCraneInventoryModelBuilder.QcMoveBuilder moveBuilder = builder.createLoadMove();
    harness().writeModel(builder);

    // identify the backreach slot
    String backreachOpsPosId = session().openAndGet(() -> getCraneInventoryManager()
        .findByPowAndSlotType(builder.getPowGkey(), CraneSlotTypeEnum.Backreach)
        .stream()
        .map(CraneSlotOccupantHbr::getCsoOperationalPosId)
        .filter(opPosId -> opPosId.endsWith(".C"))  // backreach C
        .findFirst()
        .get());

    // The ops pos id was read from the crane slot before the event is created. The assertion below
    // checks against that same id, not one computed after the event.
    Long ecEventGkey =
        session().openAndGet(() -> {
          Che straddle = getHibernateApi().get(Che.class, straddleBuilder.getCheGkey());
          LocPosition pos = new LocPosition();
          pos.setPosOperationalPosId(backreachOpsPosId);

          // Only the che, the unit id, the position, the CHE job complete type and the last flag
          // are set. The unit id goes in the fourth argument and the position in the twelfth.
          EcEvent ecEvent = EcEvent.create(
              "CMPL",
              null,
              straddle,
              moveBuilder.getUnitId(),
              null,
              null,
              null,
              null,
              null,
              null,
              null,
              pos,
              EcEventTypeConsts.ECEVENT_TYPE_CHE_JOB_COMPLETE,
              null,
              true
          );
          // Only the gkey leaves the session. updateForEcEvent takes a gkey and runs in a later
          // session that loads the event again.
          return ecEvent.getEceventGkey();
        });

    // INVOKE!
    session().openAndRun(() -> getCraneInventoryManager().updateForEcEvent(ecEventGkey));

    // the backreach slot is now occupied, and uses the ops pos id from before the INVOKE event (remember,
    // the ops pos id we use is read from CRANESLOT)
    assertOpsPosIdIsOccupied(backreachOpsPosId, null, moveBuilder.getUnitId(), null);
  }

  /**
   * Test CraneInventoryManager.updateForEcEvent() on a CMPL event for a straddle's chejob_complete that has two
   * units to QCLANE, in which the ops pos id location does not point at a specific crane slot.
   *
   * @throws Exception
   */
  @Test
  public void testUpdateForEcEventCheJobCompleteTwinToQclane() throws Exception {
    QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolley();

    // create a straddle and two twinned load moves
    CheBuilder straddleBuilder = builder.getCheModel().createStraddle();
    QuayCraneInventoryModelBuilder.QcMoveBuilder move1Builder = builder.createLoadMoveLength20().withSlotOnVessel("030201");
    QuayCraneInventoryModelBuilder.QcMoveBuilder move2Builder = builder.createLoadMoveLength20().withSlotOnVessel("010201");
    // Both 20ft moves have distinct vessel slots and are twinned, so one event carries both units.
    move1Builder.twinWith(move2Builder);
    harness().writeModel(builder);

    // identify backreach slots
    String backReachUnknownOpsPosId = session().openAndGet(() ->
        getCraneInventoryManager().findByPowAndSlotType(builder.getPowGkey(), CraneSlotTypeEnum.Backreach)
            .stream()
            .map(CraneSlotOccupantHbr::getCsoOperationalPosId)
            .filter(opPosId -> !(opPosId.endsWith(".C") || opPosId.endsWith(".H") || opPosId.endsWith(".L")))
            .findFirst()
            .get() + ".U"
    );

    Long ecEventGkey =
        session().openAndGet(() -> {
          Che straddle = getHibernateApi().get(Che.class, straddleBuilder.getCheGkey());
          LocPosition pos = new LocPosition();
          // The id is a backreach id that does not end in C, H or L, with ".U" added, so it names
          // no single slot. If every backreach id ends in C, H or L, the .get() above throws
          // NoSuchElementException.
          pos.setPosOperationalPosId(backReachUnknownOpsPosId);
          // Comma-joined in move1, move2 order. The assertions expect move1 on the first twin slot
          // and move2 on the second, so swapping this order swaps the expected slots.
          String twinMoveUnitIds = move1Builder.getUnitId() + "," + move2Builder.getUnitId();

          EcEvent ecEvent = EcEvent.create(
              "CMPL",
              null,
              straddle,
              twinMoveUnitIds,
              null,
              null,
              null,
              null,
              null,
              null,
              null,
              pos,
              EcEventTypeConsts.ECEVENT_TYPE_CHE_JOB_COMPLETE,
              null,
              true
          );
          return ecEvent.getEceventGkey();
        });

    // INVOKE!!!
    session().openAndRun(() -> getCraneInventoryManager().updateForEcEvent(ecEventGkey));

    // the two units are not marker specific and should be on the twin backreach slots
    Tuple<CsoPosition, CsoPosition> twinSlots = getTwinBackreachSlots(builder.getPowGkey());
    // The two units go to the twin backreach slots, not to any slot named by the ".U" id.
    assertOpsPosIdIsOccupied(twinSlots.getFirst().getPosition(), null, move1Builder.getUnitId(), null);
    assertOpsPosIdIsOccupied(twinSlots.getSecond().getPosition(), null, move2Builder.getUnitId(), null);
  }

  /**
   * Test CraneInventoryManager.updateForEcEvent() on an LTRW event: a unit on a backreach lane is removed from
   * Crane Inventory.
   *
   * @throws Exception
   */
  @Test
  public void testUpdateForEcEventLadenToRow() throws Exception {
    QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolley();

    // create a discharge move on that POW and put the unit on a backreach CraneSlot, so that we have something to update
    CheBuilder straddleBuilder = builder.getCheModel().createStraddle();
    QuayCraneInventoryModelBuilder.QcMoveBuilder moveBuilder = builder.createDischargeMove();
    harness().writeModel(builder);

    // Only the unit id is seeded, with a null ufv gkey and ref. The LTRW event below can only
    // match the slot by unit id.
    session().openAndRun(() -> {
      CsoPosition backreachPos = getFirstSlotOfType(builder.getPowGkey(), CraneSlotTypeEnum.Backreach);
      getCraneInventoryManager()
          .findByOpsPosId(backreachPos.getPosition())
          .updateOccupant(null, moveBuilder.getUnitId(), null);
    });

    Long ecEventGkey =
        session().openAndGet(() -> {
          Che straddle = getHibernateApi().get(Che.class, straddleBuilder.getCheGkey());
          // LTRW carries no position and no event type. Removal has to be driven by the unit id
          // alone.
          EcEvent ecEvent = EcEvent.create(
              "LTRW",
              null,
              straddle,
              moveBuilder.getUnitId(),
              null,
              null,
              null,
              null,
              null,
              null,
              null,
              null,
              null,
              true
          );
          // The event is created and committed here, then processed in a separate session below.
          return ecEvent.getEceventGkey();
        });

    // INVOKE!!!
    session().openAndRun(() -> getCraneInventoryManager().updateForEcEvent(ecEventGkey));

    // assert that the LTRW event was processed properly
    session().openAndRun(() -> assertNull(
        "Unit should be removed from Crane Inventory",
        getCraneInventoryManager().findByUnitId(moveBuilder.getUnitId())));
  }
  
  /**
   * Test CraneInventoryManager.updateForEcEvent() with a twin straddle transaction (LTTR): the two units on the
   * twin backreach slots are removed from Crane Inventory.
   * 
   * @throws Exception
   */
  @Test
  public void testUpdateForEcEventLadenTwinToRow() throws Exception {
    QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolley();

    // prepare the straddle & 2 discharge moves
    CheBuilder straddleBuilder = builder.getCheModel().createStraddle();
    QuayCraneInventoryModelBuilder.QcMoveBuilder move1Builder = builder.createDischargeMove();
    QuayCraneInventoryModelBuilder.QcMoveBuilder move2Builder = builder.createDischargeMove();
    harness().writeModel(builder);

    // put both units on the twin backreach slots so that we have something to update
    session().openAndRun(() -> {
      // The twin slots are looked up from the same helper the assertions use in the twin CMPL
      // test.
      Tuple<CsoPosition, CsoPosition> twinSlots = getTwinBackreachSlots(builder.getPowGkey());
      getCraneInventoryManager()
          .findByOpsPosId(twinSlots.getFirst().getPosition())
          .updateOccupant(null, move1Builder.getUnitId(), null);
      getCraneInventoryManager()
          .findByOpsPosId(twinSlots.getSecond().getPosition())
          .updateOccupant(null, move2Builder.getUnitId(), null);
    });

    Long ecEventGkey =
        session().openAndGet(() -> {
          Che straddle = getHibernateApi().get(Che.class, straddleBuilder.getCheGkey());
          // The same comma-joined form as the twin CMPL event: first unit, then second.
          String compoundUnitId = move1Builder.getUnitId() + "," + move2Builder.getUnitId();
          EcEvent ecEvent = EcEvent.create(
              "LTTR",
              null,
              straddle,
              compoundUnitId,
              null,
              null,
              null,
              null,
              null,
              null,
              null,
              null,
              null,
              true
          );
          return ecEvent.getEceventGkey();
        });

    // INVOKE!!!
    session().openAndRun(() -> getCraneInventoryManager().updateForEcEvent(ecEventGkey));

    // assert that both the units in the move are removed from Crane Inventory
    session().openAndRun(() -> {
      // Both units must be gone after one LTTR event, not just the first one listed.
      assertNull(
          "Unit1 should be removed from Crane Inventory",
          getCraneInventoryManager().findByUnitId(move1Builder.getUnitId()));
      assertNull(
          "Unit2 should be removed from Crane Inventory",
          getCraneInventoryManager().findByUnitId(move2Builder.getUnitId()));
    });
  }

  /**
   * Test: a unit is on a platform slot and its last known position is then bumped to a trolley CraneSlot location.
   * The platform slot should keep the unit after updateForUfvPos().
   *
   * @throws Exception
   */
  @Test
  public void testUfvPositionBumpToTrolleyAfterLiftFromPlatform() throws Exception {

    // The dual trolley builder is used here because this test needs a platform slot and a
    // PortalTrolley slot.
    QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithDualTrolley();

    QuayCraneInventoryModelBuilder.QcMoveBuilder moveBuilder = builder.createDischargeMove();
    harness().writeModel(builder);

    // put the unit on the first Platform CraneSlot identified
    String platformOpsPosId = updateFirstSlotOfType(builder.getPowGkey(), CraneSlotTypeEnum.Platform, null, moveBuilder.getUnitId(), moveBuilder.getUnitRef());

    // update ufv last known position to a Trolley
    harness().session().openAndRun(() -> {
      CraneSlotOccupant platformCraneSlot = getCraneInventoryManager().findByOpsPosId(platformOpsPosId);
      // first we need the crane slot's bin for the platform's position
      AbstractBin platformBin = Roastery.getHibernateApi().get(AbstractBin.class, platformCraneSlot.getCsoPositionBin());
      AbstractBlock platformBlock = BinModelHelper.getBlockFromModelBin(platformBin);
      // then grab the first portal trolley slot of the same POW
      List<CraneSlotOccupant> mainTrolleys = getCraneInventoryManager().findByPowAndSlotType(builder.getPowGkey(), CraneSlotTypeEnum.PortalTrolley);
      // get(0) throws IndexOutOfBoundsException if the POW has no PortalTrolley slot.
      CraneSlotOccupant mainTrolley = mainTrolleys.get(0);

      // create the updated yard position on the platform's block
      LocPosition pos = LocPosition.createYardPosition(
          ContextHelper.getThreadYard(),
          platformBlock,
          "",
          EquipBasicLengthEnum.BASIC40,
          Long.valueOf(1)
      );
      // and the position uses the ops pos id of the trolley slot we found above
      pos.setPosOperationalPosId(mainTrolley.getCsoOperationalPosId());

      // Hydrated by gkey because the builder's ufv object does not belong to this session.
      UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(moveBuilder.getUfv().getUfvGkey());
      ufv.updateLastKnownPosition(pos, Date.from(Instant.now()));
    });

    // INVOKE!!!
    harness().session().openAndRun(() -> getCraneInventoryManager().updateForUfvPos(moveBuilder.getUfv().getUfvGkey(), ""));

    // the platform ops pos id should still have the unit mapped to it
    assertOpsPosIdIsOccupied(platformOpsPosId, null, moveBuilder.getUnitId(), moveBuilder.getUnitRef());
  }

  /**
   * Test {@link ICraneInventoryManager#updateForUfvPos(Long, String)} for a ufv whose last known position is updated
   * to an apron position that has an apron crane slot holding the unit: the ufv gkey should be filled on that slot.
   *
   * @throws Exception
   */
  @Test
  public void testUfvLastKnownPositionUpdateToApron() throws Exception {

    QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolley();
    QuayCraneInventoryModelBuilder.QcMoveBuilder moveBuilder = builder.createDischargeMove();
    harness().writeModel(builder);

    // create an apron CSO holding the unit id and ref but no ufv gkey, and move the ufv to the apron position
    String apronPosId = harness().session()
        .openAndGet(() -> {
          // The APRN logical block must exist before getLocPosForLogicalBlock is called below.
          YardTestUtils.findOrCreateLogicalBlock("APRN", YardBlockPurposeEnum.APRN);

          LocPosition pos = ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.APRN);
          EciPosition eciPos = new EciPosition(ContextHelper.getThreadUserContext(), pos);
          // The slot's ops pos id is formatted from the same LocPosition the ufv is moved to, so
          // the id and the position agree.
          String apronOPosId = eciPos.getFormattedPosition();

          CraneSlotOccupant apron = new CraneSlotOccupant(
              apronOPosId,
              ContextHelper.getThreadYard(),
              builder.getPowGkey(),
              CraneSlotTypeEnum.Apron,
              null);
          // The bin gkey is set so the slot can be found from the position's bin.
          apron.updatePosBinGkey(pos.getPosBin().getAbnGkey());
          // The ufv gkey is left null on purpose. The assertion after the invoke expects
          // updateForUfvPos to fill it in.
          apron.updateOccupant(null, moveBuilder.getUnitId(), moveBuilder.getUnitRef());

          HibernateApi.getInstance().save(apron);
          UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(moveBuilder.getUfv().getUfvGkey());
          // The ufv is moved in the same session that saves the apron slot, so both are committed
          // before the invoke.
          ufv.updateLastKnownPosition(pos, Date.from(Instant.now()));

          return apronOPosId;
        });

    // INVOKE!!!
    harness().session().openAndRun(() -> getCraneInventoryManager().updateForUfvPos(moveBuilder.getUfv().getUfvGkey(), ""));
    // The ufv gkey now appears next to the unit id and ref that were seeded.
    assertOpsPosIdIsOccupied(apronPosId, moveBuilder.getUfv().getUfvGkey(), moveBuilder.getUnitId(), moveBuilder.getUnitRef());
  }

  /**
   * Test {@link ICraneInventoryManager#updateForEcEvent(Long)} for a QC putting a unit to the apron (QCPL), and then
   * fetching it back from the apron (QCFL).
   *
   * @throws Exception
   */
  @Test
  public void testQcPutToApron() throws Exception {
    QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolley();

    // construct test data
    QuayCraneInventoryModelBuilder.QcMoveBuilder moveBuilder = builder.createDischargeMove();
    harness().writeModel(builder);

    // ACTION 1:
    // put the unit on the main trolley first
    String mainTrolleySloPosId = updateFirstSlotOfType(builder.getPowGkey(), CraneSlotTypeEnum.MainTrolley, null, null, moveBuilder.getUnitRef());

    // next, roll the QCPL event to the apron position
    Long qcPutEventGkey =
        harness().session().openAndGet(() -> {
          CraneSlotOccupant mainTrolleySlot = getCraneInventoryManager().findByOpsPosId(mainTrolleySloPosId);
          // Precondition: the ref is on the main trolley before the put. Without this, an apron
          // result could come from an earlier state.
          Assert.assertNotNull(mainTrolleySlot);
          assertEquals(
              moveBuilder.getUnitRef() + " should appear on " + mainTrolleySloPosId,
              moveBuilder.getUnitRef(),
              mainTrolleySlot.getCsoUnitReference());

          // Called again because the apron block is needed in this test as well. The call finds
          // the block or creates it.
          YardTestUtils.findOrCreateLogicalBlock("APRN", YardBlockPurposeEnum.APRN);

          Che qc = Che.findByGkey(builder.getQcGKey());

          LocPosition pos = ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.APRN);
          EciPosition eciPos = new EciPosition(ContextHelper.getThreadUserContext(), pos);
          // Unlike the apron ufv test, the ops pos id is set on the position itself.
          pos.setPosOperationalPosId(eciPos.getFormattedPosition());

          // QCPL with no unit id. The unit ref goes in the tenth argument.
          EcEvent ecEvent = EcEvent.create(
              "QCPL",
              null,
              qc,
              null,
              null,
              null,
              null,
              null,
              null,
              moveBuilder.getUnitRef(),
              null,
              pos,
              null,
              true
          );
          return ecEvent.getEceventGkey();
        });

    // ***INVOKE!!***
    harness().session().openAndRun(() -> getCraneInventoryManager().updateForEcEvent(qcPutEventGkey));

    // verify that the unit was sent to apron:
    harness().session()
        .openAndRun(() -> {
          // Looked up by ref because the apron slot is made by the event, so its ops pos id is not
          // known in advance.
          CraneSlotOccupant apronCso = getCraneInventoryManager().findByUnitRef(moveBuilder.getUnitRef());
          assertCraneSlotIsOccupied(apronCso, null, null, moveBuilder.getUnitRef());
          // The ref must sit on an Apron slot, not just on any slot.
          Assert.assertEquals("CraneSlotTypeEnum should be Apron", CraneSlotTypeEnum.Apron, apronCso.getCsoSlotType());
        });

    // ACTION 2:
    // QCFL
    Long qcFetchEventGkey =
        harness().session().openAndGet(() -> {
          Che qc = Che.findByGkey(builder.getQcGKey());

          LocPosition pos = ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.APRN);
          EciPosition eciPos = new EciPosition(ContextHelper.getThreadUserContext(), pos);
          pos.setPosOperationalPosId(eciPos.getFormattedPosition());

          // QCFL from the same apron position the unit was put to.
          EcEvent ecEvent = EcEvent.create(
              "QCFL",
              null,
              qc,
              null,
              null,
              null,
              null,
              null,
              null,
              moveBuilder.getUnitRef(),
              null,
              pos,
              null,
              true
          );
          return ecEvent.getEceventGkey();
        });

    // ***INVOKE!!***
    harness().session().openAndRun(() -> getCraneInventoryManager().updateForEcEvent(qcFetchEventGkey));

    harness().session()
        .openAndRun(() -> {
          List<CraneSlotOccupant> apronSlots = getCraneInventoryManager()
              .findByPowAndSlotType(builder.getPowGkey(), CraneSlotTypeEnum.Apron);
          // After the fetch, the POW must have no Apron slot records at all. An emptied apron slot
          // would also fail this check.
          assertTrue("No apron CraneSlotOccupant records should exist", apronSlots.isEmpty());
        });
  }

  /**
   * Test {@link ICraneInventoryManager#updateForUfvPos(Long, String)} for a 40ft and a 20ft unit whose last known
   * positions point at the same platform bin: the 40ft unit should resolve to the center platform slot and the 20ft
   * unit to a non-center platform slot of that bin.
   *
   * @throws Exception
   */
  @Test
  public void test20ftAnd40ftUnitsWithSameBinResolveToDistinctPlatforms() throws Exception {

    // The dual trolley builder supplies the "LS" and "WS" platform slots used by this test and the
    // bollard tests below.
    QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithDualTrolley();

    // construct test data
    QuayCraneInventoryModelBuilder.QcMoveBuilder move40Builder = builder.createDischargeMove(); // 40 ft
    QuayCraneInventoryModelBuilder.QcMoveBuilder move20Builder = builder.createDischargeMoveLength20(); // 20 ft

    harness().writeModel(builder);

    // the bin of the center "LS" platform slot
    Long bannermanPlatformBinGkey = harness().session().openAndGet(() -> {
      List<CraneSlotOccupant> platformCraneSlots =
          getCraneInventoryManager().findByPowAndSlotType(builder.getPowGkey(), CraneSlotTypeEnum.Platform);
      // The first platform slot whose id contains "LS" and ends in "C". orElse(null) lets the
      // assert below fail with a message instead of throwing.
      return platformCraneSlots
          .stream()
          .filter(occ -> occ.getCsoOperationalPosId().contains("LS"))
          .filter(occ -> occ.getCsoOperationalPosId().endsWith("C"))
          .map(CraneSlotOccupantHbr::getCsoPositionBin)
          .findFirst()
          .orElse(null);
    });
    assertNotNull("Platform bin gkey should not be null", bannermanPlatformBinGkey);

    // set the position for each UFV to the same platform bin with a differing length type
    harness().session().openAndRun(() -> {
      AbstractBin bannermanPlatformBin = Roastery.getHibernateApi().get(AbstractBin.class, bannermanPlatformBinGkey);

      // create a pos with null ops pos id, but the point is to test for container length and bin
      LocPosition posFor40ft = LocPosition.createYardPosition(
          ContextHelper.getThreadYard(),
          bannermanPlatformBin,
          "",
          EquipBasicLengthEnum.BASIC40,
          Long.valueOf(1)
      );
      LocPosition posFor20ft = LocPosition.createYardPosition(
          ContextHelper.getThreadYard(),
          bannermanPlatformBin,
          "",
          EquipBasicLengthEnum.BASIC20,
          Long.valueOf(1)
      );
      // clear pos ops pos id to force the length and bin check during invoke
      posFor40ft.setPosOperationalPosId(null);
      posFor20ft.setPosOperationalPosId(null);

      UnitFacilityVisit ufv40 = UnitFacilityVisit.hydrate(move40Builder.getUfv().getUfvGkey());
      UnitFacilityVisit ufv20 = UnitFacilityVisit.hydrate(move20Builder.getUfv().getUfvGkey());

      // Both ufvs point at the same bin. Only the length (BASIC40 or BASIC20) differs.
      ufv40.updateLastKnownPosition(posFor40ft, Date.from(Instant.now()));
      ufv20.updateLastKnownPosition(posFor20ft, Date.from(Instant.now()));
    });

    // ****** INVOKEs!!!

    // ufv update for 40ft
    harness().session().openAndRun(() ->
        getCraneInventoryManager().updateForUfvPos(move40Builder.getUfv().getUfvGkey(), _xpeUserName));

    // *asserts
    harness().session().openAndRun(() -> {
      // Only the 40ft unit has been processed at this point. The center slot of the bin must hold
      // it.
      CraneSlotOccupant platformCraneSlot = (CraneSlotOccupant) getCraneInventoryManager()
          .findByBin(bannermanPlatformBinGkey)
          .stream()
          .filter(occ -> occ.getCsoOperationalPosId().endsWith("C"))
          .findFirst()
          .orElse(null);
      assertNotNull("Center platfrom slot should not be null", platformCraneSlot);
      assertEquals(
          "Unit gkey should be on center platform",
          move40Builder.getUfv().getUfvGkey(),
          platformCraneSlot.getCsoUfvGkey()
      );
      assertEquals(
          "Unit id should be on center platform",
          move40Builder.getUnitId(),
          platformCraneSlot.getCsoUnitId()
      );

      // The 20ft unit is processed only after the 40ft one holds the center slot. Running them in
      // the other order would test a different case.
      getCraneInventoryManager().updateForUfvPos(move20Builder.getUfv().getUfvGkey(), _xpeUserName);
    });

    harness().session().openAndRun(() -> {
      // This takes the first slot in the bin whose id does not end in "C". If the bin has more
      // than one such slot, the order returned by findByBin decides which slot is checked.
      CraneSlotOccupant platformCraneSlot = (CraneSlotOccupant) getCraneInventoryManager()
          .findByBin(bannermanPlatformBinGkey)
          .stream()
          .filter(occ -> !occ.getCsoOperationalPosId().endsWith("C"))
          .findFirst()
          .orElse(null);
      assertNotNull("Non-center platform should not be null", platformCraneSlot);
      assertEquals(
          "Unit gkey should be on the non-center platform",
          move20Builder.getUfv().getUfvGkey(),
          platformCraneSlot.getCsoUfvGkey()
      );
      assertEquals(
          "Unit id should be on non-center platform",
          move20Builder.getUnitId(),
          platformCraneSlot.getCsoUnitId()
      );
    });
  }

  /**
   * Test {@link ICraneInventoryManager#updateForUfvPos(Long, String)} for a 40ft unit held on the center "WS" platform
   * slot whose last known position is on the bin of the center "LS" platform slot: the unit should be moved to the
   * "LS" slot.
   *
   * @throws Exception
   */
  @Test
  public void testRectifyUnitToCenterBollardPlatform() throws Exception {
    QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithDualTrolley();

    // construct a 40ft move
    QuayCraneInventoryModelBuilder.QcMoveBuilder move40Builder = builder.createDischargeMove();
    harness().writeModel(builder);

    // seed the center WS platform slot with the unit
    String wsPlatformOpsPosId = harness().session().openAndGet(() -> {
      // Seeds the center "WS" platform slot with the ufv gkey and unit id, but no ref.
      CraneSlotOccupant occupant = getCraneInventoryManager()
          .findByPowAndSlotType(builder.getPowGkey(), CraneSlotTypeEnum.Platform)
          .stream()
          .filter(occ -> occ.getCsoOperationalPosId().contains("WS"))
          .filter(occ -> occ.getCsoOperationalPosId().endsWith("C"))
          .findFirst()
          .orElse(null);
      assertNotNull("WS platform crane slot should not be null", occupant);

      // The ref is null here, so the later occupancy checks expect a null ref.
      occupant.updateOccupant(move40Builder.getUfv().getUfvGkey(), move40Builder.getUnitId(), null);
      return occupant.getCsoOperationalPosId();
    });

    String bannermanPlatformOpsPosId = harness().session().openAndGet(() -> {
      // pick up a C slot from the LS platform that works with 40ft container
      List<CraneSlotOccupant> platformCraneSlots =
          getCraneInventoryManager().findByPowAndSlotType(builder.getPowGkey(), CraneSlotTypeEnum.Platform);
      return platformCraneSlots
          .stream()
          .filter(occ -> occ.getCsoOperationalPosId().contains("LS"))
          .filter(occ -> occ.getCsoOperationalPosId().endsWith("C"))
          .map(CraneSlotOccupantHbr::getCsoOperationalPosId)
          .findFirst()
          .orElse(null);
    });
    assertNotNull("Platform ops pos id should not be null", bannermanPlatformOpsPosId);

    // ****** update the 40ft unit's position to the bin of the LS platform slot
    harness().session().openAndRun(() -> {
      CraneSlotOccupant platformCraneSlot = (CraneSlotOccupant) getCraneInventoryManager().findByOpsPosId(bannermanPlatformOpsPosId);
      Long bannermanPlatformBinGkey = platformCraneSlot.getCsoPositionBin();
      AbstractBin bannermanPlatformBin = Roastery.getHibernateApi().get(AbstractBin.class, bannermanPlatformBinGkey);

      LocPosition posFor40ft = LocPosition.createYardPosition(
          ContextHelper.getThreadYard(),
          bannermanPlatformBin,
          "",
          EquipBasicLengthEnum.BASIC40,
          Long.valueOf(1)
      );
      // Cleared so that only the LS bin and the 40ft length decide where the unit goes.
      posFor40ft.setPosOperationalPosId(null);
      UnitFacilityVisit ufv40 = UnitFacilityVisit.hydrate(move40Builder.getUfv().getUfvGkey());
      ufv40.updateLastKnownPosition(posFor40ft, Date.from(Instant.now()));
    });

    // Precondition: updating the ufv position alone has not moved the unit off the WS slot.
    assertOpsPosIdIsOccupied(wsPlatformOpsPosId, move40Builder.getUfv().getUfvGkey(), move40Builder.getUnitId(), null);

    // ****** INVOKE!!!!
    harness().session().openAndRun(() -> getCraneInventoryManager().updateForUfvPos(move40Builder.getUfv().getUfvGkey(), _xpeUserName));
    // ****** INVOKE!!!!


    assertOpsPosIdIsNotOccupied(wsPlatformOpsPosId);
    // After the invoke, the WS slot is empty and the LS center slot holds the same ufv gkey and
    // unit id.
    assertOpsPosIdIsOccupied(bannermanPlatformOpsPosId, move40Builder.getUfv().getUfvGkey(), move40Builder.getUnitId(), null);
  }

  /**
   * Test {@link ICraneInventoryManager#updateForUfvPos(Long, String)} for a 20ft unit whose last known position is on
   * the bin of the high "LS" platform slot: the unit should be put on that slot.
   *
   * @throws Exception
   */
  @Test
  public void testRectifyUnitToHighBollardPlatform() throws Exception {
    QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithDualTrolley();
    QuayCraneInventoryModelBuilder.QcMoveBuilder move20Builder = builder.createDischargeMoveLength20();

    harness().writeModel(builder);

    String bannermanPlatformOpsPosId = harness().session().openAndGet(() -> {
      // pick up a H slot from the LS platform that works with 20ft container
      List<CraneSlotOccupant> platformCraneSlots =
          getCraneInventoryManager().findByPowAndSlotType(builder.getPowGkey(), CraneSlotTypeEnum.Platform);
      // The "LS" platform slot whose id ends in "H", used with a 20ft unit.
      return platformCraneSlots
          .stream()
          .filter(occ -> occ.getCsoOperationalPosId().contains("LS"))
          .filter(occ -> occ.getCsoOperationalPosId().endsWith("H"))
          .map(CraneSlotOccupantHbr::getCsoOperationalPosId)
          .findFirst()
          .orElse(null);
    });
    assertNotNull("Platform ops pos id should not be null", bannermanPlatformOpsPosId);

    harness().session().openAndRun(() -> {
      // pick up the bin of the platform slot
      CraneSlotOccupant platformCraneSlot = (CraneSlotOccupant) getCraneInventoryManager().findByOpsPosId(bannermanPlatformOpsPosId);
      Long bannermanPlatformBinGkey = platformCraneSlot.getCsoPositionBin();
      AbstractBin bannermanPlatformBin = Roastery.getHibernateApi().get(AbstractBin.class, bannermanPlatformBinGkey);

      LocPosition posFor20ft = LocPosition.createYardPosition(
          ContextHelper.getThreadYard(),
          bannermanPlatformBin,
          "",
          EquipBasicLengthEnum.BASIC20,
          Long.valueOf(1)
      );
      // Cleared so the slot is chosen from the bin and the 20ft length alone.
      posFor20ft.setPosOperationalPosId(null);
      UnitFacilityVisit ufv20 = UnitFacilityVisit.hydrate(move20Builder.getUfv().getUfvGkey());
      ufv20.updateLastKnownPosition(posFor20ft, Date.from(Instant.now()));
    });

    // ****** INVOKE!!!!
    harness().session().openAndRun(() -> getCraneInventoryManager().updateForUfvPos(move20Builder.getUfv().getUfvGkey(), _xpeUserName));

    // ****** asserts
    assertOpsPosIdIsOccupied(bannermanPlatformOpsPosId, move20Builder.getUfv().getUfvGkey(), move20Builder.getUnitId(), null);
  }

  /**
   * Test {@link ICraneInventoryManager#updateForUfvPos(Long, String)} for a 20ft unit whose last known position is on
   * the bin of the low "LS" platform slot: the unit should be put on that slot.
   *
   * @throws Exception
   */
  @Test
  public void testRectifyUnitToLowBollardPlatform() throws Exception {
    QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithDualTrolley();
    QuayCraneInventoryModelBuilder.QcMoveBuilder move20Builder = builder.createDischargeMoveLength20();

    harness().writeModel(builder);

    // pick up a L slot from the LS platform that works with 20ft container
    String bannermanPlatformOpsPosId = harness().session().openAndGet(() -> {
      List<CraneSlotOccupant> platformCraneSlots =
          getCraneInventoryManager().findByPowAndSlotType(builder.getPowGkey(), CraneSlotTypeEnum.Platform);
      // The "LS" platform slot whose id ends in "L", used with a 20ft unit.
      return platformCraneSlots
          .stream()
          .filter(occ -> occ.getCsoOperationalPosId().contains("LS"))
          .filter(occ -> occ.getCsoOperationalPosId().endsWith("L"))
          .map(CraneSlotOccupantHbr::getCsoOperationalPosId)
          .findFirst()
          .orElse(null);
    });
    assertNotNull("Platform ops pos id should not be null", bannermanPlatformOpsPosId);

    harness().session().openAndRun(() -> {
      // pick up the bin of the platform slot
      CraneSlotOccupant platformCraneSlot = getCraneInventoryManager().findByOpsPosId(bannermanPlatformOpsPosId);
      Long bannermanPlatformBinGkey = platformCraneSlot.getCsoPositionBin();
      AbstractBin bannermanPlatformBin = Roastery.getHibernateApi().get(AbstractBin.class, bannermanPlatformBinGkey);

      LocPosition posFor20ft = LocPosition.createYardPosition(
          ContextHelper.getThreadYard(),
          bannermanPlatformBin,
          "",
          EquipBasicLengthEnum.BASIC20,
          Long.valueOf(1)
      );
      // blank out so that it forces to resolve the bin
      posFor20ft.setPosOperationalPosId(null);
      UnitFacilityVisit ufv20 = UnitFacilityVisit.hydrate(move20Builder.getUfv().getUfvGkey());
      ufv20.updateLastKnownPosition(posFor20ft, Date.from(Instant.now()));
    });

    // ****** INVOKE!!!!
    harness().session().openAndRun(() -> getCraneInventoryManager().updateForUfvPos(move20Builder.getUfv().getUfvGkey(), _xpeUserName));

    // ****** asserts
    assertOpsPosIdIsOccupied(bannermanPlatformOpsPosId, move20Builder.getUfv().getUfvGkey(), move20Builder.getUnitId(), null);
  }

  /**
   * Test that a ufv position update to a backreach slot is ignored after an ASQP event for the unit: the backreach
   * slot stays unoccupied.
   *
   * @throws Exception
   */
  @Test
  public void testIgnoreUfvPosUpdateToBackreachAfterAshPick() throws Exception {

    QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolley();
    QuayCraneInventoryModelBuilder.QcMoveBuilder moveBuilder = builder.createDischargeMove();
    harness().writeModel(builder);

    // we can use any of the backreach lanes
    CsoPosition backReachSlot = getFirstSlotOfType(builder.getPowGkey(), CraneSlotTypeEnum.Backreach);

    String backreachOpsPosId = backReachSlot.getPosition();
    harness().session().openAndRun(() -> {
      CraneSlotOccupant backReachOccupied =
          getCraneInventoryManager().findByOpsPosId(backreachOpsPosId);

      // produce a position on the backreach slot's bin
      AbstractBin bin = Roastery.getHibernateApi().get(AbstractBin.class, backReachOccupied.getCsoPositionBin());
      LocPosition posForBackREnahc = LocPosition.createYardPosition(
          ContextHelper.getThreadYard(),
          bin,
          "",
          EquipBasicLengthEnum.BASIC40,
          Long.valueOf(1)
      );
      // The position carries the backreach slot's ops pos id, so without the ASQP event below the
      // unit would be expected on that slot.
      posForBackREnahc.setPosOperationalPosId(backreachOpsPosId);
      // update the ufv position to that backreach slot
      UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(moveBuilder.getUfv().getUfvGkey());
      ufv.updateLastKnownPosition(posForBackREnahc, Date.from(Instant.now()));

      // before invoking, roll an ASQP event for the unit on an ASH che
      Che ashChe = ControlTestUtils.initAhtChe("ACC01", CheKindEnum.ASH);
      // ASQP on an ASH che, created in the same session as the position update and before the
      // invoke. The unit ref in the tenth argument ties it to the ufv.
      EcEvent.create(
          "ASQP",
          null,
          ashChe,
          null,
          null,
          null,
          null,
          null,
          null,
          moveBuilder.getUnitRef(), //should identify the appropriate UFV
          null,
          null,
          null,
          true
      );
    });

    // INVOKE!!!
    harness().session().openAndRun(() -> getCraneInventoryManager().updateForUfvPos(moveBuilder.getUfv().getUfvGkey(), ""));

    // The backreach slot stays empty even though the ufv position names it.
    assertOpsPosIdIsNotOccupied(backreachOpsPosId);
  }

  /**
   * Test that a ufv position update with an ops pos id of an empty backreach slot does not move the unit out of the
   * main trolley slot it is on, and leaves the backreach slot unoccupied.
   *
   * @throws Exception
   */
  @Test
  public void testUfvUpdateWithOpsPosIdDoesNotUpdateCraneInventory() throws Exception {

    QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolley();

    QuayCraneInventoryModelBuilder.QcMoveBuilder moveBuilder = builder.createDischargeMove();
    harness().writeModel(builder);

    // we can use any of the backreach lanes
    CsoPosition backReachSlot = getFirstSlotOfType(builder.getPowGkey(), CraneSlotTypeEnum.Backreach);

    String backreachOpsPosId = backReachSlot.getPosition();
    // The main trolley is seeded with all three identifiers, so the final check expects all three
    // to still be there.
    String mainTrolleyOpsPosId = updateFirstSlotOfType(builder.getPowGkey(), CraneSlotTypeEnum.MainTrolley, moveBuilder.getUfv().getUfvGkey(), moveBuilder.getUnitId(), moveBuilder.getUnitRef());

    // update the ufv position to the empty backreach slot, including its ops pos id
    harness().session().openAndRun(() -> {
      moveBuilder.getUfv().getUfvGkey();
      CraneSlotOccupant backreachOccupied =
          getCraneInventoryManager().findByOpsPosId(backreachOpsPosId);
      // Precondition: the backreach slot is empty before the ufv is pointed at it.
      assertCraneSlotIsNotOccupied(backreachOccupied);

      // produce a position on the backreach slot's bin with its ops pos id
      AbstractBin bin = (AbstractBin) HibernateApi.getInstance().get(AbstractBin.class, backreachOccupied.getCsoPositionBin());
      LocPosition posForBackREnahc = LocPosition.createYardPosition(
          ContextHelper.getThreadYard(),
          bin,
          "",
          EquipBasicLengthEnum.BASIC20,
          Long.valueOf(1)
      );
      // Both the bin and the ops pos id point at the empty backreach slot.
      posForBackREnahc.setPosOperationalPosId(backreachOpsPosId);

      UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(moveBuilder.getUfv().getUfvGkey());
      ufv.updateLastKnownPosition(posForBackREnahc, Date.from(Instant.now()));
    });

    // INVOKE!!!
    harness().session().openAndRun(() -> getCraneInventoryManager().updateForUfvPos(moveBuilder.getUfv().getUfvGkey(), ""));

    // the backreach CSO should be untouched, and the unit should stay on the main trolley
    assertOpsPosIdIsNotOccupied(backreachOpsPosId);
    // The unit keeps its main trolley slot after an update that names the backreach slot.
    assertOpsPosIdIsOccupied(mainTrolleyOpsPosId, moveBuilder.getUfv().getUfvGkey(), moveBuilder.getUnitId(), moveBuilder.getUnitRef());
  }

  /**
   * Test that a unit on a backreach slot whose position is updated to a yard position that is not a crane slot is
   * removed from the backreach slot.
   *
   * @throws Exception
   */
  @Test
  public void testUfvRelocatedFromBackreachToNonCraneSlotPosition() throws Exception {
    QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolley();
    QuayCraneInventoryModelBuilder.QcMoveBuilder moveBuilder = builder.createDischargeMove();
    harness().writeModel(builder);

    // put the unit on a backreach slot
    String backreachOpsPosId = updateFirstSlotOfType(
        builder.getPowGkey(),
        CraneSlotTypeEnum.Backreach,
        moveBuilder.getUfv().getUfvGkey(),
        moveBuilder.getUnitId(),
        moveBuilder.getUnitRef());

    // move the unit to a yard position and invoke
    harness().session().openAndRun(() -> {
      Long ufvGkey = moveBuilder.getUfv().getUfvGkey();
      UnitFacilityVisit ufv = (UnitFacilityVisit) Roastery.getHibernateApi().get(UnitFacilityVisit.class, ufvGkey);

      // A YARD position with no bin and no ops pos id, so it matches no crane slot.
      LocPosition nonCraneSlotPosition = new LocPosition();
      nonCraneSlotPosition.setPosLocType(LocTypeEnum.YARD);

      // The ufv update and the invoke share one session, so the invoke sees the new position
      // before it is committed.
      ufv.updateLastKnownPosition(nonCraneSlotPosition, Date.from(Instant.now()));

      // ******* INVOKE!!!! ****************
      getCraneInventoryManager().updateForUfvPos(ufv.getUfvGkey(), "");
    });

    // ************ ASSERT!!! ***************
    assertOpsPosIdIsNotOccupied(backreachOpsPosId);
  }

  /**
   * Test that a unit whose position is updated to the bin of an empty backreach slot, without an ops pos id, is put
   * on that backreach slot.
   *
   * @throws Exception
   */
  @Test
  public void testRectifyUnitToBackreachLane() throws Exception {
    QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolley();
    QuayCraneInventoryModelBuilder.QcMoveBuilder moveBuilder = builder.createLoadMove();
    harness().writeModel(builder);

    CsoPosition backreachCsoPos = getFirstSlotOfType(builder.getPowGkey(), CraneSlotTypeEnum.Backreach);
    // we can use any of the backreach lanes
    String backreachOpsPosId = backreachCsoPos.getPosition();

    Long backreachSlotBin =
        (Long) harness().session().openAndGet(() -> {
          CraneSlotOccupant backReachSlot = getCraneInventoryManager().findByOpsPosId(backreachOpsPosId);
          assertNotNull("Backreach crane slot should not be null", backReachSlot);
          assertCraneSlotIsNotOccupied(backReachSlot);

          AbstractBin backreachBin = Roastery.getHibernateApi().get(AbstractBin.class, backReachSlot.getCsoPositionBin());
          // The position is built on the backreach bin and is not given an ops pos id here, so the
          // slot must be resolved from the bin.
          LocPosition backreachLocPos = LocPosition.createYardPosition(
              ContextHelper.getThreadYard(),
              backreachBin,
              "",
              EquipBasicLengthEnum.BASIC20,
              Long.valueOf(1)
          );
          UnitFacilityVisit ufv = (UnitFacilityVisit) Roastery.getHibernateApi().get(UnitFacilityVisit.class, moveBuilder.getUfv().getUfvGkey());
          ufv.updateLastKnownPosition(backreachLocPos, Date.from(Instant.now()));

          // The bin gkey is returned so it can be compared with the bin of the slot the unit ends
          // up on.
          return backreachBin.getAbnGkey();
        });

    // INVOKE!!!
    harness().session().openAndRun(() -> getCraneInventoryManager().updateForUfvPos(moveBuilder.getUfv().getUfvGkey(), _xpeUserName));

    harness().session().openAndRun(() -> {
      // Found by ufv gkey rather than by ops pos id. The bin check below shows it is a slot on the
      // bin the position named.
      CraneSlotOccupant craneSlotOccupant = getCraneInventoryManager().findByUfvGkey(moveBuilder.getUfv().getUfvGkey());
      assertCraneSlotIsOccupied(craneSlotOccupant, moveBuilder.getUfv().getUfvGkey(), moveBuilder.getUnitId(), null);
      assertEquals("Backreach bin matches the loc position bin", backreachSlotBin, craneSlotOccupant.getCsoPositionBin());
    });
  }

  /**
   * Test a QCPL event from the QC onto a backreach slot: the unit ref moves from the main trolley to the backreach.
   *
   * @throws Exception
   */
  @Test
  public void testUpdateForEcEventQcPut() throws Exception {
    QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolley();

    QuayCraneInventoryModelBuilder.QcMoveBuilder moveBuilder = builder.createDischargeMove();
    harness().writeModel(builder);

    CsoPosition backreach = getFirstSlotOfType(builder.getPowGkey(), CraneSlotTypeEnum.Backreach);

    // we can use any of the backreach lanes
    String backReachOpsPosId = backreach.getPosition();

    // put the unit onto a trolley slot
    String trolleyOpsPosId = updateFirstSlotOfType(builder.getPowGkey(), CraneSlotTypeEnum.MainTrolley, null, null, moveBuilder.getUnitRef());

    // Now roll that QCPL event
    harness().session().openAndRun(() -> {
      CraneSlotOccupant backReachSlot = getCraneInventoryManager().findByOpsPosId(backReachOpsPosId);

      assertNotNull(backReachSlot);
      assertCraneSlotIsNotOccupied(backReachSlot);

      Che qc = Che.findByGkey(builder.getQcGKey());
      assertNotNull(qc);

      LocPosition pos = new LocPosition();
      pos.setPosOperationalPosId(backReachOpsPosId);

      // QCPL to the backreach slot. It is created and processed in the same session.
      EcEvent ecEvent = EcEvent.create(
          "QCPL",
          null,
          qc,
          null, // no unit id, only the unit ref
          null,
          null,
          null,
          null,
          null,
          moveBuilder.getUnitRef(),
          null,
          pos,
          null,
          true);

      getCraneInventoryManager().updateForEcEvent(ecEvent.getEceventGkey());
    });

    // The ref moves to the backreach slot, and the unit id and ufv gkey stay null there.
    assertOpsPosIdIsOccupied(backReachOpsPosId, null, null, moveBuilder.getUnitRef());
    // The put must also clear the main trolley slot, not just copy the ref.
    assertOpsPosIdIsNotOccupied(trolleyOpsPosId);
  }

  /**
   * Test a QCFL event onto the main trolley slot: the unit ref should appear on the trolley slot.
   * @throws Exception
   */
  @Test
  public void testUpdateForEcEventQcFetch() throws Exception {
    QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolley();

    QuayCraneInventoryModelBuilder.QcMoveBuilder moveBuilder = builder.createDischargeMove();
    harness().writeModel(builder);

    // find the main trolley slot
    CsoPosition trolleySlot = getFirstSlotOfType(builder.getPowGkey(), CraneSlotTypeEnum.MainTrolley);
    String trolleyOpsPosId = trolleySlot.getPosition();

    // Now roll that QCFL event
    harness().session().openAndRun(() -> {
      CraneSlotOccupant trolleyCraneSlot = getCraneInventoryManager().findByOpsPosId(trolleyOpsPosId);

      assertNotNull(trolleyCraneSlot);
      // Precondition: the trolley slot is empty before the fetch.
      assertCraneSlotIsNotOccupied(trolleyCraneSlot);

      Che qc = Che.findByGkey(builder.getQcGKey());
      assertNotNull(qc);

      LocPosition pos = new LocPosition();
      pos.setPosOperationalPosId(trolleyOpsPosId);

      EcEvent ecEvent = EcEvent.create(
          "QCFL",
          null,
          qc,
          null, // no unit id, only the unit ref
          null,
          null,
          null,
          null,
          null,
          moveBuilder.getUnitRef(),
          null,
          pos,
          null,
          true);

      getCraneInventoryManager().updateForEcEvent(ecEvent.getEceventGkey());
    });

    // Only the ref appears on the trolley, because the event has no unit id and no ufv.
    assertOpsPosIdIsOccupied(trolleyOpsPosId, null, null, moveBuilder.getUnitRef());
  }

  /**
   * Test a UCID event for a unit ref on a backreach slot: the unit id is added to the slot.
   *
   * @throws Exception
   */
  @Test
  public void testUpdateForEcEventIdentified() throws Exception {
    QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolley();

    QuayCraneInventoryModelBuilder.QcMoveBuilder moveBuilder = builder.createDischargeMove();
    harness().writeModel(builder);

    // put the unit ref on a backreach lane
    String backreachOpsPosId = updateFirstSlotOfType(builder.getPowGkey(),
        CraneSlotTypeEnum.Backreach,
        null,
        null,
        moveBuilder.getUnitRef());

    // Now roll the identify event that adds the unit id to the unit ref
    harness().session().openAndRun(() -> {
      Che qc = Che.findByGkey(builder.getQcGKey());
      assertNotNull(qc);

      LocPosition pos = new LocPosition();
      pos.setPosOperationalPosId(backreachOpsPosId);

      // UCID carries both the unit id and the ref. The slot already holding the ref gains the unit
      // id.
      EcEvent ecEvent = EcEvent.create(
          "UCID",
          null,
          qc,
          moveBuilder.getUnitId(),
          null,
          null,
          null,
          null,
          null,
          moveBuilder.getUnitRef(),
          null,
          pos,
          null,
          true);

      getCraneInventoryManager().updateForEcEvent(ecEvent.getEceventGkey());
    });

    // The ufv gkey stays null because nothing in this test sets it.
    assertOpsPosIdIsOccupied(backreachOpsPosId, null, moveBuilder.getUnitId(), moveBuilder.getUnitRef());
  }

  /**
   * Test an ASQP event with the ops pos id of an occupied backreach slot: the backreach slot is emptied.
   *
   * @throws Exception
   */
  @Test
  public void testUpdateForEcEventQuaysidePick() throws Exception {
    QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolley();

    QuayCraneInventoryModelBuilder.QcMoveBuilder moveBuilder = builder.createDischargeMove();
    harness().writeModel(builder);

    getFirstSlotOfType(
        builder.getPowGkey(),
        CraneSlotTypeEnum.MainTrolley).getPosition();

    // The backreach slot is seeded with all three identifiers, so the check below shows all three
    // were cleared.
    String backreachOpsPosId = updateFirstSlotOfType(builder.getPowGkey(),
        CraneSlotTypeEnum.Backreach,
        moveBuilder.getUfv().getUfvGkey(),
        moveBuilder.getUnitId(),
        moveBuilder.getUnitRef());

    // roll the ASQP event with the backreach ops pos id
    harness().session().openAndRun(() -> {
      Che qc = Che.findByGkey(builder.getQcGKey());
      assertNotNull(qc);

      // ASQP with no unit id, no ref and no position in the create call. The slot is named only by
      // the ops pos id set on the event afterwards.
      EcEvent ecEvent = EcEvent.create(
          "ASQP",
          null,
          qc,
          null,
          null,
          null,
          null,
          null,
          null,
          null,
          null,
          null,
          null,
          true);

      // Set on the event after create and before the invoke, in the same session.
      ecEvent.setEceventPosOperationalPosId(backreachOpsPosId);
      getCraneInventoryManager().updateForEcEvent(ecEvent.getEceventGkey());
    });

    assertOpsPosIdIsNotOccupied(backreachOpsPosId);
  }

  /**
   * Test an ASQG event onto a backreach slot: the unit id should appear on the backreach slot.
   * @throws Exception
   */
  @Test
  public void testUpdateForEcEventAshQuaysideGround() throws Exception {
    QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolley();

    QuayCraneInventoryModelBuilder.QcMoveBuilder moveBuilder = builder.createLoadMove();
    harness().writeModel(builder);

    String backreachOpsPosId = getFirstSlotOfType(builder.getPowGkey(), CraneSlotTypeEnum.Backreach).getPosition();

    harness().session().openAndRun(() -> {
      Che qc = Che.findByGkey(builder.getQcGKey());
      assertNotNull(qc);

      LocPosition pos = new LocPosition();
      pos.setPosOperationalPosId(backreachOpsPosId);

      // ASQG with a unit id and the backreach position. The slot gains the unit id only.
      EcEvent ecEvent = EcEvent.create(
          "ASQG",
          null,
          qc,
          moveBuilder.getUnitId(),
          null,
          null,
          null,
          null,
          null,
          null,
          null,
          pos,
          null,
          true);

      getCraneInventoryManager().updateForEcEvent(ecEvent.getEceventGkey());
    });

    assertOpsPosIdIsOccupied(backreachOpsPosId, null, moveBuilder.getUnitId(), null);
  }

  /**
   * Test that temporarily blocking a stack that is not associated with any crane slot does not block any crane slot.
   */
  @Test
  public void testUpdateForBlockedStatusBlockingNonQcBin() throws Exception {
    QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolley();
    harness().writeModel(builder);

    harness().session().openAndRun(() -> {
      List<CraneSlotOccupant> craneSlots =
          getCraneInventoryManager().findByPowAndSlotType(builder.getPowGkey(), null /* interpreted as all slot types */);
      // Guards against an empty list, which would let the forEach checks below pass without
      // checking anything.
      assertFalse(craneSlots.isEmpty());

      // asserts setup
      craneSlots.forEach(cso -> assertFalse(cso.getCsoBlocked()));

      // a stack block that has no crane slots
      StackBlock stackBlock = YardTestUtils.findOrCreateStackBlock("TEST", new FieldChanges());

      // Precondition: the "TEST" block has no crane slots, so blocking it must not reach any slot
      // of the POW.
      List<CraneSlotOccupant> testBlockCraneSlots = getCraneInventoryManager().findByBin(stackBlock.getAbnGkey());
      assertTrue(testBlockCraneSlots.isEmpty());

      StackStatus stackStatus = StackStatus.findOrCreateStackStatus(stackBlock, ContextHelper.getThreadYard());
      // roll an update that simulates the temporary blocked behavior
      stackStatus.setStackstatusStatusChars(
          StackStatusUtils.getStatusCharsForTempBlocked(stackStatus.getStackstatusStatusChars(), true));

      getCraneInventoryManager().updateForBlockedStatus(stackStatus.getStackstatusGkey());

      // there should be no indication of blockage due to the non-QC stack
      craneSlots.forEach(cso -> assertFalse(cso.getCsoBlocked()));
    });
  }


  /**
   * Test a temporary blocked status change on the stack of a backreach slot: the backreach slot is blocked while the
   * status is set and unblocked once the status is cleared.
   */
  @Test
  public void testUpdateForBlockedStatusTempBlocked() throws Exception {
    QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolley();
    harness().writeModel(builder);

    harness().session().openAndRun(() -> {
      List<CraneSlotOccupant> backreachOccupants =
          getCraneInventoryManager().findByPowAndSlotType(builder.getPowGkey(), CraneSlotTypeEnum.Backreach);
      assertNotNull(backreachOccupants);
      assertFalse(backreachOccupants.isEmpty());

      // Safe after the non-empty check. The test uses the first backreach slot only.
      CraneSlotOccupant backReachCso = backreachOccupants.get(0);

      AbstractBin bin = Roastery.getHibernateApi().get(AbstractBin.class, backReachCso.getCsoPositionBin());
      assertNotNull(bin);

      StackStatus stackStatus = StackStatus.findOrCreateStackStatus(bin, ContextHelper.getThreadYard());
      assertNotNull(stackStatus);

      // asserts setup
      assertFalse(backReachCso.getCsoBlocked());

      // an update with the initial status does not block the slot
      getCraneInventoryManager().updateForBlockedStatus(stackStatus.getStackstatusGkey());
      // Calling the update with the initial status chars must not block the slot.
      assertFalse(backReachCso.getCsoBlocked());

      // roll an update that simulates the temporary blocked behavior
      stackStatus.setStackstatusStatusChars(
          StackStatusUtils.getStatusCharsForTempBlocked(stackStatus.getStackstatusStatusChars(), true));

      getCraneInventoryManager().updateForBlockedStatus(stackStatus.getStackstatusGkey());

      // The flag is read from the slot object loaded earlier in this session, after the update.
      assertTrue(backReachCso.getCsoBlocked());

      // clearing the status chars unblocks the lane again
      stackStatus.setStackstatusStatusChars(StackStatusUtils.getEmptyStatusChars());

      getCraneInventoryManager().updateForBlockedStatus(stackStatus.getStackstatusGkey());
      assertFalse(backReachCso.getCsoBlocked());
    });
  }

  /**
   * Test a men working status change on the stack of a backreach slot: the backreach slot is blocked while the
   * status is set and unblocked once the status is cleared.
   */
  @Test
  public void testUpdateForBlockedStatusMenWorking() throws Exception {
    QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolley();
    harness().writeModel(builder);

    harness().session().openAndRun(() -> {
      List<CraneSlotOccupant> backreachOccupants =
          getCraneInventoryManager().findByPowAndSlotType(builder.getPowGkey(), CraneSlotTypeEnum.Backreach);
      assertNotNull(backreachOccupants);
      assertFalse(backreachOccupants.isEmpty());

      CraneSlotOccupant backReachCso = backreachOccupants.get(0);
      AbstractBin bin = Roastery.getHibernateApi().get(AbstractBin.class, backReachCso.getCsoPositionBin());
      assertNotNull(bin);

      StackStatus stackStatus = StackStatus.findOrCreateStackStatus(bin, ContextHelper.getThreadYard());
      assertNotNull(stackStatus);

      // asserts setup
      assertFalse(backReachCso.getCsoBlocked());

      // an update with the initial status does not block the slot
      getCraneInventoryManager().updateForBlockedStatus(stackStatus.getStackstatusGkey());
      assertFalse(backReachCso.getCsoBlocked());

      // Sets the men-working flag on the status chars already present.
      stackStatus.setStackstatusStatusChars(
          StackStatusUtils.getStatusCharsForMenWorking(stackStatus.getStackstatusStatusChars(), true));

      getCraneInventoryManager().updateForBlockedStatus(stackStatus.getStackstatusGkey());

      assertTrue(backReachCso.getCsoBlocked());

      // clearing the status chars unblocks the lane again
      stackStatus.setStackstatusStatusChars(StackStatusUtils.getEmptyStatusChars());

      getCraneInventoryManager().updateForBlockedStatus(stackStatus.getStackstatusGkey());
      assertFalse(backReachCso.getCsoBlocked());
    });
  }


  /**
   * Test that deleting a blocking stack status leaves the backreach slot unblocked.
   */
  @Test
  public void testUpdateForBlockedStatusDeleteStackStatusEntity() throws Exception {
    QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolley();
    harness().writeModel(builder);

    harness().session().openAndRun(() -> {
      List<CraneSlotOccupant> backreachOccupants =
          getCraneInventoryManager().findByPowAndSlotType(builder.getPowGkey(), CraneSlotTypeEnum.Backreach);
      assertNotNull(backreachOccupants);
      assertFalse(backreachOccupants.isEmpty());

      CraneSlotOccupant backReachCso = backreachOccupants.get(0);
      AbstractBin bin = Roastery.getHibernateApi().get(AbstractBin.class, backReachCso.getCsoPositionBin());
      assertNotNull(bin);

      StackStatus stackStatus = StackStatus.findOrCreateStackStatus(bin, ContextHelper.getThreadYard());
      assertNotNull(stackStatus);

      // asserts setup
      assertFalse(backReachCso.getCsoBlocked());

      // an update with the initial status does not block the slot
      getCraneInventoryManager().updateForBlockedStatus(stackStatus.getStackstatusGkey());
      assertFalse(backReachCso.getCsoBlocked());

      // temporary blocked status char
      stackStatus.setStackstatusStatusChars(
          StackStatusUtils.getStatusCharsForTempBlocked(stackStatus.getStackstatusStatusChars(), true));

      getCraneInventoryManager().updateForBlockedStatus(stackStatus.getStackstatusGkey());
      assertTrue(backReachCso.getCsoBlocked());

      Roastery.getHibernateApi().delete(stackStatus);
      // After the delete, the slot must be unblocked without another updateForBlockedStatus call.
      assertFalse(backReachCso.getCsoBlocked());
    });
  }

  /**
   * Sets the first found slot of the provided slot type to have the in-params on it and returns its ops pos id.
   */
  private String updateFirstSlotOfType(
      Long inPowGkey,
      CraneSlotTypeEnum inSlotType,
      Long inCtrUfvGkey,
      String inCtrUnitId,
      String inCtrUnitRef) {

    // The slot is looked up in a session of its own before the occupant is written in a second
    // one. The values are passed through as given, nulls included.
    String platformTemplateOpsPosId = getFirstSlotOfType(inPowGkey, inSlotType).getPosition();

    return harness().session().openAndGet(() -> {
      getCraneInventoryManager().findByOpsPosId(platformTemplateOpsPosId)
          .updateOccupant(inCtrUfvGkey, inCtrUnitId, inCtrUnitRef);
      return platformTemplateOpsPosId;
    });
  }

  /**
   * Checks that the slot exists before reading its fields, so a missing slot fails with a message
   * instead of a NullPointerException. An unoccupied slot must have a null ref, a null unit id and
   * a null ufv gkey.
   */
  private static void assertCraneSlotIsNotOccupied(CraneSlotOccupant inCraneSlotOccupant) {
    assertNotNull("Crane slot should be unoccupied, but is null itself", inCraneSlotOccupant);
    assertNull("Unit ref should be null, found " + inCraneSlotOccupant.getCsoUnitReference(), inCraneSlotOccupant.getCsoUnitReference());
    assertNull("Unit id should be null, found " + inCraneSlotOccupant.getCsoUnitId(), inCraneSlotOccupant.getCsoUnitId());
    assertNull("Ufv gkey should be null, found " + inCraneSlotOccupant.getCsoUfvGkey(), inCraneSlotOccupant.getCsoUfvGkey());
  }

  /**
   * Opens its own session, so it reads the state committed by the invoking session. Call it
   * outside any other openAndRun, as the tests do.
   */
  private void assertOpsPosIdIsNotOccupied(String inOpsPosId) {
    harness().session().openAndRun(() -> {
      CraneSlotOccupant occupant = getCraneInventoryManager().findByOpsPosId(inOpsPosId);
      assertCraneSlotIsNotOccupied(occupant);
    });
  }

  /**
   * All three values are compared with assertEquals, so a null expectation is a rule too. For
   * example, passing a null unit id fails if the slot holds any unit id.
   */
  private static void assertCraneSlotIsOccupied(CraneSlotOccupant inCraneSlotOccupant, Long inUfvGKey, String inUnitId, String inUnitRef) {
    assertNotNull("Crane slot should be occupied but is null", inCraneSlotOccupant);
    assertEquals("Crane slot does have expected ufv gkey", inUfvGKey, inCraneSlotOccupant.getCsoUfvGkey());
    assertEquals("Crane slot does have expected unit id", inUnitId, inCraneSlotOccupant.getCsoUnitId());
    assertEquals("Crane slot does have expected unit ref", inUnitRef, inCraneSlotOccupant.getCsoUnitReference());
  }

  private void assertOpsPosIdIsOccupied(String inOpsPosId, Long inUfvGKey, String inUnitId, String inUnitRef) {
    harness().session().openAndRun(() -> {
      CraneSlotOccupant occupant = getCraneInventoryManager().findByOpsPosId(inOpsPosId);
      assertCraneSlotIsOccupied(occupant, inUfvGKey, inUnitId, inUnitRef);
    });
  }

  /**
   * The manager is fetched from the Roastery by bean name each time, not held in a field.
   */
  private static ICraneInventoryManager getCraneInventoryManager() {
    return (ICraneInventoryManager) Roastery.getBean("craneInventoryManager");
  }

  private static IControlManager getControlManager() {
    return (IControlManager) Roastery.getBean("controlManager");
  }

  @Override
  protected Logger getLogger() {
    return LOGGER;
  }

  /**
   * Several tests pass this name to updateForUfvPos and others pass an empty string. Only this
   * name has a matching XpeUser row, created in createXpeUser.
   */
  private static String _xpeUserName = "TEST_USER";
  /**
   * Shared by createXpeUser and deleteXpeUser. The delete only finds the row if both use this
   * exact value.
   */
  private static Long _xpeUserPkey = 999999L;
  private static final Logger LOGGER = Logger.getLogger(CraneInventoryManagerSaTestSuite.class);
}
