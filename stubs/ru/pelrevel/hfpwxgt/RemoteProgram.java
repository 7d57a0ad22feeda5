// Stand-in for the program that listens on MainActivity.REMOTE_SOCKET1 and takes the app's
// commands. It binds the socket file that ShadowLocalSocket connects to, reads each connection up
// to its 0 byte, and keeps and prints each command.
// By hand: java stubs/ru/pelrevel/hfpwxgt/RemoteProgram.java [name]
package ru.pelrevel.hfpwxgt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RemoteProgram implements AutoCloseable {

	private final ServerSocketChannel server;
	private final Path file;
	private final List<String> commands = new CopyOnWriteArrayList<String>();

	public RemoteProgram(String name) throws IOException {
		file = Path.of(System.getProperty("java.io.tmpdir"), name);
		Files.deleteIfExists(file);
		server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
		server.bind(UnixDomainSocketAddress.of(file));
		Thread t = new Thread() {
			public void run() {
				while(server.isOpen()) {
					try (SocketChannel c = server.accept()) {
						String cmd = readAsciiz(c);
						commands.add(cmd);
						System.out.println("command: " + cmd);
					} catch (IOException e) {
						if(server.isOpen()) System.out.println("connection error: " + e);
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	private static String readAsciiz(SocketChannel c) throws IOException {
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		ByteBuffer b = ByteBuffer.allocate(1);
		while(c.read(b) > 0) {
			if(b.get(0) == 0) break;
			text.write(b.get(0));
			b.clear();
		}
		return new String(text.toByteArray(), StandardCharsets.UTF_8);
	}

	/** The commands received so far, in order. */
	public List<String> commands() {
		return commands;
	}

	@Override
	public void close() throws IOException {
		server.close();
		Files.deleteIfExists(file);
	}

	public static void main(String[] args) throws Exception {
		RemoteProgram p = new RemoteProgram(args.length > 0 ? args[0] : "ru.pelrevel.hfpwxgt.remote1");
		System.out.println("listening on " + p.file);
		Thread.currentThread().join();
	}
}
