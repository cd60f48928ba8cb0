/*
 * The screen life cycle that GameUtil's run() drives. A change is only requested here: setScreen
 * and switchScreen record the target and queue event 45, and run() commits it on that event: it
 * calls leaveScreen() for the outgoing screen when stopRequested is set, moves screenId to the
 * target (through loader screen 3 or 4 when the via code is not 2, keeping the final target in
 * previousScreen), and calls enterScreen() when reloadPending is set. onActivate() runs the
 * current screen's update on every pass that has work. The three dispatches call the handlers
 * GameUtil has for each screen; a screen with no handler for a phase does nothing in it.
 */
public abstract class BaseScreen {
	/** The screen now running. */
	protected short screenId;
	/** The screen a pending change goes to. */
	protected short targetScreen;
	/** While a loader runs: the screen it hands over to. */
	protected short previousScreen;
	/** The via code of the pending change: 2 direct, 3 or 4 through that loader screen. */
	protected short requestedScreen;
	/** Runs the update on every pass, not only on passes with events. */
	protected boolean screenChanged = false;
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
		requestedScreen = via;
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
		setScreen(previousScreen, (short) 2);
		screenChanged = false;
	}

	/** ENTER: runs after the layer of the new screen is loaded. */
	protected final void enterScreen() {
		GameUtil g = (GameUtil) this;
		switch (screenId) {
			case 1: g.enterMenu(); break;
			case 3: g.handleStop(); break;
			case 4: g.startGame(); break;
			case 5: g.tickScreen(); break;
			case 6: g.showResultScreen(); break;
			case 7: g.openEntryScreen(); break;
			case 8: g.exitToMain(); break;
			case 9: g.showStatus(); break;
			case 10: g.showProfileMenu(); break;
			case 11: g.showHelp(); break;
			case 12: g.showOptions(); break;
			case 13: g.showMainMenu(); break;
			case 14: g.handlePause(); break;
			case 15: g.confirmSelection(); break;
			case 16: g.checkPlayerReady(); break;
			case 17: g.showFlagChoice(); break;
			case 18: g.showNumerologyMenu(); break;
			case 19: g.startReveal(); break;
			case 20: g.showNumber(); break;
			case 21: g.showMeaning(); break;
			case 22: g.selectSlot2(); break;
			case 23: g.onCancel2(); break;
			case 24: g.selectSlot0(); break;
			case 25: g.selectSlot1(); break;
			case 26: g.selectSlot3(); break;
			case 27: g.selectSlot4(); break;
			case 28: g.selectSlot5(); break;
			case 29: g.selectSlot6(); break;
			case 30: g.selectSlot7(); break;
			case 31: g.selectSlot8(); break;
			case 32: g.enterCompatMenu(); break;
			case 33: g.enterCompatNames(); break;
			case 34: g.enterCompatNameBar(); break;
			case 35: g.enterCompatDates(); break;
			case 36: g.enterCompatDateBar(); break;
			case 37: g.enterStateOne(); break;
			case 38: g.enterStateTwo(); break;
			case 39: g.enterStateThree(); break;
			case 40: g.enterStateFour(); break;
			case 41: g.showMeaningsTree(); break;
			case 43: g.startQuiz(); break;
			case 44: g.enterStateFive(); break;
			case 45: g.enterStateSix(); break;
			case 46: g.initSelection(); break;
			case 48: g.onBack(); break;
		}
	}

	/** UPDATE: the current screen's per-pass work. */
	protected final void onActivate() {
		GameUtil g = (GameUtil) this;
		switch (screenId) {
			case 1: g.handleSelection(); break;
			case 3: g.updateLoadProgress(); break;
			case 4: g.stepGame(); break;
			case 5: g.handleAction(); break;
			case 6: g.processInput(); break;
			case 7: g.confirmEntry(); break;
			case 8: g.handleConfirm(); break;
			case 9: g.handleGameKeys(); break;
			case 10: g.handleProfileMenu(); break;
			case 11: g.handleBackKey(); break;
			case 12: g.handleCancelKey(); break;
			case 13: g.handleNavKeys(); break;
			case 14: g.handleEditorInput(); break;
			case 15: g.handleDialogInput(); break;
			case 16: g.handleDateInput(); break;
			case 17: g.handleFlagChoice(); break;
			case 18: g.handleNumerologyMenu(); break;
			case 19: g.updateReveal(); break;
			case 20: g.handleNumber(); break;
			case 21: g.handleMeaning(); break;
			case 22: g.afterSelect2(); break;
			case 23: g.onSelect(); break;
			case 24: g.afterSelect0(); break;
			case 25: g.afterSelect1(); break;
			case 26: g.afterSelect3(); break;
			case 27: g.afterSelect4(); break;
			case 28: g.afterSelect5(); break;
			case 29: g.afterSelect6(); break;
			case 30: g.afterSelect7(); break;
			case 31: g.afterSelect8(); break;
			case 32: g.updateCompatMenu(); break;
			case 33: g.updateCompatNames(); break;
			case 34: g.updateCompatNameBar(); break;
			case 35: g.updateCompatDates(); break;
			case 36: g.updateStepOne(); break;
			case 37: g.updateStepTwo(); break;
			case 38: g.updateStepThree(); break;
			case 39: g.updateStepFour(); break;
			case 40: g.updateStepSix(); break;
			case 41: g.handleMeaningsTree(); break;
			case 43: g.handleQuiz(); break;
			case 44: g.updateStepFive(); break;
			case 45: g.updateStepSeven(); break;
			case 46: g.handleSlider(); break;
			case 48: g.onPlatformLink(); break;
		}
	}

	/** LEAVE: the outgoing screen's clean-up; only overlays and the profile list have one. */
	protected final void leaveScreen() {
		GameUtil g = (GameUtil) this;
		switch (screenId) {
			case 5: g.resumeScreen(); break;
			case 6: g.onStop(); break;
			case 7: g.resumeEntryScreen(); break;
			case 14: g.releaseDialog(); break;
		}
	}
}
