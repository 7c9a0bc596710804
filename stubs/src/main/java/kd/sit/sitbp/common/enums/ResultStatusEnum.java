// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.sit.sitbp.common.enums;

/** The status code an open service puts in its result map ("code"). */
public enum ResultStatusEnum {

    INFO("info"),
    ERROR("error");

    private final String code;

    ResultStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
