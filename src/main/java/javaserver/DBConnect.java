/*
 * Opens one shared SQLite connection to jserver.db and makes sure the usermain and msg tables
 * exist before any caller gets the object. getInstance creates the instance lazily under the class
 * lock. If opening fails, instance stays null, so each later call tries again. read returns the
 * open ResultSet of a query. execute binds its arguments and runs any statement. Both print SQL
 * errors and do not throw them.
 */
package javaserver;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 用户数据库（SQLite 文件 jserver.db，在当前工作目录下）。表不存在时首次连接会建表。
 */
public class DBConnect {

    private static DBConnect instance = null;
    private Connection con;

    private DBConnect() throws SQLException {
        con = DriverManager.getConnection("jdbc:sqlite:jserver.db");
        // execute catches its own SQLException, so a failed create statement does not make the
        // constructor fail.
        execute("create table if not exists usermain(userID integer primary key, username text unique, password text, class text,"
                + " stat integer default 0, vport integer, aport integer, ipAddress text, reCeivePort integer, localIP text, romotoIP text)");
        execute("create table if not exists msg(ip text, port integer, userID integer, toUSer text, isPub integer, msgContent text)");
    }

    // 数据库打不开时返回null
    public static synchronized DBConnect getInstance() {
        if (instance == null) {
            try {
                instance = new DBConnect();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return instance;
    }

    // 查询，出错时返回null
    public ResultSet read(String sql) {
        try {
            return con.createStatement().executeQuery(sql);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    // params依次填入sql中的?
    public void execute(String sql, Object... params) {
        try (PreparedStatement st = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameters are 1-based, so params[0] fills the first ?.
                st.setObject(i + 1, params[i]);
            }
            st.execute();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
