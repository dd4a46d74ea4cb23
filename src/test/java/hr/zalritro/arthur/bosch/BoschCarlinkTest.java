/*
 * Tests BoschCarlink under Robolectric. Adding an external presentation display brings up a
 * BoschPresentation on it, hands its window to the shared MySpinServerSDK instance and makes
 * CarLinks active; removing the display reverses all three. Once the presentation's GL view gets a
 * surface, it creates an engine renderer and screen. An engine text input shown on that screen
 * appears as the presentation's CustomEdit. Before each test, recorded native calls are reset, the
 * two-wheeler flag is cleared and the app is started.
 */
package hr.zalritro.arthur.bosch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import com.bosch.myspin.serversdk.MySpinServerSDK;

import hr.zalritro.arthur.common.ScreenData;
import hr.zalritro.arthur.common.ShadowNatives;
import hr.zalritro.arthur.common.StartTest;
import hr.zalritro.arthur.common.TextInputCallback;
import hr.zalritro.arthur.common.carlink.CarLinks;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BoschCarlinkTest {
    /**
     * The SDK instance is a shared singleton, so any field a test sets on it carries over into
     * later tests.
     */
    private final MySpinServerSDK sdk = MySpinServerSDK.sharedInstance();

    @Before
    public void setUp() {
        ShadowNatives.reset();
        // Cleared here because carScreenShowsTheEngineTextInput sets it on the same shared
        // instance.
        sdk.twoWheeler = false;
        // The user starts the app; its main screen comes up once the engine's intro is over.
        StartTest.startApp(true);
    }

    /** The phone connects to the car: its presentation display appears. */
    private static int addCarDisplay() {
        // Adds an 800 by 480 dp external display flagged as a presentation display. Idling lets
        // the display listeners on the main looper react and show the presentation.
        int id = ShadowDisplayManager.addDisplay("w800dp-h480dp", Display.TYPE_EXTERNAL);
        DisplayManager displays = RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class);
        shadowOf(displays.getDisplay(id)).setFlags(Display.FLAG_PRESENTATION);
        shadowOf(Looper.getMainLooper()).idle();
        return id;
    }

    /** The presentation's GL view, given its surface. */
    private static BoschGLDialogView surfaceOf(BoschPresentation presentation) {
        ViewGroup root = (ViewGroup) presentation.findViewById(android.R.id.content);
        // The GL view is the first child of the first child of the content root. A different
        // layout would break these casts.
        BoschGLDialogView view = (BoschGLDialogView) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
        // The surface is given the same 800 by 480 size as the display.
        view.surfaceChanged(view.getHolder(), 0, 800, 480);
        return view;
    }

    @Test
    public void presentationFollowsTheCarDisplay() {
        assertTrue(CarLinks.getInstance().hasCarlink(BoschCarlink.class.getName()));

        int id = addCarDisplay();
        BoschPresentation presentation = (BoschPresentation) ShadowDialog.getLatestDialog();
        assertTrue(presentation.isShowing());
        assertEquals(id, presentation.getDisplay().getDisplayId());
        assertSame(presentation.getWindow(), sdk.presentationWindow);
        assertTrue(CarLinks.isActive());
        surfaceOf(presentation);
        // The renderer handle passed as the fourth argument of createRenderer is the one
        // paintFrame receives, so frames are painted for that renderer.
        assertEquals(ShadowNatives.last("createRenderer").args[3], ShadowNatives.last("paintFrame").args[0]);

        ShadowDisplayManager.removeDisplay(id);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(presentation.isShowing());
        assertNull(sdk.presentationWindow);
        assertFalse(CarLinks.isActive());
    }

    @Test
    public void carScreenShowsTheEngineTextInput() {
        sdk.twoWheeler = true;
        int id = addCarDisplay();
        BoschPresentation presentation = (BoschPresentation) ShadowDialog.getLatestDialog();
        BoschGLDialogView view = surfaceOf(presentation);
        // The screen is created with the flags expected while the two-wheeler flag is set.
        assertEquals(589839, ((ScreenData) ShadowNatives.last("createScreen").args[0]).screenFlags);

        // The text input is bound to the GL view's screen id, so the presentation on that screen
        // shows it.
        TextInputCallback input = new TextInputCallback(view.getScreenId(), 24f);
        input.setReturnKey(1);
        input.show(0, 0, 400, 60);
        // The editor is looked up by the tag TextInputCallback.EDITOR_ID in the presentation's
        // window.
        BoschPresentation.CustomEdit edit = presentation.getWindow().getDecorView().findViewWithTag(TextInputCallback.EDITOR_ID);
        assertEquals(View.VISIBLE, edit.getVisibility());

        edit.setText("Zagreb");
        // Text typed into the editor is what the text input reports.
        assertEquals("Zagreb", input.getText());

        // Back on a two-wheeler goes to the engine's screen of the text input.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The engine receives a key call with the screen id, KEYCODE_BACK, 0 and true.
        assertEquals(Arrays.asList(view.getScreenId(), KeyEvent.KEYCODE_BACK, 0, true), Arrays.asList(ShadowNatives.last("key").args));

        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(input.isDone());
        // The Done action marks the input finished and hides the editor.
        assertEquals(View.GONE, edit.getVisibility());

        // Removes the car display so the presentation is dismissed before the next test.
        ShadowDisplayManager.removeDisplay(id);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
