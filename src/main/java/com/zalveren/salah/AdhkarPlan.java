/*
 * Builds a time-ordered list of reminders over several days from day starts, prayer instants and
 * configuration, using no clock or randomness of its own. build() first collects candidate items
 * for each day, then sorts them by priority and time. It drops those not in the future and shifts
 * each periodic item past any already kept item less than an hour away, then re-sorts by time.
 * describe() turns one day of the result into short text using label().
 */
package com.zalveren.salah;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/** Pure (randomness-free) reminder plan for adhkar:
 *
 *  - Morning/Evening reminders at Fajr/Asr plus a configurable gap,
 *  - a night reminder at 21:00,
 *  - periodic reminders at the configured whole hours.
 *
 *  Higher-priority items are placed first; a periodic reminder closer than
 *  one hour to an already placed item is pushed later. */
public final class AdhkarPlan {

    private AdhkarPlan() {}

    public static final String MORNING = "morning";
    public static final String EVENING = "evening";
    public static final String NIGHT = "night";

    /** Slot names of the configurable periodic reminders, by index. */
    public static final String[] PERIODIC =
            {"day1", "day2", "day3", "day4"};
    /**
     * Caps how many entries of periodicHours are read, one for each PERIODIC name.
     */
    public static final int MAX_PERIODIC = PERIODIC.length;

    private static final long HOUR = 3_600_000L;
    private static final long MINUTE = 60_000L;
    public static final int MIN_GAP_MIN = 60;
    public static final int NIGHT_HOUR = 21;

    /** Priority of a planned slot: higher is placed first. Morning/Evening
     *  and the night reminder outrank the periodic slots. */
    private static final int P_PERIODIC = 1;
    private static final int P_NIGHT = 2;
    private static final int P_AMPM = 3;


    /** One planned reminder. */
    public static final class Item {
        /**
         * slot names the reminder, at is an epoch-millisecond instant, and priority is one of the
         * P_ values; build() creates a new Item when it shifts a time.
         */
        public final String slot;
        public final long at;
        public final int priority;
        Item(String slot, long at, int priority) {
            this.slot = slot;
            this.at = at;
            this.priority = priority;
        }
    }

    /** Short Arabic label of a slot for the timing log. */
    public static String label(String slot) {
        if (MORNING.equals(slot)) return "صباح";
        if (EVENING.equals(slot)) return "مساء";
        if (NIGHT.equals(slot)) return "نوم";
        // Any other slot, including every PERIODIC name, gets the generic label.
        return "ذكر";
    }

    /**
     * @param dayStarts per-day local midnight, length {@code days}
     * @param fajr    per-day Fajr instant (ms), parallel to dayStarts
     * @param asr     per-day Asr instant (ms), parallel to dayStarts
     * @param adhkarGroupOn master switch for the night and periodic reminders
     * @param periodicHours configured wall-clock hours
     * @param ampmOn  Morning/Evening (Fajr/Asr) reminders enabled
     * @param ampmGap minutes AFTER the prayer to fire (clamped to 0..180)
     */
    public static List<Item> build(long now, int days,
                                   long[] dayStarts, long[] fajr, long[] asr,
                                   boolean adhkarGroupOn, int[] periodicHours,
                                   boolean ampmOn, int ampmGap) {
        List<Item> all = new ArrayList<>();
        // Example: an ampmGap of 240 becomes 180 and -5 becomes 0, so the Morning reminder falls
        // between Fajr and three hours after it.
        int gap = Math.max(0, Math.min(180, ampmGap));
        for (int d = 0; d < days; d++) {
            // When an array is null or shorter than days, the missing days read as 0. A 0 Fajr or
            // Asr skips that reminder, and a 0 day start skips the night and periodic ones.
            long base = (dayStarts != null && d < dayStarts.length)
                    ? dayStarts[d] : 0L;
            long f = (fajr != null && d < fajr.length) ? fajr[d] : 0L;
            long a = (asr != null && d < asr.length) ? asr[d] : 0L;
            // Morning (Fajr+gap) / Evening (Asr+gap), gated together by ampmOn.
            if (ampmOn) {
                if (f > 0) {
                    all.add(new Item(MORNING, f + (long) gap * MINUTE, P_AMPM));
                }
                if (a > 0) {
                    all.add(new Item(EVENING, a + (long) gap * MINUTE, P_AMPM));
                }
            }
            if (!adhkarGroupOn || base <= 0) continue;

            // Night reminder: suppressed when the planned hours (the first
            // MAX_PERIODIC) already include NIGHT_HOUR, so it is never doubled.
            boolean slotAt2100 = false;
            if (periodicHours != null) {
                for (int i = 0; i < Math.min(periodicHours.length, MAX_PERIODIC); i++) {
                    if (periodicHours[i] == NIGHT_HOUR) { slotAt2100 = true; break; }
                }
            }
            if (!slotAt2100) {
                all.add(new Item(NIGHT, base + (long) NIGHT_HOUR * HOUR,
                        P_NIGHT));
            }

            // Periodic reminders at the CONFIGURED hours; each position maps
            // to a fixed PERIODIC slot name.
            if (periodicHours != null) {
                int n = Math.min(periodicHours.length, MAX_PERIODIC);
                for (int i = 0; i < n; i++) {
                    int h = periodicHours[i];
                    // An out-of-range hour is skipped but still uses up its position, so the later
                    // hours keep their slot names.
                    if (h < 0 || h > 23) continue; // tolerate a bad cloud value
                    // A configured 21:00 is planned as the night reminder.
                    if (h == NIGHT_HOUR) {
                        all.add(new Item(NIGHT, base + (long) h * HOUR,
                                P_NIGHT));
                    } else {
                        all.add(new Item(PERIODIC[i], base + (long) h * HOUR,
                                P_PERIODIC));
                    }
                }
            }
        }

        // Higher priority first, then by time; drop past items and push
        // periodic ones out of conflicts with items already kept.
        Collections.sort(all, new Comparator<Item>() {
            public int compare(Item x, Item y) {
                if (x.priority != y.priority) return y.priority - x.priority;
                return Long.compare(x.at, y.at);
            }
        });
        List<Item> kept = new ArrayList<>();
        for (Item it : all) {
            // Anything not more than two seconds after now is dropped rather than planned for an
            // instant already due.
            if (it.at <= now + 2_000L) continue;
            long t = it.at;
            if (it.priority == P_PERIODIC) {
                // Move past any kept item closer than one hour.
                for (int pass = 0; pass < 200; pass++) {
                    long later = -1L;
                    for (Item o : kept) {
                        if (Math.abs(t - o.at) < HOUR && o.at > later) {
                            later = o.at;
                        }
                    }
                    if (later < 0) break;
                    t = later + HOUR;
                }
            }
            // A moved item is stored with its new time but keeps its slot and priority.
            kept.add(new Item(it.slot, t, it.priority));
        }
        Collections.sort(kept, new Comparator<Item>() {
            public int compare(Item x, Item y) {
                return Long.compare(x.at, y.at);
            }
        });
        return kept;
    }

    /** "06:00 صباح · 12:00 ذكر · …" for the timing log, from a plan. */
    public static String describe(List<Item> plan, long dayStart) {
        StringBuilder sb = new StringBuilder();
        for (Item it : plan) {
            long off = it.at - dayStart;
            // Only items within the 24 hours after dayStart are listed; an item at dayStart plus 6
            // h 30 min prints as "06:30".
            if (off < 0 || off >= 24 * HOUR) continue;
            int h = (int) (off / HOUR);
            int m = (int) ((off % HOUR) / MINUTE);
            if (sb.length() > 0) sb.append(" · ");
            // Locale.US keeps the digits ASCII whatever the device locale is.
            sb.append(String.format(Locale.US, "%02d:%02d", h, m));
            sb.append(' ').append(label(it.slot));
        }
        return sb.toString();
    }
}
