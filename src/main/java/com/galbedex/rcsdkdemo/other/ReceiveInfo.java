/*
 * Declares an empty data class with only a no-argument constructor.
 */
package com.galbedex.rcsdkdemo.other;

/**
 * 类名：ReceiveInfo
 * 类的描述：接收消息数据；UnityPlugin only holds an instance.
 */
public class ReceiveInfo {

    public ReceiveInfo() {
    }
}
