/*
 * Builds random work matrices, one for each RgcMoveType declared before NONE, in enum order. Each
 * matrix has inNumActiveRows rows of inNumTracks integers. The first half of the rows holds values
 * 0 to 1 and the rest 0 to 2. A single static Random with a fixed seed feeds every call.
 */
package com.talbero.control.business.rgc;

import com.talbero.control.portal.optimization.rgc.RgcMoveType;

import java.util.ArrayList;
import java.util.Random;

public class RgcDataUtils {

	private RgcDataUtils(){}

	public static ArrayList<ArrayList<ArrayList<Integer>>> initializeData(int inNumActiveRows, int inNumTracks) {

		int numActiveRows = inNumActiveRows;
		int numTracks = inNumTracks;

		ArrayList<ArrayList<ArrayList<Integer>>> workMatrices = new ArrayList<ArrayList<ArrayList<Integer>>>();

		for (RgcMoveType moveType : RgcMoveType.values()) {

			// only generate for the move types declared before NONE
			if( moveType == RgcMoveType.NONE) { break; }

			ArrayList<ArrayList<Integer>> workMatrix = new ArrayList<ArrayList<Integer>>();
			for (int r = 0; r < numActiveRows; r++) {

				ArrayList<Integer> tmpList = new ArrayList<Integer>();

				// Integer division splits the rows: with 5 rows, rows 0 and 1 take 0 or 1, and
				// rows 2 to 4 take 0 to 2.
				if (r < numActiveRows / 2) {
					for (int c = 0; c < numTracks; c++) {

						tmpList.add(RANDGENERATOR.nextInt(2)); //initialize to 0 or 1

					}
				} else {
					for (int c = 0; c < numTracks; c++) {

						tmpList.add(RANDGENERATOR.nextInt(3)); //initialize to 0, 1 or 2
					}
				}
				workMatrix.add(tmpList);
			}
			workMatrices.add(workMatrix);
		}
		return workMatrices;
	}

	/**
	 * The fixed seed makes each JVM run produce the same sequence, and successive calls continue
	 * that sequence instead of restarting it.
	 */
	private static final Random RANDGENERATOR = new Random(0);
}
