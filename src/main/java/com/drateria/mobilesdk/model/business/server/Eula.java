/*
 * Holds an immutable pair of an integration name and its agreement text, compared by value.
 */
package com.drateria.mobilesdk.model.business.server;

import androidx.annotation.Keep;

import java.util.Objects;

@Keep
public class Eula {

    public final String integrationName;
    public final String content;

    public Eula(String integrationName, String content) {
        this.integrationName = integrationName;
        this.content = content;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Eula eula = (Eula) o;
        // Objects.equals treats two null fields as equal, and hashCode hashes the same two fields,
        // so equal instances hash alike.
        return Objects.equals(integrationName, eula.integrationName) &&
                Objects.equals(content, eula.content);
    }

    @Override
    public int hashCode() {
        return Objects.hash(integrationName, content);
    }

    @Override
    public String toString() {
        return "Eula{" +
                "integrationName='" + integrationName + '\'' +
                ", content='" + content + '\'' +
                '}';
    }
}
