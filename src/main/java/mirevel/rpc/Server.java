package mirevel.rpc;

import java.io.IOException;

/**
 * An RPC server that serves objects by the interface they implement.
 */
public interface Server {
    void setPort(int port);

    void listen() throws IOException;

    <T> void serve(Class<T> serviceClass, T service);

    void close();
}
