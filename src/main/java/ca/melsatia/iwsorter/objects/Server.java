/*
 * A plain value holder: the constructor stores the name, host and port without checking them (null
 * or any port number is accepted), and the class offers getters but no setters.
 */
package ca.melsatia.iwsorter.objects;

/**
 * One backend server of a command group: its name on the proxy and the address it is pinged at.
 */
public class Server {

    private String serverName;
    private String serverIP;
    private int serverPort;

    public Server(String serverName, String serverIP, int serverPort) {
        this.serverName = serverName;
        this.serverIP = serverIP;
        this.serverPort = serverPort;
    }

    public String getServerName() {
        return serverName;
    }

    public String getServerIP() {
        return serverIP;
    }

    public int getServerPort() {
        return serverPort;
    }
}
