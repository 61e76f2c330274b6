/*
 * Queues hex command strings and sends them to the device one at a time. A single background
 * thread takes each string, converts it to bytes, writes it through RxBleHelper, and then waits
 * before taking the next. The thread starts in the constructor and runs until it is interrupted.
 */
package com.bradavan.dtlibrary.ble;

import com.bradavan.dtlibrary.utils.BinaryUtils;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * 添加了发送指令策略
 */
@SuppressWarnings("all")
public class BleSendCmdManager {
    private static final int DEFAULT_INTERVAL = 200; //默认时间间隔200ms
    private LinkedBlockingQueue<String> mQueue;
    private QueueThread mQueueThread;
    private RxBleHelper rxBleHelper;
    private int interval = DEFAULT_INTERVAL;

    public BleSendCmdManager(RxBleHelper rxBleHelper) {
        this.rxBleHelper = rxBleHelper;
        // The queue holds at most 1000 commands. When it is full, put blocks the caller until the
        // sender thread frees a slot.
        mQueue = new LinkedBlockingQueue<>(1000);
        mQueueThread = new QueueThread();
        mQueueThread.start();
    }

    public void add(String cmd) {
        try{
            mQueue.put(cmd);
        }catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private class QueueThread extends Thread {

        @Override
        public void run() {
            while (true) {
                try {
                    String val = mQueue.take();
                    sendData(val);
                    // The pause after each write spaces commands at least interval ms apart (200
                    // by default), so ten queued commands take about 2 seconds.
                    Thread.sleep(interval);
                } catch (InterruptedException e) {
                    // An interrupt is the only exit from the loop. Any other error is printed and
                    // the loop goes on with the next command.
                    return;
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void sendData(String str) {
        rxBleHelper.write(BinaryUtils.hexStringToBytes(str));
    }
}
