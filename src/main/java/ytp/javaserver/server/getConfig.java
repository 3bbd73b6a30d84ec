/*
 * Shows the server settings stored in config/config.dat in a Swing window and lists the local
 * host's IP addresses. Opening the window calls reset, which reads the '&'-separated fields and
 * fills the value labels. The Refresh button calls reset again, the Modify button opens a separate
 * setConfig window, and the Close button disposes only this frame. initComponents builds the
 * labels, combo box and buttons and lays them out with the jdesktop GroupLayout.
 */
package ytp.javaserver.server;

import java.awt.EventQueue;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**             
 *类功能： 获取配置参数功能
 */


public class getConfig extends JFrame {

    /**
     * 构造函数
     */
    public getConfig() {
        // Builds all components and listeners; reset fills in the values later, when the window
        // opens.
        initComponents();
    }

    /**
     * Refills the IP list from the local host name, clears the value labels, then copies the stored
     * fields into them. jLinfo shows whether the file is missing or empty, or shows the stored time,
     * which jLtime shows as well. An exception is shown in a dialog and leaves the labels partly
     * filled.
     */
    public void reset() {
        try {
            jCip.removeAllItems();//清空源
            // 文件缺少某项或不存在时，标签为空，不留下占位文字
            jLip.setText("");
            jLport.setText("");
            jLconPath.setText("");
            jLmediaPath.setText("");
            jLtime.setText("");
            jLinfo.setText("");
            // The combo box lists every address that the local host name resolves to, which is
            // separate from the address stored in the file.
            String hostName = InetAddress.getLocalHost().getHostName();
            InetAddress[] inet = InetAddress.getAllByName(hostName);
            for (int j = 0; j < inet.length; j++) {
                jCip.addItem(inet[j].getHostAddress());
            }
            // The relative path resolves against the working directory and names the same file
            // that dataSer reads.
            File file = new File("config/config.dat");
            if (file.exists()) {
                FileInputStream fileIn;

                fileIn = new FileInputStream(file);

                // The buffer size comes from available(), and one read fills it. An empty file
                // goes to the else branch and reports that the configuration is empty.
                int fileSize = fileIn.available();
                byte[] byteRead = new byte[fileSize];
                String strTemp = null;
                if (fileSize > 0) {
                    fileIn.read(byteRead);
                    fileIn.close();
                    strTemp = new String(byteRead);
                    // Fields are split on '&' and recognised by prefix. Unknown fields are
                    // ignored, and when a key repeats the label shows its last value.
                    String[] strs = strTemp.split("&");
                    for (int i = 0; i < strs.length; i++) {
                        if (strs[i].startsWith("IP:") || strs[i].startsWith("ip:")) {
                            // Each substring drops its prefix: 3 characters for IP:, 5 for port:,
                            // 11 for configPath: and 10 for Mediapath:, so "port:2100" shows 2100.
                            jLip.setText(strs[i].substring(3));
                        }
                        if (strs[i].startsWith("port:") || strs[i].startsWith("PORT:")) {
                            jLport.setText(strs[i].substring(5));
                        }
                        if (strs[i].startsWith("configPath:") || strs[i].startsWith("ConfigPath:")) {
                            jLconPath.setText(strs[i].substring(11));
                        }
                        // Only this exact capitalisation of Mediapath: is recognised.
                        if (strs[i].startsWith("Mediapath:")) {
                            jLmediaPath.setText(strs[i].substring(10));
                        }
                        if (strs[i].startsWith("time:")) {
                            // The stored time is shown in jLtime and in the status line jLinfo.
                            jLtime.setText(strs[i].substring(5));
                            jLinfo.setText("您上次配置服务器信息时间是:" + strs[i].substring(5));
                        }
                    }
                } else {
                    jLinfo.setText("您的服务器配置信息为空!请确认您已经配置过您的服务器:");
                }
            } else {
                jLinfo.setText("您这是首次配置您的服务器!");
            }
        } catch (UnknownHostException e) {
            JOptionPane.showMessageDialog(this,e.toString());
        } catch (FileNotFoundException e) {
            // FileNotFoundException must be caught before its superclass IOException, or the code
            // would not compile. Each error is shown in a message dialog with this frame as
            // parent.
            JOptionPane.showMessageDialog(this,e.toString());
        } catch (IOException e) {
              JOptionPane.showMessageDialog(this,e.toString());
        }

    }

    
    /**
     * 初始化界面组件。
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        jLabel1 = new JLabel();
        jPanel1 = new JPanel();
        jLabel2 = new JLabel();
        jLabel3 = new JLabel();
        jLabel4 = new JLabel();
        jLabel5 = new JLabel();
        jLabel6 = new JLabel();
        jLabel7 = new JLabel();
        jLip = new JLabel();
        jLport = new JLabel();
        jLmediaPath = new JLabel();
        jLconPath = new JLabel();
        jLtime = new JLabel();
        jLinfo = new JLabel();
        jCip = new JComboBox<>();
        jLabel8 = new JLabel();
        jButton1 = new JButton();
        jButton2 = new JButton();
        jButton3 = new JButton();

        // Closing from the title bar ends the whole JVM, while the Close button only disposes this
        // frame.
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        // The windowOpened hook fills the labels from the file once the frame first appears.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent evt) {
                formWindowOpened(evt);
            }
        });

        jLabel1.setText("查看服务器配置信息");

        jPanel1.setBorder(BorderFactory.createTitledBorder(""));

        jLabel2.setText("服务器IP地址:");

        jLabel3.setText("服务器端口:");

        jLabel4.setText("媒体存放地址:");

        jLabel5.setText("配置文件地址:");

        jLabel6.setText("配置文件修改时间:");

        jLabel7.setText("服务器现在状态:");

        // reset replaces these placeholder texts and the sample combo items when the window opens.
        jLip.setText("jLabel8");

        jLport.setText("jLabel8");

        jLmediaPath.setText("jLabel8");

        jLconPath.setText("jLabel8");

        jLtime.setText("jLabel8");

        jLinfo.setText("jLabel8");

        jCip.setModel(new DefaultComboBoxModel<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

        jLabel8.setText("所有IP列表:");

        jButton1.setText("修改配置信息");
        // These listeners react to mouse clicks only, so a button activated from the keyboard does
        // not fire them.
        jButton1.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                jButton1MouseClicked(evt);
            }
        });

        jButton2.setText("刷新");
        jButton2.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                jButton2MouseClicked(evt);
            }
        });

        jButton3.setText("关闭");
        jButton3.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                jButton3MouseClicked(evt);
            }
        });

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // In the horizontal layout, each row is a fixed-width caption (91 pixels, or 111 for the
        // modification time) followed by its value. jLinfo stretches across the panel, and the
        // buttons sit in a column to the right of the IP combo and address rows.
        jPanel1Layout.setHorizontalGroup(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jLinfo, GroupLayout.DEFAULT_SIZE, 426, Short.MAX_VALUE)
                    .add(jPanel1Layout.createSequentialGroup()
                        .add(jLabel4, GroupLayout.PREFERRED_SIZE, 91, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jLmediaPath))
                    .add(jPanel1Layout.createSequentialGroup()
                        .add(jLabel3, GroupLayout.PREFERRED_SIZE, 91, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jLport, GroupLayout.PREFERRED_SIZE, 115, GroupLayout.PREFERRED_SIZE))
                    .add(jPanel1Layout.createSequentialGroup()
                        .add(jLabel5, GroupLayout.PREFERRED_SIZE, 91, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jLconPath))
                    .add(jPanel1Layout.createSequentialGroup()
                        .add(jLabel6, GroupLayout.PREFERRED_SIZE, 111, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jLtime))
                    .add(jLabel7, GroupLayout.PREFERRED_SIZE, 170, GroupLayout.PREFERRED_SIZE)
                    .add(jPanel1Layout.createSequentialGroup()
                        .add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
                            .add(jPanel1Layout.createSequentialGroup()
                                .add(jLabel8, GroupLayout.PREFERRED_SIZE, 82, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(jCip, GroupLayout.PREFERRED_SIZE, 151, GroupLayout.PREFERRED_SIZE))
                            .add(jPanel1Layout.createSequentialGroup()
                                .add(jLabel2, GroupLayout.PREFERRED_SIZE, 91, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(jLip, GroupLayout.PREFERRED_SIZE, 130, GroupLayout.PREFERRED_SIZE)))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
                            .add(jPanel1Layout.createSequentialGroup()
                                .add(jButton2)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(jButton3))
                            .add(jButton1))))
                .addContainerGap())
        );
        // In the vertical layout, rows run top to bottom with fixed gaps of 15 to 18 pixels. The
        // gap before jLinfo can grow, which pushes the status text to the bottom of the panel.
        jPanel1Layout.setVerticalGroup(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel1Layout.createSequentialGroup()
                .add(jPanel1Layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel8)
                    .add(jCip, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jButton1))
                .add(15, 15, 15)
                .add(jPanel1Layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel2)
                    .add(jLip)
                    .add(jButton2)
                    .add(jButton3))
                .add(17, 17, 17)
                .add(jPanel1Layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel3, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE)
                    .add(jLport))
                .add(15, 15, 15)
                .add(jPanel1Layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel4)
                    .add(jLmediaPath))
                .add(18, 18, 18)
                .add(jPanel1Layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel5)
                    .add(jLconPath))
                .add(17, 17, 17)
                .add(jPanel1Layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel6)
                    .add(jLtime))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jLabel7, GroupLayout.PREFERRED_SIZE, 26, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(jLinfo)
                .addContainerGap())
        );

        // The outer layout indents the title 160 pixels and lets the bordered panel fill the rest
        // of the frame.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .add(160, 160, 160)
                        .add(jLabel1, GroupLayout.PREFERRED_SIZE, 118, GroupLayout.PREFERRED_SIZE))
                    .add(layout.createSequentialGroup()
                        .addContainerGap()
                        .add(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jLabel1, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );

        // pack sizes the frame to the preferred sizes set by the layouts above.
        pack();
    }//GEN-END:initComponents

    private void jButton3MouseClicked(MouseEvent evt) {//GEN-FIRST:event_jButton3MouseClicked
        // dispose closes this frame without running the EXIT_ON_CLOSE operation, so other windows
        // keep running.
        this.dispose();
    }//GEN-LAST:event_jButton3MouseClicked

    private void jButton2MouseClicked(MouseEvent evt) {//GEN-FIRST:event_jButton2MouseClicked
        reset();
    }//GEN-LAST:event_jButton2MouseClicked

    /**
     * Opens setConfig on the event thread. This window's labels stay as they are until Refresh
     * rereads the file.
     */
    private void jButton1MouseClicked(MouseEvent evt) {//GEN-FIRST:event_jButton1MouseClicked
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                new setConfig().setVisible(true);
            }
        });
    }//GEN-LAST:event_jButton1MouseClicked

    private void formWindowOpened(WindowEvent evt) {//GEN-FIRST:event_formWindowOpened
        reset();
    }//GEN-LAST:event_formWindowOpened

    /**
     * @参数 args 命令行参数
     */
    public static void main(String args[]) {//GEN-FIRST:event_main
        // Creates and shows the frame on the event dispatch thread.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                new getConfig().setVisible(true);
            }
        });
    }//GEN-LAST:event_main
    // 变量声明 - 不进行修改//GEN-BEGIN:variables
    private JButton jButton1;
    private JButton jButton2;
    private JButton jButton3;
    /**
     * Raw-typed combo box that holds the address strings added by reset.
     */
    private JComboBox jCip;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel7;
    private JLabel jLabel8;
    private JLabel jLconPath;
    /**
     * Status line showing the first-time message, the empty-file message, or the last
     * configuration time.
     */
    private JLabel jLinfo;
    private JLabel jLip;
    private JLabel jLmediaPath;
    private JLabel jLport;
    private JLabel jLtime;
    private JPanel jPanel1;
    // 变量声明结束//GEN-END:variables
}
