/*
 * Runs one background thread that waits for a permitted USB accessory, opens it and relays its
 * traffic to CtrlCenter. The run loop polls once a second. After opening, it discards reads until
 * a 4-byte packet arrives and echoes it back. It then forwards every other packet to the
 * controller and echoes later 4-byte packets through a Timer. A ReadWatchdog, started on the first
 * packet of a session, unregisters the reader after about four seconds without data. All writes,
 * whether from the controller, the timer or the read loop, go through the synchronized
 * writeOutput.
 */
package com.raltelio.screenrecorder.ctrl;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * android open accessory
 *
 */
public class AoaReader extends Thread implements CtrlCenter.DataSink {


	private static AoaReader instance;
	/**
	 * Must be set through setUsbManager before an accessory has been seen three times, because run
	 * opens the accessory through it.
	 */
	private UsbManager usbManager = null;
	private CtrlCenter controller = null;
	/**
	 * Non-null only while this reader is registered with the controller. The read loop creates it,
	 * and the watchdog sets it back to null when it ends; both happen under this object's monitor.
	 */
	private ReadWatchdog watchdog = null;
	private volatile boolean stopped = false;
	private UsbAccessory accessory = null;
	private boolean alive = true;
	private FileInputStream input = null;
	private FileOutputStream output = null;
	private ParcelFileDescriptor pfd = null;
	private ReentrantLock lock = new ReentrantLock();
	private Condition condition = lock.newCondition();
	private boolean ready = false;
	private Timer timer;

	private AoaReader(){
		this.controller = CtrlCenter.getInstance();
	}

	/**
	 * Each close has its own try, so one failure can't skip the others. Nulling the streams
	 * afterwards makes writeOutput return -1 until the next open. Being synchronized like
	 * writeOutput means no write runs during teardown.
	 */
	private synchronized void closeStreams() {
        try{
            pfd.close();
        }catch(Exception e) {
            Logger.logException(e);
        }
		try{
			output.close();
		}catch(Exception e) {
		}
		try{
            input.close();
        }catch(Exception e) {
            Logger.logException(e);
        }
        controller.closeAdb();
		pfd = null;
		input = null;
		output = null;
	}

	public static AoaReader getInstance(){

		if(instance ==null){
			instance = new AoaReader();
			instance.start();
		}
		return instance;
	}

	/**
	 * Only the first listed accessory is considered. Null, returned when there is none or it lacks
	 * permission, makes run reset its sighting count.
	 */
	private UsbAccessory findAccessory(){

        if (AppPrefs.getAppContext() == null) {
            throw new RuntimeException("service is not ready here");
        }

        UsbManager manager = (UsbManager) AppPrefs.getAppContext().getSystemService(Context.USB_SERVICE);
        UsbAccessory[] accessories = manager.getAccessoryList();

		if (accessories==null || accessories[0]==null ) {
			return null;
		}

        if (manager.hasPermission(accessories[0]) == false) {
            return null;
        }

        return accessories[0];
	}

	/**
	 * Returns pktLen after writing and flushing, or -1 when no stream is open or the write fails.
	 * After a failure the output is closed and nulled, so every later write returns -1 until run
	 * reopens the accessory.
	 */
	private synchronized int writeOutput(byte[] buffer, int pktOff, int pktLen){

		try {

		    if (output != null) {
                output.write(buffer, pktOff, pktLen);
                output.flush();
                return pktLen;
            }

		} catch (IOException ex) {
			Logger.logException(ex);
			try {
				output.close();
				output = null;
			} catch (IOException e) {
			}
		}
		return -1;
	}

	@Override
	public void interrupt() {
	    // Sets stopped before interrupting, so the loop ends after the interrupted sleep instead
	    // of polling again; it also ends the watchdog.
	    stopped = true;
		super.interrupt();
		if (watchdog != null) {
		    watchdog.interrupt();
        }
	}

	/**
	 * Wakes nothing: the reader leaves its loops only at its next stopped check, and the watchdog
	 * ends after its current tick.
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

		int count = 0;
		int len = -1;
		byte[] buffer = new byte[1024*100];
		 
		Logger.logInfo("start read pfd.");
		while(stopped == false){
			try {
				Thread.sleep(1000);

				UsbAccessory accessory = findAccessory();
				if (accessory == null) {
					count = 0;
					continue;
				}
				// open only after the accessory has been seen on three consecutive polls
				if (count++ < 2) {
					continue;
				}

                pfd = usbManager.openAccessory(accessory);
                // A null descriptor resets the count, so the accessory must again be seen three
                // polls in a row before the next attempt.
                if (pfd == null) {
                    Logger.logInfo("open accessory failure pfd=null, usbAccessory: "+accessory);
                    Thread.sleep(1000);
                    count = 0;
                    continue;
                }
                AppPrefs.isUsbAoaConnected = true;
                input = new FileInputStream(pfd.getFileDescriptor());
                output = new FileOutputStream(pfd.getFileDescriptor());

                try {
                    // eat heart break
                    while (stopped == false) {
                        // Reads that aren't exactly 4 bytes are thrown away here; the first 4-byte
                        // packet is echoed directly to begin the session.
                        len = input.read(buffer, 0, buffer.length);
                        if (len < 0) {
                            throw new IOException("accessory end of stream");
                        }
                        if (len == 4) {
                            Logger.logInfo("got first heartbreak");
                            writeOutput(buffer, 0, len);
                            break;
                        }
                    }

                    while (stopped == false) {
                        len = input.read(buffer, 0, buffer.length);
                        if (len < 0) {
                            throw new IOException("accessory end of stream");
                        }

                        // the watchdog ends under the same lock, so it can't null or cancel these between check and use
                        synchronized (this) {
                            // Runs on the first packet after opening, or after the watchdog has
                            // ended a session: it registers this reader as the controller's AOA
                            // sink and starts a fresh watchdog.
                            if(watchdog==null){
                                controller.registerIo(CtrlCenter.ConnectionType.TYPE_AOA, this);
                                //start watch dog
                                watchdog = new ReadWatchdog();
                                watchdog.start();
                            }
                            if(timer == null){
                                timer = new Timer();
                            }

                            watchdog.resetIdle();
                            // Every packet resets the idle count. A 4-byte packet is echoed from
                            // the Timer thread, so the read loop doesn't wait on the write.
                            if(len !=4){
                                controller.onReceive(buffer, 0, len);
                            }else{
                                //单独处理android heartbreak
                                timer.schedule(new DelayedWrite(buffer, 0, len), 0);
                            }
                        }
                    }
                } catch (IOException ex) {
                    Logger.logException(ex);
                }

                // Reached on end of stream or an IOException: mark disconnected, close everything,
                // stop the watchdog, then wait four seconds before polling again.
                AppPrefs.isUsbAoaConnected = false;
                closeStreams();
                synchronized (this) {
                    if(watchdog!=null){
                        watchdog.interrupt();
                    }
                }
				Thread.sleep(1000 * 4);
				count = 0;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		Logger.logInfo("aoa device read task exit.");
	}

    /**
     * Copies the bytes when constructed, because run reuses its buffer for the next read, which
     * can finish before the timer task runs.
     */
    class DelayedWrite extends TimerTask {

        private byte[] data;

        public DelayedWrite(byte[] buffer, int offset, int length) {
            data = new byte[length];
            System.arraycopy(buffer, offset, data, 0, length);
        }

        @Override
        public void run() {
            writeOutput(data, 0, data.length);
        }
    }

	@Override
	public int write(byte[] buffer, int offset, int len) {

		return writeOutput(buffer, offset, len);
	}

	/**
	 * Counts 100 ms ticks, so 40 ticks without resetIdle is about four seconds of silence. On
	 * timeout or interrupt it unregisters, clears watchdog and cancels the timer under the
	 * reader's monitor. It leaves the accessory streams open; the next packet registers again.
	 */
	class ReadWatchdog extends Thread {

        int idleCount=0;
        /**
         * Shadows the reader's stopped field; inside this class it is only the watchdog's own
         * flag.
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
                    if (idleCount == 40) {
                        Logger.logInfo("long time no receive data.");
                        break;
                    }
                    Thread.sleep(100);;
                }
            } catch ( InterruptedException e ) {
            }

            synchronized (AoaReader.this) {
                controller.postUnregisterIo();
                watchdog = null;

                try{
                    timer.cancel();
                    timer = null;
                }catch (Exception e) {Logger.logException(e);}
            }
            Logger.logInfo("timer close fd reader end");
        }

        public void resetIdle() {
            idleCount = 0;
        }

        public void shutdown() {
            stopped = true;
        }
    }

    public void setUsbManager(UsbManager manager) {
        usbManager = manager;
    }
}
