/*
 * Tests the helper in two ways: against the database inside system-user transactions, and with
 * EasyMock for the query-building path. The database tests save a seeded extension or problem type
 * under a test name, add that name to the helper's set, and call the update method in one
 * transaction. They then read the record back by primary key in a second transaction, check the
 * Custom prefix and the cleared flag, and delete the record. Two more tests load records whose
 * names are not in the sets and check that they keep their names. Each test fails on the first
 * message its PersistenceTemplate collected.
 */
package com.talbero.control.upgrade.actions;

import com.google.common.base.Throwables;
import com.talbero.extension.business.Extension;
import com.talbero.framework.ExtensionField;
import com.talbero.framework.business.atoms.ExtensionLanguageEnum;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.test.BaseTestCase;
import com.talbero.framework.util.io.ResourceUtils;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.optimization.OptimizationField;
import com.talbero.optimization.business.model.ProblemType;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;
import junit.framework.TestCase;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.easymock.EasyMock;
import org.springframework.core.io.Resource;

public class ControlUpgradeAction330004HelperSaTestSuite extends BaseTestCase {

    /**
     * This instance is only passed to helper constructors; the callbacks call
     * HibernateApi.getInstance() themselves.
     */
    private HibernateApi _hibernateApi = HibernateApi.getInstance();

    public ControlUpgradeAction330004HelperSaTestSuite(String inS) {
        super(inS);
    }

    public void testUpdateStLtSchedulerRelatedFrmExtensions() {
        // A one-element array lets the anonymous callbacks store the generated key and read it in
        // a later callback, since a captured local variable cannot be reassigned.
        final long[] gkey = {0L};
        final ControlUpgradeAction330004Helper upgrade = new ControlUpgradeAction330004Helper(_hibernateApi);
        final String testExtName = "TestAscgmSchedulerConfigProvider";
        List<String> extList = new ArrayList<String>();
        extList.add(testExtName);

        // The test name is added only to this helper's set, so the test record qualifies for
        // renaming without touching the names of real extensions.
        upgrade._extensionsToUpdate.add(testExtName);
        PersistenceTemplate pt = new PersistenceTemplate(UserContextUtils.getSystemUserContext());
        MessageCollector messageCollector =
                pt.invoke(new CarinaPersistenceCallback() {

                    protected void doInTransaction() {
                        try {
                            final Extension newExt = new Extension();
                            newExt.setExtName(testExtName);
                            newExt.setExtClassName(testExtName);
                            newExt.setExtLang(ExtensionLanguageEnum.GROOVY);
                            newExt.setExtType("OPT_CONFIGURATION_PROVIDER");
                            newExt.setExtScopeLevel(1L);
                            newExt.setExtSysSeeded(true);
                            newExt.setExtFileName(testExtName + ".groovy");
                            Resource resource = ResourceUtils.loadResource("testdata/groovy/TestConfigProviderStub.groovy");
                            try (InputStream is = resource.getInputStream()) {
                                String myString = IOUtils.toString(is, "UTF-8");
                                myString = myString.replace("TestConfigProviderStub", testExtName);
                                newExt.setExtContents(myString.getBytes());
                                newExt.setExtSearchableContents(myString);
                            }
                            // The saved key is kept so that the second transaction can reload the
                            // record and so that cleanup can delete it.
                            gkey[0] = (Long) HibernateApi.getInstance().save(newExt);

                            // The rename happens after the save, on the entity already attached in
                            // this transaction; the second transaction checks whether the change
                            // was stored.
                            upgrade.updateFrmExtensions(newExt);
                        }catch (Exception deleteException){
                            // If setup or the update fails, the record saved so far is deleted
                            // before the error is rethrown, so that it does not stay behind.
                            HibernateApi.getInstance().batchDelete("Extension", new Long[]{gkey[0]});
                            Throwables.propagate(deleteException);
                        }
                    }
                });
        messageCollector =
                pt.invoke(new CarinaPersistenceCallback() {

                    protected void doInTransaction() {
                        try {
                            // The record is reloaded by the key from the first transaction, so the
                            // assertions see the stored state rather than the in-memory entity.
                            DomainQuery dq = QueryUtils.createDomainQuery("Extension")
                                    .addDqPredicate(PredicateFactory.eq(ExtensionField.IS_EXTENSION_DEPRECATED, false))
                                    .addDqPredicate(PredicateFactory.in(ExtensionField.EXT_GKEY, new Long[]{gkey[0]}))
                                    .addDqField(ExtensionField.EXT_SYS_SEEDED);

                            List<Extension> result = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);

                            // If no row comes back, get(0) throws, the error is rethrown, and it
                            // shows up as a collected message that fails the test.
                            Extension ext = result.get(0);

                            TestCase.assertTrue("the extension is not updated from system seed to non system seeded", !ext.isSystemSeeded());
                            TestCase.assertTrue("the extension name is not uppdated ", ext.getExtName().startsWith("Custom"));

                        }catch (Exception deleteException)
                        {
                            Throwables.propagate(deleteException);
                        }finally {
                            // The test extension is deleted in the finally block whether the
                            // assertions pass or fail.
                            HibernateApi.getInstance().batchDelete("Extension", new Long[]{gkey[0]});
                        }
                        }
                });
        // A failure inside either callback reaches the test only through the collector, so its
        // first message is turned into a test failure here.
        if (messageCollector.containsMessage()) {
            Assert.fail(messageCollector.getMessages().get(0).toString());
        }
    }

    public void testUpgradeProblemType() {
        final ControlUpgradeAction330004Helper upgrade = new ControlUpgradeAction330004Helper(_hibernateApi);
        final long[] gkey = {0L};
        final String testProblemTypeId = "TEST_ASC_ST_SCHEDULER";

        // As in the extension test, the test id is made eligible on this helper only.
        upgrade._problemTypesToUpdate.add(testProblemTypeId);

        PersistenceTemplate pt = new PersistenceTemplate(UserContextUtils.getSystemUserContext());
        MessageCollector messageCollector =
                pt.invoke(new CarinaPersistenceCallback() {

                    protected void doInTransaction() {
                        try {
                            final ProblemType pt = new ProblemType();
                            pt.setProbtypeId(testProblemTypeId);
                            pt.setProbtypeSolution("TEST_PROBLEM_SOLUTION");
                            pt.setProbtypeContext("TEST_CONTEXT");
                            pt.setProbtypeDescription("test problem type");
                            pt.setProbtypeSystemProvided(true);
                            gkey[0] = (Long) HibernateApi.getInstance().save(pt);
                            LOGGER.debug(gkey[0]);
                            // The update changes the entity saved in the same transaction; the
                            // next transaction checks the id TEST_ASC_ST_SCHEDULER was stored as
                            // CustomTEST_ASC_ST_SCHEDULER.
                            upgrade.updateProblemType(pt);

                        }catch (Exception deleteException){
                            Throwables.propagate(deleteException);
                        }
                    }
                });
        messageCollector =
                pt.invoke(new CarinaPersistenceCallback() {

                    protected void doInTransaction() {
                        try {
                            DomainQuery dq = QueryUtils.createDomainQuery("ProblemType");
                            dq.addDqPredicate(PredicateFactory.in(OptimizationField.PROBTYPE_GKEY, new Long[]{gkey[0]}));
                            dq.addDqField(OptimizationField.PROBTYPE_SYSTEM_PROVIDED);

                            List<ProblemType> result = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);

                            ProblemType pt = result.get(0);
                            TestCase.assertTrue("the problem type is not updated from system seed to non system seeded", !pt.getProbtypeSystemProvided());
                            TestCase.assertTrue("the extension name is not uppdated ", pt.getProbtypeId().startsWith("Custom"));

                            // The same key-based query that loaded the record is reused to delete
                            // it.
                            HibernateApi.getInstance().deleteByDomainQuery(dq);
                        }catch (Exception deleteException){
                            Throwables.propagate(deleteException);
                        }

                    }
                });
        if (messageCollector.containsMessage()) {
            Assert.fail(messageCollector.getMessages().get(0).toString());
        }
    }

    public void testGetAllAscProblemSolutions(){
        HibernateApi mockHibernate = EasyMock.createMock(HibernateApi.class);
        // Any entity query on the mock throws, so the test fails if getProblemSolutionsToModify
        // sends its ProblemSolution query.
        EasyMock.expect(mockHibernate.findEntitiesByDomainQuery((DomainQuery)EasyMock.anyObject()))
                .andThrow(new RuntimeException("method is trying to fetch the problem solutions which are not related to St/Lt scheduler"))
                .anyTimes();
        // A partial mock: only the two key-list methods are replaced, and
        // getProblemSolutionsToModify keeps its real code built on the mocked HibernateApi.
        ControlUpgradeAction330004Helper mockHelper = EasyMock.createMockBuilder(ControlUpgradeAction330004Helper.class).withConstructor(HibernateApi.class).withArgs(mockHibernate).addMockedMethods("getExtensionGkeyList", "getProblemTypeGkeyList").createMock();

        // With every key lookup returning an empty list, no condition is added to the disjunction,
        // so the method must return an empty list without a query.
        EasyMock.expect(mockHelper.getExtensionGkeyList((List)EasyMock.anyObject())).andReturn(new ArrayList<Serializable>()).anyTimes();
        EasyMock.expect(mockHelper.getProblemTypeGkeyList((List)EasyMock.anyObject())).andReturn(new ArrayList<Serializable>()).anyTimes();

        EasyMock.replay(mockHibernate, mockHelper);

        TestCase.assertTrue("the method fetching the problem solutions which are not related to St/Lt scheduler", mockHelper.getProblemSolutionsToModify().isEmpty());

        // The expectations use anyTimes, so verification also passes when the mocked methods are
        // never called.
        EasyMock.verify(mockHibernate, mockHelper);
    }

    public void testUpdateProblemType(){
        final HibernateApi hibernateApi = HibernateApi.getInstance();
        final ControlUpgradeAction330004Helper helper = new ControlUpgradeAction330004Helper(hibernateApi);

        PersistenceTemplate pt = new PersistenceTemplate(UserContextUtils.getSystemUserContext());
        MessageCollector messageCollector = pt.invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                try {
                    // This id is not in _problemTypesToUpdate, so updateProblemType must leave it
                    // unchanged; the test needs such a row in the database, or get(0) fails.
                    String problemTypeId = "ASC_IDR_SCHEDULER";
                    DomainQuery dq = QueryUtils.createDomainQuery("ProblemType");
                    dq.addDqPredicate(PredicateFactory.eq(OptimizationField.PROBTYPE_ID, problemTypeId));
                    ProblemType pt = (ProblemType) hibernateApi.findEntitiesByDomainQuery(dq).get(0);
                    helper.updateProblemType(pt);
                    String probtypeId = pt.getProbtypeId();
                    // Checking for the prefix anywhere in the id shows that no rename was done.
                    TestCase.assertTrue("Problem type not related to St/Lt schedulers got updated", !probtypeId.contains(helper.CUSTOM));

                }catch (Exception deleteException){
                 Throwables.propagate(deleteException);
                }

            }
        });
        if (messageCollector.containsMessage()) {
            Assert.fail(messageCollector.getMessages().get(0).toString());
        }
    }

    public void testUpdateFrmExtensions(){
        final HibernateApi hibernateApi = HibernateApi.getInstance();
        final ControlUpgradeAction330004Helper helper = new ControlUpgradeAction330004Helper(hibernateApi);

        PersistenceTemplate pt = new PersistenceTemplate(UserContextUtils.getSystemUserContext());
        MessageCollector messageCollector = pt.invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                try {
                    // This name is not in _extensionsToUpdate, so updateFrmExtensions must not
                    // change it; the test needs such a non-deprecated extension to exist.
                    String extName = "AscidSchedulerStatusHandler";
                    DomainQuery dq = QueryUtils.createDomainQuery("Extension")
                                                 .addDqPredicate(PredicateFactory.eq(ExtensionField.IS_EXTENSION_DEPRECATED, false))
                                                 .addDqPredicate(PredicateFactory.eq(ExtensionField.EXT_NAME, extName));
                    Extension ext = (Extension) hibernateApi.findEntitiesByDomainQuery(dq).get(0);
                    helper.updateFrmExtensions(ext);
                    String extName1 = ext.getExtName();
                    TestCase.assertTrue("Problem type not related to St/Lt schedulers got updated", !extName1.contains(helper.CUSTOM));

                }catch (Exception deleteException){
                    Throwables.propagate(deleteException);
                }

            }
        });
        if (messageCollector.containsMessage()) {
            Assert.fail(messageCollector.getMessages().get(0).toString());
        }
    }

    private static final Logger LOGGER = Logger.getLogger(ControlUpgradeAction330004HelperSaTestSuite.class);
}
