/*
 * Response bean describing one device upgrade, held as plain get/set properties: a download
 * location for a file and one for an image, an MD5 value for each, a product version, description
 * text and an integer forced-update flag, on top of whatever ResponseBean carries.
 */
package com.raltelio.mirrors.bean;

public class DeviceUpgradeInfoBean extends ResponseBean {
    private String fileUrl;
    private String imgFileUrl;
    /**
     * Pairs with imgFileUrl, while md5Value pairs with fileUrl, so each download has its own MD5
     * value.
     */
    private String imgMd5Value;
    private String productDescription;
    private String md5Value;
    private String productVersion;
    /**
     * Starts at 0, so a bean whose setter is never called reports 0 rather than failing.
     */
    private int forcedUpdating = 0;

    public String getFileUrl() {
        return fileUrl;
    }

    public int getForcedUpdating() {
        return forcedUpdating;
    }

    public String getImgFileUrl() {
        return imgFileUrl;
    }

    public String getImgMd5Value() {
        return imgMd5Value;
    }

    public String getMd5Value() {
        return md5Value;
    }

    public String getProductDescription() {
        return productDescription;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public void setForcedUpdating(int forcedUpdating) {
        this.forcedUpdating = forcedUpdating;
    }

    public void setImgFileUrl(String imgFileUrl) {
        this.imgFileUrl = imgFileUrl;
    }

    public void setImgMd5Value(String imgMd5Value) {
        this.imgMd5Value = imgMd5Value;
    }

    public void setMd5Value(String md5Value) {
        this.md5Value = md5Value;
    }

    public void setProductDescription(String productDescription) {
        this.productDescription = productDescription;
    }

    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }
}
