/*
 * Part of the stand-in game server: the item and skill definitions it hands the client at log-in.
 * Item ids are table*1000+index (both 1-based): 1 eggs, 2 skill cards, 3 pet items, 4 compound
 * cards, 5 experience items. The kind field (category*1000+value) picks the client's icon:
 * 1 card+grade, 2 card+level, 4 cr.png, 5 ci.png.
 */
package standin;

import java.io.IOException;

final class Items {
    static final String[][] NAMES = {
        {"普通宠物蛋", "稀有宠物蛋"},
        {"技能卡·撞击", "技能卡·火球", "技能卡·水枪", "技能卡·防御"},
        {"宠物饼干", "营养水", "玩具球", "健康药", "能量饮料"},
        {"合成卡1", "合成卡2", "合成卡3", "合成卡4", "合成卡5", "合成卡6", "合成卡7", "合成卡8",
            "合成卡9", "合成卡10", "合成卡11", "合成主卡"},
        {"经验果", "大经验果"},
    };
    static final String[] SKILLS = {"撞击", "火球", "水枪", "防御"};
    /** Per skill (1-based id - 1): power, mp cost; power 0 heals instead. */
    static final int[] POWER = {10, 18, 14, 0};
    static final int[] COST = {0, 8, 6, 5};

    private Items() {
    }

    static int price(int itemId) {
        return new int[] {300, 200, 50, 150, 100}[itemId / 1000 - 1];
    }

    static boolean exists(int itemId) {
        int t = itemId / 1000 - 1;
        int i = itemId % 1000 - 1;
        return t >= 0 && t < NAMES.length && i >= 0 && i < NAMES[t].length;
    }

    static String name(int itemId) {
        return exists(itemId) ? NAMES[itemId / 1000 - 1][itemId % 1000 - 1] : "物品" + itemId;
    }

    static int kind(int t, int i) {
        switch (t) {
            case 0:
                return 1000 + 10 * i + i + 1;
            case 1:
                return 2000 + i + 1;
            case 2:
                return 5000 + i + 1;
            case 3:
                return 4000 + i + 1;
            default:
                return 5000 + 6 + i;
        }
    }

    /** ItemTables: int, then per table int n and n ItemDefs. */
    static void writeTables(GameServer.Out o) throws IOException {
        o.writeInt(0);
        for (int t = 0; t < NAMES.length; t++) {
            o.writeInt(NAMES[t].length);
            for (int i = 0; i < NAMES[t].length; i++) {
                int id = (t + 1) * 1000 + i + 1;
                String use = t == 0 ? "可生成宠物。" : t == 1 ? "宠物学习技能" + SKILLS[i] + "。"
                        : t == 3 ? "合成宠物时使用。" : "用在主宠身上。";
                o.i(id).utf(NAMES[t][i]).i(kind(t, i)).i(1).i(10).utf(NAMES[t][i] + "$" + use)
                        .b(t == 1 ? 1 : i % 5 + 1).b(t == 1 ? i % 3 : i).i(price(id));
            }
        }
    }

    /** Effects (skills): byte n, then id, name, version, flag, description, category. */
    static void writeEffects(GameServer.Out o) throws IOException {
        o.writeByte(SKILLS.length);
        for (int i = 0; i < SKILLS.length; i++) {
            // version is the MP cost the client adds up; category 1-5 picks the skill's icon
            o.i(i + 1).utf(SKILLS[i]).i(COST[i]).z(false)
                    .utf(SKILLS[i] + (POWER[i] > 0 ? "$威力" + POWER[i] : "$恢复体力") + "，消耗" + COST[i]).b(i % 3 + 1);
        }
    }
}
