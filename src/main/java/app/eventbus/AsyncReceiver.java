/*
 * Base for receivers that take string messages through onMessage.
 */
package app.eventbus;

public abstract class AsyncReceiver implements Runnable {
    public abstract void onMessage(String message);

}
