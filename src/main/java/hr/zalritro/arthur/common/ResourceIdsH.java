/*
 * Copies seven view ids from R into public static fields that any code may read or reassign.
 */
package hr.zalritro.arthur.common;

public abstract class ResourceIdsH {
    public static int statusPictureLeft = R.id.statusPictureLeft;
    public static int statusPictureRight = R.id.statusPictureRight;
    public static int titleText = R.id.titleText;
    public static int descriptionText2 = R.id.descriptionText2;
    public static int descriptionText3 = R.id.descriptionText3;
    public static int upload = R.id.upload;
    public static int descriptionText4 = R.id.descriptionText4;
}
