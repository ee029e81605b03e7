package com.talbero.argo.upgrade.actions;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.CheZone;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.util.message.MessageCollector;

import org.jetbrains.annotations.NotNull;

/** Stand-in for the host platform's upgrade action that fills in the CHE name of each CHE zone: only what this module calls. */
public class ArgoUpgradeAction380029 {
    /** Sets each CHE zone that has a CHE id but no CHE name to the short name of that CHE; problems go to the returned collector. */
    @NotNull
    public MessageCollector upgradeTask() {
        return new PersistenceTemplate(UserContextUtils.getSystemUserContext()).invoke(new CarinaPersistenceCallback<Object>() {
            @Override
            protected void doInTransaction() {
                final HibernateApi api = HibernateApi.getInstance();
                for (final Object entity : api.findEntitiesByDomainQuery(QueryUtils.createDomainQuery("CheZone"))) {
                    final CheZone zone = (CheZone) entity;
                    if (zone.getChezoneCheName() == null && zone.getChezoneCheId() != null) {
                        final Che che = Che.findChe(zone.getChezoneCheId(), zone.getFieldValue(ArgoField.CHEZONE_YARD));
                        if (che != null) {
                            zone.setChezoneCheName(che.getCheShortName());
                            api.update(zone);
                        }
                    }
                }
            }
        });
    }
}
