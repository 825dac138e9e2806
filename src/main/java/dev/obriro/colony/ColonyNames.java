/*
 * Builds English plurals by suffix rules tried in order, and counted phrases from them.
 */
package dev.obriro.colony;

/**
 * English names of the colony's kinds for status text: plurals and counted phrases.
 */
public final class ColonyNames {
    private ColonyNames() {
    }

    /** The plural of a kind's name: "Ascended Tree" gives "Ascended Trees", "Sheep" stays. */
    public static String plural(String name) {
        // Empty names and names ending in Sheep or Fish come back unchanged.
        if (name.isEmpty() || name.endsWith("Sheep") || name.endsWith("Fish")) return name;
        // Only the last word takes the plural.
        if (name.endsWith("s") || name.endsWith("x") || name.endsWith("ch") || name.endsWith("sh")) return name + "es";
        // A consonant before the final y gives ies: "Fly" becomes "Flies", but "Ray" falls through
        // to "Rays".
        if (name.endsWith("y") && name.length() > 1 && "aeiou".indexOf(name.charAt(name.length() - 2)) < 0) {
            return name.substring(0, name.length() - 1) + "ies";
        }
        // "Grey Wolf" drops its f and takes ves, giving "Grey Wolves".
        if (name.endsWith("Wolf")) return name.substring(0, name.length() - 1) + "ves";
        return name + "s";
    }

    /** A counted phrase: "1 Brute Guard", "3 Brute Guards". */
    public static String count(int n, String name) {
        // Only 1 is singular: 0 and negatives take the plural, as in "0 Brute Guards".
        return n + " " + (n == 1 ? name : plural(name));
    }
}
