/*
 * Plugin for a BungeeCord proxy that turns configured commands into a server sorter. Each command
 * has a target MOTD and an ordered list of backend servers, and running it sends the player to the
 * first server whose live status MOTD matches. onEnable writes the bundled config.yml if it is
 * absent, loads it, fills serverCommandList and blockedServers, and then registers one
 * BungeeCommand per command name. Those commands call attemptConnect, which pings servers off the
 * calling thread with PingClient and calls connectPlayer on the first match. The public fields are
 * state shared with BungeeCommand, so they are filled before any command is registered.
 */
package ca.melsatia.iwsorter;

import ca.melsatia.iwsorter.command.BungeeCommand;
import ca.melsatia.iwsorter.objects.Server;
import ca.melsatia.iwsorter.objects.ServerCommand;
import ca.melsatia.iwsorter.utils.PingClient;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class IWSorter extends Plugin implements Listener {

    Configuration configuration;
    /**
     * Keyed by command name; BungeeCommand reads it directly and matches keys by prefix.
     */
    public HashMap<String, ServerCommand> serverCommandList;
    public List<String> blockedServers;
    public String noMoreServers;

    @Override
    public void onEnable() {
        getLogger().info("IWSorter - Enabling...");
        getProxy().getPluginManager().registerListener(this, this);

        getLogger().info("IWSorter - Loading configuration...");
        // Runs before loading so that config.yml exists; it is copied from the plugin jar only
        // when absent, so edited files are kept.
        saveDefaultConfig();
        try {
            configuration = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(this.getDataFolder(), "config.yml"));
        } catch (IOException e) {
            getLogger().info("IWSorter - FATAL ERROR, configuration failed to load.");
        }

        serverCommandList = new HashMap<>();
        blockedServers = new ArrayList<>();
        loadConfiguration();
        getLogger().info("IWSorter - Enabled.");
    }

    private void saveDefaultConfig() {
        if (!this.getDataFolder().exists())
            this.getDataFolder().mkdir();


        File file = new File(this.getDataFolder(), "config.yml");
        if (!file.exists()) {
            try {
                file.createNewFile();

                try (InputStream is = getResourceAsStream("config.yml");
                     OutputStream os = new FileOutputStream(file)) {
                    ByteStreams.copy(is, os);
                }
            } catch (IOException e) {
                throw new RuntimeException("Unable to create configuration file", e);
            }
        }
    }

    private void loadConfiguration() {
        int toIterate = 1;
        // Reads commands.1, commands.2 and onward in order, stopping at the first index whose
        // command string is empty, so numbering must have no gaps.
        while (!configuration.getString("commands." + toIterate + ".command").equals("")) {
            List<String> toParse = configuration.getStringList("commands." + toIterate + ".servers");
            List<Server> toPass = new ArrayList<>();
            for (String s : toParse) {
                String[] split = s.split(";");
                // Each entry is name;host;port, so "a;b;25566" gives server a at host b, port
                // 25566; a missing part or a non-numeric port throws and aborts loading.
                toPass.add(new Server(split[0], split[1], Integer.valueOf(split[2])));
            }

            // If two command names are the same, only the later entry is kept.
            serverCommandList.put(configuration.getString("commands." + toIterate + ".command"), new ServerCommand(configuration.getString("commands." + toIterate + ".motd"), toPass));
            toIterate++;
        }

        blockedServers = configuration.getStringList("blocked-servers");
        // Colour codes written with & in the config become chat colour codes.
        noMoreServers = ChatColor.translateAlternateColorCodes('&', configuration.getString("messages.no-more-servers"));
        for (String s : serverCommandList.keySet()) {
            getProxy().getPluginManager().registerCommand(this, new BungeeCommand(s, this));
        }
    }

    public void attemptConnect(final ProxiedPlayer p, final ServerCommand s) {
        // A one-element array, so that the anonymous Runnable can set the flag.
        final boolean[] handled = {false};
        // Pinging blocks on sockets, so it runs on the scheduler's async pool and attemptConnect
        // returns at once.
        getProxy().getScheduler().runAsync(this, new Runnable() {
            public void run() {
                for (Server server : s.getServerList()) {
                    try {
                        String motd = PingClient.pingAndUpdate(server.getServerIP(), server.getServerPort());
                        // Comparison ignores case, and the first match wins, so config order sets
                        // the priority.
                        if (motd.equalsIgnoreCase(s.getMOTD())) {
                            connectPlayer(p, server.getServerName());
                            handled[0] = true;
                            break;
                        }
                    } catch (IOException | ParseException e) {
                        // A failed ping skips only this server, and the loop goes on to the next
                        // one.
                        getLogger().info("IWSorter - Ran into issue with " + server.getServerName());
                        e.printStackTrace();
                    }
                }

                // Reached when no server matched or every ping failed.
                if (!handled[0]) {
                    p.sendMessage(new TextComponent(noMoreServers));
                }
            }
        });
    }

    public void connectPlayer(ProxiedPlayer p, String targetServer) {
        // Does not reconnect if the player is already on the target server.
        if (p.getServer().getInfo().getName().equalsIgnoreCase(targetServer)) {
            return;
        }
        ServerInfo target = ProxyServer.getInstance().getServerInfo(targetServer);
        p.connect(target);
    }
}
