/*
 * Runs NetworkConnection and DownloadManager against a small HTTP server that each test starts on
 * a free loopback port. The server thread takes one connection at a time: answer parses the
 * request, records it in requests, and sends the next queued reply for that path from replies, or
 * a 404 for a path with none. Tests queue replies with reply, drive the client through call or the
 * library directly, then read back what was sent from requests. The saved cookie, the network
 * state and the download manager are static, so startServer and stopServer reset them around every
 * test. The DownloadManager tests pass group events through a handler on its own thread into
 * groupEvents and wait on them with nextEvent.
 */
package com.calvovo.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.calvovo.common.net.DownloadManager;
import com.calvovo.common.net.InputStreamProcess;
import com.calvovo.common.net.NetworkConnection;
import com.calvovo.common.net.NetworkConnection.PostParams;
import com.calvovo.common.net.NetworkState;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** NetworkConnection's cookie, post and error rules and DownloadManager's priorities and retry. */
@RunWith(RobolectricTestRunner.class)
public class CommonNetTest {
    /**
     * Bodies are encoded and decoded in this charset on both sides, so the server's text matches
     * what the client sends and reads.
     */
    private static final Charset EUC_KR = Charset.forName("EUC-KR");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Bound to port 0 so the system picks a free port; base is the http URL with that port, put in
     * front of every path.
     */
    private ServerSocket server;
    private String base;
    /** Each request as {method, path, Cookie header, Content-Type, body as EUC-KR text}. */
    private final List<String[]> requests = Collections.synchronizedList(new ArrayList<String[]>());
    /** Replies per path as {status, Set-Cookie or null, body}; the last one repeats. */
    private final Map<String, Deque<Object[]>> replies = new ConcurrentHashMap<>();

    /**
     * A raw one-connection-at-a-time server on 127.0.0.1: the JDK HttpServer would send the header
     * as "Set-cookie", which the JVM's (unlike Android's) case-sensitive header map would not find.
     */
    @Before
    public void startServer() throws IOException {
        // A backlog of 50 lets client connections queue while the single thread serves one.
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            // Runs until stopServer closes the socket; accept then throws, and the closed check
            // ends the loop.
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    answer(socket);
                } catch (IOException e) {
                    // closed, or the client hung up
                }
            }
        });
        // Daemon, so a thread blocked in accept never keeps the JVM alive after the tests.
        thread.setDaemon(true);
        thread.start();
        base = "http://127.0.0.1:" + server.getLocalPort();
        // Each test starts with no saved cookie and online over Wi-Fi, whatever the previous test
        // left.
        NetworkConnection.resetCookie();
        NetworkState.networkState = NetworkState.ONLINE_WIFI;
    }

    private void answer(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        String[] request = readLine(in).split(" ");
        String cookie = null, type = null;
        int length = 0;
        // Headers run until the blank line; only the three the tests check are kept, matched
        // case-insensitively.
        for (String h; !(h = readLine(in)).isEmpty(); ) {
            // Splits at the first colon, so a value that holds colons stays whole.
            String name = h.substring(0, h.indexOf(':')), value = h.substring(h.indexOf(':') + 1).trim();
            if (name.equalsIgnoreCase("Cookie"))
                cookie = value;
            else if (name.equalsIgnoreCase("Content-Type"))
                type = value;
            else if (name.equalsIgnoreCase("Content-Length"))
                length = Integer.parseInt(value);
        }
        // Reads exactly Content-Length bytes; without that header length stays 0 and the body is
        // empty, as for a GET.
        String body = new String(in.readNBytes(length), EUC_KR);
        // Keeps only the path, so a query string does not change which reply queue answers.
        String path = URI.create(request[1]).getPath();
        requests.add(new String[] {request[0], path, cookie, type, body});
        Deque<Object[]> queue = replies.get(path);
        // Queued replies are used in order and the last one is only peeked, so it answers every
        // later request; a 500 then a 200 serve 500, 200, 200 and so on.
        Object[] reply = queue == null ? new Object[] {404, null, new byte[0]}
                : queue.size() > 1 ? queue.poll() : queue.peek();
        byte[] out = (byte[]) reply[2];
        // Connection: close and an exact Content-Length let the client read the whole body and see
        // the end.
        String head = "HTTP/1.1 " + reply[0] + " X\r\nContent-Length: " + out.length + "\r\nConnection: close\r\n"
                + (reply[1] != null ? "Set-Cookie: " + reply[1] + "\r\n" : "") + "\r\n";
        OutputStream os = socket.getOutputStream();
        os.write(head.getBytes(StandardCharsets.ISO_8859_1));
        os.write(out);
        os.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        // Reads one byte at a time so it never takes bytes past the line end and the body stays in
        // the stream; CR is dropped.
        for (int c; (c = in.read()) != -1 && c != '\n'; )
            if (c != '\r')
                line.append((char) c);
        return line.toString();
    }

    @After
    public void stopServer() throws IOException {
        // Releases the static manager so no group or pending download carries into the next test.
        DownloadManager.release();
        NetworkConnection.resetCookie();
        server.close();
    }

    private void reply(String path, int status, String setCookie, String body) {
        replies.computeIfAbsent(path, p -> new ArrayDeque<>()).add(new Object[] {status, setCookie, body.getBytes(EUC_KR)});
    }

    private int call(String path, PostParams params, boolean sendCookie) {
        // No charset and no callback; only the status code comes back.
        return NetworkConnection.processResponseFromServer(base + path, params, null, null, sendCookie);
    }

    private String lastCookie() {
        // The Cookie header of the latest request, null when none was sent.
        return requests.get(requests.size() - 1)[2];
    }

    @Test
    public void loginCookieIsKeptAndSentOnlyWhenAsked() {
        reply("/login.asp", 200, "ASPSESSION=abc; Path=/", "ok");
        reply("/list.asp", 200, null, "ok");
        reply("/broken.asp", 500, "ASPSESSION=bad; Path=/", "");

        // A 200 with Set-Cookie stores the cookie; the next call sends only its name=value part,
        // without the Path attribute.
        assertEquals(200, call("/login.asp", new PostParams(), true));
        assertEquals(200, call("/list.asp", null, true));
        assertEquals("ASPSESSION=abc", lastCookie());
        // With sendCookie false no Cookie header goes out, though the cookie stays saved.
        call("/list.asp", null, false);
        assertNull(lastCookie());

        // An error status saves no cookie, and a reply without one keeps the saved one.
        assertEquals(500, call("/broken.asp", null, true));
        call("/list.asp", null, true);
        assertEquals("ASPSESSION=abc", lastCookie());

        // A cookie is only recorded by a request that sends cookies.
        replies.remove("/login.asp");
        reply("/login.asp", 200, "ASPSESSION=other; Path=/", "ok");
        call("/login.asp", null, false);
        call("/list.asp", null, true);
        assertEquals("ASPSESSION=abc", lastCookie());
        // The same reply with sending on replaces the saved cookie.
        call("/login.asp", null, true);
        call("/list.asp", null, true);
        assertEquals("ASPSESSION=other", lastCookie());

        NetworkConnection.resetCookie();
        call("/list.asp", null, true);
        assertNull(lastCookie());
    }

    @Test
    public void postParamsAreTheFormBodyInTheServiceCharset() {
        reply("/search.asp", 200, null, "결과");
        PostParams params = new PostParams();
        params.add("id", "reader");
        // Ints, longs past the int range and booleans are written in their plain string form.
        params.add("page", 3);
        params.add("udno", 9000000000L);
        params.add("push", true);
        // A pair with an empty key is left out of the form.
        params.add(new NetworkConnection.KeyValuePair("", "dropped"));
        params.add("word", "신문 1면");
        params.add("q", "R&D 50%=+");
        // A repeated key is kept twice, in the order added.
        params.add("id", "again");
        // toString joins the pairs with & and escapes nothing; escaping is applied only to the
        // body that is sent.
        String form = "id=reader&page=3&udno=9000000000&push=true&word=신문 1면&q=R&D 50%=+&id=again";
        assertEquals(form, params.toString());

        final String[] read = new String[2];
        // The charset names the encoding of the body and Content-Type and is handed to the
        // callback, which decodes the reply with it.
        int status = NetworkConnection.processResponseFromServer(base + "/search.asp", params, "EUC-KR",
                new InputStreamProcess<Object>() {
                    @Override
                    public boolean process(InputStream in, String encoding) {
                        try {
                            read[0] = new String(in.readAllBytes(), encoding);
                        } catch (IOException e) {
                            throw new IllegalStateException(e);
                        }
                        read[1] = encoding;
                        return true;
                    }
                });
        assertEquals(200, status);
        // The body is URL-encoded in the service charset.
        assertArrayEquals(new String[] {"POST", "/search.asp", null, "application/x-www-form-urlencoded;charset=EUC-KR",
                "id=reader&page=3&udno=9000000000&push=true&word=%BD%C5%B9%AE+1%B8%E9&q=R%26D+50%25%3D%2B&id=again"},
                requests.get(0));
        assertArrayEquals(new String[] {"결과", "EUC-KR"}, read);

        // With no params the request is a GET with an empty body.
        call("/search.asp", null, false);
        assertEquals("GET", requests.get(1)[0]);
        assertEquals("", requests.get(1)[4]);
    }

    @Test
    public void errorsSkipTheCallbackAndReturnTheirCodes() throws IOException {
        InputStreamProcess<Object> mustNotRun = new InputStreamProcess<Object>() {
            @Override
            public boolean process(InputStream in, String encoding) {
                throw new AssertionError("callback ran");
            }
        };
        // The 404 is returned as the result and the callback never runs.
        assertEquals(404, NetworkConnection.processResponseFromServer(base + "/none.asp", null, null, mustNotRun));

        int closedPort;
        // Binding and then closing a socket leaves a port nothing listens on, so the connection is
        // refused.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = s.getLocalPort();
        }
        // A refused connection comes back as this code, not as an exception.
        assertEquals(54798, NetworkConnection.processResponseFromServer(
                "http://127.0.0.1:" + closedPort + "/x.asp", null, null, mustNotRun));

        // With networkState set to 54793 the call returns that same number, and the count still at
        // one shows no request reached the server.
        NetworkState.networkState = 54793;
        assertEquals(54793, call("/none.asp", null, false));
        assertEquals(1, requests.size());
        NetworkState.networkState = NetworkState.ONLINE_WIFI;

        // downloadFile saves the body under new directories, and saves nothing on an error.
        reply("/page.jpg", 200, null, "JPEGDATA");
        File saved = new File(tmp.getRoot(), "a/b/page.jpg");
        // The parent directories a/b do not exist yet; downloadFile creates them.
        assertTrue(NetworkConnection.downloadFile(base + "/page.jpg", saved.getPath()));
        assertEquals("JPEGDATA", new String(Files.readAllBytes(saved.toPath()), EUC_KR));
        File missing = new File(tmp.getRoot(), "c/none.jpg");
        // A 404 returns false and leaves no file at all, not even an empty one.
        assertFalse(NetworkConnection.downloadFile(base + "/none.jpg", missing.getPath()));
        assertFalse(missing.exists());
    }

    @Test
    public void uploadFileSendsTheFileAsAPartAfterTheFields() throws IOException {
        reply("/upload.asp", 200, null, "ok");
        File file = tmp.newFile("up.jpg");
        Files.write(file.toPath(), "FILE".getBytes(EUC_KR));
        PostParams params = new PostParams();
        params.add("id", "reader");
        assertTrue(NetworkConnection.uploadFile(base + "/upload.asp", params, "EUC-KR", file.getPath(), null, false));
        // The body opens with a CRLF before the first boundary, sends each field as a form-data
        // part, then the file part named file with its file name, and ends with the closing
        // boundary and a CRLF.
        assertEquals("\r\n--MultipartBoundaries\r\nContent-Disposition: form-data; name=\"id\"\r\n\r\nreader"
                + "\r\n--MultipartBoundaries\r\nContent-Disposition: form-data; name=\"file\"; filename=\"up.jpg\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\nFILE\r\n--MultipartBoundaries--\r\n", requests.get(0)[4]);
    }

    @Test
    public void cdnBuildsPageAndThumbnailUrls() {
        // A01.JPG comes back as A01.jpg and a bare name gets .jpg, with the date path between host
        // and name.
        assertEquals("http://papers.example/2024/0305/A01.jpg", NetworkConnection.cdn("/2024/0305/", "A01.JPG"));
        assertEquals("http://papers.example/p/a.jpg", NetworkConnection.cdn("/p/", "a"));
        // With a size the thumbnail handler URL is built, and the extension becomes _M plus the
        // size and .jpg: a.png at 200 gives a_M200.jpg.
        assertEquals("http://rmt.example/thumbnailHandler.ashx?aspxerrorpath=/p/a_M200.jpg",
                NetworkConnection.cdn("/p/", "a.png", 200));
    }

    // ---- DownloadManager ---------------------------------------------------------------------

    /** The group's handler: records {what, item} and retries a failed item once, as the viewers do. */
    private BlockingQueue<Object[]> groupEvents;

    private Handler groupHandler() {
        // Reports external storage as mounted with free space before any group exists.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // A fresh queue per handler, so events left over from an earlier handler never mix in.
        groupEvents = new LinkedBlockingQueue<>();
        HandlerThread thread = new HandlerThread("group");
        thread.start();
        // The handler has its own looper thread, so the test thread waiting on groupEvents does
        // not hold up delivery.
        return new Handler(thread.getLooper(), (Message msg) -> {
            DownloadManager.DownloadItem item = (DownloadManager.DownloadItem) msg.obj;
            // Retrying before recording means the retry is already queued when the test sees the
            // failure.
            if (msg.what == DownloadManager.DOWNLOAD_FAILED && !item.isRetried())
                item.retryDownload();
            groupEvents.add(new Object[] {msg.what, item});
            return true;
        });
    }

    /**
     * Waits for the group's next event, asking for a scan meanwhile (the group's resumeDownload, as
     * the viewers call on resume).
     */
    private Object[] nextEvent(DownloadManager.DownloadGroup nudge) throws InterruptedException {
        // Up to 100 waits of 100 ms, about ten seconds in all, calling resumeDownload between
        // waits so a skipped scan still runs.
        for (int i = 0; i < 100; i++) {
            Object[] event = groupEvents.poll(100, TimeUnit.MILLISECONDS);
            if (event != null)
                return event;
            nudge.resumeDownload();
        }
        throw new AssertionError("no download event");
    }

    private List<String> paths() {
        List<String> paths = new ArrayList<>();
        // Iterating a synchronizedList needs its lock, as the server thread may add to it
        // meanwhile.
        synchronized (requests) {
            for (String[] r : requests)
                paths.add(r[1]);
        }
        return paths;
    }

    @Test
    public void failedDownloadIsTriedAgainAndAFileOnDiskIsNotFetched() throws Exception {
        // The first request gets 500 and every later one 200.
        reply("/page.jpg", 500, null, "");
        reply("/page.jpg", 200, null, "PAGE");
        DownloadManager.DownloadGroup group = DownloadManager.newGroup(groupHandler());
        File target = new File(tmp.getRoot(), "pages/page.jpg");
        DownloadManager.DownloadItem item = group.addItem(base + "/page.jpg", target.getPath());

        Object[] first = nextEvent(group);
        assertEquals(DownloadManager.DOWNLOAD_FAILED, first[0]);
        assertTrue(first[1] == item);
        // The handler's retry gets the 200 and writes the file; the group then has nothing left
        // and stands at 100%.
        assertEquals(DownloadManager.DOWNLOAD_COMPLETE, nextEvent(group)[0]);
        assertTrue(item.isRetried());
        assertEquals("PAGE", new String(Files.readAllBytes(target.toPath()), EUC_KR));
        assertEquals(0, group.getDownloadCount());
        assertEquals(1f, group.getDownloadPercentage(), 0);

        File cached = tmp.newFile("cached.jpg");
        Files.write(cached.toPath(), new byte[] {1});
        // A target already on disk completes with no request, so only the two page.jpg requests
        // appear.
        group.addItem(base + "/cached.jpg", cached.getPath());
        assertEquals(DownloadManager.DOWNLOAD_COMPLETE, nextEvent(group)[0]);
        assertEquals(Arrays.asList("/page.jpg", "/page.jpg"), paths());
    }

    @Test
    public void itemsStartInOrderOfGroupPlusItemPriorityAndSuspendedGroupsWait() throws Exception {
        for (String p : new String[] {"/late.jpg", "/low.jpg", "/held.jpg"})
            reply(p, 200, null, "x");
        Handler handler = groupHandler();
        // Pausing first lets every item be queued before any starts, so priority alone decides the
        // order.
        DownloadManager.pauseAllDownloads();
        DownloadManager.DownloadGroup low = DownloadManager.newGroup(handler, DownloadManager.PRIORITY_LOW);
        DownloadManager.DownloadGroup held = DownloadManager.newGroup(handler, DownloadManager.PRIORITY_HIGH);
        // Suspended before its item is added, so that item waits despite the group's high
        // priority.
        held.suspendDownload();
        held.addItem(base + "/held.jpg", new File(tmp.getRoot(), "held.jpg").getPath());
        // A retried item sinks one step: -1 + -1 sorts after a fresh item in the same group.
        DownloadManager.DownloadItem late = low.addItem(base + "/late.jpg", new File(tmp.getRoot(), "late.jpg").getPath());
        late.retryDownload();
        low.addItem(base + "/low.jpg", new File(tmp.getRoot(), "low.jpg").getPath());
        // Gives any download time to start; none may reach the server while paused.
        Thread.sleep(200);
        assertTrue(requests.isEmpty());

        DownloadManager.resumeAllDownloads();
        nextEvent(low);
        nextEvent(low);
        // low.jpg, fresh, runs before late.jpg, retried, though late was added first.
        assertEquals(Arrays.asList("/low.jpg", "/late.jpg"), paths());
        // Finished items still count in the group's total.
        assertEquals(2, low.getTotalCount());

        held.resumeDownload();
        assertEquals(DownloadManager.DOWNLOAD_COMPLETE, nextEvent(held)[0]);
        assertEquals(Arrays.asList("/low.jpg", "/late.jpg", "/held.jpg"), paths());
    }

    @Test
    public void anItemThatFailsAtOnceWaitsForItsRetryOrTheNetwork() throws Exception {
        reply("/page.jpg", 200, null, "PAGE");
        DownloadManager.DownloadGroup group = DownloadManager.newGroup(groupHandler());
        // Offline before the item is added, so its first attempt fails at once.
        NetworkState.networkState = 54793;
        group.addItem(base + "/page.jpg", new File(tmp.getRoot(), "page.jpg").getPath());
        assertEquals(DownloadManager.DOWNLOAD_NETWORK_DISCONNECTED, nextEvent(group)[0]);
        // The handler retries only on DOWNLOAD_FAILED, so nothing more happens while offline.
        assertNull(groupEvents.poll(300, TimeUnit.MILLISECONDS));
        NetworkState.networkState = NetworkState.ONLINE_WIFI;
        // networkStateChanged restarts the waiting item once the state is online again.
        DownloadManager.networkStateChanged();
        assertEquals(DownloadManager.DOWNLOAD_COMPLETE, nextEvent(group)[0]);

        // No url: failed, retried once by the handler, failed again, then left alone.
        group.addItem(null, new File(tmp.getRoot(), "none.jpg").getPath());
        // A null url fails, the handler's one retry fails too, and isRetried then keeps a third
        // attempt from being asked for.
        assertEquals(DownloadManager.DOWNLOAD_FAILED, nextEvent(group)[0]);
        assertEquals(DownloadManager.DOWNLOAD_FAILED, nextEvent(group)[0]);
        assertNull(groupEvents.poll(300, TimeUnit.MILLISECONDS));
    }
}
