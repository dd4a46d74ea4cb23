/*
 * Runs one scripted pass against a HarmanConnection. After a delay it asks for restaurant POIs
 * with a maxLimit of 5, sets the last result as the destination and starts guidance. Given two or
 * more results, it then switches the destination to the result before that one. Return codes are
 * not checked.
 */
package hr.zalritro.arthur.harman;

import navtypes.PoiCategory;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class TestHarmanLink {
    private static final String TAG = "TESTHarmanLink";

    private final HarmanConnection mLink;

    public TestHarmanLink(HarmanConnection link) {
        this.mLink = link;
    }

    /**
     * Each call makes its own Timer, whose thread runs the single task after HarmanUtils.TIMEOUT.
     */
    static void startTests(final HarmanConnection link) {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                new TestHarmanLink(link).start();
                timer.cancel(); // its thread ends with its one task
            }
        }, HarmanUtils.TIMEOUT);

    }

    public void start() {

        // These are one-element out-arrays for GetPOIList; pairs[0] then holds the list reference
        // that both SetDestination calls pass back.
        short pairs[] = new short[]{0};
        short names_length[] = new short[] {0};
        short max_num_pois_found[] = new short[]{0};
        ArrayList<String> names = new ArrayList<>();

        mLink.GetPOIList(PoiCategory.ePOI_RESTAURANTS, 1000, (short) 5, (short) 0,
                (short) 0, pairs, names_length, max_num_pois_found, names);
        if (names.size() > 0) {
            // Indexes count from the end: with 5 names the destination is index 4, then index 3.
            mLink.SetDestination(pairs[0], (short) (names.size() - 1));
            mLink.StartGuidance((short) 5000, (short) 3);

            if (names.size() > 1) {
                mLink.SetDestination(pairs[0], (short) (names.size() - 2));
            }
        }
    }
}
