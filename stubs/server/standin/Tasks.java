/*
 * Part of the stand-in game server: tasks (state 17). It places the task NPCs (17/0): the
 * doctor at home (id 10, layer 32: his menu when no task step is due) and one task giver per city
 * in the entertainment centre (ids 0-3), and defines two tasks: a talk task (see the doctor, then
 * report back) and a fetch task (have a pet biscuit). Sprite types and tiles are the stand-in's choice.
 */
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class Tasks {
    static final int DOCTOR = 10;
    /** Sprite types: sheet 7 (the player figures), motion = figure * 10 + 1 (standing, facing down). */
    static final int DOCTOR_SPRITE = (7 << 8) | 91;
    static final int GIVER_SPRITE = (7 << 8) | 11;
    static final String[] GIVERS = {"新手村的百事通", "平安村的千事通", "富贵村的万事通", "如意村的事事通"};

    /** A task: type 1 talk (to dialogNpc), 2 fetch (have max of goalItem). */
    static final class Task {
        final int id;
        final int type;
        final String name;
        final String desc;
        final int dialogNpc;
        final String dialog;
        final int goalItem;
        final int max;
        final long money;
        final int points;
        final int rewardItem;

        Task(int id, int type, String name, String desc, int dialogNpc, String dialog, int goalItem, int max,
                long money, int points, int rewardItem) {
            this.id = id;
            this.type = type;
            this.name = name;
            this.desc = desc;
            this.dialogNpc = dialogNpc;
            this.dialog = dialog;
            this.goalItem = goalItem;
            this.max = max;
            this.money = money;
            this.points = points;
            this.rewardItem = rewardItem;
        }
    }

    static final Task[] TASKS = {
        new Task(1, 1, "拜访阿笠博士", "去怪宝贝研究所找阿笠博士聊聊，再回来告诉我。", DOCTOR,
                "阿笠博士：你好！替我向百事通问好吧。", 0, 1, 100, 10, 0),
        new Task(2, 2, "收集宠物饼干", "带一块宠物饼干来给我看看。", -1, null, 3001, 1, 200, 20, 2002),
    };

    private final Game game;

    Tasks(Game game) {
        this.game = game;
    }

    private static GameServer.Out out() {
        return new GameServer.Out();
    }

    static Task task(int id) {
        for (Task t : TASKS) {
            if (t.id == id) {
                return t;
            }
        }
        return null;
    }

    /** 17/0: the task NPCs: int n, n x {id, sprite, layer, city, stage, row, col, name, dialog, state}. */
    byte[] npcs() throws IOException {
        GameServer.Out o = out().i(2 * GIVERS.length);
        for (int c = 0; c < GIVERS.length; c++) {
            o.i(c).i(GIVER_SPRITE + 10 * c).i(4).i(c).i(4).i(7).i(12).utf(GIVERS[c]).utf("我这里有任务，需要你帮忙。").b(1);
            o.i(DOCTOR).i(DOCTOR_SPRITE).i(32).i(c).i(2).i(4).i(6).utf("阿笠博士").utf("我是阿笠博士。").b(0);
        }
        return o.bytes();
    }

    private int progress(Player p, Task t) {
        return t.type == 2 ? Math.min(t.max, p.count(t.goalItem)) : p.tasks.getOrDefault(t.id, 0);
    }

    private void writeTask(GameServer.Out o, Player p, Task t) throws IOException {
        o.i(t.id).b(t.type).utf(t.name).utf(t.desc);
        if (t.type == 1) {
            o.i(t.dialogNpc).utf(t.dialog);
        } else {
            o.utf(Items.name(t.goalItem));
        }
        int giver = p.city;
        // the experience: the hand-in gives none
        o.i(giver).utf(GIVERS[giver]).i(t.max).l(t.money).i(t.points).i(0).b(t.rewardItem > 0 ? 1 : 0);
        if (t.rewardItem > 0) {
            o.i(t.rewardItem);
        }
    }

    /** 17/8: the accepted tasks with their progress. */
    byte[] active(Player p) throws IOException {
        GameServer.Out o = out().i(p.tasks.size());
        for (int id : p.tasks.keySet()) {
            Task t = task(id);
            o.i(progress(p, t));
            writeTask(o, p, t);
        }
        return o.bytes();
    }

    private List<Task> offered(Player p) {
        List<Task> list = new ArrayList<>();
        if (!p.tasks.isEmpty()) {
            // one task at a time: the client keeps one (it forgets all of them when one is handed in)
            return list;
        }
        for (Task t : TASKS) {
            if (!p.tasks.containsKey(t.id) && !p.tasksDone.contains(t.id)) {
                list.add(t);
            }
        }
        return list;
    }

    boolean handle(Player p, int cmd, DataInputStream in) throws IOException {
        switch (cmd) {
            case 1: { // a giver's task list; only for the creator of the main pet
                in.readInt();
                if (p.main() == null || p.main().creator != p.id) {
                    game.to(p, 17, 12, new byte[0]);
                    return true;
                }
                List<Task> list = offered(p);
                GameServer.Out o = out().i(list.size());
                for (Task t : list) {
                    o.i(t.id).utf(t.name);
                }
                game.to(p, 17, 1, o.bytes());
                return true;
            }
            case 2: { // preview
                Task t = task(in.readInt());
                if (t != null) {
                    GameServer.Out o = out().i(0);
                    writeTask(o, p, t);
                    game.to(p, 17, 2, o.bytes());
                }
                return true;
            }
            case 3: { // accept
                int id = in.readInt();
                boolean ok = task(id) != null && !p.tasks.containsKey(id) && !p.tasksDone.contains(id);
                if (ok) {
                    p.tasks.put(id, 0);
                }
                game.to(p, 17, 3, out().z(ok).bytes());
                return true;
            }
            case 5: { // talked to an NPC
                int npc = in.readInt();
                for (int id : p.tasks.keySet()) {
                    Task t = task(id);
                    if (t.type == 1 && t.dialogNpc == npc) {
                        p.tasks.put(id, t.max);
                    }
                }
                return true;
            }
            case 6: { // hand in: the rewards when done
                int id = in.readInt();
                Task t = task(id);
                boolean ok = t != null && p.tasks.containsKey(id) && progress(p, t) >= t.max;
                if (ok) {
                    p.tasks.remove(id);
                    p.tasksDone.add(id);
                    p.money += t.money;
                    p.points += t.points;
                    if (t.rewardItem > 0) {
                        p.addItem(t.rewardItem);
                    }
                }
                game.to(p, 17, 6, out().i(id).z(ok).bytes());
                return true;
            }
            case 8: { // the exchange with an NPC is over: the tasks and NPC states
                game.to(p, 17, 8, active(p));
                GameServer.Out o = out().i(GIVERS.length);
                for (int c = 0; c < GIVERS.length; c++) {
                    o.i(c).b(offered(p).isEmpty() ? 0 : 1);
                }
                game.to(p, 17, 11, o.bytes());
                return true;
            }
            case 9: { // give up
                int id = in.readInt();
                boolean ok = p.tasks.remove(id) != null;
                game.to(p, 17, 9, out().i(id).z(ok).bytes());
                return true;
            }
            default:
                return false;
        }
    }
}
