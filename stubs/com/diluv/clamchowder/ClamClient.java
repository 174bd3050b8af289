/*
 * Stand-in for the Clam-Chowder clamd client, which no registry here serves: only the members the
 * project calls, written from ClamavScanner's calls. It speaks clamd's protocol (zPING, zINSTREAM
 * with length-prefixed chunks) to a real clamd.
 */
package com.diluv.clamchowder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class ClamClient {

    private static final int CHUNK_SIZE = 8192;

    private final String host;
    private final int port;
    private final int timeout;

    public ClamClient(String host, int port, int timeout) {
        this.host = host;
        this.port = port;
        this.timeout = timeout;
    }

    public boolean ping() throws IOException {
        return "PONG".equals(command("zPING", null));
    }

    public ScanResult scan(InputStream input) throws IOException {
        return ScanResult.parse(command("zINSTREAM", input));
    }

    private String command(String name, InputStream input) throws IOException {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), timeout);
            socket.setSoTimeout(timeout);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.write((name + "\0").getBytes(StandardCharsets.US_ASCII));
            if (input != null) {
                byte[] buffer = new byte[CHUNK_SIZE];
                int read;
                while ((read = input.read(buffer)) > 0) {
                    out.writeInt(read);
                    out.write(buffer, 0, read);
                }
                out.writeInt(0);
            }
            out.flush();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            InputStream in = socket.getInputStream();
            int b;
            while ((b = in.read()) > 0) {
                reply.write(b);
            }
            return reply.toString(StandardCharsets.US_ASCII.name()).trim();
        }
    }
}
