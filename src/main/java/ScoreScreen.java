import javax.microedition.rms.RecordStore;

public class ScoreScreen extends GameScreen {
	public int totalDetections;
	public int totalTicks;

	/**
	 * Sets up the commands and menu list, then loads the saved record that the records form shows.
	 */
	public void startSession(Object param) throws Exception {
		initMenu(param);
		loadScores();
	}

	public final void loadScores() {
		RecordStore rs = null;
		try{
			rs = RecordStore.openRecordStore(GameMIDlet.getOffsetString(96), false);
			byte[] data = rs.getRecord(1);
			rs.closeRecordStore();
			totalDetections = Math.max(totalDetections, data[27]);
			// The total is stored in four 7-bit groups
			totalTicks = data[28] + (data[29] << 7) + (data[30] << 14) + (data[31] << 21);
		} catch (Exception ex) {
			if (rs != null)
				try {
					rs.closeRecordStore();
				} catch (Exception exi) {
				}
		}
	}

	public void hideNotify() {
		// Checked before super pauses the game, since pausing clears the active state; an active
		// game that is hidden returns to the menu.
		boolean wasActive = running && !paused;
		super.hideNotify();
		if (wasActive) {
			showMenu(true);
		}
	}
}
