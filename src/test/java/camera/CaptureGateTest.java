/*
 * Checks CaptureGate's one-shot contract: only the first register answers true, and no callback
 * runs before complete. The first complete's error then reaches each registered callback once, in
 * order, and a later complete is ignored. A register after completion is answered at once with
 * that stored outcome.
 */
package camera;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CaptureGateTest {
    final List<String> calls = new ArrayList<>();

    Function1<Throwable, Unit> callback(String name) {
        return error -> {
            calls.add(name + ":" + (error == null ? null : error.getMessage()));
            return Unit.INSTANCE;
        };
    }

    @Test
    public void firstRegisterRunsTheReleaseAndAllGetItsOutcomeOnce() {
        CaptureGate gate = new CaptureGate();
        assertTrue(gate.register(callback("first")));
        assertFalse(gate.register(callback("second")));
        assertEquals(List.of(), calls);
        gate.complete(new IllegalStateException("camera"));
        // This second outcome is dropped, so no callback hears "later".
        gate.complete(new IllegalStateException("later"));
        assertEquals(List.of("first:camera", "second:camera"), calls);
        assertFalse(gate.register(callback("late")));
        assertEquals(List.of("first:camera", "second:camera", "late:camera"), calls);
    }
}
