/*
 * Runs the build 310013 upgrade step, which sets the transfer type inside the status chars of
 * stack statuses in transfer zones. Inside one system-user persistence callback, it loads every
 * active yard with scoping turned off and keeps only the yards where the automation feature is
 * licensed at that yard's scope. For each kept yard, it walks each transfer zone association of
 * the yard's bin model down to the ABM_STACK descendant bins and finds or creates each stack's
 * status. The seventh status character becomes 'D' unless it already reads 'R', and only changed
 * statuses are saved. The logger is raised to INFO for the run and restored afterwards, and any
 * failure is logged and registered on the returned collector.
 */
package com.talbero.control.upgrade.actions;

import com.talbero.argo.business.model.Complex;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.Operator;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.ObsoletableFilterFactory;
import com.talbero.framework.upgrade.AbstractUpgradeAction;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.security.license.feature.FeatureIdFactory;
import com.talbero.security.license.feature.IFeatureId;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardBinModel;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class ControlUpgradeAction310013  extends AbstractUpgradeAction {

	/**
	 * Feature id checked per yard, so stacks are only touched in yards where automation is
	 * licensed.
	 */
	private static final IFeatureId FEATURE_AUTOMATION = FeatureIdFactory.valueOf("AUTOMATION");

	/**
	 * Get the build number
	 */
	@Override
	public Integer getBuildNumber() {
		return BUILD_NUMBER;
	}

	/**
	 * Go through every transfer zone and update the transfer type in the status chars of the existing stack statuses
	 */
	@Override
	@Nullable
	public MessageCollector upgradeTask() {

		Level previousLevel = LOGGER.getLevel();
		LOGGER.setLevel(Level.INFO);
		LOGGER.info("Upgrade ControlUpgradeAction310013 begin");

		MessageCollector mc = null;

		MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();


		try {
			mc = messageCollector;

			// The system user context lets the callback below read and update data without a real
			// user session.
			PersistenceTemplate pt = new PersistenceTemplate(UserContextUtils.getSystemUserContext());

			// mc is replaced by the collector that invoke returns, so the earlier collector is
			// kept only if invoke itself throws.
			mc = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {

					DomainQuery dq = QueryUtils.createDomainQuery("Yard");
					dq.setFilter(ObsoletableFilterFactory.createShowActiveFilter());
					// Scoping is disabled so the query returns active yards from every scope, not
					// only those of the current context.
					dq.setScopingEnabled(false);
					List<Yard> yards = (List<Yard>) HibernateApi.getInstance().findEntitiesByDomainQuery(dq);

					for (Yard yard : yards) {
						if (isAutomationLicensedForYard(yard)) {

							// loop through every stack
							YardBinModel yardBinModel = yard.getYrdBinModel() != null ?
									YardBinModel.downcast(yard.getYrdBinModel()) :
									null;
							// Yards without a bin model have no transfer zone associations to
							// walk, so they are skipped.
							if (yardBinModel != null) {
								List<TransferZoneAssociation> tzas = TransferZoneAssociation.findAllTransferZoneAssociationsForYardModel(yardBinModel);

								for (TransferZoneAssociation tza : tzas) {
									if (tza.getTzaTransferZoneBin() != null) {
										// Only ABM_STACK bins under the transfer zone bin are
										// updated; transfer zone associations with no zone bin are
										// skipped by the check above.
										List<AbstractBin> stacks = tza.getTzaTransferZoneBin().findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
										for (AbstractBin stack : stacks) {

											// A stack that has no status yet gets one here, so
											// every stack found ends up with status chars.
											StackStatus stackStatus = StackStatus.findOrCreateStackStatus(stack, yard);
											String ssString = stackStatus.getStackstatusStatusChars();

											// A null status string is replaced by the empty status
											// template before padding.
											if (ssString == null) {
												ssString = StackStatusUtils.getEmptyStatusChars();
											}

											// Padding with spaces to length 7 makes index 6 valid;
											// for example a 4-character string gains 3 spaces, its
											// seventh char is a space, not 'R', so it becomes 'D'.
											// Longer strings are left as they are.
											if (ssString.length() <= 6) {
												ssString = StringUtils.rightPad(ssString, 7);
											}

											// unless the transfer type is already 'R', set it to 'D'
											// transfer type is the 7th character (index=6) of the status chars
											if('R' != ssString.charAt(6)) {
												String updatedSsString = StackStatusUtils.getStatusCharsTransferType(ssString, 'D');
												stackStatus.setStackstatusStatusChars(updatedSsString);
												// The save happens only when the character changed,
												// so stacks already marked 'R' are not written.
												HibernateApi.getInstance().update(stackStatus);
											}
										}
									}
								}
							}
						}
					}
				}
			});

			LOGGER.info("Upgrade ControlUpgradeAction310013 end");

		} catch (Exception upgradeException) {
			// Log error.
			LOGGER.error("upgradeTask for action ControlUpgradeAction310013: failed upgrade - " + upgradeException.getMessage());
			mc.registerExceptions(upgradeException);
		} finally {
			// Restores the caller's log level on both success and failure.
			LOGGER.setLevel(previousLevel);
		}
		return mc;
	}

	/**
	 * Builds the yard's scope coordinates and asks whether the automation feature is enabled for a
	 * system user context at that scope.
	 */
	private boolean isAutomationLicensedForYard(Yard inYard) {
		ScopeCoordinates coord = getScopeCoordinatesForYardModel(inYard);
		return FEATURE_AUTOMATION.isEnabled(UserContextUtils.getSystemUserContext(coord));
	}

	/**
	 * Coordinates run from operator to complex to facility to yard, with gkeys and business ids in
	 * the same order; the yard must link to a facility, complex and operator, or a
	 * NullPointerException ends the walk.
	 */
	private ScopeCoordinates getScopeCoordinatesForYardModel(Yard inYard) {
		Facility fcy = inYard.getYrdFacility();
		Complex cpx = fcy.getFcyComplex();
		Operator opr = cpx.getCpxOperator();

		ScopeCoordinates coordinates = new ScopeCoordinates(new Long[]{opr.getOprGkey(), cpx.getCpxGkey(),
				fcy.getFcyGkey(), inYard.getYrdGkey()});

		coordinates.setBusinessCoords(new String[]{opr.getOprId(), cpx.getCpxId(),
				fcy.getFcyId(), inYard.getYrdId()});

		return coordinates;

	}

	private static final Integer BUILD_NUMBER = 310013;
	private static final Logger LOGGER = Logger.getLogger(ControlUpgradeAction310013.class);
	public static final String BEAN_ID = "controlUpgradeAction310013";

}
