package hr.zalritro.arthur.harman.buffer;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

/**
 * Two lazily created singletons, one for map frames and one for notifications, each with its own
 * HandlerThread. Every posted Runnable uses the same message id, so hasMessages and
 * removeCallbacks can find it.
 */
public class HarmanSendHandler {

    private static final String TAG = "HarmanSendHandler";
    private final Handler mSendHandler;
    private static final int RUNNABLE_MSG = 3105;

    private HarmanSendHandler(String threadName) {
        HandlerThread handlerThread = new HandlerThread(threadName, 1);
        handlerThread.start();
        mSendHandler = new Handler(handlerThread.getLooper(), new RunnableCallback());
    }

    /**
     * This counts only queued messages. A Runnable that is already running is not counted.
     */
    public boolean hasMessages() {
        return mSendHandler.hasMessages(RUNNABLE_MSG);
    }

    private static HarmanSendHandler sDraw, sNotif;
    
    public static synchronized HarmanSendHandler draw() {
        if (sDraw == null) sDraw = new HarmanSendHandler("HarmanDrawing");
        return sDraw;
    }

    public static synchronized HarmanSendHandler notif() {
        if (sNotif == null) sNotif = new HarmanSendHandler("HarmanNotifications");
        return sNotif;
    }

    public void post(Runnable r) {
        // The Runnable travels in msg.obj under RUNNABLE_MSG so that
        // removeMessages(RUNNABLE_MSG, r) can match it later by object identity.
        Message msg = mSendHandler.obtainMessage(RUNNABLE_MSG);
        msg.obj = r;
        mSendHandler.sendMessage(msg);
    }

    public void postDelayed(Runnable r, long delayMillis) {
        Message msg = mSendHandler.obtainMessage(RUNNABLE_MSG);
        msg.obj = r;
        mSendHandler.sendMessageDelayed(msg, delayMillis);
    }

    public void removeCallbacks(Runnable r) {
        mSendHandler.removeMessages(RUNNABLE_MSG, r);
    }

    static class RunnableCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == RUNNABLE_MSG) {
                guardedRun(msg.obj);
                return true;
            }
            return false;
        }
        /**
         * Static synchronized locks RunnableCallback.class, which both instances share. A drawing
         * task and a notification task therefore never run at the same time, and a slow paint
         * delays notifications.
         */
        private synchronized static void guardedRun(Object msg) {
            ((Runnable)msg).run();
        }
    }
}
