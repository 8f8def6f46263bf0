/*
 * Wraps a single field value; getActualAsString gives "null" for a null value.
 */
package renretia.model;

import java.io.Serializable;

public class Value<T extends Serializable> {

    private final T actual;

    public Value(T actual) {
        this.actual = actual;
    }

    public T getActual() {
        return actual;
    }

    public String getActualAsString() {
        return String.valueOf(actual);
    }

}
