/*
 * Wraps a framebuffer generated at construction, which needs a current GL context. bindTexture
 * sets nearest filtering on the texture, then attaches it at the given attachment while this
 * framebuffer is bound, and afterwards rebinds the default framebuffer.
 */
package galdalor.opengl;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

import galdalor.opengl.textures.Texture;

public class FBO {

	protected final int id = GL30.glGenFramebuffers();

	public void bind(){
		GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, id);
	}

	public void bindTexture(Texture texture, int attachement){
		bind();
		texture.bind();
		texture.setParameter(GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
		texture.setParameter(GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
		texture.unbind();
		texture.bindToFramebuffer(attachement);
		unbind();
	}

	public void unbind(){
		GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
	}

}
