package com.talbero.yard.business.model;

import com.talbero.framework.persistence.HibernateApi;
import com.talbero.spatial.business.model.AbstractBin;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Stand-in for the host platform's berth (a bin of a yard bin model along the quay): only what this module calls. */
public class Berth extends AbstractBin {

    private static final List<Berth> ALL = new ArrayList<>();

    private YardBinModel _model;
    private String _code;
    private Long _bthMeterMarkCm;
    private Double _bthFacingDirectionDeg;

    /** @return the bin as a berth, or null when it is none */
    public static Berth downcast(final AbstractBin inBin) {
        return inBin instanceof Berth ? HibernateApi.getInstance().downcast(inBin, Berth.class) : null;
    }

    /** @return the berth of the given code in the model, or null */
    public static Berth findBerthFromModelAndCode(final YardBinModel inModel, final String inCode) {
        synchronized (ALL) {
            for (Berth berth : ALL) {
                if (berth._model == inModel && Objects.equals(berth._code, inCode)) {
                    return berth;
                }
            }
        }
        return null;
    }

    /** @return the berths of the model, in the order they were made */
    public static List<Berth> findBerthsInYardModelOrderBySequence(final YardBinModel inModel) {
        List<Berth> found = new ArrayList<>();
        synchronized (ALL) {
            for (Berth berth : ALL) {
                if (berth._model == inModel) {
                    found.add(berth);
                }
            }
        }
        return found;
    }

    /** @return the berth of the given code in the model, made (and stored) when there is none */
    public static Berth findOrCreateBerth(final YardBinModel inModel, final String inCode) {
        Berth berth = findBerthFromModelAndCode(inModel, inCode);
        if (berth == null) {
            berth = new Berth();
            berth._model = inModel;
            berth._code = inCode;
            berth.setAbnName(inCode);
            berth.setAbnParentBin(inModel);
            synchronized (ALL) {
                ALL.add(berth);
            }
            HibernateApi.getInstance().save(berth);
        }
        return berth;
    }

    /** @return the meter mark of the berth in cm */
    public Long getBthMeterMarkCm() {
        return _bthMeterMarkCm;
    }

    /** Sets the meter mark of the berth in cm. */
    public void setBthMeterMarkCm(final Long inValue) {
        _bthMeterMarkCm = inValue;
    }

    /** @return the direction the berth faces, in degrees */
    public Double getBthFacingDirectionDeg() {
        return _bthFacingDirectionDeg;
    }

    /** Sets the direction the berth faces, in degrees. */
    public void setBthFacingDirectionDeg(final Double inValue) {
        _bthFacingDirectionDeg = inValue;
    }
}
