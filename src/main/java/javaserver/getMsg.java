/*
 * Receives chat messages on its own UDP socket and stores each sendMsgTo datagram as a row in the
 * msg table, through the shared DBConnect instance. run binds the socket, then loops forever; only
 * a failed bind ends the thread. Malformed messages are logged and skipped.
 */
package javaserver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class getMsg extends Thread {

    String ip;
    int port;

    public getMsg(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    @Override
    public void run() {

        byte[] bytes = null;
        System.out.println("\r\n******************************");
        System.out.println("\r\n*  李华视频会议服务器消息系统   *");
        System.out.println("\r\n*  IP:" + ip + "            *");
        System.out.println("\r\n*  PORT:" + port + "          *");
        System.out.println("\r\n******************************\r\n");
        DatagramPacket pack = null;
        DatagramSocket sock = null;
        try {
            // Binds to the given address and port; if that fails the thread returns, while the
            // main command server keeps running.
            sock = new DatagramSocket(port, InetAddress.getByName(ip));
        } catch (SocketException ex) {
            ex.printStackTrace();
            return;
        } catch (UnknownHostException ex) {
            ex.printStackTrace();
            return;
        }
        DBConnect db = DBConnect.getInstance();
        for (;;) {
            try {
                // A fresh zeroed 512-byte buffer is used on each pass; longer datagrams are cut at
                // 512 bytes.
                bytes = new byte[512];
                pack = new DatagramPacket(bytes, 512);
                sock.receive(pack);
                //客户端发送相应的消息过来
                System.out.println(new String(pack.getData()));
                // 格式：sendMsgTo&用户ID&接收用户&是否公开&内容&
                if (new String(pack.getData()).startsWith("sendMsgTo")) {
                    String Cmd = new String(pack.getData());
                    // getData covers the whole buffer, so the trailing zero bytes land in an extra
                    // last field: sendMsgTo&7&bob&1&hi& splits into sendMsgTo, 7, bob, 1, hi and
                    // the zero-filled tail.
                    String[] Cmds = Cmd.split("\\&");

                    int UserID = Integer.parseInt(Cmds[1]);
                    String content = Cmds[4];
                    // The sender's address comes from the packet, not from the message text.
                    String IP = pack.getAddress().getHostAddress();
                    String toUser = Cmds[2];
                    int isPub = Integer.parseInt(Cmds[3]);
                    // The two text fields pass through jServer.escapeSql; the ID and the public
                    // flag are already parsed ints and go in unquoted.
                    String Sql = "insert into msg(ip,port,userID,toUSer,isPub,msgContent) values('" + IP + "'," + pack.getPort() + "," + UserID + ",'" + jServer.escapeSql(toUser) + "'," + isPub + ",'" + jServer.escapeSql(content) + "')";
                    db.execute(Sql);
                }

            } catch (IOException ex) {
                ex.printStackTrace();
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException ex) {
                // 格式不对的消息不保存，消息服务继续运行
                ex.printStackTrace();
            }
        }
    }
}
