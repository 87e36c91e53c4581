// Stand-in for the Unsplash Source service, which cannot be reached here. It is not that service:
// GET /random/{W}x{H}/?{tags} answers with a JPEG of one random colour, W by H pixels, a new
// colour each time. Start: java stubs/unsplash/UnsplashSource.java PORT (binds 127.0.0.1).

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Random;

import javax.imageio.ImageIO;

public class UnsplashSource {

	private static final Random random = new Random();
	private static int last = 0;

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/random/", exchange -> {
			String[] size = exchange.getRequestURI().getPath().split("/")[2].split("x");
			int w = Integer.parseInt(size[0]);
			int h = Integer.parseInt(size[1]);
			// The tags are only logged and do not change the image, unlike Unsplash Source, which
			// picks a photo by them.
			System.out.println("random " + w + "x" + h + " tags " + exchange.getRequestURI().getQuery());
			// The red part moves by at least 64, so the JPEG differs from the one before.
			int rgb;
			do {
				rgb = random.nextInt(0x1000000);
			} while (Math.abs((rgb >> 16) - (last >> 16)) < 64);
			last = rgb;
			BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics g = image.getGraphics();
			g.setColor(new Color(rgb));
			g.fillRect(0, 0, w, h);
			g.dispose();
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			ImageIO.write(image, "jpg", jpeg);
			exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
			exchange.sendResponseHeaders(200, jpeg.size());
			try (OutputStream out = exchange.getResponseBody()) {
				jpeg.writeTo(out);
			}
		});
		server.start();
		System.out.println("Unsplash Source stand-in on http://127.0.0.1:" + port);
	}
}
