/*
 * Integration tests that run the packaged plug-in inside a child JVM started on StubProxy, type
 * console lines into it and assert on everything it printed. Each scenario uses the test's
 * temporary directory as the proxy's working directory. run copies the built jar into plugins/,
 * can write a config.yml, and builds the classpath from target/test-classes plus
 * target/classpath.txt, so the jar and that file must exist before these tests run. Game servers
 * that answer pings are started in this JVM on loopback ports with StubGameServer, and the child
 * proxy reaches them through localhost.
 */
package ca.melsatia.iwsorter;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.melsatia.iwsorter.stubs.StubGameServer;
import ca.melsatia.iwsorter.stubs.StubProxy;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the built jar in the stand-in proxy, started as the README starts it, and reads what it prints.
 */
class ProxyIT {

    /**
     * Each test gets its own directory, but the two run calls within one test share it, which the
     * first test relies on.
     */
    @TempDir
    Path dir;

    @Test
    void enableWritesTheBundledConfigOnceAndRegistersItsCommands() throws Exception {
        // No config file exists yet, so the plug-in must write its bundled config.yml byte for
        // byte and register its lobby command. The proxy itself reports an unknown command.
        String out = run(null, "lobby", "missing");
        Path config = dir.resolve("plugins/IWSorter/config.yml");
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/resources/config.yml")), Files.readAllBytes(config));
        assertFalse(out.contains("No such command: lobby"), out);
        assertTrue(out.contains("No such command: missing"), out);

        // Number 3 is missing, so the list ends before 4.
        String kept = "commands: {1: {command: alpha}, 2: {command: beta}, 4: {command: delta}}";
        // config.yml is now replaced before start, so the plug-in must leave it unchanged, and
        // lobby from the bundled file is no longer registered.
        out = run(kept, "alpha", "beta", "delta", "lobby");
        assertEquals(kept, new String(Files.readAllBytes(config), UTF_8));
        assertFalse(out.contains("No such command: alpha") || out.contains("No such command: beta"), out);
        assertTrue(out.contains("No such command: delta") && out.contains("No such command: lobby"), out);
    }

    @Test
    void playerGoesToTheFirstServerWithTheMotd() throws Exception {
        int other = StubGameServer.start(0, "Other");
        int lobby = StubGameServer.start(0, "LOBBY");
        // Binding port 0 and then closing the socket gives a port with no listener, which acts as
        // a server that refuses connections.
        int dead;
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            dead = socket.getLocalPort();
        }
        // "lobby" also runs "lobbyfull", whose one server has another MOTD.
        String out = run("{commands: {1: {command: lobby, motd: Lobby, servers: ['other;localhost;" + other
                + "', 'dead;localhost;" + dead + "', 'lobby1;localhost;" + lobby + "', 'lobby2;localhost;" + lobby
                + "']}, 2: {command: lobbyfull, motd: Lobby, servers: ['other;localhost;" + other + "']}},"
                + " blocked-servers: [limbo], messages: {no-more-servers: '&cNo more servers'}}",
                "join alice hub", "alice: lobby", "join bob limbo", "bob: lobby", "join carol lobby1", "carol: lobby");
        // The search runs in list order: other answers Other, dead fails and is logged, and lobby1
        // answers LOBBY, which is accepted for motd Lobby. Because the search stops there, lobby2
        // never appears.
        assertTrue(out.contains("Ran into issue with dead"), out);
        assertTrue(out.contains("alice connected to lobby1") && !out.contains("lobby2"), out);
        // The &c colour code in the config arrives as the § code in the printed legacy text.
        assertTrue(out.contains("To alice: §f§cNo more servers"), out);
        // bob stands on limbo, a blocked server, so his command prints nothing for him. carol is
        // already on lobby1, so she is not moved but is sent a message.
        assertFalse(out.contains("To bob") || out.contains("carol connected"), out);
        assertTrue(out.contains("To carol"), out);
    }

    @Test
    void consoleSendsTheNamedPlayer() throws Exception {
        int lobby = StubGameServer.start(0, "Lobby");
        String out = run("commands: {1: {command: lobby, motd: Lobby, servers: ['lobby1;localhost;" + lobby + "']}}",
                "join alice hub", "lobby alice", "lobby nobody");
        // Splitting on the phrase gives one piece more than its occurrences, so a count of 2 below
        // means the phrase was printed exactly once.
        assertTrue(out.contains("alice connected to lobby1"), out);
        // Once for alice, not for the unknown name.
        assertEquals(2, out.split("Connecting player").length, out);
    }

    /**
     * Starts the proxy with the jar in plugins/ and the given config.yml (none where null), types
     * the lines and returns all that it printed once the input has ended.
     */
    private String run(String config, String... lines) throws Exception {
        Path plugins = Files.createDirectories(dir.resolve("plugins"));
        // Every matching jar is copied under one fixed name, which replaces the copy left by an
        // earlier run in the same test.
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(Paths.get("target"), "IWSorter-*.jar")) {
            for (Path jar : jars) {
                Files.copy(jar, plugins.resolve("IWSorter.jar"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // The file is written before the proxy starts, so the plug-in already finds it when it is
        // enabled.
        if (config != null) {
            Files.createDirectories(plugins.resolve("IWSorter"));
            Files.write(plugins.resolve("IWSorter/config.yml"), config.getBytes(UTF_8));
        }
        // Test classes come first so that StubProxy loads from them. target/classpath.txt must
        // hold the dependency classpath, joined with File.pathSeparator.
        String classpath = Paths.get("target/test-classes").toAbsolutePath() + File.pathSeparator
                + new String(Files.readAllBytes(Paths.get("target/classpath.txt")), UTF_8);
        File out = dir.resolve("out.txt").toFile();
        // stderr is merged into out.txt, so lines from java.util.logging, whose console handler
        // writes to stderr, are in the returned text as well.
        Process proxy = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=UTF-8",
                "-cp", classpath, StubProxy.class.getName()).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(out).start();
        // Closing stdin ends the proxy's read loop, after which it waits for its async tasks and
        // exits. Without the close, waitFor would never return.
        try (OutputStream in = proxy.getOutputStream()) {
            in.write(String.join("\n", lines).getBytes(UTF_8));
        }
        proxy.waitFor();
        return new String(Files.readAllBytes(out.toPath()), UTF_8);
    }
}
