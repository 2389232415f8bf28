/* Stand-in for the platform's dataset engine (kd.bos.algo): builds a row meta from parallel arrays. In memory, doing the real work. */
package kd.bos.algo;

/**
 * Builds row metas from a name array and a type array of the same length.
 */
public class RowMetaFactory {

    public static RowMeta createRowMeta(String[] names, DataType[] types) {
        if (names == null || types == null) {
            throw new IllegalArgumentException("names and types must not be null");
        }
        if (names.length != types.length) {
            throw new IllegalArgumentException("names has " + names.length
                + " entries but types has " + types.length);
        }
        Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i], types[i]);
        }
        return new RowMeta(fields);
    }
}
