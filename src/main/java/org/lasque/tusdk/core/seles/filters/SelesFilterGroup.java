package org.lasque.tusdk.core.seles.filters;

// Several filters chained inside one pipeline stage.

import org.lasque.tusdk.core.seles.sources.SelesOutInput;

/**
 * Filter group: a subclass chains its filters and names the one whose output is the group's output.
 * (No built-in filter type is a group; the engine reads a group's result from its terminal filter.)
 */
public abstract class SelesFilterGroup extends SelesOutInput {
	/** The filter whose output is the group's output */
	public abstract SelesOutInput getTerminalFilter();
}
