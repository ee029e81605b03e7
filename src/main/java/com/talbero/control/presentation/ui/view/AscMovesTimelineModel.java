/*
 * Assembles the view model for a timeline of crane moves: layout numbers, the move list, the
 * selected points of work and move kinds, and the block names. The constructor stores the
 * arguments, builds a color lookup per move kind, stamps the build time with
 * AscMoveModel.DATE_FORMATTER, and finally lists every value in the inherited
 * _compressibleModelFieldValues.
 */
package com.talbero.control.presentation.ui.view;

import com.google.common.collect.Lists;
import com.google.gson.annotations.JsonAdapter;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.framework.presentation.ui.json.CompressibleModelIterableTypeAdapter;
import com.talbero.framework.presentation.ui.json.StringCompressibleModel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class AscMovesTimelineModel extends StringCompressibleModel {

  /**
   * This is the only entry point, because the constructor is private. The lists are stored by
   * reference, so later changes the caller makes to them show through in this model.
   */
  public static AscMovesTimelineModel create(int inNumSeconds, int inWidth, int inNumTicks, int inNumRows, int inRowHeight, @NotNull List<AscMoveModel> inAscMoves, @NotNull List<Long> inSelectedPows, @NotNull List<String> inSelectedMoveKinds, @NotNull List<String> inBlockNames) {

    return new AscMovesTimelineModel(inNumSeconds, inWidth, inNumTicks, inNumRows, inRowHeight, inAscMoves, inSelectedPows, inSelectedMoveKinds, inBlockNames);
  }

  private AscMovesTimelineModel(int inNumSeconds, int inWidth, int inNumTicks, int inNumRows, int inRowHeight, @NotNull List<AscMoveModel> inAscMoves, @NotNull List<Long> inSelectedPows, @NotNull List<String> inSelectedMoveKinds, @NotNull List<String> inBlockNames) {

    _numSeconds = inNumSeconds;
    _width = inWidth;
    _numTicks = inNumTicks;
    _numRows = inNumRows;
    _rowHeight = inRowHeight;
    _ascMoves = inAscMoves;
    _selectedPows = inSelectedPows;
    _selectedMoveKinds = inSelectedMoveKinds;
    _blockNames = inBlockNames;

    // Maps each move kind's key to its background color for ten WiMoveKindEnum constants. A kind
    // that is not put here has no entry, so a lookup for it finds nothing.
    _moveKindColorMap = new HashMap<>();
    _moveKindColorMap.put(WiMoveKindEnum.Receival.getKey(), WiMoveKindEnum.Receival.getBackgroundColor());
    _moveKindColorMap.put(WiMoveKindEnum.Delivery.getKey(), WiMoveKindEnum.Delivery.getBackgroundColor());
    _moveKindColorMap.put(WiMoveKindEnum.VeslDisch.getKey(), WiMoveKindEnum.VeslDisch.getBackgroundColor());
    _moveKindColorMap.put(WiMoveKindEnum.VeslLoad.getKey(), WiMoveKindEnum.VeslLoad.getBackgroundColor());
    _moveKindColorMap.put(WiMoveKindEnum.RailDisch.getKey(), WiMoveKindEnum.RailDisch.getBackgroundColor());
    _moveKindColorMap.put(WiMoveKindEnum.RailLoad.getKey(), WiMoveKindEnum.RailLoad.getBackgroundColor());
    _moveKindColorMap.put(WiMoveKindEnum.ShiftOnBoard.getKey(), WiMoveKindEnum.ShiftOnBoard.getBackgroundColor());
    _moveKindColorMap.put(WiMoveKindEnum.YardMove.getKey(), WiMoveKindEnum.YardMove.getBackgroundColor());
    _moveKindColorMap.put(WiMoveKindEnum.YardShift.getKey(), WiMoveKindEnum.YardShift.getBackgroundColor());
    _moveKindColorMap.put(WiMoveKindEnum.Other.getKey(), WiMoveKindEnum.Other.getBackgroundColor());

    List<AscMoveModel> sortedAscMoves = new ArrayList<>(_ascMoves);
    sortedAscMoves.sort(Comparator.comparing(AscMoveModel::getStartTimeAsDate));
    // Taken from ArgoUtils.timeNow() at construction, so it records when the model was built
    // rather than the time of any move. Formatting goes through the shared synchronized formatter.
    _startTime = AscMoveModel.DATE_FORMATTER.format(ArgoUtils.timeNow());

    // The value order differs from the field declaration order. _startTime comes first, and
    // _refreshSeconds sits between the selected move kinds and the block names. Positions follow
    // this list.
    _compressibleModelFieldValues = Lists.newArrayList(_startTime, _numSeconds, _width, _numTicks, _numRows, _rowHeight, _ascMoves, _moveKindColorMap, _selectedPows, _selectedMoveKinds, _refreshSeconds, _blockNames);
  }

  private final String _startTime;
  private final int _numSeconds;
  private final int _width;
  private final int _numTicks;
  private final int _numRows;
  private final int _rowHeight;
  /**
   * Gson serializes this field with CompressibleModelIterableTypeAdapter instead of its default
   * list handling.
   */
  @JsonAdapter(CompressibleModelIterableTypeAdapter.class)
  private final List<AscMoveModel> _ascMoves;
  private final Map<String, String> _moveKindColorMap;
  private final List<Long> _selectedPows;
  private final List<String> _selectedMoveKinds;
  /**
   * Fixed at 1 for every instance and included in the value list, so it is sent with each model.
   */
  private final int _refreshSeconds = 1;
  private final List<String> _blockNames;
}
