/*
 * Part of the stand-in game server: battles and the places built around them: pet battles
 * (9/1, 9/2 -> 9/31 rounds computed from the two pets' stats, 9/25 -> 9/32 result and rewards,
 * 9/24 flee, 9/99), the training centre, the PK/contest centre (state 9: ranked and random
 * matches, pet ranking, support, sign-up, bulletin), the beauty contest (state 6), the points
 * exchange (state 14) and PK challenges between players (9/14-9/16, 9/27 -> 9/44, 9/45, 9/48,
 * 9/65). Opponents that are not players are computed pets. Recharge (9/50, 9/58) is billed outside
 * the game: the stand-in always answers unpaid.
 */
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

final class Arena {
    static final String[] TRAINERS = {"旋风王", "巨石王", "闪电王"};
    static final String[] RIVALS = {"强中王", "武状元", "阿呆", "幸运星"};
    static final int[] RIVAL_LEVELS = {3, 6, 10, 15};
    static final int CONTEST_FEE = 100;
    static final String[] PRIZE_NAMES = {"技能卡·火球", "技能卡·水枪", "大经验果", "稀有宠物蛋", "玩具球"};
    static final int[] PRIZES = {2002, 2003, 5002, 1002, 3003};
    static final int[] PRIZE_COSTS = {50, 50, 30, 100, 10};

    private final Game game;
    private final Map<Integer, Battle> battles = new HashMap<>();
    /** Computed pets of the contest centre's ranking, with their owners' names and scores. */
    private final List<Player.Pet> rivalPets = new ArrayList<>();
    private final Map<Long, Integer> support = new HashMap<>();
    private final Map<Long, Integer> wins = new HashMap<>();
    private int nextBattle = 1;

    Arena(Game game) {
        this.game = game;
        for (int i = 0; i < RIVALS.length; i++) {
            Player.Pet pet = computed(RIVALS[i] + "的宝宝", 1001 + i % 3 + 1000 * (i % 3), RIVAL_LEVELS[i]);
            pet.id = 900 + i;
            rivalPets.add(pet);
        }
    }

    private static GameServer.Out out() {
        return new GameServer.Out();
    }

    /** A pet that no player owns, with the stats of its level. */
    static Player.Pet computed(String name, int code, int level) {
        Player.Pet pet = new Player.Pet();
        pet.name = name;
        pet.code = code;
        pet.element = code % 3;
        pet.level = Math.max(1, level);
        pet.stage = Math.min(5, pet.level / 10);
        pet.maxHp = 80 + pet.level * 12;
        pet.maxMp = 30 + pet.level * 4;
        pet.attack = 10 + pet.level * 2;
        pet.defense = 6 + pet.level * 2;
        pet.speed = 4 + pet.level;
        pet.skills.add(1);
        pet.skills.add(2 + pet.level % 2);
        return pet;
    }

    // ---------------------------------------------------------------- battles

    /** One side of a battle: a copy of the pet's fighting stats. */
    static final class Fighter {
        Player owner;
        Player.Pet pet;
        int hp, mp;
        String[] pending;
        boolean rewarded;

        Fighter(Player owner, Player.Pet pet) {
            this.owner = owner;
            this.pet = pet;
            hp = pet.maxHp;
            mp = pet.maxMp;
        }
    }

    /** A battle: mode 1 training, 2 random match, 3 wild (travel), 4 ranked, 5 player PK. */
    static final class Battle {
        int id;
        int mode;
        final Fighter[] f = new Fighter[2];
        int turn;
        int winner = -1;
        Random rnd;
        long since;

        int side(Player p) {
            return f[1].owner == p ? 1 : 0;
        }
    }

    private Battle start(int mode, Player p, Player.Pet mine, Player q, Player.Pet theirs) throws IOException {
        flee(p);
        if (q != null) {
            flee(q);
        }
        Battle b = new Battle();
        b.id = nextBattle++;
        b.mode = mode;
        b.rnd = new Random(b.id);
        b.f[0] = new Fighter(p, mine != null ? mine : computed(p.nick, 1001, 1));
        b.f[1] = new Fighter(q, theirs);
        b.since = System.currentTimeMillis();
        battles.put(b.id, b);
        p.battle = b;
        if (q != null) {
            q.battle = b;
        }
        return b;
    }

    /** BattleStart as seen by one side. */
    private byte[] battleStart(Battle b, int side) throws IOException {
        Fighter me = b.f[side];
        Fighter other = b.f[1 - side];
        GameServer.Out o = out();
        o.writeShort(other.pet.code);
        o.b(other.pet.level).i(other.pet.maxHp).i(other.hp).i(me.pet.maxHp).i(me.pet.maxMp).i(b.id).b(1);
        o.utf(me.pet.name).i(me.pet.element).i(me.pet.stage).i(me.pet.grade);
        o.utf(other.pet.name).i(other.pet.element).i(other.pet.stage).i(other.pet.grade);
        return o.bytes();
    }

    /** The travel event 1: a wild pet of about the main pet's level. */
    byte[] wildBattle(Player p) throws IOException {
        int level = p.level() + p.travels % 3 - 1;
        Battle b = start(3, p, p.main(), null, computed("野生宝宝", 1001 + 1000 * (p.travels % 3), level));
        return battleStart(b, 0);
    }

    private static int skillOf(String code, Fighter f) {
        int s = 0;
        try {
            s = Integer.parseInt(code.substring(2));
        } catch (RuntimeException e) {
            s = 0;
        }
        if (s < 1 || s > Items.SKILLS.length || !f.pet.skills.contains(s)) {
            s = f.pet.skills.isEmpty() ? 1 : f.pet.skills.get(0);
        }
        return s;
    }

    /** One round: the actor uses a skill on the other side. */
    private static final class Round {
        int actor, skill, gain, cost, dmg;
        boolean crit;
    }

    private Round act(Battle b, int actor, int skill) {
        Fighter a = b.f[actor];
        Fighter t = b.f[1 - actor];
        Round r = new Round();
        r.actor = actor;
        if (a.mp < Items.COST[skill - 1]) {
            skill = 1;
        }
        r.skill = skill;
        r.cost = Items.COST[skill - 1];
        a.mp -= r.cost;
        int power = Items.POWER[skill - 1];
        if (power == 0) {
            r.gain = Math.min(a.pet.maxHp - a.hp, 10 + a.pet.level * 3);
            a.hp += r.gain;
        } else {
            r.dmg = Math.max(1, (a.pet.attack + power) * (90 + b.rnd.nextInt(21)) / 100 - t.pet.defense / 2);
            r.crit = b.rnd.nextInt(8) == 0;
            if (r.crit) {
                r.dmg = r.dmg * 3 / 2;
            }
            r.dmg = Math.min(r.dmg, t.hp);
            t.hp -= r.dmg;
        }
        return r;
    }

    /** Plays one turn: three skills per side, the faster pet first; ends the battle on a knock-out. */
    private void resolve(Battle b) throws IOException {
        List<Round> rounds = new ArrayList<>();
        int first = b.f[1].pet.speed > b.f[0].pet.speed ? 1 : 0;
        for (int i = 0; i < 3 && b.winner < 0; i++) {
            for (int k = 0; k < 2 && b.winner < 0; k++) {
                int actor = k == 0 ? first : 1 - first;
                Fighter a = b.f[actor];
                String code = a.pending != null && i < a.pending.length ? a.pending[i]
                        : "CS" + a.pet.skills.get(b.rnd.nextInt(a.pet.skills.size()));
                rounds.add(act(b, actor, skillOf(code, a)));
                if (b.f[1 - actor].hp <= 0) {
                    b.winner = actor;
                }
            }
        }
        b.turn++;
        if (b.winner < 0 && b.turn >= 8) {
            b.winner = b.f[0].hp * b.f[1].pet.maxHp >= b.f[1].hp * b.f[0].pet.maxHp ? 0 : 1;
        }
        for (int side = 0; side < 2; side++) {
            Fighter me = b.f[side];
            me.pending = null;
            if (me.owner != null) {
                game.to(me.owner, 9, 31, rounds(b, side, rounds));
            }
        }
        b.since = System.currentTimeMillis();
    }

    /** 9/31 as seen by one side. */
    private byte[] rounds(Battle b, int side, List<Round> rounds) throws IOException {
        Fighter me = b.f[side];
        Fighter other = b.f[1 - side];
        GameServer.Out o = out().b(Math.min(127, b.turn + 1)).b(0).i(0).i(0).i(me.hp).i(me.mp).i(0).i(other.hp)
                .i(rounds.size()).i(rounds.size());
        for (Round r : rounds) {
            o.z(r.actor == side).b(1).b(r.skill - 1).b(r.dmg > 0 ? 2 : 0).b(r.dmg > 0 ? 44 : -1).z(false).z(r.crit)
                    .i(r.gain).i(r.cost).i(r.dmg).i(0).utf(Items.SKILLS[r.skill - 1]);
        }
        return o.b(b.winner < 0 ? 0 : b.winner == side ? 1 : 2).bytes();
    }

    private void turn(Player p, DataInputStream in) throws IOException {
        in.readByte();
        int id = in.readInt();
        List<String> codes = new ArrayList<>();
        while (in.available() > 0) {
            codes.add(in.readUTF());
        }
        Battle b = p.battle;
        if (b == null || b.id != id) {
            // no such battle: it ends at once, lost
            game.to(p, 9, 31, out().b(1).b(0).i(0).i(0).i(0).i(0).i(0).i(0).i(0).i(0).b(2).bytes());
            return;
        }
        int side = b.side(p);
        b.f[side].pending = codes.toArray(new String[0]);
        if (b.winner >= 0) {
            b.f[side].pending = null;
            game.to(p, 9, 31, rounds(b, side, new ArrayList<>()));
        } else if (b.f[1 - side].owner == null || b.f[1 - side].pending != null) {
            resolve(b);
        } else {
            b.since = System.currentTimeMillis();
        }
    }

    /** 9/32: the result of the player's side, with its rewards applied. */
    private void result(Player p) throws IOException {
        Battle b = p.battle;
        if (b == null) {
            GameServer.Out o = out().b(2).utf("战斗已结束。").z(false).z(false).z(false).i(p.points).l(p.money)
                    .i(0).i(-1).i(0).i(-1);
            (p.main() != null ? p.main() : computed(p.nick, 1001, 1)).writeDelta(o);
            game.to(p, 9, 32, o.b(0).bytes());
            return;
        }
        int side = b.side(p);
        Fighter me = b.f[side];
        Fighter other = b.f[1 - side];
        boolean won = b.winner == side;
        int money = 0;
        int points = 0;
        int exp = won ? 20 + 10 * other.pet.level : 5;
        int item = 0;
        int slot = -1;
        if (won) {
            switch (b.mode) {
                case 1:
                    money = 30;
                    points = 5;
                    break;
                case 3:
                    money = 20;
                    item = 3001;
                    break;
                case 4:
                    p.score += 10;
                    points = 10;
                    break;
                default:
                    points = 10;
            }
            wins.merge(me.pet.id, 1, Integer::sum);
        } else if (b.mode == 4) {
            p.score = Math.max(0, p.score - 5);
        }
        if (item > 0) {
            slot = p.addItem(item);
            item = slot < 0 ? 0 : item;
        }
        p.money += money;
        p.points += points;
        Player.Pet pet = p.pet(me.pet.id);
        boolean up = pet != null && pet.gain(exp);
        if (pet != null) {
            pet.mood = won ? Math.min(4, pet.mood + 1) : Math.max(0, pet.mood - 1);
        }
        me.rewarded = true;
        if (other.owner == null || other.rewarded) {
            battles.remove(b.id);
        }
        p.battle = null;
        String text = (won ? "战胜了" : "败给了") + other.pet.name + "！" + (money > 0 ? "金钱+" + money + " " : "")
                + (points > 0 ? "积分+" + points + " " : "") + "经验+" + exp + (item > 0 ? " 获得" + Items.name(item) : "");
        GameServer.Out o = out().b(won ? 1 : 2).utf(text).z(up).z(false).z(false).i(p.points).l(p.money)
                .i(item).i(slot).i(0).i(-1);
        (pet != null ? pet : me.pet).writeDelta(o);
        game.to(p, 9, 32, o.b(0).bytes());
    }

    /** Leaving a battle before its end: the other side wins. */
    private void flee(Player p) throws IOException {
        Battle b = p.battle;
        if (b == null) {
            return;
        }
        int side = b.side(p);
        p.battle = null;
        b.f[side].rewarded = true;
        if (b.winner < 0) {
            b.winner = 1 - side;
        }
        Fighter other = b.f[1 - side];
        if (other.owner == null) {
            battles.remove(b.id);
        } else if (other.pending != null) {
            other.pending = null;
            game.to(other.owner, 9, 31, rounds(b, 1 - side, new ArrayList<>()));
        }
    }

    /** Logging out: battles are fled, challenges and contests dropped. */
    void quit(Player p) throws IOException {
        flee(p);
        p.contest = null;
        if (p.pkRival != 0) {
            Player q = game.byId(p.pkRival);
            p.pkRival = 0;
            if (q != null) {
                game.to(q, 9, 48, out().z(false).bytes());
            }
        }
    }

    // ---------------------------------------------------------------- state 9

    boolean centre(Player p, int cmd, DataInputStream in) throws IOException {
        switch (cmd) {
            case 1: { // next training battle: trainer 1-3, course 1-2, battle number, last battle id
                int trainer = Math.max(1, Math.min(3, in.readByte()));
                int course = in.readByte();
                int number = in.readByte();
                int level = p.level() - 1 + (course > 1 ? 3 : 0) + number - 1;
                Battle b = start(1, p, p.main(), null,
                        computed(TRAINERS[trainer - 1] + "的宝宝" + number, trainer * 1000 + Math.max(1, Math.min(3, number)), level));
                game.to(p, 9, 47, battleStart(b, 0));
                return true;
            }
            case 2:
                turn(p, in);
                return true;
            case 3: // enter the training centre
                game.enterPlace(p, 60);
                game.to(p, 9, 53, new byte[0]);
                return true;
            case 4: // enter the PK centre
                game.enterPlace(p, 44);
                game.to(p, 9, 52, new byte[0]);
                return true;
            case 5: // leave the PK or training centre
                game.enterPlace(p, 24);
                game.to(p, 9, 55, new byte[0]);
                return true;
            case 6: { // random match
                int serial = in.readInt();
                int i = (p.points + p.level()) % RIVALS.length;
                Battle b = start(2, p, p.main(), null, computed(RIVALS[i] + "的宝宝", 1001 + 1000 * (i % 3), p.level()));
                GameServer.Out o = out().i(serial);
                o.write(battleStart(b, 0));
                game.to(p, 9, 62, o.bytes());
                return true;
            }
            case 8: { // ranked match: the rival whose score is nearest
                int best = 0;
                for (int i = 1; i < RIVALS.length; i++) {
                    if (Math.abs(rivalScore(i) - p.score) < Math.abs(rivalScore(best) - p.score)) {
                        best = i;
                    }
                }
                Player.Pet rival = rivalPets.get(best);
                Battle b = start(4, p, p.main(), null, computed(rival.name, rival.code, rival.level));
                game.to(p, 9, 63, battleStart(b, 0));
                return true;
            }
            case 9: { // ranked board
                in.readLong();
                GameServer.Out o = out().b(1).z(false).l(System.currentTimeMillis()).i(p.score);
                List<Object[]> rows = rankedBoard();
                o.i(rows.size());
                for (Object[] r : rows) {
                    o.l((Long) r[0]).utf((String) r[1]).i((Integer) r[2]);
                }
                game.to(p, 9, 39, o.bytes());
                return true;
            }
            case 10: { // pet ranking
                in.readLong();
                List<Object[]> rows = ranking();
                GameServer.Out o = out().b(1).z(false).l(System.currentTimeMillis()).i(0).i(rows.size());
                for (Object[] r : rows) {
                    Player.Pet pet = (Player.Pet) r[0];
                    o.l(pet.id).utf(pet.name).i(pet.level);
                    o.writeShort(pet.code);
                    o.utf((String) r[1]).b(0).i(pet.attack).i(pet.defense).i(wins.getOrDefault(pet.id, 0))
                            .i(support.getOrDefault(pet.id, 0));
                }
                game.to(p, 9, 40, o.bytes());
                return true;
            }
            case 12: { // support a ranked pet with money
                long petId = in.readLong();
                int cost = in.readInt();
                if (cost < 10 || cost > 1000 || cost > p.money || rankedPet(petId) == null) {
                    game.to(p, 9, 42, out().b(0).utf("支持失败：金钱不足或宠物不在榜上。").l(p.money).bytes());
                    return true;
                }
                p.money -= cost;
                support.merge(petId, cost, Integer::sum);
                game.to(p, 9, 42, out().b(2).utf("支持成功，花费" + cost + "。").l(p.money).bytes());
                return true;
            }
            case 14:
            case 15:
            case 16:
            case 27:
                challenge(p, cmd, in);
                return true;
            case 17: { // weekly contest sign-up: 4 done (a second sign-up: the check-in stands), 5 level too high, 0 no pet
                long seconds = 3600 - System.currentTimeMillis() / 1000 % 3600;
                int type;
                if (p.main() == null) {
                    type = 0;
                } else if (p.main().level >= 100) {
                    type = 5;
                } else {
                    type = 4;
                }
                game.to(p, 9, 46, out().b(type).l(seconds).b(0).bytes());
                return true;
            }
            case 18: { // a ranked pet in full
                Player.Pet pet = rankedPet(in.readLong());
                if (pet != null) {
                    GameServer.Out o = out();
                    pet.write(o);
                    game.to(p, 9, 49, o.bytes());
                }
                return true;
            }
            case 19:
                game.to(p, 9, 36, game.playerList(p));
                return true;
            case 20:
                game.to(p, 9, 33, game.playerList(p));
                return true;
            case 23: // stop waiting for a random match
                return true;
            case 24:
                flee(p);
                return true;
            case 25:
                in.readInt();
                result(p);
                return true;
            case 26: { // bulletin board
                Player best = null;
                for (Player q : game.server.players.values()) {
                    if (q.nick != null && (best == null || q.score > best.score)) {
                        best = q;
                    }
                }
                // the client shows the text as it is (no '$' line breaks here)
                game.to(p, 9, 66, out().utf("每周宠物大赛整点开始报到。\n排位赛积分最高：" + RIVALS[RIVALS.length - 1]
                        + " " + rivalScore(RIVALS.length - 1) + (best != null && best.score > 0 ? "\n玩家最高：" + best.nick
                        + " " + best.score : "")).bytes());
                return true;
            }
            case 50: // recharge: billing is an outside service the stand-in does not have
                game.to(p, 9, 50, out().b(1).z(false).utf("充值服务暂不可用，未扣费。").bytes());
                return true;
            case 99: { // battle keep-alive: a PK turn waits at most 30 s for the other side
                in.readInt();
                Battle b = p.battle;
                if (b != null && b.winner < 0 && b.f[1].owner != null && System.currentTimeMillis() - b.since > 30000
                        && (b.f[0].pending != null || b.f[1].pending != null)) {
                    resolve(b);
                }
                return true;
            }
            default:
                return false;
        }
    }

    /** Not enough money: the recharge offer (9/50 kind 0) and its form (9/58). */
    void offerRecharge(Player p) throws IOException {
        game.to(p, 9, 50, out().b(0).utf("充值1000金钱（需外部计费，暂不可用）。").bytes());
        game.to(p, 9, 58, new byte[0]);
    }

    private int rivalScore(int i) {
        return 30 * (i + 1) * (i + 1);
    }

    /** The ranked board, best first: the rivals and every player with a score (id, name, score). */
    private List<Object[]> rankedBoard() {
        List<Object[]> rows = new ArrayList<>();
        for (int i = 0; i < RIVALS.length; i++) {
            rows.add(new Object[] {(long) (900 + i), RIVALS[i], rivalScore(i)});
        }
        for (Player q : game.server.players.values()) {
            if (q.nick != null && q.score > 0) {
                rows.add(new Object[] {q.id, q.nick, q.score});
            }
        }
        rows.sort((x, y) -> (Integer) y[2] - (Integer) x[2]);
        return rows;
    }

    /** Ranked pets: every player's main pet and the computed rivals, by level. */
    private List<Object[]> ranking() {
        List<Object[]> rows = new ArrayList<>();
        for (int i = 0; i < rivalPets.size(); i++) {
            rows.add(new Object[] {rivalPets.get(i), RIVALS[i]});
        }
        for (Player q : game.server.players.values()) {
            if (q.nick != null && q.main() != null) {
                rows.add(new Object[] {q.main(), q.nick});
            }
        }
        rows.sort((x, y) -> ((Player.Pet) y[0]).level - ((Player.Pet) x[0]).level);
        return rows;
    }

    private Player.Pet rankedPet(long id) {
        for (Object[] r : ranking()) {
            if (((Player.Pet) r[0]).id == id) {
                return (Player.Pet) r[0];
            }
        }
        return null;
    }

    /**
     * The contest part of 7/1: three stats the client never reads, the main pet's tier (a third of the levels
     * 1-99) with its level range [min, max), the score; then the ranked leader, the first ranked pet and the
     * reason a sign-up without a main pet is refused, which the contest screens show.
     */
    void writeContest(GameServer.Out o, Player p) throws IOException {
        int tier = Math.min(2, (p.level() - 1) / 33);
        o.i(0).i(0).i(0).i(tier).i(1 + 33 * tier).i(tier < 2 ? 34 + 33 * tier : 100).i(p.score);
        Object[] leader = rankedBoard().get(0);
        Player.Pet first = (Player.Pet) ranking().get(0)[0];
        o.utf("排位赛积分最高：" + leader[1] + " " + leader[2]).utf("宠物排行第一：" + first.name + " 等级" + first.level)
                .utf("需要携带主宠才能报到。");
    }

    // ---------------------------------------------------------------- PK challenges

    private void challenge(Player p, int cmd, DataInputStream in) throws IOException {
        long id = in.readLong();
        Player q = game.byId(id);
        switch (cmd) {
            case 14: // challenge q: q is asked (9/45); p learns it was delivered (9/44 2) or why not
                if (q == null || !q.isOnline()) {
                    game.to(p, 9, 44, out().b(7).bytes());
                } else if (q == p || q.battle != null || q.trade != null || q.pkRival != 0) {
                    game.to(p, 9, 44, out().b(1).bytes());
                } else {
                    p.pkRival = q.id;
                    game.to(q, 9, 45, out().l(p.id).utf(p.nick).b(p.city).b(p.stage()).i(p.level()).bytes());
                    game.to(p, 9, 44, out().b(2).l(q.id).bytes());
                }
                return;
            case 15: // p accepts q's challenge: both go to the battle (9/65)
                if (q == null || q.pkRival != p.id || !q.isOnline()) {
                    game.to(p, 9, 44, out().b(6).bytes());
                    return;
                }
                q.pkRival = 0;
                if (q.main() == null || p.main() == null) { // each side is told why by its rival: 4 no main pet, else 6 cancelled
                    game.to(p, 9, 44, out().b(q.main() == null ? 4 : 6).bytes());
                    game.to(q, 9, 44, out().b(p.main() == null ? 4 : 6).bytes());
                    return;
                }
                Battle b = start(5, q, q.main(), p, p.main());
                game.to(q, 9, 65, battleStart(b, 0));
                game.to(p, 9, 65, battleStart(b, 1));
                return;
            case 16: { // p refuses: 0 refused, 1 busy, 2 elsewhere
                int reply = in.readByte();
                if (q != null && q.pkRival == p.id) {
                    q.pkRival = 0;
                    game.to(q, 9, 44, out().b(reply == 0 ? 0 : reply == 1 ? 1 : 3).bytes());
                }
                return;
            }
            default: { // 27: p withdraws its challenge
                Player rival = game.byId(p.pkRival);
                p.pkRival = 0;
                if (rival != null) {
                    game.to(rival, 9, 48, out().z(false).bytes());
                }
            }
        }
    }

    // ---------------------------------------------------------------- state 6: beauty contest

    /** A beauty contest: the player (index 0) and three computed contestants, three rounds. */
    static final class Contest {
        int round;
        int blocked;
        final int[] score = new int[4];
        final int[] stamina = {3, 3, 3, 3};
        int[][] values = new int[3][4];
        boolean won;
    }

    boolean beauty(Player p, int cmd, DataInputStream in) throws IOException {
        Contest c = p.contest;
        switch (cmd) {
            case 1: { // join: pays the fee
                if (p.main() == null || p.money < CONTEST_FEE) {
                    game.to(p, 6, 10, out().b(0).utf(p.main() == null ? "没有主宠，不能参加选美。" : "金钱不足，不能参加选美。").bytes());
                    return true;
                }
                p.money -= CONTEST_FEE;
                c = new Contest();
                p.contest = c;
                Random rnd = new Random(p.id + p.money);
                GameServer.Out o = out().b(4).b(0);
                for (int s : c.stamina) {
                    o.b(s);
                }
                o.i(p.avatar);
                for (int i = 1; i < 4; i++) {
                    o.i((p.avatar + 3 * i) % 10);
                }
                o.b(3);
                String[] shows = {"可爱", "活力", "优雅"};
                for (int r = 0; r < 3; r++) {
                    for (int col = 0; col < 4; col++) {
                        c.values[r][col] = 1 + rnd.nextInt(4);
                    }
                    o.utf("第" + (r + 1) + "轮：" + shows[r] + "展示");
                    for (int col = 0; col < 4; col++) {
                        o.utf((col + 1) + "号台：" + c.values[r][col] + "分");
                    }
                }
                o.l(p.money);
                game.to(p, 6, 2, o.bytes());
                c.blocked = 1 + rnd.nextInt(4);
                game.to(p, 6, 8, out().b(0).b(c.blocked).bytes());
                return true;
            }
            case 3: { // the player's choice of stage for the round
                int round = in.readByte();
                int col = in.readByte();
                if (c == null || round != c.round) {
                    return true;
                }
                int[] pick = new int[4];
                pick[0] = col >= 1 && col <= 4 && col != c.blocked ? col : 0;
                Random rnd = new Random(p.id * 31 + round);
                for (int i = 1; i < 4; i++) {
                    do {
                        pick[i] = 1 + rnd.nextInt(4);
                    } while (pick[i] == c.blocked);
                }
                for (int i = 0; i < 4; i++) {
                    int shared = 0;
                    for (int k = 0; k < 4; k++) {
                        shared += pick[k] == pick[i] ? 1 : 0;
                    }
                    int gained = pick[i] == 0 ? 0 : c.values[round][pick[i] - 1] * 2 / shared;
                    c.score[i] += gained;
                    c.stamina[i] = Math.max(0, c.stamina[i] - 1);
                    GameServer.Out o = out().b(round).b(i).b(gained >= 4 ? 0 : gained >= 2 ? 1 : 2).b(c.stamina[i]);
                    o.writeShort(c.score[i]);
                    game.to(p, 6, 4, o.bytes());
                }
                c.round++;
                if (c.round < 3) {
                    c.blocked = pick[0] == 0 ? 1 + rnd.nextInt(4) : pick[0];
                    game.to(p, 6, 8, out().b(c.round).b(c.blocked).bytes());
                    return true;
                }
                int place = 1;
                for (int i = 1; i < 4; i++) {
                    place += c.score[i] > c.score[0] ? 1 : 0;
                }
                if (place == 1) {
                    c.won = true;
                    p.money += 2 * CONTEST_FEE;
                    game.to(p, 6, 10, out().b(1).utf("恭喜获得选美冠军！得分" + c.score[0] + "，奖金" + 2 * CONTEST_FEE + "。")
                            .l(p.money).bytes());
                } else {
                    p.contest = null;
                    game.to(p, 6, 10, out().b(0).utf("得分" + c.score[0] + "，获得第" + place + "名，下次加油！").bytes());
                }
                return true;
            }
            case 6: { // the winner closes the result: the prize
                p.contest = null;
                if (c == null || !c.won) {
                    return true;
                }
                int slot = p.addItem(3003);
                Player.Pet pet = p.main();
                if (pet != null) {
                    pet.luck = Math.min(127, pet.luck + 1);
                }
                GameServer.Out o = out().l(p.money).i(pet == null ? 0 : pet.luck).z(slot >= 0);
                if (slot >= 0) {
                    o.i(3003).b(slot);
                }
                game.to(p, 6, 5, o.utf(slot >= 0 ? "奖品：" + Items.name(3003) + "，幸运+1。" : "幸运+1。").bytes());
                return true;
            }
            case 7: // quit
                p.contest = null;
                return true;
            default:
                return false;
        }
    }

    // ---------------------------------------------------------------- state 14: points exchange

    boolean exchange(Player p, int cmd, DataInputStream in) throws IOException {
        switch (cmd) {
            case 1: {
                GameServer.Out o = out().utf("积分兑换（积分：" + p.points + "）").b(PRIZES.length);
                for (String name : PRIZE_NAMES) {
                    o.utf(name);
                }
                o.b(0);
                for (int cost : PRIZE_COSTS) {
                    o.i(cost);
                }
                game.to(p, 14, 1, o.bytes());
                return true;
            }
            case 2: {
                int i = in.readByte();
                boolean ok = i >= 0 && i < PRIZES.length && p.points >= PRIZE_COSTS[i] && p.freeSlot() >= 0;
                // kind 1: done (the client says the item is in the bag); kind 0: refused, with the reason
                GameServer.Out o = out().b(ok ? 1 : 0).b(PRIZES.length);
                for (int cost : PRIZE_COSTS) {
                    o.i(cost);
                }
                if (ok) {
                    p.points -= PRIZE_COSTS[i];
                    p.addItem(PRIZES[i]);
                } else {
                    o.utf("积分不足或背包已满（积分：" + p.points + "）。");
                }
                game.to(p, 14, 11, o.bytes());
                if (ok) {
                    game.syncBag(p);
                }
                return true;
            }
            case 3:
                return true;
            default:
                return false;
        }
    }
}
