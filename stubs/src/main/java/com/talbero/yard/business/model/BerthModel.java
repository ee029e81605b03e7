package com.talbero.yard.business.model;

import com.talbero.argo.business.model.Complex;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.atoms.LinearOriginEnum;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host platform's berth model of a complex: only what this module calls. */
public class BerthModel extends AbstractBin {

    private static final List<BerthModel> ALL = new ArrayList<>();

    private Complex _complex;
    private LinearOriginEnum _brmLinearOrigin;

    /** @return the berth model of the complex, made (and stored) when there is none */
    public static BerthModel findOrCreateBerthModel(final Complex inComplex) {
        synchronized (ALL) {
            for (BerthModel model : ALL) {
                if (model._complex == inComplex) {
                    return model;
                }
            }
            BerthModel model = new BerthModel();
            model._complex = inComplex;
            ALL.add(model);
            HibernateApi.getInstance().save(model);
            return model;
        }
    }

    /** @return the end of the quay from which the model's offsets are counted */
    public LinearOriginEnum getBrmLinearOrigin() {
        return _brmLinearOrigin;
    }
}
