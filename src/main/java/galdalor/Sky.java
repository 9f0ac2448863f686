/*
 * Draws the background by drawing the inherited full-viewport quad with a shader that receives the
 * current transformation matrix and the viewport's size in pixels.
 */
package galdalor;

import java.io.File;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

import galdalor.engine.FullScreen;
import galdalor.opengl.shaders.ShaderProgram;

/**
 * The background, drawn first: a full-viewport quad shaded by world height.
 */
public class Sky extends FullScreen {
	/**
	 * Created when the class loads, so a GL context must be current on this thread the first time
	 * Sky is used.
	 */
	private static final ShaderProgram shader = new ShaderProgram(new File("src/shaders/terrain/terrain.vert"),new File("src/shaders/terrain/sky.frag"));

	private static final int matPos = shader.getUniformLocation("mat");
	private static final int resPos = shader.getUniformLocation("res");

	@Override
	public void render() {
		IntBuffer res = BufferUtils.createIntBuffer(4);
		GL11.glGetIntegerv(GL11.GL_VIEWPORT, res);

		// The program must be in use before the uniforms are set, since glUniform writes to the
		// current program.
		shader.start();

		FloatBuffer buf = GaldaLor.getTransformationMatrix().get(BufferUtils.createFloatBuffer(16));
		GL20.glUniformMatrix4fv(matPos, true, buf);
		// GL_VIEWPORT gives x, y, width and height, so indices 2 and 3 are the size.
		GL20.glUniform2i(resPos, res.get(2), res.get(3));

		super.render();
		shader.stop();
	}

}
