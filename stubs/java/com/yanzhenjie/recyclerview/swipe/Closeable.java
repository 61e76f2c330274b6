// Stand-in for Closeable of com.yanzhenjie:recyclerview-swipe 1.0 (not served by any registry): a row whose menu can be closed.
package com.yanzhenjie.recyclerview.swipe;

public interface Closeable {

    void smoothCloseMenu();
}
