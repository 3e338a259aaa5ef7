package upgrade.api;

import com.raltelio.mirrors.bean.DeviceUpgradeInfoBean;
import com.raltelio.mirrors.bean.HistoryDevVerBean;
import com.raltelio.mirrors.bean.ResponseBean;
import com.raltelio.mirrors.bean.UpdateAppInfoBean;
import com.raltelio.mirrors.bean.UpdateDeviceInfoBean;
import com.raltelio.mirrors.bean.UpdateLogBean;
import com.raltelio.mirrors.bean.UploadLogBean;

import io.reactivex.Flowable;

/**
 * Each call returns its response bean wrapped in Flowable, so the caller decides when the request runs
 * and where the result arrives.
 */
public interface UpgradeService {

    Flowable<ResponseBean> reportUse(String deviceModel, String deviceVersion, String deviceMac, int useTime);

    Flowable<ResponseBean> reportUpgrade(String deviceModel, String deviceVersion, String deviceMac, String deviceUpgradeVersion, String failureCause, String downloadProgress);

    Flowable<ResponseBean> reportSameScreen();

    Flowable<UpdateDeviceInfoBean> fetchDeviceInfo();

    Flowable<UploadLogBean> uploadLogs(String dir);

    Flowable<UpdateAppInfoBean> fetchAppUpdate();

    /**
     * The vendor id, product id and product version are passed as given; no range or null check
     * is made here.
     */
    Flowable<DeviceUpgradeInfoBean> fetchDeviceUpgrade(int vid, int pid, String productVersion);

    Flowable<HistoryDevVerBean> fetchHistoryVersions();

    Flowable<UpdateLogBean> fetchUpdateLog();

    Flowable<ResponseBean> reportAccessLog(String deviceModel, String deviceVersion, String deviceMac);
}
