/* Stand-in for the platform's dataset engine (kd.bos.algo): one column, a name and a type. In memory, doing the real work. */
package kd.bos.algo;

/**
 * A column of a row meta: its name and its data type.
 */
public class Field {

    private final String name;
    private final DataType type;

    public Field(String name, DataType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return type;
    }
}
