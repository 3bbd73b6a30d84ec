/*
 * Keeps a list of ClientInfo entries shared with its owner, applies an add or delete request to
 * it, then pushes the whole list over UDP to every client still in it. openTo guards the work with
 * a boolean flag: a caller that finds the flag set sleeps until the running call clears it in
 * finally. After each change, every listed client gets a Clean&all& command followed by one
 * ClientTable datagram per entry, its own entry included.
 */
package javaserver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Vector;

class OPClientList {

    /**
     * Holds ClientInfo objects; every read casts back to ClientInfo.
     */
    public Vector userList = null;
    //下面这个变量是用来进行用户链表列表添加或是删除的时候锁死进程用的
    private boolean isLock = false;

    /**
     * Keeps the caller's Vector itself, so entries added or removed here show up in the owner's
     * reference too.
     */
    public OPClientList(Vector userList) {
        this.userList = userList;
    }

    /**
     * Type must be addNew or Delete to change the list; any other value leaves the list as is but
     * still triggers the broadcast.
     */
    public void openTo(String Type, ClientInfo user) {
        // 初级控制  当当前的属性为锁死的时候，当前的行为怎么办！等！
        if (isLock == false) {
            isLock = true;
        } else {
            // Polls once a second until the call holding the flag clears it.
            while (isLock == true) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
        try {

            if (Type.equals("addNew") == true) {
                userList.add(user);
                System.out.println("添加一个用户");
            }
            // Delete uses one key from the request, tested in this order: name, then IP, then an
            // ID above zero; entries matching that key are removed at their index.
            if (Type.equals("Delete") == true) {
                // 添加删除代码
                // 如果用户名不是空字符串，按用户名删除

                if (!(user.userName == "")) {
                    for (int i = 0; i < userList.size(); i++) {
                        ClientInfo NowUser = (ClientInfo) userList.get(i);
                        if (NowUser.userName.equals(user.userName)) // 字符串的比较为equals
                        {
                            userList.remove(i);
                            System.out.println("一号位置删除" + i + "号元素");
                        }
                    }
                } // 添加ip删除代码
                else if (!(user.ip == "")) {
                    for (int i = 0; i < userList.size(); i++) {
                        ClientInfo NowUser = (ClientInfo) userList.get(i);
                        if (NowUser.ip.equals(user.ip)) {
                            userList.remove(i);
                            System.out.println("二号位置删除" + i + "号元素");
                        }
                    }
                } // id 用户删除代码
                else if (user.ID > 0) {
                    for (int i = 0; i < userList.size(); i++) {
                        ClientInfo NowUser = (ClientInfo) userList.get(i);
                        if (NowUser.ID == user.ID) {
                            userList.remove(i);
                            System.out.println("三号位置删除" + i + "号元素");
                        }
                    }
                }
                System.out.println(this.userList.size());
            }
            // 添加或是删除之后都向客户端分发信息
            for (int i = 0; i < userList.size(); i++) {
                //读取列表中的值
                ClientInfo tUser = (ClientInfo) userList.get(i);
                String strMsg = "";
                String strCmd;
                // 命令行
                // 向客户端分发清空本地缓冲
                strCmd = "Clean&all&";
                try {
                    // 本地分别向客户发送数据
                    DatagramPacket data = new DatagramPacket(strCmd.getBytes(), strCmd.length(), InetAddress.getByName(tUser.ip), tUser.port);
                    // A new socket for each datagram sends from a system-chosen local port and is
                    // closed right after.
                    DatagramSocket Sock = new DatagramSocket();
                    Sock.send(data);
                    Sock.close();
                    System.out.print("清空命令给" + tUser.ip + "" + tUser.port);
                } catch (UnknownHostException ex) {
                    ex.printStackTrace();
                } catch (SocketException ex) {
                    ex.printStackTrace();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                // 客户端分发完毕


                // 开始向各个客户端分发用户链表列表
                ClientInfo pUser;
                // For n clients this sends n clean commands and n×n table rows; with 3 clients
                // that is 3 + 9 = 12 datagrams.
                for (int k = 0; k < userList.size(); k++) {
                    pUser = (ClientInfo) userList.get(k);
                    // Fields go in the order ip, port, userName, Stat, type, Level, ID, each
                    // followed by &.
                    strMsg = "ClientTable&" + pUser.ip + "&" + pUser.port + "&" + pUser.userName + "&" + pUser.Stat + "&" + pUser.type + "&" + pUser.Level + "&" + pUser.ID + "&";
                    try {
                        // Length is taken from the encoded bytes, which can exceed the character
                        // count when a user name holds non-ASCII characters.
                        DatagramPacket data = new DatagramPacket(strMsg.getBytes(), strMsg.getBytes().length, InetAddress.getByName(tUser.ip), tUser.port);
                        DatagramSocket Sock = new DatagramSocket();
                        Sock.send(data);
                        Sock.close();
                        System.out.println(strMsg + "信息发送到了" + tUser.ip);
                    } catch (UnknownHostException ex) {
                        ex.printStackTrace();
                    } catch (SocketException ex) {
                        ex.printStackTrace();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        catch (Exception e) {
        } finally {
            // Clearing the flag in finally keeps a failure inside the try from leaving later
            // callers sleeping.
            isLock = false;
        }
        isLock = false;
    }
}
