package dev.arbiter.anticheat.profile;

/**
 * How a player controls the game. Rotation analysis is only
 * supported for keyboard-and-mouse players.
 */
public enum InputMode {

    KEYBOARD_MOUSE,
    CONTROLLER,
    TOUCH,
    UNKNOWN;

    public boolean supportsRotationAnalysis() {
        // Controller, touch and unknown players all get the non-mouse tolerance multiplier in
        // Uncertainty.
        return this == KEYBOARD_MOUSE;
    }

    /**
     * Any device code other than 1, 2 or 3 maps to UNKNOWN.
     */
    public static InputMode fromFloodgate(int code) {
        return switch (code) {
            case 1 -> KEYBOARD_MOUSE;
            case 2 -> TOUCH;
            case 3 -> CONTROLLER;
            default -> UNKNOWN;
        };
    }
}
