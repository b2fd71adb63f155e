/*
 * Tests each FrameworkBroker operation against a local HTTP server that FrameworkServerStub starts
 * before every test and that is stopped after it, so no snaplets or auto-start settings carry from
 * one test to the next. The broker is built from that server's base URL, and every check goes
 * through the broker alone. Snaplets are ordinary JDK classes or the nested Runner, and their
 * state is read back by calling their methods through invoke. Framework errors are expected to
 * arrive as FrameworkException.
 */
package com.rentalin.ext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.net.URL;
import java.util.Properties;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FrameworkBrokerTest {

    /** A snaplet that records whether it runs. */
    public static class Runner {
        /**
         * Starts false, so a new Runner reports not running until start is called on it, directly
         * or through auto-start.
         */
        private boolean _running;
        public void start() { _running = true; }
        public void stop() { _running = false; }
        public boolean isRunning() { return _running; }
    }

    /**
     * ArrayList has a public no-argument constructor and public add, get and size methods, so it
     * can be created and called like a snaplet.
     */
    private static final String LIST = "java.util.ArrayList";

    private HttpServer _server;
    private String _base;
    private FrameworkBroker _broker;

    @BeforeEach
    void startFramework() throws Exception {
        // Port 0 lets the OS pick a free port, so tests never clash over a fixed one; the real
        // port is then read back from the bound address.
        _server = FrameworkServerStub.start(0);
        // The base ends in a slash; helpURLLiesUnderTheBase builds its expected URL by appending
        // directly to it.
        _base = "http://localhost:" + _server.getAddress().getPort() + "/";
        _broker = BrokerFactory.createBroker(new URL(_base));
    }

    @AfterEach
    void stopFramework() {
        // A delay of 0 stops the server at once, freeing its port before the next test starts a
        // new one.
        _server.stop(0);
    }

    @Test
    void createsSnapletsThreeWays() throws Exception {
        _broker.createSnaplet(LIST, "list");
        // invoke returns an Object, so this passes only if the result equals the boxed Integer 0.
        assertEquals(0, _broker.invoke("list", "size", null));

        // The one-element array selects the constructor that fits it, StringBuilder(String), so
        // the text starts as "abc".
        _broker.createSnaplet("java.lang.StringBuilder", new Object[] {"abc"}, "text");
        assertEquals("abc", _broker.invoke("text", "toString", null));

        Properties properties = new Properties();
        properties.setProperty("colour", "red");
        // The properties go to Properties(Properties defaults), so getProperty finds "red" through
        // the defaults of the new snaplet.
        _broker.createSnaplet("java.util.Properties", properties, "settings");
        assertEquals("red", _broker.invoke("settings", "getProperty", new Object[] {"colour"}));
    }

    @Test
    void invokeGivesTheMethodsResult() throws Exception {
        _broker.createSnaplet(LIST, "list");
        // ArrayList.add returns true, which shows that invoke hands back the method's own return
        // value.
        assertEquals(true, _broker.invoke("list", "add", new Object[] {"x"}));
        // The boxed index 0 has to select get(int), so the element added above comes back.
        assertEquals("x", _broker.invoke("list", "get", new Object[] {0}));
    }

    @Test
    void listsAndUnregistersSnaplets() throws Exception {
        // Before anything is created, a class lists as an empty array rather than null.
        assertArrayEquals(new String[0], _broker.getRegisteredSnaplets(LIST));
        _broker.createSnaplet(LIST, "a");
        _broker.createSnaplet(LIST, "b");
        // A snaplet of another class, so the next assertion checks that listing filters by class.
        _broker.createSnaplet("java.lang.StringBuilder", "text");
        // assertArrayEquals is order-sensitive, so the names must come back in creation order.
        assertArrayEquals(new String[] {"a", "b"}, _broker.getRegisteredSnaplets(LIST));

        _broker.unRegisterSnaplet("a");
        assertArrayEquals(new String[] {"b"}, _broker.getRegisteredSnaplets(LIST));
        // Once unregistered, the name is unknown, and any call on it must fail with
        // FrameworkException.
        assertThrows(FrameworkException.class, () -> _broker.invoke("a", "size", null));
    }

    @Test
    void startsStopsAndAutoStarts() throws Exception {
        // getName gives the binary name of the nested class, with a $, which is the form
        // Class.forName accepts.
        String runner = Runner.class.getName();
        _broker.createSnaplet(runner, "r1");
        // Creating a snaplet does not start it while auto-start is off for its class.
        assertEquals(false, _broker.invoke("r1", "isRunning", null));
        _broker.startSnaplet("r1");
        assertEquals(true, _broker.invoke("r1", "isRunning", null));
        _broker.stopSnaplet("r1");
        assertEquals(false, _broker.invoke("r1", "isRunning", null));

        // Auto-start is set per class name and applies at creation: r2 is running as soon as it
        // exists, while r3, created after auto-start is turned off, is not.
        _broker.enableAutoStart(runner, true);
        _broker.createSnaplet(runner, "r2");
        assertEquals(true, _broker.invoke("r2", "isRunning", null));
        _broker.enableAutoStart(runner, false);
        _broker.createSnaplet(runner, "r3");
        assertEquals(false, _broker.invoke("r3", "isRunning", null));
    }

    @Test
    void helpURLLiesUnderTheBase() throws Exception {
        _broker.createSnaplet(LIST, "list");
        // Expected layout: the base, then WebJavaExHelp_ followed by the snaplet's class name,
        // then a slash and the content name.
        String expected = _base + "WebJavaExHelp_java.util.ArrayList/index.html";
        assertEquals(expected, _broker.getSnapletHelpURLString("list", "index.html"));
        // A leading slash on the content name must give the same URL, with no doubled slash.
        assertEquals(expected, _broker.getSnapletHelpURLString("list", "/index.html"));
    }

    @Test
    void givesTheFrameworkVersion() throws Exception {
        // VERSION is package-private, visible here because both classes are in com.rentalin.ext.
        assertEquals(FrameworkServerStub.VERSION, _broker.getFrameworkVersion());
    }

    @Test
    void errorAnswerReachesTheCaller() {
        // An unknown class cannot be created, so the server's error answer must surface as a
        // FrameworkException.
        FrameworkException e = assertThrows(FrameworkException.class,
            () -> _broker.createSnaplet("no.such.Snaplet", "x"));
        // The message must start with "server error:" and carry the class name, so the server's
        // own error text is kept in it.
        assertTrue(e.getMessage().startsWith("server error:"), e.getMessage());
        assertTrue(e.getMessage().contains("no.such.Snaplet"), e.getMessage());
    }
}
