/*
 * Unit-tests the helper's handling of empty and null input with EasyMock, never touching a
 * database. Two tests partially mock the helper so its gkey lookups return empty lists, then check
 * that getProblemSolutions returns an empty list. Two tests mock HibernateApi to return null keys
 * and check that each lookup turns that into an empty list.
 */
package com.talbero.control.upgrade.actions;

import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.query.DomainQuery;

import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

import org.easymock.EasyMock;

public class ProblemTypeRemovalUpgradeHelperMockSaTestSuite extends TestCase {

  public void testGetProblemSolutionsIfCodeExtensionAndProblemTypeDoesNotExist(){
    // The partial mock runs the real getProblemSolutions and replaces only the two named lookups.
    // The constructor gets the value of EasyMock.anyObject(), which is null, so the test also
    // shows that no HibernateApi call is made when every lookup is empty.
    ProblemTypeRemovalUpgradeHelper mockHelper = (ProblemTypeRemovalUpgradeHelper) EasyMock.createMockBuilder(ProblemTypeRemovalUpgradeHelper.class)
            .withConstructor(HibernateApi.class)
            .withArgs(EasyMock.anyObject())
            .addMockedMethods("getExtensionGkeyList", "getProblemTypeGkeyList")
            .createMock();

    List emptyList = new ArrayList<>();
    // anyTimes means verify below passes however many of these lookups are made, including none.
    EasyMock.expect(mockHelper.getExtensionGkeyList(emptyList)).andReturn(emptyList).anyTimes();
    EasyMock.expect(mockHelper.getProblemTypeGkeyList(emptyList)).andReturn(emptyList).anyTimes();
    EasyMock.replay(mockHelper);

    assertTrue("the method fetching the problem solutions which are not related to St/Lt scheduler",
            mockHelper.getProblemSolutions(emptyList, emptyList, emptyList, emptyList, emptyList).isEmpty());

    EasyMock.verify(mockHelper);
  }

  public void testGetProblemSolutionsIfInputParametersAreNull(){
    ProblemTypeRemovalUpgradeHelper mockHelper = (ProblemTypeRemovalUpgradeHelper) EasyMock.createMockBuilder(ProblemTypeRemovalUpgradeHelper.class)
            .withConstructor(HibernateApi.class)
            .withArgs(EasyMock.anyObject())
            .addMockedMethods("getExtensionGkeyList", "getProblemTypeGkeyList")
            .createMock();

    List emptyList = new ArrayList<>();
    // The real method passes its null arguments straight to the lookups, so these expectations
    // must match null rather than an empty list.
    EasyMock.expect(mockHelper.getExtensionGkeyList(null)).andReturn(emptyList).anyTimes();
    EasyMock.expect(mockHelper.getProblemTypeGkeyList(null)).andReturn(emptyList).anyTimes();
    EasyMock.replay(mockHelper);

    assertTrue("the method fetching the problem solutions which are not related to St/Lt scheduler",
            mockHelper.getProblemSolutions(null, null, null, null, null).isEmpty());

    EasyMock.verify(mockHelper);

  }

  public void testGetExtensionGkeyListWhenEntityNotInDb(){
    HibernateApi mockHibernate = (HibernateApi) EasyMock.createMock(HibernateApi.class);
    // once makes verify fail unless exactly one key query is made, so the single-name list must
    // reach HibernateApi.
    EasyMock.expect(mockHibernate.findPrimaryKeysByDomainQuery((DomainQuery) EasyMock.anyObject())).andReturn(null).once();

    ProblemTypeRemovalUpgradeHelper upgradeHelper = new ProblemTypeRemovalUpgradeHelper(mockHibernate);

    EasyMock.replay(mockHibernate);
    List<String> list = new ArrayList<>();
    list.add("TEST");
    assertEquals(0, upgradeHelper.getExtensionGkeyList(list).size());
    EasyMock.verify(mockHibernate);
  }

  public void testGetProblemTypeGkeyListWhenEntityNotInDb(){
    HibernateApi mockHibernate = (HibernateApi) EasyMock.createMock(HibernateApi.class);
    EasyMock.expect(mockHibernate.findPrimaryKeysByDomainQuery((DomainQuery) EasyMock.anyObject())).andReturn(null).once();

    ProblemTypeRemovalUpgradeHelper upgradeHelper = new ProblemTypeRemovalUpgradeHelper(mockHibernate);

    EasyMock.replay(mockHibernate);
    List<String> list = new ArrayList<>();
    list.add("TEST");
    assertEquals(0, upgradeHelper.getProblemTypeGkeyList(list).size());
    EasyMock.verify(mockHibernate);
  }

}
