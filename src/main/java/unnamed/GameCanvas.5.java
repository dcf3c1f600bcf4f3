package unnamed;

import app.ui.Animation;
import app.ui.Callback;
import app.ui.ResourceLoader;
import app.ui.Screen;
import app.ui.data.ByteDecoder;
import app.ui.data.Config;
import app.ui.widget.ListMenu;
import app.ui.widget.MessageOverlay;
import app.ui.widget.TextPager;
import app.ui.widget.WidgetListener;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas implements WidgetListener, Callback, Runnable
{
	private byte[] reservedIds = {};
	private byte[] menuItemIds = {};
	private byte[] extraIds = {};
	private byte[] fixedIds = {
        23, 24, 25
    };
	Screen screen;
	private TileMap map;
	private byte leaderIndex = 0;
	int screenWidth;
	int screenHeight;
	int cameraX;
	int cameraY;
	private MessageOverlay messageOverlay;
	private ListMenu slotMenu;
	private ListMenu optionMenu;
	private Stage stage;
	private ImageGrid slotGrid;
	private Graphics graphics;
	PartyMember[] party;
	private byte[] partyIds;
	byte partySize = 1;
	private byte[] slotValues = new byte[256];
	private int[] visitedMarks;
	int gold = 0;
	private Vector slotItems;
	static byte lastChoice = -1;
	public static byte[] globalFlags = {};
	private byte currentMapId;
	private boolean keepPosition;
	private boolean messagePending;
	boolean sellMode;
	static short[] mapTable;
	private RoleTemplate battleTarget;
	private byte activeIndex;
	private int pendingMark = 0;
	private boolean awaitingChoice;
	private byte entryDirection;
	private Hashtable leftMembers;
	private byte uiState = 0;
	private int baseExp;
	Monster[] monsters;
	private int spawnedCount;
	boolean inBattle;
	byte[] aliveFlags;
	private int roundCount;
	private int partyMorale;
	private byte expFactor;
	private short battleId;
	private byte[] savedAliveFlags;
	private int savedRoundCount;

	public final boolean collectAt(int thisX, int thisY, byte action, short itemId, int count) {
		int nextX = this.party[0].tileX;
		int nextY = this.party[0].tileY;
		int direction;
		if ((direction = this.party[0].direction) == 3) {
			if (--nextY < 0) {
				return false;
			}
		} else if (direction == 2) {
			nextY++;
			if (nextY >= map.rows) {
				return false;
			}
		} else if (direction == 1) {
			if (--nextX < 0) {
				return false;
			}
		} else if (direction == 0) {
			nextX++;
			if (nextX >= map.columns) {
				return false;
			}
		}
		if (thisX == nextX && thisY == nextY) {
			// map id, tile position and marker kind packed into one int
			int key = currentMapId << 24 | ByteDecoder.encode(thisX) << 16 | ByteDecoder.encode(thisY) << 8;
			if (visitedMarks != null) {
				int key2 = key | 1;
				int key3 = key | 2;
				for (int i = 0; i < visitedMarks.length; i++) {
					if (visitedMarks[i] == key2 || visitedMarks[i] == key3) {
						return false;
					}
				}
				int[] newAction = new int[visitedMarks.length + 1];
				System.arraycopy(visitedMarks, 0, newAction, 0, visitedMarks.length);
				newAction[newAction.length - 1] = key | action;
				visitedMarks = newAction;
			} else {
				visitedMarks = new int[1];
				visitedMarks[0] = key | action;
			}
			String itemTip = "";
			String text;
			if (itemId == 0) {
				gold += count;
				text = itemTip + "" + count;
			} else {
				Item item = Item.getItem((byte) itemId);
				addItem(itemId, count);
				text = itemTip + item.name + count + "";
			}
			if (action == 1) {
				if (map.layers == 1) {
					map.setTile(thisX, thisY, 0, map.lastTile);
				} else {
					map.setTile(thisX, thisY, 1, map.lastTile);
				}
			}
			showChoiceDialog(
					text,
					(byte) 0, (byte) -1, false, false, true);
		}
		return false;
	}

	public final boolean isInReach(final byte b1)
	{
		RoleTemplate role;
		if ((role = RoleTemplate.find(b1)) != null)
		{
			final RoleTemplate leader = this.party[this.leaderIndex];
			if (role.tileX >= leader.tileX - 1 && role.tileX <= leader.tileX + 1 && role.tileY >= leader.tileY - 1 && role.tileY <= leader.tileY + 1)
			{
				pendingMark = 0;
				pendingMark = this.currentMapId << 24;
				pendingMark |= ByteDecoder.encode(role.homeX) << 16;
				pendingMark |= ByteDecoder.encode(role.homeY) << 8;
				pendingMark |= 0x11;
				return true;
			}
		}
		return false;
	}

	public final boolean hasItemLevel(byte b1, byte b2)
	{
		EquipItem owned;
		if ((owned = findOwnedItem((int) b1)).level >= b2)
		{
			return true;
		}
		return false;
	}

	public final boolean isCurrentTarget(final byte b1)
	{
		RoleTemplate role;
		if ((role = (SavedCard) RoleTemplate.find(b1)) != null && this.party[this.leaderIndex].target == role)
		{
			pendingMark = 0;
			pendingMark = this.currentMapId << 24;
			pendingMark |= ByteDecoder.encode(role.homeX) << 16;
			pendingMark |= ByteDecoder.encode(role.homeY) << 8;
			pendingMark |= 0x11;
			return true;
		}
		return false;
	}

	public final boolean checkItemLevel(final byte b1, final byte b2)
	{
		final EquipItem owned = findOwnedItem((int) b1);
		if (b2 == 0)
		{
			if (owned == null)
			{
				return true;
			}
		}
		else
		{
			if (owned != null)
			{
				if (owned.level >= b2)
				{
					return true;
				}
				return false;
			}
		}
		return false;
	}

	public final boolean hasRoleWithItem(byte role_id, byte item_id) {
		for (int i = 0; i < this.partySize; i++) {
			if (this.party[i] != null && this.party[i].id == role_id) {
				int k = i * 3;
				for (int j = k; j < k + 3; j++) {
					Item item;
					if ((item = getSlotItem(j)) != null && item.id == item_id) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public final boolean partyAtLeast(final byte b1)
	{
		if (this.partySize >= b1)
		{
			return true;
		}
		return false;
	}

	public final boolean partyBelow(final byte b1)
	{
		if (this.partySize < b1)
		{
			return true;
		}
		return false;
	}

	public final boolean confirmAndStart(String prompt, byte mapIndex) {
		awaitingChoice = true;
		if (showChoiceDialog(prompt,
				(byte) 0, (byte) 1, true, true, true) == 0) {
			BusyLock.acquire();
			boolean done1 = startGame(mapIndex, 0, screen);
			BusyLock.release();
			return done1;
		}
		return false;
	}

	public final void showMessage(String text) {
		messageOverlay.addMessage(text, 0);
		messagePending = true;
	}

	public final void loadStage(byte id, int x, int y, byte direction)
	{
		if (inBattle)
		{
			setMap();
		}
		this.entryDirection = direction;
		if (!keepPosition)
		{
			this.screen.resetKeys();
			fadeOut(this.graphics);
			releaseMap();
			System.gc();
			pause(250L);
			this.party[leaderIndex].tileX = x;
			this.party[leaderIndex].tileY = y;
			this.party[leaderIndex].setDirection(this.entryDirection);
		}
		else
		{
			keepPosition = false;
		}
		prepareMap(id, false);
		refreshView();
	}

	public static void registerRole(final String s2, final int i, final byte b1, final byte b2, final byte b3, final byte b, final boolean z1)
	{
		final RoleTemplate cn1 = new SavedCard(s2, i, b1, b2, b3, b, z1);
		if (b1 == -1)
		{
			cn1.active = false;
		}
		RoleTemplate.add(cn1);
		System.out.println("" + cn1.name);
	}

	public final void addRole(final String s, final int i, final byte b1, final byte b2, final byte b3, final byte b_, final boolean a)
	{
		if (this.visitedMarks != null && this.visitedMarks.length > 0)
		{
			for (int j = 0; j < this.visitedMarks.length; j++)
			{
				if (this.visitedMarks[j] >>> 24 == this.currentMapId && (this.visitedMarks[j] & 0xff) == 17)
				{
					final int markX = ByteDecoder.decode(this.visitedMarks[j] >> 16 & 0xff);
					final int markY = ByteDecoder.decode(this.visitedMarks[j] >> 8 & 0xff);
					if (markX == b2 && markY == b3)
					{
						System.out.println("return");
						return;
					}
				}
			}
		}
		final SavedCard card;
		RoleTemplate.add(card = new SavedCard(s, i, b1, b2, b3, b_, a));
		this.spawnedCount++;
	}

	public final void showInfoDialog(final int i, final String text, final byte b)
	{
		final RoleTemplate cn1;
		if ((cn1 = RoleTemplate.find(i)) != null)
		{
			final TextPager scrollDialog1;
			(scrollDialog1 = new TextPager(this.screen, true)).setListener(this);
			scrollDialog1.setText("#" + cn1.name + ":\n" + text, 3, true);
			Image img;
			if (cn1.portraitId != -1 && (img = cn1.getPortrait()) != null)
			{
				scrollDialog1.setIcon(img, b);
			}
			this.screen.showWidget(scrollDialog1);
			while (!scrollDialog1.isScrollDone())
			{
				this.drawWorld(this.graphics);
				this.screen.update();
				if (scrollDialog1.finished)
				{
					scrollDialog1.finished = false;
					this.screen.closeWidget();
				}
				try
				{
					Thread.sleep(18L);
				}
				catch (final Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
		refreshView();
	}

	public final void clearSelectedRole()
	{
		if (this.party[this.leaderIndex].target != null)
		{
			((SavedCard) this.party[this.leaderIndex].target).dismiss();
			this.party[this.leaderIndex].target = null;
		}
		refreshView();
	}

	public final void showSlotMenu(final int n, final int n2)
	{
		openSlotMenu(n, n2, 1);
	}

	private void openSlotMenu(final int n, final int n2, final int n3) {
		try {
			if (slotGrid == null) {
				slotMenu = new ListMenu(readLabels(menuItemIds), null, null, menuItemIds, screen);
				slotMenu.setListener(this);
				slotMenu.setPosition((byte) 0, (byte) 1);
				slotGrid = new ImageGrid(screen, 0, 0, screen.width, (screen.height >> 1) + (screen.height >> 2), 20, 20, 30, slotMenu, this);
				slotGrid.expandPaths = true;
				slotItems = new Vector();
			}
			final Item item;
			if ((item = Item.getItem((byte) n)) != null) {
				final EquipItem b1;
				final byte b2 = ((b1 = findOwnedItem(n)) == null) ? 0 : b1.level;
				if (ResourceLoader.current == null) {
					ResourceLoader.open("");
				}
				if (sellMode) {
					slotGrid.setSlot(n2, ResourceLoader.loadImage(item.imageId + ".png"), 2,
							"#" + item.name + "" + n3 + "" + "$\n" + item.description, b2, item.level);
				}
				else {
					slotGrid.setSlot(n2, ResourceLoader.loadImage(item.imageId + ".png"), item.price,
							"#" + item.name + "" + item.price + "" + "$\n" + item.description, b2, item.level);
				}
				slotItems.addElement(item);
			}
		}
		catch (Exception ex) {
			showException("", ex);
		}
	}

	public final void closeMenu() {
		try {
			if (slotGrid != null) {
				slotGrid.setPosition((byte) 0, (byte) 1);
				slotGrid.setListener(this);
				screen.showWidget(slotGrid);
			}
			uiState = 1;
			ResourceLoader.close();
		}
		catch (Exception ex) {
			showException("", ex);
		}
	}

	private void showException(final String s, final Exception ex) {
		showChoiceDialog(s + "" + ex.getMessage() + "\n" + ex.toString(), (byte) 0, (byte) -1, true, true, true);
	}

	public final void setSlotValue(final int n, final byte b) {
		this.slotValues[n] = b;
	}

	public final void joinRole(final String s, final byte b1) {
		if (showChoiceDialog(s,
				(byte) 0, (byte) 1, false, false, true) == 0) {
			System.out.println("One role join,id:" + b1);
			if (this.partySize == 6) {
				showChoiceDialog("\u4f60\u7684\u961f\u4f0d\u4eba\u6570\u592a\u591a,\u4e0d\u80fd\u518d\u52a0\u5165\u65b0\u6210\u5458\u4e86!",
						(byte) 0, (byte) -1, false, false, true);
				return;
			}
			try {
				fadeOut(this.graphics);
				RoleTemplate cn;
				if ((cn = RoleTemplate.find(b1)) != null) {
					RoleTemplate.remove(cn);
					System.out.println("" + cn.name);
				}
				String[] a2 = null;
				if (this.leftMembers != null && this.leftMembers.containsKey(new Byte(b1))) {
					this.party[this.partySize] = (PartyMember) this.leftMembers.get(new Byte(b1));
					this.leftMembers.remove(new Byte(b1));
					cn = this.party[this.partySize];
					System.out.println("here1?");
				}
				else {
					final DataInputStream input;
					if ((input = openRoleStream(b1)) != null) {
						this.party[this.partySize] = new PartyMember(input);
						cn = this.party[this.partySize];
						input.close();
						System.out.println("here2");
					}
					else {
						final Config config4 = new Config("/role.s");
						this.party[this.partySize] = new PartyMember((byte) cn.id, cn.name, cn.portraitId, config4);
						a2 = config4.getFields(this.party[this.partySize].name);
						System.out.println("here3?");
					}
				}
				this.partyIds[this.partySize] = b1;
				this.partySize++;
				pause(300L);
				playTitleIntro(this.graphics);
				showChoiceDialog(cn.name + "\u5df2\u52a0\u5165\u4f60\u7684\u961f\u4f0d!", (byte) 0, (byte) -1, false, false, true);
				if (a2 != null) {
					for (int n = 30; n < 34; n++) {
						byte b3;
						if ((b3 = Byte.parseByte(a2[n])) != 0) {
							final byte b4 = Byte.parseByte(a2[n + 4]);
							this.addItem((int) b3, (int) b4);
							final Item item = Item.getItem(b3);
							String s3 = "" + item.name + b4;
							s3 = ((item.level == 2) ? (s3 + "") : (s3 + ""));
							showChoiceDialog(s3,
									(byte) 0, (byte) -1, false, false, true);
						}
					}
				}
			}
			catch (Exception ex2) {
				ex2.printStackTrace();
			}
		}
	}

	public final void addHp(final int n) {
		System.out.println("addHp:" + n);
		RoleTemplate m;
		if (this.inBattle) {
			m = this.battleTarget;
		}
		else {
			m = this.party[this.activeIndex];
		}
		this.screen.closeWidget();
		while (this.screen.getWidget() != null) {
			this.drawWorld(this.graphics);
			this.screen.update();
			pause(18L);
		}
		int a2;
		if ((a2 = m.hp + n) > 100) {
			a2 = 100;
		}
		final int b = a2 - m.hp;
		m.hp += b;
		if (!this.inBattle) {
			m = this.party[0];
		}
		int n2 = 0;
		boolean b2 = true;
		while (b2) {
			this.drawWorld(this.graphics);
			if (n2 >= 24) {
				b2 = false;
			}
			else {
				final int n3 = m.sprite.x + 12 - this.cameraX;
				final int n4 = m.sprite.y + 12 - this.cameraY;
				++n2;
				this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
				String s;
				if (b > 0) {
					s = "+" + b;
				}
				else {
					s = "" + b;
				}
				Screen.drawOutlined(s, n3, n4 - n2, 16777215, 16711680, 33, this.graphics);
			}
			this.screen.repaintNow();
			pause(18L);
		}
	}

	public final void addSp(final int n)
	{
		System.out.println("addSp:" + n);
		RoleTemplate cn1;
		if (this.inBattle)
		{
			cn1 = this.battleTarget;
		}
		else
		{
			cn1 = this.party[this.activeIndex];
		}
		this.screen.closeWidget();
		while (this.screen.getWidget() != null)
		{
			this.drawWorld(this.graphics);
			this.screen.update();
			pause(18L);
		}
		int a2;
		if ((a2 = cn1.sp + n) > 100)
		{
			a2 = 100;
		}
		final int b = a2 - cn1.sp;
		cn1.sp += b;
		if (!this.inBattle)
		{
			cn1 = this.party[0];
		}
		int n2 = 0;
		boolean b2 = true;
		while (b2)
		{
			this.drawWorld(this.graphics);
			if (n2 >= 24)
			{
				b2 = false;
			}
			else
			{
				final int n3 = cn1.sprite.x + 12 - this.cameraX;
				final int n4 = cn1.sprite.y + 12 - this.cameraY;
				++n2;
				this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
				Screen.drawOutlined("+" + b, n3, n4 - n2, 16777215, 52224, 33, this.graphics);
			}
			this.screen.repaintNow();
			pause(18L);
		}
	}

	public final void playEnding()
	{
		showChoiceDialog("", (byte)0, (byte)-1, true, true, true);
		setUnitMode((byte)1, (byte)-1);
		this.screen.setMode((byte)0, (byte)-1);
		final String[] array = { "", "", "", "" };
		int n7 = 0;
		int n8 = 0;
		final int n = (this.screenHeight - ((Screen.fontHeight << 2) + 90) >> 1) + Screen.fontOffset;
		this.screen.resetKeys();
		int num = 0;
		while (true)
		{
			int n3 = n;
			this.graphics.setColor(0);
			for (int i = 0; i < num; i += 2)
			{
				this.graphics.drawLine(0, i, this.screenWidth, i);
			}
			if (num <= this.screenHeight + 10)
			{
				num += 10;
			}
			this.graphics.setColor(16777215);
			for (int j = 0; j <= n7; ++j)
			{
				if (j == n7)
				{
					this.graphics.setColor(0);
					this.graphics.fillRect(0, n3, this.screenWidth, Screen.fontHeight);
					this.graphics.setColor(16777215);
					this.graphics.drawString(array[j].substring(0, n8), this.screenWidth - Screen.font.stringWidth(array[j]) >> 1, n3, 20);
				}
				else
				{
					this.graphics.setColor(0);
					this.graphics.fillRect(0, n3, this.screenWidth, Screen.fontHeight);
					this.graphics.setColor(16777215);
					this.graphics.drawString(array[j], this.screenWidth - Screen.font.stringWidth(array[j]) >> 1, n3, 20);
				}
				n3 += 30;
			}
			final int key = this.screen.getKey();
			if (key == 32 || key == 16)
			{
				if (n7 >= 3)
				{
					break;
				}
				n7 = 3;
				n8 = array[3].length();
				this.screen.resetKeys();
			}
			else
			{
				if (n7 < 3)
				{
					if (++n8 >= array[n7].length())
					{
						++n7;
						n8 = 0;
					}
				}
				else if (n8 < array[n7].length())
				{
					++n8;
				}
				this.screen.repaintNow();
				pause(80L);
			}
		}
		this.setActive(false);
		if (this.confirmAndStart("\u8fd8\u6709\u5e0c\u671b\uff01\u4ed8\u8d392\u5143\u5373\u53ef\u5f53\u573a\u590d\u6d3b\u6240\u6709\u89d2\u8272\uff0c\u52a0\u6ee1\u7ea2\u84dd\uff0c\u8fd8\u9644\u8d605\u4e2a\u7ea2\u84dd\u7f50\uff0c\u591a\u723d\u554a\uff01\u540c\u610f\u4ed8\u8d39\u5417\uff1f",
				(byte)4))
		{
			try
			{
				ResourceLoader.open("");
				final Config config = new Config(ResourceLoader.loadData("" + this.battleId + ""));
				ResourceLoader.close();
				this.roundCount = this.savedRoundCount;
				System.arraycopy(this.savedAliveFlags, 0, this.aliveFlags, 0, this.savedAliveFlags.length);
				final String[] array2 = config.getFields("");
				for (int num5 = 0; num5 < this.partySize; ++num5)
				{
					if (this.aliveFlags[num5] == 1)
					{
						this.party[num5].tileX = Integer.parseInt(array2[num5 * 3]);
						this.party[num5].tileY = Integer.parseInt(array2[num5 * 3 + 1]);
						this.party[num5].setDirection(Integer.parseInt(array2[num5 * 3 + 2]));
						this.party[num5].sprite.setX(this.party[num5].tileX * 24);
						this.party[num5].sprite.setY(this.party[num5].tileY * 24);
						this.party[num5].hp = 100;
						this.party[num5].sp = 100;
						RoleTemplate.add(this.party[num5]);
					}
				}
				for (int n11 = 0; n11 < this.monsters.length; ++n11)
				{
					if (this.monsters[n11] != null && this.monsters[n11].state != 5)
					{
						final String string = "" + (n11 + 1);
						this.monsters[n11].sprite.setX(this.monsters[n11].tileX * 24);
						this.monsters[n11].sprite.setY(this.monsters[n11].tileY * 24);
						RoleTemplate.place(this.monsters[n11], Integer.parseInt(config.getField(string, 3)), Integer.parseInt(config.getField(string, 4)));
					}
				}
				if (!this.hasRoomFor(Item.getItem((byte)125), 5))
				{
					this.addItem(125, 5);
					this.showChoiceDialog("\u83b7\u5f975\u4e2a\u7ea2\u84dd\u7f50", (byte)0, (byte)-1, true, true, true);
				}
				this.partyMorale = 100;
				this.refreshStatus();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			this.setActive(true);
			this.showChoiceDialog("\u6240\u6709\u89d2\u8272\u5df2\u7ecf\u590d\u6d3b\uff01", (byte)0, (byte)-1, true, true, true);
			return;
		}
		this.showChoiceDialog("\u89d2\u8272\u5df2\u6b7b\uff0c\u5927\u4fa0\u8bf7\u63d0\u8fdb\u5ea6", (byte)0, (byte)-1, true, true, true);
		this.screen.setState((byte)0);
	}

	public final void awardVictory() {
		this.battleTarget = null;
		showChoiceDialog("", (byte) 0, (byte) -1, true, true, true);
		if (battleId != 130) {
			showChoiceDialog(randomTip(), (byte) 0, (byte) -1, true, true, true);
		}
		final int n = baseExp * (1 + roundCount) / (2 * roundCount) * expFactor;
		for (int i = 0; i < aliveFlags.length; i++) {
			if (aliveFlags[i] == 1) {
				party[i].exp += n;
				updateStats(party[i], 6);
				String text = party[i].name + "" + n + "";
				if (levelUp((RoleTemplate) party[i])) {
					text = text + "\n\u7b49\u7ea7\u63d0\u5347\u5230\u4e86" + party[i].attributes[0] + "";
					party[i].hp = 100;
					party[i].sp = 100;
				}
				showChoiceDialog(text, (byte) 0, (byte) -1, true, true, true);
			}
		}
		System.out.println("win: " + pendingMark);
		if (pendingMark != 0) {
			if (visitedMarks == null) {
				visitedMarks = new int[1];
				visitedMarks[0] = pendingMark;
			}
			else {
				final int[] a3 = new int[visitedMarks.length + 1];
				System.arraycopy(visitedMarks, 0, a3, 0, visitedMarks.length);
				a3[a3.length - 1] = pendingMark;
				visitedMarks = a3;
			}
			pendingMark = 0;
		}
		setMap();
	}

	public final void setActive(final boolean b) {
		this.uiState = (byte) (b ? 0 : 2);
		if (this.uiState == 0) {
			playTitleIntro(this.graphics);
		}
	}

	public final void pauseFor(final long millis) {
		try {
			this.drawWorld(this.graphics);
			this.screen.repaintNow();
			Thread.sleep(millis);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void setRoleLabel(final byte b, final byte b2) {
		RoleTemplate.find(b).setAnimation(Animation.load("" + b2, false));
	}
}
