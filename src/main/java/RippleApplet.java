/*
 * Reads settings from page parameters, builds one Ripple canvas from them and forwards start and
 * stop to it. Each numeric setting that is absent or not an integer gets a fixed default and a
 * console message.
 */
import java.applet.Applet;
import java.net.MalformedURLException;

public class RippleApplet extends Applet{
	Ripple rippleAnimation;

	public void stop() {
		// The field stays null when construction failed, so start and stop then do nothing.
		if (rippleAnimation != null)
			rippleAnimation.stop();
	}

	public void reportError(String par) {
		System.out.println("[RippleApplet] '" + par + "' is missing or in error.");
	}

    public void start() {
        if (rippleAnimation != null)
            rippleAnimation.start();
    }

	public void init() {
		String image = null;
		String imageMask = null;
		boolean initImage = false;
		int frames = 0;
		int nWaves = 0;
		int percent = 0;
		int offset = 0;
		int delay = 0;
		image = getParameter("image");
		// A missing image is only reported; construction still goes ahead.
		if (image == null)
			reportError("image");
		imageMask = getParameter("imageMask");
		String sInitImage = getParameter("initImage");
		if (sInitImage != null) {
			sInitImage = sInitImage.toLowerCase();
			// Any case of "true" turns it on; any other value leaves it off.
			initImage = sInitImage.equals("true");
		}
		try {
			frames = Integer.parseInt(getParameter("frames"));
		}
		catch (Exception e) {
			frames = 20;
			reportError("frames");
		}
		try {
			nWaves = Integer.parseInt(getParameter("nWaves"));
		}
		catch (Exception e) {
			nWaves = 1;
			reportError("nWaves");
		}

		try {
			percent = Integer.parseInt(getParameter("percent"));
		}
		catch (Exception e) {
			percent = 10;
			reportError("percent");
		}
		try {
			offset = Integer.parseInt(getParameter("offset"));
		}
		catch (Exception e) {
			offset = 5;
			reportError("offset");
		}
		try {
			delay = Integer.parseInt(getParameter("delay"));
		}
		catch (Exception e) {
			delay = 70;
			reportError("delay");
		}
		try {
			rippleAnimation = new Ripple(getCodeBase(), image, imageMask, initImage, frames, nWaves, percent, offset, delay, false);
		}
		catch (MalformedURLException e) {
			System.out.println("[RippleApplet] Ripple reported MalformedURLException");
			return;
		}
		// With no layout manager the canvas keeps the bounds Ripple set to the image size.
		setLayout(null);
		add(rippleAnimation);
	}
}
