// Example: streams a media file's tracks over RTP with RTPsend for some seconds, then stops.
// java -cp "target/classes:target/lib/*" examples/SendMedia.java <media file> <address> <port> <seconds>
import java.io.File;
import java.net.InetAddress;

import javax.media.MediaLocator;

import ytp.javaserver.server.RTPsend;

public class SendMedia {

    public static void main(String[] args) throws Exception {
        RTPsend send = new RTPsend(new MediaLocator(new File(args[0]).toURI().toURL()),
                InetAddress.getByName(args[1]), Integer.parseInt(args[2]));
        send.run();
        Thread.sleep(Integer.parseInt(args[3]) * 1000L);
        send.stop();
        System.exit(0);
    }
}
