/*
 * Lists the time units the specifications use, each with singular and plural names, a short symbol
 * and a factor that converts one unit into seconds. STEP is the only unit that is not real-time,
 * and it has no factor. toEnumerator turns a short, singular or plural name into a constant
 * without regard to case.
 */
package ct.spec;

import java.math.BigDecimal;

/**
 * Definition of all time units used in CT.
 */
public enum TimeUnit {

    NANOSECOND(true, "Nanosecond", "Nanoseconds", "ns", new BigDecimal("0.000000001")),
    /**
     * The short name here uses the micro sign rather than a plain letter.
     */
    MICROSECOND(true, "Microsecond", "Microseconds", "\u00b5s", new BigDecimal("0.000001")),
    MILLISECOND(true, "Millisecond", "Milliseconds", "ms", new BigDecimal("0.001")),
    SECOND(true, "Second", "Seconds", "s", BigDecimal.ONE),
    MINUTE(true, "Minute", "Minutes", "min", new BigDecimal("60")),
    HOUR(true, "Hour", "Hours", "h", new BigDecimal("3600")),
    /**
     * STEP has no seconds factor because steps are relative; getMultiplierAgainstSeconds returns
     * null for it.
     */
    STEP(false, "Step", "Steps", "steps", null) ;

    /**
     * Returned by getDefault. It is public and not final, so a caller can reassign it.
     */
    public static TimeUnit DEFAULT = MILLISECOND;

    /**
     * This flag indicates if the time unit is realtime related.
     * The ordered time steps do not have any constant multiplier because they are already relative.
     * For other time features, we have the information against SECOND.
     */
    private final boolean realTime;
    private final String longNameSingular;
    private final String longNamePlural;
    private final String shortName;
    /**
     * Seconds per unit. For example, 5 MINUTE is 5 × 60 = 300 seconds, and 250 MILLISECOND is 250
     * × 0.001 = 0.25 seconds.
     */
    private BigDecimal multiplierAgainstSeconds;

    TimeUnit(boolean realTime, String longNameSingular, String longNamePlural, String shortName, BigDecimal multiplierAgainstSeconds) {
        this.realTime = realTime;
        this.longNameSingular = longNameSingular;
        this.longNamePlural = longNamePlural;
        this.shortName = shortName;
        this.multiplierAgainstSeconds = multiplierAgainstSeconds;
    }

    public boolean isRealTime() {
        return realTime;
    }

    public BigDecimal getMultiplierAgainstSeconds() {
        return multiplierAgainstSeconds;
    }

    public String getFullNameSingular() {
        return this.longNameSingular;
    }

    public String getFullNamePlural() {
        return this.longNamePlural;
    }

    public String getShortName() {
        return this.shortName;
    }

    /**
     * Tries the units in a fixed order and returns the first match. For example, "MS" matches
     * MILLISECOND by its short name, and "seconds" matches SECOND by its plural name.
     */
    public static TimeUnit toEnumerator(String shortName) {
        if(checkTimeUnitAttributes(shortName, MINUTE)) {
            return MINUTE;
        } else if(checkTimeUnitAttributes(shortName, HOUR)) {
            return HOUR;
        } else if(checkTimeUnitAttributes(shortName, STEP)) {
            return STEP;
        } else if(checkTimeUnitAttributes(shortName, NANOSECOND)) {
            return NANOSECOND;
        } else if(checkTimeUnitAttributes(shortName, MICROSECOND)) {
            return MICROSECOND;
        } else if(checkTimeUnitAttributes(shortName, MILLISECOND)) {
            return MILLISECOND;
        } else if(checkTimeUnitAttributes(shortName, SECOND)) {
            return SECOND;
        }
        // Reached for any unmatched name. It is also reached for null, because equalsIgnoreCase
        // returns false for a null argument.
        throw new IllegalArgumentException(String.format("Unknown time unit name: '%s'!", shortName));
    }

    private static boolean checkTimeUnitAttributes(String value, TimeUnit timeUnit) {
        // Compares the short name first, then the plural name, then the singular name, ignoring
        // case each time.
        if (timeUnit.getShortName().equalsIgnoreCase(value)) {
            return true;
        }
        if (timeUnit.getFullNamePlural().equalsIgnoreCase(value)) {
            return true;
        }
        if (timeUnit.getFullNameSingular().equalsIgnoreCase(value)) {
            return true;
        }
        return false;
    }

    public static TimeUnit getDefault() {
        return DEFAULT;
    }
}
