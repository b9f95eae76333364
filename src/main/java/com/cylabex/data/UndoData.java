/*
 * Wraps one list of PointData as an undo record; the constructor and setter store the given list
 * reference itself rather than copying it.
 */
package com.cylabex.data;

import java.util.ArrayList;

public class UndoData {
	private ArrayList<PointData> undoPoints = null;

	public UndoData(ArrayList<PointData> undoPoints) {
		super();
		this.undoPoints = undoPoints;
	}

	public ArrayList<PointData> getUndoPoints() {
		return undoPoints;
	}

	public void setUndoPoints(ArrayList<PointData> undoPoints) {
		this.undoPoints = undoPoints;
	}
}
