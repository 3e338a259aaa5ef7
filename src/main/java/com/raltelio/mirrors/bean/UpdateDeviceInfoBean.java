/*
 * Response bean listing device update entries. Each entry carries a name, integer vid and pid
 * values, an image location and a patch location with a separate MD5 value for each, a list of
 * version strings and update text. Entries are non-static inner instances, so each is tied to the
 * UpdateDeviceInfoBean that encloses it.
 */
package com.raltelio.mirrors.bean;

import java.io.Serializable;
import java.util.List;

public class UpdateDeviceInfoBean extends ResponseBean {

    /**
     * Null until setDevice is called, so callers must check before iterating.
     */
    private List<DeviceInfoBean> device;

    public List<DeviceInfoBean> getDevice() {
        return device;
    }

    public void setDevice(List<DeviceInfoBean> device) {
        this.device = device;
    }

    /**
     * Implements Serializable, but as a non-static inner class it also serializes its enclosing
     * UpdateDeviceInfoBean.
     */
    public class DeviceInfoBean implements Serializable {
        private String name;
        private int vid;
        private int pid;
        private String imageUrl;
        private String patchUrl;
        /**
         * Checks the file behind imageUrl, while patchFileMd5Value goes with patchUrl.
         */
        private String imageFileMd5Value;
        private String patchFileMd5Value;
        /**
         * A list rather than the single String used by the other beans, so one entry can name
         * several version strings.
         */
        private List<String> version;
        private String updateInfo;

        public String getImageFileMd5Value() {
            return imageFileMd5Value;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getName() {
            return name;
        }

        public String getPatchFileMd5Value() {
            return patchFileMd5Value;
        }

        public String getPatchUrl() {
            return patchUrl;
        }

        public int getPid() {
            return pid;
        }

        public String getUpdateInfo() {
            return updateInfo;
        }

        public List<String> getVersion() {
            return version;
        }

        public int getVid() {
            return vid;
        }

        public void setImageFileMd5Value(String imageFileMd5Value) {
            this.imageFileMd5Value = imageFileMd5Value;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setPatchFileMd5Value(String patchFileMd5Value) {
            this.patchFileMd5Value = patchFileMd5Value;
        }

        public void setPatchUrl(String patchUrl) {
            this.patchUrl = patchUrl;
        }

        public void setPid(int pid) {
            this.pid = pid;
        }

        public void setUpdateInfo(String updateInfo) {
            this.updateInfo = updateInfo;
        }

        public void setVersion(List<String> version) {
            this.version = version;
        }

        public void setVid(int vid) {
            this.vid = vid;
        }
    }
}
