package startup;

import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.raltelio.screenrecorder.util.FilePaths;
import com.raltelio.screenrecorder.util.LogFileUtil;
import com.raltelio.screenrecorder.util.ScreenUtil;
import com.raltelio.screenrecorder.util.StoragePaths;

import java.io.File;

/**
 * App-wide setup run once from MainApplication.onCreate: the folders the util classes use and the
 * phone's screen size. The util classes take the app context from AppPrefs, which is set first.
 */
public class AppInitializer {
    private static AppInitializer instance;

    /**
     * Synchronized so that two threads calling it first at the same moment still share a single
     * instance.
     */
    public static synchronized AppInitializer getInstance() {
        if (instance == null) {
            instance = new AppInitializer();
        }
        return instance;
    }

    /**
     * Sets up the upgrade folder, which the upgrade.dir system property can replace, and stores
     * its absolute path for both StoragePaths and FilePaths. Then it creates a log folder under
     * the files dir for both LogFileUtil fields. Last, it stores the display's size and rotation
     * in ScreenUtil statics. Anything that reads these statics before init has run sees their
     * unset values.
     */
    public void init(Application app) {
        // Firmware is downloaded into this folder and sent to the device from it, so both names
        // point to the same path. The device takes the path in a 96-byte field: a host whose
        // files folder is deeper sets a shorter folder with -Dupgrade.dir.
        File upgrade = new File(System.getProperty("upgrade.dir", new File(app.getFilesDir(), "upgrade").getPath()));
        // The mkdirs result is ignored. An existing folder is fine, and a failure only shows up
        // later, when files are written there.
        upgrade.mkdirs();
        StoragePaths.storageDir = upgrade.getAbsolutePath();
        FilePaths.upgradeDir = StoragePaths.storageDir;

        File log = new File(app.getFilesDir(), "log");
        log.mkdirs();
        LogFileUtil.logcatDir = log.getAbsolutePath();
        LogFileUtil.devLogDir = LogFileUtil.logcatDir;

        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(dm);
        ScreenUtil.screenWidth = dm.widthPixels;
        ScreenUtil.screenHeight = dm.heightPixels;
        ScreenUtil.rotationDegrees = ScreenUtil.readDisplayRotation();
    }
}
