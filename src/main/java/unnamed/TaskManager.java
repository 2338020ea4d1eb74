/*
 * Keeps the client-side quest state and talks to the server over packet channel 17. handlePacket
 * dispatches each incoming sub-code to a reader that rebuilds static arrays: allTasks/allNames
 * from the task list, and activeTasks with ownerNames/statusLines/shortNames from the detail
 * records. Each instance queues up to five pending entries in parallel slot arrays. handleAction
 * offers an id to every active task, and a matching entry either deletes a dialog or submits the
 * task. A submission saves its messages and task in pendingMessages/pendingTask, and readReset
 * later flushes those and applies the rewards once the server answers with true.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

public final class TaskManager
{

	/**
	 * Starts with taskId -1 so tryComplete refuses this instance until an id is read. maxProgress
	 * starts at Integer.MAX_VALUE so no task counts as finished before its real maximum arrives.
	 * Every slot id is -1, which marks it free.
	 */
	public TaskManager()
	{
		this.taskId = -1;
		this.maxProgress = 0x7fffffff;
		this.slotIds = new int[] { -1, -1, -1, -1, -1 };
		this.slotNames = new String[ 5 ];
		this.slotNotes = new String[ 5 ];
		this.slotTypes = new int[ 5 ];
	}

	/**
	 * Indexes the static four-entry villageNames table by NPC id and returns null outside 0..3.
	 * Concatenating that null renders as the text "null".
	 */
	private static String getTitle( final int npcId )
	{
		if ( npcId >= 0 && npcId < TaskManager.villageNames.length )
		{
			return TaskManager.villageNames[ npcId ];
		}
		return null;
	}

	/**
	 * Only the first occupied slot can complete. Free slots (-1) are skipped, but any other
	 * occupied slot that does not match ends the search with false. For example, with slots {-1,
	 * 7, 9} an id of 9 fails at index 1. A slot is freed only when submitEntry accepts it.
	 */
	private boolean tryComplete( final int questId )
	{
		if ( this.taskId < 0 )
		{
			return false;
		}
		for ( int i = 0; i < this.slotIds.length; ++i )
		{
			if ( questId == this.slotIds[ i ] )
			{
				if ( this.submitEntry( questId, this.slotNames[ i ], this.slotNotes[ i ], this.slotTypes[ i ] ) )
				{
					this.slotIds[ i ] = -1;
					return true;
				}
			}
			else if ( -1 != this.slotIds[ i ] )
			{
				return false;
			}
		}
		return false;
	}

	/**
	 * Same as addEntryDetailed with no note.
	 */
	private boolean addEntry( final int npcId, final String name, final int type )
	{
		return this.addEntryDetailed( npcId, name, null, type );
	}

	/**
	 * Takes the lowest free slot, meaning any slot with a negative id. It returns false and stores
	 * nothing when all five slots are taken, so entries keep the order in which they were added.
	 */
	private boolean addEntryDetailed( final int npcId, final String name, final String note, final int type )
	{
		for ( int i = 0; i < this.slotIds.length; ++i )
		{
			if ( this.slotIds[ i ] < 0 )
			{
				this.slotIds[ i ] = npcId;
				this.slotNames[ i ] = name;
				this.slotNotes[ i ] = note;
				this.slotTypes[ i ] = type;
				return true;
			}
		}
		return false;
	}

	/**
	 * The order of checks matters. Ids 0..3 are refused with mission text 0 while no current item
	 * exists. Then any id up to 100 may complete an active task's entry. Only when no task claims
	 * it is an id of 0..3 sent as an accept request.
	 */
	public static boolean handleAction( final int id )
	{
		if ( id >= 0 && id <= 3 && ItemHandler.getCurrent() == null )
		{
			MainCanvas.showNotice( GameTexts.getMissionText( 0 ) );
			return true;
		}
		if ( id >= 0 && id <= 100 )
		{
			// Reads the static array once; readTaskDetails and readReset replace it rather than
			// mutate it.
			final TaskManager[] tasks = TaskManager.activeTasks;
			for ( int i = 0; i < tasks.length; ++i )
			{
				TaskManager current;
				if ( ( current = tasks[ i ] ) != null && current.tryComplete( id ) )
				{
					ItemHandler.refresh();
					return true;
				}
			}
		}
		if ( id >= 0 && id <= 3 )
		{
			MainCanvas.showBusy();
			sendAccept( id );
			ItemHandler.refresh();
			return true;
		}
		return false;
	}

	/**
	 * Fills the first null cell. When the array has no null cell, t is dropped without notice.
	 */
	private static void insertInto( final TaskManager[] array, final TaskManager t )
	{
		for ( int i = 0; i < array.length; ++i )
		{
			if ( array[ i ] == null )
			{
				array[ i ] = t;
				break;
			}
		}
	}

	/**
	 * Type 2 entries show their text, then send a delete for the id followed by a close. Type 3
	 * entries submit the task: right away for task type 1, otherwise only once progress has
	 * reached maxProgress. Any other type, or an unfinished non-type-1 task, returns false and
	 * keeps the slot.
	 */
	private boolean submitEntry( final int npcId, final String name, final String note, final int type )
	{
		if ( type == 2 )
		{
			MainCanvas.showNotice( name );
			sendDelete( npcId );
			sendClose();
			return true;
		}
		if ( type == 3 )
		{
			if ( this.type == 1 )
			{
				// The queue is rebuilt so that only this submission's name and optional note are
				// shown when readReset flushes it.
				TaskManager.pendingMessages.removeAllElements();
				TaskManager.pendingMessages.addElement( name );
				if ( note != null )
				{
					TaskManager.pendingMessages.addElement( note );
				}
				// Sends the task id, not the slot id; the matching reply arrives as sub-code 6.
				sendPin( this.taskId );
				TaskManager.pendingTask = this;
				MainCanvas.showTimedNotice( "提交任务中\n请稍等..." );
				return true;
			}
			if ( this.progress >= this.maxProgress )
			{
				TaskManager.pendingMessages.removeAllElements();
				TaskManager.pendingMessages.addElement( name );
				if ( note != null )
				{
					TaskManager.pendingMessages.addElement( note );
				}
				sendPin( this.taskId );
				TaskManager.pendingTask = this;
				MainCanvas.showTimedNotice( "提交任务中\n请稍等..." );
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads a count, then one (int id, UTF name) pair per task. allTasks is replaced before the
	 * loop, but allNames only after it, so a truncated stream leaves allTasks partly filled and
	 * allNames unchanged.
	 */
	private static void readTaskList( final DataInputStream in )
	{
		try
		{
			final int taskCount = in.readInt();
			TaskManager.allTasks = new TaskManager[ taskCount ];
			final String[] nameList = new String[ taskCount ];
			for ( int i = 0; i < taskCount; ++i )
			{
				final TaskManager task = new TaskManager();
				task.taskId = in.readInt();
				task.name = in.readUTF();
				nameList[ i ] = task.name;
				insertInto( TaskManager.allTasks, task );
			}
			TaskManager.allNames = nameList;
			// An empty list picks one explanation: mission text 0 when no current item exists,
			// text 1 when no active tasks were loaded, a reminder naming the first task's NPC when
			// that task is finished, and text 3 otherwise.
			if ( nameList.length > 0 )
			{
				MainCanvas.clearPendingTitle();
				MainCanvas.showList( nameList );
			}
			else
			{
				if ( ItemHandler.getCurrent() == null )
				{
					MainCanvas.showNotice( GameTexts.getMissionText( 0 ) );
				}
				else if ( TaskManager.ownerNames == null || TaskManager.ownerNames.length <= 0 )
				{
					MainCanvas.showNotice( GameTexts.getMissionText( 1 ) );
				}
				else if ( TaskManager.activeTasks != null && TaskManager.activeTasks.length >= 1 && TaskManager.activeTasks[ 0 ] != null && TaskManager.activeTasks[ 0 ].progress >= TaskManager.activeTasks[ 0 ].maxProgress )
				{
					MainCanvas.showNotice( "请先到" + getTitle( TaskManager.activeTasks[ 0 ].npcId ) + "那提交已完成的任务" );
				}
				else
				{
					MainCanvas.showNotice( GameTexts.getMissionText( 3 ) );
				}
			}
		}
		catch ( final Exception _ex )
		{
			return;
		}
	}

	/**
	 * A true answer shows mission text 2 and closes the dialog; a false one shows text 3 and
	 * leaves it open.
	 */
	private static void readConfirm( final DataInputStream in )
	{
		try
		{
			MainCanvas.clearPendingTitle();
			// The answer ends the exchange: the task list and the preview under the notice close.
			MainCanvas.closeListDialogs();
			if ( in.readBoolean() )
			{
				MainCanvas.showNotice( GameTexts.getMissionText( 2 ) );
				sendClose();
			}
			else
			{
				MainCanvas.showNotice( GameTexts.getMissionText( 3 ) );
			}
		}
		catch ( final Exception _ex )
		{
			return;
		}
	}

	/**
	 * The leading int is read only to keep the stream aligned. The boolean then chooses between
	 * mission texts 4 and 5, and only success closes the dialog.
	 */
	private static void readResult( final DataInputStream in )
	{
		try
		{
			MainCanvas.clearPendingTitle();
			in.readInt();
			if ( in.readBoolean() )
			{
				sendClose();
				MainCanvas.showNotice( GameTexts.getMissionText( 4 ) );
			}
			else
			{
				MainCanvas.showNotice( GameTexts.getMissionText( 5 ) );
			}
		}
		catch ( final Exception _ex )
		{
			return;
		}
	}

	/**
	 * Reads task id, new progress and text. It updates the matching active task first, so later
	 * finished checks see the new value, and then shows the text behind mission text 6 before
	 * closing.
	 */
	private static void readNotice( final DataInputStream in )
	{
		try
		{
			final int taskId = in.readInt();
			final int progress = in.readInt();
			final String text = in.readUTF();
			setProgress( taskId, progress );
			MainCanvas.showNotice( new StringBuffer( String.valueOf( GameTexts.getMissionText( 6 ) ) ).append( text ).toString(), true );
			sendClose();
		}
		catch ( final Exception _ex )
		{
			return;
		}
	}

	/**
	 * On true, at most ten queued messages are shown in FIFO order. The rewards of pendingTask are
	 * then applied, and all active-task arrays are emptied; the three String arrays share one
	 * empty array. On false, the dialog is only closed and the queue stays.
	 */
	private static void readReset( final DataInputStream in )
	{
		try
		{
			MainCanvas.clearPendingTitle();
			in.readInt();
			final boolean sending = in.readBoolean();
			if ( sending )
			{
				// flush pending messages (at most 10)
				for ( int count = 0; count < 10 && !TaskManager.pendingMessages.isEmpty(); count++ )
				{
					final String msg = (String) TaskManager.pendingMessages.elementAt( 0 );
					TaskManager.pendingMessages.removeElementAt( 0 );
					MainCanvas.showNotice( msg, true );
				}
				applyRewards( TaskManager.pendingTask );
				TaskManager.activeTasks = new TaskManager[ 0 ];
				TaskManager.shortNames = ( TaskManager.statusLines = ( TaskManager.ownerNames = new String[ 0 ] ) );
				TaskManager.pendingTask = null;
			}
			else
			{
				sendClose();
			}
		}
		catch ( final Exception _ex )
		{
			return;
		}
	}

	/**
	 * Updates only the first active task with this id; an unknown id changes nothing.
	 */
	private static void setProgress( final int taskId, final int progress )
	{
		for ( int i = 0; i < TaskManager.activeTasks.length; ++i )
		{
			TaskManager current;
			if ( ( current = TaskManager.activeTasks[ i ] ) != null && current.taskId == taskId )
			{
				current.progress = progress;
				break;
			}
		}
	}

	/**
	 * Each record is read in this order: progress, id, type byte, name, description, then either
	 * (dialog id, dialog text) for type 1 or a goal name. After that come NPC id, quest name, max
	 * progress, exp long, gold int, item int, reward-kind byte, and an item id when the kind is 1.
	 * Every field must be read even when unused, or the next record is misparsed.
	 */
	private static void readTaskDetails( final DataInputStream in )
	{
		try
		{
			final int taskCount = in.readInt();
			TaskManager.activeTasks = new TaskManager[ taskCount ];
			final String[] owners = TaskManager.ownerNames = new String[ taskCount ];
			final String[] lines = TaskManager.statusLines = new String[ taskCount ];
			final String[] shorts = TaskManager.shortNames = new String[ taskCount ];
			for ( int i = 0; i < taskCount; ++i )
			{
				final TaskManager task = new TaskManager();
				String progressDisplay = "";
				task.progress = in.readInt();
				task.taskId = in.readInt();
				task.type = in.readByte();
				final String name = task.name = in.readUTF();
				owners[ i ] = name;
				shorts[ i ] = name;
				lines[ i ] = task.desc = in.readUTF();
				final String header = new StringBuffer( String.valueOf( GameTexts.getMissionText( 10 ) ) ).append( "：" ).append( task.name ).toString();
				String question = new StringBuffer( "\n" ).append( task.desc ).toString();
				int dialogId = 0;
				String dialogText = null;
				if ( task.type == 1 )
				{
					dialogId = in.readInt();
					dialogText = in.readUTF();
				}
				else
				{
					final String goalName = in.readUTF();
					progressDisplay = new StringBuffer( String.valueOf( progressDisplay ) ).append( "\n" ).append( GameTexts.getMissionText( 7 ) ).append( "：" ).append( goalName ).append( " " ).toString();
				}
				task.npcId = in.readInt();
				final String qName = in.readUTF();
				task.maxProgress = in.readInt();
				// The dialog entry is added before the NPC entry at the end of this loop. Because
				// tryComplete only serves the first occupied slot, an unfinished type-1 task must
				// clear its dialog before it can be submitted.
				if ( task.type == 1 && task.progress < task.maxProgress )
				{
					task.addEntry( dialogId, dialogText, 2 );
				}
				final long expReward = task.rewardExp = in.readLong();
				final int coinReward = task.rewardGold = in.readInt();
				final int itemReward = in.readInt();
				final String rewards = new StringBuffer( String.valueOf( GameTexts.getMissionText( 9 ) ) ).append( "：" ).toString();
				// Reward lines are built only for positive amounts. For example, exp 50 and gold 0
				// gives a single line with mission text 14 and 50.
				String detail = new StringBuffer( String.valueOf( "" ) ).append( expReward > 0L ? new StringBuffer( "\n" ).append( GameTexts.getMissionText( 14 ) ).append( "：" ).append( expReward ).toString() : "" ).toString();
				detail = new StringBuffer( String.valueOf( detail ) ).append( coinReward > 0 ? new StringBuffer( "\n" ).append( GameTexts.getPkCenterText( 31 ) ).append( "：" ).append( coinReward ).toString() : "" ).toString();
				detail = new StringBuffer( String.valueOf( detail ) ).append( itemReward > 0 ? new StringBuffer( "\n" ).append( GameTexts.getMissionText( 8 ) ).append( "：" ).append( itemReward ).toString() : "" ).toString();
				String rewardLine = new StringBuffer( String.valueOf( rewards ) ).append( detail ).toString();
				String rewardLine2 = new StringBuffer( "\n" ).append( GameTexts.getMissionText( 11 ) ).append( "：" ).append( detail ).toString();
				final byte rewardType = in.readByte();
				task.rewardKind = rewardType;
				if ( rewardType == 1 )
				{
					final int itemId = task.rewardItemId = in.readInt();
					final String itemLine = new StringBuffer( "\n" ).append( GameTexts.getMissionText( 12 ) ).append( "：" ).append( ResourceTable.getInstance().getEntry( itemId ).name ).toString();
					final String cardLine = itemId != 2012 ? itemLine : new StringBuffer( String.valueOf( itemLine ) ).append( "技能卡" ).toString();
					rewardLine = new StringBuffer( String.valueOf( rewardLine ) ).append( cardLine ).toString();
					rewardLine2 = new StringBuffer( String.valueOf( rewardLine2 ) ).append( cardLine ).toString();
				}
				else if ( expReward == 0L && coinReward == 0 && itemReward == 0 )
				{
					rewardLine = null;
				}
				if ( task.type != 1 )
				{
					// Non-type-1 tasks show progress as "current/max", for example "3/10".
					progressDisplay = new StringBuffer( String.valueOf( progressDisplay ) ).append( task.progress ).append( "/" ).append( task.maxProgress ).toString();
				}
				task.addEntryDetailed( task.npcId, qName, rewardLine, 3 );
				insertInto( TaskManager.activeTasks, task );
				// Overwrites the description stored earlier with the full status text. Mission
				// text 16 marks a finished task and text 13 an unfinished one, followed by
				// progress, description and rewards.
				lines[ i ] = new StringBuffer( String.valueOf( task.progress >= task.maxProgress ? new StringBuffer( String.valueOf( header ) ).append( GameTexts.getMissionText( 16 ) ).toString() : new StringBuffer( String.valueOf( header ) ).append( GameTexts.getMissionText( 13 ) ).toString() ) ).append( progressDisplay ).append( "\n" ).append( question ).append( "\n" ).append( rewardLine2 ).toString();
				TaskManager.shortNames[ i ] = new StringBuffer( String.valueOf( TaskManager.shortNames[ i ] ) ).append( task.progress >= task.maxProgress ? GameTexts.getMissionText( 16 ) : GameTexts.getMissionText( 13 ) ).toString();
			}
		}
		catch ( final Exception _ex )
		{
			return;
		}
	}

	/**
	 * Null is a no-op. Reward kind 1 adds the item rewardItemId to the session's slots.
	 */
	private static void applyRewards( final TaskManager task )
	{
		if ( task == null )
		{
			return;
		}
		final GameSession gs = GameSession.getInstance();
		// rewardExp is added to money and rewardGold to count, both as filled in by
		// readTaskDetails.
		gs.money += task.rewardExp;
		gs.count += task.rewardGold;
		if ( task.rewardKind == 1 )
		{
			gs.slots.addItem( task.rewardItemId );
		}
	}

	/**
	 * Parses the same record layout as readTaskDetails but keeps nothing. The ids, dialog data,
	 * NPC id and quest name are read only to stay aligned. Progress is always shown as 0/max, and
	 * the text goes to the selector as a preview.
	 */
	private static void readSummary( final DataInputStream in )
	{
		try
		{
			in.readInt();
			in.readInt();
			final byte type = in.readByte();
			final String header = new StringBuffer( String.valueOf( GameTexts.getMissionText( 10 ) ) ).append( "：" ).append( in.readUTF() ).toString();
			final String textPart2 = new StringBuffer( "\n" ).append( in.readUTF() ).toString();
			String detail = "";
			final int maxProgress;
			final long expReward;
			final int coinReward;
			final int itemReward;
			if ( type == 1 )
			{
				in.readInt();
				in.readUTF();
			}
			else
			{
				final String goalName = in.readUTF();
				detail = new StringBuffer( String.valueOf( detail ) ).append( "\n" ).append( GameTexts.getMissionText( 7 ) ).append( "：" ).append( goalName ).append( "  " ).toString();
			}
			in.readInt();
			in.readUTF();
			maxProgress = in.readInt();
			expReward = in.readLong();
			coinReward = in.readInt();
			itemReward = in.readInt();
			final String rewardTitle = new StringBuffer( "\n" ).append( GameTexts.getMissionText( 11 ) ).append( "：" ).toString();
			final String withExp = new StringBuffer( String.valueOf( rewardTitle ) ).append( expReward > 0L ? new StringBuffer( "\n" ).append( GameTexts.getMissionText( 14 ) ).append( "：" ).append( expReward ).toString() : "" ).toString();
			final String withCoin = new StringBuffer( String.valueOf( withExp ) ).append( coinReward > 0 ? new StringBuffer( "\n" ).append( GameTexts.getPkCenterText( 31 ) ).append( "：" ).append( coinReward ).toString() : "" ).toString();
			String rewards = new StringBuffer( String.valueOf( withCoin ) ).append( itemReward > 0 ? new StringBuffer( "\n" ).append( GameTexts.getMissionText( 8 ) ).append( "：" ).append( itemReward ).toString() : "" ).toString();
			final byte rewardType;
			if ( ( rewardType = in.readByte() ) == 1 )
			{
				final int itemId = in.readInt();
				rewards = new StringBuffer( String.valueOf( rewards ) ).append( "\n" ).append( GameTexts.getMissionText( 12 ) ).append( "：" ).append( ResourceTable.getInstance().getEntry( itemId ).name ).toString();
				if ( itemId == 2012 )
				{
					rewards = new StringBuffer( String.valueOf( rewards ) ).append( "技能卡" ).toString();
				}
			}
			if ( type != 1 )
			{
				detail = new StringBuffer( String.valueOf( detail ) ).append( 0 ).append( "/" ).append( maxProgress ).toString();
			}
			MainCanvas.clearPendingTitle();
			MainCanvas.showSelector( new StringBuffer( String.valueOf( header ) ).append( detail ).append( "\n" ).append( textPart2 ).append( "\n" ).append( rewards ).toString() );
		}
		catch ( final Exception _ex )
		{
			return;
		}
	}

	/**
	 * Every sender frames one packet with begin(0, 17, code), an optional int and end. The codes
	 * are 1 accept, 2 start, 3 claim, 5 delete, 6 pin, 8 close and 9 refresh.
	 */
	private static void sendAccept( final int id )
	{
		NetworkThread.getInstance();
		final PacketWriter w = NetworkThread.session;
		w.begin( 0, 17, 1 );
		w.writeInt( id );
		w.end();
	}

	private static void sendClose()
	{
		NetworkThread.getInstance();
		final PacketWriter w = NetworkThread.session;
		w.begin( 0, 17, 8 );
		w.end();
	}

	private static void sendStart( final int id )
	{
		NetworkThread.getInstance();
		final PacketWriter w = NetworkThread.session;
		w.begin( 0, 17, 2 );
		w.writeInt( id );
		w.end();
	}

	public static void sendClaim( final int id )
	{
		NetworkThread.getInstance();
		final PacketWriter w = NetworkThread.session;
		w.begin( 0, 17, 3 );
		w.writeInt( id );
		w.end();
	}

	private static void sendDelete( final int id )
	{
		NetworkThread.getInstance();
		final PacketWriter w = NetworkThread.session;
		w.begin( 0, 17, 5 );
		w.writeInt( id );
		w.end();
	}

	private static void sendPin( final int id )
	{
		NetworkThread.getInstance();
		final PacketWriter w = NetworkThread.session;
		w.begin( 0, 17, 6 );
		w.writeInt( id );
		w.end();
	}

	public static void sendRefresh( final int id )
	{
		NetworkThread.getInstance();
		final PacketWriter w = NetworkThread.session;
		w.begin( 0, 17, 9 );
		w.writeInt( id );
		w.end();
	}

	/**
	 * Sub-codes 1, 2, 3, 6, 7, 8 and 9 go to their readers, and code 12 shows a refusal and
	 * closes. Any other code is ignored, and a null stream returns at once.
	 */
	public static void handlePacket( final int sub, final DataInputStream in )
	{
		if ( in == null )
		{
			return;
		}
		switch ( sub )
		{
		case 1:
			readTaskList( in );
			break;
		case 2:
			readSummary( in );
			break;
		case 3:
			readConfirm( in );
			break;
		case 6:
			readReset( in );
			break;
		case 7:
			readNotice( in );
			break;
		case 8:
			readTaskDetails( in );
			break;
		case 9:
			readResult( in );
			break;
		case 12:
			MainCanvas.showNotice( "您不是当前主宠的生成者，所以无法接受或提交任务。" );
			sendClose();
			MainCanvas.clearPendingTitle();
			break;
		}
	}

	public static int findIdByName( final String s )
	{
		return indexOf( TaskManager.allTasks, s );
	}

	public static int findActiveIdByName( final String s )
	{
		return indexOf( TaskManager.activeTasks, s );
	}

	/**
	 * Returns the matching task's taskId rather than its index, or Integer.MIN_VALUE when nothing
	 * matches.
	 */
	private static int indexOf( final TaskManager[] array, final String s )
	{
		for ( int i = 0; i < array.length; ++i )
		{
			TaskManager current;
			if ( ( current = array[ i ] ) != null && s.equals( current.name ) )
			{
				return current.taskId;
			}
		}
		return Integer.MIN_VALUE;
	}

	/**
	 * The non-negative check skips the Integer.MIN_VALUE not-found result as well as any negative
	 * id.
	 */
	public static void requestByName( final String name )
	{
		final int id;
		if ( ( id = indexOf( TaskManager.allTasks, name ) ) >= 0 )
		{
			MainCanvas.showBusy();
			sendStart( id );
		}
	}

	private int taskId;
	private String name;
	private String desc;
	private int maxProgress;
	private int progress;
	private int npcId;
	private int type;
	/**
	 * The four slot arrays run in parallel by index and hold five entries: id, display text,
	 * optional note and entry type (2 dialog, 3 submit).
	 */
	private final int[] slotIds;
	private final String[] slotNames;
	private final String[] slotNotes;
	private final int[] slotTypes;
	private long rewardExp;
	private int rewardGold;
	private int rewardKind;
	private int rewardItemId;
	/**
	 * activeTasks and allTasks start as one-element arrays holding null, so the lookup loops run
	 * before any packet arrives.
	 */
	private static TaskManager[] activeTasks;
	private static TaskManager[] allTasks;
	private static TaskManager pendingTask;
	/**
	 * Given capacity 10, matching the at-most-ten flush in readReset.
	 */
	private static Vector pendingMessages;
	private static final String[] villageNames;
	public static String[] allNames;
	public static String[] ownerNames;
	public static String[] statusLines;
	public static String[] shortNames;

	static
	{
		TaskManager.activeTasks = new TaskManager[ 1 ];
		TaskManager.allTasks = new TaskManager[ 1 ];
		TaskManager.pendingTask = null;
		TaskManager.pendingMessages = new Vector( 10 );
		villageNames = new String[] { "\u65b0\u624b\u6751\u7684\u767e\u4e8b\u901a", "\u5e73\u5b89\u6751\u7684\u5343\u4e8b\u901a", "\u5bcc\u8d35\u6751\u7684\u4e07\u4e8b\u901a", "\u5982\u610f\u6751\u7684\u4e8b\u4e8b\u901a" };
	}
}
