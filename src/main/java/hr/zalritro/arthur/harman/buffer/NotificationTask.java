/*
 * Wraps one advice's arguments as a Runnable so it can be queued on the notification handler
 * thread. run passes every field, in order, to the static Notifications.sendAdvice.
 */
package hr.zalritro.arthur.harman.buffer;

import navtypes.ManeuverType;

/**
 * A snapshot of one advice to send later on the notification thread. The roundaboutExit array is
 * stored by reference.
 */
public final class NotificationTask implements Runnable {
   /**
    * The instance whose dispatchAdvice performs the send.
    */
   public final Notifications notifications;
   public final ManeuverType type;
   public final int distance;
   public final int distanceToWaypoint;
   public final short hours;
   public final short seconds;
   public final short[] roundaboutExit;
   public final short audioState;
   public final String primaryText;
   public final String secondaryText;
   public final String adviceText;

   public NotificationTask(Notifications notifications, ManeuverType type, int distance, int distanceToWaypoint, short hours, short seconds, short[] roundaboutExit, short audioState, String primaryText, String secondaryText, String adviceText) {
      this.notifications = notifications;
      this.type = type;
      this.distance = distance;
      this.distanceToWaypoint = distanceToWaypoint;
      this.hours = hours;
      this.seconds = seconds;
      this.roundaboutExit = roundaboutExit;
      this.audioState = audioState;
      this.primaryText = primaryText;
      this.secondaryText = secondaryText;
      this.adviceText = adviceText;
   }

   @Override
   public final void run() {
      // The fields go out in declaration order. The caller fills primaryText and secondaryText
      // with street names and adviceText with the advice line, so that is the order the head unit
      // receives.
      Notifications.sendAdvice(this.notifications, this.type, this.distance, this.distanceToWaypoint, this.hours, this.seconds, this.roundaboutExit, this.audioState, this.primaryText, this.secondaryText, this.adviceText);
   }
}
