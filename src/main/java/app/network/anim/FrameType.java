package app.network.anim;

/**
 * The kind of transform a skeleton bone applies, by the code stored in the skeleton.
 */
enum FrameType {
    ORIGIN(0),
    TRANSLATE(1),
    ROTATE(2),
    SCALE(3),
    /**
     * Codes are the values stored in the skeleton, not ordinals; code 4 has no kind here.
     */
    ALPHA(5);

    private final int code;

    FrameType(int code) {
        this.code = code;
    }

    int getCode() {
        return code;
    }
}
