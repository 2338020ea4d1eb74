/*
 * Keeps the other players of the current scene in a vector of PetRecord entries and shows them in
 * a two-tab list sorted by id or by value. enter loads a fresh list from the server stream. Every
 * later change goes through refreshList, which sorts the vector and rebuilds the table columns in
 * the same order, and through MapScene calls that keep the scene sprites in step. render runs each
 * frame to handle input and paint. claimNextPlayer and resetMarks use the hidden flag to hand out
 * each record once.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class PlayerList {
  /**
   * Ids passed to enter, reused for the refresh request and for choosing the screen to return to.
   */
  private int stageId;
  private int mapId;
  public boolean needsRefresh;
  private Vector players = new Vector();
  /**
   * Set when enter switches to screen 47 and cleared on leaving or on opening player info, so a
   * second refresh does not switch screens again.
   */
  private boolean closing;
  /**
   * True sorts by ascending id and shows ids in the third column; false sorts by descending value
   * and shows values.
   */
  private boolean sortByTime = true;
  /**
   * Frames since the last refresh request, used to throttle requests.
   */
  private int frameCount;

  private LabelPanel titlePanel;
  private ListTable listView;
  private TabMenu tabMenu;
  public static PlayerList instance;

  private final String[] messages = new String[] { "当前场景没有其他玩家", "本地玩家列表" };

  public static PlayerList getInstance() {
    if (instance == null) {
      instance = new PlayerList();
    }
    return instance;
  }

  public PlayerList() {
    this.buildUi();
  }

  /**
   * Exceptions are printed and swallowed. If the read fails, players keeps whatever loadPlayers
   * had added before the failure, and the table is rebuilt from it.
   */
  public final void enter(final int newMapId, final int newStageId, final DataInputStream playerList) {
    try {
      MainCanvas.clearPendingTitle();
      mapId = newMapId;
      stageId = newStageId;
      loadPlayers(playerList);
      // Without a prior requestRefresh the data is only loaded and the screen stays as it is.
      if (!this.needsRefresh) {
        return;
      }
      this.needsRefresh = false;
      if (!this.closing) {
        this.closing = true;
        GameScreen.setScreen(47);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      this.refreshList();
    }
  }

  private void loadPlayers(final DataInputStream dataInputStream) throws IOException {
    // The old list is dropped before reading, so a failed read leaves only the records read so
    // far.
    this.players = null;
    this.players = new Vector();
    for (int count = dataInputStream.readInt(), i = 0; i < count; ++i) {
      this.players.addElement(new PetRecord(dataInputStream));
    }
    this.refreshList();
    MapScene mapScene;
    if ((mapScene = GameSession.getInstance().scene) != null) {
      mapScene.clearSprites();
      mapScene.refillSpawns();
    }
    // messages[1] when at least one player is listed, messages[0] otherwise.
    this.titlePanel.setCaption(this.messages[this.players.size() > 0 ? 1 : 0]);
  }

  private void buildUi() {
    this.titlePanel = new LabelPanel(0, 0, GameScreen.screenWidth, GameScreen.screenHeight, this.messages[0]);
    // Both tabs hold the same table and buttons. Only the selected tab and the header of column 2
    // change with the sort mode.
    this.listView = new ListTable(10, 43, 156, 140, 5, new String[] { "IMAGEINDEX", "STRING", "STRING" },
        new String[] { " ", GameTexts.chatPlayerListTexts[31], GameTexts.chatPlayerListTexts[30] });
    this.listView.setColumnWeights(new int[] {10, 90, 50});
    this.tabMenu = new TabMenu(5, 20, GameScreen.screenWidth - 10, GameScreen.screenHeight - 40);
    this.tabMenu.addTab(GameTexts.chatPlayerListTexts[30]);
    this.tabMenu.addItem(0, this.listView);
    this.tabMenu.addItem(0, GameTexts.confirmButton);
    this.tabMenu.addItem(0, GameTexts.backButton);
    this.tabMenu.addTab(GameTexts.chatPlayerListTexts[29]);
    this.tabMenu.addItem(1, this.listView);
    this.tabMenu.addItem(1, GameTexts.confirmButton);
    this.tabMenu.addItem(1, GameTexts.backButton);
    this.refreshList();
  }

  public final void render(final Graphics graphics) {
    ++this.frameCount;
    // Events 2 or 8 flip the sort mode, re-sort the list and show the matching tab. They take
    // precedence over every other key in this frame.
    if (!GameScreen.checkEvent(2) && !GameScreen.checkEvent(8)) {
      if (GameScreen.checkEvent(128)) {
        // Requests are limited to one per 100 frames. A request 50 frames after the last only
        // shows a notice, and the counter keeps running.
        if (this.frameCount > 100) {
          this.frameCount = 0;
          NetworkThread.session.begin(0, this.mapId, this.stageId);
          NetworkThread.session.end();
          this.requestRefresh();
        } else {
          MainCanvas.showNotice(GameTexts.chatPlayerListTexts[33]);
        }
      } else if (!GameScreen.checkEvent(4096) && !MainCanvas.consumeBack()) {
        // The target screen depends on the map: map 9 goes to screen 60 for stage 20 and 44 for
        // stage 19. Any other map or stage changes no screen but still clears closing and the
        // flags.
        if (GameScreen.checkEvent(2048) || GameScreen.checkEvent(1)) {
          switch (this.mapId) {
            case 12: {
              GameScreen.setScreen(41);
              break;
            }
            case 9: {
              if (this.stageId == 20) {
                GameScreen.setScreen(60);
                break;
              }
              if (this.stageId == 19) {
                GameScreen.setScreen(44);
                break;
              }
              break;
            }
            case 7: {
              GameScreen.setScreen(24);
              break;
            }
            case 15: {
              GameScreen.setScreen(18);
              break;
            }
            case 10: {
              GameScreen.setScreen(46);
              break;
            }
          }
          this.closing = false;
          GameScreen.clearFlags();
        }
      } else if (this.players.size() > 0) {
        // Relies on refreshList filling rows in vector order, so selectedRow indexes players
        // directly. With no player listed there is no row to open.
        MainCanvas.instance.hud.showPlayerInfo(((PetRecord) this.players.elementAt(this.listView.selectedRow)).id);
        this.closing = false;
      }
    } else {
      this.sortByTime = !this.sortByTime;
      this.listView.setHeaderAt(2, GameTexts.chatPlayerListTexts[this.sortByTime ? 30 : 29]);
      sortPlayers(this.players, this.sortByTime ? (byte) 1 : 2);
      this.tabMenu.selectTab(this.sortByTime ? 0 : 1);
      this.refreshList();
    }
    // With two or more rows the selection wraps: event 8192 on the first row jumps to the last,
    // and 16384 on the last row jumps to the first. Other keys go to the table.
    if (this.listView.getRowCount() > 1) {
      if (this.listView.selectedRow == 0 && GameScreen.checkEvent(8192)) {
        this.listView.setSelectedRow(this.listView.getRowCount() - 1);
      } else if (this.listView.selectedRow == this.listView.getRowCount() - 1 && GameScreen.checkEvent(16384)) {
        this.listView.setSelectedRow(0);
      } else {
        this.listView.handleKeys();
      }
    }
    this.titlePanel.paint(graphics);
    this.tabMenu.paint(graphics);
    graphics.setColor(16777215);
    // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the footer is centred on x 88.
    graphics.drawString(GameTexts.chatPlayerListTexts[32], 88, 192, 17);
  }

  private static Vector sortPlayers(final Vector vector, final byte mode) {
    final int size = vector.size();
    // An in-place exchange sort: mode 1 orders by ascending id, mode 2 by descending value, and
    // any other mode leaves the order as it is. The returned vector is the same object.
    if (mode == 1) {
      for (int i = 0; i < size; ++i) {
        for (int j = i + 1; j < size; ++j) {
          if (((PetRecord) vector.elementAt(i)).id > ((PetRecord) vector.elementAt(j)).id) {
            final Object first = vector.elementAt(i);
            final Object second = vector.elementAt(j);
            // The higher index j is removed first so that i still points at the same slot; the two
            // inserts then swap the pair. Example: [A, B, C] with i 0 and j 2 becomes [A, B], then
            // [B], then [C, B], then [C, B, A].
            vector.removeElementAt(j);
            vector.removeElementAt(i);
            vector.insertElementAt(second, i);
            vector.insertElementAt(first, j);
          }
        }
      }
      return vector;
    }
    if (mode == 2) {
      for (int k = 0; k < size; ++k) {
        for (int l = k + 1; l < size; ++l) {
          if (((PetRecord) vector.elementAt(k)).value < ((PetRecord) vector.elementAt(l)).value) {
            final Object first = vector.elementAt(k);
            final Object second = vector.elementAt(l);
            vector.removeElementAt(l);
            vector.removeElementAt(k);
            vector.insertElementAt(second, k);
            vector.insertElementAt(first, l);
          }
        }
      }
      return vector;
    }
    return vector;
  }

  private void refreshList() {
    // Sorting first keeps the table rows in vector order, which render and the other lookups rely
    // on.
    sortPlayers(this.players, this.sortByTime ? (byte) 1 : 2);
    final int size;
    final int[] values = new int[size = this.players.size()];
    final long[] ids = new long[size];
    final String[] names = new String[size];
    final String[] icons = new String[size];
    for (int i = 0; i < size; ++i) {
      final PetRecord petRecord = (PetRecord) this.players.elementAt(i);
      values[i] = petRecord.value;
      ids[i] = petRecord.id;
      names[i] = petRecord.name;
      // Grade 'm' picks image "41"; any other grade picks "44".
      icons[i] = ((petRecord.grade == 'm') ? "41" : "44");
    }
    // Column 2 shows ids in id order and values in value order.
    if (this.sortByTime) {
      this.listView.setRowLongs(2, ids);
    } else {
      this.listView.setRowInts(2, values);
    }
    this.listView.setRowStrings(1, names);
    this.listView.setRowData(0, icons, "IMAGEINDEX");
    this.updateMarks();
  }

  public final void updateMarks() {
    this.markedCount = 0;
    final int size = this.players.size();
    final int[] rowColors = new int[size];
    // The request check comes first, so a record with a pending request is neither counted nor
    // marked active even if it is also a friend. Request rows get 0xFF0000, friend rows 0x00FF00,
    // and others 0.
    for (int i = 0; i < size; ++i) {
      final PetRecord petRecord = (PetRecord) this.players.elementAt(i);
      if (FriendScreen.isRequested(petRecord.id)) {
        rowColors[i] = 16711680;
      } else if (FriendScreen.isFriend(petRecord.id)) {
        ++this.markedCount;
        petRecord.active = true;
        rowColors[i] = 65280;
      } else {
        rowColors[i] = 0;
      }
    }
    this.listView.rowColors = rowColors;
  }

  /**
   * Returns the first record not yet hidden and marks it hidden. Once every record is claimed, or
   * the list is empty, null comes back; resetMarks makes all records available again.
   */
  public final PetRecord claimNextPlayer() {
    for (int i = 0; i < this.players.size(); ++i) {
      final PetRecord petRecord = (PetRecord) this.players.elementAt(i);
      if (!petRecord.hidden) {
        petRecord.hidden = true;
        return petRecord;
      }
    }
    return null;
  }

  public final void clearPlayers() {
    this.players = null;
    this.players = new Vector();
  }

  public final void resetMarks() {
    for (int i = 0; i < this.players.size(); ++i) {
      ((PetRecord) this.players.elementAt(i)).hidden = false;
    }
  }

  public final void releasePlayer(final long id) {
    for (int i = 0; i < this.players.size(); ++i) {
      final PetRecord petRecord;
      if ((petRecord = (PetRecord) this.players.elementAt(i)).id == id) {
        petRecord.active = true;
        petRecord.hidden = false;
        // The record is removed and re-added through insertPlayer. With at most 49 left after the
        // removal it always fits under the cap of 50, and refreshList then sorts it back into
        // place.
        this.players.removeElementAt(i);
        this.insertPlayer(petRecord);
        break;
      }
    }
  }

  public final void addPlayer(final PetRecord petRecord) {
    // At most 50 records are kept. The table refresh and the scene spawn run even when the record
    // is not added.
    if (this.players.size() < 50) {
      this.players.addElement(petRecord);
    }
    this.refreshList();
    final MapScene mapScene;
    if ((mapScene = GameSession.getInstance().scene) != null) {
      mapScene.spawnOne();
    }
  }

  private void insertPlayer(final PetRecord petRecord) {
    if (this.players.size() < 50) {
      this.players.addElement(petRecord);
    }
    this.refreshList();
    final MapScene mapScene;
    if ((mapScene = GameSession.getInstance().scene) != null) {
      mapScene.updateSpriteColor(petRecord);
    }
  }

  public final void deletePlayer(final long id) {
    PetRecord petRecord = null;
    for (int i = 0; i < this.players.size(); ++i) {
      // Only the first record with a matching id is removed.
      if ((petRecord = (PetRecord) this.players.elementAt(i)).id == id) {
        this.players.removeElementAt(i);
        break;
      }
    }
    this.refreshList();
    MapScene mapScene;
    if (petRecord != null && (mapScene = GameSession.getInstance().scene) != null) {
      mapScene.removeSpriteById(id);
    }
  }

  public final void unmarkPlayer(final long id) {
    PetRecord petRecord = null;
    for (int i = 0; i < this.players.size(); ++i) {
      // Only an active record with a matching id is cleared; inactive ones are skipped.
      if ((petRecord = (PetRecord) this.players.elementAt(i)).active && petRecord.id == id) {
        petRecord.active = false;
        petRecord.hidden = false;
        break;
      }
    }
    this.refreshList();
    MapScene mapScene;
    if (petRecord != null && (mapScene = GameSession.getInstance().scene) != null) {
      mapScene.updateSpriteColor(petRecord);
    }
  }

  public final void removePlayerOnce(final long id) {
    for (int i = 0; i < this.players.size(); ++i) {
      // The record stays in the vector. When the id is found, the table is rebuilt and only the
      // scene sprite is removed.
      if (((PetRecord) this.players.elementAt(i)).id == id) {
        this.refreshList();
        MapScene mapScene;
        if ((mapScene = GameSession.getInstance().scene) != null) {
          mapScene.removeSpriteById(id);
        }
        break;
      }
    }
  }

  public static void receivePlayerUpdate(final DataInputStream dataInputStream) {
    try {
      // Reads a player id, then a title; a read error is dropped without a message.
      final long playerId = dataInputStream.readLong();
      final String title = dataInputStream.readUTF();
      final MapScene mapScene;
      if ((mapScene = GameSession.getInstance().scene) != null) {
        mapScene.setSpriteTitle(playerId, title);
      }
    } catch (IOException ex) {
    }
  }

  public final void requestRefresh() {
    // enter checks this flag on the next list that arrives.
    this.needsRefresh = true;
    GameScreen.setScreen(47);
    MainCanvas.showTimedNotice("更新在线玩家列表");
  }

  /**
   * Number of friend rows found by the last updateMarks; reset at the start of each call.
   */
  private byte markedCount;
}
