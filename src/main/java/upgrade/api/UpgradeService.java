package upgrade.api;

import com.raltelio.mirrors.bean.DeviceUpgradeInfoBean;
import com.raltelio.mirrors.bean.HistoryDevVerBean;
import com.raltelio.mirrors.bean.ResponseBean;
import com.raltelio.mirrors.bean.UpdateAppInfoBean;
import com.raltelio.mirrors.bean.UpdateDeviceInfoBean;
import com.raltelio.mirrors.bean.UpdateLogBean;
import com.raltelio.mirrors.bean.UploadLogBean;

import io.reactivex.f_2;

/**
 * Each call returns its response bean wrapped in f_2, so the caller decides when the request runs
 * and where the result arrives.
 */
public interface UpgradeService {

    f_2<ResponseBean> reportStatus(String productType, String deviceProfile, String description, int duration);

    f_2<ResponseBean> reportDeviceInfo(String productName, String productType, String product, String currentVersion, String targetVersion, String uid);

    f_2<ResponseBean> sendHeartbeat();

    f_2<UpdateDeviceInfoBean> fetchDeviceInfo();

    f_2<UploadLogBean> fetchUploadLog(String deviceId);

    f_2<UpdateAppInfoBean> fetchAppUpdate();

    /**
     * The type, version code and model are passed as given; no range or null check is made here.
     */
    f_2<DeviceUpgradeInfoBean> fetchDeviceUpgrade(int type, int versionCode, String model);

    f_2<HistoryDevVerBean> fetchHistoryVersions();

    f_2<UpdateLogBean> fetchUpdateLog();

    f_2<ResponseBean> submitReport(String productName, String productType, String product);
}
