/*
 * Republishes two layout ids and two launcher mipmap ids from R as mutable static ints.
 */
package hr.zalritro.arthur.common;

public abstract class ResourceIdsI {
    public static int activity_background = R.layout.activity_background;
    public static int activity_foreground = R.layout.activity_foreground;
    public static int ic_launcher = R.mipmap.ic_launcher;
    public static int ic_launcher_round = R.mipmap.ic_launcher_round;
}
