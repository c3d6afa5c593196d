import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Test;

/**
 * Runs under Xvfb. Every row of the test picture has its own grey level, equal to its row number, so
 * a painted row tells which source row it shows.
 */
public class RippleTest {
	private static final int WIDTH = 20;
	private static final int HEIGHT = 200;

	@After
	public void closeWindows() {
		for (Frame frame : Frame.getFrames())
			frame.dispose();
	}

	@Test
	public void appletRipplesItsPicture() throws Exception {
		RippleApplet applet = openApplet("frames=20");
		// An amplitude of 50% of half the height clamps rows at an edge in every frame.
		assertRipples(paintedFrames(applet.rippleAnimation, 20), 2, 50);
	}

	@Test
	public void appletReportsBadParameters() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		RippleApplet applet;
		try {
			applet = openApplet("frames=abc");
			// With no image, the applet opens empty and stops.
			RippleAppletViewer.open(new String[] {"imageMask=target/mask.png"}).stop();
		}
		finally {
			System.setOut(out);
		}
		assertTrue(log.toString().contains("[RippleApplet] 'frames' is missing or in error."));
		assertTrue(log.toString().contains("[RippleApplet] 'image' is missing or in error."));
		assertRipples(paintedFrames(applet.rippleAnimation, 20), 2, 50);
	}

	@Test
	public void runningRippleTakesNewSettings() throws Exception {
		Ripple ripple = show(new Ripple(picture(), mask(), false, 20, 2, 10, 5, 10, false));
		change(ripple, () -> ripple.setWaves(4));
		assertRipples(paintedFrames(ripple, 20), 4, 10);
		ripple.start();
		change(ripple, () -> ripple.setPercent(30));
		assertRipples(paintedFrames(ripple, 20), 4, 30);
	}

	@Test
	public void randomizedAmplitudeWalksBackToItsStart() throws Exception {
		int[][] walked = paintedFrames(show(new Ripple(picture(), mask(), false, 20, 1, 10, 5, 10, true)), 20);
		int[][] still = paintedFrames(show(new Ripple(picture(), mask(), false, 20, 1, 10, 5, 10, false)), 20);
		int percent = 10;
		for (int i = 0; i < 20; i++) {
			percent = Arrays.equals(sourceRows(5.0 * i, 1, percent - 1), walked[i]) ? percent - 1 : percent + 1;
			assertArrayEquals(sourceRows(5.0 * i, 1, percent), walked[i]);
		}
		assertEquals(10, percent);
		assertArrayEquals(still[19], walked[19]);
	}

	private static RippleApplet openApplet(String frames) throws Exception {
		new File("target").mkdirs();
		ImageIO.write(picture(), "png", new File("target/rows.png"));
		ImageIO.write(mask(), "png", new File("target/mask.png"));
		return RippleAppletViewer.open(new String[] {"image=target/rows.png", "imageMask=target/mask.png",
				frames, "nWaves=2", "percent=50", "offset=5", "delay=10"});
	}

	private static BufferedImage picture() {
		BufferedImage picture = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < HEIGHT; y++)
			for (int x = 0; x < WIDTH; x++)
				picture.setRGB(x, y, 0xFF000000 | y * 0x010101);
		return picture;
	}

	private static BufferedImage mask() {
		return new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_ARGB);
	}

	private static Ripple show(Ripple ripple) throws Exception {
		Frame frame = new Frame();
		frame.add(ripple);
		frame.pack();
		frame.setVisible(true);
		ripple.start();
		return ripple;
	}

	/** Changes a setting while the animation runs, waits until it has rendered again and goes on. */
	private static void change(Ripple ripple, Runnable setting) throws Exception {
		await(() -> ripple.frameCount > 30);
		int before = ripple.frameCount;
		setting.run();
		// Rendering again resets the count, which then climbs as the animation goes on.
		await(() -> ripple.frameCount < before);
		await(() -> ripple.frameCount > 3);
	}

	/**
	 * Waits for the frames, stops the animation and paints each frame once; returns the source row
	 * that each row shows.
	 */
	private static int[][] paintedFrames(Ripple ripple, int frames) throws Exception {
		await(() -> ripple.frameCount > 0);
		ripple.stop();
		// Lets a repaint that the stopped thread queued land first.
		Thread.sleep(200);
		int[][] painted = new int[frames][HEIGHT];
		for (int n = 0; n < frames; n++) {
			int index = (ripple.frameCount + 1) % frames;
			BufferedImage shown = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
			ripple.paint(shown.getGraphics());
			for (int y = 0; y < HEIGHT; y++)
				painted[index][y] = shown.getRGB(0, y) & 0xFF;
		}
		return painted;
	}

	/** Each frame i shows the rows of phase 5 * i, the offset that the tests set. */
	private static void assertRipples(int[][] painted, int waves, int percent) {
		for (int i = 0; i < painted.length; i++)
			assertArrayEquals(sourceRows(5.0 * i, waves, percent), painted[i]);
	}

	/** The source row of each row, as Ripple.ripple() computes it: clamped to the picture. */
	private static int[] sourceRows(double angle, double waves, double percent) {
		int[] rows = new int[HEIGHT];
		double coef = (percent * HEIGHT / 2) / 100;
		double angleRad = angle * 3.6 / (180 / Math.PI);
		for (int y = 0; y < HEIGHT; y++) {
			rows[y] = Math.max(Math.min((int)(y + coef * Math.cos(angleRad)), HEIGHT - 1), 0);
			angleRad += waves * Math.PI * 2 / HEIGHT;
		}
		return rows;
	}

	private static void await(BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(2);
		}
	}
}
