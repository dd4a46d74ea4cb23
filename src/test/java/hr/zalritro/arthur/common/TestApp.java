package hr.zalritro.arthur.common;

import hr.zalritro.arthur.common.analytics.AppAnalyticsCreator;
import hr.zalritro.arthur.common.carlink.CarLinks;
import hr.zalritro.arthur.common.inapp.BillingManager;
import hr.zalritro.arthur.common.plugins.Plugins;
import hr.zalritro.arthur.common.utils.EventBus;

import media.BackgroundExecutor;

import org.robolectric.util.ReflectionHelpers;

/**
 * The application as a new process starts it: Robolectric keeps static fields from test to test,
 * so the app's singletons are cleared first (robolectric.properties names this class).
 */
public class TestApp extends AppClass {
  @Override
  public void onCreate() {
    ScreenData.destroyAll();
    Callback.destroy();
    ShadowNatives.reset();
    FrameScheduler.clearRequests();
    BillingManager.destroy();
    for (Class<?> c : new Class<?>[] {FrameScheduler.class, Plugins.class, CarLinks.class, AppAnalyticsCreator.class})
      ReflectionHelpers.setStaticField(c, "instance", null);
    ReflectionHelpers.<java.util.Set<?>>getStaticField(BackgroundExecutor.class, "clients").clear();
    ReflectionHelpers.<java.util.List<?>>getField(EventBus.getInstance(), "subscriptions").clear();
    super.onCreate();
  }
}
