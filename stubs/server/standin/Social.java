/*
 * Part of the stand-in game server: what passes between players: friends and blacklist
 * (state 8), chat (13), trades (12/6-12/10) and mail (5). Messages for players who are online
 * are pushed to them; mail waits in the receiver's box.
 */
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles the player-to-player commands of four client states: friends and blacklist, chat, trades
 * and mail. Each handler reads its arguments from the stream, changes the Player fields involved,
 * and replies or pushes packets through game.to; it returns false for a command it does not know.
 * A trade is one Trade object that both players' trade fields point to, and it runs 12/6 ask, 12/7
 * accept, 12/8 lock and 12/10 confirm. Locking an offer clears both confirmations. The swap
 * happens only once both sides have locked and confirmed, and room and money are checked before
 * anything moves. Mail gets its id from the server counter when it is delivered.
 */
final class Social {
    static final int CHAT_COST = 10;
    static final int POSTAGE = 10;
    private final Game game;

    Social(Game game) {
        this.game = game;
    }

    private static GameServer.Out out() {
        return new GameServer.Out();
    }

    private static byte[] record(Player q) throws IOException {
        GameServer.Out o = out();
        q.writeRecord(o);
        return o.bytes();
    }

    private static byte[] result(int r, Player q) throws IOException {
        GameServer.Out o = out().i(r);
        if (q != null) {
            q.writeRecord(o);
        }
        return o.bytes();
    }

    // ---------------------------------------------------------------- state 8: friends

    boolean friends(Player p, int cmd, DataInputStream in) throws IOException {
        if (cmd == 6) { // online flags of a list of ids
            int n = in.readInt();
            GameServer.Out o = out().i(n);
            for (int i = 0; i < n; i++) {
                Player q = game.byId(in.readLong());
                o.b(q != null && q.isOnline() ? 1 : 0);
            }
            game.to(p, 8, 6, o.bytes());
            return true;
        }
        long id = in.readLong();
        Player q = game.byId(id);
        switch (cmd) {
            case 1: // add a friend: an invitation, or at once when the other has us already
                if (q == null || q == p) {
                    game.to(p, 8, 1, result(0, null));
                } else if (p.friends.contains(id)) {
                    game.to(p, 8, 1, result(3, null));
                } else if (q.friends.contains(p.id) || p.invitations.contains(id)) {
                    p.invitations.remove(id);
                    p.friends.add(id);
                    p.blacklist.remove(id);
                    // the client waits (busy box) for the answer to its 8/1, then shows the queued 8/10;
                    // 8/11 is the client's "refused your request" notice, not for this case
                    game.to(p, 8, 1, result(3, null));
                    game.to(p, 8, 10, record(q));
                } else {
                    q.invitations.add(p.id);
                    game.to(p, 8, 1, result(1, q));
                    game.to(q, 8, 7, record(p));
                }
                return true;
            case 2: // delete a friend
                game.to(p, 8, 2, out().i(p.friends.remove(id) ? 1 : 0).bytes());
                return true;
            case 3: // blacklist
                if (q == null || q == p) {
                    game.to(p, 8, 3, result(0, null));
                } else if (p.blacklist.contains(id)) {
                    game.to(p, 8, 3, result(3, null));
                } else {
                    p.blacklist.add(id);
                    p.friends.remove(id);
                    game.to(p, 8, 3, result(1, q));
                }
                return true;
            case 4: // off the blacklist
                game.to(p, 8, 4, out().i(p.blacklist.remove(id) ? 1 : 0).bytes());
                return true;
            case 5: // a player's profile
                if (q == null) {
                    game.to(p, 8, 5, out().l(-1).bytes());
                    return true;
                }
                GameServer.Out o = out().l(q.id).utf(q.nick).i(q.avatar).utf(q.signature).l(q.money)
                        .i(q.level()).utf(q.status);
                List<Player.Pet> shown = new ArrayList<>();
                for (Player.Pet pet : q.pets.values()) {
                    if (pet.rank <= 1) {
                        shown.add(pet);
                    }
                }
                o.i(shown.size());
                for (Player.Pet pet : shown) {
                    pet.write(o);
                }
                game.to(p, 8, 5, o.bytes());
                return true;
            case 8: // accept an invitation: the inviter gets us as a friend
                if (p.invitations.remove(id) && q != null) {
                    q.friends.add(p.id);
                    game.to(q, 8, 10, record(p));
                }
                return true;
            case 9: // refuse an invitation: the inviter is told (8/11)
                if (p.invitations.remove(id) && q != null) {
                    game.to(q, 8, 11, record(p));
                }
                return true;
            case 12: // a notice was seen
                return true;
            default:
                return false;
        }
    }

    // ---------------------------------------------------------------- state 13: chat

    boolean chat(Player p, int cmd, DataInputStream in) throws IOException {
        switch (cmd) {
            case 2: // channels 0 (all, paid), 2 (the sender's friends, paid) and 1 (the same city)
            case 3:
            case 4: {
                in.readLong();
                String text = in.readUTF();
                if (cmd != 4) {
                    p.money = Math.max(0, p.money - CHAT_COST);
                }
                byte[] msg = out().l(p.id).utf(p.nick).utf(text).bytes();
                for (Player q : game.server.players.values()) {
                    if (q != p && q.isOnline() && q.nick != null && !q.blacklist.contains(p.id)
                            && (cmd != 4 || q.city == p.city) && (cmd != 3 || p.friends.contains(q.id))) {
                        game.to(q, 13, cmd, msg);
                    }
                }
                return true;
            }
            case 5: { // private
                long id = in.readLong();
                String text = in.readUTF();
                Player q = game.byId(id);
                if (q == null || !q.isOnline()) {
                    game.to(p, 13, 7, out().l(id).bytes());
                    return true;
                }
                GameServer.Out o = out().l(p.id).utf(p.nick);
                o.writeChar(p.gender);
                o.l(q.id).utf(q.nick);
                o.writeChar(q.gender);
                byte[] msg = o.utf(text).bytes();
                if (!q.blacklist.contains(p.id)) {
                    game.to(q, 13, 5, msg);
                }
                game.to(p, 13, 5, msg);
                return true;
            }
            case 6: // channel settings: kept by the client
                return true;
            default:
                return false;
        }
    }

    // ---------------------------------------------------------------- state 12: trades

    /** A trade between two players: side 0 asked, side 1 was asked. */
    static final class Trade {
        final Player[] side = new Player[2];
        boolean accepted;
        final long[] money = new long[2];
        /** Per side, 5 offer slots: {source 0 none / 1 bag item / 2 pet, bag slot or pet slot}. */
        final int[][][] offer = new int[2][5][2];
        final boolean[] locked = new boolean[2];
        final boolean[] confirmed = new boolean[2];

        Trade(Player a, Player b) {
            side[0] = a;
            side[1] = b;
        }

        int of(Player p) {
            return side[0] == p ? 0 : 1;
        }
    }

    boolean trade(Player p, int cmd, DataInputStream in) throws IOException {
        Trade t = p.trade;
        switch (cmd) {
            case 6: { // ask another player to trade
                long id = in.readLong();
                Player q = game.byId(id);
                if (q == null || !q.isOnline()) {
                    game.to(p, 12, 7, out().l(id).b(6).bytes());
                } else if (q.trade != null || t != null || q.battle != null) {
                    game.to(p, 12, 7, out().l(id).b(1).bytes());
                } else {
                    t = new Trade(p, q);
                    p.trade = t;
                    q.trade = t;
                    game.to(q, 12, 6, out().i(p.city).i(p.stage()).l(p.id).utf(p.nick).i(p.level()).bytes());
                }
                return true;
            }
            case 7: { // answer: 2 accept, 0 refuse, 1 busy, 3 elsewhere, 4 withdrawn
                int r = in.readByte();
                if (t == null) {
                    return true;
                }
                Player q = t.side[1 - t.of(p)];
                game.to(q, 12, 7, out().l(p.id).b(r).bytes());
                if (r == 2) {
                    t.accepted = true;
                } else {
                    p.trade = null;
                    q.trade = null;
                }
                return true;
            }
            case 8: { // lock the offer: money, 5 x (source, slot)
                long money = in.readLong();
                int me = t == null ? 0 : t.of(p);
                int[][] offer = new int[5][2];
                for (int i = 0; i < 5; i++) {
                    offer[i][0] = in.readByte();
                    offer[i][1] = offer[i][0] != 0 ? in.readByte() : 0;
                }
                if (t == null || !t.accepted) {
                    return true;
                }
                t.money[me] = Math.max(0, Math.min(money, p.money));
                t.offer[me] = offer;
                t.locked[me] = true;
                t.confirmed[0] = false;
                t.confirmed[1] = false;
                GameServer.Out o = out().l(t.money[me]);
                for (int[] slot : offer) {
                    Integer item = slot[0] == 1 ? p.bag.get(slot[1]) : null;
                    Player.Pet pet = slot[0] == 2 ? p.pets.get(slot[1]) : null;
                    if (item != null) {
                        o.b(1).i(item);
                    } else if (pet != null) {
                        o.b(2);
                        pet.write(o);
                    } else {
                        o.b(0);
                    }
                }
                game.to(t.side[1 - me], 12, 8, o.bytes());
                return true;
            }
            case 10: { // 2 confirm, 0 cancel
                int r = in.readByte();
                if (t == null) {
                    game.to(p, 12, 10, delta(0, p, new ArrayList<>(), new ArrayList<>()));
                    return true;
                }
                int me = t.of(p);
                Player q = t.side[1 - me];
                if (r != 2) {
                    endTrade(p);
                    game.to(p, 12, 10, delta(0, p, new ArrayList<>(), new ArrayList<>()));
                    return true;
                }
                t.confirmed[me] = true;
                game.to(q, 12, 9, new byte[0]);
                if (t.confirmed[1 - me] && t.locked[0] && t.locked[1]) {
                    exchange(t);
                }
                return true;
            }
            default:
                return false;
        }
    }

    /** Both sides confirmed: swap money, items and pets, or fail (5) when one side has no room. */
    private void exchange(Trade t) throws IOException {
        t.side[0].trade = null;
        t.side[1].trade = null;
        List<List<Integer>> items = new ArrayList<>();
        List<List<Player.Pet>> pets = new ArrayList<>();
        for (int s = 0; s < 2; s++) {
            Player p = t.side[s];
            List<Integer> it = new ArrayList<>();
            List<Player.Pet> pt = new ArrayList<>();
            for (int[] slot : t.offer[s]) {
                if (slot[0] == 1 && p.bag.containsKey(slot[1])) {
                    it.add(slot[1]);
                } else if (slot[0] == 2 && p.pets.containsKey(slot[1])) {
                    pt.add(p.pets.get(slot[1]));
                }
            }
            items.add(it);
            pets.add(pt);
        }
        boolean fits = true;
        for (int s = 0; s < 2; s++) {
            Player p = t.side[s];
            int freeSlots = p.bagSize() - p.bag.size() + items.get(s).size();
            int freePets = p.petSlots() - p.pets.size() + pets.get(s).size();
            fits &= items.get(1 - s).size() <= freeSlots && pets.get(1 - s).size() <= Math.min(2, freePets)
                    && t.money[s] <= p.money;
        }
        if (!fits) {
            for (Player p : t.side) {
                game.to(p, 12, 10, delta(5, p, new ArrayList<>(), new ArrayList<>()));
            }
            return;
        }
        List<List<Integer>> given = new ArrayList<>();
        for (int s = 0; s < 2; s++) {
            Player p = t.side[s];
            List<Integer> ids = new ArrayList<>();
            for (int slot : items.get(s)) {
                ids.add(p.bag.remove(slot));
            }
            for (Player.Pet pet : pets.get(s)) {
                p.removePet(pet);
            }
            p.money -= t.money[s];
            given.add(ids);
        }
        for (int s = 0; s < 2; s++) {
            Player p = t.side[s];
            p.money += t.money[1 - s];
            List<int[]> got = new ArrayList<>();
            for (int id : given.get(1 - s)) {
                got.add(new int[] {id, p.addItem(id)});
            }
            for (Player.Pet pet : pets.get(1 - s)) {
                p.addPet(pet);
            }
            game.to(p, 12, 10, delta(2, p, got, pets.get(1 - s)));
        }
    }

    /** 12/10: result, then SessionDelta: money, items received (id, slot), up to two pets. */
    private byte[] delta(int r, Player p, List<int[]> items, List<Player.Pet> pets) throws IOException {
        GameServer.Out o = out().b(r).l(p.money).i(items.size());
        for (int[] it : items) {
            o.i(it[0]).b(it[1]);
        }
        for (int i = 0; i < 2; i++) {
            o.z(i < pets.size());
            if (i < pets.size()) {
                pets.get(i).write(o);
            }
        }
        return o.bytes();
    }

    /** Drops the player's trade; the partner is told it was cancelled. */
    void endTrade(Player p) throws IOException {
        Trade t = p.trade;
        if (t == null) {
            return;
        }
        Player q = t.side[1 - t.of(p)];
        t.side[0].trade = null;
        t.side[1].trade = null;
        if (t.accepted) {
            game.to(q, 12, 10, delta(0, q, new ArrayList<>(), new ArrayList<>()));
        } else {
            game.to(q, 12, 7, out().l(p.id).b(4).bytes());
        }
    }

    // ---------------------------------------------------------------- state 5: mail

    void writeMailList(GameServer.Out o, Player p) throws IOException {
        o.writeByte(p.mails.size());
        for (Player.Mail m : p.mails) {
            m.write(o);
        }
    }

    private Player.Mail find(Player p, long id) {
        for (Player.Mail m : p.mails) {
            if (m.id == id || (int) m.id == (int) id) {
                return m;
            }
        }
        return null;
    }

    private Player receiver(String text) {
        for (Player q : game.server.players.values()) {
            if (q.nick != null && (text.equals(q.nick) || text.equals(Long.toString(q.id)))) {
                return q;
            }
        }
        return null;
    }

    /** Puts a mail in the box; the receiver sees it at once when online (5/8). */
    void deliver(Player q, Player.Mail m) throws IOException {
        m.id = game.server.ids.incrementAndGet();
        q.mails.add(m);
        if (q.isOnline()) {
            GameServer.Out o = out();
            m.write(o);
            game.to(q, 5, 8, o.bytes());
        }
    }

    boolean mail(Player p, int cmd, DataInputStream in) throws IOException {
        switch (cmd) {
            case 4: {
                GameServer.Out o = out();
                writeMailList(o, p);
                game.to(p, 5, 4, o.bytes());
                return true;
            }
            case 11: { // check the receiver: 1 ok, 0 no such player, 2 we are on its blacklist
                Player q = receiver(in.readUTF());
                p.mailTo = q;
                game.to(p, 5, 11, out().b(q == null ? 0 : q.blacklist.contains(p.id) ? 2 : 1).bytes());
                return true;
            }
            case 1: // send
            case 12: {
                Player q = receiver(in.readUTF());
                Player.Mail m = new Player.Mail();
                m.senderId = p.id;
                m.sender = p.nick;
                m.title = in.readUTF();
                m.content = in.readUTF();
                m.moneyFlag = in.readByte();
                m.money = in.readLong();
                int type = in.readByte();
                if (type == 1) {
                    int slot = in.readByte();
                    int id = in.readInt();
                    if (p.bag.containsKey(slot) && p.bag.get(slot) == id) {
                        p.bag.remove(slot);
                        m.itemId = id;
                    }
                } else if (type == 2) {
                    in.readByte();
                    Player.Pet pet = p.pet(in.readLong());
                    if (pet != null) {
                        p.removePet(pet);
                        m.pet = pet;
                    }
                }
                m.questId = in.readInt();
                if (m.moneyFlag == 1) {
                    m.money = Math.max(0, Math.min(m.money, p.money));
                    p.money -= m.money;
                } else if (m.moneyFlag != -1) {
                    m.moneyFlag = 0;
                    m.money = 0;
                }
                if (m.itemId > 0 || m.pet != null || m.moneyFlag != 0) {
                    p.money = Math.max(0, p.money - POSTAGE);
                }
                if (q != null && !q.blacklist.contains(p.id)) {
                    deliver(q, m);
                }
                return true;
            }
            case 2: { // read
                Player.Mail m = find(p, in.readLong());
                if (m != null) {
                    m.read = true;
                }
                return true;
            }
            case 3: { // delete
                Player.Mail m = find(p, in.readLong());
                p.mails.remove(m);
                return true;
            }
            case 9: { // take the attachment (and pay when cash on delivery)
                Player.Mail m = find(p, in.readLong());
                if (m == null) {
                    return true;
                }
                if (m.itemId > 0) {
                    p.addItem(m.itemId);
                } else if (m.pet != null) {
                    p.addPet(m.pet);
                }
                if (m.moneyFlag == 1) {
                    p.money += m.money;
                } else if (m.moneyFlag == -1) {
                    p.money -= m.money;
                    Player sender = game.byId(m.senderId);
                    if (sender != null) {
                        sender.money += m.money;
                    }
                }
                m.itemId = 0;
                m.pet = null;
                m.moneyFlag = 0;
                m.money = 0;
                return true;
            }
            case 10: { // send the attachment back
                Player.Mail m = find(p, in.readLong());
                Player sender = m == null ? null : game.byId(m.senderId);
                if (m == null || sender == null) {
                    return true;
                }
                Player.Mail back = new Player.Mail();
                back.senderId = p.id;
                back.sender = p.nick;
                back.title = "退回:" + m.title;
                back.content = "附件已被退回。";
                back.itemId = m.itemId;
                back.pet = m.pet;
                if (m.moneyFlag == 1) {
                    back.moneyFlag = 1;
                    back.money = m.money;
                }
                m.itemId = 0;
                m.pet = null;
                m.moneyFlag = 0;
                m.money = 0;
                deliver(sender, back);
                return true;
            }
            default:
                return false;
        }
    }
}
