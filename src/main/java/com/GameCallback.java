package com;

/**
 * Marker shared by the canvas and the creatures it drives.
 */
public interface GameCallback
{
}
