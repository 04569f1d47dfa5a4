/*
 * Runs one discovery round on a background thread. It sends an encoded EchonetFrame request from a
 * multicast socket bound to src_port, then collects replies until a 10-second timer fires. The
 * request goes to the wlan0 IPv4 broadcast address when one is found and the smartlink.lan.address
 * property is unset; otherwise it goes to dst_addr. Each reply that decodes is routed to a
 * DeviceProber keyed by the sender's address, and every prober shares the socket and the
 * SearchListener. When the round ends, the timer is shut down, the listener's stop() is called and
 * the socket is closed.
 */
package jp.co.welrirel.hms.smartlink.discovery;

import android.content.Context;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.DebugLog;

public class UdpDiscoveryTask implements Runnable {
    
    protected int src_port;
    
    /**
     * Destination used only when no broadcast address is available; packets go to src_port on it.
     */
    InetAddress dst_addr;
    
    EchonetFrame request;
    
    /**
     * One prober per responding address, created on the first reply and found by a linear search
     * afterwards; only the run() thread touches the list.
     */
    private ArrayList<DeviceProber> sessions;
    
    protected SearchListener callback;
    /**
     * Holds the most recent decoded frame; it is replaced for each received datagram.
     */
    protected EchonetFrame reply = null;
    /**
     * Volatile because the timer thread sets it while run() polls it between receives.
     */
    protected volatile boolean isTimeout = false;
    
    UdpDiscoveryTask (int src_port, InetAddress dst_addr, EchonetFrame request, 
            SearchListener handler) {
        this.src_port = src_port;
        this.dst_addr = dst_addr;
        this.request = request;
        this.callback = handler;
        this.sessions = new ArrayList<DeviceProber>();
    }
    
    /**
     * Returns the broadcast address of the IPv4 address on the interface named wlan0, or null when
     * enumeration fails or no such address exists. The break leaves only the inner loop, so the
     * outer loop goes on scanning, but other interfaces never match the name.
     */
    private InetAddress getBroadcastAddress(final Context context){
        InetAddress broadcast = null;
        Enumeration<NetworkInterface> interfaces;
        try {
            interfaces = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            e.printStackTrace();
            return null;
        }
        while (interfaces.hasMoreElements()) {
            NetworkInterface networkInterface = interfaces.nextElement();
            Iterator<InterfaceAddress> iterator = networkInterface.getInterfaceAddresses().iterator();
            
            while (iterator.hasNext()) {
                InterfaceAddress interfaceAddress = iterator.next();
                if ("wlan0".equals(networkInterface.getName()) && interfaceAddress.getAddress() instanceof Inet4Address){
                    broadcast = interfaceAddress.getBroadcast();
                    break;
                }
            }
        }
        
        return broadcast;
    }

    @Override
    public void run() {
        
        
        // Single-thread timer that sets isTimeout 10 seconds after this point. The sending phase
        // below uses part of that time.
        ScheduledExecutorService schedule = Executors.newSingleThreadScheduledExecutor();
        schedule.schedule(new Runnable() {
            
            @Override
            public synchronized void run() {
                isTimeout = true;
                
                if (DebugLog.traceEnabled) {
                    DebugLog.logDebug(getClass(), "Multicast Timeup!!");
                }
            }
        }, 10000 ,TimeUnit.MILLISECONDS);
        
        
        DatagramSocket sock = null;
        try {
            sock = new MulticastSocket(src_port);
            // The 3-second receive timeout makes sock.receive return regularly, so the loop
            // notices isTimeout at most about 3 seconds after it is set.
            sock.setSoTimeout(3000);
            byte[] buff = request.encode();
            Context context = AppModel.getInstance().getApplicationContext();
            // Setting the smartlink.lan.address system property skips the lookup and forces the
            // multicast branch.
            InetAddress broadcast = System.getProperty("smartlink.lan.address") == null ? getBroadcastAddress(context) : null;
            if (broadcast == null) {
                if (DebugLog.infoEnabled) {
                    DebugLog.logWarning(getClass(), "Can't send broadcast because can't get broadcast address. Send multicast.");
                }
                DatagramPacket send_packet = new DatagramPacket (
                        buff,
                        buff.length,
                        dst_addr,
                        src_port);
                // Two multicast sends 1 second apart take about 2 seconds. An interrupt during the
                // sleep is logged, and the next send follows at once.
                for (int i=0; i<2; i++) {
                    sock.send(send_packet);
                    
                    if (DebugLog.traceEnabled) {
                        DebugLog.logDebug(getClass(), "send udp multicast  send_packet:" + (i + 1));
                    }
                    
                    try {
                        Thread.sleep(1000);
                        
                        if (DebugLog.traceEnabled) {
                            DebugLog.logDebug(getClass(), "Sleep send udp multicast  send_packet:" + (i + 1));
                        }
                        
                    }catch(InterruptedException e) {
                        e.printStackTrace();
                    }
                    
                    
                }
            } else {
                DatagramPacket send_packet = new DatagramPacket (
                        buff,
                        buff.length,
                        broadcast,
                        src_port);
                // Ten broadcast sends 500 ms apart take about 5 seconds, leaving roughly 5 of the
                // 10 seconds to read replies.
                for (int i=0; i<10; i++) {
                    sock.send(send_packet);
                    
                    if (DebugLog.traceEnabled) {
                        DebugLog.logDebug(getClass(), "send udp broadcast  send_packet:" + (i + 1));
                    }
                    
                    try {
                        Thread.sleep(500);
                        
                        if (DebugLog.traceEnabled) {
                            DebugLog.logDebug(getClass(), "Sleep send udp broadcast  send_packet:" + (i + 1));
                        }
                        
                    }catch(InterruptedException e) {
                        e.printStackTrace();
                    }
                    
                    
                }
                            
            
            }
            
            
            while (!isTimeout) 
            {
                try 
                {
                    // A datagram longer than 1024 bytes is cut to fit the buffer before decoding.
                    byte [] rbuff = new byte[1024];
                    DatagramPacket receive = new DatagramPacket (rbuff, rbuff.length);
                    sock.receive(receive);
                    if (DebugLog.traceEnabled) {
                        DebugLog.logDebug(getClass(), "receive udp  receive_packet:");
                    }
                    reply = new EchonetFrame((short)0);
                    int len = reply.decodeWithHeader(rbuff);
                    // A result of -1 means the bytes did not decode as a frame; the datagram is
                    // dropped and the loop keeps waiting.
                    if (len == -1)
                    {
                        continue;
                    }
                                        
                    InetAddress addr = receive.getAddress();

                    DeviceProber prober = null;
                    for (int i=0; i<sessions.size(); i++) 
                    {
                        // Sessions are matched by source IP address only, so replies from any port
                        // of the same host go to one prober.
                        if (addr.equals(sessions.get(i).getAddress())) 
                        {
                            prober = sessions.get(i);
                            break;
                        }
                    }
                    if (prober == null)
                    {
                        // A new prober takes the transaction ID from this first reply and receives
                        // the shared socket and listener.
                        prober = new DeviceProber(reply.transactionId, addr, sock, callback);
                        sessions.add(prober);
                    }
                    prober.handlePacket(reply);
                }
                catch (SocketTimeoutException e) 
                {
                    // タイムアウトは無視する.
                    e.printStackTrace();
                }
                catch (IOException e) 
                {
                    // 受信処理フロー内eの処理は無視する.
                    e.printStackTrace();
                }
            }
            
        }
        catch (IOException  e) 
        {
            // A failure to open the socket or to send ends the round early; the finally block
            // still runs.
            e.printStackTrace();
        }finally
        {
            // Cancels the pending timer if the round ended early, then calls the listener's stop()
            // and releases the port, in that order.
            schedule.shutdownNow();
            this.callback.stop();
            if (sock !=null)
            {
                sock.close();
            }
        }
    }
}
