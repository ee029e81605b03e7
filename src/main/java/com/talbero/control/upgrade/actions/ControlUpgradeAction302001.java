/*
 * Deletes the system resource groups named DISPATCH_VALIDATION and controlWorkflowResources,
 * together with their associated artifacts. Both deletions run in one transaction under the system
 * user context. A name with no matching system group is logged and skipped. The collector returned
 * by the transaction becomes the result, its errors are logged, and any exception thrown by invoke
 * itself propagates after the logger level is restored.
 */
package com.talbero.control.upgrade.actions;

import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.upgrade.AbstractUpgradeAction;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.workflow.business.model.ResourceGroup;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ControlUpgradeAction302001 extends AbstractUpgradeAction {

    /**
     * Group names are processed in this list order. Only groups that are system resource groups
     * are looked up.
     */
    private static final List<String> RESOURCE_GROUPS_TO_DELETE = Arrays.asList("DISPATCH_VALIDATION","controlWorkflowResources");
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
        LOGGER.info("Upgrade ControlUpgradeAction302001 begin");
        // Replaced by the collector that invoke returns, so that collector is the one returned
        // from a normal run.
        MessageCollector mc = MessageCollectorFactory.createMessageCollector();
        try {
            PersistenceTemplate pt = new PersistenceTemplate(UserContextUtils.getSystemUserContext());
            mc = pt.invoke(new CarinaPersistenceCallback(){
                @Override
                protected void doInTransaction() {
                    HibernateApi.getInstance();
                    for(String resourceGroupName : RESOURCE_GROUPS_TO_DELETE){
                        // A null result means no system group has this name. The loop then skips
                        // to the next name, so a missing group is not an error.
                        ResourceGroup resGrp = ResourceGroup.getSystemResourceGroupByName(resourceGroupName);
                        if(resGrp == null){
                            LOGGER.info("No system seeded resource group of name " + resourceGroupName + " was found");
                            continue;
                        }

                        LOGGER.info("Attempting to delete resource group " + resourceGroupName);
                        // Removes the group along with its associated artifacts, inside the same
                        // transaction as any other group in the list.
                        resGrp.deleteWithAssociatedArtifacts();
                    }

                }
            });
            // Errors reported by the transaction are logged here but not thrown. The caller sees
            // them through the returned collector.
            if (mc.hasError()) {
                LOGGER.error("upgradeTask for action ControlUpgradeAction302001: failed upgrade - ");
                LOGGER.error(mc.getMessages());
            } else {
                LOGGER.info("Upgrade ControlUpgradeAction302001 end");
            }
        } finally {
            // There is no catch block, so an exception from invoke propagates, and this line still
            // restores the logger level first.
            LOGGER.setLevel(previousLevel);
        }
        return mc;
    }

    private static final Integer BUILD_NUMBER = 302001;
    private static final Logger LOGGER = Logger.getLogger(ControlUpgradeAction302001.class);
}
