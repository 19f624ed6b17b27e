// Stand-in for the two servers that CellTracker talks to and that can't be reached from here: the
// MMAP cell-location server (POST /glm/mmap) and the external-IP service (GET /). It answers cells
// from stubs/cells.csv and listens on 127.0.0.1; stubs/hosts points the servers' names at it.
package com.example.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public final class StandInServer {

    private StandInServer() {
    }

    /** Usage: StandInServer [cells.csv] — listens on port 80 until stopped. */
    public static void main(String[] args) throws IOException {
        start(80, new File(args.length > 0 ? args[0] : "stubs/cells.csv"));
    }

    public static HttpServer start(int port, File cells) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/glm/mmap", exchange -> reply(exchange, lookup(exchange, cells)));
        server.createContext("/", exchange -> reply(exchange,
                (exchange.getRemoteAddress().getAddress().getHostAddress() + "\n").getBytes(StandardCharsets.US_ASCII)));
        server.start();
        return server;
    }

    /** Reads the request that CellTracker.writeMmapRequest writes and answers as readMmapResponse reads. */
    private static byte[] lookup(HttpExchange exchange, File cells) throws IOException {
        DataInputStream in = new DataInputStream(exchange.getRequestBody());
        int version = in.readShort();
        in.readLong();
        for (int i = 0; i < 4; i++) {
            in.readUTF();
        }
        int subVersion = in.readByte();
        in.readInt();
        in.readInt();
        in.readInt(); // type: 3 GSM, 4 CDMA
        in.readUTF();
        int cid = in.readInt();
        int lac = in.readInt();
        int mnc = in.readInt();
        int mcc = in.readInt();
        String key = mcc + "," + mnc + "," + lac + "," + cid + ",";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(version);
        out.writeByte(subVersion);
        List<String> lines = Files.readAllLines(cells.toPath());
        String found = null;
        for (String line : lines) {
            if (line.startsWith(key)) {
                found = line.substring(key.length());
            }
        }
        if (found == null) {
            out.writeInt(1);
        } else {
            out.writeInt(0);
            for (String field : found.split(",")) {
                out.writeInt(Integer.parseInt(field.trim()));
            }
        }
        return bytes.toByteArray();
    }

    private static void reply(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
