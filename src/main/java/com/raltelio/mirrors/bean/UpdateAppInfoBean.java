/*
 * Response bean for app update information, nested three levels deep: a list under android, each
 * entry wrapping one data object, and each data object holding a version string and integer code,
 * a download url, update text, a minimum service version and a list of minimum supported devices.
 * Every nested level is a non-static inner class, so each object is tied to the instance of the
 * class enclosing it.
 */
package com.raltelio.mirrors.bean;

import java.io.Serializable;
import java.util.List;

public class UpdateAppInfoBean extends ResponseBean {

    /**
     * Null until set; a caller reaches the version data by getAndroid().get(i).getData(), checking
     * each step for null.
     */
    private List<AppInfoBean> android;

    public List<AppInfoBean> getAndroid() {
        return android;
    }

    public void setAndroid(List<AppInfoBean> android) {
        this.android = android;
    }

    public class AppInfoBean implements Serializable {

        /**
         * Each entry holds exactly one data object, which is null until setData is called.
         */
        private AppDataBean data;

        public AppDataBean getData() {
            return data;
        }

        public void setData(AppDataBean data) {
            this.data = data;
        }

        /**
         * Non-static inside AppInfoBean, so an instance needs an AppInfoBean to exist and
         * serializing it also writes that enclosing chain.
         */
        public class AppDataBean implements Serializable {
            private int minServiceSupportVersion;
            private String updateInfo;
            private String url;
            private String version;
            /**
             * An int, so two releases compare numerically (12 > 11), whereas version strings
             * compare lexically ("1.10" sorts before "1.9").
             */
            private int versionCode;
            /**
             * Each element pairs integer pid and vid values with a version string; the list is
             * null if never set.
             */
            private List<SupportDeviceInfoBean> minSupportDevice;

            public int getMinServiceSupportVersion() {
                return minServiceSupportVersion;
            }

            public List<SupportDeviceInfoBean> getMinSupportDevice() {
                return minSupportDevice;
            }

            public String getUpdateInfo() {
                return updateInfo;
            }

            public String getUrl() {
                return url;
            }

            public String getVersion() {
                return version;
            }

            public int getVersionCode() {
                return versionCode;
            }

            public void setMinServiceSupportVersion(int minServiceSupportVersion) {
                this.minServiceSupportVersion = minServiceSupportVersion;
            }

            public void setMinSupportDevice(List<SupportDeviceInfoBean> minSupportDevice) {
                this.minSupportDevice = minSupportDevice;
            }

            public void setUpdateInfo(String updateInfo) {
                this.updateInfo = updateInfo;
            }

            public void setUrl(String url) {
                this.url = url;
            }

            public void setVersion(String version) {
                this.version = version;
            }

            public void setVersionCode(int versionCode) {
                this.versionCode = versionCode;
            }

            /**
             * Third level of inner classes; an instance refers to its AppDataBean, which refers to
             * its AppInfoBean and on up to the UpdateAppInfoBean.
             */
            public class SupportDeviceInfoBean implements Serializable {
                private int pid;
                private String version;
                private int vid;

                public int getPid() {
                    return pid;
                }

                public String getVersion() {
                    return version;
                }

                public int getVid() {
                    return vid;
                }

                public void setPid(int pid) {
                    this.pid = pid;
                }

                public void setVersion(String version) {
                    this.version = version;
                }

                public void setVid(int vid) {
                    this.vid = vid;
                }
            }
        }
    }


}
