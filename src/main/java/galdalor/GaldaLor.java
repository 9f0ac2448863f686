/*
 * Opens an OpenGL 3.2 window with GLFW, builds the scene objects, then runs the render and input
 * loop from inside the constructor, so construction returns only after the window closes. The
 * static transformationMatrix is the shared 2D view: scroll zooms it, right-drag and WASD or arrow
 * keys pan it, and other code reads it through getTransformationMatrix. Each frame draws the
 * scene, polls events, and applies panning. It then turns a held left click into world coordinates
 * and a tool code in World's tool vector, and advances World's clock.
 */
package galdalor;

import static org.lwjgl.glfw.GLFW.*;
import static org.lwjgl.opengl.GL11.*;

import valnovio.Window;

import java.io.File;
import java.io.IOException;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;

import org.joml.Matrix4f;
import org.joml.Vector2d;
import org.joml.Vector3f;
import org.lwjgl.BufferUtils;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWCursorPosCallback;
import org.lwjgl.glfw.GLFWKeyCallback;
import org.lwjgl.glfw.GLFWScrollCallback;
import org.lwjgl.glfw.GLFWVidMode;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

public class GaldaLor {

	/**
	 * Pan rate per second of deltaT, divided by the current x scale so panning keeps pace with the
	 * zoom.
	 */
	private static final float speed = 2.0f;

	/**
	 * Maps x from -600 to 600 and y from -350 to 350 onto clip space, so at start one unit equals
	 * one pixel of the 1200x700 window.
	 */
	private static final Matrix4f transformationMatrix = new Matrix4f().ortho2D(- 600, 600, - 350, 350);

	/**
	 * Length in seconds of the previous frame. It is 0 on the first frame, so keys do not pan
	 * until a frame has been timed.
	 */
	private static float deltaT = 0.0f;

	private static GaldaLor instance = null;

	private final GLFWKeyCallback keyCallback;

	/**
	 * Kept in a field so the native callback stays reachable until it is freed after the loop.
	 */
	private final GLFWScrollCallback scallback = new GLFWScrollCallback(){

		public void invoke(long window, double xoffset, double yoffset) {

			Vector3f translation = new Vector3f();
			// Zooms about the view centre: the translation is saved, the matrix is scaled, and the
			// translation is scaled by the same factor. For example, 0.1 becomes 0.2 at factor 2.
			transformationMatrix.getTranslation(translation);
			// One scroll notch gives 2^(1/5), about 1.149, and five notches double the zoom.
			float scale = (float) Math.pow(2.0, yoffset / 5.0);
			transformationMatrix.scale(scale);
			transformationMatrix.setTranslation(translation.mul(scale));
		}
	};

	private final World world;

	private final Sky sky;

	private final Sea sea;

	private final SeaFloor seafloor;

	private final GUI gui;

	private double lastxpos = 0.0;
	private double lastypos = 0.0;
	private final GLFWCursorPosCallback mcallback = new GLFWCursorPosCallback(){

		public void invoke(long window, double xpos, double ypos) {
			IntBuffer res = BufferUtils.createIntBuffer(4);
			// The viewport's width and height in slots 2 and 3 convert pixel motion to clip space.
			glGetIntegerv(GL_VIEWPORT, res);
			if(glfwGetMouseButton(window, GLFW_MOUSE_BUTTON_2) == GLFW_PRESS){
				// Y is negated because GLFW cursor y grows downward.
				Vector3f trans = new Vector3f((float)(xpos - lastxpos),
						- (float)(ypos - lastypos),
						0.0f);
				// Dividing by half the viewport turns pixels into clip units, so 60 px on a
				// 1200-wide viewport gives 0.1. Dividing by the scale lets translate move the
				// content exactly with the cursor.
				trans.div(res.get(2) * 0.5f, res.get(3) * 0.5f, 1.0f).div(transformationMatrix.getScale(new Vector3f()));
				transformationMatrix.translate(trans);
			}
			// Updated on every move, even with no button held, so a drag starts without a jump.
			lastxpos = xpos;
			lastypos = ypos;
		}

	};

	private Window window;

	private float toolsize = 1.0f;

	public GaldaLor(){
		// Only one instance may exist; a second construction throws.
		if(instance != null) throw new RuntimeException("cannot instanciate sinking simulator twice");
		Materials.loadMaterials();

		HashMap<Integer, Integer> windowHints = new HashMap<Integer, Integer>();

		// keep the window hidden until it is set up
		windowHints.put(GLFW_VISIBLE, GLFW_FALSE);

		// 4x multisampling
		windowHints.put(GLFW_SAMPLES, 4);

		//Init openGL 3.2
		windowHints.put(GLFW_CONTEXT_VERSION_MAJOR, 3);
		windowHints.put(GLFW_CONTEXT_VERSION_MINOR, 2);

		window = new Window(1200, 700, "Sinking Simulator", windowHints);

		// Assigning inside the argument sets the final field and keeps the callback reachable
		// until it is freed at the end of the loop.
		GLFW.glfwSetKeyCallback(window.getId(), keyCallback = new GLFWKeyCallback(){

			public void invoke(long window, int key, int scancode, int action, int mods) {
				if(key == GLFW.GLFW_KEY_ESCAPE && action == GLFW.GLFW_RELEASE)
					GLFW.glfwSetWindowShouldClose(window, true);
			}

		});

		// Center window on screen.

		GLFWVidMode vidmode = GLFW.glfwGetVideoMode(GLFW.glfwGetPrimaryMonitor());
		// Centres the window on the primary monitor.
		GLFW.glfwSetWindowPos(window.getId(), (vidmode.width() - window.getWidth()) / 2, (vidmode.height() - window.getHeight()) / 2);



		// Initialise OpenGL
		glfwMakeContextCurrent(window.getId());

		//Disable vsync
		GLFW.glfwSwapInterval(0);

		//Show window
		GLFW.glfwShowWindow(window.getId());

		// The instance is published before capabilities and scene objects exist, so until the
		// lines below run its getters return null.
		instance = this;

		// Must follow glfwMakeContextCurrent and come before any GL call.
		GL.createCapabilities();

		world = new World();
		sky = new Sky();
		sea = new Sea(world);
		seafloor = new SeaFloor();

		try{
			// An IOException is only printed, and startup goes on.
			ShipBuffer.getPossibleShips();
		}catch(IOException e){
			e.printStackTrace();
		}

		gui = new GUI();

		// Blocks until the window is closed.
		loop();
	}

	/**
	 * Returns the shared matrix itself, so changes made by callers alter the view.
	 */
	public static Matrix4f getTransformationMatrix() {
		return transformationMatrix;
	}

	public static GaldaLor getInstance(){
		return instance;
	}

	public World getWorld() {
		return world;
	}

	public Sky getSky() {
		return sky;
	}

	public Sea getSea() {
		return sea;
	}

	public GUI getGui() {
		return gui;
	}

	public SeaFloor getSeafloor() {
		return seafloor;
	}

	public void loop(){
		GL11.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

		long last = System.nanoTime();
		long prev = last;
		int frame = 0;

		window.setScrollCallback(scallback);
		window.setCursorPosCallback(mcallback);
		window.setWindowSizeCallback();

		IntBuffer maxcolors = BufferUtils.createIntBuffer(1);
		glGetIntegerv(GL30.GL_MAX_COLOR_ATTACHMENTS, maxcolors);
		System.out.println(maxcolors.get(0));
		glGetIntegerv(GL20.GL_MAX_DRAW_BUFFERS, maxcolors);
		System.out.println(maxcolors.get(0));

		// Caps each World step at 1/300 s.
		world.setMaxdelta(1.0 / 300.0);
		// Restarts World's clock so its time counts from loop entry rather than from setup.
		world.reset();

		// Loop while the window is open and the ESCAPE key is not pressed.
		while(!GLFW.glfwWindowShouldClose(window.getId())){

			// Clear.
			GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);

			sky.render();

			if(ShipBuffer.getCurship() != null)ShipBuffer.getCurship().render();

			gui.RenderGhost();

			seafloor.render();

			sea.render();

			// Input polled after the swap takes effect on the next frame's drawing.
			GLFW.glfwSwapBuffers(window.getId()); // swap the color buffers

			// Poll for window events. The key callback above will only be
			// invoked during this call.
			GLFW.glfwPollEvents();

			// Only scale.x is used for both axes.
			Vector3f scale = new Vector3f();
			transformationMatrix.getScale(scale);

			// D translates the content left, which moves the view right.
			if(window.getKey(GLFW.GLFW_KEY_D) == GLFW.GLFW_PRESS || window.getKey(GLFW.GLFW_KEY_RIGHT) == GLFW.GLFW_PRESS) transformationMatrix.translate(- deltaT * speed / scale.x, 0, 0);
			if(window.getKey(GLFW.GLFW_KEY_A) == GLFW.GLFW_PRESS || window.getKey(GLFW.GLFW_KEY_LEFT) == GLFW.GLFW_PRESS) transformationMatrix.translate(deltaT * speed / scale.x, 0, 0);
			if(window.getKey(GLFW.GLFW_KEY_W) == GLFW.GLFW_PRESS || window.getKey(GLFW.GLFW_KEY_UP) == GLFW.GLFW_PRESS) transformationMatrix.translate(0, - deltaT * speed / scale.x, 0);
			if(window.getKey(GLFW.GLFW_KEY_S) == GLFW.GLFW_PRESS || window.getKey(GLFW.GLFW_KEY_DOWN) == GLFW.GLFW_PRESS) transformationMatrix.translate(0, deltaT * speed / scale.x, 0);

			if(window.getMouseButton(GLFW.GLFW_MOUSE_BUTTON_1) == GLFW.GLFW_PRESS){
				Vector2d p = window.getCursorPos();
				IntBuffer res = BufferUtils.createIntBuffer(4);
				glGetIntegerv(GL_VIEWPORT, res);
				// Cursor pixels become clip units with y still pointing down. For example, x 900
				// on a 1200 width gives 0.5.
				Vector3f pos = new Vector3f((float)(2.0 * p.x / res.get(2) - 1.0), (float)(2.0 * p.y / res.get(3) - 1.0), 0.0f);
				// mulDirection ignores translation, so this only undoes the scaling.
				pos.mulDirection(transformationMatrix.invert(new Matrix4f()));
				// Removes the scaled translation, with its y flipped to match the downward pos.y.
				// This leaves pos.y as the negated world y, which the next lines correct.
				pos.sub(transformationMatrix.getTranslation(new Vector3f()).div(transformationMatrix.getScale(new Vector3f())).mul(1.0f, -1.0f, 1.0f));
				world.getTool().x = pos.x;
				world.getTool().y = - pos.y;
				world.getTool().z = toolsize;
				// Tool codes go into w as raw int bits via intBitsToFloat, and 0 means no tool.
				if(gui.buttons.getSelection() != null){
					String s = gui.buttons.getSelection().getActionCommand();
					if(s.equals("Move")){
						world.getTool().w = Float.intBitsToFloat(1);
					}else if(s.equals("Pierce")){
						world.getTool().w = Float.intBitsToFloat(2);
					}else if(s.equals("Flood")){
						world.getTool().w = Float.intBitsToFloat(3);
					}else if(s.equals("Drain")){
						world.getTool().w = Float.intBitsToFloat(4);
					}else if(s.equals("Spawn")){
						// While the button is held this runs every frame, but a ship is created
						// only when none exists and a ship is selected.
						if(ShipBuffer.getCurship() == null && gui.ships.getSelection() != null) {
							try {
								// The ship is placed at the cursor's world position.
								ShipBuffer.setCurship(Ship.makeShip(new File(gui.ships.getSelection().getActionCommand()), pos.x, - pos.y, world));
							} catch (IOException e) {
								ShipBuffer.setCurship(null);
								System.out.println("failed");
							}
						}

						// Clears the tool so a spawn click does not also act as a tool.
						world.getTool().set(0.0f, 0.0f, 0.0f, Float.intBitsToFloat(0));
					}else if(s.equals("Delete")){
						ShipBuffer.setCurship(null);
						world.getTool().set(0.0f, 0.0f, 0.0f, Float.intBitsToFloat(0));
					}else{
						world.getTool().set(0.0f, 0.0f, 0.0f, Float.intBitsToFloat(0));
					}
				}
			}else{
				// Releasing the left button clears the tool every frame.
				world.getTool().set(0.0f, 0.0f, 0.0f, Float.intBitsToFloat(0));
			}

			// Measured after this frame's input, so the next frame's key panning uses it.
			deltaT = (float) ((System.nanoTime() - prev) / 1e9);

			prev = System.nanoTime();

			// Once per second, the frame count is shown in the title and the GL error queue is
			// drained.
			if(prev - last > 1000000000L){
				GLFW.glfwSetWindowTitle(window.getId(), "Sinking Simulator 2 <<-->> FPS = " + frame);
				last = System.nanoTime();
				frame = 0;

				int error;
				// glGetError returns one queued error per call until GL_NO_ERROR, so the loop
				// empties the queue.
				while((error = glGetError()) != GL_NO_ERROR){
					switch(error){
					case GL_INVALID_ENUM:
						System.out.println("GL_INVALID_ENUM");
						break;
					case GL_INVALID_VALUE:
						System.out.println("GL_INVALID_VALUE");
						break;
					case GL_INVALID_OPERATION:
						System.out.println("GL_INVALID_OPERATION");
						break;
					case GL_STACK_OVERFLOW:
						System.out.println("GL_STACK_OVERFLOW");
						break;
					case GL_STACK_UNDERFLOW:
						System.out.println("GL_STACK_UNDERFLOW");
						break;
					case GL_OUT_OF_MEMORY:
						System.out.println("GL_OUT_OF_MEMORY");
						break;
					case GL30.GL_INVALID_FRAMEBUFFER_OPERATION:
						System.out.println("GL_INVALID_FRAMEBUFFER_OPERATION");
						break;
					}
					System.out.println("GL_ERROR: " + error);
				}

				if(ShipBuffer.getCurship() != null){
					FloatBuffer buf = ShipBuffer.getCurship().getData();
					for(int i = 0; i < buf.capacity(); i++){
					}
				}
			}

			frame += 1;

			// Advances World's clock once per frame.
			world.update();
		}

		// After the window closes, the GUI frame is disposed and the native callbacks are freed.
		gui.mainframe.dispose();

		scallback.free();
		mcallback.free();
		keyCallback.free();

	}

	public Window getWindow() {
		return window;
	}

	public float getToolsize() {
		return toolsize;
	}

	public void setToolsize(float toolsize) {
		this.toolsize = toolsize;
	}


}
