/*
 * Reads the server address and port from config/config.dat and binds a UDP socket to them. The
 * file holds '&'-separated fields: init takes an IP: or ip: field as the address and a port: or
 * PORT: field as the port, which defaults to 2000. It then opens the DatagramSocket, which
 * getSocket hands out, running init again if the socket was not made.
 */
package ytp.javaserver.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class dataSer {//该类获取本地磁盘设置信息

    private DatagramSocket dataSocket = null;
    private int intPort = 2000;               //端口
    private int intPortList = 2002;           //客户列表端口
    private String IP = null;               //地址
    /**
     *构造方法获取服务器的IP，和端口信息
     */
    public dataSer() {//构造方法获取地址信息
        // init returns false only when the file does not exist, and in that case it runs once
        // more.
        if (!init()) {
            init();
        }

    }
    /*
     *获取IP地址函数
     */

    public String getIP() {
        return IP;
    }
    /*
     *获取端口函数
     */

    public int getPort() {
        return intPort;
    }
    /**
     *数据获取的初始化方法
     */
    private boolean init() {
        File file;
        try {
                file = new File("config/config.dat");
                if (!file.exists()) {
                    return false;
                }
                // A file of 10 bytes or fewer opens the setConfig window.
                if (file.length() <= 10) {
                    new setConfig().setVisible(true);
                }
                FileInputStream fileIn;
                fileIn = new FileInputStream(file);
                // The buffer size comes from available(), and a single read fills it. An empty
                // file skips all parsing, so no socket is opened.
                int fileSize = fileIn.available();
                byte[] byteRead = new byte[fileSize];
                String strTemp = null;
                if (fileSize > 0) {
                    fileIn.read(byteRead);
                    fileIn.close();
                    strTemp = new String(byteRead);
                    String[] strs = strTemp.split("&");
                    for (int i = 0; i < strs.length; i++) {
                        if (strs[i].startsWith("IP:") || strs[i].startsWith("ip:")) {
                            // substring drops the prefix: 3 characters for IP: and 5 for port:, so
                            // port:2100 gives 2100. A later field with the same key overrides an
                            // earlier one.
                            IP = strs[i].substring(3);
                            System.out.println(IP);
                        }
                        if (strs[i].startsWith("port:") || strs[i].startsWith("PORT:")) {
                            intPort = Integer.parseInt(strs[i].substring(5));
                        }
                    }
                    System.out.println("一下是地址");
                    System.out.println(InetAddress.getByName(IP).getHostName());
                        // Binds to the configured address and port. Any exception here is printed,
                        // and init still returns true with dataSocket left null.
                        dataSocket = new DatagramSocket(intPort, InetAddress.getByName(IP));
                }
        } catch (SocketException e) {
            System.out.print(e.toString());
        } catch (UnknownHostException e) {
            System.out.print(e.toString());
        } catch (IOException e) {
            System.out.print(e.toString());
        } catch (NullPointerException e) {
            System.out.println(e.toString());
        } catch (Exception e) {
            System.out.print("发生错误" + e.toString());
        }
        return true;
    }
    /*
     * 接口，返回数据获取的端口
     */

    public DatagramSocket getSocket() {
        // A null socket triggers another full read of the file, and the socket may still be null
        // afterwards.
        if (dataSocket == null) {
            init();
            System.out.println("获取建立的端口");
        }
        return dataSocket;
    }
}
