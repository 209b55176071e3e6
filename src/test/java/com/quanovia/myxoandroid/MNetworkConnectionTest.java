/*
 * Tests MNetworkConnection over real loopback sockets. A JDK HttpServer on a free port answers
 * posts and downloads. Plain sockets act either as clients of the app's TCP server or as the
 * server for the app's client. Each frame is a four-byte little-endian length followed by the
 * body. Results arrive from other threads, so they are read from EngineLog with await. After each
 * test the HTTP server is stopped and the app's TCP server and client are closed, so sockets and
 * threads do not carry over into the next test.
 */
package com.quanovia.myxoandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class MNetworkConnectionTest {
    /**
     * The numeric loopback address is used both to bind and in URLs, so no name lookup is
     * involved.
     */
    private static final String LOOPBACK = InetAddress.getLoopbackAddress().getHostAddress();
    /**
     * Handlers run on the server's threads while the test reads the list, which is why it is a
     * concurrent list; it keeps request bodies in arrival order.
     */
    private final List<String> mRequestBodies = new CopyOnWriteArrayList<String>();
    private HttpServer mServer;

    @Before
    public void start() throws IOException {
        Robolectric.setupActivity(MainActivity.class);
        ShadowLog.clear();
        // Port 0 lets the system choose a free port, and url() reads that port back.
        mServer = HttpServer.create(new InetSocketAddress(LOOPBACK, 0), 0);
        mServer.start();
    }

    @After
    public void stop() {
        mServer.stop(0);
        MNetworkConnection.closeTCPServer();
        MNetworkConnection.closeClient();
    }

    private String serve(String path, int status, String body) {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        mServer.createContext(path, exchange -> {
            mRequestBodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // An empty body is declared as length -1, which HttpServer treats as no body;
            // otherwise the exact byte count is declared.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        return url(path);
    }

    private String url(String path) {
        return "http://" + LOOPBACK + ":" + mServer.getAddress().getPort() + path;
    }

    /**
     * Binds a free port and releases it, giving a port where no connection is expected to be
     * accepted.
     */
    private static int unusedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    private static byte[] frame(String body) {
        byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
        // For example, hello becomes the header 05 00 00 00 followed by five bytes; ISO-8859-1
        // keeps one byte per char.
        return ByteBuffer.allocate(4 + bytes.length).order(ByteOrder.LITTLE_ENDIAN).putInt(bytes.length).put(bytes).array();
    }

    private static String readFrame(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] header = new byte[4];
        in.readFully(header);
        // The little-endian header gives the body length, and that many bytes are then read in
        // full.
        byte[] body = new byte[ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt()];
        in.readFully(body);
        return new String(body, StandardCharsets.ISO_8859_1);
    }

    private static Socket connect(int port) throws IOException {
        Socket socket = new Socket(LOOPBACK, port);
        // A 10-second read timeout makes a missing reply fail the test instead of hanging it.
        socket.setSoTimeout(10000);
        return socket;
    }

    @Test
    public void postSendsTheFormAndReportsTheReply() throws Exception {
        MNetworkConnection.addPostParameter("name", "Zoë Player");
        MNetworkConnection.addPostParameter("level", "3");
        MNetworkConnection.postWithUrl(serve("/ok", 200, "done"));
        EngineLog.await("postSuccessNative(\"done\")");
        // Parameters are sent as a URL-encoded form in the order added: ë becomes its UTF-8 bytes
        // %C3%AB and the space becomes +.
        assertEquals("name=Zo%C3%AB+Player&level=3", mRequestBodies.get(0));

        MNetworkConnection.addPostParameter("level", "4");
        // Nothing accepts on that port, so the post fails with an empty reply.
        MNetworkConnection.postWithUrl("http://" + LOOPBACK + ":" + unusedPort() + "/");
        EngineLog.await("postFailedNative(\"\")");

        // The failed post's parameters are not sent again.
        MNetworkConnection.postWithUrl(serve("/bad", 500, "nope"));
        EngineLog.await("postFailedNative(\"nope\")");
        // Index 1 is the /bad request, which arrived with an empty body; the 500 status is
        // reported as a failure carrying the reply body.
        assertEquals("", mRequestBodies.get(1));
    }

    @Test
    public void downloadGivesTheFileOrFails() throws Exception {
        // A connection that breaks after 100 of the 3200 bytes.
        mServer.createContext("/cut", exchange -> {
            // The response declares 3200 bytes but closes after sending 100, so the reader sees a
            // short stream.
            exchange.sendResponseHeaders(200, 3200);
            exchange.getResponseBody().write(new byte[100]);
            exchange.getResponseBody().flush();
            exchange.close();
        });
        MNetworkConnection.downloadFileWithURL(url("/cut"));
        EngineLog.await("downloadFileFailedNative(\"\")");
        // Every failure logs the same line, so the log is cleared between cases for await to see
        // each new one.
        ShadowLog.clear();
        MNetworkConnection.downloadFileWithURL(serve("/empty.zip", 200, ""));
        // An empty 200 body and a 404 both count as failures.
        EngineLog.await("downloadFileFailedNative(\"\")");
        ShadowLog.clear();
        MNetworkConnection.downloadFileWithURL(serve("/missing.zip", 404, ""));
        EngineLog.await("downloadFileFailedNative(\"\")");

        // A post and a download started together each go to their own address.
        String file = "0123456789abcdef".repeat(200);
        MNetworkConnection.postWithUrl(serve("/ok", 200, "done"));
        MNetworkConnection.downloadFileWithURL(serve("/level.zip", 200, file));
        // The file is 16 characters times 200, or 3200 bytes; the success call receives the bytes
        // and their count.
        EngineLog.await("downloadFileSuccessNative(3200 bytes \"" + file + "\", 3200)");
        EngineLog.await("postSuccessNative(\"done\")");
    }

    @Test
    public void tcpServerTakesClientsAndPackets() throws Exception {
        assertTrue(MNetworkConnection.createTCPServer());
        // The server's port is read back from the app rather than assumed.
        int port = MNetworkConnection.getTCPServerSocketPort();
        Socket one = connect(port);
        // In these expected lines, a connect appears as null data, length 0, code 1 and the client
        // number, here 1.
        EngineLog.await("TCPLocalNetReceive(null, 0, 1, 1)");

        OutputStream out = one.getOutputStream();
        out.write(frame(""));
        out.write(frame("hello"));
        // The data packet is reported with code 5, after the empty frame written first.
        EngineLog.await("TCPLocalNetReceive(5 bytes \"hello\", 5, 5, 1)");
        String big = "abcdefghij".repeat(500);
        byte[] framed = frame(big);
        // The 5004-byte frame goes out in three writes, split after 3 header bytes and then after
        // 1 more header byte and 1999 body bytes, with pauses between them. The server must
        // rebuild one 5000-byte packet from the parts.
        out.write(framed, 0, 3);
        Thread.sleep(50);
        out.write(framed, 3, 2000);
        Thread.sleep(50);
        out.write(framed, 2003, framed.length - 2003);
        EngineLog.await("TCPLocalNetReceive(5000 bytes \"" + big + "\", 5000, 5, 1)");

        MNetworkConnection.sendDataToClients("to all".getBytes(StandardCharsets.ISO_8859_1));
        // The broadcast to clients uses the same length-prefixed framing.
        assertEquals("to all", readFrame(one));

        Socket two = connect(port);
        EngineLog.await("TCPLocalNetReceive(null, 0, 1, 2)");
        // Client numbers rise by one per connection, so the second socket is client 2.
        MNetworkConnection.sendDataToClient("to two".getBytes(StandardCharsets.ISO_8859_1), 2);
        assertEquals("to two", readFrame(two));
        MNetworkConnection.removeTCPClient(2);
        // Removing client 2 closes its socket, so the peer reads end of stream.
        assertEquals(-1, two.getInputStream().read());

        // A client that leaves in the middle of a packet, and one whose connection is reset.
        out.write(frame("cut"), 0, 5);
        one.close();
        EngineLog.await("TCPLocalNetReceive(null, 0, 2, 1)");
        Socket three = connect(port);
        EngineLog.await("TCPLocalNetReceive(null, 0, 1, 3)");
        // A linger of 0 makes close send a reset instead of a normal end; this must also be
        // reported as code 2.
        three.setSoLinger(true, 0);
        three.close();
        EngineLog.await("TCPLocalNetReceive(null, 0, 2, 3)");
        MNetworkConnection.closeTCPServer();
        // After closing, the port query returns -1 and the server reports itself inactive.
        assertEquals(-1, MNetworkConnection.getTCPServerSocketPort());
        assertFalse(MNetworkConnection.isTCPServerActive());
    }

    @Test
    public void tcpServerTurnsAwayWhatItCannotTake() throws Exception {
        MNetworkConnection.createTCPServer();
        int port = MNetworkConnection.getTCPServerSocketPort();
        List<Socket> clients = new ArrayList<Socket>();
        // Opens 61 connections, indexes 0 to 60.
        for (int i = 0; i <= 60; i++) {
            clients.add(connect(port));
        }
        // 60 clients at most: the next one is closed.
        assertEquals(-1, clients.get(60).getInputStream().read());
        MNetworkConnection.closeTCPServer();

        // The port is free once the accept thread has left accept(); then it is taken.
        ServerSocket taken = null;
        // The bind is retried until it succeeds, because the server's accept thread may still hold
        // the port for a moment.
        while (taken == null) {
            try {
                taken = new ServerSocket(port);
            } catch (BindException e) {
                Thread.sleep(20);
            }
        }
        try {
            // With the same port held by another socket, creation must return false and leave the
            // server inactive.
            assertFalse(MNetworkConnection.createTCPServer());
            assertFalse(MNetworkConnection.isTCPServerActive());
        } finally {
            taken.close();
        }
    }

    @Test
    public void tcpClientSendsAndReceivesPackets() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(10000);
            // The connect line is already logged when createClient returns true, so no await is
            // needed; it shows code 1 with client id -1.
            assertTrue(MNetworkConnection.createClient(LOOPBACK, server.getLocalPort()));
            Socket peer = server.accept();
            peer.setSoTimeout(10000);
            assertEquals(List.of("TCPLocalNetReceive(null, 0, 1, -1)"), EngineLog.calls());

            MNetworkConnection.sendDataToServer("ping".getBytes(StandardCharsets.ISO_8859_1));
            assertEquals("ping", readFrame(peer));
            // An empty frame followed by pong; the pong packet must still be reported as 4 bytes
            // with code 5.
            peer.getOutputStream().write(frame(""));
            peer.getOutputStream().write(frame("pong"));
            EngineLog.await("TCPLocalNetReceive(4 bytes \"pong\", 4, 5, -1)");
            peer.close();
            // The peer's normal close is reported as code 2.
            EngineLog.await("TCPLocalNetReceive(null, 0, 2, -1)");

            // A reset connection ends the client too.
            ShadowLog.clear();
            assertTrue(MNetworkConnection.createClient(LOOPBACK, server.getLocalPort()));
            peer = server.accept();
            peer.setSoLinger(true, 0);
            peer.close();
            EngineLog.await("TCPLocalNetReceive(null, 0, 2, -1)");
        }

        ShadowLog.clear();
        // A refused connection returns false and reports code 3.
        assertFalse(MNetworkConnection.createClient(LOOPBACK, unusedPort()));
        assertEquals(List.of("TCPLocalNetReceive(null, 0, 3, -1)"), EngineLog.calls());
    }

    @Test
    public void networkStateAsTheHostReportsIt() {
        Context context = MainActivity.mMainAct;
        assertTrue(MNetworkConnection.isNetConnect());
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(MNetworkConnection.isNetConnect());

        String ip = MNetworkConnection.getLocalHostIp();
        assertTrue(ip, ip.isEmpty() || ip.matches("\\d+\\.\\d+\\.\\d+\\.\\d+") && !ip.startsWith("127."));

        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        assertEquals("HomeNet", MNetworkConnection.getWifiSSID());
        assertEquals("00:11:22:33:44:55", MNetworkConnection.getWifiBSSID());
    }
}
