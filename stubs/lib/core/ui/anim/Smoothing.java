// Stand-in for the maker's core library (not served by any registry): eases a value toward a target, fast
// while far from it and softly once near.
package lib.core.ui.anim;

public final class Smoothing {

    private Smoothing() {
    }

    /**
     * One step of current toward target: beyond threshold it covers the fraction speed of the gap, within it
     * the fraction soft. Fractions are kept within 0..1, so a step never overshoots the target.
     */
    public static float approach(float current, float target, float speed, float threshold, float soft) {
        float gap = target - current;
        float fraction = Math.abs(gap) > threshold ? speed : soft;
        return current + gap * Math.max(0.0f, Math.min(1.0f, fraction));
    }
}
