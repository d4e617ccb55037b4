// Stand-in for the vendor's CloudHSM JCE provider (see CloudHsmProvider): not the vendor's code.
package com.amazonaws.cloudhsm.jce.jni.exception;

public class ProviderInitializationException extends Exception {
    public ProviderInitializationException(String message) {
        super(message);
    }
}
