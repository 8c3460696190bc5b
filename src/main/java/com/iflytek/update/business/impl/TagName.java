/*
 * Collects the string keys used in update protocol messages, from product, version and channel
 * fields to the update flag, the download url and the update detail structures.
 */
package com.iflytek.update.business.impl;

public interface TagName
{
    /** 包产品号 **/
    String Product = "product";

    /** 指定版本号 **/
    String Version = "version";

    /** 资源编号 **/
    String Channelid = "channelid";

    /** 厂商 **/
    String Channelname = "channelname";

    /** 应用程序来源 **/
    String Caller = "caller";

    /** 版本号 **/
    String VersionCode = "versioncode";

    /** 是否有新版本需要更新 **/
    String needupdate = "needupdate";

    /** 升级信息子结构 **/
    String updateinfo = "updateinfo";

    /** 下载地址 **/
    String downloadurl = "downurl";

    /** 更新详情子结构 **/
    String updatedetail = "updatedetail";

    /** 更新详情描述信息 **/
    String descinfo = "descinfo";

    String Appid = "appid";

    /** 消息状态 **/
    String status = "status";

    /** 是否自动升级 **/
    String isAuto = "isauto";
}
