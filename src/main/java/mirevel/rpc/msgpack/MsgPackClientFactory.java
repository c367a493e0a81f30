/*
 * Builds a Client for a host and port by constructing a new msgpack-rpc client and wrapping it.
 */
package mirevel.rpc.msgpack;

import java.io.IOException;

import mirevel.rpc.Client;
import mirevel.rpc.ClientFactory;

public class MsgPackClientFactory implements ClientFactory {
    @Override
    public Client createClient(String host, int port) throws IOException {
        return new MsgPackClient(new org.msgpack.rpc.Client(host, port));
    }
}
