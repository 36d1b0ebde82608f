/*
 * Acts as a second client of the partner protocol over TLS. The constructor logs in, switches the
 * connection to binary framing and starts a daemon reader thread that queues incoming text lines
 * and audio frames. Tests then write with send or frame and consume with expect or drain. Before
 * the switch, messages are newline-terminated text; after it, each is a four-byte header plus
 * payload, and the volatile binary flag tells send which form to use.
 */
package com.evvevo.app.iPCS;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import pbxstub.PartnerServer;

/**
 * The far end in tests: a small client of the partner protocol that logs in as another user,
 * sends commands and frames, and keeps what it receives.
 */
public class Phone implements AutoCloseable {
    final SSLSocket socket;
    final OutputStream out;
    final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    public final BlockingQueue<byte[]> audio = new LinkedBlockingQueue<>();
    /**
     * Set only after the server's BINARY reply has arrived, so the BINARY request itself still
     * goes out as plain text.
     */
    volatile boolean binary;

    public Phone(int port, String user, String password) throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) {
            }

            public void checkServerTrusted(X509Certificate[] c, String a) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        socket = (SSLSocket) context.getSocketFactory().createSocket("localhost", port);
        out = socket.getOutputStream();
        Thread reader = new Thread(this::read, "phone-" + user);
        reader.setDaemon(true);
        reader.start();
        send("LOGIN," + user + "," + password + ",1234,test,1,serial,9");
        expect("LOGGED IN AS");
        send("BINARY");
        expect("BINARY");
        binary = true;
    }

    private void read() {
        try {
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int ch;
            // The reader leaves text mode on the BINARY line itself, not only once the flag is
            // set, because the flag changes later on the constructor's thread while the next bytes
            // are already frames.
            while (!binary && (ch = in.read()) != -1) {
                if (ch == '\n') {
                    String text = line.toString(StandardCharsets.UTF_8);
                    line.reset();
                    lines.add(text);
                    if (text.startsWith("BINARY")) {
                        break;
                    }
                } else {
                    line.write(ch);
                }
            }
            byte[] header = new byte[4];
            while (in.readNBytes(header, 0, 4) == 4) {
                // Bytes 2 and 3 carry the payload length, high byte first: header bytes 0x01 and
                // 0x2C give 256 + 44 = 300 bytes.
                byte[] payload = in.readNBytes(((header[2] & 0xff) << 8) | (header[3] & 0xff));
                // Type 0 frames hold protocol text, trimmed of its newline and queued with the
                // lines so expect works in both modes; all other types are audio.
                if (header[1] == 0) {
                    lines.add(new String(payload, StandardCharsets.UTF_8).trim());
                } else {
                    audio.add(payload);
                }
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Synchronized with frame so writes from different threads never interleave inside a frame.
     */
    public synchronized void send(String command) throws IOException {
        byte[] text = (command + "\n").getBytes(StandardCharsets.UTF_8);
        if (binary) {
            frame(0, text);
        } else {
            out.write(text);
            out.flush();
        }
    }

    /**
     * The length takes two bytes, so payloads must stay below 65536 bytes; a 300-byte payload gets
     * the header 3, type, 1, 44.
     */
    public synchronized void frame(int type, byte[] payload) throws IOException {
        byte[] buf = new byte[4 + payload.length];
        buf[0] = 3;
        buf[1] = (byte) type;
        buf[2] = (byte) (payload.length >> 8);
        buf[3] = (byte) payload.length;
        System.arraycopy(payload, 0, buf, 4, payload.length);
        out.write(buf);
        out.flush();
    }

    /** Waits for the next line starting with the prefix, skipping others, and splits it. */
    public String[] expect(String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Lines that do not start with the prefix are discarded, not put back.
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            if (line != null && line.startsWith(prefix)) {
                return PartnerServer.split(line);
            }
            // Runs the main looper between polls so the app can act on what it received and
            // answer.
            Host.idle();
        }
        throw new AssertionError("no " + prefix);
    }

    /** The lines received so far, consumed. */
    public List<String> drain() {
        List<String> all = new ArrayList<>();
        lines.drainTo(all);
        return all;
    }

    @Override
    public void close() throws IOException {
        // Closing the socket ends the reader's blocking read with an exception or end of stream,
        // which stops the thread.
        socket.close();
    }
}
