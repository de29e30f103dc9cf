package com.pelterel.wificalling.ui;

/**
 * A dial pad view that writes into (or erases from) the number field.
 */
public interface AddressAware {
	void setAddressWidget(AddressText address);
}
