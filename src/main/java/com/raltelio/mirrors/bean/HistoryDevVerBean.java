/*
 * Response bean holding a list of past device versions, each entry carrying an image location and
 * a patch location with an MD5 value for each, integer pid and vid values and a version string.
 * Entries are instances of a nested class, so reaching a version goes through
 * getHistoryVer().get(i).
 */
package com.raltelio.mirrors.bean;

import java.io.Serializable;
import java.util.List;

public class HistoryDevVerBean extends ResponseBean {

    /**
     * Null until setHistoryVer is called, so callers must check before iterating.
     */
    private List<HistoryDevInfoBean> historyVer;

    public List<HistoryDevInfoBean> getHistoryVer() {
        return historyVer;
    }

    public void setHistoryVer(List<HistoryDevInfoBean> historyVer) {
        this.historyVer = historyVer;
    }

    /**
     * As a non-static inner class, each instance holds a reference to its enclosing
     * HistoryDevVerBean, so creating one needs an outer instance and serializing one also writes
     * that outer object.
     */
    public class HistoryDevInfoBean implements Serializable {

        private String imageFileMd5Value;
        private String imageUrl;
        private String patchFileMd5Value;
        private String patchUrl;
        /**
         * pid and vid are primitive ints, so an unset value reads as 0, not null.
         */
        private int pid;
        private String ver;
        private int vid;

        public String getImageFileMd5Value() {
            return imageFileMd5Value;
        }

        public String getImageUrl() {
            return imageUrl;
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

        public String getVer() {
            return ver;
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

        public void setPatchFileMd5Value(String patchFileMd5Value) {
            this.patchFileMd5Value = patchFileMd5Value;
        }

        public void setPatchUrl(String patchUrl) {
            this.patchUrl = patchUrl;
        }

        public void setPid(int pid) {
            this.pid = pid;
        }

        public void setVer(String ver) {
            this.ver = ver;
        }

        public void setVid(int vid) {
            this.vid = vid;
        }
    }
}
