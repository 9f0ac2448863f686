/*
 * Touches the GLFW singleton so that GLFW initialises first, then starts the application.
 */
import valnovio.GLFW;

import galdalor.GaldaLor;

public class main {
    public static void main(String[] args){
        while (!GLFW.isCreated());
        new GaldaLor();
    }
}
