/*
 * Drives getConfig, setConfig and dataSer through the shared config/config.dat. Swing work runs on
 * the event dispatch thread through onEdt, and private widgets are reached by reflection. waitFor
 * polls until a window of a given class is showing. Before each test, every window is disposed and
 * the file deleted, so each test starts with no settings and no stray windows for waitFor to find.
 */
package ytp.javaserver.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.Before;
import org.junit.Test;

/** The settings in config/config.dat, run in the working directory that surefire sets (target/). */
public class ConfigTest {

    static final File FILE = new File("config/config.dat");

    @Before
    public void closeWindows() throws Exception {
        // A window left over from an earlier test, such as a setConfig opened by dataSer, would
        // otherwise be returned by waitFor.
        onEdt(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
            return null;
        });
        FILE.delete();
    }

    static <T> T onEdt(Callable<T> c) throws Exception {
        FutureTask<T> task = new FutureTask<>(c);
        // invokeAndWait blocks until the task has run on the event thread. get then returns its
        // result or rethrows its exception wrapped in ExecutionException.
        EventQueue.invokeAndWait(task);
        return task.get();
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) throws Exception {
        // getDeclaredField looks only in the object's own class, so the names must be fields
        // declared there.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    static String text(Object o, String label) throws Exception {
        return onEdt(() -> ((JLabel) field(o, label)).getText());
    }

    /**
     * Polls every 50 ms for up to 5 s. Checking isShowing skips windows that exist but are hidden
     * or disposed.
     */
    static <T extends Window> T waitFor(Class<T> type) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing()) {
                    return type.cast(w);
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    static void write(String content) throws Exception {
        // Creates config/ when missing, then replaces the file with exactly the given text.
        FILE.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(FILE)) {
            out.write(content.getBytes());
        }
    }

    // getConfig's buttons listen to mouse clicks.
    static void click(Object frame, String button) throws Exception {
        onEdt(() -> {
            Component b = field(frame, button);
            // A MOUSE_CLICKED event at (5,5) with click count 1. doClick would fire only action
            // events, which a mouse listener never receives.
            b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false));
            return null;
        });
    }

    static void save(setConfig set, String port) throws Exception {
        onEdt(() -> {
            ((JTextField) field(set, "jTport")).setText(port);
            ((JTextField) field(set, "jTmediaPath")).setText("/srv/media");
            ((JTextField) field(set, "jTconPath")).setText("config/config.dat");
            return null;
        });
        // invokeLater is used because a bad port makes the click open a modal message dialog on
        // the event thread. invokeAndWait would then block until that dialog is closed.
        EventQueue.invokeLater(() -> {
            try {
                ((JButton) field(set, "jButton1")).doClick();
            } catch (Exception e) {
                // Runnable cannot throw checked exceptions, so the reflection failure is wrapped.
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void editSavesTheFileAndRefreshShowsIt() throws Exception {
        getConfig.main(new String[0]);
        getConfig get = waitFor(getConfig.class);
        click(get, "jButton1");
        setConfig set = waitFor(setConfig.class);
        String ip = onEdt(() -> (String) ((JComboBox) field(set, "jCip")).getSelectedItem());
        assertNotNull(ip);

        // "70x0" fails parseInt, so a dialog appears and no file is written.
        save(set, "70x0");
        JDialog message = waitFor(JDialog.class);
        onEdt(() -> {
            message.dispose();
            return null;
        });
        assertFalse(FILE.exists());

        save(set, "7000");
        // Waits up to 2.5 s for the frame to dispose itself after a successful save.
        for (int i = 0; i < 50 && set.isDisplayable(); i++) {
            Thread.sleep(50);
        }
        assertFalse(set.isDisplayable());
        String saved = new String(Files.readAllBytes(FILE.toPath()));
        // The time part only checks the yyyy-MM-dd HH:mm:ss shape, because the exact second is
        // unknown.
        assertTrue(saved, saved.matches("IP:" + ip + "&port:7000&configPath:config/config.dat&Mediapath:/srv/media"
                + "&time:\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d&"));

        // jButton2 reloads the labels from the file, and jButton3 closes the getConfig frame.
        click(get, "jButton2");
        assertEquals("7000", text(get, "jLport"));
        assertEquals(ip, text(get, "jLip"));
        click(get, "jButton3");
        assertFalse(get.isDisplayable());
    }

    @Test
    public void getConfigShowsTheStoredValuesOrTheFirstRunMessage() throws Exception {
        write("IP:127.0.0.1&port:7000&configPath:conf/c.dat&Mediapath:/srv/media&time:2026-12-16 10:00:00&");
        getConfig get = onEdt(() -> {
            getConfig g = new getConfig();
            // reset fills the labels from the file. Each label gets the text after its key, for
            // example jLtime gets "2026-12-16 10:00:00".
            g.reset();
            return g;
        });
        assertEquals("127.0.0.1", text(get, "jLip"));
        assertEquals("7000", text(get, "jLport"));
        assertEquals("conf/c.dat", text(get, "jLconPath"));
        assertEquals("/srv/media", text(get, "jLmediaPath"));
        assertEquals("2026-12-16 10:00:00", text(get, "jLtime"));
        assertEquals("您上次配置服务器信息时间是:2026-12-16 10:00:00", text(get, "jLinfo"));
        assertTrue(onEdt(() -> ((JComboBox) field(get, "jCip")).getItemCount()) > 0);

        FILE.delete();
        onEdt(() -> {
            get.reset();
            return null;
        });
        // With the file gone, reset shows the first-run message and clears the value labels.
        assertEquals("您这是首次配置您的服务器!", text(get, "jLinfo"));
        assertEquals("", text(get, "jLip"));
        assertEquals("", text(get, "jLtime"));
    }

    @Test
    public void dataSerBindsTheStoredAddressAndAsksForSettingsWhenTheFileIsShort() throws Exception {
        int port;
        // Binds port 0 to learn a free port, then releases it for dataSer to bind.
        try (DatagramSocket free = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            port = free.getLocalPort();
        }
        write("IP:127.0.0.1&port:" + port + "&configPath:c&Mediapath:m&time:t&");
        dataSer ser = new dataSer();
        assertEquals("127.0.0.1", ser.getIP());
        assertEquals(port, ser.getPort());
        DatagramSocket sock = ser.getSocket();
        assertEquals(port, sock.getLocalPort());
        assertEquals("127.0.0.1", sock.getLocalAddress().getHostAddress());
        sock.close();
        // The last field has no & after it, yet dataSer must still open a socket.
        write("IP:127.0.0.1&port:" + port); // no & after the last field
        new dataSer().getSocket().close();

        // A record with no IP field still gives a socket, and it also makes dataSer open setConfig
        // to ask for settings.
        write("port:0&");
        new dataSer().getSocket().close();
        waitFor(setConfig.class);
    }
}
