/*
 * Test double for IEciBizFacade that answers queries from values a test stores beforehand through
 * the setters, instead of from real data. Each work-assignment and CHE load walks its stored map.
 * One key field acts as a filter: if its value differs from the requested one the method returns
 * null, and otherwise that field is skipped and not copied. Every other stored field is copied
 * into the result, and most loads call Assert.fail when a stored field was not among the requested
 * fields. A load's stored value must be set before the load is called, because an unset map or
 * list makes its loop throw NullPointerException.
 */
package com.talbero.control.esb.basetls;

import com.talbero.argo.ArgoField;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.portal.IEciBizFacade;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.message.MessageCollector;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class mocks out the query methods defined in the IEciBizFacade.
 */
public class TlsMockBizFacade implements IEciBizFacade {

	/**
	 * Shared by the three work-assignment loads, which differ only in which key field they filter
	 * on.
	 */
	@NotNull
	private Map<MetafieldId, Object> _waStoredValues;
	@NotNull
	private Map<MetafieldId, Object> _cheStoredValues;
	/**
	 * Each map in this list becomes one ValueObject in the work-instruction loads, in list order.
	 */
	@NotNull
	private List<Map<MetafieldId, Object>> _wiStoredValues;
	@NotNull
	private Long _ufvGkeyStoredValue;

	/**
	 * Keeps the caller's map reference, so later changes the test makes to that map are seen by
	 * later loads.
	 */
	public void setWaValuesToReturn(Map<MetafieldId, Object> inWaValues){
		_waStoredValues = inWaValues;
	}

	public void setCheValuesToReturn(Map<MetafieldId, Object> inCheValues){
		_cheStoredValues = inCheValues;
	}

	public void setWiValuesToReturn(List<Map<MetafieldId, Object>> inWiValues){
		_wiStoredValues = inWiValues;
	}


	public void setUfvGkeyToReturn(Long inUfvGkey){
		_ufvGkeyStoredValue = inUfvGkey;
	}

	/**
	 * This mock returns null if a stored work assignment gkey differs from the requested one.
	 * Otherwise it checks that the stored fields were queried.
	 */
	@Override
	@Nullable
	public ValueObject loadWaValues(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector,
			@NotNull Long inWaGkey, @NotNull MetafieldId... inDesiredFields) {

		ValueObject valueObject = new ValueObject("");

		Collection<MetafieldId> queriedFields = Arrays.asList(inDesiredFields);
		// The result depends on the map's iteration order: an unrequested field met before a
		// mismatching gkey fails the test, while one met after it is never checked.
		for(Map.Entry<MetafieldId, Object> storedEntry :_waStoredValues.entrySet()){

			MetafieldId storedMetafieldId = storedEntry.getKey();

			if(storedMetafieldId.equals(ArgoField.WORKASSIGNMENT_GKEY)){
				// The stored value must be a Long or the cast throws; inWaGkey is unboxed for the
				// comparison, so the values are compared, not the references.
				long storedWaGkey = (Long) storedEntry.getValue();
				if(storedWaGkey == inWaGkey){
					continue;
				}
				// For example, with stored {WORKASSIGNMENT_GKEY=5, X=a}, a call with gkey 7
				// returns null, and a call with gkey 5 and X requested returns a ValueObject
				// holding only X.
				return null;
			}


			// The gkey key field is handled above, so it need not be among the requested fields.
			if(queriedFields.contains(storedMetafieldId) == false){
				Assert.fail(String.format("expected field(%s) not queried", storedMetafieldId));
			}

			valueObject.setFieldValue(storedMetafieldId, storedEntry.getValue());
		}
		return valueObject;
	}

	/**
	 * This method mocks the active work assignment with a given CHE short name.
	 * This mock only checks the requested CHE short name and that only desired fields were queried.
	 */
	@Override
	@Nullable
	public ValueObject loadActiveWaValuesForCheId(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector,
			@NotNull String inCheShortName, @NotNull MetafieldId... inDesiredFields) {
		ValueObject valueObject = new ValueObject("");

		Collection<MetafieldId> queriedFields = Arrays.asList(inDesiredFields);
		for(Map.Entry<MetafieldId, Object> storedEntry :_waStoredValues.entrySet()){

			MetafieldId storedMetafieldId = storedEntry.getKey();

			// Same scheme as loadWaValues, but it filters on the CHE short name with equals, so a
			// null stored name throws.
			if(storedMetafieldId.equals(ArgoField.CHE_SHORT_NAME)){
				String storedCheShortName = (String) storedEntry.getValue();
				if(storedCheShortName.equals(inCheShortName)){
					continue;
				}
				return null;
			}

			if(queriedFields.contains(storedMetafieldId) == false){
				Assert.fail(String.format("expected field(%s) not queried", storedMetafieldId));
			}

			valueObject.setFieldValue(storedMetafieldId, storedEntry.getValue());
		}
		return valueObject;
	}

	@Override
	@Nullable
	public ValueObject loadWaValuesForCntrRefId(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector,
	                                            @NotNull String inUnitReference, @NotNull MetafieldId... inDesiredFields){
		ValueObject valueObject = new ValueObject("");

		Collection<MetafieldId> queriedFields = Arrays.asList(inDesiredFields);
		for(Map.Entry<MetafieldId, Object> storedEntry :_waStoredValues.entrySet()){

			MetafieldId storedMetafieldId = storedEntry.getKey();

			// Filters on the unit reference with the same rules as the CHE short name filter.
			if(storedMetafieldId.equals(EciBizMetafield.ECI_UNIT_REFERENCE)){
				String storedCheShortName = (String) storedEntry.getValue();
				if(storedCheShortName.equals(inUnitReference)){
					continue;
				}
				return null;
			}

			if(queriedFields.contains(storedMetafieldId) == false){
				Assert.fail(String.format("expected field(%s) not queried", storedMetafieldId));
			}

			valueObject.setFieldValue(storedMetafieldId, storedEntry.getValue());
		}
		return valueObject;
	}

	@Override
	@Nullable
	public ValueObject loadCheValues(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector,
			@NotNull String inCheShortName, @NotNull MetafieldId... inDesiredFields) {
		ValueObject valueObject = new ValueObject("");

		Collection<MetafieldId> queriedFields = Arrays.asList(inDesiredFields);
		for(Map.Entry<MetafieldId, Object> storedEntry :_cheStoredValues.entrySet()){

			MetafieldId storedMetafieldId = storedEntry.getKey();

			if(storedMetafieldId.equals(ArgoField.CHE_SHORT_NAME)){
				String storedCheShortName = (String) storedEntry.getValue();
				if(storedCheShortName.equals(inCheShortName)){
					continue;
				}
				return null;
			}

			// Unlike the work-assignment loads, this copies every stored field other than the CHE
			// short name, whatever fields were requested.
			valueObject.setFieldValue(storedMetafieldId, storedEntry.getValue());
		}
		return valueObject;
	}
	@NotNull
	@Override
	public List<ValueObject> loadWiValues(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector,
			@NotNull Serializable inWaGkey, @NotNull MetafieldId... inDesiredFields) {

		// Ignores inWaGkey and returns every stored map, so an empty stored list gives an empty
		// list.
		List<ValueObject> valueObjects = new ArrayList<>();

		Collection<MetafieldId> queriedFields = Arrays.asList(inDesiredFields);
		for (Map<MetafieldId, Object> storedValueMap : _wiStoredValues) {
			ValueObject valueObject = new ValueObject("");
			for (Map.Entry<MetafieldId, Object> storedEntry : storedValueMap.entrySet()) {
				MetafieldId storedMetafieldId = storedEntry.getKey();

				if (queriedFields.contains(storedMetafieldId) == false) {
					Assert.fail(String.format("expected field(%s) not queried", storedMetafieldId));
				}

				valueObject.setFieldValue(storedMetafieldId, storedEntry.getValue());
			}
			valueObjects.add(valueObject);
		}
		return valueObjects;
	}

	@Nullable
	@Override
	public Long getUfvGkeyForEcsCntrRefId(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector, @NotNull String inEcsUnitReference) {
		// Returns the stored key for any reference, or null if it was never set.
		return _ufvGkeyStoredValue;
	}

	@Nullable
	@Override
	public List<ValueObject> loadValuesForWis(@NotNull UserContext inUserContext, @NotNull MessageCollector inMessageCollector,
	                           @NotNull List<String> inWiGkeys, @NotNull MetafieldId... inDesiredFields){
		// Builds the same list as loadWiValues whatever gkeys are passed in inWiGkeys.
		List<ValueObject> valueObjects = new ArrayList<>();

		Collection<MetafieldId> queriedFields = Arrays.asList(inDesiredFields);
		for (Map<MetafieldId, Object> storedValueMap : _wiStoredValues) {
			ValueObject valueObject = new ValueObject("");
			for (Map.Entry<MetafieldId, Object> storedEntry : storedValueMap.entrySet()) {
				MetafieldId storedMetafieldId = storedEntry.getKey();

				if (queriedFields.contains(storedMetafieldId) == false) {
					Assert.fail(String.format("expected field(%s) not queried", storedMetafieldId));
				}

				valueObject.setFieldValue(storedMetafieldId, storedEntry.getValue());
			}
			valueObjects.add(valueObject);
		}
		return valueObjects;
	}

}
