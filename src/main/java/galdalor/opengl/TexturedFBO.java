/*
 * Records the framebuffer's size, attaches each colour texture at the attachment matching its
 * position in the argument list, then attaches the depth texture if one is given; the attaching is
 * done by the inherited bindTexture.
 */
package galdalor.opengl;

import org.lwjgl.opengl.GL30;

import galdalor.opengl.textures.Texture;

/**
 * A framebuffer whose colour attachments 0, 1, 2... are the given textures in order.
 */
public class TexturedFBO extends FBO {

	private final int width, height;

	public TexturedFBO(int width, int height, Texture depth, Texture... colour){
		this.width = width;
		this.height = height;
		for(int i = 0; i < colour.length; i++){
			bindTexture(colour[i], GL30.GL_COLOR_ATTACHMENT0 + i);
		}
		if(depth != null) bindTexture(depth, GL30.GL_DEPTH_ATTACHMENT);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

}
