/*
 * A single background worker sends queued packets as HTTP POST requests and feeds each response
 * body to PacketReceiver. Requests go either straight to serverHostCopy or to a fixed literal
 * address that carries the real host in an X-Online-Host header. getInstance builds the instance
 * with its static PacketWriter and PacketReceiver, start launches the thread, and stopWorker
 * clears thread so run leaves its loop and nulls those statics. The URL and body are kept between
 * passes so that, while retry is set, a failed request is resent unchanged; onFailure counts the
 * failed attempts. handlePacket decodes one received packet by state and logicCmd and passes its
 * payload stream to the matching screen or controller.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import vellavik.GameMidlet;

public final class NetworkThread implements Runnable
{
	public static String serverHost = null;
	/**
	 * Once run clears this because GameMidlet.netEnabled is false, requests go directly to
	 * serverHostCopy.
	 */
	static public boolean useProxy = true;
    static public String userAgent = "n7610";
    /**
     * Idle time in milliseconds after the last response before run calls sendEmpty.
     */
    static public int httpTimeout = 15000;
    /**
     * Zero means nothing has been received since run started, which turns off the idle sendEmpty.
     */
    public long lastRecvTime = 0L;
    /**
     * Copied from serverHost once when the class loads; later changes to serverHost do not reach
     * it.
     */
    public static String serverHostCopy = serverHost;
    public static PacketReceiver receiver = null;
    public static PacketWriter session = null;
    public HttpConnection conn = null;
    public InputStream responseStream = null;
    public OutputStream requestStream = null;
    public boolean retry = false;
    public int retryCount = 0;
    public static NetworkThread instance = null;
    /**
     * Read from the Uid header of the first response and sent on later requests; setOnline clears
     * it so the next response supplies a new one.
     */
    public String uid = null;
    public Thread thread = null;
    /**
     * Time of the last step the current pass completed; run refreshes it as a request makes
     * progress.
     */
    public long lastProgressTime = 0L;
    /**
     * Counts only the URL length of each request, not its body.
     */
    public static long totalReqSize = 0L;
    public static long totalRespSize = 0L;
    /**
     * Raised once per new request and sent as the ct field; a retry resends the old body with the
     * old value.
     */
    public int reqIdx = 0;
    public String requestUrl = null;
    public byte[] requestBody = null;
    public boolean isOnLine = false;
    public static int passCount = 0;
    /** Prefix of the RMS record name that caches the data table (followed by the version). */
    public static String recordPrefix = "tbl";

    private NetworkThread()
    {
        // Both are static, so each new instance replaces the writer and receiver used by every
        // caller.
        session = new PacketWriter(this);
        receiver = new PacketReceiver(this);
    }

    public final void start()
    {
        // A second call while the thread is set starts nothing.
        if (this.thread == null)
        {
            this.thread = new Thread(this);
            this.thread.start();
        }
    }

    public final void setOnline(boolean isOnline)
    {
        this.isOnLine = isOnline;
        this.uid = null;
    }

    /**
     * Cooperative stop: run exits when it next checks thread, which may be after the current
     * request finishes.
     */
    public final void stopWorker()
    {
        this.thread = null;
    }

    public final void run()
    {
        long passStart = 0L;
        this.lastProgressTime = 0L;
        this.lastRecvTime = 0;
        passCount = 0;

        // The loop runs only while the running thread is still the one stored in thread;
        // stopWorker breaks it by nulling that field.
        for (Thread current = Thread.currentThread(); current == this.thread;)
        {
            try
            {
                ++passCount;
                passStart = System.currentTimeMillis();
                this.lastProgressTime = passStart;
                // A request is made only when the writer has packets queued.
                if (session != null && session.packetCount() != 0)
                {
                    this.lastProgressTime = System.currentTimeMillis();
                    // Once cleared here, this class never sets useProxy back to true.
                    if (!GameMidlet.netEnabled)
                        useProxy = false;
                    StringBuffer url;
                    if (this.retry)
                    {
                        // A retry resends the saved requestUrl and requestBody without draining
                        // the writer.
                        url = new StringBuffer(this.requestUrl);
                    }
                    else
                    {
                        // Builds the request body from the queued packets as the data field.
                        String hex = session.buildHex();
                        (url = new StringBuffer("http://")).append(useProxy ? "10.0.0.172:80" : serverHostCopy);
                        url.append("/petbaby");
                        StringBuffer form;
                        (form = new StringBuffer("data=")).append(hex);
                        form.append("&ct=");
                        ++this.reqIdx;
                        form.append(this.reqIdx);
                        form.append("&ua=").append(userAgent);
                        this.requestUrl = url.toString();
                        this.requestBody = form.toString().getBytes();
                    }
                    // The third argument asks the connection to raise timeout exceptions, which
                    // reach the catch below and count as a failure.
                    this.conn = (HttpConnection)
                            Connector.open(this.requestUrl, Connector.READ_WRITE, true);
                    // lastProgressTime is refreshed after each step that completes, so it records when
                    // the current request last made progress.
                    this.lastProgressTime = System.currentTimeMillis();
                    System.out.println(new StringBuffer("temp:").append(url).toString());
                    this.conn.setRequestMethod("POST");
                    this.conn.setRequestProperty("Content-Type", "application/octstream");
                    this.conn.setRequestProperty("Connection", "Keep-Alive");
                    this.conn.setRequestProperty("Content-Language", "en-US");
                    this.conn.setRequestProperty("Cache-Control", "no-cache");
                    this.conn.setRequestProperty("Content-Length", new StringBuffer().append(this.requestBody.length).toString());
                    totalReqSize += url.length();
                    System.out.println(new StringBuffer("UID:").append(this.uid).toString());
                    if (useProxy)
                    {
                        this.conn.setRequestProperty("X-Online-Host", serverHostCopy);
                    }
                    if (this.uid != null)
                    {
                        this.conn.setRequestProperty("Uid", this.uid);
                    }
                    this.requestStream = this.conn.openOutputStream();
                    this.requestStream.write(this.requestBody);
                    this.requestStream.close();
                    this.requestStream = null;
                    if (this.uid == null)
                    {
                        this.uid = this.conn.getHeaderField("Uid");
                        this.lastProgressTime = System.currentTimeMillis();
                    }

                    System.out.println(new StringBuffer("UID:").append(this.uid).toString());
                    System.out.println("******connect**********");
                    this.lastProgressTime = System.currentTimeMillis();
                    int responseCode = this.conn.getResponseCode();
                    this.lastProgressTime = System.currentTimeMillis();
                    // A 403 stops the worker without calling the receiver; any other non-200 code
                    // is thrown and counted by onFailure.
                    if (responseCode != 403)
                    {
                        if (responseCode != 200)
                        {
                            throw new IOException(new StringBuffer("HTTP response code: ").append(responseCode).toString());
                        }

                        // getLength returns -1 when no length is given, and then the receiver gets
                        // a null body.
                        int length = (int) this.conn.getLength();
                        byte[] body = null;
                        if (length > 0)
                        {

                            this.responseStream = this.conn.openInputStream();
                            this.lastProgressTime = System.currentTimeMillis();
                            ByteArrayOutputStream received = new ByteArrayOutputStream(Math.min(length, 4096));
                            // Reads in chunks of at most 4096 bytes. Example: length 10000 reads
                            // 4096, 4096 and 1808.
                            byte[] chunk = new byte[Math.min(length, 4096)];
                            int total = 0;
                            while (total < length)
                            {
                                int n = this.responseStream.read(chunk, 0, Math.min(chunk.length, length - total));
                                // An early end of stream leaves a shorter body, which is still
                                // delivered.
                                if (n < 0)
                                {
                                    break;
                                }
                                received.write(chunk, 0, n);
                                total += n;
                                this.lastProgressTime = System.currentTimeMillis();
                            }
                            body = received.toByteArray();
                        }

						// Only a 200 response clears retry, so the next queued data is built
						// fresh.
						this.retry = false;
                        receiver.onReceive(body);
                        this.lastRecvTime = System.currentTimeMillis();
                    }
                    else
                    {
                        MainCanvas.clearPendingTitle();
                        GameScreen.initialized = true;
                        this.stopWorker();
                    }
                }

                long now = System.currentTimeMillis();
                // With no data queued, online, and more than httpTimeout since the last response
                // (15000 ms by default), sendEmpty is called.
                if (session != null && this.isOnLine  && this.lastRecvTime != 0L && session.packetCount() == 0 && (now - this.lastRecvTime) > httpTimeout) {
                    session.sendEmpty();
				}
				
                // The normal path closes and nulls the streams and connection; failures while
                // closing are ignored.
                try
                {
                    if (this.requestStream != null)
                    {
                        this.requestStream.close();
                    }

                    if (this.responseStream != null)
                    {
                        this.responseStream.close();
                    }

                    if (this.conn != null)
                    {
                        this.conn.close();
                    }

                    this.requestStream = null;
                    this.responseStream = null;
                    this.conn = null;
                }
                catch (Exception ce)
                {
                }
            }
            catch (Exception e)
            {
                // Any exception in the pass closes the connection and goes through onFailure, so
                // the next pass can resend the saved request.
                closeConnection();
				onFailure();
                e.printStackTrace();
            }

            long elapsed;
            // Each pass lasts at least 200 ms. Example: a 50 ms pass waits 150 ms before the next
            // check.
            if ((elapsed = System.currentTimeMillis() - passStart) < 200L)
            {
                synchronized (this)
                {
                    try
                    {
                        this.wait(200L - elapsed);
                    }
                    catch (Exception xe)
                    {
                    }
                }
                continue;
            }

            // A pass longer than 200 ms only yields before the next one.
            Thread.yield();
        }

        this.retryCount = 0;
		this.retry = false;
        this.lastProgressTime = 0L;
        this.lastRecvTime = 0;
        // Nulling the statics lets a later getInstance build a fresh worker with a new writer and
        // receiver.
        session = null;
        receiver = null;
        instance = null;
    }

    public final void onFailure()
    {
        // The first failure sets retry with a count of 0, and each later failure adds 1. The count
        // reaches 3 on the fourth failure in a row, which stops the worker.
        if (!this.retry)
        {
            this.retry = true;
            this.retryCount = 0;
        }
        else
        {
            ++this.retryCount;
        }

        if (this.retryCount >= 3)
        {
            MainCanvas.clearPendingTitle();
            GameScreen.initialized = true;
			this.stopWorker();
        }

        // This runs on every failure, including the one that stops the worker.
        session.sendEmpty();
    }

    public static void getInstance()
    {
        // Makes no new instance while one exists, and never starts the thread.
        if (instance != null)
        {
            return;
        }

        instance = new NetworkThread();
    }

    public final void closeConnection()
    {
        // All three closes share one try, so an exception from one skips the ones after it; the
        // fields are not nulled here.
        try
        {
            if (this.requestStream != null)
            {
                this.requestStream.close();
            }

            if (this.responseStream != null)
            {
                this.responseStream.close();
            }

            if (this.conn != null)
            {
                this.conn.close();
            }
        }
        catch (Exception ignored)
        {
        }
    }
    
	public static void handlePacket(Packet packet) {
		try {
			// A packet with no payload is ignored. The outer catch prints and swallows any read
			// error, so a bad payload drops only that packet.
			if (packet.payload == null) {
				return;
			}
			ByteArrayInputStream bais = new ByteArrayInputStream(packet.payload);
			DataInputStream dis = new DataInputStream(bais);
			// state picks the subsystem and logicCmd the command within it. States with no case
			// here, such as 11 and 16, are read by nothing.
			switch (packet.state) {
			case 0:
				// Command 1 logs out and returns to screen 3.
				if (packet.logicCmd == 1) {
					MainCanvas.instance.logout();
					GameScreen.setScreen(3);
					// On logout, screen 3 is replaced by screen 9 when an exit is pending or
					// updateAccepted is set.
					if (MainCanvas.pendingExit || MainCanvas.instance.updateAccepted) {
						GameScreen.initialized = false;
						GameScreen.setScreen(9);
					}
					break;
				} else if (packet.logicCmd == 2) {
					// Command 2 is only logged.
					System.out.println("(*()*)(*)(*)(*)( lost connect");
				}
				break;
			case 1:
			case 2:
                                MainCanvas.instance.scene.handleServerPacket(packet.state, (byte) packet.logicCmd, dis);
				break;
			case 3:
				Counter.handleServerSync(packet.state, packet.logicCmd, dis);
				break;
			case 4:
				if (packet.state == 4 && packet.logicCmd == 11) {
					FriendScreen.getInstance().onMessage(dis);
				} else if (packet.state == 4 && packet.logicCmd == 10) {
					FriendScreen.getInstance().onSwapResult(dis);
				} else if (packet.state == 4 && packet.logicCmd == 9) {
					FriendScreen.getInstance().onSignatureResult(dis);
				} else if (packet.state == 4 && packet.logicCmd == 12) {
					PlayerList.receivePlayerUpdate(dis);
				} else {
					// Commands 9 to 12 have their own handlers above; every other command of this
					// state goes to Counter.
					Counter.handleServerUpdate(packet.logicCmd, dis);
				}
				break;
			case 5:
				Counter.handleServerMail(packet.state, packet.logicCmd, dis);
				break;
			case 6:
				// Commands not listed here are ignored for this state.
				switch (packet.logicCmd) {
				case 2:
				case 4:
				case 5:
				case 7:
				case 8:
				case 9:
				case 10:
					MainCanvas.instance.contestScreen.onPacket(dis,
							packet.state, packet.logicCmd);
					break;
				}
				break;
			case 7:
				// Commands 5 and 6 update the player list first, then the city screen reads the
				// rest of the same stream.
				if (packet.logicCmd == 5) {
					PetRecord record = new PetRecord(dis);
					PlayerList.getInstance().addPlayer(record);
				} else if (packet.logicCmd == 6) {
					long pid = dis.readLong();
					PlayerList.getInstance().deletePlayer(pid);
				}
				// The city screen is created on first use so every state 7 packet has a handler.
				if (MainCanvas.instance.city == null) {
					MainCanvas.instance.city = new CityScreen();
				}
				MainCanvas.instance.city.handleServerPacket(
						packet.logicCmd, dis);
				break;
			case 8:
				MainCanvas.instance.hud.handlePacket(packet.logicCmd,
						dis);
				break;
			case 9:
				// Commands of this state that have no case are ignored.
				switch (packet.logicCmd) {
				case 31:
					MainCanvas.instance.battleScene.loadRounds(dis);
					break;
				case 32:
					MainCanvas.instance.battleScene.onRestore(dis);
					break;
				case 33:
					MainCanvas.instance.trainingScene.readList(dis);
					break;
				case 1:
				case 4:
				case 10:
				case 11:
				case 36:
				case 37:
				case 38:
				case 39:
				case 40:
				case 42:
				case 46:
				case 49:
				case 52:
				case 55:
				case 66:
					MainCanvas.instance.contestScreen.onPacket(dis,
							packet.state, packet.logicCmd);
					break;
				case 47:
					// Command 47 goes to battleScene or contestScreen depending on the current top
					// screen id; otherwise it is ignored.
					if (GameScreen.screenHistory[0] == 61) {
						MainCanvas.instance.battleScene.onLoad(dis);
					} else if (GameScreen.screenHistory[0] == 44) {
						MainCanvas.instance.contestScreen.onPacket(dis,
								packet.state, packet.logicCmd);
					}
					break;
				case 53:
					MainCanvas.instance.trainingScene.reset();
					break;
				case 54:
					MainCanvas.instance.battleScene.onRestorePlayer(dis);
					break;
				case 62:
				case 63:
					MainCanvas.instance.contestScreen.onPacket(dis,
							packet.state, packet.logicCmd);
					break;
				case 44:
					PetPkController.initCaches().loadState(dis);
					break;
				case 45:
					PetPkController.initCaches().handleChallenge(dis);
					break;
				case 48:
					PetPkController.initCaches().onChallengeReply(dis);
					break;
				case 65:
					PetPkController.initCaches().onResumeState(dis);
					break;
				case 50:
					Charge.handlePacket(dis);
					break;
				case 58:
					Charge.openForm();
					break;
				}
				break;
			case 10:
				ItemHandler.getInstance().handlePacket((byte) packet.logicCmd, dis);
				break;
			case 12:
				byte logicCmd = (byte) packet.logicCmd;
				// Commands 6 to 10 are trade results; all others go to the mail handler.
				if (logicCmd >= 6 && logicCmd <= 10) {
					TradeController.getInstance().handlePacket(logicCmd, dis);
				} else {
					// Called first so that MailHandler.instance exists before it is used on the
					// next line.
					MailHandler.getInstance();
					MailHandler.instance.handlePacket(packet.state,
							packet.logicCmd, dis);
				}
				break;
			case 13:
				// Commands 8 and 10 go to CommandHandler; every other command goes to the chat
				// screen.
				if (packet.logicCmd != 8 && packet.logicCmd != 10) {
					ChatScreen.instance.handleMessage(packet.state, packet.logicCmd, dis);
				} else {
					CommandHandler.handlePacket(packet.logicCmd, dis);
				}
				break;
			case 14:
				switch (packet.logicCmd) {
				case 1:
				case 4:
				case 10:
				case 11:
					MainCanvas.instance.contestScreen.onPacket(dis,
							packet.state, packet.logicCmd);
					break;
				}
				break;
			case 15:
				Counter.handleServerMessage(packet.logicCmd, dis);
				break;
			case 17:
                            if (packet.logicCmd == 0)
                            {
                                MapScene.loadTasks(dis);
                            }
                            else if (packet.logicCmd == 11)
                            {
                                MapScene scene = GameSession.getInstance().scene;
                                if (scene == null)
                                {
                                    // With no current scene the task update is skipped, but the
                                    // streams are still closed below.
                                    break;
                                }
                                scene.updateTaskStates(dis);
                            }
                            else
                            {
                                TaskManager.handlePacket(packet.logicCmd, dis);
                            }
                        break;
			}
			// The streams are closed only after a handler returns normally; when one throws, the
			// catch skips this.
			dis.close();
			bais.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


}
