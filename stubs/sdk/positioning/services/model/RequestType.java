// Stand-in for the map SDK's positioning internals: one constant per bit of a request's type mask (the callers name none). No native engine.
package sdk.positioning.services.model;

public enum RequestType {
    BIT_0(1L << 0),
    BIT_1(1L << 1),
    BIT_2(1L << 2),
    BIT_3(1L << 3),
    BIT_4(1L << 4),
    BIT_5(1L << 5),
    BIT_6(1L << 6),
    BIT_7(1L << 7),
    BIT_8(1L << 8),
    BIT_9(1L << 9),
    BIT_10(1L << 10),
    BIT_11(1L << 11),
    BIT_12(1L << 12),
    BIT_13(1L << 13),
    BIT_14(1L << 14),
    BIT_15(1L << 15);

    public final long value;

    RequestType(long value) {
        this.value = value;
    }
}
