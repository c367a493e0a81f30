/*
 * Opens a client connection to an RPC server at a host and port.
 */
package mirevel.rpc;

import java.io.IOException;

public interface ClientFactory {
    Client createClient(String host, int port) throws IOException;
}
