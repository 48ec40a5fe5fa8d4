/*
 * Callback for address-tagged data blocks, end of input and error messages.
 */
package com.alvavia.purifylcd.intelhex;

/**
 * Callback interface
 */
public interface DataListener {
    public void data(long address, byte[] data);

    public void eof();

    public void onError(String e);
}
