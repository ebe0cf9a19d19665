package kd.macc.cad.common.enums;

/**
 * Stand-in for the cost-accounting module's allocation statuses: allocated "1", confirmed "2".
 */
public enum ScaAllocEnum {
    ALLOCSTATUS_ALLOC("1"), ALLOCSTATUS_CONFIRM("2");

    private final String value;

    ScaAllocEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
