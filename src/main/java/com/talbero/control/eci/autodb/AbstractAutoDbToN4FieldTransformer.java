/*
 * Converts field values coming from AutoDb into the values and shapes that N4 metafields expect.
 * innerTransform picks a branch by metafield. Position fields wrap the raw position string in an
 * AutoDbEciPositionAdapter and return a ValueObject holding the formatted position, plus type
 * details when the adapter recognises the position. CHE status and battery state go to
 * TransformersHelper, the abort type is looked up in a static table, and some fields pass through
 * unchanged. The two getRequired*ClassForField methods declare, per field, the input type each
 * branch casts to and the type it returns. The only shared state is the two static tables, which
 * are built once at class load.
 */
package com.talbero.control.eci.autodb;

import com.google.common.collect.ImmutableMap;
import com.talbero.argo.ArgoField;
import com.talbero.argo.business.api.ArgoCompoundField;
import com.talbero.argo.business.atoms.BatteryStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WaAbortTypeEnum;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.control.eci.api.EciPosType;
import com.talbero.control.eci.api.IEciPositionAdapter;
import com.talbero.control.esb.autodb.util.TransformersHelper;
import com.talbero.control.portal.SpreaderOrientation;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.util.ValueMap;
import com.talbero.framework.util.ValueObject;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AbstractAutoDbToN4FieldTransformer extends AbstractEciToN4FieldTransformer
{

	/**
	 * Returns a read-only view of the static set, so callers cannot add or remove supported fields
	 * through it.
	 */
	@Override
	@Nullable
	public Set<MetafieldId> getSupportedFields()
	{
		return Collections.unmodifiableSet(SUPPORTED_FIELD_SET);
	}

	/**
	 * Translate input value associated with metafield Id into corresponding value compatible to field's target type.
	 *
	 * @param inField field for which to transform the value
	 * @param inValue value to be transformed.
	 * @return transformed value.
	 */
	@Nullable
	@Override
	protected Object innerTransform(@NotNull MetafieldId inField, @NotNull Object inValue)
	{
		// The input is the default result. An unmatched field therefore comes back unchanged
		// (after an error is logged) rather than as null.
		Object convertedValue = inValue;
		if (EciBizMetafield.ECI_CHE_ORIGIN_ECI_POSITION.equals(inField))
		{
			// The input ValueObject carries the raw AutoDb position string under the same field id
			// that the result map uses for the formatted position. The helper reads it from there.
			IEciPositionAdapter adapter = getAutoDbEciPositionAdapter((ValueObject) inValue, EciBizMetafield.ECI_CHE_ORIGIN_ECI_POSITION);

			ValueObject transformMap = new ValueObject(null);
			transformMap.setFieldValue(EciBizMetafield.ECI_CHE_ORIGIN_ECI_POSITION, getEciPosition(adapter));
			// The position type is written only for a recognised position. For an unknown position
			// the map holds just the formatted position, so readers must allow the type key to be
			// absent.
			if (!adapter.isUnknownPosition())
			{
				transformMap.setFieldValue(EciBizMetafield.ECI_CHE_ORIGIN_ECI_POS_TYPE, adapter.getEciPosType());
			}
			convertedValue = transformMap;
		}
		else if (EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION.equals(inField))
		{
			// The actual position also needs the slot on the carriage, read from
			// ECI_ASC_POS_ON_TRUCK in the same input map and passed to the three-argument adapter
			// constructor.
			String cheActualEciPos = (String) ((ValueObject) inValue).getFieldValue(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION);
			String posSlotOnCarriage = (String) ((ValueObject) inValue).getFieldValue(EciBizMetafield.ECI_ASC_POS_ON_TRUCK);

			ValueObject transformMap = new ValueObject(null);
			IEciPositionAdapter adapter = new AutoDbEciPositionAdapter(getUserContext(), cheActualEciPos, posSlotOnCarriage);
			transformMap.setFieldValue(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION, getEciPosition(adapter));
			if (!adapter.isUnknownPosition())
			{
				transformMap.setFieldValue(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POS_TYPE, adapter.getEciPosType());
			}
			convertedValue = transformMap;
		}
		else if (EciBizMetafield.ECI_AHT_CTR1_ECI_POSITION.equals(inField))
		{
			// The AHT container positions produce only the formatted position, with no position
			// type, even when the position is known.
			IEciPositionAdapter adapter = getAutoDbEciPositionAdapter((ValueObject) inValue, EciBizMetafield.ECI_AHT_CTR1_ECI_POSITION);

			ValueObject transformMap = new ValueObject(null);
			transformMap.setFieldValue(EciBizMetafield.ECI_AHT_CTR1_ECI_POSITION, getEciPosition(adapter));
			convertedValue = transformMap;
		}
		else if (EciBizMetafield.ECI_AHT_CTR2_ECI_POSITION.equals(inField))
		{

			IEciPositionAdapter adapter = getAutoDbEciPositionAdapter((ValueObject) inValue, EciBizMetafield.ECI_AHT_CTR2_ECI_POSITION);

			ValueObject transformMap = new ValueObject(null);
			transformMap.setFieldValue(EciBizMetafield.ECI_AHT_CTR2_ECI_POSITION, getEciPosition(adapter));
			convertedValue = transformMap;
		}
		else if (EciBizMetafield.ECI_CHE_PLANNED_DESTINATION_ECI_POSITION.equals(inField))
		{
			// The planned destination follows the same pattern as the CHE origin: formatted
			// position always, position type only when the position is recognised.
			IEciPositionAdapter adapter = getAutoDbEciPositionAdapter((ValueObject) inValue, EciBizMetafield.ECI_CHE_PLANNED_DESTINATION_ECI_POSITION);

			ValueObject transformMap = new ValueObject(null);
			transformMap.setFieldValue(EciBizMetafield.ECI_CHE_PLANNED_DESTINATION_ECI_POSITION, getEciPosition(adapter));
			if (!adapter.isUnknownPosition()) {
				transformMap.setFieldValue(EciBizMetafield.ECI_CHE_PLANNED_DESTINATION_ECI_POS_TYPE, adapter.getEciPosType());
			}
			convertedValue = transformMap;
		}
		else if (EciBizMetafield.ECI_CTR1_ORIGIN_ECI_POSITION.equals(inField))
		{

			// The container origin positions, like the AHT ones, carry only the formatted
			// position.
			IEciPositionAdapter adapter = getAutoDbEciPositionAdapter((ValueObject) inValue, EciBizMetafield.ECI_CTR1_ORIGIN_ECI_POSITION);

			ValueObject transformMap = new ValueObject(null);
			transformMap.setFieldValue(EciBizMetafield.ECI_CTR1_ORIGIN_ECI_POSITION, getEciPosition(adapter));
			convertedValue = transformMap;
		}
		else if (EciBizMetafield.ECI_CTR2_ORIGIN_ECI_POSITION.equals(inField))
		{
			IEciPositionAdapter adapter = getAutoDbEciPositionAdapter((ValueObject) inValue, EciBizMetafield.ECI_CTR2_ORIGIN_ECI_POSITION);

			ValueObject transformMap = new ValueObject(null);
			transformMap.setFieldValue(EciBizMetafield.ECI_CTR2_ORIGIN_ECI_POSITION, getEciPosition(adapter));
			convertedValue = transformMap;
		}
		else if (EciBizMetafield.ECI_CTR1_ACTUAL_ECI_POSITION.equals(inField))
		{
			// The container actual positions use the carriage slot like the CHE actual position,
			// but no position type is added.
			String ctr1ActualEciPos = (String) ((ValueObject) inValue).getFieldValue(EciBizMetafield.ECI_CTR1_ACTUAL_ECI_POSITION);
			String slotOnCarriage = (String) ((ValueObject) inValue).getFieldValue(EciBizMetafield.ECI_ASC_POS_ON_TRUCK);

			IEciPositionAdapter adapter = new AutoDbEciPositionAdapter(getUserContext(), ctr1ActualEciPos, slotOnCarriage);
			ValueObject transformMap = new ValueObject(null);
			transformMap.setFieldValue(EciBizMetafield.ECI_CTR1_ACTUAL_ECI_POSITION, getEciPosition(adapter));
			convertedValue = transformMap;
		}
		else if (EciBizMetafield.ECI_CTR2_ACTUAL_ECI_POSITION.equals(inField))
		{
			String ctr2ActualEciPos = (String) ((ValueObject) inValue).getFieldValue(EciBizMetafield.ECI_CTR2_ACTUAL_ECI_POSITION);
			String slotOnCarriage = (String) ((ValueObject) inValue).getFieldValue(EciBizMetafield.ECI_ASC_POS_ON_TRUCK);

			IEciPositionAdapter adapter = new AutoDbEciPositionAdapter(getUserContext(), ctr2ActualEciPos, slotOnCarriage);
			ValueObject transformMap = new ValueObject(null);
			transformMap.setFieldValue(EciBizMetafield.ECI_CTR2_ACTUAL_ECI_POSITION, getEciPosition(adapter));
			convertedValue = transformMap;
		}
		else if (EciBizMetafield.ECI_ORDER_PROBLEM_CODE.equals(inField))
		{
			// These problem and abort codes need no conversion. The branches exist so these
			// supported fields skip the error log at the end.
			convertedValue = inValue;
		}
		else if (EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL.equals(inField))
		{
			convertedValue = inValue;
		}
		else if (EciBizMetafield.ECI_CRANE_ABORT_CODE.equals(inField))
		{
			convertedValue = inValue;
		}
		else if (EciBizMetafield.ECI_CONTAINER_LIFT_MODE.equals(inField))
		{
			// The input here is a bare position string, not a map. Only the crane lift mode
			// derived from it is returned, which matches the EciCraneLiftMode output class
			// declared for this field.
			IEciPositionAdapter adapter = new AutoDbEciPositionAdapter(getUserContext(), (String) inValue);
			convertedValue = adapter.getCraneLiftMode();
		}
		else if (EciBizMetafield.ECI_UNIT_ORIGIN_POSITION.equals(inField))
		{
			// Unit positions carry the most detail. For a recognised position they add position
			// type, QC trolley, lift mode, door direction, carry position on the ITV, and hoist
			// and spreader positions taken from the spreader orientation. The container and
			// spreader keys are shared by the origin, current and previous branches, so each
			// result map describes only one position.
			ValueObject transformMap = new ValueObject(null);
			IEciPositionAdapter adapter = new AutoDbEciPositionAdapter(getUserContext(), (String) inValue);
			transformMap.setFieldValue(EciBizMetafield.ECI_UNIT_ORIGIN_POSITION, getEciPosition(adapter));
			if (!adapter.isUnknownPosition()) {
				transformMap.setFieldValue(EciBizMetafield.ECI_UNIT_ORIGIN_POS_TYPE, adapter.getEciPosType());
				transformMap.setFieldValue(EciBizMetafield.ECI_UNIT_ORIGIN_CRANE_TROLLEY_TYPE, adapter.getQcTrolley());
				transformMap.setFieldValue(EciBizMetafield.ECI_CONTAINER_LIFT_MODE, adapter.getCraneLiftMode());
				transformMap.setFieldValue(EciBizMetafield.ECI_CONTAINER_DOOR_DIR, adapter.getDoorDir());
				transformMap.setFieldValue(EciBizMetafield.ECI_CONTAINER_CARRY_POS_ON_ITV, adapter.getCarryPosOnItv());
				SpreaderOrientation orientation = adapter.getSpreaderOrientation();
				transformMap.setFieldValue(EciBizMetafield.ECI_HOIST_POSITION, orientation.getHoistPosition());
				transformMap.setFieldValue(EciBizMetafield.ECI_SPREADER_POSITION, orientation.getSpreaderPosition());
			}
			convertedValue = transformMap;
		}
		else if (EciBizMetafield.ECI_UNIT_CURRENT_POSITION.equals(inField))
		{
			// Same shape as the unit origin branch, keyed by the current-position field ids for
			// position, type and trolley.
			ValueObject transformMap = new ValueObject(null);
			IEciPositionAdapter adapter = new AutoDbEciPositionAdapter(getUserContext(), (String) inValue);
			transformMap.setFieldValue(EciBizMetafield.ECI_UNIT_CURRENT_POSITION, getEciPosition(adapter));
			if (!adapter.isUnknownPosition()) {
				transformMap.setFieldValue(EciBizMetafield.ECI_UNIT_CURRENT_POS_TYPE, adapter.getEciPosType());
				transformMap.setFieldValue(EciBizMetafield.ECI_UNIT_CURRENT_CRANE_TROLLEY_TYPE, adapter.getQcTrolley());
				transformMap.setFieldValue(EciBizMetafield.ECI_CONTAINER_LIFT_MODE, adapter.getCraneLiftMode());
				transformMap.setFieldValue(EciBizMetafield.ECI_CONTAINER_DOOR_DIR, adapter.getDoorDir());
				transformMap.setFieldValue(EciBizMetafield.ECI_CONTAINER_CARRY_POS_ON_ITV, adapter.getCarryPosOnItv());
				transformMap.setFieldValue(EciBizMetafield.ECI_CONTAINER_LIFT_MODE, adapter.getCraneLiftMode());
				SpreaderOrientation orientation = adapter.getSpreaderOrientation();
				transformMap.setFieldValue(EciBizMetafield.ECI_HOIST_POSITION, orientation.getHoistPosition());
				transformMap.setFieldValue(EciBizMetafield.ECI_SPREADER_POSITION, orientation.getSpreaderPosition());
			}
			convertedValue = transformMap;
		}
		else if (EciBizMetafield.ECI_UNIT_PREV_POSITION.equals(inField))
		{
			// Same shape again, keyed by the previous-position field ids.
			ValueObject transformMap = new ValueObject(null);
			IEciPositionAdapter adapter = new AutoDbEciPositionAdapter(getUserContext(), (String) inValue);
			transformMap.setFieldValue(EciBizMetafield.ECI_UNIT_PREV_POSITION, getEciPosition(adapter));
			if (!adapter.isUnknownPosition()) {
				transformMap.setFieldValue(EciBizMetafield.ECI_UNIT_PREV_POS_TYPE, adapter.getEciPosType());
				transformMap.setFieldValue(EciBizMetafield.ECI_UNIT_PREV_CRANE_TROLLEY_TYPE, adapter.getQcTrolley());
				transformMap.setFieldValue(EciBizMetafield.ECI_CONTAINER_LIFT_MODE, adapter.getCraneLiftMode());
				transformMap.setFieldValue(EciBizMetafield.ECI_CONTAINER_DOOR_DIR, adapter.getDoorDir());
				transformMap.setFieldValue(EciBizMetafield.ECI_CONTAINER_CARRY_POS_ON_ITV, adapter.getCarryPosOnItv());
				transformMap.setFieldValue(EciBizMetafield.ECI_CONTAINER_LIFT_MODE, adapter.getCraneLiftMode());
				SpreaderOrientation orientation = adapter.getSpreaderOrientation();
				transformMap.setFieldValue(EciBizMetafield.ECI_HOIST_POSITION, orientation.getHoistPosition());
				transformMap.setFieldValue(EciBizMetafield.ECI_SPREADER_POSITION, orientation.getSpreaderPosition());
			}
			convertedValue = transformMap;
		}
		else if (ArgoField.CHE_STATUS_ENUM.equals(inField))
		{
			// The CHE status is derived, not copied. The input ValueSource supplies the CHE kind
			// and the three AutoDb status strings (technical, operational, work), and
			// TransformersHelper combines them into the N4 status.
			CheKindEnum cheKind = (CheKindEnum) (((ValueSource) inValue).getFieldValue(ArgoField.CHE_KIND_ENUM));
			String autodbTechnicalStatus = (String) (((ValueSource) inValue).getFieldValue(ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS));
			String autodbOperationalStatus = (String) (((ValueSource) inValue).getFieldValue(ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS));
			String autodbWorkStatus = (String) (((ValueSource) inValue).getFieldValue(ArgoField.CHE_AUTO_CHE_WORK_STATUS));

			convertedValue = TransformersHelper.getCheStatus(cheKind, autodbTechnicalStatus, autodbOperationalStatus, autodbWorkStatus);
		}
		else if (ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS.equals(inField))
		{
			// The AutoDb technical and operational status strings are kept as they are. Only
			// CHE_STATUS_ENUM interprets them.
			convertedValue = inValue;
		}
		else if (ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS.equals(inField))
		{
			convertedValue = inValue;
		}
		else if (ArgoField.CHE_LAST_KNOWN_LOC_POS.equals(inField))
		{
			ValueObject transformMap = new ValueObject(null);

			// Besides the position string, the input map carries the primary equipment basic
			// length and the CHE kind. These feed the three-argument getEciPosition, so the
			// formatting can depend on equipment length and machine kind.
			String cheLastKnownLocPos = (String) ((ValueMap) inValue).getFieldValue(ArgoField.CHE_LAST_KNOWN_LOC_POS);
			EquipBasicLengthEnum equipBasicLengthEnum = (EquipBasicLengthEnum) ((ValueMap) inValue).getFieldValue(UnitField.UFV_PRIMARY_EQ_BASIC_LENGTH);
			CheKindEnum cheKindEnum = (CheKindEnum) ((ValueMap) inValue).getFieldValue(ArgoField.CHE_KIND_ENUM);

			IEciPositionAdapter adapter = new AutoDbEciPositionAdapter(getUserContext(), cheLastKnownLocPos);
			transformMap.setFieldValue(ArgoField.CHE_LAST_KNOWN_LOC_POS, getEciPosition(adapter, equipBasicLengthEnum, cheKindEnum));
			// A recognised position fills location type, id and slot. An unknown one sets only the
			// location type, to UNKNOWN. Either way the location type key is always present in the
			// result.
			if (!adapter.isUnknownPosition())
			{
				transformMap.setFieldValue(ArgoCompoundField.CHE_LAST_LOC_TYPE, adapter.getLocType());
				transformMap.setFieldValue(ArgoCompoundField.CHE_LAST_LOC_ID, adapter.getLocId());
				transformMap.setFieldValue(ArgoCompoundField.CHE_LAST_SLOT, adapter.getLocSlot());
			}
			else
			{
				transformMap.setFieldValue(ArgoCompoundField.CHE_LAST_LOC_TYPE, LocTypeEnum.UNKNOWN);
			}
			convertedValue = transformMap;
		}
		else if (EciBizMetafield.ECI_WI_DESTINATION_POS_TYPE.equals(inField))
		{
			// Only the position type of the destination string is returned, matching the
			// EciPosType output class.
			IEciPositionAdapter adapter = new AutoDbEciPositionAdapter(getUserContext(), (String) inValue);
			convertedValue = adapter.getEciPosType();
		}
		else if (ArgoField.CHE_ENERGY_STATE_ENUM.equals(inField))
		{
			// Maps the AutoDb battery state string to a BatteryStateEnum through the helper.
			convertedValue = TransformersHelper.convertAutoDbBatteryStateN4((String) inValue);
		}
		else if (EciBizMetafield.ECI_UNIT_PREV_OPS_POS_ID.equals(inField))
		{
			convertedValue = inValue;
		}
		else if (EciBizMetafield.ECI_ABORT_TYPE.equals(inField))
		{
			// The input is read as a ValueSource holding the problem code. See
			// convertAutoDbProblemTypeToN4AbortType for the lookup and its fallback.
			convertedValue = convertAutoDbProblemTypeToN4AbortType((ValueSource) inValue);
		}
		else
		{
			// Reached for any field without a branch. The value is logged at ERROR level and
			// returned unchanged.
			log(Level.ERROR, "Could not convert value for field [field=" + inField + " value=" + inValue + "]");
		}
		return convertedValue;
	}

	@Override
	@NotNull
	protected Class<?> getRequiredInputClassForField(@NotNull final MetafieldId inField)
	{
		// The classes returned here must match the casts in innerTransform, or the transform fails
		// with a ClassCastException. Fields not listed default to String, which covers the lift
		// mode, unit position, destination type and energy state branches, all of which cast the
		// input to String.
		if (ArgoField.CHE_STATUS_ENUM.equals(inField))
		{
			return ValueSource.class;
		}
		else if (ArgoField.CHE_LAST_KNOWN_LOC_POS.equals(inField))
		{
			return ValueObject.class;
		}
		else if (EciBizMetafield.ECI_CHE_ORIGIN_ECI_POSITION.equals(inField))
		{
			return ValueObject.class;
		}
		else if (EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION.equals(inField))
		{
			return ValueObject.class;
		}
		else if (EciBizMetafield.ECI_AHT_CTR1_ECI_POSITION.equals(inField))
		{
			return ValueObject.class;
		}
		else if (EciBizMetafield.ECI_AHT_CTR2_ECI_POSITION.equals(inField))
		{
			return ValueObject.class;
		}
		else if (EciBizMetafield.ECI_CHE_PLANNED_DESTINATION_ECI_POSITION.equals(inField))
		{
			return ValueObject.class;
		}
		else if (EciBizMetafield.ECI_CTR1_ORIGIN_ECI_POSITION.equals(inField))
		{
			return ValueObject.class;
		}
		else if (EciBizMetafield.ECI_CTR2_ORIGIN_ECI_POSITION.equals(inField))
		{
			return ValueObject.class;
		}
		else if (EciBizMetafield.ECI_CTR1_ACTUAL_ECI_POSITION.equals(inField))
		{
			return ValueObject.class;
		}
		else if (EciBizMetafield.ECI_CTR2_ACTUAL_ECI_POSITION.equals(inField))
		{
			return ValueObject.class;
		}
		else if (EciBizMetafield.ECI_ABORT_TYPE.equals(inField))
		{
			// Declared as ValueObject, while innerTransform reads this input through the
			// ValueSource interface.
			return ValueObject.class;
		}
		else
		{
			return String.class;
		}
	}

	@Override
	@NotNull
	protected Class<?> getRequiredOutputClassForField(@NotNull final MetafieldId inField)
	{
		// Each position branch returns a ValueObject map, and these fields are declared with
		// ValueSource as their output type.
		if (EciBizMetafield.ECI_CHE_ORIGIN_ECI_POSITION.equals(inField))
		{
			return ValueSource.class;
		}
		else if (EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION.equals(inField))
		{
			return ValueSource.class;
		}
		else if (EciBizMetafield.ECI_UNIT_ORIGIN_POSITION.equals(inField))
		{
			return ValueSource.class;
		}
		else if (EciBizMetafield.ECI_UNIT_CURRENT_POSITION.equals(inField))
		{
			return ValueSource.class;
		}
		else if (EciBizMetafield.ECI_UNIT_PREV_POSITION.equals(inField))
		{

			return ValueSource.class;
		}
		else if (EciBizMetafield.ECI_CONTAINER_LIFT_MODE.equals(inField))
		{

			// The lift mode branch returns a single enum value rather than a map.
			return EciCraneLiftMode.class;
		}
		else if (ArgoField.CHE_LAST_KNOWN_LOC_POS.equals(inField))
		{
			return ValueSource.class;
		}
		else if (EciBizMetafield.ECI_WI_DESTINATION_POS_TYPE.equals(inField))
		{
			return EciPosType.class;
		}
		else if (ArgoField.CHE_ENERGY_STATE_ENUM.equals(inField))
		{
			return BatteryStateEnum.class;
		}
		else if (EciBizMetafield.ECI_AHT_CTR1_ECI_POSITION.equals(inField))
		{
			return ValueSource.class;
		}
		else if (EciBizMetafield.ECI_AHT_CTR2_ECI_POSITION.equals(inField))
		{
			return ValueSource.class;
		}
		else if (EciBizMetafield.ECI_CHE_PLANNED_DESTINATION_ECI_POSITION.equals(inField))
		{
			return ValueSource.class;
		}
		else if (EciBizMetafield.ECI_CTR1_ORIGIN_ECI_POSITION.equals(inField))
		{
			return ValueSource.class;
		}
		else if (EciBizMetafield.ECI_CTR1_ACTUAL_ECI_POSITION.equals(inField))
		{
			return ValueSource.class;
		}
		else if (EciBizMetafield.ECI_CTR2_ORIGIN_ECI_POSITION.equals(inField))
		{
			return ValueSource.class;
		}
		else if (EciBizMetafield.ECI_CTR2_ACTUAL_ECI_POSITION.equals(inField))
		{
			return ValueSource.class;
		}
		else if (EciBizMetafield.ECI_ABORT_TYPE.equals(inField))
		{
			// The abort type branch always yields a WaAbortTypeEnum, because unknown codes fall
			// back to ABORT_EXECUTION.
			return WaAbortTypeEnum.class;
		}

		// Pass-through fields, CHE status and the technical and operational statuses get their
		// output type from findClassForField in the base class.
		return findClassForField(inField);
	}

	/**
	 * Reads the raw position string stored under the given field id and wraps it in an adapter
	 * without a carriage slot. The origin, AHT and planned destination branches all use this.
	 */
	@NotNull
	private IEciPositionAdapter getAutoDbEciPositionAdapter(@NotNull ValueObject inValue, MetafieldId inEciBizMetafield)
	{
		String eciPos = (String) inValue.getFieldValue(inEciBizMetafield);
		return new AutoDbEciPositionAdapter(getUserContext(), eciPos);
	}

	@NotNull
	protected WaAbortTypeEnum convertAutoDbProblemTypeToN4AbortType(@NotNull ValueSource inValueSource)
	{
		Serializable problemCode = (Serializable) inValueSource.getFieldValue(EciBizMetafield.ECI_ORDER_PROBLEM_CODE);
		WaAbortTypeEnum abortTypeEnum = AUTODB_PROBLEMTYPE_TO_ABORT_TYPE.get(problemCode);
		if (abortTypeEnum == null)
		{
			log(Level.INFO, "Could not convert " + problemCode + " to N4 specific abort type, returning " + WaAbortTypeEnum.ABORT_EXECUTION);
			return WaAbortTypeEnum.ABORT_EXECUTION;
		}
		return abortTypeEnum;
	}

	/**
	 * Matching uses equals on Serializable keys. Only String codes equal to one of the three keys
	 * below match; a code of another type never does.
	 */
	private static final Map<Serializable, WaAbortTypeEnum> AUTODB_PROBLEMTYPE_TO_ABORT_TYPE = new ImmutableMap.Builder<Serializable, WaAbortTypeEnum>()
			.put("CANNOT_LIFT_AS_TWIN", WaAbortTypeEnum.ABORT_CANNOT_LIFT_AS_TWIN)
			.put("ABORT_WRONG_TRUCK", WaAbortTypeEnum.ABORT_ON_WRONG_TRUCK)
			.put("ABORT_NO_TRUCK", WaAbortTypeEnum.ABORT_ON_NO_TRUCK)
			.build();

	/**
	 * A mutable HashSet filled once by the static block below. Outside the class it is reachable
	 * only through the unmodifiable view returned by getSupportedFields.
	 */
	private static final Set<MetafieldId> SUPPORTED_FIELD_SET = new HashSet<MetafieldId>(32);
	/**
	 * Supporting a new field means adding it here, adding a branch to innerTransform, and giving
	 * it input and output classes if they differ from String and the base class default.
	 */
	static
	{
		SUPPORTED_FIELD_SET.add(EciBizMetafield.ECI_CHE_ORIGIN_ECI_POSITION);
		SUPPORTED_FIELD_SET.add(EciBizMetafield.ECI_AHT_CTR1_ECI_POSITION);
		SUPPORTED_FIELD_SET.add(EciBizMetafield.ECI_AHT_CTR2_ECI_POSITION);
		SUPPORTED_FIELD_SET.add(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION);
		SUPPORTED_FIELD_SET.add(EciBizMetafield.ECI_CHE_PLANNED_DESTINATION_ECI_POSITION);
		SUPPORTED_FIELD_SET.add(EciBizMetafield.ECI_ORDER_PROBLEM_CODE);
		SUPPORTED_FIELD_SET.add(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL);
		SUPPORTED_FIELD_SET.add(EciBizMetafield.ECI_CRANE_ABORT_CODE);
		SUPPORTED_FIELD_SET.add(EciBizMetafield.ECI_WI_DESTINATION_POS_TYPE);
		SUPPORTED_FIELD_SET.add(EciBizMetafield.ECI_CTR1_ORIGIN_ECI_POSITION);
		SUPPORTED_FIELD_SET.add(EciBizMetafield.ECI_CTR2_ORIGIN_ECI_POSITION);
		SUPPORTED_FIELD_SET.add(EciBizMetafield.ECI_CTR1_ACTUAL_ECI_POSITION);
		SUPPORTED_FIELD_SET.add(EciBizMetafield.ECI_CTR2_ACTUAL_ECI_POSITION);
		SUPPORTED_FIELD_SET.add(EciBizMetafield.ECI_ABORT_TYPE);
		SUPPORTED_FIELD_SET.add(EciBizMetafield.ECI_CONTAINER_LIFT_MODE);
		SUPPORTED_FIELD_SET.add(EciBizMetafield.ECI_UNIT_ORIGIN_POSITION);
		SUPPORTED_FIELD_SET.add(EciBizMetafield.ECI_UNIT_CURRENT_POSITION);
		SUPPORTED_FIELD_SET.add(EciBizMetafield.ECI_UNIT_PREV_POSITION);
		SUPPORTED_FIELD_SET.add(EciBizMetafield.ECI_UNIT_PREV_OPS_POS_ID);
		SUPPORTED_FIELD_SET.add(EciBizMetafield.ECI_SPREADER_POSITION);
		SUPPORTED_FIELD_SET.add(EciBizMetafield.ECI_HOIST_POSITION);
		SUPPORTED_FIELD_SET.add(ArgoField.CHE_STATUS_ENUM);
		SUPPORTED_FIELD_SET.add(ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS);
		SUPPORTED_FIELD_SET.add(ArgoField.CHE_AUTO_CHE_OPERATIONAL_STATUS);
		SUPPORTED_FIELD_SET.add(ArgoField.CHE_LAST_KNOWN_LOC_POS);
		SUPPORTED_FIELD_SET.add(ArgoField.CHE_ENERGY_STATE_ENUM);
	}
}
