/*
 * Part of the stand-in game server: one player's state, kept in memory.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class Player {
    final String user;
    long id;
    String nick;
    char gender = 'm';
    int avatar;
    String signature = "";
    String status = "";
    long money = 1000;
    /** Points (the profile's count): rewards of battles and tasks, spent in the exchange. */
    int points;
    int city;
    /** Screen of the place the player is in: 18 home, 24 city, 41 shop, 44 PK centre, 46 play, 60 training. */
    int place;
    int bagExtra = 10;
    /** The pet house screen always shows three house slots (the client reads entries 2..4). */
    int houseExtra = 3;
    int travels;
    long lastSeen;
    /** Bag slot -> item id. */
    final TreeMap<Integer, Integer> bag = new TreeMap<>();
    /** Pet bag slot (rank) -> pet. */
    final TreeMap<Integer, Pet> pets = new TreeMap<>();
    final Set<Long> friends = new LinkedHashSet<>();
    final Set<Long> blacklist = new LinkedHashSet<>();
    final Set<Long> invitations = new LinkedHashSet<>();
    final List<Mail> mails = new ArrayList<>();
    /** Receiver checked by the last 5/11. */
    Player mailTo;
    /** Task id -> progress of the accepted tasks; ids of the finished ones. */
    final Map<Integer, Integer> tasks = new LinkedHashMap<>();
    final Set<Integer> tasksDone = new LinkedHashSet<>();
    /** Contest centre: ranked score, beauty contest in progress. */
    int score;
    Arena.Contest contest;
    /** Battle in progress, trade partner, PK rival. */
    Arena.Battle battle;
    Social.Trade trade;
    long pkRival;
    /** Packets queued for this player by others, sent with the player's next reply. */
    final ByteArrayOutputStream pushed = new ByteArrayOutputStream();
    boolean online;
    GameServer.Session session;

    Player(String user) {
        this.user = user;
    }

    boolean isOnline() {
        return online && System.currentTimeMillis() - lastSeen < 60000;
    }

    int stage() {
        switch (place) {
            case 18:
                return 2;
            case 41:
                return 3;
            case 46:
                return 4;
            case 44:
                return 5;
            case 60:
                return 6;
            default:
                return 1;
        }
    }

    int bagSize() {
        return 20 + bagExtra;
    }

    int petSlots() {
        return 2 + houseExtra;
    }

    /** First free bag slot, or -1. */
    int freeSlot() {
        for (int i = 0; i < bagSize(); i++) {
            if (!bag.containsKey(i)) {
                return i;
            }
        }
        return -1;
    }

    /** Puts the item in the first free slot; returns the slot or -1 when the bag is full. */
    int addItem(int itemId) {
        int slot = freeSlot();
        if (slot >= 0) {
            bag.put(slot, itemId);
        }
        return slot;
    }

    int count(int itemId) {
        int n = 0;
        for (int v : bag.values()) {
            n += v == itemId ? 1 : 0;
        }
        return n;
    }

    Pet pet(long petId) {
        for (Pet p : pets.values()) {
            if (p.id == petId || (int) p.id == (int) petId) {
                return p;
            }
        }
        return null;
    }

    /** The pet in slot 0 (main) or 1 (secondary), or null. */
    Pet main() {
        return pets.get(0);
    }

    int freeRank() {
        for (int i = 0; i < petSlots(); i++) {
            if (!pets.containsKey(i)) {
                return i;
            }
        }
        return -1;
    }

    /** Puts the pet in the first free slot; false when the pet house is full. */
    boolean addPet(Pet pet) {
        int rank = freeRank();
        if (rank < 0) {
            return false;
        }
        pet.rank = rank;
        pets.put(rank, pet);
        return true;
    }

    void removePet(Pet pet) {
        pets.remove(pet.rank);
    }

    int level() {
        return main() == null ? 1 : main().level;
    }

    /** FriendRec: long id, UTF name, int level, char gender. */
    void writeRecord(GameServer.Out o) throws IOException {
        o.writeLong(id);
        o.writeUTF(nick);
        o.writeInt(level());
        o.writeChar(gender);
    }

    /** A pet with the fields of the client's Pet.load. */
    static final class Pet {
        long id;
        String name;
        /** Level shown (the client's speed), growth stage 0..5 (the client's level). */
        int level = 1;
        int stage;
        int rank;
        int code;
        int element;
        int grade = 1;
        int mood = 2;
        int color;
        int maxHp = 100, maxMp = 40, attack = 12, defense = 8, speed = 5;
        /** The five attributes the player allots free points to. */
        final int[] attrs = {100, 100, 100, 100, 100};
        int luck = 5, wisdom = 5, strength = 5, agility = 5;
        int tier = 1;
        int xp;
        int freePoints;
        long creator;
        final List<Integer> skills = new ArrayList<>();

        void write(GameServer.Out o) throws IOException {
            o.writeLong(id);
            o.writeUTF(name);
            o.writeByte(level);
            o.writeByte(stage);
            o.writeByte(element);
            o.writeByte(grade);
            o.writeByte(mood);
            o.writeByte(rank);
            o.writeShort(code);
            o.writeLong(creator);
            o.writeByte(color);
            o.writeInt(speed);
            o.writeInt(maxHp);
            o.writeInt(maxMp);
            o.writeInt(attack);
            o.writeInt(0);
            o.writeInt(defense);
            o.writeInt(0);
            for (int a : attrs) {
                o.writeInt(a);
            }
            o.writeByte(luck);
            o.writeByte(wisdom);
            o.writeByte(strength);
            o.writeByte(agility);
            o.writeLong(xp);
            o.writeByte(tier);
            o.writeByte(0);
            o.writeInt(freePoints);
            o.writeByte(4);
            o.writeByte(skills.size());
            for (int s : skills) {
                o.writeInt(s);
            }
            o.writeLong(System.currentTimeMillis());
        }

        /** PetDelta of the battle result (PetBattleScene.onRestore). */
        void writeDelta(GameServer.Out o) throws IOException {
            o.l(id).b(mood).i(strength).i(wisdom).i(luck).i(agility).l(0).i(level);
            for (int a : attrs) {
                o.writeInt(a);
            }
            o.i(attack).i(defense).i(speed).i(maxHp).i(maxMp).i(0).i(0).i(freePoints).i(0).i(0).i(tier).i(color);
        }

        /** Adds experience; returns true when the pet went up a level (5 free points each). */
        boolean gain(int exp) {
            boolean up = false;
            xp += exp;
            while (xp >= level * 50) {
                xp -= level * 50;
                level++;
                freePoints += 5;
                maxHp += 10;
                maxMp += 4;
                attack += 2;
                defense += 2;
                speed += 1;
                stage = Math.min(5, level / 10);
                up = true;
            }
            return up;
        }
    }

    /** One mail in a player's box, in the client's Mail layout. */
    static final class Mail {
        long id;
        long senderId;
        String sender;
        String title;
        String content;
        boolean read;
        /** 0 none, 1 money sent, -1 cash on delivery. */
        int moneyFlag;
        long money;
        int itemId;
        Pet pet;
        int questId;

        void write(GameServer.Out o) throws IOException {
            o.l(id).l(senderId).utf(sender).utf(title).utf(content).b(read ? 1 : 0).b(moneyFlag).l(money);
            if (itemId > 0) {
                o.b(1).i(itemId);
            } else if (pet != null) {
                o.b(2);
                pet.write(o);
            } else {
                o.b(0);
            }
            o.i(questId);
        }
    }
}
