/*
 * Turns a CHE gkey plus its carry position and door direction into a position string, computed
 * lazily on the first getter call that needs it. convert runs a domain query inside a persistence
 * transaction for the CHE short name, kind and automated flag, then picks a format. Automated
 * AGV/autotruck kinds give AGV.<name>.<loc>.<door>, automated yard cranes give ASCSPREADER.<name>,
 * QC gives QCSPREADER.<name>, and anything else is left unsupported. The result fields and the
 * _converted flag are shared by all getters.
 */
package com.talbero.control.eci.autodb;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.eci.CommonEciPositionAdapter;
import com.talbero.control.eci.api.IN4PositionAdapter;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.persistence.hibernate.PersistenceTemplatePropagationRequired;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.query.common.api.QueryResult;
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

	@SuppressWarnings("UnusedDeclaration")
	public N4EciPositionOnCheAdapter(
			@NotNull final UserContext inContext,
			@NotNull final Serializable inCheGkey,
			@Nullable final CarryPositionEnum inLocationOnChe,
			@Nullable final DoorDirectionEnum inDoorDirOnChe) {
		_userContext = inContext;
		_cheGkey = inCheGkey;
		_locationOnChe = inLocationOnChe;
		_doorDirOnChe = inDoorDirOnChe;
	}

	@Override
	public boolean isUnsupportedPosition() {
		// Each getter converts only if no earlier conversion succeeded, so a CHE is queried once
		// per instance unless conversion keeps failing.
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

		// The position is a yard location named by the CHE short name, with the operational
		// position id set to the formatted string; both can be null if the CHE was not found or is
		// unsupported.
		LocPosition locPosition = LocPosition.createLocPosition(LocTypeEnum.YARD, ContextHelper.getThreadYard().getLocId(), null, _cheShortName, null);
		locPosition.updatePosOperationalPosId(_formattedPosition);
		return locPosition;
	}

	public String getSlotOnCarriage() {
		// This does not trigger convert, because it depends only on the carry position given to
		// the constructor.
		return CommonEciPositionAdapter.calculateSlotOnCarriage(locationOnAgvAsString());
	}

	private void convert() {
		final PersistenceTemplate pt = new PersistenceTemplatePropagationRequired(_userContext);
		MessageCollector mc = pt.invoke(new CarinaPersistenceCallback() {
			protected void doInTransaction() {
				// The outputs are reset at the start of each transaction, so a missing CHE or an
				// unsupported kind ends with a null position and the unsupported flag set.
				_formattedPosition = null;
				_isUnsupported = true;
				LOGGER.warn("CHE inside doInTransaction " + _cheGkey);
				DomainQuery dq = QueryUtils.createDomainQuery("Che").addDqField(ArgoField.CHE_SHORT_NAME)
						.addDqField(ArgoField.CHE_KIND_ENUM)
						.addDqField(ArgoField.CHE_IS_AUTOMATED)
						.addDqPredicate(PredicateFactory.eq(ArgoField.CHE_GKEY, _cheGkey));
				final QueryResult qr = HibernateApi.getInstance().findValuesByDomainQuery(dq);
				if (qr.getTotalResultCount() == 0) {
					LOGGER.error("CHE with gkey " + _cheGkey + " not found");
				} else {
					_cheShortName = (String) qr.getValue(0, ArgoField.CHE_SHORT_NAME);
					final CheKindEnum kindEnum = (CheKindEnum) qr.getValue(0, ArgoField.CHE_KIND_ENUM);
					// Boolean.TRUE.equals treats a null flag as not automated.
					final boolean isAutomated = Boolean.TRUE.equals(qr.getValue(0, ArgoField.CHE_IS_AUTOMATED));
					// The AGV check comes first, then automated yard crane; QC needs no automated
					// flag. Example: short name A1 with FWD carry and AFT door gives "AGV.A1.F.R".
					if (Che.AGV_AUTOTRUCK_CHE_KINDS.contains(kindEnum) && isAutomated) {
						final StringBuilder sb = new StringBuilder("AGV." + _cheShortName);
						sb.append('.').append(locationOnAgvAsString());
						sb.append('.').append(doorDirOnCheAsString());
						_formattedPosition = sb.toString();
						_isUnsupported = false;
					} else if (Che.isYardCrane(kindEnum) && isAutomated) {
						_formattedPosition = "ASCSPREADER." + _cheShortName;
						_isUnsupported = false;
					} else if (kindEnum == CheKindEnum.QC) {
						_formattedPosition = "QCSPREADER." + _cheShortName;
						_isUnsupported = false;
					} else {
						LOGGER.error("Unsupported CHE kind " + kindEnum + ", " + _cheShortName);
					}
				}
			}
		});
		// On collected errors the instance is marked unsupported and the failure is thrown;
		// _converted stays false, so the next getter call reruns the query.
		if (mc.hasError()) {
			_isUnsupported = true;
			throw BizFailure.wrap(CarinaUtils.convertToBizViolation(mc));
		}
		_converted = true;
	}

	private String locationOnAgvAsString() {
		// FWD maps to F, AFT to R and CENTER to C; null, UNKNOWN and any other value map to U.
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
		// Same letters as the carry position, but there is no centre case, so only FWD and AFT get
		// a letter other than U.
		if (_doorDirOnChe == null || _doorDirOnChe == DoorDirectionEnum.UNKNOWN) {
			return "U";
		}else if (_doorDirOnChe == DoorDirectionEnum.FWD) {
			return "F";
		} else if (_doorDirOnChe == DoorDirectionEnum.AFT) {
			return "R";
		} else {
			return "U";
		}
	}

	private static final Logger LOGGER = Logger.getLogger(N4EciPositionOnCheAdapter.class);

	/**
	 * Set only after a transaction finishes without collected errors.
	 */
	private boolean _converted;
	private boolean _isUnsupported;
	private UserContext _userContext;
	private Serializable _cheGkey;
	private CarryPositionEnum _locationOnChe;
	private DoorDirectionEnum _doorDirOnChe;

	private String _cheShortName;
	private String _formattedPosition;
}
