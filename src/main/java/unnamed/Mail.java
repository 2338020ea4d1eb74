package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One mail: a received mail read from the server (5/4, 5/8) or the mail being composed and
 * written to the server (5/1, 5/12). It can carry money (moneyFlag 1 sent, -1 cash on delivery)
 * and one attachment: a bag item (adjunctType 1) or a pet (adjunctType 2).
 */
public final class Mail {
    public long mailId;
    public long senderId;
    public String sender = "";
    public String receiverId = "";
    public String title = "";
    public String content = "";
    public byte readFlag;
    /** 0 no money, 1 money sent with the mail, -1 the receiver pays moneyAmount. */
    public byte moneyFlag;
    public long moneyAmount;
    /** 0 none, 1 item, 2 pet. */
    public byte adjunctType;
    /** Bag slot (item) or pet bag slot (pet) of the attachment when composing. */
    public byte adjunctPos = -1;
    public Attachment attachment;
    public int questId;

    public Mail() {
    }

    /**
     * Reads long mailId, long senderId, UTF sender, UTF title, UTF content, byte readFlag,
     * byte moneyFlag, long moneyAmount, byte adjunctType, then int itemId (type 1) or a Pet
     * (type 2), then int questId.
     */
    public Mail(DataInputStream dis) throws IOException {
        this.mailId = dis.readLong();
        this.senderId = dis.readLong();
        this.sender = dis.readUTF();
        this.title = dis.readUTF();
        this.content = dis.readUTF().replace('$', '\n');
        this.readFlag = dis.readByte();
        this.moneyFlag = dis.readByte();
        this.moneyAmount = dis.readLong();
        this.adjunctType = dis.readByte();
        if (this.adjunctType == 1) {
            this.attachment = ResourceTable.instance.getEntry(dis.readInt());
        } else if (this.adjunctType == 2) {
            this.attachment = new Pet(dis);
        }
        this.questId = dis.readInt();
    }

    /**
     * A new mail addressed to the sender of the given one (used to reply).
     */
    public static Mail copyOf(Mail mail) {
        Mail copy = new Mail();
        copy.receiverId = String.valueOf(mail.senderId);
        copy.title = mail.title;
        copy.questId = mail.questId;
        return copy;
    }

    public final boolean isRead() {
        return this.readFlag == 1;
    }

    /**
     * Mail from system senders (ids under 1000) cannot be answered or returned.
     */
    public final boolean isReplayable() {
        return this.senderId >= 1000L;
    }

    /**
     * True when the mail carries neither an attachment nor money.
     */
    public final boolean isEmpty() {
        return this.adjunctType == 0 && this.moneyFlag != -1 && this.moneyFlag != 1;
    }

    public final void setReceiverId(String id) {
        this.receiverId = id;
    }

    public final void clearAdjunct() {
        this.adjunctType = 0;
        this.adjunctPos = -1;
        this.attachment = null;
    }

    /**
     * The attachment and money were taken: the item or pet goes into the bags and the money is
     * added or, cash on delivery, paid.
     */
    public final void takeAdjunct() {
        if (this.adjunctType == 1) {
            GameSession.instance.slots.addSlot(this.attachment);
        } else if (this.adjunctType == 2) {
            GameSession.instance.entries.add(this.attachment);
        }
        if (this.moneyFlag == 1) {
            GameSession.instance.money += this.moneyAmount;
        } else if (this.moneyFlag == -1) {
            GameSession.instance.money -= this.moneyAmount;
        }
        this.clearAdjunct();
        this.moneyFlag = 0;
        this.moneyAmount = 0L;
    }

    /**
     * The mail was sent: the attached item or pet leaves the bags, and the money sent and the
     * postage are paid.
     */
    public final void revokeAdjunct() {
        if (this.adjunctType != 0 || this.moneyFlag != 0) {
            GameSession.instance.money -= MailScreen.postage;
        }
        if (this.adjunctType == 1) {
            GameSession.instance.slots.clearSlot(this.adjunctPos);
        } else if (this.adjunctType == 2) {
            GameSession.instance.entries.removePet(((Pet) this.attachment).rank);
        }
        if (this.moneyFlag == 1) {
            GameSession.instance.money -= this.moneyAmount;
        }
        this.clearAdjunct();
    }

    public final void reset() {
        this.receiverId = "";
        this.title = "";
        this.content = "";
        this.moneyFlag = 0;
        this.moneyAmount = 0L;
        this.questId = 0;
        this.clearAdjunct();
    }

    /**
     * Writes UTF receiverId, UTF title, UTF content, byte moneyFlag, long moneyAmount,
     * byte adjunctType, then byte slot + int itemId (type 1) or byte slot + long petId (type 2),
     * then int questId.
     */
    public final void write(PacketWriter writer) {
        writer.writeUTF(this.receiverId);
        writer.writeUTF(this.title);
        writer.writeUTF(this.content == null ? "" : this.content);
        writer.writeByte(this.moneyFlag);
        writer.writeLong(this.moneyAmount);
        writer.writeByte(this.adjunctType);
        if (this.adjunctType == 1) {
            writer.writeByte(this.adjunctPos);
            writer.writeInt((int) this.attachment.getId());
        } else if (this.adjunctType == 2) {
            writer.writeByte(this.adjunctPos);
            writer.writeLong(this.attachment.getId());
        }
        writer.writeInt(this.questId);
    }
}
