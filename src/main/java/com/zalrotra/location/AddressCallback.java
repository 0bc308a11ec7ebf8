/*
 * Receives the address list from AddressTask, which may be null; the default onResult ignores it.
 */
package com.zalrotra.location;

import java.util.List;

public abstract class AddressCallback {
    public void onResult(List addressList) {}
}
