/*
 * per-monster constant tables held as interface fields, which Java makes public, static and final.
 * Every array field has 16 entries, so one index from 0 to 15 selects the same monster's value in
 * all of them. Most tables are literals, but spawnSounds, routeTable, jumpTable and ready are
 * filled by the static builder methods below while the interface initializes, in the order the
 * fields are declared. The final references cannot be reassigned, but array elements stay
 * writable, so a write through any field changes that value for every reader.
 */
package app.data;

public interface MonsterData {

    /**
     * names are kept as Unicode escapes; an entry's position, not its text, links it to the other
     * tables.
     */
    String[] names = {
        "\u53f2\u83b1\u59c6", "\u998b\u5634\u86d9", "\u706b\u8611\u83c7", "\u5de8\u65a7\u9b3c", "\u72ec\u89d2\u4ed9", "\u80d6\u96f7\u9e1f", "\u5e7d\u7075\u5e08", "\u91ce\u7334\u738b",
        "\u82cd\u72fc", "\u725b\u9b54", "\u767d\u715e", "\u6bd2\u874e\u738b", "\u98df\u4eba\u82b1", "\u4f0f\u5730\u9f99", "\u8463\u5353", "\u8d64\u9b54\u738b"
};

    /**
     * byte tables may only hold values from -128 to 127, because an int literal outside that range
     * does not compile in a byte array initializer.
     */
    byte[] costs = {2, 2, 2, 2, 4, 4, 4, 6, 4, 4, 2, 4, 2, 2, 2, 4};

    /**
     * in each of the five thresholds tables only indices 0, 1, 2, 14 and 15 hold values other than
     * -1, and entries 14 and 15 repeat entries 1 and 2.
     */
    int[] thresholdsA = {91, 120, 64, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 120, 64};

    byte[] tierSizes = {3, 7, 5, 4, 5, 7, 8, 8, 7, 8, 8, 8, 4, 16, 7, 5};

    int[] thresholdsB = {96, 116, 73, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 116, 73};

    byte[] levelBytes = {4, 4, 2, 4, 2, 10, 4, 6, 4, 3, 4, 3, 4, 4, 4, 2};

    int[] thresholdsC = {100, 127, 75, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 127, 75};

    byte[] counters = {2, 2, 1, 2, 2, 2, 4, 3, 2, 4, 4, 3, 2, 5, 2, 1};

    int[] thresholdsD = {84, 102, 69, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 102, 69};

    byte[] rates = {2, 2, 2, 3, 2, 4, 2, 4, 4, 2, 4, 3, 3, 2, 2, 2};

    int[] thresholdsE = {86, 108, 61, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 108, 61};

    byte[] steps = {5, 6, 3, 3, 5, 3, 4, 4, 6, 7, 6, 8, 4, 9, 6, 3};

    int[] spawnSounds = buildSpawnSounds();

    boolean[] flags = {true, true, true, true, true, true, true, true, true, true, false, false, false, false, false, true};

    byte[] powers = {32, 28, 26, 42, 35, 37, 31, 24, 46, 44, 60, 80, 70, 114, 28, 26};

    byte[] modes = {30, 33, 32, 47, 53, 43, 36, 42, 40, 44, 86, 64, 70, 80, 33, 33};

    byte[] ranges = {15, 15, 15, 20, 20, 20, 15, 20, 20, 20, 40, 30, 30, 35, 15, 15};

    /**
     * ones and hundreds hold the same value at every index.
     */
    byte[] ones = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};

    int[] limits = {38, 30, 45, 43, 42, 36, 35, 30, 40, 50, 50, 78, 46, 86, 30, 45};

    /**
     * rows differ in length, from one to seven entries, so a reader must bound its index by the
     * row's own length; row 14 equals row 1.
     */
    byte[][] routeTable = buildRouteTable();

    /**
     * rows hold one to three entries; row 14 matches row 1 and row 15 matches row 2.
     */
    byte[][] jumpTable = buildJumpTable();

    byte[] shadowSlots = {1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 2, 2, 2, 2, 1, 1};

    byte[] hundreds = {100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100};

    /**
     * always true, because buildReady returns a constant.
     */
    boolean ready = buildReady();

    /**
     * returns the literal table it creates; the field keeps the array built during interface
     * initialization, and each further call makes a new array.
     */
    static int[] buildSpawnSounds() {
        final int[] table = {
            17, 3, 11, 12, 7, 15, 20, 19, 2, 13, 0, 9, 18, 10, 3, 11
        };

        final byte[] altSteps = {2, 2, 2, 3, 2, 2, 4, 4, 2, 3, 4, 4, 2, 5, 2, 2};

        final int[] altThresholds = {94, 114, 71, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 114, 71};

        return table;
    }

    /**
     * returns the first literal table only, with one row per monster.
     */
    static byte[][] buildRouteTable() {
        final byte[][] table = {
            {0, 2, 1},
            {3, 3, 3, 3, 3, 3, 3},
            {0},
            {0},
            {0},
            {0, 0, 0, 4, 10, 10, 10},
            {0},
            {0, 2, 2, 2, 2},
            {0, 2, 2, 2, 2, 2},
            {0},
            {0},
            {0},
            {0},
            {0},
            {3, 3, 3, 3, 3, 3, 3},
            {0}
        };

        final byte[][] altTable = {
            {0, 2, 1}, {3, 3, 3, 3, 3, 3, 3}, {0}, {0}, {0}, {0, 0, 0, 4, 10, 10, 10}, {0}, {0, 2, 2, 2, 2},
            {0, 2, 2, 2, 2, 2}, {0}, {0}, {0}, {0}, {0}, {0, 1, 1, 1}, {0, 2, 2, 2, 2, 2, 2, 2, 2}
        };

        return table;
    }

    /**
     * returns the first literal table, with one row per monster.
     */
    static byte[][] buildJumpTable() {
        final byte[][] table = {
            {1},
            {3},
            {1},
            {1},
            {3},
            {0, 2, 4},
            {3},
            {1, 4},
            {1, 4},
            {6},
            {2},
            {3, 5},
            {1},
            {4, 8, 12},
            {3},
            {1}
        };

        final byte[][] altTable = {
            {1}, {3}, {1}, {1}, {3}, {0, 2, 4}, {3}, {1, 4},
            {1, 4}, {6}, {2}, {3, 5}, {1}, {4, 8, 12}, {1}, {1, 4, 7}
        };

        return table;
    }

    static boolean buildReady() {
        final int[] altThresholdsA = {
            84, 102, 61, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
        };

        final int[] altThresholdsB = {
            101, 128, 75, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
        };

        return true;
    }
}
