/*
 * Stand-in of the platform that loads the plug-in: the column types of a data set.
 */
package kd.bos.algo;

public final class DataType implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public static final DataType LongType = new DataType("Long");
    public static final DataType StringType = new DataType("String");
    public static final DataType BigDecimalType = new DataType("BigDecimal");
    public static final DataType IntegerType = new DataType("Integer");
    public static final DataType BooleanType = new DataType("Boolean");
    public static final DataType DateType = new DataType("Date");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
