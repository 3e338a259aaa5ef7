/*
 * String constants used as request parameter keys: phone identity, model and dpi, platform, client
 * app and version, device MAC, model, version and upgrade version, failure cause, time used and
 * download progress.
 */
package com.raltelio.mirrors.bean;

public interface Request_Key {
    //唯一标识
    String phoneImei = "phoneImei";
    //手机型号
    String phoneModel = "phoneModel";
    //手机dpi
    String phoneDpi = "phoneDpi";

    //平台
    String platform = "platform";

    //客户端使用
    String clientApp = "clientApp";
    String clientVersion = "clientVersion";//版本号

    //MAC地址
    String deviceMac = "deviceMac";
    //设备型号
    String deviceModel = "deviceModel";
    //设备版本
    String deviceVersion = "deviceVersion";
    //设备升级版本
    String deviceUpgradeVersion = "deviceUpgradeVersion";
    //升级结果
    String failureCause = "failureCause";
    String useTime = "useTime";
    //下载进度
    String downloadProgress = "downloadProgress";
}
