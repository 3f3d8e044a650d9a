/*
 * Holds a Bill and a Budget in static fields shared across the process.
 */
package com.valnovio.mm.utils;

import com.valnovio.mm.type.Bill;
import com.valnovio.mm.type.Budget;

public class BillUtil {

	public static Bill bestBill;

	public static Budget budget;

}
