/*
 * Turns a CHE key, plus an optional carry position and door direction, into a position string. The
 * string is built lazily and cached. The first call to any getter runs convert(), which loads the
 * CHE inside a persistence transaction and builds the string according to its kind: AGVs get four
 * dot-separated parts, ASC and QC machines get a spreader string, and other kinds are unsupported.
 * _converted is set only when the transaction reports no error, so a failed run is retried on the
 * next getter call. getLocPosition wraps the cached result in a yard position for the current
 * thread's yard.
 */
package com.talbero.control.eci.teams;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.eci.api.IN4PositionAdapter;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.persistence.hibernate.PersistenceTemplatePropagationRequired;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.business.atoms.CarryPositionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class N4EciPositionOnCheAdapter implements IN4PositionAdapter {
  
  public N4EciPositionOnCheAdapter(@NotNull UserContext inContext, @NotNull Serializable inCheGkey,
                                   @Nullable CarryPositionEnum inLocationOnChe, @Nullable DoorDirectionEnum inDoorDirOnChe) {
    _userContext = inContext;
    _cheGkey = inCheGkey;
    _locationOnChe = inLocationOnChe;
    _doorDirOnChe = inDoorDirOnChe;
  }
  
  @Override
  public boolean isUnsupportedPosition() {
    // Each getter converts on first use; if convert() throws, _converted stays false and the next
    // call tries again.
    if (!_converted) {
      convert();
    }
    
    return _isUnsupported;
  }

  @Override
  public String getPosition() {
    if (!_converted) {
      convert();
    }

    return _formattedPosition;
  }

  public String getCheShortName() {
    if (!_converted) {
      convert();
    }

    return _cheShortName;
  }

  public LocPosition getLocPosition() {
    if (!_converted) {
      convert();
    }

    // A new LocPosition is built on every call and is not cached. Its operational position id is
    // the formatted string, which is null when the CHE was missing or of an unsupported kind.
    LocPosition locPosition = LocPosition.createLocPosition(LocTypeEnum.YARD, ContextHelper.getThreadYard().getLocId(), null, _cheShortName, null);
    locPosition.updatePosOperationalPosId(_formattedPosition);
    return locPosition;
  }

  private void convert() {
    PersistenceTemplate pt = new PersistenceTemplatePropagationRequired(_userContext);
    MessageCollector mc = pt.invoke(new CarinaPersistenceCallback() {
      protected void doInTransaction() {
        // The fields are reset to the unsupported state before the lookup. A missing CHE or an
        // unknown kind then leaves _isUnsupported true and _formattedPosition null. Neither case
        // adds an error, so convert() still marks the result as converted.
        _formattedPosition = null;
        _isUnsupported = true;

        LOGGER.warn("CHE inside doInTransaction " + _cheGkey);

        Che che = (Che)HibernateApi.getInstance().get(Che.class, _cheGkey);
        if (che == null) {
          LOGGER.error("CHE with gkey " + _cheGkey + " not found");
          return;
        }

        _cheShortName = che.getCheShortName();

        if (che.getCheKindEnum() == CheKindEnum.AGV) {
          // Example: an AGV with short name "A12", carry position FWD and door direction AFT gives
          // "AGV.A12.F.R".
          StringBuilder sb = new StringBuilder("AGV." + che.getCheShortName());
          sb.append('.').append(locationOnAgvAsString());
          sb.append('.').append(doorDirOnCheAsString());
          _formattedPosition = sb.toString();
          _isUnsupported = false;

        } else if (che.getCheKindEnum() == CheKindEnum.ASC) {
          _formattedPosition = "ASCSPREADER." + che.getCheShortName();
          _isUnsupported = false;

        } else if (che.getCheKindEnum() == CheKindEnum.QC) {
          _formattedPosition = "QCSPREADER." + che.getCheShortName();
          _isUnsupported = false;

        } else {
          LOGGER.error("Unsupported CHE kind " + che.getCheKindEnum().getName() + ", " + che.getCheShortName());
        }
      }
    });

    // Errors collected in the transaction mark the position unsupported and are rethrown as a
    // BizFailure, leaving _converted false.
    if (mc.hasError()) {
      _isUnsupported = true;
      throw BizFailure.wrap(CarinaUtils.convertToBizViolation(mc));
    }

    // successfully converted
    _converted = true;
  }

  private String locationOnAgvAsString() {
    // FWD maps to "F", AFT to "R" and CENTER to "C"; null, UNKNOWN and any other value map to "U".
    if (_locationOnChe == null || _locationOnChe == CarryPositionEnum.UNKNOWN) {
      return "U";

    } else if (_locationOnChe == CarryPositionEnum.FWD) {
      return "F";

    } else if (_locationOnChe == CarryPositionEnum.AFT) {
      return "R";

    } else if (_locationOnChe == CarryPositionEnum.CENTER) {
      return "C";

    } else {
      return "U";

    }
  }

  private String doorDirOnCheAsString() {
    // FWD maps to "F" and AFT to "R"; null, UNKNOWN and any other value map to "U".
    if (_doorDirOnChe == null || _doorDirOnChe == DoorDirectionEnum.UNKNOWN) {
      return "U";

    } else if (_doorDirOnChe == DoorDirectionEnum.FWD) {
      return "F";

    } else if (_doorDirOnChe == DoorDirectionEnum.AFT) {
      return "R";

    } else {
      return "U";

    }
  }

  // Constants
  private static final Logger LOGGER = Logger.getLogger(N4EciPositionOnCheAdapter.class);

  // Member vars
  private boolean _converted;
  private boolean _isUnsupported;
  private UserContext _userContext;
  private Serializable _cheGkey;
  private CarryPositionEnum _locationOnChe;
  private DoorDirectionEnum _doorDirOnChe;
  /**
   * Set only when the CHE is found, so it stays null after a lookup miss.
   */
  private String _cheShortName;
  private String _formattedPosition;
}
