package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import vellavik.GameMidlet;

/**
 * Recharge: buying game money, billed outside the game. The server sends the offer (9/50 kind 0)
 * and opens the recharge form (9/58); confirming it sends 0/9/50, and the server answers with
 * the payment result (9/50 kind 1).
 */
public final class Charge implements CommandListener {
    public static String offer;

    /**
     * byte kind; kind 0: UTF offer text; otherwise: bool paid, UTF text, and when paid long money.
     */
    public static void handlePacket(DataInputStream dis) throws IOException {
        if (dis.readByte() == 0) {
            offer = dis.readUTF();
            return;
        }
        MainCanvas.clearPendingTitle();
        boolean paid = dis.readBoolean();
        String text = dis.readUTF();
        if (paid) {
            GameSession.instance.money = dis.readLong();
        }
        MainCanvas.showNotice(text);
    }

    public static void openForm() {
        Form form = new Form("充值");
        form.append(offer == null ? "" : offer);
        form.addCommand(new Command(GameTexts.getMenuText(38), Command.OK, 1));
        form.addCommand(new Command(GameTexts.getMenuText(39), Command.BACK, 1));
        form.setCommandListener(new Charge());
        GameMidlet.instance.display.setCurrent(form);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command.getCommandType() == Command.OK) {
            NetworkThread.session.begin(0, 9, 50);
            NetworkThread.session.end();
            MainCanvas.showBusy();
        }
        GameMidlet.instance.display.setCurrent(GameMidlet.instance.canvas);
    }
}
