package com.talbero.control.rest.resources;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.AbstractCheLastKnownYardPositionUpdater;
import com.talbero.control.business.ControlRailTestUtils;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.extension.business.Extension;
import com.talbero.external.framework.AbstractExtensionCallback;
import com.talbero.external.framework.request.ESimpleReadRequest;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.MessageCollectorWrapperException;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.spatial.BinField;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.util.GeoPoint;
import com.talbero.yard.business.model.YardBinModel;
import com.vividsolutions.jts.geom.Point;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Tests for the RGC CHE position updater.  The RGC sends last known latitude and longitudes of an RGC
 * and this converts the last known position to an XY based yard position.
 *
 */

public class CheYardPositionUpdaterSaTestSuite extends BaseControlRestServicesTestCase {

	private static final String RGC_NAME = "YPU01";

	private static final String PARM_CHE_NAME = "CHE_NAME";
	private static final String PARM_LATITUDE = "LATITUDE";
	private static final String PARM_LONGITUDE = "LONGITUDE";

	private static final String YARD_POSITION_UPDATER_EXTENSION_NAME = "UpdateCheLastKnownYardPosition";
	private static final String YARD_POSITION_UPDATED_GROOVY_FILE = "extension/system/UpdateCheLastKnownYardPosition.groovy";

    public CheYardPositionUpdaterSaTestSuite(final String inS) {
        super(inS);
    }


	@Override
    public void setUp() throws Exception {
        super.setUp();
		// Verbose logging for the updater and extension callbacks is switched on for every test;
		// tearDown sets it back to WARN, not to whatever level it had before.
		Logger.getLogger(AbstractCheLastKnownYardPositionUpdater.class).setLevel(Level.DEBUG);
		Logger.getLogger(AbstractExtensionCallback.class).setLevel(Level.DEBUG);
		ControlTestUtils.setCodeExtensionLogLevelMoreVerbose();
    }

	@Override
	public void tearDown() throws Exception{
		super.tearDown();
		// This resets to a fixed WARN level, so a more verbose level configured elsewhere is not
		// preserved after the suite.
		Logger.getLogger(AbstractCheLastKnownYardPositionUpdater.class).setLevel(Level.WARN);
		Logger.getLogger(AbstractExtensionCallback.class).setLevel(Level.WARN);
		ControlTestUtils.setCodeExtensionLogLevelLessVerbose();
	}
    /**
     * Tests whether the CheYardPositionUpdater Groovy is considered "system-delivered" and is installed at
     * global scope once the system provided code extensions are loaded.
     *
	 * @throws  Exception the exception
     */
	public void testGroovyIsSystemDelivered() throws Exception {
		// System extensions are loaded first so that the global-scope lookup below has something
		// to find.
		OptimizationTestUtils.loadSystemProvidedCodeExtensions();
		startHibernateAtYard1111();
		try {
			final ScopeCoordinates yard1111Coordinates = ContextHelper.getThreadUserContext().getScopeCoordinate();

			// Go up to the global level coords
			ScopeCoordinates globalCoordinates = yard1111Coordinates.getParentCoordinate()
					.getParentCoordinate().getParentCoordinate().getParentCoordinate();

			// Four parent hops are assumed to lead from yard to global scope; this assertion
			// catches a change in the scope hierarchy depth.
			assertTrue("The coordinates are not at global scope", globalCoordinates.isScopeGlobal());
			Extension cheYardPositionUpdaterExtension = Extension.findExtension(
					YARD_POSITION_UPDATER_EXTENSION_NAME, globalCoordinates);
			assertNotNull(
					"The code extension for the che yard position updater should have been installed",
					cheYardPositionUpdaterExtension);
		}
		finally {
			// The session is ended in finally so that a failed assertion does not leave it open
			// for the next test.
			endHibernate();
		}
	}

	/**
	 * The default case:  Simulates lat-long -> xy conversion using parameters known to work everytime.
	 *
	 * @throws Exception the exception
	 */
	public void testUpdateOfYardPosition() throws Exception {
		Serializable rgcGkey = null;
		Double latitude = 37.7972210;
		Double longitude = -122.3059090;
		// The anchor is a few ten-thousandths of a degree away from the request point, for example
		// 37.7972 against 37.7972210, so the computed XY is not the origin. Orientation 0 keeps
		// the bin model unrotated.
		rgcGkey = initializeData(37.7972, -122.3059, 0d, true);

		Map<String, Object> restParameters = getBaseRequestParams();
		restParameters.put(PARM_CHE_NAME, RGC_NAME);
		restParameters.put(PARM_LATITUDE, latitude);
		restParameters.put(PARM_LONGITUDE, longitude);

		performWebServiceRequest(getUserContextForYard1111(), restParameters);
		assertCheYardPositionUpdated(rgcGkey, latitude, true, longitude, true);
	}

	/**
	 * Tests incorrect inputs in the request REST parameters, and ensures that the user receives feedback about the
	 * incorrect input.
	 *
	 * @throws Exception the exception
	 */
	public void testInvalidInputInRequest() throws Exception {
		Map<String, Object> noCheRequestParams = getBaseRequestParams();
		boolean noCheException = false;
		// Coordinates of 0d are not null, so only the empty name should be rejected here.
		noCheRequestParams.put(PARM_CHE_NAME, "");
		noCheRequestParams.put(PARM_LATITUDE, 0d);
		noCheRequestParams.put(PARM_LONGITUDE, 0d);
		try {
			performWebServiceRequest(getUserContextForYard1111(), noCheRequestParams);
			// fail() throws an assertion error rather than MessageCollectorWrapperException, so a
			// request that does not throw makes the test fail instead of being caught.
			fail("Expected an exception to be thrown (no che name)");
		} catch (MessageCollectorWrapperException messageCollectionWrapperExc) {
			noCheException =
					messageCollectionWrapperExc.getMessages().containsMessage(
							ControlPropertyKeys.CHE_POSITION_UPDATE_CHE_NAME_IS_EMPTY);
		}
		assertTrue("An error message should have been returned stating 'no che name'", noCheException);

		boolean noLatException = false;
		Map<String, Object> noLatRequestParams = getBaseRequestParams();
		noLatRequestParams.put(PARM_CHE_NAME, RGC_NAME);
		// A null value is placed in the map for latitude; this is different from leaving the key
		// out.
		noLatRequestParams.put(PARM_LATITUDE, null);
		noLatRequestParams.put(PARM_LONGITUDE, 0d);
		try {
			performWebServiceRequest(getUserContextForYard1111(), noLatRequestParams);
			fail("Expected an exception to be thrown (no latitude)");
		} catch (MessageCollectorWrapperException messageCollectionWrapperExc) {
			noLatException =
					messageCollectionWrapperExc.getMessages().containsMessage(
							ControlPropertyKeys.CHE_POSITION_UPDATE_LATITUDE_IS_EMPTY);
		}
		assertTrue("An error message should have been returned stating 'no latitude'", noLatException);


		boolean noLongException = false;
		Map<String, Object> noLongRequestParams = getBaseRequestParams();
		noLongRequestParams.put(PARM_CHE_NAME, RGC_NAME);
		noLongRequestParams.put(PARM_LATITUDE, 0d);
		noLongRequestParams.put(PARM_LONGITUDE, null);
		try {
			performWebServiceRequest(getUserContextForYard1111(), noLongRequestParams);
			fail("Expected an exception to be thrown (no longitude)");
		} catch (MessageCollectorWrapperException messageCollectionWrapperExc) {
			noLongException =
					messageCollectionWrapperExc.getMessages().containsMessage(
							ControlPropertyKeys.CHE_POSITION_UPDATE_LONGITUTDE_IS_EMPTY);
		}
		assertTrue("An error message should have been returned stating 'no longitude'", noLongException);

		boolean scopeNotAtYardException = false;
		Map<String, Object> wrongScopeParams = getBaseRequestParams();
		wrongScopeParams.put(PARM_CHE_NAME, RGC_NAME);
		wrongScopeParams.put(PARM_LATITUDE, 0d);
		wrongScopeParams.put(PARM_LONGITUDE, 0d);
		try {
			// The same parameters are sent with a facility-scoped context instead of a yard-scoped
			// one, so the only expected error is the scope check.
			performWebServiceRequest(getUserContextForFacility111(), wrongScopeParams);
			fail("Expected an exception to be thrown (scope not at yard)");
		} catch (MessageCollectorWrapperException messageCollectionWrapperExc) {
			scopeNotAtYardException =
					messageCollectionWrapperExc.getMessages().containsMessage(
							ControlPropertyKeys.CHE_POSITION_SCOPE_NOT_AT_YARD);
		}
		assertTrue(
				"An error message should have been returned stating 'scope not at yard'",
				scopeNotAtYardException);
	}

	/**
	 * Tests what happens when the Yard BIN Model does not have Latitude and Longitude values.
	 * The effect should be an error message returned to the RGC indicating that the yard position
	 * could not be computed.
	 *
	 * @throws Exception the exception
	 */
	public void testYardBinModelWithNoAnchor() throws Exception {
		Double latitude = 37.7972210;
		Double longitude = -122.3059090;

		// Initialize the Yard Bin Model with nulls
		initializeData(null, null, null, true);

		// The anchor fields were cleared above, so the updater has no geodetic reference and must
		// report that it could not calculate the position.
		Map<String, Object> restParameters = getBaseRequestParams();
		restParameters.put(PARM_CHE_NAME, RGC_NAME);
		restParameters.put(PARM_LATITUDE, latitude);
		restParameters.put(PARM_LONGITUDE, longitude);
		boolean noAnchorPositionUpdate = false;
		try {
			performWebServiceRequest(getUserContextForYard1111(), restParameters);
			fail("Expected an exception to be thrown");
		} catch (MessageCollectorWrapperException messageCollectionWrapperExc) {
			noAnchorPositionUpdate =
					messageCollectionWrapperExc.getMessages().containsMessage(
							ControlPropertyKeys.CHE_POSITION_YARD_POSITION_COULD_NOT_BE_CALCULATED);
		}
		assertTrue("An error message should have been returned stating 'could not calculate yard position'",
				noAnchorPositionUpdate);


	}

	/**
	 * Ensures that the web service still works for latitudes and longitudes that are greater than 90 and 180 respectively.
	 *
	 * @throws Exception the exception
	 */
	public void testOddLatitudeAndLongitude() throws Exception {
		Serializable rgcGkey = null;
		Double latitude = 1000.22222d;
		Double longitude = -2000.111111d;
		// Latitude 1000.22222 and longitude -2000.111111 are outside ±90 and ±180. The request
		// must still succeed, but the stored position is expected not to convert back to these
		// values.
		rgcGkey = initializeData(37.7972, -122.3059, 0d, true);

		Map<String, Object> restParameters = getBaseRequestParams();
		restParameters.put(PARM_CHE_NAME, RGC_NAME);
		restParameters.put(PARM_LATITUDE, latitude);
		restParameters.put(PARM_LONGITUDE, longitude);

		performWebServiceRequest(getUserContextForYard1111(), restParameters);
		assertCheYardPositionUpdated(rgcGkey, latitude, false, longitude, false);
	}


	/**
	 * Handles the situation where there was no last knowns position persisted for the CHE.  If the yard
	 * model can be run, then it is OK to override the last known position with the newly calculated one.
	 *
	 * @throws Exception the exception
	 */
	public void testWhenCheHasNoLastKnownPosition() throws Exception {
		Serializable rgcGkey = null;
		Double latitude = 37.7972210;
		Double longitude = -122.3059090;
		// With false, the CHE is created without a last known position, so the update must create
		// one rather than only modify an existing one.
		rgcGkey = initializeData(37.7972, -122.3059, 0d, false);

		Map<String, Object> restParameters = getBaseRequestParams();
		restParameters.put(PARM_CHE_NAME, RGC_NAME);
		restParameters.put(PARM_LATITUDE, latitude);
		restParameters.put(PARM_LONGITUDE, longitude);
		performWebServiceRequest(getUserContextForYard1111(), restParameters);
		assertCheYardPositionUpdated(rgcGkey, latitude, true, longitude, true);
	}



	/**
	 * Assert that the CHE yard position was updated given the input latitude and longitude
	 *
	 * @param inCheGkey                    the primary key for the CHE
	 * @param inLatitude                   the latitude simulated coming from the RGC
	 * @param inLatitudeShouldMatch        determines if the latitude was persisted and therefore should
	 *                                     match the input that simulated the latitude from the RGC
	 * @param inLongitude                  the longitude simulated coming from the RGC
	 * @param inLongitudeShouldMatch       determines if the longitude was persisted and therefore should
	 *                                     match the input that simulated the longitude from the RGC
	 */
	protected void assertCheYardPositionUpdated(@NotNull Serializable inCheGkey, double inLatitude,
												boolean inLatitudeShouldMatch,
												double inLongitude,
												boolean inLongitudeShouldMatch) {
		// A new session is opened so that the CHE is read back as the request stored it, not from
		// the session that created it.
		startHibernateAtYard1111();
		try {
			Che rgc = (Che)HibernateApi.getInstance().get(Che.class, inCheGkey);
			assertNotNull("The RGC Che was never initialized", rgc);
			LocPosition lastKnownPosition = rgc.getCheLastKnownLocPos();
			// This must hold even when initializeData was told not to set a position; the updater
			// is then the only source of it.
			assertNotNull("The last known position is not set on the RGC", lastKnownPosition);
			Point xyCoordinate = lastKnownPosition.getPosAnchor();
			assertNotNull("The last known position should have an XY coordinate", xyCoordinate);
			Yard yard = ContextHelper.getThreadYard();
			AbstractBin yardBinModel = yard.getYrdBinModel();
			assertNotNull("The yard bin model should have a latitude", yardBinModel.getAbnGeodeticAnchorLatitude());
			assertNotNull("The yard bin model should have a longitude", yardBinModel.getAbnGeodeticAnchorLongitude());
			assertNotNull("The yard bin model should have an orientation", yardBinModel.getAbnGeodeticAnchorOrientation());
			// The stored XY is converted back through the same bin model anchor, so a correct
			// update reproduces the input lat/long.
			GeoPoint geoPoint = yardBinModel.getGeoPointFromXYPoint(xyCoordinate);
			assertNotNull("Could not convert the xy coordinate to a geopoint", geoPoint);
			if (inLatitudeShouldMatch) {
				// A tolerance of 0.000001 degrees absorbs rounding in the lat/long to XY to
				// lat/long round trip.
				assertEquals("The latitude persisted does not equal the input", inLatitude, geoPoint.getLatitude(), 0.000001);
			} else {
				// This is an exact double comparison, so it fails only when the round trip gives
				// back exactly the input value.
				assertFalse("The latitude persisted shouldn't match the input", inLatitude == geoPoint.getLatitude());
			}
			if (inLongitudeShouldMatch) {
				assertEquals("The longitude persisted does not equal the input", inLongitude, geoPoint.getLongitude(), 0.000001);
			} else {
				assertFalse("The longitude persisted shouldn't match the input", inLongitude == geoPoint.getLongitude());
			}
		}
		finally {
			endHibernate();
		}

	}

	/**
	 * Executes the web service.
	 *
	 * @param inUserContext       the user context
	 * @param inRestParameters   the rest parameters
	 * @throws java.io.IOException
	 * @throws BizViolation
	 */
	protected void performWebServiceRequest(@NotNull UserContext inUserContext,
											@NotNull Map<String, Object> inRestParameters)
			throws IOException, BizViolation {
		// A new Groovy instance is built from the file on every call. This runs the file's current
		// code directly and does not rely on the installed extension.
		ESimpleReadRequest cheYardPositionUpdaterGroovy = (ESimpleReadRequest)ArgoTestUtil.createGroovyClassInstance(YARD_POSITION_UPDATED_GROOVY_FILE);
		cheYardPositionUpdaterGroovy.execute(inUserContext, inRestParameters);
	}


	/**
	 * Initializes the RGC CHE and the geodetic anchor of the yard bin model.
	 *
	 * @param inYardLatitude             the yard bin model origin latitude
	 * @param inYardLongitude            the yard bin model origin longitude
	 * @param inYardOrientation          the yard bin model orientation
	 * @param inUpdateRgcLastKnownPosition      determine if the RGC last known position should be set
	 * @return the CHE gkey
	 * @throws Exception the exception
	 */
	protected Serializable initializeData(Double inYardLatitude, Double inYardLongitude, Double inYardOrientation,
										  boolean inUpdateRgcLastKnownPosition)
			throws Exception {

		Serializable rgcGkey = null;
		startHibernateAtYard1111();
		try {
			// The position stays null unless requested; that null is then set on the recreated
			// CHE.
			LocPosition cheLastKnownPosition = null;
			if (inUpdateRgcLastKnownPosition) {
				Yard yard1111 = ContextHelper.getThreadYard();
				// The position is tied to this yard's bin model by name, which is the same model
				// whose anchor is set below.
				String yardBinModelName = yard1111.getYrdBinModel().getAbnName();
				cheLastKnownPosition = LocPosition.createLocPosition(LocTypeEnum.YARD, yard1111.getLocId(),
						yard1111.getYrdGkey(), yardBinModelName, null);
			}
			// Delete the CHE in case it is stuck somewhere
			ControlTestUtils.purgeChe(RGC_NAME);
			// Recreate the CHE
			Che rgc = ControlRailTestUtils.initRgcChe(RGC_NAME);
			// When inUpdateRgcLastKnownPosition is false, this sets the last known position to
			// null.
			rgc.setCheLastKnownLocPos(cheLastKnownPosition);
			rgcGkey = rgc.getCheGkey();
			HibernateApi.getInstance().save(rgc);

			YardBinModel yardBinModel = ControlTestUtils.getYardBinModel();
			// Null arguments are written as given, which is how the no-anchor test clears the
			// geodetic anchor.
			yardBinModel.setFieldValue(BinField.ABN_GEODETIC_ANCHOR_LATITUDE, inYardLatitude);
			yardBinModel.setFieldValue(BinField.ABN_GEODETIC_ANCHOR_LONGITUDE, inYardLongitude);
			yardBinModel.setFieldValue(BinField.ABN_GEODETIC_ANCHOR_ORIENTATION, inYardOrientation);
			HibernateApi.getInstance().save(yardBinModel);
		}
		finally {
			// The request and the assertion helper each open their own session after this one
			// ends, so they read the CHE and bin model saved here.
			endHibernate();
		}
		assertNotNull("A user context should have been created", getUserContextForYard1111());
		// The gkey is read before the session ends; a null here means the CHE was never created.
		assertNotNull("The RGC CHE should have been initialized", rgcGkey);
		return rgcGkey;
	}
}
