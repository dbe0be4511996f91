import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Progress kept in the record store "progress": unlocked levels, high scores, the two flag tables
 * that door action 20 sets, the best totals of the special run, and the checkpoint that door
 * action 5 captures.
 */
public class SaveData {
    /** Main levels 0 .. unlockedLevels - 1 can be played. */
    public static byte unlockedLevels = 1;
    public static int[] highScores = new int[8];
    public static byte[] pointFlags = new byte[8];
    public static byte[] unlockFlags = new byte[8];
    /** Best total scores, highest first. */
    public static int[] scores = new int[5];
    /** Level of the checkpoint, -1 for none. */
    public static int snapshotLevel = -1;
    /** Player x, y, facing and health, then the state of every door. */
    public static int[] snapshot;
    /** Per enemy: x, y, state, health, path point it heads for and the one it left. */
    public static int[] enemies;

    /** Rank of a total score among the best ones; a score that ranks takes its place in the table. */
    public static int indexOf(int score) {
        int rank = 0;
        // Equal scores keep their place, so a new tie ranks below them. A rank equal to the table
        // length means the score did not place.
        while (rank < scores.length && scores[rank] >= score) {
            rank++;
        }
        if (rank < scores.length) {
            // Lower entries shift down one and the last drops out. A table of 50, 40, 30, 20, 10
            // with 35 gives rank 2 and 50, 40, 35, 30, 20.
            System.arraycopy(scores, rank, scores, rank + 1, scores.length - rank - 1);
            scores[rank] = score;
        }
        return rank;
    }

    /**
     * The flags found so far count on every fresh load: the first flag of unlockFlags gives the radar,
     * the second the full health bonus, and each flag of pointFlags adds 100 bonus points.
     */
    public static void applyCounts() {
        LevelScene level = Game.level;
        // Only a flag value of exactly 1 counts.
        level.player.radarEnabled = unlockFlags[0] == 1;
        Game.bonusEnabled = unlockFlags[1] == 1;
        for (int i = 0; i < pointFlags.length; i++) {
            // Adds each flag value times 100, so a flag of 1 is worth 100 points.
            level.stats[5] += pointFlags[i] * 100;
        }
    }

    /** Door action 5: keeps the player, the doors, the enemies and the stats of this moment. */
    public static void captureState() {
        LevelScene level = Game.level;
        PlayerCharacter p = level.player;
        snapshotLevel = Game.levelIndex;
        int doors = level.objectCounts[5];
        // Four player values, then one state per door, in door order.
        snapshot = new int[4 + doors];
        snapshot[0] = p.x;
        snapshot[1] = p.y;
        snapshot[2] = p.facing;
        snapshot[3] = p.health;
        for (int i = 0; i < doors; i++) {
            snapshot[4 + i] = level.objects[5][i].state;
        }
        // Six ints per enemy, in the order shown in the field comment.
        enemies = new int[level.objectCounts[1] * 6];
        for (int i = 0; i < level.objectCounts[1]; i++) {
            Enemy e = (Enemy) level.objects[1][i];
            enemies[i * 6] = e.x;
            enemies[i * 6 + 1] = e.y;
            enemies[i * 6 + 2] = e.state;
            enemies[i * 6 + 3] = e.health;
            enemies[i * 6 + 4] = e.pathIndex;
            enemies[i * 6 + 5] = e.prevPathIndex;
        }
        // savedStats must hold at least 10 entries.
        System.arraycopy(level.stats, 0, LevelScene.savedStats, 0, 10);
    }

    /**
     * Puts the player back at the checkpoint of this level, with its health and stats; doors that
     * had finished stay finished. Nothing happens without a checkpoint of this level.
     */
    public static void applyState() {
        LevelScene level = Game.level;
        // A checkpoint from another level is ignored.
        if (snapshotLevel != Game.levelIndex || snapshot == null) {
            return;
        }
        level.player.respawnAt((short) snapshot[0], (short) snapshot[1], (byte) snapshot[2]);
        level.player.health = snapshot[3];
        // Bounded by both counts, so a door count that differs from the snapshot cannot overrun
        // either array.
        for (int i = 0; i < level.objectCounts[5] && 4 + i < snapshot.length; i++) {
            // Only state 2 is restored; other doors keep their present state.
            if (snapshot[4 + i] == 2) {
                level.objects[5][i].state = 2;
            }
        }
        System.arraycopy(LevelScene.savedStats, 0, level.stats, 0, 10);
    }

    public static void saveToStore() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The field order must match load exactly. Fixed-size tables carry no length, so their
            // sizes must not change between saving and loading.
            out.writeByte(unlockedLevels);
            writeInts(out, highScores);
            out.write(pointFlags);
            out.write(unlockFlags);
            writeInts(out, scores);
            out.writeInt(snapshotLevel);
            writeInts(out, LevelScene.savedStats);
            // Snapshot and enemies vary in size and get a length prefix. A null array is written
            // as length 0 with no values.
            out.writeInt(snapshot == null ? 0 : snapshot.length);
            writeInts(out, snapshot);
            out.writeInt(enemies == null ? 0 : enemies.length);
            writeInts(out, enemies);
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("progress", true);
            // Progress lives in a single record, the store's first, which has id 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // Nothing more can be done when the phone refuses to store.
        }
    }

    /** Reads the saved progress, if there is any. */
    public static void load() {
        try {
            RecordStore store = RecordStore.openRecordStore("progress", true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                unlockedLevels = in.readByte();
                readInts(in, highScores);
                in.readFully(pointFlags);
                in.readFully(unlockFlags);
                readInts(in, scores);
                snapshotLevel = in.readInt();
                readInts(in, LevelScene.savedStats);
                // The saved lengths rebuild the arrays before their values are read.
                snapshot = new int[in.readInt()];
                readInts(in, snapshot);
                enemies = new int[in.readInt()];
                readInts(in, enemies);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // A missing or unreadable store starts a new game.
        }
    }

    private static void writeInts(DataOutputStream out, int[] a) throws java.io.IOException {
        for (int i = 0; a != null && i < a.length; i++) {
            out.writeInt(a[i]);
        }
    }

    private static void readInts(DataInputStream in, int[] a) throws java.io.IOException {
        for (int i = 0; i < a.length; i++) {
            a[i] = in.readInt();
        }
    }
}
