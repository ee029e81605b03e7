/*
 * Removes the system-seeded, non-deprecated code extensions named LoadSwapEvaluator during the
 * upgrade for build 350003. upgradeTask runs one persistence transaction under the system user
 * context, queries the matching Extension entities, clears the seeded flag on each and then
 * deletes it. The MessageCollector returned by the transaction template is passed back to the
 * upgrade framework.
 */
package com.talbero.control.upgrade.actions;

import com.talbero.extension.business.Extension;
import com.talbero.framework.ExtensionField;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.upgrade.AbstractUpgradeAction;
import com.talbero.framework.util.message.MessageCollector;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class ControlUpgradeAction350003 extends AbstractUpgradeAction {
 private static final Integer BUILD_NUMBER = 350003;

    @Override
    public Integer getBuildNumber() {
        return BUILD_NUMBER;
    }

    @Override
    @Nullable
    public MessageCollector upgradeTask() {
        LOGGER.info("Upgrade " + BUILD_NUMBER + " has begun: ");
        PersistenceTemplate pt = new PersistenceTemplate(UserContextUtils.getSystemUserContext());
        // The query and all deletes share one transaction, so either every matching extension is
        // removed or, once the exception below is rethrown, none are.
        MessageCollector messageCollector = pt.invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                // Any failure is logged here and rethrown, so the transaction does not commit
                // partial work.
                try {
                    HibernateApi hibernateApi = getHibernateApi();

                    // All three predicates must hold. Deprecated copies, other names and
                    // extensions that are not system seeded are left untouched, and an empty
                    // result makes the loop do nothing.
                    DomainQuery dq = QueryUtils.createDomainQuery("Extension")
                            .addDqPredicate(PredicateFactory.eq(ExtensionField.IS_EXTENSION_DEPRECATED, Boolean.FALSE))
                            .addDqPredicate(PredicateFactory.eq(ExtensionField.EXT_NAME, LOAD_SWAP_EVALUATOR))
                            .addDqPredicate(PredicateFactory.eq(ExtensionField.EXT_SYS_SEEDED, Boolean.TRUE));

                    List<Extension> extensions = (List<Extension>) hibernateApi.findEntitiesByDomainQuery(dq);

                    for(Extension e :extensions) {
                        // The seeded flag is cleared on each entity before that entity is deleted.
                        e.setExtSysSeeded(false);
                        hibernateApi.delete(e);
                    }
                } catch (Exception deleteException) {
                    LOGGER.error("Exception thrown while deleting the code extension " + deleteException, deleteException);
                    throw new RuntimeException(deleteException);
                }
            }
        });
        LOGGER.info("Upgrade " + BUILD_NUMBER + " finished ");
        return messageCollector;
    }

    private static final Logger LOGGER = Logger.getLogger(ControlUpgradeAction350003.class);
    /**
     * Public so the test suite can create and look up the extension under the same name the
     * upgrade deletes.
     */
    public static final String LOAD_SWAP_EVALUATOR = "LoadSwapEvaluator";
}
