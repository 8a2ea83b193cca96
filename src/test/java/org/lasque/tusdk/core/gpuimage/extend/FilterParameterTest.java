/*
 * Checks FilterParameter float arguments. It covers percentages mapped onto min–max with clamping,
 * change reports that clear once read, and key-based equality. params gives every argument default
 * 1 in the range 0..2.
 */
package org.lasque.tusdk.core.gpuimage.extend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FilterParameterTest {

    private static FilterParameter params(String... keys) {
        FilterParameter parameter = new FilterParameter();
        for (String key : keys) parameter.appendFloatArg(key, 1f, 0f, 2f);
        return parameter;
    }

    @Test
    public void percentValuesMapOntoMinMaxAndAreClamped() {
        FilterParameter.FilterArg arg = params("mixed").getArgs().get(0);
        // Value 1 in 0..2 is 50 %. Setting 0.25 gives 0 + 0.25 × 2 = 0.5.
        assertEquals(0.5f, arg.getPrecentValue(), 0f);

        arg.setPrecentValue(0.25f);
        assertEquals(0.5f, arg.getValue(), 1e-6f);

        // Percentages outside 0..1 clamp to the range ends, 2 and 0.
        arg.setPrecentValue(3f);
        assertEquals(2f, arg.getValue(), 0f);
        arg.setPrecentValue(-1f);
        assertEquals(0f, arg.getValue(), 0f);
    }

    @Test
    public void changedArgsAreReportedOnceAndResetCountsAsAChange() {
        FilterParameter parameter = params("a", "b");
        assertTrue(parameter.changedArgs().isEmpty());

        parameter.getArgs().get(1).setPrecentValue(0.9f);
        assertEquals("b", parameter.changedArgs().get(0).getKey());
        // Reading changedArgs clears the flags, so a second read straight after is empty.
        assertTrue(parameter.changedArgs().isEmpty());

        parameter.getArgs().get(1).setPrecentValue(0.9f);
        assertTrue("the same percentage is no change", parameter.changedArgs().isEmpty());

        FilterParameter.FilterArg b = parameter.getArgs().get(1);
        // reset goes from 0.9 × 2 = 1.8 back to the default 1, and that counts as a change. A
        // second reset at the default does not.
        b.reset();
        assertEquals(1f, b.getValue(), 0f);
        assertEquals(1, parameter.changedArgs().size());
        b.reset();
        assertTrue(parameter.changedArgs().isEmpty());
    }

    @Test
    public void equalsComparesKeysInOrderIgnoringCase() {
        // Keys match regardless of case, but order and count matter. An object of another type is
        // never equal.
        assertTrue(params("a", "b").equals(params("A", "B")));
        assertFalse(params("a", "b").equals(params("b", "a")));
        assertFalse(params("a").equals(params("a", "b")));
        assertFalse(params("a").equals("a"));
    }
}
