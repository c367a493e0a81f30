package mirevel.rpc.msgpack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.msgpack.rpc.error.RemoteError;

import mirevel.rpc.Client;

public class MsgPackServerTest {
    public interface Greeter {
        String hello(String name);

        String version();
    }

    public interface Shouter {
        String hello(String name);
    }

    public interface Failing {
        String fail(String message);
    }

    public static class SimpleGreeter implements Greeter {
        public String hello(String name) {
            return "hello " + name;
        }

        public String version() {
            return "1";
        }
    }

    private final List<MsgPackServer> servers = new ArrayList<>();
    /**
     * JUnit 4 builds a new instance for each test, so each test gets its own port, shared by every
     * server and client in it.
     */
    private final int port = freePort();

    public MsgPackServerTest() throws IOException {
    }

    @After
    public void closeServers() {
        // This also closes servers that the test has already closed through close(server, host).
        servers.forEach(MsgPackServer::close);
    }

    private static int freePort() throws IOException {
        // Binding port 0 lets the system pick an unused port, and the socket closes on return so a
        // server can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private MsgPackServer start(String host) throws IOException {
        MsgPackServer server = new MsgPackServer();
        // The server is recorded before listen, so it is still closed after the test if listen
        // throws.
        servers.add(server);
        server.setHost(host);
        server.setPort(port);
        server.serve(Greeter.class, new SimpleGreeter());
        server.listen();
        return server;
    }

    private Client connect() throws IOException {
        return new MsgPackClientFactory().createClient("127.0.0.1", port);
    }

    /**
     * Passes only if the call throws a RemoteError with exactly this message; any other exception
     * escapes and fails the test.
     */
    private static void assertRefused(String message, Runnable call) {
        try {
            call.run();
            fail("expected " + message);
        } catch (RemoteError e) {
            assertEquals(message, e.getMessage());
        }
    }

    /**
     * Returns true if a TCP connection opens, and closes the socket at once.
     */
    private boolean accepts(String host) {
        try (Socket socket = new Socket(host, port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Polls every 10 ms until connections are refused; the test's timeout bounds the wait.
     */
    private void close(MsgPackServer server, String host) throws InterruptedException {
        server.close();
        // The listening socket closes asynchronously.
        while (accepts(host)) {
            Thread.sleep(10);
        }
    }

    @Test
    public void servesAndCallsThroughProxy() throws IOException {
        start(null);
        Client client = connect();
        assertEquals("hello ann", client.proxy(Greeter.class).hello("ann"));
        client.close();
    }

    @Test
    public void routesEachNameToTheLastClassThatServesIt() throws IOException {
        MsgPackServer server = start(null);
        // Shouter also names hello, so hello calls now reach this lambda, while version still
        // reaches SimpleGreeter.
        server.serve(Shouter.class, name -> "HELLO " + name);
        Greeter greeter = connect().proxy(Greeter.class);
        assertEquals("HELLO bob", greeter.hello("bob"));
        assertEquals("1", greeter.version());
        assertTrue(server.hasClass(Greeter.class));
        assertFalse(server.hasClass(Failing.class));
    }

    @Test
    public void errorsReachTheCallerAndTheServiceGoesOn() throws IOException {
        MsgPackServer server = start(null);
        Client client = connect();
        Failing failing = client.proxy(Failing.class);
        // Failing is not served yet, so the remote side reports NoMethodError.
        assertRefused("RemoteError.NoMethodError", () -> failing.fail("unserved"));
        server.serve(Failing.class, message -> {
            if (message.isEmpty()) {
                // An Error with no message reaches the caller as its class name, as the second
                // check below expects.
                throw new Error();
            }
            throw new IllegalStateException(message);
        });
        assertRefused("broken on purpose", () -> failing.fail("broken on purpose"));
        assertRefused("java.lang.Error", () -> failing.fail(""));
        // The same client still gets answers after both failures.
        assertEquals("hello again", client.proxy(Greeter.class).hello("again"));
    }

    @Test(timeout = 10000)
    public void listensOnTheGivenHostOrOnAllWithout() throws Exception {
        MsgPackServer server = start("127.0.0.2");
        assertTrue(accepts("127.0.0.2"));
        assertFalse(accepts("127.0.0.1"));
        // The server must wait until the port is free before a new server binds it on all
        // addresses.
        close(server, "127.0.0.2");
        start(null);
        assertTrue(accepts("127.0.0.1"));
        assertTrue(accepts("127.0.0.2"));
    }

    @Test(timeout = 10000)
    public void initDropsServicesAndCloseFreesThePort() throws Exception {
        MsgPackServer server = start(null);
        // init drops the served classes, but the server keeps listening, so hello is now an
        // unknown method.
        server.init();
        Greeter greeter = connect().proxy(Greeter.class);
        assertRefused("RemoteError.NoMethodError", () -> greeter.hello("gone"));
        close(server, "127.0.0.1");
        start(null);
        assertEquals("hello back", connect().proxy(Greeter.class).hello("back"));
    }

    @Test
    public void clientCloseEndsItsConnection() throws Exception {
        // A plain listening socket takes the server's place so the test can watch the raw
        // connection.
        try (ServerSocket listener = new ServerSocket(port)) {
            listener.setSoTimeout(5000);
            Client client = connect();
            // The call opens the connection; no answer comes, so it waits aside.
            Thread call = new Thread(() -> client.proxy(Greeter.class).hello("x"));
            // A daemon thread keeps the blocked call from holding the JVM open.
            call.setDaemon(true);
            call.start();
            try (Socket accepted = listener.accept()) {
                accepted.setSoTimeout(5000);
                InputStream in = accepted.getInputStream();
                // Reading the first request byte proves the connection is open before the client
                // closes.
                in.read();
                client.close();
                // The loop ends only at end of stream, when the client's close ends the
                // connection; otherwise the 5000 ms timeout fails the test.
                while (in.read() != -1) {
                }
            }
        }
    }
}
