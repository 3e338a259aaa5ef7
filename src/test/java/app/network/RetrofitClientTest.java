/*
 * Checks request routing with two test backends. Calls tagged for the game go to the scheme, host
 * and port of RetrofitClient.gameUrl but keep their own path. Untagged calls use the backend.url
 * base.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import device.ServerHandler;
import host.Host;
import stubs.backend.TestBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RetrofitClientTest {

    @Test
    public void requestsTaggedGameGoToGameUrlsSchemeHostAndPortWithTheirOwnPath() throws Exception {
        TestBackend base = new TestBackend();
        TestBackend game = new TestBackend();
        // Gives the game backend's update log a version of its own, so the reply shows which
        // server answered.
        game.edit("update-log.json", "\"fileVersion\": \"1.1.0\"", "\"fileVersion\": \"9.9.9\"");
        System.setProperty("backend.url", base.url);
        Host host = new Host();
        ServerHandler handler = ServerHandler.getInstance();
        // The host is changed to localhost and the path set to /elsewhere/. This proves that only
        // the scheme, host and port are taken from gameUrl; the /elsewhere/ path must be dropped
        // for the request to be served.
        RetrofitClient.gameUrl = game.url.replace("127.0.0.1", "localhost") + "/elsewhere/";

        handler.getApiClient().reportReset();
        handler.getApiClient().requestUpdateLog();
        handler.getApiClient().requestDeviceUpgradeInfo(2, 257, "1.2.5");
        // The loop waits for all three results: the reset report at the game backend, the update
        // log carrying 9.9.9, and the device upgrade info.
        host.runUntil(() -> game.reports("same_screen").size() == 1
                && handler.getUpdateController().getUpdateLog() != null
                && "9.9.9".equals(handler.getUpdateController().getUpdateLog().getApps().getData().get(0).getFileVersion())
                && handler.getUpdateController().getDeviceUpgradeInfo() != null);
        // The base backend got no reset report, so the tagged call went only to the game URL.
        assertEquals(0, base.reports("same_screen").size());
        // untagged: the base URL, as the server saw it in the Host header
        assertTrue(handler.getUpdateController().getDeviceUpgradeInfo().getImgFileUrl().startsWith(base.url + "/firmware/"));
    }
}
