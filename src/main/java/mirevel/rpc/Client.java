package mirevel.rpc;

import java.io.IOException;

/**
 * A connection to an RPC server that hands out typed proxies for its services.
 */
public interface Client {
    void close() throws IOException;

    <T> T proxy(Class<T> c);
}
