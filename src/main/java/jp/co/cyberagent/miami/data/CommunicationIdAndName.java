/*
 * Immutable value pair of two strings whose equals and hashCode agree, so it can be used in sets
 * and as a map key.
 */
package jp.co.cyberagent.miami.data;

import java.util.Objects;

/**
 * A mention's user id and display name. Two are equal when both id and name are.
 */
public class CommunicationIdAndName {
    public final String id;
    public final String name;

    public CommunicationIdAndName(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is also false for null, so comparing with null returns false.
        if (!(o instanceof CommunicationIdAndName)) {
            return false;
        }
        CommunicationIdAndName other = (CommunicationIdAndName) o;
        // Objects.equals treats two nulls as equal, so pairs with null fields still compare by
        // value.
        return Objects.equals(id, other.id) && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }
}
