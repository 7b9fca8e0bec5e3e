/*
 * Immutable tile coordinate of plane, x and y, compared by value so it can key hash-based
 * collections.
 */
package app.actor;

public final class Position
{
	private final int plane;
	private final int tileX;
	private final int tileY;

	public Position(int plane, int tileX, int tileY)
	{
		this.plane = plane;
		this.tileX = tileX;
		this.tileY = tileY;
	}

    public final int getPlane() {
        return plane;
    }

    public final int getTileX() {
        return tileX;
    }

    public final int getTileY() {
        return tileY;
    }

    /**
     * hashCode is overridden to match, so equal positions hash equally in hash-based
     * collections.
     */
    @Override
    public final boolean equals(Object object) {
        if (!(object instanceof Position)) {
            return false;
        }
        Position pos = (Position) object;
        return pos.plane == plane && pos.tileX == tileX && pos.tileY == tileY;
    }

    @Override
    public final int hashCode() {
        // Example: plane 1, x 2, y 3 gives (1*31+2)*31+3 = 1026.
        return (plane * 31 + tileX) * 31 + tileY;
    }
}
