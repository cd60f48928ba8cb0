/*
 * The screen life cycle that GameUtil's run() drives. A change is only requested here: setScreen
 * and switchScreen record the target and queue event 45, and run() commits it on that event: it
 * calls leaveScreen() for the outgoing screen when stopRequested is set, moves screenId to the
 * target (through loader screen 3 or 4 when the via code is not 2, keeping the final target in
 * finalScreen), and calls enterScreen() when reloadPending is set. updateScreen() runs the
 * current screen's update on every pass that has work. The three dispatches call the handlers
 * GameUtil has for each screen; a screen with no handler for a phase does nothing in it.
 */
public abstract class BaseScreen {
	/** The screen now running. */
	protected short screenId;
	/** The screen a pending change goes to. */
	protected short targetScreen;
	/** While a loader runs: the screen it hands over to. */
	protected short finalScreen;
	/** The via code of the pending change: 2 direct, 3 or 4 through that loader screen. */
	protected short viaScreen;
	/** Runs the update on every pass, not only on passes with events. */
	protected boolean updateEveryPass = false;
	/** The pending change enters the target (ENTER runs). */
	protected boolean reloadPending;
	/** The pending change leaves the current screen (LEAVE runs). */
	protected boolean stopRequested;
	/** The last screen shown other than loader 4. */
	protected short lastScreen;

	/**
	 * Requests a change to screen, entering it; via 2 goes directly, 3 and 4 pass through that
	 * loader screen first.
	 */
	public final void setScreen(short screen, short via) {
		targetScreen = screen;
		viaScreen = via;
		reloadPending = true;
		stopRequested = true;
		GameUtil.addToQueue(45);
	}

	/**
	 * Returns to screen without entering it again: its widgets were kept by pushState.
	 */
	public final void switchScreen(short screen) {
		targetScreen = screen;
		reloadPending = false;
		stopRequested = true;
		GameUtil.addToQueue(45);
	}

	/**
	 * A loader is done: go on directly to the screen it loaded for.
	 */
	public final void finish() {
		setScreen(finalScreen, (short) 2);
		updateEveryPass = false;
	}

	/** ENTER: runs after the layer of the new screen is loaded. */
	protected final void enterScreen() {
		GameUtil g = (GameUtil) this;
		switch (screenId) {
			case 1: g.enterStartSoundLevel(); break;
			case 3: g.enterStartupLoad(); break;
			case 4: g.enterLoader(); break;
			case 5: g.enterDialog(); break;
			case 6: g.enterPauseMenu(); break;
			case 7: g.enterInterruptNotice(); break;
			case 8: g.enterTitle(); break;
			case 9: g.enterMainMenu(); break;
			case 10: g.enterProfileMenu(); break;
			case 11: g.enterHelp(); break;
			case 12: g.enterAbout(); break;
			case 13: g.enterOptions(); break;
			case 14: g.enterProfileList(); break;
			case 15: g.enterFullName(); break;
			case 16: g.enterBirthDate(); break;
			case 17: g.enterFlagChoice(); break;
			case 18: g.enterNumerologyMenu(); break;
			case 19: g.enterReveal(); break;
			case 20: g.enterNumber(); break;
			case 21: g.enterMeaning(); break;
			case 22: g.enterGame2(); break;
			case 23: g.enterGameMenu(); break;
			case 24: g.enterGame0(); break;
			case 25: g.enterGame1(); break;
			case 26: g.enterGame3(); break;
			case 27: g.enterGame4(); break;
			case 28: g.enterGame5(); break;
			case 29: g.enterGame6(); break;
			case 30: g.enterGame7(); break;
			case 31: g.enterGame8(); break;
			case 32: g.enterCompatMenu(); break;
			case 33: g.enterCompatNames(); break;
			case 34: g.enterCompatNameBar(); break;
			case 35: g.enterCompatDates(); break;
			case 36: g.enterCompatDateBar(); break;
			case 37: g.enterCompatNumbers(); break;
			case 38: g.enterCompatNumberBar(); break;
			case 39: g.enterCompatTotalBar(); break;
			case 40: g.enterCompatSave(); break;
			case 41: g.enterMeaningsTree(); break;
			case 43: g.enterQuiz(); break;
			case 44: g.enterCompatResult(); break;
			case 45: g.enterCompatBrowse(); break;
			case 46: g.enterSoundLevel(); break;
			case 48: g.enterOperatorLinks(); break;
		}
	}

	/** UPDATE: the current screen's per-pass work. */
	protected final void updateScreen() {
		GameUtil g = (GameUtil) this;
		switch (screenId) {
			case 1: g.updateStartSoundLevel(); break;
			case 3: g.updateStartupLoad(); break;
			case 4: g.updateLoader(); break;
			case 5: g.updateDialog(); break;
			case 6: g.updatePauseMenu(); break;
			case 7: g.updateInterruptNotice(); break;
			case 8: g.updateTitle(); break;
			case 9: g.updateMainMenu(); break;
			case 10: g.updateProfileMenu(); break;
			case 11: g.updateHelp(); break;
			case 12: g.updateAbout(); break;
			case 13: g.updateOptions(); break;
			case 14: g.updateProfileList(); break;
			case 15: g.updateFullName(); break;
			case 16: g.updateBirthDate(); break;
			case 17: g.updateFlagChoice(); break;
			case 18: g.updateNumerologyMenu(); break;
			case 19: g.updateReveal(); break;
			case 20: g.updateNumber(); break;
			case 21: g.updateMeaning(); break;
			case 22: g.updateGame2(); break;
			case 23: g.updateGameMenu(); break;
			case 24: g.updateGame0(); break;
			case 25: g.updateGame1(); break;
			case 26: g.updateGame3(); break;
			case 27: g.updateGame4(); break;
			case 28: g.updateGame5(); break;
			case 29: g.updateGame6(); break;
			case 30: g.updateGame7(); break;
			case 31: g.updateGame8(); break;
			case 32: g.updateCompatMenu(); break;
			case 33: g.updateCompatNames(); break;
			case 34: g.updateCompatNameBar(); break;
			case 35: g.updateCompatDates(); break;
			case 36: g.updateCompatDateBar(); break;
			case 37: g.updateCompatNumbers(); break;
			case 38: g.updateCompatNumberBar(); break;
			case 39: g.updateCompatTotalBar(); break;
			case 40: g.updateCompatSave(); break;
			case 41: g.updateMeaningsTree(); break;
			case 43: g.updateQuiz(); break;
			case 44: g.updateCompatResult(); break;
			case 45: g.updateCompatBrowse(); break;
			case 46: g.updateSoundLevel(); break;
			case 48: g.updateOperatorLinks(); break;
		}
	}

	/** LEAVE: the outgoing screen's clean-up; only overlays and the profile list have one. */
	protected final void leaveScreen() {
		GameUtil g = (GameUtil) this;
		switch (screenId) {
			case 5: g.leaveDialog(); break;
			case 6: g.leavePauseMenu(); break;
			case 7: g.leaveInterruptNotice(); break;
			case 14: g.leaveProfileList(); break;
		}
	}
}
