package com.velnovan.location.data.vehiclesharing;

import java.util.List;

//Top-level structure for DB Rent json response documents. It is basically a container for RentalObjects
public class DBRentResult {
	/**
	 * Only items is held; there are no paging fields as in BookingProposal.
	 */
	public List<Item> items;
	
	
}
