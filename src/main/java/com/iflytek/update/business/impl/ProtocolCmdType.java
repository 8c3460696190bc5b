/*
 * Names the two protocol command kinds: version update and resource package.
 */
package com.iflytek.update.business.impl;

public enum ProtocolCmdType
{
    version, //版本更新
    downres //资源包
}
