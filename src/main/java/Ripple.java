/*
 * Precomputes a looping set of ripple frames from one image and shows them on an AWT canvas.
 * Construction loads the image and its mask, copies the pixels into an array and sizes the canvas
 * to the image. A background thread started by start() renders every frame whenever the rendered
 * flag is false. On each tick it asks for a repaint, and paint draws the next stored frame. Each
 * setter that changes the frame content clears that flag and restarts a running thread, so the
 * frames are built again with the new values.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.net.MalformedURLException;
import java.net.URL;

public class Ripple extends Canvas implements Runnable {
	/**
	 * Number of frames in the loop; at zero nothing is rendered or painted.
	 */
	private int frames;
	private double waves;
	private double percent;
	private double offset;
	private int delay = 100;
	private boolean randomize;
	private Image theImage;
	private Image theImageMask;
	private boolean initImages;
	private int imageWidth;
	private int imageHeight;
	private int[] pixels;
	private int[] origImage;
	private Image frame[];
	/**
	 * Cleared by each setter that changes frame content; the thread renders while it is false and
	 * paint draws only when it is true.
	 */
	private boolean rendered;
	private Thread animation;
	/**
	 * Counts paints; taken modulo frames to pick the frame shown.
	 */
	int frameCount;
	int currentFrame;

	public void stop() {
		if (animation != null) {
			animation.interrupt();
			// Waits for the thread to see the interrupt and end, so no lock is left held.
			try {
				animation.join();
			}
			catch (InterruptedException e) {
			}
			animation = null;
		}
	}

	public void setWaves(int w) {
		waves = w;
		rendered = false;
		// Restarting interrupts any render in progress and lets the new thread render again from
		// the first frame.
		if (animation != null) {
			stop();
			start();
		}
	}

	private void initialize(Image image, Image imageMask, boolean init, int frameNum, int waveNum, int percent, int offset, int delay, boolean randomize) {
		theImage = image;
		theImageMask = imageMask;
		initImages = init;
		setFrames(frameNum);
		setWaves(waveNum);
		setPercent(percent);
		setOffset(offset);
		setDelay(delay);
		setRandomizer(randomize);
		imageWidth = theImage.getWidth(this);
		imageHeight = theImage.getHeight(this);
		reshape(0, 0, imageWidth, imageHeight);
		pixels = new int[imageWidth * imageHeight];
		// Copies the whole image into pixels row by row, with the row stride equal to the width.
		PixelGrabber grabber = new PixelGrabber(theImage, 0, 0, imageWidth, imageHeight, pixels, 0, imageWidth);
		try {
			grabber.grabPixels();
		}
		catch (InterruptedException e) {
		}
		// Keeps an untouched copy, since ripple replaces pixels with each output array and
		// resetImage restores the source from here.
		origImage = new int[imageWidth * imageHeight];
		System.arraycopy(pixels, 0, origImage, 0, imageWidth * imageHeight);
	}

	public void paint(Graphics g) {
		// frameCount is pre-incremented, so with 20 frames the first paint shows frame 1 and frame
		// 19 wraps back to 0.
		if (rendered == true)
			g.drawImage(frame[++frameCount % frames], 0, 0, this);
	}

	public void setFrames(int n) {
		if (n == 0) {
			frame = null;
			frames = 0;
		}
		else {
			// Reallocated only when the count changes; old frames are dropped anyway because
			// rendered is cleared.
			if (frames != n)
				frame = new Image[n];
			frames = n;
		}
		rendered = false;
		if (animation != null) {
			stop();
			start();
		}

	}

	public void setPercent(int p) {
		// Only the upper end is clamped, so negative values pass through.
		percent = (p > 100) ? 100 : p;
		rendered = false;
		if (animation != null) {
			stop();
			start();
		}
	}

	public void update(Graphics g) {
		paint(g);
	}

	public Ripple(URL codebase, String image, String imageMask) throws MalformedURLException {
		// The frame count here is zero, so nothing renders until setFrames gets a positive count.
		this(codebase, image, imageMask, true, 0, 10, 10, 5, 100, false);
	}

	public Ripple(URL codebase, String image, String imageMask, boolean init,
				  int frames, int waves, int percent, int offset, int frameDelay, boolean autoRandomize) throws MalformedURLException {
		Image im = Toolkit.getDefaultToolkit().getImage(new URL(codebase, image));
		Image iMask = Toolkit.getDefaultToolkit().getImage(new URL(codebase, imageMask));
		MediaTracker mt = new MediaTracker(this);
		mt.addImage(im, 0);
		mt.addImage(iMask, 0);
		try {
			// Waits for both images to load so initialize can read their width and height.
			mt.waitForAll();
		}
		catch (InterruptedException e) {
		}
		initialize(im, iMask, init, frames, waves, percent, offset, frameDelay, autoRandomize);
	}
	public Ripple(Image image, Image imageMask, boolean init, int frames, int waves, int percent, int offset, int frameDelay,  boolean autoRandomize) {
		initialize(image, imageMask, init, frames, waves, percent, offset, frameDelay, autoRandomize);
	}

    public void start() {
        if(animation == null){
            animation = new Thread( this);
            animation.start();
        }
    }

	private void resetImage() {
		pixels = new int[imageWidth * imageHeight];
		System.arraycopy(origImage, 0, pixels, 0, imageWidth * imageHeight);
	}

	public void setRandomizer(boolean autoRandom) {
		if (autoRandom != randomize) {
			randomize = autoRandom;
			if (animation != null) {
				stop();
				start();
			}
		}
	}

	private void renderFrames() {
		double oldPercent = percent;
		Graphics g = getGraphics();
		// Width of one step of the progress line; with width 200 and 20 frames it is 10, so at
		// frame 5 the red part runs to x = 150.
		float progress = (float)imageWidth / frames;
		Image offscreen = createImage(imageWidth, imageHeight);
		Graphics buffer = offscreen.getGraphics();
		for (int i = 0; i < frames; ++i) {
			// Returns when stop() interrupts, leaving rendered false so the next thread starts
			// over.
			if (Thread.currentThread().isInterrupted())
				return;
			if (initImages) {
				buffer.drawImage(theImage, 0, 0, this);
				if (theImageMask != null)
					buffer.drawImage(theImageMask, 0, 0, this);
			}
			buffer.setColor(Color.red);
			buffer.drawLine(0, imageHeight - 1,
							(int)((frames - i) * progress),
							imageHeight - 1);

			buffer.setColor(Color.green);
			buffer.drawLine((int)((frames - i) * progress),
							imageHeight - 1, imageWidth, imageHeight - 1);

			g.drawImage(offscreen, 0, 0, this);
			// Must come before ripple, which reads pixels as its source; without it the second
			// frame would ripple the first frame's output.
			resetImage();
			if (randomize) {
				// Random walk of ±1 per frame. Once the distance from the start value reaches the
				// frames left after this one, it steps back (or, at the start value, stays), so the
				// last frame ends on the starting percent and the loop has no jump.
				if (Math.abs(percent - oldPercent) >= frames - i - 1)
					percent += Math.signum(oldPercent - percent);
				else
					percent = (Math.random() < 0.5) ? percent - 1 : percent + 1;
			}
			Image rippleImage = createImage(imageWidth, imageHeight);
			Graphics gg = rippleImage.getGraphics();
			// The phase grows by offset each frame; offset 5 gives angles 0, 5, 10, which ripple
			// turns into 18 degrees of phase per frame.
			gg.drawImage(ripple(offset * i, waves, percent), 0, 0, this);
			gg.drawImage(theImageMask, 0, 0, this);
			gg.dispose();
			frame[i] = rippleImage;
		}
		buffer.dispose();
		g.dispose();
		currentFrame = 0;
		frameCount = 0;
		rendered = true;
	}

	public void run() {
		long time = System.currentTimeMillis();
		while (animation != null) {
			if ((rendered == false) && (frames > 0))
				renderFrames();
			try {
				// Adding delay to the last deadline rather than the current time keeps the tick
				// rate steady when a render runs long; a late tick sleeps zero.
				time += delay;
				Thread.sleep(Math.max(0, time - System.currentTimeMillis()));
			}
			catch (InterruptedException e) {
				// An interrupt from stop() ends the loop.
				return;
			}
			repaint();
		}
	}

	public void setOffset(int angleOffset) {
		offset = angleOffset > 360 ? 360 : angleOffset;
		rendered = false;
		if (animation != null) {
			stop();
			start();
		}
	}

	public void setDelay(int time) {
		delay = time;
	}

	// Builds a frame by shifting each source row vertically along a cosine wave.
	private Image ripple(double angle, double waves, double percent) {
		int sourcePixels[] = pixels;
		pixels = new int[imageWidth * imageHeight];
		Image im = createImage(new MemoryImageSource(imageWidth, imageHeight, pixels, 0, imageWidth));
		// Peak shift in rows is percent of half the height, so 10 percent of a 200-row image
		// shifts rows by up to 10.
		double coef = (percent * imageHeight / 2) / 100;
		// The angle is scaled by 3.6 before conversion, so 10 becomes 36 degrees, about 0.63
		// radians.
		double angleRad = angle * 3.6 / (180 / Math.PI);
		// Phase added per row; one wave over 200 rows gives 2π/200, one full cosine cycle from top
		// to bottom.
		double waveLen = waves * Math.PI * 2 / imageHeight;
		int count = 0;
		for (int i = 0; i < imageWidth * imageHeight; i += imageWidth) {
			// Each output row copies the source row at its own index plus the cosine shift,
			// clamped to the first and last rows, then multiplied by the width to get an array
			// offset.
			int displacement = imageWidth * Math.max(Math.min((int)(count + coef * Math.cos(angleRad)),
															  imageHeight - 1), 0);
			count++;
			System.arraycopy(sourcePixels, displacement, pixels, i, imageWidth);
			angleRad += waveLen;
		}
		return im;
	}
}
