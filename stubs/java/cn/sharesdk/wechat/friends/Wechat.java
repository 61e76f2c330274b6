// Stand-in for Wechat of ShareSDK (cn.sharesdk, not served by any registry): the platform's name.
package cn.sharesdk.wechat.friends;

public class Wechat {

    public static final String NAME = "Wechat";
}
