/* Stand-in for the platform's dataset engine (kd.bos.algo): the column types a dataset knows. In memory, doing the real work. */
package kd.bos.algo;

/**
 * Column types. They describe a column; values are stored as given and are not converted.
 */
public enum DataType {
    IntegerType,
    LongType,
    BigDecimalType,
    StringType,
    DateType
}
