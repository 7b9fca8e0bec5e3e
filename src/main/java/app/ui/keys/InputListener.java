/*
 * Contract for querying keyboard state by key code or by character.
 */
package app.ui.keys;

public interface InputListener {

	boolean isKeyDown(int keyCode);

	boolean isKeyPressed(int keyCode);

	boolean isCharDown(char c);
}
