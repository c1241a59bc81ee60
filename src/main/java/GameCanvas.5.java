import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
	private static int[] m_aSmallRange = {0, 7};
	private static int[] m_aWideRange = {0, 20};
	private static int[] m_aSettingsColors;
	private static int m_iAnchorX;
	private static int m_iStatBoxWidth;
	private static int[] m_aSettingsItems;
	private static int m_iStatBoxHeight;
	private static boolean hasUrl;
	private static String m_AppName;
	private static String m_AppInfoUrl;
	private static byte m_iEmptyTileIndex;
	private static int lineHeight2;
	private static int m_iTextStride;
	private static int m_iDrawFlags;
	private static byte[] m_aCurrentTextBytes;
	private static short[] m_aScaleTable;
	private static int m_iAnimTick;
	private static int m_iTrackTotalFrames;
	private static byte[][][] m_aMenuTileIdsPerLevel;
	private static int m_iCursorFrame;
	private static long m_iLastEnemyDeathTime;
	private static boolean m_bShieldBlinkActive;
	private static boolean m_bInputJustReleased;
	private static boolean m_bVibrationEnabled;
	private static boolean m_bIsPaused;
	private static Player[] m_Player;
	private static int[] m_aDrawOrder;
	private static int[] m_aFireKeyPressedTime;
	private static byte m_iCurrentMusicTrack;
	private static int m_iSavedDisplayedLevel;
	private static int m_iMotionState;
	private static boolean m_bIsDarkTheme;
	private static int m_iEnemyCount;
	private static int m_iTouchStartY;
	private static int m_iEnemyWavePhase;
	private static int m_iPlayerX;
	private static int m_iPlayerY;
	private static int m_iFireCooldown;
	private static int m_iRespawnTimer;
	private static int m_iBossShotCooldown;
	private static int m_iBackgroundScrollY;
	private static int m_iFooterY;
	private static int m_iDialogLineCount;
	private static int screenWidth;
	private static int screenHeight;
	private static Galaga m_MIDlet;
	private static SpriteAnimation[] m_Sprite;
	private static int m_iDisplayedLevel;
	private static int[][] m_UltimateMenuItems;
	private static byte[][] m_aMenuItemActions;
	private static byte[][] m_SpriteFrame2;
	private static int m_iLanguageId;
	private static int[] m_aMenuItems;
	private static int m_iCurrentMenu;
	private static int m_iSelectedItem;
	private static int[] m_aPrevMenuState;
	private static int[] m_aPrevScreenState;
	private static int m_iUltimateSettingsRowCount;
	private static int m_iSelectionStartRow;
	private static int MAX_ITEMS_PER_MENU;
	private static int m_iUltimateSettingsScrollRows;
	private static int m_iPauseHighscoreKeyIds;
	private static int m_iDialogLineHeight;
	private static int m_iMenuAnimTicks;
	private static int m_iItemTextX;
	private static int m_iMaxFlagLabelWidth;
	private static int m_iItemTextWidth;
	private static int m_iUltimateItemTextY;
	private static int m_iDialogStringCount;
	private static int m_iScrollOffset;
	private static int[][] m_aSpecialEffects;
	private static int[] m_aMenuHighlightItems;
	private static int fontHeight;
	private static int footerHeight;
	private static int tileWidth;
	private static int m_iSkillLevel;
	private static boolean m_bInGraceMode;
	private static int[] m_aBottleDamageFrames;
	private static boolean m_bScrollPagePending;
	private static int m_iItemTextHeight;
	private static int m_iUltimateControlMode;
	private static long m_iLastKeyTime;
	private static boolean m_bLevelKeyHeld;
	private static boolean m_bLevelKeyBackward;
	private static boolean m_bLevelKeyRepeating;
	private static int[] m_aTrackFrameDurations;
	private static int[] m_aSfxInstrumentIds;
	private static int m_iMaxPlayerFireCooldown;
	private static int m_iMaxShieldCount;
	private static int m_iMaxWeaponLevel;
	private static int m_iCurrentLevel;
	private static int m_iHighScoreListEndX;
	private static int m_iPageEntryRows;
	private static int m_iPauseItemCount;
	private static int m_iPauseScreenYOffset;
	private static boolean m_bPendingVibrate;

	/**
	 * m_iDialogLineHeight is later passed to getCompiledText in updateItemTextX as a text id, so
	 * 34 to 36 must stay valid ids there. Only skill level 3 sets both flags below.
	 */
	private static void Dialog_Init()
	{
		if (m_iSkillLevel == 1)
			m_iDialogLineHeight = 36;
		else if (m_iSkillLevel == 2)
			m_iDialogLineHeight = 34;
		else if (m_iSkillLevel == 3)
			m_iDialogLineHeight = 36;
		else
			m_iDialogLineHeight = 35;

		boolean shouldPlayNoSound = (m_iSkillLevel == 1 || m_iSkillLevel == 3);
		boolean shouldPlaySound = (m_iSkillLevel == 2 || m_iSkillLevel == 3);

		if (!m_bIsPaused)
		{
			stopAndUnloadAllSounds();

			for (int i = 0; i < 14; ++i)
			{
				// Only slots with a nonnegative m_aDrawOrder entry are touched. Started players
				// are stopped and released; all others only have their pressed time cleared.
				if (m_aDrawOrder[i] >= 0)
				{
					if (m_Player[i].getState() == Player.STARTED)
						stopAndRelease(i);
					else
						m_aFireKeyPressedTime[i] = 0;
				}
			}

			m_iCurrentMusicTrack = -1;
			m_iSavedDisplayedLevel = -1;
			m_bIsDarkTheme = false;
		}

		m_bShieldBlinkActive = shouldPlayNoSound;
		m_bInputJustReleased = shouldPlaySound;

		// No sound is queued when m_iDisplayedLevel is 10 or 60, in grace mode, or when it is 50
		// while menu 1 is open.
		if (m_iDisplayedLevel == 10 || m_iDisplayedLevel == 60 ||
			m_bInGraceMode || (m_iDisplayedLevel == 50 && m_iCurrentMenu == 1))
			return;

		queueSound(2, 1);
	}

	private static void toggleOption()
	{
		// Vibrates only when the option has just been switched on.
		setVibrationEnabled(!m_bVibrationEnabled);
		if (m_bVibrationEnabled)
			vibrateBriefly();
	}

	private static void saveGame()
	{
		DataOutputStream out = null;
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			out = new DataOutputStream(baos);

			// This field order is the save format, so any reader must take the same fields in the
			// same order. writeByte keeps only the low 8 bits of each int.
			out.writeByte(m_iSkillLevel);
			out.writeByte(m_bVibrationEnabled ? 1 : 0);
			out.writeByte(m_iLanguageId);
			out.writeInt(m_iCurrentLevel);
			out.writeInt(m_iMaxPlayerFireCooldown);
			out.writeInt(m_iMaxShieldCount);
			out.writeInt(m_iMaxWeaponLevel);

			GameCanvas.saveData(baos);
		}
		catch (Throwable t)
		{

		}
		finally
		{
			try
			{
				if (out != null)
					out.close();
			}
			catch (Throwable t2)
			{

			}
		}
	}

	private static void initMenuState()
	{
		m_iCurrentMenu = -1;
		m_iSelectedItem = -1;
		m_iSkillLevel = 0;
		m_iLanguageId = 0;

		// This array caps wrapped text at 105 lines in total, because buildItemList writes one row
		// per line.
		m_aSpecialEffects = new int[105][2];
		m_aMenuHighlightItems = new int[1];
		m_aPrevMenuState = new int[4];
		m_aPrevScreenState = new int[4];

		// -1 marks an empty history slot, which popHistory maps to menu 2.
		for (int i = 0; i < 4; ++i)
		{
			m_aPrevMenuState[i] = -1;
			m_aPrevScreenState[i] = -1;
		}
	}

	private static void handleInput()
	{
		if (m_bLevelKeyHeld)
		{
			// Auto-repeat: first step after 200 ms, then every 100 ms
			if (!m_bLevelKeyRepeating && System.currentTimeMillis() - m_iLastKeyTime > 200L
				|| m_bLevelKeyRepeating && System.currentTimeMillis() - m_iLastKeyTime > 100L)
			{
				m_bLevelKeyRepeating = true;
				m_iLastKeyTime = System.currentTimeMillis();

				// Steps through 0 to m_iCurrentLevel inclusive, wrapping at both ends.
				if (m_bLevelKeyBackward)
				{
					if (m_iHighScoreListEndX > 0)
						m_iHighScoreListEndX--;
					else
						m_iHighScoreListEndX = m_iCurrentLevel;
				}
				else
				{
					if (m_iHighScoreListEndX < m_iCurrentLevel)
						m_iHighScoreListEndX++;
					else
						m_iHighScoreListEndX = 0;
				}
			}
		}
		else if (getMenuType(m_iCurrentMenu) == 1 && m_bScrollPagePending)
		{
			// Moves the text up one page of m_iItemTextHeight, clamped between 0 and the total
			// rows minus the visible rows. A text that already fits is not moved.
			m_bScrollPagePending = false;

			if (m_iUltimateItemTextY > m_iDialogStringCount)
			{
				m_iScrollOffset -= m_iItemTextHeight;

				if (m_iScrollOffset < 0)
					m_iScrollOffset = 0;
				else if (m_iScrollOffset > m_iUltimateItemTextY - m_iDialogStringCount)
					m_iScrollOffset = m_iUltimateItemTextY - m_iDialogStringCount;
			}
		}

		if (m_iCurrentMenu != 1)
		{
			if (wasJustPressed(2048L))
				moveSelection(true);
			if (wasJustPressed(1024L))
				toggleOption();
		}

		if (wasJustPressed(131076L))
		{
			// Moves up, wrapping from row 2 to row m_aMenuItems[0] - 2 and skipping hidden rows.
			// This requires at least one visible row in that range.
			do
			{
				if (--m_iSelectedItem < 2)
					m_iSelectedItem = m_aMenuItems[0] - 2;
			} while ((m_aMenuItems[m_iSelectedItem] & 0x1000) != 0);
			updateItemTextX();
		}
		else if (wasJustPressed(262400L))
		{
			do
			{
				if (++m_iSelectedItem > m_aMenuItems[0] - 2)
					m_iSelectedItem = 2;
			} while ((m_aMenuItems[m_iSelectedItem] & 0x1000) != 0);
			updateItemTextX();
		}
		else if (wasJustPressed(32784L))
		{
			switch (m_iCurrentMenu)
			{
				case 3:
				case 8:
					if (m_aMenuItemActions[m_iCurrentMenu][m_iSelectedItem] == 5)
						moveSelection(false);
					if (m_aMenuItemActions[m_iCurrentMenu][m_iSelectedItem] == 6)
						toggleOption();
					if (m_aMenuItemActions[m_iCurrentMenu][m_iSelectedItem] == 40)
					{
						if (--m_iUltimateControlMode < 0)
							m_iUltimateControlMode = 2;
					}
					break;

				case 9:
					if (m_aMenuItems[m_iSelectedItem] == 65)
					{
						if (m_iHighScoreListEndX > 0)
							m_iHighScoreListEndX--;
						else
							m_iHighScoreListEndX = m_iCurrentLevel;
					}
					else if (m_aMenuItems[m_iSelectedItem] == 86)
					{
						if (m_iPageEntryRows > 0)
							m_iPageEntryRows--;
						else
							m_iPageEntryRows = 3;

						// At 3 the two rows after this one are hidden. recalcPaging must follow so
						// the row count and first selectable row match the new flags.
						if (m_iPageEntryRows == 3)
						{
							m_aMenuItems[m_iSelectedItem + 1] |= 0x1000;
							m_aMenuItems[m_iSelectedItem + 2] |= 0x1000;
						}
						else
						{
							m_aMenuItems[m_iSelectedItem + 1] &= ~0x1000;
							m_aMenuItems[m_iSelectedItem + 2] &= ~0x1000;
						}

						recalcPaging();
					}
					else if (m_aMenuItems[m_iSelectedItem] == 78)
					{
						if (m_iPauseItemCount == 1)
							m_iPauseItemCount = 2;
						else
							m_iPauseItemCount = 1;
					}
					break;
			}
		}
		else if (wasJustPressed(65600L))
		{
			switch (m_iCurrentMenu)
			{
				case 3:
				case 8:
					if (m_aMenuItemActions[m_iCurrentMenu][m_iSelectedItem] == 5)
						moveSelection(true);
					if (m_aMenuItemActions[m_iCurrentMenu][m_iSelectedItem] == 6)
						toggleOption();
					if (m_aMenuItemActions[m_iCurrentMenu][m_iSelectedItem] == 40)
					{
						if (++m_iUltimateControlMode > 2)
							m_iUltimateControlMode = 0;
					}
					break;

				case 9:
					if (m_aMenuItems[m_iSelectedItem] == 65)
					{
						if (m_iHighScoreListEndX < m_iCurrentLevel)
							m_iHighScoreListEndX++;
						else
							m_iHighScoreListEndX = 0;
					}
					else if (m_aMenuItems[m_iSelectedItem] == 86)
					{
						if (m_iPageEntryRows < 3)
							m_iPageEntryRows++;
						else
							m_iPageEntryRows = 0;

						if (m_iPageEntryRows == 3)
						{
							m_aMenuItems[m_iSelectedItem + 1] |= 0x1000;
							m_aMenuItems[m_iSelectedItem + 2] |= 0x1000;
						}
						else
						{
							m_aMenuItems[m_iSelectedItem + 1] &= ~0x1000;
							m_aMenuItems[m_iSelectedItem + 2] &= ~0x1000;
						}

						recalcPaging();
					}
					else if (m_aMenuItems[m_iSelectedItem] == 78)
					{
						if (m_iPauseItemCount == 1)
							m_iPauseItemCount = 2;
						else
							m_iPauseItemCount = 1;
					}
					break;
			}
		}
		else if (wasJustPressed(4096L))
		{
			// These key masks run the actions stored at index m_aMenuItems[0] - 1 or
			// m_aMenuItems[0] of the current menu's action table, so every table must be at least
			// m_aMenuItems[0] + 1 entries long.
			runAction(m_aMenuItemActions[m_iCurrentMenu][m_UltimateMenuItems[m_iCurrentMenu][0] - 1]);
		}
		else if (wasJustPressed(8192L))
		{
			runAction(m_aMenuItemActions[m_iCurrentMenu][m_UltimateMenuItems[m_iCurrentMenu][0]]);
		}
		else if (wasJustPressed(20512L))
		{
			runAction(m_aMenuItemActions[m_iCurrentMenu][m_UltimateMenuItems[m_iCurrentMenu][0] - 1]);
		}

		// A held key scrolls one row per call, within the same bounds.
		if (isHeld(131076L))
		{
			if (m_iScrollOffset > 0)
				m_iScrollOffset--;
		}
		else if (isHeld(262400L))
		{
			if (m_iScrollOffset < m_iUltimateItemTextY - m_iDialogStringCount)
				m_iScrollOffset++;
		}
	}

	/**
	 * Keeps m_iPauseHighscoreKeyIds, the first visible row, placed so the selected row lies inside
	 * a window of MAX_ITEMS_PER_MENU selectable rows. Hidden rows take no space. A value of 0
	 * means no window has been set yet, and it becomes the first selectable row.
	 */
	private static void updateScrollWindow()
	{
		if (m_iPauseHighscoreKeyIds == 0)
		{
			m_iPauseHighscoreKeyIds = m_iSelectionStartRow;
			return;
		}

		if (m_iSelectedItem < m_iPauseHighscoreKeyIds)
			m_iPauseHighscoreKeyIds = m_iSelectedItem;

		int nSelectableCount = 0;
		for (int i = m_iSelectionStartRow; i < m_aMenuItems[0] - 2 + 1; ++i)
		{
			if ((m_aMenuItems[i] & 0x1000) == 0)
				nSelectableCount++;
		}

		if (nSelectableCount <= MAX_ITEMS_PER_MENU)
		{
			m_iPauseHighscoreKeyIds = m_iSelectionStartRow;
			return;
		}

		int nSelectableBefore = 0;
		int nSelectableAfter = 0;

		for (int i = m_iPauseHighscoreKeyIds; i < m_iSelectedItem; ++i)
		{
			if ((m_aMenuItems[i] & 0x1000) == 0)
				nSelectableBefore++;
		}

		if (nSelectableBefore >= MAX_ITEMS_PER_MENU)
		{
			// The top moves past enough selectable rows to bring the selection to the last visible
			// slot. For example, with 3 slots, top 2, selection 6 and nothing hidden: 4 rows come
			// before the selection, so the top advances past 2 rows to row 4, showing rows 4 to 6.
			for (int j = nSelectableBefore - MAX_ITEMS_PER_MENU + 1; j > 0;)
			{
				if ((m_aMenuItems[m_iPauseHighscoreKeyIds] & 0x1000) == 0)
					--j;

				m_iPauseHighscoreKeyIds++;
			}
		}
		else
		{
			for (int k = m_iSelectedItem; k < m_aMenuItems[0] - 2 + 1; ++k)
			{
				if ((m_aMenuItems[k] & 0x1000) == 0)
					nSelectableAfter++;
			}

			if (nSelectableBefore + nSelectableAfter >= MAX_ITEMS_PER_MENU)
				return;

			int nRemainingToFill = MAX_ITEMS_PER_MENU - (nSelectableBefore + nSelectableAfter);
			// There are too few rows after the selection to fill the window, so the top moves back
			// until the gap is filled, stopping at row 1.
			while (m_iPauseHighscoreKeyIds > 1 && nRemainingToFill > 0)
			{
				if ((m_aMenuItems[m_iPauseHighscoreKeyIds] & 0x1000) == 0)
					--nRemainingToFill;

				m_iPauseHighscoreKeyIds--;
			}
		}
	}

	/**
	 * Case 4 reuses case 2. Case 1 on any menu other than 1 runs the selected row's own action.
	 */
	private static void runAction(int action)
	{
		switch (action)
		{
			case 0:
				break;

			case 1:
				switch (m_iCurrentMenu)
				{
					case 1:
						saveGame();
						requestState(20);
						break;

					default:
						runAction(m_aMenuItemActions[m_iCurrentMenu][m_iSelectedItem]);
						break;
				}
				break;

			case 2:
				switch (m_iCurrentMenu)
				{
					case 2:
						requestState(40);
						break;

					default:
						setScreen(popHistory(m_aPrevScreenState), popHistory(m_aPrevMenuState), false);
						break;
				}
				break;

			case 3:
				switch (m_iCurrentMenu)
				{
					case 5:
						if (hasUrl)
							m_AppName = m_AppInfoUrl;
						break;

					case 6:
						requestState(100);
						break;

					case 7:
						GameCanvas.loadResources();
						requestState(40);
						break;
				}
				break;

			case 4:
				runAction(2);
				break;

			case 5:
				moveSelection(true);
				break;

			case 6:
				toggleOption();
				break;

			case 7:
				openScreen(3);
				break;

			case 8:
				openScreen(4);
				break;

			case 10:
				openScreen(6);
				break;

			case 11:
				setScreen(5, 2, true);
				break;

			case 14:
				openScreen(7);
				break;

			case 15:
				openScreen(9);
				break;

			case 16:
				// loadResources reloads these sprites; until then, recalcPaging uses its fallback
				// heights.
				m_Sprite[8] = null;
				m_Sprite[10] = null;
				m_Sprite[12] = null;
				initGameData();
				stopAllPlayers();

				acquirePlayer(2);
				acquirePlayer(6);
				acquirePlayer(7);
				acquirePlayer(8);
				acquirePlayer(9);
				acquirePlayer(10);
				acquirePlayer(11);
				acquirePlayer(12);
				acquirePlayer(13);
				acquirePlayer(14);
				acquirePlayer(15);
				acquirePlayer(17);
				acquirePlayer(18);
				acquirePlayer(19);

				m_aTrackFrameDurations = new int[128];
				m_aSfxInstrumentIds = new int[128];
				resetGame();
				m_iPauseScreenYOffset = 1;
				m_bPendingVibrate = false;
				requestState(60);
				clearKeys();
				break;

			case 17:
				if (m_iHighScoreListEndX < m_iCurrentLevel)
					m_iHighScoreListEndX++;
				else
					m_iHighScoreListEndX = 0;
				break;

			case 18:
				openScreen(10);
				break;

			case 19:
				clearKeys();
				m_bInGraceMode = false;
				requestState(60);
				break;

			case 20:
				openScreen(11);
				break;

			case 21:
				openScreen(12);
				break;

			case 22:
				openScreen(13);
				break;

			case 23:
				openScreen(14);
				break;

			case 24:
				openScreen(15);
				break;

			case 25:
				String sVersion = null;

				sVersion = ((MIDlet) m_MIDlet).getAppProperty("MIDlet-Version");
				if (sVersion != null)
					setNamedEntry(8, sVersion.trim());

				// Internal-Version gets a ", " prefix so entry 9 reads as a suffix to entry 8.
				// getAppProperty returns null for an absent attribute, and the entry is then left
				// unchanged.
				sVersion = ((MIDlet) m_MIDlet).getAppProperty("Internal-Version");
				if (sVersion != null)
					setNamedEntry(9, (new StringBuffer()).append(", ").append(sVersion.trim()).toString());

				openScreen(16);
				break;

			case 26:
				if (m_iPageEntryRows < 3)
					m_iPageEntryRows++;
				else
					m_iPageEntryRows = 0;

				if (m_iPageEntryRows == 3)
				{
					m_aMenuItems[m_iSelectedItem + 1] |= 0x1000;
					m_aMenuItems[m_iSelectedItem + 2] |= 0x1000;
				}
				else
				{
					m_aMenuItems[m_iSelectedItem + 1] &= ~0x1000;
					m_aMenuItems[m_iSelectedItem + 2] &= ~0x1000;
				}

				recalcPaging();
				break;

			case 27:
				if (m_iPauseItemCount == 1)
					m_iPauseItemCount = 2;
				else
					m_iPauseItemCount = 1;
				break;

			case 30:
				// Rows start at index 2, so this passes a zero-based position.
				setSelection(m_iSelectedItem - 2);
				saveGame();
				requestState(20);
				break;

			case 40:
				if (++m_iUltimateControlMode > 2)
					m_iUltimateControlMode = 0;
				break;
		}
	}

	private static void updateItemTextX()
	{
		if (m_aMenuItems[m_iSelectedItem] == 24)
			m_iItemTextX = measureLineWidth(getCompiledText(m_iDialogLineHeight)) + measureLineWidth(encodeText(": "));
		else if (m_aMenuItems[m_iSelectedItem] == 25)
			m_iItemTextX = measureLineWidth(getCompiledText(m_bVibrationEnabled ? 34 : 35)) + measureLineWidth(encodeText(": "));
		else
			m_iItemTextX = 0;

		m_iItemTextX += measureLineWidth(getCompiledText(m_aMenuItems[m_iSelectedItem]));
	}

	/**
	 * Type 0 screens start at index 1 and all others at 0. recalcPaging then moves either one up
	 * to the first selectable row.
	 */
	private static void openScreen(int nScreen)
	{
		switch (getMenuType(nScreen))
		{
			case 0:
				setScreen(nScreen, 1, true);
				break;

			default:
				setScreen(nScreen, 0, true);
				break;
		}
	}

	private static void setScreen(int nScreen, int nKeyId, boolean bPushHistory)
	{
		if (nScreen == 2)
			m_bInGraceMode = false;

		switch (getMenuType(nScreen))
		{
			case 0:
				switch (nScreen)
				{
					case 2:
						int nEnterNameIndex = -1;
						for (int i = 2; i < m_UltimateMenuItems[2][0]; ++i)
						{
							// The match uses only the low 12 bits, so the entry is found whether
							// or not its 0x1000 hidden flag is set. It stays hidden unless hasUrl
							// is set.
							if ((m_UltimateMenuItems[2][i] & 0xFFF) == 101)
							{
								nEnterNameIndex = i;
								break;
							}
						}

						if (!hasUrl || nEnterNameIndex < 0)
							m_UltimateMenuItems[2][nEnterNameIndex] |= 0x1000;
						else
							m_UltimateMenuItems[2][nEnterNameIndex] &= ~0x1000;
						break;
				}
				break;

			case 1:
				selectPage(0);

				// Calculate the maximum possible rows available
				int nScrollAreaRows = (screenHeight - (18 + fontHeight + 10) - 12) / lineHeight2;

				m_iDialogStringCount = nScrollAreaRows;

				setSingleItem(m_aMenuItems[2], screenWidth - 16 - 6);
				break;

			case 3:
				selectPage(0);

				// Calculate the maximum possible rows available
				nScrollAreaRows = (screenHeight - (18 + fontHeight + 10) - 12) / lineHeight2;

				m_iDialogStringCount = nScrollAreaRows;
				break;
		}

		// Both pushes record the screen being left, so they must run before m_iCurrentMenu and
		// m_iSelectedItem are overwritten; popHistory later restores the two values as a pair.
		if (bPushHistory)
			pushHistory(m_iCurrentMenu, m_aPrevScreenState);

		m_iCurrentMenu = nScreen;

		if (bPushHistory)
			pushHistory(m_iSelectedItem, m_aPrevMenuState);

		m_iSelectedItem = nKeyId;

		m_aMenuItems = m_UltimateMenuItems[m_iCurrentMenu];
		recalcPaging();

		switch (getMenuType(m_iCurrentMenu))
		{
			case 0:
				m_iMenuAnimTicks = 4;
				updateItemTextX();
				break;

			case 1:
				int nRowsNeeded = 0;

				switch (m_iCurrentMenu)
				{
					case 14:
						selectPage(0);

						// Calculate the maximum possible rows available
						int nScrollAreaRows = (screenHeight - (18 + fontHeight + 10) - 12) / lineHeight2;

						m_iDialogStringCount = nScrollAreaRows;

						for (int i = 0; i < m_aBottleDamageFrames.length; ++i)
							nRowsNeeded += getFrameCount(m_aBottleDamageFrames[i], screenWidth - 16 - 6);

						// Text that fits is laid out at full width. Otherwise the width loses 18
						// more pixels and the wrapping is redone at that narrower width.
						if (nRowsNeeded <= m_iDialogStringCount)
							buildItemList(m_aBottleDamageFrames.length, m_aBottleDamageFrames, screenWidth - 16 - 6);
						else
							buildItemList(m_aBottleDamageFrames.length, m_aBottleDamageFrames, screenWidth - 16 - 18 - 6);
						break;

					default:
						selectPage(0);

						// Calculate the maximum possible rows available
						nScrollAreaRows = (screenHeight - (18 + fontHeight + 10) - 12) / lineHeight2;

						m_iDialogStringCount = nScrollAreaRows;

						if (getFrameCount(m_aMenuItems[2], screenWidth - 16 - 6) <= m_iDialogStringCount)
							setSingleItem(m_aMenuItems[2], screenWidth - 16 - 6);
						else
							setSingleItem(m_aMenuItems[2], screenWidth - 16 - 18 - 6);
						break;
				}
				break;

			case 3:
				m_iMenuAnimTicks = 4;
				updateItemTextX();
				break;
		}

		if (getMenuType(m_iCurrentMenu) != 1)
		{
			m_iMaxFlagLabelWidth = 0;
			m_iItemTextWidth = 0;

			int j = 1;
			if (getMenuType(m_iCurrentMenu) == 3)
				j = 2;

			for (; j <= m_aMenuItems[0] - 2; ++j)
			{
				if ((m_UltimateMenuItems[m_iCurrentMenu][j] & 0x1000) == 0)
				{
					if (j == 1)
						selectPage(1);
					else if (j == 2)
						selectPage(0);

					int nWidth = 0;
					if (m_iCurrentMenu == 9 && j >= 3)
					{
						nWidth = findIndex((new StringBuffer()).append(decodeText(78)).append("   ").append(decodeText(90)).toString());
					}
					else if (m_iCurrentMenu == 3 && j >= 2)
					{
						if (j == 2 || j == 3)
							nWidth = findIndex((new StringBuffer()).append(decodeText(m_UltimateMenuItems[m_iCurrentMenu][j])).append("  <").append("*").append(decodeText(35)).append(">").toString());
						else
							nWidth = findIndex((new StringBuffer()).append(decodeText(m_UltimateMenuItems[m_iCurrentMenu][j])).append("   ").append(decodeText(98)).toString());
					}
					else if (m_iCurrentMenu == 10 && j >= 2)
					{
						int nValue = 0;

						if (j == 2)
							nValue = m_iMaxPlayerFireCooldown;
						else if (j == 3)
							nValue = m_iMaxShieldCount;
						else
							nValue = m_iMaxWeaponLevel;

						nWidth = findIndex((new StringBuffer()).append(decodeText(m_UltimateMenuItems[m_iCurrentMenu][j])).append(": ").append(nValue).toString());
					}
					else
						nWidth = getTextLength(m_UltimateMenuItems[m_iCurrentMenu][j]);

					if (m_iMaxFlagLabelWidth < nWidth)
						m_iMaxFlagLabelWidth = nWidth;

					if (j > 1)
					{
						SpriteAnimation spr = m_Sprite[2];
						byte h = m_SpriteFrame2[m_iCurrentMenu][j];

						// The column width is 12/5 of the item's m_Sprite[2] frame width; for
						// example, 10 gives 24. The step after this loop adds that width plus half
						// again, so the label width grows by 36.
						if (m_iItemTextWidth < (spr._widths[h] * 12) / 5)
							m_iItemTextWidth = (spr._widths[h] * 12) / 5;
					}
				}
			}

			m_iMaxFlagLabelWidth += m_iItemTextWidth + (m_iItemTextWidth / 2);
		}

		requestState(50);
	}

	/**
	 * Returns 1 for screens 11 to 16, 3 for screens 1, 5, 6 and 7, and 0 otherwise. openScreen,
	 * setScreen and handleInput all branch on this value.
	 */
	private static int getMenuType(int index)
	{
		switch (index)
		{
			case 11:
				return 1;
			case 12:
				return 1;
			case 13:
				return 1;
			case 14:
				return 1;
			case 15:
				return 1;
			case 16:
				return 1;

			case 5:
				return 3;
			case 6:
				return 3;
			case 1:
				return 3;
			case 7:
				return 3;

			default:
				return 0;
		}
	}

	private static void pushHistory(int value, int[] range)
	{
		for (int i = 3; i > 0; --i)
			range[i] = range[i - 1];

		range[0] = value;
	}

	/**
	 * The history is four deep and pushHistory drops the oldest entry. An empty slot holds -1 from
	 * initMenuState, so popping past the oldest entry falls back to menu 2.
	 */
	private static int popHistory(int[] range)
	{
		int nPoppedValue = range[0];

		for (int i = 0; i < 3; ++i)
			range[i] = range[i + 1];

		return nPoppedValue < 0 ? 2 : nPoppedValue;
	}

	private static void recalcPaging()
	{
		m_iUltimateSettingsRowCount = 0;
		m_iSelectionStartRow = -1;

		// Entries flagged with 0x1000 are hidden and not selectable
		for (int i = 2; i <= m_aMenuItems[0] - 2; ++i)
		{
			if ((m_aMenuItems[i] & 0x1000) == 0)
			{
				if (m_iSelectionStartRow == -1)
					m_iSelectionStartRow = i;

				m_iUltimateSettingsRowCount++;
			}
		}

		int nCurrY = screenHeight;

		nCurrY -= 1;
		// Sprites 8, 10 and 12 are null after action 16 and until loadResources runs. The fallback
		// heights of 10 and 1 keep the layout computable in that window.
		nCurrY -= (m_Sprite[12] == null ? 10 : m_Sprite[12]._heights[0]);
		nCurrY -= footerHeight;
		nCurrY -= (m_Sprite[10] == null ? 1 : m_Sprite[10]._heights[0]);
		nCurrY -= 4;
		nCurrY -= fontHeight;
		nCurrY -= 12;
		nCurrY -= 10;

		// Rows are 60 pixels tall. For example, with screenHeight 320, fontHeight 16, footerHeight
		// 20 and sprites 10 and 12 null, 320 - 1 - 10 - 20 - 1 - 4 - 16 - 12 - 10 = 246, which
		// gives 4 rows.
		int nItemsAvailable = (nCurrY) / 60;

		MAX_ITEMS_PER_MENU = nItemsAvailable;
		if (m_iUltimateSettingsRowCount > MAX_ITEMS_PER_MENU)
		{
			// When the rows do not fit, two strips are reserved, each the height of m_Sprite[14]
			// frame 2 plus 2 pixels, and the count is recomputed.
			nCurrY -= 2 * (m_Sprite[14]._heights[2] + 2);

			MAX_ITEMS_PER_MENU = nCurrY / 60;
		}

		// The count never drops below 1, so updateScrollWindow always shows at least one row.
		if (MAX_ITEMS_PER_MENU == 0)
			MAX_ITEMS_PER_MENU = 1;

		// Because of this clamp, openScreen's starting index of 0 or 1 ends up on the first
		// selectable row.
		if (m_iSelectedItem < m_iSelectionStartRow)
			m_iSelectedItem = m_iSelectionStartRow;

		m_iUltimateSettingsScrollRows = m_iUltimateSettingsRowCount <= MAX_ITEMS_PER_MENU ? m_iUltimateSettingsRowCount : MAX_ITEMS_PER_MENU;
	}

	private static void setSingleItem(int nItemId, int nRegionSize)
	{
		m_aMenuHighlightItems[0] = nItemId;
		buildItemList(1, m_aMenuHighlightItems, nRegionSize);
	}

	/**
	 * Flattens the items into m_aSpecialEffects rows of {item id, line index within the item}. An
	 * item that wraps to zero lines still takes one row. m_iUltimateItemTextY ends as the total
	 * row count.
	 */
	private static void buildItemList(int nItemCount, int[] itemArray, int nRegionSize)
	{
		selectPage(0);
		m_iScrollOffset = 0;
		m_iUltimateItemTextY = 0;

		for (int i = 0; i < nItemCount; ++i)
		{
			int nFrameCount = 0;
			nFrameCount = getFrameCount(itemArray[i], nRegionSize);

			if (nFrameCount == 0)
				nFrameCount = 1;

			for (int v = 0; v < nFrameCount; ++v)
			{
				m_aSpecialEffects[m_iUltimateItemTextY + v][0] = itemArray[i];
				m_aSpecialEffects[m_iUltimateItemTextY + v][1] = v;
			}

			m_iUltimateItemTextY += nFrameCount;
		}

		// Calculate the number of rows available for scrolling
		int nAvailableRows = (screenHeight - (18 + fontHeight + 10) - 12) / tileWidth;
		m_iDialogStringCount = nAvailableRows;
	}

	/**
	 * Each sprite loads its data, then its image from the next resource id. All three must exist
	 * before openScreen(2), because recalcPaging reads their frame heights.
	 */
	private static void loadResources()
	{
		byte[] aScrnImg64 = loadResourceData(8);

		m_Sprite[8] = new SpriteAnimation();
		m_Sprite[8].load(aScrnImg64, 0);

		byte[] aScrnImg1 = loadResourceData(9);
		m_Sprite[8].loadImage(aScrnImg1, 0, false);

		byte[] aScrnImg65 = loadResourceData(10);

		m_Sprite[10] = new SpriteAnimation();
		m_Sprite[10].load(aScrnImg65, 0);

		byte[] aScrnImg2 = loadResourceData(11);
		m_Sprite[10].loadImage(aScrnImg2, 0, false);

		byte[] aScrnImg66 = loadResourceData(12);

		m_Sprite[12] = new SpriteAnimation();
		m_Sprite[12].load(aScrnImg66, 0);

		byte[] aScrnImg3 = loadResourceData(13);
		m_Sprite[12].loadImage(aScrnImg3, 0, false);

		openScreen(2);
	}
}
