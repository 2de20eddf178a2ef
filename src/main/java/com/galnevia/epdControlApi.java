/*
 * Static Java front for native calls in the epdcontrolapi library: each of the four epdScale
 * wrappers passes one fixed code to the private native epdScale, and the first use of the class
 * loads that library.
 */
package com.galnevia;

public class epdControlApi {
    private static native void epdScale(int value);
    /**
     * 函数功能：刷新（全局刷）
     */
    public static native void epdfulldraw();
    /**
     * 函数功能：刷新（局部刷）
     */
    public static native void epdRedraw();
    /**
     * 函数功能：刷新休眠后唤醒（全局刷）
     */
    public static native void epdSuspendDraw( byte[] data);
    /**
     * 获取波形值
     * @return 波形值
     */
    public static native int epdGetwavmode();
    // 调屏对比度
    public static void epdScale16(){
        epdScale(2);
    }
    public static void epdScale21(){
        epdScale(1);
    }
    public static void epdScale2(){
        epdScale(4);
    }
    public static void epdScale22(){
        epdScale(3);
    }
    // 在调用刷新前必须调用
    static{
        System.loadLibrary("epdcontrolapi");
    }
    /**
     * Private constructor, so the class is used only statically.
     */
    private epdControlApi(){}
}
