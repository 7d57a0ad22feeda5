// Stand-in: Robolectric has no native Unix sockets, so this shadow of android.net.LocalSocket
// connects over the JDK's Unix-domain SocketChannel to a socket file named after the
// LocalSocketAddress name in java.io.tmpdir (where RemoteProgram listens).
package ru.pelrevel.hfpwxgt;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {

	private SocketChannel channel;

	private static Path socketFile(String name) {
		return Path.of(System.getProperty("java.io.tmpdir"), name);
	}

	@Implementation
	protected void connect(LocalSocketAddress endpoint) throws IOException {
		channel = SocketChannel.open(StandardProtocolFamily.UNIX);
		channel.connect(UnixDomainSocketAddress.of(socketFile(endpoint.getName())));
	}

	@Implementation
	protected OutputStream getOutputStream() throws IOException {
		if(channel == null) throw new IOException("not connected");
		return Channels.newOutputStream(channel);
	}

	@Implementation
	protected void close() throws IOException {
		if(channel != null) channel.close();
	}
}
