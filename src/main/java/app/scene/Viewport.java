/*
 * Holds static state for one screen point. setCamera stores the point, switches the state on and
 * clears the event list; reset switches it off. computeBounds unprojects the point through the
 * current Rasterizer render state and Trig angles into a segment between depths 50 and 3500. It
 * keeps that segment as a center, signed half extents and their absolute values. pushEvent appends
 * longs to a fixed list of 1000.
 */
package app.scene;

import app.render2.Rasterizer;
import app.scene2.Trig;

public final class Viewport {
	private static boolean dirty = false;
	/**
	 * eventCount is both the number of events stored and the next free index, so a 1001st push
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public static long[] events = new long[1000];
	public static int eventCount = 0;
	public static int cameraX = 0;
	public static int cameraY = 0;
	public static boolean active = false;
	public static int centerX;
	public static int centerY;
	public static int centerZ;
	public static int halfX;
	public static int halfY;
	public static int halfZ;
	public static int absHalfX;
	public static int absHalfY;
	public static int absHalfZ;

	public static final void setCamera(int x, int y) {
		cameraX = x;
		cameraY = y;
		active = true;
		eventCount = 0;
		dirty = false;
	}

	public static final void reset() {
		active = false;
		eventCount = 0;
	}

	// Projects the screen point at depths 50 and 3500 and stores the midpoint and half extents of that segment
	public static final void computeBounds() {
		int sinYaw = Trig.sinYaw;
		int cosYaw = Trig.cosYaw;
		int sinPitch = Trig.sinPitch;
		int cosPitch = Trig.cosPitch;
		// The screen offset is multiplied by the depth and divided by the scale. A point 20 pixels
		// right of center at scale 512 gives 20 * 50 / 512 = 1 near and 136 far, after integer
		// division.
		int nearX = (cameraX - Rasterizer.renderState.centerX) * 50 / Rasterizer.renderState.scale;
		int nearY = (cameraY - Rasterizer.renderState.centerY) * 50 / Rasterizer.renderState.scale;
		int farX = (cameraX - Rasterizer.renderState.centerX) * 3500 / Rasterizer.renderState.scale;
		int farY = (cameraY - Rasterizer.renderState.centerY) * 3500 / Rasterizer.renderState.scale;
		// The pitch is undone first and the yaw second, the reverse of the order Model.render
		// turns a point by them.
		int nearRotY = cosPitch * nearY + 50 * sinPitch >> 16;
		// Each product carries the fixed-point scale of the Trig values, and >> 16 removes it.
		int nearDepth = cosPitch * 50 - nearY * sinPitch >> 16;
		int farRotY = 3500 * sinPitch + farY * cosPitch >> 16;
		int farDepth = cosPitch * 3500 - farY * sinPitch >> 16;
		int nearRotX = Rasterizer.rotateX(nearX, nearDepth, cosYaw, sinYaw);
		int nearRotZ = Rasterizer.rotateY(nearX, nearDepth, cosYaw, sinYaw);
		int farRotX = Rasterizer.rotateX(farX, farDepth, cosYaw, sinYaw);
		int farRotZ = Rasterizer.rotateY(farX, farDepth, cosYaw, sinYaw);
		// The half extents are far minus near, so center plus half gives the far end and center
		// minus half the near end, up to rounding.
		centerX = (nearRotX + farRotX) / 2;
		centerY = (nearRotY + farRotY) / 2;
		centerZ = (farRotZ + nearRotZ) / 2;
		halfX = (farRotX - nearRotX) / 2;
		halfY = (farRotY - nearRotY) / 2;
		halfZ = (farRotZ - nearRotZ) / 2;
		absHalfX = Math.abs(halfX);
		absHalfY = Math.abs(halfY);
		absHalfZ = Math.abs(halfZ);
	}

	public static final void pushEvent(long event) {
		events[eventCount++] = event;
	}
}
