/* A stand-in for the snaplet framework server, which can't be had here.
   It answers the commands that FrameworkBrokerProxy posts to /JavaEx and keeps
   the live snaplets in memory. It belongs to the test build, not the library. */
package com.rentalin.ext;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import org.apache.commons.lang3.reflect.ConstructorUtils;
import org.apache.commons.lang3.reflect.MethodUtils;

public class FrameworkServerStub {

    static final String VERSION = "snaplet framework stand-in 1.0";

    /*=============
      Start
      =============*/
    /** Starts the stand-in on localhost at the port given as the argument. */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("listening on http://localhost:" + server.getAddress().getPort() + "/");
    }


    /** Starts a stand-in on localhost; port 0 takes a free port. */
    static HttpServer start(int port) throws IOException {
        FrameworkServerStub stub = new FrameworkServerStub();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/" + TunnelCommands.TunnelReq, exchange -> {
            byte[] reply = stub.answer(exchange.getRequestBody());
            exchange.getResponseHeaders().set("Content-Type", TunnelCommands.TunnelRes);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        return server;
    }


    /*=============
      Commands
      =============*/
    private byte[] answer(InputStream body) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            ObjectOutputStream out = new ObjectOutputStream(buffer);
            out.write(TunnelCommands.OK);
            this.perform(new ObjectInputStream(body), out);
            out.close();
        } catch (Exception e) {
            Throwable cause = (e instanceof InvocationTargetException) ? e.getCause() : e;
            buffer.reset();
            ObjectOutputStream out = new ObjectOutputStream(buffer);
            out.write(TunnelCommands.ERR);
            out.writeUTF(String.valueOf(cause));
            out.close();
        }
        return buffer.toByteArray();
    }


    private void perform(ObjectInputStream in, ObjectOutputStream out) throws Exception {
        int command = in.read();
        switch (command) {
            case TunnelCommands.createSnaplet1 -> {
                Class<?> cls = Class.forName(in.readUTF());
                this.register(ConstructorUtils.invokeConstructor(cls), in.readUTF());
            }
            case TunnelCommands.createSnaplet2 -> {
                Class<?> cls = Class.forName(in.readUTF());
                Object[] args = (Object[]) in.readObject();
                this.register(ConstructorUtils.invokeConstructor(cls, args), in.readUTF());
            }
            case TunnelCommands.createSnaplet3 -> {
                Class<?> cls = Class.forName(in.readUTF());
                Object[] args = {in.readObject()};
                Object snaplet = ConstructorUtils.invokeConstructor(cls, args, new Class<?>[] {Properties.class});
                this.register(snaplet, in.readUTF());
            }
            case TunnelCommands.unRegisterSnaplet -> {
                String name = in.readUTF();
                this.call(this.snaplet(name), "stop");
                _snaplets.remove(name);
            }
            case TunnelCommands.getRegisteredSnaplets -> {
                String className = in.readUTF();
                out.writeObject(_snaplets.entrySet().stream()
                    .filter(e -> e.getValue().getClass().getName().equals(className))
                    .map(Map.Entry::getKey).toArray(String[]::new));
            }
            case TunnelCommands.enableAutoStart -> {
                String className = in.readUTF();
                if (in.readBoolean()) {
                    _autoStart.add(className);
                } else {
                    _autoStart.remove(className);
                }
            }
            case TunnelCommands.startSnaplet -> this.call(this.snaplet(in.readUTF()), "start");
            case TunnelCommands.stopSnaplet -> this.call(this.snaplet(in.readUTF()), "stop");
            case TunnelCommands.invoke -> {
                Object snaplet = this.snaplet(in.readUTF());
                String method = in.readUTF();
                out.writeObject(MethodUtils.invokeMethod(snaplet, method, (Object[]) in.readObject()));
            }
            case TunnelCommands.getSnapletHelpURLString ->
                out.writeObject(TunnelCommands.TunnelHelp + this.snaplet(in.readUTF()).getClass().getName());
            case TunnelCommands.getFrameworkVersion -> out.writeObject(VERSION);
            default -> throw new IllegalArgumentException("unknown command " + command);
        }
    }


    private void register(Object snaplet, String instanceName) throws Exception {
        _snaplets.put(instanceName, snaplet);
        if (_autoStart.contains(snaplet.getClass().getName())) {
            this.call(snaplet, "start");
        }
    }


    private Object snaplet(String instanceName) {
        Object snaplet = _snaplets.get(instanceName);
        if (snaplet == null) {
            throw new IllegalArgumentException("no snaplet named " + instanceName);
        }
        return snaplet;
    }


    /** Calls the snaplet's public no-argument method of that name where it has one. */
    private void call(Object snaplet, String methodName) throws Exception {
        Method method = MethodUtils.getAccessibleMethod(snaplet.getClass(), methodName);
        if (method != null) {
            method.invoke(snaplet);
        }
    }


    /* ======================
      Members
      ======================*/
    private final Map<String, Object> _snaplets = new LinkedHashMap<>();
    private final Set<String> _autoStart = new HashSet<>();
}
