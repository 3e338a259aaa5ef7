/*
 * Tests BluetoothAudioController, which finds and connects the receiver's audio side over classic
 * Bluetooth. Each device is built with a name, a bonded state and a device class. found and
 * connected send the system's discovery and A2DP connection broadcasts, each followed by a host
 * run so the app's receivers handle them. A2DP proxies come from BluetoothA2dp's non-public
 * constructor and are registered on the shadow adapter as the proxy handed out for that profile.
 */
package com.raltelio.screenrecorder.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.IBluetoothA2dp;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.raltelio.screenrecorder.R;
import com.raltelio.screenrecorder.ui.RecordingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class BluetoothAudioControllerTest {

    @Test
    public void pairedAudioSideOfTheRightClassSetsTheScreensBluetoothState() {
        Receiver r = new Receiver();
        // The A2DP proxy is registered before the app starts, so its controller can obtain it.
        shadowOf(r.adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp(r));
        // This DevInfo uses name tag 8, the audio side, with the same name as the devices below.
        r.startAppWithUsbLink(Receiver.devInfo(8, "OneBit-audio", 0));
        View bluetoothState = r.host.activity(RecordingActivity.class).findViewById(R.id.mirror_ble_state_img);

        // This device has the matching name but a phone class, so the state image must stay
        // hidden: a name match alone is not enough.
        BluetoothDevice phone = device(r, "5A:00:00:00:00:01", "OneBit-audio", BluetoothClass.Device.PHONE_SMART);
        found(r, phone);
        connected(r, phone);
        assertEquals("not an audio device", View.GONE, bluetoothState.getVisibility());

        // Only the hands-free audio/video class together with the matching name makes the state
        // image visible.
        BluetoothDevice audio = device(r, "5A:00:00:00:00:02", "OneBit-audio", BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE);
        found(r, audio);
        connected(r, audio);
        assertEquals(View.VISIBLE, bluetoothState.getVisibility());
    }

    @Test
    public void aProxyObtainedAgainAfterDisableIsTheOneInUse() {
        Receiver r = new Receiver();
        shadowOf(r.adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp(r));
        // Each ensureAdapterReady obtains an A2DP proxy, and closeA2dpProfile gives it back to the
        // adapter.
        BluetoothAudioController audio = new BluetoothAudioController(r.host.app);
        audio.ensureAdapterReady();
        audio.closeA2dpProfile();
        // A second proxy is registered after the first was closed. If the controller kept the
        // first object, closing it would leave this one active and the assert below would fail.
        shadowOf(r.adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp(r)); // the stack's next proxy
        audio.ensureAdapterReady();
        audio.closeA2dpProfile();
        assertFalse("the new proxy was taken and closed", shadowOf(r.adapter).hasActiveProfileProxy(BluetoothProfile.A2DP));
    }

    @Test
    public void aConnectedHeadsetEndsTheSearchAndARefusedConnectIsTriedAgain() {
        Receiver r = new Receiver();
        BluetoothDevice d = device(r, "5A:00:00:00:00:02", "OneBit-audio", BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE);
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headset).addConnectedDevice(d);
        shadowOf(r.adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        shadowOf(r.adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        BluetoothA2dp a2dp = a2dp(r);
        // tries is an array so the lambda below can count calls into it.
        int[] tries = {0};
        // the A2DP service refuses the hidden connect, as it does an app without BLUETOOTH_PRIVILEGED
        ReflectionHelpers.setField(a2dp, "mService", Proxy.newProxyInstance(IBluetoothA2dp.class.getClassLoader(),
                new Class<?>[]{IBluetoothA2dp.class}, (p, m, a) -> {
                    // Every call on the fake service counts as one try and throws, so tries counts
                    // the connects that reached the service.
                    tries[0]++;
                    throw new SecurityException("Need BLUETOOTH_PRIVILEGED permission");
                }));
        shadowOf(r.adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        BluetoothAudioController audio = new BluetoothAudioController(r.host.app);
        audio.ensureAdapterReady();
        // Sets the name the controller searches for, with an empty second argument.
        audio.setTargetName("OneBit-audio", "");

        // The headset proxy already lists d as connected, so the search ends without discovery and
        // the headset proxy is released.
        audio.connectConnectedDevice();
        assertFalse("the headset-only device is found", r.adapter.isDiscovering());
        assertFalse("the proxy asked for is closed", shadowOf(r.adapter).hasActiveProfileProxy(BluetoothProfile.HEADSET));
        // Each discovery report of d leads to one connect. The first was refused with
        // SecurityException, so the second find must try again, giving 2.
        found(r, d);
        found(r, d);
        assertEquals("the second find connects again", 2, tries[0]);
    }

    /**
     * BluetoothA2dp has no public constructor, so the (Context, BluetoothAdapter) one is called by
     * reflection to tie the proxy to r's adapter.
     */
    static BluetoothA2dp a2dp(Receiver r) {
        return ReflectionHelpers.callConstructor(BluetoothA2dp.class,
                ClassParameter.from(Context.class, r.host.app), ClassParameter.from(BluetoothAdapter.class, r.adapter));
    }

    static BluetoothDevice device(Receiver r, String address, String name, int deviceClass) {
        BluetoothDevice d = r.adapter.getRemoteDevice(address);
        shadowOf(d).setName(name);
        shadowOf(d).setBondState(BluetoothDevice.BOND_BONDED);
        // The class is built from the raw device-class int through BluetoothClass's int
        // constructor.
        shadowOf(d).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ClassParameter.from(int.class, deviceClass)));
        return d;
    }

    /** Discovery reports the device. */
    static void found(Receiver r, BluetoothDevice d) {
        r.host.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
        // The 50 ms run lets the broadcast reach the app's receivers before the caller checks the
        // result.
        r.host.run(50);
    }

    /** Its A2DP side connects. */
    static void connected(Receiver r, BluetoothDevice d) {
        r.host.app.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, d));
        r.host.run(100);
    }
}
