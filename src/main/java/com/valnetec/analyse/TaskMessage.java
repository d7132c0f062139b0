package com.valnetec.analyse;

/**
 * A message for the analytics worker thread (codes in EventDispatcher), sent after delay ms.
 */
public class TaskMessage {
    final int what;
    final int arg1;
    final int arg2;
    final Object obj;
    long delay = 0;

    public TaskMessage(int what) {
        this(what, 0, 0, null);
    }

    public TaskMessage(int what, int arg1, int arg2, Object obj) {
        this.what = what;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.obj = obj;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }
}
