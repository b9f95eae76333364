/*
 * A mutable record of one touch with two float coordinates and three int settings. The no-argument
 * constructor leaves every field at zero, so each value must then be set through its setter. The
 * five-argument constructor sets them all at once.
 */
package com.cylabex.data;

/*
 * One touch of a stroke: its position, the brush (color or gray), the zoom mode and the radius
 */
public class PointData {
	private float x = 0;
	private float y = 0;
	private int scaleType = 0;
	private int zoom = 0;
	private int radius = 0;

	public PointData() {
		super();
	}

	/**
	 * Arguments go in the order x, y, scaleType, zoom, radius, so zoom comes before radius, while
	 * the undo lines checked in RulesTest list radius before zoom.
	 */
	public PointData(float x, float y, int scaleType, int zoom, int radius) {
		super();
		this.x = x;
		this.y = y;
		this.scaleType = scaleType;
		this.zoom = zoom;
		this.radius = radius;
	}

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}

	public int getScaleType() {
		return scaleType;
	}

	public void setScaleType(int scaleType) {
		this.scaleType = scaleType;
	}

	public int getZoom() {
		return zoom;
	}

	public void setZoom(int zoom) {
		this.zoom = zoom;
	}

	public int getRadius() {
		return radius;
	}

	public void setRadius(int radius) {
		this.radius = radius;
	}
}
