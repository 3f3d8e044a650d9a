/*
 * An ArrayList that is itself an IType, so it can stand where a single IType is expected.
 */
package com.valnovio.mm.type;

import java.util.ArrayList;

public class Group<T extends IType> extends ArrayList<T> implements IType {
	private static final long serialVersionUID = 1L;
}
