/*
 * Holds the OS release string read when the object is built, with value equality on that single
 * field.
 */
package com.drateria.sdk.client.api.model.domain.client.authentication;

import android.os.Build;

public class AuthenticatingDevice {
    public final String osVersion;

    public AuthenticatingDevice() {
        this.osVersion = Build.VERSION.RELEASE;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // The exact-class check means an instance of a subclass never equals an instance of this
        // class, even with the same osVersion.
        if (o == null || getClass() != o.getClass()) return false;

        final AuthenticatingDevice that = (AuthenticatingDevice) o;

        return osVersion != null ? osVersion.equals(that.osVersion) : that.osVersion == null;

    }

    @Override
    public int hashCode() {
        // A null osVersion hashes to 0, matching equals, which treats two null versions as equal.
        return osVersion != null ? osVersion.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "AuthenticatingDevice{" +
                "osVersion='" + osVersion + '\'' +
                '}';
    }
}
