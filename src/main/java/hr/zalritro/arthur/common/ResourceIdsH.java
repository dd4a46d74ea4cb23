package hr.zalritro.arthur.common;

/**
 * Each field copies a generated view id when the class initializes; fields are not final.
 */
public abstract class ResourceIdsH {
    public static int resourceIdA = R.id.statusPictureLeft;
    public static int resourceIdB = R.id.statusPictureRight;
    public static int resourceIdC = R.id.titleText;
    public static int resourceIdD = R.id.descriptionText2;
    public static int resourceIdE = R.id.descriptionText3;
    public static int resourceIdF = R.id.upload;
    public static int resourceIdG = R.id.descriptionText4;
}
