/*
 * Runs the main UDP command server for a video conference system; main starts it with an IP and
 * port taken from the command line. run gets the DBConnect instance, starts the getMsg message
 * thread on port 6200 of the same IP, binds its own socket, then loops reading datagrams and
 * acting on the text prefix of each one. The prefixes cover login, joining and leaving the client
 * list through OPClientList, local shutdown, recording a user's ports and addresses in usermain,
 * and fanning a connect request out to all stored users. Replies go from a fresh socket to the
 * sender's address and port.
 */
package javaserver;

import com.sun.media.protocol.DataSource;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.media.MediaLocator;

public class jServer extends Thread {

    /**
     * This list and its OPClientList are set up in the constructor; run creates and uses its own
     * pair instead.
     */
    Vector userList = new Vector();
    OPClientList userOP = null;

    String ip;
    int port;

    MediaLocator med = null;
    DataSource ds = null;

    public jServer(String ip, int port) {
        this.ip = ip;
        this.port = port;
        userOP = new OPClientList(userList);

    }

    // 启动服务器：java javaserver.jServer IP 端口
    public static void main(String[] args) {
        // args[0] is the IP to bind and args[1] is the port; fewer than two arguments throws
        // before the thread starts.
        new jServer(args[0], Integer.parseInt(args[1])).start();
    }

    // 字符串写入SQL语句前把单引号转义
    static String escapeSql(String value) {
        // Doubles each single quote so the value stays inside its SQL string literal; for example,
        // O'Neil becomes O''Neil, and null comes back as null.
        return value == null ? null : value.replace("'", "''");
    }

    @Override
    public void run() {
        try {
            //==========数据库部分==========================
            DBConnect db = DBConnect.getInstance();
            // Without a database connection, the server exits with status -1 before binding any
            // socket.
            if (db == null) {
                System.out.println("数据库出现错误！请检查");
                System.exit(-1);
            }
            //==========数据库部分===============
            // 初始化服务器发送数据接收数据
            byte[] msg_content = new byte[512];
            Vector userList = new Vector();
            OPClientList userOP = null;
            userOP = new OPClientList(userList);
            // The host name is resolved to its literal address once, before binding.
            InetSocketAddress inet = new InetSocketAddress(InetAddress.getByName(ip).getHostAddress(), port);
            System.out.println("\r\n******************************");
            System.out.println("\r\n*     李华视频会议服务器       *");
            System.out.println("\r\n*  IP:" + ip + "            *");
            System.out.println("\r\n*  PORT:" + port + "          *");
            System.out.println("\r\n******************************\r\n");
            // Chat messages are handled by a separate thread on fixed port 6200, so they do not
            // pass through this loop.
            new getMsg(ip, 6200).start();
            DatagramSocket sock = null;

            try {
                // udp协议对于发送来的消息通过判断后分发到数据库
                sock = new DatagramSocket(inet);
            } catch (SocketException ex) {
                // If the address cannot be bound, the process exits with status 0.
                System.out.println("您的网络没有连接，请您检查您的网络");
                System.exit(0);
            }

            DatagramPacket data = new DatagramPacket(msg_content, 512);
            int i = 0;
            //注意这里是true密码错误的时候继续登陆！
            for (;;) {
                i++;
                System.out.println("服务器正在运行...................");

                sock.receive(data); //服务器接受客户端发送的数据
                // getData returns all 512 bytes, not only the received ones, so cmd holds the new
                // text followed by zeros or leftovers from an earlier, longer datagram; commands
                // end in &, so that tail falls into a last split field.
                String cmd = new String(data.getData()); //接收到的数据转化为字符串
                // 登陆命令中带有密码，不写入日志
                String logCmd = cmd.startsWith("userLogin") ? "userLogin&***" : cmd;
                System.out.println(logCmd + "ip:" + data.getAddress().getHostAddress() + "port:" + data.getPort());

                //下面准备开始创建一个用户的分发器
                // 获得当前的用户ip  端口号
                String myIP = data.getAddress().getHostAddress();
                System.out.println("\r\n" + myIP);
                int myPort = data.getPort();
                // Fields are split on &; VPort&12& gives VPort, 12 and the buffer tail.
                String[] myCmd = cmd.split("\\&");
                if(cmd.startsWith("userLogin")==true){//客户端发送过来的是一个登陆验证用户密码
                    String username=myCmd[1];//用户名
                    String password=myCmd[2];//用户密码
                    // A row matches only when both the name and the password equal the escaped
                    // values.
                    String sqlCmd="select userID,username,password from usermain where username='"+escapeSql(username)+"' and password='"+escapeSql(password)+"'";
                    try{
                        ResultSet rs=db.read(sqlCmd);
                        if(rs!=null){
                            if(rs.next())
                            {// 用户登陆之后获得用户ID
                                // On a match the reply carries the user's ID, for example
                                // userOK&5& for ID 5.
                                String temMsg="userOK&" + rs.getInt("userID") + "&";
                                System.out.print("这是发送的消息："+temMsg);
                                DatagramSocket sk = new DatagramSocket();
                                // Length uses the character count, which equals the byte count
                                // here because the reply holds only ASCII letters, digits and &.
                                DatagramPacket dp = new DatagramPacket(temMsg.getBytes(),temMsg.length(), data.getAddress(),data.getPort());
                                sk.send(dp);
                                sk.close();
                                System.out.println(data.getAddress().getHostAddress()+"||||"+data.getPort());
                                //让库中用户置为在线0未登陆，1在线
                                db.execute("update usermain set stat=1 where userID=?", rs.getInt("userID"));

                            }else{
                                //登陆不成功
                                DatagramSocket sk = new DatagramSocket();
                                // When no row matches, the client gets the fixed error reply
                                // userError&userLigin&.
                                DatagramPacket dp = new DatagramPacket("userError&userLigin&".getBytes(),"userError&userLigin&".length(), data.getAddress(),data.getPort());
                                sk.send(dp);
                                sk.close();
                            }
                        }
                        
                    }catch(SQLException e){
                        
                    }catch(NullPointerException e){
                         // A NullPointerException in the lookup gets the same error reply as a
                         // failed login.
                         DatagramSocket sk = new DatagramSocket();
                            DatagramPacket dp = new DatagramPacket("userError&userLigin&".getBytes(),"userError&userLigin&".length(), data.getAddress(), data.getPort());
                            sk.send(dp);
                            sk.close();
                        e.printStackTrace();
                         
                    }
                    
                    //======================关于用户登陆创建它的资料提供====================================
                    //命令格式：userLogin&username&userpass&
                    try {
                        // This insert runs after each login request, whatever the check found,
                        // using the name from the command and an empty password and class.
                        String sql = "insert into usermain('username','password','class') values('" + escapeSql(myCmd[1]) + "','','')";
                        db.execute(sql);
                    } catch (NullPointerException e) {
                         DatagramSocket sk = new DatagramSocket();
                            DatagramPacket dp = new DatagramPacket("userError&userLigin&".getBytes(),"userError&userLigin&".length(), data.getAddress(), data.getPort());
                            sk.send(dp);
                            sk.close();
                        e.printStackTrace();
                      
                    }
                    //======================关于用户登陆创建它的资料提供====================================
                   
                }
                if ( cmd.startsWith("addNew") == true) {
                    // The new entry takes the command's name and the sender's address and port,
                    // with Level 1, type 3, ID 1 and Stat 0; openTo then sends the updated table
                    // to each listed client.
                    userOP.openTo("addNew", new ClientInfo(myCmd[1], myIP, 1, myPort, 3, 1, 0));

                    // Each addNew also inserts a usermain row for the name, with an empty password
                    // and class.
                    String sql = "insert into usermain('username','password','class') values('" + escapeSql(myCmd[1]) + "','','')";
                    db.execute(sql);
                }
                if (cmd.startsWith("IAMMAIN") == true) {
                }
                if (cmd.startsWith("sendTo") == true) {
                }
                // 只接受本机发来的退出命令
                if (cmd.startsWith("exit") == true && (data.getAddress().isLoopbackAddress() || data.getAddress().equals(inet.getAddress()))) {
                    System.exit(0);
                }
                if (cmd.startsWith("Delete") == true) {
                    // The request carries the command's name, so openTo matches by name first.
                    userOP.openTo("Delete", new ClientInfo(myCmd[1], myIP, 1, myPort, 3, 1, 0));
                }

                //data.getAddress()--InetAddress类型
                //data.getPort()--int
                if (cmd.startsWith("VPort") == true) {
                    myCmd = cmd.split("\\&");
                    int userID;
                    try {
                        // A non-numeric ID skips the rest of this pass, and the loop waits for the
                        // next datagram.
                        userID = Integer.parseInt(myCmd[1].trim());
                    } catch (NumberFormatException e) {
                        continue;
                    }
                    // Records the sender's source port as vport and its address as ipAddress, then
                    // acknowledges with REOK&OK&.
                    String sql = "update usermain set vport=" + myPort + ",ipAddress='" + data.getAddress().getHostAddress() + "' where userID=" + userID;
                    db.execute(sql);
                    DatagramSocket sk = new DatagramSocket();
                    DatagramPacket dp = new DatagramPacket("REOK&OK&".getBytes(), "REOK&OK&".length(), data.getAddress(), data.getPort());
                    sk.send(dp);
                    sk.close();
                }
                //MYREP ID
                if (cmd.startsWith("MYREP") == true) {
                    myCmd = cmd.split("\\&");
                    System.out.println("登陆用户：" + myCmd[1]);
                    int userID;
                    try {
                        userID = Integer.parseInt(myCmd[1].trim());
                    } catch (NumberFormatException e) {
                        continue;
                    }
                    // The format is MYREP&userID&localIP&: the source port becomes reCeivePort,
                    // and the address the client reports is kept as localIP.
                    String sql = "update usermain set reCeivePort=" + data.getPort() + ",localIP='" + escapeSql(myCmd[2]) + "' where userID=" + userID;
                    System.out.print(sql);
                    db.execute(sql);
                    // The observed sender address goes into both ipAddress and romotoIP, next to
                    // the self-reported localIP stored above.
                    String sqldd="update usermain set ipAddress='" + data.getAddress().getHostAddress() + "',romotoIP='"+data.getAddress().getHostAddress()+"' where userID=" + userID;
                    System.out.print(sqldd);
                    db.execute(sqldd);
                    DatagramSocket sk = new DatagramSocket();
                    DatagramPacket dp = new DatagramPacket("MYREPOK&OK&".getBytes(), "MYREPOK&OK&".length(), data.getAddress(), data.getPort());
                    sk.send(dp);
                    sk.close();
                    
                }
                if (cmd.startsWith("APort") == true) {
                    myCmd = cmd.split("\\&");
                    int userID;
                    try {
                        userID = Integer.parseInt(myCmd[1].trim());
                    } catch (NumberFormatException e) {
                        continue;
                    }
                    // Only the source port is stored here, as aport; no reply is sent.
                    String sql = "update usermain set aport=" + myPort + " where userID=" + userID;
                    db.execute(sql);
                }
                if (cmd.startsWith("MeToRtp") == true) {
                    // Reads every user row without a filter; columns are then read by position, 2
                    // for ipAddress and 3 for reCeivePort.
                    String sql = "select userID,ipAddress,reCeivePort,username from usermain";
                    System.out.print(sql);
                    ResultSet rs = db.read(sql);
                    try {
                        while (rs.next()) {
                            System.out.println("发送命令请求");
                            // Each user gets ClientConnect& followed by the requester's second
                            // field, for example ClientConnect&12& for MeToRtp&12&.
                            String cmds="ClientConnect&"+myCmd[1]+"&";
                            // 某个用户的地址或端口无效时只跳过这个用户，服务器继续运行
                            try {
                                DatagramPacket datas = new DatagramPacket(cmds.getBytes(), cmds.length(), InetAddress.getByName(rs.getString(2)), rs.getInt(3));
                                DatagramSocket Socks = new DatagramSocket();
                                Socks.send(datas);
                                Socks.close();
                            } catch (IOException e) {
                                System.out.println(e.toString());
                            }
                        }
                        // The same REOKRTP&OK& acknowledgement goes to the requester twice, from
                        // two separate sockets.
                        DatagramSocket sk = new DatagramSocket();
                        DatagramPacket dp = new DatagramPacket("REOKRTP&OK&".getBytes(), "REOKRTP&OK&".length(), data.getAddress(), data.getPort());
                        sk.send(dp);
                        sk.close();
                        DatagramSocket sks = new DatagramSocket();
                       DatagramPacket dps = new DatagramPacket("REOKRTP&OK&".getBytes(), "REOKRTP&OK&".length(), data.getAddress(), data.getPort());
                        sks.send(dps);
                        sks.close();
                    } catch (SQLException e) {
                        // A database error while reading rows ends the fan-out before the
                        // acknowledgement is sent.
                        System.out.print(e.toString());
                    }

                }

            }//for循环结束
        } catch (UnknownHostException ex) {
            // Reaching any of these handlers ends run and with it the command loop; the getMsg
            // thread started above keeps running.
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (NullPointerException e) {
            System.out.println("数据空了啊");
            e.printStackTrace();
        }
    }
}
