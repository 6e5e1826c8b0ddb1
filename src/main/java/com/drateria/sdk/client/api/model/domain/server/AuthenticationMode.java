/*
 * Four authenticator modes: client or server side, each full or encrypted VC.
 */
package com.drateria.sdk.client.api.model.domain.server;

public enum AuthenticationMode {
    CLIENT_FULL,
    CLIENT_ENCRYPTED_VC,

    SERVER_FULL,
    SERVER_ENCRYPTED_VC

}
