/*
 * Creates a 2D texture, uploads level 0 from data in the given format and type, and optionally
 * builds the mipmap chain from it. The active unit's 2D binding is left cleared.
 */
package galdalor.opengl.textures;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public class Texture2D extends Texture {

	/**
	 * With data null the storage is allocated and left undefined.
	 */
	public Texture2D(ByteBuffer data, int width, int height, int format, int internalFormat, int type, boolean mipmaps){
		super(GL11.GL_TEXTURE_2D, width, height);
		bind();
		GL11.glTexImage2D(target, 0, internalFormat, width, height, 0, format, type, data);
		if(mipmaps) GL30.glGenerateMipmap(target);
		unbind();
	}

}
