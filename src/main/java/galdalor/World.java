/*
 * Keeps a frame clock and the tool vector shared with input code. Each update clamps the time
 * since the last call into the range mindelta to maxdelta, which default to 0 and 1000 s. For
 * example, with maxdelta 1/300, a 16 ms gap becomes about 0.0033 s.
 */
package galdalor;

import org.joml.Vector4f;

public class World {

	private final Vector4f tool = new Vector4f();

	private long startTime = System.nanoTime();
	private long lastFrame = startTime;
	private double currentDelta = 0;

	private double mindelta = 0;
	private double maxdelta = 1000;

	public World(){

	}

	public void reset(){
		startTime = System.nanoTime();
		lastFrame = startTime;
		currentDelta = 0;
	}

	public void update(){
		long nano = System.nanoTime();
		currentDelta = (nano - lastFrame) / 1e9;
		currentDelta = Math.min(Math.max(currentDelta, mindelta), maxdelta);//protect against bad tics
		lastFrame = nano;
	}

	public double getTimeFromStart(){
		// Uses lastFrame, so this only advances when update is called.
		return (lastFrame - startTime) / 1e9;
	}

	public double getDeltaT(){
		return currentDelta;
	}

	public void setMindelta(double mindelta) {
		this.mindelta = mindelta;
	}

	public void setMaxdelta(double maxdelta) {
		this.maxdelta = maxdelta;
	}

	public Vector4f getTool() {
		return tool;
	}

}
