package com.renratia.tracking;

/**
 * Marks a screen whose time on screen counts towards a play session.
 */
public interface SessionTrackedActivity {
}
