/*
 * Holds one pet's stats and skill slots as read from a binary stream, and animates it on the map.
 * startMotion picks a frame sequence for the pet's type. tick runs one frame: completion checks in
 * updateMotionState, then nextFrame, then the effect sprite and shake. Motions 1 and 2 fall back
 * to motion 0 once their loop or walk limit is reached. The expected order is setPendingMotion and
 * setAction, then advance to start both animations, then tick each frame until isReady. The paused
 * flag marks the body as busy: applyPendingMotion sets it and a finished motion clears it.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A pet sprite whose state is read from the server. A second animation, effectSprite, is painted on top
 * and must finish before isReady reports true.
 */
public final class Pet extends MapActor implements Attachment {
  public long id;
  public short code;
  public String name;
  public byte level;
  public byte facing;
  public byte stance;
  public byte mood = 0; // 心情
  public byte speed;
  public byte skin;
  // 经验
  public int exp;
  // 饱食度
  public int hunger;
  public int thirst;
  // 快乐度
  public int happiness;
  // 健康度
  public int health;
  public int energy;
  public byte strength;
  public byte agility;
  public byte wisdom;
  public byte luck;
  // 宠物技能数据索引
  public int[] skillSlots;
  // 宠物评级
  public byte rank;
  public int hp;
  public int mp;
  public int attack;
  public int defense;
  public int agilityBonus;
  public int maxHp;
  public int maxMp;
  public byte slotCount;
  // 表示 skillSlots 数组里面有多少个技能数据。
  public byte usedSlots;
  /** 宠物等阶。 */
  public byte tier;
  /** 宠物颜色。 */
  public byte color;
  public long timestamp;
  public boolean hidden;
  /**
   * category and index are split from the code in setType: category selects the loaded resources,
   * and index selects the pet's group of motions.
   */
  public byte category;
  private byte index;
  /**
   * True while the body animation is busy; isIdle and isReady report its inverse.
   */
  private boolean paused;
  private byte pendingMotion;
  private byte shakeStep;
  private boolean shaking;
  public int walkCount;
  /**
   * Extra passes allowed for motion 2, set from the effect sequence length in setAction.
   */
  public int walkLimit;
  public int loopCount;
  /**
   * Extra passes allowed for motion 1 beyond the first.
   */
  public int loopLimit;
  public int reservedA;
  public int reservedB;
  public EffectPlayer effectSprite;

  public Pet() {
    this.code = 1001;
    this.name = "";
    this.mood = 0;
    this.speed = 1;
    this.skillSlots = new int[10];
    this.shadowWidth = 24;
    this.shadowHeight = 10;
    this.hasShadow = true;
    this.loopLimit = 3;
    this.effectSprite = new EffectPlayer();
  }

  /**
   * Same defaults as the no-argument constructor, so any field that load does not reach after a
   * read error keeps its default.
   */
  public Pet(DataInputStream in) {
    this.code = 1001;
    this.name = "";
    this.mood = 0;
    this.speed = 1;
    this.skillSlots = new int[10];
    this.shadowWidth = 24;
    this.shadowHeight = 10;
    this.hasShadow = true;
    this.loopLimit = 3;
    this.effectSprite = new EffectPlayer();
    this.load(in);
  }

  public final void load(DataInputStream in) {
    try {
      this.id = in.readLong();
      this.name = in.readUTF();
      this.speed = in.readByte();
      this.level = in.readByte();
      this.facing = in.readByte();
      this.stance = in.readByte();
      this.mood = in.readByte();
      this.rank = in.readByte();
      this.code = in.readShort();
      // Fields are read in the stream's fixed order. The reads whose results are dropped still
      // consume bytes, so moving or removing any read shifts every later field.
      in.readLong();
      this.color = in.readByte();
      this.agilityBonus = in.readInt();
      this.maxHp = in.readInt();
      this.maxMp = in.readInt();
      this.attack = in.readInt();
      in.readInt();
      this.defense = in.readInt();
      in.readInt();
      this.hunger = in.readInt();
      this.thirst = in.readInt();
      this.happiness = in.readInt();
      this.health = in.readInt();
      this.energy = in.readInt();
      this.luck = in.readByte();
      this.wisdom = in.readByte();
      this.strength = in.readByte();
      this.agility = in.readByte();
      in.readLong();
      this.tier = in.readByte();
      this.skin = in.readByte();
      this.exp = in.readInt();
      this.slotCount = in.readByte();
      this.usedSlots = in.readByte();
      // A zero or negative slotCount gives an empty array.
      this.skillSlots = new int[this.slotCount > 0 ? this.slotCount : 0];

      for(int i = 0; i < this.skillSlots.length; ++i) {
        this.skillSlots[i] = -1;
      }

      for(int i = 0; i < this.usedSlots; ++i) {
        // Slot entries arrive one-based and are stored zero-based, so a wire 0 becomes -1 (empty)
        // and a wire 5 becomes 4. Entries past the array are still read, which keeps the stream
        // aligned for timestamp.
        int skill = in.readInt() - 1;
        if (i < this.skillSlots.length) {
          this.skillSlots[i] = skill;
        }
      }

      this.timestamp = in.readLong();
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  public final void setText(String name) {
    this.name = name;
  }

  public final long getId() {
    return this.id;
  }

  public final boolean isSlotsFull() {
    // Exact equality only; a usedSlots above slotCount reports not full.
    if (this.usedSlots == this.slotCount) {
      return true;
    } else {
      return false;
    }
  }

  public final boolean hasSkill(int skillId) {
    // Only the last three digits are compared against the one-based slot value, so 3007 matches a
    // slot holding 6. A remainder of 0 matches any empty slot, because -1 + 1 is 0.
    int id = skillId % 1000;
    for(int i = 0; i < this.skillSlots.length; ++i) {
      if (this.skillSlots[i] + 1 == id) {
        return true;
      }
    }
    return false;
  }

  public final void loadSlots(DataInputStream in) {
    try {
      this.skillSlots = null;
      this.usedSlots = in.readByte();
      // Uses slotCount from the last load, since this stream carries only the used count and the
      // entries.
      this.skillSlots = new int[this.slotCount > 0 ? this.slotCount : 0];

      for(int i = 0; i < this.skillSlots.length; ++i) {
        this.skillSlots[i] = -1;
      }

      for(int i = 0; i < this.usedSlots; ++i) {
        int skill = in.readInt() - 1;
        if (i < this.skillSlots.length) {
          this.skillSlots[i] = skill;
        }
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final RecordEntry getEffect(byte slot) {
    RecordEntry result = null;
    // Out-of-range slots return null before the table is touched; an empty slot's -1 also ends in
    // null.
    if (slot < 0 || slot >= this.usedSlots || this.skillSlots == null || slot >= this.skillSlots.length) {
      return null;
    }
    RecordEntry[] effects = ResourceTable.getInstance().effects;
    int effectIndex = this.skillSlots[slot];
    if (effects != null && effectIndex >= 0 && effectIndex < effects.length) {
      result = effects[effectIndex];
    }
    return result;
  }

  public final int getImageId() {
    // Example: level 5 gives 20005.
    return 20000 + this.level;
  }

  public final int getSpriteId(boolean useLowId) {
    // Example: code 1001 gives 31001 with useLowId and 41001 without.
    return useLowId ? 30000 + this.code : 40000 + this.code;
  }

  public final void setType(short layer) {
    // Example: code 2003 gives category 1 and index 2; code 1001 gives 0 and 0.
    this.category = (byte)(this.code / 1000 - 1);
    this.index = (byte)(this.code % 1000 - 1);
    this.loadResources(this.category);
    this.layer = layer;
  }

  /**
   * 開始宠物 motion 指令。
   *
   * @param motion 动作编号。
   * @param direction 方向。
   */
  public final void startMotion(byte motion, byte direction) {
    // Each pet type has three motions, so motion m of index i is i * 3 + m. actionState holds the
    // current motion for updateMotionState and nextFrame.
    this.actionState = motion;
    this.setDirection(direction);
    this.setMotion((short)(this.index * 3 + motion));
    // Counters restart so that the loop and walk limits count passes of the new motion only.
    this.loopCount = 0;
    this.walkCount = 0;
  }

  public final void tick() {
    // State checks run before the frame advances, so isMotionDone sees the cursor left by the
    // previous tick.
    this.updateMotionState();
    this.shakeEffect();
  }

  public final void paint(Graphics g) {
    super.paint(g);
    effectSprite.paint(g);
  }

  public final void setPosition(int x, int y) {
    this.posX = x;
    this.posY = y;
    // Keeps the effect sprite over the pet. shakeEffect moves posX directly and leaves the effect
    // sprite where it was.
    this.effectSprite.setPosition(this.posX, this.posY);
  }

  public final void advance() {
    // Starts the queued motion, which marks the body busy, then restarts the effect animation.
    this.applyPendingMotion();
    this.tickStatus();
  }

  public final boolean isReady() {
    boolean ready = true;
    if (!this.isIdle()) {
      ready = false;
    }

    if (!this.effectSprite.isIdle()) {
      ready = false;
    }

    return ready;
  }

  public final void setPendingMotion(byte motion) {
    this.pendingMotion = motion;
    // Clears the busy flag until advance applies the motion.
    this.paused = false;
  }

  private void applyPendingMotion() {
    this.startMotion(this.pendingMotion, this.direction);
    this.paused = true;
  }

  private boolean isIdle() {
    return !this.paused;
  }

  private void updateMotionState() {
    switch(this.actionState) {
      case 0:
        if (this.isMotionDone()) {
          this.paused = false;
        }
        break;
      case 1:
        // A loop count of 1 with cursor 1 means the first frame of the second pass has just been
        // shown, so the sound plays once per run of motion 1.
        if (this.loopCount == 1 && this.frameCursor == 1) {
          Util.log("play sound");
          Util.stopSound();
          SoundManager.getInstance().play((byte)0, 1);
        }

        if (this.isMotionDone()) {
          this.paused = false;
          // Motions 1 and 2 return to motion 0 once done. Motion 0 only clears the busy flag and
          // keeps cycling.
          this.startMotion((byte)0, this.direction);
        }
        break;
      case 2:
        if (this.isMotionDone()) {
          this.paused = false;
          this.startMotion((byte)0, this.direction);
        }
    }

    this.nextFrame();
  }

  public final void nextFrame() {
    if (this.motionFrames == null) {
      Util.log("Error: Pet.nextFrame(): m_motion[] is null!");
    } else {
      // A cursor past the end wraps to the first frame and counts one completed pass for motion 1
      // or 2. The count resets to 0 ten short of Integer.MAX_VALUE, so it never overflows.
      if (this.frameCursor >= this.motionFrames.length) {
        this.frameCursor = 0;
        if (this.actionState == 1) {
          ++this.loopCount;
          if (this.loopCount > 2147483637) {
            this.loopCount = 0;
          }
        } else if (this.actionState == 2) {
          ++this.walkCount;
          if (this.walkCount > 2147483637) {
            this.walkCount = 0;
          }
        }
      }

      // After this the cursor points at the frame following the one just shown.
      this.setFrame(this.motionFrames[this.frameCursor]);
      ++this.frameCursor;
    }
  }

  private boolean isMotionDone() {
    boolean done;
    // Done when the last frame has been shown and, for motion 1 or 2, the pass count has reached
    // its limit; other motions are done after one pass. Example with loopLimit 3: the ends of
    // passes one to three see loopCount 0, 1 and 2, so motion 1 finishes at the end of the fourth
    // pass.
    if ((done = this.frameCursor == this.motionFrames.length) && (this.actionState == 1 ? this.loopCount < this.loopLimit : this.actionState == 2 && this.walkCount < this.walkLimit)) {
      done = false;
    }

    return done;
  }

  public final void releaseResources() {
    super.releaseResources();
    this.effectSprite.releaseResources();
  }

  public final void setAction(byte action) {
    this.effectSprite.setPendingSequence(action);
    // Sequences 44 and 45 are always drawn unflipped; the others are flipped when the pet faces
    // direction 1.
    byte spriteDirection = action != 44 && action != 45 ? this.direction : 0;
    this.effectSprite.flipped = spriteDirection == 1;
    // Example: a 15-frame sequence gives (15 - 5) / 2 = 5. An 8-frame sequence gives 1, which is
    // raised to the minimum of 2.
    this.walkLimit = (this.effectSprite.getSequenceLength(action) - 5) / 2;
    if (this.walkLimit < 2) {
      this.walkLimit = 2;
    }
  }

  private void tickStatus() {
    this.effectSprite.resume();
    // Sequence 44 arms the shake from its first step.
    if (this.effectSprite.currentSequence == 44) {
      this.shaking = true;
      this.shakeStep = 0;
    }
  }

  private void shakeEffect() {
    this.effectSprite.advance();
    if (this.effectSprite.currentSequence == 44 && this.shaking) {
      // With direction 1, step 0 moves posX left by 6, otherwise right by 6. Step 1 undoes it, so
      // posX ends where it began, and step 2 stops the shake.
      int offset = this.direction == 1 ? 6 : -6;
      switch(this.shakeStep) {
        case 0:
          this.posX -= offset;
          break;
        case 1:
          this.posX += offset;
          break;
        case 2:
          this.shaking = false;
      }

      ++this.shakeStep;
    }
  }

  /**
   * 重设宠物形象。
   *
   * @param code 宠物形象代码。
   */
  public final void setTypeAndReset(short code) {
    // Same code split as setType but leaves layer unchanged; the pet then restarts motion 0 facing
    // direction 1.
    this.category = (byte)(code / 1000 - 1);
    this.index = (byte)(code % 1000 - 1);
    this.loadResources(this.category);
    this.startMotion((byte)0, (byte)1);
  }

  public final boolean isCompatible(byte direction) {
    // True only for the pairs 0 with 1 and 2 with 3, in either order. Facing 2 with direction 3
    // passes; facing 2 with direction 2 does not.
    if ((this.facing != 0 || direction != 1) && (this.facing != 1 || direction != 0) && (this.facing != 2 || direction != 3) && (this.facing != 3 || direction != 2)) {
      return false;
    } else {
      return true;
    }
  }
}
