/*
 * Builds the yard layout part of the snapshot for the context's track plan. It loads the track
 * plan and registers the transfer-zone bin of each association that references it as a tz block on
 * the spatial cache. For every tz block on the cache, it then collects the descendant bins of the
 * cache's stack bin type and records them in the cache as track plan stacks. It also adds one
 * RgcYardStack per stack to the model, carrying the block name, stack gkey, polygon and any stack
 * status. RgcCheFinderComponent later iterates the tz blocks filled here.
 */
package com.talbero.control.business.rgc.reader;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.control.portal.optimization.rgc.snapshot.layout.IRgcYardStack;
import com.talbero.control.portal.optimization.rgc.snapshot.layout.RgcYardStack;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.yard.business.model.TrackPlan;
import com.talbero.yard.business.model.TransferZoneAssociation;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Create layout of all RgcYardStack units for the given track plan.
 *
 */
public class RgcLayoutComponent extends AbstractRgcModelReaderComponent {
  @Override
  protected void beforeProcess(final IRgcModelReaderContext inContext) {
    super.beforeProcess(inContext);
    _rgcModel = inContext.getModel();

  }

  @Override
  protected void doRun(final IRgcModelReaderContext inContext) {
    LOGGER.debug("Running RgcLayoutComponent for track plan:["+inContext.getTrackPlanGkey() +"]");

    // The debug line above runs before this check, so it can log a null gkey.
    if (inContext.getTrackPlanGkey() ==  null ) {
      LOGGER.warn("There is no track plan gkey available on context.. will not run this component.");
      return;
    }

    TrackPlan trackPlan = (TrackPlan) HibernateApi.getInstance().get(TrackPlan.class, inContext.getTrackPlanGkey());
    // A gkey with no matching track plan ends the run, leaving both the cache and the model layout
    // untouched.
    if(trackPlan == null) {
      LOGGER.warn("Could not find track plan with given trackplan gkey ["+inContext.getTrackPlanGkey() +"]");
      return;
    }

    // Fill the spatial cache with the tz blocks of the track plan.

    List<TransferZoneAssociation> tzas = TransferZoneAssociation.findAllTransferZoneAssociationsReferencingBin(trackPlan);
    // An empty association list only warns; the loop below then adds no tz blocks.
    if(tzas.isEmpty()){
      LOGGER.warn("There arent any transfer zone associations with this track plan:[" + trackPlan.toString() +"]");
    }

    for(TransferZoneAssociation tza : tzas){
      AbstractBin tzBin = tza.getTzaTransferZoneBin();
      inContext.getSpatialCache().addTzBlock(tzBin);
    }

    BinType binType = inContext.getSpatialCache().getBinTypeForStacks();
    // Goes over every tz block on the cache, not only the ones added by the loop above.
    for(AbstractBin block : inContext.getSpatialCache().getTzBlocks()) {
      List<AbstractBin> bins = block.findDescendantsOfBinType(binType);
      inContext.getSpatialCache().addAllTpStacks(bins);

      for(AbstractBin stack : bins) {
        IRgcYardStack yardStack = new RgcYardStack(block.getAbnName(), stack.getAbnGkey(), stack.getAbnPolygon());
        // Status characters are looked up for the thread's yard; when null, the stack keeps
        // whatever status RgcYardStack starts with.
        String stackStatusChars =  StackStatus.findStackStatusChar(stack, ContextHelper.getThreadYardKey());
        if(stackStatusChars!=null){
          yardStack.getMutator().setStackStatus(stackStatusChars);
        }
        // Each stack is added through the model mutator under the name of the block it was found
        // in.
        _rgcModel.getModelMutator().addTzStack(yardStack);
      }
    }
  }


  @Override
  protected Logger getLogger() {
    return LOGGER;
  }

  protected static final Logger LOGGER = Logger.getLogger(RgcLayoutComponent.class);

  protected IRgcModel _rgcModel;

}
