/*
 * Contract for objects advanced one step per update call.
 */
package galdalor;

public interface Updatable {

	public void update();

}
