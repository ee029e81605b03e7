/*
 * Converts a CHE's latitude and longitude into a yard-coordinate point and stores that point as
 * the anchor of the CHE's last known position. getYardPosition first reads the key of the thread
 * yard's bin model in one transaction, then asks the "yardBizFacade" bean to map the geo point
 * within that model. updateCheAnchorPosition then, in a second transaction, finds the CHE by short
 * name, creates or re-bins its last known position, and sets the anchor. Both methods report
 * problems by logging and by appending violations to the caller's message collector instead of
 * throwing, and they copy the errors gathered by inner collectors across with
 * copyErrorsToMessageCollector.
 */
package com.talbero.control.business;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.external.framework.request.AbstractSimpleRequest;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.internationalization.UserMessage;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.portal.IYardBizFacade;
import com.vividsolutions.jts.geom.Point;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractCheLastKnownYardPositionUpdater extends AbstractSimpleRequest {

	protected
	@Nullable
	Point getYardPosition(
			@NotNull
			UserContext inUserContext,
			@NotNull
			MessageCollector inMessageCollector,
			@NotNull
			Double inLatitude,
			@NotNull
			Double inLongitude) {
		// A one-element array lets the anonymous callback pass the bin model key back out, since a
		// local captured by an inner class must be final.
		final Serializable[] yardBinModelGkeyList = new Serializable[1];
		PersistenceTemplate template = new PersistenceTemplate(inUserContext);
		MessageCollector collector = template.invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				Yard yard = ContextHelper.getThreadYard();
				if (yard != null) {
					AbstractBin yardBinModel = yard.getYrdBinModel();
					if (yardBinModel != null) {
						yardBinModelGkeyList[0] = yardBinModel.getAbnGkey();
					}
				}
			}
		});
		// When the first transaction failed, a general no-bin-model violation is added first,
		// followed by the transaction's own error messages.
		if(collector.hasError()){
			LOGGER.error("Errors were reported while determining the yard bin model while calculating a yard position [" + inUserContext + ", " + collector.getMessages() + "]");
			inMessageCollector.appendMessage(BizViolation.create(ControlPropertyKeys.CHE_POSITION_NO_YARD_BIN_MODEL, null));
			copyErrorsToMessageCollector(collector, inMessageCollector);
			return null;
		}

		// There is no key when the thread has no yard or the yard has no bin model; without one,
		// no point can be computed.
		if(yardBinModelGkeyList[0] == null){
			LOGGER.error("Could not determine the yard bin model while calculating a yard position [" + inUserContext + "]");
			inMessageCollector.appendMessage(BizViolation.create(ControlPropertyKeys.CHE_POSITION_NO_YARD_BIN_MODEL, null));
			return null;
		}

		Point yardPosition = null;
		// A separate collector lets facade errors be detected here, so a specific violation can
		// precede the copied messages.
		MessageCollector geoPointCollector = MessageCollectorFactory.createMessageCollector();
		try {
			IYardBizFacade yardBizFacade = (IYardBizFacade)PortalApplicationContext.getBean("yardBizFacade");
			yardPosition = yardBizFacade.getXYPointFromGeoPoint(inUserContext, geoPointCollector, yardBinModelGkeyList[0], inLatitude, inLongitude);
		} catch(Exception exc){
			LOGGER.error("A exception was thrown while calculating the yard position [lat/long=" + inLatitude + "/" + inLongitude + ", exc=" + exc.toString() + "]");
			inMessageCollector.appendMessage(BizViolation.create(ControlPropertyKeys.CHE_POSITION_EXCEPTION_CALCULATING_YARD_POSITION, null, exc, null));
			return null;
		}
		if(geoPointCollector.hasError()){
			LOGGER.error("Errors were reported while calculating the yard position [" + inUserContext + ", " + geoPointCollector.getMessages() + "]");
			inMessageCollector.appendMessage(BizViolation.create(ControlPropertyKeys.CHE_POSITION_EXCEPTION_CALCULATING_YARD_POSITION, null));
			copyErrorsToMessageCollector(geoPointCollector, inMessageCollector);
			return null;
		}
		// A null point without errors is still reported as a violation; the method returns null in
		// either case.
		if(yardPosition == null){
			LOGGER.error("Could not calculate yard position based upon lat/long [" + inLatitude + "/" + inLongitude + "]");
			inMessageCollector.appendMessage(BizViolation.create(ControlPropertyKeys.CHE_POSITION_YARD_POSITION_COULD_NOT_BE_CALCULATED, null));
		} else {
			LOGGER.debug("Calculated yard position based upon lat/long [position=" + yardPosition + ", lat/long=" + inLatitude + "/" + inLongitude);
		}

		return yardPosition;
	}

	protected void updateCheAnchorPosition(
			@NotNull
			UserContext inUserContext,
			@NotNull
			final MessageCollector inMessageCollector,
			@NotNull
			final String inCheName,
			@NotNull
			final Point inPoint
	) {
		PersistenceTemplate template = new PersistenceTemplate(inUserContext);
		MessageCollector collector = template.invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				// Violations for a missing yard or CHE go straight to the caller's collector;
				// errors that the template gathers on its own are copied across after the
				// transaction.
				MessageCollector mc = inMessageCollector;
				Yard yard = ContextHelper.getThreadYard();
				if (yard == null) {
					LOGGER.error("No yard could be determined while attempting to update the che's anchor position [" + inUserContext + ", " + inCheName + "]");
					mc.appendMessage(BizViolation.create(ControlPropertyKeys.CHE_POSITION_NO_YARD_ANCHOR_POS_UPDDATE, null, inUserContext, inCheName));
					return;
				}
				// The CHE is looked up by short name only within the thread's yard.
				Che che = Che.findCheByShortName(inCheName, yard);
				if(che == null){
					LOGGER.error("No che could be determined while attempting to update the its anchor position [" + inUserContext + ", " + inCheName + "]");
					mc.appendMessage(BizViolation.create(ControlPropertyKeys.CHE_POSITION_NO_CHE_ANCHOR_POS_UPDATE, null, inUserContext, inCheName));
					return;
				}
				LocPosition chePosition = che.getCheLastKnownLocPos();
				// If the CHE has no position yet, a new YARD-type position on the yard's bin model
				// is created and attached to it.
				if(chePosition == null){
					chePosition = LocPosition.createLocPosition(LocTypeEnum.YARD, yard.getLocId(), yard.getLocGkey(), null, null);
					chePosition.setPosBin(yard.getYrdBinModel());
					che.setCheLastKnownLocPos(chePosition);
					LOGGER.info("No last known position was found for the che. The last known position for this che will be set to be the yard. [" + inUserContext + ", " + inCheName + "]");
				} else if(!isCheInYard(yard, chePosition)){
					chePosition.setPosBin(yard.getYrdBinModel());
					LOGGER.info("The CHE is not contained in the same yard bin model as the new yard position. The CHE yard bin model will be updated [" + yard.getYrdBinModel() + "]");
				}
				// Every path that gets this far sets the anchor inside the same transaction.
				chePosition.setPosAnchor(inPoint);
				LOGGER.debug("The anchor position on the che has been updated [" + inUserContext + ", " + che + ", position updated=" + chePosition + ", new anchor position=" + inPoint.getX() + "/" + inPoint.getY() + "]");
			}
		});

		if(collector.hasError()){
			LOGGER.error("Errors were reported while calculating the new anchor position for the che[" + inUserContext + ", che=" + inCheName + ", " + collector.getMessages() + "]");
			copyErrorsToMessageCollector(collector, inMessageCollector);
		}
	}

	protected boolean isCheInYard(
			@NotNull
			Yard inYard,
			@NotNull
			LocPosition inLastPosition
	) {
		AbstractBin cheLastPosBin = inLastPosition.getPosBin();
		// A position with no bin counts as outside the yard, so the caller re-bins it onto the
		// yard's model.
		if (cheLastPosBin == null) {
			LOGGER.warn("The CHE's last known position does not have a bin.");
			return false;
		}

		// The bin's ancestor at level 1 is taken as its yard bin model; a position whose level-1
		// ancestor equals the yard's model counts as in the yard.
		AbstractBin cheLastPosYardModel = cheLastPosBin.findAncestorBinAtLevel(1L);
		if (inYard.getYrdBinModel().equals(cheLastPosYardModel)) {
			return true;
		}
		LOGGER.debug("The yard bin model associated with the CHE's last known position is different than the yard bin model of the yard where the new position is [che last known position ybm:" + cheLastPosYardModel + ", yard position ybm:" + inYard.getYrdBinModel() + "]");
		return false;
	}

	protected void copyErrorsToMessageCollector(
			@NotNull
			MessageCollector inErrors,
			@NotNull
			MessageCollector inMessageCollector) {

		// Only UserMessage entries are copied; message objects of any other type are skipped.
		for (Object userMessage : inErrors.getMessages()) {
			if (userMessage instanceof UserMessage) {
				inMessageCollector.appendMessage((UserMessage) userMessage);
			}
		}
	}

	private static final Logger LOGGER = Logger.getLogger(AbstractCheLastKnownYardPositionUpdater.class);
}
