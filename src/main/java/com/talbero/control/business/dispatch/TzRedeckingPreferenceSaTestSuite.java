package com.talbero.control.business.dispatch;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.atoms.CheSwapStatusEnum;
import com.talbero.control.business.model.CheSwap;
import com.talbero.control.portal.dispatch.DispatchResult;
import com.talbero.control.portal.dispatch.TransferZoneRedeckingPreference;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;

import org.easymock.Capture;
import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.junit.Test;

/***
 * Satisfaction Tests for the functionality, verifying the correct Preference is given in Dispatch call.
 */
public class TzRedeckingPreferenceSaTestSuite {
  /**
   * Verifies dispatchPendingWorkAssignmentAndReturnDr sets TransferZoneRedeckingPreference.REFINE when calling dispatchPendingWorkAssignment
   */
  @Test
  public void nonItvReceive() throws BizViolation {
    // The Hibernate mock is nice, so any persistence calls by the dispatcher return defaults
    // instead of failing.
    HibernateApi mockHapi = getMockHibernateApi();
    Che che = getMockChe(CheKindEnum.AGV);
    // With ITV_DELIVER, the finder is null. The test passes only if the dispatcher reaches REFINE
    // without dereferencing the finder.
    WorkAssignment wa = getMockWorkAssignment(WaMovePurposeEnum.ITV_DELIVER, che);

    //Setup result capture
    Capture<TransferZoneRedeckingPreference> tzRedeckPref = new Capture<>();
    //Setup for specific test conditions
    ControlDispatcherPea cdp = getControlDispatcherPea(mockHapi,null,tzRedeckPref);
    EasyMock.replay(che, wa, mockHapi, cdp);
    //Execution - System under test
    cdp.dispatchPendingWorkAssignmentAndReturnDr(wa);
    //Verify the result capture
    assertTzReDeckingPreference(TransferZoneRedeckingPreference.REFINE,tzRedeckPref);
    //Verifying ALL mock functionality truly happened as expected
    EasyMock.verify(che, wa, mockHapi, cdp);
  }

  /**
   * Verifies dispatchPendingWorkAssignmentAndReturnDr sets TransferZoneRedeckingPreference.REFINE when calling dispatchPendingWorkAssignment
   */
  @Test
  public void nonAgv() throws BizViolation {
    HibernateApi mockHapi = getMockHibernateApi();
    // A non-AGV CHE with ITV_RECEIVE also gets REFINE, again with a null finder.
    Che che = getMockChe(CheKindEnum.ASH);
    WorkAssignment wa = getMockWorkAssignment(WaMovePurposeEnum.ITV_RECEIVE, che);

    //Setup result capture
    Capture<TransferZoneRedeckingPreference> tzRedeckPref = new Capture<>();
    //Setup for specific test conditions
    ControlDispatcherPea cdp = getControlDispatcherPea(mockHapi,null,tzRedeckPref);
    EasyMock.replay(che, wa, mockHapi, cdp);
    //Execution - System under test
    cdp.dispatchPendingWorkAssignmentAndReturnDr(wa);
    //Verify the result capture
    assertTzReDeckingPreference(TransferZoneRedeckingPreference.REFINE,tzRedeckPref);
    //Verifying ALL mock functionality truly happened as expected
    EasyMock.verify(che, wa, mockHapi, cdp);
  }

  /**
   * Verifies dispatchPendingWorkAssignmentAndReturnDr sets TransferZoneRedeckingPreference.REFINE when calling dispatchPendingWorkAssignment
   */
  @Test
  public void noCheSwapExists() throws BizViolation {
    HibernateApi mockHapi = getMockHibernateApi();
    Che che = getMockChe(CheKindEnum.AGV);
    WorkAssignment wa = getMockWorkAssignment(WaMovePurposeEnum.ITV_RECEIVE, che);
    // The finder reports no active swap, so the preference stays REFINE.
    IControlFinder cf = getMockControlFinder(null);

    //Setup result capture
    Capture<TransferZoneRedeckingPreference> tzRedeckPref = new Capture<>();
    //Setup for specific test conditions
    ControlDispatcherPea cdp = getControlDispatcherPea(mockHapi,cf,tzRedeckPref);
    EasyMock.replay(che, wa, cf, mockHapi, cdp);
    //Execution - System under test
    cdp.dispatchPendingWorkAssignmentAndReturnDr(wa);
    //Verify the result capture
    assertTzReDeckingPreference(TransferZoneRedeckingPreference.REFINE,tzRedeckPref);
    //Verifying ALL mock functionality truly happened as expected
    EasyMock.verify(che, wa, cf, mockHapi, cdp);
  }

  /**
   * Verifies dispatchPendingWorkAssignmentAndReturnDr sets TransferZoneRedeckingPreference.REFINE when calling dispatchPendingWorkAssignment
   */
  @Test
  public void cheSwapNonAcceptedState() throws BizViolation {
    HibernateApi mockHapi = getMockHibernateApi();
    Che che = getMockChe(CheKindEnum.AGV);
    WorkAssignment wa = getMockWorkAssignment(WaMovePurposeEnum.ITV_RECEIVE, che);
    // A NEW swap makes isAccepted() false, so REFINE is expected.
    CheSwap cheSwap = getMockCheSwap(CheSwapStatusEnum.NEW);
    IControlFinder cf = getMockControlFinder(cheSwap);

    //Setup result capture
    Capture<TransferZoneRedeckingPreference> tzRedeckPref = new Capture<>();
    //Setup for specific test conditions
    ControlDispatcherPea cdp = getControlDispatcherPea(mockHapi,cf,tzRedeckPref);
    EasyMock.replay(che, wa, cheSwap, cf, mockHapi, cdp);
    //Execution - System under test
    cdp.dispatchPendingWorkAssignmentAndReturnDr(wa);
    //Verify the result capture
    assertTzReDeckingPreference(TransferZoneRedeckingPreference.REFINE,tzRedeckPref);
    //Verifying ALL mock functionality truly happened as expected
    EasyMock.verify(che, wa, cf, mockHapi, cdp);
  }

  /**
   * Verifies dispatchPendingWorkAssignmentAndReturnDr sets TransferZoneRedeckingPreference.NONE when calling dispatchPendingWorkAssignment
   */
  @Test
  public void cheSwapAcceptedState() throws BizViolation {
    HibernateApi mockHapi = getMockHibernateApi();
    Che che = getMockChe(CheKindEnum.AGV);
    WorkAssignment wa = getMockWorkAssignment(WaMovePurposeEnum.ITV_RECEIVE, che);
    // Only an accepted swap switches the preference to NONE.
    CheSwap cheSwap = getMockCheSwap(CheSwapStatusEnum.ACCEPTED);
    IControlFinder cf = getMockControlFinder(cheSwap);

    //Setup result capture
    Capture<TransferZoneRedeckingPreference> tzRedeckPref = new Capture<>();
    //Setup for specific test conditions
    ControlDispatcherPea cdp = getControlDispatcherPea(mockHapi,cf,tzRedeckPref);
    EasyMock.replay(che, wa, cheSwap, cf, mockHapi, cdp);
    //Execution - System under test
    cdp.dispatchPendingWorkAssignmentAndReturnDr(wa);
    //Verify the result capture
    assertTzReDeckingPreference(TransferZoneRedeckingPreference.NONE,tzRedeckPref);
    //Verifying ALL mock functionality truly happened as expected
    EasyMock.verify(che, wa, cf, mockHapi, cdp);
  }

  private static ControlDispatcherPea getControlDispatcherPea(HibernateApi inHibernateApi, IControlFinder inCf, Capture<TransferZoneRedeckingPreference> inCapture) throws BizViolation {
    // Partial mock: only these two methods are stubbed. dispatchPendingWorkAssignmentAndReturnDr
    // runs its real code.
    ControlDispatcherPea controlDispatcherPea = EasyMock.createMockBuilder(ControlDispatcherPea.class)
            .addMockedMethod("dispatchPendingWorkAssignment",WorkAssignment.class, TransferZoneRedeckingPreference.class)
            .addMockedMethod("getControlFinder")
            .createMock();
    controlDispatcherPea.setHibernateApi(inHibernateApi);
    EasyMock.expect(controlDispatcherPea.getControlFinder()).andReturn(inCf).anyTimes();
    // once() makes verify fail unless dispatch is called exactly one time. The capture records the
    // preference it was given.
    EasyMock.expect(controlDispatcherPea.dispatchPendingWorkAssignment((WorkAssignment)EasyMock.anyObject(), EasyMock.capture(inCapture))).andReturn(new DispatchResult()).once();
    return controlDispatcherPea;
  }

  private static Che getMockChe(@NotNull CheKindEnum inCheKindEnum){
    // A nice mock returns defaults, such as null or false, for any unstubbed Che call.
    Che che = EasyMock.createNiceMock(Che.class);
    EasyMock.expect(che.getCheKindEnum()).andReturn(inCheKindEnum).anyTimes();
    return che;
  }

  private static WorkAssignment getMockWorkAssignment(@NotNull WaMovePurposeEnum inWaMovePurposeEnum, @NotNull Che inChe){
    // A default mock, so any WorkAssignment call other than these three throws during the test.
    WorkAssignment wa = EasyMock.createMock(WorkAssignment.class);
    EasyMock.expect(wa.getWorkassignmentGkey()).andReturn(1L).anyTimes();
    EasyMock.expect(wa.getWorkassignmentMovePurposeEnum()).andReturn(inWaMovePurposeEnum).anyTimes();
    EasyMock.expect(wa.getWorkassignmentChe()).andReturn(inChe).anyTimes();
    return wa;
  }

  private static IControlFinder getMockControlFinder(CheSwap inCheSwap){
    IControlFinder cf = EasyMock.createMock(IControlFinder.class);
    // Matches any Long key. With the default count of one, verify fails if the swap lookup is
    // skipped or repeated.
    EasyMock.expect(cf.findActiveSwapForFromOrToNewWa((Long)EasyMock.anyObject())).andReturn(inCheSwap);
    return cf;
  }

  private static CheSwap getMockCheSwap(@NotNull CheSwapStatusEnum inSwapStatus){
    CheSwap cheSwap = EasyMock.createNiceMock(CheSwap.class);
    // isAccepted() is true only for ACCEPTED. Every other status reads as not accepted.
    EasyMock.expect(cheSwap.isAccepted()).andReturn(CheSwapStatusEnum.ACCEPTED == inSwapStatus).anyTimes();
    return cheSwap;
  }

  private static void assertTzReDeckingPreference(@NotNull TransferZoneRedeckingPreference inExpectedValue,
                                                  @NotNull Capture<TransferZoneRedeckingPreference> inCapture){
    // Checks capture first, so a missing dispatch call fails here rather than while reading the
    // value.
    Assert.assertTrue(inCapture.hasCaptured());
    Assert.assertEquals(inExpectedValue,inCapture.getValue());
  }

  private static HibernateApi getMockHibernateApi() {
    return (HibernateApi) EasyMock.createNiceMock(HibernateApi.class);
  }
}
