/*
 * Singleton holding five Item2 tables and an array of effect records, each filled from a stream;
 * getEntry finds an Item2 by a numeric code.
 */
package unnamed;

import java.io.DataInputStream;

public final class ResourceTable {
  /**
   * The outer array of five is created by the constructor; each row stays null until loadTables
   * fills it.
   */
  private Item2[][] tables;
  public RecordEntry[] effects;

  public static ResourceTable instance;

  public static ResourceTable getInstance() {
    if (instance == null) {
      instance = new ResourceTable();
    }
    return instance;
  }

  public final Item2 getEntry(int n) {
    // The thousands pick the table and the remainder the entry, both one-based, so 2005 gives
    // tables[1][4].
    int table = n / 1000;
    n %= 1000;
    return tables[table - 1][n - 1];
  }

  public final void loadTables(DataInputStream in) {
    try {
      // A leading int is skipped. Each table's count arrives as an int and is narrowed to a byte.
      in.readInt();
      byte count;
      for(byte i = 0; i < 5; ++i) {
        count = (byte) in.readInt();
        tables[i] = new Item2[count];
        for(byte j = 0; j < count; ++j) {
          tables[i][j] = new Item2(in);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final int getTableSize(int n) {
    return tables[n].length;
  }

  public final void loadEffects(DataInputStream in) {
    try {
      // Read errors are dropped silently; effects then holds nulls after the last record read.
      byte count = in.readByte();
      effects = new RecordEntry[count];
      for(byte i = 0; i < count; ++i) {
        effects[i] = new RecordEntry(in);
      }
    } catch (Exception ignored) {
    }
  }

  public ResourceTable() {
    tables = new Item2[5][];
  }
}
