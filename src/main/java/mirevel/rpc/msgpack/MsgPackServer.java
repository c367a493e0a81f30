/*
 * Serves registered objects over msgpack-rpc, with this class acting as the server's own
 * dispatcher. Construction registers the instance with the underlying server and sets up the
 * reflection helper and the maps. serve collects one invoker per method name for a class and
 * points each of those names at that class's entry. Incoming requests are routed by method name
 * alone before the entry picks the invoker. Host and port should be set before listen, and a null
 * host listens on the port only.
 */
package mirevel.rpc.msgpack;

import com.google.common.collect.Maps;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Objects;

import org.msgpack.rpc.Request;
import org.msgpack.rpc.dispatcher.Dispatcher;
import org.msgpack.rpc.error.NoMethodError;
import org.msgpack.rpc.reflect.Invoker;
import org.msgpack.rpc.reflect.MethodSelector;
import org.msgpack.rpc.reflect.Reflect;

import mirevel.rpc.Server;

public class MsgPackServer implements Dispatcher, Server {

    private org.msgpack.rpc.Server server;
    private String host;
    private int port;
    private Reflect reflect;
    /**
     * Keyed by service class; hasClass is its only reader, since routing goes through
     * methodDispatchers.
     */
    private Map<Class, ServiceEntry> serviceEntries;
    // Maps each RPC method name to the service that handles it.
    private Map<String, Dispatcher> methodDispatchers;


    // Holds one served object together with the invokers for its RPC methods.
    private static class ServiceEntry implements Dispatcher {
        Class serviceClass;
        Object target;
        Map<String, Invoker> invokers = Maps.newHashMap();

        @Override
        public void dispatch(Request request) throws Exception {
            // Method names reaching here come from this entry's own invoker keys, so the null
            // branch is only hit if the entry is dispatched to directly.
            Invoker invoker = invokers.get(request.getMethodName());
            if (invoker == null) {
                throw new IOException(".CallError.NoMethodError");
            }
            invoker.invoke(target, request);
        }
    }

    public MsgPackServer() {
       this(new org.msgpack.rpc.Server());
    }

    public MsgPackServer(org.msgpack.rpc.Server server) {
        this.server = server;
        // init hands this object to the server as its dispatcher, so every incoming request lands
        // in dispatch below.
        init();
    }

    public void init() {
        server.serve(this);
        // Invokers are built with the event loop's MessagePack instance, so argument and result
        // conversion share it with the transport.
        reflect = new Reflect(server.getEventLoop().getMessagePack());
        // Concurrent maps let serve register services while the event loop reads them in dispatch.
        serviceEntries = Maps.newConcurrentMap();
        methodDispatchers = Maps.newConcurrentMap();
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    @Override
    public void setPort(int port) {
        this.port = port;
    }

    public int getPort() {
        return port;
    }

    @Override
    public void listen() throws IOException {
        if (host != null) {
            server.listen(host, port);
        } else {
            server.listen(port);
        }
    }

    @Override
    public <T> void serve(Class<T> serviceClass, T service) {
        ServiceEntry entry = new ServiceEntry();
        entry.serviceClass = serviceClass;
        entry.target = service;

        for (Method method : MethodSelector.selectRpcServerMethod(serviceClass)) {
            // Keyed by name only, so a later method with the same name replaces the earlier
            // invoker.
            entry.invokers.put(method.getName(), reflect.getInvoker(method));
        }
        serviceEntries.put(serviceClass, entry);

        // Names are shared across services: if two served classes both define ping, the one served
        // last handles it, while serviceEntries still lists both.
        for (String methodName : entry.invokers.keySet()) {
            methodDispatchers.put(methodName, entry);
        }
    }

    @Override
    public void close() {
        server.close();
    }

    public boolean hasClass(Class  serviceClass) {
        return serviceEntries.containsKey(serviceClass);
    }

    @Override
    public void dispatch(Request request) throws Exception {
        // An unknown name fails here with NoMethodError before any service code runs.
        Dispatcher dispatcher = methodDispatchers.get(request.getMethodName());
        if (dispatcher == null) {
            throw new NoMethodError(request.getMethodName());
        }

        try {
            dispatcher.dispatch(request);
        } catch (InvocationTargetException  e) {
            // A service method that throws reaches the caller as an error string, either the
            // cause's message or, when that is null, the cause's toString, e.g.
            // "java.lang.IllegalStateException"; other exceptions propagate out of dispatch.
            request.sendError(Objects.toString(e.getCause().getMessage(), e.getCause().toString()));
        }
    }
}
