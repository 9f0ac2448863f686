/*
 * Draws one quad with the sea-floor shader and holds the floor height that Ship's movement pass
 * also reads. The shader and its uniform locations are static, so they are looked up once when the
 * class loads.
 */
package galdalor;

import java.io.File;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

import galdalor.engine.RawModel;
import galdalor.opengl.shaders.ShaderProgram;

public class SeaFloor extends RawModel{
	private static final ShaderProgram shader = new ShaderProgram(new File("src/shaders/terrain/terrain.vert"),new File("src/shaders/terrain/seafloor.frag"));
	
	private static final int matPos = shader.getUniformLocation("mat");
	private static final int resPos = shader.getUniformLocation("res");
	
	private static final int seafloorpos = shader.getUniformLocation("seafloor");
	
	/**
	 * Ship.update reads this through getSeafloor on every step, so setSeafloor changes both the
	 * physics and the floor drawing from the next frame.
	 */
	private float seafloor = -200f;
	
	public SeaFloor() {
		// Four corners spanning -1 to 1, split into triangles 0,1,3 and 1,2,3 that share the
		// diagonal from corner 1 to corner 3.
		super(new int[]{0,1,3,
				1,2,3}, 
		new float[]{-1,1,0,
				-1,-1,0,
				1,-1,0,
				1,1,0});
	}
	
	@Override
	public void render() {
		IntBuffer res = BufferUtils.createIntBuffer(4);
		GL11.glGetIntegerv(GL11.GL_VIEWPORT, res);
		
		shader.start();
		
		FloatBuffer buf = GaldaLor.getTransformationMatrix().get(BufferUtils.createFloatBuffer(16));
		GL20.glUniformMatrix4fv(matPos, true, buf);
		
		// Entries 2 and 3 of GL_VIEWPORT are its width and height.
		GL20.glUniform2i(resPos, res.get(2), res.get(3));
		
		GL20.glUniform1f(seafloorpos, seafloor);
		
		super.render();
		shader.stop();
	}

	public float getSeafloor() {
		return seafloor;
	}

	public void setSeafloor(float seafloor) {
		this.seafloor = seafloor;
	}
	
}
