package com.valnetec.analyse;

/**
 * Static entry of the worker thread: tracked events and tasks go to WorkHandler as messages.
 */
public class EventDispatcher {

    /**
     * A new event is message 1; arg1 0 lets EventDispatcher2 send it at once when the network
     * allows.
     */
    public static void dispatch(AnalyseEvent event) {
        post(new TaskMessage(1, 0, 0, event));
    }

    public static void post(TaskMessage task) {
        WorkHandler handler = WorkHandler.getInstance();
        handler.sendMessageDelayed(handler.obtainMessage(task.what, task.arg1, task.arg2, task.obj), task.delay);
    }
}
