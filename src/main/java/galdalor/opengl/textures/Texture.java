/*
 * Wraps one texture id with its target and size, and subclasses fill the storage. Every method
 * that reads or changes the texture binds it to whichever unit is active at the time, so a caller
 * that needs a particular unit calls bind(unit) first.
 */
package galdalor.opengl.textures;

import java.nio.FloatBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;

/**
 * A GL texture object of one target. bind() and unbind() act on the active texture unit.
 */
public abstract class Texture {

	protected final int id = GL11.glGenTextures();
	protected final int target;
	protected final int width, height;

	protected Texture(int target, int width, int height){
		this.target = target;
		this.width = width;
		this.height = height;
	}

	public void bind(){
		GL11.glBindTexture(target, id);
	}

	public void bind(int unit){
		// Units count from 0, so unit 2 selects GL_TEXTURE2, and that unit stays active
		// afterwards.
		GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
		bind();
	}

	public void unbind(){
		GL11.glBindTexture(target, 0);
	}

	public void unbind(int unit){
		GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
		unbind();
	}

	/**
	 * Binds the texture to the active unit first, so it can be called on its own.
	 */
	public void setParameter(int name, int value){
		bind();
		GL11.glTexParameteri(target, name, value);
	}

	/**
	 * Attaches level 0 to the bound framebuffer.
	 */
	public void bindToFramebuffer(int attachment){
		GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, attachment, target, id, 0);
	}

	/**
	 * Level 0's texels as RGBA floats, row after row.
	 */
	public FloatBuffer download(){
		// Four floats per texel, so a 44 by 24 texture needs 4224 floats; width and height must
		// match level 0.
		FloatBuffer buf = BufferUtils.createFloatBuffer(width * height * 4);
		bind();
		GL11.glGetTexImage(target, 0, GL11.GL_RGBA, GL11.GL_FLOAT, buf);
		unbind();
		return buf;
	}

}
