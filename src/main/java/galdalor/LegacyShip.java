/*
 * Ship variant that draws a texture-sized ship as a grid of quads, one per cell between
 * neighbouring pixels. Each vertex carries only its cell's x, y and a corner index from 0 to 3,
 * which leaves placement to the vertex shader. A static block binds the tex, pos and data samplers
 * of both shader programs to texture units 0, 1 and 2, which match the units that render and
 * renderGhost bind display, shipsel and shipselData to. render draws the ship with the world
 * transform, and renderGhost draws it blended at the mouse cursor.
 */
package galdalor;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import org.joml.Matrix4f;
import org.joml.Vector2d;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

import galdalor.opengl.shaders.ShaderProgram;

public class LegacyShip extends Ship {
    private static final ShaderProgram renderShader = new ShaderProgram(new File("src/shaders/ship/rendering/legacyConstructor.vert"), new File("src/shaders/ship/rendering/render.frag"));
    private static final ShaderProgram renderGhostShader = new ShaderProgram(new File("src/shaders/ship/rendering/legacyConstructor.vert"), new File("src/shaders/ship/rendering/renderGhost.frag"));
    /**
     * Uniform locations are looked up once per program, because each linked program has its own
     * locations.
     */
    private static final int
            texlocr = renderShader.getUniformLocation("tex"),
            datalocr = renderShader.getUniformLocation("data"),
            poslocr = renderShader.getUniformLocation("pos"),
            matlocr = renderShader.getUniformLocation("mat");
    private static final int
            gtexlocr = renderGhostShader.getUniformLocation("tex"),
            gdatalocr = renderGhostShader.getUniformLocation("data"),
            gposlocr = renderGhostShader.getUniformLocation("pos"),
            gmatlocr = renderGhostShader.getUniformLocation("mat");

    static {
        // glUniform affects only the program in use, so each program is started before its sampler
        // units are set.
        renderShader.start();
        GL20.glUniform1i(texlocr, 0);
        GL20.glUniform1i(poslocr, 1);
        GL20.glUniform1i(datalocr, 2);
        renderShader.stop();

        renderGhostShader.start();
        GL20.glUniform1i(gtexlocr, 0);
        GL20.glUniform1i(gposlocr, 1);
        GL20.glUniform1i(gdatalocr, 2);
        renderGhostShader.stop();
    }

    public LegacyShip(ByteBuffer texture, int width, int height, float posx, float posy, World world) {
        // Cells lie between pixels, hence width-1 by height-1: a 3x2 texture gives 2x1 cells, so
        // 12 indices and 8 vertices.
        super(makeIndices(width - 1, height - 1), makeVerices(width - 1, height - 1), texture, width, height, posx, posy, world);
    }




    /**
     * Each cell n owns vertices 4n..4n+3 and forms two triangles, (0,1,2) and (1,2,3), that share
     * corners 1 and 2. For cell x=1, y=0 with width 2, n is 1, so indices 4,5,6,5,6,7 go in slots
     * 6 to 11.
     */
    private static int[] makeIndices(int width, int height) {
        int[] arr = new int[width*height*3*2];
        for (int y = 0; y<height; y++) {
            for (int x = 0; x<width; x++) {
                arr[(y * width + x)*6+0] = (y*width+x)*4+0;
                arr[(y * width + x)*6+1] = (y*width+x)*4+1;
                arr[(y * width + x)*6+2] = (y*width+x)*4+2;
                arr[(y * width + x)*6+3] = (y*width+x)*4+1;
                arr[(y * width + x)*6+4] = (y*width+x)*4+2;
                arr[(y * width + x)*6+5] = (y*width+x)*4+3;
            }
        }
        return arr;
    }
    /**
     * Cells do not share vertices: each cell gets four entries of (x, y, corner), 12 floats per
     * cell.
     */
    private static float[] makeVerices(int width, int height) {
        float[] arr = new float[width*height*3*4];
        for (int y = 0; y<height; y++) {
            for (int x = 0; x<width; x++) {
                for (int i = 0; i < 4; i++) {
                    arr[((y * width + x)*4+i)*3+0] = x;
                    arr[((y * width + x)*4+i)*3+1] = y;
                    arr[((y * width + x)*4+i)*3+2] = i;
                }
            }
        }
        return arr;
    }

    public void render() {
        update();
        display.bind(0);
        shipsel.bind(1);
        shipselData.bind(2);
        renderShader.start();

        //get mat
        FloatBuffer buf = GaldaLor.getTransformationMatrix().get(BufferUtils.createFloatBuffer(16));

        // The matrix is uploaded untransposed, using the column-major order JOML's get writes.
        GL20.glUniformMatrix4fv(matlocr, false, buf);
        //render
        super.meshRender();

        renderShader.stop();
        // Units are released in the reverse order they were bound.
        shipselData.unbind(2);
        shipsel.unbind(1);
        display.unbind(0);
    }

    public void renderGhost() {
        IntBuffer res = BufferUtils.createIntBuffer(4);
        // Elements 2 and 3 of the viewport are its width and height in pixels, which are needed to
        // convert the cursor position.
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, res);
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        display.bind(0);
        shipsel.bind(1);
        shipselData.bind(2);
        renderGhostShader.start();

        // A copy, so setTranslation leaves the shared transformation matrix untouched.
        Matrix4f transform = new Matrix4f(GaldaLor.getTransformationMatrix());

        // GLFW gives the cursor in pixels with y pointing down, so y is negated. In an 800x600
        // viewport the cursor at (600,150) gives a translation of (0.5, 0.5). Rotation and scale
        // of the copied matrix are kept.
        Vector2d pos = GaldaLor.getInstance().getWindow().getCursorPos();

        // place the ghost at the cursor, converted to normalized device coordinates
        transform.setTranslation((float) (+2*pos.x/res.get(2)-1), -(float) (+2*pos.y/res.get(3)-1), 0);

        FloatBuffer buf = transform.get(BufferUtils.createFloatBuffer(16));
        GL20.glUniformMatrix4fv(gmatlocr, false, buf);

        super.meshRender();



        renderGhostShader.stop();
        shipselData.unbind(2);
        shipsel.unbind(1);
        display.unbind(0);
        // Blending is switched back off so later draws are not affected.
        GL11.glDisable(GL11.GL_BLEND);
    }

}
