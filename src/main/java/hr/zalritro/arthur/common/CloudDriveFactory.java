/*
 * Picks a cloud drive implementation at run time by reflection, trying the Google class first and
 * then the Huawei class.
 */
package hr.zalritro.arthur.common;

import java.lang.reflect.Method;

public abstract class CloudDriveFactory {
    private static String googleDriveClassName = "hr.zalritro.arthur.services.google.GoogleCloudDrive";
    private static String huaweiDriveClassName = "hr.zalritro.arthur.services.huawei.HuaweiCloudDrive";

    /**
     * Looks up the class by name and calls its public static no-argument create method; any
     * failure, such as a missing class, yields null.
     */
    private static Object loadDrive(String className) {
        try {
            final Class clazz = Class.forName(className);

            final Method create = clazz.getMethod("create");
            return create.invoke(null);
        } catch (Exception e) {
        }
        return null;
    }

    public static Object createCloudDrive() {
        Object drive = loadDrive(googleDriveClassName);
        if (drive != null) {
            AppLog.info("Using Google Cloud Drive.");
            return drive;
        }
        drive = loadDrive(huaweiDriveClassName);
        if (drive != null) {
            AppLog.info("Using Huawei Cloud Drive.");
            return drive;
        }
        AppLog.info("Cloud Drive not supported.");
        // Null when neither class loads, so callers must handle an absent drive.
        return null;
    }
}
