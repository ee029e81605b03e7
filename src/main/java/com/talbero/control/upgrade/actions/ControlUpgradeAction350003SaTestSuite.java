/*
 * Checks the 350003 upgrade from start to end against a real session for yard 1111. It confirms
 * that no system-seeded LoadSwapEvaluator library exists, creates one, confirms it exists, runs
 * upgradeTask, and confirms it is gone. Each step runs in its own session call, and throwIfError
 * turns any failure inside a step into a test failure.
 */
package com.talbero.control.upgrade.actions;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.extension.business.Extension;
import com.talbero.framework.ExtensionField;
import com.talbero.framework.business.atoms.ExtensionLanguageEnum;
import com.talbero.framework.extension.FrameworkExtensionTypes;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class ControlUpgradeAction350003SaTestSuite {

    @Test
    public void testUpgradeAction() {
        Assert.assertTrue(true);

        BaseArgoTestCase testCase = new BaseArgoTestCase("ControlUpgradeAction350003SaTestSuite");
        // Each step gets a separate session invocation, so the extension created in one step is
        // looked up again in the next rather than read from the same session.
        testCase.sessionForYard1111().invokeRunnable(() -> assertExtensionExists(false)).throwIfError();
        testCase.sessionForYard1111().invokeRunnable(() -> createExtension()).throwIfError();
        testCase.sessionForYard1111().invokeRunnable(() -> assertExtensionExists(true)).throwIfError();
        testCase.sessionForYard1111().invokeRunnable(() -> {
            ControlUpgradeAction350003 upgradeAction = new ControlUpgradeAction350003();
            upgradeAction.upgradeTask();
        }).throwIfError();
        testCase.sessionForYard1111().invokeRunnable(() -> assertExtensionExists(false)).throwIfError();
    }

    private static void assertExtensionExists(boolean inExpectExists) {
        List<Extension> extensions = findSystemSeededExtensions(ControlUpgradeAction350003.LOAD_SWAP_EVALUATOR);
        Assert.assertEquals(String.format("Expect system seeded extension for (%s) to exists - (%s)", ControlUpgradeAction350003.LOAD_SWAP_EVALUATOR, inExpectExists), inExpectExists, !extensions.isEmpty());
    }

    /**
     * Narrows the upgrade's own query with an EXT_TYPE filter for LIBRARY, matching the type used
     * by createExtension.
     */
    private static List<Extension> findSystemSeededExtensions(String inLibraryName) {
        DomainQuery dq = QueryUtils.createDomainQuery("Extension")
                .addDqPredicate(PredicateFactory.eq(ExtensionField.IS_EXTENSION_DEPRECATED, Boolean.FALSE))
                .addDqPredicate(PredicateFactory.eq(ExtensionField.EXT_NAME, inLibraryName))
                .addDqPredicate(PredicateFactory.eq(ExtensionField.EXT_TYPE, FrameworkExtensionTypes.LIBRARY.getTypeId()))
                .addDqPredicate(PredicateFactory.eq(ExtensionField.EXT_SYS_SEEDED, true));

        return HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
    }

    /**
     * The Groovy body is a minimal class whose name matches the library; the scope comes from the
     * thread user context, which is why that context is asserted non-null first.
     */
    private static void createExtension() {
        String extensionContents = "class LoadSwapEvaluator {}";
        Assert.assertNotNull(ContextHelper.getThreadUserContext());
        Extension extension = Extension.createOrUpdateAtHighLevel(ControlUpgradeAction350003.LOAD_SWAP_EVALUATOR, ExtensionLanguageEnum.GROOVY, FrameworkExtensionTypes.LIBRARY.getTypeId(), extensionContents.getBytes(), ContextHelper.getThreadUserContext().getScopeCoordinate());
        // Without this flag, neither the lookup in this test nor the upgrade query would match the
        // new extension.
        extension.setExtSysSeeded(true);
    }
}
