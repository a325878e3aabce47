/*
 * Holds a MOTD with server names as plain strings; IWSorter imports and uses the objects-package
 * class, which holds Server entries.
 */
package ca.melsatia.iwsorter;

import java.util.List;

public class ServerCommand {

    private String motd;
    private List<String> serverList;

    public ServerCommand(String motd, List<String> serverList) {
        this.motd = motd;
        this.serverList = serverList;
    }

    public String getMOTD() {
        return motd;
    }

    public List<String> getServerList() {
        return serverList;
    }
}
