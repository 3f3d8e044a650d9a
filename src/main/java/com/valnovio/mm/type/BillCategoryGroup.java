/*
 * A Group of BillCategory items that adds only a serial version id.
 */
package com.valnovio.mm.type;

public class BillCategoryGroup extends Group<BillCategory> {
	private static final long serialVersionUID = 1L;
}
