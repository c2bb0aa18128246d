/*
 * Returns a new RatioCalculator on each call; the factory keeps no state.
 */
package pelvarix;

public class CalculatorFactory {
    public RatioCalculator newCalculator() {
        return new RatioCalculator();
    }
}
