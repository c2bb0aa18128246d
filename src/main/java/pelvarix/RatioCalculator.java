/*
 * Gives width/height capped at 1, or 0 for non-positive sides; 300 by 600 gives 0.5.
 */
package pelvarix;

public class RatioCalculator {
    public float ratio(int width, int height) {
        if (height <= 0 || width <= 0) return 0f;
        float ratio = (float) width / height;
        if (ratio > 1) return 1;
        else return ratio;
    }
}
