package com.talbero.rail.business.entity;

import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.HibernatingEntity;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.spatial.business.model.AbstractBin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host platform's railcar platform: only what this module calls. */
public class RailcarPlatform extends HibernatingEntity {

    private Long _rcarplfGkey;
    private Railcar _rcarplfRailcar;
    private RailcarPlatformDetails _rcarplfRailcarPlatformDetails;
    private AbstractBin _rcarplfBin;

    /** @return the stored RailcarPlatform entities */
    @NotNull
    public static java.util.List<RailcarPlatform> findAllRailcarPlatforms() {
        java.util.List<RailcarPlatform> result = new java.util.ArrayList<>();
        for (Object found : HibernateApi.getInstance().findEntitiesByDomainQuery(QueryUtils.createDomainQuery("RailcarPlatform"))) {
            result.add((RailcarPlatform) found);
        }
        return result;
    }

    /** @return a new stored platform of the railcar with the given sequence and label */
    @NotNull
    public static RailcarPlatform createRailcarPlatform(@NotNull final Railcar inRailcar, @Nullable final Long inSequence, @Nullable final String inLabel) {
        RailcarPlatformDetails details = new RailcarPlatformDetails();
        details.setPlfdSequence(inSequence);
        details.setPlfdLabel(inLabel);
        HibernateApi.getInstance().save(details);
        RailcarPlatform platform = new RailcarPlatform();
        platform.setRcarplfRailcar(inRailcar);
        platform.setRcarplfRailcarPlatformDetails(details);
        HibernateApi.getInstance().save(platform);
        if (inRailcar.getRcarPlatforms() != null) {
            inRailcar.getRcarPlatforms().add(platform);
        }
        return platform;
    }

    /** @return the stored platforms of the railcar with the given key */
    @NotNull
    public static List<RailcarPlatform> findPlatformsForRailcar(@Nullable final Serializable inRailcarGkey) {
        List<RailcarPlatform> result = new ArrayList<>();
        for (RailcarPlatform platform : findAllRailcarPlatforms()) {
            if (platform.getRcarplfRailcar() != null && platform.getRcarplfRailcar().getPrimaryKey() != null
                && platform.getRcarplfRailcar().getPrimaryKey().equals(inRailcarGkey)) {
                result.add(platform);
            }
        }
        return result;
    }

    /** @return the stored platform of the railcar with the given label, or null */
    @Nullable
    public static RailcarPlatform findRailcarPlatform(@Nullable final String inLabel, @Nullable final Railcar inRailcar) {
        for (RailcarPlatform platform : inRailcar == null ? new ArrayList<RailcarPlatform>() : findPlatformsForRailcar(inRailcar.getRcarGkey())) {
            if (inLabel != null && platform.getRcarplfRailcarPlatformDetails() != null
                && inLabel.equals(platform.getRcarplfRailcarPlatformDetails().getPlfdLabel())) {
                return platform;
            }
        }
        return null;
    }

    /** @return the stored platform of the railcar with the given sequence, or null */
    @Nullable
    public static RailcarPlatform findRailcarPlatform(@Nullable final Long inSequence, @Nullable final Railcar inRailcar) {
        for (RailcarPlatform platform : inRailcar == null ? new ArrayList<RailcarPlatform>() : findPlatformsForRailcar(inRailcar.getRcarGkey())) {
            if (inSequence != null && platform.getRcarplfRailcarPlatformDetails() != null
                && inSequence.equals(platform.getRcarplfRailcarPlatformDetails().getPlfdSequence())) {
                return platform;
            }
        }
        return null;
    }

    @Override
    public Serializable getPrimaryKey() {
        return _rcarplfGkey;
    }

    /** @return the rcarplf gkey */
    public Long getRcarplfGkey() {
        return _rcarplfGkey;
    }

    /** Sets the rcarplf gkey. */
    public void setRcarplfGkey(final Long inValue) {
        _rcarplfGkey = inValue;
    }

    /** @return the rcarplf railcar */
    public Railcar getRcarplfRailcar() {
        return _rcarplfRailcar;
    }

    /** Sets the rcarplf railcar. */
    public void setRcarplfRailcar(final Railcar inValue) {
        _rcarplfRailcar = inValue;
    }

    /** @return the rcarplf railcar platform details */
    public RailcarPlatformDetails getRcarplfRailcarPlatformDetails() {
        return _rcarplfRailcarPlatformDetails;
    }

    /** Sets the rcarplf railcar platform details. */
    public void setRcarplfRailcarPlatformDetails(final RailcarPlatformDetails inValue) {
        _rcarplfRailcarPlatformDetails = inValue;
    }

    /** @return the rcarplf bin */
    public AbstractBin getRcarplfBin() {
        return _rcarplfBin;
    }
}
