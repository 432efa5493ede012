/*
 * Checks that the base SuppressionStrategy and its Api19 subclass both attach a suppressed
 * exception to its cause. It also checks that each rejects a null argument with a
 * NullPointerException whose message names the parameter that was null.
 */
package suppression;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import api19.Api19SuppressionStrategy;

@RunWith(RobolectricTestRunner.class)
public class SuppressionStrategyTest {

    @Test
    public void bothStrategiesAttachTheSuppressedException() {
        // Each pass makes fresh exceptions, so the array check below sees only the one entry added
        // by that strategy.
        for (SuppressionStrategy strategy : new SuppressionStrategy[]{new SuppressionStrategy(), new Api19SuppressionStrategy()}) {
            Exception cause = new Exception("cause");
            Exception suppressed = new Exception("suppressed");
            strategy.addSuppressed(cause, suppressed);
            assertArrayEquals(new Throwable[]{suppressed}, cause.getSuppressed());
        }
    }

    @Test
    public void aNullArgumentThrowsNamingIt() {
        try {
            // Null goes in the second argument here and in the first below, so each strategy is
            // tested on a different parameter.
            new SuppressionStrategy().addSuppressed(new Exception(), null);
            fail();
        } catch (NullPointerException e) {
            assertTrue(e.getMessage().contains("exception"));
        }
        try {
            new Api19SuppressionStrategy().addSuppressed(null, new Exception());
            fail();
        } catch (NullPointerException e) {
            assertTrue(e.getMessage().contains("cause"));
        }
    }
}
