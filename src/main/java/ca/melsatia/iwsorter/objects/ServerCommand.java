/*
 * Holds one configured command's target MOTD and its servers in config order, which attemptConnect
 * tries from first to last.
 */
package ca.melsatia.iwsorter.objects;

import java.util.List;

public class ServerCommand {

    private String motd;
    private List<Server> serverList;

    public ServerCommand(String motd, List<Server> serverList) {
        this.motd = motd;
        this.serverList = serverList;
    }

    public String getMOTD() {
        return motd;
    }

    public List<Server> getServerList() {
        return serverList;
    }
}
