/*
 * Package-private rule pairing a condition string with a list of method names.
 */
package com.drateria.sdk.client.api.model.domain.server;

import java.util.ArrayList;

class UserIdentityAssertionRule {
    public String condition;
    ArrayList<String> methods;
}
