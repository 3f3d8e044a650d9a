/*
 * A Group of Bill items that adds only a serial version id.
 */
package com.valnovio.mm.type;

public class BillGroup extends Group<Bill> {
	private static final long serialVersionUID = 1L;
}
