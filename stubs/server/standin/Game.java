/*
 * Part of the stand-in game server: what it answers to each message the client sends
 * (the wire format is the client's: see its readers). Replies are queued for the sender's next
 * reply; messages to other players are pushed to them. This file holds the dispatch (a switch per
 * state), the log-in, the places (home, city, travel, entertainment centre, shopping centre) and
 * the pet and item messages (states 3 and 4); Social, Arena and Tasks hold the rest.
 */
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

final class Game {
    final GameServer server;
    final Social social = new Social(this);
    final Arena arena = new Arena(this);
    final Tasks tasks = new Tasks(this);
    /** The session whose request is being handled. */
    private GameServer.Session cur;
    /** Feedback texts sent with 7/4, and the platform names sent with 1/6. */
    final List<String> feedback = new ArrayList<>();
    /** Picks what happens on the way of each trip. */
    private final Random random = new Random();

    Game(GameServer server) {
        this.server = server;
    }

    synchronized void dispatch(GameServer.Session s, int state, int cmd, DataInputStream in, String host) throws IOException {
        cur = s;
        Player p = s.player;
        if (state == 1 || state == 2) {
            account(s, state, cmd, in, host);
            return;
        }
        if (p == null) {
            return;
        }
        boolean answered = true;
        switch (state) {
            case 0:
                if (cmd == 1) {
                    logout(p);
                    to(p, 0, 1, new byte[0]);
                    s.player = null;
                }
                break;
            case 3:
                answered = items(p, cmd, in);
                break;
            case 4:
                answered = pets(p, cmd, in);
                break;
            case 5:
                answered = social.mail(p, cmd, in);
                break;
            case 6:
                answered = arena.beauty(p, cmd, in);
                break;
            case 7:
                answered = city(p, cmd, in);
                break;
            case 8:
                answered = social.friends(p, cmd, in);
                break;
            case 9:
                answered = arena.centre(p, cmd, in);
                break;
            case 10:
                answered = playCentre(p, cmd);
                break;
            case 12:
                answered = cmd >= 6 && cmd <= 10 ? social.trade(p, cmd, in) : shop(p, cmd, in);
                break;
            case 13:
                answered = social.chat(p, cmd, in);
                break;
            case 14:
                answered = arena.exchange(p, cmd, in);
                break;
            case 15:
                answered = home(p, cmd);
                break;
            case 17:
                answered = tasks.handle(p, cmd, in);
                break;
            default:
                answered = false;
        }
        if (!answered) {
            server.received.add("unanswered " + state + "/" + cmd);
        }
    }

    /** Queues a packet for the player: in the reply being built when it is the sender, else pushed. */
    void to(Player q, int state, int cmd, byte[] payload) {
        if (cur != null && cur.player == q) {
            GameServer.send(cur, state, cmd, payload);
        } else {
            GameServer.push(q, state, cmd, payload);
        }
    }

    static GameServer.Out out() {
        return new GameServer.Out();
    }

    // ---------------------------------------------------------------- states 1 and 2: log-in

    /** States 1 and 2: server list, data table, log-in, character creation. */
    private void account(GameServer.Session s, int state, int cmd, DataInputStream in, String host) throws IOException {
        if (state == 1 && cmd == 2) {
            String h = host == null ? "localhost:39700" : host;
            int colon = h.lastIndexOf(':');
            GameServer.send(s, 1, 2, out().i(1).utf("本地服务器")
                    .utf(colon < 0 ? h : h.substring(0, colon)).utf(colon < 0 ? "80" : h.substring(colon + 1)).bytes());
        } else if (state == 1 && cmd == 4) {
            GameServer.Out table = out().i(GameServer.TABLE_SIZE);
            for (int i = 0; i < GameServer.TABLE_SIZE; i++) {
                table.utf("项目" + i);
            }
            byte[] blob = table.bytes();
            GameServer.Out o = out().utf(in.readUTF()).i(blob.length);
            o.write(blob);
            GameServer.send(s, 1, 4, o.bytes());
        } else if (state == 1 && cmd == 6) {
            feedback.add("platform " + in.readUTF());
        } else if (state == 1 && (cmd == 1 || cmd == 3)) {
            in.readUTF();
            String user = in.readUTF();
            String pwd = in.readUTF();
            in.readUTF();
            in.readUTF();
            // after a password change the client still sends the old password, with the judge's token
            if (!server.judge.checks(user, pwd) && !server.judge.issued(user, in.readUTF())) {
                GameServer.send(s, 1, cmd, out().i(-1).bytes());
                return;
            }
            Player p = server.players.computeIfAbsent(user, Player::new);
            if (p.online && p.session != null && p.session != s) {
                GameServer.send(p.session, 1, 5, new byte[0]);
                logout(p);
                p.session.player = null;
            }
            synchronized (p) {
                p.pushed.reset();
            }
            s.player = p;
            p.session = s;
            p.online = true;
            p.lastSeen = System.currentTimeMillis();
            if (p.nick == null) {
                GameServer.send(s, 1, cmd, out().i(1).bytes());
                return;
            }
            GameServer.Out o = out().i(2);
            loginBlock(o, p);
            GameServer.send(s, 1, cmd, o.bytes());
            enterWorld(p);
        } else if (state == 2 && cmd == 1) {
            String user = in.readUTF();
            in.readUTF();
            String nick = in.readUTF();
            char gender = in.readChar();
            int avatar = in.readInt();
            in.readInt();
            in.readInt();
            in.readInt();
            String signature = in.readUTF();
            Player p = s.player;
            if (p == null || !p.user.equals(user)) {
                GameServer.send(s, 2, 1, out().i(3).bytes());
                return;
            }
            if (nick.trim().isEmpty() || nick.indexOf(' ') >= 0) {
                GameServer.send(s, 2, 1, out().i(10).bytes());
                return;
            }
            for (Player other : server.players.values()) {
                if (nick.equals(other.nick)) {
                    GameServer.send(s, 2, 1, out().i(2).bytes());
                    return;
                }
            }
            p.nick = nick;
            p.gender = gender;
            p.avatar = avatar;
            p.signature = signature;
            p.id = server.ids.incrementAndGet();
            starterKit(p);
            GameServer.Out o = out().i(1);
            loginBlock(o, p);
            GameServer.send(s, 2, 1, o.bytes());
            enterWorld(p);
        }
    }

    /** A new character's bag and its welcome mail (a rare egg attached). */
    private void starterKit(Player p) {
        int[] kit = {1001, 2001, 3001, 3002, 5001, 4012, 4001};
        for (int item : kit) {
            p.addItem(item);
        }
        Player.Mail m = new Player.Mail();
        m.id = server.ids.incrementAndGet();
        m.senderId = 1;
        m.sender = "系统";
        m.title = "欢迎";
        m.content = "欢迎来到怪宝贝的世界！$附件是一枚稀有宠物蛋。";
        m.itemId = 1002;
        p.mails.add(m);
    }

    /** What a log-in answers after its result code: tables, profile, lists, bag, pets, mail, cities. */
    void loginBlock(GameServer.Out o, Player p) throws IOException {
        Items.writeTables(o);
        Items.writeEffects(o);
        writeProfile(o, p);
        writeFriends(o, p);
        writeBag(o, p);
        writePets(o, p);
        social.writeMailList(o, p);
        o.writeUTF("欢迎来到游戏！");
        o.writeInt(GameServer.CITIES.length);
        for (String c : GameServer.CITIES) {
            o.writeUTF(c);
        }
    }

    /** The world entry: the travel reply that puts the player at home, the task NPCs, the tasks. */
    private void enterWorld(Player p) throws IOException {
        enterPlace(p, 18);
        // the NPCs first: the travel reply builds the home map, which places them
        to(p, 17, 0, tasks.npcs());
        to(p, 7, 1, travelReply(p, 1, 1, 0, null));
        to(p, 17, 8, tasks.active(p));
    }

    /** Ends what the player had going on with others, and leaves the place. */
    void logout(Player p) throws IOException {
        social.endTrade(p);
        arena.quit(p);
        leave(p);
        p.online = false;
    }

    // ---------------------------------------------------------------- places

    private boolean home(Player p, int cmd) throws IOException {
        switch (cmd) {
            case 1:
                enterPlace(p, 18);
                to(p, 15, 1, new byte[0]);
                return true;
            case 2:
                enterPlace(p, 24);
                to(p, 15, 2, new byte[0]);
                return true;
            case 3:
                to(p, 15, 3, playerList(p));
                return true;
            case 4:
                GameServer.Out o = out();
                if (!p.pets.isEmpty()) {
                    to(p, 15, 4, o.z(false).bytes());
                    return true;
                }
                Player.Pet pet = newPet(p, "小宝", 1001);
                p.addPet(pet);
                o.z(true);
                pet.write(o);
                to(p, 15, 4, o.bytes());
                return true;
            default:
                return false;
        }
    }

    private boolean city(Player p, int cmd, DataInputStream in) throws IOException {
        switch (cmd) {
            case 1:
                travel(p, in.readInt());
                return true;
            case 2:
                to(p, 7, 2, playerList(p));
                return true;
            case 4:
                int kind = in.readByte();
                feedback.add(p.nick + " [" + kind + "] " + in.readUTF());
                return true;
            default:
                return false;
        }
    }

    private boolean playCentre(Player p, int cmd) throws IOException {
        switch (cmd) {
            case 1:
                enterPlace(p, 46);
                to(p, 10, 1, new byte[0]);
                return true;
            case 2:
                enterPlace(p, 24);
                to(p, 10, 2, new byte[0]);
                return true;
            case 3:
                to(p, 10, 3, playerList(p));
                return true;
            default:
                return false;
        }
    }

    /** Goods of the shopping centre; the bag (box) grows by 5 slots up to 60, the pet house by 1 up to 10. */
    static final int[] GOODS = {1001, 2001, 2002, 2003, 2004, 3001, 3002, 3003, 3004, 3005, 4001, 4012, 5001, 5002};
    static final int BOX_MAX = 40;
    static final int HOUSE_MAX = 8;

    int boxPrice(Player p) {
        return p.bagExtra >= BOX_MAX ? 0 : 50 * (p.bagExtra + 5);
    }

    int housePrice(Player p) {
        return p.houseExtra >= HOUSE_MAX ? 0 : 300 * (p.houseExtra + 1);
    }

    /** State 12 other than trades: the shopping centre (buy goods, enlarge the box and pet house). */
    private boolean shop(Player p, int cmd, DataInputStream in) throws IOException {
        switch (cmd) {
            case 0:
                enterPlace(p, 41);
                to(p, 12, 0, out().i(boxPrice(p)).i(housePrice(p)).bytes());
                return true;
            case 1: {
                GameServer.Out o = out().i(GOODS.length);
                for (int id : GOODS) {
                    o.i(id).i(Items.price(id));
                }
                to(p, 12, 1, o.bytes());
                return true;
            }
            case 2:
                enterPlace(p, 24);
                to(p, 12, 2, new byte[0]);
                return true;
            case 3:
                to(p, 12, 3, playerList(p));
                return true;
            case 4: { // buy: 1 ok, 0 not enough money, 2 bag full, 3 not sold here
                int id = in.readInt();
                boolean sold = false;
                for (int g : GOODS) {
                    sold |= g == id;
                }
                int r = !sold ? 3 : p.money < Items.price(id) ? 0 : p.freeSlot() < 0 ? 2 : 1;
                GameServer.Out o = out().b(r);
                if (r == 1) {
                    p.money -= Items.price(id);
                    o.l(p.money).i(id).b(p.addItem(id));
                }
                to(p, 12, 4, o.bytes());
                if (r == 0) {
                    arena.offerRecharge(p);
                }
                return true;
            }
            case 5: { // enlarge: kind 1 box, 2 pet house
                int kind = in.readByte();
                int price = kind == 1 ? boxPrice(p) : housePrice(p);
                int r = price <= 0 ? 2 : p.money < price ? 0 : 1;
                GameServer.Out o = out().b(kind).b(r);
                if (r == 1) {
                    p.money -= price;
                    if (kind == 1) {
                        p.bagExtra += 5;
                    } else {
                        p.houseExtra += 1;
                    }
                    o.l(p.money).b(kind == 1 ? p.bagExtra : p.houseExtra).i(kind == 1 ? boxPrice(p) : housePrice(p));
                }
                to(p, 12, 5, o.bytes());
                if (r == 0) {
                    arena.offerRecharge(p);
                }
                return true;
            }
            default:
                return false;
        }
    }

    static int fare(int from, int to) {
        return 100 * Math.abs(from - to);
    }

    /** TravelReply (7,1): mode 1 home / 2 city, result, the city, fares, contest stats and texts, event. */
    byte[] travelReply(Player p, int mode, int result, int event, byte[] eventData) throws IOException {
        GameServer.Out o = out().i(mode).i(result);
        if (result != 1) {
            return o.bytes();
        }
        o.i(p.city).i(0).i(GameServer.CITIES.length - 1);
        for (int c = 0; c < GameServer.CITIES.length; c++) {
            if (c != p.city) {
                o.i(c).i(fare(p.city, c));
            }
        }
        arena.writeContest(o, p);
        o.i(10).i(1000).i(event);
        if (eventData != null) {
            o.write(eventData);
        }
        return o.bytes();
    }

    /**
     * Travel: the fare is paid and the player arrives in the city. On the way, picked at random per
     * trip: nothing, 50 coins found, a wild pet met (a battle), a pet biscuit found or the last item
     * of the bag lost (nothing instead when there is no main pet, no room or no item to lose).
     */
    private void travel(Player p, int dest) throws IOException {
        if (dest < 0 || dest >= GameServer.CITIES.length || dest == p.city || p.money < fare(p.city, dest)) {
            to(p, 7, 1, out().i(2).i(2).bytes());
            return;
        }
        p.money -= fare(p.city, dest);
        leave(p);
        p.city = dest;
        p.travels++;
        int event = 0;
        byte[] data = null;
        int roll = random.nextInt(5);
        if (roll == 3) {
            event = 3;
            p.money += 50;
            data = out().i(50).bytes();
        } else if (roll == 1 && p.main() != null) {
            event = 1;
            data = arena.wildBattle(p);
        } else if (roll == 2 && p.freeSlot() >= 0) {
            event = 2;
            data = out().i(3001).i(p.addItem(3001)).bytes();
        } else if (roll == 4 && !p.bag.isEmpty()) {
            event = 4;
            int slot = p.bag.lastKey();
            p.bag.remove(slot);
            data = out().i(slot).bytes();
        }
        enterPlace(p, 24);
        to(p, 7, 1, travelReply(p, 2, 1, event, data));
    }

    /** Profile: the fields of GameSession.load. */
    void writeProfile(GameServer.Out o, Player p) throws IOException {
        o.l(p.id).utf(p.nick).i(p.points).b(p.city).l(p.money);
        o.writeChar(p.gender);
        o.utf(p.signature).utf(p.status).utf(p.nick).z(true).z(true).z(true).b(0)
                .b(p.bagExtra).b(p.houseExtra).b(p.avatar).i(0).l(0)
                .i(Social.CHAT_COST).i(Social.POSTAGE).i(Arena.CONTEST_FEE);
    }

    void writeFriends(GameServer.Out o, Player p) throws IOException {
        for (java.util.Set<Long> set : java.util.Arrays.asList(p.friends, p.invitations, p.blacklist)) {
            List<Player> list = new ArrayList<>();
            for (long id : set) {
                Player q = byId(id);
                if (q != null) {
                    list.add(q);
                }
            }
            o.writeInt(list.size());
            for (Player q : list) {
                q.writeRecord(o);
            }
        }
    }

    void writeBag(GameServer.Out o, Player p) throws IOException {
        o.writeByte(p.bag.size());
        for (Map.Entry<Integer, Integer> e : p.bag.entrySet()) {
            o.writeInt(e.getValue());
            o.writeByte(e.getKey());
        }
    }

    void writePets(GameServer.Out o, Player p) throws IOException {
        o.writeByte(p.pets.size());
        for (Player.Pet pet : p.pets.values()) {
            pet.write(o);
        }
        // pairing bonus per growth stage (6) and attribute (5)
        for (int i = 0; i < 30; i++) {
            o.writeByte(i % 5 + 1);
        }
    }

    /** Sends the whole bag again (3/9), after the server put items into it. */
    void syncBag(Player p) throws IOException {
        GameServer.Out o = out();
        writeBag(o, p);
        to(p, 3, 9, o.bytes());
    }

    /** PlayerList: the others in the same place. */
    byte[] playerList(Player p) throws IOException {
        List<Player> others = together(p);
        GameServer.Out o = out().i(others.size());
        for (Player q : others) {
            writePlayerRecord(o, q);
        }
        return o.bytes();
    }

    /** PlayerRec: long id, UTF name, int value, char gender, byte kind, UTF title. */
    void writePlayerRecord(GameServer.Out o, Player q) throws IOException {
        o.l(q.id).utf(q.nick).i(q.level());
        o.writeChar(q.gender);
        o.b(q.avatar).utf(q.status);
    }

    /** Moves the player to a place; the city's other players see it arrive (7,5) or leave (7,6). */
    void enterPlace(Player p, int place) throws IOException {
        leave(p);
        p.place = place;
        if (place == 24) {
            GameServer.Out o = out();
            writePlayerRecord(o, p);
            for (Player q : together(p)) {
                GameServer.push(q, 7, 5, o.bytes());
            }
        }
    }

    void leave(Player p) throws IOException {
        if (p.place == 24) {
            for (Player q : together(p)) {
                GameServer.push(q, 7, 6, out().l(p.id).bytes());
            }
        }
        p.place = 0;
    }

    List<Player> together(Player p) {
        List<Player> list = new ArrayList<>();
        for (Player q : server.players.values()) {
            if (q != p && q.isOnline() && q.nick != null && q.place == p.place && q.city == p.city) {
                list.add(q);
            }
        }
        return list;
    }

    Player byId(long id) {
        for (Player q : server.players.values()) {
            if (q.id == id && q.nick != null) {
                return q;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- states 3 and 4: items, pets

    Player.Pet newPet(Player p, String name, int code) {
        Player.Pet pet = new Player.Pet();
        pet.id = server.ids.incrementAndGet();
        pet.name = name;
        pet.code = code;
        pet.element = code % 3;
        pet.creator = p.id;
        pet.skills.add(1);
        return pet;
    }

    private Integer item(Player p, int slot) {
        return p.bag.get(slot);
    }

    private boolean items(Player p, int cmd, DataInputStream in) throws IOException {
        switch (cmd) {
            case 2: { // learn a skill from a card: pet rank, bag slot, skill slot to replace (-1 none)
                Player.Pet pet = p.pets.get((int) in.readByte());
                int slot = in.readByte();
                int replace = in.readByte();
                Integer card = item(p, slot);
                GameServer.Out o = out();
                if (pet != null && card != null && card / 1000 == 2) {
                    p.bag.remove(slot);
                    int skill = card % 1000;
                    if (!pet.skills.contains(skill)) {
                        if (replace >= 0 && replace < pet.skills.size()) {
                            pet.skills.set(replace, skill);
                        } else if (pet.skills.size() < 4) {
                            pet.skills.add(skill);
                        } else {
                            pet.skills.set(3, skill);
                        }
                    }
                }
                Player.Pet shown = pet != null ? pet : p.main();
                List<Integer> skills = shown == null ? new ArrayList<>() : shown.skills;
                o.b(skills.size());
                for (int s : skills) {
                    o.i(s);
                }
                to(p, 3, 2, o.bytes());
                return true;
            }
            case 3: // a pet item on the main pet: raises one of the five attributes
            case 4: { // an experience item on the main pet
                int slot = in.readByte();
                Integer it = item(p, slot);
                Player.Pet pet = p.main();
                if (pet == null) {
                    to(p, 3, 5, new byte[0]);
                    return true;
                }
                if (it != null && it / 1000 == 3 && cmd == 3) {
                    p.bag.remove(slot);
                    int a = (it % 1000 - 1) % 5;
                    pet.attrs[a] = Math.min(999, pet.attrs[a] + 100);
                    pet.mood = Math.min(4, pet.mood + 1);
                } else if (it != null && it / 1000 == 5 && cmd == 4) {
                    p.bag.remove(slot);
                    pet.gain(it % 1000 * 60);
                }
                GameServer.Out o = out();
                pet.write(o);
                to(p, 3, cmd, o.bytes());
                return true;
            }
            case 5: { // bag order: n x (old slot, new slot)
                int n = in.readByte();
                TreeMap<Integer, Integer> old = new TreeMap<>(p.bag);
                int[][] moves = new int[n][2];
                for (int i = 0; i < n; i++) {
                    moves[i][0] = in.readByte();
                    moves[i][1] = in.readByte();
                    p.bag.remove(moves[i][0]);
                }
                for (int[] m : moves) {
                    if (old.containsKey(m[0]) && m[1] >= 0 && m[1] < p.bagSize()) {
                        p.bag.put(m[1], old.get(m[0]));
                    }
                }
                to(p, 3, 5, new byte[0]);
                return true;
            }
            case 6: { // discard
                int slot = in.readByte();
                int id = in.readInt();
                if (p.bag.containsKey(slot) && p.bag.get(slot) == id) {
                    p.bag.remove(slot);
                }
                return true;
            }
            default:
                return false;
        }
    }

    private boolean pets(Player p, int cmd, DataInputStream in) throws IOException {
        switch (cmd) {
            case 2: { // rename
                Player.Pet pet = p.pet(in.readInt());
                String name = in.readUTF();
                if (pet != null && !name.isEmpty()) {
                    pet.name = name;
                }
                return true;
            }
            case 3: { // release
                Player.Pet pet = p.pet(in.readInt());
                if (pet != null) {
                    p.removePet(pet);
                }
                return true;
            }
            case 4: { // pet house order: n x (pet id, slot)
                int n = in.readByte();
                List<Player.Pet> moved = new ArrayList<>();
                for (int i = 0; i < n; i++) {
                    Player.Pet pet = p.pet(in.readInt());
                    int slot = in.readByte();
                    if (pet != null && slot >= 0 && slot < p.petSlots()) {
                        p.pets.remove(pet.rank);
                        pet.rank = slot;
                        moved.add(pet);
                    }
                }
                for (Player.Pet pet : moved) {
                    p.pets.put(pet.rank, pet);
                }
                to(p, 4, 4, new byte[0]);
                return true;
            }
            case 5: { // hatch an egg from the bag
                int slot = in.readByte();
                Integer egg = item(p, slot);
                if (egg == null || egg / 1000 != 1 || p.freeRank() < 0) {
                    to(p, 4, 4, new byte[0]);
                    return true;
                }
                p.bag.remove(slot);
                int code = (egg % 1000 == 2 ? 2001 : 1001) + (int) (p.id + p.pets.size()) % 3;
                Player.Pet pet = newPet(p, egg % 1000 == 2 ? "稀有宝宝" : "宝宝", code);
                p.addPet(pet);
                GameServer.Out o = out();
                pet.write(o);
                to(p, 4, 5, o.bytes());
                return true;
            }
            case 6: { // combine the main and secondary pet with card 4012 and up to three cards
                Player.Pet a = p.pet(in.readInt());
                Player.Pet b = p.pet(in.readInt());
                int card = in.readInt();
                int[] extra = {in.readInt(), in.readInt(), in.readInt()};
                if (a == null || b == null || a == b || item(p, card) == null || item(p, card) != 4012) {
                    to(p, 4, 4, new byte[0]);
                    return true;
                }
                p.bag.remove(card);
                int bonus = 0;
                for (int slot : extra) {
                    Integer c = slot >= 0 ? item(p, slot) : null;
                    if (c != null && c / 1000 == 4) {
                        p.bag.remove(slot);
                        bonus += 2;
                    }
                }
                p.removePet(a);
                p.removePet(b);
                Player.Pet pet = newPet(p, a.name, 3001 + (a.code + b.code) % 3);
                pet.level = Math.max(a.level, b.level);
                pet.stage = Math.min(5, pet.level / 10);
                pet.grade = Math.max(a.grade, b.grade) + 1;
                pet.maxHp = (a.maxHp + b.maxHp) * 6 / 10;
                pet.maxMp = (a.maxMp + b.maxMp) * 6 / 10;
                pet.attack = (a.attack + b.attack) * 6 / 10 + bonus;
                pet.defense = (a.defense + b.defense) * 6 / 10 + bonus;
                pet.speed = Math.max(a.speed, b.speed);
                pet.freePoints = a.freePoints + b.freePoints;
                pet.skills.clear();
                for (int s : a.skills) {
                    pet.skills.add(s);
                }
                for (int s : b.skills) {
                    if (!pet.skills.contains(s) && pet.skills.size() < 4) {
                        pet.skills.add(s);
                    }
                }
                pet.rank = 0;
                p.pets.put(0, pet);
                GameServer.Out o = out();
                pet.write(o);
                to(p, 4, 6, o.bytes());
                return true;
            }
            case 7: { // allot free points to the five attributes
                Player.Pet pet = p.pet(in.readInt());
                int[] add = new int[5];
                int sum = 0;
                for (int i = 0; i < 5; i++) {
                    add[i] = in.readInt();
                    sum += add[i];
                }
                if (pet == null) {
                    to(p, 4, 4, new byte[0]);
                    return true;
                }
                boolean ok = sum <= pet.freePoints;
                if (ok) {
                    for (int i = 0; i < 5; i++) {
                        pet.attrs[i] = Math.min(999, pet.attrs[i] + Math.max(0, add[i]));
                    }
                    pet.freePoints -= sum;
                }
                GameServer.Out o = out().b(ok ? 1 : 0);
                pet.write(o);
                to(p, 4, 7, o.bytes());
                return true;
            }
            case 9: { // signature
                String text = in.readUTF();
                boolean ok = text.length() <= 50;
                if (ok) {
                    p.signature = text;
                }
                to(p, 4, 9, out().b(ok ? 1 : 0).bytes());
                return true;
            }
            case 10: { // swap the main and the secondary pet
                in.readInt();
                Player.Pet a = p.pets.remove(0);
                Player.Pet b = p.pets.remove(1);
                if (a != null) {
                    a.rank = 1;
                    p.pets.put(1, a);
                }
                if (b != null) {
                    b.rank = 0;
                    p.pets.put(0, b);
                }
                to(p, 4, 10, out().b(1).bytes());
                return true;
            }
            default:
                return false;
        }
    }
}
