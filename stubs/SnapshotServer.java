// Stand-in for the snapshot server, a separate program that can't be had here; the camera or
// screen it takes pictures from is a device, so this one sends the picture files of a folder.
// Start: java stubs/SnapshotServer.java <folder of pictures> <port>   (listens on 127.0.0.1 only)
// A GET of a path that ends in snapshot.html answers 200 and sends the pictures in turn, round and
// round, each as a frame: "JPGS", the length as 4 bytes big-endian, the bytes, "JPGE". Else 404.

import com.sun.net.httpserver.HttpServer;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Executors;

public class SnapshotServer {

	public static void main(String[] args) throws IOException {
		File[] pictures = new File(args[0]).listFiles(File::isFile);
		if (pictures == null || pictures.length == 0) {
			throw new IOException("no pictures in " + args[0]);
		}
		Arrays.sort(pictures);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
				Integer.parseInt(args[1])), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			boolean snapshot = exchange.getRequestURI().getPath().endsWith("snapshot.html");
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + (snapshot ? 200 : 404));
			if (!snapshot) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			exchange.sendResponseHeaders(200, 0);
			try (DataOutputStream out = new DataOutputStream(exchange.getResponseBody())) {
				for (int i = 0;; i = (i + 1) % pictures.length) {
					byte[] picture = Files.readAllBytes(pictures[i].toPath());
					out.writeBytes("JPGS");
					out.writeInt(picture.length);
					out.write(picture);
					out.writeBytes("JPGE");
					out.flush();
				}
			} catch (IOException gone) {
				// the client stopped reading
			}
		});
		server.start();
		System.out.println("snapshot server on http://127.0.0.1:" + args[1] + "/");
	}
}
