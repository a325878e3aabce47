/*
 * Proxy command, registered once per configured command name, that hands a player to
 * IWSorter.attemptConnect. A player who runs it is sorted directly. Any other sender, such as the
 * console, must give exactly one player name as its argument. Players currently on a server listed
 * in blockedServers are ignored.
 */
package ca.melsatia.iwsorter.command;

import ca.melsatia.iwsorter.IWSorter;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class BungeeCommand extends Command {

    private String commandName;
    private IWSorter iwSorter;

    public BungeeCommand(String commandName, IWSorter iwSorter) {
        super(commandName);
        this.commandName = commandName;
        this.iwSorter = iwSorter;
    }

    public void execute(CommandSender commandSender, String[] args) {
        if(commandSender instanceof ProxiedPlayer){
            ProxiedPlayer p = (ProxiedPlayer) commandSender;
            // Server names are lowercased before the lookup, so blocked-servers entries match only
            // when written in lowercase.
            if(iwSorter.blockedServers.contains(p.getServer().getInfo().getName().toLowerCase())){
                return;
            }
            for (String s : iwSorter.serverCommandList.keySet()) {
                // Prefix match: running "play" also triggers a configured "playtwo", so one call
                // can start several connect attempts.
                if (s.toLowerCase().startsWith(commandName.toLowerCase())) {
                    iwSorter.attemptConnect(p, iwSorter.serverCommandList.get(s));
                }
            }
        } else if(args.length == 1){
            ProxiedPlayer p = iwSorter.getProxy().getPlayer(args[0]);
            if (p == null) {
                return;
            }
            if(iwSorter.blockedServers.contains(p.getServer().getInfo().getName().toLowerCase())){
                return;
            }
            for (String s : iwSorter.serverCommandList.keySet()) {
                if (s.toLowerCase().startsWith(commandName.toLowerCase())) {
                    iwSorter.attemptConnect(p, iwSorter.serverCommandList.get(s));
                    iwSorter.getLogger().info("IWSorter - Connecting player...");
                }
            }
        }
    }
}
