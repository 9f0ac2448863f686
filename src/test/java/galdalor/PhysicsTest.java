/*
 * Simulates ships built from images and measures them. The program is started once and closed
 * straight away by a helper thread, which leaves its world, sea, seafloor and tool in place. Each
 * test then builds a Probe, steps world and ship together, and reads positions back from the
 * ship's data buffer. The static Ship settings, the sea, the floor and the tool are reset before
 * every test. Every step is a fixed 1/300 s, so 300 steps make one simulated second.
 */
package galdalor;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.FloatBuffer;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/**
 * Runs the program until its window is closed, then steps ships through Ship.update on this
 * thread, where the GL context stays current.
 */
class PhysicsTest {
	static final File BOAT = new File("src/ships/Boat.png");
	static World world;

	@BeforeAll
	static void start() {
		// The helper waits until the GUI exists and then asks the window to close, so that new
		// GaldaLor() below returns on this thread.
		new Thread(() -> {
			while(GaldaLor.getInstance() == null || GaldaLor.getInstance().getGui() == null) Thread.onSpinWait();
			GLFW.glfwSetWindowShouldClose(GaldaLor.getInstance().getWindow().getId(), true);
		}).start();
		valnovio.GLFW.isCreated();
		new GaldaLor();
		world = GaldaLor.getInstance().getWorld();
		// every step exactly 1/300 s
		world.setMindelta(1 / 300.0);
	}

	@BeforeEach
	void defaults() {
		// Ship's settings are static and several tests change them, so every test starts from the
		// same values.
		Ship.setK(1.5e5f);
		Ship.setStrength(5e3f);
		Ship.setFloodspeed(1);
		Ship.setWaterweight(1);
		Ship.setBuoyancy(1);
		GaldaLor.getInstance().getSea().setWh(0);
		GaldaLor.getInstance().getSea().setWw(3);
		GaldaLor.getInstance().getSeafloor().setSeafloor(-200);
		world.getTool().set(0, 0, 0, 0);
	}

	/** A ship of the sample image, dropped from y 40 onto the sea, left to settle. */
	static Probe settled() throws IOException {
		Probe p = new Probe(BOAT, 0, 40);
		p.step(2500, 0);
		return p;
	}

	@Test
	void getDataHoldsPositionsAndVelocities() throws IOException {
		Probe p = new Probe(BOAT, 100, 50);
		FloatBuffer b = p.ship.getData();
		// The 44 by 24 image gives one four-float record per pixel, 4224 floats in all. Centred on
		// (100, 50), its bottom-left pixel sits at 100 - 22 = 78 and 50 - 12 = 38, with zero
		// velocity.
		assertEquals(44 * 24 * 4, b.capacity());
		// pixel 0 is the image's bottom left corner, centred on the spawn point
		assertArrayEquals(new float[]{78, 38, 0, 0}, new float[]{b.get(0), b.get(1), b.get(2), b.get(3)});
		p.step(1, 0);
		// first() finds the first non-empty pixel; its fourth float is the vertical velocity.
		assertTrue(p.ship.getData().get(p.first() * 4 + 3) < 0, "gravity pulls down");
	}

	@Test
	void unknownColoursAreEmptyAndImagesStandUpright(@TempDir Path dir) throws IOException {
		BufferedImage img = new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB);
		for(int x = 0; x < 4; x++) {
			// BufferedImage row 0 is the top, so the hull colour forms the image's top row and
			// 0x123456 its bottom row.
			img.setRGB(x, 0, 0x3c3c46);
			img.setRGB(x, 1, 0x123456);
		}
		File f = dir.resolve("two.png").toFile();
		ImageIO.write(img, "png", f);
		Probe p = new Probe(f, 0, 0);
		p.step(30, 0);
		FloatBuffer b = p.ship.getData();
		// row 0 is the image's bottom row: the colour no material has, so it never moves
		assertEquals(-1f, b.get(1));
		// y -1 is 0 - 2 / 2: with a height of 2, the bottom row is spawned one unit below the
		// centre.
		assertEquals(0f, b.get(3));
		// row 1, the hull on top, falls
		assertTrue(b.get(4 * 4 + 1) < 0);
	}

	@Test
	void fallsToTheWaterAndFloatsInOnePiece() throws IOException {
		Probe p = new Probe(BOAT, 0, 40);
		p.step(300, 0);
		assertTrue(p.centre()[1] < 20, "falling");
		p.step(2500, 0);
		float[] c = p.centre();
		assertTrue(c[1] > -8 && c[1] < 5, "floats at the surface: " + c[1]);
		assertTrue(p.maxSpeed() < 5, "at rest: " + p.maxSpeed());
		// The image is 44 pixels wide, so its pixel centres span 43 when intact; a ship that broke
		// apart would spread wider than the tolerance of 3.
		assertEquals(43, p.width(), 3, "holds together");
	}

	@Test
	void wavesRockIt() throws IOException {
		Probe calm = settled();
		GaldaLor.getInstance().getSea().setWh(10);
		GaldaLor.getInstance().getSea().setWw(1);
		// the waves' phase starts at 0, where the surface under the ship is steepest
		world.reset();
		Probe rough = new Probe(BOAT, 0, 40);
		rough.step(1500, 0);
		assertTrue(Math.abs(rough.tilt()) > Math.abs(calm.tilt()) + 0.1, calm.tilt() + " " + rough.tilt());
	}

	@Test
	void piercedBelowTheWaterlineItFillsSinksAndRestsOnTheSeaFloor() throws IOException {
		GaldaLor.getInstance().getSeafloor().setSeafloor(-60);
		Probe p = settled();
		float[] c = p.centre();
		// The tool's w carries the tool number in its float bits, and 2 is Pierce in ProgramTest's
		// button order. It is aimed 3 units above the ship's lowest pixel and held for five steps.
		world.getTool().set(c[0], p.bottom() + 3, 5, Float.intBitsToFloat(2));
		p.step(5, 0);
		world.getTool().set(0, 0, 0, 0);
		p.step(6000, 0);
		// With the floor raised to -60 in this test, the lowest pixel must reach it within 0.01
		// after 6000 steps, which is 20 simulated seconds.
		assertEquals(-60, p.bottom(), 0.01, "rests on the floor");
		assertTrue(p.centre()[1] < -40);
	}

	@Test
	void atFloodSpeedZeroAPiercedShipTakesNoWater() throws IOException {
		Ship.setFloodspeed(0);
		Probe p = settled();
		float y = p.centre()[1];
		world.getTool().set(p.centre()[0], p.bottom() + 3, 5, Float.intBitsToFloat(2));
		p.step(2000, 0);
		assertEquals(y, p.centre()[1], 3);
	}

	@Test
	void floodSinksAndDrainLiftsBackUp() throws IOException {
		Probe p = settled();
		float y = p.centre()[1];
		// Mode 3 is Flood and 4 is Drain, each kept over the centre by step; the last 1000 steps
		// run with no tool so the ship can rise.
		p.step(1000, 3);
		assertTrue(p.centre()[1] < y - 10, "flooded ship sinks");
		p.step(2000, 4);
		p.step(1000, 0);
		assertTrue(p.centre()[1] > y - 3, "drained ship floats");
	}

	@Test
	void weightlessWaterKeepsAFloodedShipAfloat() throws IOException {
		Ship.setWaterweight(0);
		Probe p = settled();
		float y = p.centre()[1];
		p.step(2000, 3);
		assertEquals(y, p.centre()[1], 3);
	}

	@Test
	void moreBuoyancyFloatsHigher() throws IOException {
		float y = settled().centre()[1];
		Ship.setBuoyancy(2);
		// Each settled() call builds a new ship under the current static settings, so the second
		// ship floats with buoyancy 2.
		assertTrue(settled().centre()[1] > y + 3);
	}

	@Test
	void moveDragsTheShipTowardsTheCursor() throws IOException {
		Probe p = settled();
		float[] c = p.centre();
		world.getTool().set(c[0] + 20, c[1] + 5, 10, Float.intBitsToFloat(1));
		// Mode -1 keeps the tool set just above for all 300 steps and leaves it set afterwards;
		// defaults() clears it before the next test.
		p.step(300, -1);
		assertTrue(p.centre()[0] > c[0] + 5);
	}

	@Test
	void weakSpringsBreakAndTheShipFloods() throws IOException {
		Ship.setStrength(1000);
		Probe p = settled();
		p.step(2000, 0);
		assertTrue(p.centre()[1] < -12, "broken open, it sinks: " + p.centre()[1]);
	}

	@Test
	void softSpringsBendMore() throws IOException {
		float h = settled().height();
		Ship.setK(10000);
		// Height runs from the lowest to the highest pixel, so a ship that sags under springs of K
		// 10000 instead of 150000 comes out more than 2 shorter.
		assertTrue(settled().height() < h - 2);
	}

	/** One ship made as the program makes it, the mask of its non-empty pixels, and measures. */
	static class Probe {
		final Ship ship;
		final boolean[] mask;
		final int w;

		Probe(File f, float x, float y) throws IOException {
			BufferedImage img = ImageIO.read(f);
			w = img.getWidth();
			int h = img.getHeight();
			mask = new boolean[w * h];
			for(int i = 0; i < w * h; i++)
				mask[i] = Materials.getMaterial(img.getRGB(i % w, h - 1 - i / w) & 0xFFFFFF) != null;
			ship = Ship.makeShip(f, x, y, world);
		}

		/** Steps n times; mode > 0 holds that tool over the ship's centre, mode 0 none. */
		void step(int n, int mode) {
			for(int i = 0; i < n; i++) {
				// The tool follows the moving centre, placed 4 units below it, and is moved again
				// every 50 steps.
				if(mode > 0 && i % 50 == 0) {
					float[] c = centre();
					world.getTool().set(c[0], c[1] - 4, 10, Float.intBitsToFloat(mode));
				}
				world.update();
				ship.update();
			}
			if(mode >= 0) world.getTool().set(0, 0, 0, 0);
		}

		int first() {
			int i = 0;
			while(!mask[i]) i++;
			return i;
		}

		/**
		 * For channel c (0 x, 1 y, 2 horizontal velocity, 3 vertical velocity) it returns the
		 * largest or smallest value over the non-empty pixels, together with their mean. The mean
		 * is the same either way, so centre can take it from either call.
		 */
		float[] range(int c, boolean max) {
			FloatBuffer b = ship.getData();
			float r = max ? -1e9f : 1e9f, sum = 0;
			int n = 0;
			for(int i = 0; i < mask.length; i++) if(mask[i]) {
				float v = b.get(i * 4 + c);
				r = max ? Math.max(r, v) : Math.min(r, v);
				sum += v;
				n++;
			}
			return new float[]{r, sum / n};
		}

		float[] centre() { return new float[]{range(0, true)[1], range(1, true)[1]}; }
		float bottom() { return range(1, false)[0]; }
		float width() { return range(0, true)[0] - range(0, false)[0]; }
		float height() { return range(1, true)[0] - range(1, false)[0]; }

		float maxSpeed() {
			// The largest magnitude of either velocity component over all pixels, not the length
			// of a velocity vector.
			return Math.max(Math.max(range(2, true)[0], -range(2, false)[0]), Math.max(range(3, true)[0], -range(3, false)[0]));
		}

		/** Slope between the deck's two ends. */
		float tilt() {
			FloatBuffer b = ship.getData();
			// Row 16 from the bottom is taken as the deck; for the 44-wide boat the slope runs
			// between indices 704 and 747.
			int row = 16 * w;
			return (b.get((row + w - 1) * 4 + 1) - b.get(row * 4 + 1)) / (b.get((row + w - 1) * 4) - b.get(row * 4));
		}
	}
}
