/*
 * Holds one client's name, IP, UDP port, type, level, ID and status; the constructor takes Level
 * before port, unlike the field order.
 */
package javaserver;

public class ClientInfo {

    public String userName;
    public String ip;
    public int port;
    public int type;
    public int Level;
    public int ID;
    public int Stat;

    public ClientInfo(String userName, String ip, int Level, int port, int Type, int ID, int Stat) {
        this.userName = userName;
        this.Level = Level;
        this.ip = ip;
        this.port = port;
        this.ID = ID;
        this.type = Type;
        this.Stat = Stat;
    }
}
