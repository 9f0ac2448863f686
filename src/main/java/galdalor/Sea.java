/*
 * Draws the sea as one blended quad covering normalised device coordinates from -1 to 1, leaving
 * the waves to the sea shader. Each render passes the transform, the time since the world started,
 * the viewport size and the wave width and height to the shader. The GUI sliders change the wave
 * width and height through the setters.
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

public class Sea extends RawModel {
    private static final ShaderProgram shader = new ShaderProgram(new File("src/shaders/terrain/terrain.vert"), new File("src/shaders/terrain/sea.frag"));
    private final static int matPos = shader.getUniformLocation("mat"),
            resPos = shader.getUniformLocation("res"),
            timePos = shader.getUniformLocation("time"),
            wwpos = shader.getUniformLocation("ww"),
            whpos = shader.getUniformLocation("wh");
    private final World world;
    /**
     * The wave width and height both start at 3 until a slider changes them.
     */
    private float ww = 3, wh = 3;

    public Sea(World world) {
        // Two triangles, (0,1,3) and (1,2,3), cover the square corners top-left, bottom-left,
        // bottom-right and top-right.
        super(new int[]{0, 1, 3, 1, 2, 3}
                , new float[]{-1, 1, 0,
                -1, -1, 0,
                1, -1, 0,
                1, 1, 0});
        this.world = world;
    }

    public void render() {
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);

        IntBuffer res = BufferUtils.createIntBuffer(4);

        // get viewport size
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, res);

        shader.start();

        //get mat
        FloatBuffer buf = GaldaLor.getTransformationMatrix().get(BufferUtils.createFloatBuffer(16));
        // Uploaded with transpose set to true, unlike the ship shaders, which use false.
        GL20.glUniformMatrix4fv(matPos, true, buf);


        GL20.glUniform1f(timePos, (float) world.getTimeFromStart());
        // Elements 2 and 3 of the viewport are its pixel width and height.
        GL20.glUniform2i(resPos, res.get(2), res.get(3));
        GL20.glUniform1f(wwpos, ww);
        GL20.glUniform1f(whpos, wh);
        //render
        super.render();


        shader.stop();
        GL11.glDisable(GL11.GL_BLEND);
    }

    public float getWh() {
        return wh;
    }

    public void setWh(float wh) {
        this.wh = wh;
    }

    public float getWw() {
        return ww;
    }

    public void setWw(float ww) {
        this.ww = ww;
    }
}
