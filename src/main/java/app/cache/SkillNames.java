/*
 * Holds the display names of the 23 skills in one fixed array, where a skill's id is its position:
 * Attack at 0, Construction at 22.
 */
package app.cache;

/**
 * The skill names, indexed by skill id.
 */
public final class SkillNames {

    /**
     * An id outside 0..22 throws ArrayIndexOutOfBoundsException when used as an index.
     */
    public static final String[] names = {
        "Attack", "Defence", "Strength", "Hitpoints", "Ranged", "Prayer", "Magic", "Cooking",
        "Woodcutting", "Fletching", "Fishing", "Firemaking", "Crafting", "Smithing", "Mining",
        "Herblore", "Agility", "Thieving", "Slayer", "Farming", "Runecrafting", "Hunter",
        "Construction"
    };

    /**
     * The private constructor keeps the class from being instantiated, so it is used only through
     * the static array.
     */
    private SkillNames() {
    }
}
