// Stand-in for QQ of ShareSDK (cn.sharesdk, not served by any registry): the platform's name.
package cn.sharesdk.tencent.qq;

public class QQ {

    public static final String NAME = "QQ";
}
