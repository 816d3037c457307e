/*
 * Loads a packed animation resource in stages, then draws its frames or reports the hit boxes
 * inside them. load reads a header under "/res/ks" holding flags, image and mask names, texts,
 * clip rows, the action count and, for the combined layout, each action's block length.
 * loadActions then decodes the chosen actions into ActionData, from one "_all.bin" stream or from
 * one file per action, while loadImages and loadImage fill the palette-slot image table on demand.
 * draw and collectBoxes both go from a sequence point to a key frame to clip rows and apply the
 * flip and rotate transform bits. Clips typed 6410..6665 are kept apart as hit boxes.
 */
package actor;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import util.GameData;
import util.GameUtil;

/**
 * 动画数据: 图片, 剪切数据, 动作与关键帧
 */
public final class Animation implements GameData {
    /**
     * One row of five shorts per clip. drawFrame reads [0] as an image index or a code, [1] and
     * [2] as source x and y, and [3] and [4] as width and height. Codes 6410..6665 mark hit boxes.
     */
    public short[][] clipData;

    /**
     * Strings for text parts; a part whose clip code is c draws texts[c - 6667].
     */
    public String[] texts;

    /**
     * Resource name per image index; a "/" is put in front of it when the image is loaded.
     */
    public String[] imageNames;

    /**
     * Mask name per image, passed with the image name to FrameImage.loadMasked by loadImages.
     */
    private String[] maskNames;

    /**
     * Read only when hasNames is set; the list follows the image and mask names in the header.
     */
    public String[] extraNames;

    /**
     * When set, the header carries an extra name list and every sequence in an action carries a
     * block of name triples.
     */
    public boolean hasNames;

    /**
     * images[i][p] holds image i in palette slot p. Each row has 8 slots; slot 0 is used by
     * loadImage and is the fallback in drawFrame.
     */
    public FrameImage[][] images;

    /**
     * Decoded actions by id. Slots stay null until loadActions builds them and are set back to
     * null by releaseAction.
     */
    public ActionData[] actions;

    /**
     * Byte length of each action's block inside the combined "_all.bin" file, used by loadActions
     * to skip actions that were not requested. Read only when separateFiles is false.
     */
    public int[] offsets;

    /**
     * When set, each sequence has a length-prefixed extra array and each action ends with a
     * length-prefixed image index list.
     */
    public boolean hasExtra;

    /**
     * When set, each action is read from its own "_<id>.bin" file and no offsets are stored in the
     * header.
     */
    private boolean separateFiles;

    /**
     * Adds a fourth value to every sequence point, so pointStride grows from 3 to 4.
     */
    public boolean hasAlpha;
    /**
     * 步长
     */
    private byte keyStride;

    /**
     * Shorts per sequence point: key frame id, transform, one more byte, and alpha when hasAlpha
     * is set.
     */
    private byte pointStride;

    private boolean forcePng;

    /**
     * Path given to load. readHeader puts "/res/ks" in front of it; loadActions drops its
     * extension to build the action file names.
     */
    private String basePath;

    /**
     * Starts with 4 shorts per key-frame box and 3 per sequence point; readHeader may raise the
     * latter.
     */
    private Animation() {
        keyStride = 4;
        pointStride = 3;
        clipData = null;
        actions = null;
        offsets = null;
        texts = null;
        imageNames = null;
        maskNames = null;
        extraNames = null;
        images = null;
        hasExtra = false;
        hasNames = false;
        hasAlpha = false;
        separateFiles = false;
        forcePng = false;
        basePath = "";
    }

    /**
     * Returns null for a null path or when the header cannot be read. Only the header is loaded
     * here, so callers must call loadActions and loadImages before drawing.
     */
    public final static Animation load(String path, boolean forcePng) {
        if(path == null)
            return null;
        Animation animation = new Animation();
        animation.basePath = path;
        animation.forcePng = forcePng;
        // A header that fails partway may already have filled some arrays; unload drops them
        // before null is returned.
        if(!animation.readHeader()) {
            animation.unload();
            animation = null;
        }
        return animation;
    }

    /**
     *
     * 读取动画头文件<br>
     * 读取图片名集合, 图片掩码名集合, 名称集合, 文本集合, 剪切数据集合<br>
     * 初始化 图片集合
     */
    private boolean readHeader() {
        boolean result, readSuccess = false;
        DataInputStream is = null;
        String path = "/res/ks" + basePath;
        try {
            is = GameUtil.openResource(path);
            // Flag order in the file is hasExtra, hasNames, hasAlpha, then the per-file flag.
            hasExtra = GameUtil.readBooleanValue(hasExtra, is);
            hasNames = GameUtil.readBooleanValue(hasNames, is);
            hasAlpha = GameUtil.readBooleanValue(hasAlpha, is);
            separateFiles = GameUtil.readBooleanValue(hasAlpha, is);
            // For example, with alpha each point takes 4 shorts instead of 3.
            pointStride += hasAlpha ? 1 : 0;
            short imageNum = 0;
            if((imageNum = GameUtil.readShortValue(imageNum, is)) > 0) {
                imageNames = new String[imageNum];
                maskNames = new String[imageNum];
                // The table is built only once. Each of the imageNum rows gets 8 palette slots,
                // which matches the paletteId < 8 check in draw.
                if(images == null) {
                    images = new FrameImage[imageNum][];
                    for(int i = 0; i < imageNum; i++) images[i] = new FrameImage[8];
                }
                // Image name and mask name alternate for each image.
                for(short i = 0; i < imageNum; i++) {
                    imageNames[i] = GameUtil.readStringValue(imageNames[i], is);
                    maskNames[i] = GameUtil.readStringValue(maskNames[i], is);
                }
            }
            // The extra name list is present only when hasNames is set. When no images are listed,
            // the image, mask and images arrays stay null.
            if(hasNames && (imageNum = GameUtil.readShortValue(imageNum, is)) > 0) {
                extraNames = new String[imageNum];
                for(short i = 0; i < imageNum; i++) extraNames[i] = GameUtil.readStringValue(extraNames[i], is);
            }
            short textNum;
            if((textNum = GameUtil.readShortValue(imageNum, is)) > 0) {
                texts = new String[textNum];
                for(short i = 0; i < textNum; i++) texts[i] = GameUtil.readStringValue(texts[i], is);
            }
            clipData = null;
            short clipDataLength;
            if((clipDataLength = GameUtil.readShortValue(textNum, is)) > 0) {
                clipData = new short[clipDataLength][];
                for(short i = 0; i < clipDataLength; i++) {
                    clipData[i] = new short[5];
                    // Masking with 0xffff and casting back to short leaves the 16 bits as read.
                    clipData[i][0] = (short) (GameUtil.readShortValue((short) 0, is) & 0xffff);
                    clipData[i][1] = (short) (GameUtil.readShortValue((short) 0, is) & 0xffff);
                    clipData[i][2] = (short) (GameUtil.readShortValue((short) 0, is) & 0xffff);
                    clipData[i][3] = (short) (GameUtil.readShortValue((short) 0, is) & 0xffff);
                    clipData[i][4] = (short) (GameUtil.readShortValue((short) 0, is) & 0xffff);
                }
            }
            short actionNum;
            // The array is created only when the count is positive and no array exists yet. With
            // zero actions it stays null, and loadActions then returns at once.
            if((actionNum = GameUtil.readShortValue((short) 0, is)) > 0 && actions == null)
                actions = new ActionData[actionNum];
            // In the combined layout one int per action follows; these are the block lengths used
            // for skipping.
            if(!separateFiles) {
                offsets = new int[actionNum];
                for(short i = 0; i < actionNum; i++) offsets[i] = GameUtil.readIntValue(0, is);
            }
            // Reached only when every read succeeded. Any exception makes the method return false,
            // and the stream is closed in both cases.
            readSuccess = true;
        } catch(Exception e) {
            readSuccess = false;
            e.printStackTrace();
        } finally {
            if(is != null) {
                try {
                    is.close();
                } catch(IOException err) {
                }
            }
            result = readSuccess;
        }
        return result;
    }

    /**
     * Decodes the actions listed in actionIndices, or every action when it is null, into
     * ActionData, using the tables from readHeader. An exception is printed and ends the loop;
     * actions decoded before it stay.
     */
    public final void loadActions(int[] actionIndices) {
        if(actions == null) return;
        DataInputStream stream = null;
        // basePath is taken to contain a '.'. For "/hero.anm" this gives "/hero", so the files
        // read are "/res/ks/hero_all.bin" or "/res/ks/hero_3.bin".
        String subPath = basePath.substring(0, basePath.lastIndexOf('.'));
        try {
            if(!separateFiles) {
                stream = GameUtil.openResource("/res/ks" + subPath + "_all.bin");
            }
            // Scratch lists reused for every key frame; they are emptied before each key frame
            // that has boxes.
            Vector boxes = new Vector();
            Vector fixedBoxes = new Vector();
            short keyFrameNum = 0;
            short partNum = 0;
            short pointNumOfPart = 0;
            short boxNumOfPart = 0;
            byte useShortCoords = 0;
            short[][] actionBoxes;
            short[][] fixedBoxArrays;
            short[][] sequences;
            short[] actionImages;
            short[][] extra;
            short[][] names;
            // Every action id is visited in order, so the position in the combined stream stays in
            // step with the block being read.
            for(int i = 0; i < actions.length; i++) {
                boolean useAction = true;
                if(actionIndices != null) {
                    boolean found = false;
                    for(int j = 0; j < actionIndices.length; j++) {
                        if(actionIndices[j] == i) {
                            found = true;
                            break;
                        }
                    }
                    if(!found)
                        useAction = false;
                }
                if(separateFiles) {
                    if(!useAction) {
                        continue;
                    }
                    // The previous action's file is closed before the next one is opened, so at
                    // most one is open at a time.
                    if(stream != null) stream.close();
                    stream = GameUtil.openResource("/res/ks" + subPath + "_" + i + ".bin");
                } else {
                    if(!useAction) {
                        // Blocks in the combined file lie in id order, so an action that was not
                        // requested is passed by skipping its stored byte length.
                        stream.skip(offsets[i]);
                        continue;
                    }
                }
                // Reset so that arrays from the previous action are not handed to this one.
                actionBoxes = null;
                fixedBoxArrays = null;
                sequences = null;
                actionImages = null;
                extra = null;
                names = null;
                // Each action block holds: key-frame count and coordinate-size flag, the key
                // frames, the sequences with optional extra and names per sequence, and optional image
                // data.
                keyFrameNum = GameUtil.readShortValue(keyFrameNum, stream);
                // 0 means box x and y are stored as shorts; any other value means signed bytes.
                useShortCoords = GameUtil.readByteValue(useShortCoords, stream);
                if(keyFrameNum > 0) {
                    actionBoxes = new short[keyFrameNum][];
                    fixedBoxArrays = new short[keyFrameNum][];
                    for(short j = 0; j < keyFrameNum; j++) {
                        // A key frame with no boxes leaves its entries in both arrays null.
                        if((boxNumOfPart = GameUtil.readShortValue(boxNumOfPart, stream)) > 0) {
                            boxes.removeAllElements();
                            fixedBoxes.removeAllElements();
                            for(short k = 0; k < boxNumOfPart; k++) {
                                // Each box holds the clip id, x, y and a transform byte read as
                                // 0..255.
                                short[] box = new short[keyStride];
                                box[0] = GameUtil.readShortValue((short) 0, stream);
                                if(useShortCoords == 0) {
                                    box[1] = GameUtil.readShortValue((short) 0, stream);
                                    box[2] = GameUtil.readShortValue((short) 0, stream);
                                } else {
                                    box[1] = (short) GameUtil.readByteValue((byte) 0, stream);
                                    box[2] = (short) GameUtil.readByteValue((byte) 0, stream);
                                }
                                box[3] = (short) (GameUtil.readByteValue((byte) 0, stream) & 0xff);
                                boxes.addElement(box);
                            }
                            // 类型在 6410..6665 之间的框单独存放
                            for(short k = 0; k < boxNumOfPart && k < boxes.size(); k++) {
                                short[] box = (short[]) boxes.elementAt(k);
                                short objType;
                                // The box's clip id must be a valid clipData row, whose first
                                // value gives the type.
                                if((objType = clipData[box[0]][0]) >= 6410 && objType <= 6665) {
                                    fixedBoxes.addElement(box);
                                    boxes.removeElementAt(k);
                                    // Removing an element shifts the later ones down, so k is
                                    // stepped back to check the box that moved into this index.
                                    k--;
                                }
                            }
                            // Boxes are flattened to keyStride shorts each; for example, 3 boxes
                            // give 12 shorts, with box k starting at k * 4.
                            actionBoxes[j] = new short[boxes.size() * keyStride];
                            for(short k = 0; k < boxes.size(); k++) {
                                short[] box = (short[]) boxes.elementAt(k);
                                actionBoxes[j][k * keyStride + 0] = box[0];
                                actionBoxes[j][k * keyStride + 1] = box[1];
                                actionBoxes[j][k * keyStride + 2] = box[2];
                                actionBoxes[j][k * keyStride + 3] = box[3];
                            }
                            // The hit boxes of the key frame get the same flat layout in their own
                            // array.
                            fixedBoxArrays[j] = new short[fixedBoxes.size() * keyStride];
                            for(short k = 0; k < fixedBoxes.size(); k++) {
                                short[] box = (short[]) fixedBoxes.elementAt(k);
                                fixedBoxArrays[j][k * keyStride + 0] = box[0];
                                fixedBoxArrays[j][k * keyStride + 1] = box[1];
                                fixedBoxArrays[j][k * keyStride + 2] = box[2];
                                fixedBoxArrays[j][k * keyStride + 3] = box[3];
                            }
                        }
                    }
                }
                // Sequences are the frames of the action; each one is a list of points that refer
                // to key frames.
                if((partNum = GameUtil.readShortValue(partNum, stream)) > 0) {
                    sequences = new short[partNum][];
                    if(hasExtra)
                        extra = new short[partNum][];
                    if(hasNames)
                        names = new short[partNum][];
                    for(short j = 0; j < partNum; j++) {
                        if((pointNumOfPart = GameUtil.readShortValue(pointNumOfPart, stream)) > 0) {
                            // For example, 2 points with alpha take 8 shorts.
                            sequences[j] = new short[pointNumOfPart * pointStride];
                            for(short k = 0; k < pointNumOfPart; k++) {
                                // The key frame index is a short; transform and the next value are
                                // unsigned bytes.
                                sequences[j][k * pointStride + 0] = GameUtil.readShortValue((short) 0, stream);
                                sequences[j][k * pointStride + 1] = (short) (GameUtil.readByteValue((byte) 0, stream) & 0xff);
                                sequences[j][k * pointStride + 2] = (short) (GameUtil.readByteValue((byte) 0, stream) & 0xff);
                                if(hasAlpha) {
                                    sequences[j][k * pointStride + 3] = (short) (GameUtil.readByteValue((byte) 0, stream) & 0xff);
                                }
                            }
                        }
                        if(hasExtra) {
                            // Extra data is stored per sequence as a short count followed by that
                            // many shorts.
                            short extraLen = GameUtil.readShortValue((short) 0, stream);
                            extra[j] = new short[extraLen];
                            for(int k = 0; k < extraLen; k++) {
                                extra[j][k] = GameUtil.readShortValue(extra[j][k], stream);
                            }
                        }
                        if(hasNames) {
                            short namesLen = GameUtil.readShortValue((short) 0, stream);
                            // The names count is in triples; a count of 2 reads 6 shorts.
                            names[j] = new short[namesLen * 3];
                            for(int k = 0; k < names[j].length; k++) {
                                names[j][k] = GameUtil.readShortValue(names[j][k], stream);
                            }
                        }
                    }
                }
                // The action's image index list comes after all its sequences.
                if(hasExtra) {
                    short extraLen = 0;
                    actionImages = new short[extraLen = GameUtil.readShortValue((short) 0, stream)];
                    for(int k = 0; k < extraLen; k++) {
                        actionImages[k] = GameUtil.readShortValue(actionImages[k], stream);
                    }
                }
                // An action is built only when it has both key frames and sequences. An existing
                // ActionData is kept, so an action must be released through releaseAction before
                // it can be decoded again.
                if(actionBoxes != null && sequences != null) {
                    if(actions[i] == null) {
                        actions[i] = ActionData.create(actionBoxes, sequences, actionImages, extra, names, fixedBoxArrays);
                    }
                }
            }
            boxes.removeAllElements();
            fixedBoxes.removeAllElements();
            // Closes the last per-action file; in the combined layout the finally block closes the
            // stream.
            if(separateFiles) {
                stream.close();
                stream = null;
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if(stream != null) {
                try {
                    stream.close();
                } catch(IOException e) {
                }
            }
        }
    }

    /**
     * For each listed image index, loads the masked or paletted image into slot paletteId. Indices
     * or slots out of range and slots already filled are skipped. A null result from loadMasked
     * leaves the slot empty, so a later call tries again.
     */
    public final void loadImages(short imageIndices[], int paletteId) {
        for(int i = 0; i < imageIndices.length; i++) {
            short n;
            if((n = imageIndices[i]) >= 0 && n < images.length && paletteId >= 0 && paletteId < images[n].length && images[n][paletteId] == null) {
                images[n][paletteId] = FrameImage.loadMasked("/" + imageNames[n], "/" + maskNames[n], forcePng, paletteId);
            }
        }
    }

    /**
     * Loads the plain image into slot 0 and does nothing when images is null or slot 0 is already
     * filled. imageIndex is not range-checked here.
     */
    public final void loadImage(int imageIndex) {
        if(images != null) {
            if(images[imageIndex][0] != null)
                return;
            images[imageIndex][0] = FrameImage.load("/" + imageNames[imageIndex], forcePng);
        }
    }

    /**
     * Drops header data, every action and every image; this object can no longer draw.
     */
    public final void unload() {
        clearData();
        releaseImages();
    }

    /**
     * Element slots are nulled before their arrays. Images and mask names are left in place, and
     * every action is released.
     */
    public final void clearData() {
        clipData = null;
        if(texts != null) {
            for(int i = 0; i < texts.length; i++)
                texts[i] = null;
            texts = null;
        }
        if(imageNames != null) {
            for(int i = 0; i < imageNames.length; i++)
                imageNames[i] = null;
            imageNames = null;
        }
        if(extraNames != null) {
            for(int i = 0; i < extraNames.length; i++)
                extraNames[i] = null;
            extraNames = null;
        }
        releaseActions(null);
    }

    /**
     * null releases every action; otherwise only the listed ids are released.
     */
    public final void releaseActions(int[] releaseIndices) {
        if(releaseIndices == null) {
            if(actions != null) {
                for(int i = 0; i < actions.length; i++)
                    releaseAction(i);
            }
        } else {
            for(int i = 0; i < releaseIndices.length; i++) {
                releaseAction(releaseIndices[i]);
            }
        }
    }

    /**
     * After release the slot is null, so getAction returns null and loadActions can build the
     * action again.
     */
    public final void releaseAction(int actionId) {
        if(actions == null || actions[actionId] == null) return;
        if(actionId >= 0 && actionId < actions.length) {
            actions[actionId].release();
            actions[actionId] = null;
            return;
        }

    }

    /**
     * Clears every FrameImage but keeps the arrays, so images can be loaded again later.
     */
    public final void releaseImages() {
        if(images == null) return;
        for(int i = 0; i < images.length; i++)
            for(int j = 0; j < images[i].length; j++)
                if(images[i][j] != null) {
                    images[i][j].clear();
                    images[i][j] = null;
                }

    }

    /**
     * With releaseAll every palette slot of each listed image is cleared; otherwise only slot
     * paletteId. Image indices out of range are skipped.
     */
    public final void releaseImagesAt(short imageIndices[], int paletteId, boolean releaseAll) {
        if(images == null) return;
        if(imageIndices == null) return;
        for(int i = 0; i < imageIndices.length; i++) {
            short imageIndex = imageIndices[i];
            if(imageIndex >= images.length || imageIndex < 0) continue;
            if(releaseAll) {
                for(int j = 0; j < images[imageIndex].length; j++) {
                    if(images[imageIndex][j] != null) {
                        images[imageIndex][j].clear();
                        images[imageIndex][j] = null;
                    }
                }
            } else {
                if(paletteId >= 0 && paletteId < images[imageIndex].length && images[imageIndex][paletteId] != null) {
                    images[imageIndex][paletteId].clear();
                    images[imageIndex][paletteId] = null;
                }
            }
        }
    }

    /**
     * Returns null when no actions are loaded, when the id is out of range, or when the action has
     * not been decoded.
     */
    public final ActionData getAction(int actionId) {
        if(actions == null) return null;
        if(actionId < 0 || actionId >= actions.length)
            return null;
        else
            return actions[actionId];
    }

    /**
     * Returns -1 when actions are missing or the id is out of range; otherwise returns the result
     * of collectFrameBoxes on this animation's clip rows.
     */
    public final int collectBoxes(int[] boxData, int boxType, int actionId, int frameId, int boxId, int offsetX, int offsetY) {
        if(actions == null) return -1;
        if(actionId >= actions.length || actionId < 0)
            return -1;
        return collectFrameBoxes(boxData, boxType, clipData, actions[actionId], frameId, boxId, offsetX, offsetY);
    }

    /**
     * For point boxId of sequence frameId, writes each hit box whose clip type is 6410 + boxType
     * into boxData as left, top, width and height, and returns how many were written. It returns
     * -1 for invalid input and -2 when boxData has no room for the next box; boxes already written
     * stay in boxData.
     */
    public final int collectFrameBoxes(int[] boxData, int boxType, short[][] cutData, ActionData actionData, int frameId, int boxId, int baseX, int baseY) {

        if(boxData == null) return -1;
        // boxType 0..19 selects clip types 6410..6429.
        if(boxType < 0 || boxType > 19) return -1;
        int offsetNum = 0;
        if(actionData == null || cutData == null) return -1;
        // Only upper bounds are checked here; negative ids are not.
        if(frameId >= actionData.sequences.length || boxId >= actionData.sequences[frameId].length / pointStride) {
            System.out.println("actionId or frameId - Array index out of bounds");
            return -1;
        }
        int x;
        int y;
        // The point selects which key frame's hit boxes to read and the transform to apply to
        // them.
        short keyFrameId = actionData.sequences[frameId][boxId * pointStride + 0];
        byte transform = (byte) actionData.sequences[frameId][boxId * pointStride + 1];
        short[] hitBoxes = actionData.hitBoxes[keyFrameId];
        for(int i = 0; i < hitBoxes.length / keyStride; i++) {
            x = hitBoxes[i * keyStride + 1];
            y = hitBoxes[i * keyStride + 2];
            byte boxTransform = (byte) hitBoxes[i * keyStride + 3];
            short clipId = hitBoxes[i * keyStride];
            if(clipId >= cutData.length) continue;
            short clipType = cutData[clipId][0];
            short refWidth = cutData[clipId][3];
            short refHeight = cutData[clipId][4];
            if(clipType < 6410 || clipType > 6665) continue;
            if(clipType - 6410 != boxType) continue;
            int startX = baseX;
            int startY = baseY;
            // Bit 0x2 mirrors x, bit 0x1 mirrors y and bit 0x4 swaps the axes, applied in that
            // order. For example, an offset of (5, -3) with transform 0x6 becomes (-5, -3) and
            // then (-3, -5).
            if((transform & 0x2) != 0) x = -x;
            if((transform & 0x1) != 0) y = -y;
            if((transform & 0x4) != 0) {
                int swap = x;
                x = y;
                y = swap;
            }
            // The combined transform decides whether width and height are swapped.
            byte transformID = GameUtil.combineTransforms(boxTransform, transform);
            int objWidth = refWidth;
            int objHeight = refHeight;
            if((transformID & 0x4) != 0) {
                objWidth = refHeight;
                objHeight = refWidth;
            }
            // The box is centred on its offset: base x 100, x 10 and width 8 give a left edge of
            // 106.
            int regionX = startX + (x - objWidth / 2);
            int regionY = startY + (y - objHeight / 2);
            // Each box needs four ints, so an array of length 8 holds two boxes and the third
            // returns -2.
            if(boxData.length < (offsetNum + 1) * 4) return -2;
            boxData[offsetNum * 4 + 0] = regionX;
            boxData[offsetNum * 4 + 1] = regionY;
            boxData[offsetNum * 4 + 2] = objWidth;
            boxData[offsetNum * 4 + 3] = objHeight;
            offsetNum++;
        }
        return offsetNum;
    }

    /**
     * Callers need this, 3 or 4, to index the sequences of an ActionData.
     */
    public final int getStride() {
        return pointStride;
    }

    /**
     * Draws only when actionId is in range and paletteId is within the 8 palette slots; otherwise
     * it draws nothing.
     */
    public final void draw(Graphics graphics, int actionId, int frameId, int boxId, int x, int y, boolean flip, int paletteId) {
        if(actions == null) return;
        // The palette id is checked against the 8 palette slots; drawFrame falls back to slot 0
        // per image.
        if(actionId < actions.length && actionId >= 0 && paletteId >= 0 && paletteId < 8)
            drawFrame(graphics, images, clipData, actions[actionId], frameId, boxId, x, y, flip, paletteId);
    }

    /**
     * Draws every part of the key frame that point boxId of sequence frameId refers to, placed
     * around (x, y). By category, 0 draws an image region, 1 a filled rectangle, 3 an outline and
     * 2 a text. When a needed image is missing, it loads slot 0 and returns, leaving the rest of
     * this frame undrawn; a later call can then draw it.
     */
    public final void drawFrame(Graphics graphics, FrameImage[][] images, short[][] cutImg, ActionData actionData, int frameId, int boxId, int x, int y, boolean flip, int paletteId) {
        if(actionData == null || cutImg == null) return;
        if(frameId >= actionData.sequences.length || boxId >= actionData.sequences[frameId].length / pointStride)
            return;
        short keyFrameId = actionData.sequences[frameId][boxId * pointStride + 0];
        byte transform = (byte) actionData.sequences[frameId][boxId * pointStride + 1];
        // flip adds a horizontal mirror (0x2) on top of the point's own transform.
        if(flip)
            transform = GameUtil.combineTransforms(transform, (byte) 0x2);
        int color = 0;
        short[] boxes = actionData.keyFrames[keyFrameId];
        FrameImage image = null;
        for(int i = 0; i < boxes.length / keyStride; i++) {
            short objType = 0;
            short clipId = boxes[i * keyStride];
            int refX = boxes[i * keyStride + 1];
            int refY = boxes[i * keyStride + 2];
            byte posInfo = (byte) boxes[i * keyStride + 3];
            if(clipId >= cutImg.length)
                continue;
            short imgIdx = cutImg[clipId][0];
            short cutX = cutImg[clipId][1];
            short cutY = cutImg[clipId][2];
            int cutWidth = cutImg[clipId][3];
            int cutHeight = cutImg[clipId][4];
            color = 0;
            if((objType = GameUtil.toCodeCategory(imgIdx)) == 1 || objType == 2 || objType == 3) {
                // Non-image parts take their colour from the clip row: cutX goes in the high 16
                // bits and cutY in the low 16, so cutX 0x00FF and cutY 0 give 0x00FF0000.
                color = ((cutX << 16) & 0xffff0000) + (cutY & 0xffff);
                if(objType == 2) {
                    // Text parts ignore the box transform and are sized by the string's width in
                    // the small font and a height of charWidth.
                    posInfo = 0;
                    cutWidth = GameUtil.smallFont.stringWidth(texts[imgIdx - 6667]);
                    cutHeight = GameUtil.charWidth;
                }
            } else {
                // An empty palette slot falls back to the image in slot 0.
                if(paletteId >= 0 && paletteId < images[imgIdx].length && images[imgIdx][paletteId] != null)
                    image = images[imgIdx][paletteId];
                else
                    image = images[imgIdx][0];
                if(image == null) {
                    images[imgIdx][0] = FrameImage.load("/" + imageNames[imgIdx], forcePng);
                    return;
                }
            }
            byte boxTransform = posInfo;
            int startX = x;
            int startY = y;
            boolean boxRotate = false;
            // Bit 0x4 means the part is rotated, so its width and height swap on screen.
            if((boxTransform & 0x4) != 0)
                boxRotate = true;
            int objWidth;
            int objHeight;
            if(boxRotate) {
                objWidth = cutHeight;
                objHeight = cutWidth;
            } else {
                objWidth = cutWidth;
                objHeight = cutHeight;
            }
            if(transform != 0) {
                // Mirroring subtracts objWidth % 2 so odd-width parts stay aligned; refX 4 with
                // width 5 becomes -5.
                if((transform & 0x2) != 0)
                    refX = -refX - (objWidth % 2);
                if((transform & 0x1) != 0)
                    refY = -refY;
                if((transform & 0x4) != 0) {
                    int refSwap = refX;
                    refX = refY;
                    refY = refSwap;
                }
                boxTransform = GameUtil.combineTransforms(boxTransform, transform);
            }
            int regionX = startX + (refX - objWidth / 2);
            int regionY = startY + (refY - objHeight / 2);
            // Parts that lie fully off screen are skipped; parts that touch an edge are still
            // drawn.
            if(regionX + objWidth >= 0 && regionX <= GameUtil.screenWidth && regionY + objHeight >= 0 && regionY <= GameUtil.screenHeight) {
                if(objType == 0)
                    GameUtil.drawImageRegion(graphics, image.getImage(), regionX, regionY, cutWidth, cutHeight, cutX, cutY, boxTransform, 0x0);
                else if(objType == 1) {
                    GameUtil.fillRectColor(graphics, regionX, regionY, objWidth, objHeight, color);
                    GameUtil.drawRectColor(graphics, regionX, regionY, objWidth, objHeight, color);
                } else if(objType == 3) {
                    GameUtil.drawRectColor(graphics, regionX, regionY, objWidth, objHeight, color);
                    GameUtil.drawRectColor(graphics, regionX, regionY, objWidth, objHeight, color);
                } else if(objType == 2)
                    GameUtil.drawAlignedText(graphics, texts[imgIdx - 6667], regionX, regionY, color, 0);
            }
        }
    }

}
