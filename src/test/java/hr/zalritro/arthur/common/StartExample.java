package hr.zalritro.arthur.common;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): runs App in Robolectric as a new user starts it and prints what the
 * screen holds and what the engine stand-in was handed. Kept out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
  @Test
  public void start() {
    Activity shown = StartTest.startApp(true);
    System.out.println("Screen: " + shown.getClass().getName());
    ViewGroup layout = shown.findViewById(R.id.main_layout);
    for (int i = 0; layout != null && i < layout.getChildCount(); i++) {
      View child = layout.getChildAt(i);
      System.out.println("  main_layout[" + i + "]: " + child.getClass().getName() + " " + child.getWidth() + "x" + child.getHeight());
    }
    Map<String, Integer> counts = new TreeMap<>();
    for (ShadowNatives.Call call : ShadowNatives.calls)
      counts.merge(call.name, 1, Integer::sum);
    System.out.println("Engine stand-in was handed: " + counts);
    System.out.println("  initWrapper: " + ShadowNatives.wrapper);
    System.out.println("  frame-loop ticks: " + ShadowNatives.frames);
  }
}
