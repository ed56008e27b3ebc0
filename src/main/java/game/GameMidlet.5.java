/*
 * Game-state logic for a MIDlet, kept mostly in static fields: the flags2 array, langIndex,
 * counter2 and pauseFrames, plus the per-instance counters. updateState dispatches on cursor3 to
 * set pauseFrames or show screens. Most screens are guarded by a flags2 entry, so each fires only
 * once. The static and instance predicates gate tiles and actions by code, flags2 and langIndex.
 * tryUpgrade raises counters to fixed minimums. The flags2 entries set here are the same ones
 * those predicates later read.
 */
package game;
import javax.microedition.midlet.MIDlet;

import unnamed.Actor;

public class GameMidlet extends MIDlet implements Runnable {

    public boolean dirty = false;
    public static String language = "en";
    public static int cursorBlinkRate = 5;
    public String appName;
    public String appVendor;
    public static int frameCount2 = 6;
    public static int lineGap = 2;
    public static boolean inFlash = false;
    public static int colorMask = -1;
    /**
     * Starts at -1, which matches no case in updateState, so an update before it is assigned only
     * refreshes board.
     */
    public int cursor3 = -1;
    public Actor board;
    public int bonus;

    /**
     * Branches that show a one-time screen set their flags2 entry immediately afterwards, so
     * repeated calls with the same cursor3 skip the screen.
     */
    public final void updateState() {
        switch (cursor3) {
        case 57:
            // pauseFrames becomes 3 only when langIndex is 1 and flags2[47] is still clear; every
            // other combination resets it to 0.
            if (langIndex == 1 && !flags2[47]) {
                pauseFrames = 3;
            } else {
                pauseFrames = 0;
            }
            showScreen(4, 3840);
            break;

        case 59:
            pauseFrames = 0;
            break;

        case 24:
            if (!flags2[19]) {
                showScreen(10, 4);
                flags2[19] = true;
            }
            break;

        case 42:
            if (!flags2[27]) pauseFrames = 3;
            else pauseFrames = 0;
            break;

        case 40:
        case 41:
        case 44:
        case 51:
            pauseFrames = 0;
            break;

        case 36:
            pauseFrames = 0;
            if (!flags2[65]) {
                flags2[65] = true;
                showScreen(10, 11);
            }
            break;

        case 62:
            // Advances langIndex, then resets and saves for that new value. The work is bracketed
            // by setPaused(true) and setPaused(false), so it all runs while paused.
            langIndex++;
            inFlash = true;
            setPaused(true);
            colorMask = 0;
            resetGame(langIndex);
            saveGame(true, true);
            setPaused(false);
            break;

        case 25:
            pauseFrames = 4;
            showScreen(4, 8207);
            break;

        case 60:
            if (langIndex == 2 && !flags2[56]) {
                pauseFrames = 3;
            } else {
                pauseFrames = 0;
            }
            break;

        case 7:
            if (langIndex == 1 && !flags2[33]) {
                showScreen(4, 9728);
                flags2[33] = true;
            }
            break;

        case 8:
            if (langIndex == 1 && !flags2[64]) {
            }
            break;

        case 4:
            // Which sub-check runs depends on speed, which starts at 1. Speed 0 additionally needs
            // flags2[19] set and flags2[63] clear.
            if (speed == 0) {
                if (!flags2[23] && flags2[19] && !flags2[63]) {
                    showScreen(10, 5);
                    flags2[23] = true;
                }
            } else if (speed == 1) {
                if (langIndex == 1 && !flags2[64]) {
                    runAction(16, 9729, 11281);
                    flags2[64] = true;
                }
            } else if (speed == 2) {
                if (langIndex == 1 && flags2[40] && !flags2[66]) {
                    runAction(16, 7168, 11281);
                    flags2[66] = true;
                }
            }
            break;

        case 34:
            if (!flags2[34]) {
                showScreen(10, 6);
                flags2[34] = true;
            }
            break;

        case 5:
            // Same screen and guard as case 4 with speed 0, but triggered by counter2 being
            // exactly 34 instead of flags2[63].
            if (!flags2[23] && flags2[19] && counter2 == 34) {
                showScreen(10, 5);
                flags2[23] = true;
            }
            break;

        case 1:
            if (!flags2[38]) showScreen(4, 769);
            break;

        case 27:
            if (!flags2[5]) {
                showScreen(10, 0);
                flags2[5] = true;
            }
            break;

        case 6:
            showScreen(10, 10);
            break;
        }

        // Runs after every branch, including cursor3 values with no case.
        board.refresh();
    }

    /**
     * canAct reads index 2 and tryUpgrade uses indices 1 and 4, so counterCount must be at least
     * 5.
     */
    public byte counters[] = new byte[counterCount];
    /**
     * Not allocated here; it must be assigned before any method indexes it, or a
     * NullPointerException follows.
     */
    public static boolean flags2[];
    public static int langIndex;
    public int speed = 1;
    public static int counter2;
    public static int pauseFrames;

    public final void reset() {
        // Pauses and drops board, then marks finished.
        setPaused(true);
        colorMask = 0;
        board = null;
        finished = true;
    }

    public static boolean finished;

    public final boolean canAct(int a) {
        // Codes 0 to 4 are never actionable. Any other code depends only on counters[2] being
        // positive; bytes are signed, so a negative count also gives false.
        if (a == 4 || a == 1 || a == 3 || a == 2 || a == 0) {
            return false;
        }

        return counters[2] > 0;
    }

    public static boolean isTileBlocked(int a) {
        // Code 44 is blocked unless flags2[43] is set and flags2[44] is clear. Code 35 is blocked
        // only when flags2[51] is set. Every other code except 6 is always blocked.
        if (a == 44) {
            if (!flags2[43] || flags2[44]) return true;
        } else if (a == 35) {
            if (flags2[51]) return true;
        } else if (a != 6) return true;

        return false;
    }

    public final boolean tryUpgrade(int a) {
        boolean b = false;
        if (a == 4) {
            if (counters[4] < 2) {
                showScreen(5, 4);
                counters[4] = 2;
                b = true;
            }
        } else if (a == 1) {
            // Tops counters[1] up so that bonus plus counters[1] equals 13. Example: bonus 5 and
            // counters[1] 3 give k = 8, so counters[1] grows by 5 to 8. If k is already 13 or
            // more, nothing changes and the method returns false.
            int i = bonus;
            int j = counters[1];
            int k = i + j;
            if (k < 13) {
                showScreen(5, 1);
                counters[1] += 13 - k;
                b = true;
            }
        }
        return b;
    }

    public static boolean isActionAllowed(int a) {
        // Defaults to true; only the listed codes can be refused.
        if (a == 66) {
            if (flags2[63] && (langIndex == 0 || langIndex == 2)) {
                return false;
            }
        } else if (a == 67) {
            if (flags2[63]) {
                return false;
            }
        } else if (a == 71) {
            if (flags2[63] && langIndex == 1 && flags2[44]) {
                return false;
            }
        } else if (a == 72) {
            if (flags2[63] && langIndex == 0) {
                return false;
            }
        } else if (a == 75) {
            // Code 75 is allowed only when both flags2[63] and flags2[40] are set.
            if (flags2[63]) {
                if (!flags2[40]) {
                    return false;
                }
            } else {
                return false;
            }
        } else if (a == 77) {
            if (langIndex == 0) return false;
        } else if (a == 78) {
            if (langIndex != 2) return false;
        } else if (a == 79) {
            if (flags2[63]) return false;
        }
        return true;
    }
}
