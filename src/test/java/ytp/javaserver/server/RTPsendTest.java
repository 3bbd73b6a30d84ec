/*
 * Tests RTPsend in three ways. It streams a generated WAV file to a local socket and checks the
 * first datagram's RTP header. It checks that init returns false for a zero-filled file. It checks
 * how checkForVideoSizes adjusts frame sizes for JPEG and H.263 and leaves other formats alone.
 */
package ytp.javaserver.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;

import javax.media.Format;
import javax.media.MediaLocator;
import javax.media.format.VideoFormat;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

public class RTPsendTest {

    @Test
    public void streamsAWavFileAsRtpPackets() throws Exception {
        // 2 s of an 8 kHz 16-bit mono tone
        byte[] pcm = new byte[32000];
        // Each 16-bit sample is stored low byte first, which matches bigEndian=false in the format
        // below. 32000 bytes hold 16000 samples.
        for (int i = 0; i < pcm.length / 2; i++) {
            short v = (short) (8000 * Math.sin(i / 10.0));
            pcm[2 * i] = (byte) v;
            pcm[2 * i + 1] = (byte) (v >> 8);
        }
        AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
        File wav = new File("tone.wav");
        // The stream length is counted in frames, and one mono 16-bit frame is 2 bytes, hence
        // pcm.length / 2.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length / 2), AudioFileFormat.Type.WAVE, wav);

        InetAddress to = InetAddress.getByName("127.0.0.2");
        // The receiving socket binds the same address and port that RTPsend sends to.
        try (DatagramSocket sock = new DatagramSocket(22224, to)) {
            sock.setSoTimeout(5000);
            RTPsend send = new RTPsend(new MediaLocator(wav.toURI().toURL()), to, 22224);
            send.run();
            DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
            // Waits for one datagram, up to 5 s, and stops the sender as soon as it arrives.
            sock.receive(p);
            send.stop();
            // The top two bits of byte 0 hold the RTP version. A header byte of 0x80 gives 0x80 >>
            // 6 = 2.
            assertEquals(2, (p.getData()[0] & 0xff) >> 6); // RTP version
            // The low 7 bits of byte 1 hold the payload type. RTCP packet types 200 to 204 would
            // show up there as 72 to 76, so a value below 72 rules them out.
            assertTrue((p.getData()[1] & 0x7f) < 72); // a media payload type, not RTCP
        }
    }

    @Test
    public void initFailsOnAFileThatCannotBeConfigured() throws Exception {
        File broken = new File("broken.mpg");
        // 100 zero bytes give a file that processing cannot configure, so init must return false.
        Files.write(broken.toPath(), new byte[100]);
        assertFalse(new RTPsend(new MediaLocator(broken.toURI().toURL()), InetAddress.getByName("127.0.0.2"), 22226).init());
    }

    @Test
    public void checkForVideoSizesFitsJpegAndH263Sizes() {
        // The one-argument constructor with null is enough here, because checkForVideoSizes uses
        // only its two arguments.
        RTPsend send = new RTPsend(null);
        Format jpeg = new VideoFormat(VideoFormat.JPEG_RTP);
        Format h263 = new VideoFormat(VideoFormat.H263_RTP);
        // JPEG rounds 330×245 to 328×240. The H.263 cases map 100×80 to 128×96, 160×120 to 176×144
        // and 176×144 to 352×288.
        assertEquals(new Dimension(328, 240), size(send.checkForVideoSizes(video(330, 245), jpeg)));
        assertEquals(new Dimension(128, 96), size(send.checkForVideoSizes(video(100, 80), h263)));
        assertEquals(new Dimension(176, 144), size(send.checkForVideoSizes(video(160, 120), h263)));
        assertEquals(new Dimension(352, 288), size(send.checkForVideoSizes(video(176, 144), h263)));
        Format other = new VideoFormat(VideoFormat.RGB);
        // Any other encoding returns the very same Format object, unchanged.
        assertSame(other, send.checkForVideoSizes(video(330, 245), other));
    }

    static VideoFormat video(int width, int height) {
        // NOT_SPECIFIED leaves the frame rate and maximum data length unset, so only the encoding
        // and size matter.
        return new VideoFormat(VideoFormat.RGB, new Dimension(width, height), Format.NOT_SPECIFIED, null, Format.NOT_SPECIFIED);
    }

    static Dimension size(Format f) {
        return ((VideoFormat) f).getSize();
    }
}
