/*
 * Runs the pet PK challenge handshake as a singleton dialog controller. pendingState selects the
 * UI: -1 idle, 0 a wait dialog the player can abort, 3 an accept/decline choice. States 1 and 2
 * show a notice and drop back to -1 at once. Server messages arrive through loadState,
 * handleChallenge, onChallengeReply and onResumeState, which read a stream, set caption and
 * subtitle, then change state. update polls input in states 0 and 3 and sends requests 9/14, 15,
 * 16 and 27 through NetworkThread.session.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class PetPkController extends MapScene {

	/**
	 * Set when the wait dialog opens; onResumeState starts the battle only while it is true.
	 */
	private boolean promptShown = false;
	/**
	 * Id of the player who challenged us, or -1 when there is none; challengeId holds the player
	 * we challenged.
	 */
	private long rivalId = -1L;
	private long challengeId;
	private String rivalName;
	public static PetPkController instance;

	private PetPkController() {
		// Routed through setPendingState so that GameSession's suspended flag starts cleared.
		this.setPendingState((byte) -1);
	}

	public static PetPkController initCaches() {
		if (instance == null) {
			instance = new PetPkController();
		}
		return instance;
	}

	/**
	 * suspended is set first and cleared only for -1. Cases 1 and 2 call back with -1 before
	 * showing their notice, so they end idle and unsuspended.
	 */
	public final void setPendingState(byte state) {
		this.pendingState = state;
		GameSession.getInstance().suspended = true;
		switch (pendingState) {
		case -1:
			GameSession.getInstance().suspended = false;
			break;
		case 0:
			this.panel = this.createCancelChoiceDialog("提示信息", this.subtitle, GameTexts.getMenuText(38), false,
					"中止", true);
			this.promptShown = true;
			break;
		case 1:
			this.setPendingState((byte) -1);
			MainCanvas.showNotice(GameTexts.getRoomText(GameTexts.kindThirteen));
			break;
		case 2:
			this.setPendingState((byte) -1);
			MainCanvas.showNotice(this.subtitle);
			break;
		case 3:
			this.panel = this.createChoiceDialog(this.caption, this.subtitle);
		}

	}

	/**
	 * In state 0, event 2048 aborts: cancelPk sends rivalId before resetting it, then the flags
	 * are cleared. State 3 polls the choice every frame.
	 */
	public final void update() {
		switch (this.pendingState) {
		case -1:
			return;
		case 0:
			if (GameScreen.isEventSet(2048)) {
				this.cancelPk();
				this.setPendingState((byte) -1);
				GameScreen.clearFlags();
				this.promptShown = false;
			}
			break;
		case 1:
			return;
		case 2:
			return;
		case 3:
			this.resolveOutcome();
			break;
		}

	}

	public final void paint(Graphics g) {
		switch (this.pendingState) {
		case -1:
			return;
		case 0:
		// States 0 and 3 fall through to break after drawing; states 1 and 2 draw nothing here
		// because their notice is shown by MainCanvas.
		case 3:
			this.drawPanel(g);
		case 2:
		case 1:
			break;
		}

	}

	public final void startChallenge(long rivalId) {
		// A null currentDialog(true) blocks the challenge with the notice that no main pet is
		// carried.
		if (MapScene.currentDialog(true) == null) {
			MainCanvas.showNotice("您未携带主宠，无法和别人PK！");
		} else {
			this.caption = GameTexts.getPkCenterText(45);
			this.subtitle = GameTexts.getPkCenterText(46);
			this.setPendingState((byte) 0);
			this.challengeId = rivalId;
			this.sendChallenge();
		}
	}

	public final boolean isActive() {
		return this.pendingState != -1;
	}

	private void resolveOutcome() {
		int choice;
		// Choice 0 accepts by sending 9/15 with rivalId, choice 1 declines with outcome 0. Both
		// sends read rivalId before it is reset below.
		if ((choice = this.selectPanelOption(true)) == 0) {
			this.caption = GameTexts.getPkCenterText(45);
			this.subtitle = GameTexts.getPkCenterText(47);
			this.setPendingState((byte) 0);
			this.sendResult();
		} else if (choice == 1) {
			this.setPendingState((byte) -1);
			sendPkOutcome((byte) 0, this.rivalId);
		} else {
			// no option chosen yet, keep the pending challenger
			return;
		}

		this.rivalId = -1L;
	}

	private void sendChallenge() {
		NetworkThread.session.begin(0, 9, 14);
		NetworkThread.session.writeLong(this.challengeId);
		NetworkThread.session.end();
	}

	private void sendResult() {
		NetworkThread.session.begin(0, 9, 15);
		NetworkThread.session.writeLong(this.rivalId);
		NetworkThread.session.end();
	}

	/**
	 * handleChallenge sends reply 0 when settings[4] is nonzero, 2 when matchesState fails, and 1
	 * when canContinue holds. Only reply 2 adds cityIndex and stage.
	 */
	private static void sendPkOutcome(byte reply, long requesterId) {
		NetworkThread.session.begin(0, 9, 16);
		NetworkThread.session.writeLong(requesterId);
		NetworkThread.session.writeByte(reply);
		if (reply == 2) {
			NetworkThread.session
					.writeInt(CityScreen.cityIndex);
			NetworkThread.session.writeInt(GameSession
					.getInstance().stage);
		}

		NetworkThread.session.end();
	}

	private void cancelPk() {
		NetworkThread.session.begin(0, 9, 27);
		NetworkThread.session.writeLong(this.rivalId);
		NetworkThread.session.end();
		this.rivalId = -1L;
	}

	public final void loadState(DataInputStream stream) throws Exception {
		if (stream != null) {
			byte result;
			// Result 2 carries the rival's id and keeps the wait dialog open with text 97. Other
			// codes pick notice text 92 to 99; code 5 reads its text from the stream, and unknown
			// codes keep the previous subtitle.
			if ((result = stream.readByte()) == 2) {
				this.rivalId = stream.readLong();
				this.caption = GameTexts.getPkCenterText(45);
				this.subtitle = GameTexts.getPkCenterText(97);
				this.setPendingState((byte) 0);
			} else {
				switch (result) {
				case 0:
					this.subtitle = GameTexts
							.getPkCenterText(92);
					break;
				case 1:
					this.subtitle = GameTexts
							.getPkCenterText(93);
					break;
				case 2:
				default:
					break;
				case 3:
					this.subtitle = GameTexts
							.getPkCenterText(94);
					break;
				case 4:
					this.subtitle = GameTexts
							.getPkCenterText(95);
					break;
				case 5:
					this.subtitle = stream.readUTF();
					break;
				case 6:
					this.subtitle = GameTexts.getPkCenterText(98);
					this.rivalId = -1L;
					break;
				case 7:
					this.subtitle = GameTexts
							.getPkCenterText(99);
				}

				// Codes 0 and 5 also remove the challenged player from PlayerList.
				if (result == 0 || result == 5) {
					PlayerList.instance
							.removePlayerOnce(this.challengeId);
				}

				this.caption = GameTexts
						.getPkCenterText(60);
				this.setPendingState((byte) 2);
			}
		}
	}

	public final void handleChallenge(DataInputStream stream) throws Exception {
		if (stream != null) {
			// Fields are read in order: id, name, two state bytes, pet level. With level 30, the
			// subtitle ends with "对方主宠是30级！".
			long requesterId = stream.readLong();
			this.rivalName = stream.readUTF();
			byte stateGroup = stream.readByte();
			byte stateCode = stream.readByte();
			int petLevel = stream.readInt();
			if (Constants.settings[4] != 0) {
				sendPkOutcome((byte) 0, requesterId);
			} else if (!GameSession.getInstance()
					.matchesState(stateGroup, stateCode)) {
				sendPkOutcome((byte) 2, requesterId);
			} else if (GameSession.getInstance().canContinue()) {
				sendPkOutcome((byte) 1, requesterId);
			} else {
				this.caption = GameTexts.getPkCenterText(40);
				this.subtitle = GameTexts.getPkCenterText(41)
						+ this.rivalName
						+ GameTexts
								.getPkCenterText(42)
						+ "对方主宠是"
						+ petLevel + "级！";
				this.rivalId = requesterId;
				this.setPendingState((byte) 3);
			}
		}
	}

	public final void onChallengeReply(DataInputStream stream) throws Exception {
		if (stream != null) {
			// The boolean is read only to consume it; the notice is always text 100.
			stream.readBoolean();
			this.caption = GameTexts.getPkCenterText(60);
			this.subtitle = GameTexts
					.getPkCenterText(100);
			this.setPendingState((byte) 2);
		}
	}

	public final void onResumeState(DataInputStream stream) throws Exception {
		if (stream != null) {
			// The rest of the stream is handed to the battle scene in mode 5 only while the wait
			// dialog was shown; otherwise it is left unread.
			if (this.promptShown) {
				this.rivalId = -1L;
				GameSession.getInstance().releaseMode();
				MainCanvas.clearPendingTitle();
				this.setPendingState((byte) -1);
				MainCanvas.instance.battleScene.initCaches();
				MainCanvas.instance.battleScene.setMode((byte) 5);
				MainCanvas.instance.battleScene.onLoad(stream);
				GameScreen.setScreen(61);
			}

		}
	}
}
