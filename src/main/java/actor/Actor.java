/*
 * Drives one animated sprite whose frame tables, images and frame events live in a shared
 * Animation bank keyed by actorId. The constructor fetches the actor's ActionData and asks the
 * bank to load it first when it is absent. setAction or setActionIndex picks an action and rewinds
 * to frame 0, and advanceFrame walks the frames by their durations, one tick per call. Frame
 * changes call triggerFrameEvent, which can request a named sound, while paintAt and collectBoxes
 * pass the current action, frame, position and palette back to the bank. After release, drawing
 * does nothing and the frame methods return false.
 */
package actor;

import javax.microedition.lcdui.Graphics;
import util.GameUtil;

public class Actor {
	public boolean enabled = false;

	/**
	 * Needs a bank: loads this actor's action data into it again and refetches the reference.
	 */
	public void reload(){
		spriteBank.loadActions(new int[]{actorId});
		actorData = spriteBank.getAction(actorId);
	}

	protected Animation spriteBank = null;
	protected int paletteIndex = 0;
	protected int actorId = 0;
	protected short actionIndex = 0;
	/**
	 * -1 means no frame has been chosen yet, so the first setFrame(0) differs from it and fires
	 * the frame event.
	 */
	protected short frameIndex = -1;
	/**
	 * Ticks spent on the current frame, compared with that frame's duration in advanceFrame.
	 */
	protected short frameTick = 0;
	public short lastAction = -1;
	/**
	 * frameData holds one flat array per action with getStride() values per frame, so frame count
	 * is array length divided by stride.
	 */
	protected ActionData actorData = null;
	public int posX = 0;
	public int posY = 0;
	public int[] hitBox = new int[4];

	public Actor(Animation bank, int id, boolean loadImages) {
		this.enabled = true;
		this.actorId = id;
		if (bank != null) {
			this.spriteBank = bank;
			this.actorData = this.spriteBank.getAction(id);
			// The bank may not hold this actor yet; loading it and fetching again leaves actorData
			// non-null only if the load succeeded.
			if (this.actorData == null) {
				bank.loadActions(new int[]{id});
				this.actorData = this.spriteBank.getAction(id);
			}
		}

		if (loadImages) {
			this.refresh();
		}

	}

	/**
	 * Loads the action-wide image list under the current palette; does nothing when the bank, data
	 * or list is missing.
	 */
	public void refresh() {
		if (this.spriteBank != null) {
			ActionData data = this.spriteBank.getAction(this.actorId);
			if (data != null) {
				short[] images;
				if ((images = data.actionImages) != null) {
					this.spriteBank.loadImages(images, this.paletteIndex);
				}

			}
		}
	}

	/**
	 * Loads the image list frameImages[action]; a negative or out-of-range index, or missing
	 * tables, leave everything unchanged.
	 */
	public final void applyFrameAt(int action) {
		if (this.spriteBank != null) {
			ActionData data;
			if ((data = this.spriteBank.getAction(this.actorId)) != null) {
				if (data.frameData == null) {
					return;
				}

				if (action >= 0) {
					if (data.frameImages == null) {
						return;
					}

					if (action >= data.frameImages.length) {
						return;
					}

					short[] images;
					if ((images = data.frameImages[action]) != null) {
						this.spriteBank.loadImages(images, this.paletteIndex);
					}

				}
			}
		}
	}

	/**
	 * After this, paintAt draws nothing, collectBoxes returns -1 and the frame methods return
	 * false.
	 */
	public final void release() {
		this.actorData = null;
		if (this.spriteBank != null) {
			this.spriteBank.releaseAction(this.actorId);
		}

		this.spriteBank = null;
	}

	public final void releaseActionImages() {
		if (this.spriteBank != null) {
			if (this.actorData != null) {
				if (this.actorData.actionImages != null) {
					this.spriteBank.releaseImagesAt(this.actorData.actionImages, this.paletteIndex, false);
				}

			}
		}
	}

	public final boolean setAction(int action) {
		return this.setActionIndex(action, false);
	}

	/**
	 * Asking for the current action returns false without touching the frame, so the running
	 * animation is not restarted.
	 */
	public boolean changeAction(int action) {
		return action == this.actionIndex ? false : this.setActionIndex(action, false);
	}

	/**
	 * Returns false and changes nothing when the index lies outside 0 to action count minus 1.
	 * With reloadImages, action-wide images are released before this action's own images are
	 * loaded.
	 */
	public final boolean setActionIndex(int action, boolean reloadImages) {
		if (this.actorData != null) {
			if (this.actorData.frameData == null) {
				return false;
			} else if (action >= 0 && action < this.actorData.frameData.length) {
				this.actionIndex = (short)action;
				this.setFrame(0);
				if (reloadImages) {
					this.releaseActionImages();
					this.applyFrameAt(this.actionIndex);
				}

				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public final boolean setFrame(int frame) {
		if (this.actorData != null) {
			if (this.actorData.frameData == null) {
				return false;
			} else if (this.actionIndex >= 0 && this.actionIndex < this.actorData.frameData.length) {
				// Valid frames run from 0 to count minus 1, e.g. 12 values with stride 3 give 4
				// frames, 0 to 3.
				if (frame >= this.actorData.frameData[this.actionIndex].length / this.spriteBank.getStride()) {
					return false;
				} else if (frame < 0) {
					return false;
				} else {
					int previousFrame = this.frameIndex;
					this.frameIndex = (short)frame;
					this.frameTick = 0;
					// Setting the same frame only restarts its duration; switching action while
					// already on frame 0 fires no event.
					if (previousFrame != this.frameIndex) {
						this.triggerFrameEvent();
					}

					return true;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Returns true when the action runs past its last frame. E.g. durations 3 and 2: the fifth
	 * call moves frame 1 to 2, which equals the count.
	 */
	public final boolean advanceFrame(boolean loop) {
		if (this.actorData != null) {
			if (this.actorData.frameData == null) {
				return false;
			}

			int previousFrame = this.frameIndex;
			boolean finished = false;
			++this.frameTick;
			// the third value of each frame entry is its duration in ticks
			if (this.frameTick >= this.actorData.frameData[this.actionIndex][this.frameIndex * this.spriteBank.getStride() + 2]) {
				this.frameTick = 0;
				++this.frameIndex;
				if (this.frameIndex >= this.actorData.frameData[this.actionIndex].length / this.spriteBank.getStride()) {
					if (loop) {
						this.frameIndex = 0;
					} else {
						// Without looping the actor holds the last frame with its tick at duration
						// minus 1, so the next call overruns again and keeps returning true.
						--this.frameIndex;
						this.frameTick = (short)(this.actorData.frameData[this.actionIndex][this.frameIndex * this.spriteBank.getStride() + 2] - 1);
					}

					finished = true;
				}
			}

			// A looping wrap back to frame 0 fires the event; holding the last frame does not,
			// since the index is unchanged.
			if (previousFrame != this.frameIndex && this.frameTick == 0) {
				this.triggerFrameEvent();
			}

			return finished;
		} else {
			return false;
		}
	}

	/**
	 * With 5 frames, offset 1 is true only on frame 4; offset 0 is never true.
	 */
	public final boolean isNearLastFrame(int offset) {
		if (this.actorData != null) {
			if (this.actorData.frameData == null) {
				return false;
			} else {
				return this.frameIndex >= this.actorData.frameData[this.actionIndex].length / this.spriteBank.getStride() - offset;
			}
		} else {
			return false;
		}
	}

	public final boolean isBeforeFrame(int frame) {
		if (this.actorData != null) {
			if (this.actorData.frameData == null) {
				return false;
			} else {
				return this.frameIndex < frame;
			}
		} else {
			return false;
		}
	}

	/**
	 * Offset 1 selects the last frame; offset 0, or one larger than the count, gives an index
	 * setFrame rejects. Needs actorData and the bank to be set.
	 */
	public final void setFrameFromEnd(int offset) {
		this.setFrame(this.actorData.frameData[this.actionIndex].length / this.spriteBank.getStride() - offset);
	}

	public final void triggerFrameEvent() {
		if (this.spriteBank.hasNames) {
			ActionData data;
			short[][] events;
			if ((data = this.actorData) != null && (events = data.frameEvents) != null) {
				// entries are triples: frame, name index, parameter
				short[] actionEvents = events[this.actionIndex];

				// Only the first entry for the current frame is used; its name index selects from
				// extraNames and its parameter is passed along.
				for(int i = 0; i < actionEvents.length; i += 3) {
					if (actionEvents[i] == this.frameIndex) {
						short nameIndex = actionEvents[i + 1];
						short param = actionEvents[i + 2];
						GameUtil.requestSound(this.spriteBank.extraNames[nameIndex], param);
						return;
					}
				}

			}
		}
	}

	public final int getActorId() {
		return this.actorId;
	}

	public final int getActionIndex() {
		return this.actionIndex;
	}

	public final int getActionCount() {
		if (this.actorData != null) {
			return this.actorData.frameData == null ? 0 : this.actorData.frameData.length;
		} else {
			return 0;
		}
	}

	public final int getFrameCount() {
		if (this.actorData != null) {
			if (this.actionIndex >= 0 && this.actionIndex < this.getActionCount()) {
				return this.actorData.frameData[this.actionIndex].length / this.spriteBank.getStride();
			} else {
				return 0;
			}
		} else {
			return 0;
		}
	}

	public final void setPosition(int x, int y) {
		this.posX = x;
		this.posY = y;
	}

	public final void paint(Graphics g) {
		this.paintAt(g, 0, 0, false);
	}

	public final void paintAt(Graphics g, int offsetX, int offsetY, boolean flip) {
		if (this.spriteBank != null) {
			this.spriteBank.draw(g, this.actorId, this.actionIndex, this.frameIndex, this.posX - offsetX, this.posY - offsetY, flip, this.paletteIndex);
		}
	}

	/**
	 * Asks the bank for boxes of the given type for the current frame at posX/posY; -1 without a
	 * bank, otherwise the bank's result.
	 */
	public final int collectBoxes(int[] boxes, int type) {
		return this.spriteBank != null ? this.spriteBank.collectBoxes(boxes, type, this.actorId, this.actionIndex, this.frameIndex, this.posX, this.posY) : -1;
	}

	/**
	 * Only acts on a change; with reload, the action images are loaded again under the new
	 * palette.
	 */
	public final void setPalette(int palette, boolean reload) {
		if (palette != this.paletteIndex) {
			this.paletteIndex = palette;
			if (reload) {
				this.refresh();
			}

		}
	}
}
