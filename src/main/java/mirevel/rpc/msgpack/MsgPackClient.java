/*
 * Adapts a msgpack-rpc client to the project's Client interface by passing close and proxy calls
 * straight to the wrapped client.
 */
package mirevel.rpc.msgpack;

import java.io.IOException;

import mirevel.rpc.Client;

public final class MsgPackClient implements Client {
    private final org.msgpack.rpc.Client client;

    public MsgPackClient(org.msgpack.rpc.Client client) {
        this.client = client;
    }

    @Override
    public void close() throws IOException {
        client.close();
    }

    @Override
    public <T> T proxy(Class<T> c) {
        return client.proxy(c);
    }
}
