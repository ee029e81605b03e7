package com.talbero.vessel.business.operation;

import com.talbero.argo.business.reference.LineOperator;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.HibernatingEntity;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.vessel.business.atoms.StowageSchemeEnum;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;

/** Stand-in for the host platform's vessel: only what this module calls. */
public class Vessel extends HibernatingEntity {

    private Long _vesGkey;
    private String _vesId;
    private String _vesLloydsId;
    private String _vesRadioCallSign;
    private String _vesName;
    private VesselClass _vesVesselClass;
    private LineOperator _vesOperator;
    private StowageSchemeEnum _vesStowageScheme;

    /** @return the stored Vessel entities */
    @NotNull
    static java.util.List<Vessel> findAll() {
        java.util.List<Vessel> result = new java.util.ArrayList<>();
        for (Object found : HibernateApi.getInstance().findEntitiesByDomainQuery(QueryUtils.createDomainQuery("Vessel"))) {
            result.add((Vessel) found);
        }
        return result;
    }

    /** @return the stored vessel with the given id, or null */
    @Nullable
    public static Vessel findVesselById(@Nullable final String inId) {
        for (Vessel vessel : findAll()) {
            if (inId != null && inId.equals(vessel.getVesId())) {
                return vessel;
            }
        }
        return null;
    }

    /** @return the vessel with the given id, made with the given values when there is none */
    @NotNull
    public static Vessel findOrCreateVessel(@NotNull final String inId, @Nullable final String inLloydsId, @Nullable final String inRadioCallSign,
                                            @Nullable final String inName, @Nullable final VesselClass inVesselClass, @Nullable final LineOperator inOperator,
                                            @Nullable final StowageSchemeEnum inStowageScheme) {
        Vessel vessel = findVesselById(inId);
        if (vessel == null) {
            vessel = new Vessel();
            vessel.setVesId(inId);
            vessel.setVesLloydsId(inLloydsId);
            vessel.setVesRadioCallSign(inRadioCallSign);
            vessel.setVesName(inName);
            vessel.setVesVesselClass(inVesselClass);
            vessel.setVesOperator(inOperator);
            vessel.setVesStowageScheme(inStowageScheme);
            HibernateApi.getInstance().save(vessel);
        }
        return vessel;
    }

    @Override
    public Serializable getPrimaryKey() {
        return _vesGkey;
    }

    /** @return the ves gkey */
    public Long getVesGkey() {
        return _vesGkey;
    }

    /** Sets the ves gkey. */
    public void setVesGkey(final Long inValue) {
        _vesGkey = inValue;
    }

    /** @return the ves id */
    public String getVesId() {
        return _vesId;
    }

    /** Sets the ves id. */
    public void setVesId(final String inValue) {
        _vesId = inValue;
    }

    /** Sets the ves lloyds id. */
    public void setVesLloydsId(final String inValue) {
        _vesLloydsId = inValue;
    }

    /** @return the ves radio call sign */
    public String getVesRadioCallSign() {
        return _vesRadioCallSign;
    }

    /** Sets the ves radio call sign. */
    public void setVesRadioCallSign(final String inValue) {
        _vesRadioCallSign = inValue;
    }

    /** @return the ves name */
    public String getVesName() {
        return _vesName;
    }

    /** Sets the ves name. */
    public void setVesName(final String inValue) {
        _vesName = inValue;
    }

    /** @return the ves vessel class */
    public VesselClass getVesVesselClass() {
        return _vesVesselClass;
    }

    /** Sets the ves vessel class. */
    public void setVesVesselClass(final VesselClass inValue) {
        _vesVesselClass = inValue;
    }

    /** Sets the ves operator. */
    public void setVesOperator(final LineOperator inValue) {
        _vesOperator = inValue;
    }

    /** @return the ves stowage scheme */
    public StowageSchemeEnum getVesStowageScheme() {
        return _vesStowageScheme;
    }

    /** Sets the ves stowage scheme. */
    public void setVesStowageScheme(final StowageSchemeEnum inValue) {
        _vesStowageScheme = inValue;
    }
}
