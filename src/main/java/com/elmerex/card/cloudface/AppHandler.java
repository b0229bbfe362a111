/*
 * Callback for a sign request: either the signature with its mode, or an error code and message.
 */
package com.elmerex.card.cloudface;

/**
 * Receives the outcome of a SignUseCase request.
 */
public interface AppHandler {

    void sendSignSuccess(String mode, String sign);

    void sendSignError(int code, String msg);
}
