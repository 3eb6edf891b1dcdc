package hk.com.cynerex.android.projects.andesfit.metric.standard;

/**
 * The supporting class for converting temperature
 *
 */
public class TemperatureStandard {
    /**
     * Celsius --> Fahrenheit
     *
     * @param celsius Celsius.
     * @return Fahrenheit.
     */
    public static float celsiusToFahrenheit(float celsius) {
        // Example: 37 degrees Celsius times 9/5 plus 32 gives 98.6 degrees Fahrenheit.
        return celsius * 9f / 5f + 32;
    }

    /**
     * Fahrenheit  -->Celsius.
     *
     * @param fahrenheit Fahrenheit.
     * @return Celsius.
     */
    public static float fahrenheitToCelsius(float fahrenheit) {
        // The subtraction must come before scaling; 212 degrees Fahrenheit gives 100 degrees
        // Celsius.
        return (fahrenheit - 32) * 5f / 9f;
    }
}
