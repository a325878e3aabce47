/*
 * main enables every plug-in found in plugins/ and then reads stdin. "join NAME SERVER" adds a
 * player, a line starting "NAME:" runs as that player, and any other line runs as the console.
 * What they are sent is printed to stdout.
 */
package ca.melsatia.iwsorter.stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

/**
 * Stand-in for BungeeCord's proxy, which no registry serves: it loads plugins/ with the API's own
 * PluginManager and takes commands from standard input, as the README says. Every server name
 * exists; members that the plug-in does not use throw UnsupportedOperationException.
 */
public class StubProxy extends ProxyServer {

    private final Logger logger = Logger.getLogger("Proxy");
    private final Map<String, ProxiedPlayer> players = new ConcurrentHashMap<>();
    private final ExecutorService async = Executors.newCachedThreadPool();
    private final CommandSender console = standIn(CommandSender.class, (p, m, a) -> answer("CONSOLE", m, a));
    private final TaskScheduler scheduler = standIn(TaskScheduler.class, (p, m, a) -> {
        if (!m.getName().equals("runAsync")) {
            return refuse();
        }
        // runAsync submits the task and returns null, whereas BungeeCord returns a ScheduledTask
        // for it.
        async.submit((Runnable) a[1]);
        return null;
    });
    /**
     * isLogCommands is always false here, whereas BungeeCord takes it from its config.
     */
    private final ProxyConfig config = standIn(ProxyConfig.class, (p, m, a) -> m.getName().equals("isLogCommands") ? false : refuse());
    private PluginManager pluginManager;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s: %5$s%6$s%n");
        StubProxy proxy = new StubProxy();
        ProxyServer.setInstance(proxy);
        proxy.pluginManager = new PluginManager(proxy);
        proxy.pluginManager.detectPlugins(proxy.getPluginsFolder());
        proxy.pluginManager.loadPlugins();
        proxy.pluginManager.enablePlugins();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split(" +");
            if (words[0].equals("join") && words.length == 3) {
                proxy.players.put(words[1], proxy.player(words[1], words[2]));
                continue;
            }
            CommandSender sender = proxy.console;
            if (words[0].endsWith(":")) {
                sender = proxy.getPlayer(words[0].substring(0, words[0].length() - 1));
                line = line.substring(line.indexOf(':') + 1);
            }
            if (sender == null) {
                System.out.println("No such player: " + words[0]);
            } else if (!proxy.pluginManager.dispatchCommand(sender, line.trim())) {
                System.out.println("No such command: " + line.trim());
            }
        }
        proxy.async.shutdown();
        proxy.async.awaitTermination(1, TimeUnit.MINUTES);
    }

    /**
     * A player standing on a server, who moves on connect.
     */
    private ProxiedPlayer player(String name, String serverName) {
        ServerInfo[] on = {getServerInfo(serverName)};
        Server connection = standIn(Server.class, (p, m, a) -> m.getName().equals("getInfo") ? on[0] : refuse());
        return standIn(ProxiedPlayer.class, (p, m, a) -> {
            if (m.getName().equals("getServer")) {
                return connection;
            } else if (m.getName().equals("connect") && a.length == 1) {
                // connect switches the server at once and always succeeds, whereas BungeeCord
                // connects asynchronously and the connection can fail.
                on[0] = (ServerInfo) a[0];
                System.out.println(name + " connected to " + on[0].getName());
                return null;
            }
            return answer(name, m, a);
        });
    }

    /**
     * What a player and the console both answer: their name, and the messages sent to them, which
     * are printed in legacy form.
     */
    private static Object answer(String name, Method m, Object[] a) {
        if (m.getName().equals("getName")) {
            return name;
        } else if (!m.getName().equals("sendMessage") || a.length != 1) {
            return refuse();
        }
        Object text = a[0] instanceof BaseComponent ? ((BaseComponent) a[0]).toLegacyText()
                : a[0] instanceof BaseComponent[] ? BaseComponent.toLegacyText((BaseComponent[]) a[0]) : a[0];
        System.out.println("To " + name + ": " + text);
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T> T standIn(Class<T> type, InvocationHandler handler) {
        return (T) java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
    }

    private static <T> T refuse() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        return players.get(name);
    }

    @Override
    public ServerInfo getServerInfo(String name) {
        // BungeeCord returns null for a name that is not among its configured servers.
        return standIn(ServerInfo.class, (p, m, a) -> m.getName().equals("getName") ? name : refuse());
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public CommandSender getConsole() {
        return console;
    }

    @Override
    public File getPluginsFolder() {
        return new File("plugins");
    }

    @Override
    public TaskScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Collection<String> getDisabledCommands() {
        // BungeeCord returns the disabled commands listed in its config; here the list is always
        // empty.
        return Collections.emptyList();
    }

    @Override
    public ProxyConfig getConfig() {
        return config;
    }

    // Not used by the plug-in.
    public String getName() { return refuse(); }
    public String getVersion() { return refuse(); }
    public String getTranslation(String name, Object... args) { return refuse(); }
    public Collection<ProxiedPlayer> getPlayers() { return refuse(); }
    public ProxiedPlayer getPlayer(UUID uuid) { return refuse(); }
    public Map<String, ServerInfo> getServers() { return refuse(); }
    public ConfigurationAdapter getConfigurationAdapter() { return refuse(); }
    public void setConfigurationAdapter(ConfigurationAdapter adapter) { refuse(); }
    public ReconnectHandler getReconnectHandler() { return refuse(); }
    public void setReconnectHandler(ReconnectHandler handler) { refuse(); }
    public void stop() { refuse(); }
    public void stop(String reason) { refuse(); }
    public void registerChannel(String channel) { refuse(); }
    public void unregisterChannel(String channel) { refuse(); }
    public Collection<String> getChannels() { return refuse(); }
    public String getGameVersion() { return refuse(); }
    public int getProtocolVersion() { return refuse(); }
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { return refuse(); }
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { return refuse(); }
    public int getOnlineCount() { return refuse(); }
    public void broadcast(String message) { refuse(); }
    public void broadcast(BaseComponent... message) { refuse(); }
    public void broadcast(BaseComponent message) { refuse(); }
    public Collection<ProxiedPlayer> matchPlayer(String partialName) { return refuse(); }
    public Title createTitle() { return refuse(); }
    public Unsafe unsafe() { return refuse(); }
}
