/*
 * Swing window that edits the server settings and writes them as one &-terminated record to
 * config/config.dat. The constructor builds the components and then fills the IP combo with the
 * addresses resolved from the local host name. Pressing save first checks that the port parses as
 * an int. It then builds the record "IP:…&port:…&configPath:…&Mediapath:…&time:…&" from the
 * widgets and the current time, creates the config directory, replaces the file and disposes the
 * window. If the port is bad or the write fails, a message dialog appears and the window stays
 * open.
 */
package ytp.javaserver.server;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 *类功能： 修改配置参数，保存到config/config.dat（getConfig和dataSer读取的格式）
 */
public class setConfig extends JFrame {

    /**
     * 构造函数
     */
    public setConfig() {
        initComponents();
        try {
            // 与getConfig相同：列出本机名对应的所有地址
            InetAddress[] inet = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
            // The first address added becomes the combo's selected item, so a saved record has a
            // real IP unless the lookup failed.
            for (int j = 0; j < inet.length; j++) {
                jCip.addItem(inet[j].getHostAddress());
            }
        } catch (IOException e) {
            // UnknownHostException is an IOException, so a failed lookup lands here and leaves the
            // combo empty. In that case getSelectedItem is null and the record is written as
            // "IP:null".
            JOptionPane.showMessageDialog(this, e.toString());
        }
    }

    /**
     * 初始化界面组件。
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        // The widgets are created here, not in field initializers, because the constructor needs
        // jCip to exist before it fills it.
        jLabel1 = new JLabel();
        jPanel1 = new JPanel();
        jLabel2 = new JLabel();
        jLabel3 = new JLabel();
        jLabel4 = new JLabel();
        jLabel5 = new JLabel();
        jCip = new JComboBox<>();
        jTport = new JTextField();
        jTmediaPath = new JTextField();
        jTconPath = new JTextField();
        jButton1 = new JButton();

        // 只关闭本窗口
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        jLabel1.setText("修改服务器配置信息");

        jPanel1.setBorder(BorderFactory.createTitledBorder(""));

        jLabel2.setText("服务器IP地址:");

        jLabel3.setText("服务器端口:");

        jLabel4.setText("媒体存放地址:");

        jLabel5.setText("配置文件地址:");

        jButton1.setText("保存");
        jButton1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        // Labels share one fixed 91 px column. The combo and port field keep fixed widths, while
        // the two path fields stretch up to Short.MAX_VALUE as the window widens.
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jLabel2, GroupLayout.PREFERRED_SIZE, 91, GroupLayout.PREFERRED_SIZE)
                    .add(jLabel3, GroupLayout.PREFERRED_SIZE, 91, GroupLayout.PREFERRED_SIZE)
                    .add(jLabel4, GroupLayout.PREFERRED_SIZE, 91, GroupLayout.PREFERRED_SIZE)
                    .add(jLabel5, GroupLayout.PREFERRED_SIZE, 91, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jCip, GroupLayout.PREFERRED_SIZE, 151, GroupLayout.PREFERRED_SIZE)
                    .add(jTport, GroupLayout.PREFERRED_SIZE, 115, GroupLayout.PREFERRED_SIZE)
                    .add(jTmediaPath, GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE)
                    .add(jTconPath, GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE)
                    .add(jButton1))
                .addContainerGap())
        );
        // Each label/field pair is aligned on its text baseline, with 15 px between rows and 18 px
        // before the save button.
        jPanel1Layout.setVerticalGroup(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel1Layout.createSequentialGroup()
                .add(jPanel1Layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel2)
                    .add(jCip, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .add(15, 15, 15)
                .add(jPanel1Layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel3)
                    .add(jTport, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .add(15, 15, 15)
                .add(jPanel1Layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel4)
                    .add(jTmediaPath, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .add(15, 15, 15)
                .add(jPanel1Layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel5)
                    .add(jTconPath, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .add(18, 18, 18)
                .add(jButton1)
                .addContainerGap())
        );

        // The title is placed 160 px from the left edge, and the bordered panel takes all
        // remaining space in both directions.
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

        // pack sizes the frame to the preferred sizes computed above. Nothing here makes the frame
        // visible, so whoever creates it has to show it.
        pack();
    }//GEN-END:initComponents

    /**
     * 保存配置：端口不是数字时提示，不写文件。每一项后面都以&结束。
     */
    private void jButton1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
        // Trimming lets " 7000 " pass the check, and the trimmed text is what gets saved.
        String port = jTport.getText().trim();
        try {
            // The parsed value is discarded. This only checks the format: "7000" passes and "70x0"
            // fails, but any int such as "-1" or "99999" also passes.
            Integer.parseInt(port);
        } catch (NumberFormatException e) {
            JOptionPane.showMessageDialog(this, "服务器端口必须是数字!");
            // Returning here leaves any existing config.dat untouched.
            return;
        }
        // Local time, for example 2026-12-16 10:00:00.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        // The path fields are used untrimmed and unescaped, so an & typed into one ends up inside
        // the &-separated record.
        String str = "IP:" + jCip.getSelectedItem() + "&port:" + port + "&configPath:" + jTconPath.getText()
                + "&Mediapath:" + jTmediaPath.getText() + "&time:" + time + "&";
        try {
            // The mkdirs result is ignored. If the directory cannot be made, the FileOutputStream
            // below throws IOException instead.
            new File("config").mkdirs();
            // This path is relative to the working directory, and opening the file truncates any
            // previous content.
            FileOutputStream fileOut = new FileOutputStream("config/config.dat");
            // getBytes uses the platform default charset.
            fileOut.write(str.getBytes());
            fileOut.close();
            // The window closes only after a successful write, so after an error the user can fix
            // the input and press save again.
            this.dispose();
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, e.toString());
        }
    }//GEN-LAST:event_jButton1ActionPerformed

    // 变量声明 - 不进行修改//GEN-BEGIN:variables
    private JButton jButton1;
    /**
     * Holds the host address strings added by the constructor.
     */
    private JComboBox<String> jCip;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JPanel jPanel1;
    private JTextField jTconPath;
    private JTextField jTmediaPath;
    private JTextField jTport;
    // 变量声明结束//GEN-END:variables
}
