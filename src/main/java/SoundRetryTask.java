// Re-queues itself on the display thread until the deadline, then retries playback
public final class SoundRetryTask implements Runnable {
	public int soundId;
	public int loopCount;
	public long deadlineMs;
	private final BaseGameCanvas canvas;
	
	public SoundRetryTask(BaseGameCanvas canvas, long deadlineMs, int soundId, int loopCount) {
		this.canvas = canvas;
		this.soundId = soundId;
		this.loopCount = loopCount;
		this.deadlineMs = deadlineMs;
		// The task queues itself on the display's event thread as soon as it is built.
		BaseGameCanvas.getDisplayOf(canvas).callSerially(this);
	}
	
	public final void run() {
		// Any newer playSound, pause, resume or stop replaces or clears the canvas's timeout,
		// which ends this task.
		if (BaseGameCanvas.getSoundTimeout(canvas) != this) {
			return;
		}
		// Before the deadline the task requeues itself on every pass of the event queue.
		if (System.currentTimeMillis() < deadlineMs) {
			BaseGameCanvas.getDisplayOf(canvas).callSerially(this);
			return;
		}
		int state;
		try {
			// A missing player reads as state 0, so playback is retried.
			state = BaseGameCanvas.getPlayerOf(canvas).getState();
		} catch (Exception _ex) {
			state = 0;
		}
		if (state != 400) {
			canvas.playSound(soundId, loopCount);
		}
	}
}
