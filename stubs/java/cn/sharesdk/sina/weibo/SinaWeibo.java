// Stand-in for SinaWeibo of ShareSDK (cn.sharesdk, not served by any registry): the platform's name.
package cn.sharesdk.sina.weibo;

public class SinaWeibo {

    public static final String NAME = "SinaWeibo";
}
