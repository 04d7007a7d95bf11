package camera;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;

/**
 * Stand-in for the Wi-Fi camera, a device that cannot be had here; it serves the camera's protocol
 * on this machine (127.0.0.1), each connection on its own thread. On connect it sends one byte, its
 * kind (1: the app turns the picture itself), then about 10 frames a second, each a 4-byte
 * big-endian length and one JPEG picture that it makes itself: a counter on a plain background,
 * the counter also in the JPEG's comment. It prints each parameter the app sends (one char, the
 * text, '\n') and turns its pictures 180 degrees each time it gets MirrorImg=6;.
 *
 * Start: java stubs/camera/StandInCamera.java [port, 8888 as in res/values] [kind, 0]
 */
public class StandInCamera {

	public static final int WIDTH = 320, HEIGHT = 240;
	public volatile boolean turned;
	private final ServerSocket server = new ServerSocket();
	private final List<Socket> clients = new CopyOnWriteArrayList<>();
	private final Thread acceptor;
	private final int kind;
	private int count;

	public StandInCamera(int port, int kind) throws IOException {
		this.kind = kind;
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		acceptor = new Thread(() -> {
			try {
				while (true) {
					Socket client = server.accept();
					clients.add(client);
					new Thread(() -> serve(client)).start();
					new Thread(() -> listen(client)).start();
				}
			} catch (IOException closed) {
			}
		});
		acceptor.start();
	}

	/** Stops serving and drops every connection, as a camera that goes away; the port is free when it returns. */
	public void close() throws IOException, InterruptedException {
		server.close();
		for (Socket client : clients) client.close();
		acceptor.join();
	}

	private void serve(Socket client) {
		try {
			DataOutputStream out = new DataOutputStream(client.getOutputStream());
			out.write(kind);
			while (true) {
				byte[] jpeg = picture();
				out.writeInt(jpeg.length);
				out.write(jpeg);
				out.flush();
				Thread.sleep(100);
			}
		} catch (IOException | InterruptedException e) {
			clients.remove(client);
		}
	}

	private void listen(Socket client) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
			for (String line; (line = in.readLine()) != null; ) {
				if (line.isEmpty()) continue;
				String text = line.substring(1);
				System.out.println("parameter " + (int) line.charAt(0) + ": " + text);
				if (text.equals("MirrorImg=6;")) turned = !turned;
			}
		} catch (IOException closed) {
		}
	}

	/** The next picture: the counter at the top left, or turned to the bottom right. */
	private synchronized byte[] picture() throws IOException {
		String counter = String.valueOf(++count);
		BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.LIGHT_GRAY);
		g.fillRect(0, 0, WIDTH, HEIGHT);
		if (turned) g.rotate(Math.PI, WIDTH / 2.0, HEIGHT / 2.0);
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 60));
		g.drawString(counter, 10, 70);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", jpeg);
		byte[] body = jpeg.toByteArray();
		// SOI, then a COM segment with the counter, then the rest of the JPEG.
		ByteArrayOutputStream framed = new ByteArrayOutputStream();
		framed.write(body, 0, 2);
		framed.write(new byte[]{(byte) 0xFF, (byte) 0xFE, 0, (byte) (counter.length() + 2)});
		framed.write(counter.getBytes());
		framed.write(body, 2, body.length - 2);
		return framed.toByteArray();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8888;
		new StandInCamera(port, args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("camera stand-in on 127.0.0.1:" + port);
	}
}
