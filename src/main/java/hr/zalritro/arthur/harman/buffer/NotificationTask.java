package hr.zalritro.arthur.harman.buffer;

import navtypes.ManeuverType;

/**
 * A snapshot of one advice to send later on the notification thread. The ids array is stored by
 * reference.
 */
public final class NotificationTask implements Runnable {
   public final Notifications notifications;
   public final ManeuverType type;
   public final int distance;
   public final int value;
   public final short hours;
   public final short minutes;
   public final short[] ids;
   public final short audioState;
   public final String primaryText;
   public final String secondaryText;
   public final String adviceText;

   public NotificationTask(Notifications notifications, ManeuverType type, int distance, int value, short hours, short minutes, short[] ids, short audioState, String primaryText, String secondaryText, String adviceText) {
      this.notifications = notifications;
      this.type = type;
      this.distance = distance;
      this.value = value;
      this.hours = hours;
      this.minutes = minutes;
      this.ids = ids;
      this.audioState = audioState;
      this.primaryText = primaryText;
      this.secondaryText = secondaryText;
      this.adviceText = adviceText;
   }

   @Override
   public final void run() {
      Notifications.sendAdvice(this.notifications, this.type, this.distance, this.value, this.hours, this.minutes, this.ids, this.audioState, this.primaryText, this.secondaryText, this.adviceText);
   }
}
