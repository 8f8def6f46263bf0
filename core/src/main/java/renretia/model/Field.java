/*
 * A named field of a result, holding its values in order. getValue gives the first one, and
 * hasValue tells whether any exist.
 */
package renretia.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Field<T extends Serializable> {

    private String name;
    private final List<Value<T>> values = new ArrayList<Value<T>>();

    /**
     * A field built this way has a null name.
     */
    public Field() {
    }

    public Field(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The first value, null when there is none.
     */
    public Value<T> getValue() {
        return values.isEmpty() ? null : values.get(0);
    }

    public List<Value<T>> getValues() {
        // Returns the list itself, not a copy, so values are added through it.
        return values;
    }

    public boolean hasValue() {
        return !values.isEmpty();
    }

}
