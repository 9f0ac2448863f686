/*
 * Wraps a single GLFW window handle. The constructor resets the hints, applies the given ones and
 * creates the window. Key, mouse-button and cursor queries are forwarded to GLFW with this handle.
 * Resizes update the GL viewport only after setWindowSizeCallback has been called, and finalize
 * frees the callback before destroying the window.
 */
package valnovio;

import static org.lwjgl.glfw.GLFW.*;
import static org.lwjgl.system.MemoryUtil.NULL;

import java.nio.DoubleBuffer;
import java.util.HashMap;
import java.util.Map;

import org.joml.Vector2d;
import org.lwjgl.BufferUtils;
import org.lwjgl.glfw.GLFWCursorPosCallback;
import org.lwjgl.glfw.GLFWScrollCallback;
import org.lwjgl.glfw.GLFWWindowSizeCallback;
import org.lwjgl.opengl.GL11;

public class Window {
    /**
     * Kept in a field so the same native callback can be freed in finalize.
     */
    private final GLFWWindowSizeCallback wcallback = new GLFWWindowSizeCallback() {
        @Override
        public void invoke(long window, int width, int height) {
            // Changes the viewport of whichever GL context is current on the thread running the
            // callback.
            GL11.glViewport(0, 0, width, height);
        }
    };
    private long id;
    /**
     * These hold the size requested at creation and are not updated when the window is resized.
     */
    private int width, height;
    public Window(int width, int height, String title, HashMap<Integer, Integer> windowHints){
        this.width = width;
        this.height = height;

        //setup window properties
        glfwDefaultWindowHints();
        for(Map.Entry<Integer, Integer> integerIntegerEntry : windowHints.entrySet()){
            glfwWindowHint(integerIntegerEntry.getKey(), integerIntegerEntry.getValue());
        }

        //create window
        id = glfwCreateWindow(width, height, title, NULL, NULL);
        // GLFW returns NULL (0) when creation fails, for example when the requested context
        // version is unavailable.
        if (id == NULL) {
            throw new RuntimeException("Failed to create the GLFW window");
        }
    }

    public long getId() {
        return id;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getKey(int key){
        return glfwGetKey(id, key);
    }
    public int getMouseButton(int key){
        return glfwGetMouseButton(id, key);
    }

    /**
     * Returns the cursor position relative to the top-left of the content area, with y growing
     * downward.
     */
    public Vector2d getCursorPos(){
        DoubleBuffer xp = BufferUtils.createDoubleBuffer(1);
        DoubleBuffer yp = BufferUtils.createDoubleBuffer(1);
        glfwGetCursorPos(id, xp, yp);
        return new Vector2d(xp.get(0), yp.get(0));
    }

    public void setScrollCallback(GLFWScrollCallback callback){
        glfwSetScrollCallback(id,callback);
    }
    public void setCursorPosCallback(GLFWCursorPosCallback callback){
        glfwSetCursorPosCallback(id, callback);
    }
    public void setWindowSizeCallback() {
        glfwSetWindowSizeCallback(id, wcallback);
    }

    protected void finalize() throws Throwable {
        super.finalize();
        // The callback is freed before the window is destroyed.
        wcallback.free();
        glfwDestroyWindow(id);
    }
}
