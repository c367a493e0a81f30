package mirevel.rpc.msgpack;

import org.msgpack.rpc.loop.EventLoop;

import mirevel.rpc.Client;

/**
 * Serves a calculator on a port of this machine and calls it with two numbers: Example port a b
 */
public class Example {
    public interface Calculator {
        int add(int a, int b);
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        int a = Integer.parseInt(args[1]);
        int b = Integer.parseInt(args[2]);

        MsgPackServer server = new MsgPackServer();
        server.setPort(port);
        server.serve(Calculator.class, (x, y) -> x + y);
        server.listen();

        Client client = new MsgPackClientFactory().createClient("127.0.0.1", port);
        try {
            System.out.println(a + " + " + b + " = " + client.proxy(Calculator.class).add(a, b));
        } finally {
            client.close();
            server.close();
            // Both run on the default event loop, whose threads would keep the JVM alive.
            EventLoop.defaultEventLoop().shutdown();
        }
    }
}
