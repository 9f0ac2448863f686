/*
 * Initialises GLFW once, when the class loads, through an eager singleton, after installing an
 * error callback that prints to stderr. isCreated gives callers a way to trigger that loading.
 * finalize terminates GLFW and frees the callback.
 */
package valnovio;

import static org.lwjgl.glfw.GLFW.*;

import org.lwjgl.glfw.GLFWErrorCallback;

public class GLFW{
    public static final GLFW instance = new GLFW();

    public static boolean isCreated(){
        // The first call loads the class, which runs the constructor. If glfwInit fails, class
        // loading fails instead, so any call that returns returns true.
        return (instance != null);
    }

    private GLFWErrorCallback errorCallback;

    private GLFW(){
        glfwSetErrorCallback(errorCallback = GLFWErrorCallback.createPrint(System.err));

        //create GLFW
        if(!glfwInit()){
            throw new IllegalStateException("Unable to initialize GLFW");
        }
    }
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        glfwTerminate();
        errorCallback.free();
    }
}
