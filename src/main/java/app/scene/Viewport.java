package app.scene;

import app.render2.Rasterizer;
import app.scene2.Trig;

public final class Viewport {
	private static boolean dirty = false;
	public static long[] events = new long[1000];
	public static int eventCount = 0;
	public static int cameraX = 0;
	public static int cameraY = 0;
	static boolean active = false;
	static int centerX;
	static int centerY;
	static int centerZ;
	static int halfX;
	static int halfY;
	static int halfZ;
	static int absHalfX;
	static int absHalfY;
	static int absHalfZ;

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
	static final void computeBounds() {
		int sinYaw = Trig.sinYaw;
		int cosYaw = Trig.cosYaw;
		int sinPitch = Trig.sinPitch;
		int cosPitch = Trig.cosPitch;
		int nearX = (cameraX - Rasterizer.renderState.centerX) * 50 / Rasterizer.renderState.zoom;
		int nearY = (cameraY - Rasterizer.renderState.centerY) * 50 / Rasterizer.renderState.zoom;
		int farX = (cameraX - Rasterizer.renderState.centerX) * 3500 / Rasterizer.renderState.zoom;
		int farY = (cameraY - Rasterizer.renderState.centerY) * 3500 / Rasterizer.renderState.zoom;
		int nearRotY = cosYaw * nearY + 50 * sinYaw >> 16;
		int nearDepth = cosYaw * 50 - nearY * sinYaw >> 16;
		int farRotY = 3500 * sinYaw + farY * cosYaw >> 16;
		int farDepth = cosYaw * 3500 - farY * sinYaw >> 16;
		int nearRotX = Rasterizer.rotateX(nearX, nearDepth, cosPitch, sinPitch);
		int nearRotZ = Rasterizer.rotateY(nearX, nearDepth, cosPitch, sinPitch);
		int farRotX = Rasterizer.rotateX(farX, farDepth, cosPitch, sinPitch);
		int farRotZ = Rasterizer.rotateY(farX, farDepth, cosPitch, sinPitch);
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

	static final void pushEvent(long event) {
		events[eventCount++] = event;
	}
}
