/*
 * Bundles the moves to draw on an ASC timeline with layout settings, filters, block names and a
 * colour per move kind, and stores them in the inherited compressible value list. The constructor
 * is private, so create is the only way to build one. Construction stamps the current time as the
 * start, builds the move-kind colour map from ten WiMoveKindEnum constants, and makes a
 * start-time-sorted copy of the moves. When Gson writes the moves field by reflection, it uses
 * CompressibleModelIterableTypeAdapter.
 */
package com.talbero.control.presentation.ui.view;

import com.google.common.collect.Lists;
import com.google.gson.annotations.JsonAdapter;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.framework.presentation.ui.json.CompressibleModelIterableTypeAdapter;
import com.talbero.framework.presentation.ui.json.StringCompressibleModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class AscMovesTimelineViewModel extends StringCompressibleModel {

  private AscMovesTimelineViewModel(final int inNumSeconds,
                                    final int inWidth,
                                    final int inNumTicks,
                                    final int inNumRows,
                                    final int inRowHeight,
                                    @NotNull final List<AscMoveViewModel> inAscMoves,
                                    @NotNull final List<Long> inSelectedPows,
                                    @NotNull final List<String> inSelectedMoveKinds,
                                    @NotNull final List<String> inBlockNames) {
    _numSeconds = inNumSeconds;
    _width = inWidth;
    _numTicks = inNumTicks;
    _numRows = inNumRows;
    _rowHeight = inRowHeight;
    // The four lists are kept by reference, not copied, so later changes the caller makes show up
    // in this model and in its value list.
    _ascMoves = inAscMoves;
    _selectedPows = inSelectedPows;
    _selectedMoveKinds = inSelectedMoveKinds;
    _blockNames = inBlockNames;
    // Keys are each kind's getKey() and values its background colour; if two kinds shared a key,
    // the later put would win. Kinds not listed here get no entry.
    _moveKindColorMap = new HashMap<>();
    _moveKindColorMap.put(WiMoveKindEnum.Receival.getKey(),
                          WiMoveKindEnum.Receival.getBackgroundColor());
    _moveKindColorMap.put(WiMoveKindEnum.Delivery.getKey(),
                          WiMoveKindEnum.Delivery.getBackgroundColor());
    _moveKindColorMap.put(WiMoveKindEnum.VeslDisch.getKey(),
                          WiMoveKindEnum.VeslDisch.getBackgroundColor());
    _moveKindColorMap.put(WiMoveKindEnum.VeslLoad.getKey(),
                          WiMoveKindEnum.VeslLoad.getBackgroundColor());
    _moveKindColorMap.put(WiMoveKindEnum.RailDisch.getKey(),
                          WiMoveKindEnum.RailDisch.getBackgroundColor());
    _moveKindColorMap.put(WiMoveKindEnum.RailLoad.getKey(),
                          WiMoveKindEnum.RailLoad.getBackgroundColor());
    _moveKindColorMap.put(WiMoveKindEnum.ShiftOnBoard.getKey(),
                          WiMoveKindEnum.ShiftOnBoard.getBackgroundColor());
    _moveKindColorMap.put(WiMoveKindEnum.YardMove.getKey(),
                          WiMoveKindEnum.YardMove.getBackgroundColor());
    _moveKindColorMap.put(WiMoveKindEnum.YardShift.getKey(),
                          WiMoveKindEnum.YardShift.getBackgroundColor());
    _moveKindColorMap.put(WiMoveKindEnum.Other.getKey(),
                          WiMoveKindEnum.Other.getBackgroundColor());

    // Sorting a copy leaves the caller's list order untouched. A move whose start string fails to
    // parse compares as the moment it was parsed, through getStartTimeAsDate.
    final List<AscMoveViewModel> sortedAscMoves = new ArrayList<>(_ascMoves);
    sortedAscMoves.sort((inO1, inO2) -> inO1.getStartTimeAsDate()
                                            .compareTo(inO2.getStartTimeAsDate()));

    //TODO add pause and play
    _startTime = AscMoveViewModel.DATE_FORMATTER.format(ArgoUtils.timeNow());

    // Twelve values in a fixed order that differs from the constructor's parameters: the start
    // time comes first, and _refreshSeconds sits between the selected move kinds and the block
    // names. The list is positional, so reordering it changes what each slot holds.
    _compressibleModelFieldValues =
        Lists.newArrayList(
            _startTime,
            _numSeconds,
            _width,
            _numTicks,
            _numRows,
            _rowHeight,
            _ascMoves,
            _moveKindColorMap,
            _selectedPows,
            _selectedMoveKinds,
            _refreshSeconds,
            _blockNames);
  }

  public static AscMovesTimelineViewModel create(final int inNumSeconds,
                                                 final int inWidth,
                                                 final int inNumTicks,
                                                 final int inNumRows,
                                                 final int inRowHeight,
                                                 @NotNull final List<AscMoveViewModel> inAscMoves,
                                                 @NotNull final List<Long> inSelectedPows,
                                                 @NotNull final List<String> inSelectedMoveKinds,
                                                 @NotNull final List<String> inBlockNames) {
    return new AscMovesTimelineViewModel(inNumSeconds,
                                         inWidth,
                                         inNumTicks,
                                         inNumRows,
                                         inRowHeight,
                                         inAscMoves,
                                         inSelectedPows,
                                         inSelectedMoveKinds,
                                         inBlockNames);
  }

  private final String _startTime;
  private final int _numSeconds;
  private final int _width;
  private final int _numTicks;
  private final int _numRows;
  private final int _rowHeight;
  /**
   * Fixed at 1 and not settable. Field initializers run before the constructor body, so the value
   * is already 1 when it is placed as the eleventh entry of the value list.
   */
  private final int _refreshSeconds = 1;

  @JsonAdapter(CompressibleModelIterableTypeAdapter.class)
  private final List<AscMoveViewModel> _ascMoves;

  private final Map<String, String> _moveKindColorMap;
  private final List<Long> _selectedPows;
  private final List<String> _selectedMoveKinds;
  private final List<String> _blockNames;
}
