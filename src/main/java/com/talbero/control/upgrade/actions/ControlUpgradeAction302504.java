/*
 * Deletes the workflow resource named bpmn/AscIntraLadenMove.bpmn in a transaction under the
 * system user context. Only the first resource returned for that name is deleted. The collector
 * returned by the transaction is logged when it has errors and is then returned to the caller.
 */
package com.talbero.control.upgrade.actions;

import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.upgrade.AbstractUpgradeAction;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.workflow.business.model.Resource;

import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ControlUpgradeAction302504 extends AbstractUpgradeAction {

    private static final String RESOURCE_NAME_TO_DELETE = "bpmn/AscIntraLadenMove.bpmn";
    /* (non-Javadoc)
     * @see com.talbero.framework.upgrade.AbstractUpgradeAction#getBuildNumber()
     */
    @Override
    public Integer getBuildNumber() {
        return BUILD_NUMBER;
    }

    @Override
    public MessageCollector upgradeTask() {
        Level previousLevel = LOGGER.getLevel();
        LOGGER.setLevel(Level.INFO);
        LOGGER.info("Upgrade ControlUpgradeAction302504 begin");
        // The system user context is used so that the lookup and the delete run with system-level
        // access.
        final PersistenceTemplate cb = new PersistenceTemplate(UserContextUtils.getSystemUserContext());
        MessageCollector mc = cb.invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                List<Resource> resources = Resource.getResourceByName(RESOURCE_NAME_TO_DELETE);
                // If no resource has the name, nothing happens. If several match, only the first
                // one in the list is deleted.
                if(!resources.isEmpty()){
                   Resource res = resources.get(0);
                   LOGGER.info("upgradeTask for action ControlUpgradeAction302504: deleting resource - "+res);
                   HibernateApi.getInstance().delete(res);
                }
            }
        });
        // Errors in the transaction are logged here but not thrown. The caller reads them from the
        // returned collector.
        if (mc.hasError()) {
            LOGGER.error("upgradeTask for action ControlUpgradeAction302504: failed upgrade - ");
            LOGGER.error(mc.getMessages());
        } else {
            LOGGER.info("Upgrade ControlUpgradeAction302504 end");
        }
        // The level is put back only after invoke has returned.
        LOGGER.setLevel(previousLevel);
        return mc;
    }

    private static final Integer BUILD_NUMBER = 302504;
    private static final Logger LOGGER = Logger.getLogger(ControlUpgradeAction302504.class);
}
