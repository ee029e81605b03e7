/*
 * Sets the move story's hash from the QC completion events of its units, once every unit has one.
 * For each unit it takes the first AVDR. It then finds the first LOAD event on the story's QC
 * after that AVDR for the unit: a main-crane QCPL onto the vessel, or a CMPL. If the QC is unset,
 * or any unit lacks an AVDR or a completion event, the hash is left untouched.
 */
package com.talbero.control.timelines.story.analysis;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.control.timelines.events.IEvent;
import com.talbero.control.timelines.story.IMoveStory;

import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

public class VesselLoadCompletionAnalyzer extends AbstractStoryAnalyzer {

   public VesselLoadCompletionAnalyzer( IMoveStory inMoveStory ) {
      super( inMoveStory );
   }

   @Override
   public void analyze() {
      if( _moveStory.getQc() == null ) {
         return;
      }

      // Sorting by EVENT_ORDER fixes the hash input order, and the set holds each event only once.
      // A twin's single completion event found for both units is therefore hashed once.
      final Set<IEvent> toHash = new TreeSet<>( IMoveStory.EVENT_ORDER );

      for( final String unit : _moveStory.getUnitIds() ) {
         final IEvent firstAvdr = getFirstEventForUnit( unit, "AVDR" );
         if( firstAvdr == null ) {
            return;

         } else {
            final IEvent e = getCompletionEvent( unit, firstAvdr.getEventTimestamp() );
            if( e != null ) {
               toHash.add( e );
            } else {
               return;
            }
         }
      }

      // The analyzer itself is passed as the Guava Funnel that writes each event into the MD5
      // hasher.
      final Hasher hasher = Hashing.md5().newHasher();
      for( final IEvent e : toHash ) {
         hasher.putObject( e, this );
      }

      _moveStory.setHashCode( hasher.hash() );
   }

   protected IEvent getCompletionEvent( String inUnitId, Date inAfter ) {
      // Boxed Long, so equals compares it by value with getEceventSubType(), and a null subtype
      // simply fails the match.
      final Long mainCraneSubtype = 1L;
      final Predicate<IEvent> matchesUnitAndChe =
            ( IEvent e ) -> e.getEventTimestamp().after( inAfter ) && "LOAD".equals( e.getEventMoveKind() )
                  && _moveStory.getQc().equals( e.getEventChe() ) && e.getEventUnitId() != null && e.getEventUnitId().contains( inUnitId );

      final Predicate<IEvent> qcplPredicate =
            ( IEvent e ) -> "QCPL".equals( e.getEventCode() ) && e.getEventLocType() == LocTypeEnum.VESSEL
                  && mainCraneSubtype.equals( e.getEceventSubType() );

      final Predicate<IEvent> cmplPredicate = ( IEvent e ) -> "CMPL".equals( e.getEventCode() );

      //noinspection ConstantConditions
      return FluentIterable.from( _moveStory.getEvents() )
            .filter( matchesUnitAndChe )
            .filter( Predicates.or( qcplPredicate, cmplPredicate ) )
            .first()
            .orNull();
   }

}
