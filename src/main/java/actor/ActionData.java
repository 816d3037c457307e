/*
 * Holds the tables of one action as plain arrays: create stores the arrays it is given, and
 * release clears every field.
 */
package actor;

/**
 * One action of an Animation bank, as loadActions reads it.
 */
public final class ActionData {
	public short[][] keyFrames;
	public short[][] sequences;
	public short[][] frameData;
	public short[] actionImages;
	public short[][] frameImages;
	public short[][] frameEvents;
	public short[][] hitBoxes;

	public static ActionData create(short[][] keyFrames, short[][] sequences, short[] actionImages, short[][] frameImages, short[][] frameEvents, short[][] hitBoxes) {
		ActionData data = new ActionData();
		data.keyFrames = keyFrames;
		data.sequences = sequences;
		// frameData and sequences refer to the same array, so a change made through one field
		// shows in the other.
		data.frameData = sequences;
		data.actionImages = actionImages;
		data.frameImages = frameImages;
		data.frameEvents = frameEvents;
		data.hitBoxes = hitBoxes;
		return data;
	}

	/**
	 * Any code that reads these fields after release gets null.
	 */
	public final void release() {
		this.keyFrames = null;
		this.sequences = null;
		this.frameData = null;
		this.actionImages = null;
		this.frameImages = null;
		this.frameEvents = null;
		this.hitBoxes = null;
	}
}
