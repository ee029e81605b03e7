package com.talbero.vessel.business.operation;

import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.vessel.business.atoms.ShipLcgsModeEnum;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Stand-in for the host platform's ship bin model (the root bin of a vessel class's cells): only what this module calls. */
public class ShipBinModel extends AbstractBin {

    private ShipLcgsModeEnum _lcgModeEnum;

    /** @return a new stored ship bin model with the given name */
    @NotNull
    public static ShipBinModel createShipBinModel(@NotNull final String inName) {
        ShipBinModel model = new ShipBinModel();
        model.setAbnName(inName);
        HibernateApi.getInstance().save(model);
        return model;
    }

    /** @return the stored ship bin model with the given name, made when there is none */
    @NotNull
    public static ShipBinModel findOrCreateShipBinModel(@NotNull final String inName) {
        for (Object found : HibernateApi.getInstance().findEntitiesByDomainQuery(QueryUtils.createDomainQuery("ShipBinModel"))) {
            if (inName.equals(((ShipBinModel) found).getAbnName())) {
                return (ShipBinModel) found;
            }
        }
        return createShipBinModel(inName);
    }

    /** @return the lcg mode enum */
    public ShipLcgsModeEnum getLcgModeEnum() {
        return _lcgModeEnum;
    }

    /** Sets the lcg mode enum. */
    public void setLcgModeEnum(final ShipLcgsModeEnum inValue) {
        _lcgModeEnum = inValue;
    }
}
