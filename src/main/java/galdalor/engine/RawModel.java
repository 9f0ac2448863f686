/*
 * Uploads vertex positions and indices once, at construction, into a vertex array, and render
 * draws them with glDrawElements in the chosen primitive mode. A GL context must be current when
 * an instance is made, since the vertex array is generated in a field initialiser.
 */
package galdalor.engine;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * An indexed mesh: a vertex array with three floats a vertex at attribute 0 and an index buffer.
 */
public class RawModel {

	private final int vao = GL30.glGenVertexArrays();
	private final int count;
	private int renderStyle = GL11.GL_TRIANGLES;

	public RawModel(int[] indices, float[] vertices){
		// The draw count is the number of indices, not vertices, which is what glDrawElements
		// expects.
		count = indices.length;
		GL30.glBindVertexArray(vao);
		GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, GL15.glGenBuffers());
		GL15.glBufferData(GL15.GL_ARRAY_BUFFER, vertices, GL15.GL_STATIC_DRAW);
		GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 0, 0);
		GL20.glEnableVertexAttribArray(0);
		// The element buffer binding is part of the vertex array's state.
		GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, GL15.glGenBuffers());
		GL15.glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER, indices, GL15.GL_STATIC_DRAW);
		// Unbinding the vertex array keeps later element-buffer binds elsewhere from changing this
		// one.
		GL30.glBindVertexArray(0);
	}

	public void render(){
		GL30.glBindVertexArray(vao);
		GL11.glDrawElements(renderStyle, count, GL11.GL_UNSIGNED_INT, 0);
		GL30.glBindVertexArray(0);
	}

	/**
	 * The new mode applies from the next render; the indices must suit it.
	 */
	public void setRenderStyle(int renderStyle) {
		this.renderStyle = renderStyle;
	}

}
