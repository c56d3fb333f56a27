/*
 * Stand-in for the resource server that serves the animation frames: an HTTP server on 127.0.0.1
 * that answers GET /packs/<density>.zip (mdpi, hdpi, xhdpi, xxhdpi) with a zip of the frame files
 * in a folder, stubs/frames by default, and 404 to anything else.
 * Start it from the project folder: java stubs/resourceserver/ResourceServer.java [port] [folder]
 */
package resourceserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ResourceServer {

	public static HttpServer start(int port, File frames) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			File[] files = frames.listFiles();
			if (!exchange.getRequestURI().getPath().matches("/packs/(mdpi|hdpi|xhdpi|xxhdpi)\\.zip")
					|| files == null) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.sendResponseHeaders(200, 0);
				Arrays.sort(files);
				try (ZipOutputStream zip = new ZipOutputStream(exchange.getResponseBody())) {
					for (File file : files) {
						zip.putNextEntry(new ZipEntry(file.getName()));
						Files.copy(file.toPath(), zip);
						zip.closeEntry();
					}
				}
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		File frames = new File(args.length > 1 ? args[1] : "stubs/frames");
		start(port, frames);
		System.out.println("Resource server on http://127.0.0.1:" + port + "/ with the frames of " + frames);
	}
}
