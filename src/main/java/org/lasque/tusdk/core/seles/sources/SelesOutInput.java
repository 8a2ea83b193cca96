package org.lasque.tusdk.core.seles.sources;

// A pipeline stage that is both a frame source and a target.

import org.lasque.tusdk.core.seles.SelesContext.SelesInput;

/**
 * Output that is also an input: filters and filter groups.
 */
public abstract class SelesOutInput extends SelesOutput implements SelesInput {
}
