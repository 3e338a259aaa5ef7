/*
 * Acts as USB host: a background thread polls for an attached device matching one of two
 * vendor/product id pairs, claims its vendor-specific interface and bulk-reads from it. Each
 * 4-byte read is answered with four zero bytes, and other reads go to CtrlCenter.onReceive. The
 * controller writes back through write, which splits data into 16 KiB bulk transfers. A
 * UsbReadWatchdog, started on a session's first read, ends listening after about three seconds
 * without data. run then closes the connection and scans again, holding the lock so the close
 * never overlaps a write.
 */
package com.raltelio.screenrecorder.ctrl;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class UsbHostReader extends Thread implements CtrlCenter.DataSink {

    /**
     * Created and started by getInstance; shutdown clears it so the next getInstance starts a new
     * thread.
     */
    public static UsbHostReader instance;

    private final int bufferSize = 128;
    volatile boolean stopped = false;
    private UsbEndpoint outEndpoint = null;
    private UsbEndpoint inEndpoint = null;

    private UsbDeviceConnection connection = null;
    UsbManager usbManager = null;
    private UsbReadWatchdog watchdog = null;
    private CtrlCenter owner = null;
    /**
     * Controls the inner read loop. The watchdog clears it to end a session, and run sets it back
     * to true after closing the connection.
     */
    private boolean listening = true;
    UsbDevice device;

    final int chunkSize = 16*1024;

    ReentrantLock lock = new ReentrantLock();

    private UsbHostReader() {
        this.owner = CtrlCenter.getInstance();
    }

    public static UsbHostReader getInstance() {

        if (instance == null) {
            instance = new UsbHostReader();
            instance.start();
        }

        return instance;
    }

    /**
     *
     * @return <0 failure =0 ok
     */
    private int initDevice(UsbManager usbManager, UsbDevice usbDevice) {
        // Returns 0 only when a vendor-specific interface was claimed and both endpoints assigned.
        // Every failure after openDevice closes and nulls connection.
        int ret = -1;

        if (usbManager.hasPermission(usbDevice) == false) {
            log("no permission.");
            return ret;
        }

        connection = usbManager.openDevice(usbDevice);

        // For this id pair, a vendor control transfer is sent, the device is closed and -1 is
        // returned, so it is never listened to. Only the other pair accepted by findDevice reaches
        // the interface setup below.
        if (usbDevice.getVendorId()==0x05ac && usbDevice.getProductId()==0x12ad) {
            log("######switch mode.");
            ret = connection.controlTransfer(0x61, 0x51, 0x00, 0x00, null, 0, 0, 1000);

            try { Thread.sleep(500); } catch ( InterruptedException e ) { }

            connection.close();
            connection = null;
            ret = -1;
            return ret;
        }

        UsbInterface usbInterface=null;
        int interfaceCount = usbDevice.getInterfaceCount();
        log("interface count: "+interfaceCount);
        boolean claimState;
        for (int i=0; i<interfaceCount; ++i) {
            try {
                usbInterface = usbDevice.getInterface(i);
                if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC) {

                    // The first vendor-specific interface is claimed with force set, which
                    // detaches any kernel driver. A failed claim ends the search.
                    claimState = connection.claimInterface(usbInterface, true);
                    if (claimState == false) {
                        log("claim failure, ret: "+claimState);
                        break;
                    }
                    log("endpoint count: "+usbInterface.getEndpointCount());
                    // Expects the interface to have endpoints at indices 0 and 1.
                    UsbEndpoint ep1 = usbInterface.getEndpoint(0);
                    UsbEndpoint ep2 = usbInterface.getEndpoint(1);

                    log("ep address, ep0: "+ep1.getAddress()+" ep1: "+ep2.getAddress());

                    // Direction comes from the address's IN bit: an address of 0x81 has 0x80 set,
                    // so endpoint 0 becomes the input and endpoint 1 the output.
                    if ((ep1.getAddress()&UsbConstants.USB_DIR_IN) != 0) {
                        inEndpoint = ep1;
                        outEndpoint = ep2;
                    } else {
                        inEndpoint = ep2;
                        outEndpoint = ep1;
                    }
                    ret = 0;
                    break;
                }
                else {
                    continue;
                }
            } catch (Exception e) {
                Logger.logException(e);
                log("claim failure.");
                break;
            }
        }
        if (ret < 0 && connection != null) {
            connection.close();
            connection = null;
        }
        return ret;
    }

    /**
     * Fetches usbManager from the app context if setUsbManager wasn't called. Returns the first
     * listed device matching either id pair, or null when none matches or a call throws.
     */
    private UsbDevice findDevice() {

        UsbDevice usbDevice = null;
        try {
            if (usbManager == null) {
                if (AppPrefs.getAppContext() != null) {
                    usbManager = (UsbManager) AppPrefs.getAppContext().getSystemService(Context.USB_SERVICE);
                }
                else {
                    Logger.logInfo("MirrorPreferenceHelper.getContext() is null..");
                }
            }

            HashMap<String, UsbDevice> deviceList;
            if( usbManager != null) {
                deviceList = usbManager.getDeviceList();
                for (Map.Entry<String, UsbDevice> entry : deviceList.entrySet()) {

                    usbDevice = entry.getValue();
                    Logger.logInfo("########UsbDevice vid="+usbDevice.getVendorId()+",pid="+usbDevice.getProductId());
                    if ((usbDevice.getVendorId()==0x05ac && usbDevice.getProductId()==0x12ad) || (usbDevice.getVendorId()==0x18d1 && usbDevice.getProductId()==0x2d04)) {
                        return usbDevice;
                    }
                }
            }else{
                Logger.logInfo("scanDevice usbManager is null...");
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Sends the packet in chunkSize pieces while holding the lock, so concurrent writers and the
     * close in run are serialized. Example: 40000 bytes go out as 16384, 16384 and 7232, with
     * pktCount ending at 3. A short or failed transfer throws and is caught, returning -1. A null
     * connection also returns -1, possibly after part of the data went out.
     */
    @Override
    public int write(byte[] buffer, int pktOff, int pktLen) {

        try {
            lock.lock();

            int offset = pktOff;
            int buffLen;
            int state;
            int len = pktLen;
            int pktCount = 0;
            while (len > 0) {
                if (len > chunkSize) {
                    buffLen = chunkSize;
                } else {
                    buffLen = len;
                }

                if (connection != null) {
                    state = connection.bulkTransfer(outEndpoint,
                            buffer, offset, buffLen, 1000);
                } else {
                    return -1;
                }
                if (state != buffLen) {
                    Logger.logInfo("connection.bulkTransfer===state==" + state
                            + ", buffer pktLen==" + buffLen+",pktCount=" + pktCount);
                    Logger.dumpBytes(buffer, 0,16);
                    throw new RuntimeException("state!=len");
                }
                offset += buffLen;
                len -= buffLen;
                pktCount++;
            }

            // A 1024-byte packet gets the trailing zero-length transfer, and so does an empty one,
            // whose chunk loop never ran; a 1000-byte packet doesn't.
            if (connection != null) {
                // terminate transfers that are a multiple of 512 bytes with a zero-length packet
                if (pktLen%512 == 0) {
                    state = connection.bulkTransfer(outEndpoint, buffer,
                            0, 0, 1000);
                }
            }else{
                return -1;
            }
            return pktLen;
        }catch(Exception e){

            Logger.logException(e);
            return -1;
        }finally {
            lock.unlock();
        }
    }

    @Override
    public void interrupt() {
        // stopped is read only by the outer loop, between device sessions; an open session ends
        // through the watchdog or failed reads.
        stopped = true;
        super.interrupt();
        if (watchdog != null) {
            watchdog.interrupt();
        }
    }

    /**
     * Wakes nothing; the reader stops at its next outer-loop check and the watchdog after its
     * current tick.
     */
    public void shutdown() {
        stopped = true;
        if (watchdog != null) {
            watchdog.shutdown();
        }
        instance = null;
    }

    @Override
    public void run() {

        int len;
        byte[] buffer = new byte[chunkSize];
        byte[] hearts = new byte[] {0,0,0,0};

        Logger.logInfo("start usb host......");
        while (stopped == false) {
            try {
                UsbDevice device = findDevice();
                if (device == null) {
                    Thread.sleep(2000);
                    continue;
                }

                this.device = device;
                int state = initDevice(usbManager, device);
                if (state < 0) {
                    Logger.logInfo("init device failure.");
                    Thread.sleep(1000);
                    continue;
                }
                Logger.logInfo("open device ok.");
                Thread.sleep(200);

                while (listening) {
                    // Each read waits at most one second, so the loop keeps running even when the
                    // device is silent.
                    len = connection.bulkTransfer(inEndpoint, buffer, 0, buffer.length, 1000);

                    // Read once into a local, because the watchdog thread nulls the field when it
                    // ends. The first read of a session registers this reader and starts the
                    // watchdog, whatever that read returned.
                    UsbReadWatchdog dog = watchdog;
                    if(dog ==null){
                        owner.registerIo(CtrlCenter.ConnectionType.TYPE_AOA, this);
                        dog = watchdog = new UsbReadWatchdog();
                        dog.start();
                        AppPrefs.isOtgDeviceConnected = true;
                    }

                    // Once the watchdog has ended and cleared isOtgDeviceConnected, a failed read
                    // ends the session. Before that, failures retry every 100 ms without resetting
                    // the idle count, so about three seconds of failures also end it.
                    if (len < 0) {
                        Logger.logInfo("usb host data in failure. ret=="+len);
                        if (AppPrefs.isOtgDeviceConnected == false) {
                            listening = false;
                            Logger.logInfo("otg usb host disconnect close timeout timer....");
                        }
                        Thread.sleep(100);
                        continue;
                    } else if (len == 0) {
                        continue;
                    }

                    dog.resetIdle();

                    // Any 4-byte read, whatever its content, is answered with four zero bytes and
                    // not passed to the controller.
                    if (len == 4) {
                        // heart break
                        if (write(hearts, 0, 4) < 0) {
                            Logger.logInfo("usb host heartbreak data out failure.");
                        }

                    } else {
                        owner.onReceive(buffer, 0, len);
                    }
                }

                Logger.logInfo("usb host listen exit.");
                // Stops a still-running watchdog, then closes the connection under the lock so no
                // write is mid-transfer, and re-arms listening for the next device.
                UsbReadWatchdog dog = watchdog;
                if (dog != null) {
                    dog.interrupt();
                }

                lock.lock();
                try {
                    connection.close();
                    connection = null;
                    outEndpoint = null;
                    inEndpoint = null;
                    listening = true;
                } finally {
                    lock.unlock();
                }
                Thread.sleep(2000);
            } catch ( InterruptedException ex ) {
                ex.printStackTrace();
                Logger.logException(ex);
            }
        }

    }

    private void log(String msg) {
        Logger.logInfo(msg);
    }

    public void setUsbManager(UsbManager manager) {
        usbManager = manager;
    }

    /**
     * Counts 100 ms ticks, so 30 ticks without resetIdle is about three seconds. On timeout or
     * interrupt it ends the listen loop, unregisters from the controller, nulls the reader's
     * watchdog field and marks the OTG device disconnected.
     */
    class UsbReadWatchdog extends Thread {

        int idleCount=0;
        /**
         * Shadows the reader's stopped field; here it is only the watchdog's own flag.
         */
        volatile boolean stopped = false;

        @Override
        public void interrupt() {
            stopped = true;
            super.interrupt();
        }

        @Override
        public void run() {
            try {
                while (stopped == false) {
                    idleCount += 1;
                    if (idleCount == 30) { // usb host 3 seconds
                        Logger.logInfo("usb host long time no receive data.");
                        break;
                    }
                    Thread.sleep(100);;
                }
            } catch ( InterruptedException e ) {
            }

            listening = false;
            owner.postUnregisterIo();
            watchdog = null;
            AppPrefs.isOtgDeviceConnected = false;
            Logger.logInfo("timer close usb host reader end");
        }

        public void resetIdle() {
            idleCount = 0;
        }

        public void shutdown() {
            stopped = true;
        }
    }
}
