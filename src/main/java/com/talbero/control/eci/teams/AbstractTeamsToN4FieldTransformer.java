/*
 * Converts incoming field values from the external format into the internal format, one field at a
 * time, choosing the conversion by comparing the field id against fixed metafields. Position
 * strings go through a TeamsEciPositionAdapter and come back as a ValueObject that holds the raw
 * position plus the location type, id, slot and position type derived from it. CHE status is
 * instead computed from a ValueSource of several fields. Some fields pass through unchanged.
 * getSupportedFields, getRequiredInputClassForField and getRequiredOutputClassForField describe
 * the same fields and types that innerTransform handles, so the four must change together.
 */
package com.talbero.control.eci.teams;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.api.ArgoCompoundField;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.control.eci.api.EciPosType;
import com.talbero.control.eci.api.IEciPositionAdapter;
import com.talbero.control.esb.teams.util.TransformersHelper;
import com.talbero.external.control.eci.AbstractFieldTransformer;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.util.ValueObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Level;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Transforms field values from external (TEAMS) format to internal (N4) format.
 *
 */
public class AbstractTeamsToN4FieldTransformer extends AbstractFieldTransformer {

	@Override
	@Nullable
	protected Object innerTransform(@NotNull MetafieldId inField, @NotNull Object inValue) {
		// Defaults to the input unchanged, so the pass-through branches and the unmatched-field
		// branch all return inValue as given.
		Object convertedValue = inValue;

		// handle the position fields here
		if (EciBizMetafield.ECI_CHE_ORIGIN_ECI_POSITION.equals(inField)) {
			// Builds a field map with a null entity class name as the result;
			// getRequiredOutputClassForField declares ValueSource as the output class for this
			// field, so the two must stay in step.
			ValueObject transformMap = new ValueObject(null);
			// The String cast depends on getRequiredInputClassForField declaring String for every
			// field except CHE_STATUS_ENUM; any other input type would throw ClassCastException
			// here.
			IEciPositionAdapter adapter = new TeamsEciPositionAdapter(getUserContext(), (String)inValue);

			// The raw position is stored before parsing is checked, so the original text survives
			// even when the position cannot be resolved.
			transformMap.setFieldValue(EciBizMetafield.ECI_CHE_ORIGIN_ECI_POSITION, adapter.getRawPosition());

			// Only a resolved position gets location id, slot and position type; an unknown one
			// yields just the raw text plus LocTypeEnum.UNKNOWN, with no id or slot keys set.
			if (!adapter.isUnknownPosition()) {
				transformMap.setFieldValue(EciBizMetafield.ECI_CHE_ORIGIN_LOC_TYPE, adapter.getLocType());
				transformMap.setFieldValue(EciBizMetafield.ECI_CHE_ORIGIN_LOC_ID, adapter.getLocId());
				transformMap.setFieldValue(EciBizMetafield.ECI_CHE_ORIGIN_LOC_SLOT, adapter.getLocSlot());
				transformMap.setFieldValue(EciBizMetafield.ECI_CHE_ORIGIN_ECI_POS_TYPE, adapter.getEciPosType());
			}
			else {
				transformMap.setFieldValue(EciBizMetafield.ECI_CHE_ORIGIN_LOC_TYPE, LocTypeEnum.UNKNOWN);
			}

			convertedValue = transformMap;
		}
		else if (EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION.equals(inField)) {
			// Same pattern as the origin branch, but every key is written under the ACTUAL
			// metafields.
			ValueObject transformMap = new ValueObject(null);
			IEciPositionAdapter adapter = new TeamsEciPositionAdapter(getUserContext(), (String)inValue);

			transformMap.setFieldValue(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION, adapter.getRawPosition());

			if (!adapter.isUnknownPosition()) {
				transformMap.setFieldValue(EciBizMetafield.ECI_CHE_ACTUAL_LOC_TYPE, adapter.getLocType());
				transformMap.setFieldValue(EciBizMetafield.ECI_CHE_ACTUAL_LOC_ID, adapter.getLocId());
				transformMap.setFieldValue(EciBizMetafield.ECI_CHE_ACTUAL_LOC_SLOT, adapter.getLocSlot());
				transformMap.setFieldValue(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POS_TYPE, adapter.getEciPosType());
			}
			else {
				transformMap.setFieldValue(EciBizMetafield.ECI_CHE_ACTUAL_LOC_TYPE, LocTypeEnum.UNKNOWN);
			}

			convertedValue = transformMap;

		}
		else if (EciBizMetafield.ECI_ORDER_PROBLEM_CODE.equals(inField)) {
			convertedValue = inValue;
		}
		else if (EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL.equals(inField)) {
			convertedValue = inValue;
		}
		else if (EciBizMetafield.ECI_CRANE_ABORT_CODE.equals(inField)) {
			convertedValue = inValue;
		}
		else if (EciBizMetafield.ECI_CRANE_ABORT_DETAIL.equals(inField)) {
			convertedValue = inValue;
		}
		else if (EciBizMetafield.ECI_CONTAINER_LIFT_MODE.equals(inField)) {
			// Uses the position adapter on the lift-mode string and returns only its crane lift
			// mode, matching the EciCraneLiftMode output class declared below.
			IEciPositionAdapter adapter = new TeamsEciPositionAdapter(getUserContext(), (String)inValue);
			convertedValue = adapter.getCraneLiftMode();
		}
		else if (EciBizMetafield.ECI_UNIT_CURRENT_ECI_POSITION.equals(inField)) {
			ValueObject transformMap = new ValueObject(null);
			IEciPositionAdapter adapter = new TeamsEciPositionAdapter(getUserContext(), (String)inValue);

			transformMap.setFieldValue(EciBizMetafield.ECI_UNIT_CURRENT_ECI_POSITION, adapter.getRawPosition());

			if (!adapter.isUnknownPosition()) {
				transformMap.setFieldValue(EciBizMetafield.ECI_UNIT_CURRENT_LOC_TYPE, adapter.getLocType());
				transformMap.setFieldValue(EciBizMetafield.ECI_UNIT_CURRENT_LOC_ID, adapter.getLocId());
				transformMap.setFieldValue(EciBizMetafield.ECI_UNIT_CURRENT_LOC_SLOT, adapter.getLocSlot());
				transformMap.setFieldValue(EciBizMetafield.ECI_UNIT_CURRENT_ECI_POS_TYPE, adapter.getEciPosType());
				// Unit positions also carry the getQcTrolley value and the lift mode; lift mode
				// goes under the shared ECI_CONTAINER_LIFT_MODE key for both current and previous
				// positions.
				transformMap.setFieldValue(EciBizMetafield.ECI_UNIT_CURRENT_ECI_CRANE_TROLLEY_TYPE, adapter.getQcTrolley());
				transformMap.setFieldValue(EciBizMetafield.ECI_CONTAINER_LIFT_MODE, adapter.getCraneLiftMode());
			}
			else {
				transformMap.setFieldValue(EciBizMetafield.ECI_UNIT_CURRENT_LOC_TYPE, LocTypeEnum.UNKNOWN);
			}

			convertedValue = transformMap;
		}
		else if (EciBizMetafield.ECI_UNIT_PREV_ECI_POSITION.equals(inField)) {
			ValueObject transformMap = new ValueObject(null);
			IEciPositionAdapter adapter = new TeamsEciPositionAdapter(getUserContext(), (String)inValue);

			transformMap.setFieldValue(EciBizMetafield.ECI_UNIT_PREV_ECI_POSITION, adapter.getRawPosition());

			if (!adapter.isUnknownPosition()) {
				transformMap.setFieldValue(EciBizMetafield.ECI_UNIT_PREV_LOC_TYPE, adapter.getLocType());
				transformMap.setFieldValue(EciBizMetafield.ECI_UNIT_PREV_LOC_ID, adapter.getLocId());
				transformMap.setFieldValue(EciBizMetafield.ECI_UNIT_PREV_LOC_SLOT, adapter.getLocSlot());
				transformMap.setFieldValue(EciBizMetafield.ECI_UNIT_PREV_ECI_POS_TYPE, adapter.getEciPosType());
				transformMap.setFieldValue(EciBizMetafield.ECI_UNIT_PREV_ECI_CRANE_TROLLEY_TYPE, adapter.getQcTrolley());
				transformMap.setFieldValue(EciBizMetafield.ECI_CONTAINER_LIFT_MODE, adapter.getCraneLiftMode());
			}
			else {
				transformMap.setFieldValue(EciBizMetafield.ECI_UNIT_PREV_LOC_TYPE, LocTypeEnum.UNKNOWN);
			}

			convertedValue = transformMap;
		}
		else if (ArgoField.CHE_STATUS_ENUM.equals(inField)){
			// Here the input is a ValueSource, not a String, and the status is derived from the
			// CHE kind plus the technical and operational status read from that source.
			ValueSource source = (ValueSource)inValue;
			CheKindEnum cheKind = (CheKindEnum) source.getFieldValue(ArgoField.CHE_KIND_ENUM);
			String teamsTechnicalStatus = (String) source.getFieldValue(ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS);
			String teamsOperationalStatus = (String) source.getFieldValue(ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS);
			convertedValue = TransformersHelper.getCheStatus(cheKind, teamsTechnicalStatus, teamsOperationalStatus);
		}
		else if (ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS.equals(inField)){
			convertedValue = inValue;
		}
		else if (ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS.equals(inField)){
			convertedValue = inValue;
		}
		else if (ArgoField.CHE_LAST_KNOWN_LOC_POS.equals(inField)) {
			// CHE_LAST_KNOWN_LOC_POS -> CHE_LAST_LOC_TYPE, CHE_LAST_LOC_ID and CHE_LAST_SLOT
			ValueObject transformMap = new ValueObject(null);
			IEciPositionAdapter adapter = new TeamsEciPositionAdapter(getUserContext(), (String)inValue);

			transformMap.setFieldValue(ArgoField.CHE_LAST_KNOWN_LOC_POS, adapter.getRawPosition());

			// Unlike the ECI position branches, a resolved last-known position maps only type, id
			// and slot onto the compound CHE fields, and writes no position type.
			if (!adapter.isUnknownPosition()) {
				transformMap.setFieldValue(ArgoCompoundField.CHE_LAST_LOC_TYPE, adapter.getLocType());
				transformMap.setFieldValue(ArgoCompoundField.CHE_LAST_LOC_ID, adapter.getLocId());
				transformMap.setFieldValue(ArgoCompoundField.CHE_LAST_SLOT, adapter.getLocSlot());
			}
			else {
				transformMap.setFieldValue(ArgoCompoundField.CHE_LAST_LOC_TYPE, LocTypeEnum.UNKNOWN);
			}

			convertedValue = transformMap;
		}
		else if (EciBizMetafield.ECI_WI_DESTINATION_POS_TYPE.equals(inField)) {
			IEciPositionAdapter adapter = new TeamsEciPositionAdapter(getUserContext(), (String)inValue);
			// Returns only the derived position type, not a map, matching the EciPosType output
			// class.
			convertedValue = adapter.getEciPosType();
		}
		else {
			// Reached only for fields outside SUPPORTED_FIELD_SET, since every field in that set
			// has a branch above; the error is logged, but inValue is still returned rather than
			// null.
			log(Level.ERROR, "Could not convert value for field [field=" + inField + " value=" + inValue + "]");
		}
		return convertedValue;
	}

	@Override
	@Nullable
	public Set<MetafieldId> getSupportedFields() {
		// Each call wraps the shared static set in a read-only view, so callers cannot alter the
		// supported fields.
		return Collections.unmodifiableSet(SUPPORTED_FIELD_SET);
	}

	//Classes of the input values: ValueSource for CHE_STATUS_ENUM, String for everything else
	@Override
	protected Class getRequiredInputClassForField(@NotNull final MetafieldId inField) {
		// CHE_STATUS_ENUM is the only field whose input is a ValueSource, which matches the cast
		// in innerTransform.
		if (ArgoField.CHE_STATUS_ENUM.equals(inField)){
			return ValueSource.class;
		}
		return String.class;
	}

	@Override
	protected Class getRequiredOutputClassForField(@NotNull final MetafieldId inField) {
		// Fields that innerTransform turns into field maps report ValueSource; lift mode and
		// destination position type report their enum classes.
		if (EciBizMetafield.ECI_CHE_ORIGIN_ECI_POSITION.equals(inField)) {
			return ValueSource.class;
		}
		if (EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION.equals(inField)){
			return ValueSource.class;
		}
		if (EciBizMetafield.ECI_UNIT_CURRENT_ECI_POSITION.equals(inField)) {
			return ValueSource.class;
		}
		if (EciBizMetafield.ECI_UNIT_PREV_ECI_POSITION.equals(inField)) {
			return ValueSource.class;
		}
		if (EciBizMetafield.ECI_CONTAINER_LIFT_MODE.equals(inField)) {
			return EciCraneLiftMode.class;
		}
		if (ArgoField.CHE_LAST_KNOWN_LOC_POS.equals(inField)) {
			return ValueSource.class;
		}
		if (EciBizMetafield.ECI_WI_DESTINATION_POS_TYPE.equals(inField)) {
			return EciPosType.class;
		}

		// Pass-through and CHE status fields, for example ECI_ORDER_PROBLEM_CODE, fall through to
		// findClassForField.
		return findClassForField(inField);
	}

	/**
	 * Filled once in the static initializer below; a field given a new branch in innerTransform
	 * must also be added here to be reported as supported.
	 */
	private static final Set<MetafieldId> SUPPORTED_FIELD_SET = new HashSet<MetafieldId>();

	static {
		SUPPORTED_FIELD_SET.add(EciBizMetafield.ECI_CHE_ORIGIN_ECI_POSITION);
		SUPPORTED_FIELD_SET.add(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION);
		SUPPORTED_FIELD_SET.add(EciBizMetafield.ECI_ORDER_PROBLEM_CODE);
		SUPPORTED_FIELD_SET.add(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL);
		SUPPORTED_FIELD_SET.add(EciBizMetafield.ECI_CRANE_ABORT_CODE);
		SUPPORTED_FIELD_SET.add(EciBizMetafield.ECI_CRANE_ABORT_DETAIL);
		SUPPORTED_FIELD_SET.add(EciBizMetafield.ECI_WI_DESTINATION_POS_TYPE);
		SUPPORTED_FIELD_SET.add(EciBizMetafield.ECI_CONTAINER_LIFT_MODE);
		SUPPORTED_FIELD_SET.add(EciBizMetafield.ECI_UNIT_CURRENT_ECI_POSITION);
		SUPPORTED_FIELD_SET.add(EciBizMetafield.ECI_UNIT_PREV_ECI_POSITION);
		SUPPORTED_FIELD_SET.add(ArgoField.CHE_STATUS_ENUM);
		SUPPORTED_FIELD_SET.add(ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS);
		SUPPORTED_FIELD_SET.add(ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS);
		SUPPORTED_FIELD_SET.add(ArgoField.CHE_LAST_KNOWN_LOC_POS);
	}

}
