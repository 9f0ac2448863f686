/*
 * Drives the running program end to end in a fixed order, and each test inherits the view, tool,
 * sliders and ships the earlier ones left behind. The order is start, view movement, tool aiming,
 * sliders, spawning, deleting, a ship from the working directory's ships folder, legacy ships, and
 * finally closing with Escape. A crate image is written into ships before the program starts and
 * removed afterwards, along with the folder if the test created it. World points become screen
 * pixels through the program's transformation matrix for a 1200 by 700 window, and are judged by
 * colour bands for sky, sea and floor.
 */
package galdalor;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JSlider;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.lwjgl.glfw.GLFW;

/**
 * Runs the program on its own thread and uses it as a user does: X mouse and key events, the
 * Toolbox's buttons and sliders, and the screen's pixels.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ProgramTest {
	static final File SHIPS = new File("ships"), CRATE = new File(SHIPS, "Crate.png");
	static final Color AIR = new Color(0xd8d0c0), WOOD = new Color(0x8b5a2b);
	static Thread program;
	static GaldaLor galdalor;
	static GUI gui;
	static Robot robot;
	static int wx, wy;
	static boolean madeShips;

	@BeforeAll
	static void start() throws Exception {
		// mkdir returns false when the folder already exists, so stop() deletes only a folder made
		// here.
		madeShips = SHIPS.mkdir();
		BufferedImage crate = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
		for(int i = 0; i < 100; i++) crate.setRGB(i % 10, i / 10, WOOD.getRGB());
		ImageIO.write(crate, "png", CRATE);
		program = new Thread(() -> {
			valnovio.GLFW.isCreated();
			new GaldaLor();
		});
		program.start();
		while(GaldaLor.getInstance() == null || GaldaLor.getInstance().getGui() == null) Thread.sleep(50);
		galdalor = GaldaLor.getInstance();
		gui = galdalor.getGui();
		int[] x = new int[1], y = new int[1];
		GLFW.glfwGetWindowPos(galdalor.getWindow().getId(), x, y);
		wx = x[0];
		wy = y[0];
		robot = new Robot();
		robot.mouseMove(wx + 600, wy + 350);
		// keys go to the focused window; the Toolbox takes the focus when it opens
		GLFW.glfwFocusWindow(galdalor.getWindow().getId());
		Thread.sleep(1500);
	}

	@AfterAll
	static void stop() throws Exception {
		// If the last test already closed the program, there is nothing left to join.
		if(program.isAlive()) {
			GLFW.glfwSetWindowShouldClose(galdalor.getWindow().getId(), true);
			program.join(5000);
		}
		CRATE.delete();
		if(madeShips) SHIPS.delete();
	}

	/** Screen pixel of a world point under the current view. */
	static int[] screen(float x, float y) {
		Vector3f c = GaldaLor.getTransformationMatrix().transformPosition(new Vector3f(x, y, 0));
		// Clip coordinates run from -1 to 1; x maps onto 0..1200 and y is flipped onto 0..700 from
		// the top. So clip (0, 0) is window pixel (600, 350), and clip (1, 1) is (1200, 0).
		return new int[]{wx + Math.round((c.x + 1) * 600), wy + Math.round((1 - c.y) * 350)};
	}

	/**
	 * Reverses screen: the pixel goes back to clip space and then through the inverted matrix. The
	 * matrix is copied first, so invert does not change the program's own matrix.
	 */
	static Vector3f world(int sx, int sy) {
		return new Matrix4f(GaldaLor.getTransformationMatrix()).invert()
				.transformPosition(new Vector3f((sx - wx) / 600f - 1, 1 - (sy - wy) / 350f, 0));
	}

	static Color pixel(float x, float y) {
		int[] s = screen(x, y);
		return robot.getPixelColor(s[0], s[1]);
	}

	/**
	 * Sky is blue above 230, sea between 180 and 230, and floor below 170, so the three bands
	 * never overlap in blue.
	 */
	static boolean sky(Color c) { return c.getBlue() > 230 && c.getRed() > 170; }
	static boolean sea(Color c) { return c.getBlue() > 180 && c.getBlue() < 230 && c.getRed() < 150; }
	static boolean floor(Color c) { return c.getBlue() < 170 && c.getRed() > 60; }

	static boolean near(Color a, Color b, int tolerance) {
		return Math.abs(a.getRed() - b.getRed()) <= tolerance && Math.abs(a.getGreen() - b.getGreen()) <= tolerance
				&& Math.abs(a.getBlue() - b.getBlue()) <= tolerance;
	}

	static AbstractButton button(ButtonGroup group, String text) {
		for(AbstractButton b : Collections.list(group.getElements())) if(b.getText().equals(text)) return b;
		throw new AssertionError(text);
	}

	static void click(int sx, int sy, int ms) throws InterruptedException {
		robot.mouseMove(sx, sy);
		Thread.sleep(100);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		Thread.sleep(ms);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		Thread.sleep(200);
	}

	static void spawn(String ship, float x, float y) throws InterruptedException {
		button(gui.ships, ship).setSelected(true);
		button(gui.buttons, "Spawn").setSelected(true);
		int[] s = screen(x, y);
		click(s[0], s[1], 300);
		assertNotNull(ShipBuffer.getCurship());
	}

	static void delete() throws InterruptedException {
		button(gui.buttons, "Delete").setSelected(true);
		// Clicks near the window's top right with Delete selected, after which no ship may remain
		// current.
		click(wx + 900, wy + 100, 100);
		assertNull(ShipBuffer.getCurship());
	}

	@Test
	@Order(1)
	void startOpensTheWindowCentredTheToolboxAndTheScene() {
		// A centred window's corner is half the leftover space: on a 1920 by 1080 screen that is
		// (1920 - 1200) / 2 = 360 and (1080 - 700) / 2 = 190.
		assertEquals((Toolkit.getDefaultToolkit().getScreenSize().width - 1200) / 2, wx);
		assertEquals((Toolkit.getDefaultToolkit().getScreenSize().height - 700) / 2, wy);
		assertTrue(GLFW.glfwGetWindowTitle(galdalor.getWindow().getId()).contains("FPS = "));
		assertTrue(gui.mainframe.isShowing());
		assertEquals(6, gui.buttons.getButtonCount());
		List<String> names = new ArrayList<>();
		for(AbstractButton b : Collections.list(gui.ships.getElements())) names.add(b.getText());
		assertTrue(names.contains("Boat.png") && names.contains("Crate.png"), names.toString());
		assertTrue(Collections.list(gui.ships.getElements()).get(0).isSelected());
		assertTrue(ShipBuffer.getShips().contains("src/ships/Boat.png"));
		// Heights 40, -30 and -230 fall in the sky, sea and floor of the default scene.
		assertTrue(sky(pixel(0, 40)), pixel(0, 40).toString());
		assertTrue(sea(pixel(0, -30)), pixel(0, -30).toString());
		assertTrue(floor(pixel(0, -230)), pixel(0, -230).toString());
	}

	@Test
	@Order(2)
	void keysRightDragAndWheelMoveTheWholeView() throws InterruptedException {
		// The matrix is read after every key without calling the getter again, so the test relies
		// on it being the program's live matrix.
		Matrix4f m = GaldaLor.getTransformationMatrix();
		int[] keys = {KeyEvent.VK_D, KeyEvent.VK_A, KeyEvent.VK_W, KeyEvent.VK_S,
				KeyEvent.VK_RIGHT, KeyEvent.VK_LEFT, KeyEvent.VK_UP, KeyEvent.VK_DOWN};
		for(int i = 0; i < keys.length; i++) {
			// Keys 0-1 and 4-5 move the view horizontally (m30), and 2-3 and 6-7 move it
			// vertically (m31). Even indices must lower the translation and odd ones raise it.
			float before = i % 4 < 2 ? m.m30() : m.m31();
			robot.keyPress(keys[i]);
			Thread.sleep(60);
			robot.keyRelease(keys[i]);
			Thread.sleep(100);
			float moved = (i % 4 < 2 ? m.m30() : m.m31()) - before;
			assertTrue(i % 2 == 0 ? moved < 0 : moved > 0, KeyEvent.getKeyText(keys[i]) + " " + moved);
		}
		float tx = m.m30(), ty = m.m31();
		robot.mouseMove(wx + 600, wy + 350);
		Thread.sleep(100);
		robot.mousePress(InputEvent.BUTTON3_DOWN_MASK);
		robot.mouseMove(wx + 660, wy + 385);
		Thread.sleep(100);
		robot.mouseRelease(InputEvent.BUTTON3_DOWN_MASK);
		Thread.sleep(100);
		// A right drag of 60 by 35 pixels is 60 / 600 = 0.1 in clip x and 35 / 350 = 0.1 in clip
		// y, with downward on screen meaning lower in clip, so the view follows the cursor
		// exactly.
		assertEquals(tx + 0.1f, m.m30(), 0.005f);
		assertEquals(ty - 0.1f, m.m31(), 0.005f);

		Vector3f centre = world(wx + 600, wy + 350);
		float scale = m.m00();
		robot.mouseWheel(5);
		Thread.sleep(300);
		// Five wheel notches must halve the scale while the world point under the centre pixel
		// stays within a unit of where it was.
		assertEquals(scale / 2, m.m00(), scale * 0.01f);
		assertEquals(centre.x, world(wx + 600, wy + 350).x, 1f);
		assertEquals(centre.y, world(wx + 600, wy + 350).y, 1f);
		assertTrue(sky(pixel(centre.x, 40)) && sea(pixel(centre.x, -30)) && floor(pixel(centre.x, -230)));
	}

	@Test
	@Order(3)
	void leftButtonAimsTheSelectedToolAtTheCursor() throws InterruptedException {
		Vector4f tool = galdalor.getWorld().getTool();
		String[] tools = {"Move", "Pierce", "Flood", "Drain"};
		for(int i = 0; i < tools.length; i++) {
			button(gui.buttons, tools[i]).setSelected(true);
			robot.mouseMove(wx + 700, wy + 300);
			Thread.sleep(100);
			robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
			Thread.sleep(200);
			Vector3f at = world(wx + 700, wy + 300);
			// Move to Drain are tools 1 to 4 in button order, and z holds the current tool size.
			assertEquals(i + 1, Float.floatToRawIntBits(tool.w));
			assertEquals(at.x, tool.x, 2f);
			assertEquals(at.y, tool.y, 2f);
			assertEquals(galdalor.getToolsize(), tool.z);
			robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
			Thread.sleep(200);
			assertEquals(new Vector4f(0, 0, 0, 0), tool);
		}
	}

	@Test
	@Order(4)
	void slidersSetTheirValuesAndTheSceneFollowsAtOnce() {
		List<JSlider> sliders = new ArrayList<>();
		collect(gui.mainframe.getContentPane(), sliders);
		assertEquals(10, sliders.size());
		float x = world(wx + 600, 0).x;
		int[] waves = surface(x);
		// Tool Size, Wave Width, Wave Height, Sea Floor Height, Water weight, Buoyancy, Flood Speed,
		// Strength, Rigidity, Drag
		int[] positions = {55, 100, 0, -150, 5, 20, 30, 4, 200, 80};
		// Wave Width is changed on its own first, so any change in the surface heights comes from
		// it.
		sliders.get(1).setValue(positions[1]);
		robot.delay(300);
		assertFalse(Arrays.equals(waves, surface(x)), "longer waves");
		for(int i = 0; i < 10; i++) sliders.get(i).setValue(positions[i]);
		Sea sea = galdalor.getSea();
		// The expected values show each slider's scaling: 55 gives a tool size of 5.5, wave width
		// 100 gives 10, water weight 5 gives 0.5, buoyancy 20 gives 2, flood speed 30 gives 3,
		// strength 4 gives 2000, drag 80 gives 0.008, and rigidity is used as it stands.
		assertArrayEquals(new float[]{5.5f, 10, 0, -150, 0.5f, 2, 3, 2000, 200000, 0.008f},
				new float[]{galdalor.getToolsize(), sea.getWw(), sea.getWh(), galdalor.getSeafloor().getSeafloor(),
						Ship.getWaterweight(), Ship.getBuoyancy(), Ship.getFloodspeed(), Ship.getStrength(), Ship.getK(),
						Ship.getDragmul()}, 1e-4f);
		robot.delay(300);
		// With the sea floor at -150, the point at -180 now lies inside the floor.
		assertTrue(floor(pixel(x, -180)), pixel(x, -180).toString());
		// no waves: the surface is flat
		assertEquals(1, Arrays.stream(surface(x)).distinct().count());
	}

	/** World height of the sea's top, to a unit, at five points from x. */
	static int[] surface(float x) {
		int[] heights = new int[5];
		for(int i = 0; i < 5; i++) {
			// Scans down from 30 to the first sea-coloured pixel and records the height one above
			// it; sea must lie below 30 at each of the five points.
			int y = 30;
			while(!sea(pixel(x + i * 50, y))) y--;
			heights[i] = y + 1;
		}
		return heights;
	}

	static void collect(Container c, List<JSlider> sliders) {
		// Sliders are collected from the whole content pane tree in component order, and that
		// order fixes the indices used above.
		for(Component child : c.getComponents()) {
			if(child instanceof JSlider) sliders.add((JSlider) child);
			else if(child instanceof Container) collect((Container) child, sliders);
		}
	}

	@Test
	@Order(5)
	void spawnShowsAGhostAtTheCursorAndPlacesOneShipThere() throws InterruptedException {
		// with no ship selected, as when no ship files were found, a click places nothing
		gui.ships.clearSelection();
		button(gui.buttons, "Spawn").setSelected(true);
		click(wx + 600, wy + 100, 300);
		assertNull(ShipBuffer.getCurship());
		assertTrue(program.isAlive());

		float x = world(wx + 600, 0).x;
		Color background = pixel(x, 60);
		button(gui.ships, "Boat.png").setSelected(true);
		button(gui.buttons, "Spawn").setSelected(true);
		int[] s = screen(x, 60);
		robot.mouseMove(s[0], s[1]);
		robot.delay(300);
		// The ghost is drawn half transparent, so its pixel is the average of air's colour and the
		// background, within 6.
		Color ghost = pixel(x, 60);
		assertTrue(near(ghost, new Color((AIR.getRed() + background.getRed()) / 2, (AIR.getGreen() + background.getGreen()) / 2,
				(AIR.getBlue() + background.getBlue()) / 2), 6), ghost.toString());
		robot.mouseMove(s[0] + 80, s[1]);
		robot.delay(300);
		assertTrue(near(pixel(x, 60), background, 3), "the ghost follows the cursor");

		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.delay(200);
		Ship ship = ShipBuffer.getCurship();
		assertNotNull(ship);
		robot.delay(300);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		assertSame(ship, ShipBuffer.getCurship(), "holding makes no second ship");
		assertFalse(ship instanceof LegacyShip);
		int[] at = {s[0] + 80, s[1]};
		assertTrue(near(robot.getPixelColor(at[0], at[1]), AIR, 4), robot.getPixelColor(at[0], at[1]).toString());
	}

	@Test
	@Order(6)
	void deleteRemovesTheShip() throws InterruptedException {
		delete();
		robot.delay(200);
		// The ship was placed 80 pixels right of the window's centre, so x is measured there.
		float x = world(wx + 680, 0).x;
		assertTrue(sky(pixel(x, 60)));
		// the deleted ship and the ghost can be collected while the program runs
		System.gc();
		System.runFinalization();
		robot.delay(200);
		assertTrue(program.isAlive());
	}

	@Test
	@Order(7)
	void aShipFromAShipsFolderOfTheWorkingDirectorySpawns() throws InterruptedException {
		float x = world(wx + 600, 0).x;
		spawn("Crate.png", x, 60);
		// The crate was written as solid wood, so its centre shows WOOD's colour once it has
		// spawned.
		assertTrue(near(pixel(x, 60), WOOD, 4), pixel(x, 60).toString());
		delete();
	}

	@Test
	@Order(8)
	void withLegacyOnTheShipIsALegacyShipDrawnAsAMesh() throws InterruptedException {
		gui.legacy.setSelected(true);
		float x = world(wx + 600, 0).x;
		spawn("Boat.png", x, 60);
		assertTrue(ShipBuffer.getCurship() instanceof LegacyShip);
		assertTrue(near(pixel(x, 60), AIR, 4), pixel(x, 60).toString());
		gui.legacy.setSelected(false);
	}

	@Test
	@Order(9)
	void releasingEscapeClosesTheWindowAndTheToolbox() throws InterruptedException {
		robot.mouseMove(wx + 600, wy + 350);
		robot.keyPress(KeyEvent.VK_ESCAPE);
		robot.delay(100);
		assertTrue(program.isAlive(), "closes on release, not on press");
		robot.keyRelease(KeyEvent.VK_ESCAPE);
		program.join(5000);
		assertFalse(program.isAlive());
		// The Toolbox's frame is disposed, not merely hidden.
		assertFalse(gui.mainframe.isDisplayable());
	}
}
