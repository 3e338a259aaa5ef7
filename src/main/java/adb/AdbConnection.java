/*
 * Turns one touch event into an Android "input" shell command and writes it, newline-terminated,
 * to a shell stream that AdbFactory opened and keeps draining. The returned code tells the caller
 * whether the shell must be reopened.
 */
package adb;

import com.tananaev.adblib.AdbStream;

import java.io.IOException;

/**
 * A shell on the phone's adb daemon, opened by AdbFactory. Each touch becomes one "input" command.
 */
public class AdbConnection {
    /**
     * Opened by AdbFactory.connect; this class only writes to it.
     */
    private final AdbStream stream;

    AdbConnection(AdbStream stream) {
        this.stream = stream;
    }

    /**
     * action is the device's touch action as a decimal string, with MotionEvent's codes: "0" down,
     * "1" up, "2" move. Any other action gives a tap at (x, y) when pressed is set, and nothing
     * otherwise. Returns 0 when the command was written, -2 when the shell is gone (the caller
     * reconnects), -1 when interrupted.
     */
    public int sendTouch(String action, short x, short y, boolean pressed) {
        String command;
        switch (action) {
            case "0":
                command = "input motionevent DOWN " + x + " " + y;
                break;
            case "1":
                command = "input motionevent UP " + x + " " + y;
                break;
            case "2":
                command = "input motionevent MOVE " + x + " " + y;
                break;
            default:
                if (!pressed) {
                    return 0;
                }
                command = "input tap " + x + " " + y;
                break;
        }
        // Checked only after the command is built, so the tap case with pressed false returns 0
        // even when the shell is gone.
        if (stream.isClosed()) {
            return -2;
        }
        try {
            // The newline ends the command line so the shell runs it. For example, action "0" at
            // (100, 200) writes "input motionevent DOWN 100 200".
            stream.write(command + "\n");
            return 0;
        } catch (IOException e) {
            return -2;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the calling thread still sees it after the -1.
            Thread.currentThread().interrupt();
            return -1;
        }
    }
}
