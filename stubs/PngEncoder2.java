// Stand-in for the outside PNG encoder that R2D.saveImage calls: not that library's code. It takes
// the picture's pixels with PixelGrabber and hands the encoding to the JDK's javax.imageio.
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ImageProducer;
import java.awt.image.PixelGrabber;
import java.io.IOException;
import java.io.OutputStream;
import javax.imageio.ImageIO;

public class PngEncoder2 {
	public ImageProducer producer;
	public OutputStream out;

	// The int picks encoder options that the JDK's writer does not take; the only caller passes 0.
	public PngEncoder2 (ImageProducer producer, OutputStream out, int options) {
		this.producer = producer;
		this.out = out;
	}

	public void encode () throws IOException, InterruptedException {
		PixelGrabber grabber = new PixelGrabber (Toolkit.getDefaultToolkit ().createImage (producer), 0, 0, -1, -1, true);
		if (!grabber.grabPixels ()) {
			throw new IOException ("the image's pixels could not be read");
		}
		int width = grabber.getWidth ();
		int height = grabber.getHeight ();
		BufferedImage image = new BufferedImage (width, height, BufferedImage.TYPE_INT_RGB);
		image.setRGB (0, 0, width, height, (int[]) grabber.getPixels (), 0, width);
		ImageIO.write (image, "png", out);
	}
}
