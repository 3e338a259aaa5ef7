/*
 * Response bean for update logs, kept as two parallel groups, one for apps and one for devices.
 * Each group has a count and a list of entries, and each entry holds file status, type, version,
 * update time and a version description, all as Strings.
 */
package com.raltelio.mirrors.bean;

import java.util.List;

public class UpdateLogBean extends ResponseBean {

    /**
     * apps and devices share the UpdateLogListBean type, so the same code can read either group.
     */
    private UpdateLogListBean apps;
    private UpdateLogListBean devices;

    public UpdateLogListBean getApps() {
        return apps;
    }

    public UpdateLogListBean getDevices() {
        return devices;
    }

    public void setApps(UpdateLogListBean apps) {
        this.apps = apps;
    }

    public void setDevices(UpdateLogListBean devices) {
        this.devices = devices;
    }

    /**
     * Unlike the other nested beans shown, this class and UpdateLogInfoBean do not implement
     * Serializable.
     */
    public class UpdateLogListBean {

        /**
         * Stored separately from data, and nothing here keeps it equal to data.size(); a count of
         * 20 with 10 entries can be represented.
         */
        private int count;
        private List<UpdateLogInfoBean> data;

        public int getCount() {
            return count;
        }

        public List<UpdateLogInfoBean> getData() {
            return data;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public void setData(List<UpdateLogInfoBean> data) {
            this.data = data;
        }
    }

    public class UpdateLogInfoBean {
        private String fileStatus;
        private String fileType;
        private String fileVersion;
        /**
         * Kept as a String, so any date parsing happens in the caller and sorting on it is
         * lexical.
         */
        private String updateTime;
        private String versionDescribe;

        public String getFileStatus() {
            return fileStatus;
        }

        public String getFileType() {
            return fileType;
        }

        public String getFileVersion() {
            return fileVersion;
        }

        public String getUpdateTime() {
            return updateTime;
        }

        public String getVersionDescribe() {
            return versionDescribe;
        }

        public void setFileStatus(String fileStatus) {
            this.fileStatus = fileStatus;
        }

        public void setFileType(String fileType) {
            this.fileType = fileType;
        }

        public void setFileVersion(String fileVersion) {
            this.fileVersion = fileVersion;
        }

        public void setUpdateTime(String updateTime) {
            this.updateTime = updateTime;
        }

        public void setVersionDescribe(String versionDescribe) {
            this.versionDescribe = versionDescribe;
        }
    }
}
