package hr.zalritro.arthur.common;

/**
 * Copies generated layout and mipmap ids at class initialization; fields are not final.
 */
public abstract class ResourceIdsI {
    public static int resourceIdA = R.layout.activity_background;
    public static int resourceIdB = R.layout.activity_foreground;
    public static int resourceIdC = R.mipmap.ic_launcher;
    public static int resourceIdD = R.mipmap.ic_launcher_round;
}
