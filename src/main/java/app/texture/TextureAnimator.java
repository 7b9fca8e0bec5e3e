package app.texture;

/**
 * Animates the textures of the running client: once the client has loaded, TileTexture.animate
 * hands each fetched texture here, and its pixels are scrolled by its mode and speed.
 */
public final class TextureAnimator {

	/**
	 * Scrolls the texture's pixels by speed * ticks rows (modes 1 and 3) or columns (modes 2 and
	 * 4); a texture with no pixels yet is left as it is.
	 */
	public void animate(TileTexture texture, int ticks) {
		// The ticks may span several elapsed ticks; one call scrolls by speed * ticks.
		texture.scroll(ticks);
	}
}
