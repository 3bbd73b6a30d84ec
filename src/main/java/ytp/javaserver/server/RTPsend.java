/*
 * Streams a media source to one client over RTP using JMF. init creates a data source and a
 * Processor from the MediaLocator and drives the Processor to Configured. It then picks an RTP
 * output format for each track, drives the Processor to Realized, and opens one RTPManager and
 * send stream per output stream before starting the Processor. waitForState blocks on stateLock;
 * the inner Conlist listener wakes it on each controller event and marks failure on a close event.
 * stop tears down the Processor and the RTP managers, and run is the thread entry that calls init.
 */
package ytp.javaserver.server;

import java.awt.Dimension;
import java.io.IOException;
import java.net.InetAddress;

import javax.media.ControllerClosedEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.DataSink;
import javax.media.Format;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.NoDataSourceException;
import javax.media.NoProcessorException;
import javax.media.Processor;
import javax.media.control.TrackControl;
import javax.media.format.VideoFormat;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.DataSource;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;
import javax.media.rtp.InvalidSessionAddressException;
import javax.media.rtp.RTPManager;
import javax.media.rtp.SendStream;
import javax.media.rtp.SendStreamListener;
import javax.media.rtp.SessionAddress;
import javax.media.rtp.SessionListener;
import javax.media.rtp.event.LocalPayloadChangeEvent;
import javax.media.rtp.event.NewSendStreamEvent;
import javax.media.rtp.event.SendStreamEvent;
import javax.media.rtp.event.SessionEvent;
import javax.media.rtp.event.StreamClosedEvent;

public class RTPsend implements Runnable {

    MediaLocator medialocal = null;
    DataSink datasink = null;
    Processor prosor = null;
    DataSource dataSource = null;
    /**
     * Base of the RTP port range: output stream i uses portBase + 2 * i both locally and at the
     * client. The three-argument constructor copies it from romport.
     */
    public int portBase;				 //Rtp session端口
    InetAddress inetRometo = null;              //客户地址
    int romport;                                //客户端口
    /**
     * Holds one RTPManager per output stream of the realized Processor. init fills it and stop
     * disposes it; it stays null until init reaches the stream loop.
     */
    RTPManager rtpMgrs[];

    /**
     * Only medialocal is set here, so inetRometo stays null and portBase stays 0.
     */
    public RTPsend(MediaLocator medialocal) {
        this.medialocal = medialocal;
    }

    @Override
    public void run() {
        // If the first init returns false, it runs once more and that result is discarded. Each
        // call builds a new data source and Processor.
        if (!init()) {
            init();
        }
    }

    /**
     * Local and remote RTP ports both start at romport, so the client must listen on the same port
     * numbers that the server binds.
     */
    public RTPsend(MediaLocator medialocal, InetAddress inetRometo, int romport) {//注意浏览器的ip要传进来
        this.medialocal = medialocal;
        this.inetRometo = inetRometo;
        this.romport = romport;
        portBase = romport;
        System.out.println(this.medialocal.toString() + "|" + this.inetRometo.toString() + romport);
    }

    /**
     * Returns false if a JMF factory call fails or the Processor does not reach Configured or
     * Realized. An error on a single RTP stream is only printed and that stream is skipped; the
     * method still starts the Processor and returns true.
     */
    public boolean init() {//初始化函数
        try {
            dataSource = Manager.createDataSource(medialocal);//根据medialocation创建数据源
            prosor = Manager.createProcessor(dataSource);//创建处理器，可对文件编码等操作
            // The listener is attached before configure is requested, so the events that
            // waitForState waits for are not lost.
            prosor.addControllerListener(new Conlist(this.prosor));//加控制监听器

            boolean bret = waitForState(prosor, Processor.Configured);
            if (bret == false) {
                System.out.println("函数内部发生了错误");
                return false;
            }
                TrackControl[] conTrons = prosor.getTrackControls();
                    if (conTrons.length < 0) {
                        return false;
                    }
                    // The output content is set to raw RTP before track formats are chosen, so
                    // each track's getSupportedFormats lists formats for RTP output.
                    ContentDescriptor cd = new ContentDescriptor("raw.rtp");//输出内容描述符
                    prosor.setContentDescriptor(cd);
                    boolean atLeastOneTrack = false;
                    // Each enabled track takes its first supported format, and a video format
                    // first passes through checkForVideoSizes to fit the frame size to the
                    // encoder. A track with no supported format is disabled and sends nothing.
                    for (int i = 0; i < conTrons.length; i++) {
                        if (conTrons[i].isEnabled()) {
                            Format supported[];
                            Format chosen;
                            supported = conTrons[i].getSupportedFormats();
                            if (supported.length > 0) {
                                if (supported[0] instanceof VideoFormat) {
                                    chosen = checkForVideoSizes(conTrons[i].getFormat(), supported[0]);
                                } else {
                                    chosen = supported[0];
                                }
                                conTrons[i].setFormat(chosen);//设置编码格式
                                atLeastOneTrack = true;
                            } else {
                                conTrons[i].setEnabled(false);
                            }
                        }
                    }
                    // Realize must finish before getDataOutput is called, because the output
                    // streams exist only once the Processor is realized.
                    bret = waitForState(prosor, Processor.Realized);
                    if (bret == false) {
                        return  false;
                    }
                    dataSource = prosor.getDataOutput();
                        // The cast relies on the raw RTP output being a push-buffer data source.
                        PushBufferDataSource pbds = ((PushBufferDataSource)dataSource);
                        PushBufferStream pbss[] = pbds.getStreams();
                        rtpMgrs = new RTPManager[pbss.length];
                        for (int i = 0; i < pbss.length; i++) {
                            try {
                            rtpMgrs[i] = RTPManager.newInstance();
                            // Ports step by two per stream, which leaves the odd port of each pair
                            // for RTCP. With romport 5000, stream 0 uses 5000 and stream 1 uses
                            // 5002.
                            int port = portBase + 2 * i;
                            SessionAddress local = new SessionAddress(InetAddress.getLocalHost(), port);
                            rtpMgrs[i].initialize(local);
                            SessionAddress remotoAdd = new SessionAddress(inetRometo, port);
                            rtpMgrs[i].addTarget(remotoAdd);//添加session
                            System.err.println("Created RTP session: " + port + "romoto:" + remotoAdd.getDataHostAddress() + "prot:" + remotoAdd.getDataPort());
                            // Index i selects the matching stream of the Processor's output data
                            // source.
                            SendStream stream = rtpMgrs[i].createSendStream(dataSource, i);
                            rtpMgrs[i].addSendStreamListener(new streamSend());
                            rtpMgrs[i].addSessionListener(new sessionlist());

                            //启动发送流
                            stream.start();
                            System.out.println("传输开始");
                        } 
                        catch (InvalidSessionAddressException e) {
                            System.out.println(e.toString());
                            System.out.println("发生错误!检查" + e.getMessage());
                        }
                         catch (Exception e) {
                            System.out.println(e.toString());
                            System.out.println("发生总体错误!检查" + e.getMessage());
                        }
                }
                // 发送流建立之后启动处理器，媒体数据才开始流出
                prosor.start();

        } catch (NoDataSourceException ex) {
            // A failure in the JMF factory calls ends init with false.
            System.out.println("错误发生了");
            return false;
        } catch (IOException ex) {
            System.out.println("错误发生了");
            return false;
        } catch (NoProcessorException e) {
            System.out.println(":" + e.toString());
            return false;
        }
        System.out.println("结束了");
        return true;
    }
    //同步锁
    private Integer stateLock = new Integer(0);
    /**
     * Set by a ControllerClosedEvent. Each waitForState call resets it at the start, so one failed
     * wait does not affect the next.
     */
    private boolean failed = false;

    /**
     * stateLock is the private monitor shared by waitForState and Conlist: the waiter waits on it
     * and the listener notifies it.
     */
    Integer getStateLock() {
        return stateLock;
    }

    void setFailed() {
        failed = true;
    }

    /**
     * Requests the asynchronous transition (configure or realize), then waits until the Processor
     * reaches nState or a close event sets failed. It returns true only in the first case and
     * false on failure or interrupt. Because the method is synchronized on this, two waits on the
     * same object never overlap.
     */
    private synchronized boolean waitForState(Processor p, int nState) {

        failed = false;

        if (nState == Processor.Configured) {
            p.configure();
        } else if (nState == Processor.Realized) {
            p.realize();
        }
        // JMF states are increasing ints, so getState() < nState means the target state has not
        // been reached yet.
        while (p.getState() < nState && !failed) {
            synchronized (getStateLock()) {
                try {
                    // Checked again under the lock, so an event that comes after the check above is not missed.
                    if (p.getState() < nState && !failed) {
                        getStateLock().wait();
                    }
                } catch (InterruptedException ie) {
                    return false;
                }
            }
        }
        if (failed) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Adjusts a video track's size to what the chosen encoder accepts and returns the supported
     * format intersected with that size. JPEG needs multiples of 8, so 321x241 becomes 320x240.
     * H.263 takes only fixed sizes chosen by width: below 128 gives 128x96, below 176 gives
     * 176x144, and anything wider gives 352x288, so width 160 maps to 176x144. Any other encoding
     * returns supported unchanged.
     */
    public Format checkForVideoSizes(Format original, Format supported) {

        int width, height;
        Dimension size = ((VideoFormat) original).getSize();
        Format jpegFmt = new Format(VideoFormat.JPEG_RTP);//编码器内容描述符
        Format h263Fmt = new Format(VideoFormat.H263_RTP);

        if (supported.matches(jpegFmt)) {
            // Integer division drops the remainder: 321 / 8 * 8 = 320.
            width = size.width % 8 == 0 ? size.width : size.width / 8 * 8;
            height = size.height % 8 == 0 ? size.height : size.height / 8 * 8;
        } else if (supported.matches(h263Fmt)) {
            if (size.width < 128) {
                width = 128;
                height = 96;
            } else if (size.width < 176) {
                width = 176;
                height = 144;
            } else {
                width = 352;
                height = 288;
            }
        } else {
            return supported;
        }
        // The intersection copies the new size into the supported format and keeps that format's
        // encoding and other fields.
        return (new VideoFormat(null, new Dimension(width, height), Format.NOT_SPECIFIED, null, Format.NOT_SPECIFIED)).intersects(supported);
    }

    /**
     * Controller listener attached to the Processor. It keeps the Processor but acts only through
     * the outer object's lock and failed flag.
     */
    class Conlist implements ControllerListener {

        Processor process;

        public Conlist(Processor process) {
            this.process = process;
        }

        @Override
        public synchronized void controllerUpdate(ControllerEvent ce) {
            // A close event means the Processor will not reach the target state, so the waiter is
            // told to give up.
            if (ce instanceof ControllerClosedEvent) {
                setFailed();
            }
            // This check holds for every event, so each event wakes the waiter to recheck the
            // Processor state.
            if (ce instanceof ControllerEvent) {
                synchronized (getStateLock()) {
                    getStateLock().notifyAll();
                }
            }
        }
    }
    

    /**
     * Stops and closes the Processor, then removes the targets of every RTP manager and disposes
     * it. The work runs only while prosor is non-null, and setting prosor to null makes a second
     * call do nothing.
     */
    public void stop() {//停止传输数据
        
        
    synchronized (this) {             
            if (prosor != null) {                
                prosor.stop();
                prosor.close();
                prosor = null;
                if (rtpMgrs != null) {
                for (int i = 0; i < rtpMgrs.length; i++) {
                    rtpMgrs[i].removeTargets("Session ended.");
                    rtpMgrs[i].dispose();
                    System.out.println("会话管理器关闭");
                }
                }
            }
        }
    }


    /**
     * Logs send-stream creation, close and payload changes, and changes no state.
     */
    class streamSend implements SendStreamListener {

        @Override
        public synchronized void update(SendStreamEvent event) {
            if (event instanceof NewSendStreamEvent) {
                System.out.println("数据产生了");
            }
            if (event instanceof StreamClosedEvent) {
                System.out.println("数据结束");
            }
            if (event instanceof LocalPayloadChangeEvent) {
                System.out.println("数据状态改变");
            }
        }
    }

    /**
     * Logs every session event without inspecting it.
     */
    class sessionlist implements SessionListener {

        @Override
        public synchronized void update(SessionEvent event) {
        System.out.println("产生时间");
        }
    }
}
