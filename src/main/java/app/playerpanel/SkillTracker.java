/*
 * Tracks XP gains for one skill and turns them into display strings: the total gained, an hourly
 * rate over the current session, the XP and number of gains left to the next target, and progress
 * in thousandths. Gains arrive through addGain, and reset starts a new session. The target range
 * comes from setLevelBounds, and current values are read from Client.
 */
package app.playerpanel;

import app.Client;
import app.cache.SkillNames;

final class SkillTracker {
    private final String skillName;
    private final int skillId;

    private int lastGain;
    private int totalGain;
    private int sessionGain;

    private long startTime;

    private int lowerBound;
    private int upperBound;

    /**
     * All three gain counters start at the given xp.
     */
    public SkillTracker(int skillId, int xp) {
        this.skillName = SkillNames.names[skillId];
        this.skillId = skillId;
        this.lastGain = xp;
        this.totalGain = xp;
        this.sessionGain = xp;
        this.startTime = System.currentTimeMillis();
    }

    public final String getSkillName() {
        return skillName;
    }

    public final void addGain(int amount) {
        this.totalGain += amount;
        this.sessionGain += amount;
        this.lastGain = amount;
    }

    /**
     * Only the session clock and session gain restart; the total and last gain are kept.
     */
    public final void reset() {
        startTime = System.currentTimeMillis();
        sessionGain = 0;
    }

    public final void setLevelBounds(int maxLevel, int firstLevel) {
        this.upperBound = maxLevel;
        this.lowerBound = firstLevel;
    }

    // Below the lower bound the stored upper bound is used instead.
    public final int boundedXp(int xp) {
        if (lowerBound <= xp) {
            return xp;
        }
        return upperBound;
    }

    // Below the lower bound the lower bound itself is the next target; none lies past the upper
    // bound.
    public final int nextBound(int xp) {
        if (lowerBound <= xp) {
            return Math.min(xp + 1, upperBound);
        }
        return lowerBound;
    }

    public final String getTotalGainText() {
        return formatNumber(totalGain);
    }

    public final String getXpLeftText() {
        int medianLevel = nextBound(Client.skillState.xp[skillId]);
        int medianExp = Client.xpForLevel(medianLevel);
        int remaining = Math.max(0, medianExp - Client.currentXp(skillId));
        return formatNumber(remaining);
    }

    public final String getXpPerHourText() {
        long elapsed = System.currentTimeMillis() - startTime;
        double hours = elapsed / 3.6E06;
        // Guards the division below against zero elapsed time.
        if (elapsed < 1) {
            return "N/A";
        }
        // A session gain of 5000 over 30 minutes gives 0.5 hours and a rate of "10000".
        double xpPerHour = sessionGain / hours;
        return formatNumber((int) xpPerHour);
    }

    public final String getTimeToLevelText() {
        int medianLevel = nextBound(Client.skillState.xp[skillId]);
        int medianExp = Client.xpForLevel(medianLevel);
        double missing = Math.max(0, medianExp - Client.currentXp(skillId));
        // Number of gains of the last size still needed, rounded up: 1000 left with a last gain of
        // 300 gives 3.33, then 4. A last gain of 0 divides by zero and yields Infinity or NaN,
        // which become Integer.MAX_VALUE or 0 once cast to int.
        double remaining = missing / lastGain;
        remaining = Math.ceil(remaining);
        return formatNumber((int) remaining);
    }

    public final int getProgressPermille() {
        int xp = Client.skillState.xp[skillId];
        int medianLevel = boundedXp(xp);
        int previousExp = Client.xpForLevel(medianLevel);
        medianLevel = nextBound(xp);
        int nextExp = Client.xpForLevel(medianLevel);
        // Despite its name, this is the XP still missing to the next target.
        int curExp = Client.xpForLevel(medianLevel) - Client.currentXp(skillId);
        int range = nextExp - previousExp;
        // An empty or inverted range counts as fully complete.
        if (range <= 0) {
            return 1000;
        }
        long diff = range - curExp;
        // The long arithmetic keeps diff * 1000 from overflowing an int. A range of 1000 to 1200
        // with 1150 current XP leaves 50 missing, so 150 * 1000 / 200 = 750.
        return (int) ((diff * 1000L) / range);
    }

    // Shortens large values to K / M notation.
    private static String formatNumber(int gpInt) {
        String gpString = gpInt + "";
        // Keeps one decimal: 123456 / 100 = 1234, which becomes "123.4K"; 2500000 / 100000 = 25,
        // which becomes "2.5M"; from ten million up, only whole millions are kept, so 12345678
        // gives "12M". Anything below 100000 is returned unchanged.
        if (gpInt >= 100000 && gpInt < 1000000) {
            gpString = gpInt / 100 + "";
            gpString = gpString.substring(0, gpString.length() - 1) + "." + gpString.substring(gpString.length() - 1, gpString.length()) + "K";
        } else if (gpInt >= 1000000 && gpInt < 10000000) {
            gpString = gpInt / 100000 + "";
            gpString = gpString.substring(0, gpString.length() - 1) + "." + gpString.substring(gpString.length() - 1, gpString.length()) + "M";
        } else if (gpInt >= 10000000) {
            gpString = gpInt / 1000000 + "M";
        }
        return gpString;
    }
}
